/*
 * Holds one kind of storage place type as a string id and a name, exchanged as JSON; equals,
 * hashCode and the copy constructor all work from that pair.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Kind of storage place type. Its id is the kind code, such as "STORAGE".
 */
public class SPTypeType {

    /**
     * A string rather than a UUID, compared by its text in equals.
     */
    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    public SPTypeType() {
    }

    /**
     * Copies both fields, so the copy equals its source.
     */
    public SPTypeType(SPTypeType src) {
        this.id = src.id;
        this.name = src.name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Returns null when the name is unset.
        return this.name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SPTypeType that = (SPTypeType) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
