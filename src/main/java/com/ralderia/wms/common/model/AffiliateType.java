/*
 * Describes a kind of affiliate by name and description plus three independent flags, each read
 * from and written to JSON under its own key. The deleted flag stays out of JSON while
 * safe_to_delete travels with it. Affiliate holds a reference to one of these and its equals
 * delegates to this class's equals, which treats null and empty text alike.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

public class AffiliateType {

    public final static String METADATA_NAME = "affiliatetype";

    @JsonProperty(value = "id")
    private UUID id;

    @JsonProperty(value = "name")
    private String name;

    /**
     * The three flags are separate booleans, so a type can carry any combination of them,
     * including none.
     */
    @JsonProperty(value = "affiliate")
    private boolean affiliate;

    @JsonProperty(value = "production")
    private boolean production;

    /**
     * The JSON key is spelled distributer and has to match the key used by whatever produces or
     * consumes the JSON.
     */
    @JsonProperty(value = "distributer")
    private boolean distributer;

    @JsonProperty(value = "description")
    private String description;

    /**
     * Not serialized in either direction, but compared in equals and included in hashCode.
     */
    @JsonIgnore
    private boolean deleted;

    @JsonProperty(value = "safe_to_delete")
    private boolean safeToDelete;

    public AffiliateType() {
    }

    /**
     * A null source gives a blank instance; a non-null source must have a non-null id, since the
     * id is re-parsed from its string form.
     */
    public AffiliateType(AffiliateType affiliateType) {
        if (affiliateType == null) return;
        this.id = UUID.fromString(affiliateType.id.toString());
        this.name = affiliateType.name;
        this.affiliate = affiliateType.affiliate;
        this.production = affiliateType.production;
        this.distributer = affiliateType.distributer;
        this.description = affiliateType.description;
        this.safeToDelete = affiliateType.safeToDelete;
    }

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

    public boolean isAffiliate() {
        return affiliate;
    }

    public void setAffiliate(boolean affiliate) {
        this.affiliate = affiliate;
    }

    public boolean isProduction() {
        return production;
    }

    public void setProduction(boolean production) {
        this.production = production;
    }

    public boolean isDistributer() {
        return distributer;
    }

    public void setDistributer(boolean distributer) {
        this.distributer = distributer;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isSafeToDelete() {
        return safeToDelete;
    }

    public void setSafeToDelete(boolean safeToDelete) {
        this.safeToDelete = safeToDelete;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public String toString() {
        // Returns the name alone, null when unset.
        return this.name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AffiliateType that = (AffiliateType) o;
        // Name and description match when both are null or empty, so a null description equals an
        // empty one; id must be both null or equal, and all five booleans must agree.
        return ((this.id == null && that.id == null) || (this.id != null && this.id.equals(that.id))) &&
                (((this.name == null || this.name.equals("")) && (that.name == null || that.name.equals(""))) || (this.name != null && this.name.equals(that.name))) &&
                this.affiliate == that.affiliate &&
                this.production == that.production &&
                this.distributer == that.distributer &&
                (((this.description == null || this.description.equals("")) && (that.description == null || that.description.equals(""))) || (this.description != null && this.description.equals(that.description))) &&
                this.deleted == that.deleted &&
                this.safeToDelete == that.safeToDelete;
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares.
        return Objects.hash(id, name, affiliate, production, distributer, description, deleted, safeToDelete);
    }
}
