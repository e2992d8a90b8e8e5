/*
 * Holds one selection address: a storage place in a warehouse tied to a product, with min and max
 * thresholds, a dynamic-max flag and the stored product, pick-list out and pick-list in
 * quantities. Jackson maps the fields to snake_case JSON names. The JsonIgnore getters derive
 * affiliate, storage area, block flags, current quantities and the place address from the
 * warehouse and place objects on each call rather than storing them. The copy constructor, equals
 * and hashCode all cover the same field set, except changeTime, which is copied but left out of
 * equality.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

public class ProductSelectionAddress {
    public static final String METADATA_NAME = "productselectionaddress";
    public static final String METADATA_VIEW_NAME = "productselectionaddress_view";

    /**
     * Default threshold values and dynamic-max flag; the fields below are not initialized from
     * these constants in this class, so a fresh instance has null thresholds and a null flag.
     */
    public static final double PRODUCT_SELECTION_ADDRESS_MIN_DEFAULT = 1;
    public static final double PRODUCT_SELECTION_ADDRESS_MAX_DEFAULT = 999999;
    public static final boolean PRODUCT_SELECTION_ADDRESS_DYNAMIC_CALC_MAX_DEFAULT = true;

    @JsonProperty("id")
    protected UUID id;

    @JsonProperty("warehouse")
    protected Warehouse warehouse;

    @JsonProperty("place")
    protected StoragePlace place;

    @JsonProperty("min_threshold")
    protected Double minThreshold;

    @JsonProperty("max_threshold")
    protected Double maxThreshold;

    @JsonProperty("selection_address_class")
    protected ProductSelectionAddressClass selectionAddressClass;

    @JsonProperty("dynamic_calc_max_threshold")
    protected Boolean dynamicCalcMaxThreshold;

    /**
     * Kept out of JSON by JsonIgnore, yet still copied by the copy constructor and compared in
     * equals and hashCode.
     */
    @JsonIgnore
    protected boolean deleted;

    /**
     * Both safe flags start as true on construction, and Jackson leaves that value in place when
     * the JSON omits them.
     */
    @JsonProperty("safe_to_edit")
    protected boolean safeToEdit = true;

    @JsonProperty("safe_to_delete")
    protected boolean safeToDelete = true;

    @JsonProperty("product")
    protected Product product;

    /**
     * Written and read with the custom LocalDateTime serializer and deserializer classes instead
     * of Jackson's default date handling.
     */
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonProperty("change_time")
    protected LocalDateTime changeTime;

    /**
     * These quantities are plain stored values; nothing in this class recalculates them from the
     * place, unlike getCurrentQuantity below.
     */
    @JsonProperty("product_quantity")
    protected Double productQuantity;

    @JsonProperty("pick_list_item_out_quantity")
    protected Double pickListItemOutQuantity;

    @JsonProperty("pick_list_item_in_quantity")
    protected Double pickListItemInQuantity;

    public ProductSelectionAddress() {
    }

    /**
     * A null source leaves the default state: null references, deleted false and both safe flags
     * true. Fields are assigned by reference, so the warehouse, place, product, address class and
     * other objects are shared with the source, not duplicated.
     */
    public ProductSelectionAddress(ProductSelectionAddress src) {
        if (src == null) {
            return;
        }
        id = src.id;
        warehouse = src.warehouse;
        place = src.place;
        product = src.product;
        minThreshold = src.minThreshold;
        maxThreshold = src.maxThreshold;
        selectionAddressClass = src.selectionAddressClass;
        dynamicCalcMaxThreshold = src.dynamicCalcMaxThreshold;

        productQuantity = src.productQuantity;
        pickListItemOutQuantity = src.pickListItemOutQuantity;
        pickListItemInQuantity = src.pickListItemInQuantity;

        deleted = src.deleted;
        safeToEdit = src.safeToEdit;
        safeToDelete = src.safeToDelete;

        changeTime = src.changeTime;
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

    public StoragePlace getPlace() {
        return place;
    }

    public void setPlace(StoragePlace place) {
        this.place = place;
    }

    public Double getMinThreshold() {
        return minThreshold;
    }

    public void setMinThreshold(Double minThreshold) {
        this.minThreshold = minThreshold;
    }

    public Double getMaxThreshold() {
        return maxThreshold;
    }

    public void setMaxThreshold(Double maxThreshold) {
        this.maxThreshold = maxThreshold;
    }

    public ProductSelectionAddressClass getSelectionAddressClass() {
        return selectionAddressClass;
    }

    public void setSelectionAddressClass(ProductSelectionAddressClass selectionAddressClass) {
        this.selectionAddressClass = selectionAddressClass;
    }

    public Boolean getDynamicCalcMaxThreshold() {
        return dynamicCalcMaxThreshold;
    }

    public void setDynamicCalcMaxThreshold(Boolean dynamicCalcMaxThreshold) {
        this.dynamicCalcMaxThreshold = dynamicCalcMaxThreshold;
    }

    public Double getProductQuantity() {
        return productQuantity;
    }

    public void setProductQuantity(Double productQuantity) {
        this.productQuantity = productQuantity;
    }

    public Double getPickListItemOutQuantity() {
        return pickListItemOutQuantity;
    }

    public void setPickListItemOutQuantity(Double pickListItemOutQuantity) {
        this.pickListItemOutQuantity = pickListItemOutQuantity;
    }

    public Double getPickListItemInQuantity() {
        return pickListItemInQuantity;
    }

    public void setPickListItemInQuantity(Double pickListItemInQuantity) {
        this.pickListItemInQuantity = pickListItemInQuantity;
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

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public LocalDateTime getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(LocalDateTime changeTime) {
        this.changeTime = changeTime;
    }

    /**
     * Reads through the warehouse on each call; null when no warehouse is set.
     */
    @JsonIgnore
    public Affiliate getAffiliate() {
        if (this.warehouse != null) {
            return this.warehouse.getAffiliate();
        }
        return null;
    }

    @JsonIgnore
    public StorageArea getStorageArea() {
        if (this.place != null) {
            return this.place.getArea();
        }
        return null;
    }

    /**
     * Block flags come straight from the place; a null result means no place is attached, not that
     * the place is unblocked.
     */
    @JsonIgnore
    public Boolean isBlockedIn() {
        if (this.place != null) {
            return this.place.isBlockedIn();
        }
        return null;
    }

    @JsonIgnore
    public Boolean isBlockedOut() {
        if (this.place != null) {
            return this.place.isBlockedOut();
        }
        return null;
    }

    @JsonIgnore
    public Boolean isBlockedInventory() {
        if (this.place != null) {
            return this.place.isBlockedInventory();
        }
        return null;
    }

    /**
     * Prefers the place's count and falls back to its weight when the count is null or zero; for
     * example, a count of 0 with a weight of 12.5 returns 12.5, while a count of 4 returns 4
     * regardless of weight.
     */
    @JsonIgnore
    public Double getCurrentQuantity() {
        if (this.place == null) {
            return null;
        }
        // Comparing the boxed value with 0 unboxes it, which is why the null check must come
        // first.
        if (this.place.getCurrentQuantity() != null && this.place.getCurrentQuantity() != 0) {
            return this.place.getCurrentQuantity();
        }
        return this.place.getCurrentWeight();
    }

    /**
     * Same count-then-weight fallback as getCurrentQuantity, applied to the place's pick quantity
     * and pick weight.
     */
    @JsonIgnore
    public Double getCurrentPickQuantity() {
        if (this.place == null) {
            return null;
        }
        if (this.place.getCurrentPickQuantity() != null && this.place.getCurrentPickQuantity() != 0) {
            return this.place.getCurrentPickQuantity();
        }
        return this.place.getCurrentPickWeight();
    }

    @JsonIgnore
    public String getPlaceAddress() {
        if (this.place != null) {
            return this.place.getPlaceAddress();
        }
        return null;
    }

    /**
     * Shows only the place address, so this returns null when no place is set, and two different
     * addresses on the same place print alike.
     */
    @Override
    public String toString() {
        return getPlaceAddress();
    }

    /**
     * Uses getClass rather than instanceof, so a subclass instance never equals a base instance,
     * even with identical fields. Thresholds and quantities compare as Double objects, so null
     * only matches null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProductSelectionAddress that = (ProductSelectionAddress) o;
        return
                Objects.equals(id, that.id) &&
                        Objects.equals(warehouse, that.warehouse) &&
                        Objects.equals(place, that.place) &&
                        Objects.equals(product, that.product) &&
                        Objects.equals(minThreshold, that.minThreshold) &&
                        Objects.equals(maxThreshold, that.maxThreshold) &&
                        Objects.equals(selectionAddressClass, that.selectionAddressClass) &&
                        Objects.equals(dynamicCalcMaxThreshold, that.dynamicCalcMaxThreshold) &&
                        Objects.equals(productQuantity, that.productQuantity) &&
                        Objects.equals(pickListItemOutQuantity, that.pickListItemOutQuantity) &&
                        Objects.equals(pickListItemInQuantity, that.pickListItemInQuantity) &&
                        deleted == that.deleted &&
                        safeToEdit == that.safeToEdit &&
                        safeToDelete == that.safeToDelete;
    }

    /**
     * Hashes the same fields that equals compares, keeping equal objects on equal hashes; changing
     * any of them while the object is a key in a hash set or map makes it unfindable.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, warehouse, place,
                minThreshold, maxThreshold, selectionAddressClass,
                dynamicCalcMaxThreshold, productQuantity,
                pickListItemOutQuantity, pickListItemInQuantity,
                deleted, safeToEdit, safeToDelete, product);
    }

}
