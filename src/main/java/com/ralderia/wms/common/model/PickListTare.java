/*
 * Represents a pick list made of PickListTareItem entries, together with its id, code, creation
 * time and finish time, all mapped to JSON. The copy constructor builds a new item list by passing
 * each entry through PickListTareItem's copy constructor. equals and hashCode compare the scalar
 * fields and treat the item list as an unordered collection.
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

public class PickListTare {
    
    @JsonProperty("id")
    private UUID id;
    
    @JsonProperty("code")
    private Integer code;
    
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonProperty("create_date")
    private LocalDateTime createDate;
    
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    @JsonProperty("finish_date")
    private LocalDateTime finishDate;
    
    @JsonProperty("items")
    private List<PickListTareItem> items;
    
    
    /**
     * Starts with an empty mutable list, so callers can add to getItems() right away.
     */
    public PickListTare(){
        items = new ArrayList<PickListTareItem>();
    }
    
    /**
     * Items become new PickListTareItem objects, but each copy keeps the source's pickList
     * reference, so copied items still point at src rather than at this tare. A null src, or a src
     * whose items are null, leaves items null here, unlike the no-arg constructor.
     */
    public PickListTare(PickListTare src){
        if(src == null){
            return;
        }
        this.id = src.id;
        this.code = src.code;
        this.createDate = src.createDate;
        this.finishDate = src.finishDate;
        if(src.items != null){
            this.items = new ArrayList<PickListTareItem>();
            for(int i=0; i<src.items.size(); i++){
                PickListTareItem item = new PickListTareItem(src.items.get(i));
                this.items.add(item);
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

    /**
     * Returns the live list rather than a copy, so changes made through it alter this tare's
     * equals and hash results.
     */
    public List<PickListTareItem> getItems() {
        return items;
    }

    public void setItems(List<PickListTareItem> items) {
        this.items = items;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PickListTare pickList = (PickListTare) o;
        // The scalar fields are checked first, so the item matching below runs only when they
        // agree.
        boolean res = Objects.equals(id, pickList.id) && Objects.equals(code, pickList.code) && Objects.equals(createDate, pickList.createDate) && Objects.equals(finishDate, pickList.finishDate);
        
        if(!res){
            return res;
        }
        // A null list and an empty list count as equal in both directions. A null list never
        // equals a non-empty one.
        if(this.items != null){
            if(pickList.items != null){
                if(this.items.size() != pickList.items.size()){
                    return false;
                }
            } else if (this.items.size() > 0){
                return false;
            }
            // items are compared regardless of their order
            int matchesCount = 0;
            // Pairs (i, j) are compared, so the cost can reach the square of the size: two lists of
            // 100 items take up to 10,000 equals calls. Each item of the other list is matched at
            // most once, every match adds one, and the lists count as equal when the total
            // reaches this list's size.
            boolean[] used = new boolean[this.items.size()];
            // Duplicates are counted through the used flags. For this list [a, a, b] and the other
            // list [a, b, b], the first a takes the other list's a, the second a finds no unused
            // a, and b takes the first b. That gives 2 matches instead of 3, so the result is
            // false.
            for(int i=0; i<this.items.size(); i++){
                for(int j=0; j<pickList.items.size(); j++){
                    if(!used[j] && this.items.get(i).equals(pickList.items.get(j))){
                        used[j] = true;
                        matchesCount++;
                        break;
                    }
                }
            }
            if(matchesCount != this.items.size()){
                return false;
            }
        } else {
            if(pickList.items != null && pickList.items.size() > 0){
                return false;
            }
        }
        return res;
    }
    
    @Override
    public int hashCode() {
        // equals ignores item order and List.hashCode depends on it, so the item list is hashed
        // through ListEqualsUtils.unorderedHash instead.
        return Objects.hash(id, code, createDate, finishDate, ListEqualsUtils.unorderedHash(items));
    }
}
