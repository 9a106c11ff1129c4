/*
 * Exposes the authentication client as a Spring bean: the token service of a JAuthAPI built on the
 * auth.server property, which the security config and JAuthController inject to log in and
 * validate tokens.
 */
package com.obroro.recording.api.config;

import com.obroro.apphostauthclient.JAuthAPI;
import com.obroro.apphostauthclient.JAuthenticationService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JBeanConfig {

    @Value("${auth.server}")
    private String authServer;

    @Bean
    public JAuthenticationService authenticationService() {
        return new JAuthAPI(authServer).getTokenService();
    }

}
