/*
 * Request body for creating a user action: a username, an EActions value and a linked id, with
 * getters and setters used by JSON binding.
 */
package com.obroro.recording.api.dtos;

import com.obroro.recording.api.enums.EActions;

public class JUserActionsDto {

    private String username;
    /**
     * Jackson's default enum binding accepts only the exact constant name, such as "PLAY". That is
     * stricter than EActions.getEnum, which ignores case.
     */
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
        return "JUserActionsDto{" +
                "username=" + username +
                ", action=" + action +
                ", linkedId=" + linkedId +
                '}';
    }
}
