/*
 * Records one change of stock at a storage place. It holds what is stored (product, batch, series,
 * quality, dates and entity), the quantity and weight before, after and as a delta, the document
 * items and order or invoice behind the change, the start and finish places, and the change time.
 * The constructors only seed the stored-item attributes from a copy, an entity item, a pick list
 * item, a control list item or a correction. Quantities, weights, document links and change time
 * are left for the setters. Every field maps one to one onto a snake_case JSON property.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.time.LocalDateTime;

public class ProductPlaceChange {

    @JsonProperty("place")
    private StoragePlace place;

    /**
     * The entity the stock belongs to; every non-copy constructor takes it from its source, using
     * the finish-side getter for a control list item.
     */
    @JsonProperty("entity")
    private Entity entity;

    @JsonProperty("product")
    private Product product;

    @JsonProperty("batch")
    private String batch;

    @JsonProperty("series")
    private Series series;

    @JsonProperty("quality")
    private Quality quality;

    /**
     * Dates are converted by the project's own LocalDate serializer and deserializer rather than
     * by default Jackson handling.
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
     * Old, new and delta values are stored independently. Nothing in this class derives one from
     * the others or checks that new minus old equals delta, so callers set all of them.
     */
    @JsonProperty("old_quantity")
    private Double oldQuantity;

    @JsonProperty("old_weight")
    private Double oldWeight;

    @JsonProperty("new_quantity")
    private Double newQuantity;

    @JsonProperty("new_weight")
    private Double newWeight;

    @JsonProperty("delta_quantity")
    private Double deltaQuantity;

    @JsonProperty("delta_weight")
    private Double deltaWeight;

    /**
     * Links to the document line behind the change. Only the copy constructor fills these, so even
     * the constructor taking a PickListItem leaves pickListItem null.
     */
    @JsonProperty("pick_list_item")
    private PickListItem pickListItem;

    @JsonProperty("control_list_item")
    private ControlListItem controlListItem;

    @JsonProperty("correction_item")
    private CorrectionItem correctionItem;

    /**
     * Order and invoice are set only through setters or the copy constructor.
     */
    @JsonProperty("order")
    private DocOrder order;

    @JsonProperty("invoice")
    private DocOrderInvoice invoice;

    /**
     * Only the copy constructor and the Correction constructor set these two places.
     */
    @JsonProperty("start_place")
    private StoragePlace startPlace;

    @JsonProperty("finish_place")
    private StoragePlace finishPlace;

    /**
     * Converted by the project's own LocalDateTime classes; no constructor except the copy
     * constructor sets it.
     */
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonProperty("change_time")
    private LocalDateTime changeTime;

    public ProductPlaceChange() {}

    /**
     * Copies the fields one by one; referenced objects such as product and place are shared, not
     * cloned. A null src, here and in every other constructor, returns early and leaves an empty
     * change with all fields null.
     */
    public ProductPlaceChange(ProductPlaceChange src) {
        if (src == null) return;
        this.product = src.product;
        this.batch = src.batch;
        this.series = src.series;
        this.quality = src.quality;
        this.expirationDate = src.expirationDate;
        this.manufactureDate = src.manufactureDate;
        this.entity = src.entity;
        this.place = src.place;
        this.oldQuantity = src.oldQuantity;
        this.oldWeight = src.oldWeight;
        this.newQuantity = src.newQuantity;
        this.newWeight = src.newWeight;
        this.deltaQuantity = src.deltaQuantity;
        this.deltaWeight = src.deltaWeight;
        this.pickListItem = src.pickListItem;
        this.controlListItem = src.controlListItem;
        this.correctionItem = src.correctionItem;
        this.order = src.order;
        this.invoice = src.invoice;
        this.startPlace = src.startPlace;
        this.finishPlace = src.finishPlace;
        this.changeTime = src.changeTime;
    }

    /**
     * Takes the item's product attributes and entity but no place, so place, startPlace and
     * finishPlace stay null until they are set.
     */
    public ProductPlaceChange(EntityItem src) {
        if (src == null) return;
        this.product = src.getProduct();
        this.batch = src.getBatch();
        this.series = src.getSeries();
        this.quality = src.getQuality();
        this.expirationDate = src.getExpirationDate();
        this.manufactureDate = src.getManufactureDate();
        this.entity = src.getEntity();
    }

    /**
     * Works like the entity item constructor but also takes the item's place; src itself is not
     * stored in pickListItem.
     */
    public ProductPlaceChange(PickListItem src) {
        if (src == null) return;
        this.product = src.getProduct();
        this.batch = src.getBatch();
        this.series = src.getSeries();
        this.quality = src.getQuality();
        this.expirationDate = src.getExpirationDate();
        this.manufactureDate = src.getManufactureDate();
        this.entity = src.getEntity();
        this.place = src.getPlace();
    }

    /**
     * Takes the product attributes and entity from the item's getFinish getters, while place comes
     * from its plain getPlace.
     */
    public ProductPlaceChange(ControlListItem src) {
        if (src == null) return;
        this.product = src.getFinishProduct();
        this.batch = src.getFinishBatch();
        this.series = src.getFinishSeries();
        this.quality = src.getFinishQuality();
        this.expirationDate = src.getFinishExpirationDate();
        this.manufactureDate = src.getFinishManufactureDate();
        this.entity = src.getFinishEntity();
        this.place = src.getPlace();
    }

    /**
     * Uses the correction's one place for place, startPlace and finishPlace alike, so the change
     * starts and finishes at the same place; correctionItem stays null.
     */
    public ProductPlaceChange(Correction src) {
        if (src == null) return;
        this.product = src.getProduct();
        this.batch = src.getBatch();
        this.series = src.getSeries();
        this.quality = src.getQuality();
        this.expirationDate = src.getExpirationDate();
        this.manufactureDate = src.getManufactureDate();
        this.entity = src.getEntity();
        this.place = src.getPlace();
        this.startPlace = src.getPlace();
        this.finishPlace = src.getPlace();
    }

    public StoragePlace getPlace() {
        return place;
    }

    public void setPlace(StoragePlace place) {
        this.place = place;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public Series getSeries() {
        return series;
    }

    public void setSeries(Series series) {
        this.series = series;
    }

    public Quality getQuality() {
        return quality;
    }

    public void setQuality(Quality quality) {
        this.quality = quality;
    }

    public LocalDate getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(LocalDate expirationDate) {
        this.expirationDate = expirationDate;
    }

    public LocalDate getManufactureDate() {
        return manufactureDate;
    }

    public void setManufactureDate(LocalDate manufactureDate) {
        this.manufactureDate = manufactureDate;
    }

    public Double getOldQuantity() {
        return oldQuantity;
    }

    public void setOldQuantity(Double oldQuantity) {
        this.oldQuantity = oldQuantity;
    }

    public Double getOldWeight() {
        return oldWeight;
    }

    public void setOldWeight(Double oldWeight) {
        this.oldWeight = oldWeight;
    }

    public Double getNewQuantity() {
        return newQuantity;
    }

    public void setNewQuantity(Double newQuantity) {
        this.newQuantity = newQuantity;
    }

    public Double getNewWeight() {
        return newWeight;
    }

    public void setNewWeight(Double newWeight) {
        this.newWeight = newWeight;
    }

    public Double getDeltaQuantity() {
        return deltaQuantity;
    }

    public void setDeltaQuantity(Double deltaQuantity) {
        this.deltaQuantity = deltaQuantity;
    }

    public Double getDeltaWeight() {
        return deltaWeight;
    }

    public void setDeltaWeight(Double deltaWeight) {
        this.deltaWeight = deltaWeight;
    }

    public PickListItem getPickListItem() {
        return pickListItem;
    }

    public void setPickListItem(PickListItem pickListItem) {
        this.pickListItem = pickListItem;
    }

    public ControlListItem getControlListItem() {
        return controlListItem;
    }

    public void setControlListItem(ControlListItem controlListItem) {
        this.controlListItem = controlListItem;
    }

    public CorrectionItem getCorrectionItem() {
        return correctionItem;
    }

    public void setCorrectionItem(CorrectionItem correctionItem) {
        this.correctionItem = correctionItem;
    }

    public DocOrder getOrder() {
        return order;
    }

    public void setOrder(DocOrder order) {
        this.order = order;
    }

    public DocOrderInvoice getInvoice() {
        return invoice;
    }

    public void setInvoice(DocOrderInvoice invoice) {
        this.invoice = invoice;
    }

    public StoragePlace getStartPlace() {
        return startPlace;
    }

    public void setStartPlace(StoragePlace startPlace) {
        this.startPlace = startPlace;
    }

    public StoragePlace getFinishPlace() {
        return finishPlace;
    }

    public void setFinishPlace(StoragePlace finishPlace) {
        this.finishPlace = finishPlace;
    }

    public LocalDateTime getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(LocalDateTime changeTime) {
        this.changeTime = changeTime;
    }
}
