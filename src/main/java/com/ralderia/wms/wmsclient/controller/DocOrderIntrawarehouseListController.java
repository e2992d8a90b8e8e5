/*
 * Drives a JavaFX tab that lists intrawarehouse document orders of one operation type, with
 * affiliate, warehouse, status, code and creation-date filters, paging, sorting, Excel export,
 * saved filters and barcode lookup. Every server call is an asynchronous request whose answer
 * returns through responseDone or responseError, routed by a string key. Refreshes first reload
 * the lookup lists (affiliates, then the warehouses of the checked affiliates, and statuses); a
 * CountDownLatch counts these pending answers, and the listRequest flag defers the order-list
 * reload until the count reaches zero. The remembered search ids carry the user's selections
 * across repopulation of the combo boxes, so each lookup response can re-check what was chosen
 * before.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderStatus;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.config.SavedFilter;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.DeleteSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderStatusOperationTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderByOrderBarcodeRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostSavedFilterRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.DocOrderIntrawarehouseEditDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;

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
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocOrderIntrawarehouseListController  extends DataScrollableController<DocOrder> implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<DocOrder> {
    /**
     * Request keys passed to every request and compared in responseDone and responseError to tell
     * which call has answered.
     */
    private static final String REQ_DOC_ORDER_LIST = "docorder_list";
    private static final String REQ_DOC_ORDER_ORDERBARCODE_LIST = "docorder_orderbarcode";
    private static final String REQ_DOC_ORDER_DELETE = "docorder_delete";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_DOCORDER_STATUS_LIST = "docorder_status_list";
    private static final String REQ_SAVEDFILTER = "savedfilter";
    private static final String REQ_SAVE_SAVEDFILTER = "savedfilter_save";
    private static final String REQ_DELETE_SAVEDFILTER = "savedfilter_delete";
    private final Logger logger = LoggerFactory.getLogger(DocOrderIntrawarehouseListController.class);
    /**
     * Column and permission metadata of the listed model, chosen in init by operationType;
     * getModelMetadataName and the permission checks read it, so init must run before them.
     */
    private ModelMetaData modelMetaData;

    @FXML
    private BorderPane tablePane;

    @FXML
    Button bnAdd;
    @FXML
    private Button bnExport;
    @FXML
    private ModelTable<DocOrder> docOrderListTable;

    @FXML
    private ComboBox<DocOrderStatus> cbStatus;

    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;

    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;

    @FXML
    private Label lCode;

    @FXML
    private TextField tfCode;

    @FXML
    private Label lCreateDateFrom;

    @FXML
    private DatePicker dpdateCreateFrom;

    @FXML
    private DatePicker dpdateCreateTo;

    @FXML
    private Label lCountRows;

    private TabHolder tabHolder;

    private ContentTab contentTab;

    private Employee currEmployee;

    private boolean permissionToEdit;

    private boolean permissionToAdd;

    private boolean permissionToDelete;

    /**
     * Counts lookup and list answers still awaited. It starts at zero, so a response arriving
     * before any refresh finds nothing pending. It is replaced rather than reused whenever a new
     * batch of requests is issued.
     */
    private CountDownLatch requestsToSent = new CountDownLatch(0);

    /**
     * Must be set before init, which picks the metadata, labels and later every request filter
     * from this value.
     */
    private int operationType;

    /**
     * Marks an order-list reload that waits until all pending lookups have answered; cleared
     * whenever the list is actually requested or answered.
     */
    private boolean listRequest = false;

    /**
     * Becomes true on the first Search press; until then refreshes and sort changes do not load
     * the order list.
     */
    private boolean searchDown = false;

    /**
     * Comma-separated ids remembered from the last refresh or saved filter, used to re-check
     * entries after the combo boxes are refilled; null when nothing was selected.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String statusSearchId;

    private SavedFilter savedFilter;

    /**
     * True while an edit dialog is open, so scanned barcodes are ignored instead of opening a
     * second dialog.
     */
    private boolean dialogVisible = false;

    /**
     * Joins the ids of the checked affiliates with commas, with the separator added only after the
     * first id. Two checked affiliates with ids X and Y give "X,Y". With nothing checked it
     * returns null, which callers treat as no affiliate filter.
     */
    private String getAffiliateIds(){
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for(Affiliate affiliate : affiliates) {
            if(sb.toString().equals("")){
            }
            else{
                sb.append(",");
            }
            sb.append(affiliate.getId().toString());
        }
        if(!sb.toString().equals("")){
            return sb.toString();
        }
        return null;
    }

    /**
     * Same joining rule as getAffiliateIds, applied to the checked warehouses; it returns null
     * when none is checked.
     */
    private String getWarehouseIds(){
        StringBuilder sb = new StringBuilder();
        ObservableList<Warehouse> warehouses = cbWarehouse.getCheckModel().getCheckedItems();
        for(Warehouse wh : warehouses) {
            if(sb.toString().equals("")){
            }
            else{
                sb.append(",");
            }
            sb.append(wh.getId().toString());
        }
        if(!sb.toString().equals("")){
            return sb.toString();
        }
        return null;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * An empty changedObjectNames means a full refresh. Affiliates are then reloaded, and so are
     * statuses. A change to affiliates, warehouses or storage areas reloads only the affiliates.
     * The current selections are captured first so the response handlers can re-check them after
     * the combo boxes are cleared.
     */
    public void refreshContent(List<String> changedObjectNames) {

        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();

        statusSearchId = cbStatus.getValue() == null ? null : cbStatus.getValue().getId();

        int requestCount = 0;
        StringBuilder title = new StringBuilder().append(operationType);
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetDocOrderStatusOperationTypeListRequest statusListRequest = null;

        // Warehouse and storage-area changes also go through the affiliate reload, because
        // warehouses are only refetched after the affiliate list has arrived.
        boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate") || changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea");
        if(affiliateChange) {
            requestCount++;
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        boolean statusChange = changedObjectNames.size() == 0;
        if (statusChange) {
            requestCount++;
            statusListRequest = new GetDocOrderStatusOperationTypeListRequest(operationType, this, REQ_DOCORDER_STATUS_LIST);
        }
        // The extra count stands for the warehouse list that the affiliate response will request
        // for the re-checked affiliates. For example, changedObjectNames ["warehouse"] with one
        // affiliate checked gives requestCount 2 and no status request.
        if(affiliateChange && affiliateSearchIds != null){
            requestCount++;
        }

        // The new latch must exist before any request is sent, so that early answers count down
        // this batch and not the previous one.
        requestsToSent = new CountDownLatch(requestCount);

        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }
        if (statusListRequest != null) {
            statusListRequest.makeRequest();
        }

        // Without a prior search, a refresh only updates the filter lists. With pending lookups,
        // the reload waits for them through listRequest. With no lookups, a latch of one is set so
        // the list response itself is what drops the count to zero.
        if(searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                getList(docOrderListTable.getSort(), this.startRow, this.rowsCount);
            }
        }
    }

    /**
     * Clears the warehouse choices before the fetch, so warehouses of unchecked affiliates cannot
     * stay selected while the request is in flight.
     */
    private void loadWarehouses(String affiliateIds){
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds,this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Sets up the tab in a fixed order. First the metadata and labels for the operation type, then
     * the permissions that depend on that metadata, then table initialization. The saved-filter
     * request goes last, and its response restores the filter fields and starts the lookup loads.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        setTable(docOrderListTable);

        if(operationType == DocOrderType.OPERATION_TYPE_WRITINGOFF){
            modelMetaData = ModelMetaDataCache.getInstance().get("docorder_writingoff");
            lCode.setText(Translation.translate("docorder.code.writingoff"));
            lCreateDateFrom.setText(Translation.translate("docorder.filter.writingoff.createdatefrom"));
        }
        else {
            modelMetaData = ModelMetaDataCache.getInstance().get("docorder_addition");
            lCode.setText(Translation.translate("docorder.code.addition"));
            lCreateDateFrom.setText(Translation.translate("docorder.filter.addition.createdatefrom"));
        }

        // When the affiliate popup closes, the warehouse list is refetched for the newly checked
        // affiliates. The current warehouse checks are stored first so the refetched list can
        // re-check the ones still offered. With no affiliate checked, the warehouse list is
        // emptied.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN,
                event -> {
                    String afiliateIds = getAffiliateIds();
                    warehouseSearchIds = getWarehouseIds();

                    if(afiliateIds != null) {
                        loadWarehouses(afiliateIds);
                    }
                    else{
                        cbWarehouse.getCheckModel().clearChecks();
                        cbWarehouse.getItems().clear();
                    }
                }
        );
        currEmployee = Session.getInstance().getEmployee();

        // Edit and add both depend on the WRITE permission; delete depends on DELETE. Only the add
        // flag is applied to a control here, by hiding the Add button.
        permissionToEdit = false;
        if(currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)){
            permissionToEdit = true;
        }
        permissionToAdd = false;
        if(currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)){
            permissionToAdd = true;
        }
        permissionToDelete = false;
        if(currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.DELETE)){
            permissionToDelete = true;
        }
        if(!permissionToAdd){
            bnAdd.setVisible(false);
        }
        docOrderListTable.setSortListener(this);
        this.docOrderListTable.init(modelMetaData, this);
        docOrderListTable.setCursor(Cursor.DEFAULT);
        GetSavedFilterRequest req = new GetSavedFilterRequest(modelMetaData.getId(), this, REQ_SAVEDFILTER);
        req.makeRequest();
    }

    /**
     * Builds the server-side filter from the current control values rather than from the
     * remembered search ids, and asks for one page of rows. A null or empty order falls back to
     * the table's own sort. The result arrives in responseDone under REQ_DOC_ORDER_LIST.
     */
    @Override
    public void getList(List<String> order, int start, int count){
        if(order == null || order.size() == 0){
            order = docOrderListTable.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        filterMap.put("operationType", operationType);
        // The type id sent depends only on operationType: write-off uses one value, every other
        // operation type the other.
        if(operationType == DocOrderType.OPERATION_TYPE_WRITINGOFF) {
            filterMap.put("typeId", "13");
        }
        else{
            filterMap.put("typeId", "14");
        }
        if(cbStatus.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("statusId", cbStatus.getSelectionModel().getSelectedItem().getId());
        }

        if(afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if(warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        if(tfCode.getText()!=null && !tfCode.getText().equals("")){
            filterMap.put("code", tfCode.getText());
        }

        // Dates are sent as four-digit year, month and day joined by hyphens. The saved-filter
        // handler parses the same pattern back.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if(dpdateCreateFrom.getValue() != null){
            filterMap.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
        }
        if(dpdateCreateTo.getValue() != null){
            filterMap.put("toCreateDate", dpdateCreateTo.getValue().format(df));
        }

        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);
        PostDocOrderListRequest req = new PostDocOrderListRequest(params, this, REQ_DOC_ORDER_LIST);
        req.makeRequest();
    }

    /**
     * Single clicks only select a row, and double clicks on the column header are left to the
     * table. Any other double click opens the selected order.
     */
    @FXML
    private void handleTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) {
            return;
        }
        if(docOrderListTable.checkMouseEventOnHeader(ev)){
            return;
        }
        editSelectedDocOrder();
    }

    /**
     * Writes the rows currently in the table to a new temporary .xlsx file and opens it with the
     * desktop's default application. Failing to create or open the file is rethrown unchecked.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("DocOrderList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if(file != null){
         ExcelExporter.exportToExcel(file, docOrderListTable);
        Desktop desktop = Desktop.getDesktop();
        try {
            desktop.open(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        }
    }
    /**
     * The list-view-only and selectable flags are forced while the settings dialog edits the
     * metadata, then restored on both OK and cancel, so only the column settings the user changes
     * are kept. On OK the rows are copied, the table is re-initialized with the new metadata, and
     * the copies are added back before the metadata is sent to the server.
     */
    public void handleListSettingsButton(ActionEvent actionEvent){
        ModelMetaData md = docOrderListTable.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if(dlg.getResult() == ButtonType.OK){
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            List<DocOrder> docOrders = new ArrayList<>();
            for(DocOrder docOrder  : docOrderListTable.getItems()){
                // Each copy gets the original change time set explicitly after construction.
                docOrders.add(new DocOrder(docOrder));
                docOrders.get(docOrders.size() - 1).setChangeTime(docOrder.getChangeTime());
            }
            docOrderListTable.init(md, this);
            docOrderListTable.getItems().addAll(docOrders);
            docOrderListTable.refresh();
            docOrderListTable.updateWidth(docOrderListTable.getWidth());
            docOrderListTable.setCursor(Cursor.DEFAULT);
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else{
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }

    }
    /**
     * Enter opens the selected order. Arrow and page keys go to the inherited handleScroll, so the
     * next page can be loaded as the selection moves.
     */
    @FXML
    private void handleTableKeyPress(KeyEvent ev){
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedDocOrder();
            return;
        }
        if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP|| ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
            return;
        }
    }

    /**
     * The dialog is modal, so dialogVisible stays true exactly while it is shown and barcode scans
     * are suppressed during that time.
     */
    @Override
    public void editObject(DocOrder order){
        if (order == null) {
            return;
        }
        dialogVisible = true;
        DocOrderIntrawarehouseEditDialog dlg = new DocOrderIntrawarehouseEditDialog(tabHolder.getOwnerWindow(), order, operationType);
        dlg.showAndWait();
        dialogVisible = false;
    }

    /**
     * Asks for confirmation and sends the delete only on YES; the answer arrives under
     * REQ_DOC_ORDER_DELETE.
     */
    @Override
    public void removeObject(DocOrder order){
        if (order == null) {
            return;
        }
        AlertDialog dlg = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, String.format(Translation.translate("confirm.delete"), order.toString()), ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();
        if (dlg.getResult().equals(ButtonType.YES)) {
            DeleteDocOrderRequest req = new DeleteDocOrderRequest(order.getId(), this, REQ_DOC_ORDER_DELETE);
            req.makeRequest();
        }
    }
    /**
     * A null order makes the edit dialog create a new document of the current operation type.
     */
    @FXML
    public void handleAddButton(ActionEvent actionEvent) {
        dialogVisible = true;
        DocOrderIntrawarehouseEditDialog dlg = new DocOrderIntrawarehouseEditDialog(tabHolder.getOwnerWindow(), null, operationType);
        dlg.showAndWait();
        dialogVisible = false;
    }
    private void editSelectedDocOrder() {
        DocOrder order = docOrderListTable.getSelectionModel().getSelectedItem();
        if (order != null) {
            editObject(order);
        }
    }

    /**
     * Finds the first row whose id matches and selects it; it does nothing if the order is not on
     * the current page.
     */
    private void selectObjectById(UUID id) {
        ObservableList<DocOrder> rows = docOrderListTable.getItems();
        for (DocOrder order : rows) {
            if (order.getId().equals(id)) {
                docOrderListTable.getSelectionModel().select(order);
                return;
            }
        }
    }

    /**
     * Shares this object's monitor with the latch replacement in onBarcodeScanned, so a count-down
     * cannot hit a latch that is being swapped.
     */
    private synchronized void countDownRequests() {
        requestsToSent.countDown();
    }

    /**
     * Handles the answer to every request, chosen by reqKey. Pending-count updates happen on the
     * calling thread; control updates are posted with Platform.runLater because JavaFX controls
     * may only be changed on the application thread. After the branch for the key has run, the
     * order list is reloaded if no answers are pending and a reload was deferred.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // Restoring a saved filter sets the remembered ids at once, so the lookup responses below
        // can re-check those entries. Code and dates are written straight into their controls.
        // Affiliates are requested only if the filter names some, and statuses only if it names
        // one.
        if(reqKey.equals(REQ_SAVEDFILTER)){
            savedFilter = (SavedFilter) resultInstance;
            if(savedFilter != null) {
                Map<String, Object> filterMap = savedFilter.getFilterMap();
                DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                if (filterMap.get("affiliateIds") != null) {
                    affiliateSearchIds = filterMap.get("affiliateIds").toString();
                }
                if (filterMap.get("warehouseIds") != null) {
                    warehouseSearchIds = filterMap.get("warehouseIds").toString();
                }
                if (filterMap.get("statusId") != null) {
                    statusSearchId = filterMap.get("statusId").toString();
                }
                Platform.runLater(() -> {
                    if (filterMap.get("code") != null) {
                        tfCode.setText(filterMap.get("code").toString());
                    }
                    if (filterMap.get("fromCreateDate") != null) {
                        dpdateCreateFrom.setValue(LocalDate.parse(filterMap.get("fromCreateDate").toString(), df));
                    }
                    if (filterMap.get("toCreateDate") != null) {
                        dpdateCreateTo.setValue(LocalDate.parse(filterMap.get("toCreateDate").toString(), df));
                    }
                });

                int requestCount = 0;
                GetAffiliateListRequest affiliateListRequest = null;
                GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
                GetDocOrderStatusOperationTypeListRequest statusListRequest = null;
                if(affiliateSearchIds != null){
                    requestCount++;
                    if (currEmployee.getUser().isAdmin()) {
                        affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
                    } else {
                        affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
                    }
                }
                if(filterMap.get("statusId") != null){
                    statusListRequest = new GetDocOrderStatusOperationTypeListRequest(operationType, this, REQ_DOCORDER_STATUS_LIST);
                    requestCount++;
                }
                requestsToSent = new CountDownLatch(requestCount);
                if(affiliateListRequest != null){
                    affiliateListRequest.makeRequest();
                }
                if(affiliateListForEmployeeRequest != null){
                    affiliateListForEmployeeRequest.makeRequest();
                }
                if(statusListRequest != null){
                    statusListRequest.makeRequest();
                }
            }
        }
        if(reqKey.equals(REQ_SAVE_SAVEDFILTER)){
            Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, Translation.translate("common.savefilter.success"), ButtonType.OK);
                info.showAndWait();
            });
        }
        if(reqKey.equals(REQ_DELETE_SAVEDFILTER)){
            Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, Translation.translate("common.deletesavefilter.success"), ButtonType.OK);
                info.showAndWait();
            });
        }
        // Refills the affiliate choices. A single affiliate is always checked. Otherwise an
        // affiliate is checked when its id text occurs anywhere in the remembered comma-separated
        // string. The checked set then drives the warehouse fetch.
        if(REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            // Counted down before the UI update, so the deferred reload check at the end of this
            // method sees the count without waiting for the FX thread.
            countDownRequests();
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else {
                    if(affiliateSearchIds != null) {
                        for (int i = 0; i < affiliateList.size(); i++) {
                            if (affiliateSearchIds != null && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                                cbAffiliate.getCheckModel().check(i);
                            }
                        }
                    }
                }
                String affiliateIds = getAffiliateIds();
                if(affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }
                // The list is reloaded here only when no affiliate stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && affiliateIds == null && affiliateSearchIds != null) {
                    listRequest = false;
                    getList(docOrderListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Affiliates loaded...DocOrderIntrawarehouseListController");
        }
        // Refills the warehouse choices with the same rule as affiliates: a single warehouse is
        // always checked, otherwise warehouses named in the remembered ids are checked.
        if(reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            countDownRequests();
            Platform.runLater(() -> {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbWarehouse.getItems().addAll(rows);
                if (warehouseList.size() == 1) {
                    cbWarehouse.getCheckModel().check(0);
                } else {
                    if(warehouseSearchIds != null) {
                        for (int i = 0; i < warehouseList.size(); i++) {
                            if (warehouseSearchIds != null && warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0) {
                                cbWarehouse.getCheckModel().check(i);
                            }
                        }
                    }
                }
                String warehouseIds = getWarehouseIds();
                // The list is reloaded here only when no warehouse stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList(docOrderListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Warehouses loaded...DocOrderIntrawarehouseListController");
        }
        // Rebuilds the status list and selects the entry whose id equals the remembered status id.
        // A null id matches no entry, so nothing is selected.
        if(REQ_DOCORDER_STATUS_LIST.equals(reqKey)) {
            List<DocOrderStatus> statusList = (List<DocOrderStatus>) resultInstance;
            countDownRequests();
            Platform.runLater(() -> {
                cbStatus.getItems().clear();
                for (int i = 0; i < statusList.size(); i++) {
                    cbStatus.getItems().add(statusList.get(i));
                    if (statusList.get(i).getId().equals(statusSearchId)) {
                        cbStatus.getSelectionModel().select(statusList.get(i));
                    }
                }
            });
            logger.debug("Order statuses loaded...DocOrderIntrawarehouseListController");
        }

        // Stores the paging totals, replaces the rows and keeps the previously selected order
        // selected if it is still on the page. The label shows the 1-based range. For example,
        // start 0 with 50 rows of 120 reads "1 - 50" from 120, and an empty result reads "0 - 0"
        // from 0.
        if(REQ_DOC_ORDER_LIST.equals(reqKey)) {
            FilteredTableResponse<DocOrder> resp = (FilteredTableResponse<DocOrder>) resultInstance;
            ObservableList<DocOrder> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();
            countDownRequests();
            // Cleared here so a deferred reload that this answer already satisfies does not run
            // again at the end of the method.
            listRequest = false;
            Platform.runLater(() -> {
                totalRows = rowCount;
                startRow = resp.getStart();
                DocOrder order = docOrderListTable.getSelectionModel().getSelectedItem();
                lastScrollIndex = docOrderListTable.getFirstVisibleIndex();
                docOrderListTable.getItems().clear();
                docOrderListTable.setItems(rows);
                docOrderListTable.refresh();
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                lCountRows.setText(Translation.translate("common.browsing") + " " + (totalRows > 0 ? startRow + 1 : 0) + " - " + (startRow + loadedRows) + " " + Translation.translate("common.from") + " " + totalRows);
                if (order != null) {
                    selectObjectById(order.getId());
                }
                addScrollBarListener();
            });
            logger.debug("List loaded...DocOrderIntrawarehouseListController");
        }
        // A barcode must identify exactly one order: zero and several matches each show their own
        // error, and a single match opens the edit dialog.
        if(reqKey.equals(REQ_DOC_ORDER_ORDERBARCODE_LIST)){
            List<DocOrder> resp = (List<DocOrder>) resultInstance;
            countDownRequests();
            Platform.runLater(() -> {
                if(resp.size() == 0) {
                    AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.docorder.barcode.notfound"), ButtonType.OK);
                    alert.showAndWait();
                    return;
                }
                if(resp.size() > 1) {
                    AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.docorder.barcode.manyfound"), ButtonType.OK);
                    alert.showAndWait();
                    return;
                }
                if(resp.size() == 1){
                    dialogVisible = true;
                    DocOrderIntrawarehouseEditDialog dlg = new DocOrderIntrawarehouseEditDialog(tabHolder.getOwnerWindow(), resp.get(0), operationType);
                    dlg.showAndWait();
                    dialogVisible = false;
                }
            });
        }
        // After a delete the list is not reloaded here. The update endpoint is sent the model name
        // that matches the operation type.
        if(REQ_DOC_ORDER_DELETE.equals(reqKey)) {
            Platform.runLater(() -> {
                if(operationType == DocOrderType.OPERATION_TYPE_WRITINGOFF) {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_writingoff");
                } else {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_addition");
                }
            });

        }
        // Any answer still outstanding keeps the deferred list reload waiting. Only the response
        // that brings the count to zero goes on to the reload below.
        if (requestsToSent.getCount() > 0) {
            return;
        }
        try {
            requestsToSent.await(15L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The reload runs on the FX thread because getList reads the filter controls.
        Platform.runLater(() -> {
            if (listRequest) {
                getList(docOrderListTable.getSort(), startRow, rowsCount);
            }
        });
    }

    /**
     * Besides counting failed lookups as answered, this method always shows an error dialog. The
     * text comes from the translated message key of a JSON server response, filled with its data
     * when the format allows it.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // A failed lookup or barcode request counts as answered, with the warehouse list a failed
        // affiliate list would have requested, so a deferred list load still runs.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_LIST.equals(reqKey) || REQ_DOCORDER_STATUS_LIST.equals(reqKey)
                || REQ_DOC_ORDER_ORDERBARCODE_LIST.equals(reqKey)) {
            countDownRequests();
            // The second count-down stands in for the warehouse request that refreshContent
            // counted but that a failed affiliate list never issues.
            if ((REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)) && affiliateSearchIds != null) {
                countDownRequests();
            }
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(docOrderListTable.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // The error message is read as a JSON server response. If it is not valid JSON, resp
            // stays null and the raw message is shown.
            resp = om.readValue(error.getMessage(), ServerResponse.class);

        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        // If the translated text cannot be formatted with the data, the translation is shown
        // unformatted. A plain exception shows its localized message, then its message, then a
        // generic unknown-server-error text.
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
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Any new sort restarts paging at the first page with the inherited ROWS_PER_PAGE size and
     * resets the scroll bookkeeping. Before the first search it only records nothing and returns.
     */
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

    /**
     * Closing this tab is never blocked, since it holds no unsaved edits.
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
     * Enables list loading for later refreshes and sort changes, then loads the first page with
     * the table's current sort.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        handleSortChanged(docOrderListTable.getSort());
    }

    /**
     * Reuses the id of the filter loaded or saved before, and creates one with a random UUID on
     * the first save. Unlike getList, it stores no operation or type id, because the filter is
     * tied to this list through the metadata id.
     */
    public void handleSaveFilterButton(ActionEvent actionEvent) {
        if(savedFilter == null) {
            savedFilter = new SavedFilter();
            savedFilter.setId(UUID.randomUUID());
        }
        Map<String, Object> filterMap = new HashMap<>();
        savedFilter.setModelMetaDataId(modelMetaData.getId());
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();

        if(cbStatus.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("statusId", cbStatus.getSelectionModel().getSelectedItem().getId());
        }
        if(afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if(warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        if(tfCode.getText()!=null && !tfCode.getText().equals("")){
            filterMap.put("code", tfCode.getText());
        }

        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if(dpdateCreateFrom.getValue() != null){
            filterMap.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
        }
        if(dpdateCreateTo.getValue() != null){
            filterMap.put("toCreateDate", dpdateCreateTo.getValue().format(df));
        }
        savedFilter.setFilterMap(filterMap);
        PostSavedFilterRequest req = new PostSavedFilterRequest(savedFilter, this, REQ_SAVE_SAVEDFILTER);
        req.makeRequest();
    }

    /**
     * The request takes the id before the field is cleared, so a later save starts a fresh filter
     * with a new id.
     */
    public void handleDeleteFilterButton(ActionEvent actionEvent) {
        if (savedFilter == null) {
            return;
        }
        DeleteSavedFilterRequest req = new DeleteSavedFilterRequest(savedFilter.getId(), this, REQ_DELETE_SAVEDFILTER);
        savedFilter = null;
        req.makeRequest();
    }

    /**
     * A lone affiliate or warehouse stays checked, matching the auto-check on load. The warehouse
     * list is emptied only when its affiliates were cleared. The remembered ids are dropped so the
     * next refresh re-checks nothing.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        cbStatus.getSelectionModel().select(null);
        if(cbAffiliate.getItems().size() > 1) {
            cbAffiliate.getCheckModel().clearChecks();
        }
        if(cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) {
            cbWarehouse.getCheckModel().clearChecks();
        }
        if(cbAffiliate.getItems().size() > 1) {
            cbWarehouse.getItems().clear();
        }
        tfCode.setText("");
        dpdateCreateFrom.setValue(null);
        dpdateCreateTo.setValue(null);
        affiliateSearchIds = null;
        warehouseSearchIds = null;
        statusSearchId = null;
    }

    /**
     * Looks up the document whose order barcode matches within this operation type; scans are
     * ignored while a dialog is open.
     */
    public void onBarcodeScanned(String barcode) {
        logger.debug("DocOrderIntrawarehouseListController barcode="+barcode);
        if(dialogVisible){
            return;
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        filterMap.put("operationType", operationType);
        filterMap.put("barcode", barcode);
        PostDocOrderByOrderBarcodeRequest req = new PostDocOrderByOrderBarcodeRequest(params, this, REQ_DOC_ORDER_ORDERBARCODE_LIST);
        synchronized (this) {
            // The pending count is raised by one by replacing the latch, so that the barcode
            // answer's count-down does not complete a batch of lookups still in flight.
            requestsToSent = new CountDownLatch((int)requestsToSent.getCount() + 1);
        }
        req.makeRequest();
    }
}
