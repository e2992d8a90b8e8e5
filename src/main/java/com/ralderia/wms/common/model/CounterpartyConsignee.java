/*
 * Mutable record of a consignee tied to a counterparty through counterpartyId, read from and
 * written to JSON under snake_case property names, with changeTime passed through the project's
 * own LocalDateTime serializer and deserializer. The deleted flag lives in memory only, because
 * @JsonIgnore keeps it out of JSON in both directions. The copy constructor, equals and hashCode
 * all work over the same set of fields and leave changeTime out, so a copy compares equal to its
 * source whatever their change times.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

public class CounterpartyConsignee {

    /**
     * Fixed name string for this entity type; nothing in this class reads it.
     */
    public final static String METADATA_NAME = "counterparty_consignee";

    /**
     * Consignee Id.
     */
    @JsonProperty("id")
    private UUID id;

    /**
     * Consignee code.
     */
    @JsonProperty("code")
    private String code;

    /**
     * Consignee short name.
     */
    @JsonProperty("short_name")
    private String shortName;

    /**
     * Consignee full name.
     */
    @JsonProperty("full_name")
    private String fullName;

    /**
     * Counterparty id.
     */
    @JsonProperty("counterparty_id")
    private UUID counterpartyId;

    /**
     * Static route.
     */
    @JsonProperty("static_route")
    private StaticRoute staticRoute;

    /**
     * Last change time.
     */
    @JsonProperty("change_time")
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime changeTime;

    /**
     * Mark for delete as boolean value.
     */
    @JsonIgnore
    private boolean deleted;

    public CounterpartyConsignee() {
    }

    /**
     * Copies every field except changeTime, which stays null on the new object. Each non-null UUID
     * is rebuilt from its text form, giving an equal but separate instance, and the null checks
     * are needed because calling toString on a null id would throw. The strings and staticRoute
     * are shared by reference, not copied.
     */
    public CounterpartyConsignee(CounterpartyConsignee src) {
        if (src.id != null) {
            this.id = UUID.fromString(src.id.toString());
        }
        if (src.counterpartyId != null) {
            this.counterpartyId = UUID.fromString(src.counterpartyId.toString());
        }
        this.code = src.code;
        this.shortName = src.shortName;
        this.fullName = src.fullName;
        this.deleted = src.deleted;
        this.staticRoute = src.staticRoute;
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

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public UUID getCounterpartyId() {
        return counterpartyId;
    }

    public void setCounterpartyId(UUID counterpartyId) {
        this.counterpartyId = counterpartyId;
    }

    public LocalDateTime getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(LocalDateTime changeTime) {
        this.changeTime = changeTime;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public StaticRoute getStaticRoute() {
        return staticRoute;
    }

    public void setStaticRoute(StaticRoute staticRoute) {
        this.staticRoute = staticRoute;
    }

    /**
     * Returns fullName alone, which is null when no full name has been set.
     */
    @Override
    public String toString() {
        return fullName;
    }

    /**
     * Compares every field but changeTime by value, deleted included, so two records that differ
     * only in change time count as equal. Because of the getClass check, a subclass instance never
     * equals a base instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CounterpartyConsignee that = (CounterpartyConsignee) o;
        return deleted == that.deleted &&
                Objects.equals(id, that.id) &&
                Objects.equals(code, that.code) &&
                Objects.equals(shortName, that.shortName) &&
                Objects.equals(fullName, that.fullName) &&
                Objects.equals(counterpartyId, that.counterpartyId) &&
                Objects.equals(staticRoute, that.staticRoute);
    }

    @Override
    public int hashCode() {
        // changeTime is not included into hash code, same as in equals
        return Objects.hash(id, code, shortName, fullName, counterpartyId, staticRoute, deleted);
    }
}
