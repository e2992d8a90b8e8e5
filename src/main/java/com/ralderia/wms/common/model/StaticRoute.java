/*
 * Holds one static route with id, code, name, region type, a client-only deleted flag and a change
 * time, exchanged with the server as JSON. Jackson fills it through the no-argument constructor.
 * The copy constructor duplicates everything except the change time, and equals and hashCode use
 * the same five fields, deleted included.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

/**
 * Static delivery route with its region type. deleted is kept out of JSON, like in Route. The copy
 * constructor and equals leave changeTime out.
 */
public class StaticRoute {

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("code")
    private String code;

    @JsonProperty("name")
    private String name;

    @JsonProperty("region_type")
    private RegionType regionType;

    /**
     * Excluded from JSON, so it is false after a read from the server; within this class only the
     * copy constructor sets it, carrying over the source's value.
     */
    @JsonIgnore
    private boolean deleted;

    /**
     * Handled by the LocalDateTimeSerializer and LocalDateTimeDeserializer pair, in both
     * directions.
     */
    @JsonProperty("change_time")
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime changeTime;

    public StaticRoute() {
    }

    /**
     * The copy keeps deleted but starts with changeTime null.
     */
    public StaticRoute(StaticRoute src) {
        this.id = src.id;
        this.code = src.code;
        this.name = src.name;
        this.regionType = src.regionType;
        this.deleted = src.deleted;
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

    public RegionType getRegionType() {
        return regionType;
    }

    public void setRegionType(RegionType regionType) {
        this.regionType = regionType;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public LocalDateTime getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(LocalDateTime changeTime) {
        this.changeTime = changeTime;
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StaticRoute that = (StaticRoute) o;
        // deleted counts here, so a route and a copy that differ only in that flag are unequal,
        // even though the flag never reaches JSON.
        return Objects.equals(id, that.id) &&
                Objects.equals(code, that.code) &&
                Objects.equals(name, that.name) &&
                Objects.equals(regionType, that.regionType) &&
                deleted == that.deleted;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, code, name, regionType, deleted);
    }
}
