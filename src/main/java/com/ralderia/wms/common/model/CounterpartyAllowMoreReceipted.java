/*
 * Holds a warehouse and a boolean allow_more_receipted flag, read and written as JSON, plus a
 * deleted flag that Jackson ignores. The affiliate is reached through the warehouse, and equality
 * covers the warehouse and both flags.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class CounterpartyAllowMoreReceipted {

    public static final String METADATA_NAME = "counterpartyallowmorereceipted";

    @JsonProperty("warehouse")
    private Warehouse warehouse;

    /**
     * Defaults to true. An object built by the no-arg constructor, or read from JSON that lacks
     * allow_more_receipted, therefore has the flag set.
     */
    @JsonProperty("allow_more_receipted")
    private boolean allowMoreReceipted = true;

    @JsonIgnore
    private boolean deleted;

    public CounterpartyAllowMoreReceipted() {
    }

    /**
     * Copies the warehouse by reference. A null source leaves the warehouse null and the flag at
     * its default of true, because the field initializer runs before the early return.
     */
    public CounterpartyAllowMoreReceipted(CounterpartyAllowMoreReceipted src) {
        if (src == null)
            return;
        this.warehouse = src.warehouse;
        this.allowMoreReceipted = src.allowMoreReceipted;
        this.deleted = src.deleted;
    }

    public Warehouse getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(Warehouse warehouse) {
        this.warehouse = warehouse;
    }

    public boolean isAllowMoreReceipted() {
        return allowMoreReceipted;
    }

    public void setAllowMoreReceipted(boolean allowMoreReceipted) {
        this.allowMoreReceipted = allowMoreReceipted;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @JsonIgnore
    public Affiliate getAffiliate(){
        // Returns null when no warehouse is set. Marked JsonIgnore, so it is not written as a
        // property of its own.
        if (warehouse != null)
            return warehouse.getAffiliate();
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CounterpartyAllowMoreReceipted that = (CounterpartyAllowMoreReceipted) o;
        // Two entries are equal only when the warehouse and both flags match, and hashCode uses
        // the same three fields.
        return allowMoreReceipted == that.allowMoreReceipted &&
                deleted == that.deleted &&
                Objects.equals(warehouse, that.warehouse);
    }

    @Override
    public int hashCode() {
        return Objects.hash(warehouse, allowMoreReceipted, deleted);
    }
}
