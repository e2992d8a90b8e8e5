/*
 * Carries one row of quantities for a product in a storage area: start and finish amounts plus
 * income and expense. Each amount is a nullable Double bound to a snake_case JSON key. The
 * @JsonIgnore getters build display values by walking from the product, or from the area to its
 * warehouse and affiliate. They return null wherever a link is missing and stay out of the JSON.
 * Nothing here ties the four quantities to each other.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class StatementOfProductInStorageArea {
    public static final String METADATA_NAME = "statementofproductinstoragearea";

    @JsonProperty("product")
    private Product product;

    @JsonProperty("area")
    private StorageArea area;

    @JsonProperty("start_quantity")
    private Double startQuantity;

    @JsonProperty("finish_quantity")
    private Double finishQuantity;

    @JsonProperty("quantity_income")
    private Double quantityIncome;

    @JsonProperty("quantity_expense")
    private Double quantityExpense;

    public StatementOfProductInStorageArea() {
    }

    /**
     * Makes a shallow copy: product and area are shared with src, so changes made through them
     * show in both rows. A null src leaves every field null.
     */
    public StatementOfProductInStorageArea(StatementOfProductInStorageArea src) {
        if (src == null) return;
        this.product = src.product;
        this.area = src.area;
        this.startQuantity = src.startQuantity;
        this.finishQuantity = src.finishQuantity;
        this.quantityIncome = src.quantityIncome;
        this.quantityExpense = src.quantityExpense;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public StorageArea getArea() {
        return area;
    }

    public void setArea(StorageArea area) {
        this.area = area;
    }

    public Double getStartQuantity() {
        return startQuantity;
    }

    public void setStartQuantity(Double startQuantity) {
        this.startQuantity = startQuantity;
    }

    public Double getFinishQuantity() {
        return finishQuantity;
    }

    public void setFinishQuantity(Double finishQuantity) {
        this.finishQuantity = finishQuantity;
    }

    public Double getQuantityIncome() {
        return quantityIncome;
    }

    public void setQuantityIncome(Double quantityIncome) {
        this.quantityIncome = quantityIncome;
    }

    public Double getQuantityExpense() {
        return quantityExpense;
    }

    public void setQuantityExpense(Double quantityExpense) {
        this.quantityExpense = quantityExpense;
    }

    /**
     * Each product-based getter reads one property of the product and returns null when no product
     * is set.
     */
    @JsonIgnore
    public String getProductArticleNumber() {
        if (this.product != null) {
            return this.product.getArticleNumber();
        }
        return null;
    }

    @JsonIgnore
    public String getProductName() {
        if (this.product != null) {
            return this.product.getProductName();
        }
        return null;
    }

    @JsonIgnore
    public Unit getProductUnit() {
        if (this.product != null) {
            return this.product.getUnit();
        }
        return null;
    }

    @JsonIgnore
    public ProductGroup getProductGroup() {
        if (this.product != null) {
            return this.product.getProductGroup();
        }
        return null;
    }

    /**
     * Returns the area's warehouse, or null when no area is set.
     */
    @JsonIgnore
    public Warehouse getWarehouse() {
        if (this.area != null) {
            return this.area.getWh();
        }
        return null;
    }

    /**
     * Checks both the area and its warehouse, since either link may be absent. A row whose area
     * has no warehouse yields null instead of throwing.
     */
    @JsonIgnore
    public Affiliate getAffiliate() {
        if (this.area != null && this.area.getWh() != null) {
            return this.area.getWh().getAffiliate();
        }
        return null;
    }
}
