/*
 * Holds a stored entity record with id, code, type, owning counterparty, creation time and a
 * temporary flag, plus safe_to_delete, safe_to_edit and change_time values carried in JSON and a
 * userId kept out of it. The copy constructor rebuilds the id, type, owner and creation time as
 * new objects. equals and hashCode work from the same six fields and treat every blank code as one
 * value.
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

public class Entity {

    /*-Constants-----------------------------------------------------------------------------------------------------*/
    public static final int CODE_MAX_LENGTH = 40;
    public static final String METADATA_NAME = "entities";

    /*-Properties---------------------------------------------------------------------------------------------------*/

    @JsonProperty("id")
    private UUID id;
    @JsonProperty("code")
    private String code;
    @JsonProperty("type")
    private EntityType type;

    @JsonProperty("owner")
    private Counterparty owner;

    /**
     * create_time and change_time both go through this package's LocalDateTimeSerializer and
     * LocalDateTimeDeserializer.
     */
    @JsonProperty("create_time")
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime createTime;

    @JsonProperty("temporary")
    private boolean temporary = false;

    /**
     * Starts false here, unlike Employee where safeToDelete starts true; equals and hashCode
     * ignore it and safeToEdit.
     */
    @JsonProperty("safe_to_delete")
    private boolean safeToDelete;

    @JsonProperty("safe_to_edit")
    private boolean safeToEdit;

    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonProperty("change_time")
    private LocalDateTime changeTime;

    /**
     * JsonIgnore keeps it from being read from or written to JSON, so only code sets it; equals
     * and hashCode ignore it.
     */
    @JsonIgnore
    private UUID userId;

    /*-Construction-------------------------------------------------------------------------------------------------*/

    /**
     * Конструктор по умолчанию
     */
    public Entity() {}

    /**
     * Конструктор копирования
     *
     * @param src копируемый объект
     */
    public Entity(Entity src) {
        // src must not be null, since reading src.id throws NullPointerException; fields that are
        // null in src stay null here.
        if (src.id != null) {
            this.id = UUID.fromString(src.id.toString());
        }
        this.code = src.code;
        if(src.type != null) {
            this.type = new EntityType(src.type);
        }
        if (src.owner != null) {
            this.owner = new Counterparty(src.owner);
        }
        if (src.createTime != null) {
            // Rebuilding from the date and time parts gives an equal LocalDateTime.
            this.createTime = LocalDateTime.of(src.createTime.toLocalDate(), src.createTime.toLocalTime());
        }
        this.temporary = src.temporary;
    }

    /*-Getters/Setters------------------------------------------------------------------------------------------------*/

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

    public EntityType getType() {
        return type;
    }

    public void setType(EntityType type) {
        this.type = type;
    }

    public Counterparty getOwner() {
        return owner;
    }

    public void setOwner(Counterparty owner) {
        this.owner = owner;
    }

    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }

    public boolean isSafeToDelete() {
        return safeToDelete;
    }

    public void setSafeToDelete(boolean safeToDelete) {
        this.safeToDelete = safeToDelete;
    }

    public boolean isSafeToEdit() {
        return safeToEdit;
    }

    public void setSafeToEdit(boolean safeToEdit) {
        this.safeToEdit = safeToEdit;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    public LocalDateTime getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(LocalDateTime changeTime) {
        this.changeTime = changeTime;
    }

    public UUID getUserId() {
        return userId;
    }

    public void setUserId(UUID userId) {
        this.userId = userId;
    }

    /*-Public-methods------------------------------------------------------------------------------------------------------------*/
    @Override
    public String toString() {
        // Returns the code as is, so a null code gives null.
        return code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison keeps a subclass instance from ever equalling a plain Entity.
        if (o == null || getClass() != o.getClass()) return false;
        Entity entity = (Entity) o;
        if (!Objects.equals(id, entity.id)) return false;

        // StringUtils.isBlank is true for null, empty and whitespace-only text, so codes null, ""
        // and "  " all count as equal, while "A1" and " A1" still differ.
        if(StringUtils.isBlank(code) && StringUtils.isBlank(entity.code)) {
            // пустые коды считаются равными
        } else if(!Objects.equals(code, entity.code)) {
            return false;
        }

        if (!Objects.equals(type, entity.type)) return false;
        if (!Objects.equals(owner, entity.owner)) return false;
        if (!Objects.equals(createTime, entity.createTime)) return false;
        if (temporary != entity.temporary) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Blank codes are mapped to null before hashing so that codes equals treats as equal give
        // one hash: null and "  " both hash as null.
        return Objects.hash(id, StringUtils.isBlank(code) ? null : code, type, owner, createTime, temporary);
    }
}
