package com.ralderia.wms.common.model.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.UUID;

/**
 * Filter a user saved for one list screen, keyed by the id of the screen's model metadata. The map
 * holds the same keys and values the screen puts into its list request.
 */
public class SavedFilter {

    @JsonProperty("id")
    private UUID id;

    @JsonProperty("model_metadata_id")
    private UUID modelMetaDataId;

    @JsonProperty("filter_map")
    private Map<String, Object> filterMap;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public void setModelMetaDataId(UUID modelMetaDataId) {
        this.modelMetaDataId = modelMetaDataId;
    }

    public Map<String, Object> getFilterMap() {
        return filterMap;
    }

    public void setFilterMap(Map<String, Object> filterMap) {
        this.filterMap = filterMap;
    }
}
