package com.obroro.recording.api.dtos;

import com.obroro.recording.api.entities.JDiskInfo;

/**
 * Discos interno (/) e externo (o sistema de arquivos de recording.path).
 */
public class JDiskInfoDto {

    private final JDiskInfo internal;

    private final JDiskInfo external;

    public JDiskInfoDto(JDiskInfo internal, JDiskInfo external) {
        this.internal = internal;
        this.external = external;
    }

    public JDiskInfo getInternal() {
        return internal;
    }

    public JDiskInfo getExternal() {
        return external;
    }
}
