/*
 * Pairs a warehouse and a product with an imported quantity, a warehouse quantity and a list of
 * ProductRemainder entries, and derives their difference. The product and warehouse details are
 * exposed through null-safe delegating getters marked JsonIgnore, so only the five stored fields
 * reach JSON. getColor builds on getDifference to flag any mismatch that is not negligible.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class ComparisonOfBalances {
    public static final String METADATA_NAME = "comparison_of_balances";
    
    @JsonProperty("warehouse")
    private Warehouse warehouse;
    @JsonProperty("product")
    private Product product;
    @JsonProperty("import_quantity")
    private Double importQuantity;
    @JsonProperty("warehouse_quantity")
    private Double warehouseQuantity;
    @JsonProperty("product_remainders")
    private List<ProductRemainder> productRemainders;

    
    /**
     * Starts with an empty list so callers can add remainders without a null check.
     */
    public ComparisonOfBalances() {
        productRemainders = new ArrayList<>();
    }

    public ComparisonOfBalances(ComparisonOfBalances src) {
        // A null source returns before the list is created, so productRemainders stays null here,
        // unlike with the no-arg constructor.
        if (src == null)
            return;

        warehouse = src.warehouse;
        product = src.product;
        importQuantity = src.importQuantity;
        warehouseQuantity = src.warehouseQuantity;
        // Each remainder goes through ProductRemainder's copy constructor into a new list, while
        // warehouse and product stay shared references; the loop calls size() on the source list,
        // so that list must not be null.
        productRemainders = new ArrayList<>();
        for (int i = 0; i < src.productRemainders.size(); i++) {
            ProductRemainder pr = new ProductRemainder(src.productRemainders.get(i));
            productRemainders.add(pr);
        }
    }
    
    public Warehouse getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(Warehouse warehouse) {
        this.warehouse = warehouse;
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

    public List<ProductRemainder> getProductRemainders() {
        return productRemainders;
    }

    public void setProductRemainders(List<ProductRemainder> productRemainders) {
        this.productRemainders = productRemainders;
    }
    
    @JsonIgnore
    public Affiliate getAffiliate() {
        if (warehouse != null)
            return warehouse.getAffiliate();
        return null;
    }

    @JsonIgnore
    public String getCode() {
        if (product != null)
            return product.getCode();
        return null;
    }
    
    @JsonIgnore
    public String getArticleNumber() {
        if (product != null)
            return product.getArticleNumber();
        return null;
    }
    
    @JsonIgnore
    public String getProductName() {
        if (product != null)
            return product.getProductName();
        return null;
    }
    
    @JsonIgnore
    public Unit getUnit() {
        if (product != null)
            return product.getUnit();
        return null;
    }
    
    @JsonIgnore
    public ProductGroup getProductGroup() {
        if (product != null)
            return product.getProductGroup();
        return null;
    }

    /**
     * Missing quantities count as absent on that side: import 5 and warehouse 3 give 2, import
     * null and warehouse 4 give -4, and warehouse null gives the import quantity as it is.
     */
    @JsonIgnore
    public Double getDifference() {
        Double difference = null;
        if (importQuantity == null && warehouseQuantity != null)
            difference = -warehouseQuantity;
        if (warehouseQuantity == null)
            difference = importQuantity;
        if (importQuantity != null && warehouseQuantity != null)
            difference = importQuantity - warehouseQuantity;
        // Values smaller than DoubleFormat.e in magnitude, and the null that results when both
        // quantities are missing, become 0, so this method never returns null.
        if (difference == null || Math.abs(difference) < DoubleFormat.e)
            difference = 0d;
        return difference;
    }

    /**
     * Returns an empty string within tolerance and "red" otherwise; for example, import 5 and
     * warehouse 3 give a difference of 2, so the result is "red".
     */
    @JsonIgnore
    public String getColor() {
        Double difference = getDifference();
        if (difference == null || Math.abs(difference) < DoubleFormat.e)
            return "";
        return "red";
    }
}
