package com.obroro.licensesclient;

/**
 * STAND-IN do cliente de licenças: chamado com o motivo da recusa.
 */
public interface ILicenseFailureListener {

    void onFailure(JLicenseFailure reason);
}
