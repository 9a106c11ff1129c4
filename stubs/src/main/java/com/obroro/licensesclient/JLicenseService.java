package com.obroro.licensesclient;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.UUID;

/**
 * STAND-IN do servidor de licenças do fabricante: a verificação sempre termina no listener de
 * falha, com o motivo da recusa. Nenhuma chave, configuração ou chamada a faz passar.
 */
public class JLicenseService {

    private final String product;

    JLicenseService(String product) {
        this.product = product;
    }

    public void scheduleVerification(String code, ILicenseSuccessListener success, ILicenseFailureListener failure) {
        failure.onFailure(new JLicenseFailure("License refused: no license server accepts product " + product
                + " (" + code + ") for serial " + getSerial()));
    }

    /**
     * Serial derivado desta máquina: machine-id (ou nome do host) e endereços MAC.
     */
    public String getSerial() {
        StringBuilder id = new StringBuilder();
        try {
            id.append(new String(Files.readAllBytes(Paths.get("/etc/machine-id")), StandardCharsets.UTF_8).trim());
        } catch (Exception e) {
            try {
                id.append(InetAddress.getLocalHost().getHostName());
            } catch (Exception ignored) {
            }
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (mac != null) {
                    for (byte b : mac) {
                        id.append(String.format("%02x", b));
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return UUID.nameUUIDFromBytes(id.toString().getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
    }
}
