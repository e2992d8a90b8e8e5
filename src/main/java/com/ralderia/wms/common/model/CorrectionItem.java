/*
 * Holds one product line of a correction, with its start and finish amounts, its status and a
 * nested list of Correction entries, and is read and written as JSON through Jackson annotations.
 * The derived getters pick weight or count according to the product's unit. getDifference and
 * getCorrectionDifference turn those values into finish-minus-start deltas, first for the line
 * itself and then summed over its nested entries. equals and hashCode compare every field except
 * rowNum and correctionDocOrderInvoice, treat any two blank batches as equal and compare the
 * nested list without regard to order.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("Duplicates")
public class CorrectionItem {

    public static final String METADATA_INCOME_NAME = "correctionitem_income";
    public static final String VIEW_METADATA_INCOME_NAME = "correctionitem_income_view";

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("order_item")
    private OrderItem orderItem;

    @JsonProperty("task_order_item")
    private TaskOrderItem taskOrderItem;

    @JsonProperty("product")
    private Product product;

    @JsonProperty("batch")
    private String batch;

    @JsonProperty("series")
    private Series series;

    @JsonProperty("quality")
    private Quality quality;

    @JsonProperty("start_quantity")
    private Double startQuantity;

    @JsonProperty("start_weight")
    private Double startWeight;

    @JsonProperty("finish_quantity")
    private Double finishQuantity;

    @JsonProperty("finish_weight")
    private Double finishWeight;

    @JsonProperty("expiration_date")
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    private LocalDate expirationDate;

    @JsonProperty("manufacture_date")
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    private LocalDate manufactureDate;

    @JsonProperty("status")
    private CorrectionStatus status;

    @JsonProperty("employee")
    private Employee employee;

    /**
     * Jackson ignores this flag in both directions, so an item read from JSON starts with deleted
     * false. The flag still takes part in equals and hashCode.
     */
    @JsonIgnore
    private boolean deleted;

    @JsonProperty("correction_docorder_invoice")
    private CorrectionDocOrderInvoice correctionDocOrderInvoice;

    /**
     * The no-arg constructor starts this as an empty list. The setter stores the caller's list
     * itself, so later changes to that list show through here.
     */
    @JsonProperty("corrections")
    private List<Correction> corrections;

    @JsonProperty("row_num")
    private Integer rowNum;

    /**
     * Creating the list here lets getCorrectionDifference iterate over it on a freshly built item
     * without a null check.
     */
    public CorrectionItem() {
        corrections = new ArrayList<>();
    }

    /**
     * Copies every field by reference except corrections, which becomes a new list of Correction
     * copies, so adding or removing entries on the copy leaves the source list untouched. A null
     * source returns early and leaves all fields null, corrections included, unlike the no-arg
     * constructor.
     */
    public CorrectionItem(CorrectionItem src) {
        if (src == null)
            return;
        this.id = src.id;
        this.orderItem = src.orderItem;
        this.taskOrderItem = src.taskOrderItem;
        this.product = src.product;
        this.batch = src.batch;
        this.series = src.series;
        this.quality = src.quality;
        this.startQuantity = src.startQuantity;
        this.startWeight = src.startWeight;
        this.finishQuantity = src.finishQuantity;
        this.finishWeight = src.finishWeight;
        this.expirationDate = src.expirationDate;
        this.manufactureDate = src.manufactureDate;
        this.status = src.status;
        this.employee = src.employee;
        this.deleted = src.deleted;
        this.correctionDocOrderInvoice = src.correctionDocOrderInvoice;
        this.rowNum = src.rowNum;
        if (src.corrections != null) {
            this.corrections = new ArrayList<>();
            for (int i = 0; i < src.corrections.size(); i++) {
                Correction correction = new Correction(src.corrections.get(i));
                this.corrections.add(correction);
            }
        }
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public OrderItem getOrderItem() {
        return orderItem;
    }

    public void setOrderItem(OrderItem orderItem) {
        this.orderItem = orderItem;
    }

    public TaskOrderItem getTaskOrderItem() {
        return taskOrderItem;
    }

    public void setTaskOrderItem(TaskOrderItem taskOrderItem) {
        this.taskOrderItem = taskOrderItem;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public Series getSeries() {
        return series;
    }

    public void setSeries(Series series) {
        this.series = series;
    }

    public Quality getQuality() {
        return quality;
    }

    public void setQuality(Quality quality) {
        this.quality = quality;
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

    public LocalDate getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(LocalDate expirationDate) {
        this.expirationDate = expirationDate;
    }

    public LocalDate getManufactureDate() {
        return manufactureDate;
    }

    public void setManufactureDate(LocalDate manufactureDate) {
        this.manufactureDate = manufactureDate;
    }

    public CorrectionStatus getStatus() {
        return status;
    }

    public void setStatus(CorrectionStatus status) {
        this.status = status;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public CorrectionDocOrderInvoice getCorrectionDocOrderInvoice() {
        return correctionDocOrderInvoice;
    }

    public void setCorrectionDocOrderInvoice(CorrectionDocOrderInvoice correctionDocOrderInvoice) {
        this.correctionDocOrderInvoice = correctionDocOrderInvoice;
    }

    public List<Correction> getCorrections() {
        return corrections;
    }

    public void setCorrections(List<Correction> corrections) {
        this.corrections = corrections;
    }

    public Integer getRowNum() {
        return rowNum;
    }

    public void setRowNum(Integer rowNum) {
        this.rowNum = rowNum;
    }

    /**
     * These product-derived getters are hidden from JSON, and each returns null when no product is
     * set instead of throwing.
     */
    @JsonIgnore
    public String getProductArticleNumber() {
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
    public Unit getProductUnit() {
        if (product != null)
            return product.getUnit();
        return null;
    }

    @JsonIgnore
    public PackingKind getProductPackingKind() {
        if (product != null)
            return product.getPackingKind();
        return null;
    }

    // unit type 2 is counted by weight
    @JsonIgnore
    public Double getProductStartQuantity(){
        // Returns null when there is no product, and falls back to startQuantity when the product
        // has no unit. Example: a unit of type 2 with startWeight 12.5 and startQuantity 3.0 gives
        // 12.5.
        if (product != null){
            if (product.getUnit() != null && product.getUnit().getUnitType() == 2)
                return startWeight;
            else
                return startQuantity;
        }
        return null;
    }

    @JsonIgnore
    public Double getProductFinishQuantity(){
        // Uses the same rule as getProductStartQuantity, so start and finish always come from the
        // same pair: both weights or both counts.
        if (product != null){
            if (product.getUnit() != null && product.getUnit().getUnitType() == 2)
                return finishWeight;
            else
                return finishQuantity;
        }
        return null;
    }

    @JsonIgnore
    public Double getDifference(){
        // Missing values count as zero, so the result is finish minus start. Start 10.0 and finish
        // 7.0 give -3.0, a null start with finish 5.0 gives 5.0, and an item with no product gives
        // 0.0.
        Double value1 = getProductStartQuantity();
        Double value2 = getProductFinishQuantity();
        if (value1 == null)
            value1 = 0.0;
        if (value2 == null)
            value2 = 0.0;
        return value2 - value1;
    }

    @JsonIgnore
    public Double getCorrectionDifference(){
        double difference = 0.0;
        // Sums finish minus start over the nested entries using each Correction's own getters,
        // with nulls taken as zero; entries (4, 6) and (5, 2) give 2 + -3 = -1. The list must be
        // non-null here, which holds after the no-arg constructor but not after copying a null
        // source or calling setCorrections(null).
        for (Correction correction : corrections){
            Double value1 = correction.getProductStartQuantity();
            Double value2 = correction.getProductFinishQuantity();
            if (value1 == null)
                value1 = 0.0;
            if (value2 == null)
                value2 = 0.0;
            difference += (value2 - value1);
        }
        return difference;
    }

    @Override
    public String toString() {
        // Returns null rather than text when no product is set.
        if (product != null)
            return product.toString();
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CorrectionItem item = (CorrectionItem) o;
        // Under the batch test, null, empty and whitespace-only batches all count as equal to each
        // other; any other batches must match exactly. rowNum and correctionDocOrderInvoice are
        // not compared.
        boolean res = Objects.equals(id, item.id)
                && Objects.equals(orderItem, item.orderItem)
                && Objects.equals(taskOrderItem, item.taskOrderItem)
                && Objects.equals(product, item.product)
                && ((StringUtils.isBlank(batch) && StringUtils.isBlank(item.batch)) || Objects.equals(batch, item.batch))
                && Objects.equals(series, item.series)
                && Objects.equals(quality, item.quality)
                && Objects.equals(startQuantity, item.startQuantity)
                && Objects.equals(startWeight, item.startWeight)
                && Objects.equals(finishQuantity, item.finishQuantity)
                && Objects.equals(finishWeight, item.finishWeight)
                && Objects.equals(expirationDate, item.expirationDate)
                && Objects.equals(manufactureDate, item.manufactureDate)
                && Objects.equals(status, item.status)
                && Objects.equals(employee, item.employee)
                && deleted == item.deleted
                ;
        if (res) {
            // A null list and an empty list count as equal in either direction. A size mismatch
            // returns false before the matching loop starts.
            if (corrections != null) {
                if (item.corrections != null) {
                    if (corrections.size() != item.corrections.size())
                        return false;
                } else {
                    if (corrections.size() > 0)
                        return false;
                }
                // Corrections are compared without regard to order. Each element of the other
                // list is matched at most once, and the number of matches must equal the list size.
                int matchesCount = 0;
                // When the other list is null, this list must be empty to get this far, so the
                // zero-length array is never indexed.
                boolean[] matched = new boolean[item.corrections != null ? item.corrections.size() : 0];
                for (int i = 0; i < corrections.size(); i++) {
                    for (int j = 0; j < item.corrections.size(); j++) {
                        if (!matched[j] && corrections.get(i).equals(item.corrections.get(j))) {
                            matched[j] = true;
                            matchesCount++;
                            break;
                        }
                    }
                }
                // Example: [a, a, b] against [a, b, b]. The first a matches. The second a finds no
                // unused a. Then b matches. That is 2 matches out of 3, so the result is false.
                if (matchesCount != corrections.size())
                    return false;
            } else {
                if (item.corrections != null && !item.corrections.isEmpty())
                    return false;
            }
        }
        return res;
    }

    @Override
    public int hashCode() {
        // A blank batch hashes as null, matching the batch rule in equals. rowNum and
        // correctionDocOrderInvoice stay out of the hash, as they stay out of equals.
        return Objects.hash(id, orderItem, taskOrderItem, product, StringUtils.isBlank(batch) ? null : batch, series, quality,
                startQuantity, startWeight, finishQuantity, finishWeight, expirationDate, manufactureDate,
                status, employee, deleted, ListEqualsUtils.unorderedHash(corrections));
    }
}
