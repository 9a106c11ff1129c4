package com.obroro.apphostauthclient;

/**
 * STAND-IN do cliente de autenticação do fabricante (não disponível em nenhum repositório). Não
 * chama o servidor informado: o serviço de tokens roda neste processo, com os usuários de
 * auth-users.properties.
 */
public class JAuthAPI {

    private final String server;

    public JAuthAPI(String server) {
        this.server = server;
    }

    public JAuthenticationService getTokenService() {
        return new JAuthenticationService(server);
    }
}
