/*
 * Models one tare line of a task: the tare type and quality, counted quantities and weights on the
 * task side and the order side, and the last correction values, serialized by Jackson under
 * snake_case names. The @JsonIgnore getters derive values on demand. They read invoice data
 * through the task and compare quantity with orderTareTypeQuantity to give a signed difference and
 * a color. equals compares all thirteen fields, while hashCode uses only five of them.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

public class TaskTare {
    public static final String METADATA_INCOME_NAME = "tasktare_income";
    public static final String METADATA_EXPENSE_NAME = "tasktare_expense";
    public static final String METADATA_FINISH_INCOME_NAME = "tasktare_finish_income";
    public static final String METADATA_HISTORY_INCOME_NAME = "tasktare_history_income";
    public static final String METADATA_FINISH_EXPENSE_NAME = "tasktare_finish_expense";

    /**
     * The fields are protected, so subclasses and classes in this package read and write them
     * directly, bypassing the setters.
     */
    @JsonProperty("id")
    protected UUID id;
    @JsonProperty("task")
    protected Task task;
    @JsonProperty("order_tare")
    protected OrderTare orderTare;
    @JsonProperty("tare_type")
    protected TareType tareType;
    @JsonProperty("quantity")
    protected Integer quantity;
    @JsonProperty("task_tare_type_quantity")
    protected Integer taskTareTypeQuantity;
    @JsonProperty("order_tare_type_quantity")
    protected Integer orderTareTypeQuantity;
    @JsonProperty("task_tare_weight")
    protected Double taskTareWeight;
    @JsonProperty("order_tare_weight")
    protected Double orderTareWeight;
    @JsonProperty("quality")
    protected Quality quality;
    @JsonProperty("item_row_num")
    protected Integer itemRowNum;
    @JsonProperty("last_correction_task_quantity")
    protected Integer lastCorrectionTaskQuantity;
    @JsonProperty("last_correction_task_weight")
    protected Double lastCorrectionTaskWeight;

    public TaskTare() {
        
    }

    /**
     * A null source leaves every field null. Otherwise each field is assigned by reference, so the
     * task, order tare, tare type and quality objects are shared with the source.
     */
    public TaskTare(TaskTare src) {
        if (src == null) {
            return;
        }
        
        this.id = src.id;
        this.task = src.task;
        this.orderTare = src.orderTare;
        this.tareType = src.tareType;
        this.quantity = src.quantity;
        this.taskTareTypeQuantity = src.taskTareTypeQuantity;
        this.orderTareTypeQuantity = src.orderTareTypeQuantity;
        this.quality = src.quality;
        this.itemRowNum = src.itemRowNum;
        this.taskTareWeight = src.taskTareWeight;
        this.orderTareWeight = src.orderTareWeight;
        this.lastCorrectionTaskQuantity = src.lastCorrectionTaskQuantity;
        this.lastCorrectionTaskWeight = src.lastCorrectionTaskWeight;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public OrderTare getOrderTare() {
        return orderTare;
    }

    public void setOrderTare(OrderTare orderTare) {
        this.orderTare = orderTare;
    }

    public TareType getTareType() {
        return tareType;
    }

    public void setTareType(TareType tareType) {
        this.tareType = tareType;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public Integer getTaskTareTypeQuantity() {
        return taskTareTypeQuantity;
    }

    public void setTaskTareTypeQuantity(Integer taskTareTypeQuantity) {
        this.taskTareTypeQuantity = taskTareTypeQuantity;
    }

    public Integer getOrderTareTypeQuantity() {
        return orderTareTypeQuantity;
    }

    public void setOrderTareTypeQuantity(Integer orderTareTypeQuantity) {
        this.orderTareTypeQuantity = orderTareTypeQuantity;
    }

    public Double getTaskTareWeight() {
        return taskTareWeight;
    }

    public void setTaskTareWeight(Double taskTareWeight) {
        this.taskTareWeight = taskTareWeight;
    }

    public Double getOrderTareWeight() {
        return orderTareWeight;
    }

    public void setOrderTareWeight(Double orderTareWeight) {
        this.orderTareWeight = orderTareWeight;
    }

    public Quality getQuality() {
        return quality;
    }

    public void setQuality(Quality quality) {
        this.quality = quality;
    }

    public Integer getItemRowNum() {
        return itemRowNum;
    }

    public void setItemRowNum(Integer itemRowNum) {
        this.itemRowNum = itemRowNum;
    }

    public Integer getLastCorrectionTaskQuantity() {
        return lastCorrectionTaskQuantity;
    }

    public void setLastCorrectionTaskQuantity(Integer lastCorrectionTaskQuantity) {
        this.lastCorrectionTaskQuantity = lastCorrectionTaskQuantity;
    }

    public Double getLastCorrectionTaskWeight() {
        return lastCorrectionTaskWeight;
    }

    public void setLastCorrectionTaskWeight(Double lastCorrectionTaskWeight) {
        this.lastCorrectionTaskWeight = lastCorrectionTaskWeight;
    }

    @JsonIgnore
    public String getTareTypeCode() {
        if (this.tareType != null) {
            return this.tareType.getCode();
        }
        return null;
    }

    /**
     * Expects a non-null task, because it is dereferenced without a check; it returns null only
     * when that task has no invoice. getInvoiceCode below follows the same rule.
     */
    @JsonIgnore
    public LocalDateTime getInvoiceFinishDate() {
        if (this.task.getInvoice() != null) {
            return this.task.getInvoice().getFinishDate();
        }
        return null;
    }

    @JsonIgnore
    public String getInvoiceCode() {
        if (this.task.getInvoice() != null) {
            return this.task.getInvoice().getCode();
        }
        return null;
    }

    @JsonIgnore
    public Integer getDifference() {
        // && binds tighter than ||, so this reads as defective quality, or no order tare; either
        // case gives null rather than a number.
        if (this.quality != null && this.quality.isDefect() || this.orderTare == null) {
            return null;
        }
        // Missing quantities count as 0, and the result is order side minus counted. For example,
        // 10 ordered and 7 counted give 3, 10 ordered and 12 counted give -2, and 10 ordered with
        // no counted quantity gives 10.
        Integer value1 = this.quantity;
        if (value1 == null) {
            value1 = 0;
        }
        Integer value2 = this.orderTareTypeQuantity;
        if (value2 == null) {
            value2 = 0;
        }
        return value2 - value1;
    }

    @JsonIgnore
    public String getColor() {
        // Checks run in a fixed order, so a defective tare is red even when it has no order tare,
        // and gray applies only to non-defective tares without one.
        if (this.quality != null && this.quality.isDefect()) {
            return "red";
        }
        if (this.orderTare == null) {
            return "gray";
        }

        // Blue when more was counted than ordered and yellow when less, matching a negative or
        // positive getDifference when both values are set. Equal values, or either value null,
        // fall through to the empty string.
        if (this.quantity != null && this.orderTareTypeQuantity != null) {
            if (this.orderTareTypeQuantity < this.quantity) {
                return "blue";
            }
            if (this.orderTareTypeQuantity > this.quantity) {
                return "yellow";
            }
        }

        return "";
    }

    @Override
    public String toString() {
        // Tare type, then a space and the quality; with only a quality the result starts with a
        // space, and with neither it is empty.
        StringBuilder sb = new StringBuilder();
        if (tareType != null) {
            sb.append(tareType);
        }
        if (quality != null) {
            sb.append(" ").append(quality);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TaskTare that = (TaskTare) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(task, that.task) &&
                Objects.equals(orderTare, that.orderTare) &&
                Objects.equals(tareType, that.tareType) &&
                Objects.equals(quantity, that.quantity) &&
                Objects.equals(taskTareTypeQuantity, that.taskTareTypeQuantity) &&
                Objects.equals(orderTareTypeQuantity, that.orderTareTypeQuantity) &&
                Objects.equals(taskTareWeight, that.taskTareWeight) &&
                Objects.equals(orderTareWeight, that.orderTareWeight) &&
                Objects.equals(quality, that.quality) &&
                Objects.equals(itemRowNum, that.itemRowNum) &&
                Objects.equals(lastCorrectionTaskQuantity, that.lastCorrectionTaskQuantity) &&
                Objects.equals(lastCorrectionTaskWeight, that.lastCorrectionTaskWeight);
    }

    @Override
    public int hashCode() {
        // Uses five of the thirteen fields that equals compares, so equal objects still get equal
        // hashes; objects that differ only in the other fields share a hash.
        return Objects.hash(id, tareType, quantity, quality, itemRowNum);
    }
}
