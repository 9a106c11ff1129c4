/*
 * Integration tests for the user-action log and the version endpoint. Each test empties the action
 * table, posts actions as the admin and reads them back through GET with username, action,
 * linkedId and date filters, paging and sort direction. Actions carry no date from the client; the
 * server stamps them. createAction pauses after each post so that the stored times differ, which
 * makes the newest-first default order checkable.
 */
package com.obroro.recording.api;

import static org.hamcrest.Matchers.contains;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.obroro.recording.api.entities.JUserActions;
import com.obroro.recording.api.repositories.IUserActionsRepository;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

class JUserActionsTest extends JApiTestBase {

    private static final String ACTIONS = CTX + "/api/v1/actions";

    @Autowired
    private IUserActionsRepository userActionsRepository;

    private String token;

    @BeforeEach
    void setUp() throws Exception {
        userActionsRepository.deleteAll();
        token = admin();
    }

    @Test
    void actionIsStoredWithTheServerTime() throws Exception {
        // One second of slack allows for a small clock difference between the test's reading and
        // the stored server time.
        long before = System.currentTimeMillis() - 1000;
        createAction("ana", "PLAY", "l1");

        JUserActions stored = userActionsRepository.findAll().get(0);
        assertTrue(stored.getDate().getTime() >= before);
        mvc.perform(get(ACTIONS).header("Authorization", token))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.content[0].username").value("ana"))
                .andExpect(jsonPath("$.content[0].action").value("PLAY"))
                .andExpect(jsonPath("$.content[0].linkedId").value("l1"));
    }

    @Test
    void readFiltersPagesAndSortsByDate() throws Exception {
        createAction("ana", "PLAY", "l1");
        createAction("bob", "DOWNLOAD", "l2");
        createAction("ana", "DOWNLOAD", "l3");
        createAction("ana", "EXPORT", "l4");

        // ana has three actions but a page holds two, so totalElements is 3 while the first page
        // in ascending date order shows l1 and l3.
        mvc.perform(get(ACTIONS).header("Authorization", token).param("username", "ana").param("direction", "ASC"))
                .andExpect(jsonPath("$.totalElements").value(3))
                .andExpect(jsonPath("$.size").value(2))
                .andExpect(jsonPath("$.content[*].linkedId", contains("l1", "l3")));

        // Lower-case download still matches, so the action filter ignores case; with no direction
        // the order is newest first, l3 before l2.
        mvc.perform(get(ACTIONS).header("Authorization", token).param("action", "download"))
                .andExpect(jsonPath("$.content[*].linkedId", contains("l3", "l2")));

        // An action name with no matches does not narrow the result: all four actions still count.
        mvc.perform(get(ACTIONS).header("Authorization", token).param("action", "LISTEN"))
                .andExpect(jsonPath("$.totalElements").value(4));

        // Date bounds are epoch milliseconds; from 0 to now, together with linkedId l4, they leave
        // only ana's EXPORT.
        mvc.perform(get(ACTIONS).header("Authorization", token).param("linkedId", "l4")
                        .param("initialDate", "0").param("finalDate", "" + System.currentTimeMillis()))
                .andExpect(jsonPath("$.content[*].username", contains("ana")));

        // As with the recordings API, an unknown direction escapes MockMvc wrapped, with
        // IllegalArgumentException as its cause.
        Throwable refused = assertThrows(Exception.class,
                () -> mvc.perform(get(ACTIONS).header("Authorization", token).param("direction", "UP")));
        assertInstanceOf(IllegalArgumentException.class, refused.getCause());
    }

    @Test
    void versionJoinsBuildVersionAndNumber() throws Exception {
        // The expected text comes from the test build settings and is compared exactly.
        mvc.perform(get(CTX + "/api/v1/system/version").header("Authorization", token))
                .andExpect(status().isOk())
                .andExpect(content().string("1.1.1-37"));
    }

    /**
     * Sends only username, action and linkedId; any status other than 200 fails the calling test.
     */
    private void createAction(String username, String action, String linkedId) throws Exception {
        mvc.perform(post(ACTIONS).header("Authorization", token).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"username\":\"" + username + "\",\"action\":\"" + action + "\",\"linkedId\":\""
                                + linkedId + "\"}"))
                .andExpect(status().isOk());
        // Distinct server times, so that the order by date is defined
        Thread.sleep(20);
    }
}
