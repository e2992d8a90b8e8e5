/*
 * Extends an order tare with its tare places and a second list of area-in places, and derives
 * counts from them. The total, reserved-out and blocked counts are summed over the tare places.
 * The free count subtracts the latter two from the total. A display color is chosen by comparing
 * the free count with the tare quantity. The derived getters are JsonIgnore, so besides the
 * parent's fields only the two place lists go into JSON.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class OrderTareExpense extends OrderTare {

    public static final String VIEW_METADATA_NAME = "ordertare_expense_view";

    @JsonProperty(value = "tare_places")
    private List<TarePlace> tarePlaces;

    @JsonProperty(value = "area_in_tare_places")
    private List<TarePlace> areaInTarePlaces;

    /**
     * Starts both lists empty; the summing getters iterate them directly and need them non-null.
     */
    public OrderTareExpense() {
        super();
        this.tarePlaces = new ArrayList<>();
        this.areaInTarePlaces = new ArrayList<>();
    }

    /**
     * Each place is rebuilt by its own copy constructor, so the copy holds new place objects. A
     * null source list leaves the matching list null rather than empty.
     */
    public OrderTareExpense(OrderTareExpense src) {
        super (src);
        if (src==null) return;
        if (src.tarePlaces!=null) {
            this.tarePlaces = new ArrayList<>();
            for (int i=0; i<src.tarePlaces.size(); i++) {
                TarePlace item = new TarePlace(src.tarePlaces.get(i));
                this.tarePlaces.add(item);
            }
        }
        if (src.areaInTarePlaces!=null) {
            this.areaInTarePlaces = new ArrayList<>();
            for (int i=0; i<src.areaInTarePlaces.size(); i++) {
                TarePlace item = new TarePlace(src.areaInTarePlaces.get(i));
                this.areaInTarePlaces.add(item);
            }
        }
    }

    public List<TarePlace> getTarePlaces() {
        return tarePlaces;
    }

    public void setTarePlaces(List<TarePlace> tarePlaces) {
        this.tarePlaces = tarePlaces;
    }

    public List<TarePlace> getAreaInTarePlaces() {
        return areaInTarePlaces;
    }

    public void setAreaInTarePlaces(List<TarePlace> areaInTarePlaces) {
        this.areaInTarePlaces = areaInTarePlaces;
    }

    @JsonIgnore
    public Integer getTarePlaceQuantity() {
        Integer res = 0;
        for (TarePlace tarePlace: tarePlaces) {
            res += tarePlace.getQuantity();
        }
        return res;
    }

    @JsonIgnore
    public Integer getAreaInTarePlaceQuantity() {
        Integer res = 0;
        for (TarePlace tarePlace: areaInTarePlaces) {
            res += tarePlace.getQuantity();
        }
        return res;
    }

    /**
     * Adds the start quantity of every outgoing pick item on every tare place, with no state
     * check. Example: one place with items of 2 and 3 and another with 1 give 6.
     */
    @JsonIgnore
    public Integer getReserveOutQuantity() {
        Integer res = 0;
        for (TarePlace tarePlace: tarePlaces) {
            for (PickListTareItem pickListItem : tarePlace.getPickItemsOut()) {
                res += pickListItem.getStartQuantity();
            }
        }
        return res;
    }

    @JsonIgnore
    public Integer getBlockedQuantity() {
        // A place counts once, with its whole quantity, when it is blocked by inventory, blocked
        // for going out, or both.
        Integer res = 0;
        for (TarePlace tarePlace: tarePlaces) {
            if (tarePlace.isBlockedInventory() || tarePlace.isBlockedOut()) {
                res += tarePlace.getQuantity();
            }
        }
        return res;
    }

    @JsonIgnore
    public Integer getFreeQuantity() {
        // Area-in places take no part. Example: places of 4 and 6, with the 4 blocked and 3
        // reserved out, give 10 - 3 - 4 = 3.
        return getTarePlaceQuantity()-getReserveOutQuantity()-getBlockedQuantity();
    }

    @JsonIgnore
    public String getColor() {
        // Red when nothing is free, blue when less than the tare quantity is free, otherwise an
        // empty string. Example: quantity 10 gives "red" for free 0, "blue" for free 3 and "" for
        // free 10. The quantity must be set whenever free is not zero, since it is unboxed for the
        // comparison.
        Integer freeQuantity = getFreeQuantity();
        if (freeQuantity==0) return "red";
        if (freeQuantity<quantity) return "blue";
        return "";
    }

    /**
     * After the parent fields match, each place list compares without regard to order. The sizes
     * must agree, and each place must occur as often in one list as in the other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        boolean res = super.equals(o);
        if (!res) return false;
        OrderTareExpense that = (OrderTareExpense) o;

        // A null list equals a null or empty list on the other side. The area-in lists below
        // follow the same rule.
        if (tarePlaces!=null) {
            if (that.tarePlaces!=null) {
                if (tarePlaces.size() != that.tarePlaces.size())
                    return false;
            } else {
                if (tarePlaces.size()>0)
                    return false;
            }
            // Counts how often each place of this list occurs in this list and in the other. With
            // equal sizes, matching counts for every place mean both lists hold the same places
            // the same number of times. Example: [a, a, b] against [a, b, b] gives 2 and 1 for a,
            // so the result is false.
            int matchesCount = 0;
            for (int i=0; i<tarePlaces.size(); i++) {
                int thisCount = 0;
                int thatCount = 0;
                for (int j=0; j<tarePlaces.size(); j++) {
                    if (tarePlaces.get(i).equals(tarePlaces.get(j)))
                        thisCount++;
                }
                for (int j=0; j<that.tarePlaces.size(); j++) {
                    if (tarePlaces.get(i).equals(that.tarePlaces.get(j)))
                        thatCount++;
                }
                if (thisCount == thatCount)
                    matchesCount++;
            }
            if (matchesCount != tarePlaces.size())
                return false;
        } else {
            if (that.tarePlaces != null && that.tarePlaces.size()>0)
                return false;
        }

        if (areaInTarePlaces!=null) {
            if (that.areaInTarePlaces!=null) {
                if (areaInTarePlaces.size() != that.areaInTarePlaces.size())
                    return false;
            } else {
                if (areaInTarePlaces.size()>0)
                    return false;
            }
            // Same counting as for the tare places, applied to the area-in lists.
            int matchesCount = 0;
            for (int i=0; i<areaInTarePlaces.size(); i++) {
                int thisCount = 0;
                int thatCount = 0;
                for (int j=0; j<areaInTarePlaces.size(); j++) {
                    if (areaInTarePlaces.get(i).equals(areaInTarePlaces.get(j)))
                        thisCount++;
                }
                for (int j=0; j<that.areaInTarePlaces.size(); j++) {
                    if (areaInTarePlaces.get(i).equals(that.areaInTarePlaces.get(j)))
                        thatCount++;
                }
                if (thisCount == thatCount)
                    matchesCount++;
            }
            if (matchesCount != areaInTarePlaces.size())
                return false;
        } else {
            if (that.areaInTarePlaces != null && that.areaInTarePlaces.size()>0)
                return false;
        }

        return true;
    }

}
