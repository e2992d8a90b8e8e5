/*
 * Represents a trading partner that Jackson maps to and from JSON under snake_case keys, with
 * dates passed through the project's LocalDate and LocalDateTime serializers and deserializers.
 * The copy constructor builds a separate copy and clones each sale point, so changing the copy's
 * list leaves the source untouched. equals and hashCode compare by value. Text fields that are
 * null, empty or whitespace-only count as the same, and sale point lists are compared without
 * regard to order. The deleted flag is left out of JSON but still takes part in copying, equality
 * and hashing.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class Partner {
    public static final String METADATA_NAME = "partner";
    public static final String METADATA_CHOICE = "partner_choice";
    public static final int CODE_MAX_LENGTH = 40;

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("code")
    private String code;

    @JsonProperty("name")
    private String name;

    @JsonProperty("short_name")
    private String shortName;

    @JsonProperty("law_type")
    private CounterpartyLawType lawType;

    @JsonProperty("registration_date")
    @JsonDeserialize(using= LocalDateDeserializer.class)
    @JsonSerialize(using= LocalDateSerializer.class)
    private LocalDate registrationDate;

    @JsonProperty("supplier")
    private boolean supplier;

    @JsonProperty("customer")
    private boolean customer;

    @JsonProperty("address")
    private String address;

    @JsonProperty("phone")
    private String phone;

    @JsonProperty("email")
    private String email;

    @JsonProperty("comment")
    private String comment;

    @JsonProperty("change_time")
    @JsonDeserialize(using= LocalDateTimeDeserializer.class)
    @JsonSerialize(using= LocalDateTimeSerializer.class)
    private LocalDateTime changeTime;

    @JsonIgnore
    private boolean deleted;

    @JsonProperty("safe_to_delete")
    private boolean safeToDelete;

    /**
     * The no-arg constructor sets this to an empty list, but setSalePoints and the copy
     * constructor can leave it null. equals treats a null list and an empty list as the same.
     */
    @JsonProperty("salepoints")
    private List<SalePoint> salePoints;


    public Partner() {
        this.salePoints = new ArrayList<>();
    }

    /**
     * A null source leaves every field at its default, including a null salePoints list rather
     * than the empty list the no-arg constructor creates.
     */
    public Partner(Partner src) {
        if (src == null)
            return;

        // The id is rebuilt from its string form, which gives a new UUID equal to the source's.
        if (src.id != null)
            this.id = UUID.fromString(src.id.toString());

        this.code = src.code;
        this.name = src.name;
        this.shortName = src.shortName;
        // LocalDate and LocalDateTime are immutable, so sharing these references with the source
        // is enough to keep the copy independent.
        this.registrationDate = src.registrationDate;
        this.lawType = src.lawType;
        this.supplier = src.supplier;
        this.customer = src.customer;
        this.address = src.address;
        this.phone = src.phone;
        this.email = src.email;
        this.comment = src.comment;
        this.changeTime = src.changeTime;
        this.deleted = src.deleted;
        this.safeToDelete = src.safeToDelete;

        // Each sale point goes through SalePoint's copy constructor, so the two partners hold
        // separate lists and elements. A null source list stays null here.
        if (src.salePoints != null) {
            this.salePoints = new ArrayList<>();
            for (int i = 0; i < src.salePoints.size(); i++) {
                SalePoint salePoint = new SalePoint(src.salePoints.get(i));
                this.salePoints.add(salePoint);
            }
        }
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

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public CounterpartyLawType getLawType() {
        return lawType;
    }

    public void setLawType(CounterpartyLawType lawType) {
        this.lawType = lawType;
    }

    public LocalDate getRegistrationDate() {
        return registrationDate;
    }

    public void setRegistrationDate(LocalDate registrationDate) {
        this.registrationDate = registrationDate;
    }

    public boolean isSupplier() {
        return supplier;
    }

    public void setSupplier(boolean supplier) {
        this.supplier = supplier;
    }

    public boolean isCustomer() {
        return customer;
    }

    public void setCustomer(boolean customer) {
        this.customer = customer;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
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

    public List<SalePoint> getSalePoints() {
        return salePoints;
    }

    public void setSalePoints(List<SalePoint> salePoints) {
        this.salePoints = salePoints;
    }

    /**
     * Returns the name alone, which is null when no name has been set.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Every field is compared. A text field passes if both sides are blank (null, empty or
     * whitespace only), or if both are non-blank and exactly equal. So null and "  " match, but
     * "a" and "a " do not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Partner that = (Partner) o;
        if (this.supplier != that.supplier)
            return false;
        if (this.customer != that.customer)
            return false;
        if (this.deleted != that.deleted)
            return false;
        if (this.safeToDelete != that.safeToDelete)
            return false;
        if (!Objects.equals(this.id, that.id))
            return false;
        if (!Objects.equals(this.registrationDate, that.registrationDate))
            return false;
        // The first check rejects a blank value against a non-blank one. The second runs only when
        // both values are non-blank, so two blanks of different form still pass. The same pair of
        // checks is repeated for each text field below.
        if (StringUtils.isBlank(this.code) != StringUtils.isBlank(that.code))
            return false;
        if (!StringUtils.isBlank(this.code) && !StringUtils.isBlank(that.code))
            if (!Objects.equals(this.code, that.code))
                return false;
        if (StringUtils.isBlank(this.name) != StringUtils.isBlank(that.name))
            return false;
        if (!StringUtils.isBlank(this.name) && !StringUtils.isBlank(that.name))
            if (!Objects.equals(this.name, that.name))
                return false;
        if (StringUtils.isBlank(this.shortName) != StringUtils.isBlank(that.shortName))
            return false;
        if (!StringUtils.isBlank(this.shortName) && !StringUtils.isBlank(that.shortName))
            if (!Objects.equals(this.shortName, that.shortName))
                return false;
        if (StringUtils.isBlank(this.address) != StringUtils.isBlank(that.address))
            return false;
        if (!StringUtils.isBlank(this.address) && !StringUtils.isBlank(that.address))
            if (!Objects.equals(this.address, that.address))
                return false;
        if (this.lawType != that.lawType)
            return false;
        if (StringUtils.isBlank(this.phone) != StringUtils.isBlank(that.phone))
            return false;
        if (!StringUtils.isBlank(this.phone) && !StringUtils.isBlank(that.phone))
            if (!Objects.equals(this.phone, that.phone))
                return false;
        if (StringUtils.isBlank(this.email) != StringUtils.isBlank(that.email))
            return false;
        if (!StringUtils.isBlank(this.email) && !StringUtils.isBlank(that.email))
            if (!Objects.equals(this.email, that.email))
                return false;
        if (StringUtils.isBlank(this.comment) != StringUtils.isBlank(that.comment))
            return false;
        if (!StringUtils.isBlank(this.comment) && !StringUtils.isBlank(that.comment))
            if (!Objects.equals(this.comment, that.comment))
                return false;

        // salePoints compare block
        if (this.salePoints != null) {
            // When both lists are present, their sizes must match. If the other list is null, only
            // an empty list here passes, and the loops below then run zero times.
            if (that.salePoints != null) {
                if (this.salePoints.size() != that.salePoints.size())
                    return false;
            } else if (this.salePoints.size() > 0)
                return false;
            // Order is ignored. Each element is paired with at most one equal, not yet paired element
            // of the other list, and the number of pairs must equal this list's size. For example,
            // [A, B] against [B, A] gives 2 matches for size 2.
            int matchesCount = 0;
            // paired is indexed by positions in the other list. The size check above ensures that
            // list has the same length as this one, so the index stays in range.
            boolean[] paired = new boolean[this.salePoints.size()];
            for (int i = 0; i < this.salePoints.size(); i++) {
                for (int j = 0; j < that.salePoints.size(); j++) {
                    // Skipping elements that are already paired makes duplicates count correctly.
                    // For [A, A] against [A, B], A pairs only once, so matchesCount is 1 against
                    // size 2 and equals returns false.
                    if (!paired[j] && this.salePoints.get(i).equals(that.salePoints.get(j))) {
                        paired[j] = true;
                        matchesCount++;
                        break;
                    }
                }
            }

            if (matchesCount != this.salePoints.size())
                return false;
        } else {
            // This list is null here, so the two partners match on this field only if the other
            // list is null or empty.
            if (that.salePoints != null && that.salePoints.size() > 0)
                return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // defaultIfBlank turns each blank text into null before hashing, so values that equals
        // treats as the same, such as null and "  ", get the same hash. Sale points go through
        // ListEqualsUtils.unorderedHash instead of List.hashCode, which depends on element order.
        return Objects.hash(id, StringUtils.defaultIfBlank(code, null), StringUtils.defaultIfBlank(name, null),
                StringUtils.defaultIfBlank(shortName, null), lawType, registrationDate,
                supplier, customer, StringUtils.defaultIfBlank(address, null),
                StringUtils.defaultIfBlank(phone, null), StringUtils.defaultIfBlank(email, null),
                StringUtils.defaultIfBlank(comment, null),
                deleted, safeToDelete, ListEqualsUtils.unorderedHash(salePoints));
    }
}
