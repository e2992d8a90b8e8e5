/*
 * Holds a series record, with its id, code and serial number, for JSON exchange and for in-memory
 * editing. Jackson binds the fields without annotations through their getters and setters under
 * the field names, while serial_number, safe_to_edit and safe_to_delete use explicit keys. The
 * copy constructor, the blank-tolerant equals and the matching hashCode work together, so an
 * edited copy can be compared with its source by content.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class Series {
    public static final String METADATA_NAME = "series";
    public static final int CODE_MAX_LENGTH = 40;
    public static final int SERIAL_NUMBER_MAX_LENGTH = 30;

    private UUID id;
    private String code;

    @JsonProperty("serial_number")
    private String serialNumber;
    private String name;
    private String comment;
    private boolean deleted;

    /**
     * Both flags start true. A new Series, and one read from JSON without these keys, therefore
     * reports true until a setter changes it.
     */
    @JsonProperty("safe_to_edit")
    private boolean safeToEdit = true;

    @JsonProperty("safe_to_delete")
    private boolean safeToDelete = true;

    public Series() {
    }

    /**
     * A null src leaves the defaults in place, including both flags true. Only id becomes a new,
     * equal UUID object; every other field is copied as it is.
     */
    public Series(Series src) {
        if (src == null) return;
        if (src.id != null) this.id = UUID.fromString(src.id.toString());
        this.code = src.code;
        this.name = src.name;
        this.serialNumber = src.serialNumber;
        this.comment = src.comment;
        this.deleted = src.deleted;
        this.safeToEdit = src.safeToEdit;
        this.safeToDelete = src.safeToDelete;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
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

    public boolean isSafeToEdit() {
        return safeToEdit;
    }

    public void setSafeToEdit(boolean safeToEdit) {
        this.safeToEdit = safeToEdit;
    }

    /**
     * Puts the serial number in front when it is non-empty: serial "A7" and name "Box" give "A7
     * Box". A whitespace-only serial still counts as present here, unlike in equals. A null name
     * appends the text "null".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (this.serialNumber != null && !this.serialNumber.equals("")) {
            sb.append(this.serialNumber).append(" ").append(this.name);
        } else {
            sb.append(this.name);
        }
        return sb.toString();
    }

    /**
     * Each text field matches when both sides are blank (null, empty or whitespace) or when the
     * two values are equal. id and deleted must match exactly. safeToEdit and safeToDelete are not
     * compared, so they are also left out of hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Series series = (Series) o;
        return Objects.equals(id, series.id) &&
                (StringUtils.isBlank(code) && StringUtils.isBlank(series.code) || Objects.equals(code, series.code)) &&
                (StringUtils.isBlank(serialNumber) && StringUtils.isBlank(series.serialNumber) ||
                        Objects.equals(serialNumber, series.serialNumber)) &&
                (StringUtils.isBlank(name) && StringUtils.isBlank(series.name) || Objects.equals(name, series.name)) &&
                (StringUtils.isBlank(comment) && StringUtils.isBlank(series.comment) || Objects.equals(comment, series.comment)) &&
                deleted == series.deleted;
    }

    @Override
    public int hashCode() {
        // Blank strings hash alike, as equals treats them as equal
        return Objects.hash(id, StringUtils.isBlank(code) ? null : code,
                StringUtils.isBlank(serialNumber) ? null : serialNumber,
                StringUtils.isBlank(name) ? null : name,
                StringUtils.isBlank(comment) ? null : comment, deleted);
    }
}
