/*
 * Holds a vehicle record (code, brand, state number, name, carrier, maximum weight, volume
 * capacity, delete flags, change time), mapped to JSON through Jackson annotations. A copy
 * constructor duplicates it, and two getters expose carrier fields with a null check. equals and
 * hashCode define a loose equality: blank and null strings count as the same, the carrier is
 * matched by id only, and changeTime is ignored.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

public class Vehicle {
    public final static String METADATA_NAME = "vehicle";
	public final static String CHOICE_METADATA_NAME = "vehicle_choice";

    public final static int CODE_MAX_LENGTH = 40;

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("code")
    private String code;

    @JsonProperty("brand")
    private String brand;

    @JsonProperty("state_number")
    private String stateNumber;

    @JsonProperty("name")
    private String name;

    @JsonProperty("carrier")
    private Counterparty carrier;

    @JsonProperty("maxweigth")
    private Double maxweigth;

    @JsonProperty("capacity")
    private Double capacity; // Объем в м3

    /**
     * Ignored by Jackson, so deletion state is never read from or written to JSON.
     */
    @JsonIgnore
    private boolean deleted;

    @JsonProperty("safe_to_delete")
    private boolean safeToDelete;

    /**
     * Converted through the package's own LocalDateTime serializer and deserializer pair.
     */
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonProperty("change_time")
    private LocalDateTime changeTime; // Время последнего изменения объекта

    public Vehicle(){}

    /**
     * Copy constructor: values are assigned directly, so the carrier object is shared with the
     * source. changeTime is not copied and stays null. A null source gives an all-default
     * instance.
     */
    public Vehicle(Vehicle src){
        if(src == null) return;
        this.id = src.id;
        this.code = src.code;
        this.brand = src.brand;
        this.stateNumber = src.stateNumber;
        this.name = src.name;
        this.carrier = src.carrier;
        this.maxweigth = src.maxweigth;
        this.capacity = src.capacity;
        this.deleted = src.deleted;
        this.safeToDelete = src.safeToDelete;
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

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getStateNumber() {
        return stateNumber;
    }

    public void setStateNumber(String stateNumber) {
        this.stateNumber = stateNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Counterparty getCarrier() {
        return carrier;
    }

    public void setCarrier(Counterparty carrier) {
        this.carrier = carrier;
    }

    public Double getMaxweigth() {
        return maxweigth;
    }

    public void setMaxweigth(Double maxweigth) {
        this.maxweigth = maxweigth;
    }

    public Double getCapacity() {
        return capacity;
    }

    public void setCapacity(Double capacity) {
        this.capacity = capacity;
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

    public LocalDateTime getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(LocalDateTime changeTime) {
        this.changeTime = changeTime;
    }

    /**
     * Returns only the name, so it is null when no name is set.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * These two getters return the carrier's code or short name, or null when no carrier is set;
     * both are kept out of JSON.
     */
    @JsonIgnore
    public String getCarrierCode() {
        if (carrier != null) return carrier.getCode();
        return null;
    }

    @JsonIgnore
    public String getCarrierShortName() {
        if (carrier != null) return carrier.getShortName();
        return null;
    }

    /**
     * code, brand, stateNumber and name treat null and "" as equal: a null code equals an empty
     * code, but "" never equals "A". Carriers match when both are absent, or when both are present
     * with equal ids, even if other carrier fields differ. The numbers compare with Objects.equals
     * and the flags by value; changeTime takes no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Vehicle that = (Vehicle) o;
        return  ((this.id == null && that.id == null) || (this.id != null && this.id.equals(that.id))) &&
                ((this.code == null || this.code.equals("")) && (that.code == null || that.code.equals("")) || (this.code != null && this.code.equals(that.code))) &&
                ((this.brand == null || this.brand.equals("")) && (that.brand == null || that.brand.equals("")) || (this.brand != null && this.brand.equals(that.brand))) &&
                ((this.stateNumber == null || this.stateNumber.equals("")) && (that.stateNumber == null || that.stateNumber.equals("")) || (this.stateNumber != null && this.stateNumber.equals(that.stateNumber))) &&
                ((this.name == null || this.name.equals("")) && (that.name == null || that.name.equals("")) || (this.name != null && this.name.equals(that.name))) &&
                ((this.carrier == null && that.carrier == null) || (this.carrier != null && that.carrier != null) && Objects.equals(this.carrier.getId(), that.carrier.getId())) &&
                Objects.equals(this.maxweigth, that.maxweigth) &&
                Objects.equals(this.capacity, that.capacity) &&
                this.deleted == that.deleted &&
                this.safeToDelete == that.safeToDelete;
    }

    /**
     * Mirrors equals: null strings hash as "", the carrier contributes only its id, and changeTime
     * is left out. Objects that equals treats as equal therefore get equal hashes, e.g. a null
     * code and an empty code both hash as "".
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, code == null ? "" : code, brand == null ? "" : brand, stateNumber == null ? "" : stateNumber,
                name == null ? "" : name, carrier == null ? null : carrier.getId(), maxweigth, capacity, deleted, safeToDelete);
    }
}
