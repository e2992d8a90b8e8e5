/*
 * Names a barcode symbology with a code string and a free-text description, and lists known
 * symbology names as string constants. The code alone decides identity: equals and hashCode ignore
 * the description, and toString returns the code. The copy constructor copies both strings and
 * accepts a null source.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class EANType {
    /**
     * Constant values are names with spaces and mixed case, such as "EAN-13" or "I 2 of 5", so a
     * code matches one only with exactly the same spelling. EAN_TYPE_NONE is a single hyphen
     * rather than null or empty.
     */
    public static final String EAN_TYPE_NONE                = "-";
    public static final String EAN_TYPE_QR_CODE             = "QR Code";
    public static final String EAN_TYPE_CODE_93             = "Code 93";
    public static final String EAN_TYPE_CODE_39             = "Code39";
    public static final String EAN_TYPE_CODE_128            = "Code 128";
    public static final String EAN_TYPE_CODABAR             = "Codabar";
    public static final String EAN_TYPE_INTERLEAVED_2_OF_5  = "I 2 of 5";
    public static final String EAN_TYPE_STANDART_2_OF_5     = "Standard 2 of 5";
    public static final String EAN_TYPE_EAN_8               = "EAN-8";
    public static final String EAN_TYPE_EAN_13              = "EAN-13";
    public static final String EAN_TYPE_UPC_EAN             = "UPC/EAN";
    public static final String EAN_TYPE_MSI                 = "MSI Plessey";
    public static final String EAN_TYPE_CODE_11             = "Code 11";
    public static final String EAN_TYPE_GS1_DATABAR         = "GS1 DataBar";
    public static final String EAN_TYPE_TELEPEN             = "Telepen";
    public static final String EAN_TYPE_CODE_49             = "Code 49";
    public static final String EAN_TYPE_D_2_OF_5            = "D 2 of 5";
    public static final String EAN_TYPE_PDF417              = "PDF417";
    public static final String EAN_TYPE_STANDARD_PLESSEY    = "Standard Plessey";
    public static final String EAN_TYPE_CODABLOCK_256       = "Codablock 256";
    public static final String EAN_TYPE_CODABLOCK_F         = "Codablock F";
    public static final String EAN_TYPE_MAXICODE            = "Maxicode";
    public static final String EAN_TYPE_TRIOPTIC_CODE_39    = "Trioptic Code 39";
    public static final String EAN_TYPE_DATA_MATRIX         = "Data Matrix";
    public static final String EAN_TYPE_AZTEC               = "Aztec";

    @JsonProperty("code")
    private String code;

    @JsonProperty("description")
    private String description;

    public EANType() {
    }

    /**
     * A null src yields an instance whose code and description stay null, and that instance equals
     * any other instance with a null code.
     */
    public EANType(EANType src) {
        super();
        if (src == null) {
            return;
        }

        this.code = src.code;
        this.description = src.description;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return this.code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EANType that = (EANType) o;
        // The comparison has no blank tolerance: a null code and "" are unequal, while two
        // instances with code "EAN-13" and different descriptions are equal.
        return Objects.equals(code, that.code) ;
    }

    @Override
    public int hashCode() {
        // Hashes the code alone, which matches the fields that equals compares.
        return Objects.hash(code);
    }
}
