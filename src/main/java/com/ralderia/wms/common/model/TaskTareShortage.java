/*
 * Extends a tare task with its order document and a list of product-shortage reasons. Four reason
 * values (PRODUCT_BLOCKED, LESS_REMAINDER, NO_REMAINDER, REMAINDER_BLOCKED) split that list. The
 * first such reason is reported separately for reasons before control and after control, and all
 * other reasons form the gathering list. Quantity getters read from the inherited orderTare.
 * Equality adds order-independent matching of the reason lists to the inherited comparison.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class TaskTareShortage extends TaskTare {
    public static final String METADATA_SHORTAGE_NAME = "task_tare_shortage";

    @JsonProperty("doc_order")
    private DocOrder docOrder;

    @JsonProperty("reasons_product_shortage")
    private List<OrderTareReasonProductShortage> reasonsProductShortage;

    public TaskTareShortage() {
        this.reasonsProductShortage = new ArrayList<>();
    }

    /**
     * Copy constructor: the DocOrder reference is shared with the source, while each reason is
     * rebuilt through its own copy constructor. A null source list leaves this list null.
     */
    public TaskTareShortage(TaskTareShortage src) {
        super(src);
        if (src == null) return;

        this.docOrder = src.docOrder;
        if (src.reasonsProductShortage != null) {
            this.reasonsProductShortage = new ArrayList<>();
            for (int i = 0; i < src.reasonsProductShortage.size(); i++) {
                OrderTareReasonProductShortage reason = new OrderTareReasonProductShortage(src.reasonsProductShortage.get(i));
                reasonsProductShortage.add(reason);
            }
        }
    }

    public DocOrder getDocOrder() {
        return docOrder;
    }

    public void setDocOrder(DocOrder docOrder) {
        this.docOrder = docOrder;
    }

    public List<OrderTareReasonProductShortage> getReasonsProductShortage() {
        return reasonsProductShortage;
    }

    public void setReasonsProductShortage(List<OrderTareReasonProductShortage> reasonsProductShortage) {
        this.reasonsProductShortage = reasonsProductShortage;
    }

    /**
     * Derived from docOrder and null when no order is set; kept out of JSON like the other derived
     * getters.
     */
    @JsonIgnore
    public String getDocOrderCode() {
        if (docOrder != null) return docOrder.getCode();
        return null;
    }

    @JsonIgnore
    public LocalDateTime getDocOrderFinishDate() {
        if (docOrder != null) return docOrder.getFinishDate();
        return null;
    }

    /**
     * Delegates to the inherited orderTare's expense free quantity, or returns null when orderTare
     * is unset; the blocked and area-in getters below follow the same pattern.
     */
    @JsonIgnore
    public Integer getFreeQuantity() {
        if (orderTare != null) return orderTare.getExpenseFreeQuantity();
        return null;
    }

    @JsonIgnore
    public Integer getBlockedQuantity() {
        if (orderTare != null) return orderTare.getExpenseBlockedQuantity();
        return null;
    }

    @JsonIgnore
    public Integer getAreaInEntityItemQuantity() {
        if (orderTare != null) return orderTare.getExpenseAreaInQuantity();
        return null;
    }

    /**
     * Returns the first reason in list order that is not flagged afterControl and whose value is
     * one of the four remainder/blocking values, or null if there is none. Needs a non-null list
     * with non-null reason values, since both are dereferenced.
     */
    @JsonIgnore
    public ReasonProductShortage getReasonForActivation() {
        for (OrderTareReasonProductShortage reason : reasonsProductShortage) {
            if (reason.afterControl) continue;
            ReasonProductShortage rps = reason.getReasonProductShortage();
            if (rps.equals(ReasonProductShortage.PRODUCT_BLOCKED) ||
                rps.equals(ReasonProductShortage.LESS_REMAINDER) ||
                rps.equals(ReasonProductShortage.NO_REMAINDER) ||
                rps.equals(ReasonProductShortage.REMAINDER_BLOCKED))
                return rps;
        }
        return null;
    }

    /**
     * Same search restricted to reasons flagged afterControl. For example, [LESS_REMAINDER before
     * control, NO_REMAINDER after control] gives NO_REMAINDER here and LESS_REMAINDER from
     * getReasonForActivation.
     */
    @JsonIgnore
    public ReasonProductShortage getReasonAfterControl() {
        for (OrderTareReasonProductShortage reason : reasonsProductShortage) {
            if (!reason.afterControl) continue;
            ReasonProductShortage rps = reason.getReasonProductShortage();
            if (rps.equals(ReasonProductShortage.PRODUCT_BLOCKED) ||
                    rps.equals(ReasonProductShortage.LESS_REMAINDER) ||
                    rps.equals(ReasonProductShortage.NO_REMAINDER) ||
                    rps.equals(ReasonProductShortage.REMAINDER_BLOCKED))
                return rps;
        }
        return null;
    }

    /**
     * Complement of the two getters above: collects, in order, every reason whose value is outside
     * the four remainder/blocking values, whatever its afterControl flag. Returns a new list,
     * which is empty when nothing qualifies.
     */
    @JsonIgnore
    public List<OrderTareReasonProductShortage> getReasonsForGathering() {
        List<OrderTareReasonProductShortage> list = new ArrayList<>();
        for (OrderTareReasonProductShortage reason : reasonsProductShortage) {
            ReasonProductShortage rps = reason.getReasonProductShortage();
            if (rps.equals(ReasonProductShortage.PRODUCT_BLOCKED) ||
                    rps.equals(ReasonProductShortage.LESS_REMAINDER) ||
                    rps.equals(ReasonProductShortage.NO_REMAINDER) ||
                    rps.equals(ReasonProductShortage.REMAINDER_BLOCKED)) continue;
            else
                list.add(reason);

        }
        return list;
    }

    /**
     * Shortage tasks always report an empty color, overriding the inherited one.
     */
    @JsonIgnore
    @Override
    public String getColor() {
        return "";
    }

    /**
     * Reports the inherited difference as a magnitude, e.g. -4 becomes 4; null passes through.
     */
    @Override
    @JsonIgnore
    public Integer getDifference() {
        Integer difference = super.getDifference();
        return difference == null ? null : Math.abs(difference);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        boolean res = super.equals(o);
        if (!res) return false;
        TaskTareShortage that = (TaskTareShortage) o;

        // Reason lists match without regard to order: every equal pair across the lists is counted
        // and must total this list's size. docOrder is not compared here.
        if (this.reasonsProductShortage != null) {
            if (that.reasonsProductShortage != null) {
                if (this.reasonsProductShortage.size() != that.reasonsProductShortage.size()) {
                    return false;
                }
            } else if (this.reasonsProductShortage.size() > 0) {
                return false;
            }

            int matchesCount = 0;
            for (int i = 0; i < this.reasonsProductShortage.size(); i++)
                for (int j = 0; j < that.reasonsProductShortage.size(); j++)
                    if (this.reasonsProductShortage.get(i).equals(that.reasonsProductShortage.get(j))) matchesCount++;
            if (matchesCount != this.reasonsProductShortage.size()) return false;
        }  else if (that.reasonsProductShortage != null) {
            return false;
        }

        return true;
    }
}
