/*
 * Keeps the recording disk from filling up and reports on its usage. Disk figures come from df and
 * du shell commands, parsed into JDiskInfo objects. A daily job logs them and starts cleanDisk,
 * which runs a worker thread guarded by the shared running flag and timeStartedRunning. The worker
 * calls deleteByOldestDay repeatedly until usage drops under the configured percentage, each pass
 * removing the oldest day's folders and marking its CDRs DELETED. stopClear is where that shared
 * state is cleared, and the loops check running, so calling it ends a cleanup in progress.
 */
package com.obroro.recording.api.services.impl;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.obroro.recording.api.dtos.JConfigDto;
import com.obroro.recording.api.entities.JCdr;
import com.obroro.recording.api.entities.JCommand;
import com.obroro.recording.api.entities.JDiskInfo;
import com.obroro.recording.api.entities.JMediaFile;
import com.obroro.recording.api.repositories.ICdrRepository;
import com.obroro.recording.api.services.util.JPercentageUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Spring singleton: the scheduled jobs, the cleanup thread and callers of the public methods all
 * share the mutable fields below, so their values carry over between runs.
 */
@Service
public class JDiskInfoService {

    private static final Logger log = LoggerFactory.getLogger(JDiskInfoService.class);

    @Autowired
    private ICdrRepository repository;

    @Autowired
    private JConfigServiceImpl configService;

    @Autowired
    private JEmailAlertService emailService;

    /**
     * One-second pause taken before each oldest-day pass and between result pages, spacing out
     * database and disk work.
     */
    private final int TIMER_01S = 1 * 1000;
    /**
     * Thirty-second wait after stopClear before cleanDisk restarts an overrunning cleanup, giving
     * the worker loops time to see running turn false.
     */
    private final int TIMER_30S = 30 * 1000;
    /**
     * Guard that lets only one cleanup worker start; set by cleanDisk, cleared by stopClear and by
     * the worker's finally block.
     */
    private Boolean running = false;
    /**
     * Epoch millis when the current worker began; 0 after stopClear, and elapsed time measured
     * against 0 is the current epoch time, larger than any limit an int can hold.
     */
    private long timeStartedRunning = 0;
    /**
     * Time budget in milliseconds for one cleanup, replaced on each run by the configured maximum,
     * e.g. 15 minutes gives 15 * 60 * 1000 = 900000.
     */
    private long runClearMaxByMinute = 10 * 60 * 1000; // Parar apos 10 min
    /**
     * Base directory of the recordings; day folders under it follow formatPath, as
     * base/yyyy/MM/dd.
     */
    @Value("${recording.path}")
    private String recordingPath;
    /**
     * Maps a date to its recording subdirectory; set in the constructor because it does not depend
     * on configuration.
     */
    private SimpleDateFormat formatPath;
    /**
     * Display formats for email reports and logs, chosen by language in setFormatByConfig.
     */
    private SimpleDateFormat formatDateTime;
    private SimpleDateFormat formatDate;
    /**
     * Number of CDRs read per repository page while marking a day as deleted.
     */
    private int PAGE_SIZE = 100;
    /**
     * Directories swept for 44-byte files after the deletion loop; the worker creates it fresh,
     * sorts it, sweeps each entry and then clears it.
     */
    private List<String> paths = null;
    /**
     * When true, sout echoes progress to standard output; logging through log is unaffected.
     */
    private boolean printSystemOut = false;

    public JDiskInfoService() {
        formatPath = new SimpleDateFormat("yyyy/MM/dd");
    }

    /**
     * Runs once after injection, so configService is available. The language is matched
     * case-insensitively: EN gives month-first dates with a 12-hour clock, ES day-first without
     * padding, anything else padded dd/MM/yyyy. Any exception, including a null language failing
     * in toUpperCase, falls back to the padded day-first formats.
     */
    @PostConstruct
    public void setFormatByConfig() {
        try {
            JConfigDto config = configService.read();
            if (config != null) {
                switch (config.getLanguage().toUpperCase()) {
                    case "EN":
                        formatDateTime = new SimpleDateFormat("M/d/yyyy, h:mm:ss a");
                        formatDate = new SimpleDateFormat("M/d/yyyy");
                        break;
                    case "ES":
                        formatDateTime = new SimpleDateFormat("d/M/yyyy H:mm:ss");
                        formatDate = new SimpleDateFormat("d/M/yyyy");
                        break;
                    default:
                        formatDateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        formatDate = new SimpleDateFormat("dd/MM/yyyy");
                        break;
                }
            }
        } catch (Exception e) {
            formatDateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            formatDate = new SimpleDateFormat("dd/MM/yyyy");
        }
    }

