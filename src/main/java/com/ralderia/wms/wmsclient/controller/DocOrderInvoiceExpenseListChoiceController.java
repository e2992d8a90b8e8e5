/*
 * Shows a dialog that lists expense invoice documents and lets the user filter them and pick one
 * or more rows. init wires up the widgets and defers refreshContent, which sends the lookup
 * requests for affiliates, order types, statuses, tare types and any chosen route, counterparty or
 * delivery zone. Every reply arrives in responseDone, which fills the widgets, restores the
 * earlier filter choices and counts down a shared latch. A single paged list request is then sent
 * through getList, guarded by the listRequest flag. handleChoice gathers the rows marked as
 * selected and closes the dialog with OK so the caller can read them from getDocOrderInvoiceList.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.DeliveryZone;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderInvoiceExpense;
import com.ralderia.wms.common.model.DocOrderStatus;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.RegionType;
import com.ralderia.wms.common.model.Route;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.common.model.TareType;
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
import com.ralderia.wms.wmsclient.net.request.GetDocOrderStatusListRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderTypeListForOperationTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetRouteRequest;
import com.ralderia.wms.wmsclient.net.request.GetStaticRouteRequest;
import com.ralderia.wms.wmsclient.net.request.GetTareTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceExpenseListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.DeliveryZoneChoiceDialog;
import com.ralderia.wms.wmsclient.stage.RouteChoiceDialog;
import com.ralderia.wms.wmsclient.stage.StaticRouteChoiceDialog;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocOrderInvoiceExpenseListChoiceController extends
        DataScrollableController<DocOrderInvoiceExpense> implements EditController, NetworkCallback, TableSortListener, ModelTableController<DocOrderInvoiceExpense> {

    /**
     * Request keys passed with each network request and returned in responseDone or responseError,
     * so one callback can tell the replies apart.
     */
    private static final String REQ_DOC_ORDER_INVOICE_LIST = "docorder_invoice_list";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_DOCORDER_TYPE_LIST = "docorder_type_list";
    private static final String REQ_DOCORDER_STATUS_LIST = "docorder_status_list";
    private static final String REQ_TARE_TYPE_LIST = "tare_type_list";
    private static final String REQ_STATICROUTE_CHECK = "staticroute_check";
    private static final String REQ_ROUTE_CHECK = "route_check";
    private static final String REQ_COUNTERPARTY_CHECK = "counterparty_check";
    private static final String REQ_DELIVERYZONE_CHECK = "deliveryzone_check";

    private final Logger logger = LoggerFactory.getLogger(DocOrderInvoiceExpenseListChoiceController.class);

    /**
     * Column layout for the table, looked up by name in init and passed to the table's init.
     */
    private ModelMetaData modelMetaData;

    @FXML
    private ModelTable<DocOrderInvoiceExpense> docOrderInvoiceListTable;

    @FXML
    private ComboBox<DocOrderType> cbType;
    @FXML
    private ComboBox<DocOrderStatus> cbStatus;
    @FXML
    private ComboBox<RegionType> cbRegionType;

    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;
    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;

    @FXML
    private ComboBox<TareType> cbTareType;

    @FXML
    private TextField tfCode;
    @FXML
    private TextField tfInvoiceCode;
    @FXML
    private TextField tfArticle;
    @FXML
    private TextField tfProductName;

    @FXML
    private CheckBox cbProductExists;
    @FXML
    private CheckBox cbTareExists;
    @FXML
    private TextField tfCounterparty;

    @FXML
    private DatePicker dpdateFrom;
    @FXML
    private DatePicker dpdateTo;
    @FXML
    private DatePicker dpdateCreateFrom;
    @FXML
    private DatePicker dpdateCreateTo;

    @FXML
    private TextField tfStaticRoute;
    @FXML
    private TextField tfRoute;
    @FXML
    private CheckBox cbWithoutRoute;
    @FXML
    private TextField tfDeliveryZone;
    @FXML
    private Button bnRouteChoice;

    /**
     * Filter entities chosen through the lookup dialogs; a null value means that filter is off.
     * refreshContent fetches each non-null one again so the text fields show current data.
     */
    private Counterparty counterparty;
    private DeliveryZone deliveryZone;
    private StaticRoute staticRoute;
    private Route route;

    private Employee currEmployee;

    /**
     * Counts the replies still owed for the current refresh. refreshContent sizes it, every lookup
     * reply or error counts it down, and the list is only requested once it reaches zero.
     */
    private CountDownLatch requestsToSent;

    /**
     * Comma-separated status ids, set by the caller before the status list arrives. It limits
     * which statuses cbStatus offers and is sent as the status filter when none is selected.
     */
    private String statusIds;

    /**
     * Rows collected by handleChoice for the caller; stays null until the user confirms a choice.
     */
    private List<DocOrderInvoice> invoices;

    private AbstractEditDialog stage;

    /**
     * True while a list load is still owed for the current refresh. refreshContent sets it, and
     * the first code path that sends or receives the list clears it, so the list is fetched once
     * and not once per reply.
     */
    private boolean listRequest = true;

    /**
     * Snapshots of the affiliate, warehouse, type and tare type filters, taken before the widgets
     * are refilled, so the replies can check the same items again.
     */
    private String affiliateSearchIds, warehouseSearchIds;
    private String typeSearchId;
    private UUID tareTypeId;

    /**
     * Daily timer that retries refreshContent while an earlier refresh is still waiting for
     * replies; null when no retry is scheduled.
     */
    private Timer timer;

    /**
     * Joins the ids of the checked affiliates with commas, e.g. two checked affiliates give
     * "idA,idB". It returns null rather than an empty string when nothing is checked, and the
     * callers test that null to decide whether to filter or load warehouses.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();

        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate a : affiliates) {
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
     * Same as getAffiliateIds for the checked warehouses: a comma-joined id list, or null when
     * none is checked.
     */
    private String getWarehouseIds() {
        StringBuilder sb = new StringBuilder();

        ObservableList<Warehouse> warehouses = cbWarehouse.getCheckModel().getCheckedItems();
        for (Warehouse wh : warehouses) {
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
     * Must be called before the status list reply arrives, since that reply filters the offered
     * statuses by this value.
     */
    public void setStatusIds(String statusIds) {
        this.statusIds = statusIds;
    }

    /**
     * Returns the rows collected by handleChoice, or null if the dialog closed without a choice.
     */
    public List<DocOrderInvoice> getDocOrderInvoiceList() {
        return invoices;
    }

    @Override
    public void setAllowEdition(boolean allow) {

    }

    @Override
    public void handleSave() throws JsonProcessingException {
    }

    /**
     * Closes with CANCEL so the caller can tell that no rows were chosen.
     */
    @Override
    public void handleClose() {
        stage.setResult(ButtonType.CANCEL);
        stage.close();
    }

    @Override
    public AbstractEditDialog getStage() {
        return stage;
    }

    /**
     * Starts a full reload of the filter lookups; the list itself is fetched only after all lookup
     * replies have been counted down.
     */
    public void refreshContent() {

        // Previous requests are still pending: retry every second until they finish
        if (listRequest && requestsToSent != null && requestsToSent.getCount() > 0) {
            logger.debug("Timer is started...DocOrderInvoiceExpenseListChoiceController");
            // Only one timer is kept; later calls while replies are still pending just return. The
            // task hops to the FX thread, because refreshContent reads and changes widgets.
            if (timer == null) {
                timer = new Timer(true);
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Platform.runLater(() -> refreshContent());
                    }
                };
                timer.schedule(timerTask, 0, 1000);
            }

            return;
        } else if (timer != null) {
            logger.debug("Timer is stopped...DocOrderInvoiceExpenseListChoiceController");
            timer.cancel();
            timer.purge();
            timer = null;
        }

        // Read the current checks before the affiliate widget is cleared below, so the replies can
        // restore them.
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();

        typeSearchId = cbType.getValue() == null ? null : cbType.getValue().getId();
        tareTypeId = cbTareType.getValue() == null ? null : cbTareType.getValue().getId();

        cbAffiliate.getCheckModel().clearChecks();
        cbAffiliate.getItems().clear();
        // Base count of four: one affiliate request, either the full list or the employee's list,
        // plus the type, status and tare type lists. Each optional request below adds one. For
        // example, with a saved affiliate filter, a static route and a counterparty the latch
        // starts at 4 + 1 + 1 + 1 = 7.
        int requestCount = 4;

        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;

        GetStaticRouteRequest staticRouteRequest = null;
        GetRouteRequest routeRequest = null;

        GetCounterpartyRequest counterpartyRequest = null;
        GetDeliveryZoneRequest deliveryZoneRequest = null;

        // Admins get every affiliate; other users only get the affiliates linked to their employee
        // record.
        if (currEmployee.getUser().isAdmin()) {
            affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
        } else {
            affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(
                    currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        }

        StringBuilder sb = new StringBuilder(String.valueOf(DocOrderType.OPERATION_TYPE_EXPENSE));
        GetDocOrderTypeListForOperationTypeRequest typeListRequest = new GetDocOrderTypeListForOperationTypeRequest(sb.toString(), this, REQ_DOCORDER_TYPE_LIST);
        GetDocOrderStatusListRequest statusListRequest = new GetDocOrderStatusListRequest(this, REQ_DOCORDER_STATUS_LIST);
        GetTareTypeListRequest tareTypeRequest = new GetTareTypeListRequest(this, REQ_TARE_TYPE_LIST);

        // This extra count is for the warehouse list, which the affiliate reply requests after it
        // checks the saved affiliates again.
        if (affiliateSearchIds != null) {
            requestCount += 1;
        }

        if (staticRoute != null) {
            staticRouteRequest = new GetStaticRouteRequest(staticRoute.getId(), this, REQ_STATICROUTE_CHECK);
            requestCount += 1;
        }

        if (route != null) {
            routeRequest = new GetRouteRequest(route.getId(), this, REQ_ROUTE_CHECK);
            requestCount += 1;
        }

        if (counterparty != null) {
            counterpartyRequest = new GetCounterpartyRequest(counterparty.getId(), this, REQ_COUNTERPARTY_CHECK);
            requestCount += 1;
        }

        if (deliveryZone != null) {
            deliveryZoneRequest = new GetDeliveryZoneRequest(deliveryZone.getId(), this, REQ_DELIVERYZONE_CHECK);
            requestCount += 1;
        }

        // The latch is created before any request is sent, so a fast reply can't count down a
        // stale or null latch.
        requestsToSent = new CountDownLatch(requestCount);

        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }

        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }

        typeListRequest.makeRequest();
        statusListRequest.makeRequest();
        tareTypeRequest.makeRequest();

        if (staticRoute != null) {
            staticRouteRequest.makeRequest();
        }

        if (route != null) {
            routeRequest.makeRequest();
        }

        if (counterparty != null) {
            counterpartyRequest.makeRequest();
        }

        if (deliveryZone != null) {
            deliveryZoneRequest.makeRequest();
        }

        // Marks that a list load is owed for this refresh; responseDone or responseError clears it
        // when the list is sent or received.
        listRequest = true;
    }

    /**
     * Clears the warehouse widget and asks for the warehouses of the given comma-separated
     * affiliate ids; the reply arrives in responseDone under REQ_WAREHOUSE_LIST.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();

        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Must run before the dialog is used: it stores the owning stage, prepares the table and
     * filter widgets, and schedules the first refresh.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        setTable(docOrderInvoiceListTable);
        modelMetaData = ModelMetaDataCache.getInstance().get("docorder_invoice_select_expense_short");

        cbRegionType.getItems().addAll(RegionType.values());
        // Both the dropdown cells and the button cell show the translated display text; without
        // the button cell the chosen value would show in its default form.
        cbRegionType.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(RegionType item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });
        cbRegionType.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(RegionType item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });

        // When the affiliate popup closes, the warehouse list follows the new affiliate checks.
        // Saving the warehouse ids first lets the warehouse reply check the same warehouses again;
        // with no affiliate checked the warehouses are just cleared.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String afiliateIds = getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();

            if (afiliateIds != null) {
                loadWarehouses(afiliateIds);
            } else {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
            }
        });

        // currEmployee must be set before refreshContent runs, since refreshContent reads it to
        // pick the affiliate request. runLater defers that first refresh until init has returned.
        currEmployee = Session.getInstance().getEmployee();
        docOrderInvoiceListTable.setSortListener(this);
        docOrderInvoiceListTable.init(modelMetaData, this);

        Platform.runLater(this::refreshContent);
    }

    /**
     * Builds the filter map from the current widget values and the chosen entities and sends one
     * paged list request. An empty or null order falls back to the table's current sort.
     */
    @Override
    public void getList(List<String> order, int start, int count) {
        if (order == null || order.size() == 0) {
            order = docOrderInvoiceListTable.getSort();
        }

        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();

        // The operation type and the non-archive flag are always sent, whatever the widgets show.
        filterMap.put("operationType", DocOrderType.OPERATION_TYPE_EXPENSE);
        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
        }
        if (cbStatus.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("statusId", cbStatus.getSelectionModel().getSelectedItem().getId());
        } else {
            // With no status chosen, the full comma-separated statusIds set by the caller is sent,
            // so the list stays within the allowed statuses.
            filterMap.put("statusId", statusIds);
        }
        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        if (cbTareType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("tareTypeId", cbTareType.getSelectionModel().getSelectedItem().getId());
        }
        // Blank text fields are left out of the map and do not filter by an empty string.
        if (tfCode.getText() != null && !tfCode.getText().equals("")) {
            filterMap.put("code", tfCode.getText());
        }
        if (tfInvoiceCode.getText() != null && !tfInvoiceCode.getText().equals("")) {
            filterMap.put("invoicecode", tfInvoiceCode.getText());
        }
        if (tfArticle.getText() != null && !tfArticle.getText().equals("")) {
            filterMap.put("productArticle", tfArticle.getText());
        }
        if (tfProductName.getText() != null && !tfProductName.getText().equals("")) {
            filterMap.put("productName", tfProductName.getText());
        }
        if (counterparty != null) {
            filterMap.put("counterpartyId", counterparty.getId());
        }
        // Dates are sent as four-digit year, month and day joined by hyphens.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateFrom.getValue() != null) {
            filterMap.put("fromDate", dpdateFrom.getValue().format(df));
        }
        if (dpdateTo.getValue() != null) {
            filterMap.put("toDate", dpdateTo.getValue().format(df));
        }
        if (dpdateCreateFrom.getValue() != null) {
            filterMap.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
        }
        if (dpdateCreateTo.getValue() != null) {
            filterMap.put("toCreateDate", dpdateCreateTo.getValue().format(df));
        }
        if (cbRegionType.getValue() != null) {
            // The region type is sent as its integer form, not as the enum name.
            filterMap.put("regionType", cbRegionType.getValue().asInt());
        }
        if (staticRoute != null) {
            filterMap.put("staticRouteId", staticRoute.getId());
        }
        if (route != null) {
            filterMap.put("routeId", route.getId());
        }
        if (cbWithoutRoute.isSelected()) {
            filterMap.put("withoutRoute", true);
        }
        if (cbProductExists.isSelected()) {
            filterMap.put("productExists", true);
        }
        if (cbTareExists.isSelected()) {
            filterMap.put("tareExists", true);
        }

        if (deliveryZone != null) {
            filterMap.put("deliveryZoneId", deliveryZone.getId());
        }

        filterMap.put("isarchive", false);

        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);

        PostDocOrderInvoiceExpenseListRequest req = new PostDocOrderInvoiceExpenseListRequest(params, this, REQ_DOC_ORDER_INVOICE_LIST);
        req.makeRequest();
    }

    /**
     * Enter is ignored here. The arrow and page keys move the table's viewport, so the inherited
     * scroll handling gets a chance to load further rows.
     */
    @FXML
    private void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            return;
        }

        if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP
                || ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    @Override
    public void editObject(DocOrderInvoiceExpense invoice) {

    }

    @Override
    public void removeObject(DocOrderInvoiceExpense invoice) {

    }

    /**
     * Selects the first row whose id matches, if any; used to keep the selection after the rows
     * are replaced. No match leaves nothing selected.
     */
    private void selectObjectById(UUID id) {
        ObservableList<DocOrderInvoiceExpense> rows = docOrderInvoiceListTable.getItems();
        for (DocOrderInvoiceExpense invoice : rows) {
            if (invoice.getId().equals(id)) {
                docOrderInvoiceListTable.getSelectionModel().select(invoice);
                return;
            }
        }
    }

    /**
     * Handles every successful reply. Each branch counts down the latch where it applies, then
     * queues its widget updates on the FX thread. The code at the end sends the list once nothing
     * more is pending.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);

            requestsToSent.countDown();

            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                // A single affiliate is checked automatically; otherwise the affiliates whose id
                // occurs in the saved id string are checked again.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else if (affiliateSearchIds != null) {
                    for (int i = 0; i < affiliateList.size(); i++) {
                        if (affiliateSearchIds != null && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                            cbAffiliate.getCheckModel().check(i);
                        }
                    }
                }

                // Warehouses are loaded for whatever ends up checked, including a single affiliate
                // checked above.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }

                // The list is reloaded here only when no affiliate stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && affiliateIds == null && affiliateSearchIds != null) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });

            logger.debug("Affiliates loaded...DocOrderInvoiceExpenseListChoiceController");
        }

        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);

            requestsToSent.countDown();

            Platform.runLater(() -> {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbWarehouse.getItems().addAll(rows);
                // Same restore rule as for affiliates: a lone warehouse is checked, otherwise the
                // saved ids are checked again. If none of the saved warehouses still exists, the
                // list is reloaded here, because the later restore no longer holds.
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
                if (listRequest && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });

            logger.debug("Warehouses loaded...DocOrderInvoiceExpenseListChoiceController");
        }

        if (reqKey.equals(REQ_TARE_TYPE_LIST)) {
            List<TareType> tareTypeList = (List<TareType>) resultInstance;

            requestsToSent.countDown();

            Platform.runLater(() -> {
                cbTareType.getItems().clear();
                cbTareType.getItems().addAll(tareTypeList);

                if (tareTypeId != null) {
                    for (int i = 0; i < tareTypeList.size(); i++) {
                        if (tareTypeList.get(i).getId().equals(tareTypeId)) {
                            cbTareType.getSelectionModel().select(tareTypeList.get(i));
                        }
                    }
                }

                // Reloads only when the saved tare type could not be restored. For example, a
                // saved id X missing from the new list leaves the value null, so the list is
                // reloaded without that filter. When X is found and selected, both sides match and
                // nothing is reloaded here.
                if (listRequest && (cbTareType.getValue() != null || tareTypeId != null) && (cbTareType.getValue() == null || !cbTareType.getValue().getId().equals(tareTypeId))) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });

            logger.debug("TareType loaded...DocOrderInvoiceExpenseListChoiceController");
        }

        if (REQ_DOCORDER_TYPE_LIST.equals(reqKey)) {
            requestsToSent.countDown();
            List<DocOrderType> typeList = (List<DocOrderType>) resultInstance;
            Platform.runLater(() -> {
                cbType.getItems().clear();
                for (int i = 0; i < typeList.size(); i++) {
                    cbType.getItems().add(typeList.get(i));
                    // The saved type id is matched against each type as it is added, so the
                    // earlier type choice survives the refresh.
                    if (typeList.get(i).getId().equals(typeSearchId)) {
                        cbType.getSelectionModel().select(typeList.get(i));
                    }
                }
            });

            logger.debug("Order types loaded...DocOrderInvoiceExpenseListChoiceController");
        }

        if (REQ_DOCORDER_STATUS_LIST.equals(reqKey)) {
            List<DocOrderStatus> statusList = (List<DocOrderStatus>) resultInstance;
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbStatus.getItems().clear();
                for (int i = 0; i < statusList.size(); i++) {
                    // A status is offered only when its id occurs in statusIds as a whole
                    // comma-separated entry. For example, ",3,5" keeps statuses 3 and 5. When
                    // exactly one survives it is preselected below.
                    if ((statusIds + ",").indexOf("," + statusList.get(i).getId().toString() + ",") >= 0) {
                        cbStatus.getItems().add(statusList.get(i));
                    }
                }

                // One allowed status is preselected so the user doesn't have to choose it.
                if (cbStatus.getItems().size() == 1) {
                    cbStatus.getSelectionModel().select(cbStatus.getItems().get(0));
                }
            });

            logger.debug("Order statuses loaded DocOrderInvoiceExpenseListChoiceController");
        }

        // Each of the four lookup checks runs again for an entity chosen earlier. A missing
        // entity, or for routes one marked deleted, clears the field and turns that filter off.
        // Other results refresh the shown name.
        if (reqKey.equals(REQ_STATICROUTE_CHECK)) {
            Platform.runLater(() -> {
                staticRoute = (StaticRoute) resultInstance;
                if (staticRoute == null || staticRoute.isDeleted()) {
                    tfStaticRoute.setText("");
                    staticRoute = null;
                } else {
                    tfStaticRoute.setText(staticRoute.getName());
                }
            });
            requestsToSent.countDown();
        }

        if (reqKey.equals(REQ_ROUTE_CHECK)) {
            Platform.runLater(() -> {
                route = (Route) resultInstance;
                if (route == null || route.isDeleted()) {
                    tfRoute.setText("");
                    route = null;
                } else {
                    tfRoute.setText(route.toString());
                }
            });
            requestsToSent.countDown();
        }

        if (reqKey.equals(REQ_COUNTERPARTY_CHECK)) {
            Platform.runLater(() -> {
                counterparty = (Counterparty) resultInstance;
                if (counterparty == null) {
                    tfCounterparty.setText("");
                } else {
                    tfCounterparty.setText(counterparty.getName());
                }
            });
            requestsToSent.countDown();
        }

        if (reqKey.equals(REQ_DELIVERYZONE_CHECK)) {
            Platform.runLater(() -> {
                deliveryZone = (DeliveryZone) resultInstance;
                if (deliveryZone == null) {
                    tfDeliveryZone.setText("");
                } else {
                    tfDeliveryZone.setText(deliveryZone.getName());
                }
            });
            requestsToSent.countDown();
        }

        // The list reply clears listRequest so the end of this method sends no second list
        // request.
        if (REQ_DOC_ORDER_INVOICE_LIST.equals(reqKey)) {
            FilteredTableResponse<DocOrderInvoiceExpense> resp = (FilteredTableResponse<DocOrderInvoiceExpense>) resultInstance;

            ObservableList<DocOrderInvoiceExpense> rows = FXCollections.observableArrayList(resp.getRows());

            requestsToSent.countDown();
            listRequest = false;

            // The full count is the number of matching rows on the server, not the size of this
            // page; the inherited paging uses it.
            int rowCount = resp.getFullCount();

            Platform.runLater(() -> {
                totalRows = rowCount;
                startRow = resp.getStart();
                // The current selection is read before the rows are replaced, and then selected
                // again by id in the new rows.
                DocOrderInvoice invoice = docOrderInvoiceListTable.getSelectionModel().getSelectedItem();

                //Сохраняем текущую прокрутку
                lastScrollIndex = docOrderInvoiceListTable.getFirstVisibleIndex();

                docOrderInvoiceListTable.getItems().clear();
                docOrderInvoiceListTable.setItems(rows);
                docOrderInvoiceListTable.updateWidth(docOrderInvoiceListTable.getWidth());
                docOrderInvoiceListTable.refresh();
                docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);

                // The size of this page is stored so the inherited paging can tell how many rows
                // are shown.
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d total %d", loadedRows, startRow, totalRows));

                if (invoice != null) {
                    selectObjectById(invoice.getId());
                }

                // Set up again after each load, since the items and scroll position have just
                // changed.
                addScrollBarListener();
            });

            logger.debug("List loaded DocOrderInvoiceExpenseListChoiceController");
        }

        // Only the reply that brings the latch to zero goes on. The wait returns at once, since
        // the count is already zero at this point.
        if (requestsToSent.getCount() > 0) {
            return;
        }
        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The list is sent here only if no branch above has already sent or received it during
        // this refresh.
        Platform.runLater(() -> {
            if (listRequest) {
                getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
            }
        });
    }

    /**
     * Counts down for lookup failures, then shows the error to the user in a modal alert on the FX
     * thread.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // A failed lookup counts as answered, with the warehouse list a failed affiliate list
        // would have requested, so the list still loads and the retry timer stops.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_LIST.equals(reqKey)
                || REQ_DOCORDER_TYPE_LIST.equals(reqKey) || REQ_DOCORDER_STATUS_LIST.equals(reqKey) || REQ_TARE_TYPE_LIST.equals(reqKey)
                || REQ_STATICROUTE_CHECK.equals(reqKey) || REQ_ROUTE_CHECK.equals(reqKey) || REQ_COUNTERPARTY_CHECK.equals(reqKey)
                || REQ_DELIVERYZONE_CHECK.equals(reqKey)) {
            requestsToSent.countDown();
            // If that was the last pending reply, the list request is sent here, as responseDone
            // would have done.
            if ((REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)) && affiliateSearchIds != null) {
                requestsToSent.countDown();
            }
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                    }
                });
            }
        }

        // The exception message is first read as a JSON ServerResponse; if that works, its message
        // key is translated and, when data is present, used as a format string with that data.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        if (error.getMessage() != null) {
            try {
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            } catch (JsonProcessingException e) {
                // Not a server response: fall back to the exception message
                resp = null;
            }
        }

        String msg;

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
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null) {
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }

        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * A new sort, and every caller that uses it as a new search, starts again from the first page
     * of ROWS_PER_PAGE rows. The old paging values are reset too, so the scroll handling does not
     * see the old page.
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;

        getList(sortFields, startRow, rowsCount);
    }

    public void handleSearchButton(ActionEvent actionEvent) {
        handleSortChanged(docOrderInvoiceListTable.getSort());
    }

    /**
     * The counterparty filter changes only when the dialog closes with OK; cancelling keeps the
     * earlier value. The static route, route and delivery zone choices below follow the same rule.
     */
    public void handleCounterpartyChoice() {
        CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(stage);
        dlg.showAndWait();

        if (ButtonType.OK.equals(dlg.getResult())) {
            counterparty = dlg.getSelectedCounterparty();
            tfCounterparty.setText(counterparty.getName());
        }
    }

    public void handleStaticRouteChoice() {
        StaticRouteChoiceDialog dlg = new StaticRouteChoiceDialog(stage);
        dlg.showAndWait();

        if (ButtonType.OK.equals(dlg.getResult())) {
            staticRoute = dlg.getSelectedStaticRoute();
            tfStaticRoute.setText(staticRoute.getName());
        }
    }

    public void handleRouteChoice() {
        RouteChoiceDialog dlg = new RouteChoiceDialog(stage);
        dlg.showAndWait();

        if (ButtonType.OK.equals(dlg.getResult())) {
            route = dlg.getRoute();
            tfRoute.setText(route.toString());
        }
    }

    public void handleDeliveryZoneChoice() {
        DeliveryZoneChoiceDialog dlg = new DeliveryZoneChoiceDialog(stage);
        dlg.showAndWait();

        if (ButtonType.OK.equals(dlg.getResult())) {
            deliveryZone = dlg.getSelectedDeliveryZone();
            tfDeliveryZone.setText(deliveryZone.getName());
        }
    }

    /**
     * Adds every row marked as selected to invoices. With no marked row the dialog stays open;
     * otherwise it closes with OK. The table rows are expense invoices used as DocOrderInvoice
     * values.
     */
    public void handleChoice(ActionEvent actionEvent) {
        if (invoices == null) {
            invoices = new ArrayList<>();
        }

        boolean selected = false;
        for (int i = 0; i < docOrderInvoiceListTable.getItems().size(); i++) {
            DocOrderInvoice invoice = docOrderInvoiceListTable.getItems().get(i);
            if (invoice.isSelected()) {
                selected = true;
                invoices.add(invoice);
            }
        }

        if (!selected) {
            return;
        }

        stage.setResult(ButtonType.OK);
        // The close is deferred so the current action event can finish before the window goes
        // away.
        Platform.runLater(() -> stage.close());
    }

    /**
     * Resets every filter and reloads from the first page. A lone affiliate stays checked, since
     * it was checked automatically and is the user's only choice. Warehouse items are cleared only
     * when the affiliate checks were cleared too.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        cbType.getSelectionModel().select(null);
        if (cbAffiliate.getItems().size() > 1) {
            cbAffiliate.getCheckModel().clearChecks();
        }
        if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) {
            cbWarehouse.getCheckModel().clearChecks();
        }
        if (cbAffiliate.getItems().size() > 1) {
            cbWarehouse.getItems().clear();
        }
        tfCode.setText("");
        tfInvoiceCode.setText("");
        tfArticle.setText("");
        tfProductName.setText("");
        tfCounterparty.setText("");
        counterparty = null;
        tfStaticRoute.setText("");
        staticRoute = null;
        tfRoute.setText("");
        route = null;
        cbWithoutRoute.setSelected(false);
        tfDeliveryZone.setText("");
        deliveryZone = null;
        cbTareType.setValue(null);
        dpdateFrom.setValue(null);
        dpdateTo.setValue(null);
        dpdateCreateFrom.setValue(null);
        dpdateCreateTo.setValue(null);
        cbRegionType.setValue(null);

        // The saved snapshots are cleared as well, so a later refresh does not restore the old
        // filter values.
        affiliateSearchIds = null;
        warehouseSearchIds = null;
        typeSearchId = null;
        tareTypeId = null;

        cbProductExists.setSelected(false);
        cbTareExists.setSelected(false);

        handleSortChanged(docOrderInvoiceListTable.getSort());
    }
}
