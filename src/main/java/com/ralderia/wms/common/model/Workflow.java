/*
 * Holds one workflow as JSON: an id, a name and the list of steps, which are compared and hashed
 * together.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Workflow: the ordered steps a task of a document goes through.
 */
public class Workflow {

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("name")
    private String name;

    /**
     * Has no setter, so only Jackson fills the list; getSteps returns the list itself rather than
     * a copy.
     */
    @JsonProperty("steps")
    private List<Step> steps;

    public Workflow() {
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Step> getSteps() {
        return steps;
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
        Workflow that = (Workflow) o;
        // Step lists compare position by position, so the same steps in a different order make two
        // workflows unequal.
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(steps, that.steps);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, steps);
    }
}
