/*
 * Holds one unit of measure as an id, a name and an int kind code, read from the server as JSON;
 * equals, hashCode and the copy constructor cover all three fields.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

/**
 * Unit of measure. unitType is the kind code the screens check: 2 and 3 are the weight and measured
 * kinds that get fractional quantities.
 */
public class Unit {

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("unit_name")
    private String unitName;

    /**
     * There is no setter for this field or for unitName, so only Jackson or the copy constructor
     * fills them; JSON without unit_type leaves it at 0.
     */
    @JsonProperty("unit_type")
    private int unitType;

    public Unit() {
    }

    /**
     * Copies all three fields, so the copy equals its source.
     */
    public Unit(Unit src) {
        this.id = src.id;
        this.unitName = src.unitName;
        this.unitType = src.unitType;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getUnitName() {
        return unitName;
    }

    public int getUnitType() {
        return unitType;
    }

    @Override
    public String toString() {
        // Returns unitName, or null when it is unset.
        return this.unitName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Unit that = (Unit) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(unitName, that.unitName) &&
                unitType == that.unitType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, unitName, unitType);
    }
}
