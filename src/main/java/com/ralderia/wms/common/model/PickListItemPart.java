/*
 * Holds one portion of a pick-list item as a JSON-mapped bean, with Jackson binding each field to
 * the snake_case name in its @JsonProperty and dates going through LocalDateSerializer and
 * LocalDateDeserializer. A part can start empty, start as a field-by-field copy of another part,
 * or start empty and then be filled by copyFromParent from a PickListItem. copyFromParent records
 * that item's id as parentId. equals and hashCode cover the same fields and treat any two blank
 * batches as one value, so the two stay consistent. Nested objects are passed by reference between
 * copies and are never cloned.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class PickListItemPart {
    
    /**
     * This part's own identifier. copyFromParent never sets it, so it keeps whatever was
     * deserialized or set through setId.
     */
    @JsonProperty("id")
    private UUID id;
    
    /**
     * Id of the PickListItem this part was filled from, taken from src.getId() in copyFromParent.
     */
    @JsonProperty("parent_id")
    private UUID parentId;

    /**
     * Boxed, so a value missing from JSON stays null. equals treats null and false as different
     * values.
     */
    @JsonProperty("full_entity")
    private Boolean fullEntity;

    @JsonProperty("place")
    private StoragePlace place;
    
    @JsonProperty("order_item")
    private OrderItem orderItem;
    
    /**
     * invoice, order and task are carried over by the copy constructor, but copyFromParent leaves
     * them alone and equals and hashCode ignore them.
     */
    @JsonProperty("invoice")
    private DocOrderInvoice invoice;
    
    @JsonProperty("order")
    private DocOrder order;

    @JsonProperty("task")
    private Task task;

    @JsonProperty("product")
    private Product product;
    
    /**
     * For equals and hashCode, null, empty and whitespace-only batches all count as the same
     * value.
     */
    @JsonProperty("batch")
    private String batch;
    
    @JsonProperty("series")
    private Series series;
    
    @JsonProperty("quality")
    private Quality quality;
    
    /**
     * The start quantity, weight and volume are boxed Doubles compared with Objects.equals, so 1.0
     * equals 1.00 but 0.0 does not equal -0.0.
     */
    @JsonProperty("start_quantity")
    private Double startQuantity;

    @JsonProperty("start_weight")
    private Double startWeight;
    
    @JsonProperty("start_volume")
    private Double startVolume;
    
    /**
     * Both dates are written and read through LocalDateSerializer and LocalDateDeserializer
     * instead of Jackson's default date handling.
     */
    @JsonProperty("expiration_date")
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    private LocalDate expirationDate;
    
    @JsonProperty("manufacture_date")
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    private LocalDate manufactureDate;
    
    @JsonProperty("entity")
    private Entity entity;
    
    @JsonProperty("type")
    private PickListItemType type;
    
    @JsonProperty("status")
    private PickListItemStatus status;

    
    /**
     * Used for deserialization. Every field starts null.
     */
    public PickListItemPart() {
    }
    
    /**
     * Shallow copy: each field, id included, takes src's reference, so both parts share the same
     * product, place and other nested objects. A null src gives a part with every field null, the
     * same state the no-arg constructor produces.
     */
    public PickListItemPart(PickListItemPart src) {
        if(src == null){
            return;
        }
        this.id = src.id;
        this.parentId = src.parentId;
        this.fullEntity = src.fullEntity;
        this.orderItem = src.orderItem;
        this.order = src.order;
        this.task = src.task;
        this.invoice = src.invoice;
        this.product = src.product;
        this.batch = src.batch;
        this.series = src.series;
        this.quality = src.quality;
        this.startQuantity = src.startQuantity;
        this.startWeight = src.startWeight;
        this.startVolume = src.startVolume;
        this.expirationDate = src.expirationDate;
        this.manufactureDate = src.manufactureDate;
        this.entity = src.entity;
        this.place = src.place;
        this.type = src.type;
        this.status = src.status;
    }
    
    /**
     * Overwrites this part's item data with src's values and sets parentId to src's id. It leaves
     * id, invoice, order and task as they were, so a fresh part filled this way keeps a null id
     * until setId is called. A null src changes nothing.
     */
    public void copyFromParent(PickListItem src) {
        if(src == null){
            return;
        }
        this.parentId = src.getId();
        this.fullEntity = src.isFullEntity();
        this.orderItem = src.getOrderItem();
        this.product = src.getProduct();
        this.batch = src.getBatch();
        this.series = src.getSeries();
        this.quality = src.getQuality();
        this.startQuantity = src.getStartQuantity();
        this.startWeight = src.getStartWeight();
        this.startVolume = src.getStartVolume();
        this.expirationDate = src.getExpirationDate();
        this.manufactureDate = src.getManufactureDate();
        this.entity = src.getEntity();
        this.place = src.getPlace();
        this.type = src.getType();
        this.status = src.getStatus();
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public UUID getParentId() {
        return parentId;
    }

    public void setParentId(UUID parentId) {
        this.parentId = parentId;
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

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public StoragePlace getPlace() {
        return place;
    }

    public void setPlace(StoragePlace place) {
        this.place = place;
    }

    public PickListItemType getType() {
        return type;
    }

    public void setType(PickListItemType type) {
        this.type = type;
    }

    public PickListItemStatus getStatus() {
        return status;
    }

    public void setStatus(PickListItemStatus status) {
        this.status = status;
    }

    public DocOrderInvoice getInvoice() {
        return invoice;
    }

    public void setInvoice(DocOrderInvoice invoice) {
        this.invoice = invoice;
    }

    public DocOrder getOrder() {
        return order;
    }

    public void setOrder(DocOrder order) {
        this.order = order;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }
    
    /**
     * getClass() must match exactly, so a subclass instance never equals a PickListItemPart. Every
     * field except invoice, order and task is compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PickListItemPart item = (PickListItemPart) o;
        // The batch clause lets null, "" and "  " match each other. For example, a part with batch
        // null equals one with batch " " when all other fields agree, while non-blank batches must
        // match character for character.
        return Objects.equals(id, item.id) && Objects.equals(parentId, item.parentId)
                && Objects.equals(product, item.product) && Objects.equals(orderItem, item.orderItem)
                && Objects.equals(fullEntity, item.fullEntity) && Objects.equals(place, item.place)
                && ((StringUtils.isBlank(batch) && StringUtils.isBlank(item.batch)) || Objects.equals(batch, item.batch))
                && Objects.equals(series, item.series) && Objects.equals(startQuantity, item.startQuantity)
                && Objects.equals(startWeight, item.startWeight) && Objects.equals(startVolume, item.startVolume)
                && Objects.equals(quality, item.quality) && Objects.equals(expirationDate, item.expirationDate)
                && Objects.equals(manufactureDate, item.manufactureDate) && Objects.equals(entity, item.entity)
                && Objects.equals(type, item.type) && Objects.equals(status, item.status);
    }
    
    /**
     * Blank batches are hashed as null to match equals, so the null and " " parts from the batch
     * example hash the same. All fields are mutable, so changing one after the part is stored in a
     * HashSet or used as a HashMap key changes its hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, parentId, fullEntity, place, orderItem, product, StringUtils.isBlank(batch) ? null : batch, series, quality, startQuantity, startWeight, startVolume, expirationDate, manufactureDate, entity, type, status);
    }

}
