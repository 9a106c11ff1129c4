package com.obroro.apphostauthclient;

/**
 * STAND-IN do cliente de autenticação: os papéis dos usuários.
 */
public enum ERole {

    ROLE_NO_ACCESS, ROLE_USER, ROLE_ADMIN
}
