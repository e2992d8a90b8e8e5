/*
 * Represents a code attached to a packing type, with a UUID id, the code text, an EANType, a
 * deleted flag kept out of JSON, and edit and delete flags that default to true. The copy
 * constructor builds a new id and a new packing type but shares the EANType. Equality covers the
 * id, the code with blank tolerance, the packing type, the type and deleted, and leaves out both
 * safe flags.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class EAN {
    public static final String METADATA_NAME = "ean";

    /**
     * Upper bound on code length, held here only as a constant; setCode does not check it.
     */
    public static final int CODE_MAX_LENGTH  = 40;

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("code")
    private String code;

    @JsonProperty("packing_type")
    private PackingType packingType;

    @JsonProperty("ean_type")
    private EANType eanType;

    @JsonIgnore
    private boolean deleted;

    @JsonProperty("safe_to_edit")
    private boolean safeToEdit = true;

    @JsonProperty("safe_to_delete")
    private boolean safeToDelete = true;

    public EAN() {
    }

    /**
     * A null src yields an instance with null fields and both safe flags true. Otherwise src.id
     * must be non-null, because it is turned into a string and parsed back into a new UUID.
     */
    public EAN(EAN src) {
        super();
        if (src == null) {
            return;
        }

        this.id = UUID.fromString(src.id.toString());
        this.code = src.code;
        // The packing type goes through its copy constructor only when present, so a null stays
        // null.
        if (src.packingType != null) {
            this.packingType = new PackingType(src.packingType);
        }
        this.eanType = src.eanType;
        this.deleted = src.deleted;
        this.safeToEdit = src.safeToEdit;
        this.safeToDelete = src.safeToDelete;
    }

    public UUID getId() {
        return this.id;
    }

    public void setId(UUID value) {
        this.id = value;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public PackingType getPackingType() {
        return packingType;
    }

    public void setPackingType(PackingType value) {
        packingType = value;
    }

    public EANType getEanType() {
        return eanType;
    }

    public void setEanType(EANType eanType) {
        this.eanType = eanType;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isSafeToEdit() {
        return safeToEdit;
    }

    public void setSafeToEdit(boolean safeToEdit) {
        this.safeToEdit = safeToEdit;
    }

    public boolean isSafeToDelete() {
        return safeToDelete;
    }

    public void setSafeToDelete(boolean safeToDelete) {
        this.safeToDelete = safeToDelete;
    }

    @Override
    public String toString() {
        return this.code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EAN ean = (EAN) o;
        // Two EANs with the same id, packing type, type and deleted flag are equal if one code is
        // null and the other is "", and they stay equal if only safeToEdit differs.
        return Objects.equals(id, ean.id) &&
                (StringUtils.isBlank(code) && StringUtils.isBlank(ean.code) || Objects.equals(code, ean.code)) &&
                Objects.equals(packingType, ean.packingType) &&
                Objects.equals(eanType, ean.eanType) && deleted==ean.deleted;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, StringUtils.isBlank(code) ? null : code, packingType, eanType, deleted);
    }
}
