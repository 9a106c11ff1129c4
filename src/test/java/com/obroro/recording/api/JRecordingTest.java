/*
 * Integration tests for the recording endpoints, driven through MockMvc with the token from
 * admin(). Each test empties the CDR table, saves records through the repository and, where it
 * needs them, writes files of known bytes under recording.path. It then checks the v1 and v2
 * session listings, file, range, download and file-check responses against those records and
 * files. Dates are built at noon a few days back, so the day windows and the yyyy/MM/dd folder
 * names stay predictable.
 */
package com.obroro.recording.api;

import static org.hamcrest.Matchers.contains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.google.gson.Gson;
import com.obroro.recording.api.entities.JCdr;
import com.obroro.recording.api.repositories.ICdrRepository;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

class JRecordingTest extends JApiTestBase {

    private static final String V1 = CTX + "/api/v1/recordings";
    private static final String V2 = CTX + "/api/v2/recordings";

    @Autowired
    private ICdrRepository cdrRepository;

    /**
     * Root folder the API reads recordings from; writeFile puts test files under it as
     * yyyy/MM/dd/name, the same path shape the file URLs use.
     */
    @Value("${recording.path}")
    private String recordingPath;

    private String token;

    @BeforeEach
    void setUp() throws Exception {
        // Clears records left by other tests so counts and orders see only this test's rows; files
        // already written under recordingPath are left in place.
        cdrRepository.deleteAll();
        token = admin();
    }

