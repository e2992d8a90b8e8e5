/*
 * Drives a tab that filters, pages, edits, cancels, deletes and exports routes, and shows the
 * items of the selected route in a second table. The filter controls feed both getList and the
 * export handler, which build the same filter map and send it to the server. Replies come back
 * through responseDone or responseError and are told apart by the request key constants.
 * refreshContent re-fetches the affiliates and each chosen carrier, delivery zone, vehicle and
 * driver, counting them on the requestsToSent latch so that the route list reloads only after the
 * last of them has answered. Refreshes and sort changes query routes only after the search button
 * has set searchDown.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.DeliveryZone;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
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
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.CancelRouteRequest;
import com.ralderia.wms.wmsclient.net.request.DeleteRouteRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetCounterpartyRequest;
import com.ralderia.wms.wmsclient.net.request.GetDeliveryZoneRequest;
import com.ralderia.wms.wmsclient.net.request.GetPersonRequest;
import com.ralderia.wms.wmsclient.net.request.GetVehicleRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostRoutesFilteredListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostRoutesFilteredListRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.DeliveryZoneChoiceDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.PersonChoiceDialog;
import com.ralderia.wms.wmsclient.stage.RouteEditDialog;
import com.ralderia.wms.wmsclient.stage.VehicleChoiceDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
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
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouteListController extends DataScrollableController<Route> implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<Route> {
    /**
     * Request keys passed with each network call and matched in responseDone and responseError to
     * tell the replies apart, so each key must differ from all the others.
     */
    private static final String REQ_ROUTE_LIST = "route_list";
    private static final String REQ_ROUTE_LIST_EXPORT = "route_list_export";
    private static final String REQ_ROUTE_DELETE = "route_delete";
    private static final String REQ_ROUTE_CANCEL = "route_cancel";
    private final Logger logger = LoggerFactory.getLogger(RouteListController.class);
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_CARRIER_CHECK = "carrier_check";
    private static final String REQ_DELIVERYZONE_CHECK = "deliveryzone_check";
    private static final String REQ_VEHICLE_CHECK = "vehicle_check";
    private static final String REQ_DRIVER_CHECK = "driver_check";
    /**
     * init first loads the route item metadata into this field for the item table and then
     * replaces it with the route metadata. From then on it describes routes and is used by the
     * export reply and getModelMetadataName.
     */
    private ModelMetaData modelMetaData;
    @FXML
    private BorderPane tablePane;
    @FXML
    private Button bnAdd;
    @FXML
    private Button bnCancel;
    @FXML
    private Button bnExport;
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
    @FXML
    private Label lCountRows;
    @FXML
    private Label lCountRowsItems;
    /**
     * Filter objects chosen in the dialogs, where null means no filter on that field.
     * refreshContent re-fetches each one that is set, and the reply replaces the stored object and
     * its shown name.
     */
    private Counterparty carrier;
    private DeliveryZone deliveryZone;
    private Vehicle vehicle;
    private Person driver;
    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee;
    /**
     * Derived in init from the employee's permissions on the route model: edit and add both follow
     * WRITE, and delete follows DELETE.
     */
    private boolean permissionToEdit;
    private boolean permissionToAdd;
    private boolean permissionToDelete;
    /**
     * Counts the replies that refreshContent is still waiting for. It is replaced at each refresh,
     * and each lookup reply or lookup failure counts it down. The deferred route reload runs when
     * it reaches zero.
     */
    private CountDownLatch requestsToSent;
    /**
     * Set when a refresh wants the route list reloaded once its lookups have finished. The route
     * list reply and the affiliate and warehouse fallbacks clear it again.
     */
    private boolean listRequest = false;
    /**
     * Becomes true the first time the search button is pressed and stays true. Before that,
     * refreshes and sort changes do not query routes.
     */
    private boolean searchDown = false;
    /**
     * Snapshots of the checked affiliate and warehouse IDs. refreshContent takes both, and
     * warehouses are also saved when the affiliate popup closes. The list replies use them to
     * restore checks after they rebuild the combo items.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;

    /**
     * Joins the IDs of the checked affiliates with commas, so two checked affiliates with IDs a
     * and b give a,b. A comma goes before every ID except the first, which is found by the builder
     * still being empty. Returns null when nothing is checked, and callers read that as no
     * affiliate filter.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate a : affiliates) {
            if (!sb.toString().equals(""))
                sb.append(",");
            sb.append(a.getId().toString());
        }

        if (!sb.toString().equals(""))
            return sb.toString();
        else
            return null;
    }

    /**
     * The same join as getAffiliateIds, over the checked warehouses, and null when no warehouse is
     * checked.
     */
    private String getWarehouseIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Warehouse> warehouses = cbWarehouse.getCheckModel().getCheckedItems();
        for (Warehouse wh : warehouses) {
            if (!sb.toString().equals(""))
                sb.append(",");
            sb.append(wh.getId().toString());
        }

        if (!sb.toString().equals(""))
            return sb.toString();
        else
            return null;
    }

    /**
     * Reloads the filter sources after server objects change, where an empty list of names means
     * everything changed. The checked IDs are saved first because the affiliate and warehouse
     * replies clear and rebuild both combos and then restore checks from these saves.
     */
    public void refreshContent(List<String> changedObjectNames) {
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        int requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetCounterpartyRequest counterpartyRequest = null;
        GetDeliveryZoneRequest deliveryZoneRequest = null;
        GetVehicleRequest vehicleRequest = null;
        GetPersonRequest driverRequest = null;
        // Affiliates are re-fetched when affiliates, warehouses or storage areas change, since the
        // warehouse combo is rebuilt from the affiliate checks.
        boolean affiliateChange = changedObjectNames.size() == 0
                || changedObjectNames.contains("affiliate")
                || changedObjectNames.contains("warehouse")
                || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;
            // Admins get every affiliate, while other employees get only those the server returns
            // for their employee ID.
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        // An extra count is reserved for the warehouse list that the affiliate reply loads once
        // the saved checks are restored, so the route reload also waits for the warehouse checks.
        // Example: a full refresh with two affiliates checked and a carrier chosen counts 3.
        if (affiliateChange && affiliateSearchIds != null)
            requestCount++;
        boolean carrierChange = changedObjectNames.size() == 0 || changedObjectNames.contains("counterparty");
        // Each chosen filter object is re-fetched by its ID, but only when it is set and its type
        // is in the change list. The reply stores the fresh object and shows its name.
        if (carrierChange && carrier != null) {
            counterpartyRequest = new GetCounterpartyRequest(carrier.getId(), this, REQ_CARRIER_CHECK);
            requestCount++;
        }
        boolean deliveryZoneChange = changedObjectNames.size() == 0 || changedObjectNames.contains("delivery_zone");
        if (deliveryZoneChange && deliveryZone != null) {
            deliveryZoneRequest = new GetDeliveryZoneRequest(deliveryZone.getId(), this, REQ_DELIVERYZONE_CHECK);
            requestCount++;
        }
        boolean vehicleChange = changedObjectNames.size() == 0 || changedObjectNames.contains("vehicle");
        if (vehicleChange && vehicle != null) {
            vehicleRequest = new GetVehicleRequest(vehicle.getId(), this, REQ_VEHICLE_CHECK);
            requestCount++;
        }
        boolean driverChange = changedObjectNames.size() == 0 || changedObjectNames.contains("person");
        if (driverChange && driver != null) {
            driverRequest = new GetPersonRequest(driver.getId(), this, REQ_DRIVER_CHECK);
            requestCount++;
        }
        // The latch must exist before any request is sent, because a fast reply counts down
        // whatever latch the field holds at that moment.
        requestsToSent = new CountDownLatch(requestCount);
        if (affiliateListRequest != null)
            affiliateListRequest.makeRequest();
        if (affiliateListForEmployeeRequest != null)
            affiliateListForEmployeeRequest.makeRequest();
        if (carrierChange && carrier != null)
            counterpartyRequest.makeRequest();
        if (deliveryZoneChange && deliveryZone != null)
            deliveryZoneRequest.makeRequest();
        if (vehicleChange && vehicle != null)
            vehicleRequest.makeRequest();
        if (driverChange && driver != null)
            driverRequest.makeRequest();

        // With lookups pending, the reload is left to whichever reply brings the count to zero.
        // With none, the current page loads at once under a one-count latch that the route list
        // reply releases.
        if (searchDown) {
            if (requestCount != 0)
                listRequest = true;
            else {
                requestsToSent = new CountDownLatch(1);
                getList(routeListTable.getSort(), startRow, rowsCount);
            }
        }
    }

    /**
     * Clears the warehouse checks and items before asking for the warehouses of the given
     * comma-joined affiliate IDs, so no old warehouse stays checked while the reply is pending.
     * The reply then repopulates the combo.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Wires both tables, the combo renderers, the affiliate popup handler, the permission flags
     * and the link between the selected route and the item table.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        setTable(routeListTable);
        // The item table is set up with the route item metadata before the field switches to the
        // route metadata, so this order decides which metadata each table receives.
        modelMetaData = ModelMetaDataCache.getInstance().get("routeitem");
        routeItemListTable.init(modelMetaData, this, true);
        routeItemListTable.setCursor(Cursor.DEFAULT);
        modelMetaData = ModelMetaDataCache.getInstance().get("route");
        cbStatus.getItems().addAll(RouteStatus.values());
        // The list cells and the button cell both show the translated display text, so the closed
        // combo matches the open list. Empty cells show no text.
        cbStatus.setCellFactory(param -> {
            return new ListCell<RouteStatus>() {
                @Override
                protected void updateItem(RouteStatus item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty && item != null)
                        setText(Translation.translate(item.getDisplay()));
                    else
                        setText(null);
                }
            };
        });
        cbStatus.setButtonCell(new ListCell<RouteStatus>() {
            @Override
            protected void updateItem(RouteStatus item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null)
                    setText(Translation.translate(item.getDisplay()));
                else
                    setText(null);
            }
        });
        // The operation combo gets the same translated rendering as the status combo.
        cbOperation.getItems().addAll(RouteOperation.values());
        cbOperation.setCellFactory(param -> {
            return new ListCell<RouteOperation>() {
                @Override
                protected void updateItem(RouteOperation item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty && item != null)
                        setText(Translation.translate(item.getDisplay()));
                    else
                        setText(null);
                }
            };
        });
        cbOperation.setButtonCell(new ListCell<RouteOperation>() {
            @Override
            protected void updateItem(RouteOperation item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null)
                    setText(Translation.translate(item.getDisplay()));
                else
                    setText(null);
            }
        });
        // When the affiliate popup closes, the warehouse checks are saved so the warehouse reply
        // can restore those that still belong to the checked affiliates. With no affiliate
        // checked, the warehouse combo is emptied without sending a request.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String afiliateIds = getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            if (afiliateIds != null)
                loadWarehouses(afiliateIds);
            else {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
            }
        });

        currEmployee = Session.getInstance().getEmployee();
        // Edit and add rest on the same WRITE check.
        permissionToEdit = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE))
            permissionToEdit = true;
        permissionToAdd = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE))
            permissionToAdd = true;
        permissionToDelete = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.DELETE))
            permissionToDelete = true;
        // Without add permission, the Add and Cancel buttons are hidden together.
        if (!permissionToAdd) {
            bnAdd.setVisible(false);
            bnCancel.setVisible(false);
        }

        routeListTable.setSortListener(this);
        routeListTable.init(modelMetaData, this);
        routeListTable.setCursor(Cursor.DEFAULT);
        // Follows the route selection and fills the item table from the selected route's items.
        // For three items the label reads browsing 1 - 3 from 3. With no selection the table is
        // cleared and every number is 0.
        routeListTable.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> {
                    if (newValue == null) {
                        routeItemListTable.getItems().clear();
                        lCountRowsItems.setText(Translation.translate("common.browsing") + " " + 0 +
                                " - " + 0 + " " + Translation.translate("common.from") + " " + 0);
                        return;
                    }
                    // The items are copied into a new observable list before the UI update is
                    // posted, so the table gets its own list rather than the route's collection.
                    ObservableList<RouteItem> rows = FXCollections.observableArrayList(newValue.getItems());
                    Platform.runLater(() -> {
                        routeItemListTable.getItems().clear();
                        routeItemListTable.setItems(rows);
                        routeItemListTable.refresh();
                        lCountRowsItems.setText(Translation.translate("common.browsing") + " " + (rows.size() > 0 ? 1 : 0) +
                                " - " + rows.size() + " " + Translation.translate("common.from") + " " + rows.size());
                    });
                }
        );
    }

    /**
     * Builds the filter from the current controls and asks the server for one page of routes, with
     * the reply arriving at responseDone under REQ_ROUTE_LIST. Only controls with a value add a
     * key to the map.
     */
    @Override
    public void getList(List<String> order, int start, int count) {
        // A missing or empty order falls back to the table's current sort.
        if (order == null || order.size() == 0)
            order = routeListTable.getSort();
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        if (cbStatus.getSelectionModel().getSelectedItem() != null)
            filterMap.put("statusId", cbStatus.getSelectionModel().getSelectedItem().asInt());
        if (cbOperation.getSelectionModel().getSelectedItem() != null)
            filterMap.put("operationId", cbOperation.getSelectionModel().getSelectedItem().asInt());
        if (afiliateIds != null)
            filterMap.put("affiliateIds", afiliateIds);
        if (warehouseIds != null)
            filterMap.put("warehouseIds", warehouseIds);
        // Blank codes are skipped, and text is sent as typed, without trimming.
        if (tfCode.getText() != null && !tfCode.getText().equals(""))
            filterMap.put("code", tfCode.getText());
        if (tfOrderCode.getText() != null && !tfOrderCode.getText().equals(""))
            filterMap.put("orderCode", tfOrderCode.getText());
        if (carrier != null)
            filterMap.put("carrierId", carrier.getId());
        if (deliveryZone != null)
            filterMap.put("deliveryZoneId", deliveryZone.getId());
        if (vehicle != null)
            filterMap.put("vehicleId", vehicle.getId());
        if (driver != null)
            filterMap.put("driverId", driver.getId());
        // Route dates and order creation dates are sent as a four-digit year, month and day joined
        // by hyphens.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateFrom.getValue() != null)
            filterMap.put("fromDate", dpdateFrom.getValue().format(df));
        if (dpdateTo.getValue() != null)
            filterMap.put("toDate", dpdateTo.getValue().format(df));
        if (dpOrderDateCreateFrom.getValue() != null)
            filterMap.put("orderFromDate", dpOrderDateCreateFrom.getValue().format(df));
        if (dpOrderDateCreateTo.getValue() != null)
            filterMap.put("orderToDate", dpOrderDateCreateTo.getValue().format(df));
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);
        PostRoutesFilteredListRequest req = new PostRoutesFilteredListRequest(params, this, REQ_ROUTE_LIST);
        req.makeRequest();
    }

    /**
     * A click count of one returns at once. A double click outside the header opens the editor for
     * the selected route.
     */
    @FXML
    private void handleTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1)
            return;
        if (routeListTable.checkMouseEventOnHeader(ev))
            return;
        editSelectedRoute();
    }

    /**
     * Sends the same filter map as getList with the table sort, but sets no start or count. Any
     * filter added to getList must also be added here for the export to match the list. The reply
     * under REQ_ROUTE_LIST_EXPORT is written to a spreadsheet.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        List<String> order = routeListTable.getSort();
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        if (cbStatus.getSelectionModel().getSelectedItem() != null)
            filterMap.put("statusId", cbStatus.getSelectionModel().getSelectedItem().asInt());
        if (cbOperation.getSelectionModel().getSelectedItem() != null)
            filterMap.put("operationId", cbOperation.getSelectionModel().getSelectedItem().asInt());
        if (afiliateIds != null)
            filterMap.put("affiliateIds", afiliateIds);
        if (warehouseIds != null)
            filterMap.put("warehouseIds", warehouseIds);
        if (tfCode.getText() != null && !tfCode.getText().equals(""))
            filterMap.put("code", tfCode.getText());
        if (tfOrderCode.getText() != null && !tfOrderCode.getText().equals(""))
            filterMap.put("orderCode", tfOrderCode.getText());
        if (carrier != null)
            filterMap.put("carrierId", carrier.getId());
        if (deliveryZone != null)
            filterMap.put("deliveryZoneId", deliveryZone.getId());
        if (vehicle != null)
            filterMap.put("vehicleId", vehicle.getId());
        if (driver != null)
            filterMap.put("driverId", driver.getId());
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateFrom.getValue() != null)
            filterMap.put("fromDate", dpdateFrom.getValue().format(df));
        if (dpdateTo.getValue() != null)
            filterMap.put("toDate", dpdateTo.getValue().format(df));
        if (dpOrderDateCreateFrom.getValue() != null)
            filterMap.put("orderFromDate", dpOrderDateCreateFrom.getValue().format(df));
        if (dpOrderDateCreateTo.getValue() != null)
            filterMap.put("orderToDate", dpOrderDateCreateTo.getValue().format(df));
        params.setOrder(order);
        PostRoutesFilteredListExportRequest req = new PostRoutesFilteredListExportRequest(params, this, REQ_ROUTE_LIST_EXPORT);
        req.makeRequest();
    }

    /**
     * Writes the item table as shown into a new temporary .xlsx file and opens it with the
     * desktop's default application. A failure to create or open the file is rethrown as an
     * unchecked exception.
     */
    public void handleExportItemsButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("RouteItemList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, routeItemListTable);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Lets the user edit the route table's column settings. The dialog sees the metadata as
     * list-view-only and not selectable, and both flags are put back in either outcome so the
     * table keeps its own modes.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = routeListTable.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            // On OK, the rows are copied, the table is emptied and re-initialized with the edited
            // metadata, and the copies are added back so they render under the new columns. Each
            // copy gets its source's change time set explicitly.
            List<Route> routes = new ArrayList<>();
            for (Route route : routeListTable.getItems()) {
                routes.add(new Route(route));
                routes.get(routes.size() - 1).setChangeTime(route.getChangeTime());
            }
            routeListTable.setItems(FXCollections.observableArrayList());
            routeListTable.init(md, this);
            routeListTable.getItems().addAll(routes);
            routeListTable.refresh();
            routeListTable.updateWidth(routeListTable.getWidth());
            routeListTable.setCursor(Cursor.DEFAULT);
            // The edited layout is saved on the server under REQ_SAVE_MODELMETADATA.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Follows the same flow as handleListSettingsButton, but for the item table, and the copies
     * get no change time set.
     */
    public void handleItemsListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = routeItemListTable.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            List<RouteItem> routeItems = new ArrayList<>();
            for (RouteItem routeItem : routeItemListTable.getItems()) {
                routeItems.add(new RouteItem(routeItem));
            }
            routeItemListTable.setItems(FXCollections.observableArrayList());
            routeItemListTable.init(md, this);
            routeItemListTable.getItems().addAll(routeItems);
            routeItemListTable.refresh();
            routeItemListTable.updateWidth(routeItemListTable.getWidth());
            routeItemListTable.setCursor(Cursor.DEFAULT);
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Enter edits the selected route, while arrow and page keys call handleScroll.
     */
    @FXML
    private void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedRoute();
            return;
        }
        if (ev.getCode() == KeyCode.UP ||
                ev.getCode() == KeyCode.KP_UP ||
                ev.getCode() == KeyCode.PAGE_UP ||
                ev.getCode() == KeyCode.DOWN ||
                ev.getCode() == KeyCode.KP_DOWN ||
                ev.getCode() == KeyCode.PAGE_DOWN
        ) {
            handleScroll();
        }
    }

    /**
     * Opens the route editor modally for the given route and ignores null. Nothing is reloaded
     * here after the dialog closes.
     */
    @Override
    public void editObject(Route route) {
        if (route == null)
            return;
        RouteEditDialog dlg = new RouteEditDialog(tabHolder.getOwnerWindow(), route);
        dlg.showAndWait();
    }

    /**
     * Asks for confirmation with the route's text inside the translated prompt, and sends the
     * delete only on Yes.
     */
    @Override
    public void removeObject(Route route) {
        if (route == null)
            return;
        AlertDialog dlg = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), route.toString()), ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();
        if (dlg.getResult().equals(ButtonType.YES)) {
            DeleteRouteRequest req = new DeleteRouteRequest(route.getId(), this, REQ_ROUTE_DELETE);
            req.makeRequest();
        }
    }

    /**
     * Opens the route editor with no route, to create a new one.
     */
    @FXML
    public void handleAddButton(ActionEvent actionEvent) {
        RouteEditDialog dlg = new RouteEditDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
    }

    /**
     * Does nothing when no route is selected or the selected route is already cancelled. Otherwise
     * it asks for confirmation and sends the cancel request with the whole route.
     */
    @FXML
    public void handleCancelButton(ActionEvent actionEvent) {
        Route route = routeListTable.getSelectionModel().getSelectedItem();
        if (route == null || route.getStatus().equals(RouteStatus.CANCEL))
            return;
        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                Translation.translate("route.cancel.confirm"), ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (!alert.getResult().equals(ButtonType.YES))
            return;
        CancelRouteRequest req = new CancelRouteRequest(route, this, REQ_ROUTE_CANCEL);
        req.makeRequest();
    }

    /**
     * Shared by the double click and Enter paths; does nothing without a selection.
     */
    private void editSelectedRoute() {
        Route route = routeListTable.getSelectionModel().getSelectedItem();
        if (route != null)
            editObject(route);
    }

    /**
     * Re-selects the row whose ID matches, since a reload replaces the row objects. Nothing is
     * selected when the ID is no longer on the page.
     */
    private void selectObjectById(UUID id) {
        ObservableList<Route> rows = routeListTable.getItems();
        for (Route route : rows) {
            if (route.getId().equals(id)) {
                routeListTable.getSelectionModel().select(route);
                return;
            }
        }
    }
    
    /**
     * Dispatches each reply by its key. The latch is counted down as soon as a reply arrives,
     * while control updates are posted to the FX thread. The final block starts a deferred route
     * reload once no lookup is outstanding.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            // The count drops before the UI work runs, so the latch tracks arrived replies rather
            // than finished updates.
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                // A single affiliate is checked automatically. Otherwise an affiliate is
                // re-checked when its ID occurs anywhere in the saved comma-joined string.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else if (affiliateSearchIds != null) {
                    for (int i = 0; i < affiliateList.size(); i++) {
                        if ((affiliateSearchIds != null) && (affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0))
                            cbAffiliate.getCheckModel().check(i);
                    }
                }
                // The checks are read back after restoring to decide whether warehouses are
                // loaded. That warehouse reply then releases the count reserved in refreshContent.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null)
                    loadWarehouses(affiliateIds);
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
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbWarehouse.getItems().addAll(rows);
                // A single warehouse is checked automatically. Otherwise saved warehouses found in
                // the new list are re-checked.
                if (warehouseList.size() == 1) {
                    cbWarehouse.getCheckModel().check(0);
                } else if (warehouseSearchIds != null) {
                    for (int i = 0; i < warehouseList.size(); i++) {
                        if ((warehouseSearchIds != null) && (warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0))
                            cbWarehouse.getCheckModel().check(i);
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
        if (reqKey.equals(REQ_CARRIER_CHECK)) {
            // The fresh carrier replaces the stored one. A null reply clears the filter and shows
            // an empty name.
            carrier = (Counterparty) resultInstance;
            requestsToSent.countDown();
            String carrierName = carrier == null ? "" : carrier.getName();
            Platform.runLater(() -> tfCarrier.setText(carrierName));
        }
        // The delivery zone, vehicle and driver replies are handled the same way as the carrier,
        // except that the driver is shown through its toString.
        if (reqKey.equals(REQ_DELIVERYZONE_CHECK)) {
            deliveryZone = (DeliveryZone) resultInstance;
            requestsToSent.countDown();
            String deliveryZoneName = deliveryZone == null ? "" : deliveryZone.getName();
            Platform.runLater(() -> tfDeliveryZone.setText(deliveryZoneName));
        }
        if (reqKey.equals(REQ_VEHICLE_CHECK)) {
            vehicle = (Vehicle) resultInstance;
            requestsToSent.countDown();
            String vehicleName = vehicle == null ? "" : vehicle.getName();
            Platform.runLater(() -> tfVehicle.setText(vehicleName));
        }
        if (reqKey.equals(REQ_DRIVER_CHECK)) {
            driver = (Person) resultInstance;
            requestsToSent.countDown();
            String driverName = driver == null ? "" : driver.toString();
            Platform.runLater(() -> tfDriver.setText(driverName));
        }
        // Clears the pending reload flag, then swaps in the page on the FX thread, keeping the
        // previous selection by ID or else selecting the first row. Example: start 50, 25 rows and
        // 120 total read browsing 51 - 75 from 120. An empty first page reads 0 - 0 from 0.
        if (REQ_ROUTE_LIST.equals(reqKey)) {
            FilteredTableResponse<Route> resp = (FilteredTableResponse<Route>) resultInstance;
            ObservableList<Route> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();
            requestsToSent.countDown();
            listRequest = false;
            Platform.runLater(() -> {
                totalRows = rowCount;
                startRow = resp.getStart();
                Route route = routeListTable.getSelectionModel().getSelectedItem();
                // The first visible index is saved before the rows change, for the inherited
                // scrolling code.
                lastScrollIndex = routeListTable.getFirstVisibleIndex();
                routeListTable.getItems().clear();
                routeListTable.setItems(rows);
                routeListTable.refresh();
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                lCountRows.setText(Translation.translate("common.browsing") + " " + (totalRows > 0 ? startRow + 1 : 0) +
                        " - " + (startRow + loadedRows) + " " + Translation.translate("common.from") +
                        " " + totalRows);
                if (route != null)
                    selectObjectById(route.getId());
                if (routeListTable.getSelectionModel().getSelectedItem() == null) {
                    if (routeListTable.getItems().size() > 0)
                        routeListTable.getSelectionModel().select(routeListTable.getItems().get(0));
                }
                addScrollBarListener();
            });
            logger.debug("List loaded...RouteListController");
        }
        // Builds a separate table with the route metadata from the field, fills it with the
        // returned rows and writes it to a temporary .xlsx file, which is then opened. A file
        // error is rethrown as an unchecked exception.
        if (reqKey.equals(REQ_ROUTE_LIST_EXPORT)) {
            FilteredTableResponse<Route> resp = (FilteredTableResponse<Route>) resultInstance;
            ObservableList<Route> rows = FXCollections.observableArrayList(resp.getRows());
            File file = null;
            ModelTable<Route> tblExport = new ModelTable<Route>();
            tblExport.init(modelMetaData, this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);
            try {
                file = File.createTempFile("RouteList", ".xlsx");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            if (file != null) {
                ExcelExporter.exportToExcel(file, tblExport);
                Desktop desktop = Desktop.getDesktop();
                try {
                    desktop.open(file);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // After a delete or cancel, the word route is sent over the session's update endpoint from
        // the FX thread. The list itself is not reloaded here.
        if (REQ_ROUTE_DELETE.equals(reqKey) || REQ_ROUTE_CANCEL.equals(reqKey)) {
            Platform.runLater(() -> Session.getInstance().getUpdateClientEndpoint().sendMessage("route"));
        }

        // A reply returns here while others are still counted. At zero, the await returns at once
        // and the deferred reload is posted. It is posted after this reply's own UI updates, so it
        // runs after them, and the restored checks are in place when getList reads them.
        if (requestsToSent.getCount() > 0)
            return;
        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Platform.runLater(() -> {
            if (listRequest)
                getList(routeListTable.getSort(), startRow, rowsCount);
        });
    }

    /**
     * Failed lookups still count down so a refresh does not wait on them, and then the error is
     * shown in a dialog.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        if (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_LIST.equals(reqKey)
                || REQ_CARRIER_CHECK.equals(reqKey) || REQ_DELIVERYZONE_CHECK.equals(reqKey) || REQ_VEHICLE_CHECK.equals(reqKey)
                || REQ_DRIVER_CHECK.equals(reqKey)) {
            requestsToSent.countDown();
            // A failed affiliate list never requests warehouses, so the warehouse count is released too.
            if ((REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)) && affiliateSearchIds != null)
                requestsToSent.countDown();
            // When this failure was the last one outstanding, the deferred reload runs just as it
            // would after a success.
            if (requestsToSent.getCount() == 0)
                Platform.runLater(() -> {
                    if (listRequest)
                        getList(routeListTable.getSort(), startRow, rowsCount);
                });
        }
        ObjectMapper om = new ObjectMapper();
        // The exception message is parsed as a ServerResponse JSON body. Text that does not parse
        // is shown as it is.
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg;
        // When the server response carries data, that data fills the translated message template.
        // If formatting throws, the bare translation is shown.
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
            // Without a parsable body, the localized message is preferred, then the plain message,
            // then a generic unknown-error text.
            if ((error.getLocalizedMessage() == null) && (error.getMessage() == null))
                msg = Translation.translate("error.server.unknown");
            else
                msg = (error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage());
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Restarts paging at the first page with a full page size for the new sort, but only after a
     * search has been made.
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        if (!searchDown)
            return;
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;
        getList(sortFields, startRow, rowsCount);
    }

    /**
     * Closing the tab is never refused.
     */
    @Override
    public boolean canBeClosed() {
        return true;
    }

    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    /**
     * Searches from the first page with a full page size, and enables the reloads that are tied to
     * searchDown.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        handleSortChanged(routeListTable.getSort());
    }

    /**
     * Sets the carrier filter only when the dialog ends with OK, so cancelling keeps the previous
     * choice. The list is not reloaded until the next search.
     */
    public void handleCarrierChoice() {
        CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            carrier = dlg.getSelectedCounterparty();
            tfCarrier.setText(carrier.getName());
        }
    }

    /**
     * The delivery zone, vehicle and driver choices follow the same OK-only pattern as the carrier
     * choice.
     */
    public void handleDeliveryZoneChoice() {
        DeliveryZoneChoiceDialog dlg = new DeliveryZoneChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            deliveryZone = dlg.getSelectedDeliveryZone();
            tfDeliveryZone.setText(deliveryZone.getName());
        }
    }

    public void handleVehicleChoice() {
        VehicleChoiceDialog dlg = new VehicleChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            vehicle = dlg.getSelectedVehicle();
            tfVehicle.setText(vehicle.getName());
        }
    }

    public void handleDriverChoice() {
        PersonChoiceDialog dlg = new PersonChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            driver = dlg.getPerson();
            tfDriver.setText(driver.toString());
        }
    }

    /**
     * Each clear handler drops the filter object and its field text, so the next search runs
     * without that filter.
     */
    @FXML
    public void handleClearDeliveryZone(ActionEvent actionEvent) {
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

    /**
     * Resets every filter control and the saved ID snapshots. A lone affiliate stays checked and
     * its warehouses stay listed. Warehouse checks are cleared unless both combos hold at most one
     * item, and warehouse items are removed only when several affiliates are listed.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        cbStatus.getSelectionModel().select(null);
        cbOperation.getSelectionModel().select(null);
        if (cbAffiliate.getItems().size() > 1)
            cbAffiliate.getCheckModel().clearChecks();
        if ((cbAffiliate.getItems().size() > 1) || (cbWarehouse.getItems().size() > 1))
            cbWarehouse.getCheckModel().clearChecks();
        if (cbAffiliate.getItems().size() > 1)
            cbWarehouse.getItems().clear();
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
        // The saved IDs are dropped so that a later refresh does not re-check what was just
        // cleared.
        affiliateSearchIds = null;
        warehouseSearchIds = null;
    }
}
