/*
 * Shows a paged, filterable table of completed invoices for one operation type (income or expense)
 * and lets the user open, export or reconfigure it. refreshContent takes a snapshot of the current
 * filter choices and sends lookup requests that reload the combo boxes and recheck the chosen
 * route, counterparty and retail warehouse. A shared CountDownLatch counts those replies, and a
 * one-second retry timer holds back any new refresh until they have all arrived. After a search
 * has been made, the invoice list is reloaded only once the restored filters are in place. Every
 * request reports back through responseDone or responseError under a string key, and each UI
 * change is posted to the JavaFX thread with Platform.runLater.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderOperation;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.RegionType;
import com.ralderia.wms.common.model.RetailWarehouse;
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
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetCounterpartyRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderTypeListForOperationTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetRetailWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.GetStaticRouteRequest;
import com.ralderia.wms.wmsclient.net.request.GetTareTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceByOrderBarcodeRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.DocOrderInvoiceViewDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.RetailWarehouseChoiceDialog;
import com.ralderia.wms.wmsclient.stage.StaticRouteChoiceDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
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
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the callback for every request it sends: each request carries this controller and one of
 * the keys below, and responseDone and responseError branch on that key. It also receives sort
 * changes from its own table.
 */
public class DocOrderInvoiceFinishListController extends DataScrollableController<DocOrderInvoice>
        implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<DocOrderInvoice> {

    /**
     * Request keys tell the shared callbacks which reply has arrived, so each key must differ from
     * all the others.
     */
    private final static String REQ_DOC_ORDER_INVOICE_LIST = "docorder_invoice_list";
    private final static String REQ_DOC_ORDER_INVOICE_LIST_EXPORT = "docorder_invoice_list_export";

    private final static String REQ_DOC_ORDER_ORDERBARCODE_LIST = "docorder_invoice_orderbarcode";

    private final static String REQ_AFFIIATE_LIST = "affiliate_list";
    private final static String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private final static String REQ_WAREHOUSE_LIST = "warehouse_list";
    private final static String REQ_DOCORDER_TYPE_LIST = "docorder_type_list";
    private final static String REQ_TARE_TYPE_LIST = "tare_type_list";

    private final static String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private final static String REQ_STATICROUTE_CHECK = "staticroute_check";
    private final static String REQ_COUNTERPARTY_CHECK = "counterparty_check";
    private final static String REQ_RETAILWAREHOUSE_CHECK = "retailwarehouse_check";

    private final Logger logger = LoggerFactory.getLogger(DocOrderInvoiceFinishListController.class);
    /**
     * Table layout chosen in init by operation type; it supplies the model name used for the
     * permission check and for getModelMetadataName, and it also builds the hidden export table.
     */
    private ModelMetaData modelMetaData;

    @FXML
    private BorderPane tablePane;
    @FXML
    private ModelTable<DocOrderInvoice> docOrderInvoiceListTable;

    @FXML
    private Button bnExport;

    @FXML
    private ComboBox<DocOrderType> cbType;
    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;
    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;
    @FXML
    private ComboBox<TareType> cbTareType;

    @FXML
    private TextField tfOrderCode;
    @FXML
    private TextField tfInvoiceCode;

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
    private Label lFinishFrom;

    @FXML
    private Label ldateFrom;
    @FXML
    private Label ldateTo;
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
    private Label lRegionType;
    @FXML
    private ComboBox<RegionType> cbRegionType;

    @FXML
    private Label lDocOrderOperation;
    @FXML
    private ComboBox<DocOrderOperation> cbDocOrderOperation;

    @FXML
    private Label lRoute;
    @FXML
    private TextField tfRoute;
    @FXML
    private Button bnRouteChoice;

    @FXML
    private Label lCountRows;

    @FXML
    private HBox hbFictitiousGathering;
    @FXML
    private CheckBox cbFictitiousGathering;

    /**
     * Choices made in the choice dialogs, sent as id filters by getList and the export;
     * refreshContent asks for them again by id so that a deleted or changed entry is cleared or
     * renamed.
     */
    private Counterparty counterparty;
    private RetailWarehouse retailWarehouse;
    private StaticRoute staticRoute;

    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee;
    /**
     * Set to true only when the employee has WRITE permission on the metadata's model name.
     */
    private boolean permissionToEdit;
    /**
     * Counts the replies still awaited from the latest refreshContent, plus any pending barcode
     * lookups; while it is above zero, a new refresh waits on the timer. It is null until the
     * first refresh.
     */
    private CountDownLatch requestsToSent;

    /**
     * Compared with DocOrderType.OPERATION_TYPE_INCOME; any other value gets the expense behaviour
     * everywhere in this class.
     */
    private int operationType;
    private boolean isArchive;
    /**
     * Set when a refresh must reload the list but lookups are still pending; whichever reply finds
     * it set first calls getList and clears it.
     */
    private boolean listRequest = false;
    /**
     * Becomes true after the first Search press; before that, refreshes and sort changes never
     * load the list.
     */
    private boolean searchDown = false;
    /**
     * True while the latch holds a slot for the warehouse list that the affiliate reply is
     * expected to request.
     */
    private boolean warehouseReserved = false;
    /**
     * True while the latch holds a slot for a list request sent directly by refreshContent.
     */
    private boolean listReserved = false;
    /**
     * Filter choices captured at the start of refreshContent, because the reply handlers clear
     * each combo before refilling it and use these values to restore the selection.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String typeSearchId;
    private UUID tareTypeSearchId;
    /**
     * Daemon timer that re-runs a deferred refreshContent every second until the latch drains;
     * null when it is idle.
     */
    private Timer timer;
    /**
     * True while an invoice view dialog is open; onBarcodeScanned ignores scans while it is set.
     */
    private boolean dialogVisible = false;
    /**
     * Controller of the open view dialog, so that refreshContent can refresh it too; null when no
     * dialog is open.
     */
    private DocOrderInvoiceViewController docOrderInvoiceViewController;

    /**
     * Joins the ids of the checked affiliates with commas, in check order, for example "a,b" for
     * two ids a and b, and returns null rather than an empty string when nothing is checked, so
     * callers can tell there is no filter.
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
        } else {
            return null;
        }
    }

    /**
     * Works like getAffiliateIds but for the checked warehouses: comma-joined ids, or null when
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
        } else {
            return null;
        }
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    public void setArchive(boolean isArchive) {
        this.isArchive = isArchive;
    }

    /**
     * Reloads the filter choices and, after a search, the list. changedObjectNames limits what is
     * reloaded, and an empty list means everything. If replies from an earlier refresh are still
     * pending, it only makes sure the retry timer is running and returns, so the latch is never
     * replaced while it is still counting.
     */
    public void refreshContent(List<String> changedObjectNames) {
        // The timer is created only once; later calls made while the latch is busy, including
        // those from the timer, return here without starting another one.
        if (requestsToSent != null && requestsToSent.getCount() > 0) {
            logger.debug("[" + LocalDateTime.now().toString() + "] Timer is started...DocOrderInvoiceFinishListController");
            if (timer == null) {
                timer = new Timer(true);
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the timer thread, so the retry is posted to the JavaFX
                        // thread, where the controls can be read. It passes the same
                        // changedObjectNames again.
                        Platform.runLater(() -> refreshContent(changedObjectNames));
                    }
                };
                timer.schedule(timerTask, 0, 1000);
            }
            return;
        } else {
            // The latch has drained, so the retry timer is stopped before this refresh goes ahead.
            if (timer != null) {
                logger.debug("[" + LocalDateTime.now().toString() + "] Timer is stopped...DocOrderInvoiceFinishListController");
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
        // Snapshot is taken before any request is sent, because the replies clear the combos and
        // use these values to restore them.
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        typeSearchId = cbType.getValue()==null?null:cbType.getValue().getId();
        tareTypeSearchId = cbTareType.getValue()==null?null:cbTareType.getValue().getId();
        int requestCount = 0;
        // The operation type is sent as its decimal text, so the type list holds only types for
        // this operation.
        StringBuilder sb = new StringBuilder(String.valueOf(operationType));
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetStaticRouteRequest staticRouteRequest = null;
        GetCounterpartyRequest counterpartyRequest = null;
        GetRetailWarehouseRequest retailWarehouseRequest = null;
        GetDocOrderTypeListForOperationTypeRequest typeListRequest = null;
        GetTareTypeListRequest tareTypeListRequest = null;
        // Affiliate, warehouse and storage-area changes all reload the affiliate list, which in
        // turn reloads the warehouses.
        boolean affiliateChange = changedObjectNames.size() == 0
                || changedObjectNames.contains("affiliate")
                || changedObjectNames.contains("warehouse")
                || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;
            // Admins get every affiliate; other employees get only the affiliates tied to their
            // own id. Either request fills exactly one latch slot.
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this,
                        REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        boolean typeChange = changedObjectNames.size() == 0
                || changedObjectNames.contains("docordertype");
        if (typeChange) {
            requestCount++;
            typeListRequest = new GetDocOrderTypeListForOperationTypeRequest(sb.toString(),
                    this, REQ_DOCORDER_TYPE_LIST);
        }
        boolean tareTypeChange = changedObjectNames.size() == 0
                || changedObjectNames.contains("taretype");
        if (tareTypeChange) {
            requestCount++;
            tareTypeListRequest = new GetTareTypeListRequest(this, REQ_TARE_TYPE_LIST);
        }
        // A warehouse reply is expected only when affiliates were checked before the refresh. For
        // example, a full refresh by an admin with affiliates checked and a route chosen counts
        // affiliate, type, tare type, warehouse and route: five slots.
        warehouseReserved = affiliateChange && affiliateSearchIds != null;
        if (affiliateChange && affiliateSearchIds != null) {
            requestCount++;
        }
        boolean staticRouteChange = changedObjectNames.size() == 0
                || changedObjectNames.contains("staticroute");
        // The route is rechecked only when one is chosen, so no request is made and no slot is
        // counted when the field is empty.
        if (staticRouteChange && staticRoute != null) {
            staticRouteRequest = new GetStaticRouteRequest(staticRoute.getId(),
                    this, REQ_STATICROUTE_CHECK);
            requestCount++;
        }
        boolean counterpartyChange = changedObjectNames.size() == 0
                || changedObjectNames.contains("counterparty");
        if (counterpartyChange && counterparty != null) {
            counterpartyRequest = new GetCounterpartyRequest(counterparty.getId(),
                    this, REQ_COUNTERPARTY_CHECK);
            requestCount++;
        }
        boolean retailWarehouseChange = changedObjectNames.size() == 0
                || changedObjectNames.contains("retailwarehouse");
        if (retailWarehouseChange && retailWarehouse != null) {
            retailWarehouseRequest = new GetRetailWarehouseRequest(retailWarehouse.getId(),
                    this, REQ_RETAILWAREHOUSE_CHECK);
            requestCount++;
        }

        // The latch is built before any request goes out, because reply callbacks count it down
        // and could otherwise reach an older latch.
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
        if (tareTypeListRequest != null) {
            tareTypeListRequest.makeRequest();
        }
        // Same conditions that counted these slots above, so every counted slot has a request
        // behind it.
        if (staticRouteChange && staticRoute != null) {
            staticRouteRequest.makeRequest();
        }
        if (counterpartyChange && counterparty != null) {
            counterpartyRequest.makeRequest();
        }
        if (retailWarehouseChange && retailWarehouse != null) {
            retailWarehouseRequest.makeRequest();
        }
        // With lookups pending, the list load waits for their replies; with none pending, the list
        // is requested now with a one-slot latch that its own reply releases, so a refresh that
        // comes in during the load waits.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                listReserved = true;
                getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
            }
        }
        // An open view dialog is refreshed together with the list.
        if (docOrderInvoiceViewController != null) {
            docOrderInvoiceViewController.refreshContent();
        }
    }

    /**
     * Clears the warehouse checks and items before asking for the warehouses of the given
     * comma-joined affiliate ids; the reply refills the combo and restores checks from
     * warehouseSearchIds.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        setTable(docOrderInvoiceListTable);
        // Income and expense use separate stored table layouts and label texts; only expense shows
        // the route picker, and only income hides the fictitious-gathering option.
        if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
            modelMetaData = ModelMetaDataCache.getInstance().get("docorder_invoice_view_income");
            ldateFrom.setText(Translation.translate("docorder.filter.income.datefrom"));
            ldateTo.setText(Translation.translate("docorder.filter.income.dateto"));
            lFinishFrom.setText(Translation.translate("docorder.finishdate.income"));
            hbFictitiousGathering.setVisible(false);
        } else {
            modelMetaData = ModelMetaDataCache.getInstance().get("docorder_invoice_view_expense");
            ldateFrom.setText(Translation.translate("docorder.filter.expense.datefrom"));
            ldateTo.setText(Translation.translate("docorder.filter.expense.dateto"));
            lFinishFrom.setText(Translation.translate("docorder.finishdate.expense"));
            lRoute.setVisible(true);
            tfRoute.setVisible(true);
            bnRouteChoice.setVisible(true);
        }
        if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
            cbRegionType.setVisible(false);
            lRegionType.setVisible(false);
            cbDocOrderOperation.setVisible(false);
            lDocOrderOperation.setVisible(false);
        } else {
            // Expense only: region type and document operation offer every value of their enums,
            // shown through translated display keys.
            cbRegionType.getItems().addAll(RegionType.values());
            cbRegionType.setCellFactory(new Callback<ListView<RegionType>, ListCell<RegionType>>() {
                @Override
                public ListCell<RegionType> call(ListView<RegionType> param) {
                    return new ListCell<RegionType>() {
                        @Override
                        protected void updateItem(RegionType item, boolean empty) {
                            super.updateItem(item, empty);
                            if (!empty && item != null) {
                                setText(Translation.translate(item.getDisplay()));
                            } else {
                                setText(null);
                            }
                        }
                    };
                }
            });
            // The cell factory renders only the dropdown rows; the button cell renders the
            // selected value in the closed box, so it needs the same translation.
            cbRegionType.setButtonCell(new ListCell<RegionType>() {
                @Override
                protected void updateItem(RegionType item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty && item != null) {
                        setText(Translation.translate(item.getDisplay()));
                    } else {
                        setText(null);
                    }
                }
            });
            cbDocOrderOperation.getItems().addAll(DocOrderOperation.values());
            cbDocOrderOperation.setCellFactory(new Callback<ListView<DocOrderOperation>, ListCell<DocOrderOperation>>() {
                @Override
                public ListCell<DocOrderOperation> call(ListView<DocOrderOperation> param) {
                    return new ListCell<DocOrderOperation>() {
                        @Override
                        protected void updateItem(DocOrderOperation item, boolean empty) {
                            super.updateItem(item, empty);
                            if (!empty && item != null) {
                                setText(Translation.translate(item.getDisplay()));
                            } else {
                                setText(null);
                            }
                        }
                    };
                }
            });
            cbDocOrderOperation.setButtonCell(new ListCell<DocOrderOperation>() {
                @Override
                protected void updateItem(DocOrderOperation item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty && item != null) {
                        setText(Translation.translate(item.getDisplay()));
                    } else {
                        setText(null);
                    }
                }
            });
        }
        // When the affiliate popup closes, the warehouses are reloaded for the checked affiliates,
        // and the current warehouse checks are stored first so the reply can restore those still
        // offered. This reply has no latch slot.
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
        currEmployee = Session.getInstance().getEmployee();
        permissionToEdit = false;
        // Uses the model name of the metadata chosen above, so the metadata must be set before
        // this check.
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        // The sort listener is set before the table is initialised with the metadata and with this
        // controller as its row handler.
        docOrderInvoiceListTable.setSortListener(this);
        docOrderInvoiceListTable.init(modelMetaData, this);
        docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);
    }

    @Override
    public void getList(List<String> order, int start, int count) {
        // A null or empty order falls back to the table's current sort.
        if (order == null || order.size() == 0) {
            order = docOrderInvoiceListTable.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        filterMap.put("operationType", operationType);

        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
        }

        // Status set by operation type: income lists FINISH, FINISH_ERROR and CANCEL; expense
        // lists SHIPPED, CANCEL and CLOSED, sent as one comma-joined string.
        StringBuilder sb = new StringBuilder();
        if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
            sb.append("FINISH").append(",").append("FINISH_ERROR").append(",").append("CANCEL");
        } else {
            sb.append("SHIPPED").append(",").append("CANCEL").append(",").append("CLOSED");
        }
        filterMap.put("statusId", sb.toString());
        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        if (cbTareType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("tareTypeId", cbTareType.getSelectionModel().getSelectedItem().getId());
        }
        // Text filters are skipped when null or empty; the text is sent as typed, with no
        // trimming.
        if (tfOrderCode.getText() != null && !tfOrderCode.getText().equals("")) {
            filterMap.put("code", tfOrderCode.getText());
        }
        if (tfInvoiceCode.getText() != null && !tfInvoiceCode.getText().equals("")) {
            filterMap.put("invoicecode", tfInvoiceCode.getText());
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
        // Dates go out as four-digit year, two-digit month and two-digit day joined by hyphens,
        // with no time part.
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
        // The archive flag is always sent, so active and archived lists never mix.
        filterMap.put("isarchive", isArchive);

        if (cbRegionType.getValue() != null) {
            // Region type and document operation go out as their integer codes from asInt.
            filterMap.put("regionType", cbRegionType.getValue().asInt());
        }
        if (staticRoute != null) {
            filterMap.put("staticRouteId", staticRoute.getId());
        }
        if (cbProductExists.isSelected()) {
            filterMap.put("productExists", true);
        }
        if (cbTareExists.isSelected()) {
            filterMap.put("tareExists", true);
        }
        if (cbDocOrderOperation.getValue() != null) {
            filterMap.put("docOrderOperation", cbDocOrderOperation.getValue().asInt());
        }
        if (dpdateFinishFrom.getValue() != null) {
            filterMap.put("fromFinishDate", dpdateFinishFrom.getValue().format(df));
        }
        if (dpdateFinishTo.getValue() != null) {
            filterMap.put("toFinishDate", dpdateFinishTo.getValue().format(df));
        }
        if (cbFictitiousGathering.isSelected()) {
            filterMap.put("fictitiousGathering", true);
        }
        // Paging comes from the arguments; the reply's start and full count later update the
        // scroll state.
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);

        PostDocOrderInvoiceListRequest req = new PostDocOrderInvoiceListRequest(params, this, REQ_DOC_ORDER_INVOICE_LIST);
        logger.debug("[" + LocalDateTime.now().toString() + "] getList...DocOrderInvoiceFinishListController");
        req.makeRequest();
    }

    @FXML
    private void handleTableClick(MouseEvent ev) {
        // Ignore single click
        if (ev.getClickCount() == 1) {
            return;
        }
        // A double click on a column header is ignored, so header clicks used for sorting do not
        // open a row.
        if (docOrderInvoiceListTable.checkMouseEventOnHeader(ev)) {
            return;
        }
        editSelectedDocOrderInvoice();
    }

    @FXML
    private void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedDocOrderInvoice();
            return;
        }
        if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP
                || ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    /**
     * Builds the same filter map as getList and requests an export with the current table sort.
     * The reply is written to a spreadsheet in responseDone.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        List<String> order = docOrderInvoiceListTable.getSort();
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        filterMap.put("operationType", operationType);

        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
        }

        StringBuilder sb = new StringBuilder();
        if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
            sb.append("FINISH").append(",").append("FINISH_ERROR").append(",").append("CANCEL");
        } else {
            sb.append("SHIPPED").append(",").append("CANCEL").append(",").append("CLOSED");
        }
        filterMap.put("statusId", sb.toString());
        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        if (cbTareType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("tareTypeId", cbTareType.getSelectionModel().getSelectedItem().getId());
        }
        if (tfOrderCode.getText() != null && !tfOrderCode.getText().equals("")) {
            filterMap.put("code", tfOrderCode.getText());
        }
        if (tfInvoiceCode.getText() != null && !tfInvoiceCode.getText().equals("")) {
            filterMap.put("invoicecode", tfInvoiceCode.getText());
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
        filterMap.put("isarchive", isArchive);
        if (cbRegionType.getValue() != null) {
            filterMap.put("regionType", cbRegionType.getValue().asInt());
        }
        if (staticRoute != null) {
            filterMap.put("staticRouteId", staticRoute.getId());
        }
        if (cbProductExists.isSelected()) {
            filterMap.put("productExists", true);
        }
        if (cbTareExists.isSelected()) {
            filterMap.put("tareExists", true);
        }
        if (cbDocOrderOperation.getValue() != null) {
            filterMap.put("docOrderOperation", cbDocOrderOperation.getValue().asInt());
        }
        if (dpdateFinishFrom.getValue() != null) {
            filterMap.put("fromFinishDate", dpdateFinishFrom.getValue().format(df));
        }
        if (dpdateFinishTo.getValue() != null) {
            filterMap.put("toFinishDate", dpdateFinishTo.getValue().format(df));
        }
        if (cbFictitiousGathering.isSelected()) {
            filterMap.put("fictitiousGathering", true);
        }
        // Only the order is set here; unlike getList, no start or row count is passed.
        params.setOrder(order);

        PostDocOrderInvoiceListExportRequest req = new PostDocOrderInvoiceListExportRequest(params, this,
                REQ_DOC_ORDER_INVOICE_LIST_EXPORT);
        req.makeRequest();
    }

    /**
     * Opens the column settings dialog on the table's current metadata. The list-view-only and
     * selectable flags are forced for the dialog and then restored to their old values whether the
     * user confirms or cancels.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = docOrderInvoiceListTable.getMetaData();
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

            List<DocOrderInvoice> docOrderInvoices = new ArrayList<DocOrderInvoice>();
            // The rows are copied before the table is re-initialised with the new layout and then
            // added back, so the visible page survives without a new request; each copy takes its
            // change time from its source row.
            for (DocOrderInvoice docOrderInvoice : docOrderInvoiceListTable.getItems()) {
                docOrderInvoices.add(new DocOrderInvoice(docOrderInvoice));
                docOrderInvoices.get(docOrderInvoices.size() - 1).setChangeTime(docOrderInvoice.getChangeTime());
            }

            docOrderInvoiceListTable.init(md, this);
            docOrderInvoiceListTable.getItems().addAll(docOrderInvoices);
            docOrderInvoiceListTable.refresh();
            docOrderInvoiceListTable.updateWidth(docOrderInvoiceListTable.getWidth());
            docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);

            // The new layout is saved to the server; responseDone has no branch for this key, and
            // a failure only shows an error alert.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    @Override
    public void editObject(DocOrderInvoice invoice) {
        if (invoice == null) {
            return;
        }
        dialogVisible = true;
        DocOrderInvoiceViewDialog dlg = new DocOrderInvoiceViewDialog(tabHolder.getOwnerWindow(), invoice, isArchive);
        docOrderInvoiceViewController = dlg.getController();
        dlg.showAndWait();
        docOrderInvoiceViewController = null;
        dialogVisible = false;
    }

    @Override
    public void removeObject(DocOrderInvoice invoice) {

    }

    private void editSelectedDocOrderInvoice() {
        DocOrderInvoice invoice = docOrderInvoiceListTable.getSelectionModel().getSelectedItem();
        if (invoice != null) {
            editObject(invoice);
        }
    }

    /**
     * Reselects a row by id after a reload, since the new rows are different objects from the old
     * selection; nothing is selected when the id is not on the current page.
     */
    private void selectObjectById(UUID id) {
        ObservableList<DocOrderInvoice> rows = docOrderInvoiceListTable.getItems();
        for (DocOrderInvoice invoice : rows) {
            if (invoice.getId().equals(id)) {
                docOrderInvoiceListTable.getSelectionModel().select(invoice);
                return;
            }
        }
    }

    /**
     * Synchronized on this controller, like the latch replacement in onBarcodeScanned, so a
     * countdown cannot land on a latch that is being swapped out.
     */
    private synchronized void countDownRequests() {
        requestsToSent.countDown();
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        int rowCount = 0;
        // Both affiliate keys carry the same list type and are handled in the same way.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            countDownRequests();
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                // A single affiliate is always checked; otherwise the snapshot ids are rechecked
                // by substring search in the comma-joined string.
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
                // Checked affiliates lead to a new warehouse request, which fills the reserved
                // slot. If none stays checked, no warehouse reply will come, so the reserved slot
                // is released here.
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                } else if (warehouseReserved) {
                    warehouseReserved = false;
                    countDownRequests();
                }

                // The list is reloaded here only when no affiliate stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && affiliateIds == null && affiliateSearchIds != null) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("[" + LocalDateTime.now().toString() + "] Affiliates loaded...DocOrderInvoiceFinishListController");
        }
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            // Only the warehouse list reserved by refreshContent counts the latch down; one
            // requested from the affiliate popup is not counted in the latch.
            if (warehouseReserved) {
                warehouseReserved = false;
                countDownRequests();
            }
            Platform.runLater(() -> {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbWarehouse.getItems().addAll(rows);
                // As with affiliates, a single warehouse is checked automatically and otherwise
                // the snapshot ids are checked again; a warehouse that has disappeared simply
                // stays unchecked.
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
                // When warehouses were chosen before but none can be restored, the filter has
                // changed, so the list is reloaded at once.
                if (listRequest && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("[" + LocalDateTime.now().toString() + "] Warehouses loaded...DocOrderInvoiceFinishListController");
        }
        // Refills the tare types and reselects the snapshot id when it still exists in the new
        // list.
        if (reqKey.equals(REQ_TARE_TYPE_LIST)) {
            List<TareType> tareTypeList = (List<TareType>) resultInstance;
            countDownRequests();
            Platform.runLater(() -> {
                cbTareType.getItems().clear();
                cbTareType.getItems().addAll(tareTypeList);
                if (tareTypeSearchId != null) {
                    for (int i = 0; i < tareTypeList.size(); i++) {
                        if (tareTypeList.get(i).getId().equals(tareTypeSearchId)) {
                            cbTareType.getSelectionModel().select(tareTypeList.get(i));
                        }
                    }
                }
                // Reloads when the restored tare type differs from the saved one. For example, if
                // the saved id is gone, the value is null while the saved id is not, so both parts
                // hold and the list is reloaded.
                if (listRequest && (cbTareType.getValue() != null || tareTypeSearchId != null)
                        && (cbTareType.getValue() == null || !cbTareType.getValue().getId().equals(tareTypeSearchId))) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("[" + LocalDateTime.now().toString() + "] TareType loaded...DocOrderInvoiceFinishListController");
        }
        // Refills the order types and reselects the snapshot id if present; a missing type simply
        // leaves the box empty.
        if (REQ_DOCORDER_TYPE_LIST.equals(reqKey)) {
            countDownRequests();
            List<DocOrderType> typeList = (List<DocOrderType>) resultInstance;
            Platform.runLater(() -> {
                cbType.getItems().clear();
                for (int i = 0; i < typeList.size(); i++) {
                    cbType.getItems().add(typeList.get(i));
                    if (typeList.get(i).getId().equals(typeSearchId)) {
                        cbType.getSelectionModel().select(typeList.get(i));
                    }
                }
            });
            logger.debug("[" + LocalDateTime.now().toString() + "] Order types loaded...DocOrderInvoiceFinishListController");
        }
        if (reqKey.equals(REQ_STATICROUTE_CHECK)) {
            // The route reply replaces the chosen route; a null or deleted route clears both the
            // field and the filter, and otherwise the field shows the current name.
            Platform.runLater(() -> {
                staticRoute = (StaticRoute) resultInstance;
                if (staticRoute != null && !staticRoute.isDeleted()) {
                    tfRoute.setText(staticRoute.getName());
                } else {
                    tfRoute.setText("");
                    staticRoute = null;
                }
            });
            // The count-down comes after the update is queued, so a list load posted once the
            // latch reaches zero runs after the route has been updated.
            countDownRequests();
            logger.debug("Static route loaded...");
        }
        // A null counterparty reply clears the filter and its field; otherwise the field shows the
        // current name. Retail warehouses below follow the same rule.
        if (reqKey.equals(REQ_COUNTERPARTY_CHECK)) {
            Platform.runLater(() -> {
                counterparty = (Counterparty) resultInstance;
                if (counterparty == null) {
                    tfCounterparty.setText("");
                } else {
                    tfCounterparty.setText(counterparty.getName());
                }
            });
            countDownRequests();
            logger.debug("Counterparty loaded...");
        }
        if (reqKey.equals(REQ_RETAILWAREHOUSE_CHECK)) {
            Platform.runLater(() -> {
                retailWarehouse = (RetailWarehouse) resultInstance;
                if (retailWarehouse == null) {
                    tfRetailWarehouse.setText("");
                } else {
                    tfRetailWarehouse.setText(retailWarehouse.getName());
                }
            });
            countDownRequests();
        }

        if (REQ_DOC_ORDER_INVOICE_LIST.equals(reqKey)) {
            FilteredTableResponse<DocOrderInvoice> resp =
                    (FilteredTableResponse<DocOrderInvoice>) resultInstance;
            ObservableList<DocOrderInvoice> rows =
                    FXCollections.observableArrayList(resp.getRows());

            // Paging state comes from the server reply: totalRows is the full match count and
            // startRow is the offset actually returned. Clearing listRequest keeps the tail of
            // this method from loading the list a second time. Only the list that refreshContent
            // counted in the latch counts it down.
            if (listReserved) {
                listReserved = false;
                countDownRequests();
            }
            listRequest = false;
            rowCount = resp.getFullCount();

            // Paging state and table rows are changed only on the JavaFX thread; the selected
            // invoice and the first visible index are read before the rows are replaced.
            Platform.runLater(() -> {
                totalRows = resp.getFullCount();
                startRow = resp.getStart();
                DocOrderInvoice invoice = docOrderInvoiceListTable.getSelectionModel().getSelectedItem();
                lastScrollIndex = docOrderInvoiceListTable.getFirstVisibleIndex();
                docOrderInvoiceListTable.getItems().clear();
                docOrderInvoiceListTable.setItems(rows);
                docOrderInvoiceListTable.refresh();
                docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                // Range label: with 250 matches, start 100 and 50 rows loaded it reads 101 - 150
                // from 250; with no matches the start shows 0 rather than 1.
                lCountRows.setText(Translation.translate("common.browsing") + " "
                        + (totalRows > 0 ? (startRow + 1) : 0) + " - " + (startRow+loadedRows) + " "
                        + Translation.translate("common.from") + " "
                        + totalRows);
                if (invoice != null) {
                    selectObjectById(invoice.getId());
                }
                // The inherited scroll-bar listener is attached again once the new rows are in
                // place.
                addScrollBarListener();
            });
            logger.debug("[" + LocalDateTime.now().toString() + "] List loaded...DocOrderInvoiceFinishListController");
        }
        // Barcode reply: it fills the slot added in onBarcodeScanned. No match or several matches
        // give an error alert; exactly one opens its view dialog, tracked like editObject.
        if (reqKey.equals(REQ_DOC_ORDER_ORDERBARCODE_LIST)) {
            List<DocOrderInvoice> resp =
                    (List<DocOrderInvoice>) resultInstance;

            countDownRequests();

            Platform.runLater(() -> {
                if (resp.size() == 0) {
                    AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR,
                            Translation.translate("error.docorder.barcode.notfound"), ButtonType.OK);
                    alert.showAndWait();
                    return;
                }
                if (resp.size() > 1) {
                    AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR,
                            Translation.translate("error.docorder.barcode.manyfound"), ButtonType.OK);
                    alert.showAndWait();
                    return;
                }
                if (resp.size() == 1) {
                    dialogVisible = true;
                    DocOrderInvoiceViewDialog dlg = new DocOrderInvoiceViewDialog(
                            tabHolder.getOwnerWindow(), resp.get(0), isArchive);
                    docOrderInvoiceViewController = dlg.getController();
                    dlg.showAndWait();
                    docOrderInvoiceViewController = null;
                    dialogVisible = false;
                }
            });
        }
        // Export reply: the rows are put into a table that is never shown, built from
        // modelMetaData, written to a temporary .xlsx file and opened with the desktop's default
        // program. Any IOException is rethrown unchecked.
        if (reqKey.equals(REQ_DOC_ORDER_INVOICE_LIST_EXPORT)) {
            FilteredTableResponse<DocOrderInvoice> resp =
                    (FilteredTableResponse<DocOrderInvoice>) resultInstance;
            ObservableList<DocOrderInvoice> rows =
                    FXCollections.observableArrayList(resp.getRows());
            rowCount = rows.size();

            File file = null;
            ModelTable<DocOrderInvoice> tblExport = new ModelTable<>();
            tblExport.init(modelMetaData, this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);
            try {
                // Temporary file names start with DocOrderInvoiceList and end in .xlsx; a unique
                // part is added in between.
                file = File.createTempFile("DocOrderInvoiceList", ".xlsx");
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
            logger.debug(String.format("Loaded %d rows", rowCount));
        }
        // This tail runs after every key. While slots remain it returns; the reply that brings the
        // count to zero posts the deferred list load, if one is still requested.
        if (requestsToSent.getCount() > 0) {
            return;
        }
        try {
            // The count is zero at this point, so the wait returns at once.
            requestsToSent.await(15L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Platform.runLater(() -> {
            if (listRequest) {
                getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
            }
        });
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // A failed lookup or barcode request counts as answered, with the reserved warehouse list a
        // failed affiliate list would have requested, so a deferred list load still runs and the
        // retry timer stops. A failed list counts only when refreshContent counted it.
        if (REQ_DOC_ORDER_INVOICE_LIST.equals(reqKey) && listReserved) {
            listReserved = false;
            countDownRequests();
        }
        if (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)
                || REQ_WAREHOUSE_LIST.equals(reqKey) || REQ_DOCORDER_TYPE_LIST.equals(reqKey) || REQ_TARE_TYPE_LIST.equals(reqKey)
                || REQ_STATICROUTE_CHECK.equals(reqKey) || REQ_COUNTERPARTY_CHECK.equals(reqKey) || REQ_RETAILWAREHOUSE_CHECK.equals(reqKey)
                || REQ_DOC_ORDER_ORDERBARCODE_LIST.equals(reqKey)) {
            // A warehouse failure is excluded here because an unreserved warehouse list has no
            // slot; a reserved one is released just below.
            if (!REQ_WAREHOUSE_LIST.equals(reqKey)) {
                countDownRequests();
            }
            // For example, with a latch of four (affiliate, type, tare type, warehouse), a failed
            // affiliate list releases two slots, because the reserved warehouse request will never
            // be sent.
            if ((REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_LIST.equals(reqKey))
                    && warehouseReserved) {
                warehouseReserved = false;
                countDownRequests();
            }
            // If this failure drained the latch, the deferred list load is posted in the same way
            // as the tail of responseDone.
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        // The error message may hold a JSON server response with a message key; if it does not
        // parse, resp stays null and the raw message is used.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
        }
        String msg;
        // A message key with data is used as a format pattern for the data; if formatting throws,
        // the plain translated key is shown.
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
            msg = (error.getLocalizedMessage() != null ? error.getLocalizedMessage()
                    : error.getMessage());
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR,
                    finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @Override
    public void handleSortChanged(List<String> sortFields) {
        if (!searchDown) {
            return;
        }
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;
        getList(sortFields, startRow, rowsCount);
    }

    @Override
    public boolean canBeClosed() {
        return true;
    }

    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    /**
     * Marks that a search has been made, so later refreshes also reload the list, then loads the
     * first page with the current sort.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        handleSortChanged(docOrderInvoiceListTable.getSort());
    }

    /**
     * Replaces the counterparty filter only on OK; cancelling keeps the previous choice.
     */
    public void handleCounterpartyChoice() {
        CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            counterparty = dlg.getSelectedCounterparty();
            tfCounterparty.setText(counterparty.getName());
        }
    }

    /**
     * Same rule as the counterparty choice: only OK replaces the retail warehouse filter.
     */
    public void handleRetailWarehouseChoice() {
        RetailWarehouseChoiceDialog dlg = new RetailWarehouseChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            retailWarehouse = dlg.getSelectedRetailWarehouse();
            tfRetailWarehouse.setText(retailWarehouse.getName());
        }
    }

    /**
     * Same rule again: only OK replaces the route filter and its text.
     */
    public void handleRouteChoice() {
        StaticRouteChoiceDialog dlg = new StaticRouteChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            staticRoute = dlg.getSelectedStaticRoute();
            tfRoute.setText(staticRoute.getName());
        }
    }

    /**
     * Resets every filter control and the saved snapshot ids, so a later refresh does not restore
     * old choices. It does not reload the list.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        cbType.getSelectionModel().select(null);
        // When only one affiliate exists it is left checked, matching the automatic check that
        // responseDone applies to single-entry lists.
        if (cbAffiliate.getItems().size() > 1) {
            cbAffiliate.getCheckModel().clearChecks();
        }
        if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) {
            cbWarehouse.getCheckModel().clearChecks();
        }
        // Warehouse items are dropped only when the affiliate checks were cleared, since the
        // loaded warehouses belong to affiliates that are no longer checked.
        if (cbAffiliate.getItems().size() > 1) {
            cbWarehouse.getItems().clear();
        }
        tfOrderCode.setText("");
        tfInvoiceCode.setText("");
        tfProductArticle.setText("");
        tfProductName.setText("");
        tfCounterparty.setText("");
        counterparty = null;
        tfRetailWarehouse.setText("");
        retailWarehouse = null;
        dpdateFrom.setValue(null);
        dpdateTo.setValue(null);
        dpdateCreateFrom.setValue(null);
        dpdateCreateTo.setValue(null);
        dpdateFinishFrom.setValue(null);
        dpdateFinishTo.setValue(null);
        tfRoute.setText("");
        cbTareType.setValue(null);
        staticRoute = null;
        cbRegionType.setValue(null);
        affiliateSearchIds = null;
        warehouseSearchIds = null;
        typeSearchId = null;
        tareTypeSearchId = null;
        cbProductExists.setSelected(false);
        cbTareExists.setSelected(false);
        cbDocOrderOperation.setValue(null);
        cbFictitiousGathering.setSelected(false);
    }

    /**
     * Looks up invoices by an order barcode, using the same status set and archive flag as the
     * list. Scans that arrive while a view dialog is open are dropped.
     */
    public void onBarcodeScanned(String barcode) {
        logger.debug("DocOrderInvoiceFinishListController barcode=" + barcode);
        if (dialogVisible) {
            return;
        }

        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        filterMap.put("operationType", operationType);

        StringBuilder sb = new StringBuilder();
        if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
            sb.append("FINISH").append(",").append("FINISH_ERROR").append(",").append("CANCEL");
        } else {
            sb.append("SHIPPED").append(",").append("CANCEL").append(",").append("CLOSED");
        }
        filterMap.put("statusId", sb.toString());
        filterMap.put("barcode", barcode);
        filterMap.put("isarchive", isArchive);
        PostDocOrderInvoiceByOrderBarcodeRequest req = new PostDocOrderInvoiceByOrderBarcodeRequest(params, this,
                REQ_DOC_ORDER_ORDERBARCODE_LIST);
        // A CountDownLatch cannot be raised, so it is replaced by one with one more slot; the
        // barcode reply or error releases that slot.
        synchronized (this) {
            requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 1);
        }
        req.makeRequest();
    }
}
