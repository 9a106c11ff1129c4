/*
 * Keeps four settings as string rows in the config repository, keyed by EConfig values: email
 * list, percentage, maximum clear run time and language. At startup it creates any missing row
 * with a default and applies the stored language. read parses the rows into a DTO, and save writes
 * a DTO back.
 */
package com.obroro.recording.api.services.impl;

import com.obroro.recording.api.dtos.JConfigDto;
import com.obroro.recording.api.entities.JConfig;
import com.obroro.recording.api.enums.EConfig;
import com.obroro.recording.api.repositories.IConfigRepository;
import com.obroro.recording.api.services.IConfigService;
import com.obroro.recording.api.services.util.JMessage;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JConfigServiceImpl implements IConfigService {

    @Autowired
    private IConfigRepository repository;

    @Autowired
    private JMessage message;

    @Autowired
    private JDiskInfoService diskInfoService;

    /**
     * Runs once after injection and seeds only absent rows: empty email, percentage 0, max clear
     * time 60 and language PT. Existing rows keep their values.
     */
    @PostConstruct
    private void insertDatabase() {
        JConfig configEmail = repository.readByKey(EConfig.EMAIL.getValue());
        JConfig configPercentage = repository.readByKey(EConfig.PERCENTAGE.getValue());
        JConfig configMaxTimeRunClear = repository.readByKey(EConfig.MAX_TIME_RUN_CLEAR.getValue());
        JConfig configLanguage = repository.readByKey(EConfig.LANGUAGE.getValue());

        if (configEmail == null) {
            configEmail = new JConfig(EConfig.EMAIL.getValue(), "");
            repository.save(configEmail);
        }

        if (configPercentage == null) {
            configPercentage = new JConfig(EConfig.PERCENTAGE.getValue(), "0");
            repository.save(configPercentage);
        }

        if (configMaxTimeRunClear == null) {
            configMaxTimeRunClear = new JConfig(EConfig.MAX_TIME_RUN_CLEAR.getValue(), "60");
            repository.save(configMaxTimeRunClear);
        }

        if (configLanguage == null) {
            configLanguage = new JConfig(EConfig.LANGUAGE.getValue(), "PT");
            repository.save(configLanguage);
        }

        // configLanguage is never null here because a missing row was just created. The stored
        // language sets the message locale and the disk info formats at startup.
        message.setLocale(configLanguage.getValue());
        diskInfoService.setFormatByConfig();
    }

    /**
     * A missing row leaves its DTO field unset. If all four rows are missing, null is returned
     * instead of an empty DTO.
     */
    @Override
    public JConfigDto read() {
        JConfig configEmail = repository.readByKey(EConfig.EMAIL.getValue());
        JConfig configPercentage = repository.readByKey(EConfig.PERCENTAGE.getValue());
        JConfig configMaxTimeRunClear = repository.readByKey(EConfig.MAX_TIME_RUN_CLEAR.getValue());
        JConfig configLanguage = repository.readByKey(EConfig.LANGUAGE.getValue());

        JConfigDto configDto = new JConfigDto();

        if (configEmail != null ) configDto.setEmail(configEmail.getValue());
        // Numbers are stored as text, so "60" becomes 60, and a non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        if (configPercentage != null ) configDto.setPercentage(Integer.valueOf(configPercentage.getValue()));
        if (configMaxTimeRunClear != null ) configDto.setMaxTimeRunClear(Integer.valueOf(configMaxTimeRunClear.getValue()));
        if (configLanguage != null ) configDto.setLanguage(configLanguage.getValue());

        if (configEmail == null && configPercentage == null && configMaxTimeRunClear == null && configLanguage == null){
            return null;
        }

        return configDto;
    }

    /**
     * Percentage, max clear time and language must be non-null, since toString and equals are
     * called on them. A null email is saved as null.
     */
    @Override
    public void save(final JConfigDto configDto) {
        String email = configDto.getEmail();
        if (email != null && !email.isEmpty()) {
            if (email.startsWith(",")) email = email.replaceFirst(",", "");
            if (email.endsWith(",")) email = email.substring(0, email.length() - 1);
        }

        repository.save(new JConfig(EConfig.EMAIL.getValue(), email));
        repository.save(new JConfig(EConfig.PERCENTAGE.getValue(), configDto.getPercentage().toString()));
        repository.save(new JConfig(EConfig.MAX_TIME_RUN_CLEAR.getValue(), configDto.getMaxTimeRunClear().toString()));

        // The match is case-sensitive, so "pt" is rejected. Any other code leaves the stored
        // language and locale unchanged, although the three rows above are still written.
        if (configDto.getLanguage().equals("PT") ||
                configDto.getLanguage().equals("EN") ||
                configDto.getLanguage().equals("ES") )  {

            repository.save(new JConfig(EConfig.LANGUAGE.getValue(), configDto.getLanguage()));

            message.setLocale(configDto.getLanguage());

            /*
             * Reapply the disk info format for the new configuration
             */
            diskInfoService.setFormatByConfig();
        }
    }

}
