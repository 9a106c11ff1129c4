package com.obroro.recording.api;

import static org.hamcrest.Matchers.greaterThan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.obroro.recording.api.entities.JCdr;
import com.obroro.recording.api.entities.JCommand;
import com.obroro.recording.api.repositories.ICdrRepository;
import com.obroro.recording.api.repositories.IConfigRepository;
import com.obroro.recording.api.services.JSerialFluxService;
import com.obroro.recording.api.services.impl.JConfigServiceImpl;
import com.obroro.recording.api.services.impl.JDiskInfoService;
import com.obroro.recording.api.services.impl.JShellUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;

class JDiskConfigTest extends JApiTestBase {

    private static final String CONFIG = CTX + "/api/v1/config";
    private static final String DISK = CTX + "/api/v1/disk";

    private static GreenMail smtp;

    @Autowired
    private ICdrRepository cdrRepository;

    @Autowired
    private IConfigRepository configRepository;

    @Autowired
    private JConfigServiceImpl configService;

    @Autowired
    private JDiskInfoService diskInfoService;

    @Autowired
    private JSerialFluxService serialFlux;

    @Value("${recording.path}")
    private String recordingPath;

    private String token;

    @BeforeAll
    static void startSmtp() {
        smtp = new GreenMail(ServerSetupTest.SMTP);
        smtp.start();
    }

    @AfterAll
    static void stopSmtp() {
        smtp.stop();
    }

    @BeforeEach
    void setUp() throws Exception {
        awaitBackgroundRuns();
        Files.createDirectories(Paths.get(recordingPath));
        cdrRepository.deleteAll();
        smtp.purgeEmailFromAllMailboxes();
        token = admin();
    }

    @Test
    void configSaveIsReadBackWithOneCommaTrimmedAndPercentageOver100Refused() throws Exception {
        saveConfig(",ops@example.com,audit@example.com,", 40, "ES");

        mvc.perform(get(CONFIG).header("Authorization", token))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.email").value("ops@example.com,audit@example.com"))
                .andExpect(jsonPath("$.percentage").value(40))
                .andExpect(jsonPath("$.maxTimeRunClear").value(10))
                .andExpect(jsonPath("$.language").value("ES"));

        mvc.perform(post(CONFIG).header("Authorization", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"email\":\"\",\"percentage\":101,\"maxTimeRunClear\":10,\"language\":\"PT\"}"))
                .andExpect(status().isBadRequest());
    }

    @Test
    void languageOtherThanPtEnEsKeepsTheStoredLanguage() throws Exception {
        saveConfig("", 0, "EN");
        saveConfig("ops@example.com", 0, "FR");

        mvc.perform(get(CONFIG).header("Authorization", token))
                .andExpect(jsonPath("$.email").value("ops@example.com"))
                .andExpect(jsonPath("$.language").value("EN"));
    }

    @Test
    void freshDatabaseIsSeededWithDefaultsAndTheMailFormatsFollow() throws Exception {
        // As at a first start: the disk service read no config before the seeding ran
        configRepository.deleteAll();
        ReflectionTestUtils.setField(diskInfoService, "formatDateTime", null);
        ReflectionTestUtils.setField(diskInfoService, "formatDate", null);
        ReflectionTestUtils.invokeMethod(configService, "insertDatabase");

        mvc.perform(get(CONFIG).header("Authorization", token))
                .andExpect(jsonPath("$.email").value(""))
                .andExpect(jsonPath("$.percentage").value(0))
                .andExpect(jsonPath("$.maxTimeRunClear").value(60))
                .andExpect(jsonPath("$.language").value("PT"));

        mvc.perform(post(CONFIG + "/email/send").header("Authorization", token)).andExpect(status().isOk());
        assertTrue(smtp.waitForIncomingEmail(15000, 4));
    }

    @Test
    void testMailsGoToConfiguredAddressesAndAdminsInTheConfiguredLanguage() throws Exception {
        saveConfig("ops@example.com", 0, "EN");

        mvc.perform(post(CONFIG + "/email/send").header("Authorization", token)).andExpect(status().isOk());
        assertTrue(smtp.waitForIncomingEmail(15000, 8));
        awaitBackgroundRuns();

        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(8, mails.length);
        List<String> subjects = new ArrayList<>();
        for (MimeMessage mail : mails) {
            subjects.add(mail.getSubject());
            assertTrue(mail.getContent().toString().contains(serialFlux.getSerial()));
        }
        assertEquals(4, subjects.stream().filter("Recording disk cleanup report"::equals).count());
        assertEquals(4, subjects.stream().filter("Recording disk usage alert"::equals).count());
        assertEquals(4, smtp.getReceivedMessagesForDomain("example.com").length);
        assertEquals(4, smtp.getReceivedMessagesForDomain("localhost").length);
        String today = new SimpleDateFormat("M/d/yyyy").format(new Date());
        for (MimeMessage mail : mails) {
            assertTrue(mail.getContent().toString().contains(today));
        }
    }

