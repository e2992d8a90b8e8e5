/*
 * Drives a JavaFX tab that lists active expense doc-order invoices in a paged, filterable table
 * and runs batch print, shipment and cancel actions on the ticked rows. refreshContent reloads the
 * filter lookups (affiliates, warehouses, order types, statuses, tare types) and re-reads any
 * picked static route, route, counterparty, retail warehouse and delivery zone, counting the
 * outstanding replies on the requestsToSent latch. When the last of those replies arrives and a
 * fetch is owed (listRequest), getList posts the current filters for one page. Every reply returns
 * to responseDone or responseError, which pick their branch by the request key and apply results
 * through Platform.runLater. Each batch action drains its own queue one invoice per server round
 * trip, the reply for one invoice starting the next until the queue is empty.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.DeliveryZone;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderInvoiceExpense;
import com.ralderia.wms.common.model.DocOrderOperation;
import com.ralderia.wms.common.model.DocOrderStatus;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.RegionType;
import com.ralderia.wms.common.model.RetailWarehouse;
import com.ralderia.wms.common.model.Route;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.common.model.TareType;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.CancelDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetCounterpartyRequest;
import com.ralderia.wms.wmsclient.net.request.GetDeliveryZoneRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderStatusOperationTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderTypeListForOperationTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetRetailWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.GetRouteRequest;
import com.ralderia.wms.wmsclient.net.request.GetStaticRouteRequest;
import com.ralderia.wms.wmsclient.net.request.GetTareTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceByOrderBarcodeRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceExpenseListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PrintPickListItemsGatheringInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.ShipmentDocOrderRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.ActivatedDocOrderExpenseViewDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.DeliveryZoneChoiceDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.RetailWarehouseChoiceDialog;
import com.ralderia.wms.wmsclient.stage.RouteChoiceDialog;
import com.ralderia.wms.wmsclient.stage.StaticRouteChoiceDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import java.util.stream.Collectors;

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
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import okhttp3.ResponseBody;

import org.apache.poi.util.IOUtils;
import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paging state comes from DataScrollableController: startRow, rowsCount, totalRows, loadedRows,
 * lastScrollIndex and the old* positions are read and written here, and handleScroll and
 * addScrollBarListener are called from it. The table gets this controller in init and as its sort
 * listener.
 */
