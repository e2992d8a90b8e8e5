/*
 * Carries a single tare record for transfer as JSON: an entity, its tare type, an integer quantity
 * and a quality, under the keys entity, tare_type, quantity and quality. The copy constructor,
 * equals and hashCode all cover the same four fields, so two instances whose fields are equal
 * compare equal and hash alike.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class EntityTare {

    @JsonProperty("entity")
    private Entity entity;

    @JsonProperty("tare_type")
    TareType tareType;

    @JsonProperty("quantity")
    Integer quantity;

    @JsonProperty("quality")
    Quality quality;

    public EntityTare() {
    }

    /**
     * Copies the field references rather than the referenced objects, so the copy shares its
     * Entity, TareType and Quality instances with src. A null src yields an instance whose every
     * field is null.
     */
    public EntityTare(EntityTare src) {
        if(src == null) return;
        this.entity = src.entity;
        this.tareType = src.tareType;
        this.quantity = src.quantity;
        this.quality = src.quality;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public TareType getTareType() {
        return tareType;
    }

    public void setTareType(TareType tareType) {
        this.tareType = tareType;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EntityTare tare = (EntityTare) o;
        // Uses Objects.equals on each field, so two null quantities match, while a null and a zero
        // quantity do not.
        return Objects.equals(entity, tare.entity) && Objects.equals(tareType, tare.tareType) && Objects.equals(quantity, tare.quantity) && Objects.equals(quality, tare.quality);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entity, tareType, quantity, quality);
    }
}
