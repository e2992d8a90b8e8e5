/*
 * Drives a JavaFX tab that lists shipped and closed expense invoice documents, filtered by
 * affiliate, warehouse, type, dates, route, counterparty, retail warehouse and other fields.
 * Double-click, Enter or a scanned barcode opens a document in a view dialog. refreshContent
 * reloads the reference data behind the filters and re-fetches the chosen route, counterparty and
 * retail warehouse. Every result comes back through responseDone or responseError, routed by its
 * request tag. A shared CountDownLatch counts the outstanding requests, and the listRequest flag
 * holds back the table load until the reference data that feeds its filters has arrived. getList
 * and handleExportButton build the same filter map, one for a page of rows and one for an Excel
 * export opened from a temporary file.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderInvoiceExpense;
import com.ralderia.wms.common.model.DocOrderStatus;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.RegionType;
import com.ralderia.wms.common.model.RetailWarehouse;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StaticRoute;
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
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceByOrderBarcodeRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceExpenseListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceExpenseListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ConfigurationHistoryViewDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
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
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paging state (startRow, rowsCount, totalRows, loadedRows) and scroll handling are inherited from
 * the base controller. The interfaces make this class tab content, the receiver of its own network
 * callbacks, and the sort and row-action listener of its table.
 */
public class ConfigurationHistoryListController extends DataScrollableController<DocOrderInvoiceExpense> implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<DocOrderInvoiceExpense> {
    /**
     * Request tags are passed to each network request and handed back to responseDone and
     * responseError, where they pick the branch that handles the result. These three cover the
     * table page, the barcode lookup and the export.
     */
    private static final String REQ_DOC_ORDER_INVOICE_EXPENSE_LIST = "docorder_invoice_expense_list";
    private static final String REQ_DOC_ORDER_ORDERBARCODE_LIST = "docorder_invoice_orderbarcode";
    private static final String REQ_DOC_ORDER_INVOICE_EXPENSE_LIST_EXPORT = "docorder_invoice_expense_list_export";

    /**
     * Tags for the reference-data and validation requests that refreshContent counts in
     * requestsToSent.
     */
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_DOCORDER_TYPE_LIST = "docorder_type_list";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_STATICROUTE_CHECK = "staticroute_check";
    private static final String REQ_COUNTERPARTY_CHECK = "counterparty_check";
    private static final String REQ_RETAILWAREHOUSE_CHECK = "retailwarehouse_check";

    private final Logger logger = LoggerFactory.getLogger(ConfigurationHistoryListController.class);

    /**
     * Column layout of the table, taken from the client cache in init. It also supplies the model
     * name and the columns of the export table.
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
    private ComboBox<DocOrderStatus> cbStatus;
    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;
    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;
    @FXML
    private TextField tfCode;
    @FXML
    private TextField tfProductArticle;
    @FXML
    private TextField tfProductName;
    @FXML
    private TextField tfCounterparty;
    @FXML
    private TextField tfRetailWarehouse;
    @FXML
    private DatePicker dpdateFrom;
    @FXML
    private DatePicker dpdateTo;
    @FXML
    private DatePicker dpdateCreateFrom;
    @FXML
    private DatePicker dpdateCreateTo;
    @FXML
    private TextField tfRoute;
    @FXML
    private CheckBox cbFictitiousGathering;
    @FXML
    private Label lCountRows;

    /**
     * Current route, counterparty and retail warehouse filters. They are set from the choice
     * dialogs, re-fetched by id on refresh, and replaced by whatever the server returns, so a null
     * reply (or, for the route, a deleted one) drops them.
     */
    private Counterparty counterparty;
    private RetailWarehouse retailWarehouse;
    private StaticRoute staticRoute;

    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee;

    /**
     * Counts the outstanding requests of the current refresh. Each response or tracked error
     * counts it down, and the deferred list load runs once it reaches zero. A new latch replaces
     * it for every refresh and barcode lookup rather than being reset.
     */
    private CountDownLatch requestsToSent;

