/*
 * Describes a weight barcode pattern: a prefix string, a code string, a number of trailing control
 * characters, an optional packing type and an EAN type, plus deletion and edit/delete permission
 * flags. Jackson maps most fields to snake_case keys, but the deleted flag is left out of JSON.
 * toString renders the pattern as text. equals and hashCode treat a blank code or prefix the same
 * as null and stay consistent with each other. The copy constructor deep-copies the packing type
 * and shares the remaining references.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class WeightEAN {

    public static final String METADATA_NAME = "weight_ean";

    /**
     * Upper lengths for the prefix and the code; the setters in this class do not check them, so
     * callers apply them.
     */
    public static final int PREFIX_CODE_MAX_LENGTH = 3;

    public static final int CODE_MAX_LENGTH = 6;

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("code")
    private String code;

    @JsonProperty("prefix_code")
    private String prefixCode;

    @JsonProperty("length_control_code")
    private int lengthControlCode;


    @JsonProperty("packing_type")
    private PackingType packingType;

    @JsonProperty("ean_type")
    private EANType eanType;

    /**
     * Because it is ignored by Jackson, an object read from JSON always has deleted false, yet
     * equals still compares it.
     */
    @JsonIgnore
    private boolean deleted;

    /**
     * Both permission flags default to true and are not part of equals or hashCode.
     */
    @JsonProperty("safe_to_edit")
    private boolean safeToEdit = true;

    @JsonProperty("safe_to_delete")
    private boolean safeToDelete = true;


    public WeightEAN() {
    }

    public WeightEAN(WeightEAN src) {
        if (src == null)
            return;
        // Builds a new UUID equal to the source's; the source must have a non-null id, since its
        // toString is called.
        this.id = UUID.fromString(src.id.toString());
        this.code = src.code;
        this.prefixCode = src.prefixCode;
        this.lengthControlCode = src.lengthControlCode;
        // The packing type is copied through its own copy constructor, so edits on the copy do not
        // reach the source; a null stays null.
        if (src.packingType != null) {
            this.packingType = new PackingType(src.packingType);
        }
        // The EAN type reference is shared, not copied.
        this.eanType = src.eanType;
        this.deleted = src.deleted;
        this.safeToEdit = src.safeToEdit;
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

    public String getPrefixCode() {
        return prefixCode;
    }

    public void setPrefixCode(String prefixCode) {
        this.prefixCode = prefixCode;
    }

    public int getLengthControlCode() {
        return lengthControlCode;
    }

    public void setLengthControlCode(int lengthControlCode) {
        this.lengthControlCode = lengthControlCode;
    }

    public PackingType getPackingType() {
        return packingType;
    }

    public void setPackingType(PackingType packingType) {
        this.packingType = packingType;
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
        // With no prefix or no code there is no pattern to show, so null is returned instead of a
        // string.
        if (prefixCode == null || code == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder("");
        // Five zeros follow the code, then one X per control character; for example prefix "21",
        // code "1234" and lengthControlCode 2 give "21123400000XX", and a count of 0 or less adds
        // no X.
        sb.append(prefixCode).append(code).append("00000");
        for (int i = 0; i < lengthControlCode; i++) {
            sb.append("X");
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WeightEAN ean = (WeightEAN) o;
        // A blank code or prefix counts as equal to null or to any other blank, so "" and "  "
        // match null; all other listed fields must match exactly.
        return Objects.equals(id, ean.id)
                && (StringUtils.isBlank(code) && StringUtils.isBlank(ean.code) || Objects.equals(code, ean.code))
                && (StringUtils.isBlank(prefixCode) && StringUtils.isBlank(ean.prefixCode) || Objects.equals(prefixCode, ean.prefixCode))
                && Objects.equals(packingType, ean.packingType)
                && Objects.equals(eanType, ean.eanType)
                && lengthControlCode == ean.lengthControlCode
                && deleted == ean.deleted;
    }

    @Override
    public int hashCode() {
        // Blank code and prefix are turned into null before hashing, so objects that equals treats
        // as equal also get equal hash codes.
        return Objects.hash(id, StringUtils.isBlank(code) ? null : code,
                StringUtils.isBlank(prefixCode) ? null : prefixCode, lengthControlCode, packingType, eanType, deleted);
    }
}
