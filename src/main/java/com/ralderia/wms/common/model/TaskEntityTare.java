/*
 * Describes one tare line: a task, an entity, a tare type with a quantity, a quality, a weight, a
 * place and lastTareTypeQuantity. The copy constructor copies every field by reference. equals and
 * hashCode use every field except lastTareTypeQuantity.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

public class TaskEntityTare {
    public static final String METADATA_NAME = "taskentitytare";

    @JsonProperty("id")
    private UUID id;
    @JsonProperty("task")
    private Task task;
    @JsonProperty("entity")
    private Entity entity;
    @JsonProperty("tare_type")
    private TareType tareType;
    @JsonProperty("tare_type_quantity")
    private Integer tareTypeQuantity;
    @JsonProperty("quality")
    private Quality quality;
    @JsonProperty("weight")
    private Double weight;
    @JsonProperty("place")
    private StoragePlace place;

    /**
     * Excluded from equals and hashCode, so changing it does not change how TaskEntity matches
     * this tare in its tare list.
     */
    @JsonProperty("last_tare_type_quantity")
    private Integer lastTareTypeQuantity;

    /**
     * Leaves every field null, quantities included.
     */
    public TaskEntityTare() {
    }

    /**
     * All nine fields are shared references, so the copy points at the same task, entity, type,
     * quality and place; a null source leaves every field null.
     */
    public TaskEntityTare(TaskEntityTare src) {
        if (src == null)
            return;
        this.id = src.id;
        this.task = src.task;
        this.entity = src.entity;
        this.tareType = src.tareType;
        this.tareTypeQuantity = src.tareTypeQuantity;
        this.quality = src.quality;
        this.weight = src.weight;
        this.lastTareTypeQuantity = src.lastTareTypeQuantity;
        this.place = src.place;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    @JsonIgnore
    public String getTareTypeCode() {
        if (tareType != null)
            return tareType.getCode();
        return null;
    }

    public TareType getTareType() {
        return tareType;
    }

    public void setTareType(TareType tareType) {
        this.tareType = tareType;
    }

    public Integer getTareTypeQuantity() {
        return tareTypeQuantity;
    }

    public void setTareTypeQuantity(Integer tareTypeQuantity) {
        this.tareTypeQuantity = tareTypeQuantity;
    }

    public Quality getQuality() {
        return quality;
    }

    public void setQuality(Quality quality) {
        this.quality = quality;
    }

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public Integer getLastTareTypeQuantity() {
        return lastTareTypeQuantity;
    }

    public void setLastTareTypeQuantity(Integer lastTareTypeQuantity) {
        this.lastTareTypeQuantity = lastTareTypeQuantity;
    }

    public StoragePlace getPlace() {
        return place;
    }

    public void setPlace(StoragePlace place) {
        this.place = place;
    }

    /**
     * The place is compared with its full equals here, while TaskEntity compares only place ids.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TaskEntityTare tare = (TaskEntityTare) o;
        return Objects.equals(id, tare.id) &&
                Objects.equals(task, tare.task) &&
                Objects.equals(entity, tare.entity) &&
                Objects.equals(tareType, tare.tareType) &&
                Objects.equals(tareTypeQuantity, tare.tareTypeQuantity) &&
                Objects.equals(quality, tare.quality) &&
                Objects.equals(place, tare.place) &&
                Objects.equals(weight, tare.weight);
    }

    /**
     * Hashes the same eight fields that equals compares, so equal tares always share a hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, task, entity, tareType, tareTypeQuantity, quality, place, weight);
    }
}
