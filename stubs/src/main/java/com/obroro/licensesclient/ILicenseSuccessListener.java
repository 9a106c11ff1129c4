package com.obroro.licensesclient;

/**
 * STAND-IN do cliente de licenças: chamado com a licença aceita.
 */
public interface ILicenseSuccessListener {

    void onSuccess(JLicense license);
}
