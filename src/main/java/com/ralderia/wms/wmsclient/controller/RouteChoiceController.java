/*
 * JavaFX controller for a dialog in which the user picks one route from a paged, server-filtered
 * route list. The filters are status, operation, checked affiliates and warehouses, codes, date
 * ranges, and a carrier, delivery zone, vehicle and driver chosen through sub-dialogs. getList
 * packs the filters into a FilteredTableRequest, and responseDone and responseError dispatch each
 * answer by its request key, updating controls on the FX thread. refreshContent reloads the
 * affiliate list and re-fetches the chosen entities, counting the outstanding answers in a
 * CountDownLatch so the route list is reloaded once after they settle. init must run first, since
 * it sets the stage, the tables and the employee that refreshContent reads.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.DeliveryZone;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.Person;
import com.ralderia.wms.common.model.Route;
import com.ralderia.wms.common.model.RouteItem;
import com.ralderia.wms.common.model.RouteOperation;
import com.ralderia.wms.common.model.RouteStatus;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Vehicle;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetCounterpartyRequest;
import com.ralderia.wms.wmsclient.net.request.GetDeliveryZoneRequest;
import com.ralderia.wms.wmsclient.net.request.GetPersonRequest;
import com.ralderia.wms.wmsclient.net.request.GetVehicleRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostRoutesFilteredListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.DeliveryZoneChoiceDialog;
import com.ralderia.wms.wmsclient.stage.PersonChoiceDialog;
import com.ralderia.wms.wmsclient.stage.VehicleChoiceDialog;

import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouteChoiceController extends DataScrollableController<Route> implements EditController, NetworkCallback, TableSortListener, ModelTableController<Route> {

    /**
     * Request keys passed with every request and handed back to responseDone or responseError,
     * which branch on them to decide how to use the result.
     */
    private static final String REQ_ROUTE_LIST = "route_list";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_CARRIER_CHECK = "carrier_check";
    private static final String REQ_DELIVERYZONE_CHECK = "deliveryzone_check";
    private static final String REQ_VEHICLE_CHECK = "vehicle_check";
    private static final String REQ_DRIVER_CHECK = "driver_check";

    private final Logger logger = LoggerFactory.getLogger(RouteChoiceController.class);

    /**
     * init loads the route item metadata into this field first and then overwrites it with the
     * route metadata, which is the value routeListTable is initialised with.
     */
    private ModelMetaData modelMetaData;

    @FXML
    private BorderPane tablePane;
    @FXML
    private ModelTable<Route> routeListTable;
    @FXML
    private ModelTable<RouteItem> routeItemListTable;
    @FXML
    private ComboBox<RouteStatus> cbStatus;
    @FXML
    private ComboBox<RouteOperation> cbOperation;
    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;
    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;
    @FXML
    private TextField tfCode;
    @FXML
    private TextField tfOrderCode;
    @FXML
    private TextField tfCarrier;
    @FXML
    private TextField tfDeliveryZone;
    @FXML
    private TextField tfVehicle;
    @FXML
    private TextField tfDriver;
    @FXML
    private DatePicker dpdateFrom;
    @FXML
    private DatePicker dpdateTo;
    @FXML
    private DatePicker dpOrderDateCreateFrom;
    @FXML
    private DatePicker dpOrderDateCreateTo;

    /**
     * Filter entities picked in the choice dialogs; getList sends only their ids, and
     * refreshContent replaces them with fresh copies from the server, which may be null.
     */
    private Counterparty carrier;
    private DeliveryZone deliveryZone;
    private Vehicle vehicle;
    private Person driver;

    /**
     * Set in init from the session; its admin flag decides which affiliate list refreshContent
     * requests.
     */
    private Employee currEmployee;
    private AbstractEditDialog stage;
    /**
     * Counts the answers still owed to refreshContent; it is created there before any request is
     * sent, and the answer that brings it to zero triggers the deferred list reload.
     */
    private CountDownLatch requestsToSent;
    /**
     * True while a route list load is still owed after a refresh; set false as soon as one is
     * started or arrives, so the several answers of one refresh trigger at most one getList.
     */
    private boolean listRequest = true;
    /**
     * Comma-joined ids of the affiliates and warehouses checked before their lists were reloaded;
     * the list handlers in responseDone re-check the rows whose id occurs in these strings.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;

    /**
     * Joins the ids of the checked affiliates with commas, a comma going before every id except
     * the first, so checked ids a and b give "a,b"; returns null when nothing is checked, which
     * callers read as no affiliate filter.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate a: affiliates) {
            if (!sb.toString().equals("")) {
                sb.append(",");
            }
            sb.append(a.getId().toString());
        }
        if (!sb.toString().equals("")) {
            return sb.toString();
        }
        return null;
    }

    /**
     * Same joining as getAffiliateIds for the checked warehouses, with null meaning no warehouse
     * is checked.
     */
    private String getWarehouseIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Warehouse> warehouses = cbWarehouse.getCheckModel().getCheckedItems();
        for (Warehouse wh: warehouses) {
            if (!sb.toString().equals("")) {
                sb.append(",");
            }
            sb.append(wh.getId().toString());
        }
        if (!sb.toString().equals("")) {
            return sb.toString();
        }
        return null;
    }

    /**
     * Read by the caller after the dialog ends with OK; null when no row is selected.
     */
    public Route getRoute() {
        return routeListTable.getSelectionModel().getSelectedItem();
    }

    /**
     * Returns the dialog stage.
     *
     * @return Stage
     */
    @Override
    public AbstractEditDialog getStage() {
        return stage;
    }

    /**
     * Required by EditController; the body is empty, as are those of handleSave, editObject and
     * removeObject.
     */
    @Override
    public void setAllowEdition(boolean allow) {
    }

    @Override
    public void handleSave() throws JsonProcessingException {
    }

    @Override
    public void handleClose() {
        // The CANCEL result tells the caller that no route was chosen.
        stage.setResult(ButtonType.CANCEL);
        stage.close();
    }

    /**
     * Reloads the affiliate list and re-fetches the chosen carrier, delivery zone, vehicle and driver. The
     * current affiliate and warehouse checks are saved first so they can be re-checked once the
     * lists come back.
     */
    public void refreshContent() {
        // The checks must be saved before the clears below, because the affiliate and warehouse
        // handlers restore them from these strings.
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        // One for the affiliate list, as exactly one of the two affiliate requests below is built.
        int requestCount = 1;
        cbAffiliate.getCheckModel().clearChecks();
        cbAffiliate.getItems().clear();

        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetCounterpartyRequest counterpartyRequest = null;
        GetDeliveryZoneRequest deliveryZoneRequest = null;
        GetVehicleRequest vehicleRequest = null;
        GetPersonRequest driverRequest = null;

        // Admins get every affiliate; other users only those linked to their employee id.
        if (currEmployee.getUser().isAdmin()) {
            affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
        } else {
            affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        }
        // Saved affiliate checks mean the affiliate answer will request warehouses, so one more
        // answer is counted; for example, an admin with two affiliates checked and a carrier
        // chosen gives 1 + 1 + 1 = 3.
        if (affiliateSearchIds != null) {requestCount++;}
        if (carrier != null) {
            counterpartyRequest = new GetCounterpartyRequest(carrier.getId(), this, REQ_CARRIER_CHECK);
            requestCount++;
        }
        if (deliveryZone != null) {
            deliveryZoneRequest = new GetDeliveryZoneRequest(deliveryZone.getId(), this, REQ_DELIVERYZONE_CHECK);
            requestCount++;
        }
        if (vehicle != null) {
            vehicleRequest = new GetVehicleRequest(vehicle.getId(), this, REQ_VEHICLE_CHECK);
            requestCount++;
        }
        if (driver != null) {
            driverRequest = new GetPersonRequest(driver.getId(), this, REQ_DRIVER_CHECK);
            requestCount++;
        }
        // The latch is built after all counting and before the first request goes out, so every
        // answer counts down this latch.
        requestsToSent = new CountDownLatch(requestCount);

        if (affiliateListRequest != null) {affiliateListRequest.makeRequest();}
        if (affiliateListForEmployeeRequest != null) {affiliateListForEmployeeRequest.makeRequest();}
        if (carrier != null) {counterpartyRequest.makeRequest();}
        if (deliveryZone != null) {deliveryZoneRequest.makeRequest();}
        if (vehicle != null) {vehicleRequest.makeRequest();}
        if (driver != null) {driverRequest.makeRequest();}
        // The owed list load is taken up by whichever handler sees the latch reach zero or the
        // restored checks come back empty.
        listRequest = true;
    }

    /**
     * The old warehouses and checks are removed before the request, so warehouses of affiliates no
     * longer checked cannot stay listed; the REQ_WAREHOUSE_LIST branch of responseDone refills the
     * combo.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        setTable(routeListTable);
        // Route item metadata is used here for the lower table before the field is switched to
        // route metadata below.
        modelMetaData = ModelMetaDataCache.getInstance().get("routeitem");
        routeItemListTable.init(modelMetaData, this, true);
        routeItemListTable.updateWidth(routeItemListTable.getWidth());
        routeItemListTable.setCursor(Cursor.DEFAULT);
        modelMetaData = ModelMetaDataCache.getInstance().get("route");
        cbStatus.getItems().addAll(RouteStatus.values());
        // The cell factory draws the drop-down rows and the button cell draws the selected value;
        // both are needed so the translated display text shows in both places, with empty cells
        // left blank.
        cbStatus.setCellFactory(( param ) -> new ListCell<RouteStatus>() {
            @Override
            protected void updateItem(RouteStatus item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText( null );
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });
        cbStatus.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(RouteStatus item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText( null );
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });
        cbOperation.getItems().addAll(RouteOperation.values());
        // Same pair of translated cells as for the status combo, for the operation values.
        cbOperation.setCellFactory(( param ) -> new ListCell<RouteOperation>() {
            @Override
            protected void updateItem(RouteOperation item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText( null );
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });
        cbOperation.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(RouteOperation item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText( null );
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });
        // When the affiliate popup closes, the current warehouse checks are saved and warehouses
        // are reloaded for the newly checked affiliates, so still-listed warehouses get
        // re-checked; with no affiliate checked, the warehouse combo is emptied.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, (event) -> {
            String afiliateIds = getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            if (afiliateIds != null) {
                loadWarehouses(afiliateIds);
            } else {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
            }
        });

        currEmployee = Session.getInstance().getEmployee();
        // Sort changes on the route table come back through handleSortChanged, which restarts
        // paging.
        routeListTable.setSortListener(this);
        routeListTable.init(modelMetaData, this, true);
        routeListTable.updateWidth(routeListTable.getWidth());

        // The lower table shows the items of the selected route and is cleared when the selection
        // becomes null.
        routeListTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                routeItemListTable.getItems().clear();
                return;
            }
            // The items are copied into a new observable list before the deferred update, so the
            // lower table gets its own list.
            ObservableList<RouteItem> rows = FXCollections.observableArrayList(newValue.getItems());
            javafx.application.Platform.runLater(() -> {
                routeItemListTable.getItems().clear();
                routeItemListTable.setItems(rows);
                routeItemListTable.refresh();
            });
        });
    }

    @Override
    public void getList(List<String> order, int start, int count) {
        // An empty or null order falls back to the table's current sort.
        if (order == null || order.size() == 0) {
            order = routeListTable.getSort();
        }

        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();

        // Each filter is put only when set, so an unset control adds no key; status and operation
        // are sent as their int values, affiliates and warehouses as the comma-joined id strings.
        if (cbStatus.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("statusId", cbStatus.getSelectionModel().getSelectedItem().asInt());
        }
        if (cbOperation.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("operationId", cbOperation.getSelectionModel().getSelectedItem().asInt());
        }
        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        // Null or empty text means no code filter.
        if (tfCode.getText() != null && !tfCode.getText().equals("")) {
            filterMap.put("code", tfCode.getText());
        }
        if (tfOrderCode.getText() != null && !tfOrderCode.getText().equals("")) {
            filterMap.put("orderCode", tfOrderCode.getText());
        }
        if (carrier != null) {
            filterMap.put("carrierId", carrier.getId());
        }
        if (deliveryZone != null) {
            filterMap.put("deliveryZoneId", deliveryZone.getId());
        }
        if (vehicle != null) {
            filterMap.put("vehicleId", vehicle.getId());
        }
        if (driver != null) {
            filterMap.put("driverId", driver.getId());
        }
        // Dates are sent as a four-digit year, two-digit month and two-digit day joined by dashes.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        if (dpdateFrom.getValue() != null) {
            filterMap.put("fromDate", dpdateFrom.getValue().format(df));
        }
        if (dpdateTo.getValue() != null) {
            filterMap.put("toDate", dpdateTo.getValue().format(df));
        }
        if (dpOrderDateCreateFrom.getValue() != null) {
            filterMap.put("orderFromDate", dpOrderDateCreateFrom.getValue().format(df));
        }
        if (dpOrderDateCreateTo.getValue() != null) {
            filterMap.put("orderToDate", dpOrderDateCreateTo.getValue().format(df));
        }

        // Order, start row and row count define the requested page; the answer comes back under
        // REQ_ROUTE_LIST.
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);

        PostRoutesFilteredListRequest req = new PostRoutesFilteredListRequest(params, this, REQ_ROUTE_LIST);
        req.makeRequest();
    }

    @FXML
    private void handleTableClick(MouseEvent ev) {
        // A single click only selects; a double click on a row, not on the header, counts as a
        // choice.
        if (ev.getClickCount() == 1) {
            return;
        }
        if (routeListTable.checkMouseEventOnHeader(ev)) {
            return;
        }
        handleChoice(null);
    }

    @FXML
    private void handleTableKeyPress(KeyEvent ev) {
        // Enter chooses the selected route; up, down and page keys, on the main keys and the
        // keypad, are passed to handleScroll.
        if (ev.getCode().equals(KeyCode.ENTER)) {
            handleChoice(null);
            return;
        }
        if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP ||
                ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    public void handleChoice(ActionEvent actionEvent) {
        Route route = routeListTable.getSelectionModel().getSelectedItem();
        // Without a selected route the dialog stays open.
        if (route == null) {return;}

        stage.setResult(ButtonType.OK);
        // The close is posted to a later turn of the FX thread, after the current event handler
        // has returned, and the caller then reads getRoute.
        javafx.application.Platform.runLater(() -> stage.close());
    }

    @Override
    public void editObject(Route route) {
    }

    @Override
    public void removeObject(Route route) {
    }

    /**
     * Rows are matched by id because a reload puts new Route objects in the table; the first match
     * is selected, and without a match the selection is left alone.
     */
    private void selectObjectById(UUID id) {
        ObservableList<Route> rows = routeListTable.getItems();
        for (var route: rows) {
            if (route.getId().equals(id)) {
                routeListTable.getSelectionModel().select(route);
                return;
            }
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // Affiliate list answer: counts down the latch, then on the FX thread refills the combo; a
        // single affiliate is checked at once, otherwise rows are re-checked when their id occurs
        // in the saved string, and any resulting checks start a warehouse reload.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            requestsToSent.countDown();
            javafx.application.Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else if (affiliateSearchIds != null) {
                    for (int i = 0; i < affiliateList.size(); i++) {
                        if (affiliateSearchIds != null && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                            cbAffiliate.getCheckModel().check(i);
                        }
                    }
                }
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }
                // The list is reloaded here only when no affiliate stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && affiliateIds == null && affiliateSearchIds != null) {
                    listRequest = false;
                    getList(routeListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Affiliates loaded...RouteListController");
        }
        // Warehouse list answer: counts down, refills the combo, checks a lone warehouse or
        // re-checks rows whose id occurs in warehouseSearchIds.
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            requestsToSent.countDown();
            javafx.application.Platform.runLater(() -> {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbWarehouse.getItems().addAll(rows);
                if (warehouseList.size() == 1) {
                    cbWarehouse.getCheckModel().check(0);
                } else if (warehouseSearchIds != null) {
                    for (int i = 0; i < warehouseList.size(); i++) {
                        if (warehouseSearchIds != null && warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0) {
                            cbWarehouse.getCheckModel().check(i);
                        }
                    }
                }
                String warehouseIds = getWarehouseIds();
                // The list is reloaded here only when no warehouse stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList(routeListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Warehouses loaded...RouteListController");
        }
        // The carrier is replaced by the server copy; a null result empties the text field and, as
        // carrier is then null, drops the carrier filter from the next getList.
        if (reqKey.equals(REQ_CARRIER_CHECK)) {
            carrier = (Counterparty)resultInstance;
            requestsToSent.countDown();
            String carrierName = carrier == null ? "" : carrier.getName();
            javafx.application.Platform.runLater(() -> tfCarrier.setText(carrierName));
        }
        // Same re-fetch handling for the delivery zone.
        if (reqKey.equals(REQ_DELIVERYZONE_CHECK)) {
            deliveryZone = (DeliveryZone)resultInstance;
            requestsToSent.countDown();
            String deliveryZoneName = deliveryZone == null ? "" : deliveryZone.getName();
            javafx.application.Platform.runLater(() -> tfDeliveryZone.setText(deliveryZoneName));
        }
        // Same re-fetch handling for the vehicle.
        if (reqKey.equals(REQ_VEHICLE_CHECK)) {
            vehicle = (Vehicle)resultInstance;
            requestsToSent.countDown();
            String vehicleName = vehicle == null ? "" : vehicle.getName();
            javafx.application.Platform.runLater(() -> tfVehicle.setText(vehicleName));
        }
        // Same re-fetch handling for the driver, whose text is its toString.
        if (reqKey.equals(REQ_DRIVER_CHECK)) {
            driver = (Person)resultInstance;
            requestsToSent.countDown();
            String driverName = driver == null ? "" : driver.toString();
            javafx.application.Platform.runLater(() -> tfDriver.setText(driverName));
        }
        // Route list answer: counts down the latch and clears listRequest so no further reload
        // follows; on the FX thread it updates the paging fields of the base class and replaces
        // the rows.
        if (REQ_ROUTE_LIST.equals(reqKey)) {
            FilteredTableResponse<Route> resp = (FilteredTableResponse<Route>)resultInstance;
            ObservableList<Route> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();
            requestsToSent.countDown();
            listRequest = false;
            javafx.application.Platform.runLater(() -> {
                totalRows = rowCount;
                startRow = resp.getStart();
                // The previous selection is read before the rows are replaced, so it can be
                // re-selected by id; without one, the first row is selected so the lower table has
                // content.
                Route route = routeListTable.getSelectionModel().getSelectedItem();

                // The first visible index is kept before the rows are swapped.
                lastScrollIndex = routeListTable.getFirstVisibleIndex();
                routeListTable.getItems().clear();
                routeListTable.setItems(rows);
                routeListTable.refresh();
                routeListTable.setCursor(Cursor.DEFAULT);
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                if (route != null) {
                    selectObjectById(route.getId());
                } else if (routeListTable.getItems().size() > 0) {
                    routeListTable.getSelectionModel().select(routeListTable.getItems().get(0));
                }
                addScrollBarListener();
            });
            logger.debug("List loaded...RouteListController");
        }
        // Only the answer that brings the latch to zero goes on; earlier answers return here.
        if (requestsToSent.getCount() > 0) {
            return;
        }
        try {
            // The count is zero at this point, so this await returns at once.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reloads the list once after a refresh when no handler has already started or received
        // it.
        javafx.application.Platform.runLater(() -> {
            if (listRequest) {
                getList(routeListTable.getSort(), startRow, rowsCount);
            }
        });
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // For the refresh requests, a failure counts down like an answer, so the latch can still
        // reach zero and the owed list reload happens; route list failures are not counted here.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_LIST.equals(reqKey)
                || REQ_CARRIER_CHECK.equals(reqKey) || REQ_DELIVERYZONE_CHECK.equals(reqKey) || REQ_VEHICLE_CHECK.equals(reqKey)
                || REQ_DRIVER_CHECK.equals(reqKey)) {
            requestsToSent.countDown();
            // A failed affiliate list never requests warehouses, so the warehouse count is released too.
            if ((REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)) && affiliateSearchIds != null) {
                requestsToSent.countDown();
            }
            if (requestsToSent.getCount() == 0) {
                javafx.application.Platform.runLater(() -> {
                    if (listRequest) {
                        getList(routeListTable.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        // Every failure, whatever its key, ends in an error alert; the exception message is first
        // parsed as a JSON server response.
        ObjectMapper om= new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            if (error.getMessage() != null) {
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            }
        } catch (JsonProcessingException e) {
            // not a server response; the exception message is shown instead
            resp = null;
        }

        String msg;
        // A server response gives a translated message key, formatted with its data when there is
        // data; if formatting throws, the plain translated key is used.
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // Without a server response the localized message is preferred, then the plain
            // message, and a generic unknown-error key when both are null.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        String finalMsg = msg;
        // The alert is built on the FX thread and is modal over this dialog.
        javafx.application.Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @Override
    public void handleSortChanged(List<String> sortFields) {
        // A new sort restarts paging at row 0 with one page of ROWS_PER_PAGE rows, syncs the old
        // start and count, and resets the loaded count before the reload.
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        this.loadedRows = 0;
        getList(sortFields, startRow, rowsCount);
    }

    public void handleSearchButton(ActionEvent actionEvent) {
        // A search is a sort change with the current sort, so it also restarts from the first
        // page.
        handleSortChanged(routeListTable.getSort());
    }

    public void handleCarrierChoice() {
        // The dialog is modal; only an OK result replaces the carrier, and the new filter applies
        // on the next search, not at once.
        CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(stage);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            carrier = dlg.getSelectedCounterparty();
            tfCarrier.setText(carrier.getName());
        }
    }

    public void handleDeliveryZoneChoice() {
        // Same choose-on-OK handling for the delivery zone.
        DeliveryZoneChoiceDialog dlg = new DeliveryZoneChoiceDialog(stage);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            deliveryZone = dlg.getSelectedDeliveryZone();
            tfDeliveryZone.setText(deliveryZone.getName());
        }
    }

    public void handleVehicleChoice() {
        // Same choose-on-OK handling for the vehicle.
        VehicleChoiceDialog dlg = new VehicleChoiceDialog(stage);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            vehicle = dlg.getSelectedVehicle();
            tfVehicle.setText(vehicle.getName());
        }
    }

    public void handleDriverChoice() {
        // Same choose-on-OK handling for the driver, shown by its toString.
        PersonChoiceDialog dlg = new PersonChoiceDialog(stage);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            driver = dlg.getPerson();
            tfDriver.setText(driver.toString());
        }
    }

    @FXML
    public void handleClearDeliveryZone(ActionEvent actionEvent) {
        // With the field null, getList sends no delivery zone filter.
        deliveryZone = null;
        tfDeliveryZone.setText("");
    }

    @FXML
    public void handleClearVehicle(ActionEvent actionEvent) {
        vehicle = null;
        tfVehicle.setText("");
    }

    @FXML
    public void handleClearCarrier(ActionEvent actionEvent) {
        carrier = null;
        tfCarrier.setText("");
    }

    @FXML
    public void handleClearDriver(ActionEvent actionEvent) {
        driver = null;
        tfDriver.setText("");
    }

    public void handleClearFilter(ActionEvent actionEvent) {
        cbStatus.getSelectionModel().select(null);
        cbOperation.getSelectionModel().select(null);
        // Checks are cleared only when there is more than one affiliate, so a lone affiliate
        // checked automatically stays checked, and its warehouse list is kept.
        if (cbAffiliate.getItems().size() > 1) { cbAffiliate.getCheckModel().clearChecks(); }
        // Warehouse checks are kept only when both combos hold at most one item each.
        if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) { cbWarehouse.getCheckModel().clearChecks(); }
        if (cbAffiliate.getItems().size() > 1) { cbWarehouse.getItems().clear(); }
        tfCode.setText("");
        tfOrderCode.setText("");
        tfCarrier.setText("");
        carrier = null;
        tfDeliveryZone.setText("");
        deliveryZone = null;
        tfVehicle.setText("");
        vehicle = null;
        tfDriver.setText("");
        driver = null;
        dpdateFrom.setValue(null);
        dpdateTo.setValue(null);
        dpOrderDateCreateFrom.setValue(null);
        dpOrderDateCreateTo.setValue(null);
        // The saved ids are dropped so a later list reload cannot restore the old checks; the list
        // is then reloaded from the first page.
        affiliateSearchIds = null;
        warehouseSearchIds = null;
        handleSortChanged(routeListTable.getSort());
    }
}
