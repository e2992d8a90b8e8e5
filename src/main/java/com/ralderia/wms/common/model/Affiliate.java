/*
 * Holds one affiliate record (code, name, address, contacts and its AffiliateType), mapped to JSON
 * by the snake_case key on each field, with change time converted by the package's LocalDateTime
 * serializer pair. It also carries a selection flag for the Selectable interface and a deleted
 * flag, both kept out of JSON. A copy constructor clones the values. equals compares id, type, the
 * text fields and the two delete flags, treating a null and an empty string as the same text.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

public class Affiliate implements Selectable {

    public final static String METADATA_NAME = "affiliate";
    /**
     * Upper length for code, declared for use by other code; setCode itself accepts a string of
     * any length.
     */
    public final static int CODE_MAX_LENGTH = 40;

    @JsonProperty(value = "id")
    private UUID id;

    @JsonProperty(value = "affiliate_type")
    private AffiliateType affiliateType;

    @JsonProperty(value = "code")
    private String code;

    @JsonProperty(value = "name")
    private String name;

    @JsonProperty(value = "address")
    private String address;

    @JsonProperty(value = "contacts")
    private String contacts;

    /**
     * Excluded from JSON in both directions, yet copied by the copy constructor and compared in
     * equals, so two otherwise equal records differ when only one is marked deleted.
     */
    @JsonIgnore
    private boolean deleted;

    /**
     * Sent and received under the safe_to_delete key; this class only stores it and never computes
     * it.
     */
    @JsonProperty(value = "safe_to_delete")
    private boolean safeToDelete;

    /**
     * Converted by the package's LocalDateTime serializer and deserializer, and left out of equals
     * and hashCode, so two records that differ only in change time are equal.
     */
    @JsonProperty(value = "change_time")
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime changeTime;

    /**
     * Selection state required by Selectable; excluded from JSON, equals and hashCode, so toggling
     * it never changes equality.
     */
    @JsonIgnore
    private boolean selected;

    public Affiliate() {
    }

    /**
     * Returns a blank instance when given null; otherwise the source must have a non-null id,
     * because the id is rebuilt by parsing its string form and a null id throws
     * NullPointerException.
     */
    public Affiliate(Affiliate affiliate) {
        if (affiliate == null) return;
        this.id = UUID.fromString(affiliate.id.toString());
        // The AffiliateType reference is shared with the source rather than copied, so changes
        // made to it show through both objects.
        this.affiliateType = affiliate.affiliateType;
        this.code = affiliate.code;
        this.name = affiliate.name;
        this.address = affiliate.address;
        this.contacts = affiliate.contacts;
        this.deleted = affiliate.deleted;
        this.safeToDelete = affiliate.safeToDelete;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public AffiliateType getAffiliateType() {
        return affiliateType;
    }

    public void setAffiliateType(AffiliateType affiliateType) {
        this.affiliateType = affiliateType;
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

    public String getContacts() {
        return contacts;
    }

    public void setContacts(String contacts) {
        this.contacts = contacts;
    }

    public LocalDateTime getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(LocalDateTime changeTime) {
        this.changeTime = changeTime;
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

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        // Returns the name alone, which is null when no name is set.
        return this.name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Affiliate that = (Affiliate) o;
        // The four text fields count null and an empty string as equal, so a null code on one side
        // and an empty code on the other passes, while A1 against a1 fails because String.equals
        // is case-sensitive. Id and type must be both null or equal, and both flags must match.
        return ((this.id == null && that.id == null) || (this.id != null && this.id.equals(that.id))) &&
                ((this.affiliateType == null && that.affiliateType == null) || (this.affiliateType != null && this.affiliateType.equals(that.affiliateType))) &&
                (((this.code == null || this.code.equals("")) && (that.code == null || that.code.equals(""))) || (this.code != null && this.code.equals(that.code))) &&
                (((this.name == null || this.name.equals("")) && (that.name == null || that.name.equals(""))) || (this.name != null && this.name.equals(that.name))) &&
                (((this.address == null || this.address.equals("")) && (that.address == null || that.address.equals(""))) || (this.address != null && this.address.equals(that.address))) &&
                (((this.contacts == null || this.contacts.equals("")) && (that.contacts == null || that.contacts.equals(""))) || (this.contacts != null && this.contacts.equals(that.contacts))) &&
                this.deleted == that.deleted &&
                this.safeToDelete == that.safeToDelete;
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, in the same order.
        return Objects.hash(id, affiliateType, code, name, address, contacts, deleted, safeToDelete);
    }
}
