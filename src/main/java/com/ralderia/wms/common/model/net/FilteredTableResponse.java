package com.ralderia.wms.common.model.net;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One page of a list: its rows, the index of its first row and the count of all rows that match the
 * filter.
 */
public class FilteredTableResponse<T> {

    @JsonProperty("rows")
    private List<T> rows;

    @JsonProperty("start")
    private int start;

    @JsonProperty("full_count")
    private int fullCount;

    public List<T> getRows() {
        return rows;
    }

    public int getStart() {
        return start;
    }

    public int getFullCount() {
        return fullCount;
    }
}
