/*
 * Models one line of a pick list as a JSON-mapped record: the place to take stock from, the
 * product with its batch, series and quality, the planned start and actual finish quantity, weight
 * and volume, and the assignment and employees working on it. Two constructors build an item
 * either as a shallow copy of another item or from the subset held by a PickListItemPart. The
 * @JsonIgnore getters derive values from the linked assignment, place, product and task order
 * item, returning null when a link is missing, and choose between weight and quantity fields by
 * the product unit's type. equals and hashCode compare by value over most fields and treat blank
 * batches as equal.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements Selectable through the selected flag, which neither constructor copies and which
 * equals and hashCode ignore.
 */
public class PickListItem implements Selectable {

    /**
     * Metadata name constants exposed to other code; nothing in this class reads them.
     */
    public static final String METADATA_NAME = "picklistitem";
    public static final String METADATA_HISTORY_NAME = "picklistitem_history";

    //Для хранения в истории отменных заданий
    public static final String METADATA_HISTORY_CANCEL_NAME = "picklistitem_history_cancel";

    @JsonProperty("id")
    protected UUID id;

    @JsonProperty("pick_list")
    protected PickList pickList;

    //Полное задание места - единица хранения, либо множество
    @JsonProperty("full_entity")
    protected Boolean fullEntity;

    @JsonProperty("place")
    protected StoragePlace place;

    //Товарная позиция из заказа
    @JsonProperty("order_item")
    protected OrderItem orderItem;

    @JsonProperty("product")
    protected Product product;

    @JsonProperty("batch")
    protected String batch;

    @JsonProperty("series")
    protected Series series;

    @JsonProperty("quality")
    protected Quality quality;

    /**
     * Planned amounts: getProductQuantity and getProductStartQuantity return startWeight or
     * startQuantity depending on the product unit's type.
     */
    @JsonProperty("start_quantity")
    protected Double startQuantity;

    @JsonProperty("start_weight")
    protected Double startWeight;

    @JsonProperty("start_volume")
    protected Double startVolume;

    /**
     * Actual amounts, read the same way by getProductFinishQuantity; getAssignmentEntity treats a
     * null result there as nothing picked yet.
     */
    @JsonProperty("finish_quantity")
    protected Double finishQuantity;

    @JsonProperty("finish_weight")
    protected Double finishWeight;

    @JsonProperty("finish_volume")
    protected Double finishVolume;

    @JsonProperty("expiration_date")
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    protected LocalDate expirationDate;

    @JsonProperty("manufacture_date")
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    protected LocalDate manufactureDate;

    @JsonProperty("entity")
    protected Entity entity;

    @JsonProperty("type")
    protected PickListItemType type;

    @JsonProperty("status")
    protected PickListItemStatus status;

    //Задание
    @JsonProperty("assignment")
    protected Assignment assignment;

    //Сотрудник - владелец задания
    @JsonProperty("employee")
    protected Employee employee;

    @JsonProperty("user_employee")
    protected Employee userEmployee;

    @JsonProperty("finish_date")
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    protected LocalDateTime finishDate;

    @JsonProperty("reason_product_shortage")
    protected ReasonProductShortage reasonProductShortage;

    @JsonProperty("task_order_item")
    protected TaskOrderItem taskOrderItem;

    /**
     * Primitive, so it defaults to false, is never null and is compared with == in equals.
     */
    @JsonProperty("after_control")
    protected boolean afterControl;

    /**
     * Not copied by either constructor and not part of equals or hashCode.
     */
    @JsonProperty("item_row_num")
    protected Integer itemRowNum;

    /**
     * Starts false; the copy constructor carries it over, but it plays no part in equality.
     */
    @JsonProperty("safe_to_delete")
    protected boolean safeToDelete = false;

    /**
     * The correction fields and docOrderMoving are copied by the copy constructor, yet equals and
     * hashCode skip them, so two items differing only here are equal.
     */
    @JsonProperty("last_correction_quantity")
    protected Double lastCorrectionQuantity;

    @JsonProperty("last_correction_weight")
    protected Double lastCorrectionWeight;

    @JsonProperty("doc_order_moving")
    protected DocOrderMoving docOrderMoving;

    protected boolean selected;

