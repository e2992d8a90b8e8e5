/*
 * Holds one product's planned and collected amounts for a picked position and serializes them with
 * Jackson under snake_case keys. Getters marked JsonIgnore derive values rather than store them.
 * They choose the weight fields or the count fields by the product's unit type, subtract planned
 * from collected, and turn the sign of that difference, via TaskOrderItem's checks, into a
 * highlight colour. Until a product is set, all of them return null or an empty string.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Чуть обработанные данные о нуменклатуре, чтобы легче было искать в списке скомплектованной позиции
 */
public class ProductSummary {
    public transient static final String METADATA_NAME = "productsummary";

    @JsonProperty("product") // назначение
    private Product product;

    @JsonProperty("order_start_quantity") // в заказе
    private Double orderStartQuantity;

    @JsonProperty("start_quantity") // в задании
    private Double startQuantity;

    @JsonProperty("start_weight") // в задании - для весовой
    private Double startWeight;

    @JsonProperty("finish_quantity") // фактически собрано количество
    private Double finishQuantity;

    @JsonProperty("finish_weight") // фактически собрано количество в весовой
    private Double finishWeight;

    @JsonProperty("item_row_num") // для работы с индексами товаров
    private Integer itemRowNum;

    public ProductSummary() {}

    /**
     * Copies field references, so both summaries share the same Product. itemRowNum is not copied
     * and stays null. A null source yields a summary with every field null.
     */
    public ProductSummary(ProductSummary productSummary) {
        if (productSummary == null) return;
        product = productSummary.product;
        orderStartQuantity = productSummary.orderStartQuantity;
        startQuantity = productSummary.startQuantity;
        startWeight = productSummary.startWeight;
        finishQuantity = productSummary.finishQuantity;
        finishWeight = productSummary.finishWeight;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Double getOrderStartQuantity() {
        return orderStartQuantity;
    }

    public void setOrderStartQuantity(Double orderStartQuantity) {
        this.orderStartQuantity = orderStartQuantity;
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

    /**
     * This and the next two getters read through the product and return null while no product is
     * set, so callers need no null check of their own.
     */
    @JsonIgnore
    public String getProductArticleNumber() {
        if (product != null) {
            return product.getArticleNumber();
        }
        return null;
    }

    @JsonIgnore
    public String getProductName() {
        if (product != null) {
            return product.getProductName();
        }
        return null;
    }

    @JsonIgnore
    public Unit getProductUnit() {
        if (product != null) {
            return product.getUnit();
        }
        return null;
    }

    /**
     * Unit type 2 selects finishWeight. A null unit or any other type selects finishQuantity, and
     * a null product gives null.
     */
    @JsonIgnore
    public Double getProductFinishQuantity() {
        if (product != null) {
            // тип единицы 2 - весовая
            if (product.getUnit() != null && product.getUnit().getUnitType() == 2) {
                return finishWeight;
            } else
                return finishQuantity;
        }
        return null;
    }

    /**
     * Uses the same unit rule as the collected amount, so start and finish are always compared in
     * the same measure, either both weights or both counts.
     */
    @JsonIgnore
    public Double getProductStartQuantity() {
        if (product != null) {
            // тип единицы 2 - весовая
            if (product.getUnit() != null && product.getUnit().getUnitType() == 2) {
                return startWeight;
            } else
                return startQuantity;
        }
        return null;
    }

    /**
     * Collected minus planned: with start 10 and finish 12 the result is 2.0, and with finish 8 it
     * is -2.0. If either side is null the result is null rather than an arithmetic error from
     * unboxing.
     */
    @JsonIgnore
    public Double getProductDifference() {
        Double start = this.getProductStartQuantity();
        Double finish = this.getProductFinishQuantity();
        if (start != null && finish != null) {
            return finish - start;
        }
        return null;
    }

    /**
     * An empty string means no highlight, and that includes a zero difference and a missing
     * product or amount.
     */
    @JsonIgnore
    public String getColor() {
        if (this.getProductFinishQuantity() == null)
            return "";

        Double difference = this.getProductDifference();

        if (difference == null) return "";

        Double start = this.getProductStartQuantity();
        Double finish = this.getProductFinishQuantity();

        // With start 5 and finish 7 the difference is 2, and the result is "yellow" unless
        // checkPermissibleAdditional returns true for that product and those amounts. A negative
        // difference goes to checkPermissibleMissing and gives "blue" on false.
        if (difference > 0) {
            if (!TaskOrderItem.checkPermissibleAdditional(this.product, start, finish))
                return "yellow";
        } else if (difference < 0)
            if (!TaskOrderItem.checkPermissibleMissing(this.product, start, finish))
                return "blue";

        return "";
    }

}
