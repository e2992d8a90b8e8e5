/*
 * Models a shortage-side task order item that adds a linked order document, two single shortage
 * reasons and a list of order item shortage reasons to the inherited TaskOrderItem state. The
 * @JsonIgnore getters that read through the document or the inherited orderItem return null when
 * that object is absent. getReasonsForGathering filters the reason list, and getDifference and
 * getColor override the inherited values. equals adds an order-insensitive comparison of the
 * reason list to the superclass check.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class TaskOrderItemShortage extends TaskOrderItem {
    public static final String METADATA_SHORTAGE_NAME = "task_order_item_shortage";

    @JsonProperty("doc_order")
    private DocOrder docOrder;
    @JsonProperty("reason_for_activation")
    private ReasonProductShortage reasonForActivation;
    @JsonProperty("reason_after_control")
    private ReasonProductShortage reasonAfterControl;
    @JsonProperty("reasons_product_shortage")
    private List<OrderItemReasonProductShortage> reasonsProductShortage;

    public TaskOrderItemShortage() {
        this.reasonsProductShortage = new ArrayList<>();
    }

    /**
     * Runs the superclass copy first; a null source returns with the reason list left null, since
     * the no-argument constructor is not run. The document and both single reasons are shared with
     * the source, while a non-null reason list is rebuilt with a new element made from each source
     * element.
     */
    public TaskOrderItemShortage(TaskOrderItemShortage src) {
        super(src);

        if (src == null) {
            return;
        }

        this.docOrder = src.docOrder;
        this.reasonForActivation = src.reasonForActivation;
        this.reasonAfterControl = src.reasonAfterControl;

        if (src.reasonsProductShortage != null) {
            this.reasonsProductShortage = new ArrayList<>();
            for (int i = 0; i < src.reasonsProductShortage.size(); i++) {
                OrderItemReasonProductShortage reason =
                        new OrderItemReasonProductShortage(src.reasonsProductShortage.get(i));
                this.reasonsProductShortage.add(reason);
            }
        }
    }

    public DocOrder getDocOrder() {
        return docOrder;
    }

    public void setDocOrder(DocOrder docOrder) {
        this.docOrder = docOrder;
    }

    public List<OrderItemReasonProductShortage> getReasonsProductShortage() {
        return reasonsProductShortage;
    }

    public void setReasonsProductShortage(List<OrderItemReasonProductShortage> reasonsProductShortage) {
        this.reasonsProductShortage = reasonsProductShortage;
    }

    @JsonIgnore
    public String getDocOrderCode() {
        if (docOrder != null) {
            return docOrder.getCode();
        }
        return null;
    }

    @JsonIgnore
    public LocalDateTime getDocOrderFinishDate() {
        if (docOrder != null) {
            return docOrder.getFinishDate();
        }
        return null;
    }

    /**
     * Each of these three quantities comes straight from the matching expense value of the
     * inherited orderItem, and is null rather than 0.0 when there is no orderItem.
     */
    @JsonIgnore
    public Double getFreeQuantity() {
        if (this.orderItem != null) {
            return this.orderItem.getExpenseFreeQuantity();
        }
        return null;
    }

    @JsonIgnore
    public Double getBlockedQuantity() {
        if (this.orderItem != null) {
            return this.orderItem.getExpenseBlockedQuantity();
        }
        return null;
    }

    @JsonIgnore
    public Double getAreaInEntityItemQuantity() {
        if (this.orderItem != null) {
            return this.orderItem.getExpenseAreaInQuantity();
        }
        return null;
    }

    public ReasonProductShortage getReasonForActivation() {
        return reasonForActivation;
    }

    public void setReasonForActivation(ReasonProductShortage reasonForActivation) {
        this.reasonForActivation = reasonForActivation;
    }

    public ReasonProductShortage getReasonAfterControl() {
        return reasonAfterControl;
    }

    public void setReasonAfterControl(ReasonProductShortage reasonAfterControl) {
        this.reasonAfterControl = reasonAfterControl;
    }

    /**
     * Returns a new list, in stored order, of the reasons whose kind is none of the four excluded
     * kinds; changing it does not change this item. It expects a non-null reason list whose
     * elements each carry a non-null kind, because the loop and the equals calls dereference them.
     */
    @JsonIgnore
    public List<OrderItemReasonProductShortage> getReasonsForGathering() {
        List<OrderItemReasonProductShortage> list = new ArrayList<>();

        for (OrderItemReasonProductShortage reason: reasonsProductShortage) {
            ReasonProductShortage rps = reason.getReasonProductShortage();
            if (!rps.equals(ReasonProductShortage.PRODUCT_BLOCKED) &&
                !rps.equals(ReasonProductShortage.LESS_REMAINDER) &&
                !rps.equals(ReasonProductShortage.NO_REMAINDER) &&
                !rps.equals(ReasonProductShortage.REMAINDER_BLOCKED)) {
                list.add(reason);
            }
        }

        return list;
    }

    /**
     * Always the empty string for a shortage, whatever the inherited color logic would give.
     */
    @Override
    @JsonIgnore
    public String getColor() {
        return "";
    }

    /**
     * Reports the inherited difference without its sign, so -3.0 and 3.0 both give 3.0; Math.abs
     * unboxes the inherited value, so it must not be null.
     */
    @Override
    @JsonIgnore
    public Double getDifference() {
        return Math.abs(super.getDifference());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        boolean res = (super.equals(o));

        if (!res) {
            return false;
        }

        TaskOrderItemShortage that = (TaskOrderItemShortage) o;

        if (this.reasonsProductShortage != null) {
            if (that.reasonsProductShortage != null) {
                if (this.reasonsProductShortage.size() != that.reasonsProductShortage.size()) {
                    return false;
                }
            } else {
                if (this.reasonsProductShortage.size() > 0) {
                    return false;
                }
            }
            // Each element passes when it occurs as many times in the other list as in this one.
            // For this [X, X, Y] and that [X, Y, Y], X counts 2 here and 1 there and Y counts 1
            // here and 2 there, so the count ends at 0 of 3 and equals returns false.
            int matchesCount = 0;

            for (int i = 0; i < this.reasonsProductShortage.size(); i++) {
                int thisCount = 0;
                int thatCount = 0;
                // The loop bound is the other list's size but it also indexes this list, which
                // holds because the sizes were checked equal; with a null other list this list is
                // empty and the outer loop never runs.
                for (int j = 0; j < that.reasonsProductShortage.size(); j++) {
                    if (this.reasonsProductShortage.get(i).equals(that.reasonsProductShortage.get(j))) {
                        thatCount++;
                    }
                    if (this.reasonsProductShortage.get(i).equals(this.reasonsProductShortage.get(j))) {
                        thisCount++;
                    }
                }
                if (thisCount == thatCount) {
                    matchesCount++;
                }
            }

            if (matchesCount != this.reasonsProductShortage.size()) {
                return false;
            }
        } else {
            if (that.reasonsProductShortage != null && that.reasonsProductShortage.size() > 0) {
                return false;
            }
        }

        return true;
    }
}
