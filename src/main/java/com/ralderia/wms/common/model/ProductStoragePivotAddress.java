/*
 * Binds a product to its pivot storage place in a warehouse, with a change time and a deleted
 * flag. Warehouse, place, product and change time are exchanged as JSON, while the deleted flag
 * stays out of it. Affiliate and storage area are derived on demand from warehouse and place, and
 * are also kept out of JSON. Equality and hashing cover warehouse, place, product and deleted but
 * not the change time.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.Objects;

/**
 * Основной адрес хранения для товара
 */
public class ProductStoragePivotAddress {

    public static final String METADATA_NAME = "productstoragepivotaddress";

    @JsonProperty("warehouse")
    private Warehouse warehouse;

    @JsonProperty("place")
    private StoragePlace  place;                  // Место хранения основного адреса

    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonProperty("change_time")
    private LocalDateTime changeTime;             // Время последнего изменения сущности

    @JsonIgnore
    private boolean       deleted;                // Удалена ли сущность

    @JsonProperty("product")
    private Product       product;                // Тип товара для которого основным адресом хранения установлен данный адрес

    public ProductStoragePivotAddress() {
    }

    /**
     * Shallow copy: the new object shares the same Warehouse, StoragePlace, Product and
     * LocalDateTime references as src. A null src yields an object with all references null and
     * deleted false.
     */
    public ProductStoragePivotAddress(ProductStoragePivotAddress src) {
        if(src == null) {
            return;
        }

        this.product     = src.product;
        this.warehouse   = src.warehouse;
        this.place       = src.place;
        this.deleted     = src.deleted;
        this.changeTime  = src.changeTime;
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

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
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
     * Reaches through the warehouse: null when no warehouse is set, otherwise whatever the
     * warehouse returns.
     */
    @JsonIgnore
    public Affiliate getAffiliate() {
        if(warehouse != null) {
            return warehouse.getAffiliate();
        } else  {
            return null;
        }
    }

    /**
     * Same pattern as getAffiliate, but through the storage place; null when no place is set.
     */
    @JsonIgnore
    public StorageArea getStorageArea() {
        if(place != null) {
            return place.getArea();
        } else  {
            return null;
        }
    }

    /**
     * Two records with different change times still compare equal, so an edited copy matches its
     * original as long as the four compared fields agree.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProductStoragePivotAddress that = (ProductStoragePivotAddress) o;
        return Objects.equals(warehouse, that.warehouse) &&
                Objects.equals(place, that.place) &&
                Objects.equals(product, that.product) &&
                deleted == that.deleted;
    }

    /**
     * Uses the same four fields as equals, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {

        return Objects.hash(warehouse, place, deleted, product);
    }
}
