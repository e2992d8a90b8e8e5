/*
 * Holds one route record for JSON exchange, together with its list of route items and a list of
 * nested child routes, and compares two routes by value. The copy constructor deep-copies items
 * and child routes, recursing through the Route tree, while the warehouse, zone, vehicle, people
 * and carrier objects are shared with the source. Derived getters marked @JsonIgnore read through
 * those references and stay out of serialized output. Equality ignores list order and treats null
 * and empty strings and lists alike. The selection flag required by Selectable lives only in
 * memory.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class Route implements Selectable  {

    public static final String METADATA_NAME = "route";
    public static final String SET_METADATA_NAME = "set_route";
    public static final String SELECT_METADATA_NAME = "select_route";
    /**
     * Length limit for a route code; the setter does not enforce it, so any validation has to read
     * this constant.
     */
    public static final int CODE_MAX_LENGTH = 40;

    @JsonProperty("id")
    private UUID id;
    @JsonProperty("code")
    private String code;
    /**
     * Route date goes through the custom LocalDateTime serializer and deserializer pair, as does
     * change time below.
     */
    @JsonProperty("route_date")
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    private LocalDateTime routeDate;
    @JsonProperty("warehouse")
    private Warehouse warehouse;
    @JsonProperty("delivery_zone")
    private DeliveryZone deliveryZone;
    @JsonProperty("vehicle")
    private Vehicle vehicle;
    @JsonProperty("driver")
    private Person driver;
    @JsonProperty("logistician")
    private Person logistician;
    @JsonProperty("forwarder")
    private Person forwarder;
    @JsonProperty("carrier")
    private Counterparty carrier;
    @JsonProperty("comment")
    private String comment;
    @JsonProperty("operation")
    private RouteOperation operation;
    @JsonProperty("status")
    private RouteStatus status;
    @JsonProperty("entity_weight")
    private Double entityWeight;
    @JsonProperty("tare_weight")
    private Double tareWeight;
    /**
     * Starts false, so a JSON payload without an imported key leaves the route marked as not
     * imported.
     */
    @JsonProperty("imported")
    private boolean imported = false;
    @JsonProperty("items")
    private List<RouteItem> items;
    /**
     * Child routes are Route objects themselves, so Jackson nests each child's own routes list
     * further down in the JSON.
     */
    @JsonProperty("routes")
    private List<Route> routes;
    @JsonProperty("change_time")
    @JsonDeserialize(using = LocalDateTimeDeserializer.class)
    @JsonSerialize(using = LocalDateTimeSerializer.class)
    private LocalDateTime changeTime;
    /**
     * Kept out of JSON, so a deserialized route starts with deleted false until setDeleted or the
     * copy constructor sets it.
     */
    @JsonIgnore
    private boolean deleted;
    @JsonProperty("safe_to_edit")
    private boolean safeToEdit;
    @JsonProperty("safe_to_delete")
    private boolean safeToDelete;
    /**
     * Selection state for Selectable: excluded from JSON, from equals and hashCode, and not
     * carried over by the copy constructor.
     */
    @JsonIgnore
    private boolean selected;

    /**
     * Starts with empty item and child-route lists so callers can add to them without a null
     * check.
     */
    public Route() {
        this.items = new ArrayList<>();
        this.routes = new ArrayList<>();
    }

    public Route(Route src) {
        // A null source leaves every field at its default; unlike the no-argument constructor,
        // items and routes then stay null rather than empty.
        if (src == null) {
            return;
        }

        this.id = src.id;
        this.code = src.code;
        this.routeDate = src.routeDate;
        this.warehouse = src.warehouse;
        this.deliveryZone = src.deliveryZone;
        this.vehicle = src.vehicle;
        this.driver = src.driver;
        this.logistician = src.logistician;
        this.forwarder = src.forwarder;
        this.carrier = src.carrier;
        this.comment = src.comment;
        this.operation = src.operation;
        this.status = src.status;
        this.entityWeight = src.entityWeight;
        this.tareWeight = src.tareWeight;
        this.imported = src.imported;
        this.deleted = src.deleted;
        this.changeTime = src.changeTime;
        this.safeToEdit = src.safeToEdit;
        this.safeToDelete = src.safeToDelete;

        // Each item is copied through RouteItem's copy constructor, so editing a copied item
        // leaves the source untouched; each copy still points at the source's route object, not at
        // this one.
        if (src.items != null) {
            this.items = new ArrayList<>();
            for (int i = 0; i < src.items.size(); i++) {
                RouteItem item = new RouteItem(src.items.get(i));
                this.items.add(item);
            }
        }

        // Child routes are copied recursively with this same constructor, so the whole tree below
        // is duplicated; a null source list stays null here.
        if (src.routes != null) {
            this.routes = new ArrayList<>();
            for (int i = 0; i < src.routes.size(); i++) {
                Route route = new Route(src.routes.get(i));
                this.routes.add(route);
            }
        }
    }

    public UUID getId() {
        return id;
    }

    /**
     * Returns the held list itself, so items the caller adds or removes change this route
     * directly.
     */
    public List<RouteItem> getItems() {
        return items;
    }

    public void setItems(List<RouteItem> items) {
        this.items = items;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public LocalDateTime getRouteDate() {
        return routeDate;
    }

    public void setRouteDate(LocalDateTime routeDate) {
        this.routeDate = routeDate;
    }

    public Warehouse getWarehouse() {
        return this.warehouse;
    }

    public void setWarehouse(Warehouse warehouse) {
        this.warehouse = warehouse;
    }

    public DeliveryZone getDeliveryZone() {
        return deliveryZone;
    }

    public void setDeliveryZone(DeliveryZone deliveryZone) {
        this.deliveryZone = deliveryZone;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public void setRoutes(List<Route> routes) {
        this.routes = routes;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public Person getDriver() {
        return driver;
    }

    public void setDriver(Person driver) {
        this.driver = driver;
    }

    public Person getLogistician() {
        return logistician;
    }

    public void setLogistician(Person logistician) {
        this.logistician = logistician;
    }

    public Person getForwarder() {
        return forwarder;
    }

    public void setForwarder(Person forwarder) {
        this.forwarder = forwarder;
    }

    public Counterparty getCarrier() {
        return carrier;
    }

    public void setCarrier(Counterparty carrier) {
        this.carrier = carrier;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }


    public RouteOperation getOperation() {
        return operation;
    }

    public void setOperation(RouteOperation operation) {
        this.operation = operation;
    }

    public RouteStatus getStatus() {
        return status;
    }

    public void setStatus(RouteStatus status) {
        this.status = status;
    }

    public Double getEntityWeight() {
        return entityWeight;
    }

    public void setEntityWeight(Double entityWeight) {
        this.entityWeight = entityWeight;
    }

    public Double getTareWeight() {
        return tareWeight;
    }

    public void setTareWeight(Double tareWeight) {
        this.tareWeight = tareWeight;
    }

    public boolean isImported() {
        return imported;
    }

    public void setImported(boolean imported) {
        this.imported = imported;
    }

    public LocalDateTime getChangeTime() {
        return changeTime;
    }

    public void setChangeTime(LocalDateTime changeTime) {
        this.changeTime = changeTime;
    }

    public boolean isSafeToEdit() {
        return safeToEdit;
    }

    public void setSafeToEdit(boolean safeToEdit) {
        this.safeToEdit = safeToEdit;
    }

    public boolean isSafeToDelete() {
        return safeToDelete;
    }

    public void setSafeToDelete(boolean safeToDelete) {
        this.safeToDelete = safeToDelete;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public String toString() {
        // Yields an empty string rather than the text "null" when code is unset.
        final StringBuilder sb = new StringBuilder();
        if (this.code != null) {
            sb.append(this.code);
        }
        return sb.toString();
    }

    @JsonIgnore
    public Affiliate getAffiliate() {
        // Null when no warehouse is set; otherwise whatever the warehouse reports, which may
        // itself be null.
        if (warehouse != null) {
          return warehouse.getAffiliate();
        }
        return null;
    }

    @JsonIgnore
    public String getCarrierCode() {
        // The carrier code and short name getters both return null when no carrier is set and
        // otherwise pass through the carrier's value.
        if (carrier != null) {
          return carrier.getCode();
        }
        return null;
    }

    @JsonIgnore
    public String getCarrierShortName() {
        if (carrier != null) {
          return carrier.getShortName();
        }
        return null;
    }

    @JsonIgnore
    public Double getProductWeight() {
      // Missing weights count as zero: entity 120.5 with tare unset gives 120.5, and entity 100
      // with tare 15 gives 85.0. The result is negative when the tare exceeds the entity weight.
      Double value1 = this.entityWeight;
      Double value2 = this.tareWeight;
      if (value1 == null) {
        value1 = 0.0;
      }
      if (value2 == null) {
        value2 = 0.0;
      }
      return value1 - value2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o){
            return true;
        }
        if(o == null || getClass() != o.getClass()){
            return false;
        }
        // Code and comment treat null and the empty string as the same. Zone, vehicle, people and
        // carrier match by id only, while warehouse, status and operation use their own equals.
        // Entity weight, tare weight, the safe-to flags and selection are not compared.
        Route route = (Route) o;
        boolean res =  Objects.equals(this.id, route.id)
                && (((this.code == null || this.code.equals("")) && (route.code == null || route.code.equals(""))) || (this.code != null && this.code.equals(route.code)))
                && Objects.equals(this.routeDate, route.routeDate)
                && ((this.deliveryZone == null && route.deliveryZone == null) || (this.deliveryZone != null && route.deliveryZone != null && Objects.equals(this.deliveryZone.getId(), route.deliveryZone.getId())))
                && ((this.vehicle == null && route.vehicle == null) || (this.vehicle != null && route.vehicle != null &&
                Objects.equals(this.vehicle.getId(), route.vehicle.getId())))
                && ((this.driver == null && route.driver == null) || (this.driver != null && route.driver != null && Objects.equals(this.driver.getId(), route.driver.getId())))
                && ((this.logistician == null && route.logistician == null) || (this.logistician != null && route.logistician != null &&
                Objects.equals(this.logistician.getId(), route.logistician.getId())))
                && ((this.forwarder == null && route.forwarder == null) || (this.forwarder != null && route.forwarder != null &&
                Objects.equals(this.forwarder.getId(), route.forwarder.getId())))
                && (
                        (this.carrier == null && route.carrier == null)
                                ||
                                (this.carrier != null &&
                                        route.carrier != null &&
                                        Objects.equals(this.carrier.getId(), route.carrier.getId()))
                )
                && (((this.comment == null || this.comment.equals("")) && (route.comment == null || route.comment.equals(""))) || (this.comment != null && this.comment.equals(route.comment)))
                && this.imported == route.imported
                && Objects.equals(this.warehouse, route.warehouse)
                && Objects.equals(this.status, route.status)
                && Objects.equals(this.operation, route.operation)
                && this.deleted == route.deleted
                && Objects.equals(this.changeTime, route.changeTime);
        // Scalar fields already differ, so the costlier list comparison below is skipped.
        if (!res) {
            return res;
        }
        // Items compare as an unordered multiset. A null list counts as empty, the sizes must
        // agree, and then each item of this route claims the first still-unmatched equal item of
        // the other route.
        if (this.items != null) {
            if (route.items != null) {
                if (this.items.size() != route.items.size()) {
                    return false;
                }
            } else {
                if (this.items.size() > 0){
                    return false;
                }
            }
            // The matched flags stop one item of the other route from pairing twice. For example,
            // [A, A] against [A, B] pairs only once, so the count of 1 falls short of the size of
            // 2 and the routes differ, while [A, B] against [B, A] pairs both.
            int matchesCount = 0;
            // The array has size zero when the other list is null, which can only be reached when
            // this list is empty, so the loop does nothing and the count check passes.
            boolean[] matched = new boolean[route.items == null ? 0 : route.items.size()];
            for (int i = 0; i < this.items.size(); i++) {
                for (int j = 0; j < matched.length; j++) {
                    if (!matched[j] && this.items.get(i).equals(route.items.get(j))) {
                        matched[j] = true;
                        matchesCount++;
                        break;
                    }
                }
            }
            if (matchesCount != this.items.size()) {
                return false;
            }
        } else {
            if (route.items != null && route.items.size() > 0){
                return false;
            }
        }
        // Child routes use the same unordered matching and recurse into Route.equals for each
        // pair, so the work grows with the tree depth as well as with the square of the list
        // sizes.
        if (this.routes != null) {
            if (route.routes != null) {
                if (this.routes.size() != route.routes.size()) {
                    return false;
                }
            } else {
                if (this.routes.size() > 0) {
                    return false;
                }
            }
            int matchesCount = 0;
            boolean[] matched = new boolean[this.routes.size()];
            for (int i = 0; i < this.routes.size(); i++) {
                for (int j = 0; j < matched.length; j++) {
                    if (!matched[j] && this.routes.get(i).equals(route.routes.get(j))) {
                        matched[j] = true;
                        matchesCount++;
                        break;
                    }
                }
            }
            if (matchesCount != this.routes.size()) {
                return false;
            }
        } else {
            if (route.routes != null && route.routes.size() > 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields that equals compares, so routes that differ only in lists
        // or in referenced ids may share a hash. A null code is hashed as the empty string, in
        // line with equals treating the two as one.
        return Objects.hash(this.id, this.code == null ? "" : this.code, this.imported, this.warehouse, this.routeDate,
                this.operation, this.status, this.changeTime, this.deleted);
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
