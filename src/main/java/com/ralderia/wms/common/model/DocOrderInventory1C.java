/*
 * Inventory document exchanged as JSON. The @JsonProperty fields travel in JSON, while id,
 * warehouse and area ids, type and status ids, operation type and inventory code are marked
 * @JsonIgnore and are set only in code. Product lines sit in inventoryProducts, and helper
 * accessors flatten them into a comma-joined id string and a matching quantity array, or rebuild
 * lines from such a string. copyFrom merges an incoming document into this one without clearing
 * the fields that the source leaves null.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DocOrderInventory1C {

    @JsonIgnore
    private UUID id;

    @JsonIgnore
    private UUID whId;

    @JsonIgnore
    private UUID areaId;

    // Тип сущности документа
    @JsonIgnore
    private String typeId;

    @JsonIgnore
    private Integer operationType;

    @JsonProperty("barcode")
    private String barcode;

    @JsonProperty("code")
    private String code;

    @JsonProperty("create_date")
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    private LocalDateTime createDate;

    // Тип документа из 1С
    @JsonProperty("doc_order_type")
    private String docOrderType;

    // Тип операции в 1С
    @JsonProperty("order_operation")
    private Integer orderOperation;

    @JsonProperty("warehouse_code")
    private String warehouseCode;

    @JsonProperty("area_code")
    private String areaCode;

    // Additional info
    @JsonProperty("comments")
    private String comments;

    @JsonIgnore
    private String statusId;

    /**
     * Serialized as the products array. It may be null, and the helper accessors below treat null
     * the same as an empty list when reading it.
     */
    @JsonProperty("products")
    private List<InventoryProduct1C> inventoryProducts;

    /**
     * Not part of JSON; copyFrom still carries it over when the source has a value.
     */
    @JsonIgnore
    private Integer inventoryCode;

    public DocOrderInventory1C() {

    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public UUID getWhId() {
        return whId;
    }

    public void setWhId(UUID whId) {
        this.whId = whId;
    }

    public UUID getAreaId() {
        return areaId;
    }

    public void setAreaId(UUID areaId) {
        this.areaId = areaId;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public Integer getOperationType() {
        return operationType;
    }

    public void setOperationType(Integer operationType) {
        this.operationType = operationType;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public LocalDateTime getCreateDate() {
        return createDate;
    }

    public void setCreateDate(LocalDateTime createDate) {
        this.createDate = createDate;
    }

    public Integer getOrderOperation() {
        return orderOperation;
    }

    public void setOrderOperation(Integer orderOperation) {
        this.orderOperation = orderOperation;
    }

    public String getDocOrderType() {
        return docOrderType;
    }

    public void setDocOrderType(String docOrderType) {
        this.docOrderType = docOrderType;
    }

    public String getWarehouseCode() {
        return warehouseCode;
    }

    public void setWarehouseCode(String warehouseCode) {
        this.warehouseCode = warehouseCode;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public List<InventoryProduct1C> getInventoryProducts() {
        return inventoryProducts;
    }

    public void setInventoryProducts(List<InventoryProduct1C> inventoryProducts) {
        this.inventoryProducts = inventoryProducts;
    }

    public Integer getInventoryCode() {
        return inventoryCode;
    }

    public void setInventoryCode(Integer inventoryCode) {
        this.inventoryCode = inventoryCode;
    }

    @JsonIgnore
    public String getInventoryProductIds() {
        if (inventoryProducts == null || inventoryProducts.size() == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < inventoryProducts.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(inventoryProducts.get(i).getId());
        }

        return sb.toString();
    }

    /**
     * Builds one Double per product, in the same order as getInventoryProductIds, so index i of
     * both refers to the same line. A null quantity becomes 0.0: quantities 2.5 and null give
     * [2.5, 0.0]. Returns null, not an empty array, when there are no products.
     */
    @JsonIgnore
    public Double[] getinventoryProductQuantities() {
        if (inventoryProducts == null || inventoryProducts.size() == 0) {
            return null;
        }
        List<Double> quantities = new ArrayList<>();
        for (int i = 0; i < inventoryProducts.size(); i++) {
            if (inventoryProducts.get(i).getQuantity() == null) {
                quantities.add(0d);

            } else {
                quantities.add(inventoryProducts.get(i).getQuantity());
            }
        }

        return quantities.toArray(new Double[0]);
    }

    /**
     * Reverses getInventoryProductIds, but it appends: new lines that hold only an id are added
     * after any lines already in the list. A null argument discards the whole list. Each
     * comma-separated part must parse as a UUID; otherwise UUID.fromString throws
     * IllegalArgumentException partway through, and the lines parsed before that point stay added.
     */
    public void setInventoryProductIds(String ids) {
        if (ids != null) {
            if (inventoryProducts == null) {
                inventoryProducts = new ArrayList<>();
            }
            String[] strs = ids.split(",");
            for (int i = 0; i < strs.length; i++) {
                InventoryProduct1C p = new InventoryProduct1C();
                p.setId(UUID.fromString(strs[i]));
                inventoryProducts.add(p);
            }
        } else {
            inventoryProducts = null;
        }
    }

    /**
     * Merges the source into this document. code, createDate, docOrderType, warehouseCode,
     * comments and inventoryCode are taken only when they are non-null in the source, so a null
     * there keeps this object's value. All other fields, including barcode, areaCode,
     * orderOperation, the ids and the product list, stay as they are.
     */
    public void copyFrom(DocOrderInventory1C src) {
        if (src.code != null) {
            this.code = src.code;
        }

        if (src.createDate != null) {
            this.createDate = src.createDate;
        }

        if (src.docOrderType != null) {
            this.docOrderType = src.docOrderType;
        }

        if (src.warehouseCode != null) {
            this.warehouseCode = src.warehouseCode;
        }

        if (src.comments != null) {
            this.comments = src.comments;
        }

        if (src.inventoryCode != null) {
            this.inventoryCode = src.inventoryCode;
        }

    }
}
