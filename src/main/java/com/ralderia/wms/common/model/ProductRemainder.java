/*
 * Sets a product's imported quantity against its quantity in the warehouse, for one warehouse and
 * area at a given time. Product and affiliate details are read through the referenced objects by
 * JSON-ignored getters, and each returns null when its link is missing. getDifference turns the
 * two quantities into a signed gap, with tiny values rounded to zero. getColor marks any nonzero
 * gap for display.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;

@SuppressWarnings("unused")
public class ProductRemainder {

    public static final String METADATA_NAME = "product_remainder";

    @JsonProperty("warehouse")
    private Warehouse warehouse;

    @JsonProperty("area")
    private StorageArea area;

    @JsonProperty("product")
    private Product product;

    @JsonProperty("import_quantity")
    private Double importQuantity;

    @JsonProperty("warehouse_quantity")
    private Double warehouseQuantity;

    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonProperty("remainder_dt")
    private LocalDateTime remainderDt;

    public ProductRemainder() {}

    /**
     * Shallow copy; warehouse, area and product are shared with src. A null src leaves every field
     * null.
     */
    public ProductRemainder(ProductRemainder src) {
        if (src == null)
            return;

        this.warehouse =  src.warehouse;
        this.area = src.area;
        this.product = src.product;
        this.importQuantity = src.importQuantity;
        this.warehouseQuantity = src.warehouseQuantity;
        this.remainderDt = src.remainderDt;
    }

    public Warehouse getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(Warehouse warehouse) {
        this.warehouse = warehouse;
    }

    public StorageArea getArea() {
        return area;
    }

    public void setArea(StorageArea area) {
        this.area = area;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Double getImportQuantity() {
        return importQuantity;
    }

    public void setImportQuantity(Double importQuantity) {
        this.importQuantity = importQuantity;
    }

    public Double getWarehouseQuantity() {
        return warehouseQuantity;
    }

    public void setWarehouseQuantity(Double warehouseQuantity) {
        this.warehouseQuantity = warehouseQuantity;
    }

    public LocalDateTime getRemainderDt() {
        return remainderDt;
    }

    public void setRemainderDt(LocalDateTime remainderDt) {
        this.remainderDt = remainderDt;
    }

    /**
     * Derived getters like this one are JsonIgnore, so they add no properties to the serialized
     * form.
     */
    @JsonIgnore
    public Affiliate getAffiliate() {
        return warehouse != null ? warehouse.getAffiliate() : null;
    }

    @JsonIgnore
    public String getCode() {
        return product != null ? product.getCode() : null;
    }

    @JsonIgnore
    public String getArticleNumber() {
        return product != null ? product.getArticleNumber() : null;
    }

    @JsonIgnore
    public String getProductName() {
        return product != null ? product.getProductName() : null;
    }

    @JsonIgnore
    public Unit getUnit() {
        return product != null ? product.getUnit() : null;
    }

    @JsonIgnore
    public ProductGroup getProductGroup() {
        return product != null ? product.getProductGroup() : null;
    }

    /**
     * Treats a missing quantity as zero on that side: import null with warehouse 5 gives -5,
     * warehouse null with import 3 gives 3, and 10 against 7.5 gives 2.5. Both null, or any gap
     * smaller in magnitude than DoubleFormat.e, becomes 0.0, so the result is never null.
     */
    @JsonIgnore
    public Double getDifference(){
        Double difference = null;
        if (importQuantity == null && warehouseQuantity != null)
            difference = -warehouseQuantity;
        // This check also catches the case where both are null, which leaves difference null until
        // the zero rule below.
        if (warehouseQuantity == null)
            difference = importQuantity;
        if (importQuantity != null && warehouseQuantity != null)
            difference =  importQuantity - warehouseQuantity;

        if (difference == null || Math.abs(difference) < DoubleFormat.e)
            difference = 0.0;

        return difference;
    }

    /**
     * Returns "red" for any gap at least DoubleFormat.e in size, such as 10 against 7.5, and an
     * empty string when the quantities match, such as 10 against 10.
     */
    @JsonIgnore
    public String getColor() {
        Double difference = getDifference();
        return difference == null || Math.abs(difference) < DoubleFormat.e ? "" : "red";
    }
}
