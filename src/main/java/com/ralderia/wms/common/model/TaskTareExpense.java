/*
 * Extends a tare task with a list of gathering pick-list items. It deep-copies that list in its
 * copy constructor, totals the items' start quantities, and compares two instances by inherited
 * state plus order-independent matching of the lists.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class TaskTareExpense extends TaskTare {
    public final static String METADATA_EXPENSE_GATHERING_NAME = "tasktare_expense_gathering";

    @JsonProperty("gathering_pick_list_items")
    private List<PickListTareItem> gatheringPickListItems;

    public TaskTareExpense() {
        gatheringPickListItems = new ArrayList<>();
    }

    /**
     * Copy constructor: each source item is rebuilt through the PickListTareItem copy constructor,
     * so the two lists hold separate item objects. A null source list leaves this list null rather
     * than empty.
     */
    public TaskTareExpense(TaskTareExpense src) {
        super(src);
        if (src == null) return;

        if (src.gatheringPickListItems != null) {
            gatheringPickListItems = new ArrayList<>();
            for (int i = 0; i < src.gatheringPickListItems.size(); i++) {
                PickListTareItem item = new PickListTareItem(src.gatheringPickListItems.get(i));
                gatheringPickListItems.add(item);
            }
        }
    }

    public List<PickListTareItem> getGatheringPickListItems() {
        return gatheringPickListItems;
    }

    public void setGatheringPickListItems(List<PickListTareItem> gatheringPickListItems) {
        this.gatheringPickListItems = gatheringPickListItems;
    }

    /**
     * Sums getStartQuantity over every item, e.g. start quantities 3 and 5 give 8. A null or empty
     * list gives 0. Kept out of JSON.
     */
    @JsonIgnore
    public Integer getGatheringQuantity() {
        Integer res = 0;
        if (gatheringPickListItems == null) return res;
        for (PickListTareItem pickListItem : gatheringPickListItems)
            res += pickListItem.getStartQuantity();
        return res;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        boolean res = super.equals(o);
        if (!res) return false;
        TaskTareExpense that = (TaskTareExpense) o;
        // Order is ignored: every equal pair across the two lists is counted, and the count must
        // equal this list's size, so each item here is expected to match exactly one item there.
        // An empty list here equals a null list there.
        if (this.gatheringPickListItems != null) {
            if (that.gatheringPickListItems != null) {
                if (this.gatheringPickListItems.size() != that.gatheringPickListItems.size()) {
                    return false;
                }
            } else if (this.gatheringPickListItems.size() > 0) {
                return false;
            }
            int matchesCount = 0;
            for (int i = 0; i < this.gatheringPickListItems.size(); i++)
                for (int j = 0; j < that.gatheringPickListItems.size(); j++)
                    if (this.gatheringPickListItems.get(i).equals(that.gatheringPickListItems.get(j))) matchesCount++;
            if (matchesCount != this.gatheringPickListItems.size()) return false;
        }  else if (that.gatheringPickListItems != null) {
            return false;
        }

        return true;
    }
}
