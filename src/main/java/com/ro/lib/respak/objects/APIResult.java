package com.ro.lib.respak.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * Fields shared by every Respak reply: result is "false" on failure, with the reason in error.
 */
@Data
public class APIResult {
    /**
     * Held as text, so compare it with the string "false", not a boolean.
     */
    @JsonProperty("result")
    private String result;

    @JsonProperty("error")
    private String error;
}
