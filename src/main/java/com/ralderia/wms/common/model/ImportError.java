package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One row-level error of an import. messageKey and data come from the server; message is the
 * translated text the error list shows.
 */
public class ImportError {

    @JsonProperty("message_key")
    private String messageKey;

    @JsonProperty("data")
    private Object data;

    @JsonProperty("message")
    private String message;

    public ImportError() {
    }

    public ImportError(ImportError src) {
        this.messageKey = src.messageKey;
        this.data = src.data;
        this.message = src.message;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public Object getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