    @Test
    void diskInfoAndFileCheckReadThisMachine() throws Exception {
        mvc.perform(get(DISK).header("Authorization", token))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.internal.totalSpace", greaterThan(0L)))
                .andExpect(jsonPath("$.data.internal.usedSpace", greaterThan(0L)))
                .andExpect(jsonPath("$.data.external.totalSpace", greaterThan(0L)));

        mvc.perform(get(DISK + "/file").header("Authorization", token).param("file", "pom.xml"))
                .andExpect(jsonPath("$.isFile").value("true"));
        mvc.perform(get(DISK + "/file").header("Authorization", token).param("file", "missing.xml"))
                .andExpect(jsonPath("$.isFile").value("false"));
    }

    @Test
    void shellCommandsReadStdoutWhileStderrFillsItsPipe() {
        JCommand command = new JCommand("seq -f 'aviso %g' 1 50000 >&2; echo 42");
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            assertEquals("42", JShellUtil.executeCommand(command));
            assertEquals(0, JShellUtil.executeCommandExitValue(command));
        });
    }

    @Test
    void clearRoutesRunTheCleanOverTheOldestDays() throws Exception {
        saveConfig("", 1, "PT");
        File day1 = recording(2001, 1, 1, 10, "");
        File day2 = recording(2001, 1, 2, 10, "");

        mvc.perform(post(DISK + "/clear/log").header("Authorization", token).param("print", "true"))
                .andExpect(status().isOk());
        mvc.perform(get(DISK + "/clear/start").header("Authorization", token))
                .andExpect(jsonPath("$.status").value("START_CLEAR_SUCCESS"));
        mvc.perform(get(DISK + "/clear/status").header("Authorization", token))
                .andExpect(content().json("{\"running\":\"true\"}"));

        awaitCleanEnd();
        assertFalse(day1.getParentFile().exists());
        assertFalse(day2.getParentFile().exists());
        assertTrue(cdrRepository.findAll().stream().allMatch(cdr -> "DELETED".equals(cdr.getStatusFile())));

        mvc.perform(get(DISK + "/clear/stop").header("Authorization", token))
                .andExpect(jsonPath("$.status").value("STOP_CLEAR_SUCCESS"));
        mvc.perform(get(DISK + "/clear/status").header("Authorization", token))
                .andExpect(content().json("{\"running\":\"false\"}"));
    }

    @Test
    void cleanStopsWhenNoRecordIsLeft() throws Exception {
        saveConfig("", 1, "PT");
        File kept = recording(2001, 2, 1, 10, "DELETED");

        mvc.perform(get(DISK + "/clear/start").header("Authorization", token)).andExpect(status().isOk());

        awaitCleanEnd();
        assertTrue(kept.exists());
    }

    @Test
    void dailyRunCleansAndMailsTheReportWhenUseWentDown() throws Exception {
        saveConfig("ops@example.com", 1, "EN");
        File big = recording(2001, 3, 1, 32 * 1024 * 1024, "");

        diskInfoService.verifyStatusDisk();

        assertTrue(smtp.waitForIncomingEmail(60000, 2));
        awaitBackgroundRuns();
        assertFalse(big.exists());
        assertEquals("DELETED", cdrRepository.findAll().get(0).getStatusFile());
        for (Message mail : smtp.getReceivedMessages()) {
            assertEquals("Recording disk cleanup report", mail.getSubject());
        }
    }

    private void saveConfig(String email, int percentage, String language) throws Exception {
        mvc.perform(post(CONFIG).header("Authorization", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"email\":\"" + email + "\",\"percentage\":" + percentage
                                + ",\"maxTimeRunClear\":10,\"language\":\"" + language + "\"}"))
                .andExpect(status().isOk());
    }

    /**
     * A record of the given day with its file in the day's folder under recording.path.
     */
    private File recording(int year, int month, int day, int size, String statusFile) throws Exception {
        Calendar date = Calendar.getInstance();
        date.set(year, month - 1, day, 12, 0, 0);
        Path folder = Paths.get(recordingPath, new SimpleDateFormat("yyyy/MM/dd").format(date.getTime()));
        Files.createDirectories(folder);
        Path file = Files.write(folder.resolve(day + ".wav"), new byte[size]);

        JCdr cdr = new JCdr();
        cdr.setLinkedId("clean-" + year + month + day);
        cdr.setDate(date.getTime());
        cdr.setSequence(1);
        cdr.setRecordingFile("[{\"file\":\"" + day + ".wav\",\"date\":" + date.getTimeInMillis() + "}]");
        cdr.setStatusFile(statusFile);
        cdrRepository.save(cdr);
        return file.toFile();
    }

    private void awaitCleanEnd() throws Exception {
        for (int i = 0; i < 120 && diskInfoService.isRunning(); i++) {
            Thread.sleep(500);
        }
        assertFalse(diskInfoService.isRunning());
        awaitBackgroundRuns();
    }

    /**
     * Waits for the threads that JDiskInfoService starts (clean runs and mails).
     */
    private static void awaitBackgroundRuns() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (Arrays.stream(thread.getStackTrace())
                    .anyMatch(frame -> frame.getClassName().equals(JDiskInfoService.class.getName()))) {
                thread.join(60000);
            }
        }
    }
}
