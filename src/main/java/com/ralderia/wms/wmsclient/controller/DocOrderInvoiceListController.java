/*
 * Drives a filterable, paged list of order invoices for either the income or the expense side of a
 * warehouse, with filter choices fed by server lookups. init picks the table metadata from the
 * operation type and the weighing flag, wires the cascading affiliate, warehouse and storage-area
 * choosers, and asks for the saved filter; responseDone restores that filter and fills each lookup
 * as its answer arrives. A CountDownLatch counts the lookups still pending, and the listRequest
 * flag holds back the list load until it reaches zero, so a search runs after the restored checks
 * are in place. The same kind of filter map is built for the page load, the export, the saved
 * filter and, in part, a barcode lookup, and a task edit dialog opens for a chosen or scanned
 * invoice.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderInvoiceExpense;
import com.ralderia.wms.common.model.DocOrderOperation;
import com.ralderia.wms.common.model.DocOrderStatus;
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
import com.ralderia.wms.common.model.config.SavedFilter;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetCounterpartyRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderStatusListRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderStatusOperationTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderTypeListForOperationTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetRetailWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.GetSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetStaticRouteRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehousesRequest;
import com.ralderia.wms.wmsclient.net.request.GetTareTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceByOrderBarcodeRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceExpenseListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceExpenseListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostSavedFilterRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.RetailWarehouseChoiceDialog;
import com.ralderia.wms.wmsclient.stage.StaticRouteChoiceDialog;
import com.ralderia.wms.wmsclient.stage.TaskEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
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
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives every server answer through responseDone or responseError, which tell them apart by the
 * request key strings below. Paging state (startRow, rowsCount, totalRows, loadedRows,
 * lastScrollIndex) and handleScroll come from DataScrollableController. The ModelTable calls back
 * into getList for pages and into editObject for rows.
 */
