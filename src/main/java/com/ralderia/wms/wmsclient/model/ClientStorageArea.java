/*
 * Client-side storage area with display helpers: the affiliate name, empty when the warehouse or
 * affiliate is absent, and a toString of code and name, so code A1 with name Dry gives "A1 Dry"
 * and a null code gives " Dry".
 */
package com.ralderia.wms.wmsclient.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralderia.wms.common.model.StorageArea;

public class ClientStorageArea extends StorageArea {

    public ClientStorageArea() {
    }

    public ClientStorageArea(StorageArea src) {
        super(src);
    }

    @Override
    @JsonIgnore
    public String getAffiliateName() {
        return (getWh() != null && getWh().getAffiliate() != null) ? getWh().getAffiliate().getName() : "";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (getCode() != null) {
            sb.append(getCode());
        }
        if (getName() != null) {
            sb.append(" ").append(getName());
        }
        return sb.toString();
    }

}
