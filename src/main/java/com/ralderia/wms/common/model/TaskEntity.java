/*
 * Links a task to an entity, with row counts, two weights, a storage place, a delete flag and a
 * list of tares, all mapped to JSON by Jackson. A copy shares the task, entity and place
 * references with its source and rebuilds only the tare list. equals and hashCode look at the
 * place only through its id and compare tares without regard to order. Unlike in Task, a null tare
 * list does not equal an empty one.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TaskEntity {
    public static final String METADATA_INCOME_NAME = "taskentity_income";
    public static final String METADATA_EXPENSE_NAME = "taskentity_expense";

    @JsonProperty("task")
    private Task task;

    @JsonProperty("entity")
    private Entity entity;

    /**
     * The primitive flags and counts start as false and 0 and are never null; equals compares them
     * through boxing with Objects.equals.
     */
    @JsonProperty("doc_order_entity")
    private boolean docOrderEntity;

    @JsonProperty("task_rows_count")
    private int taskRowsCount;
    @JsonProperty("order_rows_count")
    private int orderRowsCount;

    @JsonProperty("task_tare_rows_count")
    private int taskTareRowsCount;
    @JsonProperty("order_tare_rows_count")
    private int orderTareRowsCount;

    // weights
    @JsonProperty("entity_weight")
    private Double entityWeight;
    @JsonProperty("tare_weight")
    private Double tareWeight;

    /**
     * Only the place id takes part in equals and hashCode, so two places with equal ids count as
     * the same even if their other fields differ.
     */
    @JsonProperty("place")
    protected StoragePlace place;

    @JsonProperty("safe_to_delete")
    private boolean safeToDelete;

    @JsonProperty("tares")
    private List<TaskEntityTare> tares;

    /**
     * Only tares is created; every other reference field starts null.
     */
    public TaskEntity() {
        tares = new ArrayList<>();
    }

    /**
     * task, entity and place are shared with the source, so the copy refers to the same task
     * object; only the tare list is new, built from TaskEntityTare copies. A null source leaves
     * everything null or zero, tares included.
     */
    public TaskEntity(TaskEntity src) {
        if (src == null)
            return;
        this.task = src.task;
        this.entity = src.entity;
        this.docOrderEntity = src.docOrderEntity;
        this.taskRowsCount = src.taskRowsCount;
        this.orderRowsCount = src.orderRowsCount;
        this.taskTareRowsCount = src.taskTareRowsCount;
        this.orderTareRowsCount = src.orderTareRowsCount;
        this.entityWeight = src.entityWeight;
        this.tareWeight = src.tareWeight;
        this.place = src.place;
        this.safeToDelete = src.safeToDelete;
        if (src.tares != null) {
            this.tares = new ArrayList<>();
            for (int i = 0; i < src.tares.size(); i++) {
                TaskEntityTare item = new TaskEntityTare(src.tares.get(i));
                this.tares.add(item);
            }
        }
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

    public boolean isDocOrderEntity() {
        return docOrderEntity;
    }

    public void setDocOrderEntity(boolean docOrderEntity) {
        this.docOrderEntity = docOrderEntity;
    }

    public int getTaskRowsCount() {
        return taskRowsCount;
    }

    public void setTaskRowsCount(int taskRowsCount) {
        this.taskRowsCount = taskRowsCount;
    }

    public int getOrderRowsCount() {
        return orderRowsCount;
    }

    public void setOrderRowsCount(int orderRowsCount) {
        this.orderRowsCount = orderRowsCount;
    }

    public int getTaskTareRowsCount() {
        return taskTareRowsCount;
    }

    public void setTaskTareRowsCount(int taskTareRowsCount) {
        this.taskTareRowsCount = taskTareRowsCount;
    }

    public int getOrderTareRowsCount() {
        return orderTareRowsCount;
    }

    public void setOrderTareRowsCount(int orderTareRowsCount) {
        this.orderTareRowsCount = orderTareRowsCount;
    }

    public Double getEntityWeight() {
        return entityWeight;
    }

    public void setEntityWeight(Double entityWeight) {
        this.entityWeight = entityWeight;
    }

    public Double getTareWeight() {
        return tareWeight;
    }

    public void setTareWeight(Double tareWeight) {
        this.tareWeight = tareWeight;
    }

    public StoragePlace getPlace() {
        return place;
    }

    public void setPlace(StoragePlace place) {
        this.place = place;
    }

    public List<TaskEntityTare> getTares() {
        return tares;
    }

    public void setTares(List<TaskEntityTare> tares) {
        this.tares = tares;
    }

    public boolean isSafeToDelete() {
        return safeToDelete;
    }

    public void setSafeToDelete(boolean safeToDelete) {
        this.safeToDelete = safeToDelete;
    }

    @JsonIgnore
    public StorageArea getArea() {
        if (place != null)
            return place.getArea();
        return null;
    }

    /**
     * Returns null when no place is set and, like getArea, is left out of JSON.
     */
    @JsonIgnore
    public String getPlaceAddress() {
        if (place != null)
            return place.getPlaceAddress();
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TaskEntity taskEntity = (TaskEntity) o;
        // Places match when both are null or both are set with equal ids; one null and one set
        // never match.
        boolean res = Objects.equals(task, taskEntity.task) &&
                Objects.equals(entity, taskEntity.entity) &&
                Objects.equals(docOrderEntity, taskEntity.docOrderEntity) &&
                Objects.equals(taskRowsCount, taskEntity.taskRowsCount) &&
                Objects.equals(orderRowsCount, taskEntity.orderRowsCount) && Objects.equals(taskTareRowsCount, taskEntity.taskTareRowsCount) &&
                Objects.equals(orderTareRowsCount, taskEntity.orderTareRowsCount) &&
                Objects.equals(entityWeight, taskEntity.entityWeight) && Objects.equals(tareWeight, taskEntity.tareWeight) &&
                (place == null && taskEntity.place == null || place != null && taskEntity.place != null && Objects.equals(place.getId(), taskEntity.place.getId())) &&
                Objects.equals(safeToDelete, taskEntity.safeToDelete);
        if (!res) return res;
        // Tares are compared without regard to order, with a size check and a match count in which
        // each tare of the other side can be matched only once.
        if (this.tares != null) {
            // A non-null tare list here never equals a null one there, even when this list is
            // empty.
            if (taskEntity.tares != null) {
                if (this.tares.size() != taskEntity.tares.size())
                    return false;
            } else {
                return false;
            }
            int matchesCount = 0;
            // Removing from a copy leaves the other object's list unchanged. For example, [T1, T1]
            // against [T1, T2]: the first T1 is removed, the second finds nothing, so matchesCount
            // is 1 against a size of 2 and the result is false.
            List<TaskEntityTare> unmatched = new ArrayList<>(taskEntity.tares);
            for (int i = 0; i < this.tares.size(); i++) {
                if (unmatched.remove(this.tares.get(i)))
                    matchesCount++;
            }
            if (matchesCount != this.tares.size())
                return false;
        } else {
            // A null list here equals only a null list there.
            if (taskEntity.tares != null)
                return false;
        }
        return res;
    }

    /**
     * The place id is hashed instead of the place, matching how equals compares it.
     */
    @Override
    public int hashCode() {
        return Objects.hash(task, entity, docOrderEntity, taskRowsCount, orderRowsCount, taskTareRowsCount, orderTareRowsCount, entityWeight, tareWeight, place != null ? place.getId() : null, safeToDelete,
                ListEqualsUtils.unorderedHash(tares));
    }
}
