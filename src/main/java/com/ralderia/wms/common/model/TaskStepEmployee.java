/*
 * Ties a task and a step to an employee count and a list of employees. The copy constructor shares
 * the task and step but rebuilds the list, and equals and hashCode treat the list as unordered,
 * with null and empty counted as equal.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TaskStepEmployee {
    private Task task;
    private Step step;
    @JsonProperty("employees_count")
    private Integer employeesCount;
    private List<Employee> employees;

    public TaskStepEmployee() {
        this.employees = new ArrayList<>();
    }

    /**
     * A null source returns with every field null, employees included; a non-null source list is
     * rebuilt with a new Employee made from each element.
     */
    public TaskStepEmployee(TaskStepEmployee src) {
        if (src == null) {
            return;
        }
        this.task = src.task;
        this.step = src.step;
        this.employeesCount = src.employeesCount;

        if (src.employees != null) {
            this.employees = new ArrayList<>();
            for (int i = 0; i < src.employees.size(); i++) {
                Employee employee = new Employee(src.employees.get(i));
                this.employees.add(employee);
            }
        }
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

    public Integer getEmployeesCount() {
        return employeesCount;
    }

    public void setEmployeesCount(Integer employeesCount) {
        this.employeesCount = employeesCount;
    }

    public List<Employee> getEmployees() {
        return employees;
    }

    public void setEmployees(List<Employee> employees) {
        this.employees = employees;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TaskStepEmployee that = (TaskStepEmployee) o;
        boolean res = Objects.equals(task, that.task) &&
                Objects.equals(step, that.step) &&
                Objects.equals(employeesCount, that.employeesCount);

        if (!res) {
            return res;
        }

        if (this.employees != null) {
            if (that.employees != null) {
                if (this.employees.size() != that.employees.size()) {
                    return false;
                }
            } else {
                if (this.employees.size() > 0) {
                    return false;
                }
            }
            int matchesCount = 0;
            // used marks indexes of the other list already paired. It has length 0 when that list
            // is null, which is reached only when this list is empty, so the loops never touch it.
            boolean[] used = new boolean[that.employees == null ? 0 : that.employees.size()];

            for (int i = 0; i < this.employees.size(); i++) {
                for (int j = 0; j < that.employees.size(); j++) {
                    // Each employee claims the first unclaimed equal one, so [A, B] and [B, A]
                    // pair fully and are equal, while [A, A] and [A, B] pair only once and are
                    // not.
                    if (!used[j] && this.employees.get(i).equals(that.employees.get(j))) {
                        used[j] = true;
                        matchesCount++;
                        break;
                    }
                }
            }

            if (matchesCount != this.employees.size()) {
                return false;
            }
        } else {
            if (that.employees != null && that.employees.size() > 0) {
                return false;
            }
        }

        return res;
    }

    @Override
    public int hashCode() {
        // The employee list is hashed through ListEqualsUtils.unorderedHash. Objects that are
        // equal under the equals above must get equal hashes, so that helper has to agree with its
        // order-insensitive, null-versus-empty rule.
        return Objects.hash(task, step, employeesCount, ListEqualsUtils.unorderedHash(employees));
    }
}
