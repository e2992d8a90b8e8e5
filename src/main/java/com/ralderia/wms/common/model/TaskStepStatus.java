/*
 * Mutable record of whether an employee has finished a step of a task; the copy constructor copies
 * all four fields by reference, and a null source leaves nulls and false.
 */
package com.ralderia.wms.common.model;

public class TaskStepStatus {
    private Task task;
    private Step step;
    private Employee employee;
    /**
     * A primitive, so it is false until set and never null, unlike the other fields.
     */
    private boolean finished;

    public TaskStepStatus() {

    }

    public TaskStepStatus(TaskStepStatus src) {
        if (src == null) {
            return;
        }
        this.task = src.task;
        this.step = src.step;
        this.employee = src.employee;
        this.finished = src.finished;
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

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
