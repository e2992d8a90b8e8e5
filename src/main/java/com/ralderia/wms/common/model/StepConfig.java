/*
 * Stores one named override for a Step: a parameter name, its text value and a Warehouse. Step's
 * getters look entries up by parameter name, and Step.equals matches lists of entries through this
 * class's equals, which treats any two blank strings alike.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class StepConfig {
    @JsonProperty("step_parameter")
    private String stepParameter;
    @JsonProperty("parameter_value")
    private String parameterValue;
    private Warehouse warehouse;

    public StepConfig() {
    }

    public StepConfig(StepConfig src) {
        // With a null source, both strings and the warehouse stay null.
        super();
        if(src == null) {
            return;
        }
        this.stepParameter = src.stepParameter;
        this.parameterValue = src.parameterValue;
        // The Warehouse reference is shared with the source, not copied.
        this.warehouse = src.warehouse;
    }

    public StepConfig(String stepParameter, String parameterValue, Warehouse warehouse) {
        this.stepParameter = stepParameter;
        this.parameterValue = parameterValue;
        this.warehouse = warehouse;
    }

    public String getStepParameter() {
        return stepParameter;
    }

    public void setStepParameter(String stepParameter) {
        this.stepParameter = stepParameter;
    }

    public String getParameterValue() {
        return parameterValue;
    }

    public void setParameterValue(String parameterValue) {
        this.parameterValue = parameterValue;
    }

    public Warehouse getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(Warehouse warehouse) {
        this.warehouse = warehouse;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StepConfig that = (StepConfig) o;
        // Blank means null, empty or whitespace-only, so null and "" match here. Non-blank strings
        // must match exactly, and warehouse is compared with its own equals.
        return (StringUtils.isBlank(stepParameter) && StringUtils.isBlank(that.stepParameter) || Objects.equals(stepParameter, that.stepParameter)) &&
                (StringUtils.isBlank(parameterValue) && StringUtils.isBlank(that.parameterValue) || Objects.equals(parameterValue, that.parameterValue)) &&
                Objects.equals(warehouse, that.warehouse);
    }

    @Override
    public int hashCode() {

        // Blank strings hash as null, so values that are equal under equals also hash alike.
        return Objects.hash(StringUtils.isBlank(stepParameter) ? null : stepParameter,
                StringUtils.isBlank(parameterValue) ? null : parameterValue, warehouse);
    }
}
