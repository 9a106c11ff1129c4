package com.obroro.recording.api;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.obroro.recording.api.entities.JPublicAccessToken;
import com.obroro.recording.api.services.IPublicAccessTokenService;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

class JAccessTest extends JApiTestBase {

    private static final String VERSION = CTX + "/api/v1/system/version";

    @Autowired
    private IPublicAccessTokenService publicAccessTokenService;

    @Autowired
    private JLicenseValidator licenseValidator;

    @Test
    void loginAnswersUserAndTokenAndRefusesWrongPasswordAndNoAccessUser() throws Exception {
        mvc.perform(post(CTX + "/api/v1/login").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"username\":\"operator\",\"password\":\"operator\"}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.user.username").value("operator"))
                .andExpect(jsonPath("$.user.userRole", hasItem("ROLE_USER")))
                .andExpect(jsonPath("$.token.token").isNotEmpty());

        mvc.perform(post(CTX + "/api/v1/login").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"username\":\"operator\",\"password\":\"wrong\"}"))
                .andExpect(status().isUnauthorized());

        mvc.perform(post(CTX + "/api/v1/login").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"username\":\"guest\",\"password\":\"guest\"}"))
                .andExpect(status().isForbidden());
    }

    @Test
    void refreshTokenAnswersSameTokenAndRefusesUnknownOne() throws Exception {
        String token = admin().substring("Bearer ".length());

        mvc.perform(post(CTX + "/api/v1/refresh-token").contentType(MediaType.TEXT_PLAIN).content(token))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.user.username").value("admin"))
                .andExpect(jsonPath("$.token.token").value(token));

        mvc.perform(post(CTX + "/api/v1/refresh-token").contentType(MediaType.TEXT_PLAIN).content("unknown"))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void bearerTokenFromLoginLetsRequestsThroughAndOthersAreRefused() throws Exception {
        mvc.perform(get(VERSION).header("Authorization", admin())).andExpect(status().isOk());

        mvc.perform(get(VERSION)).andExpect(status().isForbidden());
        mvc.perform(get(VERSION).header("Authorization", "Bearer unknown")).andExpect(status().isForbidden());
    }

    @Test
    void publicAccessTokenPassesWhileVisibleOrNotExpired() throws Exception {
        Date past = new Date(System.currentTimeMillis() - 60_000);
        Date future = new Date(System.currentTimeMillis() + 3_600_000);
        savePublicToken("visible-expired", "value-visible", true, past);
        savePublicToken("hidden-valid", "value-hidden-valid", false, future);
        savePublicToken("hidden-expired", "value-hidden-expired", false, past);

        mvc.perform(get(VERSION).header("Authorization", "Bearer value-visible")).andExpect(status().isOk());
        mvc.perform(get(VERSION).header("Authorization", "Bearer value-hidden-valid")).andExpect(status().isOk());
        mvc.perform(get(VERSION).header("Authorization", "Bearer value-hidden-expired"))
                .andExpect(status().isForbidden());
    }

    @Test
    void preflightIsAnsweredWithCorsHeaders() throws Exception {
        mvc.perform(options(CTX + "/api/v1/recordings/sessions").header("Origin", "http://example.org")
                        .header("Access-Control-Request-Method", "GET"))
                .andExpect(status().isOk())
                .andExpect(header().string("Access-Control-Allow-Origin", "*"))
                .andExpect(header().string("Access-Control-Allow-Headers", containsString("Authorization")));
    }

    @Test
    void licenceFilterAnswers402WithTheRefusalReason() throws Exception {
        MockMvc licensed = MockMvcBuilders.webAppContextSetup(context).addFilters(licenseValidator).build();

        licensed.perform(post(CTX + "/api/v1/login").contextPath(CTX).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"username\":\"admin\",\"password\":\"admin\"}"))
                .andExpect(status().isPaymentRequired())
                .andExpect(status().reason(containsString("License refused")));
    }

    private void savePublicToken(String name, String value, boolean visible, Date expirationDate) {
        JPublicAccessToken token = new JPublicAccessToken();
        token.setName(name);
        token.setValue(value);
        token.setVisible(visible);
        token.setExpirationDate(expirationDate);
        publicAccessTokenService.save(token);
    }
}
