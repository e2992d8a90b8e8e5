/*
 * Extends an order item with a list of picklist items and derives progress from them. The finished
 * and planned totals sum confirmed and in-work items, and read weights instead of counts when the
 * product unit type is 2. The status compares the finished total with the item's product quantity.
 * Employee names and the finish date come from confirmed items only. The derived getters are
 * JsonIgnore, so of this class's own members only the picklist list goes into JSON.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class OrderItemMoving extends OrderItem {

    public static final String METADATA_NAME = "orderitemmoving";
    public static final String VIEW_METADATA_NAME = "orderitemmoving_view";

    @JsonProperty(value = "picklist_items")
    private List<PickListItem> pickListItems;

    public OrderItemMoving() {
        super();
        pickListItems = new ArrayList<>();
    }

    /**
     * Deep copy: each picklist item is rebuilt by its own copy constructor. A null source list
     * leaves this list null, and the derived getters below need it non-null.
     */
    public OrderItemMoving(OrderItemMoving src) {
        super(src);
        if (src==null) return;
        if (src.pickListItems!=null) {
            pickListItems = new ArrayList<>();
            for (int i=0; i<src.pickListItems.size(); i++) {
                PickListItem item = new PickListItem(src.pickListItems.get(i));
                pickListItems.add(item);
            }
        }
    }

    public List<PickListItem> getPickListItems() {
        return pickListItems;
    }

    public void setPickListItems(List<PickListItem> pickListItems) {
        this.pickListItems = pickListItems;
    }

    @JsonIgnore
    public Double getFinishQuantity() {
        // Only confirmed items count. Example: with unit type 2, confirmed finish weights 1.5 and
        // 2.0 plus one WORK item give 3.5. With no product or no unit the result is 0.0.
        Double res = 0.0;
        if (product!=null && product.getUnit()!=null) {
            for (PickListItem pickListItem: pickListItems) {
                if (pickListItem.getStatus().equals(PickListItemStatus.CONFIRM)) {
                    // unit type 2 is counted by weight
                    if (product.getUnit().getUnitType()==2)
                        res += pickListItem.getFinishWeight();
                    else
                        res += pickListItem.getFinishQuantity();
                }
            }
        }
        return res;
    }

    @JsonIgnore
    public Double getPlannedQuantity() {
        // Same scheme over WORK items, using their start values. Example: WORK start quantities 3
        // and 4 beside one confirmed item give 7.
        Double res = 0.0;
        if (product!=null && product.getUnit()!=null) {
            for (PickListItem pickListItem: pickListItems) {
                if (pickListItem.getStatus().equals(PickListItemStatus.WORK)) {
                    // unit type 2 is counted by weight
                    if (product.getUnit().getUnitType()==2)
                        res += pickListItem.getStartWeight();
                    else
                        res += pickListItem.getStartQuantity();
                }
            }
        }
        return res;
    }

    @JsonIgnore
    public MovingStatus getStatus() {
        // No picklist items gives NEW, whatever the product quantity.
        if (pickListItems.size()==0)
            return MovingStatus.NEW;

        Double finishQuantity = getFinishQuantity();

        // The totals are compared within the DoubleFormat.e tolerance. Example: product quantity
        // 10 with confirmed 4 and 6 gives FINISH, with only 4 gives WORK, and a finished total of
        // 12 also gives WORK.
        if (Math.abs(getProductQuantity()-finishQuantity) < DoubleFormat.e)
            return MovingStatus.FINISH;
        else
            return MovingStatus.WORK;
    }

    @JsonIgnore
    public String getEmployeeName() {
        // Joins the short names of employees on confirmed items with the platform line separator.
        // A name is skipped when it already occurs anywhere in the text so far, so confirmed items
        // by A, A and B give A, a separator, then B.
        StringBuilder sb= new StringBuilder("");
        for (PickListItem pickListItem: pickListItems) {
            if (pickListItem.getStatus().equals(PickListItemStatus.CONFIRM)) {
                if (pickListItem.getEmployee()!=null) {
                    if (sb.toString().indexOf(pickListItem.getEmployee().getShortName())<0) {
                        if (!sb.toString().equals("")) {
                            sb.append(System.lineSeparator());
                        }
                        sb.append(pickListItem.getEmployee().getShortName());
                    }
                }
            }
        }
        return sb.toString();
    }

    @JsonIgnore
    public LocalDateTime getFinishDate() {
        // Latest finish date among confirmed items, ignoring null dates; the result is null when
        // no confirmed item has a date.
        LocalDateTime dt = null;
        for (PickListItem pickListItem : pickListItems) {
            if (pickListItem.getStatus().equals(PickListItemStatus.CONFIRM)) {
                if (pickListItem.getFinishDate() != null &&
                        (dt == null || (dt != null && (pickListItem.getFinishDate().isAfter(dt)))))
                    dt = pickListItem.getFinishDate();
            }
        }
        return dt;
    }

    /**
     * After the parent fields match, picklists compare without regard to order. The sizes must
     * agree, and each item must pair with its own equal item in the other list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        boolean res = super.equals(o);
        if (!res) return false;
        OrderItemMoving that = (OrderItemMoving) o;
        // A null list counts as empty: it equals a null or empty list on the other side.
        if (pickListItems!=null) {
            if (that.pickListItems!=null) {
                if (pickListItems.size() != that.pickListItems.size())
                    return false;
            } else {
                if (pickListItems.size()>0)
                    return false;
            }
            int matchesCount = 0;
            // Working on a copy lets each matched item be removed, so it can pair only once.
            // Example: [x, x] against [x, y] matches 1 of 2 items and returns false.
            List<PickListItem> unmatched = that.pickListItems == null ? new ArrayList<>() : new ArrayList<>(that.pickListItems);
            for (int i=0; i<pickListItems.size(); i++) {
                for (int j=0; j<unmatched.size(); j++) {
                    if (pickListItems.get(i).equals(unmatched.get(j))) {
                        matchesCount++;
                        unmatched.remove(j);
                        break;
                    }
                }
            }
            if (matchesCount != pickListItems.size())
                return false;
        } else {
            if (that.pickListItems != null && that.pickListItems.size()>0)
                return false;
        }
        return true;
    }

}
