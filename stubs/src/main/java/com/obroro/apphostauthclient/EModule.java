package com.obroro.apphostauthclient;

/**
 * STAND-IN do cliente de autenticação: o módulo deste serviço.
 */
public enum EModule {

    FLUX_LREC
}
