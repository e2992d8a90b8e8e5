/*
 * Holds one employee's four rights on a single metadata object, keyed by metadataName, as JSON
 * reads and writes them. The nested Permission enum names the same four rights, one value per
 * flag, so a caller can choose a flag by enum value. isEmpty tells whether any right is set, and
 * equals with hashCode cover the name together with all four flags.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Rights of an employee on one metadata object (a list, a document, a directory). Employee's
 * havePermission reads the flag that matches the asked permission.
 */
public class EmployeePermissions {

    /**
     * Kind of right asked for in Employee.havePermission.
     */
    public enum Permission {
        READ,
        WRITE,
        DELETE,
        SELECT
    }

    /**
     * Names the object the four flags apply to; equals includes it, so identical flags on two
     * different objects are two different entries.
     */
    @JsonProperty("metadata_name")
    private String metadataName;

    /**
     * Each flag is a primitive, so a right missing from the JSON reads as not granted.
     */
    @JsonProperty("read")
    private boolean read;

    @JsonProperty("write")
    private boolean write;

    @JsonProperty("delete")
    private boolean delete;

    @JsonProperty("select")
    private boolean select;

    public EmployeePermissions() {
    }

    /**
     * All fields are a String or booleans, so the copy is fully independent of src.
     */
    public EmployeePermissions(EmployeePermissions src) {
        this.metadataName = src.metadataName;
        this.read = src.read;
        this.write = src.write;
        this.delete = src.delete;
        this.select = src.select;
    }

    public String getMetadataName() {
        return metadataName;
    }

    public void setMetadataName(String metadataName) {
        this.metadataName = metadataName;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isWrite() {
        return write;
    }

    public void setWrite(boolean write) {
        this.write = write;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    /**
     * True when no right is granted, so the entry says nothing beyond a missing one.
     */
    @JsonIgnore
    public boolean isEmpty() {
        // For example, read true with the other three false gives false, and all four false gives
        // true; the @JsonIgnore keeps Jackson from also writing this result as an extra empty
        // property.
        return !read && !write && !delete && !select;
    }

    /**
     * Compares the four flags and metadataName; hashCode covers the same five values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EmployeePermissions that = (EmployeePermissions) o;
        return read == that.read &&
                write == that.write &&
                delete == that.delete &&
                select == that.select &&
                Objects.equals(metadataName, that.metadataName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(metadataName, read, write, delete, select);
    }
}
