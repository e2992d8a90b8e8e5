/*
 * Holds one nomenclature type with its id, code and name, as Jackson maps them to JSON, with
 * change_time going through the project's own date serializer and deserializer. The copy
 * constructor gives an editable object, and equals with hashCode compare the three identifying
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
 * Nomenclature type. The copy constructor and equals leave changeTime out.
 */
public class NomenclatureType {

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("code")
    private String code;

    @JsonProperty("name")
    private String name;

    /**
     * Written by LocalDateTimeSerializer as text in yyyy-MM-dd HH:mm:ss, so any fraction of a
     * second is lost on output.
     */
    @JsonProperty("change_time")
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime changeTime;

    public NomenclatureType() {
    }

    /**
     * All three copied fields are immutable, so the copy shares nothing mutable with src; its
     * changeTime stays null.
     */
    public NomenclatureType(NomenclatureType src) {
        this.id = src.id;
        this.code = src.code;
        this.name = src.name;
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

    public LocalDateTime getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(LocalDateTime changeTime) {
        this.changeTime = changeTime;
    }

    /**
     * Shows the type by its name; a type with no name prints as null.
     */
    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Matches on id, code and name; NomenclatureKind's equals relies on this comparison for its
     * type field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NomenclatureType that = (NomenclatureType) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(code, that.code) &&
                Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, code, name);
    }
}
