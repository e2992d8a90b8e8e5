/*
 * Mutable contract record that belongs to a counterparty through counterpartyId. It is exchanged
 * as JSON under snake_case names, its three dates go through the project's LocalDate serializer
 * and deserializer, and the deleted flag is left out of JSON. The copy constructor takes every
 * field and rebuilds the UUIDs and dates as separate equal instances. equals and hashCode share
 * one rule: code, name and comments count as the same when both are blank, so null, empty and
 * whitespace-only values are interchangeable there, while every other field, contractNumber
 * included, must match exactly.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class CounterpartyContract {

    public final static String METADATA_NAME = "counterparty_contract";

    /**
     * Contract Id.
     */
    @JsonProperty("id")
    private UUID id;

    /**
     * Reference to Counterparty.
     */
    @JsonProperty("counterparty_id")
    private UUID counterpartyId;

    /**
     * Internal contract code.
     */
    @JsonProperty("code")
    private String code;

    /**
     * Contract name.
     */
    @JsonProperty("name")
    private String name;

    /**
     * Contract begin date.
     */
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    @JsonProperty("begin_date")
    private LocalDate beginDate;

    /**
     * Contract end date;
     */
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    @JsonProperty("end_date")
    private LocalDate endDate;

    /**
     * Additional comments
     */
    @JsonProperty("comments")
    private String comments;

    /**
     * Contract external number.
     */
    @JsonProperty("contract_number")
    private String contractNumber;

    /**
     * External contract date
     */
    @JsonDeserialize(using = LocalDateDeserializer.class)
    @JsonSerialize(using = LocalDateSerializer.class)
    @JsonProperty("contract_date")
    private LocalDate contractDate;

    /**
     * Contract type.
     */
    @JsonProperty("type_of_contract")
    private CounterpartyContractType typeOfContract;

    @JsonIgnore
    private boolean deleted;

    public CounterpartyContract() {

    }

    /**
     * Carries over every field. Each id and date is rebuilt only inside its null check, because
     * toString on a null UUID or LocalDate.from on null would throw; a null in the source stays
     * null here.
     */
    public CounterpartyContract(CounterpartyContract src) {
        if (src.id != null) {
            this.id = UUID.fromString(src.id.toString());

        }

        if (src.counterpartyId != null) {
            this.counterpartyId = UUID.fromString(src.counterpartyId.toString());
        }
        this.code = src.code;
        this.name = src.name;
        if (src.beginDate != null) {
            this.beginDate = LocalDate.from(src.beginDate);
        }
        if (src.endDate != null) {
            this.endDate = LocalDate.from(src.endDate);
        }
        this.comments = src.comments;
        this.contractNumber = src.contractNumber;
        if (src.contractDate != null) {
            this.contractDate = LocalDate.from(src.contractDate);
        }
        this.typeOfContract = src.typeOfContract;
        this.deleted = src.deleted;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public UUID getCounterpartyId() {
        return counterpartyId;
    }

    public void setCounterpartyId(UUID counterpartyId) {
        this.counterpartyId = counterpartyId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocalDate getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(LocalDate beginDate) {
        this.beginDate = beginDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public void setEndDate(LocalDate endDate) {
        this.endDate = endDate;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getContractNumber() {
        return contractNumber;
    }

    public void setContractNumber(String contractNumber) {
        this.contractNumber = contractNumber;
    }

    public LocalDate getContractDate() {
        return contractDate;
    }

    public void setContractDate(LocalDate contractDate) {
        this.contractDate = contractDate;
    }

    public CounterpartyContractType getTypeOfContract() {
        return typeOfContract;
    }

    public void setTypeOfContract(CounterpartyContractType typeOfContract) {
        this.typeOfContract = typeOfContract;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Returns the contract name as is, null included.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CounterpartyContract that = (CounterpartyContract) o;
        // Fields are checked one at a time and the first mismatch returns false; the order changes
        // only how soon a mismatch is found, not the result.
        if (!Objects.equals(id, that.id)) {
            return false;
        }
        if (deleted != that.deleted) {
            return false;
        }
        if (!Objects.equals(counterpartyId, that.counterpartyId)) {
            return false;
        }
        // The blank test comes first, so a blank value never equals a non-blank one. Two blank
        // values are accepted without comparing them, so a null code equals a code of three
        // spaces; only when both are non-blank must the text match exactly.
        if (StringUtils.isBlank(code) != StringUtils.isBlank(that.code)) {
            return false;
        }
        if (!StringUtils.isBlank(code) && !StringUtils.isBlank(that.code)) {
            if (!Objects.equals(code, that.code)) {
                return false;
            }
        }

        // Same blank-as-equal rule as for code.
        if (StringUtils.isBlank(name) != StringUtils.isBlank(that.name)) {
            return false;
        }
        if (!StringUtils.isBlank(name) && !StringUtils.isBlank(that.name)) {
            if (!Objects.equals(name, that.name)) {
                return false;
            }
        }
        // Dates compare by value, so two separately built LocalDate objects for the same day
        // match.
        if (!Objects.equals(beginDate, that.beginDate)) {
            return false;
        }
        if (!Objects.equals(endDate, that.endDate)) {
            return false;
        }
        // Same blank-as-equal rule again; contractNumber below is compared exactly instead, so a
        // null and an empty contract number differ.
        if (StringUtils.isBlank(comments) != StringUtils.isBlank(that.comments)) {
            return false;
        }
        if (!StringUtils.isBlank(comments) && !StringUtils.isBlank(that.comments)) {
            if (!Objects.equals(comments, that.comments)) {
                return false;
            }
        }
        if (!Objects.equals(contractNumber, that.contractNumber)) {
            return false;
        }
        if (!Objects.equals(contractDate, that.contractDate)) {
            return false;
        }
        if (!Objects.equals(typeOfContract, that.typeOfContract)) {
            return false;
        }
        return true;
    }

    /**
     * Blank code, name and comments are turned into null before hashing, so values that equals
     * treats as equal, such as a null and an empty name, also hash alike. Any change to the blank
     * rule in equals must be mirrored here.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, counterpartyId, StringUtils.defaultIfBlank(code, null), StringUtils.defaultIfBlank(name, null),
                beginDate, endDate, StringUtils.defaultIfBlank(comments, null), contractNumber, contractDate, typeOfContract, deleted);
    }
}
