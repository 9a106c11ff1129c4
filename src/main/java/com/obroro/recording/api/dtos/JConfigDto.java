/*
 * Holds the editable configuration values with Bean Validation limits: percentage from 0 to 100,
 * email not null, and language neither null nor empty. The no-argument constructor fills in
 * defaults that satisfy these checks, so fields a request leaves unset still pass validation.
 */
package com.obroro.recording.api.dtos;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

public class JConfigDto {

    @Min(value = 0, message = "Percentage between 0 e 100")
    @Max(value = 100, message = "Percentage between 0 e 100")
    private Integer percentage;

    @NotNull(message = "Email can't be null")
    private String email;

    @NotEmpty(message = "Language can't be empty")
    @NotNull(message = "Language can't be null")
    private String language;

    /**
     * Carries no constraints; it defaults to 60 in the constructor.
     */
    private Integer maxTimeRunClear;

    public JConfigDto(){
        this.email = "";
        this.percentage = 0;
        this.maxTimeRunClear = 60;
        this.language = "PT";
    }

    public Integer getPercentage() {
        return percentage;
    }

    public void setPercentage(Integer percentage) {
        this.percentage = percentage;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getMaxTimeRunClear(){
        return maxTimeRunClear;
    }

    public void setMaxTimeRunClear(Integer maxTimeRunClear) {
        this.maxTimeRunClear = maxTimeRunClear;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    @Override
    public String toString() {
        return "JConfigDto{" +
                " percentage=" + percentage +
                ", email=" + email +
                ", language=" + language +
                ", maxTimeRunClear=" + maxTimeRunClear +
                '}';
    }
}
