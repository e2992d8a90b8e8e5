/*
 * Holds one set of warehouse activity totals for a date: invoice and article counts as ints and
 * quantity and weight totals as doubles, each split into an income and an expense side. Jackson
 * maps every field to a snake_case JSON key. The date passes through the LocalDateSerializer and
 * LocalDateDeserializer pair rather than Jackson's default date handling. The copy constructor
 * duplicates all nine fields, and plain setters fill the object in any order.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;

public class WarehouseOperativeness {

    public static final String METADATA_NAME = "warehouseoperativeness";

    /**
     * The custom serializer and deserializer must agree on the date format, or a serialized object
     * will not read back into the same date.
     */
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    @JsonProperty("operativeness_date")
    private LocalDate operativenessDate;

    /**
     * Invoice and article figures are whole counts and use int, so they start at 0 rather than
     * null when JSON omits them.
     */
    @JsonProperty("invoice_income_count")
    private int invoiceIncomeCount;

    @JsonProperty("invoice_expense_count")
    private int invoiceExpenseCount;

    @JsonProperty("article_income_count")
    private int articleIncomeCount;

    @JsonProperty("article_expense_count")
    private int articleExpenseCount;

    /**
     * Quantity and weight totals are doubles so that fractional amounts fit, unlike the int counts
     * above.
     */
    @JsonProperty("total_quantity_income_count")
    private double totalQuantityIncomeCount;

    @JsonProperty("total_quantity_expense_count")
    private double totalQuantityExpenseCount;

    @JsonProperty("total_weight_income_count")
    private double totalWeightIncomeCount;

    @JsonProperty("total_weight_expense_count")
    private double totalWeightExpenseCount;


    /**
     * Jackson needs this no-argument constructor; all numbers start at 0 and the date starts null.
     */
    public WarehouseOperativeness() {
    }

    /**
     * Copies every field one by one; the date reference can be shared because LocalDate is
     * immutable, and the rest are primitives.
     */
    public WarehouseOperativeness(WarehouseOperativeness src) {
        // A null source leaves the new object in its default state: a null date and all totals at
        // zero.
        if (src == null)
            return;

        this.operativenessDate = src.operativenessDate;
        this.invoiceIncomeCount = src.invoiceIncomeCount;
        this.invoiceExpenseCount = src.invoiceExpenseCount;
        this.articleIncomeCount = src.articleIncomeCount;
        this.articleExpenseCount = src.articleExpenseCount;
        this.totalQuantityIncomeCount = src.totalQuantityIncomeCount;
        this.totalWeightIncomeCount = src.totalWeightIncomeCount;
        this.totalQuantityExpenseCount = src.totalQuantityExpenseCount;
        this.totalWeightExpenseCount = src.totalWeightExpenseCount;
    }

    public LocalDate getOperativenessDate() {
        return operativenessDate;
    }

    public void setOperativenessDate(LocalDate operativenessDate) {
        this.operativenessDate = operativenessDate;
    }

    public int getInvoiceIncomeCount() {
        return invoiceIncomeCount;
    }

    public void setInvoiceIncomeCount(int invoiceIncomeCount) {
        this.invoiceIncomeCount = invoiceIncomeCount;
    }

    public int getInvoiceExpenseCount() {
        return invoiceExpenseCount;
    }

    public void setInvoiceExpenseCount(int invoiceExpenseCount) {
        this.invoiceExpenseCount = invoiceExpenseCount;
    }

    public int getArticleIncomeCount() {
        return articleIncomeCount;
    }

    public void setArticleIncomeCount(int articleIncomeCount) {
        this.articleIncomeCount = articleIncomeCount;
    }

    public int getArticleExpenseCount() {
        return articleExpenseCount;
    }

    public void setArticleExpenseCount(int articleExpenseCount) {
        this.articleExpenseCount = articleExpenseCount;
    }

    public double getTotalQuantityIncomeCount() {
        return totalQuantityIncomeCount;
    }

    public void setTotalQuantityIncomeCount(double totalQuantityIncomeCount) {
        this.totalQuantityIncomeCount = totalQuantityIncomeCount;
    }

    public double getTotalWeightIncomeCount() {
        return totalWeightIncomeCount;
    }

    public void setTotalWeightIncomeCount(double totalWeightIncomeCount) {
        this.totalWeightIncomeCount = totalWeightIncomeCount;
    }

    public double getTotalQuantityExpenseCount() {
        return totalQuantityExpenseCount;
    }

    public void setTotalQuantityExpenseCount(double totalQuantityExpenseCount) {
        this.totalQuantityExpenseCount = totalQuantityExpenseCount;
    }

    public double getTotalWeightExpenseCount() {
        return totalWeightExpenseCount;
    }

    public void setTotalWeightExpenseCount(double totalWeightExpenseCount) {
        this.totalWeightExpenseCount = totalWeightExpenseCount;
    }
}
