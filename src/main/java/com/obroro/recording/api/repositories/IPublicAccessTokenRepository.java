/*
 * Derived lookups for JPublicAccessToken entities with String ids.
 */
package com.obroro.recording.api.repositories;

import com.obroro.recording.api.entities.JPublicAccessToken;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface IPublicAccessTokenRepository extends JpaRepository<JPublicAccessToken, String>,
        JpaSpecificationExecutor<JPublicAccessToken> {

    /**
     * Empty Optional when no token has this value; more than one match makes Spring Data throw
     * IncorrectResultSizeDataAccessException.
     */
    Optional<JPublicAccessToken> findByValue(String value);

    /**
     * Returns every token whose visible flag equals the given value.
     */
    List<JPublicAccessToken> findByVisible(Boolean visible);
}