public class ActivatedDocOrderExpenseListController
        extends DataScrollableController<DocOrderInvoiceExpense>
        implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<DocOrderInvoiceExpense> {

    /**
     * Request keys: each request is made with one of these strings, and responseDone and
     * responseError choose the branch to run by comparing reqKey with them. Some branches compare
     * the same text written as a literal, so the literal and the constant must stay equal.
     */
    private static final String REQ_DOC_ORDER_INVOICE_EXPENSE_LIST = "docorder_invoice_expense_list";
    private static final String REQ_DOC_ORDER_ORDERBARCODE_LIST = "docorder_invoice_orderbarcode";
    private static final String REQ_DOC_ORDER_INVOICE_EXPENSE_CANCEL = "docorder_invoice_expense_cancel";
    private static final String REQ_DOC_ORDER_INVOICE_EXPENSE_SHIPMENT = "docorder_invoice_expense_shipment";
    private static final String REQ_PRINT_INVOICE_PICK_LIST_ITEM_LIST = "print_invoice_pick_list_item_list";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_DOCORDER_TYPE_LIST = "docorder_type_list";
    private static final String REQ_DOCORDER_STATUS_LIST = "docorder_status_list";
    private static final String REQ_TARE_TYPE_LIST = "tare_type_list";
    private static final String REQ_STATICROUTE_CHECK = "staticroute_check";
    private static final String REQ_ROUTE_CHECK = "route_check";
    private static final String REQ_COUNTERPARTY_CHECK = "counterparty_check";
    private static final String REQ_RETAILWAREHOUSE_CHECK = "retailwarehouse_check";
    private static final String REQ_DELIVERYZONE_CHECK = "deliveryzone_check";
    private final Logger logger = LoggerFactory.getLogger(ActivatedDocOrderExpenseListController.class);
    /**
     * Column layout and model name for this list, loaded from the metadata cache in init; the
     * permission checks use its model name.
     */
    private ModelMetaData modelMetaData;
    @FXML
    private BorderPane tablePane;
    @FXML
    private Button bnExport;
    @FXML
    private ModelTable<DocOrderInvoiceExpense> docOrderInvoiceListTable;
    @FXML
    private ComboBox<DocOrderType> cbType;
    @FXML
    private ComboBox<RegionType> cbRegionType;
    @FXML
    private ComboBox<DocOrderOperation> cbDocOrderOperation;
    @FXML
    private ComboBox<DocOrderStatus> cbStatus;
    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;
    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;
    @FXML
    private ComboBox<TareType> cbTareType;
    @FXML
    private TextField tfCode;
    @FXML
    private TextField tfProductArticle;
    @FXML
    private TextField tfProductName;
    @FXML
    private CheckBox cbProductExists;
    @FXML
    private CheckBox cbTareExists;
    @FXML
    private TextField tfCounterparty;
    @FXML
    private TextField tfRetailWarehouse;
    @FXML
    private CheckBox cbSelectAll;
    @FXML
    private DatePicker dpdateFrom;
    @FXML
    private DatePicker dpdateTo;
    @FXML
    private DatePicker dpdateCreateFrom;
    @FXML
    private DatePicker dpdateCreateTo;
    @FXML
    private DatePicker dpdateFinishFrom;
    @FXML
    private DatePicker dpdateFinishTo;
    @FXML
    private TextField tfStaticRoute;
    @FXML
    private TextField tfRoute;
    @FXML
    private CheckBox cbWithoutRoute;
    @FXML
    private TextField tfDeliveryZone;
    @FXML
    private CheckBox cbFictitiousGathering;
    @FXML
    private Label lCountRows;
    @FXML
    private Button bnShipment;
    @FXML
    private Button bnCancel;
    @FXML
    private Button bnPrint;
    /**
     * Lookup filters picked in the choice dialogs. getList sends their ids, and refreshContent
     * re-reads each picked one from the server so names stay current and a deleted static route or
     * route is dropped.
     */
    private Counterparty counterparty;
    private RetailWarehouse retailWarehouse;
    private DeliveryZone deliveryZone;
    private StaticRoute staticRoute;
    private Route route;
    /**
     * Work queues for the three batch actions. The head is always the next invoice handled, and it
     * is removed before its request is sent, so an empty queue means that batch is over.
     */
    private List<DocOrderInvoiceExpense> printOrderList = new ArrayList<>();
    private List<DocOrderInvoiceExpense> cancelOrderList = new ArrayList<>();
    private List<DocOrderInvoiceExpense> shipmentOrderList = new ArrayList<>();
    /**
     * Ticked rows saved before a reload, so that the list reply can tick the same ids again on the
     * newly loaded row objects.
     */
    private List<DocOrderInvoiceExpense> selectedList = new ArrayList<>();
    /**
     * Gate for that snapshot: refreshContent takes it only while this is true and then clears it,
     * and the list reply sets it back after re-ticking, so one snapshot stands until a list reply
     * has used it.
     */
    private boolean selectedItems = true;
    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee;
    /**
     * Set from the employee's permissions in init; only permissionToAdd decides anything here,
     * namely whether shipment and cancel are shown.
     */
    private boolean permissionToEdit;
    private boolean permissionToAdd;
    private boolean permissionToDelete;
    /**
     * Counts replies still due in the current round: lookups, plus the list or barcode request. It
     * is replaced, never reset, because a CountDownLatch cannot be raised once made.
     */
    private CountDownLatch requestsToSent;
    /**
     * Set to OPERATION_TYPE_EXPENSE in init and sent with the type list, status list, list and
     * barcode requests.
     */
    private int operationType;
    /**
     * Marks that a list fetch is owed once the outstanding lookups have replied; the list reply
     * and the early-fetch branches clear it.
     */
    private boolean listRequest = false;
    /**
     * Becomes true on the first Search press and is never cleared; until then neither a sort
     * change nor refreshContent loads the list.
     */
    private boolean searchDown = false;
    /**
     * Filter choices captured before the lookup combos are cleared and refilled, used by the
     * lookup replies to re-check or re-select the same entries by id.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String typeSearchId;
    private String statusSearchId;
    private UUID tareTypeId;
    /**
     * Daemon timer that re-runs refreshContent every second while an earlier round still has
     * replies due; null when no retry is running.
     */
    private Timer timer;
    /**
     * Controller of the open invoice view, or null. While non-null, refreshContent refreshes the
     * view as well and onBarcodeScanned ignores scans.
     */
    private ActivatedDocOrderExpenseViewController activatedDocOrderExpenseViewController;

    /**
     * Joins the ids of the checked affiliates with commas, e.g. two checked give "id1,id2". With
     * none checked it returns null instead of an empty string, and every caller tests for null.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate affiliate : affiliates) {
            if (!sb.toString().equals("")) {
                sb.append(",");
            }
            sb.append(affiliate.getId().toString());
        }
        if (!sb.toString().equals("")) {
            return sb.toString();
        }
        return null;
    }

    /**
     * Same comma join for checked warehouses; null when nothing is checked.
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
     * Reloads the tab. changedObjectNames names the kinds of objects that changed, and an empty
     * list means reload everything. The method captures the current filter choices, builds one
     * lookup per affected kind, counts them on a new latch and sends them. If Search has been
     * pressed, it either leaves the list fetch to the reply that brings the count to zero or
     * fetches the list at once when no lookup was needed.
     */
    public void refreshContent(List<String> changedObjectNames) {
        // A previous round still has replies due and a list fetch owed. Starting a new round now
        // would replace the latch those replies count down, so this call is retried later instead.
        if (listRequest && requestsToSent != null && requestsToSent.getCount() > 0) {
            logger.debug("Timer is started...ActivatedDocOrderExpenseListController");
            // Retry every second until the pending lookups have finished
            if (timer == null) {
                // The null check keeps each retry tick from starting another timer. true makes it
                // a daemon thread, so it does not keep the JVM alive.
                timer = new Timer(true);
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // The task runs on the timer's own thread, so the retry is handed to the
                        // FX thread, where the controls are read.
                        Platform.runLater(() -> {
                            refreshContent(changedObjectNames);
                        });
                    }
                };
                timer.schedule(timerTask, 0, 1000);
            }
            return;
        }
        // Reaching here means nothing is pending, so a retry timer left from an earlier call is
        // stopped and dropped.
        if (timer != null) {
            logger.debug("Timer is stopped...ActivatedDocOrderExpenseListController");
            timer.cancel();
            timer.purge();
            timer = null;
        }
        // Selections are captured before the lookup replies clear and refill the combos, so those
        // replies can re-check or re-select them.
        affiliateSearchIds = getAffiliateIds();
        logger.debug("getWarehouseIds...RefreshContent...ActivatedDocOrderExpenseListController");
        warehouseSearchIds = getWarehouseIds();
        typeSearchId = cbType.getValue() == null ? null : cbType.getValue().getId();
        statusSearchId = cbStatus.getValue() == null ? null : cbStatus.getValue().getId();
        tareTypeId = cbTareType.getValue() == null ? null : cbTareType.getValue().getId();
        // Snapshot of ticked rows, taken only once per list reply; see selectedItems.
        if (selectedItems) {
            selectedItems = false;
            selectedList = docOrderInvoiceListTable.getItems().stream().filter(dock -> dock.isSelected()).collect(Collectors.toList());
        }
        // Every lookup that will be sent adds one here, and the latch below is sized from it.
        int requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetStaticRouteRequest staticRouteRequest = null;
        GetRouteRequest routeRequest = null;
        GetCounterpartyRequest counterpartyRequest = null;
        GetRetailWarehouseRequest retailWarehouseRequest = null;
        GetDeliveryZoneRequest deliveryZoneRequest = null;
        // The type list request takes the operation type as text, e.g. an operation type of 2 is
        // sent as "2".
        StringBuilder sb = new StringBuilder(String.valueOf(operationType));
        GetDocOrderTypeListForOperationTypeRequest typeListRequest = null;
        GetDocOrderStatusOperationTypeListRequest statusListRequest = null;
        GetTareTypeListRequest tareTypeListRequest = null;
        // Affiliates also reload when warehouses or storage areas change, because the affiliate
        // reply goes on to request the warehouse list.
        boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate") ||
                changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        boolean typeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("docordertype");
        if (typeChange) {
            requestCount++;
            typeListRequest = new GetDocOrderTypeListForOperationTypeRequest(sb.toString(), this, REQ_DOCORDER_TYPE_LIST);
        }
        // Statuses reload only on a full refresh; no changed-object name selects them.
        boolean statusChange = changedObjectNames.size() == 0;
        if (statusChange) {
            requestCount++;
            statusListRequest = new GetDocOrderStatusOperationTypeListRequest(operationType, this, REQ_DOCORDER_STATUS_LIST);
        }
        boolean tareTypeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("taretype");
        if (tareTypeChange) {
            requestCount++;
            tareTypeListRequest = new GetTareTypeListRequest(this, REQ_TARE_TYPE_LIST);
        }
        // One extra count for the warehouse list that the affiliate reply will request for the
        // captured affiliates; responseError counts it down itself if the affiliate request fails.
        // E.g. a full refresh with two affiliates checked and no picked route or counterparty
        // gives affiliate 1 + warehouse 1 + type 1 + status 1 + tare 1 = 5.
        if (affiliateChange && affiliateSearchIds != null) {
            requestCount++;
        }
        boolean staticRouteChange = changedObjectNames.size() == 0 || changedObjectNames.contains("staticroute");
        // Check requests are made only for values already picked, to re-read them from the server.
        if (staticRouteChange && staticRoute != null) {
            staticRouteRequest = new GetStaticRouteRequest(staticRoute.getId(), this, REQ_STATICROUTE_CHECK);
            requestCount++;
        }
        boolean routeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("route");
        if (routeChange && route != null) {
            routeRequest = new GetRouteRequest(route.getId(), this, REQ_ROUTE_CHECK);
            requestCount++;
        }
        boolean counterpartyChange = changedObjectNames.size() == 0 || changedObjectNames.contains("counterparty");
        if (counterpartyChange && counterparty != null) {
            counterpartyRequest = new GetCounterpartyRequest(counterparty.getId(), this, REQ_COUNTERPARTY_CHECK);
            requestCount++;
        }
        boolean retailWarehouseChange = changedObjectNames.size() == 0 || changedObjectNames.contains("retailwarehouse");
        if (retailWarehouseChange && retailWarehouse != null) {
            retailWarehouseRequest = new GetRetailWarehouseRequest(retailWarehouse.getId(), this, REQ_RETAILWAREHOUSE_CHECK);
            requestCount++;
        }
        boolean deliveryZoneChange = changedObjectNames.size() == 0 || changedObjectNames.contains("delivery_zone");
        if (deliveryZoneChange && deliveryZone != null) {
            deliveryZoneRequest = new GetDeliveryZoneRequest(deliveryZone.getId(), this, REQ_DELIVERYZONE_CHECK);
            requestCount++;
        }
        // The latch is made before any request is sent, so no early reply can count down the latch
        // of an older round.
        requestsToSent = new CountDownLatch(requestCount);
        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }
        if (typeListRequest != null) {
            typeListRequest.makeRequest();
        }
        if (statusListRequest != null) {
            statusListRequest.makeRequest();
        }
        if (tareTypeListRequest != null) {
            tareTypeListRequest.makeRequest();
        }
        // These conditions repeat the ones that built each request, so a request is sent only when
        // it was created.
        if (staticRouteChange && staticRoute != null) {
            staticRouteRequest.makeRequest();
        }
        if (routeChange && route != null) {
            routeRequest.makeRequest();
        }
        if (counterpartyChange && counterparty != null) {
            counterpartyRequest.makeRequest();
        }
        if (retailWarehouseChange && retailWarehouse != null) {
            retailWarehouseRequest.makeRequest();
        }
        if (deliveryZoneChange && deliveryZone != null) {
            deliveryZoneRequest.makeRequest();
        }
        // Before the first Search press the table is left as it is. With lookups outstanding the
        // fetch is deferred to the reply that brings the count to zero; with none, a one-count
        // latch is made for the list reply to count down, and the list is fetched now.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
            }
        }
        // The list reply turns both buttons back on once no batch of that kind is queued.
        bnShipment.setDisable(true);
        bnCancel.setDisable(true);
        // Keeps an open invoice view in step with the refreshed data.
        if (activatedDocOrderExpenseViewController != null) {
            activatedDocOrderExpenseViewController.refreshContent();
        }
    }

    /**
     * Empties the warehouse combo, checks first and then items, and asks for the warehouses of the
     * given comma-joined affiliate ids; the warehouse reply refills the combo and re-checks the
     * captured ids.
     */
    private void loadWarehouses(String affiliateIds) {
        logger.debug("loadWarehouses...ActivatedDocOrderExpenseListController");
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Has to run before any refresh: it attaches the table, sets the operation type, loads the
     * metadata, fills the enum combos with translated cells and reads the employee and permissions
     * used later. No lookup or list request is sent here.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        setTable(docOrderInvoiceListTable);
        operationType = DocOrderType.OPERATION_TYPE_EXPENSE;
        modelMetaData = ModelMetaDataCache.getInstance().get("docorder_invoice_select_expense");
        // Region types and order operations are fixed enums filled once here; the other combos are
        // filled by server replies.
        cbRegionType.getItems().addAll(RegionType.values());
        // The cell factory draws the drop-down rows and the button cell draws the closed combo;
        // both show the translated display key, and empty cells show no text.
        cbRegionType.setCellFactory(param -> new ListCell<RegionType>() {
            @Override
            protected void updateItem(RegionType item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) setText(null);
                else setText(Translation.translate(item.getDisplay()));
            }
        });
        cbRegionType.setButtonCell(new ListCell<RegionType>() {
            @Override
            protected void updateItem(RegionType item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) setText(null);
                else setText(Translation.translate(item.getDisplay()));
            }
        });
        cbDocOrderOperation.getItems().addAll(DocOrderOperation.values());
        cbDocOrderOperation.setCellFactory(param -> new ListCell<DocOrderOperation>() {
            @Override
            protected void updateItem(DocOrderOperation item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) setText(null);
                else setText(Translation.translate(item.getDisplay()));
            }
        });
        cbDocOrderOperation.setButtonCell(new ListCell<DocOrderOperation>() {
            @Override
            protected void updateItem(DocOrderOperation item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) setText(null);
                else setText(Translation.translate(item.getDisplay()));
            }
        });
        // When the affiliate drop-down closes, the warehouse list is rebuilt for the affiliates
        // now checked. Warehouse checks are captured first so the reply can restore those that
        // still exist; with no affiliate checked the warehouse combo is simply emptied.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String afiliateIds = getAffiliateIds();
            logger.debug("getWarehouseIds...cbAffiliate.addEventHandler...ActivatedDocOrderExpenseListController");
            warehouseSearchIds = getWarehouseIds();
            if (afiliateIds != null) {
                loadWarehouses(afiliateIds);
            } else {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
            }
        });
        // The session employee is also used by refreshContent to choose between the full affiliate
        // list for admins and the employee's own list.
        currEmployee = Session.getInstance().getEmployee();
        permissionToEdit = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        permissionToAdd = false;
        // Add rights are tested with the WRITE permission, the same permission as edit rights.
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToAdd = true;
        }
        permissionToDelete = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.DELETE)) {
            permissionToDelete = true;
        }
        // Without that right, shipment and cancel are hidden; the list reply only re-enables
        // visible buttons, so hidden ones stay off.
        if (!permissionToAdd) {
            bnShipment.setVisible(false);
            bnCancel.setVisible(false);
        }
        docOrderInvoiceListTable.setSortListener(this);
        // Sort listener is set before init so sort changes made by the table reach
        // handleSortChanged.
        docOrderInvoiceListTable.init(modelMetaData, this);
        docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);
    }

    /**
     * Builds a FilteredTableRequest from the controls as they are now, not from the captured
     * search fields, and posts it for count rows from start. The reply lands in the list branch of
     * responseDone. A null or empty order falls back to the table's current sort.
     */
    @Override
    public void getList(List<String> order, int start, int count) {
        if (order == null || order.size() == 0) order = docOrderInvoiceListTable.getSort();
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        logger.debug("getWarehouseIds...getList...ActivatedDocOrderExpenseListController");
        String warehouseIds = getWarehouseIds();
        // The operation type is always sent; every other filter is added only when set.
        filterMap.put("operationType", operationType);
        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
        }
        // With no status picked, the filter is a fixed comma-joined set of active statuses. NEW,
        // CANCEL and CLOSED, which the status combo also leaves out, are not in it.
        if (cbStatus.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("statusId", cbStatus.getSelectionModel().getSelectedItem().getId());
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("FOR_SELECTION").
                    append(",").append("SELECTION_PROCESS").
                    append(",").append("CONFIRMATION_SELECTION").
                    append(",").append("SELECTION_CONFIRMED").
                    append(",").append("SELECTED").
                    append(",").append("SHIPPED");
            sb.append(",").append("FOR_LOADING").
                    append(",").append("LOADING_PROCESS").
                    append(",").append("LOADED");
            sb.append(",").append("FOR_CONTROL").
                    append(",").append("CONTROL_PROCESS").
                    append(",").append("CONTROL_FINISH");
            filterMap.put("statusId", sb.toString());
        }
        // Comma-joined id strings from the check combos, left out entirely when nothing is
        // checked.
        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        if (cbTareType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("tareTypeId", cbTareType.getSelectionModel().getSelectedItem().getId());
        }
        // Blank text fields are left out of the filter rather than sent as empty strings.
        if (tfCode.getText() != null && !tfCode.getText().equals("")) {
            filterMap.put("code", tfCode.getText());
        }
        if (tfProductArticle.getText() != null && !tfProductArticle.getText().equals("")) {
            filterMap.put("productArticle", tfProductArticle.getText());
        }
        if (tfProductName.getText() != null && !tfProductName.getText().equals("")) {
            filterMap.put("productName", tfProductName.getText());
        }
        if (counterparty != null) {
            filterMap.put("counterpartyId", counterparty.getId());
        }
        if (retailWarehouse != null) {
            filterMap.put("retailWarehouseId", retailWarehouse.getId());
        }
        // Dates go as yyyy-MM-dd text, and each bound is sent only when its picker has a value, so
        // a range may be open on either side.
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
        if (dpdateFinishFrom.getValue() != null) {
            filterMap.put("fromFinishDate", dpdateFinishFrom.getValue().format(df));
        }
        if (dpdateFinishTo.getValue() != null) {
            filterMap.put("toFinishDate", dpdateFinishTo.getValue().format(df));
        }
        // Enum filters are sent as their asInt value.
        if (cbRegionType.getValue() != null) {
            filterMap.put("regionType", cbRegionType.getValue().asInt());
        }
        if (staticRoute != null) {
            filterMap.put("staticRouteId", staticRoute.getId());
        }
        if (route != null) {
            filterMap.put("routeId", route.getId());
        }
        // Check boxes add a true flag only when ticked; unticked boxes send nothing rather than
        // false.
        if (cbWithoutRoute.isSelected()) {
            filterMap.put("withoutRoute", Boolean.valueOf(true));
        }
        if (cbProductExists.isSelected()) {
            filterMap.put("productExists", Boolean.valueOf(true));
        }
        if (cbTareExists.isSelected()) {
            filterMap.put("tareExists", Boolean.valueOf(true));
        }
        if (deliveryZone != null) {
            filterMap.put("deliveryZoneId", deliveryZone.getId());
        }
        // Archived invoices are always excluded from this list.
        filterMap.put("isarchive", Boolean.valueOf(false));
        if (cbDocOrderOperation.getValue() != null) {
            filterMap.put("docOrderOperation", cbDocOrderOperation.getValue().asInt());
        }
        if (cbFictitiousGathering.isSelected()) {
            filterMap.put("fictitiousGathering", Boolean.valueOf(true));
        }
        // Paging values are passed through unchanged; the reply's own start is what the table
        // shows.
        params.setOrder(order);
        params.setStart(Integer.valueOf(start));
        params.setCount(Integer.valueOf(count));
        PostDocOrderInvoiceExpenseListRequest req = new PostDocOrderInvoiceExpenseListRequest(params, this, REQ_DOC_ORDER_INVOICE_EXPENSE_LIST);
        req.makeRequest();
    }

    /**
     * Only double clicks on a row open the invoice; single clicks and clicks on the header are
     * ignored.
     */
    @FXML
    private void handleTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) {
            return;
        }
        if (docOrderInvoiceListTable.checkMouseEventOnHeader(ev)) {
            return;
        }
        editSelectedDocOrderInvoice();
    }

    /**
     * Writes the table as shown into a new temp .xlsx file and opens it with the desktop's default
     * program; I/O failures are rethrown as unchecked exceptions.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("ActivatedDocOrderList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, docOrderInvoiceListTable);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Lets the user edit the column setup. The dialog sees listViewOnly on and selectable off, and
     * the table's own values of both are put back whichever button closes it.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = docOrderInvoiceListTable.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(this.tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        // Only OK applies the edited metadata; any other result leaves the table as it was.
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            // Loaded rows are copied, with the change time set on each copy, before the table is
            // initialised with the new metadata, and the copies are added back so the current page
            // stays without a new fetch.
            List<DocOrderInvoiceExpense> docOrderInvoiceExpenses = new ArrayList<>();
            for (DocOrderInvoiceExpense docOrderInvoiceExpense : docOrderInvoiceListTable.getItems()) {
                docOrderInvoiceExpenses.add(new DocOrderInvoiceExpense(docOrderInvoiceExpense));
                docOrderInvoiceExpenses.get(docOrderInvoiceExpenses.size() - 1).setChangeTime(docOrderInvoiceExpense.getChangeTime());
            }
            docOrderInvoiceListTable.init(md, this);
            docOrderInvoiceListTable.getItems().addAll(docOrderInvoiceExpenses);
            docOrderInvoiceListTable.refresh();
            docOrderInvoiceListTable.updateWidth(docOrderInvoiceListTable.getWidth());
            docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);
            // The edited layout is saved on the server; its reply matches no branch in
            // responseDone and only reaches the shared tail.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Enter opens the selected invoice; arrow and page keys call the base class's handleScroll,
     * which is what pages further rows in.
     */
    @FXML
    private void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedDocOrderInvoice();
            return;
        }
        if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP ||
                ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
            return;
        }
    }

    /**
     * Shows the invoice view and blocks in showAndWait. Its controller is held in a field only
     * while the view is open, so refreshContent can refresh it and onBarcodeScanned ignores scans
     * meanwhile.
     */
    @Override
    public void editObject(DocOrderInvoiceExpense invoice) {
        if (invoice == null) {
            return;
        }
        ActivatedDocOrderExpenseViewDialog dlg = new ActivatedDocOrderExpenseViewDialog(this.tabHolder.getOwnerWindow(), invoice);
        this.activatedDocOrderExpenseViewController = dlg.getController();
        dlg.showAndWait();
        this.activatedDocOrderExpenseViewController = null;
    }

    @Override
    public void removeObject(DocOrderInvoiceExpense invoice) {
    }

    private void editSelectedDocOrderInvoice() {
        DocOrderInvoiceExpense invoice = docOrderInvoiceListTable.getSelectionModel().getSelectedItem();
        if (invoice != null) {
            editObject(invoice);
        }
    }

    /**
     * Row objects are replaced on every reload, so the earlier selection is found again by id;
     * nothing is selected if that id is not on the new page.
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
     * Synchronized on the controller, the same lock onBarcodeScanned holds while it swaps in a
     * larger latch, so a count-down cannot fall between reading the old count and replacing the
     * latch.
     */
    private synchronized void countDownRequests() {
        requestsToSent.countDown();
    }

    /**
     * Handles each successful reply. Each branch is picked by reqKey, counts the reply down on the
     * latch where it belongs to a round, and applies the result through Platform.runLater. Every
     * call then reaches the shared tail, which posts the owed list fetch once nothing is left to
     * wait for.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // Affiliate replies, admin or per-employee, refill the combo. A single affiliate is
        // checked automatically; otherwise every affiliate whose id appears in the captured string
        // is checked again. indexOf matches on text, so a captured "id1,id2" re-checks both id1
        // and id2.
        if ("affiliate_list".equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            countDownRequests();
            Platform.runLater(() -> {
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
                // Warehouses are requested for whatever ended up checked; that reply uses the
                // extra count refreshContent reserved for it.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }
                // The list is queried again here only when no affiliate stays checked although
                // some were captured before the reload; listRequest is cleared first so later
                // lookup responses do not query it a second time. Otherwise the warehouse reply
                // or the end of responseDone queries it.
                if (listRequest && affiliateIds == null && affiliateSearchIds != null) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Affiliates loaded...ActivatedDocOrderExpenseListController");
        }
        // Warehouse replies refill the combo the same way: a single warehouse is checked,
        // otherwise the captured ids are checked again. If a fetch is owed and warehouses had been
        // captured but none is checked now, the list is fetched here and listRequest cleared.
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            countDownRequests();
            Platform.runLater(() -> {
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
                logger.debug("getWarehouseIds...REQ_WAREHOUSE_LIST...ActivatedDocOrderExpenseListController");
                String warehouseIds = getWarehouseIds();
                if (listRequest && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Warehouses loaded...ActivatedDocOrderExpenseListController");
        }
        if (reqKey.equals(REQ_TARE_TYPE_LIST)) {
            List<TareType> tareTypeList = (List<TareType>) resultInstance;
            countDownRequests();
            Platform.runLater(() -> {
                cbTareType.getItems().clear();
                cbTareType.getItems().addAll(tareTypeList);
                // The captured tare type is found again by id among the new objects.
                if (tareTypeId != null) {
                    for (int i = 0; i < tareTypeList.size(); i++) {
                        if (tareTypeList.get(i).getId().equals(tareTypeId)) {
                            cbTareType.getSelectionModel().select(tareTypeList.get(i));
                        }
                    }
                }
                // When a fetch is owed and the selected tare type id differs from the captured one
                // (both null counts as equal), the list is fetched now and listRequest cleared.
                if (listRequest && (cbTareType.getValue() != null || tareTypeId != null) &&
                        (cbTareType.getValue() == null || !cbTareType.getValue().getId().equals(tareTypeId))) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("TareType loaded...ActivatedDocOrderExpenseListController");
        }
        // Types are refilled and the captured type id selected again; no list fetch is made from
        // this branch.
        if ("docorder_type_list".equals(reqKey)) {
            countDownRequests();
            List<DocOrderType> typeList = (List<DocOrderType>) resultInstance;
            Platform.runLater(() -> {
                this.cbType.getItems().clear();
                for (int i = 0; i < typeList.size(); i++) {
                    this.cbType.getItems().add(typeList.get(i));
                    if (typeList.get(i).getId().equals(this.typeSearchId)) {
                        this.cbType.getSelectionModel().select(typeList.get(i));
                    }
                }
                this.logger.debug("Order types loaded...ActivatedDocOrderExpenseListController");
            });
        }
        // A check reply replaces the picked static route; a null or deleted one clears the field
        // and the filter. The update is posted before the count-down, and runLater runs tasks in
        // posting order, so a list fetch posted by the tail of this same call reads the updated
        // value.
        if (reqKey.equals(REQ_STATICROUTE_CHECK)) {
            Platform.runLater(() -> {
                this.staticRoute = (StaticRoute) resultInstance;
                if (this.staticRoute == null || this.staticRoute.isDeleted()) {
                    this.tfStaticRoute.setText("");
                    this.staticRoute = null;
                } else {
                    this.tfStaticRoute.setText(this.staticRoute.getName());
                }
            });
            countDownRequests();
        }
        // Route check works the same way, showing the route through toString as handleRouteChoice
        // does.
        if (reqKey.equals(REQ_ROUTE_CHECK)) {
            Platform.runLater(() -> {
                this.route = (Route) resultInstance;
                if (this.route == null || this.route.isDeleted()) {
                    this.tfRoute.setText("");
                    this.route = null;
                } else {
                    this.tfRoute.setText(this.route.toString());
                }
            });
            countDownRequests();
        }
        // Counterparty, retail warehouse and delivery zone are cleared only when the reply is
        // null; no deleted flag is checked for them.
        if (reqKey.equals(REQ_COUNTERPARTY_CHECK)) {
            Platform.runLater(() -> {
                this.counterparty = (Counterparty) resultInstance;
                if (this.counterparty == null) {
                    this.tfCounterparty.setText("");
                } else {
                    this.tfCounterparty.setText(this.counterparty.getName());
                }
            });
            countDownRequests();
        }
        if (reqKey.equals(REQ_RETAILWAREHOUSE_CHECK)) {
            Platform.runLater(() -> {
                this.retailWarehouse = (RetailWarehouse) resultInstance;
                if (this.retailWarehouse == null) {
                    this.tfRetailWarehouse.setText("");
                } else {
                    this.tfRetailWarehouse.setText(this.retailWarehouse.getName());
                }
            });
            countDownRequests();
        }
        if (reqKey.equals(REQ_DELIVERYZONE_CHECK)) {
            Platform.runLater(() -> {
                this.deliveryZone = (DeliveryZone) resultInstance;
                if (this.deliveryZone == null) {
                    this.tfDeliveryZone.setText("");
                } else {
                    this.tfDeliveryZone.setText(this.deliveryZone.getName());
                }
            });
            countDownRequests();
        }
        // NEW, CANCEL and CLOSED are not offered, the same set left out of getList's default
        // status filter; the captured status id is selected again.
        if ("docorder_status_list".equals(reqKey)) {
            List<DocOrderStatus> statusList = (List<DocOrderStatus>) resultInstance;
            countDownRequests();
            Platform.runLater(() -> {
                this.cbStatus.getItems().clear();
                for (int i = 0; i < statusList.size(); i++) {
                    if (!statusList.get(i).getId().equals("NEW") && !statusList.get(i).getId().equals("CANCEL") && !statusList.get(i).getId().equals("CLOSED")) {
                        this.cbStatus.getItems().add(statusList.get(i));
                        if (statusList.get(i).getId().equals(this.statusSearchId)) {
                            this.cbStatus.getSelectionModel().select(statusList.get(i));
                        }
                    }
                }
                this.logger.debug("Order statuses loaded...ActivatedDocOrderExpenseListController");
            });
        }
        // The list reply counts down and clears listRequest at once, before the table is updated
        // on the FX thread.
        if ("docorder_invoice_expense_list".equals(reqKey)) {
            this.logger.debug("in response done expense list...ActivatedDocOrderExpenseListController");
            FilteredTableResponse<DocOrderInvoiceExpense> resp = (FilteredTableResponse<DocOrderInvoiceExpense>) resultInstance;
            ObservableList<DocOrderInvoiceExpense> rows = FXCollections.observableArrayList(resp.getRows());
            countDownRequests();
            this.listRequest = false;
            int rowCount = resp.getFullCount();
            Platform.runLater(() -> {
                // A button comes back only when it is visible, still disabled and no batch of its
                // kind is queued, so a running batch keeps its button off.
                if (this.bnShipment.isDisabled() && this.bnShipment.isVisible() && this.shipmentOrderList.size() == 0) {
                    this.bnShipment.setDisable(false);
                }
                if (this.bnCancel.isDisabled() && this.bnCancel.isVisible() && this.cancelOrderList.size() == 0) {
                    this.bnCancel.setDisable(false);
                }
                this.totalRows = rowCount;
                this.startRow = resp.getStart();
                // Selection and first visible index are read before the items are swapped, so they
                // describe the old page.
                DocOrderInvoiceExpense invoice = this.docOrderInvoiceListTable.getSelectionModel().getSelectedItem();
                this.lastScrollIndex = this.docOrderInvoiceListTable.getFirstVisibleIndex();
                this.docOrderInvoiceListTable.getItems().clear();
                this.docOrderInvoiceListTable.setItems(rows);
                this.loadedRows = rows.size();
                this.logger.debug(String.format("Loaded %d rows from %d...ActivatedDocOrderExpenseListController", Integer.valueOf(this.loadedRows), Integer.valueOf(this.startRow)));
                // Label reads e.g. "<browsing> 51 - 100 <from> 230" for start 50 with 50 rows
                // loaded; when the total is 0 the first number is shown as 0.
                this.lCountRows.setText(Translation.translate("common.browsing") + " " + ((this.totalRows > 0) ? (this.startRow + 1) : Integer.valueOf(0)) + " - " + (this.startRow + this.loadedRows) + " " + Translation.translate("common.from") + " " + this.totalRows);
                // The previous selection is restored by id when that invoice is still on the page.
                if (invoice != null) {
                    selectObjectById(invoice.getId());
                }
                addScrollBarListener();
                // Rows whose id is in the pre-reload snapshot are ticked again, then the next
                // refresh is allowed to take a new snapshot.
                for (DocOrderInvoiceExpense selectedInvoice : this.docOrderInvoiceListTable.getItems()) {
                    for (DocOrderInvoiceExpense invoiceExpense : this.selectedList) {
                        if (invoiceExpense.getId().equals(selectedInvoice.getId())) {
                            selectedInvoice.setSelected(true);
                            break;
                        }
                    }
                }
                this.docOrderInvoiceListTable.refresh();
                this.selectedItems = true;
            });
        }
        // Barcode reply: no match and several matches each show an error; exactly one match opens
        // its invoice view.
        if (reqKey.equals(REQ_DOC_ORDER_ORDERBARCODE_LIST)) {
            List<DocOrderInvoice> resp = (List<DocOrderInvoice>) resultInstance;
            countDownRequests();
            Platform.runLater(() -> {
                if (resp.size() == 0) {
                    AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.docorder.barcode.notfound"), new ButtonType[]{ButtonType.OK});
                    alert.showAndWait();
                    return;
                }
                if (resp.size() > 1) {
                    AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.docorder.barcode.manyfound"), new ButtonType[]{ButtonType.OK});
                    alert.showAndWait();
                    return;
                }
                if (resp.size() == 1) {
                    ActivatedDocOrderExpenseViewDialog dlg = new ActivatedDocOrderExpenseViewDialog(this.tabHolder.getOwnerWindow(), resp.get(0));
                    this.activatedDocOrderExpenseViewController = dlg.getController();
                    dlg.showAndWait();
                    this.activatedDocOrderExpenseViewController = null;
                }
            });
        }
        // A successful cancel moves on to the next queued invoice; after the last one "task" is
        // sent to the update endpoint. The cancel button stays disabled here, and the list reply's
        // check turns it back on once the queue is empty.
        if ("docorder_invoice_expense_cancel".equals(reqKey)) {
            Platform.runLater(() -> {
                this.docOrderInvoiceListTable.refresh();
                if (this.cancelOrderList.size() > 0) {
                    cancel(this.cancelOrderList.get(0));
                } else {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                }
            });
        }
        // Shipment replies continue their queue the same way.
        if ("docorder_invoice_expense_shipment".equals(reqKey)) {
            Platform.runLater(() -> {
                this.docOrderInvoiceListTable.refresh();
                if (this.shipmentOrderList.size() > 0) {
                    shipment(this.shipmentOrderList.get(0));
                } else {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                }
            });
        }
        // Copies the PDF body in 8192-byte chunks into a new temp file and opens it with the
        // desktop viewer. Streams are closed quietly after the copy and again in finally, so an
        // I/O failure is only logged and the batch still goes on.
        if (reqKey.equals("print_invoice_pick_list_item_list")) {
            ResponseBody rb = (ResponseBody) resultInstance;
            Platform.runLater(() -> {
                this.docOrderInvoiceListTable.refresh();
                InputStream initialStream = null;
                OutputStream outStream = null;
                try {
                    initialStream = rb.byteStream();
                    File targetFile = File.createTempFile("invoice", ".pdf");
                    outStream = new FileOutputStream(targetFile);
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = initialStream.read(buffer)) != -1) {
                        outStream.write(buffer, 0, bytesRead);
                    }
                    IOUtils.closeQuietly(initialStream);
                    IOUtils.closeQuietly(outStream);
                    Desktop desktop = Desktop.getDesktop();
                    desktop.open(targetFile);
                } catch (IOException e) {
                    this.logger.error("Invoice file could not be written or opened", e);
                } finally {
                    IOUtils.closeQuietly(initialStream);
                    IOUtils.closeQuietly(outStream);
                }
                // Next queued invoice, or the print button back on when the queue is empty.
                if (this.printOrderList.size() > 0) {
                    print(this.printOrderList.get(0));
                } else {
                    this.bnPrint.setDisable(false);
                }
            });
        }
        // Every reply, whichever branch ran, ends here. While replies are still due nothing more
        // happens; once the count is zero the wait returns at once and an owed list fetch is
        // posted to the FX thread.
        if (this.requestsToSent.getCount() > 0L) {
            return;
        }
        try {
            this.requestsToSent.await(15L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Platform.runLater(() -> {
            if (this.listRequest) {
                getList(this.docOrderInvoiceListTable.getSort(), this.startRow, this.rowsCount);
            }
        });
    }

    /**
     * Handles failed replies. Lookup and barcode failures still count down so the round can
     * finish, then the server's message is shown in an alert and any running batch moves on to its
     * next invoice.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        if ((isLookupRequest(reqKey) || reqKey.equals(REQ_DOC_ORDER_ORDERBARCODE_LIST)) && this.requestsToSent != null) {
            countDownRequests();
            // A failed affiliate list also stands for the warehouse list it would have requested.
            if ((reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) && this.affiliateSearchIds != null) {
                countDownRequests();
            }
            // When this failure was the last reply due, the owed list fetch is made from here, as
            // no successful reply is left to reach responseDone's tail.
            if (this.requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (this.listRequest) {
                        getList(this.docOrderInvoiceListTable.getSort(), this.startRow, this.rowsCount);
                    }
                });
            }
        }
        // The error message is tried as a ServerResponse JSON body; a message that does not parse
        // leaves resp null.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = error.getMessage() == null ? null : om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException jsonProcessingException) {
        }
        String msg;
        // A parsed response shows its translated message key, formatted with its data when there
        // is any; if formatting throws, the bare translation is used.
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), new Object[]{resp.getData()});
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null) {
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = (error.getLocalizedMessage() != null) ? error.getLocalizedMessage() : error.getMessage();
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, new ButtonType[]{ButtonType.OK});
            alert.showAndWait();
            // Failed batch steps move on just like successful ones; when the queue is empty the
            // button is enabled again and "task" is sent.
            if (reqKey.equals("print_invoice_pick_list_item_list")) {
                this.docOrderInvoiceListTable.refresh();
                if (this.printOrderList.size() > 0) {
                    print(this.printOrderList.get(0));
                } else {
                    this.bnPrint.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                }
            }
            if (reqKey.equals("docorder_invoice_expense_cancel")) {
                this.docOrderInvoiceListTable.refresh();
                if (this.cancelOrderList.size() > 0) {
                    cancel(this.cancelOrderList.get(0));
                } else {
                    this.bnCancel.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                }
            }
            if (reqKey.equals("docorder_invoice_expense_shipment")) {
                this.docOrderInvoiceListTable.refresh();
                if (this.shipmentOrderList.size() > 0) {
                    shipment(this.shipmentOrderList.get(0));
                } else {
                    this.bnShipment.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                }
            }
        });
    }

    /**
     * Keys whose replies count toward the lookup latch; the list, print, cancel, shipment and
     * metadata-save keys are not among them.
     */
    private boolean isLookupRequest(String reqKey) {
        return reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE) || reqKey.equals(REQ_WAREHOUSE_LIST)
                || reqKey.equals(REQ_DOCORDER_TYPE_LIST) || reqKey.equals(REQ_DOCORDER_STATUS_LIST) || reqKey.equals(REQ_TARE_TYPE_LIST)
                || reqKey.equals(REQ_STATICROUTE_CHECK) || reqKey.equals(REQ_ROUTE_CHECK) || reqKey.equals(REQ_COUNTERPARTY_CHECK)
                || reqKey.equals(REQ_RETAILWAREHOUSE_CHECK) || reqKey.equals(REQ_DELIVERYZONE_CHECK);
    }

    /**
     * Ignored until Search has been pressed once. After that, any sort change restarts at the
     * first page of ROWS_PER_PAGE rows and resets the base class's old and loaded positions to
     * match.
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        if (!this.searchDown) {
            return;
        }
        this.startRow = 0;
        this.rowsCount = ROWS_PER_PAGE;
        this.oldStartRow = this.startRow;
        this.oldRowsCount = this.rowsCount;
        this.loadedRows = 0;
        getList(sortFields, this.startRow, this.rowsCount);
    }

    @Override
    public boolean canBeClosed() {
        return true;
    }

    @Override
    public String getModelMetadataName() {
        return this.modelMetaData.getModelName();
    }

    /**
     * Search enables list loading for the rest of the tab's life and loads the first page with the
     * table's current sort.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        this.searchDown = true;
        handleSortChanged(this.docOrderInvoiceListTable.getSort());
    }

    /**
     * On OK the picked counterparty becomes a filter and its name is shown; any other result keeps
     * the old pick. The list is not reloaded until Search or a sort change.
     */
    public void handleCounterpartyChoice() {
        CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(this.tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            this.counterparty = dlg.getSelectedCounterparty();
            this.tfCounterparty.setText(this.counterparty.getName());
        }
    }

    /**
     * Same pattern for the retail warehouse filter.
     */
    public void handleRetailWarehouseChoice() {
        RetailWarehouseChoiceDialog dlg = new RetailWarehouseChoiceDialog(this.tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            this.retailWarehouse = dlg.getSelectedRetailWarehouse();
            this.tfRetailWarehouse.setText(this.retailWarehouse.getName());
        }
    }

    /**
     * Same pattern for the static route filter.
     */
    public void handleStaticRouteChoice() {
        StaticRouteChoiceDialog dlg = new StaticRouteChoiceDialog(this.tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            this.staticRoute = dlg.getSelectedStaticRoute();
            this.tfStaticRoute.setText(this.staticRoute.getName());
        }
    }

    /**
     * Routes are shown through toString rather than a name, the same form the route check reply
     * uses.
     */
    public void handleRouteChoice() {
        RouteChoiceDialog dlg = new RouteChoiceDialog(this.tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            this.route = dlg.getRoute();
            this.tfRoute.setText(this.route.toString());
        }
    }

    /**
     * Same pattern for the delivery zone filter.
     */
    public void handleDeliveryZoneChoice() {
        DeliveryZoneChoiceDialog dlg = new DeliveryZoneChoiceDialog(this.tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            this.deliveryZone = dlg.getSelectedDeliveryZone();
            this.tfDeliveryZone.setText(this.deliveryZone.getName());
        }
    }

    /**
     * Ticks or unticks every loaded row to match the select-all box; rows on other pages are not
     * touched.
     */
    public void handleSelectAll(ActionEvent actionEvent) {
        boolean selected = this.cbSelectAll.isSelected();
        for (DocOrderInvoiceExpense invoice : this.docOrderInvoiceListTable.getItems()) {
            invoice.setSelected(selected);
        }
        this.docOrderInvoiceListTable.refresh();
    }

    /**
     * Unticks and dequeues the invoice before sending, so the queue head is always the next
     * invoice to print; the print reply in responseDone or responseError calls this again for the
     * new head.
     */
    private void print(DocOrderInvoiceExpense invoice) {
        invoice.setSelected(false);
        this.printOrderList.remove(invoice);
        this.docOrderInvoiceListTable.refresh();
        PrintPickListItemsGatheringInvoiceRequest req = new PrintPickListItemsGatheringInvoiceRequest(invoice.getId(), this, "print_invoice_pick_list_item_list");
        req.makeRequest();
    }

    /**
     * Queues every ticked row on the loaded page. With none ticked an error is shown; otherwise
     * the print button stays disabled until the queue has been drained.
     */
    public void handlePrint(ActionEvent actionEvent) {
        boolean selectedFind = false;
        for (DocOrderInvoiceExpense invoice : this.docOrderInvoiceListTable.getItems()) {
            if (invoice.isSelected()) {
                selectedFind = true;
                this.printOrderList.add(invoice);
            }
        }
        if (!selectedFind) {
            AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.docorderinvoice.notselected"), new ButtonType[]{ButtonType.OK});
            alert.showAndWait();
        } else {
            this.bnPrint.setDisable(true);
            print(this.printOrderList.get(0));
        }
    }

    /**
     * Checks one invoice on the client before asking the server to ship its doc order. Invoices
     * already SHIPPED are skipped without a message and invalid ones get an error dialog; either
     * way the invoice is unticked and the next queued one is handled, and after the last the
     * button is enabled again and "task" is sent.
     */
    private void shipment(DocOrderInvoiceExpense invoice) {
        this.shipmentOrderList.remove(invoice);
        if (invoice.getStatus().getId().equals("SHIPPED")) {
            invoice.setSelected(false);
            this.docOrderInvoiceListTable.refresh();
            if (this.shipmentOrderList.size() > 0) {
                shipment(this.shipmentOrderList.get(0));
            } else {
                this.bnShipment.setDisable(false);
                Platform.runLater(() -> Session.getInstance().getUpdateClientEndpoint().sendMessage("task"));
            }
            return;
        }
        String msg = null;
        // Load-executable invoices must be LOADED. Other invoices may not be FOR_CONTROL or
        // CONTROL_PROCESS and otherwise must be SELECTED, SELECTION_CONFIRMED or CONTROL_FINISH;
        // e.g. a non-load-executable invoice in FOR_LOADING gets the selection error.
        if (invoice.isLoadExecutable()) {
            if (!invoice.getStatus().getId().equals("LOADED")) {
                msg = String.format(Translation.translate("docorderinvoice.shipment.error"), new Object[]{invoice.getDocOrder().getCode()});
            }
        } else if (invoice.getStatus().getId().equals("FOR_CONTROL") || invoice
                .getStatus().getId().equals("CONTROL_PROCESS")) {
            msg = String.format(Translation.translate("docorderinvoice.load.controlerror"), new Object[]{invoice.getDocOrder().getCode()});
        } else if (!invoice.getStatus().getId().equals("SELECTED") && !invoice
                .getStatus().getId().equals("SELECTION_CONFIRMED") && !invoice
                .getStatus().getId().equals("CONTROL_FINISH")) {
            msg = String.format(Translation.translate("docorderinvoice.load.selectionerror"), new Object[]{invoice.getDocOrder().getCode()});
        }
        if (msg != null) {
            AlertDialog dlg = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, new ButtonType[]{ButtonType.OK});
            dlg.showAndWait();
            invoice.setSelected(false);
            this.docOrderInvoiceListTable.refresh();
            if (this.shipmentOrderList.size() > 0) {
                shipment(this.shipmentOrderList.get(0));
            } else {
                this.bnShipment.setDisable(false);
                Platform.runLater(() -> Session.getInstance().getUpdateClientEndpoint().sendMessage("task"));
            }
            return;
        }
        // Valid invoice: the request is sent, and its reply continues the queue.
        invoice.setSelected(false);
        ShipmentDocOrderRequest request = new ShipmentDocOrderRequest(invoice.getDocOrder(), this, "docorder_invoice_expense_shipment");
        request.makeRequest();
    }

    /**
     * Queues every ticked row on the page and starts the chain with the button disabled; with none
     * ticked only an error is shown.
     */
    public void handleShipment(ActionEvent actionEvent) {
        boolean selectedFind = false;
        for (DocOrderInvoiceExpense invoice : this.docOrderInvoiceListTable.getItems()) {
            if (invoice.isSelected()) {
                selectedFind = true;
                this.shipmentOrderList.add(invoice);
            }
        }
        if (!selectedFind) {
            AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.docorderinvoice.notselected"), new ButtonType[]{ButtonType.OK});
            alert.showAndWait();
        } else {
            this.bnShipment.setDisable(true);
            shipment(this.shipmentOrderList.get(0));
        }
    }

    /**
     * Only FOR_SELECTION invoices can be cancelled; any other status shows an error, unticks the
     * invoice and goes on with the next, re-enabling the button and sending "task" after the last.
     */
    private void cancel(DocOrderInvoiceExpense invoice) {
        this.cancelOrderList.remove(invoice);
        if (!invoice.getStatus().getId().equals("FOR_SELECTION")) {
            String msg = String.format(Translation.translate("docorderinvoice.cancel.error"), new Object[]{invoice.getDocOrder().getCode()});
            AlertDialog dlg = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, new ButtonType[]{ButtonType.OK});
            dlg.showAndWait();
            invoice.setSelected(false);
            this.docOrderInvoiceListTable.refresh();
            if (this.cancelOrderList.size() > 0) {
                cancel(this.cancelOrderList.get(0));
            } else {
                this.bnCancel.setDisable(false);
                Platform.runLater(() -> {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                });
            }
            return;
        }
        invoice.setSelected(false);
        CancelDocOrderRequest req = new CancelDocOrderRequest(invoice.getDocOrder(), this, "docorder_invoice_expense_cancel");
        req.makeRequest();
    }

    /**
     * Asks once for confirmation when any row is ticked. No unticks every loaded row and stops;
     * Yes queues the ticked rows and cancels them one at a time.
     */
    public void handleCancel(ActionEvent actionEvent) {
        boolean selectedFind = false;
        for (DocOrderInvoiceExpense invoice : this.docOrderInvoiceListTable.getItems()) {
            if (invoice.isSelected()) {
                selectedFind = true;
            }
        }
        if (selectedFind) {
            AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, Translation.translate("docorderinvoice.cancel.confirm"), new ButtonType[]{ButtonType.YES, ButtonType.NO});
            alert.showAndWait();
            if (alert.getResult().equals(ButtonType.YES)) {
                selectedFind = true;
            } else {
                this.cbSelectAll.setSelected(false);
                handleSelectAll(null);
                return;
            }
        }
        for (DocOrderInvoiceExpense invoice : this.docOrderInvoiceListTable.getItems()) {
            if (invoice.isSelected()) {
                this.cancelOrderList.add(invoice);
            }
        }
        // Only reached with nothing ticked, since every path with ticked rows either returned or
        // confirmed.
        if (!selectedFind) {
            AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.docorderinvoice.notselected"), new ButtonType[]{ButtonType.OK});
            alert.showAndWait();
        } else {
            this.bnCancel.setDisable(true);
            cancel(this.cancelOrderList.get(0));
        }
    }

    /**
     * Resets every filter control and the captured search ids, so the next lookup reload selects
     * nothing again; the list itself is not reloaded.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        this.cbType.getSelectionModel().select(null);
        this.cbStatus.getSelectionModel().select(null);
        // With a single affiliate its check stays, and the warehouse items stay too; warehouse
        // checks are kept only when both combos hold at most one entry.
        if (this.cbAffiliate.getItems().size() > 1) {
            this.cbAffiliate.getCheckModel().clearChecks();
        }
        if (this.cbAffiliate.getItems().size() > 1 || this.cbWarehouse.getItems().size() > 1) {
            this.cbWarehouse.getCheckModel().clearChecks();
        }
        if (this.cbAffiliate.getItems().size() > 1) {
            this.cbWarehouse.getItems().clear();
        }
        this.cbTareType.getSelectionModel().select(null);
        this.tfCode.setText("");
        this.tfProductArticle.setText("");
        this.tfProductName.setText("");
        this.tfCounterparty.setText("");
        this.counterparty = null;
        this.tfRetailWarehouse.setText("");
        this.retailWarehouse = null;
        this.tfStaticRoute.setText("");
        this.staticRoute = null;
        this.tfRoute.setText("");
        this.route = null;
        this.cbWithoutRoute.setSelected(false);
        this.tfDeliveryZone.setText("");
        this.deliveryZone = null;
        this.dpdateFrom.setValue(null);
        this.dpdateTo.setValue(null);
        this.dpdateCreateFrom.setValue(null);
        this.dpdateCreateTo.setValue(null);
        this.dpdateFinishFrom.setValue(null);
        this.dpdateFinishTo.setValue(null);
        this.cbRegionType.setValue(null);
        this.affiliateSearchIds = null;
        this.warehouseSearchIds = null;
        this.typeSearchId = null;
        this.statusSearchId = null;
        this.tareTypeId = null;
        this.cbProductExists.setSelected(false);
        this.cbTareExists.setSelected(false);
        this.cbDocOrderOperation.setValue(null);
        this.cbFictitiousGathering.setSelected(false);
    }

    /**
     * Looks up invoices by a scanned order barcode, limited to the same active statuses as
     * getList's default filter and to unarchived invoices. Scans are ignored while an invoice view
     * is open. The reply opens the view for a single match or shows an error for none or several.
     */
    public void onBarcodeScanned(String barcode) {
        this.logger.debug("ActivatedDocOrderExpenseListController barcode=" + barcode);
        if (this.activatedDocOrderExpenseViewController != null) {
            return;
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        filterMap.put("operationType", Integer.valueOf(this.operationType));
        StringBuilder sb = new StringBuilder();
        sb.append("FOR_SELECTION").
                append(",").append("SELECTION_PROCESS").
                append(",").append("CONFIRMATION_SELECTION").
                append(",").append("SELECTION_CONFIRMED").
                append(",").append("SELECTED").
                append(",").append("SHIPPED");
        sb.append(",").append("FOR_LOADING").
                append(",").append("LOADING_PROCESS").
                append(",").append("LOADED");
        sb.append(",").append("FOR_CONTROL").
                append(",").append("CONTROL_PROCESS").
                append(",").append("CONTROL_FINISH");
        filterMap.put("statusId", sb.toString());
        filterMap.put("barcode", barcode);
        filterMap.put("isarchive", Boolean.valueOf(false));
        PostDocOrderInvoiceByOrderBarcodeRequest req = new PostDocOrderInvoiceByOrderBarcodeRequest(params, this, REQ_DOC_ORDER_ORDERBARCODE_LIST);
        // The barcode reply counts down the latch, so one count is added by swapping in a latch
        // one larger, under the lock countDownRequests uses. This relies on requestsToSent having
        // been created by an earlier refreshContent.
        synchronized (this) {
            this.requestsToSent = new CountDownLatch((int) this.requestsToSent.getCount() + 1);
        }
        req.makeRequest();
    }
}
