/*
 * Describes a type record with code, name, length, width, height, weight, stack count and an
 * SPTypeType value, for JSON exchange, with a copy constructor, a derived volume and value
 * equality. The default constants give starting values for new records, with every size and weight
 * at zero and a stack count of one. toString joins the name with the type value's name. equals
 * compares every descriptive field plus the deleted and safe-to flags, treating null and empty
 * code or name as the same.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

public class SPType {

    public static final String METADATA_NAME = "sptype";
    /**
     * The default type is given as text, while the type field holds an SPTypeType value.
     */
    public static final String SP_TYPE_TYPE_DEFAULT = "STORAGE";
    public static final int SP_TYPE_LENGTH_DEFAULT = 0;
    public static final int SP_TYPE_WIDTH_DEFAULT = 0;
    public static final int SP_TYPE_HEIGHT_DEFAULT = 0;
    public static final int SP_TYPE_WEIGHT_DEFAULT = 0;
    public static final int SP_TYPE_STACK_COUNT_DEFAULT = 1;
    public static final int CODE_MAX_LENGTH = 40;

    @JsonProperty("id")
    private UUID id;
    @JsonProperty("code")
    private String code;
    @JsonProperty("name")
    private String name;
    @JsonProperty("length")
    private Integer length;
    @JsonProperty("weight")
    private Integer weight;
    @JsonProperty("height")
    private Integer height;
    @JsonProperty("width")
    private Integer width;
    @JsonProperty("stack_count")
    private Integer stackCount;
    @JsonProperty("type")
    private SPTypeType type;
    /**
     * Package-private, unlike the other fields, and kept out of JSON, so a deserialized record
     * starts with deleted false.
     */
    @JsonIgnore
    boolean deleted;
    /**
     * The safe-to flags come from JSON and, unlike change time, take part in equals.
     */
    @JsonProperty("safe_to_edit")
    private boolean safeToEdit;
    @JsonProperty("safe_to_delete")
    private boolean safeToDelete;
    /**
     * Change time uses the custom LocalDateTime serializer pair and is ignored by both equals and
     * hashCode.
     */
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonProperty("change_time")
    private LocalDateTime changeTime;

    public SPType() {}

    /**
     * Field-by-field copy in which the type value is shared with the source; a null source leaves
     * every field unset.
     */
    public SPType(SPType src) {
        if (src == null) {
            return;
        }
        this.id = src.id;
        this.code = src.code;
        this.name = src.name;
        this.length = src.length;
        this.weight = src.weight;
        this.height = src.height;
        this.width = src.width;
        this.type = src.type;
        this.stackCount = src.stackCount;
        this.deleted = src.deleted;
        this.safeToEdit = src.safeToEdit;
        this.safeToDelete = src.safeToDelete;
        this.changeTime = src.changeTime;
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

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    /**
     * Length by width by height, or null while any of them is unset.
     */
    @JsonIgnore
    public Integer getVolume() {
        if (length == null || width == null || height == null) {
            return null;
        }
        // The product uses int arithmetic: 120 by 80 by 150 gives 1440000, and sizes whose product
        // passes Integer.MAX_VALUE wrap around.
        return length * width * height;
    }

    public Integer getStackCount() {
        return stackCount;
    }

    public void setStackCount(Integer stackCount) {
        this.stackCount = stackCount;
    }

    public SPTypeType getType() {
        return type;
    }

    public void setType(SPTypeType type) {
        this.type = type;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public LocalDateTime getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(LocalDateTime changeTime) {
        this.changeTime = changeTime;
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

    @Override
    public String toString() {
        // A separating space is added only when a name has already been written. Name A with type
        // name B gives "A B", while a null or empty name gives just the type name.
        final StringBuilder sb = new StringBuilder("");
        if (this.name != null) {
            sb.append(this.name);
        }
        if (this.type != null) {
            if (this.type.getName() != null) {
                if (!sb.toString().equals("")) {
                    sb.append(" ");
                }
                sb.append(this.type.getName());
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()){ return false; }
        SPType that = (SPType) o;
        // Id, type and the numeric fields must match exactly, with null equal only to null. Code
        // and name treat null and the empty string as the same, and change time is not compared.
        return ((this.id == null && that.id == null) ||
                (this.id != null &&
                        this.id.equals(that.id)))
                && ((this.type == null && that.type == null) || (this.type != null && this.type.equals(that.type)))
                && (((this.code == null || this.code.equals("")) && (that.code == null || that.code.equals(""))) || (this.code != null && this.code.equals(that.code)))
                && (((this.name == null || this.name.equals("")) && (that.name == null || that.name.equals(""))) || (this.name != null && this.name.equals(that.name)))
                && ((this.length == null && that.length == null) || (this.length != null && this.length.equals(that.length)))
                && ((this.weight == null && that.weight == null) || (this.weight != null && this.weight.equals(that.weight)))
                && ((this.height == null && that.height == null) || (this.height != null && this.height.equals(that.height)))
                && ((this.width == null && that.width == null) || (this.width != null && this.width.equals(that.width)))
                && ((this.stackCount == null && that.stackCount == null) || (this.stackCount != null && this.stackCount.equals(that.stackCount)))
                && this.deleted == that.deleted
                && this.safeToEdit == that.safeToEdit
                && this.safeToDelete == that.safeToDelete;
    }

    @Override
    public int hashCode() {
        // Hashes the descriptive fields and deleted but leaves out the safe-to flags and change
        // time.
        return Objects.hash(id, code, name, length, weight, height, width, stackCount, type, deleted);
    }

}
