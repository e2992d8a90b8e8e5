/*
 * Holds one delivery zone with its id, code, name and description as Jackson maps them to JSON,
 * with change_time going through the project's own date serializer and deserializer. The copy
 * constructor gives a separate editable object, and equals with hashCode compare the same four
 * fields.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

/**
 * Delivery zone of an order. The copy constructor and equals leave changeTime out.
 */
public class DeliveryZone {

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("code")
    private String code;

    @JsonProperty("name")
    private String name;

    /**
     * Free text that takes part in equals, so editing only the description makes a zone differ
     * from a copy taken before the edit.
     */
    @JsonProperty("description")
    private String description;

    @JsonProperty("change_time")
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime changeTime;

    public DeliveryZone() {
    }

    /**
     * Every copied field is a UUID or String, both immutable, so the copy is fully independent of
     * src; its changeTime stays null.
     */
    public DeliveryZone(DeliveryZone src) {
        this.id = src.id;
        this.code = src.code;
        this.name = src.name;
        this.description = src.description;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LocalDateTime getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(LocalDateTime changeTime) {
        this.changeTime = changeTime;
    }

    /**
     * Shows the zone by its name; a zone with no name prints as null.
     */
    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Matches on id, code, name and description; hashCode uses the same four, so equal zones hash
     * alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeliveryZone that = (DeliveryZone) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(code, that.code) &&
                Objects.equals(name, that.name) &&
                Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, code, name, description);
    }
}
