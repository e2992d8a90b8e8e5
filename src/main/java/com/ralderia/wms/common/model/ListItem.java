/*
 * Presents a single line of work, taken from either a control list or a pick list, in one common
 * JSON shape. It covers the place, order item, entity, product, amounts, quality, series, batch
 * and dates. Two constructors map the source classes' different getters onto the same fields.
 * Boxed numeric and Boolean types let every value stay null when the source, or the JSON, does not
 * provide it.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.util.UUID;

public class ListItem {

    @JsonProperty("id")
    private UUID id;

    /**
     * A Boolean rather than a boolean, so it may be null. For example, a JSON body without
     * "full_entity" leaves it null, and unboxing it then throws NullPointerException.
     */
    @JsonProperty("full_entity")
    private Boolean fullEntity;

    @JsonProperty("place")
    private StoragePlace place;

    @JsonProperty("order_item")
    private OrderItem orderItem;

    @JsonProperty("entity")
    private Entity entity;

    @JsonProperty("product")
    private Product product;

    /**
     * Nullable like weight and volume, so arithmetic on the getter's result needs a null check
     * before unboxing.
     */
    @JsonProperty("quantity")
    private Double quantity;

    @JsonProperty("weight")
    private Double weight;

    @JsonProperty("volume")
    private Double volume;

    @JsonProperty("quality")
    private Quality quality;

    @JsonProperty("series")
    private Series series;

    @JsonProperty("batch")
    private String batch;

    /**
     * Both date fields are plain LocalDate values without a time part, converted by the project's
     * own LocalDate serializer and deserializer.
     */
    @JsonProperty("expiration_date")
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    private LocalDate expirationDate;

    @JsonProperty("manufacture_date")
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    private LocalDate manufactureDate;

    public ListItem() {
    }

    /**
     * Takes the finish values from the control item for product, batch, series, quality, quantity,
     * weight, volume, both dates and entity. id, fullEntity, orderItem and place are copied
     * unchanged. Every one of the fourteen fields is assigned. A null src leaves them all null.
     */
    public ListItem(ControlListItem src) {
        if(src == null) return;

        this.id = src.getId();
        this.fullEntity = src.getFullEntity();
        this.orderItem = src.getOrderItem();
        this.product = src.getFinishProduct();
        this.batch = src.getFinishBatch();
        this.series = src.getFinishSeries();
        this.quality = src.getFinishQuality();
        this.quantity = src.getFinishQuantity();
        this.weight = src.getFinishWeight();
        this.volume = src.getFinishVolume();
        this.expirationDate = src.getFinishExpirationDate();
        this.manufactureDate = src.getFinishManufactureDate();
        this.entity = src.getFinishEntity();
        this.place = src.getPlace();
    }

    /**
     * Unlike the control-list constructor, this one takes product, batch, series, quality, the
     * dates and entity as the pick item holds them. Only quantity, weight and volume come from the
     * finish getters. fullEntity is read through isFullEntity. A null src leaves every field null.
     */
    public ListItem(PickListItem src) {
        if(src == null) return;

        this.id = src.getId();
        this.fullEntity = src.isFullEntity();
        this.orderItem = src.getOrderItem();
        this.product = src.getProduct();
        this.batch = src.getBatch();
        this.series = src.getSeries();
        this.quality = src.getQuality();
        this.quantity = src.getFinishQuantity();
        this.weight = src.getFinishWeight();
        this.volume = src.getFinishVolume();
        this.expirationDate = src.getExpirationDate();
        this.manufactureDate = src.getManufactureDate();
        this.entity = src.getEntity();
        this.place = src.getPlace();
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public Boolean getFullEntity() {
        return fullEntity;
    }

    public void setFullEntity(Boolean fullEntity) {
        this.fullEntity = fullEntity;
    }

    public StoragePlace getPlace() {
        return place;
    }

    public void setPlace(StoragePlace place) {
        this.place = place;
    }

    public OrderItem getOrderItem() {
        return orderItem;
    }

    public void setOrderItem(OrderItem orderItem) {
        this.orderItem = orderItem;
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

    public Double getQuantity() {
        return quantity;
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public Double getVolume() {
        return volume;
    }

    public void setVolume(Double volume) {
        this.volume = volume;
    }

    public Quality getQuality() {
        return quality;
    }

    public void setQuality(Quality quality) {
        this.quality = quality;
    }

    public Series getSeries() {
        return series;
    }

    public void setSeries(Series series) {
        this.series = series;
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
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
}
