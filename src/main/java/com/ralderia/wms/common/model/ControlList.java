/*
 * Holds a control list with an id, an integer code, create and finish times, a scan-all flag,
 * start and finish total weights and a list of ControlListItem entries, all mapped to JSON. The
 * copy constructor copies each item, so the copy owns its own list. equals compares the item lists
 * without regard to order, counting duplicates, and hashCode feeds the items through an order-free
 * hash so that it stays consistent with equals.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class ControlList {
    @JsonProperty("id")
    private UUID id;
    @JsonProperty("code")
    private Integer code;
    /**
     * The create and finish dates use the same custom serializer and deserializer pair, so they
     * share one wire format.
     */
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonProperty("create_date")
    private LocalDateTime createDate;
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonProperty("finish_date")
    private LocalDateTime finishDate;
    @JsonProperty("scan_all_product")
    private Boolean scanAllProduct;
    @JsonProperty("start_total_weight")
    private Double startTotalWeight;
    @JsonProperty("finish_total_weight")
    private Double finishTotalWeight;
    @JsonProperty("items")
    private List<ControlListItem> items;
    
    /**
     * Starts with an empty item list; the copy constructor, by contrast, can leave it null.
     */
    public ControlList () {
        items = new ArrayList<>();
    }
    
    public ControlList(ControlList src) {
        // A null source returns early and leaves every field null, including items.
        if (src == null)
            return;

        id = src.id;
        code = src.code;
        createDate = src.createDate;
        finishDate = src.finishDate;
        scanAllProduct = src.scanAllProduct;
        startTotalWeight = src.startTotalWeight;
        finishTotalWeight = src.finishTotalWeight;
        
        // A null item list in the source stays null in the copy rather than becoming empty;
        // otherwise each item is copied through ControlListItem's copy constructor.
        if (src.items != null) {
            items = new ArrayList<>();
            for (int i = 0; i < src.items.size(); i++) {
                ControlListItem item = new ControlListItem(src.items.get(i));
                items.add(item);
            }
        }
    }
    
    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public LocalDateTime getCreateDate() {
        return createDate;
    }

    public void setCreateDate(LocalDateTime createDate) {
        this.createDate = createDate;
    }

    public LocalDateTime getFinishDate() {
        return finishDate;
    }

    public void setFinishDate(LocalDateTime finishDate) {
        this.finishDate = finishDate;
    }

    public Boolean getScanAllProduct() {
        return scanAllProduct;
    }

    public void setScanAllProduct(Boolean scanAllProduct) {
        this.scanAllProduct = scanAllProduct;
    }

    public Double getStartTotalWeight() {
        return startTotalWeight;
    }

    public void setStartTotalWeight(Double startTotalWeight) {
        this.startTotalWeight = startTotalWeight;
    }

    public Double getFinishTotalWeight() {
        return finishTotalWeight;
    }

    public void setFinishTotalWeight(Double finishTotalWeight) {
        this.finishTotalWeight = finishTotalWeight;
    }

    public List<ControlListItem> getItems() {
        return items;
    }

    public void setItems(List<ControlListItem> items) {
        this.items = items;
    }

    @Override
    public boolean equals (Object o) {
        if (this == o) {
             return true;
        }
        if (o == null || getClass() != o.getClass()) {
             return false;
        }
        ControlList controlList = (ControlList)  o;
        // The scalar fields are compared first, so a mismatch returns before the item matching,
        // which can make up to n times n equals calls.
        boolean res = Objects.equals(id, controlList.id)
                && Objects.equals(code, controlList.code)
                && Objects.equals(createDate, controlList.createDate)
                && Objects.equals(finishDate, controlList.finishDate)
                && Objects.equals(scanAllProduct, controlList.scanAllProduct)
                && Objects.equals(startTotalWeight, controlList.startTotalWeight)
                && Objects.equals(finishTotalWeight, controlList.finishTotalWeight);
        if (!res)
            return res;
        
        // Treats a null list and an empty list as equal, while a null list against a non-empty one
        // is unequal in either direction.
        if (items != null) {
            if (controlList.items != null) {
                // Requiring equal sizes first means that a match count equal to this size pairs
                // every item on both sides, not just every item on this side.
                if (items.size() != controlList.items.size())
                    return false;
            } else if (items.size() > 0)
                return false;
            // Order does not matter. For each item here, one equal item on the other side that is
            // not yet matched is counted, and the total must equal this size. For example, [a, b]
            // against [b, a] counts 2.
            int matchesCount = 0;
            // The array is sized by this list but indexed by the other list; the size check above
            // makes both lengths the same, and when the other list is null this list is empty, so
            // the inner loop never runs.
            boolean[] used = new boolean[items.size()];
            for (int i = 0; i < items.size(); i++) {
                for (int j = 0; j < controlList.items.size(); j++) {
                    // Marking j as used stops one element from matching twice: [a, a] against [a,
                    // b] counts 1, not 2, and the lists are unequal.
                    if (!used[j] && items.get(i).equals(controlList.items.get(j))) {
                        used[j] = true;
                        matchesCount++;
                        break;
                    }
                }
            }
            if (matchesCount != items.size())
                return false;
        } else if (controlList.items != null && !controlList.items.isEmpty()) {
            return false;
        }
        return res;
    }
    
    @Override
    public int hashCode() {
        // Because equals ignores item order, the item part of the hash must not depend on order
        // either, so it comes from ListEqualsUtils.unorderedHash rather than from the list's own
        // hashCode.
        return Objects.hash(
                id,
                code,
                createDate,
                finishDate,
                ListEqualsUtils.unorderedHash(items),
                scanAllProduct,
                startTotalWeight,
                finishTotalWeight);
    }
}
