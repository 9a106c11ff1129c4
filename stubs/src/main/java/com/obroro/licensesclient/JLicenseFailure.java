package com.obroro.licensesclient;

/**
 * STAND-IN do cliente de licenças: o motivo de uma recusa.
 */
public class JLicenseFailure {

    private final String description;

    public JLicenseFailure(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
