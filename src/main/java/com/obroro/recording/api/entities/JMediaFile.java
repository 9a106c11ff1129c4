package com.obroro.recording.api.entities;

/**
 * Uma entrada da lista JSON em JCdr.recordingFile: o arquivo fica em recording.path/yyyy/MM/dd/file
 * da data informada (epoch em milissegundos).
 */
public class JMediaFile {

    private String file;

    private Long date;

    public String getFile() {
        return file;
    }

    public Long getDate() {
        return date;
    }

    @Override
    public String toString() {
        return "JMediaFile{" +
                "file=" + file +
                ", date=" + date +
                '}';
    }
}
