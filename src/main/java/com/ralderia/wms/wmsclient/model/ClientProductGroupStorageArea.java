/*
 * Client-side product group storage area whose nested storage area and selection address are held
 * as client types, so callers get the client helpers without casting. Both conversion constructors
 * wrap each non-null nested object in a new client instance. Two JSON-ignored getters walk the
 * storage area to its warehouse to give display names.
 */
package com.ralderia.wms.wmsclient.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ralderia.wms.common.model.ProductGroupStorageArea;

public class ClientProductGroupStorageArea extends ProductGroupStorageArea {

    @JsonProperty("storage_area")
    private ClientStorageArea storageArea;

    @JsonProperty("selection_address")
    private ClientStoragePlace selectionAddress;

    public ClientProductGroupStorageArea() {
    }

    /**
     * Each nested value is rebuilt through its own client constructor, so the copy does not share
     * these objects with src; a null stays null.
     */
    public ClientProductGroupStorageArea(ClientProductGroupStorageArea src) {
        super(src);
        if(src.storageArea != null) {
            storageArea = new ClientStorageArea(src.storageArea);
        }
        if(src.selectionAddress != null) {
            selectionAddress = new ClientStoragePlace(src.selectionAddress);
        }
    }

    /**
     * Converts a base object, whose getters may return plain StorageArea and StoragePlace values,
     * into the client subtypes.
     */
    public ClientProductGroupStorageArea(ProductGroupStorageArea src) {
        super(src);
        if(src.getStorageArea() != null) {
            storageArea = new ClientStorageArea(src.getStorageArea());
        }
        if(src.getSelectionAddress() != null) {
            selectionAddress = new ClientStoragePlace(src.getSelectionAddress());
        }
    }

    @Override
    public ClientStorageArea getStorageArea() {
        return storageArea;
    }

    public void setStorageArea(ClientStorageArea storageArea) {
        this.storageArea = storageArea;
    }

    @Override
    public ClientStoragePlace getSelectionAddress() {
        return selectionAddress;
    }

    public void setSelectionAddress(ClientStoragePlace selectionAddress) {
        this.selectionAddress = selectionAddress;
    }

    @JsonIgnore
    public String getAffiliateName(){
        if (storageArea != null && storageArea.getWh() != null && storageArea.getWh().getAffiliate() != null ) {
            return storageArea.getWh().getAffiliate().getName();
        }
        return "";
        }

    @JsonIgnore
    public String getWarehouseName(){
        if (storageArea != null && storageArea.getWh() != null ) {
            return storageArea.getWh().getName();
        }
        return "";
    }

}
