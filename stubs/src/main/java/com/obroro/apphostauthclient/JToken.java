package com.obroro.apphostauthclient;

/**
 * STAND-IN do cliente de autenticação: um token de acesso.
 */
public class JToken {

    private final String token;

    public JToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
