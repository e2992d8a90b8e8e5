/*
 * Models one row of a control list: what was found at the start of a check and what was confirmed
 * at the finish. Each side records the entity, product, quantity, weight, volume, quality, series,
 * batch and two dates, and the row also links to its list, order item, storage place and pick-list
 * item. Jackson maps the fields to snake_case keys. The @JsonIgnore getters are computed views
 * that are not written to JSON. They use the finish product's unit to choose between the weight
 * and the quantity figures, and they yield a difference and a display color. Subclasses override
 * the quantity, difference and color rules, and equals/hashCode compare related objects by id.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Each start_* field has a finish_* twin; the derived getters decide by the finish product's unit,
 * even for the start side, which of the two numeric pairs is meaningful.
 */
public class ControlListItem {

    /**
     * Compared directly in equals and hashCode, together with every other identifying field, so
     * two rows with the same id but different finish values are not equal.
     */
    @JsonProperty("id")
    protected UUID id;

    /**
     * Unlike order item, place, products and entities, the list is compared and hashed through
     * ControlList's own equals/hashCode rather than by its id.
     */
    @JsonProperty("control_list")
    protected ControlList controlList;

    /**
     * A Boolean wrapper, so null, TRUE and FALSE are three distinct states; equals treats null and
     * FALSE as different.
     */
    @JsonProperty("full_entity")
    protected Boolean fullEntity;

    @JsonProperty("place")
    protected StoragePlace place;

    @JsonProperty("order_item")
    protected OrderItem orderItem;

    @JsonProperty("start_entity")
    protected Entity startEntity;

    @JsonProperty("start_product")
    protected Product startProduct;

    @JsonProperty("start_quantity")
    protected Double startQuantity;

    @JsonProperty("start_weight")
    protected Double startWeight;

    @JsonProperty("start_volume")
    protected Double startVolume;

    @JsonProperty("start_quality")
    protected Quality startQuality;

    @JsonProperty("start_series")
    protected Series startSeries;

    @JsonProperty("start_batch")
    protected String startBatch;

    /**
     * The same custom LocalDate deserializer/serializer pair is attached to all four date fields,
     * start and finish.
     */
    @JsonProperty("start_expiration_date")
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    protected LocalDate startExpirationDate;

    @JsonProperty("start_manufacture_date")
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    protected LocalDate startManufactureDate;

    @JsonProperty("finish_entity")
    protected Entity finishEntity;

    @JsonProperty("finish_product")
    protected Product finishProduct;

    @JsonProperty("finish_quantity")
    protected Double finishQuantity;

    @JsonProperty("finish_weight")
    protected Double finishWeight;

    @JsonProperty("finish_volume")
    protected Double finishVolume;

    @JsonProperty("finish_quality")
    protected Quality finishQuality;

    @JsonProperty("finish_series")
    protected Series finishSeries;

    @JsonProperty("finish_batch")
    protected String finishBatch;

    @JsonProperty("finish_expiration_date")
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    protected LocalDate finishExpirationDate;

    @JsonProperty("finish_manufacture_date")
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    protected LocalDate finishManufactureDate;

    /**
     * Kept as a bare UUID rather than an object reference, and compared by value in equals.
     */
    @JsonProperty("pick_list_item_id")
    protected UUID pickListItemId;

    /**
     * Primitive, so it defaults to false when absent from JSON; it takes part in equals and
     * hashCode.
     */
    @JsonProperty("pick_list_item_detail_parent")
    protected boolean pickListItemDetailParent;

    /**
     * Starts as true, and stays true when the copy constructor receives null; it is left out of
     * equals and hashCode.
     */
    @JsonProperty("safe_to_delete")
    protected boolean safeToDelete = true;

    /**
     * Not copied by the copy constructor and not part of equals or hashCode.
     */
    @JsonProperty("item_row_num")
    protected Integer itemRowNum;

    protected boolean newItem = false;

    /**
     * Copied by the copy constructor but excluded from equals and hashCode, as is
     * lastFinishWeight.
     */
    @JsonProperty("last_finish_quantity")
    protected Double lastFinishQuantity;

