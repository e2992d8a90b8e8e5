/*
 * Describes a kind of storage entity by its size, weight and height limits and its tare type,
 * mapped to and from JSON with snake_case keys. Jackson fills the instance through its setters,
 * and its time field goes through project-specific LocalDateTime converters. The deleted flag
 * never crosses JSON and is only set in code. equals and hashCode treat a blank code or name as
 * absent, so values differing only in empty or whitespace text compare equal. The copy constructor
 * leaves deleted and changeTime at their defaults.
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

public class EntityType {

    public static final String METADATA_NAME = "entitytype";

    public static final int CODE_MAX_LENGTH = 40;

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("code")
    private String code;

    @JsonProperty("name")
    private String name;

    @JsonProperty("length")
    private int length;

    @JsonProperty("width")
    private int width;

    /**
     * The JSON key keeps the spelling "max_weigth", which matches the field name. Renaming either
     * the key or the field changes the wire format that clients read and write.
     */
    @JsonProperty("max_weigth")
    private double maxWeigth;

    @JsonProperty("max_heigth")
    private int maxHeigth;

    @JsonProperty("tare_type")
    private TareType tareType;

    @JsonIgnore
    private boolean deleted;

    @JsonProperty("default_type")
    private boolean defaultType;

    @JsonProperty("safe_to_edit")
    private boolean safeToEdit;

    @JsonProperty("safe_to_delete")
    private boolean safeToDelete;

    /**
     * Converted by the LocalDateTimeSerializer and LocalDateTimeDeserializer classes named here
     * rather than by Jackson's default date handling.
     */
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonProperty("change_time")
    private LocalDateTime changeTime;

    public EntityType() {
    }

    /**
     * Copies every field except deleted and changeTime, which stay false and null in the new
     * instance. Because equals compares deleted, a copy of a deleted type is not equal to its
     * source. A null src leaves all fields at their defaults.
     */
    public EntityType(EntityType src) {
        if(src == null) return;
        this.id = src.id;
        this.code = src.code;
        this.name = src.name;
        this.length = src.length;
        this.width = src.width;
        this.maxWeigth = src.maxWeigth;
        this.maxHeigth = src.maxHeigth;
        this.tareType = src.tareType;
        this.defaultType = src.defaultType;
        this.safeToEdit = src.safeToEdit;
        this.safeToDelete = src.safeToDelete;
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

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public double getMaxWeigth() {
        return maxWeigth;
    }

    public void setMaxWeigth(double maxWeigth) {
        this.maxWeigth = maxWeigth;
    }

    public int getMaxHeigth() {
        return maxHeigth;
    }

    public void setMaxHeigth(int maxHeight) {
        this.maxHeigth = maxHeight;
    }

    public TareType getTareType() {
        return tareType;
    }

    public void setTareType(TareType tareType) {
        this.tareType = tareType;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isDefaultType() {
        return defaultType;
    }

    public void setDefaultType(boolean defaultType) {
        this.defaultType = defaultType;
    }

    public boolean isSafeToEdit() {
        return safeToEdit;
    }

    public void setSafeToEdit(boolean safeToEdit) {
        this.safeToEdit = safeToEdit;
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

    /**
     * Returns only the name, which is null when no name was set.
     */
    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EntityType that = (EntityType) o;

        // StringUtils.isBlank treats null, "" and whitespace-only text alike. For example, a code
        // of null and a code of "  " count as equal, while "A1" and "a1" do not. Primitive fields
        // are boxed for Objects.equals, so maxWeigth uses Double.equals: NaN matches NaN, but 0.0
        // and -0.0 differ. changeTime is not compared.
        return Objects.equals(id, that.id) &&
                (StringUtils.isBlank(code) && StringUtils.isBlank(that.code) || Objects.equals(code, that.code)) &&
                (StringUtils.isBlank(name) && StringUtils.isBlank(that.name) || Objects.equals(name, that.name)) &&
                Objects.equals(length, that.length) &&
                Objects.equals(width, that.width) &&
                Objects.equals(maxWeigth, that.maxWeigth) &&
                Objects.equals(maxHeigth, that.maxHeigth) &&
                Objects.equals(tareType, that.tareType)&&
                Objects.equals(defaultType, that.defaultType) &&
                Objects.equals(deleted, that.deleted) &&
                Objects.equals(safeToEdit, that.safeToEdit) &&
                Objects.equals(safeToDelete, that.safeToDelete);
    }

    @Override
    public int hashCode() {
        // Blank code or name is hashed as null, mirroring the blank rule in equals, so instances
        // that are equal under that rule get the same hash. Hashing fewer fields than equals
        // compares (deleted, safeToEdit and safeToDelete are left out) keeps equal objects' hashes
        // equal.
        return Objects.hash(id, StringUtils.isBlank(code) ? null : code, StringUtils.isBlank(name) ? null : name,
                length, width, maxWeigth, maxHeigth, tareType, defaultType);
    }

}
