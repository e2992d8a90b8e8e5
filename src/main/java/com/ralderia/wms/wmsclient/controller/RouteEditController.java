/*
 * Edits one delivery route in a JavaFX dialog. init reads permissions and sets up the tables, then
 * requests affiliates: all of them for administrators, otherwise only those linked to the
 * employee. Choosing an affiliate loads its warehouses, and the first list reply fills the form
 * once, either from the given route or from a new route with defaults. Form values live in widgets
 * and in the carrier, zone, vehicle and person fields, and are copied onto a copy of the route
 * only when saving or checking for unsaved changes against the oldRoute snapshot. setRoute, if
 * used, must come before init, because init reads the route for its permission check.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.DeliveryZone;
import com.ralderia.wms.common.model.DocOrderInvoice;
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
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseListForAffiliateRequest;
import com.ralderia.wms.wmsclient.net.request.PostRouteRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DateTimePicker;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.DeliveryZoneChoiceDialog;
import com.ralderia.wms.wmsclient.stage.DocOrderInvoiceExpenseListChoiceDialog;
import com.ralderia.wms.wmsclient.stage.PersonChoiceDialog;
import com.ralderia.wms.wmsclient.stage.RouteListChoiceDialog;
import com.ralderia.wms.wmsclient.stage.VehicleChoiceDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouteEditController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {
    /**
     * Each request carries one of these keys, and responseDone and responseError get it back.
     * responseDone branches on it to tell the affiliate, warehouse and save replies apart.
     */
    private static final String REQ_SAVE_ROUTE = "route_save";
    private static final String REQ_AFFIIATE_LIST= "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST= "warehouse_list";

    private final Logger logger = LoggerFactory.getLogger(RouteEditController.class);
    /**
     * Metadata of the "route" model, set in init. Its model name is what the WRITE permission is
     * checked against.
     */
    private ModelMetaData modelMetaData;

    @FXML
    public TextFieldLimited tfCode;
    @FXML
    private ComboBox<RouteOperation> cbOperation;
    @FXML
    private ComboBox<Affiliate> cbAffiliate;
    @FXML
    private ComboBox<com.ralderia.wms.common.model.Warehouse> cbWarehouse;
    @FXML
    private DateTimePicker dtpDate;
    @FXML
    private TextArea taComment;

    @FXML
    private TextField tfCarrier;
    @FXML
    private TextField tfDeliveryZone;
    @FXML
    private TextField tfVehicle;
    @FXML
    private TextField tfDriver;
    @FXML
    private TextField tfLogistician;
    @FXML
    private TextField tfForwarder;

    @FXML
    private TextField tfEntityWeight;
    @FXML
    private TextField tfProductWeight;
    @FXML
    private TextField tfRouteEntityWeight;
    @FXML
    private TextField tfRouteProductWeight;

    @FXML
    private BorderPane pane;
    @FXML
    private BorderPane paneByOrders;
    @FXML
    private BorderPane paneByRoutes;

    @FXML
    private ModelTable<RouteItem> tblItems;
    @FXML
    private ModelTable<Route> tblRoutes;
    @FXML
    private ModelTable<RouteItem> tblRouteItems;

    @FXML
    public Button bnSave;
    @FXML
    Button bnAddItem;
    @FXML
    Button bnExportItem;
    @FXML
    Button bnAddRoute;
    @FXML
    Button bnExportRoute;
    @FXML
    Button bnDeliveryZoneChoice;
    @FXML
    Button bnVehicleChoice;
    @FXML
    Button bnCarrierChoice;
    @FXML
    Button bnDriverChoice;
    @FXML
    Button bnLogisticianChoice;
    @FXML
    Button bnForwarderChoice;

    /**
     * The dialog this controller runs in. It owns every alert and choice dialog, receives the OK
     * or CANCEL result and is closed after a save or a confirmed close.
     */
    private AbstractEditDialog stage;
    /**
     * The route being edited. It is null until setRoute is called, and for a new route it stays
     * null until the first list reply creates one, so canBeClosed treats null as nothing to lose.
     */
    private Route route;
    /**
     * Snapshot taken after the form is first filled and again after a successful save. canBeClosed
     * compares a copy carrying the current form values against it to find unsaved changes.
     */
    private Route oldRoute;
    /**
     * The choice-dialog selections are held here because their text fields only show names.
     * setRouteValues copies them onto the route, including null after a clear button.
     */
    private Counterparty carrier;
    private DeliveryZone deliveryZone;
    private Vehicle vehicle;
    private Person driver;
    private Person logistician;
    private Person forwarder;
    /**
     * Created with a count of one in init and counted down by the affiliate and warehouse replies.
     * responseDone waits on it before the one-time form setup.
     */
    private CountDownLatch requestsToSent;
    private Employee currEmployee;
    private boolean permissionToEdit;
    /**
     * Becomes true once the form has been filled. After that, later list replies neither refill
     * the form nor add the operation listener again, and the warehouse reply no longer reselects
     * the route's own warehouse.
     */
    private boolean initialized = false;

    @Override
    public Stage getStage() {
        return stage;
    }
    /**
     * Must be called before init, because init reads the route to decide permissions and whether
     * the tables can be edited. If it is never called, a new route is created on the first reply.
     */
    public void setRoute(Route route) {
        this.route = route;
    }

    /**
     * Prepares tables, combos and listeners, then sends the affiliate request; the form itself is
     * filled later in responseDone. Editing is allowed only with WRITE permission on the route
     * model and, for an existing route, only when isSafeToEdit holds.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        this.tfCode.setMaxlength(Route.CODE_MAX_LENGTH);

        modelMetaData = ModelMetaDataCache.getInstance().get("route");
        this.currEmployee = Session.getInstance().getEmployee();
        this.permissionToEdit = false;
        if (currEmployee.havePermission(this.modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            if (route == null || route.isSafeToEdit()) this.permissionToEdit = true;
        }

        ModelMetaData metaData = ModelMetaDataCache.getInstance().get("set_routeitem");
        // The order and nested-route tables are editable only when editing is allowed and the
        // route is new or not imported; otherwise the extra true argument builds them read-only.
        // The route items table below is always read-only.
        if (this.permissionToEdit && (route == null || !route.isImported())) this.tblItems.init(metaData, this);
        else this.tblItems.init(metaData, this, true);
        metaData = ModelMetaDataCache.getInstance().get("routeitem");
        this.tblRouteItems.init(metaData, this, true);
        this.tblRouteItems.updateWidth(this.tblRouteItems.getWidth());
        this.tblRouteItems.setCursor(Cursor.DEFAULT);
        metaData = ModelMetaDataCache.getInstance().get("set_route");
        if (this.permissionToEdit && (route == null || !route.isImported())) this.tblRoutes.init(metaData, this);
        else this.tblRoutes.init(metaData, this, true);

        // Every affiliate selection reloads the warehouse list for it. Clearing the selection only
        // empties the warehouse combo and sends no request.
        cbAffiliate.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends Affiliate> options, Affiliate oldValue, Affiliate newValue) -> {
                    if (newValue != null) {
                        loadWarehouses(newValue.getId());
                    } else {
                        cbWarehouse.getItems().clear();
                    }
                }
        );

        // The drop-down cells and the button cell both show the translated display text of the
        // operation, so the list and the closed combo look the same. Empty cells get no text.
        this.cbOperation.getItems().addAll(RouteOperation.values());
        this.cbOperation.setCellFactory(param -> new ListCell<RouteOperation>() {
            @Override
            protected void updateItem(RouteOperation item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });
        this.cbOperation.setButtonCell(new ListCell<RouteOperation>() {
            @Override
            protected void updateItem(RouteOperation item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });
        // Both panes are detached from their grid here. Later, only the one matching the operation
        // is placed in the center of pane.
        GridPane parent = (GridPane) this.paneByOrders.getParent();

        parent.getChildren().remove(this.paneByOrders);
        parent.getChildren().remove(this.paneByRoutes);
        // Selecting a nested route shows, in the lower table, those items of the edited route
        // whose route id matches it. Deselecting clears that table. The rows are built here and
        // swapped in on the FX thread.
        this.tblRoutes.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                tblRouteItems.getItems().clear();
                return;
            }
            List<RouteItem> items = getRouteItems(this.route.getItems(), newValue.getId());
            ObservableList<RouteItem> rows = FXCollections.observableArrayList(items);
            Platform.runLater(() -> {
                this.tblRouteItems.getItems().clear();
                this.tblRouteItems.setItems(rows);
                this.tblRouteItems.refresh();
            });
        });
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;

        // Exactly one of the two requests is built and sent, depending on whether the user is an
        // administrator.
        if (this.currEmployee.getUser().isAdmin()) affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
        else affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(this.currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        // The latch exists before the request is sent, so the reply always finds a latch to count
        // down.
        requestsToSent = new CountDownLatch(1);
        if (affiliateListRequest != null) affiliateListRequest.makeRequest();
        if (affiliateListForEmployeeRequest != null) affiliateListForEmployeeRequest.makeRequest();

        // Queued on the FX thread, so it runs after init returns. It locks or hides the controls
        // according to permissionToEdit.
        Platform.runLater(() -> {
            setAllowEdition(this.permissionToEdit);
        });
    }

    /**
     * The old list is cleared first, so a warehouse of the previous affiliate cannot stay
     * selectable while the reply is pending. The reply arrives under REQ_WAREHOUSE_LIST.
     */
    private void loadWarehouses(UUID affiliateId) {
        this.cbWarehouse.getItems().clear();

        GetWarehouseListForAffiliateRequest req = new GetWarehouseListForAffiliateRequest(affiliateId, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Linear filter that keeps list order. An item matches when its route id equals routeId, so an
     * empty list or an unknown id gives an empty list.
     */
    private List<RouteItem> getRouteItems(List<RouteItem> list, UUID routeId) {
        List<RouteItem> routeItems = new ArrayList<>();
        for (RouteItem item : list) {
            if (item.getRoute().getId().equals(routeId)) {
                routeItems.add(item);
            }
        }
        return routeItems;
    }

    /**
     * Returns true without asking when there is no route yet, or when a copy of the route with the
     * current form values equals the snapshot. Otherwise it asks for confirmation and returns true
     * only on YES.
     */
    public boolean canBeClosed() {
        if (route == null) return true;
        Route r = new Route(this.route);
        setRouteValues(r);

        if (r.equals(oldRoute)) return true;

        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, r.toString());
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) return true;
        return false;
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        // Validation and value copying act on a copy, so a save attempt never changes the edited
        // route itself. A failed check returns before any request is sent.
        Route r = new Route(this.route);
        if (!doPresaveRoute(r)) return;

        PostRouteRequest req = new PostRouteRequest(r, this, REQ_SAVE_ROUTE);
        req.makeRequest();
    }

    /**
     * Copies every form value onto r. A blank or whitespace-only code or comment becomes null, and
     * other text is trimmed, e.g. "  R-12 " is stored as "R-12". The choice fields are copied as
     * they are, including null.
     */
    private void setRouteValues(Route r) {
        if (this.tfCode.getText() != null && !this.tfCode.getText().trim().equals("")) r.setCode(this.tfCode.getText().trim());
        else r.setCode(null);
        r.setWarehouse(this.cbWarehouse.getValue());
        r.setRouteDate(this.dtpDate.getDateTimeValue());
        r.setOperation(this.cbOperation.getValue());
        r.setDeliveryZone(deliveryZone);
        r.setCarrier(carrier);
        r.setDriver(driver);
        r.setVehicle(vehicle);
        r.setLogistician(logistician);
        r.setForwarder(forwarder);
        if (this.taComment.getText() != null && !this.taComment.getText().trim().equals("")) r.setComment(this.taComment.getText().trim());
        else r.setComment(null);
    }

    /**
     * Checks code, warehouse, operation and delivery zone in this order and stops at the first
     * missing one. It shows a translated error and focuses the field where there is one; the zone
     * gets no focus because it is chosen through a dialog. Only when all checks pass are the
     * values copied onto r.
     */
    private boolean doPresaveRoute(Route r) {
        if (this.tfCode.getText() == null || this.tfCode.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("route.code"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            this.tfCode.requestFocus();
            return false;
        }

        if (this.cbWarehouse.getValue() == null || this.cbWarehouse.getValue().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("route.warehouse"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            this.cbWarehouse.requestFocus();
            return false;
        }

        if (this.cbOperation.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("route.operation"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            this.cbOperation.requestFocus();
            return false;
        }

        if (this.deliveryZone == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("route.deliveryzone"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return false;
        }

        setRouteValues(r);
        return true;
    }

    /**
     * Closing through this handler sets the CANCEL result, and only after canBeClosed has agreed.
     */
    @Override
    public void handleClose() {
        if (canBeClosed()) {
            this.stage.setResult(ButtonType.CANCEL);
            this.stage.close();
        }
    }

    /**
     * Receives every successful reply. Affiliate and warehouse replies fill their combos, count
     * down the latch and then reach the one-time form setup. A save reply closes the dialog and
     * returns before that setup.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < affiliateList.size(); i++) this.cbAffiliate.getItems().add(affiliateList.get(i));
                // A single affiliate is selected automatically, which through the affiliate
                // listener starts the warehouse request.
                if (affiliateList.size() == 1) {
                    this.cbAffiliate.getSelectionModel().select(affiliateList.get(0));
                }
                logger.debug("Affiliates loaded");
            });
            requestsToSent.countDown();
        }
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<com.ralderia.wms.common.model.Warehouse> warehouseList = (List<com.ralderia.wms.common.model.Warehouse>) resultInstance;
            Platform.runLater(() -> {
                this.cbWarehouse.getItems().clear();
                for (int i = 0; i < warehouseList.size(); i++) {
                    // Only warehouses for which isWms holds are offered; the rest of the reply is
                    // dropped.
                    if(warehouseList.get(i).isWms()) {
                        this.cbWarehouse.getItems().add(warehouseList.get(i));
                    }
                }
                // Until the first setup has run, the route's own warehouse is reselected, because
                // loadWarehouses cleared the combo. Afterwards, or for a new route, a single
                // remaining warehouse is selected automatically.
                if (!initialized && route != null && route.getWarehouse() != null) {
                    this.cbWarehouse.getSelectionModel().select(route.getWarehouse());
                } else if (this.cbWarehouse.getItems().size() == 1) {
                    this.cbWarehouse.getSelectionModel().select(this.cbWarehouse.getItems().get(0));
                }
            });
            logger.debug("Warehouses loaded");
            requestsToSent.countDown();
        }
        if (REQ_SAVE_ROUTE.equals(reqKey)) {
            // The snapshot is refreshed and the result set to OK. The "route" update message is
            // sent before the dialog closes.
            this.oldRoute = new Route(this.route);
            this.stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("route");
                stage.close();
            });
            return;
        }
        // The latch starts at one, and both list branches above count it down before this point,
        // so for them the wait returns at once. For any other key the wait is bounded by 15
        // seconds, and an interrupt only prints the trace.
        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Runs on the FX thread. The initialized flag lets the body below act for the first reply
        // only.
        Platform.runLater(() ->{
            Pane parent = (Pane) this.paneByOrders.getParent();
            if (!this.initialized) {
                this.initialized = true;
                // An existing route fills every field from its values. The choice fields keep the
                // referenced objects, and their text fields show the name or toString, or empty
                // text for null.
                if (route != null) {
                    this.stage.setMainTitleText(route.toString());
                    this.tfCode.setText(route.getCode());
                    this.cbAffiliate.getSelectionModel().select(route.getAffiliate());
                    this.cbWarehouse.getSelectionModel().select(route.getWarehouse());
                    this.dtpDate.setDateTimeValue(route.getRouteDate());
                    this.cbOperation.setValue(route.getOperation());
                    this.deliveryZone = route.getDeliveryZone();
                    this.tfDeliveryZone.setText(deliveryZone != null ? deliveryZone.getName() : "");
                    this.carrier = route.getCarrier();
                    this.tfCarrier.setText(this.carrier != null ? this.carrier.getName() : "");
                    this.driver = route.getDriver();
                    this.tfDriver.setText(this.driver != null ? this.driver.toString() : "");
                    this.vehicle = route.getVehicle();
                    this.tfVehicle.setText(this.vehicle != null ? this.vehicle.getName() : "");
                    this.logistician = route.getLogistician();
                    this.tfLogistician.setText(this.logistician != null ? this.logistician.toString() : "");
                    this.forwarder = route.getForwarder();
                    this.tfForwarder.setText(this.forwarder != null ? this.forwarder.toString() : "");
                    this.taComment.setText(route.getComment() != null ? route.getComment() : "");
                    // The operation picks the visible pane, comparing by asInt. BYORDERS shows the
                    // order items. Any other operation shows the nested routes and selects the
                    // first one, so its items appear in the lower table.
                    if (route.getOperation().asInt() == RouteOperation.BYORDERS.asInt()) {
                        this.paneByOrders.setVisible(true);
                        this.paneByRoutes.setVisible(false);
                        this.pane.setCenter(this.paneByOrders);
                        ObservableList<RouteItem> items = FXCollections.observableArrayList(this.route.getItems());
                        this.tblItems.setItems(items);
                    } else {
                        this.paneByOrders.setVisible(false);
                        this.paneByRoutes.setVisible(true);
                        this.pane.setCenter(this.paneByRoutes);
                        ObservableList<Route> routes = FXCollections.observableArrayList(this.route.getRoutes());
                        this.tblRoutes.setItems(routes);
                        if (routes.size() > 0) {
                            this.tblRoutes.getSelectionModel().select(routes.get(0));
                        }
                    }
                    updateWeight();
                } else {
                    // A new route gets a random id, status FINISH, the current time and BYORDERS,
                    // and the combo and date picker are set from it.
                    this.route = new Route();
                    route.setId(UUID.randomUUID());
                    route.setStatus(RouteStatus.FINISH);
                    route.setRouteDate(LocalDateTime.now());
                    route.setOperation(RouteOperation.BYORDERS);
                    this.cbOperation.setValue(route.getOperation());
                    this.dtpDate.setDateTimeValue(route.getRouteDate());
                    this.paneByOrders.setVisible(true);
                    this.paneByRoutes.setVisible(false);
                    this.pane.setCenter(this.paneByOrders);
                }
                // Taken after filling, so a form nobody touched counts as unchanged in
                // canBeClosed.
                this.oldRoute = new Route(this.route);

                this.tblItems.updateWidth(this.tblItems.getWidth());
                this.tblItems.setCursor(Cursor.DEFAULT);
                this.tblRoutes.updateWidth(this.tblRoutes.getWidth());
                this.tblRoutes.setCursor(Cursor.DEFAULT);
            // This listener is added only after the combo was set from the route, so that initial
            // value does not clear the route's data. Switching to BYORDERS empties the nested
            // routes and both route tables; any other operation empties the order items. These
            // lists belong to the edited route itself, so the data is removed, not just hidden.
            cbOperation.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends RouteOperation> options, RouteOperation oldValue, RouteOperation newValue) -> {
                    if (newValue != null) {
                        if (newValue.asInt() == RouteOperation.BYORDERS.asInt()) {
                            this.paneByOrders.setVisible(true);
                            this.paneByRoutes.setVisible(false);
                            this.pane.setCenter(this.paneByOrders);
                            this.route.getRoutes().clear();
                            this.tblRoutes.getItems().clear();
                            this.tblRoutes.refresh();
                            this.tblRouteItems.getItems().clear();
                            this.tblRouteItems.refresh();
                        } else {
                            this.paneByOrders.setVisible(false);
                            this.paneByRoutes.setVisible(true);
                            this.pane.setCenter(this.paneByRoutes);
                            this.route.getItems().clear();
                            this.tblItems.getItems().clear();
                            this.tblItems.refresh();
                        }
                    } else {
                        parent.getChildren().remove(this.paneByOrders);
                        parent.getChildren().remove(this.paneByRoutes);
                    }
                }
            );
            }
        });
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // The error message is first parsed as a JSON ServerResponse. If parsing throws, resp
        // stays null and the exception's own text is used.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            // not a server response; fall back to the exception message below
        }
        // Order of choice: the translated server message key first, then the localized exception
        // message, then the plain message. When both messages are null, the translated
        // unknown-server-error text is used.
        String msg;
        if (resp != null) {
            // When the response carries data, the translated text serves as a format pattern with
            // the data as its argument. If formatting throws, the bare translated text is shown
            // instead.
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else msg = Translation.translate(resp.getMessageKey());
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null) msg = Translation.translate("error.server.unknown");
        else msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();

        // A copy is needed because the lambda needs an effectively final value. The alert is then
        // shown through the FX queue.
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Each choice handler changes its field only when the dialog ends with OK, so cancelling keeps
     * the previous choice. The text shows the name for counterparties, zones and vehicles, and
     * toString for persons.
     */
    public void handleCarrierChoice() {
        CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(stage);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            this.carrier = dlg.getSelectedCounterparty();
            this.tfCarrier.setText(carrier.getName());
        }
    }

    /**
     * Same pattern: the chosen zone is kept for setRouteValues and doPresaveRoute, which requires
     * it.
     */
    public void handleDeliveryZoneChoice() {
        DeliveryZoneChoiceDialog dlg = new DeliveryZoneChoiceDialog(stage);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            this.deliveryZone = dlg.getSelectedDeliveryZone();
            this.tfDeliveryZone.setText(deliveryZone.getName());
        }
    }

    /**
     * Same pattern for the vehicle, which is optional for saving.
     */
    public void handleVehicleChoice() {
        VehicleChoiceDialog dlg = new VehicleChoiceDialog(stage);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            this.vehicle = dlg.getSelectedVehicle();
            this.tfVehicle.setText(vehicle.getName());
        }
    }

    /**
     * The driver, logistician and forwarder are all picked through the same person dialog; only
     * the field they land in differs.
     */
    public void handleDriverChoice() {
        PersonChoiceDialog dlg = new PersonChoiceDialog(stage);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            this.driver = dlg.getPerson();
            this.tfDriver.setText(driver.toString());
        }
    }

    public void handleLogisticianChoice() {
        PersonChoiceDialog dlg = new PersonChoiceDialog(stage);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            this.logistician = dlg.getPerson();
            this.tfLogistician.setText(logistician.toString());
        }
    }

    public void handleForwarderChoice() {
        PersonChoiceDialog dlg = new PersonChoiceDialog(stage);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            this.forwarder = dlg.getPerson();
            this.tfForwarder.setText(forwarder.toString());
        }
    }

    /**
     * Each clear handler sets its reference to null and empties the text. The route gets the null
     * on the next setRouteValues.
     */
    @FXML
    public void handleClearDeliveryZone(ActionEvent actionEvent) {
        this.deliveryZone = null;
        this.tfDeliveryZone.setText("");
    }

    @FXML
    public void handleClearVehicle(ActionEvent actionEvent) {
        this.vehicle = null;
        this.tfVehicle.setText("");
    }

    @FXML
    public void handleClearCarrier(ActionEvent actionEvent) {
        this.carrier = null;
        this.tfCarrier.setText("");
    }

    @FXML
    public void handleClearDriver(ActionEvent actionEvent) {
        this.driver = null;
        this.tfDriver.setText("");
    }

    @FXML
    public void handleClearLogistician(ActionEvent actionEvent) {
        this.logistician = null;
        this.tfLogistician.setText("");
    }

    @FXML
    public void handleClearForwarder(ActionEvent actionEvent) {
        this.forwarder = null;
        this.tfForwarder.setText("");
    }

    /**
     * Disables the inputs and hides the add, choice and save buttons. The export buttons are not
     * touched, so export stays available in read-only mode.
     */
    @Override
    public void setAllowEdition(boolean allow) {
        this.tfCode.setDisable(!allow);
        this.cbAffiliate.setDisable(!allow);
        this.cbWarehouse.setDisable(!allow);
        this.cbOperation.setDisable(!allow);
        this.dtpDate.setDisable(!allow);
        this.taComment.setDisable(!allow);

        this.bnAddItem.setVisible(allow);
        this.bnAddRoute.setVisible(allow);
        this.bnDeliveryZoneChoice.setVisible(allow);
        this.bnVehicleChoice.setVisible(allow);
        this.bnCarrierChoice.setVisible(allow);
        this.bnDriverChoice.setVisible(allow);
        this.bnLogisticianChoice.setVisible(allow);
        this.bnForwarderChoice.setVisible(allow);
        this.bnSave.setVisible(allow);
    }

    /**
     * Numbers the items 1, 2, 3 and so on in list order. It runs after each add or removal, so the
     * numbers never leave a gap.
     */
    private void setRowNums() {
        for (int i = 0; i < this.route.getItems().size(); i++) {
            this.route.getItems().get(i).setNum(i + 1);
        }
    }

    /**
     * Builds a comma-separated list of status names that starts with a comma and passes it to the
     * invoice choice dialog as its second argument.
     */
    public void handleAddItem(ActionEvent actionEvent) {
        StringBuilder sb = new StringBuilder();
        sb.append(",").append("FOR_SELECTION")
            .append(",").append("SELECTION_PROCESS")
            .append(",").append("CONFIRMATION_SELECTION");
        sb.append(",").append("FOR_CONTROL")
            .append(",").append("CONTROL_PROCESS");
        sb.append(",").append("SELECTED")
            .append(",").append("SELECTION_CONFIRMED")
            .append(",").append("CONTROL_FINISH");

        DocOrderInvoiceExpenseListChoiceDialog dlg = new DocOrderInvoiceExpenseListChoiceDialog(
            stage, sb.toString());
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            List<DocOrderInvoice> invoices = dlg.getDocOrderInvoiceList();
            // An invoice is skipped when an item with the same order id already exists. That also
            // drops a second invoice for the same order within one selection. New items get a
            // random id and the invoice's entity and tare weights.
            for (DocOrderInvoice invoice : invoices) {
                boolean find = false;
                for (RouteItem item : this.route.getItems()) {
                    if (item.getOrder().getId().equals(invoice.getDocOrder().getId())) {
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    RouteItem item = new RouteItem();
                    item.setId(UUID.randomUUID());
                    item.setOrder(invoice.getDocOrder());
                    item.setOrderEntityWeight(invoice.getOrderEntityWeight());
                    item.setOrderTareWeight(invoice.getOrderTareWeight());
                    this.route.getItems().add(item);
                }
            }
            // Renumbers, binds a fresh observable copy of the items to the table and recomputes
            // the totals.
            setRowNums();
            ObservableList<RouteItem> items = FXCollections.observableArrayList(this.route.getItems());
            this.tblItems.setItems(items);
            this.tblItems.refresh();
            updateWeight();
        }
    }

    /**
     * Asks for confirmation in the given window and does nothing unless the answer is YES. The
     * item is found by id, not by reference.
     */
    private void removeItem(Window window, RouteItem item) {
        AlertDialog dlg = new AlertDialog(window, Alert.AlertType.CONFIRMATION,
            String.format(Translation.translate("confirm.delete"), item.toString()), ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();
        if (!dlg.getResult().equals(ButtonType.YES)) return;

        for (int i = 0; i < this.route.getItems().size(); i++) {
            if (this.route.getItems().get(i).getId().equals(item.getId())) {
                this.route.getItems().remove(i);
                ObservableList<RouteItem> items = FXCollections.observableArrayList(this.route.getItems());
                this.tblItems.setItems(items);
                // Numbering after setItems still shows, because the table holds the same RouteItem
                // objects. For example, removing the second of three items turns the former third
                // into number 2.
                setRowNums();
                this.tblItems.refresh();
                updateWeight();
                break;
            }
        }
    }

    /**
     * Writes the order table to a new temporary .xlsx file and opens it with the desktop's default
     * program. Any I/O failure is rethrown unchecked.
     */
    public void handleExportItems(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("RouteItemsList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, this.tblItems);

            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The dialog gets the edited route's id and a copy of the current nested routes, so cancelling
     * leaves the route's own list untouched.
     */
    public void handleAddRoute(ActionEvent actionEvent) {
        List<Route> routes = new ArrayList<>();
        routes.addAll(this.route.getRoutes());

        RouteListChoiceDialog dlg = new RouteListChoiceDialog(this.stage, this.route.getId(), routes);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            routes = dlg.getRouteList();
            this.route.getRoutes().clear();
            // Flattens one level. A chosen route without nested routes is added as is, while a
            // chosen route with nested routes is replaced by those, skipping ids already present.
            // Choosing A (no children) and B with children C and D yields A, C, D.
            for (Route r : routes) {
                if (r.getRoutes().size() == 0) {
                    this.route.getRoutes().add(r);
                    continue;
                }
                for (Route rr : r.getRoutes()) {
                    boolean find = false;
                    for (Route rrr : this.route.getRoutes()) {
                        if (rrr.getId().equals(rr.getId())) {
                            find = true;
                            break;
                        }
                    }
                    if (!find) this.route.getRoutes().add(rr);
                }
            }
            // Items whose nested route is no longer chosen are dropped.
            this.route.getItems().removeIf(item -> this.route.getRoutes().stream()
                .noneMatch(x -> x.getId().equals(item.getRoute().getId())));
            List<RouteItem>itemList = new ArrayList<>();
            // The items of each route returned by the dialog are added unless an item with the
            // same id is already present, so items kept from before are not duplicated.
            for (Route r : routes) {
                for (RouteItem item : r.getItems()) {
                    boolean find = false;
                    for (RouteItem i : this.route.getItems()) {
                        if (i.getId().equals(item.getId())) {
                            find = true;
                            break;
                        }
                    }
                    if (!find) this.route.getItems().add(item);
                }
            }
            // The table gets a fresh copy of the rebuilt list, and the totals are recomputed from
            // the updated items.
            ObservableList<Route> routeList = FXCollections.observableArrayList(this.route.getRoutes());
            this.tblRoutes.setItems(routeList);
            this.tblRoutes.refresh();
            updateWeight();
        }
    }

    /**
     * After YES, the nested route is found by id. Its items are dropped from the edited route
     * first; then the route leaves the list and the table, and the totals are recomputed.
     */
    private void removeRoute(Window window, Route r) {
        AlertDialog dlg = new AlertDialog(window, Alert.AlertType.CONFIRMATION,
            String.format(Translation.translate("confirm.delete"), r.toString()), ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();
        if (!dlg.getResult().equals(ButtonType.YES)) return;

        for (int i = 0; i < this.route.getRoutes().size(); i++) {
            if (this.route.getRoutes().get(i).getId().equals(r.getId())) {
                List<RouteItem> items = getRouteItems(this.route.getItems(), r.getId());
                for (RouteItem item : items) this.route.getItems().remove(item);

                this.route.getRoutes().remove(i);
                this.tblRoutes.getItems().remove(r);
                this.tblRoutes.refresh();
                updateWeight();
                break;
            }
        }
    }

    /**
     * Same as the item export, but for the nested-route table, under a different temp-file prefix.
     */
    public void handleExportRoutes(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("RouteRoutesList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, this.tblRoutes);

            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void editObject(Object object) {
        if (object == null) return;
    }

    /**
     * Delete requests from the tables arrive here. The object's type decides whether an order item
     * or a nested route is removed, and null is ignored.
     */
    @Override
    public void removeObject(Object object) {
        if (object == null) return;
        if (object instanceof RouteItem) removeItem(this.stage, (RouteItem)object);
        if (object instanceof Route) removeRoute(this.stage, (Route)object);
    }

    /**
     * Sums the entity and tare weights of all items, skipping nulls, and writes the entity total
     * and entity minus tare into two fields each. Items with entity 1200.5 and 300 and tare 100.25
     * and null give 1,500.500 and 1,400.250; the separators follow the default locale.
     */
    private void updateWeight() {
        double entityWeight = 0d;
        double tareWeight = 0d;
        for (RouteItem item : this.route.getItems()) {
            if (item.getOrderEntityWeight() != null) entityWeight += item.getOrderEntityWeight();
            if (item.getOrderTareWeight() != null) tareWeight += item.getOrderTareWeight();
        }
        this.tfEntityWeight.setText(String.format("%,.3f", entityWeight));
        this.tfRouteEntityWeight.setText(String.format("%,.3f", entityWeight));
        this.tfProductWeight.setText(String.format("%,.3f", entityWeight - tareWeight));
        this.tfRouteProductWeight.setText(String.format("%,.3f", entityWeight - tareWeight));
    }
}
