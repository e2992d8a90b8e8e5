/*
 * Client-side storage place that holds its area as a client storage area, converting it in both
 * constructors when it is non-null. Its JSON-ignored getters follow the area to the warehouse and
 * affiliate to give display names.
 */
package com.ralderia.wms.wmsclient.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ralderia.wms.common.model.StoragePlace;

public class ClientStoragePlace extends StoragePlace{

    private ClientStorageArea area;
    public ClientStoragePlace() {
    }

    public ClientStoragePlace(ClientStoragePlace src) {
        super(src);
        if (src.area != null) {
            area = new ClientStorageArea(src.area);
        }
    }

    public ClientStoragePlace(StoragePlace src) {
        super(src);
        if (src.getArea() != null) {
            area = new ClientStorageArea(src.getArea());
        }
    }

    @Override
    public ClientStorageArea getArea() {
        return area;
    }

    public void setArea(ClientStorageArea area) {
        this.area = area;
    }

    @JsonIgnore
    public String getAffiliateName() {
        return (area != null && area.getWh() != null && area.getWh().getAffiliate() != null)
                ? area.getWh().getAffiliate().getName() : "";
    }

    @JsonIgnore
    public String getWarehouseName() {
        return (area != null && area.getWh() != null) ? area.getWh().getName() : "";
    }
}
