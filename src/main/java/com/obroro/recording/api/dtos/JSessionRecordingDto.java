/*
 * Groups recording DTOs under one linked id. The constructor starts with an empty mutable list, so
 * addRecordingDtoOnList can append at once.
 */
package com.obroro.recording.api.dtos;

import java.util.ArrayList;
import java.util.List;

public class JSessionRecordingDto {

    private String linkedId;

    private List<JRecordingDto> recordings;

    public JSessionRecordingDto(String linkedId) {
        this.linkedId = linkedId;
        this.recordings = new ArrayList<>();
    }

    public String getLinkedId() {
        return linkedId;
    }

    public void setLinkedId(String linkedId) {
        this.linkedId = linkedId;
    }

    /**
     * Returns the live list, so changes made by the caller show up in this DTO.
     */
    public List<JRecordingDto> getRecordings() {
        return recordings;
    }

    /**
     * Passing null here makes a later addRecordingDtoOnList throw NullPointerException.
     */
    public void setRecordings(List<JRecordingDto> recordings) {
        this.recordings = recordings;
    }

    public void addRecordingDtoOnList(JRecordingDto dto){
        this.recordings.add(dto);
    }

    /**
     * Prints only the linked id, leaving out the recordings.
     */
    @Override
    public String toString() {
        return "JSessionRecordingDto{" +
                "linkedId=" + linkedId +
                '}';
    }
}
