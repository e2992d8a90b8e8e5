/*
 * Links a document order type to a storage area and a tare storage area, with a deleted flag and a
 * change time. deleted, affiliateName and warehouseName are kept out of JSON. The two name getters
 * and the null-checked getWh and getAffiliate read through storageArea to its warehouse and
 * affiliate. equals and hashCode use the type, both areas and deleted, and ignore changeTime and
 * the names.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.Objects;

public class DocOrderTypeStorageArea {
    public static final String METADATA_NAME = "docordertypestoragearea";

    @JsonProperty("doc_order_type")
    private DocOrderType docOrderType;

    @JsonProperty("storage_area")
    private StorageArea storageArea;

    @JsonProperty("tare_storage_area")
    private StorageArea tareStorageArea;

    @JsonIgnore
    private boolean deleted;

    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonProperty("change_time")
    private LocalDateTime changeTime;

    @JsonIgnore
    private String affiliateName;

    @JsonIgnore
    private String warehouseName;

    public DocOrderTypeStorageArea() {
    }

    /**
     * Makes a shallow copy: the type and both areas are shared references, and changeTime and the
     * cached names are not copied, so they start null. A null src yields an empty instance.
     */
    public DocOrderTypeStorageArea(DocOrderTypeStorageArea src) {
        super();
        if (src == null) {
            return;
        }

        this.docOrderType = src.docOrderType;
        this.storageArea = src.storageArea;
        this.tareStorageArea = src.tareStorageArea;
        this.deleted = src.deleted;
    }

    public DocOrderType getDocOrderType() {
        return docOrderType;
    }

    public void setDocOrderType(DocOrderType value) {
        docOrderType = value;
    }

    public StorageArea getStorageArea() {
        return storageArea;
    }

    public void setStorageArea(StorageArea storageArea) {
        this.storageArea = storageArea;
    }

    public StorageArea getTareStorageArea() {
        return tareStorageArea;
    }

    public void setTareStorageArea(StorageArea tareStorageArea) {
        this.tareStorageArea = tareStorageArea;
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

    /**
     * Recomputes the name on every call from storageArea, its warehouse and that warehouse's
     * affiliate, stores it in the field and returns it. Each link in that chain must be non-null
     * here, whereas getAffiliate returns null instead.
     */
    public String getAffiliateName() {
        return this.affiliateName = this.getStorageArea().getWh().getAffiliate().getName();
    }

    /**
     * Uses the same pattern one level up, so storageArea and its warehouse must both be set.
     */
    public String getWarehouseName() {
        return this.warehouseName = this.getStorageArea().getWh().getName();
    }

    /**
     * Returns null when no storage area is set; JsonIgnore keeps this accessor from being written
     * as a wh property.
     */
    @JsonIgnore
    public Warehouse getWh(){
        if (storageArea != null) {
            return storageArea.getWh();
        } else {
            return null;
        }
    }

    @JsonIgnore
    public Affiliate getAffiliate(){
        // Returns null if either the storage area or its warehouse is missing, so callers need no
        // chain of null checks.
        if (storageArea != null && storageArea.getWh() != null) {
            return storageArea.getWh().getAffiliate();
        } else {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DocOrderTypeStorageArea that = (DocOrderTypeStorageArea) o;
        return Objects.equals(docOrderType, that.docOrderType) &&
                Objects.equals(storageArea, that.storageArea) &&
                Objects.equals(tareStorageArea, that.tareStorageArea) &&
                deleted==that.deleted;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                docOrderType,
                storageArea,
                tareStorageArea,
                deleted) ;
    }
}
