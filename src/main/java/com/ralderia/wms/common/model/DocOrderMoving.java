/*
 * Extends DocOrder with two lists: moving items under the JSON key items and moving tare under
 * tare. The no-argument constructor starts both lists empty. The copy constructor rebuilds each
 * list through per-element copy constructors, so the copy holds new element objects.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class DocOrderMoving extends  DocOrder {

    @JsonProperty("items")
    private List<OrderItemMoving> movingItems;
    @JsonProperty("tare")
    private List<OrderTareMoving> movingTare;

    public DocOrderMoving(){
        super();
        movingItems = new ArrayList<>();
        movingTare = new ArrayList<>();
    }
    /**
     * After super(src), a null source returns early, which leaves both lists null rather than
     * empty as the no-argument constructor would make them.
     */
    public DocOrderMoving(DocOrderMoving src) {
        super(src);
        if (src == null) {
            return;
        }

        // A null list in the source stays null in the copy; a source list of three items yields a
        // new ArrayList of three new OrderItemMoving objects.
        if (src.movingItems != null) {
            this.movingItems = new ArrayList<>();
            for (int i = 0; i < src.movingItems.size(); i++) {
                OrderItemMoving item = new OrderItemMoving(src.movingItems.get(i));
                this.movingItems.add(item);
            }
        }
        if (src.movingTare != null) {
            this.movingTare = new ArrayList<>();
            for (int i = 0; i < src.movingTare.size(); i++) {
                OrderTareMoving ot = new OrderTareMoving(src.movingTare.get(i));
                this.movingTare.add(ot);
            }
        }
    }

    public List<OrderItemMoving> getMovingItems() {
        return movingItems;
    }

    /**
     * Stores the given reference as is, so later changes to the caller's list show through
     * getMovingItems.
     */
    public void setMovingItems(List<OrderItemMoving> movingItems) {
        this.movingItems = movingItems;
    }

    public List<OrderTareMoving> getMovingTare() {
        return movingTare;
    }

    public void setMovingTare(List<OrderTareMoving> movingTare) {
        this.movingTare = movingTare;
    }
}
