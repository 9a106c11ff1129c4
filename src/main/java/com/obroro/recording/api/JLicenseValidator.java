/*
 * Servlet filter that gates each request it sees on a license check. After injection, init gets
 * the license service, schedules verification with two listeners that write the shared
 * licenseUnLocked and failureReason fields, and hands the service's serial to JSerialFluxService.
 * Each request then reads those fields: it continues down the chain when the license is unlocked
 * or the profile is dev, and is otherwise answered with status 402.
 */
package com.obroro.recording.api;

import com.obroro.licensesclient.ILicenseFailureListener;
import com.obroro.licensesclient.ILicenseSuccessListener;
import com.obroro.licensesclient.JLicenseAPI;
import com.obroro.licensesclient.JLicenseService;
import com.obroro.recording.api.services.JSerialFluxService;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class JLicenseValidator extends OncePerRequestFilter {

    /**
     * Starts false, so requests are refused with 402 until the success listener reports a quantity
     * above zero, unless the profile is dev.
     */
    private boolean licenseUnLocked = false;
    /**
     * Sent as the 402 message; it stays null until a listener runs, and the success listener
     * resets it to an empty string.
     */
    private String failureReason;


    /**
     * Compared case-insensitively with "dev"; in that profile the license state is ignored. Spring
     * fails at startup if the property cannot be resolved.
     */
    @Value("${profile}")
    private String profile;

    @Autowired
    private JSerialFluxService serialFlux;

    @PostConstruct
    private void init() {
        JLicenseAPI api = new JLicenseAPI();

        JLicenseService service = api.getLicenseService("com.obroro.recording.api");

        // A successful verification can still leave the license locked: a license with quantity 0
        // sets licenseUnLocked to false.
        ILicenseSuccessListener successListener = license -> {
            licenseUnLocked = license.getQuantity() > 0;
            failureReason = "";

            log.info("License OK");
        };

        ILicenseFailureListener failureListener = reason -> {
            licenseUnLocked = false;
            failureReason = reason.getDescription();

            log.info("License failure: {}", reason.getDescription());
        };

        // From here on, the two fields change whenever a verification result reaches one of the
        // listeners.
        service.scheduleVerification("00005", successListener, failureListener);

        serialFlux.setSerial(service.getSerial());
        log.info("System key: {}", service.getSerial());
    }

    /**
     * @param request     Request
     * @param response    Response
     * @param filterChain FilterChain
     */
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) {
        try {

            if (licenseUnLocked || profile.equalsIgnoreCase("dev")) {
                filterChain.doFilter(request, response);

            } else {
                // Answers 402 Payment Required with the last failure description as the message,
                // and does not call the rest of the chain.
                response.sendError(402, this.failureReason);

            }

        } catch (IOException | ServletException e) {
            // IO and servlet errors from later filters or from sendError are logged here and do
            // not propagate past this filter.
            log.warn("Internal HTTP filter error");
        }
    }

    private static final Logger log = LoggerFactory.getLogger(JLicenseValidator.class);
}
