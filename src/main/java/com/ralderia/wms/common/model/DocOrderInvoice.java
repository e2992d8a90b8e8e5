/*
 * Holds one warehouse invoice task attached to a parent DocOrder and maps it to and from JSON
 * through Jackson, with custom serializers for the date and time fields. Most of the derived
 * getters are JSON-ignored and read through the docOrder reference, returning null when it is
 * absent, so callers see order data without reaching into the order. The workflow-based flags look
 * at the first step of a given type, and all five return false for income operations. Equality
 * treats blank and null strings alike and compares the parent order by id only, and the hash
 * follows the same rules so the two stay consistent. The copy constructor builds a new order and
 * new task entities but shares the other referenced objects.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements Selectable through the selected flag, which is kept out of JSON, equals, hashCode and
 * the copy constructor.
 */
public class DocOrderInvoice implements Selectable {
    /**
     * Fixed string keys, one per invoice kind plus view and select variants; no code in this class
     * reads them.
     */
    public static final String METADATA_INCOME_NAME = "docorder_invoice_income";
    public static final String METADATA_EXPENSE_NAME = "docorder_invoice_expense";
    public static final String METADATA_INVENTORY_NAME = "docorder_invoice_inventory";
    public static final String METADATA_WRITINGOFF_NAME = "docorder_invoice_writingoff";
    public static final String METADATA_ADDITION_NAME = "docorder_invoice_addition";
    public static final String METADATA_PRODUCTWEIGHING_NAME = "docorder_invoice_productweighing";

    public static final String METADATA_VIEW_INCOME_NAME = "docorder_invoice_view_income";
    public static final String METADATA_VIEW_EXPENSE_NAME = "docorder_invoice_view_expense";

    public static final String METADATA_INVENTORY_SELECT_NAME = "docorder_invoice_select_inventory";

    /**
     * Length limit for code; nothing in this class checks it, and setCode stores a value of any
     * length.
     */
    public static final int CODE_MAX_LENGTH = 40;

    /**
     * Day counts per invoice kind; they are not read anywhere in this class.
     */
    public static final int ARCHIVE_DAYS_INCOME = 14;
    public static final int ARCHIVE_DAYS_EXPENSE = 1;
    public static final int ARCHIVE_DAYS_INVENTORY = 14;
    public static final int ARCHIVE_DAYS_WRITINGOFF = 1;
    public static final int ARCHIVE_DAYS_ADDITION = 1;

    @JsonProperty("id")
    protected UUID id;

    /**
     * Parent order; the no-arg constructor starts it as an empty DocOrder, and most derived
     * getters below read through it.
     */
    @JsonProperty("doc_order")
    protected DocOrder docOrder;

    @JsonProperty("type")
    protected DocOrderType type;

    @JsonProperty("status")
    protected DocOrderStatus status;

    @JsonProperty("code")
    protected String code;

    @JsonProperty("barcode")
    private String barcode;

    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonProperty("create_date")
    protected LocalDateTime createDate;

    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonProperty("finish_date")
    protected LocalDateTime finishDate;

    @JsonProperty("storage_area")
    protected StorageArea storageArea;

    @JsonProperty("workflow")
    protected Workflow workflow;

    @JsonProperty("responsible_employee")
    protected Employee responsibleEmployee;

    @JsonProperty("closed_employee")
    protected Employee closedEmployee;

    @JsonProperty("doc_number")
    protected String docNumber;

    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    @JsonProperty("doc_date")
    protected LocalDate docDate;

    @JsonProperty("route")
    protected Route route;

    @JsonProperty("comments")
    protected String comments;

    /**
     * Both safe flags take part in equals and hashCode, so changing either one changes the
     * invoice's identity in hash-based collections.
     */
    @JsonProperty("safe_to_edit")
    protected boolean safeToEdit;

    @JsonProperty("safe_to_delete")
    protected boolean safeToDelete = false;

    /**
     * Not compared in equals or hashCode, and not carried over by the copy constructor.
     */
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonProperty("change_time")
    protected LocalDateTime changeTime;

    /**
     * Boxed, so both weights can be null; they are copied as they are and left out of equals and
     * hashCode.
     */
    @JsonProperty("order_entity_weight")
    protected Double orderEntityWeight;

    @JsonProperty("order_tare_weight")
    protected Double orderTareWeight;

    /**
     * Stored separately from entities: setEntities does not update it, and equals compares this
     * count but not the list itself.
     */
    @JsonProperty("entities_count")
    protected int entitiesCount;

    @JsonProperty("entities")
    protected List<TaskEntity> entities;

