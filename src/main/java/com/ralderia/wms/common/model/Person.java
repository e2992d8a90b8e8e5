/*
 * Represents a person with a code, name parts, a full name and a position, mapped to JSON under
 * snake_case keys. Two display forms are built from the name parts: toString gives the last, first
 * and middle names separated by spaces, and getShortName gives the last name followed by initials.
 * equals and hashCode use the id, code, name parts, full name and position, and they treat blank
 * text the same as null. safeToDelete and changeTime take no part in either method.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class Person {
    public static final String METADATA_NAME = "person";
    public static final int CODE_MAX_LENGTH = 40;

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("code")
    private String code;

    @JsonProperty("first_name")
    private String fname;

    @JsonProperty("last_name")
    private String lname;

    @JsonProperty("middle_name")
    private String mname;

    @JsonProperty("full_name")
    private String fullName;

    @JsonProperty("position")
    private Position position;

    /**
     * Starts as true, so both a new person and a copied person count as safe to delete until the
     * setter changes it.
     */
    @JsonProperty("safe_to_delete")
    private boolean safeToDelete = true;

    @JsonSerialize(using= LocalDateTimeSerializer.class)
    @JsonDeserialize(using= LocalDateTimeDeserializer.class)
    @JsonProperty("change_time")
    private LocalDateTime changeTime;


    public Person() {
    }

    /**
     * A null source leaves every field at its default. Only id, code, name parts, full name and
     * position are copied. safeToDelete keeps its initial true, changeTime stays null, and the
     * position reference is shared rather than copied.
     */
    public Person(Person src) {
        if (src == null)
            return;

        this.id = src.id;
        this.code = src.code;
        this.fname = src.fname;
        this.lname = src.lname;
        this.mname = src.mname;
        this.fullName = src.fullName;
        this.position = src.position;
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

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getLname() {
        return lname;
    }

    public void setLname(String lname) {
        this.lname = lname;
    }

    public String getMname() {
        return mname;
    }

    public void setMname(String mname) {
        this.mname = mname;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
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

    @Override
    public String toString() {
        // A null or empty part becomes a single space, so the format always fills three slots. For
        // example, last "Smith", first "Anna" and no middle name gives "Smith Anna  ". A
        // whitespace-only part is kept as it is.
        String lfname = fname != null && !"".equals(fname)? fname :
                " ";
        String llname = lname != null && !"".equals(lname)?lname :
                " ";
        String lmname = mname != null && !"".equals(mname)?mname :
                " ";

        return String.format("%s %s %s", llname, lfname, lmname);
    }

    /**
     * Left out of JSON. The result is the last name followed by initials, so "Smith", "Anna" and
     * "Maria" give "Smith A.M.". With no last name the result is "A.M.", and with no first or
     * middle name it is just "Smith". A whitespace-only first or middle name adds a space and a
     * dot.
     */
    @JsonIgnore
    public String getShortName() {
        String llname = lname != null && !"".equals(lname)? lname : "";
        String lfname = fname != null && !"".equals(fname)? fname.substring(0,1) + "." : "";
        String lmname = mname != null && !"".equals(mname)? mname.substring(0,1) + "." : "";

        StringBuilder sb = new StringBuilder(llname);
        // The separating space is added only when there is a last name and at least one initial,
        // so the result has no leading or trailing space.
        if (sb.length() > 0 && (!lfname.equals("") || !lmname.equals("")))
            sb.append(" ");
        sb.append(lfname);
        sb.append(lmname);
        return sb.toString();
    }

    /**
     * Each text field matches if both sides are blank (null, empty or whitespace only) or if both
     * are exactly equal. For example, null and "" match, but "Anna" and "Anna " do not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Person person = (Person) o;

        if (!Objects.equals(this.id, person.id))
            return false;
        if (!((StringUtils.isBlank(this.code) && StringUtils.isBlank(person.code))
                || Objects.equals(this.code, person.code)))
            return false;
        if (!((StringUtils.isBlank(this.fname) && StringUtils.isBlank(person.fname))
                || Objects.equals(this.fname, person.fname)))
            return false;
        if (!((StringUtils.isBlank(this.lname) && StringUtils.isBlank(person.lname))
                || Objects.equals(this.lname, person.lname)))
            return false;
        if (!((StringUtils.isBlank(this.mname) && StringUtils.isBlank(person.mname))
                || Objects.equals(this.mname, person.mname)))
            return false;
        if (!((StringUtils.isBlank(this.fullName) && StringUtils.isBlank(person.fullName))
                || Objects.equals(this.fullName, person.fullName)))
            return false;
        if (!Objects.equals(this.position, person.position))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // stripToNull maps blank text to null, so values that equals treats as the same, such as
        // null and "  ", get the same hash. It also trims surrounding whitespace, which equals
        // does not do.
        return Objects.hash(id, StringUtils.stripToNull(code), StringUtils.stripToNull(fname),
                StringUtils.stripToNull(lname), StringUtils.stripToNull(mname),
                StringUtils.stripToNull(fullName), position);
    }
}
