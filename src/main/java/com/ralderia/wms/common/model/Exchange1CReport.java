/*
 * Records the outcome of one import step from the 1C exchange as a JSON-mapped value. It holds the
 * kind of data imported, the related order code, the raw document body, an OK or ERROR status with
 * a description and message key, the import time, and whether the step may be retried. The copy
 * constructor duplicates all nine fields.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;

public class Exchange1CReport {

    public static final String METADATA_NAME = "exchange_1c_report";

    @JsonProperty("id")
    private int id;

    @JsonProperty("type")
    private Exchange1CReportType type;

    @JsonProperty("order_code")
    private String orderCode;

    @JsonProperty("doc_body")
    private String docBody;

    @JsonProperty("status")
    private Exchange1CReportStatus status;

    @JsonProperty("description")
    private String description;

    /**
     * Read and written through the project's own LocalDateTime converter classes rather than
     * Jackson's defaults.
     */
    @JsonProperty("import_time")
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    private LocalDateTime importTime;

    /**
     * Declared public, so callers can change it directly as well as through setCanTryAgain. Both
     * routes write the same state that the can_try_again JSON key reflects.
     */
    @JsonProperty("can_try_again")
    public boolean canTryAgain;

    @JsonProperty("message_key")
    private String messageKey;

    public Exchange1CReport() {
    }

    /**
     * Copies the field references one by one; strings, enums and LocalDateTime are immutable, so
     * the copy's fields cannot be changed through src. A null src leaves id at 0, canTryAgain
     * false and the other fields null.
     */
    public Exchange1CReport(Exchange1CReport src) {
        if(src == null) return;
        this.id = src.id;
        this.type = src.type;
        this.orderCode = src.orderCode;
        this.docBody = src.docBody;
        this.status = src.status;
        this.description = src.description;
        this.importTime = src.importTime;
        this.canTryAgain = src.canTryAgain;
        this.messageKey = src.messageKey;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    public Exchange1CReportType getType() {
        return type;
    }

    public void setType(Exchange1CReportType type) {
        this.type = type;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getDocBody() {
        return docBody;
    }

    public void setDocBody(String docBody) {
        this.docBody = docBody;
    }

    public Exchange1CReportStatus getStatus() {
        return status;
    }

    public void setStatus(Exchange1CReportStatus status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LocalDateTime getImportTime() {
        return importTime;
    }

    public void setImportTime(LocalDateTime importTime) {
        this.importTime = importTime;
    }

    public boolean isCanTryAgain() {
        return canTryAgain;
    }

    public void setCanTryAgain(boolean canTryAgain) {
        this.canTryAgain = canTryAgain;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }
}
