package com.obroro.recording.api.services;

import org.springframework.stereotype.Service;

/**
 * Guarda o serial do sistema definido pelo JLicenseValidator e impresso nos e-mails de alerta.
 */
@Service
public class JSerialFluxService {

    private String serial;

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }
}
