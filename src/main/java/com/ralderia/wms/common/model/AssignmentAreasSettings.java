/*
 * Holds a settings record that ties a warehouse to a from and a to storage area, with two Boolean
 * flags, a change time and edit/delete permission flags, mapped to JSON under snake_case property
 * names. The copy constructor makes a shallow copy, so the copy shares the Warehouse and
 * StorageArea references with its source. The deleted flag is kept out of JSON and moves only
 * through the accessors and the copy constructor. The affiliate is not stored; it is read through
 * the warehouse on demand.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

public class AssignmentAreasSettings {
    public static final String METADATA_NAME = "assignmentareassettings";
    
    @JsonProperty("id")
    private UUID id;
    @JsonProperty("warehouse")
    private Warehouse warehouse;
    @JsonProperty("storage_area_from")
    private StorageArea storageAreaFrom;
    @JsonProperty("storage_area_to")
    private StorageArea storageAreaTo;
    /**
     * Field initializers set sendToMobile to true and autoConfirmation to false, so these defaults
     * remain when a JSON payload omits the property or when the copy constructor returns early on
     * a null source.
     */
    @JsonProperty("send_to_mobile")
    private Boolean sendToMobile = true;
    @JsonProperty("auto_confirmation")
    private Boolean autoConfirmation = false;
    /**
     * Custom serializer and deserializer classes are paired here so that a written change time can
     * be read back in the same format; change both together.
     */
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonProperty("change_time")
    private LocalDateTime changeTime;
    /**
     * Ignored by Jackson in both directions, so this flag is set only through setDeleted or the
     * copy constructor, never from a payload.
     */
    @JsonIgnore
    private boolean deleted;
    /**
     * Unlike the other fields, these two flags have no private modifier, so classes in the same
     * package can change them directly without going through the setters.
     */
    @JsonProperty("safe_to_edit")
    boolean safeToEdit;
    @JsonProperty("safe_to_delete")
    boolean safeToDelete;

    public AssignmentAreasSettings() {}

    public AssignmentAreasSettings(AssignmentAreasSettings src) {
        // A null source leaves a default object: all references null, sendToMobile true,
        // autoConfirmation false and the three primitive flags false.
        if (src == null)
            return;
        
        id = src.id;
        warehouse = src.warehouse;
        storageAreaFrom = src.storageAreaFrom;
        storageAreaTo = src.storageAreaTo;
        sendToMobile = src.sendToMobile;
        autoConfirmation = src.autoConfirmation;
        changeTime = src.changeTime;
        deleted = src.deleted;
        safeToEdit = src.safeToEdit;
        safeToDelete = src.safeToDelete;
    }
    
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public Warehouse getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(Warehouse warehouse) {
        this.warehouse = warehouse;
    }

    public StorageArea getStorageAreaFrom() {
        return storageAreaFrom;
    }

    public void setStorageAreaFrom(StorageArea storageAreaFrom) {
        this.storageAreaFrom = storageAreaFrom;
    }

    public StorageArea getStorageAreaTo() {
        return storageAreaTo;
    }

    public void setStorageAreaTo(StorageArea storageAreaTo) {
        this.storageAreaTo = storageAreaTo;
    }

    /**
     * The return type is the Boolean wrapper, so this returns null if setSendToMobile(null) was
     * called, and a caller that unboxes it would then throw.
     */
    public Boolean isSendToMobile() {
        return sendToMobile;
    }

    public void setSendToMobile(Boolean sendToMobile) {
        this.sendToMobile = sendToMobile;
    }

    public Boolean isAutoConfirmation() {
        return autoConfirmation;
    }

    public void setAutoConfirmation(Boolean autoConfirmation) {
        this.autoConfirmation = autoConfirmation;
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

    /**
     * Derived on each call and excluded from JSON; returns null when no warehouse is set.
     */
    @JsonIgnore
    public Affiliate getAffiliate() {
        if(warehouse != null) {
            return warehouse.getAffiliate();
        }
        return null;
    }
    
    @Override
    public boolean equals (Object o) {
        if (this == o) {
             return true;
        }
        if (o == null || getClass() != o.getClass()) {
             return false;
        }
        AssignmentAreasSettings that = (AssignmentAreasSettings) o;
        // All ten fields take part, including changeTime and deleted, so two records that differ
        // only in change time are not equal.
        return Objects.equals(id, that.id)
                && Objects.equals(warehouse, that.warehouse)
                && Objects.equals(storageAreaFrom, that.storageAreaFrom)
                && Objects.equals(storageAreaTo, that.storageAreaTo)
                && sendToMobile == that.sendToMobile
                && autoConfirmation == that.autoConfirmation
                && Objects.equals(changeTime, that.changeTime)
                && Objects.equals(deleted, that.deleted) && safeToEdit == that.safeToEdit
                && safeToDelete == that.safeToDelete;
    }
    
    @Override
    public int hashCode() {
        // Hashes the same ten fields that equals compares, which keeps equal objects on equal
        // hashes.
        return Objects.hash(
                id,
                warehouse,
                storageAreaFrom,
                storageAreaTo,
                sendToMobile,
                autoConfirmation,
                changeTime,
                deleted, safeToEdit, safeToDelete);
    }
}
