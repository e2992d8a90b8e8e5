/*
 * Holds one detail row for a product in a storage area. It carries income and expense amounts, a
 * span from fromChangeTime to toChangeTime, and links to the related order, invoice, correction
 * invoice and assignment. Jackson maps the stored fields and uses the custom LocalDateTime
 * serializer and deserializer for both times. The @JsonIgnore getters turn those links into single
 * display values. They return null when the linked object is absent, except getColor, which
 * returns an empty string.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;

public class StatementOfProductInStorageAreaDetail {
    public static final String METADATA_NAME = "statementofproductinstorageareadetail";

    @JsonProperty("product")
    private Product product;

    @JsonProperty("area")
    private StorageArea area;

    @JsonProperty("quantity_income")
    private Double quantityIncome;

    @JsonProperty("quantity_expense")
    private Double quantityExpense;

    /**
     * Together with toChangeTime, marks the span that getPeriod renders. getPeriod needs both
     * times to be set.
     */
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonProperty("from_change_time")
    private LocalDateTime fromChangeTime;

    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonProperty("to_change_time")
    private LocalDateTime toChangeTime;

    @JsonProperty("order")
    private DocOrder order;

    @JsonProperty("invoice")
    private DocOrderInvoice invoice;

    @JsonProperty("correction_invoice")
    private CorrectionDocOrderInvoice correctionInvoice;

    @JsonProperty("assignment")
    private Assignment assignment;

    public StatementOfProductInStorageAreaDetail() { }

    /**
     * Makes a shallow copy: every linked object and both times are the same references as in src.
     * A null src leaves every field null.
     */
    public StatementOfProductInStorageAreaDetail(StatementOfProductInStorageAreaDetail src) {
        if (src == null) return;
        this.product = src.product;
        this.area = src.area;
        this.quantityIncome = src.quantityIncome;
        this.quantityExpense = src.quantityExpense;
        this.fromChangeTime = src.fromChangeTime;
        this.toChangeTime = src.toChangeTime;
        this.order = src.order;
        this.invoice = src.invoice;
        this.correctionInvoice = src.correctionInvoice;
        this.assignment = src.assignment;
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

    public LocalDateTime getFromChangeTime() {
        return fromChangeTime;
    }

    public void setFromChangeTime(LocalDateTime fromChangeTime) {
        this.fromChangeTime = fromChangeTime;
    }

    public LocalDateTime getToChangeTime() {
        return toChangeTime;
    }

    public void setToChangeTime(LocalDateTime toChangeTime) {
        this.toChangeTime = toChangeTime;
    }

    public DocOrder getOrder() {
        return order;
    }

    public void setOrder(DocOrder order) {
        this.order = order;
    }

    public DocOrderInvoice getInvoice() {
        return invoice;
    }

    public void setInvoice(DocOrderInvoice invoice) {
        this.invoice = invoice;
    }

    public CorrectionDocOrderInvoice getCorrectionInvoice() {
        return correctionInvoice;
    }

    public void setCorrectionInvoice(CorrectionDocOrderInvoice correctionInvoice) {
        this.correctionInvoice = correctionInvoice;
    }

    public Assignment getAssignment() {
        return assignment;
    }

    public void setAssignment(Assignment assignment) {
        this.assignment = assignment;
    }

    /**
     * Each order, invoice and correction getter reads one property from its link and returns null
     * when that link is absent.
     */
    @JsonIgnore
    public String getOrderCode() {
        if (this.order != null) {
            return this.order.getCode();
        }
        return null;
    }

    @JsonIgnore
    public LocalDateTime getOrderCreateDate() {
        if (this.order != null) {
            return this.order.getCreateDate();
        }
        return null;
    }

    @JsonIgnore
    public DocOrderType getOrderType() {
        if (this.order != null) {
            return this.order.getType();
        }
        return null;
    }

    @JsonIgnore
    public String getInvoiceCode() {
        if (this.invoice != null) {
            return this.invoice.getCode();
        }
        return null;
    }

    @JsonIgnore
    public LocalDateTime getCorrectionDate() {
        if (this.correctionInvoice != null) {
            return this.correctionInvoice.getCorrectionDate();
        }
        return null;
    }

    /**
     * Formats both times with DateTimeFormat.dateTimeFormatter and joins them with a hyphen, as
     * "from-to". It falls back to one value when the two formatted texts are identical. The
     * comparison is made on the text, not on the times, so two times that format alike print once.
     * Both times must be non-null, or format throws NullPointerException.
     */
    @JsonIgnore
    public String getPeriod(){
        String timeFrom = this.fromChangeTime.format(DateTimeFormat.dateTimeFormatter);
        String timeTo = this.toChangeTime.format(DateTimeFormat.dateTimeFormatter);
        StringBuilder sb = new StringBuilder(timeFrom);
        if(!timeFrom.equals(timeTo)){
            sb.append("-").append(timeTo);
        }
        return sb.toString();
    }

    /**
     * Turns the assignment's code into text with String.valueOf. With no assignment the result is
     * null, not the text "null".
     */
    @JsonIgnore
    public String getAssignmentCode(){
        if(this.assignment != null){
            return String.valueOf(this.assignment.getCode());
        }
        return null;
    }

    @JsonIgnore
    public AssignmentType getAssignmentType(){
        if(this.assignment != null){
            return this.assignment.getType();
        }
        return null;
    }

    /**
     * Picks a colour from the order type's id: "4" gives "red" and "3" gives "yellow". Any other
     * id, or a missing order or type, gives an empty string instead of null. The type's id must
     * itself be non-null, because equals is called on it.
     */
    @JsonIgnore
    public String getColor() {
        if (this.order != null && this.order.getType() != null) {
            if(this.order.getType().getId().equals("4")){
                return "red";
            }
            if(this.order.getType().getId().equals("3")){
                return "yellow";
            }
            return "";
        }
        return "";
    }
}
