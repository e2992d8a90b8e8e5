/*
 * Describes a stock of one tare type and quality at a storage place. It carries the pick-list tare
 * items that bring tare in and take it out, an optional movement item and the selection flag
 * required by Selectable. Stored fields bind to JSON through Jackson, while the deleted flag and
 * the movement item are kept out of it. The JsonIgnore getters delegate to the place for warehouse
 * data and block states, and they sum the pick lists to derive picked and free counts. Equality
 * treats both pick lists as unordered collections, and the selection flag stays outside equality,
 * hashing and copying.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class TarePlace implements Selectable {

    public static final String METADATA_NAME = "tareplace";
    public static final String PLACE_METADATA_NAME = "tareplace_place";
    public static final String STORAGE_METADATA_NAME = "tareplace_storage";
    public static final String STORAGE_SHORT_METADATA_NAME = "tareplace_short_storage";
    public static final String SELECT_METADATA_NAME = "tareplace_select";

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("tare_type")
    TareType tareType;

    @JsonProperty("place")
    private StoragePlace place;

    @JsonProperty("quantity")
    Integer quantity;

    @JsonProperty("quality")
    Quality quality;

    /**
     * Kept out of JSON but still part of equals, hashCode and the copy constructor.
     */
    @JsonIgnore
    private boolean deleted;

    private boolean selected;

    /**
     * Excluded from JSON, equals and hashCode; the copy constructor gives the copy its own
     * instance.
     */
    @JsonIgnore
    private PickListTareItem movementPickListTareItem;

    @JsonProperty("pick_items_in")
    private List<PickListTareItem> pickItemsIn;

    @JsonProperty("pick_items_out")
    private List<PickListTareItem> pickItemsOut;

    /**
     * Starts with empty lists, so the summing getters can iterate them at once.
     */
    public TarePlace() {
        this.pickItemsIn = new ArrayList<>();
        this.pickItemsOut = new ArrayList<>();
    }

    /**
     * Copies the movement item and every pick item through the PickListTareItem copy constructor,
     * so the copy holds its own item objects, while place, tare type and quality stay shared. The
     * selection flag is not copied and starts false. A null source, or a null list in the source,
     * leaves that list null rather than empty.
     */
    public TarePlace(TarePlace src) {
        if (src == null) {
            return;
        }
        this.id = src.id;
        this.tareType = src.tareType;
        this.place = src.place;
        this.quantity = src.quantity;
        this.quality = src.quality;
        this.deleted = src.deleted;

        if (src.movementPickListTareItem != null) {
            this.movementPickListTareItem = new PickListTareItem(src.movementPickListTareItem);
        }

        if (src.pickItemsIn != null) {
            this.pickItemsIn = new ArrayList<>();
            for (int i = 0; i < src.pickItemsIn.size(); i++) {
                PickListTareItem item = new PickListTareItem(src.pickItemsIn.get(i));
                this.pickItemsIn.add(item);
            }
        }

        if (src.pickItemsOut != null) {
            this.pickItemsOut = new ArrayList<>();
            for (int i = 0; i < src.pickItemsOut.size(); i++) {
                PickListTareItem item = new PickListTareItem(src.pickItemsOut.get(i));
                this.pickItemsOut.add(item);
            }
        }
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public TareType getTareType() {
        return tareType;
    }

    public void setTareType(TareType tareType) {
        this.tareType = tareType;
    }

    public StoragePlace getPlace() {
        return place;
    }

    public void setPlace(StoragePlace place) {
        this.place = place;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public Quality getQuality() {
        return quality;
    }

    public void setQuality(Quality quality) {
        this.quality = quality;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public PickListTareItem getMovementPickListTareItem() {
        return movementPickListTareItem;
    }

    public void setMovementPickListTareItem(PickListTareItem movementPickListTareItem) {
        this.movementPickListTareItem = movementPickListTareItem;
    }

    public List<PickListTareItem> getPickItemsIn() {
        return pickItemsIn;
    }

    public void setPickItemsIn(List<PickListTareItem> pickItemsIn) {
        this.pickItemsIn = pickItemsIn;
    }

    public List<PickListTareItem> getPickItemsOut() {
        return pickItemsOut;
    }

    public void setPickItemsOut(List<PickListTareItem> pickItemsOut) {
        this.pickItemsOut = pickItemsOut;
    }

    @JsonIgnore
    public Affiliate getAffiliate() {
        // Null at the first missing link among place, area and warehouse.
        if (this.place != null && this.place.getArea() != null && this.place.getArea().getWh() != null) {
            return this.place.getArea().getWh().getAffiliate();
        }
        return null;
    }

    @JsonIgnore
    public Warehouse getWarehouse() {
        if (this.place != null && this.place.getArea() != null) {
            return this.place.getArea().getWh();
        }
        return null;
    }

    @JsonIgnore
    public StorageArea getArea() {
        if (this.place != null) {
            return this.place.getArea();
        }
        return null;
    }

    @JsonIgnore
    public Boolean isBlockedIn() {
        // Each block getter returns null when there is no place, otherwise the place's own value.
        if (this.place != null) {
            return this.place.isBlockedIn();
        }
        return null;
    }

    @JsonIgnore
    public Boolean isBlockedOut() {
        if (this.place != null) {
            return this.place.isBlockedOut();
        }
        return null;
    }

    @JsonIgnore
    public Boolean isBlockedInventory() {
        if (this.place != null) {
            return this.place.isBlockedInventory();
        }
        return null;
    }

    @JsonIgnore
    public Integer getPickInQuantity() {
        // Adds the start quantities of all incoming items, skipping null ones. Example: start
        // quantities 3, null and 2 give 5.
        int pickInQuantity = 0;
        for (PickListTareItem item : pickItemsIn) {
            if (item.getStartQuantity() != null) {
                pickInQuantity += item.getStartQuantity();
            }
        }
        return pickInQuantity;
    }

    @JsonIgnore
    public Integer getPickOutQuantity() {
        // Same summation over the outgoing items.
        int pickOutQuantity = 0;
        for (PickListTareItem item : pickItemsOut) {
            if (item.getStartQuantity() != null) {
                pickOutQuantity += item.getStartQuantity();
            }
        }
        return pickOutQuantity;
    }

    @JsonIgnore
    public Integer getFreeQuantity() {
        // Subtracts only outgoing picks from the stored quantity, and incoming picks do not count.
        // Example: quantity 10 with outgoing start quantities 4 and 3 gives 3.
        return this.getQuantity() - this.getPickOutQuantity();
    }

    @JsonIgnore
    public StorageArea getMovementArea() {
        if (this.movementPickListTareItem != null) {
            return this.movementPickListTareItem.getArea();
        }
        return null;
    }

    @JsonIgnore
    public StoragePlace getMovementPlace() {
        if (this.movementPickListTareItem != null) {
            return this.movementPickListTareItem.getPlace();
        }
        return null;
    }

    @JsonIgnore
    public Integer getMovementQuantity() {
        // Null when no movement item is set, otherwise that item's start quantity.
        if (this.movementPickListTareItem != null) {
            return this.movementPickListTareItem.startQuantity;
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TarePlace tare = (TarePlace) o;
        // Compares the scalar fields first and returns early; selected and the movement item play
        // no part.
        boolean res = Objects.equals(this.id, tare.id) &&
                Objects.equals(this.tareType, tare.tareType) &&
                Objects.equals(this.place, tare.place) &&
                Objects.equals(this.quality, tare.quality) &&
                Objects.equals(this.quantity, tare.quantity) &&
                this.deleted == tare.deleted;
        if (!res){
            return false;
        }

        // A null list equals only a null list, so an empty list and a null list differ.
        if (this.pickItemsIn != null){
            if (tare.pickItemsIn != null){
                if (this.pickItemsIn.size() != tare.pickItemsIn.size()){
                    return false;
                }
            } else {
                return false;
            }
            // Each item here is matched to a distinct, not yet matched item there. Equality needs
            // the number of matches to equal this list's size, so the cost is proportional to size
            // squared.
            int matchesCount = 0;
            List<PickListTareItem> unmatched = new ArrayList<>(tare.pickItemsIn);
            for(int i = 0; i< this.pickItemsIn.size(); i++){
                // remove drops a single equal element, so duplicates must appear equally often on
                // both sides. Example: [a, a, b] against [a, b, b] matches the first a, finds no
                // second a, then matches b, and ends with 2 of 3 matches, so the lists differ.
                if (unmatched.remove(this.pickItemsIn.get(i))){
                    matchesCount++;
                }
            }
            if (matchesCount != this.pickItemsIn.size()){
                return false;
            }
        } else {
            if (tare.pickItemsIn != null){
                return false;
            }
        }

        // Same null handling and multiset match as the incoming list, applied to the outgoing
        // items.
        if (this.pickItemsOut != null){
            if (tare.pickItemsOut != null){
                if (this.pickItemsOut.size() != tare.pickItemsOut.size()){
                    return false;
                }
            } else {
                return false;
            }
            int matchesCount = 0;
            List<PickListTareItem> unmatched = new ArrayList<>(tare.pickItemsOut);
            for(int i = 0; i< this.pickItemsOut.size(); i++){
                if (unmatched.remove(this.pickItemsOut.get(i))){
                    matchesCount++;
                }
            }
            if (matchesCount != this.pickItemsOut.size()){
                return false;
            }
        } else {
            if (tare.pickItemsOut != null){
                return false;
            }
        }
        return true;

    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, with both lists passed through
        // ListEqualsUtils.unorderedHash; selected and the movement item are left out here too.
        return Objects.hash(id, tareType, place, quantity, quality, deleted,
                ListEqualsUtils.unorderedHash(pickItemsIn), ListEqualsUtils.unorderedHash(pickItemsOut));
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
