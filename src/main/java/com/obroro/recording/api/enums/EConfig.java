/*
 * Names the configuration keys; each constant's value equals its own name and is read through
 * getValue.
 */
package com.obroro.recording.api.enums;

public enum EConfig {

    EMAIL("EMAIL"),
    PERCENTAGE("PERCENTAGE"),
    MAX_TIME_RUN_CLEAR("MAX_TIME_RUN_CLEAR"),
    LANGUAGE("LANGUAGE");

    private final String value;

    EConfig(String value){
        this.value = value;
    }

    public String getValue(){return this.value;}

}
