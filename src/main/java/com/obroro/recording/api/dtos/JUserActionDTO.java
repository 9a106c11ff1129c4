/*
 * Mutable holder that pairs a username with an EActions value and a linked id, exposed through
 * plain getters and setters.
 */
package com.obroro.recording.api.dtos;

import com.obroro.recording.api.enums.EActions;

public class JUserActionDTO {
	
	private String username;
	
	private EActions action;
	
	private String linkedId;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public EActions getAction() {
		return action;
	}

	public void setAction(EActions action) {
		this.action = action;
	}

	public String getLinkedId() {
		return linkedId;
	}

	public void setLinkedId(String linkedId) {
		this.linkedId = linkedId;
	}

	@Override
	public String toString() {
		// String concatenation prints a null field as the text null instead of throwing, so partly
		// filled objects can still be logged.
		return "JUserActionDTO{" +
				"username=" + username +
				", action=" + action +
				", linkedId=" + linkedId +
				'}';
	}
	
	
}
