/*
 * Holds one nomenclature group with its place in the tree, given by the parent's id and name, and
 * the unit tied to the group, as Jackson maps them to JSON. The copy constructor gives an editable
 * object that shares only the unit with its source. equals and hashCode compare the same six
 * fields, including the parent's name.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

/**
 * Node of the nomenclature group tree: parentId is null for a top-level group, and parentName
 * carries the parent's name for display. The copy constructor and equals leave changeTime out.
 */
public class NomenclatureGroup {

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("code")
    private String code;

    @JsonProperty("name")
    private String name;

    /**
     * Only the parent's id is stored, not the parent object, so equals compares ids and never
     * walks up the tree.
     */
    @JsonProperty("parent_id")
    private UUID parentId;

    /**
     * Has a getter but no setter; Jackson still fills it from parent_name through the annotated
     * field, so after loading, code outside the class cannot change it except by making a copy.
     */
    @JsonProperty("parent_name")
    private String parentName;

    /**
     * Shared by reference in copies and compared by Unit's own equals.
     */
    @JsonProperty("unit")
    private Unit unit;

    @JsonProperty("change_time")
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime changeTime;

    public NomenclatureGroup() {
    }

    /**
     * Copies ids and strings, which are immutable, and shares the unit object with src.
     */
    public NomenclatureGroup(NomenclatureGroup src) {
        this.id = src.id;
        this.code = src.code;
        this.name = src.name;
        this.parentId = src.parentId;
        this.parentName = src.parentName;
        this.unit = src.unit;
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

    public UUID getParentId() {
        return parentId;
    }

    public void setParentId(UUID parentId) {
        this.parentId = parentId;
    }

    public String getParentName() {
        return parentName;
    }

    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public LocalDateTime getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(LocalDateTime changeTime) {
        this.changeTime = changeTime;
    }

    /**
     * Shows the group by its own name; a group with no name prints as null.
     */
    @Override
    public String toString() {
        return this.name;
    }

    /**
     * parentName is part of the comparison, so a group whose parent was renamed no longer equals
     * an earlier copy, even with the same parentId.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NomenclatureGroup that = (NomenclatureGroup) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(code, that.code) &&
                Objects.equals(name, that.name) &&
                Objects.equals(parentId, that.parentId) &&
                Objects.equals(parentName, that.parentName) &&
                Objects.equals(unit, that.unit);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, code, name, parentId, parentName, unit);
    }
}