    /**
     * Set to the expense operation type in init and sent with every list, export, type-list and
     * barcode request.
     */
    private int operationType;

    /**
     * listRequest is true while a table load waits on reference requests; it is cleared when a
     * page arrives or when a response starts the load early. searchDown is set by the first
     * search, is never cleared in this class, and gates the loads started by refresh and sort
     * changes.
     */
    private boolean listRequest = false;
    private boolean searchDown = false;
    /**
     * Selections captured before the reference lists are reloaded, so the responses can re-check
     * the same items after replacing the combo box contents.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String typeSearchId;
    private String statusSearchId;
    /**
     * Daemon timer that re-runs refreshContent every second while an earlier refresh still has a
     * list load pending.
     */
    private Timer timer;
    /**
     * True while a view dialog is open; barcode scans are ignored meanwhile.
     */
    private boolean dialogVisible = false;


    /**
     * Joins the ids of the checked affiliates with commas, in check order. For example, checked
     * items with ids A and B give "A,B". When nothing is checked it returns null rather than an
     * empty string, and callers use that to leave the filter out.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate a : affiliates) {
            // A comma goes before every id except the first, so there is no leading or trailing
            // separator.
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
     * Same joining and null rule as getAffiliateIds, applied to the checked warehouses.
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
     * Reloads the filter reference data for the object types named in changedObjectNames, where an
     * empty list means all of them. Once a search has been made, it also reloads the table page
     * after those requests finish.
     */
    public void refreshContent(List<String> changedObjectNames) {
        // If the previous refresh still has a table load waiting on its requests, this call is
        // postponed. A single timer re-enters the method on the FX thread every second until that
        // batch drains, and any calls made meanwhile simply return.
        if (this.listRequest && (requestsToSent != null) && (requestsToSent.getCount() > 0)) {
            logger.debug("Timer is started...ConfigurationHistoryListController");
            if (this.timer == null) {
                this.timer = new Timer(true);
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Platform.runLater(() -> refreshContent(changedObjectNames));
                    }
                };
                this.timer.schedule(timerTask, 0, 1000);
            }
            return;
        } else {
            // The earlier batch has finished, so the polling timer is stopped before this refresh
            // runs with its original change list.
            if (this.timer != null) {
                logger.debug("Timer is stopped...ConfigurationHistoryListController");
                this.timer.cancel();
                this.timer.purge();
                this.timer = null;
            }
        }

        // Snapshot the current selections; the responses use them to re-check the same items after
        // the combo boxes are refilled.
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        typeSearchId = cbType.getValue() == null ? null : cbType.getValue().getId();

        int requestCount = 0;

        // The type list is requested by operation type, sent as its decimal text.
        StringBuilder sb = new StringBuilder(String.valueOf(operationType));

        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetStaticRouteRequest staticRouteRequest = null;
        GetCounterpartyRequest counterpartyRequest = null;
        GetRetailWarehouseRequest retailWarehouseRequest = null;
        GetDocOrderTypeListForOperationTypeRequest typeListRequest = null;

        // Affiliates are reloaded when affiliates, warehouses or storage areas changed, because
        // the warehouse list depends on the affiliate checks.
        boolean affiliateChange = (changedObjectNames.size() == 0)
                || changedObjectNames.contains("affiliate")
                || changedObjectNames.contains("warehouse")
                || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;
            // Administrators get every affiliate; other users get only those linked to their
            // employee id.
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }

        boolean typeChange = (changedObjectNames.size() == 0) || changedObjectNames.contains("docordertype");
        if (typeChange) {
            requestCount++;
            typeListRequest = new GetDocOrderTypeListForOperationTypeRequest(sb.toString(), this, REQ_DOCORDER_TYPE_LIST);
        }

        // Reserves one more slot for the warehouse reload that the affiliate response starts when
        // an affiliate ends up checked, so the table load also waits for the warehouses.
        if (affiliateChange && affiliateSearchIds != null) {
            requestCount++;
        }

        boolean staticRouteChange = (changedObjectNames.size() == 0) || changedObjectNames.contains("staticroute");
        // Route, counterparty and retail warehouse are re-fetched only when one is selected, to
        // pick up renames or removals.
        if (staticRouteChange && (staticRoute != null)) {
            staticRouteRequest = new GetStaticRouteRequest(staticRoute.getId(), this, REQ_STATICROUTE_CHECK);
            requestCount++;
        }
        boolean counterpartyChange = (changedObjectNames.size() == 0) || changedObjectNames.contains("counterparty");
        if (counterpartyChange && (counterparty != null)) {
            counterpartyRequest = new GetCounterpartyRequest(counterparty.getId(), this, REQ_COUNTERPARTY_CHECK);
            requestCount++;
        }
        boolean retailWarehouseChange = (changedObjectNames.size() == 0) || changedObjectNames.contains("retailwarehouse");
        if (retailWarehouseChange && (retailWarehouse != null)) {
            retailWarehouseRequest = new GetRetailWarehouseRequest(retailWarehouse.getId(), this, REQ_RETAILWAREHOUSE_CHECK);
            requestCount++;
        }

        // The latch is sized before any request goes out, so an early response counts down this
        // latch and not the one it replaces.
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

        if (staticRouteChange && (staticRoute != null)) {
            staticRouteRequest.makeRequest();
        }
        if (counterpartyChange && (counterparty != null)) {
            counterpartyRequest.makeRequest();
        }
        if (retailWarehouseChange && (retailWarehouse != null)) {
            retailWarehouseRequest.makeRequest();
        }
        // With requests in flight, the load is deferred through listRequest until the responses
        // bring the latch to zero. With none, a one-slot latch is created for the list response
        // and the page loads at once. Before the first search no rows are requested.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
            }
        }
    }


    /**
     * Warehouses are fetched for a comma-joined list of affiliate ids; the result arrives under
     * REQ_WAREHOUSE_LIST.
     */
    private void loadWarehouses(String affiliateIds) {
        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }


    /**
     * Wires the table, caches the metadata and the current employee, and sets up the filter
     * controls. It has to run before refreshContent, which reads currEmployee and operationType.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        this.setTable(docOrderInvoiceListTable);
        operationType = DocOrderType.OPERATION_TYPE_EXPENSE;

        this.modelMetaData = ModelMetaDataCache.getInstance().get("docorder_invoice_selected_expense");
        this.currEmployee = Session.getInstance().getEmployee();

        this.cbRegionType.getItems().addAll(RegionType.values());
        // Region types show their translated display key both in the drop-down list and in the
        // closed combo box, which needs its own button cell for that.
        this.cbRegionType.setCellFactory((p) -> {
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
        });
        this.cbRegionType.setButtonCell(new ListCell<RegionType>() {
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

        // Closing the affiliate pop-up reloads the warehouses for the new checks, or empties the
        // warehouse list when none are checked. The warehouse snapshot taken here lets the
        // response re-check the previous warehouses. This reload is not counted in requestsToSent.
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

        docOrderInvoiceListTable.setSortListener(this);
        docOrderInvoiceListTable.init(modelMetaData, this);
        docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);
    }


    /**
     * Builds the filter map from the current controls and requests one page of count rows
     * beginning at start. The result returns to responseDone under
     * REQ_DOC_ORDER_INVOICE_EXPENSE_LIST. A null or empty order falls back to the table's current
     * sort.
     */
    @Override
    public void getList(final List<String> order, final int start, final int count) {
        List<String> ord = order;
        if (ord == null || ord.size() == 0) {
            ord = docOrderInvoiceListTable.getSort();
        }

        FilteredTableRequest params = new FilteredTableRequest();

        Map<String, Object> filterMap = params.getFilterMap();

        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        filterMap.put("operationType", operationType);

        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
        }

        StringBuilder sb = new StringBuilder();
        // Status is fixed to shipped and closed documents, sent as one comma-joined value; the
        // status combo box is not read.
        sb.append("SHIPPED").append(",").append("CLOSED");
        filterMap.put("statusId", sb.toString());

        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }

        // Text filters are sent only when non-empty, so a cleared field drops the condition
        // instead of matching an empty string.
        if ((tfCode.getText() != null) && !tfCode.getText().equals("")) {
            filterMap.put("code", tfCode.getText());
        }
        if ((tfProductArticle.getText() != null) && !tfProductArticle.getText().equals("")) {
            filterMap.put("productArticle", tfProductArticle.getText());
        }
        if ((tfProductName.getText() != null) && !tfProductName.getText().equals("")) {
            filterMap.put("productName", tfProductName.getText());
        }

        // includeControl is always sent as true.
        filterMap.put("includeControl", true);
        if (counterparty != null) {
            filterMap.put("counterpartyId", counterparty.getId());
        }
        if (retailWarehouse != null) {
            filterMap.put("retailWarehouseId", retailWarehouse.getId());
        }

        // Dates are sent as ISO year-month-day text. Each bound is optional and can be sent on its
        // own.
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

        // Region type is sent as its integer code.
        if (cbRegionType.getValue() != null) {
            filterMap.put("regionType", cbRegionType.getValue().asInt());
        }

        if (this.staticRoute != null) {
            filterMap.put("staticRouteId", this.staticRoute.getId());
        }
        // The fictitious-gathering flag is sent only when checked; unchecked means no condition,
        // not false.
        if (cbFictitiousGathering.isSelected()) {
            filterMap.put("fictitiousGathering", true);
        }

        params.setOrder(ord);
        params.setStart(start);
        params.setCount(count);

        PostDocOrderInvoiceExpenseListRequest req = new PostDocOrderInvoiceExpenseListRequest(params, this, REQ_DOC_ORDER_INVOICE_EXPENSE_LIST);
        logger.debug("[" + LocalDateTime.now().toString() + "] getList...ConfigurationHistoryListController");
        req.makeRequest();
    }


    /**
     * Opens the selected row on a double-click only; single clicks and clicks on the column header
     * are ignored.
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
     * Builds the same filter map as getList, using the table's current sort but no start or count,
     * and requests the rows for export; responseDone writes them to a spreadsheet. A filter added
     * to getList must be added here too for the export to match the table.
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
        sb.append("SHIPPED").append(",").append("CLOSED");
        filterMap.put("statusId", sb.toString());

        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }

        if ((tfCode.getText() != null) && !tfCode.getText().equals("")) {
            filterMap.put("code", tfCode.getText());
        }
        if ((tfProductArticle.getText() != null) && !tfProductArticle.getText().equals("")) {
            filterMap.put("productArticle", tfProductArticle.getText());
        }
        if ((tfProductName.getText() != null) && !tfProductName.getText().equals("")) {
            filterMap.put("productName", tfProductName.getText());
        }

        filterMap.put("includeControl", true);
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

        if (cbRegionType.getValue() != null) {
            filterMap.put("regionType", cbRegionType.getValue().asInt());
        }

        if (this.staticRoute != null) {
            filterMap.put("staticRouteId", this.staticRoute.getId());
        }
        if (cbFictitiousGathering.isSelected()) {
            filterMap.put("fictitiousGathering", true);
        }

        params.setOrder(order);

        PostDocOrderInvoiceExpenseListExportRequest req = new PostDocOrderInvoiceExpenseListExportRequest(params, this, REQ_DOC_ORDER_INVOICE_EXPENSE_LIST_EXPORT);
        req.makeRequest();

    }

    /**
     * Lets the user edit the table's columns in a dialog. On OK it rebuilds the table with the new
     * metadata, keeps the rows already loaded and saves the metadata to the server.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = docOrderInvoiceListTable.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        // The dialog sees the metadata as list-only and not selectable. The original two flags are
        // restored on both the OK and the cancel path.
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();

            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);

            // Rows are copied before the table is re-initialised, and each copy takes its
            // document's change time from the source row explicitly.
            List<DocOrderInvoiceExpense> docOrderInvoiceExpenses = new ArrayList<>();
            for (DocOrderInvoiceExpense docOrderInvoiceExpense : docOrderInvoiceListTable.getItems()) {
                docOrderInvoiceExpenses.add(new DocOrderInvoiceExpense(docOrderInvoiceExpense));
                docOrderInvoiceExpenses.get(docOrderInvoiceExpenses.size() - 1).getDocOrder().setChangeTime(docOrderInvoiceExpense.getDocOrder().getChangeTime());
            }

            docOrderInvoiceListTable.init(md, this);
            docOrderInvoiceListTable.getItems().addAll(docOrderInvoiceExpenses);
            docOrderInvoiceListTable.refresh();
            docOrderInvoiceListTable.updateWidth(docOrderInvoiceListTable.getWidth());
            docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);

            // The save is sent under REQ_SAVE_MODELMETADATA, which has no branch in responseDone;
            // if it fails, responseError shows an alert.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    @FXML
    private void handleTableKeyPress(KeyEvent ev) {
        // Enter opens the selected row; the arrow and page keys go to the inherited handleScroll.
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedDocOrderInvoice();
        } else if ((ev.getCode() == KeyCode.UP)
                || (ev.getCode() == KeyCode.KP_UP)
                || (ev.getCode() == KeyCode.PAGE_UP)
                || (ev.getCode() == KeyCode.DOWN)
                || (ev.getCode() == KeyCode.KP_DOWN)
                || (ev.getCode() == KeyCode.PAGE_DOWN)) {
            handleScroll();
        }
    }


    /**
     * Shows the document in a modal view dialog. dialogVisible stays true until the dialog closes,
     * so barcode scans are ignored meanwhile. A null argument does nothing.
     */
    @Override
    public void editObject(DocOrderInvoiceExpense invoice) {
        if (invoice == null) return;
        dialogVisible = true;
        ConfigurationHistoryViewDialog dlg = new ConfigurationHistoryViewDialog(tabHolder.getOwnerWindow(), invoice);
        dlg.showAndWait();
        dialogVisible = false;
    }

    /**
     * Does nothing; rows cannot be removed from this list.
     */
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
     * Selects the first row whose id equals the given one. If no row matches, this method selects
     * nothing.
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
     * Synchronized with the latch replacement in onBarcodeScanned, so a count-down cannot land
     * between reading the old count and installing the new latch.
     */
    private synchronized void countDownRequests() {
        requestsToSent.countDown();
    }

    /**
     * Handles every successful response by its request tag and updates controls on the FX thread
     * through Platform.runLater. Each tracked request counts down requestsToSent, and the response
     * that finds it at zero starts the deferred table load.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            // The list is wrapped and the latch counted down here, while the combo box update
            // itself is queued for the FX thread.
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            countDownRequests();
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                // A single affiliate is checked automatically. Otherwise, affiliates checked
                // before are checked again if their id text appears inside the joined snapshot
                // string.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else if (affiliateSearchIds != null) {
                    for (int i = 0; i < affiliateList.size(); i++) {
                        if ((affiliateSearchIds != null) && (affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0)) {
                            cbAffiliate.getCheckModel().check(i);
                        }
                    }
                }
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }
                if (this.listRequest) {
                    // If the reload changed the checked affiliates, the table is loaded now
                    // instead of waiting, and listRequest is cleared so it loads only once. For
                    // example, the snapshot was "A,B" but only A came back and was auto-checked.
                    // If the selection is unchanged, or empty both before and after, the load
                    // waits for the latch.
                    if ((affiliateIds != null || affiliateSearchIds != null) &&
                            (affiliateIds == null || !affiliateIds.equals(affiliateSearchIds))) {
                        this.listRequest = false;
                        getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                    }
                }
            });
            logger.debug("Affiliates loaded...ConfigurationHistoryListController");
        }

        // Also reached for reloads started by the affiliate pop-up, which are not counted;
        // counting down a latch already at zero has no effect.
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
                        if ((warehouseSearchIds != null) && (warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0)) {
                            cbWarehouse.getCheckModel().check(i);
                        }
                    }
                }
                String warehouseIds = getWarehouseIds();
                // As with affiliates, a changed warehouse selection starts the table load at once.
                if (this.listRequest) {
                    if ((warehouseIds != null || warehouseSearchIds != null) &&
                            (warehouseIds == null || !warehouseIds.equals(warehouseSearchIds))) {
                        this.listRequest = false;
                        getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                    }
                }
            });
            logger.debug("Warehouses loaded...ConfigurationHistoryListController");
        }

        // The type combo box is refilled and the previously selected type id is selected again if
        // it is still in the list; a type that is gone leaves no selection.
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
                logger.debug("Order types loaded ConfigurationHistoryListController");
            });
        }

        if (reqKey.equals(REQ_STATICROUTE_CHECK)) {
            staticRoute = (StaticRoute) resultInstance;
            countDownRequests();
            // A route that is missing or marked deleted is dropped from the filter and its field
            // cleared. A counterparty or retail warehouse is dropped only when the reply is null.
            if ((staticRoute == null) || staticRoute.isDeleted()) {
                Platform.runLater(() -> tfRoute.setText(""));
                staticRoute = null;
            } else {
                String routeName = staticRoute.getName();
                Platform.runLater(() -> tfRoute.setText(routeName));
            }
        }
        if (reqKey.equals(REQ_COUNTERPARTY_CHECK)) {
            counterparty = (Counterparty) resultInstance;
            countDownRequests();
            if (counterparty == null) {
                Platform.runLater(() -> tfCounterparty.setText(""));
            } else {
                String counterpartyName = counterparty.getName();
                Platform.runLater(() -> tfCounterparty.setText(counterpartyName));
            }
        }
        if (reqKey.equals(REQ_RETAILWAREHOUSE_CHECK)) {
            retailWarehouse = (RetailWarehouse) resultInstance;
            countDownRequests();
            if (retailWarehouse == null) {
                Platform.runLater(() -> tfRetailWarehouse.setText(""));
            } else {
                String retailWarehouseName = retailWarehouse.getName();
                Platform.runLater(() -> tfRetailWarehouse.setText(retailWarehouseName));
            }
        }


        // A page has arrived: paging state is taken from the response, listRequest is cleared and
        // the table is repopulated on the FX thread.
        if (REQ_DOC_ORDER_INVOICE_EXPENSE_LIST.equals(reqKey)) {
            FilteredTableResponse<DocOrderInvoiceExpense> resp = ((FilteredTableResponse<DocOrderInvoiceExpense>) resultInstance);
            ObservableList<DocOrderInvoiceExpense> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();
            listRequest = false;
            this.totalRows = rowCount;
            this.startRow = resp.getStart();
            Platform.runLater(() -> {
                        //Тут я подглядел какой объект был выбран
                        DocOrderInvoiceExpense invoice = docOrderInvoiceListTable.getSelectionModel().getSelectedItem();
                        //Тут я подглядел может что на скроле нажали
                        lastScrollIndex = docOrderInvoiceListTable.getFirstVisibleIndex();
                        docOrderInvoiceListTable.getItems().clear();
                        docOrderInvoiceListTable.setItems(rows);
                        docOrderInvoiceListTable.refresh();
                        this.loadedRows = rows.size();
                        logger.debug(String.format("Loaded %d rows from %d", this.loadedRows, this.startRow));
                        // Shows the 1-based range. For example, start 0 with 50 rows loaded out of
                        // 120 gives "1 - 50" from 120, and a total of 0 at start 0 gives "0 - 0"
                        // from 0.
                        lCountRows.setText(Translation.translate("common.browsing") + " " + ((this.totalRows > 0) ? (this.startRow + 1) : 0) +
                                " - " + (this.startRow + this.loadedRows) + " " + Translation.translate("common.from") + " " + this.totalRows);
                        //Сделать позитшен на том кого выбрали
                        if (invoice != null) {
                            selectObjectById(invoice.getId());
                        }
                        addScrollBarListener();
                    }
            );
            // Releases the latch slot held for the list load; the table update above is only
            // queued at this point.
            countDownRequests();
            logger.debug("List loaded ConfigurationHistoryListController");
        }
        // Barcode lookup result: no match or several matches show an error alert, and exactly one
        // match opens the view dialog, with dialogVisible set while it is open.
        if (REQ_DOC_ORDER_ORDERBARCODE_LIST.equals(reqKey)) {
            List<DocOrderInvoice> resp = (List<DocOrderInvoice>) resultInstance;
            countDownRequests();
            Platform.runLater(() -> {
                        if (resp.size() == 0) {
                            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.docorder.barcode.notfound"), ButtonType.OK);
                            alert.showAndWait();
                            return;
                        }
                        if (resp.size() > 1) {
                            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.docorder.barcode.manyfound"), ButtonType.OK);
                            alert.showAndWait();
                            return;
                        }
                        if (resp.size() == 1) {
                            dialogVisible = true;
                            ConfigurationHistoryViewDialog dlg = new ConfigurationHistoryViewDialog(tabHolder.getOwnerWindow(), resp.get(0));
                            dlg.showAndWait();
                            dialogVisible = false;
                        }
                    }
            );
        }

        // Export: the rows go into a table that is never shown, built from the cached metadata,
        // which is written to a new temporary .xlsx file and opened with the desktop's default
        // application. A failure to create or open the file is rethrown unchecked.
        if (REQ_DOC_ORDER_INVOICE_EXPENSE_LIST_EXPORT.equals(reqKey)) {
            FilteredTableResponse<DocOrderInvoiceExpense> resp = ((FilteredTableResponse<DocOrderInvoiceExpense>) resultInstance);
            ObservableList<DocOrderInvoiceExpense> rows = FXCollections.observableArrayList(resp.getRows());

            ModelTable<DocOrderInvoiceExpense> tblExport = new ModelTable<>();
            tblExport.init(modelMetaData, this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);

            File file = null;
            try {
                file = File.createTempFile("ActivatedDocOrderList", ".xlsx");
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

        // Only a response that finds the latch at zero goes on to start the deferred load.
        if (requestsToSent.getCount() > 0) {
            return;
        }

        // The wait returns at once when the latch is already at zero; the 15-second limit bounds
        // it if the field now holds a newer latch with requests pending.
        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // getList reads the controls, so it runs on the FX thread, and only if a load is still
        // pending.
        Platform.runLater(() -> {
            if (this.listRequest) {
                getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
            }
        });


    }

    /**
     * Turns the error into a message and shows it in an alert. For reference-data and barcode tags
     * it also counts down the latch, and at zero it starts any pending table load, so one failed
     * request does not hold back the list.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // The exception message is parsed as a JSON server response; if it does not parse,
            // resp stays null and the raw message is used.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
        }

        String msg = null;
        if (resp != null) {
            if (resp.getData() != null) {
                // The translated text serves as a format pattern for the response data; if
                // formatting throws, the unformatted translation is shown instead.
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // The localized message is preferred over the plain one, and a generic translated
            // error is used when both are null.
            if ((error.getLocalizedMessage() == null) && (error.getMessage() == null)) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = (error.getLocalizedMessage() != null) ? error.getLocalizedMessage() : error.getMessage();
            }

        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
        // Only these tags release latch slots here; the list and export tags do not.
        if ((requestsToSent != null) && (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)
                || REQ_WAREHOUSE_LIST.equals(reqKey) || REQ_DOCORDER_TYPE_LIST.equals(reqKey)
                || REQ_STATICROUTE_CHECK.equals(reqKey) || REQ_COUNTERPARTY_CHECK.equals(reqKey)
                || REQ_RETAILWAREHOUSE_CHECK.equals(reqKey) || REQ_DOC_ORDER_ORDERBARCODE_LIST.equals(reqKey))) {
            countDownRequests();
            // A failed affiliate load never requests warehouses, so the warehouse slot is released too.
            if ((REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)) && (affiliateSearchIds != null)) {
                countDownRequests();
            }
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (this.listRequest) {
                        getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
    }


    /**
     * Ignored until a search has been made. After that it restarts from the first page at the
     * default page size, resets the inherited paging state and loads that page with the new sort
     * fields.
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        if (!searchDown) {
            return;
        }
        this.startRow = 0;
        this.rowsCount = ROWS_PER_PAGE;
        this.oldStartRow = startRow;
        this.oldRowsCount = rowsCount;
        this.loadedRows = 0;
        getList(sortFields, startRow, rowsCount);
    }


    @Override
    public boolean canBeClosed() {
        return true;
    }


    /**
     * Returns the name of the metadata loaded in init, so it must not be called before init.
     */
    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }


    /**
     * Records that a search was made, which enables loads on refresh and sort changes, then loads
     * the first page with the current sort.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        this.searchDown = true;
        handleSortChanged(docOrderInvoiceListTable.getSort());
    }

    /**
     * On OK the chosen counterparty replaces the filter and its name fills the field; on cancel
     * the previous choice stays.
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
     * Same pattern as handleCounterpartyChoice, for the retail warehouse filter.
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
     * Same pattern as handleCounterpartyChoice, for the route filter.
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
     * Resets all filter controls, the selected route, counterparty and retail warehouse, and the
     * selection snapshots, so the next refresh does not re-check old items. It does not reload the
     * table.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        cbType.getSelectionModel().select(null);
        // With only one affiliate listed, its check is kept and so are the warehouse items.
        // Warehouse checks are kept only when there is at most one affiliate and at most one
        // warehouse.
        if (cbAffiliate.getItems().size() > 1) {
            cbAffiliate.getCheckModel().clearChecks();
        }
        if ((cbAffiliate.getItems().size() > 1) || (cbWarehouse.getItems().size() > 1)) {
            cbWarehouse.getCheckModel().clearChecks();
        }
        if (cbAffiliate.getItems().size() > 1) {
            cbWarehouse.getItems().clear();
        }
        tfCode.setText("");
        tfProductArticle.setText("");
        tfProductName.setText("");
        tfCounterparty.setText("");
        this.counterparty = null;
        tfRetailWarehouse.setText("");
        retailWarehouse = null;
        tfRoute.setText("");
        staticRoute = null;
        dpdateFrom.setValue(null);
        dpdateTo.setValue(null);
        dpdateCreateFrom.setValue(null);
        dpdateCreateTo.setValue(null);
        cbRegionType.setValue(null);
        affiliateSearchIds = null;
        warehouseSearchIds = null;
        typeSearchId = null;
        cbFictitiousGathering.setSelected(false);
    }

    /**
     * Looks up shipped or closed expense documents by the scanned barcode, ignoring scans while a
     * view dialog is open; the result is handled under REQ_DOC_ORDER_ORDERBARCODE_LIST.
     */
    public void onBarcodeScanned(String barcode) {
        logger.debug("ConfigurationHistoryListController barcode=" + barcode);
        if (this.dialogVisible) return;
        FilteredTableRequest params = new FilteredTableRequest();

        Map<String, Object> filterMap = params.getFilterMap();

        filterMap.put("operationType", operationType);

        StringBuilder sb = new StringBuilder();
        sb.append("SHIPPED").append(",").append("CLOSED");
        filterMap.put("statusId", sb.toString());

        filterMap.put("barcode", barcode);

        PostDocOrderInvoiceByOrderBarcodeRequest req = new PostDocOrderInvoiceByOrderBarcodeRequest(params, this, REQ_DOC_ORDER_ORDERBARCODE_LIST);
        // The latch is replaced by one holding one more slot than its current count, under the
        // same lock as countDownRequests. The lookup is thus counted together with any refresh
        // requests still pending.
        synchronized (this) {
            requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 1);
        }
        req.makeRequest();
    }
}
