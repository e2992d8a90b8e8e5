package com.ralderia.wms.wmsclient.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reply of the update URL: the number of the latest client version, compared with Version.version.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateVersion {

    @JsonProperty("version")
    private int version;

    public int getVersion() {
        return version;
    }
}
