/*
 * Holds one record of an employee's work on a task step as JSON: the task, step and employee
 * objects, the count of finished assignments, and the span from startDate to finishDate. Jackson
 * fills it through the no-argument constructor, and both dates go through the custom LocalDateTime
 * serializer pair. Equality and hashing use all six fields, so a record equals another only when
 * task, step, employee, count and both dates all match.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.Objects;

/**
 * Work of one employee on one step of a task: how many assignments the employee finished there,
 * from the first start to the last finish.
 */
public class TaskEmployeeWork {

    @JsonProperty("task")
    private Task task;

    @JsonProperty("step")
    private Step step;

    @JsonProperty("employee")
    private Employee employee;

    /**
     * A primitive int, so it is 0 when the JSON has no count.
     */
    @JsonProperty("count")
    private int count;

    @JsonProperty("start_date")
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime startDate;

    @JsonProperty("finish_date")
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime finishDate;

    public TaskEmployeeWork() {
    }

    /**
     * Copies all six fields; task, step and employee are the same object references as in the
     * source, so changing one of those objects through the copy also changes it in the source.
     */
    public TaskEmployeeWork(TaskEmployeeWork src) {
        this.task = src.task;
        this.step = src.step;
        this.employee = src.employee;
        this.count = src.count;
        this.startDate = src.startDate;
        this.finishDate = src.finishDate;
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

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TaskEmployeeWork that = (TaskEmployeeWork) o;
        // Compares task, step and employee through their own equals, so the result depends on how
        // those types define equality.
        return Objects.equals(task, that.task) &&
                Objects.equals(step, that.step) &&
                Objects.equals(employee, that.employee) &&
                count == that.count &&
                Objects.equals(startDate, that.startDate) &&
                Objects.equals(finishDate, that.finishDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(task, step, employee, count, startDate, finishDate);
    }
}
