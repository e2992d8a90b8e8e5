/*
 * Holds one sale point of a partner as a JSON-mapped bean. Jackson reads and writes the annotated
 * fields under snake_case keys, and change_time goes through LocalDateTimeSerializer and
 * LocalDateTimeDeserializer. The copy constructor gives a separate holder for editing. equals and
 * hashCode then compare two holders by content, treating any blank text as the same value. The
 * deleted flag never travels in JSON, so it lives only in memory and in copies.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class SalePoint {
    public static final String METADATA_NAME = "salepoint";

    /**
     * setCode stores a code of any length, so nothing in this class holds code to 40 characters.
     */
    public static final int CODE_MAX_LENGTH = 40;

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("partner_id")
    private UUID partnerId;

    @JsonProperty("code")
    private String code;

    @JsonProperty("name")
    private String name;

    @JsonProperty("address")
    private String address;

    @JsonProperty("delivery_zone")
    private DeliveryZone deliveryZone;

    @JsonProperty("signboard")
    private String signboard;

    @JsonProperty("comment")
    private String comment;

    @JsonProperty("change_time")
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    private LocalDateTime changeTime;

    /**
     * Excluded from JSON in both directions, so a deserialized sale point always starts with
     * deleted false.
     */
    @JsonIgnore
    private boolean deleted;

    @JsonProperty("safe_to_delete")
    private boolean safeToDelete;

    public SalePoint() {
    }

    /**
     * Copies every field, and a null src leaves all fields at their defaults. Only id gets a new
     * object, rebuilt from its text form so it equals the source id. deliveryZone and changeTime
     * keep the same references as in src.
     */
    public SalePoint(SalePoint src) {
        if (src == null) return;
        if (src.id != null) this.id = UUID.fromString(src.id.toString());
        this.code = src.code;
        this.name = src.name;
        this.partnerId = src.partnerId;
        this.address = src.address;
        this.deliveryZone = src.deliveryZone;
        this.signboard = src.signboard;
        this.comment = src.comment;
        this.changeTime = src.changeTime;
        this.deleted = src.deleted;
        this.safeToDelete = src.safeToDelete;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public UUID getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(UUID partnerId) {
        this.partnerId = partnerId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public DeliveryZone getDeliveryZone() {
        return deliveryZone;
    }

    public void setDeliveryZone(DeliveryZone deliveryZone) {
        this.deliveryZone = deliveryZone;
    }

    public String getSignboard() {
        return signboard;
    }

    public void setSignboard(String signboard) {
        this.signboard = signboard;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public LocalDateTime getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(LocalDateTime changeTime) {
        this.changeTime = changeTime;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isSafeToDelete() {
        return safeToDelete;
    }

    public void setSafeToDelete(boolean safeToDelete) {
        this.safeToDelete = safeToDelete;
    }

    /**
     * Returns the name alone, which is null when no name has been set.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Compares the two flags, id and deliveryZone exactly, then compares each text field while
     * ignoring blanks. partnerId and changeTime take no part. For text, null, empty and
     * whitespace-only all count as one value, while non-blank values must match exactly: a null
     * code equals a code of "  ", but "A1" does not equal "A1 ".
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SalePoint that = (SalePoint) o;
        if (deleted != that.deleted) return false;
        if (safeToDelete != that.safeToDelete) return false;
        if (!Objects.equals(id, that.id)) return false;
        if (!Objects.equals(deliveryZone, that.deliveryZone)) return false;

        // First rules out one side being blank while the other is not. The next check compares
        // values only when both are non-blank, because two blanks already count as equal.
        if (StringUtils.isBlank(code) != StringUtils.isBlank(that.code)) return false;
        if (!StringUtils.isBlank(code) && !StringUtils.isBlank(that.code) &&
                !Objects.equals(code, that.code)) return false;

        if (StringUtils.isBlank(name) != StringUtils.isBlank(that.name)) return false;
        if (!StringUtils.isBlank(name) && !StringUtils.isBlank(that.name) &&
                !Objects.equals(name, that.name)) return false;

        if (StringUtils.isBlank(signboard) != StringUtils.isBlank(that.signboard)) return false;
        if (!StringUtils.isBlank(signboard) && !StringUtils.isBlank(that.signboard) &&
                !Objects.equals(signboard, that.signboard)) return false;

        if (StringUtils.isBlank(address) != StringUtils.isBlank(that.address)) return false;
        if (!StringUtils.isBlank(address) && !StringUtils.isBlank(that.address) &&
                !Objects.equals(address, that.address)) return false;

        if (StringUtils.isBlank(comment) != StringUtils.isBlank(that.comment)) return false;
        if (!StringUtils.isBlank(comment) && !StringUtils.isBlank(that.comment) &&
                !Objects.equals(comment, that.comment)) return false;
        return true;
    }

    /**
     * Uses the same fields as equals, with blank text fields hashed alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(deleted, safeToDelete, id, deliveryZone,
                StringUtils.defaultIfBlank(code, null),
                StringUtils.defaultIfBlank(name, null),
                StringUtils.defaultIfBlank(signboard, null),
                StringUtils.defaultIfBlank(address, null),
                StringUtils.defaultIfBlank(comment, null));
    }

}
