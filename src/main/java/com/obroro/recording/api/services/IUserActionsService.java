/*
 * Declares an audit log of user actions. createUserAction records a username, an EActions value
 * and a linked id. readByFilters pages them back by the same fields and a date range. The date
 * bounds here are Long values, not Date.
 */
package com.obroro.recording.api.services;

import com.obroro.recording.api.entities.JUserActions;
import com.obroro.recording.api.enums.EActions;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

public interface IUserActionsService {

    Page<JUserActions> readByFilters(Long initialDate, Long finalDate,
                            String username, EActions action, String linkedId,
                            PageRequest pageRequest);

    void createUserAction(String username, EActions action, String linkedId);

}
