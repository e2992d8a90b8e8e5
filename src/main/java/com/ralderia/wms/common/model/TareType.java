/*
 * Defines a tare type with a code, a name, a weight, an active state, a change time, and flags for
 * splitting, printing a waybill, acting as a product, deletion and delete safety. Fields bind to
 * JSON through Jackson. The deleted flag is ignored in JSON, and the change time goes through the
 * project's LocalDateTime serializer pair. Equality compares every field but the change time and
 * treats a blank code or name as equal to any other blank one, and hashCode folds blanks the same
 * way.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class TareType {

    public static final String METADATA_NAME = "taretype";
    public static final boolean SPLITABLE_DEFAULT = true;
    public static final int CODE_MAX_LENGTH = 40;

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("code")
    private String code;

    @JsonProperty("name")
    private String name;

    @JsonProperty("splittable")
    private boolean splittable;

    @JsonProperty("weight")
    private double weight;

    @JsonProperty("active")
    private ActiveType active;

    @JsonIgnore
    private boolean deleted;

    @JsonProperty("print_waybill")
    private boolean printWaybill;

    @JsonProperty("is_product")
    private boolean product;

    @JsonProperty("safe_to_delete")
    private boolean safeToDelete;

    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonProperty("change_time")
    private LocalDateTime changeTime;

    public TareType() {
    }

    public TareType(TareType src) {
        if (src == null) {
            return;
        }

        // Builds a new UUID equal to the source's through its string form, so the source id must
        // not be null. Every other field except changeTime is copied. changeTime starts null, and
        // since equals and hashCode ignore it, the copy still equals its source.
        this.id = UUID.fromString(src.id.toString());
        this.code = src.code;
        this.name = src.name;
        this.splittable = src.splittable;
        this.weight = src.weight;
        this.active = src.active;
        this.product = src.product;
        this.printWaybill = src.printWaybill;
        this.safeToDelete = src.safeToDelete;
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

    public boolean isSplittable() {
        return splittable;
    }

    public void setSplittable(boolean splittable) {
        this.splittable = splittable;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public ActiveType getActive() {
        return active;
    }

    public void setActive(ActiveType active) {
        this.active = active;
    }

    @JsonIgnore
    public Boolean isActiveBoolean() {
        // Delegates to ActiveType.asBoolean, so active must be set before this is called.
        return this.active.asBoolean();
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isSafeToDelete() {
        return safeToDelete;
    }

    public void setSafeToDelete(boolean safeToDelete) {
        this.safeToDelete = safeToDelete;
    }

    public LocalDateTime getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(LocalDateTime changeTime) {
        this.changeTime = changeTime;
    }

    public boolean isPrintWaybill() {
        return printWaybill;
    }

    public void setPrintWaybill(boolean printWaybill) {
        this.printWaybill = printWaybill;
    }

    public boolean isProduct() {
        return product;
    }

    public void setProduct(boolean product) {
        this.product = product;
    }

    @Override
    public String toString() {
        // Shows only the name, which may be null.
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TareType tareType = (TareType) o;
        // Code and name count as equal when both are blank, so null, empty and whitespace-only
        // values match one another; otherwise they must be exactly equal. Example: code null
        // against code "  " passes this check. Weight uses primitive ==, so two weights must be
        // exactly the same double.
        return Objects.equals(this.id, tareType.id) &&
                (StringUtils.isBlank(this.code) && StringUtils.isBlank(tareType.code) || Objects.equals(this.code, tareType.code)) &&
                (StringUtils.isBlank(this.name) && StringUtils.isBlank(tareType.name) || Objects.equals(this.name, tareType.name)) &&
                this.splittable == tareType.splittable &&
                this.weight == tareType.weight &&
                Objects.equals(this.active, tareType.active) &&
                this.deleted == tareType.deleted &&
                this.safeToDelete == tareType.safeToDelete &&
                this.printWaybill == tareType.printWaybill &&
                this.product == tareType.product;
    }

    @Override
    public int hashCode() {
        // Blank code or name hashes as null, matching the blank folding that equals applies.
        return Objects.hash(id, StringUtils.defaultIfBlank(code, null), StringUtils.defaultIfBlank(name, null), splittable, weight, active, printWaybill, product, deleted, safeToDelete);
    }
}
