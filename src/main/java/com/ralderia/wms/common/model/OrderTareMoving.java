/*
 * Extends an order tare with the pick-list tare items recorded against it and derives moving
 * progress from those items. Confirmed items give the finished quantity, the latest finish date
 * and the joined employee short names, and items in WORK status give the planned quantity.
 * getStatus compares the finished quantity with the tare's own quantity from the superclass to
 * choose NEW, WORK or FINISH. The derived getters are JsonIgnore, so they are computed on read and
 * never written to JSON, and equals compares the item lists without regard to order.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class OrderTareMoving extends OrderTare {

  public static final String METADATA_NAME = "ordertaremoving";
  public static final String VIEW_METADATA_NAME = "ordertaremoving_view";

  @JsonProperty("picklist_tare_items")
  private List<PickListTareItem> pickListTareItems;

  public OrderTareMoving() {
    super();
    this.pickListTareItems = new ArrayList<>();
  }

  /**
   * Each item is rebuilt through PickListTareItem's copy constructor into a new list. A null src,
   * or a src with a null item list, leaves pickListTareItems null, unlike the no-argument
   * constructor, which starts with an empty list.
   */
  public OrderTareMoving(OrderTareMoving src) {
    super(src);
    if (src == null) return;
    if (src.pickListTareItems != null) {
      this.pickListTareItems = new ArrayList<>();
      for (int i = 0; i < src.pickListTareItems.size(); i++) {
        PickListTareItem item = new PickListTareItem(src.pickListTareItems.get(i));
        this.pickListTareItems.add(item);
      }
    }
  }

  public List<PickListTareItem> getPickListTareItems() {
    return pickListTareItems;
  }

  public void setPickListTareItems(List<PickListTareItem> pickListTareItems) {
    this.pickListTareItems = pickListTareItems;
  }

  /**
   * Sums getFinishQuantity of the CONFIRM items only. For example, items CONFIRM 3, WORK 2 and
   * CONFIRM 4 give 7. Every item's status is dereferenced, so each item needs a non-null status
   * and the list must be non-null.
   */
  @JsonIgnore
  public Integer getFinishQuantity() {
    Integer res = 0;
    for (PickListTareItem pickListTareItem : pickListTareItems) {
      if (pickListTareItem.getStatus().equals(PickListItemStatus.CONFIRM)) {
        res += pickListTareItem.getFinishQuantity();
      }
    }
    return res;
  }

  /**
   * Sums getFinishQuantity, not a separate planned field, of the items in WORK status. With the
   * items in the example above, this gives 2.
   */
  @JsonIgnore
  public Integer getPlannedQuantity() {
    Integer res = 0;
    for (PickListTareItem pickListTareItem : pickListTareItems) {
      if (pickListTareItem.getStatus().equals(PickListItemStatus.WORK)) {
        res += pickListTareItem.getFinishQuantity();
      }
    }
    return res;
  }

  /**
   * An empty list is NEW before any quantity is compared. Otherwise the status is FINISH when the
   * tare quantity and the confirmed finish quantity differ by less than DoubleFormat.e, for
   * example quantity 7 with confirmed items 3 and 4. Anything else is WORK, including a list whose
   * items are all still in WORK.
   */
  @JsonIgnore
  public MovingStatus getStatus() {
    if (pickListTareItems.size() == 0) {
      return MovingStatus.NEW;
    }
    Integer finishQuantity = this.getFinishQuantity();
    if( Math.abs(this.getQuantity() - finishQuantity) < DoubleFormat.e) {
      return MovingStatus.FINISH;
    }
    return MovingStatus.WORK;
  }

  /**
   * Joins the short names of employees on confirmed items in list order, separated by
   * System.lineSeparator. Items with no employee are skipped, and the result is an empty string
   * when no item qualifies.
   */
  @JsonIgnore
  public String getEmployeeName() {
    StringBuilder sb = new StringBuilder("");
    for (PickListTareItem pickListTareItem : pickListTareItems) {
      if (pickListTareItem.getStatus().equals(PickListItemStatus.CONFIRM)) {
        // Duplicates are found by indexOf on the text built so far. A name that occurs inside one
        // already added, not only an identical name, is therefore left out.
        if( pickListTareItem.getEmployee() != null && sb.toString().indexOf(pickListTareItem.getEmployee().getShortName()) < 0) {
          if(!sb.toString().equals("")) {
            sb.append(System.lineSeparator());
          }
          sb.append(pickListTareItem.getEmployee().getShortName());
        }
      }
    }
    return sb.toString();
  }

  /**
   * Returns the latest finish date among confirmed items that have one, or null if there is none.
   * The first such date seeds dt, and later dates replace it only when strictly after it.
   */
  @JsonIgnore
  public LocalDateTime getFinishDate() {
    LocalDateTime dt = null;
    for (PickListTareItem pickListTareItem : pickListTareItems) {
      if (pickListTareItem.getStatus().equals(PickListItemStatus.CONFIRM) && pickListTareItem.getFinishDate() != null) {
        if(dt==null || (dt!=null && pickListTareItem.getFinishDate().isAfter(dt)))
        dt = pickListTareItem.getFinishDate();
      }
    }
    return dt;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    boolean res = super.equals(o);
    if(!res) {
      return false;
    }
    OrderTareMoving that = (OrderTareMoving) o;
    // Item order is ignored. Each item here adds one match when it occurs as often in the other
    // list as in this one, and the total must equal this list's size. An empty list equals a null
    // list.
    if (this.pickListTareItems != null) {
      if (that.pickListTareItems != null) {
        if (this.pickListTareItems.size() != that.pickListTareItems.size()) {
          return false;
        }
      } else if (pickListTareItems.size() > 0) {
        return false;
      }
      // For each item of this list, thisCount counts equal entries in this list and thatCount
      // counts equal entries in the other list. Both counts run over the same index range, because
      // the sizes were found equal above or this list is empty.
      int matchesCount=0;
      for (int i = 0; i < this.pickListTareItems.size(); i++) {
        int thisCount = 0;
        int thatCount = 0;
        for (int j = 0; j < that.pickListTareItems.size(); j++) {
          if(this.pickListTareItems.get(i).equals(this.pickListTareItems.get(j))) {
            thisCount++;
          }
          if(this.pickListTareItems.get(i).equals(that.pickListTareItems.get(j))) {
            thatCount++;
          }
        }
        if (thisCount == thatCount) {
          matchesCount++;
        }
      }
      if(matchesCount != this.pickListTareItems.size()) {
        return false;
      }
    } else { //this.pickListTareItems == null
      if (that.pickListTareItems != null && that.pickListTareItems.size() > 0) {
        return false;
      }
    }
    return true;
  }
}
