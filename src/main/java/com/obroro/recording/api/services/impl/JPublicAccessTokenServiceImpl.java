/*
 * Stores, finds and deletes public access tokens by name, value or visibility by delegating to the
 * repository, and generates random hexadecimal strings.
 */
package com.obroro.recording.api.services.impl;

import com.obroro.recording.api.entities.JPublicAccessToken;
import com.obroro.recording.api.repositories.IPublicAccessTokenRepository;
import com.obroro.recording.api.services.IPublicAccessTokenService;

import java.security.SecureRandom;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JPublicAccessTokenServiceImpl implements IPublicAccessTokenService {

	@Autowired
	private IPublicAccessTokenRepository accessTokenRepository;
	
	@Override
	public Optional<JPublicAccessToken> findById(String name) {
		return accessTokenRepository.findById(name);
	}

	@Override
	public Optional<JPublicAccessToken> findByValue(String value) {
		return accessTokenRepository.findByValue(value);
	}
	
	@Override
	public List<JPublicAccessToken> findByVisible(Boolean visible) {
		return accessTokenRepository.findByVisible(visible);
	}

	@Override
	public List<JPublicAccessToken> findAll() {
		return accessTokenRepository.findAll();
	}

	@Override
	public JPublicAccessToken save(JPublicAccessToken publicAccessToken) {
		return accessTokenRepository.save(publicAccessToken);
	}
	
	@Override
	public void deleteById(String name) {
		accessTokenRepository.deleteById(name);
	}

	/**
	 * Integer.toHexString yields 1 to 8 lowercase digits per SecureRandom int, with no leading
	 * zeros. Chunks are appended until at least size characters exist, and the result is cut to
	 * exactly size. For size 10, two 8-digit chunks give 16 characters, cut to 10. Size 0 returns
	 * an empty string.
	 */
	@Override
	public String getRandomHexString(int size) {
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		while (sb.length() < size) {
			sb.append(Integer.toHexString(random.nextInt()));
		}
		return sb.toString().substring(0, size);
	}

}
