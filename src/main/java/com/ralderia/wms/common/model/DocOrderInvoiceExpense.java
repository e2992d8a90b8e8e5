/*
 * Extends the invoice with expense-side gathering data: the areas to gather from, the item and
 * tare task lists, and four quantities that together give a gathering percentage.
 * getGatheringPercent feeds getColor, which turns the status and the completion into a display
 * color, while getGatheringArea joins the areas into multi-line text.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class DocOrderInvoiceExpense extends DocOrderInvoice {
    public static final String METADATA_SELECT_EXPENSE_NAME = "docorder_invoice_select_expense";
    public static final String METADATA_SELECT_EXPENSE_SHORT_NAME = "docorder_invoice_select_expense_short";
    public static final String METADATA_SELECTED_EXPENSE_NAME = "docorder_invoice_selected_expense";

    public static final String METADATA_SELECT_WRITINGOFF_NAME = "docorder_invoice_select_writingoff";
    public static final String METADATA_SELECTED_WRITINGOFF_NAME = "docorder_invoice_selected_writingoff";

    @JsonProperty("gathering_areas")
    private List<StorageArea> gatheringAreas;

    @JsonProperty("task_order_items")
    private List<TaskOrderItem> taskOrderItems;

    @JsonProperty("task_tare")
    private List<TaskTare> taskTare;

    @JsonProperty("items_quantity")
    private Double itemsQuantity;

    @JsonProperty("order_quantity")
    private Double orderQuantity;

    @JsonProperty("tare_quantity")
    private Double tareQuantity;

    @JsonProperty("order_tare_quantity")
    private Double orderTareQuantity;

    /**
     * Starts all three lists empty; the quantities stay null until they are set or until
     * getGatheringPercent fills them.
     */
    public DocOrderInvoiceExpense() {
        this.gatheringAreas = new ArrayList<>();
        this.taskOrderItems = new ArrayList<>();
        this.taskTare = new ArrayList<>();
    }

    /**
     * Copies gathering areas and task order items element by element through their copy
     * constructors. taskTare and the four quantities are not copied and stay null, and so does
     * every list when the source or that source list is null.
     */
    public DocOrderInvoiceExpense(DocOrderInvoiceExpense src) {
        super(src);
        if (src == null) return;

        if (src.gatheringAreas != null) {
            this.gatheringAreas = new ArrayList<>();
            for (int i = 0; i < src.gatheringAreas.size(); i++) {
                StorageArea area = new StorageArea(src.gatheringAreas.get(i));
                this.gatheringAreas.add(area);
            }
        }

        if (src.taskOrderItems != null) {
            this.taskOrderItems = new ArrayList<>();
            for (int i = 0; i < src.taskOrderItems.size(); i++) {
                TaskOrderItem taskOrderItem = new TaskOrderItem(src.taskOrderItems.get(i));
                this.taskOrderItems.add(taskOrderItem);
            }
        }
    }

    public List<StorageArea> getGatheringAreas() {
        return gatheringAreas;
    }

    public void setGatheringAreas(List<StorageArea> gatheringAreas) {
        this.gatheringAreas = gatheringAreas;
    }

    public List<TaskOrderItem> getTaskOrderItems() {
        return taskOrderItems;
    }

    public void setTaskOrderItems(List<TaskOrderItem> taskOrderItems) {
        this.taskOrderItems = taskOrderItems;
    }

    public List<TaskTare> getTaskTare() {
        return taskTare;
    }

    public void setTaskTare(List<TaskTare> taskTare) {
        this.taskTare = taskTare;
    }

    public Double getItemsQuantity() {
        return itemsQuantity;
    }

    public void setItemsQuantity(Double itemsQuantity) {
        this.itemsQuantity = itemsQuantity;
    }

    public Double getOrderQuantity() {
        return orderQuantity;
    }

    public void setOrderQuantity(Double orderQuantity) {
        this.orderQuantity = orderQuantity;
    }

    public Double getTareQuantity() {
        return tareQuantity;
    }

    public void setTareQuantity(Double tareQuantity) {
        this.tareQuantity = tareQuantity;
    }

    public Double getOrderTareQuantity() {
        return orderTareQuantity;
    }

    public void setOrderTareQuantity(Double orderTareQuantity) {
        this.orderTareQuantity = orderTareQuantity;
    }

    @JsonIgnore
    public String getColor() {
        // Status is matched on its id string; an invoice waiting for selection is yellow whatever
        // its progress.
        if (status.getId().equals("FOR_SELECTION")) return "yellow";

        // percent is null when nothing is expected to be gathered
        Double percent = getGatheringPercent();
        // Green only at 100 percent within a 1E-6 tolerance, for example order quantities 7 + 3
        // over items 8 + tare 2; 120 or 99.5 percent gives an empty string.
        if (percent != null && Math.abs(percent - 100) < 1E-6) return "green";

        return "";
    }

    @JsonIgnore
    public String getGatheringArea() {
        // One area per line through its toString; the result is an empty string, not null, when
        // the list is empty.
        StringBuilder sb = new StringBuilder();
        for (StorageArea area : gatheringAreas) {
            if (!sb.toString().equals("")) {
                sb.append(System.lineSeparator());
            }
            sb.append(area.toString());
        }

        return sb.toString();
    }

    @JsonIgnore
    public Double getGatheringPercent() {
        // Null quantities are written back into the fields as 0.00, so after a call their getters
        // return 0.0 rather than null.
        if (itemsQuantity == null) itemsQuantity = 0.00;
        if (tareQuantity == null) tareQuantity = 0.00;

        if (orderQuantity == null) orderQuantity = 0.00;
        if (orderTareQuantity == null) orderTareQuantity = 0.00;

        // Divides order plus order tare by items plus tare and scales to percent, for example (2 +
        // 0.5) / (4 + 1) * 100 = 50. A denominator at or below 1E-6 returns null instead of
        // dividing by near zero.
        if (itemsQuantity + tareQuantity > 1E-6) {
            return (orderQuantity + orderTareQuantity) / (itemsQuantity + tareQuantity) * 100;
        }

        return null;
    }
}
