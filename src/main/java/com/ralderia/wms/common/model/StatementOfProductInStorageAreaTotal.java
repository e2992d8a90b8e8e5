/*
 * Holds the four total quantities (start, finish, income and expense) as nullable Doubles under
 * snake_case JSON keys. Unlike the row class, it has no product or area links and no
 * METADATA_NAME.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class StatementOfProductInStorageAreaTotal {

    @JsonProperty("start_quantity")
    private Double startQuantity;

    @JsonProperty("finish_quantity")
    private Double finishQuantity;

    @JsonProperty("quantity_income")
    private Double quantityIncome;

    @JsonProperty("quantity_expense")
    private Double quantityExpense;

    public StatementOfProductInStorageAreaTotal() {
    }

    /**
     * Copies the four Double references. A null src leaves all four null, which callers must tell
     * apart from zero.
     */
    public StatementOfProductInStorageAreaTotal(StatementOfProductInStorageAreaTotal src) {
        if (src == null) return;
        this.startQuantity = src.startQuantity;
        this.finishQuantity = src.finishQuantity;
        this.quantityIncome = src.quantityIncome;
        this.quantityExpense = src.quantityExpense;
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
}
