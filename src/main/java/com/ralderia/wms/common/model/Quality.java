/*
 * Holds one quality of goods with its id, code, name and comment and the defect and allowShip
 * flags, exchanged with the server as JSON. Choice lists mark rows through the Selectable
 * interface using the selected flag, which lives only on the client. Jackson fills the annotated
 * fields through the no-argument constructor, and equals and hashCode cover the same six fields.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

/**
 * Quality of goods. defect marks defective goods, allowShip goods that may be shipped. selected is
 * the row mark of choice lists and stays out of JSON and equals.
 */
public class Quality implements Selectable {

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("code")
    private String code;

    @JsonProperty("name")
    private String name;

    @JsonProperty("comment")
    private String comment;

    /**
     * These are primitive flags, so they stay false when the JSON leaves them out.
     */
    @JsonProperty("defect")
    private boolean defect;

    @JsonProperty("allow_ship")
    private boolean allowShip;

    @JsonIgnore
    private boolean selected;

    public Quality() {
    }

    /**
     * Copies every serialized field but not selected, so the copy starts unselected even when the
     * source row is marked.
     */
    public Quality(Quality src) {
        this.id = src.id;
        this.code = src.code;
        this.name = src.name;
        this.comment = src.comment;
        this.defect = src.defect;
        this.allowShip = src.allowShip;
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

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isDefect() {
        return defect;
    }

    public void setDefect(boolean defect) {
        this.defect = defect;
    }

    public boolean isAllowShip() {
        return allowShip;
    }

    public void setAllowShip(boolean allowShip) {
        this.allowShip = allowShip;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Changing the selection leaves equals and hashCode unchanged, so a marked row can still be
     * found in sets and lists by its data.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Quality that = (Quality) o;
        // Both flags count, so the same quality with allowShip flipped is unequal.
        return Objects.equals(id, that.id) &&
                Objects.equals(code, that.code) &&
                Objects.equals(name, that.name) &&
                Objects.equals(comment, that.comment) &&
                defect == that.defect &&
                allowShip == that.allowShip;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, code, name, comment, defect, allowShip);
    }
}
