/*
 * Holds the settings of one table column as JSON. Only id, weight and visible have setters; the
 * other fields come from Jackson or the copy constructor. equals, hashCode and the copy
 * constructor all use all six fields.
 */
package com.ralderia.wms.common.model.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

/**
 * One column of a model's table: the bean property it shows (objectField) and that property's type,
 * the header text or its translation key, the share of the table width in percent (weight), and
 * whether it is shown.
 */
public class ModelMetaField {

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("object_field")
    private String objectField;

    @JsonProperty("display_name")
    private String displayName;

    @JsonProperty("type")
    private String type;

    /**
     * Boxed, so it can be null when no weight is given; Objects.equals treats two null weights as
     * equal.
     */
    @JsonProperty("weight")
    private Double weight;

    /**
     * Defaults to true, so a column stays shown both after the no-argument constructor and when
     * the JSON has no visible key.
     */
    @JsonProperty("visible")
    private boolean visible = true;

    public ModelMetaField() {
    }

    /**
     * The copy equals its source, so a later change to weight or visibility can be detected by
     * comparing the two.
     */
    public ModelMetaField(ModelMetaField src) {
        this.id = src.id;
        this.objectField = src.objectField;
        this.displayName = src.displayName;
        this.type = src.type;
        this.weight = src.weight;
        this.visible = src.visible;
    }

    /**
     * id has a setter but no getter here; it reaches JSON through its annotation.
     */
    public void setId(UUID id) {
        this.id = id;
    }

    public String getObjectField() {
        return objectField;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getType() {
        return type;
    }

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ModelMetaField that = (ModelMetaField) o;
        return visible == that.visible &&
                Objects.equals(id, that.id) &&
                Objects.equals(objectField, that.objectField) &&
                Objects.equals(displayName, that.displayName) &&
                Objects.equals(type, that.type) &&
                Objects.equals(weight, that.weight);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, objectField, displayName, type, weight, visible);
    }
}
