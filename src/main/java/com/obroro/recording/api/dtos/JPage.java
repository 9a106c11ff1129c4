package com.obroro.recording.api.dtos;

import java.util.Collection;

/**
 * Página de sessões devolvida pela busca de gravações.
 */
public class JPage {

    private Collection<JSessionRecordingDto> content;
    private int totalPages;
    private long totalElements;
    private int numberOfElements;
    private int size;
    private int number;
    private String errors;

    public Collection<JSessionRecordingDto> getContent() {
        return content;
    }

    public void setContent(Collection<JSessionRecordingDto> content) {
        this.content = content;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public long getTotalElements() {
        return totalElements;
    }

    public void setTotalElements(long totalElements) {
        this.totalElements = totalElements;
    }

    public int getNumberOfElements() {
        return numberOfElements;
    }

    public void setNumberOfElements(int numberOfElements) {
        this.numberOfElements = numberOfElements;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getErrors() {
        return errors;
    }

    public void setErrors(String errors) {
        this.errors = errors;
    }
}
