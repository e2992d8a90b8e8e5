/*
 * Holds one item line of a task and binds it to JSON through Jackson, using snake_case names and
 * custom LocalDate serializers for the two dates. The copy constructor makes a shallow copy.
 * equals and hashCode compare lines by content rather than by id, and treat a blank batch like a
 * missing one.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.util.Objects;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;

@Setter
@Getter
public class TaskItem {

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("order_item")
    private OrderItem orderItem;

    @JsonProperty("product")
    private Product product;

    @JsonProperty("batch")
    private String batch;

    @JsonProperty("series")
    private Series series;

    @JsonProperty("quality")
    private Quality quality;

    @JsonProperty("quantity")
    private Double quantity;

    @JsonProperty("weight")
    private Double weight;

    @JsonProperty("volume")
    private Double volume;

    @JsonProperty("expiration_date")
    @JsonSerialize(using = LocalDateSerializer.class)
    @JsonDeserialize(using = LocalDateDeserializer.class)
    private LocalDate expirationDate;

    @JsonProperty("manufacture_date")
    @JsonSerialize(using = LocalDateSerializer.class)
    @JsonDeserialize(using = LocalDateDeserializer.class)
    private LocalDate manufactureDate;

    @JsonProperty("entity")
    private Entity entity;

    /**
     * Lombok generates no accessors for this field; in this class only Jackson, through the
     * annotated field, and the copy constructor set it.
     */
    @JsonProperty("order_item_id")
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private UUID orderItemId;

    public TaskItem() {
    }

    /**
     * A null source leaves every field null. The id is not copied, so the copy starts without one,
     * and the other object references are shared with the source.
     */
    public TaskItem(TaskItem src) {
        if (src == null) {
            return;
        }
        this.orderItem = src.orderItem;
        this.product = src.product;
        this.batch = src.batch;
        this.series = src.series;
        this.quality = src.quality;
        this.quantity = src.quantity;
        this.weight = src.weight;
        this.volume = src.volume;
        this.expirationDate = src.expirationDate;
        this.manufactureDate = src.manufactureDate;
        this.entity = src.entity;
        // Rebuilds the UUID from its string form, which gives an equal value in a separate
        // instance.
        this.orderItemId = src.orderItemId != null ? UUID.fromString(src.orderItemId.toString()) : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TaskItem docItem = (TaskItem) o;
        // Only content fields are compared; id and quantity are left out, so lines that differ
        // only in those are equal. Null, empty and whitespace-only batches all match one another.
        return Objects.equals(product, docItem.product) &&
                Objects.equals(orderItem, docItem.orderItem) &&
                (StringUtils.isBlank(batch) && StringUtils.isBlank(docItem.batch) ||
                        Objects.equals(batch, docItem.batch)) &&
                Objects.equals(series, docItem.series) &&
                Objects.equals(quality, docItem.quality) &&
                Objects.equals(weight, docItem.weight) &&
                Objects.equals(volume, docItem.volume) &&
                Objects.equals(expirationDate, docItem.expirationDate) &&
                Objects.equals(manufactureDate, docItem.manufactureDate) &&
                Objects.equals(entity, docItem.entity) &&
                Objects.equals(orderItemId, docItem.orderItemId);
    }

    @Override
    public int hashCode() {
        // Hashes the fields that equals compares and maps a blank batch to null, so batch "" and
        // batch null give the same hash, as equals requires.
        return Objects.hash(orderItem, product, StringUtils.isBlank(batch) ? null : batch, series, quality,
                weight, volume, expirationDate, manufactureDate, entity, orderItemId);
    }
}
