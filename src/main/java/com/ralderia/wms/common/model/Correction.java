/*
 * Holds one stock correction record and maps it to and from JSON under snake_case property names,
 * using custom serializers for its date and date-time fields. Besides plain getters and setters,
 * it has @JsonIgnore helpers that walk from the storage place to its area, warehouse and
 * affiliate, read product and invoice details, and choose weight or count by product unit. Each
 * helper returns null when any link in its chain is null. The copy constructor copies field
 * references, so the copy shares the referenced objects with its source.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.UUID;

/**Корректировка*/
public class Correction {
    /**
     * Public metadata names for the record, its view and its short view; no code in this class
     * reads them.
     */
    public static final String METADATA_NAME = "correction";
    public static final String VIEW_METADATA_NAME = "correction_view";
    public static final String SHORT_VIEW_METADATA_NAME = "correction_view_short";

    @JsonProperty("id")
    private UUID id;
    @JsonProperty("type")
    private CorrectionType type;
    /**
     * Correction time is parsed and written by the custom LocalDateTime (de)serializers rather
     * than Jackson's defaults.
     */
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)@JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonProperty("correction_date")
    private LocalDateTime correctionDate;
    @JsonProperty("created_employee")
    private Employee createdEmployee;
    @JsonProperty("invoice")
    private DocOrderInvoice invoice;
    @JsonProperty("pick_list_item")
    private PickListItem pickListItem;
    @JsonProperty("correction_item")
    private CorrectionItem correctionItem;
    @JsonProperty("place")
    private StoragePlace place;
    @JsonProperty("entity")
    private Entity entity;
    @JsonProperty("product")
    private Product product;
    /**
     * Start and finish state are each stored both as a count and as a weight;
     * getProductStartQuantity and getProductFinishQuantity pick one of each pair.
     */
    @JsonProperty("start_quantity")
    private Double startQuantity;
    @JsonProperty("start_weight")
    private Double startWeight;
    @JsonProperty("finish_quantity")
    private Double finishQuantity;
    @JsonProperty("finish_weight")
    private Double finishWeight;
    @JsonProperty("quality")
    private Quality quality;
    @JsonProperty("series")
    private Series series;
    @JsonProperty("batch")
    private String batch;
    /**
     * Expiration and manufacture dates are date-only and go through the custom LocalDate
     * (de)serializers.
     */
    @JsonProperty("expiration_date")
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    private LocalDate expirationDate;
    @JsonProperty("manufacture_date")
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    private LocalDate manufactureDate;

    /**
     * Jackson needs a no-argument constructor to create instances during deserialization; every
     * field starts as null.
     */
    public Correction() { }

    /**
     * A null source yields an instance with all fields null. Referenced objects such as place,
     * product and invoice are shared with the source, not duplicated.
     */
    public Correction(Correction src) {
        if (src == null)
            return;
        id = src.id;
        type = src.type;
        correctionDate = src.correctionDate;
        createdEmployee = src.createdEmployee;
        place = src.place;
        entity = src.entity;
        product = src.product;
        invoice = src.invoice;
        pickListItem = src.pickListItem;
        correctionItem = src.correctionItem;
        startQuantity = src.startQuantity;
        startWeight = src.startWeight;
        batch = src.batch;
        series = src.series;
        quality = src.quality;
        finishQuantity = src.finishQuantity;
        finishWeight = src.finishWeight;
        expirationDate = src.expirationDate;
        manufactureDate = src.manufactureDate;
    }

    public UUID getId() {return id;}

    public void setId(UUID id) {this.id = id;}

    public CorrectionType getType() { return type; }

    public void setType(CorrectionType type) { this.type = type; }

    public LocalDateTime getCorrectionDate() { return correctionDate; }

    public void setCorrectionDate(LocalDateTime correctionDate) { this.correctionDate = correctionDate; }

    public Employee getCreatedEmployee() { return createdEmployee; }

    public void setCreatedEmployee(Employee createdEmployee) { this.createdEmployee = createdEmployee; }

    public DocOrderInvoice getInvoice() { return invoice; }

    public void setInvoice(DocOrderInvoice invoice) { this.invoice = invoice; }

    public PickListItem getPickListItem() { return pickListItem; }

    public void setPickListItem(PickListItem pickLisItem) { this.pickListItem = pickLisItem; }

    public CorrectionItem getCorrectionItem() { return correctionItem; }

    public void setCorrectionItem(CorrectionItem correctionItem) { this.correctionItem = correctionItem; }

    public StoragePlace getPlace() { return place; }

    public void setPlace(StoragePlace place) { this.place = place; }

    public Entity getEntity() { return entity; }

    public void setEntity(Entity entity) { this.entity = entity; }

    public Product getProduct() { return product; }

    public void setProduct(Product product) { this.product = product; }

    public Double getStartQuantity() { return startQuantity; }

    public void setStartQuantity(Double startQuantity) { this.startQuantity = startQuantity; }

    public Double getStartWeight() { return startWeight; }

    public void setStartWeight(Double startWeight) { this.startWeight = startWeight; }

    public Double getFinishQuantity() { return finishQuantity; }

    public void setFinishQuantity(Double finishQuantity) { this.finishQuantity = finishQuantity; }

    public Double getFinishWeight() { return finishWeight; }

    public void setFinishWeight(Double finishWeight) { this.finishWeight = finishWeight; }

    public Quality getQuality() { return quality; }

    public void setQuality(Quality quality) { this.quality = quality; }

    public Series getSeries() { return series; }

    public void setSeries(Series series) { this.series = series; }

    public String getBatch() { return batch; }

    public void setBatch(String batch) { this.batch = batch; }

    public LocalDate getExpirationDate() { return expirationDate; }

    public void setExpirationDate(LocalDate expirationDate) { this.expirationDate = expirationDate; }

    public LocalDate getManufactureDate() { return manufactureDate; }

    public void setManufactureDate(LocalDate manufactureDate) { this.manufactureDate = manufactureDate; }

    @JsonIgnore
    public Affiliate getAffiliate(){
        if (place!=null && place.getArea()!=null && place.getArea().getWh()!=null){
            return place.getArea().getWh().getAffiliate();
        }
        return null;
    }

    @JsonIgnore
    public Warehouse getWarehouse(){
        if (place!=null && place.getArea()!=null) {
            return place.getArea().getWh();
        }
        return null;
    }

    @JsonIgnore
    public StorageArea getStorageArea(){
        if (place!=null){
            return place.getArea();
        }
        return null;
    }

    @JsonIgnore
    public String getProductArticleNumber(){
        if (product!=null){
            return product.getArticleNumber();
        }
        return null;
    }

    @JsonIgnore
    public String getProductName(){
        if (product!=null){
            return product.getProductName();
        }
        return null;
    }

    @JsonIgnore
    public Unit getProductUnit(){
        if (product!=null){
            return product.getUnit();
        }
        return null;
    }

    /**
     * Falls back to the doc order's inventory code when its regular code is null, so inventory
     * orders still show a code.
     */
    @JsonIgnore
    public String getDocOrderCode(){
        if (invoice!=null && invoice.getDocOrder()!=null){
            return invoice.getDocOrder().getCode()!=null ? invoice.getDocOrder().getCode() : invoice.getDocOrder().getInventoryCode();
        }
        return null;
    }

    @JsonIgnore
    public String getInvoiceCode(){
        if (invoice!=null){
            return invoice.getCode();
        }
        return null;
    }

    /**
     * Returns a Boolean, so null (no invoice or doc order) is kept apart from false (a doc order
     * that says this is not a first entry).
     */
    @JsonIgnore
    public Boolean isInventoryFirstEntry(){
        if (invoice!=null && invoice.getDocOrder()!=null){
            return invoice.getDocOrder().getInventoryFirstEntry();
        }
        return null;
    }

    /**
     * Without a product this returns null even if startQuantity or startWeight is set. A product
     * with no unit falls through to startQuantity. For example, a unit of type 2 with startWeight
     * 12.5 and startQuantity 3 gives 12.5.
     */
    @JsonIgnore
    public Double getProductStartQuantity(){
        if (product!=null){
            // unit type 2 is measured by weight
            if ((product.getUnit()!=null && product.getUnit().getUnitType() == 2)){
                return startWeight;
            }
            else{
                return startQuantity;
            }
        }
        return null;
    }

    /**
     * Mirrors getProductStartQuantity with the finish fields: unit type 2 yields finishWeight, any
     * other unit or a missing unit yields finishQuantity, and a missing product yields null.
     */
    @JsonIgnore
    public Double getProductFinishQuantity(){
        if (product!=null){
            // unit type 2 is measured by weight
            if ((product.getUnit()!=null && product.getUnit().getUnitType() == 2)){
                return finishWeight;
            }
            else{
                return finishQuantity;
            }
        }
        return null;
    }
}
