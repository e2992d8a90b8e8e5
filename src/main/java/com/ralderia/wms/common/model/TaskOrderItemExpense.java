/*
 * Models an expense-side task order item that adds four separate lists of pick list entries to the
 * inherited TaskOrderItem state, serialized by Jackson under snake_case names. The copy
 * constructor rebuilds each list element by element. Each of the four quantity getters totals one
 * list, using the inherited product's unit type to choose weight or quantity. equals checks the
 * superclass first and then compares each list regardless of order. The totals carry @JsonIgnore,
 * so they are computed on demand and never written to or read from JSON.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class TaskOrderItemExpense extends TaskOrderItem {
    public static final String METADATA_EXPENSE_GATHERING_NAME = "task_order_item_expense_gathering";

    @JsonProperty("gathering_pick_list_items")
    private List<PickListItem> gatheringPickListItems;
    /**
     * The only list typed as PickListItemPart rather than PickListItem, so it is copied, summed
     * and compared through that type's constructor, getters and equals.
     */
    @JsonProperty("after_replenishment_pick_list_items")
    private List<PickListItemPart> afterReplenishmentPickListItems;
    @JsonProperty("reserve_pick_list_items")
    private List<PickListItem> reservePickListItems;
    @JsonProperty("left_off_pick_list_items")
    private List<PickListItem> leftOffPickListItems;

    /**
     * Starts all four lists empty, so a freshly built instance can be added to and summed without
     * null checks; the copy constructor does not call this one, so its lists may stay null.
     */
    public TaskOrderItemExpense() {
        this.gatheringPickListItems = new ArrayList<>();
        this.afterReplenishmentPickListItems = new ArrayList<>();
        this.reservePickListItems = new ArrayList<>();
        this.leftOffPickListItems = new ArrayList<>();
    }

    /**
     * Runs the superclass copy first; a null source then returns with all four lists left null. A
     * null source list stays null here, while a non-null one becomes a new ArrayList holding a new
     * element built from each source element, so adding or removing entries on the copy does not
     * change the source list.
     */
    public TaskOrderItemExpense(TaskOrderItemExpense src) {
        super(src);
        if (src == null) {
            return;
        }

        if (src.gatheringPickListItems != null) {
            this.gatheringPickListItems = new ArrayList<>();
            for (int i = 0; i < src.gatheringPickListItems.size(); i++) {
                PickListItem pickListItem = new PickListItem(src.gatheringPickListItems.get(i));
                this.gatheringPickListItems.add(pickListItem);
            }
        }

        if (src.afterReplenishmentPickListItems != null) {
            this.afterReplenishmentPickListItems = new ArrayList<>();
            for (int i = 0; i < src.afterReplenishmentPickListItems.size(); i++) {
                PickListItemPart afterReplenishmentPickListItem = new PickListItemPart(src.afterReplenishmentPickListItems.get(i));
                this.afterReplenishmentPickListItems.add(afterReplenishmentPickListItem);
            }
        }

        if (src.reservePickListItems != null) {
            this.reservePickListItems = new ArrayList<>();
            for (int i = 0; i < src.reservePickListItems.size(); i++) {
                PickListItem pickListItem = new PickListItem(src.reservePickListItems.get(i));
                this.reservePickListItems.add(pickListItem);
            }
        }

        if (src.leftOffPickListItems != null) {
            this.leftOffPickListItems = new ArrayList<>();
            for (int i = 0; i < src.leftOffPickListItems.size(); i++) {
                PickListItem pickListItem = new PickListItem(src.leftOffPickListItems.get(i));
                this.leftOffPickListItems.add(pickListItem);
            }
        }
    }

    /**
     * Returns the stored list itself, and the setters below store the given reference as is, so
     * callers that change the returned list change this item and its totals.
     */
    public List<PickListItem> getGatheringPickListItems() {
        return gatheringPickListItems;
    }

    public void setGatheringPickListItems(List<PickListItem> gatheringPickListItems) {
        this.gatheringPickListItems = gatheringPickListItems;
    }

    public List<PickListItemPart> getAfterReplenishmentPickListItems() {
        return afterReplenishmentPickListItems;
    }

    public void setAfterReplenishmentPickListItems(List<PickListItemPart> afterReplenishmentPickListItems) {
        this.afterReplenishmentPickListItems = afterReplenishmentPickListItems;
    }

    public List<PickListItem> getReservePickListItems() {
        return reservePickListItems;
    }

    public void setReservePickListItems(List<PickListItem> reservePickListItems) {
        this.reservePickListItems = reservePickListItems;
    }

    public List<PickListItem> getLeftOffPickListItems() {
        return leftOffPickListItems;
    }

    public void setLeftOffPickListItems(List<PickListItem> leftOffPickListItems) {
        this.leftOffPickListItems = leftOffPickListItems;
    }

    // Unit type 2 is summed by weight, any other by quantity
    @JsonIgnore
    public Double getGatheringQuantity() {
        Double res = 0.0;
        // A missing product, unit or list gives 0.0, as does an empty list since the loop never
        // runs.
        if (this.product == null || this.product.getUnit() == null || this.gatheringPickListItems == null) {
            return res;
        }
        for (PickListItem pickListItem : this.gatheringPickListItems) {
            // The unit type is read from the product on every pass but is the same for the whole
            // call, so all items use the same field: with unit type 2 and start weights 1.5 and
            // 2.0 the result is 3.5, with any other unit type and start quantities 3.0 and 4.0 it
            // is 7.0.
            if (this.product.getUnit().getUnitType() == 2) {
                res += pickListItem.getStartWeight();
            } else {
                res += pickListItem.getStartQuantity();
            }
        }
        return res;
    }

    /**
     * Same rule and same zero result on missing data as the gathering total, applied to the
     * after-replenishment parts.
     */
    @JsonIgnore
    public Double getAfterReplenishmentQuantity() {
        Double res = 0.0;
        if (this.product == null || this.product.getUnit() == null || this.afterReplenishmentPickListItems == null) {
            return res;
        }
        for (PickListItemPart pickListItem : this.afterReplenishmentPickListItems) {
            if (this.product.getUnit().getUnitType() == 2) {
                res += pickListItem.getStartWeight();
            } else {
                res += pickListItem.getStartQuantity();
            }
        }
        return res;
    }

    /**
     * Same rule as the gathering total, over the reserve list.
     */
    @JsonIgnore
    public Double getReserveQuantity() {
        Double res = 0.0;
        if (this.product == null || this.product.getUnit() == null || this.reservePickListItems == null) {
            return res;
        }
        for (PickListItem pickListItem : this.reservePickListItems) {
            if (this.product.getUnit().getUnitType() == 2) {
                res += pickListItem.getStartWeight();
            } else {
                res += pickListItem.getStartQuantity();
            }
        }
        return res;
    }

    /**
     * Same rule as the gathering total, over the left-off list.
     */
    @JsonIgnore
    public Double getLeftOffQuantity() {
        Double res = 0.0;
        if (this.product == null || this.product.getUnit() == null || this.leftOffPickListItems == null) {
            return res;
        }
        for (PickListItem pickListItem : this.leftOffPickListItems) {
            if (this.product.getUnit().getUnitType() == 2) {
                res += pickListItem.getStartWeight();
            } else {
                res += pickListItem.getStartQuantity();
            }
        }
        return res;
    }

    /**
     * Each list is compared without regard to order. Sizes must agree, and every item must pair with
     * its own distinct equal item in the other list. Both lists null, or one null and one empty, also passes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals an
        // instance of this class, which keeps the check symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        // Inherited fields are compared first, and any difference returns before the costlier list
        // pairing.
        boolean res = (super.equals(o));
        if (!res) {
            return false;
        }
        TaskOrderItemExpense that = (TaskOrderItemExpense) o;

        if (this.gatheringPickListItems != null) {
            if (that.gatheringPickListItems != null) {
                if (this.gatheringPickListItems.size() != that.gatheringPickListItems.size()) {
                    return false;
                }
            } else {
                if (this.gatheringPickListItems.size() > 0) {
                    return false;
                }
            }
            int matchesCount = 0;
            // matched marks indexes of the other list already paired. It is sized from this list,
            // which is valid because the sizes were just found equal; when the other list is null
            // this list is empty, so neither loop runs.
            boolean[] matched = new boolean[this.gatheringPickListItems.size()];

            for (int i = 0; i < this.gatheringPickListItems.size(); i++) {
                for (int j = 0; j < that.gatheringPickListItems.size(); j++) {
                    // Each item claims the first unclaimed equal item. For this [A, A, B] and that
                    // [A, B, B], the first A takes index 0, the second A finds no free A, and B
                    // takes index 1. The count is 2 of 3, so equals returns false, although both
                    // lists hold the same distinct items.
                    if (!matched[j] && this.gatheringPickListItems.get(i).equals(that.gatheringPickListItems.get(j))) {
                        matched[j] = true;
                        matchesCount++;
                        break;
                    }
                }
            }

            if (matchesCount != this.gatheringPickListItems.size()) {
                return false;
            }
        } else {
            if (that.gatheringPickListItems != null && that.gatheringPickListItems.size() > 0) {
                return false;
            }
        }

        // Same pairing as the gathering list, using PickListItemPart equality.
        if (this.afterReplenishmentPickListItems != null) {
            if (that.afterReplenishmentPickListItems != null) {
                if (this.afterReplenishmentPickListItems.size() != that.afterReplenishmentPickListItems.size()) {
                    return false;
                }
            } else {
                if (this.afterReplenishmentPickListItems.size() > 0) {
                    return false;
                }
            }
            int matchesCount = 0;
            boolean[] matched = new boolean[this.afterReplenishmentPickListItems.size()];

            for (int i = 0; i < this.afterReplenishmentPickListItems.size(); i++) {
                for (int j = 0; j < that.afterReplenishmentPickListItems.size(); j++) {
                    if (!matched[j] && this.afterReplenishmentPickListItems.get(i).equals(that.afterReplenishmentPickListItems.get(j))) {
                        matched[j] = true;
                        matchesCount++;
                        break;
                    }
                }
            }

            if (matchesCount != this.afterReplenishmentPickListItems.size()) {
                return false;
            }
        } else {
            if (that.afterReplenishmentPickListItems != null && that.afterReplenishmentPickListItems.size() > 0) {
                return false;
            }
        }

        // Same pairing for the reserve list.
        if (this.reservePickListItems != null) {
            if (that.reservePickListItems != null) {
                if (this.reservePickListItems.size() != that.reservePickListItems.size()) {
                    return false;
                }
            } else {
                if (this.reservePickListItems.size() > 0) {
                    return false;
                }
            }
            int matchesCount = 0;
            boolean[] matched = new boolean[this.reservePickListItems.size()];

            for (int i = 0; i < this.reservePickListItems.size(); i++) {
                for (int j = 0; j < that.reservePickListItems.size(); j++) {
                    if (!matched[j] && this.reservePickListItems.get(i).equals(that.reservePickListItems.get(j))) {
                        matched[j] = true;
                        matchesCount++;
                        break;
                    }
                }
            }

            if (matchesCount != this.reservePickListItems.size()) {
                return false;
            }
        } else {
            if (that.reservePickListItems != null && that.reservePickListItems.size() > 0) {
                return false;
            }
        }

        // Same pairing for the left-off list.
        if (this.leftOffPickListItems != null) {
            if (that.leftOffPickListItems != null) {
                if (this.leftOffPickListItems.size() != that.leftOffPickListItems.size()) {
                    return false;
                }
            } else {
                if (this.leftOffPickListItems.size() > 0) {
                    return false;
                }
            }
            int matchesCount = 0;
            boolean[] matched = new boolean[this.leftOffPickListItems.size()];

            for (int i = 0; i < this.leftOffPickListItems.size(); i++) {
                for (int j = 0; j < that.leftOffPickListItems.size(); j++) {
                    if (!matched[j] && this.leftOffPickListItems.get(i).equals(that.leftOffPickListItems.get(j))) {
                        matched[j] = true;
                        matchesCount++;
                        break;
                    }
                }
            }

            if (matchesCount != this.leftOffPickListItems.size()) {
                return false;
            }
        } else {
            if (that.leftOffPickListItems != null && that.leftOffPickListItems.size() > 0) {
                return false;
            }
        }

        // Reached only when the superclass and all four lists compare equal.
        return true;
    }
}