    @Test
    void v1SessionsGroupRecordsByLinkedIdSortedBySequence() throws Exception {
        // Two days back falls inside the three-days-ago-to-now window passed below.
        Date day = daysAgo(2);
        // Sequence 2 is saved before sequence 1, so the 1, 2 order asserted below comes from
        // sorting by sequence, not from insertion order.
        cdr("s1", day, 2, "1001", "2001");
        cdr("s1", day, 1, "2001", "1001");
        cdr("s2", day, 1, "1002", "2002");

        mvc.perform(get(V1 + "/sessions").header("Authorization", token)
                        .param("initialDate", "" + daysAgo(3).getTime()).param("finalDate", "" + new Date().getTime())
                        .param("dir", "asc"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.totalElements").value(2))
                .andExpect(jsonPath("$.data.content[*].linkedId", contains("s1", "s2")))
                .andExpect(jsonPath("$.data.content[0].recordings[*].sequence", contains(1, 2)))
                .andExpect(jsonPath("$.data.content[0].recordings[0].date").value(day.getTime()));

        // An unknown direction is not answered as an HTTP error: MockMvc rethrows the handler's
        // exception wrapped, so the test checks that its cause is IllegalArgumentException.
        Throwable refused = assertThrows(Exception.class,
                () -> mvc.perform(get(V1 + "/sessions").header("Authorization", token).param("dir", "up")));
        assertInstanceOf(IllegalArgumentException.class, refused.getCause());
    }

    @Test
    void withoutRangeOrLinkedIdTheWindowRunsFromTheLastRecordsDayToToday() throws Exception {
        cdr("old", daysAgo(3), 1, "1001", "2001");
        cdr("last", daysAgo(1), 1, "1001", "2001");

        // With neither a range nor a linkedId, the window starts on the day of the newest record,
        // one day back, so old, three days back, is left out.
        mvc.perform(get(V1 + "/sessions").header("Authorization", token))
                .andExpect(jsonPath("$.data.content[*].linkedId", contains("last")));

        // A linkedId lifts that default window, so old is found.
        mvc.perform(get(V1 + "/sessions").header("Authorization", token).param("linkedId", "old"))
                .andExpect(jsonPath("$.data.content[*].linkedId", contains("old")));
    }

    @Test
    void extensionAndLinkedIdsFiltersNarrowTheSessions() throws Exception {
        Date day = daysAgo(1);
        cdr("a", day, 1, "1001", "2001");
        cdr("b", day, 1, "3001", "1001");
        cdr("c", day, 1, "3001", "4001");

        // 1001 is a's source and b's destination, so the extension filter matches either side; c
        // has neither. Upper-case ASC is accepted here, while the v1 test sends lower-case asc.
        mvc.perform(get(V2 + "/sessions").header("Authorization", token).param("byExtension", "1001")
                        .param("dir", "ASC"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.content[*].linkedId", contains("a", "b")));

        // b and c both have source 3001, so these two filters together keep both of them.
        mvc.perform(get(V2 + "/sessions").header("Authorization", token).param("linkedIds", "b,c")
                        .param("byExtension", "3001").param("dir", "ASC"))
                .andExpect(jsonPath("$.data.content[*].linkedId", contains("b", "c")));

        mvc.perform(get(V2 + "/sessions").header("Authorization", token).param("linkedIds", "a"))
                .andExpect(jsonPath("$.data.content[*].linkedId", contains("a")));
    }

    @Test
    void v1FileAnswersTheBytesOrBadRequest() throws Exception {
        byte[] bytes = writeFile("2026/01/02", "v1.wav", 10);

        mvc.perform(get(V1 + "/2026/01/02/v1.wav").header("Authorization", token))
                .andExpect(status().isOk()).andExpect(content().bytes(bytes));
        // v1 answers a missing file with 400, while the v2 download below answers 404.
        mvc.perform(get(V1 + "/2026/01/02/missing.wav").header("Authorization", token))
                .andExpect(status().isBadRequest());
    }

    @Test
    void v2FileStreamAndDownloadServeTheFile() throws Exception {
        byte[] bytes = writeFile("2026/01/03", "v2.wav", 100);

        mvc.perform(get(V2 + "/file/2026/01/03/v2.wav").header("Authorization", token))
                .andExpect(status().isOk()).andExpect(content().bytes(bytes));

        // An open-ended range from 0 returns all 100 bytes with status 206 and Content-Range bytes
        // 0-99/100, where 99 is the inclusive last index and 100 the file size.
        mvc.perform(get(V2 + "/stream/2026/01/03/v2.wav").header("Authorization", token).header("Range", "bytes=0-"))
                .andExpect(status().isPartialContent())
                .andExpect(header().string("Content-Range", "bytes 0-99/100"))
                .andExpect(content().bytes(bytes));
        // bytes=10-19 is inclusive on both ends, so 10 bytes come back; copyOfRange takes the end
        // as exclusive, hence 20.
        mvc.perform(get(V2 + "/stream/2026/01/03/v2.wav").header("Authorization", token).header("Range", "bytes=10-19"))
                .andExpect(header().string("Content-Range", "bytes 10-19/100"))
                .andExpect(content().bytes(Arrays.copyOfRange(bytes, 10, 20)));
        // An open end runs to the last byte, index 99.
        mvc.perform(get(V2 + "/stream/2026/01/03/v2.wav").header("Authorization", token).header("Range", "bytes=50-"))
                .andExpect(header().string("Content-Range", "bytes 50-99/100"))
                .andExpect(content().bytes(Arrays.copyOfRange(bytes, 50, 100)));

        mvc.perform(get(V2 + "/download/2026/01/03/v2.wav").header("Authorization", token))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", "attachment; filename=v2.wav"))
                .andExpect(content().bytes(bytes));
        mvc.perform(get(V2 + "/download/2026/01/03/missing.wav").header("Authorization", token))
                .andExpect(status().isNotFound());
    }

    @Test
    void fileCheckDeletes44ByteFilesAndUpdatesTheRecord() throws Exception {
        Date day = daysAgo(1);
        // The test relies on the check looking up each media file under the yyyy/MM/dd folder of
        // its date, formatted in the default time zone like this one.
        String folder = new SimpleDateFormat("yyyy/MM/dd").format(day);
        writeFile(folder, "empty1.wav", 44);
        writeFile(folder, "empty2.wav", 44);
        writeFile(folder, "voice.wav", 100);

        // Every media file of this record is exactly 44 bytes, so the check marks it UNAVAILABLE
        // and deletes the file.
        JCdr all = cdr("all", day, 1, "1001", "2001", "[" + media(day, "empty1.wav") + "]");
        checkFile(all).andExpect(jsonPath("$.data.statusFile").value("UNAVAILABLE"));
        assertEquals("UNAVAILABLE", cdrRepository.findById(all.getId()).get().getStatusFile());
        assertFalse(new File(recordingPath + "/" + folder + "/empty1.wav").exists());

        // Only the 44-byte entry is dropped; the 100-byte voice.wav stays in recordingFile and on
        // disk, and statusFile is not asserted for this mixed case.
        JCdr some = cdr("some", day, 1, "1001", "2001",
                "[" + media(day, "empty2.wav") + "," + media(day, "voice.wav") + "]");
        String left = "[" + media(day, "voice.wav") + "]";
        checkFile(some).andExpect(jsonPath("$.data.recordingFile").value(left));
        assertEquals(left, cdrRepository.findById(some.getId()).get().getRecordingFile());
        assertTrue(new File(recordingPath + "/" + folder + "/voice.wav").exists());

        // gone.wav is never written, so the record becomes NOT_FOUND.
        JCdr missing = cdr("missing", day, 1, "1001", "2001", "[" + media(day, "gone.wav") + "]");
        checkFile(missing).andExpect(jsonPath("$.data.statusFile").value("NOT_FOUND"));
        assertEquals("NOT_FOUND", cdrRepository.findById(missing.getId()).get().getStatusFile());

        // A body without recordingFile still answers 200; the refusal comes back in the errors
        // array, and the message is matched word for word.
        mvc.perform(post(V2 + "/file/valid").header("Authorization", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"id\":1,\"date\":0}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.errors", contains("RecordinFile can't be null")));
    }

    /**
     * Rebuilds the saved record as the request body. Gson turns the recordingFile text into a JSON
     * string literal, escaping its quotes, so the field is sent as a string rather than as a
     * nested array. statusFile is sent empty and sequence as 1; any status other than 200 fails
     * the test.
     */
    private ResultActions checkFile(JCdr cdr) throws Exception {
        String body = "{\"id\":" + cdr.getId() + ",\"linkedId\":\"" + cdr.getLinkedId() + "\",\"date\":"
                + cdr.getDate().getTime() + ",\"sequence\":1,\"statusFile\":\"\",\"recordingFile\":"
                + new Gson().toJson(cdr.getRecordingFile()) + "}";
        return mvc.perform(post(V2 + "/file/valid").header("Authorization", token)
                .contentType(MediaType.APPLICATION_JSON).content(body)).andExpect(status().isOk());
    }

    /**
     * One entry of a record's recordingFile array: the file name and its date in epoch
     * milliseconds, for example {"file":"voice.wav","date":...}.
     */
    private static String media(Date day, String file) {
        return "{\"file\":\"" + file + "\",\"date\":" + day.getTime() + "}";
    }

    /**
     * The default list names one file after the linkedId, such as s1.wav; it is never written to
     * disk, and the session tests do not read it.
     */
    private JCdr cdr(String linkedId, Date date, int sequence, String source, String destination) {
        return cdr(linkedId, date, sequence, source, destination, "[" + media(date, linkedId + ".wav") + "]");
    }

    /**
     * Saves through the repository and returns the saved entity, whose id the file-check tests
     * send back in the request body.
     */
    private JCdr cdr(String linkedId, Date date, int sequence, String source, String destination, String recordingFile) {
        JCdr cdr = new JCdr();
        cdr.setLinkedId(linkedId);
        cdr.setDate(date);
        cdr.setSequence(sequence);
        cdr.setSource(source);
        cdr.setDestination(destination);
        cdr.setRecordingFile(recordingFile);
        cdr.setStatusFile("");
        return cdrRepository.save(cdr);
    }

    /**
     * Fills byte i with (byte) i, so for the sizes used here (10, 44, 100, all at most 128) every
     * byte value is distinct, and a range slice from the wrong offset fails the content check.
     */
    private byte[] writeFile(String folder, String name, int size) throws Exception {
        Path dir = Paths.get(recordingPath, folder);
        Files.createDirectories(dir);
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) i;
        }
        Files.write(dir.resolve(name), bytes);
        return bytes;
    }

    /**
     * Moves the current time back by the given number of days and sets the hour to 12, keeping
     * minutes and seconds. For example, 09:15:30 on the 10th with days 2 gives 12:15:30 on the
     * 8th. Noon keeps the date well away from midnight, so the calendar day it falls on is clear.
     */
    private static Date daysAgo(int days) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, -days);
        date.set(Calendar.HOUR_OF_DAY, 12);
        return date.getTime();
    }
}
