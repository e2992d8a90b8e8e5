package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply of the server: an HTTP-like status, the message key of the translation bundle (with the
 * plain message beside it) and the data the reply carries, whose type is T.
 */
public class ServerResponse<T> {

    @JsonProperty("status")
    private int status;

    @JsonProperty("message_key")
    private String messageKey;

    @JsonProperty("message")
    private String message;

    @JsonProperty("data")
    private T data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }
}
