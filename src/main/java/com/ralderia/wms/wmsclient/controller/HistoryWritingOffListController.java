/*
 * Drives a tab that lists write-off expense invoices in the SELECTED or CLOSED status. The list is
 * filtered by affiliates, warehouses, tare type, text fields, creation dates and three flags, and
 * is paged through the scrollable base class. Lookup lists are fetched asynchronously, and every
 * result arrives in responseDone keyed by a request string. A CountDownLatch counts the lookups
 * still pending, the listRequest flag defers the list fetch until they finish, and a one-second
 * timer retries refreshContent meanwhile. Selections are copied into snapshot fields before a
 * reload so the responses can check the same items again, and no rows are fetched until the search
 * button has been pressed once. A scanned order barcode opens a view dialog for the single
 * matching invoice, export writes the filtered rows to a temporary spreadsheet and opens it, and
 * the settings dialog edits and saves the column layout.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderInvoiceExpense;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.ServerResponse;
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
import com.ralderia.wms.wmsclient.net.request.GetTareTypeListRequest;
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
import com.ralderia.wms.wmsclient.stage.HistoryWritingOffViewDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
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
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryWritingOffListController extends DataScrollableController<DocOrderInvoiceExpense>
        implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<DocOrderInvoiceExpense> {

    /**
     * Request keys passed with each request and handed back to responseDone and responseError,
     * which branch on them to tell the responses apart.
     */
    private static final String REQ_DOC_ORDER_INVOICE_EXPENSE_LIST = "docorder_invoice_expense_list";
    private static final String REQ_DOC_ORDER_ORDERBARCODE_LIST = "docorder_invoice_orderbarcode";
    private static final String REQ_DOC_ORDER_INVOICE_EXPENSE_LIST_EXPORT = "docorder_invoice_expense_list_export";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_TARE_TYPE_LIST = "tare_type_list";

    private final Logger logger = LoggerFactory.getLogger(HistoryWritingOffViewController.class);

    /**
     * Column layout of the table, loaded from the cache in init and reused for the export table;
     * getModelMetadataName reports its model name.
     */
    private ModelMetaData modelMetaData;

    @FXML
    BorderPane tablePane;

    @FXML
    Button bnSearch;

    @FXML
    CheckComboBox<Affiliate> cbAffiliate;

    @FXML
    CheckComboBox<Warehouse> cbWarehouse;

    @FXML
    ComboBox<TareType> cbTareType;

    @FXML
    TextField tfProductArticle;

    @FXML
    TextField tfCode;

    @FXML
    TextField tfProductName;

    @FXML
    private DatePicker dpdateCreateFrom;

    @FXML
    private DatePicker dpdateCreateTo;

    @FXML
    private CheckBox cbProductExists;

    @FXML
    private CheckBox cbTareExists;

    @FXML
    private CheckBox cbFictitiousGathering;

    @FXML
    Label lCountRows;

    @FXML
    private ModelTable<DocOrderInvoiceExpense> docOrderInvoiceListTable;

    private TabHolder tabHolder;

    private ContentTab contentTab;

    /**
     * Counts lookup responses still outstanding; refreshContent replaces it on each reload,
     * onBarcodeScanned raises it by one, and every countdown goes through the synchronized
     * countDownRequests.
     */
    private CountDownLatch requestsToSent;

    /**
     * Fixed in init to the write-off operation type and sent with every list, export and barcode
     * request.
     */
    private int operationType;

    private Employee currEmployee;

    /**
     * Set when a list fetch has to wait for lookups; a lookup handler, the latch reaching zero or
     * the list response itself then clears it.
     */
    private boolean listRequest = false;

    /**
     * Becomes true on the first search and stays so; until then refreshContent and sort changes
     * fetch no rows.
     */
    private boolean searchDown = false;

    /**
     * Snapshots of the affiliate and warehouse choices taken in refreshContent, and for warehouses
     * also when the affiliate popup closes, so the lookup responses can check the same items again
     * after the lists are refilled.
     */
    private String affiliateSearchIds;

    private String warehouseSearchIds;

    private UUID tareTypeId;

    /**
     * Daemon timer that re-runs refreshContent each second while a deferred list fetch waits; null
     * when not running.
     */
    private Timer timer;

    /**
     * True while a view dialog is open, so scanned barcodes are ignored meanwhile.
     */
    private boolean dialogVisible = false;

    /**
     * Joins the ids of the checked affiliates with commas in check order, giving "a,b" for two
     * checked items. It returns null rather than an empty string when none is checked, so callers
     * test for null.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();

        ObservableList<Affiliate> aff = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate a : aff) {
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
     * Same joining as getAffiliateIds, over the checked warehouses; null when none is checked.
     */
    private String getWarehouseIds() {
        StringBuilder sb = new StringBuilder();

        ObservableList<Warehouse> wh = cbWarehouse.getCheckModel().getCheckedItems();
        for (Warehouse w : wh) {
            if (!sb.toString().equals("")) {
                sb.append(",");
            }
            sb.append(w.getId().toString());
        }
        if (!sb.toString().equals("")) {
            return sb.toString();
        }
        return null;
    }

    /**
     * Reloads the lookup lists named in changedObjectNames, or all of them when the list is empty,
     * and after a search fetches the rows once the lookups are in. If an earlier deferred fetch
     * still waits on the latch, it only starts the retry timer and returns. Each tick posts a new
     * call to the FX thread, so the work resumes once the count reaches zero.
     */
    public void refreshContent(List<String> changedObjectNames) {
        // While a list request is waiting for pending lookups, retry every second
        if (this.listRequest && this.requestsToSent != null && this.requestsToSent.getCount() > 0) {
            logger.debug("Timer is started...ConfigurationHistoryListController");
            if (timer == null) {
                timer = new Timer(true);
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Platform.runLater(() -> {
                            refreshContent(changedObjectNames);
                        });
                    }
                };
                timer.schedule(timerTask, 0, 1000);
            }
            return;
        } else {
            // The wait is over, so the retry timer is cancelled and dropped; a later wait creates
            // a new one.
            if (timer != null) {
                logger.debug("Timer is stopped...ConfigurationHistoryListController");
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }

        // Snapshots the current choices before the lookups reload and clear the boxes; the
        // responses check these ids again.
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        tareTypeId = cbTareType.getValue() == null ? null : cbTareType.getValue().getId();

        int requestCount = 0;

        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetTareTypeListRequest tareTypeListRequest = null;

        // Changes to warehouses or storage areas also reload affiliates, because the warehouse
        // list is only fetched after the affiliates arrive.
        boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate")
                || changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;
            // Admins get every affiliate; other users get only those returned for their employee
            // id.
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }

        boolean tareTypeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("taretype");
        if (tareTypeChange) {
            requestCount++;
            tareTypeListRequest = new GetTareTypeListRequest(this, REQ_TARE_TYPE_LIST);
        }

        // With affiliates checked, the affiliate response will request warehouses, so a slot is
        // reserved for that answer too. For example, an empty change list with two affiliates
        // checked gives a count of three.
        if (affiliateChange && affiliateSearchIds != null) {
            requestCount++;
        }

        // Set up before the requests go out, so every response counts down this latch rather than
        // an older one.
        this.requestsToSent = new CountDownLatch(requestCount);

        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }
        if (tareTypeListRequest != null) {
            tareTypeListRequest.makeRequest();
        }

        // After a search, pending lookups defer the fetch through listRequest. With nothing to
        // reload, the list is fetched at once under a fresh latch of one, which the list response
        // counts down.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                this.requestsToSent = new CountDownLatch(1);
                getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
            }
        }
    }

    /**
     * Requests the warehouses of the given comma-joined affiliate ids; the answer comes back under
     * REQ_WAREHOUSE_LIST and refills cbWarehouse.
     */
    private void loadWarehouses(String affiliateIds) {
        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Wires the controller to its tab: it hands the table to the base class, fixes the operation
     * type to write-off, takes the session's employee for the affiliate lookup and loads the
     * column metadata. It must run before refreshContent, which reads currEmployee.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        setTable(docOrderInvoiceListTable);
        operationType = DocOrderType.OPERATION_TYPE_WRITINGOFF;
        currEmployee = Session.getInstance().getEmployee();

        modelMetaData = ModelMetaDataCache.getInstance().get("docorder_invoice_selected_writingoff");

        // Closing the affiliate popup reloads the warehouses for the checked affiliates, first
        // snapshotting the checked warehouses so the response keeps those still offered; with no
        // affiliate checked the warehouse list is emptied.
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

        docOrderInvoiceListTable.setSortListener(this);
        docOrderInvoiceListTable.init(modelMetaData, this);
        docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);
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
     * Builds the filter from the current widgets and posts one page request, whose answer lands in
     * the list branch of responseDone. A null or empty order falls back to the table's current
     * sort. Text filters are sent only when non-empty and flags only when checked, so an unchecked
     * box sends no condition rather than false.
     */
    @Override
    public void getList(List<String> order, int startRow, int rowsCount) {
        if (order == null || order.size() == 0) {
            order = docOrderInvoiceListTable.getSort();
        }

        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();

        filterMap.put("operationType", operationType);
        // Only SELECTED and CLOSED invoices are listed, sent as one comma-joined value.
        StringBuilder sb = new StringBuilder();
        sb.append("SELECTED")
                .append(",")
                .append("CLOSED");
        filterMap.put("statusId", sb.toString());

        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }

        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }

        if (cbTareType.getValue() != null) {
            filterMap.put("tareTypeId", cbTareType.getValue().getId());
        }

        if (tfCode.getText() != null && !tfCode.getText().equals("")) {
            filterMap.put("code", tfCode.getText());
        }

        if (tfProductArticle.getText() != null && !tfProductArticle.getText().equals("")) {
            filterMap.put("productArticle", tfProductArticle.getText());
        }

        if (tfProductName.getText() != null && !tfProductName.getText().equals("")) {
            filterMap.put("productName", tfProductName.getText());
        }

        // Dates are sent as year-month-day text with no time part.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        if (dpdateCreateFrom.getValue() != null) {
            filterMap.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
        }

        if (dpdateCreateTo.getValue() != null) {
            filterMap.put("toCreateDate", dpdateCreateTo.getValue().format(df));
        }

        if (cbProductExists.isSelected()) {
            filterMap.put("productExists", true);
        }

        if (cbTareExists.isSelected()) {
            filterMap.put("tareExists", true);
        }

        if (cbFictitiousGathering.isSelected()) {
            filterMap.put("fictitiousGathering", true);
        }

        // Paging: start is the zero-based first row and count is the page size.
        params.setOrder(order);
        params.setStart(startRow);
        params.setCount(rowsCount);

        PostDocOrderInvoiceExpenseListRequest req = new PostDocOrderInvoiceExpenseListRequest(params, this, REQ_DOC_ORDER_INVOICE_EXPENSE_LIST);
        req.makeRequest();
    }

    /**
     * Reselects the row with the given id after the table's items are replaced. The first match
     * wins, and nothing is selected if the id is no longer present.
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
     * Synchronized on the controller so it cannot interleave with onBarcodeScanned swapping the
     * latch for one with a larger count.
     */
    private synchronized void countDownRequests() {
        requestsToSent.countDown();
    }

    /**
     * Routes each response by its key, posting widget updates with Platform.runLater while latch
     * countdowns happen at once. After the branches, if the latch has reached zero and a fetch is
     * still deferred, the list is requested.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            // Counted down before the UI update is posted, so the tail of this same call already
            // sees the lower count.
            countDownRequests();
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                // A lone affiliate is checked automatically; otherwise each affiliate whose id
                // appears in the snapshot string is checked again, matched by substring search.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else if (affiliateSearchIds != null) {
                    for (int i = 0; i < affiliateList.size(); i++) {
                        if (affiliateSearchIds != null && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                            cbAffiliate.getCheckModel().check(i);
                        }
                    }
                }

                // Warehouses are reloaded for whatever is now checked; this is the request the
                // extra latch slot in refreshContent was reserved for.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }
                // The deferred fetch runs here only when the checked set differs from the
                // snapshot, for example when the snapshot was null and the single affiliate was
                // just auto-checked. An unchanged set leaves the fetch to the latch reaching zero.
                if (listRequest && (affiliateIds != null || affiliateSearchIds != null)
                        && (affiliateIds == null || !affiliateIds.equals(affiliateSearchIds))) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });

            logger.debug("Affiliates loaded...HistoryWritingOffListController");
        }

        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            countDownRequests();
            Platform.runLater(() -> {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbWarehouse.getItems().addAll(rows);
                // Same restore rule as for affiliates: a lone warehouse is checked automatically,
                // otherwise snapshot ids are matched by substring.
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
                // As with affiliates, a changed warehouse selection fetches the deferred list at
                // once.
                if (listRequest && (warehouseIds != null || warehouseSearchIds != null)
                        && (warehouseIds == null || !warehouseIds.equals(warehouseSearchIds))) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });

            logger.debug("Warehouses loaded...HistoryWritingOffListController");
        }

        if (REQ_TARE_TYPE_LIST.equals(reqKey)) {
            countDownRequests();
            List<TareType> typeList = (List<TareType>) resultInstance;

            // The list is rebuilt, and the remembered tare type, if still listed, is selected
            // again by id.
            Platform.runLater(() -> {
                cbTareType.getItems().clear();
                for (int i = 0; i < typeList.size(); i++) {
                    cbTareType.getItems().add(typeList.get(i));
                    if (typeList.get(i).getId().equals(tareTypeId)) {
                        cbTareType.getSelectionModel().select(typeList.get(i));
                    }
                }
                logger.debug("TareTypes loaded HistoryWritingOffListController");
            });
        }

        // A page has arrived: listRequest is cleared so no further fetch is triggered, the
        // previous selection and scroll position are kept, and the row counter is updated.
        if (REQ_DOC_ORDER_INVOICE_EXPENSE_LIST.equals(reqKey)) {
            FilteredTableResponse<DocOrderInvoiceExpense> resp = (FilteredTableResponse<DocOrderInvoiceExpense>) resultInstance;
            ObservableList<DocOrderInvoiceExpense> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();
            listRequest = false;
            Platform.runLater(() -> {
                totalRows = rowCount;
                startRow = resp.getStart();

                DocOrderInvoiceExpense invoice = docOrderInvoiceListTable.getSelectionModel().getSelectedItem();

                lastScrollIndex = docOrderInvoiceListTable.getFirstVisibleIndex();
                docOrderInvoiceListTable.getItems().clear();
                docOrderInvoiceListTable.setItems(rows);
                docOrderInvoiceListTable.refresh();
                docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);

                loadedRows = rows.size();

                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                // The label shows a one-based range. For example, start 0 with 50 rows loaded and
                // 120 in total reads 1 - 50 from 120, and an empty result reads 0 - 0 from 0.
                lCountRows.setText(Translation.translate("common.browsing") + " " + (totalRows > 0 ? (startRow + 1) : 0) + " - "
                        + (startRow + loadedRows) + " " + Translation.translate("common.from") + " " + totalRows);

                if (invoice != null) {
                    selectObjectById(invoice.getId());
                }

                addScrollBarListener();
            });
            // The list response counts down its own slot, such as the latch of one created in
            // refreshContent.
            countDownRequests();
            logger.debug("List loaded HistoryWritingOffListController");
        }


        // A barcode lookup must match exactly one invoice; zero or several matches show an error.
        // A single match opens the view dialog with dialogVisible set, so further scans are
        // ignored until it closes.
        if (reqKey.equals(REQ_DOC_ORDER_ORDERBARCODE_LIST)) {
            List<DocOrderInvoice> resp = (List<DocOrderInvoice>) resultInstance;
            countDownRequests();
            Platform.runLater(() -> {
                if (resp.size() == 0) {
                    AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(),
                            Alert.AlertType.ERROR, Translation.translate("error.docorder.barcode.notfound"), ButtonType.OK);
                    alert.showAndWait();
                    return;
                }
                if (resp.size() > 1) {
                    AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(),
                            Alert.AlertType.ERROR, Translation.translate("error.docorder.barcode.manyfound"), ButtonType.OK);
                    alert.showAndWait();
                    return;
                }
                if (resp.size() == 1) {
                    dialogVisible = true;
                    HistoryWritingOffViewDialog dlg = new HistoryWritingOffViewDialog(tabHolder.getOwnerWindow(), resp.get(0));
                    dlg.showAndWait();
                    dialogVisible = false;
                }
            });

        }


        // Export rows go into a separate table built from the same metadata, so the spreadsheet
        // follows the table's column layout. The table is written to a new temporary .xlsx file
        // and opened in the desktop's default application, and a failure to create or open the
        // file is rethrown unchecked.
        if (REQ_DOC_ORDER_INVOICE_EXPENSE_LIST_EXPORT.equals(reqKey)) {
            FilteredTableResponse<DocOrderInvoiceExpense> resp = (FilteredTableResponse<DocOrderInvoiceExpense>) resultInstance;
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
        // Lookups are still pending, so a later response will finish the work.
        if (requestsToSent.getCount() > 0) {
            return;
        }
        try {
            // The count is already zero here, so this wait returns at once.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Runs the deferred fetch if no lookup branch has already started it.
        Platform.runLater(() -> {
            if (listRequest) {
                getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
            }
        });
    }

    /**
     * The error message is parsed as a JSON ServerResponse, and a message that does not parse is
     * shown as it is. The message key is translated and, if data is present, formatted with it. If
     * formatting throws, the plain translation is used instead.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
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
        } else {
            // Without a parsable body the localized message is preferred over the plain one, and
            // with neither a translated generic error is shown.
            if (error.getLocalizedMessage() != null || error.getMessage() != null) {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            } else {
                msg = Translation.translate("error.server.unknown");
            }
        }

        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(),
                    Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
        // A failed lookup or barcode request still releases its latch slot so a deferred fetch is
        // not left waiting. Once the count hits zero, the fetch runs with whatever lookups did
        // arrive.
        if (requestsToSent != null && (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)
                || REQ_WAREHOUSE_LIST.equals(reqKey) || REQ_TARE_TYPE_LIST.equals(reqKey) || REQ_DOC_ORDER_ORDERBARCODE_LIST.equals(reqKey))) {
            countDownRequests();
            // A failed affiliate load never requests warehouses, so the warehouse slot is released too.
            if ((REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)) && affiliateSearchIds != null) {
                countDownRequests();
            }
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
    }

    /**
     * Restarts paging at the first page of ROWS_PER_PAGE rows with the new sort; before the first
     * search a sort change fetches nothing.
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        if (!searchDown) {
            return;
        }
        this.startRow = 0;
        this.rowsCount = ROWS_PER_PAGE;
        // The previous-page markers are set to the new page, so no earlier window survives the
        // reset.
        this.oldStartRow = this.startRow;
        this.oldRowsCount = this.rowsCount;
        this.loadedRows = 0;

        getList(sortFields, startRow, rowsCount);
    }

    /**
     * Sends the same filter as getList with the table's sort, but unlike getList it sets no start
     * or count. The file is produced in the export branch of responseDone.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        List<String> order = docOrderInvoiceListTable.getSort();

        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();

        filterMap.put("operationType", operationType);
        StringBuilder sb = new StringBuilder();
        sb.append("SELECTED")
                .append(",")
                .append("CLOSED");
        filterMap.put("statusId", sb.toString());

        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }

        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }

        if (cbTareType.getValue() != null) {
            filterMap.put("tareTypeId", cbTareType.getValue().getId());
        }

        if (tfCode.getText() != null && !tfCode.getText().equals("")) {
            filterMap.put("code", tfCode.getText());
        }

        if (tfProductArticle.getText() != null && !tfProductArticle.getText().equals("")) {
            filterMap.put("productArticle", tfProductArticle.getText());
        }

        if (tfProductName.getText() != null && !tfProductName.getText().equals("")) {
            filterMap.put("productName", tfProductName.getText());
        }

        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        if (dpdateCreateFrom.getValue() != null) {
            filterMap.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
        }

        if (dpdateCreateTo.getValue() != null) {
            filterMap.put("toCreateDate", dpdateCreateTo.getValue().format(df));
        }

        if (cbProductExists.isSelected()) {
            filterMap.put("productExists", true);
        }

        if (cbTareExists.isSelected()) {
            filterMap.put("tareExists", true);
        }

        if (cbFictitiousGathering.isSelected()) {
            filterMap.put("fictitiousGathering", true);
        }

        params.setOrder(order);

        PostDocOrderInvoiceExpenseListExportRequest req = new PostDocOrderInvoiceExpenseListExportRequest(params, this, REQ_DOC_ORDER_INVOICE_EXPENSE_LIST_EXPORT);
        req.makeRequest();
    }

    /**
     * The table's metadata is shown in the dialog with list-view-only forced on and selection off.
     * Both flags are restored afterwards: on OK onto the edited metadata, on cancel onto the
     * original.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = docOrderInvoiceListTable.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(this.tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);

            // The current rows are copied, with the change time set explicitly on each copy,
            // before the table is re-initialized with the new columns. They are then added back,
            // so the visible page survives without a new request.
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

            // The edited layout is saved to the server; its success response matches no branch in
            // responseDone and only reaches the shared latch check at its end.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Starts again from the first page, since the filters may have changed the result set.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        // Marks that a search has happened, which also lets later refreshes and sort changes fetch
        // rows.
        searchDown = true;
        handleSortChanged(docOrderInvoiceListTable.getSort());
    }

    /**
     * Resets the filter widgets and snapshots without fetching. A sole affiliate stays checked and
     * its warehouse list is kept, since it was auto-selected as the only choice. Warehouse checks
     * are cleared whenever either list offers more than one entry.
     */
    public void handleClearFilter(ActionEvent actionEvent) {

        if (cbAffiliate.getItems().size() > 1) {
            cbAffiliate.getCheckModel().clearChecks();
        }

        if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) {
            cbWarehouse.getCheckModel().clearChecks();
        }
        if (cbAffiliate.getItems().size() > 1) {
            cbWarehouse.getItems().clear();
        }

        cbTareType.getSelectionModel().select(null);

        tfCode.setText("");
        tfProductArticle.setText("");
        tfProductName.setText("");

        dpdateCreateFrom.setValue(null);
        dpdateCreateTo.setValue(null);

        // Clearing the snapshots keeps the next lookup reload from checking the old choices again.
        affiliateSearchIds = null;
        warehouseSearchIds = null;
        tareTypeId = null;
        cbProductExists.setSelected(false);
        cbTareExists.setSelected(false);
        cbFictitiousGathering.setSelected(false);
    }

    private void editSelectedDocOrderInvoice() {
        DocOrderInvoiceExpense invoice = docOrderInvoiceListTable.getSelectionModel().getSelectedItem();
        if (invoice != null) {
            editObject(invoice);
        }
    }

    /**
     * Opens the view dialog for the given invoice; dialogVisible is held true from opening until
     * showAndWait returns, so barcode scans are ignored meanwhile.
     */
    @Override
    public void editObject(DocOrderInvoiceExpense invoice) {

        if (invoice == null) {
            return;
        }
        dialogVisible = true;
        HistoryWritingOffViewDialog dlg = new HistoryWritingOffViewDialog(this.tabHolder.getOwnerWindow(), invoice);
        dlg.showAndWait();
        dialogVisible = false;
    }

    @Override
    public void removeObject(DocOrderInvoiceExpense invoice) {

    }


    /**
     * Enter opens the selected invoice; arrow and page keys go to the base class's handleScroll.
     */
    @FXML
    private void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedDocOrderInvoice();
        } else if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP ||
                ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    @FXML
    private void handleTableClick(MouseEvent ev) {
        // Only double or further clicks open a row, and not when they land on the column header.
        if (ev.getClickCount() == 1) {
            return;
        }
        if (docOrderInvoiceListTable.checkMouseEventOnHeader(ev)) {
            return;
        }
        editSelectedDocOrderInvoice();
    }

    /**
     * Looks up invoices of this operation type and status by the scanned barcode, ignoring scans
     * while a view dialog is open. The answer arrives in the barcode branch of responseDone.
     */
    public void onBarcodeScanned(String barcode) {
        logger.debug("HistoryWritingOffListController barcode=" + barcode);
        if (dialogVisible) {
            return;
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        filterMap.put("operationType", operationType);
        StringBuilder sb = new StringBuilder();
        sb.append("SELECTED")
                .append(",")
                .append("CLOSED");
        filterMap.put("statusId", sb.toString());

        filterMap.put("barcode", barcode);

        PostDocOrderInvoiceByOrderBarcodeRequest req = new PostDocOrderInvoiceByOrderBarcodeRequest(params, this, REQ_DOC_ORDER_ORDERBARCODE_LIST);
        synchronized (this) {
            // The latch is swapped for one a slot larger, which keeps pending lookups counted
            // while giving the barcode response a slot of its own. It is synchronized with
            // countDownRequests so no countdown lands on the old latch in between.
            this.requestsToSent = new CountDownLatch((int) this.requestsToSent.getCount() + 1);
        }
        req.makeRequest();
    }
}
