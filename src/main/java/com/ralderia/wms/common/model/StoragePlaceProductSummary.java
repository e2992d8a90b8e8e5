/*
 * Holds one product's start and finish amounts at a storage place, each kept both as a count and
 * as a weight. Jackson annotations bind every stored field to a snake_case JSON name. The
 * JsonIgnore getters stay out of serialized output and add values derived from the place and
 * product: they pick the weight or the count by the product's unit type and compute the change
 * from start to finish.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class StoragePlaceProductSummary {

    public static final String METADATA_NAME = "storageplaceproductsummary";

    @JsonProperty("place")
    private StoragePlace place;

    @JsonProperty("product")
    private Product product;

    @JsonProperty("start_quantity")
    private Double startQuantity;

    @JsonProperty("start_weight")
    private Double startWeight;

    @JsonProperty("finish_quantity")
    private Double finishQuantity;

    @JsonProperty("finish_weight")
    private Double finishWeight;

    @JsonProperty("item_row_num")
    private Integer itemRowNum;

    public StoragePlaceProductSummary() {
    }

    /**
     * Field-by-field copy in which place and product are shared references, not duplicated. A null
     * source leaves every field null, the same state as the no-argument constructor.
     */
    public StoragePlaceProductSummary(StoragePlaceProductSummary src) {
        if (src == null) {
            return;
        }
        this.place = src.place;
        this.product = src.product;
        this.startQuantity = src.startQuantity;
        this.startWeight = src.startWeight;
        this.finishQuantity = src.finishQuantity;
        this.finishWeight = src.finishWeight;
        this.itemRowNum = src.itemRowNum;
    }

    public StoragePlace getPlace() {
        return place;
    }

    public void setPlace(StoragePlace place) {
        this.place = place;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Double getStartQuantity() {
        return startQuantity;
    }

    public void setStartQuantity(Double startQuantity) {
        this.startQuantity = startQuantity;
    }

    public Double getStartWeight() {
        return startWeight;
    }

    public void setStartWeight(Double startWeight) {
        this.startWeight = startWeight;
    }

    public Double getFinishQuantity() {
        return finishQuantity;
    }

    public void setFinishQuantity(Double finishQuantity) {
        this.finishQuantity = finishQuantity;
    }

    public Double getFinishWeight() {
        return finishWeight;
    }

    public void setFinishWeight(Double finishWeight) {
        this.finishWeight = finishWeight;
    }

    public Integer getItemRowNum() {
        return itemRowNum;
    }

    public void setItemRowNum(Integer itemRowNum) {
        this.itemRowNum = itemRowNum;
    }

    @JsonIgnore
    public StorageArea getArea() {
        // Null when there is no place or the place has no area.
        if (this.place != null && this.place.getArea() != null) {
            return this.place.getArea();
        }
        return null;
    }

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

    // Weighed products (unit type 2) report weight instead of quantity
    @JsonIgnore
    public Double getProductFinishQuantity() {
        // Null whenever there is no product, even if the finish fields are set, and a product with
        // no unit falls through to the count. Example: unit type 2 with finish weight 8.0 and
        // finish quantity 3.0 returns 8.0.
        if (this.product != null) {
            if (this.product.getUnit() != null && this.product.getUnit().getUnitType() == 2) {
                return this.finishWeight;
            } else {
                return this.finishQuantity;
            }
        }
        return null;

    }

    @JsonIgnore
    public Double getProductStartQuantity() {
        // Same unit-type choice as getProductFinishQuantity, applied to the start fields.
        if (this.product != null) {
            if (this.product.getUnit() != null && this.product.getUnit().getUnitType() == 2) {
                return this.startWeight;
            } else {
                return this.startQuantity;
            }
        }
        return null;

    }

    @JsonIgnore
    public Double getProductDifference() {
        // Both sides come from the unit-aware getters, so the result is a weight change for unit
        // type 2 and a count change otherwise. Example: start weight 12.5 and finish weight 10.0
        // give -2.5.
        Double startQuantity = this.getProductStartQuantity();
        Double finishQuantity = this.getProductFinishQuantity();
        // If either side is null, including when there is no product, the result is null rather
        // than a partial value.
        if (startQuantity != null && finishQuantity != null){
            return finishQuantity - startQuantity;
        }
        return null;
    }
}
