/*
 * Declares storage of public access tokens, with lookups by id, by token value or by visible flag,
 * plus saving, deletion and a random hex string generator.
 */
package com.obroro.recording.api.services;

import com.obroro.recording.api.entities.JPublicAccessToken;

import java.util.List;
import java.util.Optional;

public interface IPublicAccessTokenService {

    Optional<JPublicAccessToken> findById(String id);

    Optional<JPublicAccessToken> findByValue(String value);

    List<JPublicAccessToken> findByVisible(Boolean visible);

    List<JPublicAccessToken> findAll();

    JPublicAccessToken save(JPublicAccessToken token);

    void deleteById(String id);

    String getRandomHexString(int size);
}
