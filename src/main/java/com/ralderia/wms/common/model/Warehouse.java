/*
 * Holds a warehouse record with its affiliate, five designated storage areas, shipment and search
 * settings, delete flags and change time, mapped to JSON through Jackson annotations. It
 * implements Selectable through a selected flag and also carries a
 * placeNotDeclaredProductsIntoSelPoints flag. Neither flag has a JSON property name, and the copy
 * constructor, equals and hashCode all leave both out, along with changeTime. In equality, null
 * and empty strings count as the same.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

public class Warehouse implements Selectable{
    public final static String METADATA_NAME = "warehouse";

    public final static int CODE_MAX_LENGTH = 40;

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("code")
    private String code;

    @JsonProperty("name")
    private String name;

    @JsonProperty("address")
    private String address;

    @JsonProperty("comment")
    private String comment;

    @JsonProperty("affiliate")
    private Affiliate affiliate;

    /**
     * This and the following StorageArea fields are shared by reference with copies and compared
     * through StorageArea's own equals.
     */
    @JsonProperty("defect_area")
    private StorageArea defectArea;

    @JsonProperty("buffer_area")
    private StorageArea bufferArea;

    @JsonProperty("tare_area")
    private StorageArea tareArea;

    @JsonProperty("underdelivery_area")
    private StorageArea underdeliveryArea;

    @JsonProperty("underdelivery_area_to")
    private StorageArea underdeliveryAreaTo;

    /**
     * A nullable Integer, unlike the boolean settings below, so a value missing from JSON stays
     * null rather than becoming 0.
     */
    @JsonProperty("search_depth")
    private Integer searchDepth;

    /**
     * Primitive booleans: a flag missing from the JSON input stays false.
     */
    @JsonProperty("allow_more_shipped")
    private boolean allowMoreShipped;

    @JsonProperty("is_wms")
    private boolean wms;

    @JsonProperty("control_of_expiration_dates_for_shipment")
    private boolean controlOfExpirationDatesForShipment;

    /**
     * Ignored by Jackson, so deletion state never travels in JSON.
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

    /**
     * Backs the Selectable methods below; it has no JSON annotation and no part in copying or
     * equality.
     */
    private boolean selected;

    /**
     * Reached only through its setter and getter; it is not copied and not compared.
     */
    private boolean placeNotDeclaredProductsIntoSelPoints;

    public Warehouse(){}

    /**
     * Copy constructor: id is rebuilt from its string form, giving a new UUID instance equal to
     * the source's. Affiliate and storage areas stay shared references. changeTime, selected and
     * placeNotDeclaredProductsIntoSelPoints keep their defaults of null, false and false.
     */
    public Warehouse(Warehouse src){
        if(src == null) return;
        this.id = src.id != null ? UUID.fromString(src.id.toString()) : null;
        this.affiliate = src.affiliate;
        this.code = src.code;
        this.name = src.name;
        this.address = src.address;
        this.comment = src.comment;
        this.defectArea = src.defectArea;
        this.bufferArea = src.bufferArea;
        this.tareArea = src.tareArea;
        this.underdeliveryArea = src.underdeliveryArea;
        this.underdeliveryAreaTo = src.underdeliveryAreaTo;
        this.deleted = src.deleted;
        this.safeToDelete = src.safeToDelete;
        this.searchDepth = src.searchDepth;
        this.allowMoreShipped = src.allowMoreShipped;
        this.wms = src.wms;
        this.controlOfExpirationDatesForShipment = src.controlOfExpirationDatesForShipment;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Affiliate getAffiliate() {
        return affiliate;
    }

    public void setAffiliate(Affiliate affiliate) {
        this.affiliate = affiliate;
    }

    public StorageArea getDefectArea() {
        return defectArea;
    }

    public void setDefectArea(StorageArea defectArea) {
        this.defectArea = defectArea;
    }

    public StorageArea getBufferArea() {
        return bufferArea;
    }

    public void setBufferArea(StorageArea bufferArea) {
        this.bufferArea = bufferArea;
    }

    public StorageArea getTareArea() {
        return tareArea;
    }

    public void setTareArea(StorageArea tareArea) {
        this.tareArea = tareArea;
    }

    public StorageArea getUnderdeliveryArea() {
        return underdeliveryArea;
    }

    public void setUnderdeliveryArea(StorageArea underdeliveryArea) {
        this.underdeliveryArea = underdeliveryArea;
    }

    public StorageArea getUnderdeliveryAreaTo() {
        return underdeliveryAreaTo;
    }

    public void setUnderdeliveryAreaTo(StorageArea underdeliveryAreaTo) {
        this.underdeliveryAreaTo = underdeliveryAreaTo;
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

    public Integer getSearchDepth() {
        return searchDepth;
    }

    public void setSearchDepth(Integer searchDepth) {
        this.searchDepth = searchDepth;
    }

    public boolean isAllowMoreShipped() {
        return allowMoreShipped;
    }

    public void setAllowMoreShipped(boolean allowMoreShipped) {
        this.allowMoreShipped = allowMoreShipped;
    }

    public boolean isWms() {
        return wms;
    }

    public void setWms(boolean wms) {
        this.wms = wms;
    }

    public boolean isControlOfExpirationDatesForShipment() {
        return controlOfExpirationDatesForShipment;
    }

    public void setControlOfExpirationDatesForShipment(boolean controlOfExpirationDatesForShipment) {
        this.controlOfExpirationDatesForShipment = controlOfExpirationDatesForShipment;
    }

    /**
     * Returns only the name, so it is null when the name is unset.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * code, name, address and comment treat null and "" as equal, so a null comment equals an
     * empty one. The affiliate and the five storage areas use their own equals, and the flags and
     * searchDepth compare by value. changeTime, selected and placeNotDeclaredProductsIntoSelPoints
     * take no part, so two warehouses differing only in selection are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Warehouse that = (Warehouse) o;
        return  ((this.id == null && that.id == null) || (this.id != null && this.id.equals(that.id))) &&
                ((this.code == null || this.code.equals("")) && (that.code == null || that.code.equals("")) || (this.code != null && this.code.equals(that.code))) &&
                ((this.name == null || this.name.equals("")) && (that.name == null || that.name.equals("")) || (this.name != null && this.name.equals(that.name))) &&
                ((this.address == null || this.address.equals("")) && (that.address == null || that.address.equals("")) || (this.address != null && this.address.equals(that.address))) &&
                ((this.affiliate == null && that.affiliate == null) || (this.affiliate != null && this.affiliate.equals(that.affiliate))) &&
                Objects.equals(this.defectArea, that.defectArea) &&
                Objects.equals(this.bufferArea, that.bufferArea) &&
                Objects.equals(this.tareArea, that.tareArea) &&
                Objects.equals(this.underdeliveryArea, that.underdeliveryArea) &&
                Objects.equals(this.underdeliveryAreaTo, that.underdeliveryAreaTo) &&
                ((this.comment == null || this.comment.equals("")) && (that.comment == null || that.comment.equals("")) || (this.comment != null && this.comment.equals(that.comment))) &&
                this.allowMoreShipped == that.allowMoreShipped &&
                this.deleted == that.deleted &&
                this.safeToDelete == that.safeToDelete &&
                this.controlOfExpirationDatesForShipment == that.controlOfExpirationDatesForShipment &&
                this.wms == that.wms &&
                Objects.equals(this.searchDepth, that.searchDepth);
    }

    /**
     * Hashes the same seventeen fields that equals compares, in a different order.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, code, name, address, comment, affiliate, defectArea, bufferArea, tareArea, underdeliveryArea, underdeliveryAreaTo, deleted, safeToDelete, searchDepth, allowMoreShipped, wms, controlOfExpirationDatesForShipment);
    }

    /**
     * Selectable implementation backed by the selected field; changing it does not affect equals
     * or hashCode.
     */
    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setPlaceNotDeclaredProductsIntoSelPoints(boolean placeNotDeclaredProductsIntoSelPoints) {
        this.placeNotDeclaredProductsIntoSelPoints = placeNotDeclaredProductsIntoSelPoints;
    }

    public boolean isPlaceNotDeclaredProductsIntoSelPoints() {
        return this.placeNotDeclaredProductsIntoSelPoints;
    }
}
