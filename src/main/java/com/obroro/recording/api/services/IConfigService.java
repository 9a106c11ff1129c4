/*
 * Declares reading and saving the application settings as one configuration DTO.
 */
package com.obroro.recording.api.services;

import com.obroro.recording.api.dtos.JConfigDto;

public interface IConfigService {

    JConfigDto read();

    void save(JConfigDto config);

}
