/*
 * Holds one position as an id and a name, exchanged as JSON; the copy constructor, equals,
 * hashCode and toString all work from that same pair.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

/**
 * Position of an employee or person.
 */
public class Position {

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("name")
    private String name;

    public Position() {
    }

    /**
     * Copies both fields, so the copy equals its source until one of them is changed.
     */
    public Position(Position src) {
        this.id = src.id;
        this.name = src.name;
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

    @Override
    public String toString() {
        // Returns null when the name is unset.
        return this.name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Position that = (Position) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