public class DocOrderInvoiceListController extends DataScrollableController<DocOrderInvoice>
        implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<DocOrderInvoice> {

    /**
     * Each outgoing request carries one of these keys, and responseDone and responseError branch
     * on it, so requests that share a key get the same handling. Both status-list request types
     * used here answer under REQ_DOCORDER_STATUS_LIST.
     */
    private static final String REQ_DOC_ORDER_INVOICE_LIST = "docorder_invoice_list";
    private static final String REQ_DOC_ORDER_ORDERBARCODE_LIST = "docorder_invoice_orderbarcode";
    private static final String REQ_DOC_ORDER_INVOICE_LIST_EXPORT = "docorder_invoice_list_export";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private static final String REQ_DOCORDER_TYPE_LIST = "docorder_type_list";
    private static final String REQ_DOCORDER_STATUS_LIST = "docorder_status_list";
    private static final String REQ_TARE_TYPE_LIST = "tare_type_list";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_STATICROUTE_CHECK = "staticroute_check";
    private static final String REQ_COUNTERPARTY_CHECK = "counterparty_check";
    private static final String REQ_RETAILWAREHOUSE_CHECK = "retailwarehouse_check";

    /**
     * Keys for loading, storing and deleting the one saved filter looked up by this table's
     * metadata id.
     */
    private static final String REQ_SAVEDFILTER = "savedfilter";
    private static final String REQ_SAVE_SAVEDFILTER = "savedfilter_save";
    private static final String REQ_DELETE_SAVEDFILTER = "savedfilter_delete";

    private final Logger logger = LoggerFactory.getLogger(DocOrderInvoiceListController.class);

    /**
     * Chosen in init from the operation type and weighing flag. Its model name decides the write
     * permission, and its id keys the saved filter.
     */
    private ModelMetaData modelMetaData;
    @FXML
    private BorderPane tablePane;

    @FXML
    private ModelTable<DocOrderInvoice> docOrderInvoiceListTable;
    @FXML
    private Button bnSaveFilter;
    @FXML
    private Button bnDeleteSaveFilter;
    @FXML
    private Button bnExport;
    @FXML
    private ComboBox<DocOrderType> cbType;
    @FXML
    private Label lRegionType;
    @FXML
    private ComboBox<RegionType> cbRegionType;
    @FXML
    private Label lDocOrderOperation;
    @FXML
    private ComboBox<DocOrderOperation> cbDocOrderOperation;
    @FXML
    private Label lStatus;
    @FXML
    private ComboBox<DocOrderStatus> cbStatus;
    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;
    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;
    @FXML
    private ComboBox<TareType> cbTareType;
    @FXML
    private Label lArea;
    @FXML
    private CheckComboBox<ClientStorageArea> cbArea;
    @FXML
    private TextField tfCode;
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
    private TextField tfRetailWarehouse;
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
    private Label lRoute;
    @FXML
    private TextField tfRoute;
    @FXML
    private Button bnRouteChoice;
    @FXML
    private Label lFictitiousGathering;
    @FXML
    private CheckBox cbFictitiousGathering;

    @FXML
    private Label lDocOrderIncomeCode;
    @FXML
    private TextField tfDocOrderIncomeCode;
    @FXML
    private Label lCountRows;

    /**
     * Single-choice filters picked through dialogs or restored from the saved filter. getList
     * sends only their ids, and refreshContent re-reads each one by id, so the text field shows
     * the server's current copy.
     */
    private Counterparty counterparty;
    private RetailWarehouse retailWarehouse;
    private StaticRoute staticRoute;
    private TabHolder tabHolder;

    private ContentTab contentTab;

    /**
     * Logged-in employee from Session, read in init. Non-admins get only the affiliates tied to
     * them, and in weighing mode the list is narrowed to this employee as the gathering employee.
     */
    private Employee currEmployee;
    private boolean permissionToEdit;

    /**
     * Counts the lookup answers still pending. It starts at zero, so nothing waits before the
     * first refresh. Each refresh or saved-filter restore replaces it with a new latch sized to
     * the requests sent, and countDownRequests lowers it as answers or errors come in.
     */
    private CountDownLatch requestsToSent = new CountDownLatch(0);
    /**
     * Compared only with DocOrderType.OPERATION_TYPE_INCOME, and any other value takes the expense
     * path. It must be set, together with isProductWeighing, before init, which picks the metadata
     * from them. A restored saved filter may overwrite it.
     */
    private int operationType;
    private boolean isProductWeighing;
    /**
     * Passed unchanged to each TaskEditDialog opened from this list.
     */
    private int stepFrom;
    private int stepCount;
    /**
     * listRequest means a list load is owed once the pending lookups finish; refreshContent sets
     * it, and it is cleared when the list answer arrives or when a lookup handler loads early.
     * searchDown is set by the search button, and until then refreshes and sort changes do not
     * load the list.
     */
    private boolean listRequest = false;
    private boolean searchDown = false;
    /**
     * Ids to check or select once their lookup list arrives: comma-joined UUID text for the check
     * lists and single ids otherwise. They are filled from the current controls in refreshContent
     * and from the saved filter in responseDone.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String storageAreaSearchIds;
    private String typeSearchId;
    private String statusSearchId;
    private UUID tareTypeId;
    /**
     * Daemon timer that re-runs refreshContent every second while an earlier round of lookups is
     * still pending; it is null when idle.
     */
    private Timer timer;
    /**
     * Loaded at init or created on the first save. Its id is kept, so later saves post the same id
     * again.
     */
    private SavedFilter savedFilter;
    /**
     * Controller of the open task dialog, or null. While it is set, refreshes are forwarded to it
     * and scanned barcodes are ignored.
     */
    private TaskEditController taskEditController;


    /**
     * Joins the ids of the checked affiliates with commas in check order, so two checked give
     * "id1,id2". It returns null, not an empty string, when nothing is checked, so callers can
     * skip the filter key. getWarehouseIds and getAreaIds do the same for their lists.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();

        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate a: affiliates) {
            // A comma goes before every id except the first, because the builder is still empty
            // only for the first.
            if (!sb.toString().equals("")) sb.append(",");
            sb.append(a.getId().toString());
        }

        if (!sb.toString().equals(""))
            return sb.toString();

        return null;
    }

    private String getWarehouseIds() {
        StringBuilder sb = new StringBuilder();

        ObservableList<Warehouse> warehouses = cbWarehouse.getCheckModel().getCheckedItems();
        for (Warehouse wh: warehouses) {
            if (!sb.toString().equals("")) sb.append(",");
            sb.append(wh.getId().toString());
        }

        if (!sb.toString().equals(""))
            return sb.toString();

        return null;
    }

    private String getAreaIds() {
        StringBuilder sb = new StringBuilder();

        ObservableList<ClientStorageArea> areas = cbArea.getCheckModel().getCheckedItems();
        for (ClientStorageArea a: areas) {
            if (!sb.toString().equals("")) sb.append(",");
            sb.append(a.getId().toString());
        }

        if (!sb.toString().equals(""))
            return sb.toString();

        return null;
    }

    public void setOperationType(int operationType) { this.operationType = operationType;}
    public void setIsProductWeighing(boolean isProductWeighing) { this.isProductWeighing = isProductWeighing;}
    public void setStepsParams(int stepFrom, int stepCount) {
        this.stepFrom = stepFrom;
        this.stepCount = stepCount;
    }

    /**
     * Reloads the filter lookups after data changes. An empty changedObjectNames reloads them all;
     * otherwise only those whose object names appear, so ["taretype"] sends just the tare type
     * list. Once a search has been made, the list loads after the lookups finish, or at once when
     * no lookup was sent.
     */
    public void refreshContent(List<String> changedObjectNames) {
        // While a list request still waits for its lookups, retry every second
        if (listRequest && (requestsToSent != null && requestsToSent.getCount() > 0)) {
            logger.debug("Timer is started...DocOrderInvoiceListController");
            // Only one timer runs at a time, and later calls made while waiting just return. Each
            // tick runs on the FX thread through Platform.runLater. Once the latch drains, a tick
            // falls through to stop the timer and start a fresh round of lookups.
            if (timer == null) {
                timer = new Timer(true);

                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Platform.runLater(() -> {
                            DocOrderInvoiceListController.this.refreshContent(changedObjectNames);
                        });
                    }
                };

                timer.schedule(timerTask, 0, 1000);
            }

            return;
        }

        // Reached only with no lookups pending, so a timer left from an earlier wait is stopped
        // before new requests are counted.
        if (timer != null) {
            logger.debug("Timer is stopped...DocOrderInvoiceListController");
            timer.cancel();
            timer.purge();
            timer = null;
        }

        // The current selections are captured so the lookup answers can check and select them
        // again after their lists are rebuilt.
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        storageAreaSearchIds = getAreaIds();
        typeSearchId = cbType.getValue() == null ? null : cbType.getValue().getId();
        statusSearchId = cbStatus.getValue() == null ? null : cbStatus.getValue().getId();
        tareTypeId = cbTareType.getValue() == null ? null : cbTareType.getValue().getId();

        int requestCount = 0;
        // Operation type as decimal text, passed as the argument of the type list request.
        StringBuilder sb = new StringBuilder(String.valueOf(operationType));
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetStaticRouteRequest staticRouteRequest = null;
        GetCounterpartyRequest counterpartyRequest = null;
        GetRetailWarehouseRequest retailWarehouseRequest = null;
        GetDocOrderTypeListForOperationTypeRequest typeListRequest = null;
        GetDocOrderStatusListRequest statusListRequest = null;
        GetTareTypeListRequest tareTypeRequest = null;

        // The affiliate list is reloaded for changes to affiliates, warehouses or storage areas,
        // because the lower lists are reloaded in cascade from the affiliate answer.
        boolean affiliateChange = changedObjectNames.size() == 0 ||
                changedObjectNames.contains("affiliate") || changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;

            // Admin users get the full affiliate list and others only the affiliates tied to their
            // employee id; both answers take the same branch in responseDone.
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, DocOrderInvoiceListController.REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(),
                        this,
                        DocOrderInvoiceListController.REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }

        boolean typeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("docordertype");
        if (typeChange) {
            requestCount++;
            typeListRequest = new GetDocOrderTypeListForOperationTypeRequest(sb.toString(), this, REQ_DOCORDER_TYPE_LIST);
        }

        // Statuses are reloaded only on a full refresh, because no object name selects them.
        boolean statusChange = changedObjectNames.size() == 0;
        if (statusChange) {
            requestCount++;
            statusListRequest = new GetDocOrderStatusListRequest(this, REQ_DOCORDER_STATUS_LIST);
        }

        boolean tareTypeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("taretype");
        if (tareTypeChange) {
            requestCount++;
            tareTypeRequest = new GetTareTypeListRequest(this, REQ_TARE_TYPE_LIST);
        }

        // Counts the cascade in advance. An affiliate answer with checks calls loadWarehouses, a
        // warehouse answer with checks calls loadStorageAreas, and each of those answers also
        // counts down. For example, a full refresh with affiliates and warehouses checked and no
        // dialog choices gives 4 + 2 = 6.
        if (affiliateChange && affiliateSearchIds != null)
            requestCount++;
        if (affiliateChange && warehouseSearchIds != null)
            requestCount++;

        boolean staticRouteChange = changedObjectNames.size() == 0 || changedObjectNames.contains("staticroute");
        // Route, counterparty and retail warehouse are re-read only when one is chosen, and each
        // answer replaces the object held here.
        if (staticRouteChange && staticRoute != null) {
            staticRouteRequest = new GetStaticRouteRequest(staticRoute.getId(), this, REQ_STATICROUTE_CHECK);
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

        // The latch is built before any request goes out, so every answer of this round counts
        // down this latch.
        requestsToSent = new CountDownLatch(requestCount);
        if (affiliateListRequest != null)
            affiliateListRequest.makeRequest();
        if (affiliateListForEmployeeRequest != null)
            affiliateListForEmployeeRequest.makeRequest();
        if (typeListRequest != null)
            typeListRequest.makeRequest();
        if (statusListRequest != null)
            statusListRequest.makeRequest();
        if (tareTypeRequest != null)
            tareTypeRequest.makeRequest();
        // Uses the same conditions under which the request was built, so only requests that were
        // created are sent.
        if (staticRouteChange && staticRoute != null)
            staticRouteRequest.makeRequest();
        if (counterpartyChange && counterparty != null)
            counterpartyRequest.makeRequest();
        if (retailWarehouseChange && retailWarehouse != null)
            retailWarehouseRequest.makeRequest();

        // With lookups in flight the load is deferred, and listRequest makes the last answer in
        // responseDone call getList. With none in flight, the latch is set to 1 for the list
        // answer itself and the list loads now.
        if (searchDown) {
            if (requestCount != 0)
                listRequest = true;
            else {
                requestsToSent = new CountDownLatch(1);
                getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
            }
        }

        // An open task dialog is refreshed as well, so it sees the same changes.
        if (taskEditController != null)
            taskEditController.refreshContent();
    }

    /**
     * Empties the warehouse and area choices, then asks for the warehouses of the given
     * comma-joined affiliate ids. The answer under REQ_WAREHOUSE_LIST refills and re-checks them
     * and goes on to the storage areas.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();

        cbArea.getCheckModel().clearChecks();
        cbArea.getItems().clear();

        GetWarehouseWmsListForAffiliatesRequest req =
                new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Empties the area choices and asks for the storage areas of the given warehouses; the answer
     * re-checks the ids in storageAreaSearchIds.
     */
    private void loadStorageAreas(String warehouseIds) {
        cbArea.getCheckModel().clearChecks();
        cbArea.getItems().clear();

        GetStorageAreaListForWarehousesRequest req =
                new GetStorageAreaListForWarehousesRequest(warehouseIds, this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Sets up the tab once after FXML injection. operationType and isProductWeighing must already
     * be set, because they pick the metadata and decide which controls show. It ends by asking for
     * the saved filter, and that answer drives the first round of lookups.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        setTable(docOrderInvoiceListTable);

        // Income uses its own metadata and labels and hides the income-code filter. Expense uses
        // the weighing or the plain expense metadata, shows the route and storage-area filters,
        // and shows fictitious gathering only when not weighing.
        if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
            modelMetaData = ModelMetaDataCache.getInstance().get("docorder_invoice_income");
            ldateFrom.setText(Translation.translate("docorder.filter.income.datefrom"));
            ldateTo.setText(Translation.translate("docorder.filter.income.dateto"));
            lStatus.setText(Translation.translate("docorder.status.income"));
            lDocOrderIncomeCode.setVisible(false);
            tfDocOrderIncomeCode.setVisible(false);
        } else {
            if (isProductWeighing) {
                modelMetaData = ModelMetaDataCache.getInstance().get("docorder_invoice_productweighing");
            } else {
                modelMetaData = ModelMetaDataCache.getInstance().get("docorder_invoice_expense");

                lFictitiousGathering.setVisible(true);
                cbFictitiousGathering.setVisible(true);
            }
            ldateFrom.setText(Translation.translate("docorder.filter.expense.datefrom"));
            ldateTo.setText(Translation.translate("docorder.filter.expense.dateto"));
            lStatus.setText(Translation.translate("docorder.status.expense"));
            lRoute.setVisible(true);
            tfRoute.setVisible(true);
            bnRouteChoice.setVisible(true);

            lArea.setVisible(true);
            cbArea.setVisible(true);
        }

        // The region type and order operation filters are used only on the expense side, where
        // each combo lists every value of its enum.
        if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
            cbRegionType.setVisible(false);
            lRegionType.setVisible(false);
            cbDocOrderOperation.setVisible(false);
            lDocOrderOperation.setVisible(false);
        } else {
            cbRegionType.getItems().addAll(RegionType.values());
            // The drop-down cells and the button cell both show the translated display key; an
            // empty or null item shows no text.
            cbRegionType.setCellFactory(param -> new ListCell<RegionType>() {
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
            cbRegionType.setButtonCell(new ListCell<RegionType>() {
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
            cbDocOrderOperation.getItems().addAll(DocOrderOperation.values());
            cbDocOrderOperation.setCellFactory(param -> new ListCell<DocOrderOperation>() {
                @Override
                protected void updateItem(DocOrderOperation item, boolean empty) {
                    super.updateItem(item, empty);

                    if (empty || item == null) {
                        setText(null);
                    } else {
                        setText(Translation.translate(item.getDisplay()));
                    }
                }
            });
            cbDocOrderOperation.setButtonCell(new ListCell<DocOrderOperation>() {
                @Override
                protected void updateItem(DocOrderOperation item, boolean empty) {
                    super.updateItem(item, empty);

                    if (empty || item == null) {
                        setText(null);
                    } else {
                        setText(Translation.translate(item.getDisplay()));
                    }
                }
            });
        }

        // Closing the affiliate drop-down reloads the warehouses of the checked affiliates, and
        // that reload also clears the areas. The current warehouse and area checks are captured
        // first so the reload can check them again where they still exist. With no affiliate
        // checked, the lower lists are emptied.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String afiliateIds = getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            storageAreaSearchIds = getAreaIds();
            if (afiliateIds != null) {
                loadWarehouses(afiliateIds);
            } else {
                cbWarehouse.getCheckModel().clearChecks();
                cbArea.getCheckModel().clearChecks();

                cbWarehouse.getItems().clear();
                cbArea.getItems().clear();
            }
        });
        // The same cascade one level down: closing the warehouse drop-down reloads the storage
        // areas of the checked warehouses.
        cbWarehouse.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String warehouseIds = getWarehouseIds();
            storageAreaSearchIds = getAreaIds();
            if (warehouseIds != null) {
                loadStorageAreas(warehouseIds);
            } else {
                cbArea.getCheckModel().clearChecks();
                cbArea.getItems().clear();
            }
        });

        currEmployee = Session.getInstance().getEmployee();

        // Edit permission comes only from WRITE on this metadata's model name.
        permissionToEdit = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }

        // Sort changes on the table call handleSortChanged. init lays out the columns from
        // modelMetaData and hands this controller to the table.
        docOrderInvoiceListTable.setSortListener(this);
        docOrderInvoiceListTable.init(modelMetaData, this);
        docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);

        GetSavedFilterRequest req = new GetSavedFilterRequest(modelMetaData.getId(), this, REQ_SAVEDFILTER);
        req.makeRequest();
    }

    /**
     * Builds the filter map from the current controls and posts one page request, and the answer
     * under REQ_DOC_ORDER_INVOICE_LIST replaces the table rows. An empty or null order falls back
     * to the table's current sort. Filters that are not set add no key.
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
        String areaIds = getAreaIds();
        // The side is sent on every load.
        filterMap.put("operationType", operationType);

        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
        }

        // Without a chosen status, the filter names every status the status combo may offer, as
        // comma-joined ids. Income gives "ACTIV,WORK", weighing gives
        // "FOR_SELECTION,SELECTION_PROCESS", and other expense lists add the four loading and
        // control ids, for six in all.
        if (cbStatus.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("statusId", cbStatus.getSelectionModel().getSelectedItem().getId());
        } else {
            StringBuilder sb = new StringBuilder();
            if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
                sb.append("ACTIV").append(",").append("WORK");
            } else {
                sb.append("FOR_SELECTION").append(",")
                        .append("SELECTION_PROCESS");
                if (!isProductWeighing)
                    sb.append(",").append("FOR_LOADING").append(",")
                            .append("LOADING_PROCESS")
                            .append(",").append("FOR_CONTROL").append(",")
                            .append("CONTROL_PROCESS");
            }
            filterMap.put("statusId", sb.toString());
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

        // Text filters are sent as typed and skipped when empty.
        if (tfCode.getText() != null && !tfCode.getText().equals(""))
            filterMap.put("code", tfCode.getText());
        if (tfArticle.getText() != null && !tfArticle.getText().equals(""))
            filterMap.put("productArticle", tfArticle.getText());
        if (tfDocOrderIncomeCode.getText() != null && !tfDocOrderIncomeCode.getText().equals(""))
            filterMap.put("incomeCode", tfDocOrderIncomeCode.getText());
        if (tfProductName.getText() != null && !tfProductName.getText().equals(""))
            filterMap.put("productName", tfProductName.getText());
        if (counterparty != null)
            filterMap.put("counterpartyId", counterparty.getId());
        if (retailWarehouse != null)
            filterMap.put("retailWarehouseId", retailWarehouse.getId());

        // Dates go out as yyyy-MM-dd text, the same pattern responseDone parses when it restores a
        // saved filter.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateFrom.getValue() != null)
            filterMap.put("fromDate", dpdateFrom.getValue().format(df));
        if (dpdateTo.getValue() != null)
            filterMap.put("toDate", dpdateTo.getValue().format(df));
        if (dpdateCreateFrom.getValue() != null)
            filterMap.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
        if (dpdateCreateTo.getValue() != null)
            filterMap.put("toCreateDate", dpdateCreateTo.getValue().format(df));
        // Enum filters go out in their integer form, which the restore maps back with asEnum.
        if (cbRegionType.getValue() != null)
            filterMap.put("regionType", cbRegionType.getValue().asInt());

        if (staticRoute != null)
            filterMap.put("staticRouteId", staticRoute.getId());

        if (cbProductExists.isSelected())
            filterMap.put("productExists", true);
        if (cbTareExists.isSelected())
            filterMap.put("tareExists", true);

        // isarchive is sent as false on every list load.
        filterMap.put("isarchive", false);

        if (cbDocOrderOperation.getValue() != null)
            filterMap.put("docOrderOperation", cbDocOrderOperation.getValue().asInt());

        // In weighing mode only orders gathered by the current employee are requested.
        if (isProductWeighing)
            filterMap.put("gatheringEmployeeId", currEmployee.getId());

        if (cbFictitiousGathering.isSelected())
            filterMap.put("fictitiousGathering", true);

        if (areaIds != null)
            filterMap.put("gatheringAreaIds", areaIds);

        // start and count come from the scrolling base or from handleSortChanged; a fresh search
        // asks for start 0 with ROWS_PER_PAGE rows.
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);

        PostDocOrderInvoiceExpenseListRequest req = new PostDocOrderInvoiceExpenseListRequest(params, this,
                DocOrderInvoiceListController.REQ_DOC_ORDER_INVOICE_LIST);
        req.makeRequest();
    }

    /**
     * Single clicks only select. Any later click in the body opens the selected invoice, while
     * clicks on the column header are left alone.
     */
    @FXML
    private void handleTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) return;
        if (docOrderInvoiceListTable.checkMouseEventOnHeader(ev)) {
            return;
        }

        editSelectedDocOrderInvoice();
    }

    /**
     * Enter opens the selected invoice, and the navigation keys let the scrolling base check
     * whether another page must be loaded.
     */
    @FXML
    private void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedDocOrderInvoice();
            return;
        }

        if (ev.getCode() == KeyCode.UP ||
                ev.getCode() == KeyCode.KP_UP ||
                ev.getCode() == KeyCode.PAGE_UP ||
                ev.getCode() == KeyCode.DOWN ||
                ev.getCode() == KeyCode.KP_DOWN ||
                ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    /**
     * Builds a filter map from the filter controls with the table's current sort and no start or
     * count, then posts an export request. The answer under REQ_DOC_ORDER_INVOICE_LIST_EXPORT is
     * written to a spreadsheet and opened.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        List<String> order = docOrderInvoiceListTable.getSort();

        FilteredTableRequest params = new FilteredTableRequest();

        Map<String, Object> filterMap = params.getFilterMap();

        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaIds = getAreaIds();
        filterMap.put("operationType", operationType);

        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
        }

        if (cbStatus.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("statusId", cbStatus.getSelectionModel().getSelectedItem().getId());
        } else {
            StringBuilder sb = new StringBuilder();
            if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
                sb.append("ACTIV").append(",").append("WORK");
            } else {
                sb.append("FOR_SELECTION").append(",")
                        .append("SELECTION_PROCESS");
                if (!isProductWeighing)
                    sb.append(",").append("FOR_LOADING").append(",")
                            .append("LOADING_PROCESS")
                            .append(",").append("FOR_CONTROL").append(",")
                            .append("CONTROL_PROCESS");
            }
            filterMap.put("statusId", sb.toString());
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

        if (tfCode.getText() != null && !tfCode.getText().equals(""))
            filterMap.put("code", tfCode.getText());
        if (tfArticle.getText() != null && !tfArticle.getText().equals(""))
            filterMap.put("productArticle", tfArticle.getText());
        if (tfDocOrderIncomeCode.getText() != null && !tfDocOrderIncomeCode.getText().equals(""))
            filterMap.put("incomeCode", tfDocOrderIncomeCode.getText());
        if (tfProductName.getText() != null && !tfProductName.getText().equals(""))
            filterMap.put("productName", tfProductName.getText());
        if (counterparty != null)
            filterMap.put("counterpartyId", counterparty.getId());
        if (retailWarehouse != null)
            filterMap.put("retailWarehouseId", retailWarehouse.getId());

        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateFrom.getValue() != null)
            filterMap.put("fromDate", dpdateFrom.getValue().format(df));
        if (dpdateTo.getValue() != null)
            filterMap.put("toDate", dpdateTo.getValue().format(df));
        if (dpdateCreateFrom.getValue() != null)
            filterMap.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
        if (dpdateCreateTo.getValue() != null)
            filterMap.put("toCreateDate", dpdateCreateTo.getValue().format(df));

        if (cbDocOrderOperation.getValue() != null)
            filterMap.put("docOrderOperation", cbDocOrderOperation.getValue().asInt());

        if (isProductWeighing)
            filterMap.put("gatheringEmployeeId", currEmployee.getId());

        if (cbFictitiousGathering.isSelected())
            filterMap.put("fictitiousGathering", true);

        if (areaIds != null)
            filterMap.put("gatheringAreaIds", areaIds);

        params.setOrder(order);

        PostDocOrderInvoiceExpenseListExportRequest req = new PostDocOrderInvoiceExpenseListExportRequest(params, this,
                DocOrderInvoiceListController.REQ_DOC_ORDER_INVOICE_LIST_EXPORT);
        req.makeRequest();
    }

    /**
     * Edits the column settings in a dialog. The metadata is shown as list-view-only and not
     * selectable, and its own two flags are put back after both OK and cancel. On OK the rows are
     * copied, the table is rebuilt with the new metadata and refilled, and the metadata is posted
     * to the server.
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

            if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
                // Rows are copied before init and added back after it, and each copy gets the
                // original change time set explicitly.
                List<DocOrderInvoice> docOrderInvoices = new ArrayList<>();
                for (DocOrderInvoice docOrderInvoice : docOrderInvoiceListTable.getItems()) {
                    docOrderInvoices.add(new DocOrderInvoice(docOrderInvoice));
                    docOrderInvoices.get(docOrderInvoices.size() - 1).setChangeTime(docOrderInvoice.getChangeTime());
                }
                docOrderInvoiceListTable.init(md, this);
                docOrderInvoiceListTable.getItems().addAll(docOrderInvoices);
            } else {
                // On the expense side every row must be a DocOrderInvoiceExpense, because any
                // other row type makes the cast throw ClassCastException.
                List<DocOrderInvoiceExpense> docOrderInvoices = new ArrayList<>();
                for (DocOrderInvoice docOrderInvoice : docOrderInvoiceListTable.getItems()) {
                    docOrderInvoices.add(new DocOrderInvoiceExpense((DocOrderInvoiceExpense) docOrderInvoice));
                    docOrderInvoices.get(docOrderInvoices.size() - 1).setChangeTime(docOrderInvoice.getChangeTime());
                }
                docOrderInvoiceListTable.init(md, this);
                docOrderInvoiceListTable.getItems().addAll(docOrderInvoices);
            }
            docOrderInvoiceListTable.refresh();
            docOrderInvoiceListTable.updateWidth(docOrderInvoiceListTable.getWidth());
            docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);

            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this,
                    DocOrderInvoiceListController.REQ_SAVE_MODELMETADATA);
            req.makeRequest();

        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Opens a modal task dialog for the invoice with this list's step range and weighing flag;
     * null does nothing. taskEditController is held only while the dialog is open.
     */
    @Override
    public void editObject(DocOrderInvoice invoice) {
        if (invoice == null) return;

        TaskEditDialog dlg = new TaskEditDialog(tabHolder.getOwnerWindow(), invoice, stepFrom, stepCount, isProductWeighing);
        taskEditController = dlg.getController();
        dlg.showAndWait();
        taskEditController = null;
    }

    /**
     * Nothing is removed from this list.
     */
    @Override
    public void removeObject(DocOrderInvoice invoice) {

    }

    private void editSelectedDocOrderInvoice() {
        DocOrderInvoice invoice = docOrderInvoiceListTable.getSelectionModel().getSelectedItem();

        if (invoice == null) return;

        editObject(invoice);
    }

    /**
     * Selects again the row with the given id after the rows were replaced. The first match wins,
     * and no match selects nothing.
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
     * Synchronized on this, so a count-down cannot interleave with onBarcodeScanned replacing the
     * latch. Counting down a latch that is already at zero changes nothing, so extra answers, such
     * as those from reloads after a drop-down closes, leave it at zero.
     */
    private synchronized void countDownRequests() {
        requestsToSent.countDown();
    }

    /**
     * Each branch matches one request key. Lookup answers count down the latch and fill their
     * controls through Platform.runLater, and the shared tail at the end lets a deferred list load
     * run once the latch is drained.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // The saved filter arrives once, after init. Plain values are written into the controls
        // on the FX thread. Ids of list-backed choices go into the *SearchIds fields, and the
        // lookups below select them once their lists arrive.
        if (reqKey.equals(DocOrderInvoiceListController.REQ_SAVEDFILTER)) {
            savedFilter = (SavedFilter) resultInstance;

            if (savedFilter != null) {
                Map<String, Object> filterMap = savedFilter.getFilterMap();
                DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");

                // A restored operation type replaces the one set before init and is used by the
                // lookups below.
                if (filterMap.get("operationType") != null) operationType = (Integer) (filterMap.get("operationType"));
                if (filterMap.get("affiliateIds") != null) affiliateSearchIds = filterMap.get("affiliateIds").toString();
                if (filterMap.get("warehouseIds") != null) warehouseSearchIds = filterMap.get("warehouseIds").toString();
                if (filterMap.get("gatheringAreaIds") != null) storageAreaSearchIds = filterMap.get("gatheringAreaIds").toString();

                if (filterMap.get("typeId") != null) typeSearchId = filterMap.get("typeId").toString();
                // The tare type id is stored as text in the map and parsed back to a UUID, so
                // malformed text makes UUID.fromString throw.
                if (filterMap.get("tareTypeId") != null) tareTypeId = UUID.fromString(filterMap.get("tareTypeId").toString());
                if (filterMap.get("typeId") != null) typeSearchId = filterMap.get("typeId").toString();
                if (filterMap.get("statusId") != null) statusSearchId = filterMap.get("statusId").toString();

                // Text, date and flag controls are set on the FX thread. Flag keys are stored only
                // when true, so the presence of a key is enough to tick the box.
                Platform.runLater(() -> {
                    if (filterMap.get("code") != null) tfCode.setText(filterMap.get("code").toString());
                    if (filterMap.get("incomeCode") != null) tfDocOrderIncomeCode.setText(filterMap.get("incomeCode").toString());
                    if (filterMap.get("productArticle") != null) tfArticle.setText(filterMap.get("productArticle").toString());
                    if (filterMap.get("productName") != null) tfProductName.setText(filterMap.get("productName").toString());

                    if (filterMap.get("fromDate") != null) dpdateFrom.setValue(LocalDate.parse(filterMap.get("fromDate").toString(), df));
                    if (filterMap.get("toDate") != null) dpdateTo.setValue(LocalDate.parse(filterMap.get("toDate").toString(), df));
                    if (filterMap.get("fromCreateDate") != null) dpdateCreateFrom.setValue(LocalDate.parse(filterMap.get("fromCreateDate").toString(), df));
                    if (filterMap.get("toCreateDate") != null) dpdateCreateTo.setValue(LocalDate.parse(filterMap.get("toCreateDate").toString(), df));

                    if (filterMap.get("productExists") != null) cbProductExists.setSelected(true);
                    if (filterMap.get("tareExists") != null) cbTareExists.setSelected(true);
                    if (filterMap.get("fictitiousGathering") != null) cbFictitiousGathering.setSelected(true);
                    // Enum filters are stored in their integer form and mapped back with asEnum.
                    if (filterMap.get("docOrderOperation") != null)
                        cbDocOrderOperation.setValue(DocOrderOperation.asEnum(Integer.parseInt(filterMap.get("docOrderOperation").toString())));

                    if (filterMap.get("regionType") != null)
                        cbRegionType.setValue(RegionType.asEnum(Integer.parseInt(filterMap.get("regionType").toString())));
                    if (filterMap.get("docOrderOperation") != null)
                        cbDocOrderOperation.setValue(DocOrderOperation.asEnum(Integer.parseInt(filterMap.get("docOrderOperation").toString())));
                });

                // Only lookups that have a saved value to restore are requested, and each adds one
                // count.
                int requestCount = 0;
                StringBuilder sb = new StringBuilder(String.valueOf(operationType));
                GetAffiliateListRequest affiliateListRequest = null;
                GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
                GetStaticRouteRequest staticRouteRequest = null;
                GetCounterpartyRequest counterpartyRequest = null;
                GetRetailWarehouseRequest retailWarehouseRequest = null;
                GetDocOrderTypeListForOperationTypeRequest typeListRequest = null;
                GetDocOrderStatusOperationTypeListRequest statusListRequest = null;
                GetTareTypeListRequest tareTypeListRequest = null;

                if (affiliateSearchIds != null) {
                    requestCount++;

                    if (currEmployee.getUser().isAdmin()) {
                        affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
                    } else {
                        affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(),
                                this,
                                REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
                    }
                }

                if (typeSearchId != null) {
                    requestCount++;
                    typeListRequest = new GetDocOrderTypeListForOperationTypeRequest(sb.toString(), this, REQ_DOCORDER_TYPE_LIST);
                }

                // The status list asked for here is narrowed by operation type, and its answer
                // goes through the same REQ_DOCORDER_STATUS_LIST branch as the full list.
                if (statusSearchId != null) {
                    requestCount++;
                    statusListRequest = new GetDocOrderStatusOperationTypeListRequest(operationType, this, REQ_DOCORDER_STATUS_LIST);
                }

                if (tareTypeId != null) {
                    requestCount++;
                    tareTypeListRequest = new GetTareTypeListRequest(this, REQ_TARE_TYPE_LIST);
                }

                // Route, counterparty and retail warehouse are fetched by their saved ids, and
                // each answer sets the held object and its text field.
                if (filterMap.get("staticRouteId") != null) {
                    staticRouteRequest = new GetStaticRouteRequest(UUID.fromString(filterMap.get("staticRouteId").toString()), this, REQ_STATICROUTE_CHECK);
                    requestCount++;
                }

                if (filterMap.get("counterpartyId") != null) {
                    counterpartyRequest = new GetCounterpartyRequest(UUID.fromString(filterMap.get("counterpartyId").toString()), this, REQ_COUNTERPARTY_CHECK);
                    requestCount++;
                }

                if (filterMap.get("retailWarehouseId") != null) {
                    retailWarehouseRequest = new GetRetailWarehouseRequest(UUID.fromString(filterMap.get("retailWarehouseId").toString()), this, REQ_RETAILWAREHOUSE_CHECK);
                    requestCount++;
                }

                // This branch does not set listRequest, so restoring a filter loads no list by
                // itself.
                requestsToSent = new CountDownLatch(requestCount);
                if (affiliateListRequest != null)
                    affiliateListRequest.makeRequest();
                if (affiliateListForEmployeeRequest != null)
                    affiliateListForEmployeeRequest.makeRequest();
                if (typeListRequest != null)
                    typeListRequest.makeRequest();
                if (statusListRequest != null)
                    statusListRequest.makeRequest();
                if (tareTypeListRequest != null)
                    tareTypeListRequest.makeRequest();
                if (staticRouteRequest != null)
                    staticRouteRequest.makeRequest();
                if (counterpartyRequest != null)
                    counterpartyRequest.makeRequest();
                if (retailWarehouseRequest != null)
                    retailWarehouseRequest.makeRequest();
            }
        }

        // Save and delete answers only show a confirmation dialog.
        if (reqKey.equals(DocOrderInvoiceListController.REQ_SAVE_SAVEDFILTER)) {
            Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(),
                        Alert.AlertType.CONFIRMATION,
                        Translation.translate("common.savefilter.success"),
                        ButtonType.OK);
                info.showAndWait();
            });
        }

        if (reqKey.equals(DocOrderInvoiceListController.REQ_DELETE_SAVEDFILTER)) {
            Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(),
                        Alert.AlertType.CONFIRMATION,
                        Translation.translate("common.deletesavefilter.success"),
                        ButtonType.OK);
                info.showAndWait();
            });
        }

        // Counts down before the UI work, so the latch reflects the answer even though the checks
        // are applied later on the FX thread.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            // The result is taken to be a list of affiliates; the cast is unchecked.
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            countDownRequests();

            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);

                // A sole affiliate is checked automatically. Otherwise the saved ids are matched
                // as substrings of the comma-joined text, so "id1,id2" checks both rows whose ids
                // appear in it.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else if (affiliateSearchIds != null) {
                    for (int i = 0; i < affiliateList.size(); i++) {
                        if (affiliateSearchIds != null &&
                                affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                            cbAffiliate.getCheckModel().check(i);
                        }
                    }
                }

                // Checks carry the cascade on: the warehouses of the checked affiliates are
                // requested, and that answer counts down the slot refreshContent reserved for it.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }

                // The list is reloaded here only when no affiliate stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && (affiliateIds == null && affiliateSearchIds != null)) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });

            logger.debug("Affiliates loaded...DocOrderInvoiceListController");
        }

        // Mirrors the affiliate answer one level down and goes on to the storage areas. It also
        // arrives after the affiliate drop-down closes, and may then count down a latch that is
        // already at zero.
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
                        if (warehouseSearchIds != null &&
                                warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0) {
                            cbWarehouse.getCheckModel().check(i);
                        }
                    }
                }

                String warehouseIds = getWarehouseIds();
                if (warehouseIds != null) {
                    loadStorageAreas(warehouseIds);
                }

                // Loads early for the same reason as the affiliate step: saved warehouse ids
                // existed but none is checked, so no area answer follows in this round.
                if (listRequest && (warehouseIds == null && warehouseSearchIds != null)) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });

            logger.debug("Warehouses loaded...DocOrderInvoiceListController");
        }

        // Ends the cascade by checking the sole area again, or the areas whose ids appear in
        // storageAreaSearchIds.
        if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
            List<ClientStorageArea> storageAreasList = (List<ClientStorageArea>) resultInstance;
            ObservableList<ClientStorageArea> rows = FXCollections.observableArrayList(storageAreasList);

            countDownRequests();

            Platform.runLater(() -> {
                cbArea.getCheckModel().clearChecks();
                cbArea.getItems().clear();
                cbArea.getItems().addAll(rows);

                if (storageAreasList.size() == 1) {
                    cbArea.getCheckModel().check(0);
                } else {
                    for (int i = 0; i < storageAreasList.size(); i++) {
                        if (storageAreaSearchIds != null &&
                                storageAreaSearchIds.indexOf(storageAreasList.get(i).getId().toString()) >= 0) {
                            cbArea.getCheckModel().check(i);
                        }
                    }
                }

                String areaIds = getAreaIds();
                // Loads early only when saved areas existed but none of them could be checked.
                if (listRequest && (areaIds == null && storageAreaSearchIds != null)) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });

            logger.debug("Storageareas loaded OccupancyOfPlacesListController");
        }

        // Tare types fill a single-choice combo, and the saved tare type id is selected by UUID
        // equality.
        if (reqKey.equals(REQ_TARE_TYPE_LIST)) {
            List<TareType> tareTypeList = (List<TareType>) resultInstance;
            countDownRequests();

            Platform.runLater(() -> {
                cbTareType.getItems().clear();
                cbTareType.getItems().addAll(tareTypeList);

                if (tareTypeId != null) {
                    for (int i = 0; i < tareTypeList.size(); i++) {
                        if (tareTypeList.get(i).getId().equals(tareTypeId))
                            cbTareType.getSelectionModel().select(tareTypeList.get(i));
                    }
                }

                // Loads early when a tare type was saved or shown but the combo does not end on
                // the saved id, as when the saved type is missing from the list.
                if (listRequest && ((cbTareType.getValue() != null || tareTypeId != null) &&
                        (cbTareType.getValue() == null || !cbTareType.getValue().getId().equals(tareTypeId)))) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });

            logger.debug("TareType loaded...DocOrderInvoiceListController");
        }

        // Types are added one by one and the one equal to typeSearchId is selected; a null
        // typeSearchId selects none.
        if (REQ_DOCORDER_TYPE_LIST.equals(reqKey)) {
            countDownRequests();
            List<DocOrderType> typeList = (List<DocOrderType>)resultInstance;

            Platform.runLater(()-> {
                cbType.getItems().clear();
                for (int i = 0; i < typeList.size(); i++) {
                    cbType.getItems().add(typeList.get(i));
                    if (typeList.get(i).getId().equals(typeSearchId))
                        cbType.getSelectionModel().select(typeList.get(i));
                }
            });

            logger.debug("Order types loaded...DocOrderInvoiceListController");
        }

        // The held route is replaced by the server copy on the FX thread. A missing or deleted
        // route clears both the field and the filter.
        if (reqKey.equals(REQ_STATICROUTE_CHECK)) {
            Platform.runLater(() -> {
                staticRoute = (StaticRoute) resultInstance;
                if (staticRoute == null || staticRoute.isDeleted()) {
                    tfRoute.setText("");
                    staticRoute = null;
                } else {
                    tfRoute.setText(staticRoute.getName());
                }
            });
            // Counted down outside runLater, so the latch may drain before staticRoute is updated.
            // The final getList is also posted through runLater later in this call, so it runs
            // after this update.
            countDownRequests();
        }

        // A missing counterparty empties the text field and leaves counterparty null, which drops
        // that filter. The retail warehouse branch below works the same way.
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

        // Only statuses valid for the side are offered. Income keeps ACTIV and WORK. Expense keeps
        // the two selection states, the four loading and control states unless weighing, and any
        // status equal to the saved id.
        if (REQ_DOCORDER_STATUS_LIST.equals(reqKey)) {
            List<DocOrderStatus> statusList = (List<DocOrderStatus>)resultInstance;
            countDownRequests();

            Platform.runLater(()-> {
                cbStatus.getItems().clear();
                for (int i = 0; i < statusList.size(); i++) {
                    if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
                        if (statusList.get(i).getId().equals("ACTIV") ||
                                statusList.get(i).getId().equals("WORK")) {
                            cbStatus.getItems().add(statusList.get(i));
                            if (statusList.get(i).getId().equals(statusSearchId))
                                cbStatus.getSelectionModel().select(statusList.get(i));
                        }
                    } else {
                        if (statusList.get(i).getId().equals("FOR_SELECTION") ||
                                statusList.get(i).getId().equals("SELECTION_PROCESS") ||
                                (!isProductWeighing &&
                                        (statusList.get(i).getId().equals("FOR_LOADING") ||
                                                statusList.get(i).getId().equals("LOADING_PROCESS") ||
                                                statusList.get(i).getId().equals("FOR_CONTROL") ||
                                                statusList.get(i).getId().equals("CONTROL_PROCESS"))) ||
                                (statusSearchId != null && statusSearchId.equals(statusList.get(i).getId()))) {
                            cbStatus.getItems().add(statusList.get(i));
                            if (statusList.get(i).getId().equals(statusSearchId))
                                cbStatus.getSelectionModel().select(statusList.get(i));
                        }
                    }
                }
            });

            logger.debug("Order statuses loaded DocOrderInvoiceListController");
        }

        // Clears listRequest so the tail of this method does not load the list again, then
        // replaces the rows, keeps the selection by id and updates the paging state and the row
        // count label.
        if (REQ_DOC_ORDER_INVOICE_LIST.equals(reqKey)) {
            FilteredTableResponse<DocOrderInvoice> resp = (FilteredTableResponse<DocOrderInvoice>) resultInstance;
            ObservableList<DocOrderInvoice> rows = FXCollections.observableArrayList(resp.getRows());
            countDownRequests();
            listRequest = false;

            int rowCount = resp.getFullCount();

            Platform.runLater(() -> {
                totalRows = rowCount;
                startRow = resp.getStart();
                // The selection and the first visible row are read before the rows are replaced,
                // so the selection can be restored by id and the scroll position kept for the
                // scrolling base.
                DocOrderInvoice invoice = docOrderInvoiceListTable.getSelectionModel().getSelectedItem();
                lastScrollIndex = docOrderInvoiceListTable.getFirstVisibleIndex();
                docOrderInvoiceListTable.getItems().clear();
                docOrderInvoiceListTable.setItems(rows);
                docOrderInvoiceListTable.refresh();
                docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);

                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d total %d", loadedRows, startRow, totalRows));

                // Shows a one-based range: startRow 0 with 50 rows out of 120 gives "1 - 50 ...
                // 120", and an empty result gives "0 - 0 ... 0".
                lCountRows.setText(Translation.translate("common.browsing") + " " +
                        (totalRows > 0 ? startRow + 1 : 0) + " - " + (startRow + loadedRows) + " " +
                        Translation.translate("common.from") + " " + totalRows);

                if (invoice != null) {
                    selectObjectById(invoice.getId());
                }

                // The scroll bar listener from the base class is attached again after the rows
                // change.
                addScrollBarListener();
            });

            logger.debug("List loaded DocOrderInvoiceListController");
        }

        // Zero or several matches show an error. Exactly one opens its task dialog, and
        // taskEditController blocks further scans until the dialog closes.
        if (reqKey.equals(REQ_DOC_ORDER_ORDERBARCODE_LIST)) {
            List<DocOrderInvoice> resp = (List<DocOrderInvoice>) resultInstance;
            countDownRequests();

            Platform.runLater(() -> {
                if (resp.size() == 0) {
                    AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR,
                            Translation.translate("error.docorder.barcode.notfound"),
                            ButtonType.OK);
                    alert.showAndWait();
                    return;
                } else if (resp.size() > 1) {
                    AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR,
                            Translation.translate("error.docorder.barcode.manyfound"),
                            ButtonType.OK);
                    alert.showAndWait();
                    return;
                } else if (resp.size() == 1) {
                    TaskEditDialog dlg = new TaskEditDialog(tabHolder.getOwnerWindow(), resp.get(0), stepFrom, stepCount, isProductWeighing);
                    taskEditController = dlg.getController();
                    dlg.showAndWait();
                    taskEditController = null;
                }
            });
        }

        // Fills a separate ModelTable built with the same metadata, writes it to a temporary .xlsx
        // file and opens that file with the desktop's default application. This branch runs
        // without Platform.runLater, and I/O failures are rethrown unchecked.
        if (reqKey.equals(REQ_DOC_ORDER_INVOICE_LIST_EXPORT)) {
            FilteredTableResponse<DocOrderInvoice> resp = (FilteredTableResponse<DocOrderInvoice>) resultInstance;
            ObservableList<DocOrderInvoice> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = rows.size();

            File file = null;
            ModelTable<DocOrderInvoice> tblExport = new ModelTable<>();
            tblExport.init(modelMetaData, this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);

            try {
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

        // Shared tail for all answers: while lookups remain, it stops here. On a drained latch,
        // await returns at once, and the deferred list load then runs on the FX thread after the
        // UI updates queued above.
        if (requestsToSent.getCount() > 0) {
            return;
        } else {
            try {
                requestsToSent.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Platform.runLater(() -> {
            if (listRequest) {
                getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
            }
        });
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // A failed lookup or barcode request counts as answered, together with the dependent lists
        // a lookup would have requested, so a deferred list load still runs and the retry timer
        // stops.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_LIST.equals(reqKey)
                || REQ_STORAGEAREA_FOR_WAREHOUSE_LIST.equals(reqKey) || REQ_DOCORDER_TYPE_LIST.equals(reqKey) || REQ_DOCORDER_STATUS_LIST.equals(reqKey)
                || REQ_TARE_TYPE_LIST.equals(reqKey) || REQ_STATICROUTE_CHECK.equals(reqKey) || REQ_COUNTERPARTY_CHECK.equals(reqKey)
                || REQ_RETAILWAREHOUSE_CHECK.equals(reqKey) || REQ_DOC_ORDER_ORDERBARCODE_LIST.equals(reqKey)) {
            countDownRequests();
            // An affiliate error also accounts for the warehouse and area answers that would have
            // followed it, and a warehouse error for the area answer, matching the extra counts
            // refreshContent reserved.
            boolean affiliate = REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey);
            if (affiliate && affiliateSearchIds != null) countDownRequests();
            if ((affiliate || REQ_WAREHOUSE_LIST.equals(reqKey)) && warehouseSearchIds != null) countDownRequests();
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        // The error message may carry a server response as JSON. Parse failures are ignored, and
        // the raw message is used instead.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {

        }
        String msg;
        // Without a server response, the localized message comes first, then the plain message,
        // and otherwise a generic translated text.
        if (resp == null) {
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        } else {
            // With data present, the translated message is used as a format string for it, and a
            // formatting error falls back to the bare translation.
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        }

        final String finalMsg = msg;

        // Every error ends in an alert, shown on the FX thread.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR,
                    finalMsg,
                    ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Sorting is ignored before the first search. Otherwise paging restarts at the first page of
     * ROWS_PER_PAGE rows, the old-page markers are reset too, and the list loads at once without
     * waiting for lookups.
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        if (!searchDown) return;
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;

        getList(sortFields, startRow, rowsCount);
    }

    /**
     * No state here blocks closing the tab.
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
     * Marks that a search was made, so later refreshes reload the list, and loads the first page
     * in the table's current sort.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        handleSortChanged(docOrderInvoiceListTable.getSort());
    }

    /**
     * Saves the current filter under this metadata id, with the same keys and formats getList
     * sends, so responseDone can read them back. With no status chosen, the stored statusId is the
     * comma list, which on restore equals no single status id and leaves the status combo empty.
     */
    public void handleSaveFilterButton(ActionEvent actionEvent) {
        if (savedFilter == null) {
            // The first save makes a new filter with a random id, and later saves post that same
            // id.
            savedFilter = new SavedFilter();
            savedFilter.setId(UUID.randomUUID());
        }
        Map<String, Object> filterMap = new HashMap<>();
        savedFilter.setModelMetaDataId(modelMetaData.getId());

        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaIds = getAreaIds();
        filterMap.put("operationType", operationType);

        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
        }

        if (cbStatus.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("statusId", cbStatus.getSelectionModel().getSelectedItem().getId());
        } else {
            StringBuilder sb = new StringBuilder();
            if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
                sb.append("ACTIV").append(",").append("WORK");
            } else {
                sb.append("FOR_SELECTION").append(",")
                        .append("SELECTION_PROCESS");
                if (!isProductWeighing)
                    sb.append(",").append("FOR_LOADING").append(",")
                            .append("LOADING_PROCESS")
                            .append(",").append("FOR_CONTROL").append(",")
                            .append("CONTROL_PROCESS");
            }
            filterMap.put("statusId", sb.toString());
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

        if (tfCode.getText() != null && !tfCode.getText().equals(""))
            filterMap.put("code", tfCode.getText());
        if (tfArticle.getText() != null && !tfArticle.getText().equals(""))
            filterMap.put("productArticle", tfArticle.getText());
        if (tfDocOrderIncomeCode.getText() != null && !tfDocOrderIncomeCode.getText().equals(""))
            filterMap.put("incomeCode", tfDocOrderIncomeCode.getText());
        if (tfProductName.getText() != null && !tfProductName.getText().equals(""))
            filterMap.put("productName", tfProductName.getText());
        if (counterparty != null)
            filterMap.put("counterpartyId", counterparty.getId());
        if (retailWarehouse != null)
            filterMap.put("retailWarehouseId", retailWarehouse.getId());

        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateFrom.getValue() != null)
            filterMap.put("fromDate", dpdateFrom.getValue().format(df));
        if (dpdateTo.getValue() != null)
            filterMap.put("toDate", dpdateTo.getValue().format(df));
        if (dpdateCreateFrom.getValue() != null)
            filterMap.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
        if (dpdateCreateTo.getValue() != null)
            filterMap.put("toCreateDate", dpdateCreateTo.getValue().format(df));

        if (cbRegionType.getValue() != null)
            filterMap.put("regionType", cbRegionType.getValue().asInt());

        if (staticRoute != null)
            filterMap.put("staticRouteId", staticRoute.getId());

        if (cbProductExists.isSelected())
            filterMap.put("productExists", true);
        if (cbTareExists.isSelected())
            filterMap.put("tareExists", true);

        filterMap.put("isarchive", false);

        if (cbDocOrderOperation.getValue() != null)
            filterMap.put("docOrderOperation", cbDocOrderOperation.getValue().asInt());

        if (isProductWeighing)
            filterMap.put("gatheringEmployeeId", currEmployee.getId());

        if (cbFictitiousGathering.isSelected())
            filterMap.put("fictitiousGathering", true);

        if (areaIds != null)
            filterMap.put("gatheringAreaIds", areaIds);

        savedFilter.setFilterMap(filterMap);
        PostSavedFilterRequest req = new PostSavedFilterRequest(savedFilter, this,
                DocOrderInvoiceListController.REQ_SAVE_SAVEDFILTER);
        req.makeRequest();
    }

    /**
     * The held filter is dropped before the request goes out, so the next save creates a new one;
     * with no filter held, nothing is sent.
     */
    public void handleDeleteFilterButton(ActionEvent actionEvent) {
        if (savedFilter == null) {
            return;
        }
        DeleteSavedFilterRequest req = new DeleteSavedFilterRequest(savedFilter.getId(),
                this,
                DocOrderInvoiceListController.REQ_DELETE_SAVEDFILTER);
        savedFilter = null;
        req.makeRequest();
    }

    /**
     * On OK the chosen counterparty becomes the filter and its name is shown, and cancel keeps the
     * previous choice. The retail warehouse and route handlers below work the same way.
     */
    public void handleCounterpartyChoice() {
        CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            counterparty = dlg.getSelectedCounterparty();
            tfCounterparty.setText(counterparty.getName());
        }
    }

    public void handleRetailWarehouseChoice() {
        RetailWarehouseChoiceDialog dlg = new RetailWarehouseChoiceDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            retailWarehouse = dlg.getSelectedRetailWarehouse();
            tfRetailWarehouse.setText(retailWarehouse.getName());
        }
    }

    public void handleRouteChoice() {
        StaticRouteChoiceDialog dlg = new StaticRouteChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            staticRoute = dlg.getSelectedStaticRoute();
            tfRoute.setText(staticRoute.getName());
        }
    }

    /**
     * Resets every filter control and held choice and clears the search ids, so lookup answers
     * arriving later do not check old choices again. It does not load the list.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        cbType.getSelectionModel().select(null);
        cbStatus.getSelectionModel().select(null);

        // A list with a single entry keeps its check, matching the automatic check of a sole entry
        // when lists load, unless the checks of the level above it are cleared.
        if (cbArea.getItems().size() > 1)
            cbArea.getCheckModel().clearChecks();
        if (cbAffiliate.getItems().size() > 1)
            cbAffiliate.getCheckModel().clearChecks();
        if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) {
            cbWarehouse.getCheckModel().clearChecks();
            cbArea.getCheckModel().clearChecks();
        }

        if (cbAffiliate.getItems().size() > 1) {
            cbWarehouse.getItems().clear();
            cbArea.getCheckModel().clearChecks();
            cbArea.getItems().clear();
        }

        tfCode.setText("");
        tfDocOrderIncomeCode.setText("");
        tfArticle.setText("");
        tfProductName.setText("");
        tfCounterparty.setText("");
        counterparty = null;
        tfRetailWarehouse.setText("");
        retailWarehouse = null;
        tfRoute.setText("");
        staticRoute = null;

        cbTareType.setValue(null);
        dpdateFrom.setValue(null);
        dpdateTo.setValue(null);
        dpdateCreateFrom.setValue(null);
        dpdateCreateTo.setValue(null);
        cbRegionType.setValue(null);

        affiliateSearchIds = null;
        warehouseSearchIds = null;
        typeSearchId = null;
        statusSearchId = null;
        tareTypeId = null;

        cbProductExists.setSelected(false);
        cbTareExists.setSelected(false);

        cbDocOrderOperation.setValue(null);
        cbFictitiousGathering.setSelected(false);
    }

    /**
     * Looks up invoices by order barcode for the same side and default status set as the list, and
     * ignores scans while a task dialog is open.
     */
    public void onBarcodeScanned(String barcode) {
        logger.debug("DocOrderInvoiceListController barcode=" + barcode);
        if (taskEditController != null) return;

        FilteredTableRequest params = new FilteredTableRequest();

        Map<String, Object> filterMap = params.getFilterMap();

        // Only the side, the status set, the barcode, the archive flag and, in weighing mode, the
        // employee are sent; the other filter controls are not applied.
        filterMap.put("operationType", operationType);

        StringBuilder sb = new StringBuilder();
        if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
            sb.append("ACTIV").append(",").append("WORK");
        } else {
            sb.append("FOR_SELECTION").append(",")
                    .append("SELECTION_PROCESS");
            if (!isProductWeighing)
                sb.append(",").append("FOR_LOADING").append(",")
                        .append("LOADING_PROCESS")
                        .append(",").append("FOR_CONTROL").append(",")
                        .append("CONTROL_PROCESS");
        }
        filterMap.put("statusId", sb.toString());

        filterMap.put("barcode", barcode);
        filterMap.put("isarchive", false);

        if (isProductWeighing)
            filterMap.put("gatheringEmployeeId", currEmployee.getId());

        PostDocOrderInvoiceByOrderBarcodeRequest req = new PostDocOrderInvoiceByOrderBarcodeRequest(params, this,
                DocOrderInvoiceListController.REQ_DOC_ORDER_ORDERBARCODE_LIST);

        // The latch grows by one under the same lock as countDownRequests, so the count-down from
        // the barcode answer cannot drain lookups that are still pending. With none pending, the
        // new latch is 1 and that answer brings it to zero.
        synchronized (this) {
            requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 1);
        }
        req.makeRequest();
    }
}
