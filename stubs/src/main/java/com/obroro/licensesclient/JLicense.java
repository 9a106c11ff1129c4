package com.obroro.licensesclient;

/**
 * STAND-IN do cliente de licenças: uma licença aceita. O stand-in nunca entrega uma.
 */
public class JLicense {

    private int quantity;

    public int getQuantity() {
        return quantity;
    }
}
