/*
 * Stores JUserActions with Long ids; with no custom methods, all querying relies on inherited CRUD
 * and specification methods.
 */
package com.obroro.recording.api.repositories;

import com.obroro.recording.api.entities.JUserActions;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface IUserActionsRepository extends JpaRepository<JUserActions, Long>, JpaSpecificationExecutor {

}
