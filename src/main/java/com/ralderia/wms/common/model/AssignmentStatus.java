/*
 * Holds one assignment status as an id and a display name, which Jackson maps to the JSON keys id
 * and name through the no-argument constructor and the setters.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Assignment status. Its id is the status code, such as "NEW".
 */
public class AssignmentStatus {

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    public AssignmentStatus() {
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

    /**
     * Shows the status by its name wherever it is turned into text; a status whose name is unset
     * prints as null.
     */
    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Both id and name must match, so the same code with another name counts as a different
     * status; hashCode uses the same two fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AssignmentStatus that = (AssignmentStatus) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
