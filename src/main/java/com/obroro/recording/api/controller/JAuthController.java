/*
 * REST endpoints for login and token refresh that forward to the auth server through
 * JAuthenticationService, always for the FLUX_LREC module. Login returns the server's response
 * only when the user's first role is not ROLE_NO_ACCESS; refresh validates the posted token and
 * returns it wrapped with its user. Both paths are open in the security config, so they run
 * without a bearer token.
 */
package com.obroro.recording.api.controller;

import com.obroro.apphostauthclient.EModule;
import com.obroro.apphostauthclient.ERole;
import com.obroro.apphostauthclient.JAuthenticationService;
import com.obroro.apphostauthclient.JLogin;
import com.obroro.apphostauthclient.JLoginResponse;
import com.obroro.apphostauthclient.JToken;
import com.obroro.apphostauthclient.JUser;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import retrofit2.Response;

@RestController
@RequestMapping("/api/v1")
public class JAuthController {

    @Autowired
    private JAuthenticationService service;

    @PostMapping("/login")
    public ResponseEntity<JLoginResponse> login(@RequestBody JLogin login) throws IOException {

        // Define o módulo fixo do app no login
        login.setModule(EModule.FLUX_LREC.name());

        Response<JLoginResponse> res = service.login(login);

        if (res.isSuccessful()) {

            JLoginResponse loginResponse = res.body();

            // Answers 403 when there is no body or user, no roles, or the first role from the
            // set's iterator is ROLE_NO_ACCESS, matching the rule the bearer-token filter applies.
            if(loginResponse == null || loginResponse.getUser() == null || loginResponse.getUser().getUserRole().isEmpty()
                    || loginResponse.getUser().getUserRole().iterator().next().equals(ERole.ROLE_NO_ACCESS)) {
                return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
            }

            return ResponseEntity.status(HttpStatus.OK).body(loginResponse);

        } else {

            // Mirrors the auth server's status, e.g. a 401 from the server becomes a 401 here.
            return ResponseEntity.status(HttpStatus.resolve(res.code())).build();

        }

    }

    @PostMapping("/refresh-token")
    public ResponseEntity<JLoginResponse> refreshToken(@RequestBody String token) throws IOException {
        // The raw request body is the token; a successful validation returns that same token, not
        // a new one, paired with its user.
        Response<JUser> res = service.validateToken(token, EModule.FLUX_LREC.name());

        if (res.isSuccessful()) {
            JUser user = res.body();

            return ResponseEntity.status(HttpStatus.OK).body(new JLoginResponse(user, new JToken(token)));

        } else {

            // Any failed validation, whatever the remote status, maps to 401.
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).build();

        }
    }
}
