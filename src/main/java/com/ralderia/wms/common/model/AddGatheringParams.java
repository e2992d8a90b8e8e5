/*
 * Holds the four additional-gathering limits as plain boolean and int values, mapped to JSON by
 * explicit property names. The owning records duplicate it through the copy constructor. They
 * compare it by value with equals, which checks all four fields, and hashCode covers the same
 * four.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Параметры добавочной комплектации
 */
public class AddGatheringParams {

    /**
     * Leaves both flags false and both limits 0. The owning records' no-arg constructors start
     * from this state.
     */
    public AddGatheringParams() {
    }

    public AddGatheringParams(AddGatheringParams src) {
        // A null source yields the same all-default state as the no-arg constructor instead of
        // throwing.
        if (src == null) return;

        this.allowAddGathering = src.allowAddGathering;
        this.allowAddGatheringAltPlaces = src.allowAddGatheringAltPlaces;
        this.maxAddGatheringCount = src.maxAddGatheringCount;
        this.minCompletionForAddGathering = src.minCompletionForAddGathering;
    }

    // Разрешить добавочную комплектацию
    @JsonProperty("allow_add_gathering")
    private boolean allowAddGathering;

    // Разрешить добавочную комплектацию из альтернативных мест хранения
    @JsonProperty("allow_add_gathering_add_places")
    private boolean allowAddGatheringAltPlaces;

    // Максимальное количество добавочных комплектаций
    @JsonProperty("max_add_gathering_count")
    private int maxAddGatheringCount;

    // Минимальный уровень комплектации для создания добавочной комплектации
    @JsonProperty("min_completion_for_add_gathering")
    private int minCompletionForAddGathering;

    public boolean isAllowAddGathering() {
        return allowAddGathering;
    }

    public void setAllowAddGathering(boolean allowAddGathering) {
        this.allowAddGathering = allowAddGathering;
    }

    /**
     * The JSON key for this flag is allow_add_gathering_add_places rather than a name derived from
     * the field, so renaming the field leaves the wire format unchanged.
     */
    public boolean isAllowAddGatheringAltPlaces() {
        return allowAddGatheringAltPlaces;
    }

    public void setAllowAddGatheringAltPlaces(boolean allowAddGatheringAltPlaces) {
        this.allowAddGatheringAltPlaces = allowAddGatheringAltPlaces;
    }

    public int getMaxAddGatheringCount() {
        return maxAddGatheringCount;
    }

    /**
     * Stores the value as given with no bounds check, so zero or negative counts are kept
     * unchanged.
     */
    public void setMaxAddGatheringCount(int maxAddGatheringCount) {
        this.maxAddGatheringCount = maxAddGatheringCount;
    }

    public int getMinCompletionForAddGathering() {
        return minCompletionForAddGathering;
    }

    public void setMinCompletionForAddGathering(int minCompletionForAddGathering) {
        this.minCompletionForAddGathering = minCompletionForAddGathering;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact class, so subclass instances never compare equal.
        if (o == null || getClass() != o.getClass()) return false;
        AddGatheringParams that = (AddGatheringParams) o;
        return allowAddGathering == that.allowAddGathering &&
                allowAddGatheringAltPlaces == that.allowAddGatheringAltPlaces &&
                maxAddGatheringCount == that.maxAddGatheringCount &&
                minCompletionForAddGathering == that.minCompletionForAddGathering;
    }

    @Override
    public int hashCode() {
        // Hashes the same four values that equals compares, so equal params give equal hashes.
        return Objects.hash(allowAddGathering, allowAddGatheringAltPlaces, maxAddGatheringCount, minCompletionForAddGathering);
    }
}