    /**
     * Daily at midnight: logs the root-disk figures, then launches a cleanup even when reading
     * those figures failed.
     */
    @Scheduled(cron = "0 0 0 * * ?") // Executa todo dia às 00h00
    public void verifyStatusDisk() {
        try {
            JDiskInfo diskInfo = getDiskInfoInternal();
            if (diskInfo != null) {
                sout("_________________________________________________");
                sout("Info       - " + diskInfo);
                sout("Percent usage - " + String.format("%.2f", diskInfo.getPercentageUsed()));

                log.info("_________________________________________________");
                log.info("Info       - " + diskInfo);
                log.info("Percent usage - " + String.format("%.2f", diskInfo.getPercentageUsed()));
            }
        } catch (Exception e) {
            System.out.println("*** ERRO ao verificar espaço em disco ***");
        }
        // Scheduled runs switch stdout echo off, so an earlier setPrintLog(true) does not keep
        // printing from this job.
        this.printSystemOut = false;
        cleanDisk(this.printSystemOut);
    }

    /**
     * Reads the root filesystem with df in 1-byte blocks; awk keeps the last line's size, used and
     * available columns joined by "@". Returns null when the output has no "@" or the command
     * fails; a non-numeric field throws NumberFormatException to the caller, since only
     * IOException and InterruptedException are caught.
     */
    public JDiskInfo getDiskInfoInternal() {
        try {
            String message = JShellUtil.executeCommand(new JCommand("df --block-size=1 / | awk 'BEGIN{OFS=\"@\"} END {print $2,$3,$4}'"));
            if (message != null && message.contains("@")) {
                String[] diskInfo = message.split("@");
                JDiskInfo diskInfoInternal = new JDiskInfo();
                diskInfoInternal.setUsedSpace(Long.valueOf(diskInfo[1]));
                diskInfoInternal.setFreeSpace(Long.valueOf(diskInfo[2]));
                // Total is rebuilt from the parts: for "1000@600@400" used is 600, free 400 and
                // total 600 + 400 = 1000, the size column at index 0 being ignored.
                diskInfoInternal.setTotalSpace(diskInfoInternal.getFreeSpace() + diskInfoInternal.getUsedSpace());
                diskInfoInternal.setUsedRecording(getPathRecordingInfo());
                return diskInfoInternal;
            } else {
                return null;
            }
        } catch (IOException | InterruptedException ex) {
            System.out.println("----------- Error getDiskInfoInternal");
            java.util.logging.Logger.getLogger(JDiskInfoService.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Same df query for the filesystem holding recordingPath, with the mount point added first.
     * Index 0 is the mount point, 1 the unused size column, 2 used and 3 available. For
     * "/data@1000@700@300" the disk is flagged external because the mount is not "/", used is 700,
     * free 300 and total 1000.
     */
    public JDiskInfo getDiskInfoExternal() {
        try {
            String message = JShellUtil.executeCommand(new JCommand("df --block-size=1 " + recordingPath + " | awk 'BEGIN{OFS=\"@\"} END {print $6,$2,$3,$4}'"));
            if (message != null && message.contains("@")) {
                String[] diskInfo = message.split("@");
                JDiskInfo info = new JDiskInfo();

                for (int i = 0; i < diskInfo.length; i++) {
                    String param = diskInfo[i];
                    if (i == 0 && !param.trim().equals("/")) {
                        info.setExternal(true);
                    }
                    if (i == 2) {
                        info.setUsedSpace(Long.valueOf(diskInfo[i]));
                    }
                    if (i == 3) {
                        info.setFreeSpace(Long.valueOf(diskInfo[i]));
                    }
                }
                // Total is free plus used, so any space df counts in the size column but in
                // neither used nor available is left out.
                info.setTotalSpace(info.getFreeSpace() + info.getUsedSpace());
                return info;
            } else {
                return null;
            }
        } catch (IOException | InterruptedException ex) {
            System.out.println("----------- Error getDiskInfoExternal");
            java.util.logging.Logger.getLogger(JDiskInfoService.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Byte count of the fixed internal recording directory from du's first column; I/O failures
     * give 0, while output that is not a number throws NumberFormatException.
     */
    public Long getPathRecordingInfo() {
        try {
            String used = JShellUtil.executeCommand(new JCommand("du -hs --block-size=1 /var/spool/asterisk/call-recording | awk 'BEGIN{OFS=\"@\"} END {print $1}'"));
            return Long.valueOf(used);
        } catch (IOException | InterruptedException ex) {
            System.out.println("----------- Error getPathRecordingInfo");
            java.util.logging.Logger.getLogger(JDiskInfoService.class.getName()).log(Level.SEVERE, null, ex);
            return 0L;
        }
    }

    /**
     * Entry point for a cleanup, called by the daily job and by other callers. If none is running
     * it sets the running flag before the thread starts, so a second call arriving meanwhile takes
     * the else branch, which checks for overrun and either restarts or just reports progress.
     */
    public void cleanDisk(Boolean printSystemOut) {
        try {
            sout("=================================================================");
            sout("Clean Disk Start -" + new Timestamp(System.currentTimeMillis()) + " running = " + running);
            log.info("Clean Disk Start -" + new Timestamp(System.currentTimeMillis()) + " running = " + running);
        } catch (Exception e) {
            System.out.println("*** ERRO ao printar horario de início do processo de limpeza ***");
        }
        if (!running) {
            running = true;
            // Worker: loads the time budget from config, then loops deleteByOldestDay while
            // running is true and recording-disk usage exceeds the configured percentage,
            // re-reading usage after each pass. Example: config 80 and usage 86.2 run passes until
            // df reports 80 or less, or until a pass calls stopClear. A percentage of 0 or less
            // skips deletion and the report.
            new Thread(() -> {
                try {
                    // A null argument keeps the current echo setting.
                    if (printSystemOut != null) {
                        this.printSystemOut = printSystemOut;
                    }
                    timeStartedRunning = System.currentTimeMillis();
                    JConfigDto config = configService.read();

                    if (config != null) {
                        // Example: a maximum of 20 gives 20 * 60 * 1000 = 1200000 ms for this run.
                        runClearMaxByMinute = (config.getMaxTimeRunClear().intValue() * 60 * 1000);
                        paths = new ArrayList<>();
                        // Kept to compare with usage after the run for the email report.
                        JDiskInfo diskInfoBefore = getDiskInfoExternal();
                        if (config.getPercentage().intValue() > 0) {
                            JDiskInfo diskInfo = diskInfoBefore;

                            while (running && diskInfo.getPercentageUsed() > config.getPercentage().intValue()) {
                                deleteByOldestDay();
                                diskInfo = getDiskInfoExternal();
                                sout("---- PercentUsed[" + diskInfo.getPercentageUsed() + "%] - Config[" + config.getPercentage() + "%]");
                            }
                        }
                        // Sweeps each collected directory in sorted order, then empties the list
                        // for the next run.
                        Collections.sort(paths);
                        paths.forEach((p) -> {
                            deleteFilesFromDirectory(p);
                        });
                        paths.clear();

                        if (config.getPercentage().intValue() > 0) {
                            JDiskInfo diskInfoAfter = getDiskInfoExternal();
                            sout("---- DiskInfoBeforeUsed[" + diskInfoBefore.getPercentageUsed() + "%] - DiskInfoAfterUsed[" + diskInfoAfter.getPercentageUsed() + "%]");
                            // Emails only when usage actually fell, e.g. 86.2 before and 79.5
                            // after; an equal or higher value sends nothing.
                            if (diskInfoBefore.getPercentageUsed() > diskInfoAfter.getPercentageUsed()) {
                                Date minDate = repository.readMinDateWhereStatusFileEmpty();
                                // stopClear inside the loop resets timeStartedRunning to 0, so the
                                // start time shown often falls back to the current time. minDate
                                // is read after deletion, so it gives the oldest date still
                                // holding recordings, or null when none is left.
                                emailService.sendReportAboutClearToAdmin(diskInfoBefore.getPercentageUsed(), diskInfoAfter.getPercentageUsed(), formatDateTime.format(new Timestamp((timeStartedRunning <= 0) ? System.currentTimeMillis() : timeStartedRunning)), minDate == null ? "" : formatDate.format(minDate), diskInfoAfter.isExternal());
                            }
                        }
                    }
                    // Ends the run through stopClear even on success, logging start and finish;
                    // the finally block repeats running = false so an exception cannot leave the
                    // guard set.
                    stopClear();
                    sout("Clean Disk Finish");
                    sout("=================================================================");
                    log.info("Clean Disk Finish");
                } catch (Exception e) {
                    System.out.println("*** ERROR on clean recordings ***");
                    System.out.println(e.getMessage());
                    log.info("ERROR on clean recordings");
                } finally {
                    running = false;
                }
            }).start();
        } else {

            try {
                // Elapsed time of the running cleanup; with timeStartedRunning at 0 this is the
                // current epoch time and exceeds the budget.
                long diff = System.currentTimeMillis() - timeStartedRunning;
                // Overrun: stopClear flips running so the worker's loops exit, then after 30
                // seconds this method calls itself, and that call normally finds running false and
                // starts a fresh worker.
                if (diff >= runClearMaxByMinute) {
                    log.info("Passou de " + timeStartedRunning + " minutos de execução, reiniciando a operação");
                    stopClear();
                    try {
                        Thread.sleep(TIMER_30S);
                    } catch (Exception e) {

                    }
                    cleanDisk(printSystemOut);
                } else {
                    sout("Clean Disk in Proccess");
                    sout("=================================================================");
                    log.info("Clean Disk in Process");
                }
            } catch (Exception e) {
                // A failure while checking also clears the guard so the next call can start a new
                // run.
                stopClear();
            }
        }
    }

    /**
     * One deletion pass for the oldest date still held by CDRs with an empty file status. That
     * date is truncated to the start of its day and its yyyy/MM/dd folder is removed under
     * recordingPath and under the fixed internal and external recording directories, each in its
     * own try so one failure does not block the others. The CDRs up to the next midnight are then
     * paged and marked DELETED. When no such CDR exists it calls stopClear, which ends the
     * caller's loop.
     */
    private void deleteByOldestDay() {
        try {
            int pag = 0;
            try {
                Thread.sleep(TIMER_01S);
            } catch (Exception e) {
            }
            Date minDate = repository.readMinDateWhereStatusFileEmpty();
            if (minDate != null) {

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(minDate);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                log.info("\n\n=================================================================");
                log.info("Data a ser excluida: " + formatDate.format(minDate));
                log.info("=================================================================");
                sout("\n\n=================================================================");
                sout("=== DELETE BY OLDEST DAY");
                sout("Data a ser excluida: " + formatDate.format(minDate));
                sout("=================================================================");

                try {
                    log.info("*** Excluindo pasta de gravações deste dia ***");
                    sout("*** Excluindo pasta de gravações deste dia ***");
                    Date dateMoreOldRecording = calendar.getTime();
                    String dateRecordPath = formatPath.format(dateMoreOldRecording);
                    String externalRecordPathStr = "/run/media/flux-recording";
                    String internalRecordPathStr = "/var/spool/asterisk/call-recording";
                    try {
                        FileUtils.deleteDirectory(new File(recordingPath + File.separator + dateRecordPath + File.separator));
                        sout("Diretório apagado: " + recordingPath + File.separator + dateRecordPath + File.separator);
                    } catch (Exception e) {
                        sout("Erro ao apagar diretório: " + recordingPath + File.separator + dateRecordPath + File.separator);
                        sout(e.getMessage());
                    }
                    try {
                        FileUtils.deleteDirectory(new File(internalRecordPathStr + File.separator + dateRecordPath + File.separator));
                        sout("Diretório apagado: " + internalRecordPathStr + File.separator + dateRecordPath + File.separator);
                    } catch (Exception e) {
                        sout("Erro ao apagar diretório: " + internalRecordPathStr + File.separator + dateRecordPath + File.separator);
                        sout(e.getMessage());
                    }
                    try {
                        FileUtils.deleteDirectory(new File(externalRecordPathStr + File.separator + dateRecordPath + File.separator));
                        sout("Diretório apagado: " + externalRecordPathStr + File.separator + dateRecordPath + File.separator);
                    } catch (Exception e) {
                        sout("Erro ao apagar diretório: " + externalRecordPathStr + File.separator + dateRecordPath + File.separator);
                        sout(e.getMessage());
                    }

                } catch (Exception e) {
                    log.info("*** Erro ao excluir a pasta de gravações deste dia ***");
                    sout("*** Erro ao excluir a pasta de gravações deste dia ***");
                }

                // Upper bound for the CDR query: deleting day d moves the calendar to the start of
                // day d + 1.
                calendar.add(Calendar.DATE, 1);
                Page<JCdr> page = null;
                do {
                    try {
                        // The lower bound is re-read on every iteration rather than fixed once for
                        // the pass.
                        Long minId = repository.readMinIdWhereStatusFileEmpty();
                        PageRequest pageRequest = PageRequest.of(pag, PAGE_SIZE, Sort.Direction.ASC, "id");
                        page = repository.readTicketsBeforeDate(minId, calendar.getTime(), pageRequest);
                        if (page == null) {
                            break;
                        }
                        log.info("\n=================================================================");
                        log.info("Page - " + page.toString());
                        log.info("=================================================================");
                        sout("\n=================================================================");
                        sout("Page - " + page.toString());
                        sout("=================================================================");

                        List<JCdr> listTickets = page.getContent();
                        List<JCdr> ticketsUpdate = new ArrayList<>();
                        // Only CDRs with a recording file are marked; rows without one are left
                        // unchanged.
                        for (JCdr t : listTickets) {
                            if (t.getRecordingFile() != null) {
                                t.setStatusFile("DELETED");
                                ticketsUpdate.add(t);
                            }
                        }
                        // After saving, paging restarts at page 0 and the query is re-run; when a
                        // page updated nothing, pag advances past it. The loop ends when pag
                        // exceeds the page count, when running turns false, on a null page, or
                        // when the time budget runs out.
                        if (!ticketsUpdate.isEmpty()) {
                            repository.saveAll(ticketsUpdate);
                            pag = 0;
                        } else {
                            pag++;
                        }
                        // Budget check per page: past runClearMaxByMinute the pass stops, and
                        // stopClear ends the caller's loop too.
                        long diff = System.currentTimeMillis() - timeStartedRunning;
                        if (diff > runClearMaxByMinute) {
                            log.info("Passou de " + timeStartedRunning + " minutos de execução");
                            stopClear();
                            break;
                        }
                        try {
                            Thread.sleep(TIMER_01S);
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                        // A failing page clears running, so the do-while condition ends the loop
                        // after this iteration.
                        stopClear();
                        e.printStackTrace();
                        log.error("" + e.getMessage());
                    }
                } while (pag <= page.getTotalPages() && running);

                sout("============= Finish Day");
                log.info("============= Finish Day");
            } else {
                sout("============= No CDR with Status File Empty found");
                log.info("(\"============= No CDR with Status File Empty found");
                stopClear();
            }
        } catch (Exception e) {
            System.out.println("*** Error on delete by oldest day ***");
            System.out.println(e.getMessage());
        }
    }

    /**
     * Parses the CDR's recording list as JSON into JMediaFile entries and looks up each one at
     * recordingPath/yyyy/MM/dd/file by its date. Files of exactly 44 bytes are deleted and dropped
     * from the list. Result: "" when nothing was deleted and every file exists, NOT_FOUND when a
     * path is not a regular file and nothing was deleted, UNAVAILABLE when every entry was
     * deleted, otherwise the JSON of the remaining entries. Example: one 44-byte entry and one
     * larger gives JSON holding only the larger. Any exception is logged and the status built so
     * far returned.
     */
    private String verifyAndDeleteFileIfSize44Bytes(String recordingFile) {
        String status = "";
        try {
            if (recordingFile != null && !recordingFile.isEmpty()) {
                Gson gson = new Gson();
                Type listType = new TypeToken<ArrayList<JMediaFile>>() {
                }.getType();
                List<JMediaFile> filesRemoved = new ArrayList<>();
                List<JMediaFile> listFiles = gson.fromJson(recordingFile, listType);
                for (JMediaFile f : listFiles) {
                    sout(f.toString());
                    String path = formatPath.format(f.getDate());
                    String caminho = "/" + path + "/" + f.getFile();
                    File file = new File(recordingPath + caminho);
                    if (file.isFile()) {
                        if (file.length() == 44) {
                            file.delete();
                            filesRemoved.add(f);
                        }
                    } else {
                        status = "NOT_FOUND";
                    }
                }
                if (!filesRemoved.isEmpty()) {
                    listFiles.removeAll(filesRemoved);
                    if (listFiles.isEmpty()) {
                        status = "UNAVAILABLE";
                    } else {
                        status = gson.toJson(listFiles);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("ERROR DELETED FILE SIZE 44B - " + e.getMessage());
        }
        return status;
    }

    /**
     * Walks every regular file below recordingPath/directory and deletes those of exactly 44
     * bytes, then removes the directory itself if nothing is left directly inside it. A missing
     * path or a plain file does nothing.
     */
    private void deleteFilesFromDirectory(String directory) {
        try {
            String folder = recordingPath + "/" + directory;
            sout("==========================================================");
            sout("EXCLUINDO ARQUIVOS 44B DO DIRETORIO [" + folder + "]");

            log.info("==========================================================");
            log.info("EXCLUINDO ARQUIVOS 44B DO DIRETORIO [" + folder + "]");
            File file = new File(folder);
            if (file != null && file.isDirectory()) {
                Files.walk(Paths.get(folder))
                        .filter(arquivo -> (arquivo.toFile().isFile() && (arquivo.toFile().length() == 44)))
                        .forEach(arquivo -> {
                            arquivo.toFile().toString();
                            arquivo.toFile().delete();
                        });
            }
            if (file != null && file.isDirectory() && file.list().length == 0) {
                sout("DELETED PATH - " + folder);
                log.info("DELETED PATH - " + folder);
                file.delete();
            }
        } catch (IOException ex) {
            log.error("ERROR DELETED FILES FROM DIRECTORY " + ex.getMessage());
        }

    }

    /**
     * Handles a single CDR that has a recording list but no file status yet; any other CDR is
     * returned untouched. UNAVAILABLE or NOT_FOUND becomes the file status, any other non-empty
     * result is the reduced JSON and replaces the recording list, and both columns are then
     * written for the CDR's id. An empty result writes nothing. The same instance is returned,
     * changed in memory even if the database write fails.
     */
    public JCdr verifyRecordingFile(JCdr cdr) {
        try {
            if (cdr.getRecordingFile() != null && !cdr.getRecordingFile().isEmpty()
                    && (cdr.getStatusFile() == null || cdr.getStatusFile().isEmpty())) {
                String status = verifyAndDeleteFileIfSize44Bytes(cdr.getRecordingFile());
                if (status != null && !status.isEmpty()) {
                    if (status.equals("UNAVAILABLE") || status.equals("NOT_FOUND")) {
                        cdr.setStatusFile(status);
                    } else {
                        cdr.setRecordingFile(status);
                    }
                    try {
                        repository.updateRecordingFileAndStatusFile(cdr.getRecordingFile(), cdr.getStatusFile(), cdr.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                        log.error("ERROR UPDATE STATUS AND RECORDING FILE " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
        }
        return cdr;
    }

    /**
     * Weekly, on Mondays at 10:00, reads the recording disk and emails its usage when it is above
     * 50 percent.
     */
    @Scheduled(cron = "0 0 10 * * MON") // Executa as segundas-feiras as 10h00
    public void sendEmailAllWeek() {
        try {
            sout("============================================");
            sout("====== EXECUTE SCHEDULE ALL WEEK ");
            sout("============================================");
            JDiskInfo diskInfo = getDiskInfoExternal();
            if (diskInfo != null) {
                // The check and email run on a separate thread, so the scheduled method returns
                // once it has started.
                new Thread(() -> {
                    try {
                        double perc = diskInfo.getPercentageUsed();
                        // Usage is rounded down to a 10-point band from 50 to 90: 73.4 becomes 70,
                        // 50.5 becomes 50, 97 becomes 90, and exactly 50 sends nothing.
                        if (perc > 50) {
                            if (perc > 90) {
                                perc = 90;
                            } else if (perc > 80) {
                                perc = 80;
                            } else if (perc > 70) {
                                perc = 70;
                            } else if (perc > 60) {
                                perc = 60;
                            } else {
                                perc = 50;
                            }

                            double percSystem = 0, percRecording = 0;
                            // Only when recordings share the root disk are the system and
                            // recording shares computed from the internal figures; for an external
                            // disk both stay 0.
                            if (!diskInfo.isExternal()) {
                                JDiskInfo diskInfoInternal = getDiskInfoInternal();
                                percSystem = JPercentageUtil.getPercentage(diskInfoInternal.getTotalSpace(), diskInfoInternal.getUsedSpaceDiff());
                                percRecording = JPercentageUtil.getPercentage(diskInfoInternal.getTotalSpace(), diskInfoInternal.getUsedRecording());
                            }
                            emailService.sendReportPercentageUsedToAdmin((int) perc, formatDateTime.format(Calendar.getInstance().getTime()), diskInfo.isExternal(), percSystem, percRecording);
                        }
                    } catch (Exception e) {
                        System.out.println("*** ERROR on send email thread ***");
                    }
                }).start();
            }
        } catch (Exception e) {
            System.out.println("*** ERROR on send email ***");
        }
    }

    /**
     * Signals a running cleanup to stop rather than interrupting its thread: the worker loops
     * check running between steps. The finally block clears the start time and the guard even if
     * logging throws.
     */
    public void stopClear() {
        try {
            sout("========== Start in " + new Timestamp(timeStartedRunning) + " Finish - " + new Timestamp(System.currentTimeMillis()));
            log.info("========= Start in " + new Timestamp(timeStartedRunning) + " Finish - " + new Timestamp(System.currentTimeMillis()));
        } catch (Exception e) {
        } finally {
            timeStartedRunning = 0;
            running = false;
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * True for any existing path, directory or file alike.
     */
    public boolean isFile(String file) {
        return new File(file).exists();
    }

    /**
     * Sends fixed sample reports, two cleanup and two usage emails, one of each for an internal
     * and one for an external disk, on a separate thread.
     */
    public void sendEmailTestes() {
        new Thread(() -> {
            Calendar calendar = Calendar.getInstance();
            emailService.sendReportAboutClearToAdmin(95d, 85d, formatDateTime.format(calendar.getTime()), formatDate.format(calendar.getTime()), false);
            emailService.sendReportAboutClearToAdmin(85d, 75d, formatDateTime.format(calendar.getTime()), formatDate.format(calendar.getTime()), true);
            // The usage samples pass a date-only string where the weekly job passes date and time.
            emailService.sendReportPercentageUsedToAdmin(70, formatDate.format(calendar.getTime()), false, 20d, 50d);
            emailService.sendReportPercentageUsedToAdmin(60, formatDate.format(calendar.getTime()), true, 20d, 40d);
        }).start();
    }

    /**
     * Echoes to stdout only while printSystemOut is set; the parameter named log hides the logger
     * field inside this method.
     */
    private void sout(String log) {
        if (printSystemOut) {
            System.out.println(log);
        }
    }

    /**
     * The next daily run sets this back to false, and a cleanDisk call with a non-null argument
     * overwrites it.
     */
    public void setPrintLog(boolean print) {
        printSystemOut = print;
    }
}