    @JsonIgnore
    private boolean selected;

    /**
     * Starts with an empty order and an empty entity list, so the delegating getters and list
     * users meet non-null values; the other references stay null.
     */
    public DocOrderInvoice() {
        this.docOrder = new DocOrder();
        this.entities = new ArrayList<>();
    }

    /**
     * With a null source it returns at once, and because the no-arg constructor does not run,
     * docOrder and entities stay null and the remaining fields stay null, false or zero.
     */
    public DocOrderInvoice(DocOrderInvoice src) {
        if (src == null) return;

        this.id = src.id;
        // The order is a new DocOrder built from the source's, not the same instance.
        this.docOrder = new DocOrder(src.docOrder);
        this.type = src.type;
        this.status = src.status;
        this.code = src.code;
        this.barcode = src.barcode;
        this.createDate = src.createDate;
        this.finishDate = src.finishDate;
        // Storage area, workflow, employees and route are shared references, not copies.
        this.storageArea = src.storageArea;
        this.workflow = src.workflow;
        this.responsibleEmployee = src.responsibleEmployee;
        this.closedEmployee = src.closedEmployee;
        this.docNumber = src.docNumber;
        this.docDate = src.docDate;
        this.comments = src.comments;
        this.route = src.route;

        this.entitiesCount = src.entitiesCount;

        this.orderEntityWeight = src.orderEntityWeight;
        this.orderTareWeight = src.orderTareWeight;

        this.safeToEdit = src.safeToEdit;
        this.safeToDelete = src.safeToDelete;

        // Each task entity is rebuilt through its copy constructor into a fresh list, and a null
        // source list leaves this list null; changeTime and the selected flag are not carried
        // over.
        if (src.entities != null) {
            this.entities = new ArrayList<>();
            for (int i = 0; i < src.entities.size(); i++) {
                TaskEntity entity = new TaskEntity(src.entities.get(i));
                this.entities.add(entity);
            }
        }
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public DocOrder getDocOrder() {
        return docOrder;
    }

    public void setDocOrder(DocOrder docOrder) {
        this.docOrder = docOrder;
    }

    public DocOrderType getType() {
        return type;
    }

    public void setType(DocOrderType type) {
        this.type = type;
    }

    public DocOrderStatus getStatus() {
        return status;
    }

    public void setStatus(DocOrderStatus status) {
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public LocalDateTime getCreateDate() {
        return createDate;
    }

    public void setCreateDate(LocalDateTime createDate) {
        this.createDate = createDate;
    }

    public LocalDateTime getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(LocalDateTime finishDate) {
        this.finishDate = finishDate;
    }

    public StorageArea getStorageArea() {
        return storageArea;
    }

    public void setStorageArea(StorageArea storageArea) {
        this.storageArea = storageArea;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public void setWorkflow(Workflow workflow) {
        this.workflow = workflow;
    }

    public Employee getClosedEmployee() {
        return closedEmployee;
    }

    public Employee getResponsibleEmployee() {
        return responsibleEmployee;
    }

    public void setResponsibleEmployee(Employee responsibleEmployee) {
        this.responsibleEmployee = responsibleEmployee;
    }

    public String getDocNumber() {
        return docNumber;
    }

    public void setDocNumber(String docNumber) {
        this.docNumber = docNumber;
    }

    public LocalDate getDocDate() {
        return docDate;
    }

    public void setDocDate(LocalDate docDate) {
        this.docDate = docDate;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public Double getOrderEntityWeight() {
        return orderEntityWeight;
    }

    public void setOrderEntityWeight(Double orderEntityWeight) {
        this.orderEntityWeight = orderEntityWeight;
    }

    public Double getOrderTareWeight() {
        return orderTareWeight;
    }

    public void setOrderTareWeight(Double orderTareWeight) {
        this.orderTareWeight = orderTareWeight;
    }

    public boolean isSafeToEdit() {
        return safeToEdit;
    }

    public void setSafeToEdit(boolean safeToEdit) {
        this.safeToEdit = safeToEdit;
    }

    public boolean isSafeToDelete() {
        return safeToDelete;
    }

    public void setSafeToDelete(boolean safeToDelete) {
        this.safeToDelete = safeToDelete;
    }

    public LocalDateTime getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(LocalDateTime changeTime) {
        this.changeTime = changeTime;
    }

    /**
     * Returns the field itself, so a caller that adds or removes items changes this invoice
     * directly, and entitiesCount is not adjusted.
     */
    public List<TaskEntity> getEntities() {
        return entities;
    }

    public void setEntities(List<TaskEntity> entities) {
        this.entities = entities;
    }

    public int getEntitiesCount() {
        return entitiesCount;
    }

    public void setEntitiesCount(int entitiesCount) {
        this.entitiesCount = entitiesCount;
    }

    /**
     * The text is that of the parent order, so two invoices of the same order print alike.
     */
    @Override
    public String toString() {
        return docOrder.toString();
    }

    /**
     * JSON-ignored like the other derived getters, so these values come from the order rather than
     * being written as separate fields; it returns null when there is no order.
     */
    @JsonIgnore
    public Warehouse getWarehouse() {
        if (docOrder != null) {
            return docOrder.getWarehouse();
        }

        return null;
    }

    /**
     * Walks from the order to its warehouse and returns null if either link is missing.
     */
    @JsonIgnore
    public Affiliate getAffiliate() {
        if (docOrder != null && docOrder.getWarehouse() != null) {
            return docOrder.getWarehouse().getAffiliate();
        }

        return null;
    }

    @JsonIgnore
    public StorageArea getDocOrderStorageArea() {
        if (docOrder != null) {
            return docOrder.getStorageArea();
        }

        return null;
    }

    @JsonIgnore
    public LocalDateTime getPlannedDate() {
        if (docOrder != null) {
            return docOrder.getPlannedDate();
        }

        return null;
    }

    @JsonIgnore
    public LocalDateTime getOrderCreateDate() {
        if (docOrder != null) {
            return docOrder.getCreateDate();
        }

        return null;
    }

    @JsonIgnore
    public String getDocOrderIncomeCode() {
        if (docOrder != null) {
            return docOrder.getDocOrderIncomeCode();
        }

        return null;
    }

    @JsonIgnore
    public String getOrderCode() {
        if (docOrder != null) {
            return docOrder.getCode();
        }

        return null;
    }

    @JsonIgnore
    public String getInventoryCode() {
        if (docOrder != null) {
            return docOrder.getInventoryCode();
        }

        return null;
    }

    @JsonIgnore
    public RegionType getRegionType() {
        if (docOrder != null) {
            return docOrder.getRegionType();
        }

        return null;
    }

    @JsonIgnore
    public Quality getQuality() {
        if (docOrder != null) {
            return docOrder.getQuality();
        }

        return null;
    }

    /**
     * Picks the supplier for an income operation and the customer for any other operation type; it
     * returns null when there is no order.
     */
    @JsonIgnore
    public Counterparty getCounterparty() {
        Counterparty c = null;

        if (docOrder == null) return c;

        if (docOrder.getOperationType() == DocOrderType.OPERATION_TYPE_INCOME) {
            c = docOrder.getSupplier();
        } else {
            c = docOrder.getCustomer();
        }

        return c;
    }

    @JsonIgnore
    public String getCounterpartyCode() {
        if (docOrder == null) return null;

        return docOrder.getCounterpartyCode();
    }

    @JsonIgnore
    public String getCounterpartyShortName() {
        if (docOrder == null) return null;

        return  docOrder.getCounterpartyShortName();
    }

    @JsonIgnore
    public String getRecipientName() {
        if (docOrder == null) return null;

        return  docOrder.getRecipientName();
    }

    @JsonIgnore
    public StaticRoute getStaticRoute() {
        if (docOrder == null) return null;

        return docOrder.getStaticRoute();
    }

    @JsonIgnore
    public boolean isControlExecutable() {
        // Income operations never report control as executable. Otherwise the first CONTROL step
        // in workflow order decides and later CONTROL steps are ignored; no workflow or no such
        // step gives false.
        if (docOrder != null && docOrder.getOperationType() == DocOrderType.OPERATION_TYPE_INCOME) {
            return false;
        }

        if (workflow != null) {
            for (Step step : workflow.getSteps()) {
                if (step.getStepType().equals(StepType.CONTROL)) {
                    return step.isExecutable();
                }
            }
        }

        return false;
    }

    @JsonIgnore
    public boolean isLoadExecutable() {
        // Same rule as isControlExecutable, but keyed on the first WORK step.
        if (docOrder != null && docOrder.getOperationType() == DocOrderType.OPERATION_TYPE_INCOME) {
            return false;
        }

        if (workflow != null) {
            for (Step step : workflow.getSteps()) {
                if (step.getStepType().equals(StepType.WORK)) {
                    return step.isExecutable();
                }
            }
        }

        return false;
    }

    @JsonIgnore
    public boolean isSelectionRequiredConfirmation() {
        // The three selection flags read the first CONFIGURATION step; this one returns its
        // confirmation setting, and false for income or when the step is missing.
        if (docOrder != null && docOrder.getOperationType() == DocOrderType.OPERATION_TYPE_INCOME) {
            return false;
        }

        if (workflow != null) {
            for (Step step : workflow.getSteps()) {
                if (step.getStepType().equals(StepType.CONFIGURATION)) {
                    return step.isRequiredConfirmation();
                }
            }
        }

        return false;
    }

    @JsonIgnore
    public boolean isSelectionSendResult() {
        // Same lookup as isSelectionRequiredConfirmation, returning the step's send-result
        // setting.
        if (docOrder != null && docOrder.getOperationType() == DocOrderType.OPERATION_TYPE_INCOME) {
            return false;
        }

        if (workflow != null) {
            for (Step step : workflow.getSteps()) {
                if (step.getStepType().equals(StepType.CONFIGURATION)) {
                    return step.isSendResult();
                }
            }
        }

        return false;
    }

    @JsonIgnore
    public boolean isSelectionEditBalances() {
        // Same lookup again, returning the step's edit-balances setting.
        if (docOrder != null && docOrder.getOperationType() == DocOrderType.OPERATION_TYPE_INCOME) {
            return false;
        }

        if (workflow != null) {
            for (Step step : workflow.getSteps()) {
                if (step.getStepType().equals(StepType.CONFIGURATION)) {
                    return step.isEditBalances();
                }
            }
        }

        return false;
    }

    @JsonIgnore
    public Employee getCreatedEmployee() {
        if (docOrder != null) {
            return docOrder.getCreatedEmployee();
        }

        return null;
    }

    @JsonIgnore
    public String getOrderItemOfExpenditure() {
        if (docOrder != null) {
            return docOrder.getItemOfExpenditure();
        }

        return null;
    }

    @JsonIgnore
    public String getOrderComments() {
        if (docOrder != null) {
            return docOrder.getComments();
        }

        return null;
    }

    @JsonIgnore
    public String getBasisDocNumber() {
        if (docOrder != null) {
            return docOrder.getBasisDocNumber();
        }

        return null;
    }

    /**
     * Joins the type names with the platform line separator, so names A and B give A, separator,
     * B. It returns null rather than an empty string when there is no order or the list is empty.
     */
    @JsonIgnore
    public String getInventorySPTypeTypeNames() {
        if (docOrder == null) return null;
        if (docOrder.getInventorySPTypeTypes().size() == 0) return null;
        StringBuilder sb = new StringBuilder();
        for (SPTypeType type : docOrder.getInventorySPTypeTypes()) {
            // A separator is added only once the builder holds text, so an empty first name means
            // no separator appears before the next name.
            if (!sb.toString().equals("")) {
                sb.append(System.lineSeparator());
            }
            sb.append(type.getName());
        }
        return sb.toString();
    }

    @JsonIgnore
    public StorageArea getInventoryArea() {
        if (docOrder != null) {
            return docOrder.getInventoryArea();
        }
        return null;
    }

    /**
     * One line per product: the article number, a space, then the product name.
     */
    @JsonIgnore
    public String getInventoryProductNames() {
        if (docOrder == null) return null;
        if (docOrder.getInventoryProducts().size() == 0) return null;
        StringBuilder sb = new StringBuilder();
        for (InventoryProduct product : docOrder.getInventoryProducts()) {
            if (!sb.toString().equals("")) {
                sb.append(System.lineSeparator());
            }
            sb.append(product.getProduct().getArticleNumber()).append(" ").append(product.getProduct().getProductName());
        }
        return sb.toString();
    }

    /**
     * Boxed Boolean but never null here; it is true exactly when the order lists at least one
     * product.
     */
    @JsonIgnore
    public Boolean isByInventoryProducts() {
        if (docOrder.getInventoryProducts().size() == 0) return false;
        return true;
    }

    @JsonIgnore
    public String getInventoryNomenclatureGroupNames() {
        if (docOrder == null) return null;
        if (docOrder.getInventoryNomenclatureGroups().size() == 0) return null;
        StringBuilder sb = new StringBuilder();
        for (NomenclatureGroup group : docOrder.getInventoryNomenclatureGroups()) {
            if (!sb.toString().equals("")) {
                sb.append(System.lineSeparator());
            }
            sb.append(group.getName());
        }
        return sb.toString();
    }

    /**
     * Same test as isByInventoryProducts, over nomenclature groups.
     */
    @JsonIgnore
    public Boolean isByInventoryNomenclatureGroups() {
        if (docOrder.getInventoryNomenclatureGroups().size() == 0) return false;
        return true;
    }

    /**
     * Each line is the place's area code, a space, then the place's own text.
     */
    @JsonIgnore
    public String getInventoryPlaceAddresses() {
        if (docOrder == null) return null;
        if (docOrder.getInventoryPlaces().size() == 0) return null;
        StringBuilder sb = new StringBuilder();
        for (StoragePlace place : docOrder.getInventoryPlaces()) {
            if (!sb.toString().equals("")) {
                sb.append(System.lineSeparator());
            }
            sb.append(place.getArea().getCode()).append(" ").append(place.toString());
        }
        return sb.toString();
    }

    /**
     * Same test as isByInventoryProducts, over inventory places.
     */
    @JsonIgnore
    public Boolean isByInventoryPlaces() {
        if (docOrder.getInventoryPlaces().size() == 0) return false;
        return true;
    }

    @JsonIgnore
    public String getInventoryWriteOffCode() {
        if (docOrder != null) {
            return docOrder.getInventoryWriteOffCode();
        }
        return null;
    }

    @JsonIgnore
    public String getInventoryAddingSurplusCode() {
        if (docOrder != null) {
            return docOrder.getInventoryAddingSurplusCode();
        }
        return null;
    }

    @JsonIgnore
    public InventoryConfirmationStatus getInventoryWriteOffStatus() {
        if (docOrder != null) {
            return docOrder.getInventoryWriteOffStatus();
        }
        return null;
    }

    @JsonIgnore
    public InventoryConfirmationStatus getInventoryAddingSurplusStatus() {
        if (docOrder != null) {
            return docOrder.getInventoryAddingSurplusStatus();
        }
        return null;
    }

    @JsonIgnore
    public DocOrderOperation getDocOrderOperation() {
        if (docOrder != null) {
            return docOrder.getDocOrderOperation();
        }
        return null;
    }

    /**
     * Boxed so it can return null when there is no order, unlike the isBy checks above.
     */
    @JsonIgnore
    public Boolean isFictitiousGathering() {
        if (docOrder != null) {
            return docOrder.isFictitiousGathering();
        }

        return null;
    }

    /**
     * Compares the id, the scalar fields and the parent order by id only; route, closedEmployee,
     * changeTime, the weights, the entity list and selected are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DocOrderInvoice invoice = (DocOrderInvoice) o;
                // For code, barcode, comments and docNumber, two blank values (null, empty or
                // whitespace only) match, so null and "  " count as equal, while non-blank values
                // must match exactly.
                return Objects.equals(id, invoice.id)
                        && ((StringUtils.isBlank(code)
                            && StringUtils.isBlank(invoice.code))
                            || Objects.equals(code, invoice.code))
                        && ((StringUtils.isBlank(barcode)
                            && StringUtils.isBlank(invoice.barcode))
                            || Objects.equals(barcode, invoice.barcode))
                        && ((StringUtils.isBlank(comments)
                            && StringUtils.isBlank(invoice.comments))
                            || Objects.equals(comments, invoice.comments))
                        && Objects.equals(docOrder.getId(), invoice.docOrder.getId())
                        && Objects.equals(type, invoice.type)
                        && Objects.equals(status, invoice.status)
                        && Objects.equals(createDate, invoice.createDate)
                        && Objects.equals(finishDate, invoice.finishDate)
                        && Objects.equals(storageArea, invoice.storageArea)
                        && Objects.equals(workflow, invoice.workflow)
                        && Objects.equals(responsibleEmployee, invoice.responsibleEmployee)
                        && ((StringUtils.isBlank(docNumber)
                            && StringUtils.isBlank(invoice.docNumber))
                            || Objects.equals(docNumber, invoice.docNumber))
                        && Objects.equals(docDate, invoice.docDate)
                        && entitiesCount == invoice.entitiesCount
                        && safeToEdit == invoice.safeToEdit
                        && safeToDelete == invoice.safeToDelete;
    }

    /**
     * Maps blank strings to null with defaultIfBlank, so values that equals treats as equal also
     * hash alike: code null and code " " both hash as null. Barcode and entitiesCount are left
     * out, which only widens buckets and keeps equal objects hashing the same.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, docOrder != null ? docOrder.getId() : null, type, status,
                StringUtils.defaultIfBlank(code, null), createDate, finishDate,
                storageArea, workflow, responsibleEmployee, StringUtils.defaultIfBlank(docNumber, null),
                docDate, StringUtils.defaultIfBlank(comments, null),
                safeToEdit, safeToDelete);
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public void setSelected(boolean value) {
        this.selected = value;
    }
}