    /**
     * Kept out of JSON, not copied by the copy constructor and outside equality, so every copy
     * starts with null and it must be set again where needed.
     */
    @JsonIgnore
    private UUID rootPickItemId;

    /**
     * No-argument constructor, which Jackson uses to build items from JSON before filling fields.
     */
    public PickListItem() {
    }

    /**
     * Shallow copy: references such as pickList, product and assignment are shared with src, not
     * cloned, so changing those objects affects both items. itemRowNum, selected and
     * rootPickItemId are not copied and stay null, false and null. A null src yields an item with
     * every field at its default, safeToDelete false.
     */
    public PickListItem(final PickListItem src) {
        if (src == null) return;

        this.id = src.id;
        this.pickList = src.pickList;
        this.fullEntity = src.fullEntity;
        this.orderItem = src.orderItem;
        this.product = src.product;
        this.batch = src.batch;
        this.series = src.series;
        this.quality = src.quality;
        this.startQuantity = src.startQuantity;
        this.startWeight = src.startWeight;
        this.startVolume = src.startVolume;
        this.finishQuantity = src.finishQuantity;
        this.finishWeight = src.finishWeight;
        this.finishVolume = src.finishVolume;
        this.expirationDate = src.expirationDate;
        this.manufactureDate = src.manufactureDate;
        this.entity = src.entity;
        this.place = src.place;
        this.type = src.type;
        this.status = src.status;
        this.assignment = src.assignment;
        this.employee = src.employee;
        this.userEmployee = src.userEmployee;
        this.finishDate = src.finishDate;
        this.reasonProductShortage = src.reasonProductShortage;
        this.taskOrderItem = src.taskOrderItem;
        this.afterControl = src.afterControl;
        this.safeToDelete = src.safeToDelete;
        this.lastCorrectionQuantity = src.lastCorrectionQuantity;
        this.lastCorrectionWeight = src.lastCorrectionWeight;
        this.docOrderMoving = src.docOrderMoving;
    }

    public Double getLastCorrectionQuantity() {
        return lastCorrectionQuantity;
    }

    public void setLastCorrectionQuantity(Double lastCorrectionQuantity) {
        this.lastCorrectionQuantity = lastCorrectionQuantity;
    }

    public Double getLastCorrectionWeight() {
        return lastCorrectionWeight;
    }

    public void setLastCorrectionWeight(Double lastCorrectionWeight) {
        this.lastCorrectionWeight = lastCorrectionWeight;
    }

    public DocOrderMoving getDocOrderMoving() {
        return docOrderMoving;
    }

    public void setDocOrderMoving(DocOrderMoving docOrderMoving) {
        this.docOrderMoving = docOrderMoving;
    }

