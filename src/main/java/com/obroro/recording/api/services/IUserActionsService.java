package com.obroro.recording.api.services;

import com.obroro.recording.api.entities.JUserActions;
import com.obroro.recording.api.enums.EActions;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

public interface IUserActionsService {

    /**
     * The date bounds here are Long values, unlike the Date bounds in the recording service.
     */
    Page<JUserActions> readByFilters(Long startDate, Long endDate,
                            String user, EActions action, String target,
                            PageRequest pageable);

    void createUserAction(String user, EActions action, String target);

}
