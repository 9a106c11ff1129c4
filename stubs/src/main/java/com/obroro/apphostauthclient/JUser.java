/*
 * The role list is kept as passed, not copied.
 */
package com.obroro.apphostauthclient;

import java.util.List;

/**
 * STAND-IN do cliente de autenticação: um usuário e os seus papéis.
 */
public class JUser {

    private final String username;
    private final String email;
    private final List<ERole> userRole;

    public JUser(String username, String email, List<ERole> userRole) {
        this.username = username;
        this.email = email;
        this.userRole = userRole;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public List<ERole> getUserRole() {
        return userRole;
    }
}
