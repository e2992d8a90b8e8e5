/*
 * Holds one product group as a JSON-mapped value: its own and its parent's identity, its code,
 * name and comment, deletion flags, permitted weight deviations, storage area and change time.
 * Jackson reads and writes the annotated fields under their snake_case names, but the deleted flag
 * never travels through JSON. The copy constructor and the equals and hashCode pair decide when
 * two instances count as the same group. equals loosens the text fields so that null and an empty
 * string match.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

@SuppressWarnings("unused")
public class ProductGroup {

    public static final String METADATA_NAME = "productgroup";

    /**
     * Upper bound for the code length; setCode itself does not check it.
     */
    public static final int CODE_MAX_LENGTH = 40;

    @JsonProperty("id")
    private UUID id;

    /**
     * Only the parent's id and name are held, not a parent object; parentName takes no part in
     * equality.
     */
    @JsonProperty("parent_id")
    private UUID parentId;

    @JsonProperty("parent_name")
    private String parentName;

    @JsonProperty("code")
    private String code;

    @JsonProperty("name")
    private String name;

    @JsonProperty("comment")
    private String comment;

    /**
     * Marked JsonIgnore, so it is neither read from nor written to JSON, and a deserialized group
     * starts with false; equals still compares it.
     */
    @JsonIgnore
    private boolean deleted;

    @JsonProperty("safe_to_delete")
    private boolean safeToDelete;

    /**
     * Boxed so that null can mean no value; equals compares these with Objects.equals, so null
     * matches only null.
     */
    @JsonProperty("permissible_additional_weight")
    private Double permissibleAdditionalWeight;

    @JsonProperty("permissible_missing_weight")
    private Double permissibleMissingWeight;

    @JsonProperty("area")
    private StorageArea area;

    /**
     * Uses the project's own LocalDateTime converters and is left out of equals and hashCode, so
     * two states that differ only by change time are equal.
     */
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonProperty("change_time")
    private LocalDateTime changeTime;

    public ProductGroup () {}

    /**
     * Shallow copy except for the id, which is rebuilt from its string form into an equal UUID;
     * area and the other references are shared with src. A null src gives an empty group with
     * every reference null and both flags false.
     */
    public ProductGroup(ProductGroup src) {
        if (src == null) return;
        id = src.id != null ? UUID.fromString(src.id.toString()) : null;
        parentId = src.parentId;
        parentName = src.parentName;
        code = src.code;
        name = src.name;
        comment = src.comment;
        deleted = src.deleted;
        safeToDelete = src.safeToDelete;
        permissibleAdditionalWeight = src.permissibleAdditionalWeight;
        permissibleMissingWeight = src.permissibleMissingWeight;
        area = src.area;
        changeTime = src.changeTime;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public UUID getParentId() {
        return parentId;
    }

    public void setParentId(UUID parentId) {
        this.parentId = parentId;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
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

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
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

    public Double getPermissibleAdditionalWeight() {
        return permissibleAdditionalWeight;
    }

    public void setPermissibleAdditionalWeight(Double permissibleAdditionalWeight) {
        this.permissibleAdditionalWeight = permissibleAdditionalWeight;
    }

    public Double getPermissibleMissingWeight() {
        return permissibleMissingWeight;
    }

    public void setPermissibleMissingWeight(Double permissibleMissingWeight) {
        this.permissibleMissingWeight = permissibleMissingWeight;
    }

    public StorageArea getArea() {
        return area;
    }

    public void setArea(StorageArea area) {
        this.area = area;
    }

    public LocalDateTime getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(LocalDateTime changeTime) {
        this.changeTime = changeTime;
    }

    /**
     * Returns the bare name, which is null for a group built without one.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Compares every field except parentName and changeTime. For example, a group with code null
     * and one with code "" are equal, while "A" and "a" are not, since the match is
     * case-sensitive.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProductGroup that = (ProductGroup) o;
        // null and empty strings are treated as equal for code, name and comment
        return (id != null && id.equals(that.id) || id == null && that.id == null) &&
                Objects.equals(parentId, that.parentId) &&
                ((code == null || code.equals("")) && (that.code == null || that.code.equals("")) || (code != null && code.equals(that.code))) &&
                ((name == null || name.equals("")) && (that.name == null || that.name.equals("")) || (name != null && name.equals(that.name))) &&
                ((comment == null || comment.equals("")) && (that.comment == null || that.comment.equals("")) || (comment != null && comment.equals(that.comment))) &&
                deleted == that.deleted &&
                safeToDelete == that.safeToDelete &&
                Objects.equals(permissibleAdditionalWeight, that.permissibleAdditionalWeight) &&
                Objects.equals(permissibleMissingWeight, that.permissibleMissingWeight) &&
                Objects.equals(area, that.area);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, parentId, code, name, comment, deleted, safeToDelete, permissibleAdditionalWeight, permissibleMissingWeight, area);
    }

}
