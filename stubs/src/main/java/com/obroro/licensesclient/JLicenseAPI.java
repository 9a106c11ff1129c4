package com.obroro.licensesclient;

/**
 * STAND-IN do cliente de licenças do fabricante (não disponível em nenhum repositório). Entrega o
 * serviço de licença que sempre recusa; veja JLicenseService.
 */
public class JLicenseAPI {

    public JLicenseService getLicenseService(String product) {
        return new JLicenseService(product);
    }
}
