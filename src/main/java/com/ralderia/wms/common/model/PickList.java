/*
 * Represents a pick list with an integer code, creation and finish times and a list of items,
 * mapped to JSON under snake_case keys. The copy constructor clones each item through
 * PickListItem's copy constructor. equals compares the scalar fields directly and the item lists
 * as multisets, ignoring order and treating null and empty lists the same.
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

public class PickList {
    @JsonProperty("id")
    private UUID id;

    @JsonProperty("code")
    private Integer code;

    @JsonDeserialize(using= LocalDateTimeDeserializer.class)
    @JsonSerialize(using= LocalDateTimeSerializer.class)
    @JsonProperty("create_date")
    private LocalDateTime createDate;

    @JsonDeserialize(using= LocalDateTimeDeserializer.class)
    @JsonSerialize(using= LocalDateTimeSerializer.class)
    @JsonProperty("finish_date")
    private LocalDateTime finishDate;

    @JsonProperty("items")
    private List<PickListItem> items;

    public PickList() {
        this.items = new ArrayList<>();
    }

    /**
     * A null source leaves items null, unlike the no-arg constructor, which creates an empty list.
     * A null source item list also stays null.
     */
    public PickList(PickList src) {
        if (src == null)
            return;

        this.id = src.id;
        this.code = src.code;
        this.createDate = src.createDate;
        this.finishDate = src.finishDate;
        if (src.items != null) {
            this.items = new ArrayList<>();
            for (int i = 0; i < src.items.size(); i++) {
                PickListItem item = new PickListItem(src.items.get(i));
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

    public List<PickListItem> getItems() {
        return items;
    }

    public void setItems(List<PickListItem> items) {
        this.items = items;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PickList pickList = (PickList) o;
        // The scalar fields are compared first, so a mismatch returns before the costlier list
        // matching runs.
        boolean res = Objects.equals(id, pickList.id)
                && Objects.equals(code, pickList.code)
                && Objects.equals(createDate, pickList.createDate)
                && Objects.equals(finishDate, pickList.finishDate);
        if (!res)
            return res;

        // items compare block
        if (this.items != null) {
            if (pickList.items != null) {
                if (this.items.size() != pickList.items.size())
                    return false;
            } else if (this.items.size() > 0)
                return false;
            // Order is ignored. Each item is matched to one not yet matched equal item of the other
            // list, and the total must equal this list's size. For example, [X, Y] against [Y, X]
            // gives 2 matches of 2.
            int matchesCount = 0;
            // This working copy of the other list loses each item as it is matched, so one element
            // cannot match twice. For example, [X, X] against [X, Y] matches once and fails.
            List<PickListItem> rest = new ArrayList<>();
            // The other list can be null here only when this list is empty, because a non-empty
            // list would already have returned. The copy then stays empty, and zero matches equals
            // size zero.
            if (pickList.items != null)
                rest.addAll(pickList.items);
            for (int i = 0; i < this.items.size(); i++) {
                if (rest.remove(this.items.get(i)))
                    matchesCount++;
            }

            if (matchesCount != this.items.size())
                return false;
        } else {
            // This list is null here, so the two pick lists are equal on this field only if the
            // other list is null or empty.
            if (pickList.items != null && pickList.items.size() > 0)
                return false;
        }

        return res;
    }

    @Override
    public int hashCode() {
        // Items go through ListEqualsUtils.unorderedHash rather than List.hashCode, which depends
        // on element order.
        return Objects.hash(id, code, createDate, finishDate, ListEqualsUtils.unorderedHash(items));
    }
}
