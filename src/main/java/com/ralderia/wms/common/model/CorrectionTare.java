/*
 * Holds one tare line of a correction: a tare type with whole-number start and finish counts, a
 * status and a nested list of TareCorrection entries, read and written as JSON through Jackson
 * annotations. getDifference and getCorrectionDifference give finish minus start, for the line and
 * summed over the nested entries, with missing counts taken as zero. equals and hashCode leave out
 * rowNum and correctionDocOrderInvoice and compare the nested list without regard to order.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class CorrectionTare {

    public static final String METADATA_NAME = "correctiontare";
    public static final String VIEW_METADATA_NAME = "correctiontare_view";

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("order_tare")
    private OrderTare orderTare;

    @JsonProperty("task_tare")
    private TaskTare taskTare;

    @JsonProperty("tare_type")
    private TareType tareType;

    @JsonProperty("quality")
    private Quality quality;

    @JsonProperty("start_quantity")
    private Integer startQuantity;

    @JsonProperty("finish_quantity")
    private Integer finishQuantity;

    @JsonProperty("status")
    private CorrectionStatus status;

    @JsonProperty("employee")
    private Employee employee;

    /**
     * Jackson ignores this flag both ways, so it is false after reading JSON, but it still counts
     * in equals and hashCode.
     */
    @JsonIgnore
    private boolean deleted;

    @JsonProperty("correction_docorder_invoice")
    private CorrectionDocOrderInvoice correctionDocOrderInvoice;

    /**
     * The no-arg constructor sets this to an empty list, and the setter keeps the caller's list
     * itself.
     */
    @JsonProperty("corrections")
    private List<TareCorrection> corrections;

    @JsonProperty("row_num")
    private Integer rowNum;

    public CorrectionTare() {
        corrections = new ArrayList<>();
    }

    /**
     * Copies fields by reference except corrections, which is rebuilt as a new list of
     * TareCorrection copies. A null source leaves every field null, corrections included.
     */
    public CorrectionTare(CorrectionTare src) {
        if (src == null)
            return;
        this.id = src.id;
        this.orderTare = src.orderTare;
        this.taskTare = src.taskTare;
        this.tareType = src.tareType;
        this.quality = src.quality;
        this.startQuantity = src.startQuantity;
        this.finishQuantity = src.finishQuantity;
        this.status = src.status;
        this.employee = src.employee;
        this.deleted = src.deleted;
        this.correctionDocOrderInvoice = src.correctionDocOrderInvoice;
        this.rowNum = src.rowNum;
        if (src.corrections != null) {
            this.corrections = new ArrayList<>();
            for (int i = 0; i < src.corrections.size(); i++) {
                TareCorrection correction = new TareCorrection(src.corrections.get(i));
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

    public OrderTare getOrderTare() {
        return orderTare;
    }

    public void setOrderTare(OrderTare orderTare) {
        this.orderTare = orderTare;
    }

    public TaskTare getTaskTare() {
        return taskTare;
    }

    public void setTaskTare(TaskTare taskTare) {
        this.taskTare = taskTare;
    }

    public TareType getTareType() {
        return tareType;
    }

    public void setTareType(TareType tareType) {
        this.tareType = tareType;
    }

    public Quality getQuality() {
        return quality;
    }

    public void setQuality(Quality quality) {
        this.quality = quality;
    }

    public Integer getStartQuantity() {
        return startQuantity;
    }

    public void setStartQuantity(Integer startQuantity) {
        this.startQuantity = startQuantity;
    }

    public Integer getFinishQuantity() {
        return finishQuantity;
    }

    public void setFinishQuantity(Integer finishQuantity) {
        this.finishQuantity = finishQuantity;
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

    public List<TareCorrection> getCorrections() {
        return corrections;
    }

    public void setCorrections(List<TareCorrection> corrections) {
        this.corrections = corrections;
    }

    public Integer getRowNum() {
        return rowNum;
    }

    public void setRowNum(Integer rowNum) {
        this.rowNum = rowNum;
    }

    @JsonIgnore
    public Integer getDifference(){
        // Uses integer arithmetic with nulls taken as zero: start 4 and finish 6 give 2, and start
        // 3 with no finish gives -3.
        Integer value1 = getStartQuantity();
        Integer value2 = getFinishQuantity();
        if (value1 == null)
            value1 = 0;
        if (value2 == null)
            value2 = 0;
        return value2 - value1;
    }

    @JsonIgnore
    public Integer getCorrectionDifference(){
        int difference = 0;
        // Needs a non-null list. Each entry adds its own finish minus start, so entries (2, 5) and
        // (6, 1) give 3 + -5 = -2.
        for (TareCorrection correction : corrections){
            Integer value1 = correction.getStartQuantity();
            Integer value2 = correction.getFinishQuantity();
            if (value1 == null)
                value1 = 0;
            if (value2 == null)
                value2 = 0;
            difference += (value2 - value1);
        }
        return difference;
    }

    @Override
    public String toString() {
        // Returns null rather than text when no tare type is set.
        if (tareType != null)
            return tareType.toString();
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CorrectionTare tare = (CorrectionTare) o;
        // Unlike the product line, this class has no blank-value rule: each listed field must
        // match by Objects.equals. rowNum and correctionDocOrderInvoice are not compared.
        boolean res = Objects.equals(id, tare.id)
                && Objects.equals(orderTare, tare.orderTare)
                && Objects.equals(taskTare, tare.taskTare)
                && Objects.equals(tareType, tare.tareType)
                && Objects.equals(quality, tare.quality)
                && Objects.equals(startQuantity, tare.startQuantity)
                && Objects.equals(finishQuantity, tare.finishQuantity)
                && Objects.equals(status, tare.status)
                && Objects.equals(employee, tare.employee)
                && deleted == tare.deleted
                ;
        if (res) {
            // A null list and an empty list count as equal. Otherwise the sizes must match before
            // matching begins.
            if (corrections != null) {
                if (tare.corrections != null) {
                    if (corrections.size() != tare.corrections.size())
                        return false;
                } else {
                    if (corrections.size() > 0)
                        return false;
                }
                // Corrections are compared without regard to order. Each element there is matched
                // at most once, and the number of matches must equal the list size.
                int matchesCount = 0;
                // The array is sized from this list but indexed over the other one. The size
                // checks above make both lengths equal whenever the inner loop runs. When the
                // other list is null this list is empty, so the loop body never runs.
                boolean[] used = new boolean[corrections.size()];
                for (int i = 0; i < corrections.size(); i++) {
                    for (int j = 0; j < tare.corrections.size(); j++) {
                        if (!used[j] && corrections.get(i).equals(tare.corrections.get(j))) {
                            used[j] = true;
                            matchesCount++;
                            break;
                        }
                    }
                }
                if (matchesCount != corrections.size())
                    return false;
            } else {
                if (tare.corrections != null && !tare.corrections.isEmpty())
                    return false;
            }
        }
        return res;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, with the nested list passed through
        // ListEqualsUtils.unorderedHash.
        return Objects.hash(id, orderTare, taskTare, tareType, quality, startQuantity, finishQuantity,
                status, employee, deleted, ListEqualsUtils.unorderedHash(corrections));
    }
}
