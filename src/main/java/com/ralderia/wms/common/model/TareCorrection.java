/*
 * Records one correction of a tare count at a storage place. It keeps who made the correction and
 * when, the correction type, and the linked invoice, pick-list tare item and correction tare. It
 * also keeps the tare type, the quality, and the count before and after. Stored fields map to JSON
 * through Jackson annotations, and the date goes through the project's own LocalDateTime
 * serializer and deserializer. The JsonIgnore getters reach warehouse data through the place and
 * order codes through the invoice, returning null at the first missing link instead of throwing.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.UUID;

public class TareCorrection {

    public static final String METADATA_NAME = "tarecorrection";
    public static final String VIEW_METADATA_NAME = "tarecorrection_view";
    public static final String SHORT_VIEW_METADATA_NAME = "tarecorrection_view_short";

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("type")
    private CorrectionType type;

    /**
     * The serializer and deserializer classes named here, not Jackson's default date handling,
     * decide the JSON form of this field.
     */
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonProperty("correction_date")
    private LocalDateTime correctionDate;

    @JsonProperty("created_employee")
    private Employee createdEmployee;

    @JsonProperty("invoice")
    private DocOrderInvoice invoice;

    @JsonProperty("pick_list_tare_item")
    private PickListTareItem pickListTareItem;

    @JsonProperty("correction_tare")
    private CorrectionTare correctionTare;

    @JsonProperty("place")
    private StoragePlace place;

    @JsonProperty("tare_type")
    private TareType tareType;

    @JsonProperty("quality")
    private Quality quality;

    /**
     * Whole-number tare counts before and after the correction; they are boxed, so either may be
     * null.
     */
    @JsonProperty("start_quantity")
    private Integer startQuantity;

    @JsonProperty("finish_quantity")
    private Integer finishQuantity;

    public TareCorrection() {
    }

    /**
     * Shallow copy in which employee, invoice, place, tare type and the other references are
     * shared with the source. A null source leaves every field null.
     */
    public TareCorrection(TareCorrection src) {
        if (src == null) {
            return;
        }
        this.id = src.id;
        this.type = src.type;
        this.correctionDate = src.correctionDate;
        this.createdEmployee = src.createdEmployee;
        this.place = src.place;
        this.tareType = src.tareType;
        this.invoice = src.invoice;
        this.pickListTareItem = src.pickListTareItem;
        this.correctionTare = src.correctionTare;
        this.quality = src.quality;
        this.startQuantity = src.startQuantity;
        this.finishQuantity = src.finishQuantity;
     }


    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public CorrectionType getType() {
        return type;
    }

    public void setType(CorrectionType type) {
        this.type = type;
    }

    public LocalDateTime getCorrectionDate() {
        return correctionDate;
    }

    public void setCorrectionDate(LocalDateTime correctionDate) {
        this.correctionDate = correctionDate;
    }

    public Employee getCreatedEmployee() {
        return createdEmployee;
    }

    public void setCreatedEmployee(Employee createdEmployee) {
        this.createdEmployee = createdEmployee;
    }

    public DocOrderInvoice getInvoice() {
        return invoice;
    }

    public void setInvoice(DocOrderInvoice invoice) {
        this.invoice = invoice;
    }

    public PickListTareItem getPickListTareItem() {
        return pickListTareItem;
    }

    public void setPickListTareItem(PickListTareItem pickListTareItem) {
        this.pickListTareItem = pickListTareItem;
    }

    public CorrectionTare getCorrectionTare() {
        return correctionTare;
    }

    public void setCorrectionTare(CorrectionTare correctionTare) {
        this.correctionTare = correctionTare;
    }

    public StoragePlace getPlace() {
        return place;
    }

    public void setPlace(StoragePlace place) {
        this.place = place;
    }

    public TareType getTareType() {
        return tareType;
    }

    public void setTareType(TareType tareType) {
        this.tareType = tareType;
    }

    public Quality getQuality() {
        return quality;
    }

    public void setQuality(Quality quality) {
        this.quality = quality;
    }

    public Integer getStartQuantity() {
        return startQuantity;
    }

    public void setStartQuantity(Integer startQuantity) {
        this.startQuantity = startQuantity;
    }

    public Integer getFinishQuantity() {
        return finishQuantity;
    }

    public void setFinishQuantity(Integer finishQuantity) {
        this.finishQuantity = finishQuantity;
    }

    @JsonIgnore
    public Affiliate getAffiliate() {
        // Walks place, then area, then warehouse, and a null at any step yields null; a warehouse
        // without an affiliate also yields null.
        if (this.place != null && this.place.getArea() != null && this.place.getArea().getWh() != null) {
            return this.place.getArea().getWh().getAffiliate();
        }
        return null;
    }

    @JsonIgnore
    public Warehouse getWarehouse() {
        // Null when there is no place or the place has no area.
        if (this.place != null && this.place.getArea() != null) {
            return this.place.getArea().getWh();
        }
        return null;
    }

    @JsonIgnore
    public StorageArea getStorageArea(){
        // Null both when there is no place and when the place has no area.
        if (this.place != null){
            return this.place.getArea();
        }
        return null;
    }

    @JsonIgnore
    public String getDocOrderCode() {
        // Prefers the order's code and falls back to its inventory code only when the code is
        // null, so an empty code is still returned as is. Example: a null code with an inventory
        // code set returns the inventory code.
        if (this.invoice != null && this.invoice.getDocOrder() != null) {
            return this.invoice.getDocOrder().getCode() != null
                    ? this.invoice.getDocOrder().getCode()
                    : this.invoice.getDocOrder().getInventoryCode();
        }
        return null;
    }

    @JsonIgnore
    public String getInvoiceCode() {
        if (this.invoice != null) {
            return this.invoice.getCode();
        }
        return null;
    }

    @JsonIgnore
    public Boolean isInventoryFirstEntry() {
        // Boxed so that null can mean no invoice or no order, apart from the order's own true or
        // false; callers that unbox must check for null first.
        if (this.invoice != null && this.invoice.getDocOrder() != null) {
            return this.invoice.getDocOrder().getInventoryFirstEntry();
        }
        return null;
    }
}
