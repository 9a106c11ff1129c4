package com.obroro.apphostauthclient;

/**
 * STAND-IN do cliente de autenticação: o usuário e o seu token.
 */
public class JLoginResponse {

    private final JUser user;
    private final JToken token;

    public JLoginResponse(JUser user, JToken token) {
        this.user = user;
        this.token = token;
    }

    public JUser getUser() {
        return user;
    }

    public JToken getToken() {
        return token;
    }
}
