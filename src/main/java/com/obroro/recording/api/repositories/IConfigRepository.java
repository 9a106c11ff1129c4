/*
 * Reads configuration rows keyed by a String id.
 */
package com.obroro.recording.api.repositories;

import com.obroro.recording.api.entities.JConfig;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface IConfigRepository extends JpaRepository<JConfig, String>, JpaSpecificationExecutor {

    /**
     * The key is matched with LIKE and wildcards on both sides, and limit 1 applies without ORDER
     * BY. A key that is part of another key can therefore return either row, and a null key
     * returns whichever row comes first. Returns null when nothing matches.
     */
    @Transactional(readOnly = true)
    @Query(value = "SELECT * FROM config WHERE TRUE and (:key is null or config.key_ LIKE %:key%) limit 1", nativeQuery = true)
    JConfig readByKey(@Param("key") String key);
}
