package com.obroro.recording.api.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Uma chave de configuração (tabela config); a chave é a identidade da linha.
 */
@Entity
@Table(name = "config")
public class JConfig {

    @Id
    @Column(name = "key_")
    private String key;

    @Column(name = "value_")
    private String value;

    public JConfig() {
    }

    public JConfig(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
