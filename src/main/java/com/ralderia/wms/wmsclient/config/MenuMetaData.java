package com.ralderia.wms.wmsclient.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Node of the menu tree read from /metadata/menumetadata.json. The id is the field name of the
 * menu item in MainController; a node that is not visible is left out of the menu with its
 * children.
 */
public class MenuMetaData {

    @JsonProperty("id")
    private String id;

    @JsonProperty("visible")
    private boolean visible = true;

    @JsonProperty("children")
    private List<MenuMetaData> children = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isVisible() {
        return visible;
    }

    public List<MenuMetaData> getChildren() {
        return children;
    }
}
