/*
 * Export view of a product selection address. It adds three things to the inherited address data:
 * whether the address is the pivot one, how many storage places it has and how many product kinds
 * it holds. Each field maps to a snake_case JSON name.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ProductSelectionAddressExport extends ProductSelectionAddress {
    @JsonProperty("pivot_address")
    private boolean pivotAddress;              // Является ли адрес основным (изначальным)

    @JsonProperty("places_count")
    private int placesCount;                   // Количество мест хранения адреса

    @JsonProperty("products_count")
    private int productsCount;                 // Количество видов товара для адреса

    public ProductSelectionAddressExport() {
    }

    /**
     * Copies the inherited state through the parent constructor first, then the three export
     * fields. When src is null it returns after that call, leaving the flag false and both counts
     * zero.
     */
    public ProductSelectionAddressExport(ProductSelectionAddressExport src) {
        super(src);
        if(src == null) {
            return;
        }

        this.pivotAddress   = src.pivotAddress;
        this.placesCount    = src.placesCount;
        this.productsCount = src.productsCount;
    }

    public boolean isPivotAddress() {
        return pivotAddress;
    }

    public void setPivotAddress(boolean pivotAddress) {
        this.pivotAddress = pivotAddress;
    }

    public int getPlacesCount() {
        return placesCount;
    }

    public void setPlacesCount(int placesCount) {
        this.placesCount = placesCount;
    }

    public int getProductsCount() {
        return productsCount;
    }

    public void setProductsCount(int productsCount) {
        this.productsCount = productsCount;
    }
}
