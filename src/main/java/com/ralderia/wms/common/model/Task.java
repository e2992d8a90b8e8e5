/*
 * Holds one task: an id, a code, an invoice, a workflow, three timestamps, four weights and five
 * child lists, all mapped to JSON fields by Jackson. The default constructor starts every list
 * empty. The copy constructor rebuilds each non-null list from the element types' own copy
 * constructors, so adding to or removing from a copy's list leaves the source alone. equals treats
 * any blank code as the same value and compares the five lists as multisets, so element order
 * never matters, and a null list counts as equal to an empty one; hashCode maps blank codes the
 * same way.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class Task {
    public static final String METADATA_NAME = "task";

    @JsonProperty("id")
    private UUID id;

    /**
     * StringUtils.isBlank is true for null, empty and whitespace-only strings, so all three count
     * as one value in equals and hashCode.
     */
    @JsonProperty("code")
    private String code;

    @JsonProperty("invoice")
    private DocOrderInvoice invoice;

    @JsonProperty("workflow")
    private Workflow workflow;

    /**
     * Each of the three timestamps is read and written through LocalDateTimeDeserializer and
     * LocalDateTimeSerializer instead of Jackson's default LocalDateTime handling, so its JSON
     * form is whatever those converters produce.
     */
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonProperty("create_date")
    private LocalDateTime createDate;

    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonProperty("start_date")
    private LocalDateTime startDate;

    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonProperty("finish_date")
    private LocalDateTime finishDate;

    /**
     * The five lists are non-null after the default constructor but may be null after the copy
     * constructor or a setter; equals treats a null list exactly like an empty one.
     */
    @JsonProperty("items")
    private List<TaskItem> items;

    @JsonProperty("statuses")
    private List<TaskStepStatus> statuses;

    @JsonProperty("assignments")
    private List<Assignment> assignments;

    @JsonProperty("entities")
    private List<TaskEntity> entities;

    @JsonProperty("task_order_items")
    private List<TaskOrderItem> taskOrderItems;

    /**
     * The four weights are nullable Double values compared with Objects.equals, so null matches
     * only null, and Double.equals treats 0.0 and -0.0 as different.
     */
    @JsonProperty("task_entity_weight")
    private Double taskEntityWeight;

    @JsonProperty("task_tare_weight")
    private Double taskTareWeight;

    @JsonProperty("order_entity_weight")
    private Double orderEntityWeight;

    @JsonProperty("order_tare_weight")
    private Double orderTareWeight;

    /**
     * Scalar fields stay null; only the lists are created, so callers can add children at once.
     */
    public Task() {
        items = new ArrayList<>();
        statuses = new ArrayList<>();
        assignments = new ArrayList<>();
        entities = new ArrayList<>();
        taskOrderItems = new ArrayList<>();
    }

    /**
     * Lists get new ArrayLists of element copies, while code, invoice, workflow, dates and weights
     * are the same references as in the source; the dates and weights are immutable values, but
     * invoice and workflow are shared objects.
     */
    public Task(Task src) {
        // A null source leaves every field null, lists included, unlike the default constructor
        // which creates them empty.
        if (src == null)
            return;
        // Rebuilding from the string form yields a separate UUID that is equal to the source id.
        this.id = src.id != null ? UUID.fromString(src.id.toString()) : null;
        this.code = src.code;
        this.invoice = src.invoice;
        this.workflow = src.workflow;
        this.createDate = src.createDate;
        this.startDate = src.startDate;
        this.finishDate = src.finishDate;
        this.taskEntityWeight = src.taskEntityWeight;
        this.taskTareWeight = src.taskTareWeight;
        this.orderEntityWeight = src.orderEntityWeight;
        this.orderTareWeight = src.orderTareWeight;
        // A null list in the source stays null here rather than becoming empty.
        if (src.items != null) {
            this.items = new ArrayList<>();
            for (int i = 0; i < src.items.size(); i++) {
                TaskItem item = new TaskItem(src.items.get(i));
                this.items.add(item);
            }
        }
        if (src.statuses != null) {
            this.statuses = new ArrayList<>();
            for (int i = 0; i < src.statuses.size(); i++) {
                TaskStepStatus status = new TaskStepStatus(src.statuses.get(i));
                this.statuses.add(status);
            }
        }
        if (src.assignments != null) {
            this.assignments = new ArrayList<>();
            for (int i = 0; i < src.assignments.size(); i++) {
                Assignment assignment = new Assignment(src.assignments.get(i));
                this.assignments.add(assignment);
            }
        }
        // TaskEntity's copy constructor keeps its task reference, so each copied entity still
        // points at the source task, not at this copy.
        if (src.entities != null) {
            this.entities = new ArrayList<>();
            for (int i = 0; i < src.entities.size(); i++) {
                TaskEntity entity = new TaskEntity(src.entities.get(i));
                this.entities.add(entity);
            }
        }
        if (src.taskOrderItems != null) {
            this.taskOrderItems = new ArrayList<>();
            for (int i = 0; i < src.taskOrderItems.size(); i++) {
                TaskOrderItem taskOrderItem = new TaskOrderItem(src.taskOrderItems.get(i));
                this.taskOrderItems.add(taskOrderItem);
            }
        }
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public DocOrderInvoice getInvoice() {
        return invoice;
    }

    public void setInvoice(DocOrderInvoice invoice) {
        this.invoice = invoice;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public void setWorkflow(Workflow workflow) {
        this.workflow = workflow;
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

    /**
     * The list getters return the stored list itself and the setters keep the caller's list, so
     * changes made through either side show up in this task.
     */
    public List<TaskItem> getItems() {
        return items;
    }

    public void setItems(List<TaskItem> items) {
        this.items = items;
    }

    public List<TaskStepStatus> getStatuses() {
        return statuses;
    }

    public void setStatuses(List<TaskStepStatus> statuses) {
        this.statuses = statuses;
    }

    public List<Assignment> getAssignments() {
        return assignments;
    }

    public void setAssignments(List<Assignment> assignments) {
        this.assignments = assignments;
    }

    public List<TaskEntity> getEntities() {
        return entities;
    }

    public void setEntities(List<TaskEntity> entities) {
        this.entities = entities;
    }

    public List<TaskOrderItem> getTaskOrderItems() {
        return taskOrderItems;
    }

    public void setTaskOrderItems(List<TaskOrderItem> taskOrderItems) {
        this.taskOrderItems = taskOrderItems;
    }

    public Double getTaskEntityWeight() {
        return taskEntityWeight;
    }

    public void setTaskEntityWeight(Double taskEntityWeight) {
        this.taskEntityWeight = taskEntityWeight;
    }

    public Double getTaskTareWeight() {
        return taskTareWeight;
    }

    public void setTaskTareWeight(Double taskTareWeight) {
        this.taskTareWeight = taskTareWeight;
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

    /**
     * Scalar fields are checked first, then each of the five lists in turn with a null/size check
     * and a count of equal elements; the first mismatch returns false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain Task.
        if (o == null || getClass() != o.getClass()) return false;
        Task task = (Task) o;
        // a blank code on both sides counts as equal
        boolean res = Objects.equals(id, task.id) && (StringUtils.isBlank(code) && StringUtils.isBlank(task.code) || Objects.equals(code, task.code))
                && Objects.equals(invoice, task.invoice) && Objects.equals(workflow, task.workflow) &&
                Objects.equals(createDate, task.createDate) && Objects.equals(startDate, task.startDate) &&
                Objects.equals(finishDate, task.finishDate)
                && Objects.equals(taskEntityWeight, task.taskEntityWeight)
                && Objects.equals(taskTareWeight, task.taskTareWeight) && Objects.equals(orderEntityWeight, task.orderEntityWeight)
                && Objects.equals(orderTareWeight, task.orderTareWeight);
        // Stopping here avoids the quadratic list scans when a scalar field already differs.
        if (!res) return res;
        // Null and empty are interchangeable: a null list equals a null or empty one on the other
        // side, and a non-empty list never equals null.
        if (this.items != null) {
            if (task.items != null) {
                if (this.items.size() != task.items.size())
                    return false;
            } else {
                if (this.items.size() > 0)
                    return false;
            }
            // For each element here, the number of elements there that equal it must be the same
            // as the number of elements here that equal it. Example: [A, B] against [B, A] gives
            // 1 and 1 for each element, so they match regardless of order. The cost is size
            // squared calls to the element equals.
            for (int i = 0; i < this.items.size(); i++) {
                // With duplicates, e.g. [A, A] against [A, B]: for the first A the other list adds
                // 1 and this list subtracts 2, so matchesCount is -1 and equals returns false.
                int matchesCount = 0;
                for (int j = 0; j < task.items.size(); j++) {
                    // j runs to task.items.size() yet also indexes this.items; that stays within
                    // bounds because the size check made both sizes equal, and when task.items is
                    // null this loop never runs, since a non-empty list already returned false.
                    if (this.items.get(i).equals(task.items.get(j)))
                        matchesCount++;
                    if (this.items.get(i).equals(this.items.get(j)))
                        matchesCount--;
                }
                if (matchesCount != 0)
                    return false;
            }
        } else {
            if (task.items != null && task.items.size() > 0)
                return false;
        }
        // Statuses follow the same null/empty rule and order-free count as items.
        if (this.statuses != null) {
            if (task.statuses != null) {
                if (this.statuses.size() != task.statuses.size())
                    return false;
            } else {
                if (this.statuses.size() > 0)
                    return false;
            }
            for (int i = 0; i < this.statuses.size(); i++) {
                int matchesCount = 0;
                for (int j = 0; j < task.statuses.size(); j++) {
                    if (this.statuses.get(i).equals(task.statuses.get(j)))
                        matchesCount++;
                    if (this.statuses.get(i).equals(this.statuses.get(j)))
                        matchesCount--;
                }
                if (matchesCount != 0)
                    return false;
            }
        } else {
            if (task.statuses != null && task.statuses.size() > 0)
                return false;
        }
        // Assignments follow the same null/empty rule and order-free count as items.
        if (this.assignments != null) {
            if (task.assignments != null) {
                if (this.assignments.size() != task.assignments.size())
                    return false;
            } else {
                if (this.assignments.size() > 0)
                    return false;
            }
            for (int i = 0; i < this.assignments.size(); i++) {
                int matchesCount = 0;
                for (int j = 0; j < task.assignments.size(); j++) {
                    if (this.assignments.get(i).equals(task.assignments.get(j)))
                        matchesCount++;
                    if (this.assignments.get(i).equals(this.assignments.get(j)))
                        matchesCount--;
                }
                if (matchesCount != 0)
                    return false;
            }
        } else {
            if (task.assignments != null && task.assignments.size() > 0)
                return false;
        }
        // Entities follow the same rule, so each comparison calls TaskEntity.equals, which itself
        // compares the task field of each entity.
        if (this.entities != null) {
            if (task.entities != null) {
                if (this.entities.size() != task.entities.size())
                    return false;
            } else {
                if (this.entities.size() > 0)
                    return false;
            }
            for (int i = 0; i < this.entities.size(); i++) {
                int matchesCount = 0;
                for (int j = 0; j < task.entities.size(); j++) {
                    if (this.entities.get(i).equals(task.entities.get(j)))
                        matchesCount++;
                    if (this.entities.get(i).equals(this.entities.get(j)))
                        matchesCount--;
                }
                if (matchesCount != 0)
                    return false;
            }
        } else {
            if (task.entities != null && task.entities.size() > 0)
                return false;
        }
        // Task order items follow the same null/empty rule and order-free count as items.
        if (this.taskOrderItems != null) {
            if (task.taskOrderItems != null) {
                if (this.taskOrderItems.size() != task.taskOrderItems.size())
                    return false;
            } else {
                if (this.taskOrderItems.size() > 0)
                    return false;
            }
            for (int i = 0; i < this.taskOrderItems.size(); i++) {
                int matchesCount = 0;
                for (int j = 0; j < task.taskOrderItems.size(); j++) {
                    if (this.taskOrderItems.get(i).equals(task.taskOrderItems.get(j)))
                        matchesCount++;
                    if (this.taskOrderItems.get(i).equals(this.taskOrderItems.get(j)))
                        matchesCount--;
                }
                if (matchesCount != 0)
                    return false;
            }
        } else {
            if (task.taskOrderItems != null && task.taskOrderItems.size() > 0)
                return false;
        }
        // Reaching this point means res is true and all five lists matched.
        return res;
    }

    /**
     * A blank code is mapped to null so that tasks equal under the blank-code rule also hash
     * alike; lists go through ListEqualsUtils.unorderedHash instead of List.hashCode, which
     * depends on element order.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, StringUtils.isBlank(code) ? null : code, invoice, workflow, createDate, startDate, finishDate,
                ListEqualsUtils.unorderedHash(items), ListEqualsUtils.unorderedHash(statuses), ListEqualsUtils.unorderedHash(assignments),
                ListEqualsUtils.unorderedHash(entities), ListEqualsUtils.unorderedHash(taskOrderItems), taskEntityWeight, taskTareWeight,
                orderEntityWeight, orderTareWeight);
    }
}
