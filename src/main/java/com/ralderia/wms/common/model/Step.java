/*
 * Holds one step's settings as read from or written to JSON, plus a list of StepConfig entries
 * that can override most of those settings when they are read. Each overridable getter asks
 * getConfigParamValue for an entry whose parameter name equals a fixed key. If that entry has a
 * non-null value, the value replaces the stored field; otherwise the field is returned. The id,
 * name, order, type, description, configs and required getters never consult the configs. The copy
 * constructor deep-copies the config list, and equals and hashCode compare stored fields, treat
 * blank name and description alike, and ignore config order.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class Step {
    @JsonProperty("id")
    private UUID id;
    @JsonProperty("name")
    private String name;
    /**
     * Serialized under the JSON key "order"; no config key overrides it, and equals compares it
     * directly.
     */
    @JsonProperty("order")
    private int stepOrder;
    @JsonProperty("type")
    private StepType stepType;
    /**
     * Start and finish place types are stored objects, but the getters can replace them with a
     * fresh SPType built from a config UUID.
     */
    @JsonProperty("start_sp_type")
    private SPType startSPType;
    @JsonProperty("finish_sp_type")
    private SPType finishSPType;
    @JsonProperty("start_sp_type_type")
    private SPTypeType startSPTypeType;
    @JsonProperty("finish_sp_type_type")
    private SPTypeType finishSPTypeType;
    @JsonProperty("ask_product")
    private boolean askProduct;
    /**
     * The JSON key and the config key "askWeigth" both use this spelling, so renaming it changes
     * both the wire format and the config lookup.
     */
    @JsonProperty("ask_weigth")
    private boolean askWeigth;
    @JsonProperty("ask_people")
    private boolean askPeople;
    @JsonProperty("scan_doc_code")
    private boolean scanDocCode;
    @JsonProperty("scan_unit")
    private boolean scanUnit;
    @JsonProperty("scan_all_product")
    private boolean scanAllProduct;
    @JsonProperty("scan_start_place")
    private boolean scanStartPlace;
    @JsonProperty("scan_finish_place")
    private boolean scanFinishPlace;
    @JsonProperty("repeatable")
    private boolean repeatable;
    @JsonProperty("reservation")
    private boolean reservation;
    @JsonProperty("last")
    private boolean last;
    @JsonProperty("send_to_mobile")
    private boolean sendToMobile;
    @JsonProperty("description")
    private String description;
    /**
     * Override entries matched by stepParameter. The no-arg constructor starts this list empty,
     * but the copy constructor and setConfigs can leave it null, and every reader in this class
     * checks for that.
     */
    @JsonProperty("configs")
    private List<StepConfig> configs;
    @JsonProperty("executable")
    private boolean executable;
    /**
     * Unlike the other flags, this one has no config override.
     */
    @JsonProperty("required")
    private boolean required;
    @JsonProperty("send_result")
    private boolean sendResult;
    @JsonProperty("required_confirmation")
    private boolean requiredConfirmation;
    @JsonProperty("edit_balances")
    private boolean editBalances;

    public static final String METADATA_NAME = "step";

    public Step() {
        // Starting with an empty list lets callers add entries without a null check.
        this.configs = new ArrayList<>();
    }

    public Step(Step src) {
        // This calls Object's constructor, not this(), so configs is not set to an empty list.
        // With a null source, every field keeps its default and configs stays null.
        super();
        if(src == null) {
            return;
        }
        // Rebuilds the UUID from its string form; since UUID is immutable, the result equals the
        // source id.
        this.id = src.id == null ? null : UUID.fromString(src.id.toString());
        this.name = src.name;
        this.stepOrder = src.stepOrder;
        this.stepType = src.stepType;
        // SPType and SPTypeType references are shared with the source, not copied.
        this.startSPType = src.startSPType;
        this.finishSPType = src.finishSPType;
        this.startSPTypeType = src.startSPTypeType;
        this.finishSPTypeType = src.finishSPTypeType;
        this.askProduct = src.askProduct;
        this.askWeigth = src.askWeigth;
        this.askPeople = src.askPeople;
        this.scanDocCode = src.scanDocCode;
        this.scanUnit = src.scanUnit;
        this.scanAllProduct = src.scanAllProduct;
        this.scanStartPlace = src.scanStartPlace;
        this.scanFinishPlace = src.scanFinishPlace;
        this.repeatable = src.repeatable;
        this.reservation = src.reservation;
        this.last = src.last;
        this.sendToMobile = src.sendToMobile;
        this.description = src.description;
        this.executable = src.executable;
        this.required = src.required;
        this.sendResult = src.sendResult;
        this.requiredConfirmation = src.requiredConfirmation;
        this.editBalances = src.editBalances;

        // Each entry is copied through StepConfig's copy constructor, so editing a copy's entries
        // leaves the source's entries untouched. A null source list stays null here.
        if(src.configs != null) {
            this.configs = new ArrayList<>();
            for (int i = 0; i < src.configs.size(); i++) {
                StepConfig config = new StepConfig(src.configs.get(i));
                this.configs.add(config);
            }
        }
    }

    /**
     * Returns the value of the first entry whose stepParameter equals paramName, or null when
     * configs is null or nothing matches. A matching entry with a null value also yields null. In
     * that case the getter falls back to its field, even if a later entry with the same name has a
     * value.
     */
    private String getConfigParamValue(String paramName) {
        if(this.configs == null) {
            return null;
        }
        for (StepConfig config : this.configs) {
            // Entries without a parameter name are skipped, since calling equals on a null name
            // would throw.
            if(config.getStepParameter() != null && config.getStepParameter().equals(paramName)) {
                return config.getParameterValue();
            }
        }
        return null;
    }


    /*
    Getters and setters
     */
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStepOrder() {
        return stepOrder;
    }

    public void setStepOrder(int stepOrder) {
        this.stepOrder = stepOrder;
    }

    public StepType getStepType() {
        return stepType;
    }

    public void setStepType(StepType stepType) {
        this.stepType = stepType;
    }

    /**
     * A "startSPType" config value must be UUID text, or UUID.fromString throws
     * IllegalArgumentException. Each call builds a new SPType carrying only that id, and the
     * stored startSPType is neither consulted nor changed.
     */
    public SPType getStartSPType() {
        String configValue = this.getConfigParamValue("startSPType");
        if(configValue != null) {
            SPType spType = new SPType();
            spType.setId(UUID.fromString(configValue));
            return spType;
        }
        return startSPType;
    }

    public void setStartSPType(SPType startSPType) {
        this.startSPType = startSPType;
    }

    /**
     * Same rule as getStartSPType, keyed by "finishSPType".
     */
    public SPType getFinishSPType() {
        String configValue = this.getConfigParamValue("finishSPType");
        if(configValue != null) {
            SPType spType = new SPType();
            spType.setId(UUID.fromString(configValue));
            return spType;
        }
        return finishSPType;
    }

    public void setFinishSPType(SPType finishSPType) {
        this.finishSPType = finishSPType;
    }

    /**
     * The config value becomes the id as raw text with no parsing, so any string is accepted. A
     * new SPTypeType is built on each call.
     */
    public SPTypeType getStartSPTypeType() {
        String configValue = this.getConfigParamValue("startSPTypeType");
        if(configValue != null) {
            SPTypeType spTypeType = new SPTypeType();
            spTypeType.setId(configValue);
            return spTypeType;
        }
        return startSPTypeType;
    }

    public void setStartSPTypeType(SPTypeType startSPTypeType) {
        this.startSPTypeType = startSPTypeType;
    }

    /**
     * Same rule as getStartSPTypeType, keyed by "finishSPTypeType".
     */
    public SPTypeType getFinishSPTypeType() {
        String configValue = this.getConfigParamValue("finishSPTypeType");
        if(configValue != null) {
            SPTypeType spTypeType = new SPTypeType();
            spTypeType.setId(configValue);
            return spTypeType;
        }
        return finishSPTypeType;
    }

    public void setFinishSPTypeType(SPTypeType finishSPTypeType) {
        this.finishSPTypeType = finishSPTypeType;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case. A config value such as
     * "1" or "yes" therefore forces false instead of falling back to the field. The same holds for
     * every boolean getter below that reads a config key.
     */
    public boolean isAskProduct() {
        String configValue = this.getConfigParamValue("askProduct");
        if(configValue != null) {
            return Boolean.parseBoolean(configValue);
        }
        return askProduct;
    }

    public void setAskProduct(boolean askProduct) {
        this.askProduct = askProduct;
    }

    public boolean isAskWeigth() {
        String configValue = this.getConfigParamValue("askWeigth");
        if(configValue != null) {
            return Boolean.parseBoolean(configValue);
        }
        return askWeigth;
    }

    public void setAskWeigth(boolean askWeigth) {
        this.askWeigth = askWeigth;
    }

    public boolean isAskPeople() {
        String configValue = this.getConfigParamValue("askPeople");
        if(configValue != null) {
            return Boolean.parseBoolean(configValue);
        }
        return askPeople;
    }

    public void setAskPeople(boolean askPeople) {
        this.askPeople = askPeople;
    }

    public boolean isScanDocCode() {
        String configValue = this.getConfigParamValue("scanDocCode");
        if(configValue != null) {
            return Boolean.parseBoolean(configValue);
        }
        return scanDocCode;
    }

    public void setScanDocCode(boolean scanDocCode) {
        this.scanDocCode = scanDocCode;
    }

    public boolean isScanUnit() {
        String configValue = this.getConfigParamValue("scanUnit");
        if(configValue != null) {
            return Boolean.parseBoolean(configValue);
        }
        return scanUnit;
    }

    public void setScanUnit(boolean scanUnit) {
        this.scanUnit = scanUnit;
    }

    public boolean isScanAllProduct() {
        String configValue = this.getConfigParamValue("scanAllProduct");
        if(configValue != null) {
            return Boolean.parseBoolean(configValue);
        }
        return scanAllProduct;
    }

    public void setScanAllProduct(boolean scanAllProduct) {
        this.scanAllProduct = scanAllProduct;
    }

    public boolean isScanStartPlace() {
        String configValue = this.getConfigParamValue("scanStartPlace");
        if(configValue != null) {
            return Boolean.parseBoolean(configValue);
        }
        return scanStartPlace;
    }

    public void setScanStartPlace(boolean scanStartPlace) {
        this.scanStartPlace = scanStartPlace;
    }

    public boolean isScanFinishPlace() {
        String configValue = this.getConfigParamValue("scanFinishPlace");
        if(configValue != null) {
            return Boolean.parseBoolean(configValue);
        }
        return scanFinishPlace;
    }

    public void setScanFinishPlace(boolean scanFinishPlace) {
        this.scanFinishPlace = scanFinishPlace;
    }

    public boolean isRepeatable() {
        String configValue = this.getConfigParamValue("repeatable");
        if(configValue != null) {
            return Boolean.parseBoolean(configValue);
        }
        return repeatable;
    }

    public void setRepeatable(boolean repeatable) {
        this.repeatable = repeatable;
    }

    public boolean isReservation() {
        String configValue = this.getConfigParamValue("reservation");
        if(configValue != null) {
            return Boolean.parseBoolean(configValue);
        }
        return reservation;
    }

    public void setReservation(boolean reservation) {
        this.reservation = reservation;
    }

    public boolean isLast() {
        String configValue = this.getConfigParamValue("last");
        if(configValue != null) {
            return Boolean.parseBoolean(configValue);
        }
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public boolean isSendToMobile() {
        String configValue = this.getConfigParamValue("sendToMobile");
        if(configValue != null) {
            return Boolean.parseBoolean(configValue);
        }
        return sendToMobile;
    }

    public void setSendToMobile(boolean sendToMobile) {
        this.sendToMobile = sendToMobile;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the live list, so changes made through it affect later getter overrides and equals.
     */
    public List<StepConfig> getConfigs() {
        return configs;
    }

    /**
     * Stores the given list as is; passing null turns off every config override.
     */
    public void setConfigs(List<StepConfig> configs) {
        this.configs = configs;
    }

    public boolean isExecutable() {
        String configValue = this.getConfigParamValue("executable");
        if(configValue != null) {
            return Boolean.parseBoolean(configValue);
        }
        return executable;
    }

    public void setExecutable(boolean executable) {
        this.executable = executable;
    }

    public boolean isSendResult() {
        String configValue = this.getConfigParamValue("sendResult");
        if(configValue != null) {
            return Boolean.parseBoolean(configValue);
        }
        return sendResult;
    }

    public void setSendResult(boolean sendResult) {
        this.sendResult = sendResult;
    }

    public boolean isRequiredConfirmation() {
        String configValue = this.getConfigParamValue("requiredConfirmation");
        if(configValue != null) {
            return Boolean.parseBoolean(configValue);
        }
        return requiredConfirmation;
    }

    public void setRequiredConfirmation(boolean requiredConfirmation) {
        this.requiredConfirmation = requiredConfirmation;
    }

    public boolean isEditBalances() {
        String configValue = this.getConfigParamValue("editBalances");
        if(configValue != null) {
            return Boolean.parseBoolean(configValue);
        }
        return editBalances;
    }

    public void setEditBalances(boolean editBalances) {
        this.editBalances = editBalances;
    }

    /**
     * There is no config lookup here, so this always returns the stored field.
     */
    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    @Override
    public String toString() {
        // Returns name, which can be null.
        return this.name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Step step = (Step) o;
        // Compares stored fields only, not the values the getters would return after config
        // overrides, so two steps whose getters agree can still be unequal. Name and description
        // count as equal when both are blank (for example null and "  "); otherwise they must
        // match exactly.
        boolean res = Objects.equals(id, step.id) &&
                (
                        (StringUtils.isBlank(name) && StringUtils.isBlank(step.name)) ||
                        Objects.equals(name, step.name)
                ) &&
                (
                        (StringUtils.isBlank(description) && StringUtils.isBlank(step.description)) ||
                        Objects.equals(description, step.description)
                ) &&
                Objects.equals(stepType, step.stepType) &&
                stepOrder == step.stepOrder &&
                Objects.equals(startSPType, step.startSPType) &&
                Objects.equals(finishSPType, step.finishSPType) &&
                Objects.equals(startSPTypeType, step.startSPTypeType) &&
                Objects.equals(finishSPTypeType, step.finishSPTypeType) &&
                askProduct == step.askProduct &&
                askWeigth == step.askWeigth &&
                askPeople == step.askPeople &&
                scanDocCode == step.scanDocCode &&
                scanUnit == step.scanUnit &&
                scanAllProduct == step.scanAllProduct &&
                scanStartPlace == step.scanStartPlace &&
                scanFinishPlace == step.scanFinishPlace &&
                repeatable == step.repeatable &&
                reservation == step.reservation &&
                last == step.last &&
                sendToMobile == step.sendToMobile &&
                executable == step.executable &&
                sendResult == step.sendResult &&
                requiredConfirmation == step.requiredConfirmation &&
                editBalances == step.editBalances &&
                required == step.required;
        if(!res) {
            return res;
        }
        // Config lists are compared as multisets. A null list equals an empty one, and the sizes
        // must agree before any entries are matched.
        if(this.configs != null) {
            if(step.configs != null) {
                if(this.configs.size() != step.configs.size()) {
                    return false;
                }
            } else {
                if(this.configs.size() > 0) {
                    return false;
                }
            }
            // Matches each entry of this list against a distinct entry of the other list. Example:
            // [A, B] against [B, A] gives 2 matches, which equals size 2, so the lists match.
            int matchesCount = 0;
            // A null other list is treated as empty; this only happens when this list is empty
            // too, so zero matches equals size zero. Matching uses StepConfig.equals through
            // remove.
            List<StepConfig> unmatched = step.configs == null ? new ArrayList<>() : new ArrayList<>(step.configs);
            for (int i = 0; i < this.configs.size(); i++) {
                if(unmatched.remove(this.configs.get(i))) {
                    matchesCount++;
                }
            }
            if(matchesCount != this.configs.size()) {
                return false;
            }
        } else if(step.configs != null && !step.configs.isEmpty()) {
            return false;
        }
        return res;
    }

    @Override
    public int hashCode() {

        // Blank name and description hash as null to agree with equals, which treats all blank
        // values alike. Equals ignores config order and treats null and empty lists alike, so the
        // config component of the hash must give the same result in those cases.
        return Objects.hash(id, StringUtils.isBlank(name) ? null : name, stepOrder, stepType, startSPType, finishSPType, startSPTypeType, finishSPTypeType, askProduct, askWeigth, askPeople, scanDocCode, scanUnit, scanAllProduct, scanStartPlace, scanFinishPlace, repeatable, reservation, last, sendToMobile, sendResult, requiredConfirmation, editBalances, StringUtils.isBlank(description) ? null : description, ListEqualsUtils.unorderedHash(configs), executable, required);
    }
}