    /**
     * Fills only identity, fullEntity, product, batch, series, quality, start amounts, dates,
     * entity, place, type and status from the part's getters; pickList, finish amounts,
     * assignment, employees, finishDate and correction fields stay null and afterControl stays
     * false. A null src gives an empty item.
     */
    public PickListItem(final PickListItemPart src) {
        if (src == null) return;

        this.id = src.getId();
        this.fullEntity = src.getFullEntity();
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

    public PickList getPickList() {
        return pickList;
    }

    public void setPickList(PickList pickList) {
        this.pickList = pickList;
    }

    public Boolean isFullEntity() {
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

    public Double getFinishQuantity() {
        return finishQuantity;
    }

    public void setFinishQuantity(Double finishQuantity) {
        this.finishQuantity = finishQuantity;
    }

    public Double getFinishWeight() {
        return finishWeight;
    }

    public void setFinishWeight(Double finishWeight) {
        this.finishWeight = finishWeight;
    }

    public Double getFinishVolume() {
        return finishVolume;
    }

    public void setFinishVolume(Double finishVolume) {
        this.finishVolume = finishVolume;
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

    public TaskOrderItem getTaskOrderItem() {
        return taskOrderItem;
    }

    public void setTaskOrderItem(TaskOrderItem taskOrderItem) {
        this.taskOrderItem = taskOrderItem;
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

    public boolean isSafeToDelete() {
        return safeToDelete;
    }

    public void setSafeToDelete(boolean safeToDelete) {
        this.safeToDelete = safeToDelete;
    }

    @JsonIgnore
    public Integer getAssignmentCode() {
        if (assignment != null) {
            return assignment.getCode();
        }
        return null;
    }

    @JsonIgnore
    public StoragePlace getAssignmentPlace() {
        if (assignment != null) {
            return assignment.getStartPlace();
        }
        return null;
    }

    /**
     * Prefers the assignment's start entity; without one it returns the finish entity, except for
     * a partial item still waiting to be picked, where the guard below returns null.
     */
    @JsonIgnore
    public Entity getAssignmentEntity() {
        if (assignment != null) {
            if (assignment.getStartEntity() != null) {
                return assignment.getStartEntity();
            }

            // Null is returned only when fullEntity is false, status is FOR_SELECTION or
            // SELECTION_PROCESS, getProductFinishQuantity is null (also true when product is null)
            // and the order type id is not the string "8". Reaching this line unboxes fullEntity
            // and walks assignment.getOrder().getType(), so these must be non-null whenever no
            // start entity exists. Example: fullEntity false, status FOR_SELECTION, unit type not
            // 2, finishQuantity null, order type "3" gives null; the same item with order type "8"
            // gets the finish entity.
            if (!fullEntity && (status == PickListItemStatus.FOR_SELECTION || status == PickListItemStatus.SELECTION_PROCESS) && getProductFinishQuantity() == null
                    && !assignment.getOrder().getType().getId().equals("8")) {
                //если не полная ЕХ, товар еще не подобран, то ЕХ назначения нет
                return null;
            }
            return assignment.getFinishEntity();
        }
        return null;
    }

    /**
     * Area of the assignment's start place, unlike getArea, which uses this item's own place;
     * every link in the chain is null-checked.
     */
    @JsonIgnore
    public StorageArea getAssignmentArea() {
        if (assignment != null && assignment.getStartPlace() != null && assignment.getStartPlace().getArea() != null) {
            return assignment.getStartPlace().getArea();
        }
        return null;
    }

    @JsonIgnore
    public LocalDateTime getAssignmentStartDate() {
        if (assignment != null) {
            return assignment.getStartDate();
        }
        return null;
    }

    @JsonIgnore
    public Step getAssignmentStep() {
        if (assignment != null) {
            return assignment.getStep();
        }
        return null;
    }

    /**
     * Checks both assignment and its order, so an assignment without an order also gives null.
     */
    @JsonIgnore
    public String getDocOrderCode() {
        if (assignment != null && assignment.getOrder() != null) {
            return assignment.getOrder().getCode();
        }
        return null;
    }

    /**
     * Reads the item's own place, like getArea below, not the assignment's start place.
     */
    @JsonIgnore
    public String getAreaCode() {
        if (place != null && place.getArea() != null) {
            return place.getArea().getCode();
        }
        return null;
    }

    @JsonIgnore
    public StorageArea getArea() {
        if (place != null && place.getArea() != null) {
            return place.getArea();
        }
        return null;
    }

    @JsonIgnore
    public String getProductArticleNumber() {
        if (product != null) {
            return product.getArticleNumber();
        }
        return null;
    }

    @JsonIgnore
    public String getProductName() {
        if (product != null) {
            return product.getProductName();
        }
        return null;
    }

    @JsonIgnore
    public Unit getProductUnit() {
        if (product != null) {
            return product.getUnit();
        }
        return null;
    }

    /**
     * A product whose unit type is 2 is measured by weight, otherwise by quantity; a null unit
     * falls to quantity. Example: unit type 2, startWeight 12.5, startQuantity 3.0 returns 12.5;
     * with unit type 1 it returns 3.0. Null without a product.
     */
    @JsonIgnore
    public Double getProductQuantity() {
        if (product != null) {
            if (product.getUnit() != null && product.getUnit().getUnitType() == 2) {
                return startWeight;
            } else {
                return startQuantity;
            }
        }
        return null;
    }

    /**
     * Same computation as getProductQuantity, so the two always return the same value.
     */
    @JsonIgnore
    public Double getProductStartQuantity() {
        if (product != null) {
            if (product.getUnit() != null && product.getUnit().getUnitType() == 2) {
                return startWeight;
            } else {
                return startQuantity;
            }
        }
        return null;
    }

    /**
     * Finish counterpart of the rule above: finishWeight for unit type 2, else finishQuantity, and
     * null without a product or before any amount is recorded.
     */
    @JsonIgnore
    public Double getProductFinishQuantity() {
        if (product != null) {
            if (product.getUnit() != null && product.getUnit().getUnitType() == 2) {
                return finishWeight;
            } else {
                return finishQuantity;
            }
        }
        return null;
    }

    /**
     * Reads the amount from the task order item instead of this item's own fields, with the same
     * unit-type rule; null unless both product and taskOrderItem are set.
     */
    @JsonIgnore
    public Double getItemQuantity() {
        if (product != null && taskOrderItem != null) {
            if (product.getUnit() != null && product.getUnit().getUnitType() == 2) {
                return taskOrderItem.getWeight();
            } else {
                return taskOrderItem.getQuantity();
            }
        }
        return null;
    }

    /**
     * Unlike getItemQuantity, a missing order amount becomes 0.0, but only when product and
     * taskOrderItem both exist. Example: unit type 1 and getOrderQuantity null gives 0.0; no
     * taskOrderItem gives null.
     */
    @JsonIgnore
    public Double getOrderQuantity() {
        if (product != null && taskOrderItem != null) {
            Double quantity = null;
            if (product.getUnit() != null && product.getUnit().getUnitType() == 2) {
                quantity = taskOrderItem.getOrderWeight();
            } else {
                quantity = taskOrderItem.getOrderQuantity();
            }
            if (quantity == null) {
                quantity = 0.0;
            }
            return quantity;
        }
        return null;
    }

    @JsonIgnore
    public String getPlaceAddress() {
        if (place != null) {
            return place.getPlaceAddress();
        }
        return null;
    }

    /**
     * Value equality over identity, links, amounts, dates, status and people; assignment,
     * taskOrderItem, itemRowNum, safeToDelete, corrections, docOrderMoving, selected and
     * rootPickItemId are ignored. The getClass check means a subclass instance never equals a
     * PickListItem.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PickListItem item = (PickListItem) o;
        // Batches count as equal when both are blank, so null, "" and "  " match each other;
        // otherwise they must be exactly equal, so "A1" differs from " A1".
        return Objects.equals(id, item.id) &&
                Objects.equals(pickList, item.pickList) &&
                Objects.equals(product, item.product) &&
                Objects.equals(orderItem, item.orderItem) &&
                Objects.equals(fullEntity, item.fullEntity) &&
                Objects.equals(place, item.place) &&
                ((StringUtils.isBlank(batch) && StringUtils.isBlank(item.batch)) || Objects.equals(batch, item.batch)) &&
                Objects.equals(series, item.series) &&
                Objects.equals(startQuantity, item.startQuantity) &&
                Objects.equals(startWeight, item.startWeight) &&
                Objects.equals(startVolume, item.startVolume) &&
                Objects.equals(finishQuantity, item.finishQuantity) &&
                Objects.equals(finishWeight, item.finishWeight) &&
                Objects.equals(finishVolume, item.finishVolume) &&
                Objects.equals(quality, item.quality) &&
                Objects.equals(expirationDate, item.expirationDate) &&
                Objects.equals(manufactureDate, item.manufactureDate) &&
                Objects.equals(entity, item.entity) &&
                Objects.equals(type, item.type) &&
                Objects.equals(status, item.status) &&
                Objects.equals(employee, item.employee) &&
                Objects.equals(userEmployee, item.userEmployee) &&
                Objects.equals(finishDate, item.finishDate) &&
                Objects.equals(reasonProductShortage, item.reasonProductShortage) &&
                afterControl == item.afterControl;
    }

    /**
     * Blank batches hash as null to match the rule in equals; place is compared there but not
     * hashed, which still gives equal items equal hashes. The hash covers mutable status and
     * finish fields, so an item changed while held in a hash-based collection will not be found
     * there again.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                id,
                pickList,
                fullEntity,
                orderItem,
                product,
                StringUtils.isBlank(batch) ? null : batch,
                series,
                quality,
                startQuantity,
                startWeight,
                startVolume,
                finishQuantity,
                finishWeight,
                finishVolume,
                expirationDate,
                manufactureDate,
                entity,
                type,
                status,
                employee,
                userEmployee,
                finishDate,
                reasonProductShortage,
                afterControl);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public UUID getRootPickItemId() {
        return rootPickItemId;
    }

    public void setRootPickItemId(UUID rootPickItemId) {
        this.rootPickItemId = rootPickItemId;
    }
}
