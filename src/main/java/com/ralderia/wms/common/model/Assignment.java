/*
 * Data record for one work assignment, exchanged as JSON under snake_case keys, linking its order,
 * invoice, task, step and employee to optional pick, tare and control lists and to a start and a
 * finish place, entity, product and quantity. Related surplus, lack and defect assignments are
 * held only as an id plus a status, and the parent by id alone. Three JSON-ignored helpers derive
 * the effective entity, a deduplicated employee list and the finish area from these fields. equals
 * and hashCode cover a subset of fields and compare places by id while other references use their
 * own equals.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class Assignment {

    /**
     * Public name constants for use by other code; nothing in this class reads them.
     */
    public final static String METADATA_NAME = "assignment";
    public final static String INVENTORY_METADATA_NAME = "assignment_inventory";
    public final static String VIEW_METADATA_NAME = "assignment_view";
    public final static String ASSIGNMENT_LIST_BROADCAST = "assignment_list";

    @JsonProperty(value = "id")
    private UUID id;

    /**
     * Primitive int, so an unset code is 0 rather than null, and equals compares it with ==.
     */
    @JsonProperty(value = "code")
    private int code;

    /**
     * Linked documents and actors are full objects, nested in JSON under these keys and compared
     * in equals through their own equals methods.
     */
    @JsonProperty(value = "invoice")
    private DocOrderInvoice invoice;

    @JsonProperty(value = "order")
    private DocOrder order;

    @JsonProperty(value = "task")
    private Task task;

    @JsonProperty(value = "step")
    private Step step;

    @JsonProperty(value = "employee")
    private Employee employee;

    @JsonProperty(value = "pick_list")
    private PickList pickList;

    @JsonProperty(value = "pick_list_tare")
    private PickListTare pickListTare;

    @JsonProperty(value = "control_list")
    private ControlList controlList;

    /**
     * Start and finish each describe a place, entity, product and quantity; getEntity and
     * getFinishArea read from these fields.
     */
    @JsonProperty(value = "start_place")
    private StoragePlace startPlace;

    @JsonProperty(value = "start_entity")
    private Entity startEntity;

    @JsonProperty(value = "start_product")
    private Product startProduct;

    /**
     * Quantities are boxed Doubles so they can be null; equals compares them with Objects.equals,
     * where two nulls count as equal.
     */
    @JsonProperty(value = "start_quantity")
    private Double startQuantity;

    @JsonProperty(value = "finish_place")
    private StoragePlace finishPlace;

    @JsonProperty(value = "finish_entity")
    private Entity finishEntity;

    @JsonProperty(value = "finish_product")
    private Product finishProduct;

    @JsonProperty(value = "finish_quantity")
    private Double finishQuantity;

    /**
     * The three timestamps use the same serializer pair as change time and, unlike it, are
     * compared in equals.
     */
    @JsonProperty(value = "create_date")
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime createDate;

    @JsonProperty(value = "start_date")
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime startDate;

    @JsonProperty(value = "finish_date")
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime finishDate;

    /**
     * Status and type take part in equals; the surplus, lack and defect statuses further down do
     * not.
     */
    @JsonProperty(value = "status")
    private AssignmentStatus status;

    @JsonProperty(value = "type")
    private AssignmentType type;

    /**
     * A Boolean rather than boolean, so null is a third state that equals tells apart from false.
     */
    @JsonProperty(value = "manual_input")
    private Boolean manualInput;

    /**
     * Excluded from JSON but copied by the copy constructor and compared in equals.
     */
    @JsonIgnore
    private boolean deleted;

    @JsonProperty(value = "safe_to_delete")
    private boolean safeToDelete;

    /**
     * Stored flag only; nothing in this class derives it from status or any other field.
     */
    @JsonProperty(value = "safe_to_edit")
    private boolean safeToEdit;

    /**
     * Kept out of JSON and out of equals and hashCode.
     */
    @JsonIgnore
    private UUID userId;

    @JsonProperty(value = "show_control_buttons")
    private boolean showControlButtons;

    /**
     * Refers to a parent assignment by id only, so no parent object is nested, and the id is not
     * compared in equals.
     */
    @JsonProperty(value = "parent_assignment_id")
    private UUID parentAssignmentId;

    // ID задания лишка
    @JsonProperty(value = "surplus_assignment_id")
    private UUID surplusAssignmentId;

    // Статус задания лишка
    @JsonProperty(value = "surplus_assignment_status")
    private AssignmentStatus surplusAssignmentStatus;

    // ID задания недостача
    @JsonProperty(value = "lack_assignment_id")
    private UUID lackAssignmentId;

    // Статус задания недостача
    @JsonProperty(value = "lack_assignment_status")
    private AssignmentStatus lackAssignmentStatus;

    // ID задания брак
    @JsonProperty(value = "defect_assignment_id")
    private UUID defectAssignmentId;

    // Статус задания брак
    @JsonProperty(value = "defect_assignment_status")
    private AssignmentStatus defectAssignmentStatus;

    /**
     * Row number held only in memory: excluded from JSON, equals and hashCode.
     */
    @JsonIgnore
    private Integer rowNum;

    /**
     * Change time uses the package serializer pair and is left out of equals and hashCode.
     */
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonProperty(value = "change_time")
    private LocalDateTime changeTime;

    public Assignment() {
    }

    /**
     * A null source leaves every field at its default; otherwise the source id must be non-null,
     * since it is re-parsed from its string form.
     */
    public Assignment(Assignment assignment) {
        if (assignment == null) return;
        this.id = UUID.fromString(assignment.id.toString());
        this.code = assignment.code;
        // Order, task, step, employee and invoice are shared references rather than copies, so
        // editing one of them through the copy also changes it for the source.
        this.order = assignment.order;
        this.task = assignment.task;
        this.step = assignment.step;
        this.employee = assignment.employee;
        this.invoice = assignment.invoice;
        // The three lists are the only nested objects passed through their own copy constructors,
        // each only when present, so the copy holds its own list objects instead of the source's.
        if (assignment.pickList != null) this.pickList = new PickList(assignment.pickList);
        if (assignment.pickListTare != null) this.pickListTare = new PickListTare(assignment.pickListTare);
        if (assignment.controlList != null) this.controlList = new ControlList(assignment.controlList);
        // Places, entities and products are shared references, like the links above.
        this.startPlace = assignment.startPlace;
        this.startEntity = assignment.startEntity;
        this.startProduct = assignment.startProduct;
        this.startQuantity = assignment.startQuantity;
        this.finishPlace = assignment.finishPlace;
        this.finishEntity = assignment.finishEntity;
        this.finishProduct = assignment.finishProduct;
        this.finishQuantity = assignment.finishQuantity;
        this.createDate = assignment.createDate;
        this.startDate = assignment.startDate;
        this.finishDate = assignment.finishDate;
        this.status = assignment.status;
        this.type = assignment.type;
        this.manualInput = assignment.manualInput;
        this.deleted = assignment.deleted;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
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

    public Step getStep() {
        return step;
    }

    public void setStep(Step step) {
        this.step = step;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public PickList getPickList() {
        return pickList;
    }

    public void setPickList(PickList pickList) {
        this.pickList = pickList;
    }

    public PickListTare getPickListTare() {
        return pickListTare;
    }

    public void setPickListTare(PickListTare pickListTare) {
        this.pickListTare = pickListTare;
    }

    public ControlList getControlList() {
        return controlList;
    }

    public void setControlList(ControlList controlList) {
        this.controlList = controlList;
    }

    public StoragePlace getStartPlace() {
        return startPlace;
    }

    public void setStartPlace(StoragePlace startPlace) {
        this.startPlace = startPlace;
    }

    public Entity getStartEntity() {
        return startEntity;
    }

    public void setStartEntity(Entity startEntity) {
        this.startEntity = startEntity;
    }

    public Product getStartProduct() {
        return startProduct;
    }

    public void setStartProduct(Product startProduct) {
        this.startProduct = startProduct;
    }

    public Double getStartQuantity() {
        return startQuantity;
    }

    public void setStartQuantity(Double startQuantity) {
        this.startQuantity = startQuantity;
    }

    public StoragePlace getFinishPlace() {
        return finishPlace;
    }

    public void setFinishPlace(StoragePlace finishPlace) {
        this.finishPlace = finishPlace;
    }

    public Entity getFinishEntity() {
        return finishEntity;
    }

    public void setFinishEntity(Entity finishEntity) {
        this.finishEntity = finishEntity;
    }

    public Product getFinishProduct() {
        return finishProduct;
    }

    public void setFinishProduct(Product finishProduct) {
        this.finishProduct = finishProduct;
    }

    public Double getFinishQuantity() {
        return finishQuantity;
    }

    public void setFinishQuantity(Double finishQuantity) {
        this.finishQuantity = finishQuantity;
    }

    public LocalDateTime getCreateDate() {
        return createDate;
    }

    public void setCreateDate(LocalDateTime createDate) {
        this.createDate = createDate;
    }

    public LocalDateTime getStartDate() {
        return startDate;
    }

    public void setStartDate(LocalDateTime startDate) {
        this.startDate = startDate;
    }

    public LocalDateTime getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(LocalDateTime finishDate) {
        this.finishDate = finishDate;
    }

    public AssignmentStatus getStatus() {
        return status;
    }

    public void setStatus(AssignmentStatus status) {
        this.status = status;
    }

    public AssignmentType getType() {
        return type;
    }

    public void setType(AssignmentType type) {
        this.type = type;
    }

    public Boolean getManualInput() {
        return manualInput;
    }

    public void setManualInput(Boolean manualInput) {
        this.manualInput = manualInput;
    }

    public UUID getParentAssignmentId() {
        return parentAssignmentId;
    }

    public void setParentAssignmentId(UUID parentAssignmentId) {
        this.parentAssignmentId = parentAssignmentId;
    }

    public boolean isShowControlButtons() {
        return showControlButtons;
    }

    public void setShowControlButtons(boolean showControlButtons) {
        this.showControlButtons = showControlButtons;
    }

    public UUID getSurplusAssignmentId() {
        return surplusAssignmentId;
    }

    public void setSurplusAssignmentId(UUID surplusAssignmentId) {
        this.surplusAssignmentId = surplusAssignmentId;
    }

    public AssignmentStatus getSurplusAssignmentStatus() {
        return surplusAssignmentStatus;
    }

    public void setSurplusAssignmentStatus(AssignmentStatus surplusAssignmentStatus) {
        this.surplusAssignmentStatus = surplusAssignmentStatus;
    }

    public UUID getLackAssignmentId() {
        return lackAssignmentId;
    }

    public void setLackAssignmentId(UUID lackAssignmentId) {
        this.lackAssignmentId = lackAssignmentId;
    }

    public AssignmentStatus getLackAssignmentStatus() {
        return lackAssignmentStatus;
    }

    public void setLackAssignmentStatus(AssignmentStatus lackAssignmentStatus) {
        this.lackAssignmentStatus = lackAssignmentStatus;
    }

    public UUID getDefectAssignmentId() {
        return defectAssignmentId;
    }

    public void setDefectAssignmentId(UUID defectAssignmentId) {
        this.defectAssignmentId = defectAssignmentId;
    }

    public AssignmentStatus getDefectAssignmentStatus() {
        return defectAssignmentStatus;
    }

    public void setDefectAssignmentStatus(AssignmentStatus defectAssignmentStatus) {
        this.defectAssignmentStatus = defectAssignmentStatus;
    }

    public LocalDateTime getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(LocalDateTime changeTime) {
        this.changeTime = changeTime;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isSafeToDelete() {
        return safeToDelete;
    }

    public void setSafeToDelete(boolean safeToDelete) {
        this.safeToDelete = safeToDelete;
    }

    public boolean isSafeToEdit() {
        return safeToEdit;
    }

    public void setSafeToEdit(boolean safeToEdit) {
        this.safeToEdit = safeToEdit;
    }

    public UUID getUserId() {
        return userId;
    }

    public void setUserId(UUID userId) {
        this.userId = userId;
    }

    public Integer getRowNum() {
        return rowNum;
    }

    public void setRowNum(Integer rowNum) {
        this.rowNum = rowNum;
    }

    /**
     * Prefers the start entity and falls back to the finish entity, returning null when neither is
     * set; JsonIgnore keeps this derived value out of JSON.
     */
    @JsonIgnore
    public Entity getEntity() {
        if (startEntity != null) return startEntity;
        else return finishEntity;
    }

    /**
     * Returns the directly assigned employee when there is one; otherwise lists the distinct
     * employees found across the pick list items, one per line, or returns null when there is
     * neither an employee nor any pick list item.
     */
    @JsonIgnore
    public String getEmployees() {
        if (employee != null) return employee.toString();
        else if (pickList != null && pickList.getItems().size() > 0) {
            // Builds the text while ids records the employees already added, so duplicates are
            // dropped by id, not by display text.
            StringBuilder sb = new StringBuilder();
            List<UUID> ids = new ArrayList<>();
            // Items without an employee are skipped; if no item has one, the result is an empty
            // string rather than null.
            for (PickListItem item : pickList.getItems())
                if (item.getEmployee() != null) {
                    boolean find = false;
                    // Linear search over the ids seen so far; for items by employees A, B, A the
                    // second A is found and skipped, giving A and then B on separate lines.
                    for (UUID id : ids)
                        if (item.getEmployee().getId().equals(id)) {
                            find = true;
                            break;
                        }
                    if (!find) {
                        // Puts the platform line separator between entries, with none before the
                        // first entry.
                        if (!sb.toString().equals("")) sb.append(System.lineSeparator());
                        sb.append(item.getEmployee().toString());
                        ids.add(item.getEmployee().getId());
                    }
                }
            return sb.toString();
        } else return null;
    }

    /**
     * Returns the area of the finish place, or null when no finish place is set.
     */
    @JsonIgnore
    public StorageArea getFinishArea() {
        if (finishPlace != null) return finishPlace.getArea();
        else return null;
    }

    /**
     * Compares id, code, links, lists, start and finish data, dates, status, type, manual input
     * and deleted; userId, rowNum, change time, the three safe and button flags, the parent id and
     * the surplus, lack and defect fields are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Assignment that = (Assignment) o;
        // For places, null on one side and an object on the other fails, both null passes, and two
        // objects pass when their ids match under Objects.equals, even if their other fields
        // differ.
        return Objects.equals(id, that.id) &&
                code == that.code &&
                Objects.equals(invoice, that.invoice) &&
                Objects.equals(order, that.order) &&
                Objects.equals(task, that.task) &&
                Objects.equals(step, that.step) &&
                Objects.equals(employee, that.employee) &&
                Objects.equals(pickList, that.pickList) &&
                Objects.equals(pickListTare, that.pickListTare) &&
                Objects.equals(controlList, that.controlList) &&
                ((this.startPlace == null && that.startPlace == null) || (this.startPlace != null && that.startPlace != null && Objects.equals(this.startPlace.getId(), that.startPlace.getId()))) &&
                Objects.equals(startEntity, that.startEntity) &&
                Objects.equals(startProduct, that.startProduct) &&
                Objects.equals(startQuantity, that.startQuantity) &&
                ((this.finishPlace == null && that.finishPlace == null) || (this.finishPlace != null && that.finishPlace != null && Objects.equals(this.finishPlace.getId(), that.finishPlace.getId()))) &&
                Objects.equals(finishEntity, that.finishEntity) &&
                Objects.equals(finishProduct, that.finishProduct) &&
                Objects.equals(finishQuantity, that.finishQuantity) &&
                Objects.equals(createDate, that.createDate) &&
                Objects.equals(startDate, that.startDate) &&
                Objects.equals(finishDate, that.finishDate) &&
                Objects.equals(status, that.status) &&
                Objects.equals(type, that.type) &&
                Objects.equals(manualInput, that.manualInput) &&
                deleted == that.deleted;
    }

    /**
     * Hashes place ids instead of place objects, so the place terms agree with equals and two
     * assignments whose places share ids hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, code, invoice, order, task, step, employee, pickList, pickListTare, controlList, startPlace == null ? null : startPlace.getId(), startEntity, startProduct, startQuantity, finishPlace == null ? null : finishPlace.getId(), finishEntity, finishProduct, finishQuantity, createDate, startDate, finishDate, status, type, manualInput, deleted);
    }
}
