package com.ralderia.wms.common.model.net;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Body of a list request: a free text filter, field filters by name, the sort fields and the page,
 * which starts at row start and holds count rows.
 */
public class FilteredTableRequest {

    @JsonProperty("filter")
    private String filter;

    @JsonProperty("filter_map")
    private Map<String, Object> filterMap = new HashMap<>();

    @JsonProperty("order")
    private List<String> order;

    @JsonProperty("start")
    private int start;

    @JsonProperty("count")
    private int count;

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public Map<String, Object> getFilterMap() {
        return filterMap;
    }

    public void setFilterMap(Map<String, Object> filterMap) {
        this.filterMap = filterMap;
    }

    public void setOrder(List<String> order) {
        this.order = order;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
