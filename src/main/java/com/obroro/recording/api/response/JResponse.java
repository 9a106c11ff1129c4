package com.obroro.recording.api.response;

import java.util.List;

/**
 * Envelope das respostas: os dados e a lista de erros.
 */
public class JResponse<T> {

    private T data;

    private List<String> errors;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }
}