    @JsonProperty("last_finish_weight")
    protected Double lastFinishWeight;

    public ControlListItem() {
    }

    /**
     * Shallow copy: immutable values (Double, LocalDate, UUID, String) are shared harmlessly, but
     * related objects such as controlList, orderItem, place, products and entities are the same
     * references as in src, so changing them through one copy affects the other.
     */
    public ControlListItem(ControlListItem src) {
        // With a null source every field keeps its initial value: references null, safeToDelete
        // true, newItem false.
        if (src == null) {
            return;
        }
        this.id = src.id;
        this.controlList = src.controlList;
        this.fullEntity = src.fullEntity;
        this.orderItem = src.orderItem;
        this.startProduct = src.startProduct;
        this.startBatch = src.startBatch;
        this.startSeries = src.startSeries;
        this.startQuality = src.startQuality;
        this.startQuantity = src.startQuantity;
        this.startWeight = src.startWeight;
        this.startVolume = src.startVolume;
        this.startExpirationDate = src.startExpirationDate;
        this.startManufactureDate = src.startManufactureDate;
        this.startEntity = src.startEntity;
        this.finishProduct = src.finishProduct;
        this.finishBatch = src.finishBatch;
        this.finishSeries = src.finishSeries;
        this.finishQuality = src.finishQuality;
        this.finishQuantity = src.finishQuantity;
        this.finishWeight = src.finishWeight;
        this.finishVolume = src.finishVolume;
        this.finishExpirationDate = src.finishExpirationDate;
        this.finishManufactureDate = src.finishManufactureDate;
        this.finishEntity = src.finishEntity;
        this.place = src.place;
        this.newItem = src.newItem;
        this.pickListItemId = src.pickListItemId;
        this.pickListItemDetailParent = src.pickListItemDetailParent;
        this.lastFinishQuantity = src.lastFinishQuantity;
        this.lastFinishWeight = src.lastFinishWeight;
        this.safeToDelete = src.safeToDelete;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public ControlList getControlList() {
        return controlList;
    }

    public void setControlList(ControlList controlList) {
        this.controlList = controlList;
    }

    public Boolean getFullEntity() {
        return fullEntity;
    }

    public void setFullEntity(Boolean fullEntity) {
        this.fullEntity = fullEntity;
    }

    public OrderItem getOrderItem() {
        return orderItem;
    }

    public void setOrderItem(OrderItem orderItem) {
        this.orderItem = orderItem;
    }

    public Entity getStartEntity() {
        return startEntity;
    }

    public void setStartEntity(Entity startEntity) {
        this.startEntity = startEntity;
    }

    public Product getStartProduct() {
        return startProduct;
    }

    public void setStartProduct(Product startProduct) {
        this.startProduct = startProduct;
    }

    public Double getStartQuantity() {
        return startQuantity;
    }

    public void setStartQuantity(Double startQuantity) {
        this.startQuantity = startQuantity;
    }

    public Double getStartWeight() {
        return startWeight;
    }

    public void setStartWeight(Double startWeight) {
        this.startWeight = startWeight;
    }

    public Double getStartVolume() {
        return startVolume;
    }

    public void setStartVolume(Double startVolume) {
        this.startVolume = startVolume;
    }

    public Quality getStartQuality() {
        return startQuality;
    }

    public void setStartQuality(Quality startQuality) {
        this.startQuality = startQuality;
    }

    public Series getStartSeries() {
        return startSeries;
    }

    public void setStartSeries(Series startSeries) {
        this.startSeries = startSeries;
    }

    public String getStartBatch() {
        return startBatch;
    }

    public void setStartBatch(String startBatch) {
        this.startBatch = startBatch;
    }

    public LocalDate getStartExpirationDate() {
        return startExpirationDate;
    }

    public void setStartExpirationDate(LocalDate startExpirationDate) {
        this.startExpirationDate = startExpirationDate;
    }

    public LocalDate getStartManufactureDate() {
        return startManufactureDate;
    }

    public void setStartManufactureDate(LocalDate startManufactureDate) {
        this.startManufactureDate = startManufactureDate;
    }

    public Entity getFinishEntity() {
        return finishEntity;
    }

    public void setFinishEntity(Entity finishEntity) {
        this.finishEntity = finishEntity;
    }

    public Product getFinishProduct() {
        return finishProduct;
    }

    public void setFinishProduct(Product finishProduct) {
        this.finishProduct = finishProduct;
    }

    public Double getFinishQuantity() {
        return finishQuantity;
    }

    public void setFinishQuantity(Double finishQuantity) {
        this.finishQuantity = finishQuantity;
    }

    public Double getFinishWeight() {
        return finishWeight;
    }

    public void setFinishWeight(Double finishWeight) {
        this.finishWeight = finishWeight;
    }

    public Double getFinishVolume() {
        return finishVolume;
    }

    public void setFinishVolume(Double finishVolume) {
        this.finishVolume = finishVolume;
    }

    public Quality getFinishQuality() {
        return finishQuality;
    }

    public void setFinishQuality(Quality finishQuality) {
        this.finishQuality = finishQuality;
    }

    public Series getFinishSeries() {
        return finishSeries;
    }

    public void setFinishSeries(Series finishSeries) {
        this.finishSeries = finishSeries;
    }

    public String getFinishBatch() {
        return finishBatch;
    }

    public void setFinishBatch(String finishBatch) {
        this.finishBatch = finishBatch;
    }

    public LocalDate getFinishExpirationDate() {
        return finishExpirationDate;
    }

    public void setFinishExpirationDate(LocalDate finishExpirationDate) {
        this.finishExpirationDate = finishExpirationDate;
    }

    public LocalDate getFinishManufactureDate() {
        return finishManufactureDate;
    }

    public void setFinishManufactureDate(LocalDate finishManufactureDate) {
        this.finishManufactureDate = finishManufactureDate;
    }

    public StoragePlace getPlace() {
        return place;
    }

    public void setPlace(StoragePlace place) {
        this.place = place;
    }

    public boolean isSafeToDelete() {
        return safeToDelete;
    }

    public void setSafeToDelete(boolean safeToDelete) {
        this.safeToDelete = safeToDelete;
    }

    public Integer getItemRowNum() {
        return itemRowNum;
    }

    public void setItemRowNum(Integer itemRowNum) {
        this.itemRowNum = itemRowNum;
    }

    public boolean isNewItem() {
        return newItem;
    }

    public void setNewItem(boolean newItem) {
        this.newItem = newItem;
    }

    public Double getLastFinishQuantity() {
        return lastFinishQuantity;
    }

    public void setLastFinishQuantity(Double lastFinishQuantity) {
        this.lastFinishQuantity = lastFinishQuantity;
    }

    public Double getLastFinishWeight() {
        return lastFinishWeight;
    }

    public void setLastFinishWeight(Double lastFinishWeight) {
        this.lastFinishWeight = lastFinishWeight;
    }

    public UUID getPickListItemId() {
        return pickListItemId;
    }

    public void setPickListItemId(UUID pickListItemId) {
        this.pickListItemId = pickListItemId;
    }

    public boolean isPickListItemDetailParent() {
        return pickListItemDetailParent;
    }

    public void setPickListItemDetailParent(boolean pickListItemDetailParent) {
        this.pickListItemDetailParent = pickListItemDetailParent;
    }

    /**
     * Gives the place's area, or null when there is no place or the place has no area.
     */
    @JsonIgnore
    public StorageArea getArea() {
        if ((place != null) && (place.getArea() != null)) {
            return place.getArea();
        } else {
            return null;
        }
    }

    /**
     * Product details come from the finish product, not the start product; null when no finish
     * product is set.
     */
    @JsonIgnore
    public String getProductArticleNumber() {
        if (finishProduct != null) {
            return finishProduct.getArticleNumber();
        } else {
            return null;
        }
    }

    @JsonIgnore
    public String getProductName() {
        if (finishProduct != null) {
            return finishProduct.getProductName();
        } else {
            return null;
        }
    }

    @JsonIgnore
    public Unit getProductUnit() {
        if (finishProduct != null) {
            return finishProduct.getUnit();
        } else {
            return null;
        }
    }

    /**
     * Returns the order item's own figure, its weight or its quantity. The choice depends on the
     * finish product's unit, and a missing unit falls back to quantity. Null when either the
     * finish product or the order item is absent. Example: unit type 2, order item weight 12.5 →
     * 12.5.
     */
    @JsonIgnore
    public Double getItemQuantity() {
        if ((finishProduct != null) && (orderItem != null)) {
            // unit type 2 is measured by weight
            if ((finishProduct.getUnit() != null) && (finishProduct.getUnit().getUnitType() == 2)) {
                return orderItem.getWeight();
            } else {
                return orderItem.getQuantity();
            }
        } else {
            return null;
        }
    }

    /**
     * Same unit rule as getItemQuantity, applied to this row's finish values: finishWeight for
     * unit type 2, finishQuantity otherwise, including when the unit is null.
     */
    @JsonIgnore
    public Double getProductQuantity() {
        if (finishProduct != null) {
            if ((finishProduct.getUnit() != null) && (finishProduct.getUnit().getUnitType() == 2)) {
                return finishWeight;
            } else {
                return finishQuantity;
            }
        } else {
            return null;
        }
    }

    /**
     * Uses the finish product's unit to choose between startWeight and startQuantity, so the start
     * and finish figures are always of the same kind; null without a finish product.
     */
    @JsonIgnore
    public Double getProductStartQuantity() {
        if (finishProduct != null) {
            if ((finishProduct.getUnit() != null) && (finishProduct.getUnit().getUnitType() == 2)) {
                return startWeight;
            } else {
                return startQuantity;
            }
        } else {
            return null;
        }
    }

    /**
     * Finish minus start in the unit chosen above. Example: start 10, finish 8 → -2. Null when
     * either side is missing, so a row with no start figure yields no difference here
     * (ControlListItemInventory overrides this).
     */
    @JsonIgnore
    public Double getProductDifference() {
        Double start_quantity = getProductStartQuantity();
        Double finish_quantity = getProductQuantity();
        if ((start_quantity != null) && (finish_quantity != null)) {
            return finish_quantity - start_quantity;
        } else {
            return null;
        }
    }

    /**
     * A defect finish quality wins over everything and gives "red"; otherwise "gray" marks a row
     * with no order item, and any other row gets an empty string.
     */
    @JsonIgnore
    public String getColor() {
        if ((finishQuality != null) && finishQuality.isDefect()) {
            return "red";
        } else if (orderItem == null) {
            return "gray";
        } else {
            return "";
        }
    }

    /**
     * Public string keys inherited by the subclasses; ControlListItemHistory declares its own
     * METADATA_INCOME_NAME, which hides this one when accessed through that class.
     */
    public static final String METADATA_INCOME_NAME = "controllistitem_income";
    public static final String METADATA_NAME = "controllistitem";
    public static final String CONTROL_METADATA_NAME = "controllistitem_expense_control";
    public static final String VIEW_CONTROL_METADATA_NAME = "controllistitem_expense_control_view";
    public static final String INVENTORY_METADATA_NAME = "controllistitem_inventory";
    public static final String INVENTORY_ANALYSIS_METADATA_NAME = "controllistitem_inventory_analysis";
    public static final String INVENTORY_ANALYSIS_CREATE_METADATA_NAME = "controllistitem_inventory_analysis_create";
    public static final String INVENTORY_ANALYSIS_DETAIL_METADATA_NAME = "controllistitem_inventory_analysis_detail";
    public static final String INVENTORY_ANALYSIS_EXPORT_METADATA_NAME = "controllistitem_intentory_analysis_export";

    /**
     * Equality covers the identifying and start/finish fields. It leaves out safeToDelete,
     * newItem, itemRowNum and both lastFinish* fields, so rows differing only in these compare
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact-class check means a ControlListItem never equals a subclass instance even with
        // identical fields. The subclasses shown add fields but do not override equals, so their
        // employee, order or order figures are not compared.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ControlListItem that = (ControlListItem) o;
        // Order item, place, products and entities count as equal when both are null or both have
        // equal ids, and unequal when only one is null. Batches count as equal when both are
        // blank, e.g. null and "  ", or when they match exactly.
        return Objects.equals(id, that.id)
                && Objects.equals(controlList, that.controlList)
                && ((orderItem == null && that.orderItem == null) || (orderItem != null && that.orderItem != null
                    && Objects.equals(orderItem.getId(), that.orderItem.getId())))
                && Objects.equals(fullEntity, that.fullEntity)
                && ((place == null && that.place == null) || (place != null && that.place != null
                    && Objects.equals(place.getId(), that.place.getId())))
                && ((startProduct == null && that.startProduct == null) || (startProduct != null && that.startProduct != null
                    && Objects.equals(startProduct.getId(), that.startProduct.getId())))
                && ((StringUtils.isBlank(startBatch) && StringUtils.isBlank(that.startBatch)) ||
                    Objects.equals(startBatch, that.startBatch))
                && Objects.equals(startSeries, that.startSeries)
                && Objects.equals(startQuantity, that.startQuantity)
                && Objects.equals(startQuality, that.startQuality)
                && Objects.equals(startWeight, that.startWeight)
                && Objects.equals(startVolume, that.startVolume)
                && Objects.equals(startExpirationDate, that.startExpirationDate)
                && Objects.equals(startManufactureDate, that.startManufactureDate)
                && ((startEntity == null && that.startEntity == null) || (startEntity != null && that.startEntity != null
                    && Objects.equals(startEntity.getId(), that.startEntity.getId())))
                && ((finishProduct == null && that.finishProduct == null) || (finishProduct != null && that.finishProduct != null
                    && Objects.equals(finishProduct.getId(), that.finishProduct.getId())))
                && ((StringUtils.isBlank(finishBatch) && StringUtils.isBlank(that.finishBatch))
                    || Objects.equals(finishBatch, that.finishBatch))
                && Objects.equals(finishSeries, that.finishSeries)
                && Objects.equals(finishQuantity, that.finishQuantity)
                && Objects.equals(finishQuality, that.finishQuality)
                && Objects.equals(finishWeight, that.finishWeight)
                && Objects.equals(finishVolume, that.finishVolume)
                && Objects.equals(finishExpirationDate, that.finishExpirationDate)
                && Objects.equals(finishManufactureDate, that.finishManufactureDate)
                && Objects.equals(pickListItemId, that.pickListItemId)
                && pickListItemDetailParent == that.pickListItemDetailParent
                && ((finishEntity == null && that.finishEntity == null) || (finishEntity != null && that.finishEntity != null
                    && Objects.equals(finishEntity.getId(), that.finishEntity.getId())));
    }

    /**
     * Mirrors equals so equal rows hash alike. Related objects contribute only their id, and a
     * blank batch is hashed as null, so null, "" and "  " give the same hash just as equals treats
     * them as the same. Fields ignored by equals are left out here too.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, controlList, fullEntity, place == null ? null : place.getId(),
                orderItem == null ? null : orderItem.getId(), startEntity == null ? null : startEntity.getId(),
                startProduct == null ? null : startProduct.getId(), startQuantity, startWeight, startVolume, startQuality, startSeries,
                StringUtils.isBlank(startBatch) ? null : startBatch, startExpirationDate, startManufactureDate,
                finishEntity == null ? null : finishEntity.getId(), finishProduct == null ? null : finishProduct.getId(),
                finishQuantity, finishWeight, finishVolume, finishQuality, finishSeries,
                StringUtils.isBlank(finishBatch) ? null : finishBatch, finishExpirationDate, finishManufactureDate, pickListItemId, pickListItemDetailParent);
    }
}
