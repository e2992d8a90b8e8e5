/*
 * Retail warehouse record holding identity, descriptive text, owning affiliate, type and static
 * route, plus flags for deleted, change time, safe-to-delete and selection. Most fields travel as
 * JSON; deleted is excluded, and selected carries no mapping annotation. Selection state comes
 * from the Selectable contract. Equality treats empty text like missing text and ignores change
 * time, the safe-to-delete flag and selection.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

public class RetailWarehouse implements Selectable {

    public static final String METADATA_NAME = "retailwarehouse";

    public static final int CODE_MAX_LENGTH = 40;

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

    @JsonProperty("type")
    private RetailWarehouseType type;

    @JsonProperty("static_route")
    private StaticRoute staticRoute;

    /**
     * Kept out of JSON yet compared in equals, so two warehouses that differ only in this flag are
     * unequal.
     */
    @JsonIgnore
    private boolean deleted;                    // Удалено ли (true) или активно (false)

    /**
     * Excluded from equals and hashCode, so objects that differ only in change time stay equal.
     */
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonProperty("change_time")
    private LocalDateTime changeTime;           // Последнего изменения, время наложенное на сущность на сервере

    @JsonProperty("safe_to_delete")
    private boolean safeToDelete;               // Сущность можно удалять

    /**
     * Protected and without a JSON annotation, unlike the other fields. It is not part of equals
     * or hashCode, so toggling selection never changes equality.
     */
    protected boolean selected;                    // Выбран или нет (нужно для отображения, когда на компоненте происходит выбор)

    public RetailWarehouse() {
    }

    /**
     * Requires src.id to be non-null, since its toString is called; the id is rebuilt as a new
     * UUID equal to the source. Other references are shared. changeTime, safeToDelete and selected
     * are not copied, so they start as null, false and false.
     */
    public RetailWarehouse(RetailWarehouse src) {
        if(src == null) {
            return;
        }

        this.id          = UUID.fromString(src.id.toString());
        this.affiliate   = src.affiliate;
        this.code        = src.code;
        this.name        = src.name;
        this.address     = src.address;
        this.comment     = src.comment;
        this.type        = src.type;
        this.deleted     = src.deleted;
        this.staticRoute = src.staticRoute;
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

    public RetailWarehouseType getType() {
        return type;
    }

    public void setType(RetailWarehouseType type) {
        this.type = type;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public LocalDateTime getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(LocalDateTime changeTime) {
        this.changeTime = changeTime;
    }

    public boolean isSafeToDelete() {
        return safeToDelete;
    }

    public void setSafeToDelete(boolean safeToDelete) {
        this.safeToDelete = safeToDelete;
    }

    public StaticRoute getStaticRoute() {
        return staticRoute;
    }

    public void setStaticRoute(StaticRoute staticRoute) {
        this.staticRoute = staticRoute;
    }

    /**
     * Returns only the name, which may be null.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Compares id, code, name, address, affiliate, type, comment, deleted and staticRoute. For the
     * four text fields, null and the empty string count as the same. Code "" against null matches
     * through the first branch, "A" against "A" matches through equals, and null against "A" fails
     * both.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RetailWarehouse that = (RetailWarehouse) o;
        // Пустые строки считаются равными null
        return  (id == null      && that.id == null      || id != null      && id.equals(that.id))     &&
                ((code == null || code.equals(""))  && (that.code == null || that.code.equals(""))  || (code != null)  && code.equals(that.code)) &&
                ((name == null || name.equals(""))  && (that.name == null || that.name.equals(""))  || (name != null)  && name.equals(that.name)) &&
                ((address == null || address.equals("")) && (that.address == null || that.address.equals("")) || (address != null) && address.equals(that.address)) &&
                (affiliate == null && that.affiliate == null || affiliate != null && affiliate.equals(that.affiliate)) &&
                (type == null && that.type == null || type != null && type.equals(that.type)) &&
                ((comment == null || comment.equals("")) && (that.comment == null || that.comment.equals("")) || (comment != null) && comment.equals(that.comment)) &&
                deleted == that.deleted &&
                Objects.equals(staticRoute, that.staticRoute);
    }

    /**
     * Hashes the same nine fields that equals compares; change time, safe-to-delete and selection
     * are left out, as in equals.
     */
    @Override
    public int hashCode() {

        return Objects.hash(id, code, name, address, comment, affiliate, type, staticRoute, deleted);
    }
}
