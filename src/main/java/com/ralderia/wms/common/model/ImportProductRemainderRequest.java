/*
 * Carries a request to import product remainders as two lists of code-only items, one for
 * warehouses and one for products. Both lists start empty, so a JSON body that omits a key still
 * leaves a non-null list.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

public class ImportProductRemainderRequest {

    /**
     * Holds only a code string under the JSON key "code", and is used for both warehouse and
     * product entries.
     */
    public static class RequestItem {

        @JsonProperty("code")
        private String code;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }
    }

    @JsonProperty("warehouses")
    private List<RequestItem> warehouses;

    @JsonProperty("items")
    private List<RequestItem> items;

    /**
     * Starting with empty lists lets the getters return non-null values when the JSON lacks a key.
     * An explicit null in the JSON, or a setter call with null, still replaces a list with null.
     */
    public ImportProductRemainderRequest() {
        this.warehouses = new ArrayList<>();
        this.items = new ArrayList<>();
    }

    public List<RequestItem> getWarehouses() {
        return warehouses;
    }

    public void setWarehouses(List<RequestItem> warehouses) {
        this.warehouses = warehouses;
    }

    public List getItems() {
        return items;
    }

    /**
     * The raw List parameter carries no element type, so contentAs directs Jackson to build each
     * element as a RequestItem rather than a generic map.
     */
    @JsonDeserialize(contentAs = RequestItem.class)
    public void setItems(List items) {
        this.items = items;
    }

}
