/*
 * Describes one line of a tare pick list: its tare type, storage place, planned and finished
 * quantities and weights, the employees involved, and links to the owning PickListTare, an
 * Assignment and a TaskTare. Jackson maps the protected fields by their @JsonProperty names. The
 * @JsonIgnore getters derive values from assignment, taskTare and place, and return null whenever
 * the object they read from is missing. The selected flag serves Selectable and is left out of the
 * copy constructor, equals and hashCode. PickListTareItemExpense extends this class and builds on
 * its quantity getters.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

public class PickListTareItem implements Selectable {
    
    /**
     * Public names for this type's metadata variants. The expense subclass declares its own static
     * METADATA_NAME, which hides this one rather than overriding it.
     */
    public static final String METADATA_NAME = "picklisttareitem";
    public static final String METADATA_HISTORY_NAME = "picklisttareitem_history";
    public static final String METADATA_HISTORY_SHORT_NAME = "picklisttareitem_history_short";
    public static final String METADATA_MOVEMENT_HISTORY_NAME = "picklisttareitem_movement_history";
    public static final String METADATA_MOVEMENT_HISTORY_CANCEL_NAME = "picklisttareitem_movement_history_cancel";
    
    @JsonProperty("id")
    protected UUID id;
    
    /**
     * Link to the owning tare. It is compared in equals and included in hashCode, and the copy
     * constructor shares it.
     */
    @JsonProperty("pick_list")
    protected PickListTare pickList;
    
    @JsonProperty("place")
    protected StoragePlace place;
    
    @JsonProperty("order_tare")
    protected OrderTare orderTare;
    
    @JsonProperty("tare_type")
    protected TareType tareType;
    
    @JsonProperty("quality")
    protected Quality quality;
    
    /**
     * Quantities are Integer counts and weights are Doubles. finishQuantity still being null is
     * one of the conditions getAssignmentEntity checks.
     */
    @JsonProperty("start_quantity")
    protected Integer startQuantity;

    @JsonProperty("start_weight")
    protected Double startWeight;
    
    @JsonProperty("finish_quantity")
    protected Integer finishQuantity;

    @JsonProperty("finish_weight")
    protected Double finishWeight;
    
    @JsonProperty("type")
    protected PickListItemType type;
    
    @JsonProperty("status")
    protected PickListItemStatus status;
    
    /**
     * Source for the getAssignment* helpers and getDocOrderCode. It takes no part in equals or
     * hashCode.
     */
    @JsonProperty("assignment")
    protected Assignment assignment;
    
    @JsonProperty("employee")
    protected Employee employee;
    
    @JsonProperty("user_employee")
    protected Employee userEmployee;
    
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonProperty("finish_date")
    protected LocalDateTime finishDate;
    
    @JsonProperty("reason_product_shortage")
    protected ReasonProductShortage reasonProductShortage;
    
    /**
     * afterControl is a primitive, so it defaults to false and is compared with == in equals.
     */
    @JsonProperty("after_control")
    protected boolean afterControl;
    
    /**
     * Source of getItemQuantity and getOrderQuantity, which both return null when this is null.
     */
    @JsonProperty("task_tare")
    protected TaskTare taskTare;
    
    @JsonProperty("item_row_num")
    protected Integer itemRowNum;
    
    @JsonProperty("doc_order_moving")
    protected DocOrderMoving docOrderMoving;
    
    /**
     * Starts false. It is copied by the copy constructor but ignored by equals and hashCode.
     */
    @JsonProperty("safe_to_delete")
    protected boolean safeToDelete = false;
    
    protected boolean selected;
    


    /**
     * Used for deserialization. Reference fields start null, afterControl and selected start
     * false.
     */
    public PickListTareItem(){
    }
    
    /**
     * Shallow copy of every JSON-mapped field. Nested objects such as pickList, assignment and
     * taskTare are shared with src, and selected stays false in the copy. A null src gives the
     * same state as the no-arg constructor.
     */
    public PickListTareItem(PickListTareItem src){
        if(src == null){
            return;
        }
        this.id = src.id;
        this.pickList = src.pickList;
        this.orderTare = src.orderTare;
        this.tareType = src.tareType;
        this.quality = src.quality;
        this.startQuantity = src.startQuantity;
        this.startWeight = src.startWeight;
        this.finishQuantity = src.finishQuantity;
        this.finishWeight = src.finishWeight;
        this.place = src.place;
        this.type = src.type;
        this.status = src.status;
        this.assignment = src.assignment;
        this.employee = src.employee;
        this.userEmployee = src.userEmployee;
        this.finishDate = src.finishDate;
        this.reasonProductShortage = src.reasonProductShortage;
        this.afterControl = src.afterControl;
        this.taskTare = src.taskTare;
        this.itemRowNum = src.itemRowNum;
        this.docOrderMoving = src.docOrderMoving;
        this.safeToDelete = src.safeToDelete;
    }
    
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public PickListTare getPickList() {
        return pickList;
    }

    public void setPickList(PickListTare pickList) {
        this.pickList = pickList;
    }

    public OrderTare getOrderTare() {
        return orderTare;
    }

    public void setOrderTare(OrderTare orderTare) {
        this.orderTare = orderTare;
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
    
    public Double getStartWeight() {
        return startWeight;
    }

    public void setStartWeight(Double startWeight) {
        this.startWeight = startWeight;
    }

    public Integer getFinishQuantity() {
        return finishQuantity;
    }

    public void setFinishQuantity(Integer finishQuantity) {
        this.finishQuantity = finishQuantity;
    }

    public Double getFinishWeight() {
        return finishWeight;
    }

    public void setFinishWeight(Double finishWeight) {
        this.finishWeight = finishWeight;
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

    public Assignment getAssignment() {
        return assignment;
    }

    public void setAssignment(Assignment assignment) {
        this.assignment = assignment;
    }
    
    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public Employee getUserEmployee() {
        return userEmployee;
    }

    public void setUserEmployee(Employee userEmployee) {
        this.userEmployee = userEmployee;
    }

    public LocalDateTime getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(LocalDateTime finishDate) {
        this.finishDate = finishDate;
    }

    public ReasonProductShortage getReasonProductShortage() {
        return reasonProductShortage;
    }

    public void setReasonProductShortage(ReasonProductShortage reasonProductShortage) {
        this.reasonProductShortage = reasonProductShortage;
    }

    public boolean isAfterControl() {
        return afterControl;
    }

    public void setAfterControl(boolean afterControl) {
        this.afterControl = afterControl;
    }

    public Integer getItemRowNum() {
        return itemRowNum;
    }

    public void setItemRowNum(Integer itemRowNum) {
        this.itemRowNum = itemRowNum;
    }

    public TaskTare getTaskTare() {
        return taskTare;
    }

    public void setTaskTare(TaskTare taskTare) {
        this.taskTare = taskTare;
    }

    public boolean isSafeToDelete() {
        return safeToDelete;
    }

    public void setSafeToDelete(boolean safeToDelete) {
        this.safeToDelete = safeToDelete;
    }

    public DocOrderMoving getDocOrderMoving() {
        return docOrderMoving;
    }

    public void setDocOrderMoving(DocOrderMoving docOrderMoving) {
        this.docOrderMoving = docOrderMoving;
    }
    
    /**
     * Quantity from the linked task tare, or null when there is none. A null from the task tare is
     * passed through unchanged.
     */
    @JsonIgnore
    public Integer getItemQuantity(){
        if(taskTare != null){
            return taskTare.getQuantity();
        }
        return null;
    }
    
    /**
     * Unlike getItemQuantity, this turns a null from the task tare into 0, so the result is null
     * only when taskTare is missing. With no task tare the result is null; with a task tare that
     * has no order quantity it is 0.
     */
    @JsonIgnore
    public Integer getOrderQuantity(){
        if(taskTare != null){
            Integer quantity = taskTare.getOrderTareTypeQuantity();
            if(quantity == null){
                quantity = 0;
            }
            return quantity;
        }
        return null;
    }
    
    /**
     * This getter and the other single-step assignment getters return null when assignment is
     * null; otherwise they return the assignment's value, which may itself be null.
     */
    @JsonIgnore
    public Integer getAssignmentCode(){
        if(assignment != null){
            return assignment.getCode();
        }
        return null;
    }
    
    @JsonIgnore
    public Step getAssignmentStep(){
        if(assignment != null){
            return assignment.getStep();
        }
        return null;
    }
    
    /**
     * Walks from the assignment to its start place to that place's area, returning null as soon as
     * one of them is missing.
     */
    @JsonIgnore
    public StorageArea getAssignmentArea(){
        if(assignment != null && assignment.getStartPlace() != null && assignment.getStartPlace().getArea() != null){
            return assignment.getStartPlace().getArea();
        }
        return null;
    }
    
    /**
     * Returns the assignment's start entity when it is set. Otherwise it returns null while status
     * is FOR_SELECTION or SELECTION_PROCESS, finishQuantity is still null and the order type id
     * differs from "8"; in all other cases it returns the finish entity. For example, with no
     * start entity, status SELECTION_PROCESS and finishQuantity 3, the result is the finish
     * entity. The middle branch reads assignment.getOrder().getType() without null checks, so the
     * order and its type must be present whenever that branch is evaluated.
     */
    @JsonIgnore
    public Entity getAssignmentEntity(){
        if(assignment != null){
            if(assignment.getStartEntity() != null){
                return assignment.getStartEntity();
            } else if ((status == PickListItemStatus.FOR_SELECTION || status == PickListItemStatus.SELECTION_PROCESS) && getFinishQuantity() == null && !assignment.getOrder().getType().getId().equals("8")){
                return null;
            }
            return assignment.getFinishEntity();
        }
        return null;
    }
    
    @JsonIgnore
    public StoragePlace getAssignmentPlace(){
        if(assignment != null){
            return assignment.getStartPlace();
        }
        return null;
    }
    
    @JsonIgnore
    public LocalDateTime getAssignmentStartDate(){
        if(assignment != null){
            return assignment.getStartDate();
        }
        return null;
    }
    
    /**
     * Null when the assignment or its order is missing.
     */
    @JsonIgnore
    public String getDocOrderCode() {
        if(assignment != null && assignment.getOrder() != null) {
            return assignment.getOrder().getCode();
        }
        return null;
    }
    
    /**
     * Area of this item's own place, unlike getAssignmentArea, which reads the assignment's start
     * place.
     */
    @JsonIgnore
    public StorageArea getArea(){
        if(place != null && place.getArea() != null){
            return place.getArea();
        }
        return null;
    }
    
    /**
     * getClass() must match exactly, so a PickListTareItemExpense never equals a plain
     * PickListTareItem even when all fields match. assignment, itemRowNum, safeToDelete and
     * selected are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PickListTareItem item = (PickListTareItem) o;
        return Objects.equals(id, item.id) && Objects.equals(pickList, item.pickList) && Objects.equals(tareType, item.tareType)
                && Objects.equals(orderTare, item.orderTare) && Objects.equals(place, item.place)
                && Objects.equals(startQuantity, item.startQuantity) && Objects.equals(startWeight, item.startWeight)
                && Objects.equals(finishQuantity, item.finishQuantity) && Objects.equals(finishWeight, item.finishWeight)
                && Objects.equals(quality, item.quality) && Objects.equals(type, item.type) && Objects.equals(status, item.status)
                && Objects.equals(employee, item.employee) && Objects.equals(userEmployee, item.userEmployee)
                && Objects.equals(finishDate, item.finishDate) && Objects.equals(reasonProductShortage, item.reasonProductShortage)
                && Objects.equals(taskTare, item.taskTare) && Objects.equals(docOrderMoving, item.docOrderMoving) 
                && this.afterControl == item.afterControl;
    }
    
    /**
     * Hashes the fields equals compares except docOrderMoving. Hashing a subset of the compared
     * fields still gives equal items the same hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, pickList, orderTare, tareType, quality, startQuantity, startWeight, finishQuantity, finishWeight, type, status, employee, userEmployee, finishDate, reasonProductShortage, taskTare, afterControl);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
