/*
 * Ties a product group to a storage area and a selection place, together with flags on whether the
 * link may be edited or deleted. The warehouse and affiliate are not stored but are read through
 * the storage area on each call, and are kept out of JSON. Identity rests only on the three linked
 * objects.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.Objects;

public class ProductGroupStorageArea {

    public static final String METADATA_NAME = "productgroupstoragearea";

    @JsonProperty("product_group")
    private ProductGroup productGroup;

    @JsonProperty("storage_area")
    private StorageArea storageArea;

    @JsonProperty("selection_address")
    private StoragePlace selectionAddress;

    /**
     * The two flags and changeTime play no part in equals or hashCode.
     */
    @JsonProperty("safe_to_edit")
    private boolean safeToEdit;

    @JsonProperty("safe_to_delete")
    private boolean safeToDelete;

    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonProperty("change_time")
    private LocalDateTime changeTime;

    public ProductGroupStorageArea() {}

    /**
     * Shares the linked objects with src rather than copying them; changeTime is not copied and
     * stays null. A null src leaves every field at its default.
     */
    public ProductGroupStorageArea(ProductGroupStorageArea src) {
        if (src == null) return;
        productGroup = src.productGroup;
        storageArea = src.storageArea;
        selectionAddress = src.selectionAddress;
        safeToEdit = src.safeToEdit;
        safeToDelete = src.safeToDelete;
    }

    public ProductGroup getProductGroup() {
        return productGroup;
    }

    public void setProductGroup(ProductGroup productGroup) {
        this.productGroup = productGroup;
    }

    public StorageArea getStorageArea() {
        return storageArea;
    }

    public void setStorageArea(StorageArea storageArea) {
        this.storageArea = storageArea;
    }

    public StoragePlace getSelectionAddress() {
        return selectionAddress;
    }

    public void setSelectionAddress(StoragePlace selectionAddress) {
        this.selectionAddress = selectionAddress;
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

    @JsonIgnore
    public Warehouse getWh() {
        if (storageArea != null)
            return storageArea.getWh();
        else
            return null;
    }

    /**
     * Walks from storage area to warehouse to affiliate and returns null at the first missing
     * link; for example, an area with no warehouse gives null.
     */
    @JsonIgnore
    public Affiliate getAffiliate() {
        return (this.storageArea != null && this.storageArea.getWh() != null ? this.storageArea.getWh().getAffiliate() : null);
    }

    public LocalDateTime getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(LocalDateTime changeTime) {
        this.changeTime = changeTime;
    }

    /**
     * A link counts as equal when both sides are null or equals on it holds, so two links with the
     * same group, area and address are equal even if one may be deleted and the other may not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProductGroupStorageArea that = (ProductGroupStorageArea) o;
        return (productGroup == null && that.productGroup == null || (productGroup != null && productGroup.equals(that.productGroup))) &&
                (storageArea == null && that.storageArea == null || (storageArea != null && storageArea.equals(that.storageArea))) &&
                (selectionAddress == null && that.selectionAddress == null || (selectionAddress != null && selectionAddress.equals(that.selectionAddress)));
    }

    /**
     * Hashes the same three fields that equals compares, so equal objects share a hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(productGroup, storageArea, selectionAddress);
    }
}
