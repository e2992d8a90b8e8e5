/*
 * Runs one JavaFX tab that lists moving orders for one operation type. Filter controls feed a
 * paged server query, and the selected order's items and tare fill two detail tables. Checked
 * orders can be confirmed, cancelled or deleted. Each network request names this class as its
 * callback, and every answer arrives in responseDone or responseError with the request key that
 * picks the branch; screen updates go through Platform.runLater. Once a search has been run, a
 * CountDownLatch and the listRequest flag make a refresh reload the order list only after the
 * lookup lists have restored the earlier filter choices. init must run before refreshContent,
 * because init sets the employee, the tables and the listeners.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderMoving;
import com.ralderia.wms.common.model.DocOrderStatus;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.MovingStatus;
import com.ralderia.wms.common.model.OrderItemMoving;
import com.ralderia.wms.common.model.OrderTareMoving;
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
import com.ralderia.wms.wmsclient.net.request.CancelDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.ConfirmMovingDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.DeleteDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetCounterpartyRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderStatusOperationTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetStaticRouteRequest;
import com.ralderia.wms.wmsclient.net.request.GetTareTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderMovingByOrderBarcodeRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderMovingListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderMovingListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.DocOrderMovingEditDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;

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

/**
 * Reads and writes the paging fields of DataScrollableController (startRow, rowsCount, loadedRows,
 * totalRows, lastScrollIndex), and passes itself as the callback to every request it sends.
 */
public class DocOrderMovingListController extends DataScrollableController<DocOrderMoving> implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<DocOrderMoving> {
    /**
     * Request keys are handed to each request and come back with its answer, so each key must
     * differ from the others for the right branch of responseDone or responseError to run.
     */
    private static final String REQ_DOC_ORDER_LIST = "docorder_list";
    private static final String REQ_DOC_ORDER_ORDERBARCODE_LIST = "docorder_orderbarcode";
    private static final String REQ_DOC_ORDER_EXPORT_LIST = "docorder_list_export";
    private static final String REQ_DOC_ORDER_DELETE = "docorder_delete";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_DOC_ORDER_CANCEL = "docorder_cancel";
    private static final String REQ_DOC_ORDER_CONFIRM = "docorder_confirm";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_DOCORDER_STATUS_LIST = "docorder_status_list";
    private static final String REQ_TARE_TYPE_LIST = "tare_type_list";
    private final Logger logger = LoggerFactory.getLogger(DocOrderMovingListController.class);
    /**
     * init reassigns this three times, so after init it holds the "ordertaremoving_view" metadata;
     * getModelMetadataName reports that last value.
     */
    private ModelMetaData modelMetaData;
    @FXML
    private BorderPane tablePane;
    @FXML
    private Button bnAdd;
    @FXML
    private Button bnExport;
    @FXML
    private ModelTable<DocOrderMoving> docOrderListTable;
    @FXML
    private ModelTable<OrderItemMoving> tblOrderItems;
    @FXML
    private ModelTable<OrderTareMoving> tblOrderTare;
    @FXML
    private ComboBox<DocOrderStatus> cbStatus;
    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;
    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;
    @FXML
    private TextField tfCode;
    @FXML
    private DatePicker dpdateCreateFrom;
    @FXML
    private DatePicker dpdateCreateTo;
    @FXML
    private ComboBox<TareType> cbTareType;
    @FXML
    private TextField tfProductArticle;
    @FXML
    private TextField tfProductName;
    @FXML
    private CheckBox cbProductExists;
    @FXML
    private CheckBox cbTareExists;
    @FXML
    private CheckBox cbSelectAll;
    @FXML
    private Label lCountRows;
    @FXML
    private Button bnConfirm;
    @FXML
    private Button bnCancel;
    /**
     * Queue of orders still to confirm. confirm removes the head before it sends, and each confirm
     * answer starts the next one, so at most one confirm request from a batch is in flight; while
     * the queue is non-empty, a list reload does not re-enable bnConfirm.
     */
    private List<DocOrderMoving> confirmOrderList = new ArrayList<>();
    /**
     * Queue of orders still to cancel, worked off one order per server answer in the same way as
     * the confirm queue; while it is non-empty, a list reload does not re-enable bnCancel.
     */
    private List<DocOrderMoving> cancelOrderList = new ArrayList<>();
    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee;
    private boolean permissionToEdit;
    private boolean permissionToAdd;
    private boolean permissionToDelete;
    /**
     * Counts lookup answers still awaited for the current refresh. refreshContent replaces it,
     * onBarcodeScanned enlarges it, and countDownRequests lowers it from every lookup, list or
     * barcode answer and from their errors.
     */
    private CountDownLatch requestsToSent;
    /**
     * Sent in every list, export and barcode filter and used to pick the status list, so it must
     * be set before refreshContent runs.
     */
    private int operationType;
    /**
     * Set when a refresh starts lookups after a search has been run, so the order list reloads
     * once they settle. It is cleared when such a reload starts and when a list answer arrives, so
     * the list is not loaded twice.
     */
    private boolean listRequest = false;
    /**
     * Becomes true with the first press of Search; before that, refreshes and sort changes never
     * query the order list.
     */
    private boolean searchDown = false;
    /**
     * Filter choices copied by refreshContent before the lookups clear the combo boxes; the lookup
     * answers use them to check or select the same entries again in the new lists.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String statusSearchId;
    private UUID tareTypeId;
    /**
     * True while an edit dialog is open, so a barcode scanned meanwhile is ignored rather than
     * opening a second dialog.
     */
    private boolean dialogVisible = false;

    /**
     * Joins the ids of all checked affiliates with commas, e.g. two checked give "a,b". Returns
     * null when nothing is checked, and callers read null as "no affiliate filter".
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();
        var affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate a : affiliates){
            // Puts a comma before every id except the first.
            if (!sb.toString().equals("")) sb.append(",");
            sb.append(a.getId().toString());
        }
        if (!sb.toString().equals("")) return sb.toString();
        else return null;
    }

    /**
     * Same join as getAffiliateIds for the checked warehouses; returns null when none is checked.
     */
    private String getWarehouseIds() {
        StringBuilder sb = new StringBuilder();
        var warehouses = cbWarehouse.getCheckModel().getCheckedItems();
        for (Warehouse wh : warehouses){
            if (!sb.toString().equals("")) sb.append(",");
            sb.append(wh.getId().toString());
        }
        if (!sb.toString().equals("")) return sb.toString();
        else return null;
    }
    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * Called with the names of changed object types; an empty list means a full refresh. It copies
     * the current filter choices, decides which lookups to repeat, sizes the latch to the number
     * of answers expected, sends the lookups, and then defers or starts the list load. Example, a
     * full refresh with one affiliate checked: affiliate 1 + status 1 + tare type 1 + warehouse 1
     * = 4.
     */
    public void refreshContent(List<String> changedObjectNames) {
        // Copies are taken before any answer arrives, because the answer handlers clear the combo
        // boxes before they refill them.
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        statusSearchId = cbStatus.getValue() == null ? null : cbStatus.getValue().getId();
        tareTypeId = cbTareType.getValue() == null ? null : cbTareType.getValue().getId();
        int requestCount = 0;
        StringBuilder sb = new StringBuilder(String.valueOf(operationType));
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetStaticRouteRequest staticRouteRequest = null;
        GetCounterpartyRequest counterpartyRequest = null;
        GetDocOrderStatusOperationTypeListRequest statusListRequest = null;
        GetTareTypeListRequest tareTypeListRequest = null;
        // Affiliates are fetched again when warehouses or storage areas change as well, because
        // the warehouse list is always loaded through the checked affiliates.
        boolean affiliateChange = changedObjectNames.size() == 0
                || changedObjectNames.contains("affiliate")
                || changedObjectNames.contains("warehouse")
                || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;
            // Admin users get every affiliate; other employees get only the list for their own
            // employee id.
            if (currEmployee.getUser().isAdmin()){
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);}
            else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        // Statuses depend only on operationType, so they are fetched again only on a full refresh.
        boolean statusChange = changedObjectNames.size() == 0;
        if (statusChange) {
            requestCount++;
            statusListRequest = new GetDocOrderStatusOperationTypeListRequest(operationType, this, REQ_DOCORDER_STATUS_LIST);
        }
        boolean tareTypeChange = changedObjectNames.size() == 0
                || changedObjectNames.contains("taretype");
        if (tareTypeChange) {
            requestCount++;
            tareTypeListRequest = new GetTareTypeListRequest(this, REQ_TARE_TYPE_LIST);
        }
        // Counts the warehouse answer ahead of time: the affiliate answer asks for warehouses
        // again when affiliates were checked before the refresh.
        if (affiliateChange && affiliateSearchIds != null) {
            requestCount++;
        }
        // The latch exists before any request is sent, so an early answer counts down this latch
        // and not the one from an earlier refresh.
        requestsToSent = new CountDownLatch(requestCount);
        if (affiliateListRequest != null) affiliateListRequest.makeRequest();
        if (affiliateListForEmployeeRequest != null) affiliateListForEmployeeRequest.makeRequest();
        if (statusListRequest != null) statusListRequest.makeRequest();
        if (tareTypeListRequest != null) tareTypeListRequest.makeRequest();
        // After a search: with lookups pending, the reload waits for them via listRequest; with
        // none, the list loads at once under a fresh latch of one for its own answer.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                getList(docOrderListTable.getSort(), startRow, rowsCount);
            }
        }
        // Both buttons stay disabled until a list answer enables them again, and it does so only
        // when no batch is running.
        bnConfirm.setDisable(true);
        bnCancel.setDisable(true);
    }

    /**
     * Unchecks and removes all warehouses first, so none from an earlier affiliate set stays
     * checked while the new list is on its way; the REQ_WAREHOUSE_LIST answer refills the box.
     */
    private void loadWarehouses(String affiliateIds){
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Called once when the tab opens. It binds the main table to the paging base class, reads the
     * employee's permissions, builds all three tables from their metadata, and adds listeners for
     * the affiliate box and the row selection.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        setTable(this.docOrderListTable);
        // The "docorder_moving" metadata builds the main table and names the model for the
        // permission checks, so those steps must come before modelMetaData is reassigned below.
        this.modelMetaData = ModelMetaDataCache.getInstance().get("docorder_moving");
        // When the affiliate drop-down closes, warehouses are loaded again for the new affiliate
        // set. The warehouse copy taken here lets the answer check again any warehouse still
        // offered; with no affiliate checked, the warehouse box is simply emptied.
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
        this.currEmployee = Session.getInstance().getEmployee();
        this.permissionToEdit = false;
        // Both the edit and the add flag follow the WRITE permission on the model; the delete flag
        // follows DELETE.
        if (this.currEmployee.havePermission(this.modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            this.permissionToEdit = true;
        }
        this.permissionToAdd = false;
        if (this.currEmployee.havePermission(this.modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            this.permissionToAdd = true;
        }
        this.permissionToDelete = false;
        if (this.currEmployee.havePermission(this.modelMetaData.getModelName(), EmployeePermissions.Permission.DELETE)) {
            this.permissionToDelete = true;
        }
        // Without WRITE, Add, Confirm and Cancel are hidden. A list answer enables those buttons
        // only when they are visible, so hidden ones stay disabled.
        if(!this.permissionToAdd){
            bnAdd.setVisible(false);
            bnConfirm.setVisible(false);
            bnCancel.setVisible(false);
        }
        this.docOrderListTable.setSortListener(this);
        // Passing this controller lets the table call back into editObject and removeObject and
        // read the model metadata name.
        this.docOrderListTable.init(this.modelMetaData, this);
        this.docOrderListTable.setCursor(Cursor.DEFAULT);
        this.modelMetaData = ModelMetaDataCache.getInstance().get("orderitemmoving_view");
        this.tblOrderItems.init(this.modelMetaData, this);
        this.tblOrderItems.updateWidth(tblOrderItems.getWidth());
        this.tblOrderItems.setCursor(Cursor.DEFAULT);
        this.modelMetaData = ModelMetaDataCache.getInstance().get("ordertaremoving_view");
        this.tblOrderTare.init(this.modelMetaData, this);
        this.tblOrderTare.updateWidth(tblOrderTare.getWidth());
        this.tblOrderTare.setCursor(Cursor.DEFAULT);
        // Shows the selected order's items and tare in the detail tables. A null selection, e.g.
        // after the main table's items are replaced, empties both tables.
        docOrderListTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null){
                tblOrderItems.getItems().clear();
                tblOrderTare.getItems().clear();
            } else {
                // The lists are copied into new observable lists here, and the tables are filled
                // later on the FX thread.
                ObservableList<OrderItemMoving> rows = FXCollections.observableArrayList(newValue.getMovingItems());
                ObservableList<OrderTareMoving> rowsTare = FXCollections.observableArrayList(newValue.getMovingTare());
                Platform.runLater(() -> {
                    tblOrderItems.getItems().clear();
                    tblOrderItems.setItems(rows);
                    tblOrderItems.refresh();
                    tblOrderTare.getItems().clear();
                    tblOrderTare.setItems(rowsTare);
                    tblOrderTare.refresh();
                });
            }
        });
    }

    /**
     * Builds the filter from the current control values, not from the saved copies, and asks the
     * server for one page; the answer is handled in the REQ_DOC_ORDER_LIST branch. An empty or
     * null sort falls back to the table's current sort.
     */
    @Override
    public void getList(List<String> order, int start, int count) {
        if (order == null || order.size() == 0) {
            order = this.docOrderListTable.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        // operationType is always sent; every other key is added only when its control has a
        // value, so blank fields and unset boxes add no filter at all.
        filterMap.put("operationType", operationType);
        if (cbStatus.getSelectionModel().getSelectedItem() != null){
            filterMap.put("statusId", cbStatus.getSelectionModel().getSelectedItem().getId());
        }
        if (afiliateIds != null){
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null){
            filterMap.put("warehouseIds", warehouseIds);
        }
        if (tfCode.getText() != null && !tfCode.getText().equals("")){
            filterMap.put("code", tfCode.getText());
        }
        if (tfProductArticle.getText() != null && !tfProductArticle.getText().equals("")){
            filterMap.put("productArticle", tfProductArticle.getText());
        }
        if (tfProductName.getText() != null && !tfProductName.getText().equals("")){
            filterMap.put("productName", tfProductName.getText());
        }
        if (cbTareType.getSelectionModel().getSelectedItem() != null){
            filterMap.put("tareTypeId", cbTareType.getSelectionModel().getSelectedItem().getId());
        }
        // Ticked boxes add true; an unticked box adds nothing, which means no restriction rather
        // than a filter for false.
        if (cbProductExists.isSelected()) {
            filterMap.put("productExists", true);
        }
        if (cbTareExists.isSelected()) {
            filterMap.put("tareExists", true);
        }
        // Dates are sent as four-digit year, two-digit month and two-digit day joined by hyphens.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateCreateFrom.getValue() != null) {
            filterMap.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
        }
        if (dpdateCreateTo.getValue() != null) {
            filterMap.put("toCreateDate", dpdateCreateTo.getValue().format(df));
        }
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);
        PostDocOrderMovingListRequest req = new PostDocOrderMovingListRequest(params, this, REQ_DOC_ORDER_LIST);
        req.makeRequest();
    }

    /**
     * A double click, or any click with a count above one, on a body row opens the selected order;
     * single clicks and clicks on the header do nothing.
     */
    @FXML
    private void handleTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1)
            return;
        if (this.docOrderListTable.checkMouseEventOnHeader(ev))
            return;
        editSelectedDocOrder();
    }

    /**
     * Sends the same filter as getList with the table's sort but no start or count. The
     * REQ_DOC_ORDER_EXPORT_LIST answer writes the rows to a spreadsheet.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        List<String> order = this.docOrderListTable.getSort();
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        filterMap.put("operationType", operationType);
        if (cbStatus.getSelectionModel().getSelectedItem() != null){
            filterMap.put("statusId", cbStatus.getSelectionModel().getSelectedItem().getId());
        }
        if (afiliateIds != null){
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null){
            filterMap.put("warehouseIds", warehouseIds);
        }
        if (tfCode.getText() != null && !tfCode.getText().equals("")){
            filterMap.put("code", tfCode.getText());
        }
        if (tfProductArticle.getText() != null && !tfProductArticle.getText().equals("")){
            filterMap.put("productArticle", tfProductArticle.getText());
        }
        if (tfProductName.getText() != null && !tfProductName.getText().equals("")){
            filterMap.put("productName", tfProductName.getText());
        }
        if (cbTareType.getSelectionModel().getSelectedItem() != null){
            filterMap.put("tareTypeId", cbTareType.getSelectionModel().getSelectedItem().getId());
        }
        if (cbProductExists.isSelected()) {
            filterMap.put("productExists", true);
        }
        if (cbTareExists.isSelected()) {
            filterMap.put("tareExists", true);
        }
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateCreateFrom.getValue() != null) {
            filterMap.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
        }
        if (dpdateCreateTo.getValue() != null) {
            filterMap.put("toCreateDate", dpdateCreateTo.getValue().format(df));
        }
        params.setOrder(order);
        PostDocOrderMovingListExportRequest req = new PostDocOrderMovingListExportRequest(params, this, REQ_DOC_ORDER_EXPORT_LIST);
        req.makeRequest();
    }

    /**
     * Writes the item rows currently shown to a new temporary .xlsx file and opens it with the
     * desktop's default program; any IOException is rethrown unchecked.
     */
    public void handleExportItemsButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("OrderItemsList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null){
            ExcelExporter.exportToExcel(file, this.tblOrderItems);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same as the item export, for the tare rows now in the detail table.
     */
    public void handleExportTareButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("OrderTareList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null){
            ExcelExporter.exportToExcel(file, this.tblOrderTare);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The settings dialog sees the metadata with listViewOnly on and selectable off; the original
     * flags are put back on both the OK and the cancel path. On OK the rows are copied, the table
     * is rebuilt from the edited metadata, the copies are added back, and the metadata is sent to
     * the server.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = this.docOrderListTable.getMetaData();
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
            List<DocOrderMoving> docOrders = new ArrayList<>();
            for (DocOrderMoving docOrder : this.docOrderListTable.getItems()) {
                // Each row is rebuilt with the copy constructor, and its change time is then set
                // from the source row.
                docOrders.add(new DocOrderMoving(docOrder));
                docOrders.get(docOrders.size() - 1).setChangeTime(docOrder.getChangeTime());
            }
            // Rebuilding the table from new metadata comes before the rows are added back, which
            // is why they were copied first.
            this.docOrderListTable.init(md, this);
            this.docOrderListTable.getItems().addAll(docOrders);
            this.docOrderListTable.refresh();
            this.docOrderListTable.updateWidth(this.docOrderListTable.getWidth());
            this.docOrderListTable.setCursor(Cursor.DEFAULT);
            // The save answer matches no branch of responseDone; only the closing latch check runs
            // for it.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
            return;
        }
        md.setListViewOnly(listViewOnly);
        md.setSelectable(selectable);
    }

    /**
     * Same settings flow as for the main table, applied to the item detail table and its metadata.
     */
    public void handleOrderItemsListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = this.tblOrderItems.getMetaData();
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
            List<OrderItemMoving> orderItems = new ArrayList<>();
            for (OrderItemMoving orderItem : this.tblOrderItems.getItems()) {
                orderItems.add(new OrderItemMoving(orderItem));
            }
            this.tblOrderItems.init(md, this);
            this.tblOrderItems.getItems().addAll(orderItems);
            this.tblOrderItems.refresh();
            this.tblOrderItems.updateWidth(this.tblOrderItems.getWidth());
            this.tblOrderItems.setCursor(Cursor.DEFAULT);
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
            return;
        }
        md.setListViewOnly(listViewOnly);
        md.setSelectable(selectable);
    }

    /**
     * Same settings flow as for the main table, applied to the tare detail table and its metadata.
     */
    public void handleOrderTareListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = this.tblOrderTare.getMetaData();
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
            List<OrderTareMoving> orderTare = new ArrayList<>();
            for (OrderTareMoving tare : this.tblOrderTare.getItems()) {
                orderTare.add(new OrderTareMoving(tare));
            }
            this.tblOrderTare.init(md, this);
            this.tblOrderTare.getItems().addAll(orderTare);
            this.tblOrderTare.refresh();
            this.tblOrderTare.updateWidth(this.tblOrderTare.getWidth());
            this.tblOrderTare.setCursor(Cursor.DEFAULT);
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
            return;
        }
        md.setListViewOnly(listViewOnly);
        md.setSelectable(selectable);
    }



    /**
     * Enter opens the selected order. Arrow, keypad and page keys hand over to the base class
     * handleScroll, which handles loading other pages.
     */
    @FXML
    private void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedDocOrder();
            return;
        }
        if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP || ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN)
            handleScroll();
    }

    /**
     * Opens the modal edit dialog for the given order; null is ignored. dialogVisible stays true
     * until the dialog closes, so barcode scans are dropped meanwhile.
     */
    @Override
    public void editObject(DocOrderMoving order) {
        if (order == null)
            return;
        dialogVisible = true;
        DocOrderMovingEditDialog dlg = new DocOrderMovingEditDialog(tabHolder.getOwnerWindow(), order);
        dlg.showAndWait();
        dialogVisible = false;
    }

    /**
     * Asks for confirmation with the order's text; only YES sends the delete, and its answer
     * publishes "docorder_moving" on the session's update endpoint.
     */
    @Override
    public void removeObject(DocOrderMoving order) {
        if (order == null)
            return;
        AlertDialog dlg = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, String.format(Translation.translate("confirm.delete"), order.toString()), ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();
        if (dlg.getResult().equals(ButtonType.YES)) {
            DeleteDocOrderRequest req = new DeleteDocOrderRequest(order.getId(), this, REQ_DOC_ORDER_DELETE);
            req.makeRequest();
        }
    }


    /**
     * Passing null to the edit dialog opens it for a new order.
     */
    @FXML
    public void handleAddButton(ActionEvent actionEvent) {
        dialogVisible = true;
        DocOrderMovingEditDialog dlg = new DocOrderMovingEditDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
        dialogVisible = false;
    }

    private void editSelectedDocOrder() {
        DocOrderMoving order = this.docOrderListTable.getSelectionModel().getSelectedItem();
        if (order != null) {
            editObject(order);
        }
    }

    /**
     * After a reload the rows are new objects, so the earlier selection is found again by id. The
     * first match is selected; with no match the selection stays empty.
     */
    private void selectObjectById(UUID id) {
        ObservableList<DocOrderMoving> rows = this.docOrderListTable.getItems();
        for (DocOrderMoving order : rows) {
            if (order.getId().equals(id)) {
                this.docOrderListTable.getSelectionModel().select(order);
                return;
            }
        }
    }


    /**
     * Synchronized on the same monitor as the latch replacement in onBarcodeScanned, so a
     * count-down from a network thread cannot fall between reading the old count and creating the
     * new latch.
     */
    private synchronized void countDownRequests() {
        requestsToSent.countDown();
    }

    /**
     * Picks the branch by request key. Each lookup, list or barcode answer counts down the latch
     * before its screen update is queued. Then, for every key, the closing check below may start a
     * deferred list load.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            // The count-down happens before the combo box is refilled, so the latch can reach zero
            // while checks are still being restored on the FX thread.
            countDownRequests();
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                // A single affiliate is checked automatically; otherwise every affiliate whose id
                // occurs as a substring in the saved comma-joined copy is checked again.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else if (affiliateSearchIds != null){
                    for (int i = 0; i < affiliateList.size(); i++) {
                        if (affiliateSearchIds != null && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                            cbAffiliate.getCheckModel().check(i);
                        }
                    };
                }
                String affiliateIds = getAffiliateIds();
                // Asks for warehouses for the checked affiliates; that answer uses the extra count
                // refreshContent reserved.
                if (affiliateIds != null) loadWarehouses(affiliateIds);
                // The list is reloaded here only when no affiliate stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && affiliateIds == null && affiliateSearchIds != null) {
                    listRequest = false;
                    getList(docOrderListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Affiliates loaded...DocOrderMovingListController");
        }
        // Refills the warehouse box. A single warehouse is checked automatically; otherwise the
        // ids in the saved copy are found again by substring search.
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
                } else if (warehouseSearchIds != null){
                    for (int i = 0; i < warehouseList.size(); i++) {
                        if (warehouseSearchIds != null &&
                            warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0) {
                            cbWarehouse.getCheckModel().check(i);
                        }
                    };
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
            logger.debug("Warehouses loaded...DocOrderMovingListController");
        }
        // Refills the status box and selects the entry whose id equals the saved copy; if no entry
        // matches, no status is selected.
        if (REQ_DOCORDER_STATUS_LIST.equals(reqKey)) {
            List<DocOrderStatus> statusList = (List<DocOrderStatus>) resultInstance;
            countDownRequests();
            Platform.runLater(() -> {
                cbStatus.getItems().clear();
                for (int i = 0; i < statusList.size(); i++){
                    cbStatus.getItems().add(statusList.get(i));
                    if (statusList.get(i).getId().equals(statusSearchId)){
                        cbStatus.getSelectionModel().select(statusList.get(i));
                    }
                }
            });
            logger.debug("Order statuses loaded...DocOrderMovingListController");
        }
        // Refills the tare type box and selects the entry whose id equals the saved copy, if there
        // is one.
        if (reqKey.equals(REQ_TARE_TYPE_LIST)) {
            List<TareType> tareTypeList = (List<TareType>) resultInstance;
            countDownRequests();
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
                // Reloads here only when the selection now differs from the saved copy. Example:
                // copy X, and X is in the new list, so the value equals X and nothing happens
                // here; copy X, X missing, so the value is null and the list reloads. With both
                // null nothing happens here either.
                if (listRequest &&
                        (cbTareType.getValue() != null || tareTypeId != null) &&
                        (cbTareType.getValue() == null || !cbTareType.getValue().getId().equals(tareTypeId))) {
                    listRequest = false;
                    getList(docOrderListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("TareType loaded...DocOrderMovingListController");
        }
        // Stores the page position and total count, swaps in the new rows, selects the previous
        // order again, and updates the row-count label.
        if (REQ_DOC_ORDER_LIST.equals(reqKey)) {
            FilteredTableResponse<DocOrderMoving> resp = (FilteredTableResponse<DocOrderMoving>) resultInstance;
            ObservableList<DocOrderMoving> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();
            countDownRequests();
            // Cleared at once, so the closing check of this same call does not start a second
            // load.
            listRequest = false;
            Platform.runLater(() -> {
                // Buttons are enabled again only when visible and when no confirm or cancel batch
                // is still queued.
                if (bnConfirm.isDisabled() && bnConfirm.isVisible() && confirmOrderList.size() == 0) bnConfirm.setDisable(false);
                if (bnCancel.isDisabled() && bnCancel.isVisible() && cancelOrderList.size() == 0) bnCancel.setDisable(false);
                this.totalRows = rowCount;
                this.startRow = resp.getStart();
                DocOrderMoving order = this.docOrderListTable.getSelectionModel().getSelectedItem();
                // The first visible row is saved before the items are replaced, for the base class
                // scroll handling.
                lastScrollIndex = this.docOrderListTable.getFirstVisibleIndex();
                this.docOrderListTable.getItems().clear();
                this.docOrderListTable.setItems(rows);
                this.docOrderListTable.refresh();
                this.docOrderListTable.setCursor(Cursor.DEFAULT);
                this.loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", this.loadedRows, this.startRow));
                // Example: start 50, 50 rows loaded, total 120 gives "51 - 100" and "120" around
                // the translated words. A total of 0 shows "0 - 0".
                this.lCountRows.setText(Translation.translate("common.browsing")
                        + " " + (this.totalRows > 0 ? this.startRow + 1 : 0) + " - " + (this.startRow + this.loadedRows) + " " + Translation.translate("common.from") + " " + this.totalRows);
                if (order != null) {
                    selectObjectById(order.getId());
                }
                // Adds the base class scroll bar listener again after the items are replaced.
                addScrollBarListener();
            });
            logger.debug("List loaded...DocOrderMovingListController");
        }
        // Barcode lookup answer: no match or more than one match shows an error; exactly one match
        // opens that order in the edit dialog.
        if (reqKey.equals(REQ_DOC_ORDER_ORDERBARCODE_LIST)) {
            List<DocOrderMoving> resp = (List<DocOrderMoving>) resultInstance;
            countDownRequests();
            Platform.runLater(() -> {
                if (resp.size() == 0){
                    AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.docorder.barcode.notfound"), ButtonType.OK);
                    alert.showAndWait();
                    return;
                } else if (resp.size() > 1){
                    AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.docorder.barcode.manyfound"), ButtonType.OK);
                    alert.showAndWait();
                    return;
                } else if (resp.size() == 1){
                    dialogVisible = true;
                    DocOrderMovingEditDialog dlg = new DocOrderMovingEditDialog(tabHolder.getOwnerWindow(), resp.get(0));
                    dlg.showAndWait();
                    dialogVisible = false;
                }
            });
        }
        // Builds a ModelTable that is never shown, using the main table's metadata, fills it with
        // every exported row, writes it to a temporary .xlsx file and opens that file. This runs
        // on the thread that delivers the answer, not through runLater.
        if (reqKey.equals(REQ_DOC_ORDER_EXPORT_LIST)) {
            FilteredTableResponse<DocOrder> resp = (FilteredTableResponse<DocOrder>) resultInstance;
            ObservableList<DocOrder> rows = FXCollections.observableArrayList(resp.getRows());
            ModelTable<DocOrder> tblExport = new ModelTable<>();
            tblExport.init(this.docOrderListTable.getMetaData(), this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);
            File file = null;
            try {
                file = File.createTempFile("DocOrderList", ".xlsx");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            if (file != null){
                ExcelExporter.exportToExcel(file, tblExport);
                Desktop desktop = Desktop.getDesktop();
                try {
                    desktop.open(file);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // A successful delete publishes "docorder_moving" on the session's update endpoint.
        if (REQ_DOC_ORDER_DELETE.equals(reqKey)) {
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_moving");
            });
        }
        // After each successful cancel, the next queued order is started; when the queue is empty
        // the update is published. The button is enabled again by the list answer that follows.
        if (REQ_DOC_ORDER_CANCEL.equals(reqKey)){
            Platform.runLater(() -> {
                docOrderListTable.refresh();
                if (cancelOrderList.size() > 0){
                    cancel(cancelOrderList.get(0));
                } else {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_moving");
                }
            });
        }
        // Same chaining for the confirm queue.
        if (REQ_DOC_ORDER_CONFIRM.equals(reqKey)){
            Platform.runLater(() -> {
                docOrderListTable.refresh();
                if (confirmOrderList.size() > 0){
                    confirm(confirmOrderList.get(0));
                } else {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_moving");
                }
            });
        }
        // Runs for every key. It returns while answers are still awaited; once the count is zero,
        // the wait returns at once and a deferred list load starts if listRequest is still set.
        if (requestsToSent.getCount() > 0) return;
        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Platform.runLater(() -> {
            if (listRequest) {
                getList(docOrderListTable.getSort(), startRow, rowsCount);
            }

        });
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // A failed lookup or barcode request counts as answered, with the warehouse list a failed
        // affiliate list would have requested, so a deferred list load still runs.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_LIST.equals(reqKey)
                || REQ_DOCORDER_STATUS_LIST.equals(reqKey) || REQ_TARE_TYPE_LIST.equals(reqKey) || REQ_DOC_ORDER_ORDERBARCODE_LIST.equals(reqKey)) {
            countDownRequests();
            if ((REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)) && affiliateSearchIds != null) countDownRequests();
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(docOrderListTable.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        // The error message is read as a JSON ServerResponse; if parsing fails, resp stays null
        // and the exception's own text is used instead.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException ioEx) {}
        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // The translated template is filled with the server data; if formatting
                    // throws, the template is shown unfilled.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch(Exception ex) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null){
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
            // A failed cancel or confirm still moves on to the rest of its queue; when the queue
            // is empty, the button is enabled and the update is published.
            if (reqKey.equals(REQ_DOC_ORDER_CANCEL)){
                docOrderListTable.refresh();
                if (cancelOrderList.size() > 0){
                    cancel(cancelOrderList.get(0));
                } else {
                    bnCancel.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_moving");
                }
            }
            if (reqKey.equals(REQ_DOC_ORDER_CONFIRM)){
                docOrderListTable.refresh();
                if (confirmOrderList.size() > 0){
                    confirm(confirmOrderList.get(0));
                } else {
                    bnConfirm.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_moving");
                }
            }
        });
    }

    /**
     * Ignored until Search has been pressed. Otherwise it resets paging to the first page of
     * ROWS_PER_PAGE rows, copies that into the old-page fields, and loads with the new sort.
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

    @Override
    public boolean canBeClosed() {
        // The tab never blocks closing.
        return true;
    }

    @Override
    public String getModelMetadataName() {
        // After init this is the tare view metadata's model name, the last value assigned to
        // modelMetaData.
        return this.modelMetaData.getModelName();
    }

    /**
     * The first press turns on list loading for refreshes and sort changes; every press reloads
     * the first page with the current sort.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        this.searchDown = true;
        handleSortChanged(docOrderListTable.getSort());
    }

    /**
     * Sets or clears the selection flag on every row now loaded (one page only), then refreshes so
     * the check boxes redraw.
     */
    public void handleSelectAll(ActionEvent actionEvent) {
        boolean selected = cbSelectAll.isSelected();
        for (DocOrder docOrder : docOrderListTable.getItems()) {
            docOrder.setSelected(selected);
        }
        docOrderListTable.refresh();
    }

    /**
     * Removes the order from the queue first, so the chain always ends. Only MOVING_FOR_WORK
     * orders are sent; any other status shows an error, unchecks the row and moves straight to the
     * next order, with the same end-of-queue handling.
     */
    private void cancel(DocOrderMoving order) {
        cancelOrderList.remove(order);
        if (!order.getStatus().getId().equals("MOVING_FOR_WORK")){
            String msg = String.format(Translation.translate("docorderinvoice.cancel.error"), order.getCode());
            AlertDialog dlg = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK);
            dlg.showAndWait();
            order.setSelected(false);
            docOrderListTable.refresh();
            if (cancelOrderList.size() > 0){
                // Each rejected order calls the next one directly, so a run of rejections adds one
                // stack frame per order.
                cancel(cancelOrderList.get(0));
            } else {
                bnCancel.setDisable(false);
                Platform.runLater(() -> {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_moving");
                });
            }
            return;
        }
        // The row is unchecked before sending, so a refresh shows it as processed while the
        // request runs.
        order.setSelected(false);
        CancelDocOrderRequest req = new CancelDocOrderRequest(order, this, REQ_DOC_ORDER_CANCEL);
        req.makeRequest();
    }

    /**
     * If any checked row is not CANCEL, asks once for confirmation; NO unticks the select-all box
     * and clears every row's flag. Every checked row is then queued, including ones already in
     * CANCEL, which cancel rejects because their status is not MOVING_FOR_WORK.
     */
    public void handleCancel(ActionEvent actionEvent) {
        boolean selectedFind = false;
        for (DocOrder order : docOrderListTable.getItems()){
            if (order.isSelected() && !order.getStatus().getId().equals("CANCEL")){
                selectedFind = true;
            };
        }
        if (selectedFind){
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, Translation.translate("docorderinvoice.cancel.confirm"), ButtonType.YES, ButtonType.NO);
            alert.showAndWait();
            if (!alert.getResult().equals(ButtonType.YES)) {
                cbSelectAll.setSelected(false);
                handleSelectAll(null);
                return;
            }
        }
        for (DocOrderMoving order : docOrderListTable.getItems()) {
            if (order.isSelected()) {
                cancelOrderList.add(order);
            }
        }
        // When no checked row qualifies, the queue built just above is emptied again and an error
        // is shown.
        if (!selectedFind){
            cancelOrderList.clear();
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.docorderinvoice.notselected"), ButtonType.OK);
            alert.showAndWait();
        } else {
            bnCancel.setDisable(true);
            cancel(cancelOrderList.get(0));
        }
    }

    /**
     * Removes the order from the queue first. If any of its items or tare entries is still NEW,
     * the user must agree to confirm anyway; NO unchecks it and goes on to the next queued order,
     * or enables the button and publishes the update when none is left.
     */
    private void confirm(DocOrderMoving order) {
        confirmOrderList.remove(order);
        boolean itemsForWorkExists = false;
        boolean tareForWorkExists  = false;
        for (OrderItemMoving item : order.getMovingItems()){
            if (item.getStatus().equals(MovingStatus.NEW)){
                itemsForWorkExists = true;
                break;
            }
        }
        for (OrderTareMoving tare : order.getMovingTare()){
            if (tare.getStatus().equals(MovingStatus.NEW)){
                tareForWorkExists = true;
                break;
            }
        }
        if (itemsForWorkExists || tareForWorkExists) {
            String msg = String.format(Translation.translate("docorder.moving.confirm.forworkexists"), order.getCode());
            AlertDialog dlg = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
            dlg.showAndWait();
            if (!dlg.getResult().equals(ButtonType.YES)) {
                order.setSelected(false);
                docOrderListTable.refresh();
                if (confirmOrderList.size() > 0){
                    confirm(confirmOrderList.get(0));
                } else {
                    bnConfirm.setDisable(false);
                    Platform.runLater(() -> {
                        Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_moving");
                    });
                }
                return;
            }
        }
        order.setSelected(false);
        ConfirmMovingDocOrderRequest req = new ConfirmMovingDocOrderRequest(order, this, REQ_DOC_ORDER_CONFIRM);
        req.makeRequest();
    }

    /**
     * Queues only checked rows that are neither MOVING_CONFIRM nor CANCEL, then starts the first
     * one. Only the select-all box is unticked here; each row's flag is cleared as confirm handles
     * it.
     */
    public void handleConfirm(ActionEvent actionEvent) {
        boolean selectedFind = false;
        for (DocOrderMoving order : docOrderListTable.getItems()) {
            if (order.isSelected() && !order.getStatus().getId().equals("MOVING_CONFIRM") && !order.getStatus().getId().equals("CANCEL")) {
                selectedFind = true;
                confirmOrderList.add(order);
            }
        }
        cbSelectAll.setSelected(false);
        if (!selectedFind) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.docorderinvoice.notselected"), ButtonType.OK);
            alert.showAndWait();
        } else {
            bnConfirm.setDisable(true);
            confirm(confirmOrderList.get(0));
        }
    }

    /**
     * Resets the filter controls and the saved copies but does not reload the list. With only one
     * affiliate its check is kept, and warehouse checks are kept only when both boxes hold at most
     * one entry, so single auto-checked entries survive a clear.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        cbStatus.getSelectionModel().select(null);
        if (cbAffiliate.getItems().size() > 1){
            cbAffiliate.getCheckModel().clearChecks();
        }
        if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) {
            cbWarehouse.getCheckModel().clearChecks();
        }
        if (cbAffiliate.getItems().size() > 1){
            cbWarehouse.getItems().clear();
        }
        tfCode.setText("");
        tfProductArticle.setText("");
        tfProductName.setText("");
        dpdateCreateFrom.setValue(null);
        dpdateCreateTo.setValue(null);
        cbTareType.setValue(null);
        affiliateSearchIds = null;
        warehouseSearchIds = null;
        statusSearchId = null;
        tareTypeId = null;
        cbProductExists.setSelected(false);
        cbTareExists.setSelected(false);
    }

    /**
     * Ignored while an edit dialog is open. Otherwise it looks up orders by barcode for the
     * current operation type; the answer is handled in the REQ_DOC_ORDER_ORDERBARCODE_LIST branch.
     */
    public void onBarcodeScanned(String barcode) {
        logger.debug("DocOrderMovingListController barcode="+barcode);
        if(dialogVisible) {
            return;
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        filterMap.put("operationType", operationType);
        filterMap.put("barcode", barcode);
        PostDocOrderMovingByOrderBarcodeRequest req = new PostDocOrderMovingByOrderBarcodeRequest(params, this, REQ_DOC_ORDER_ORDERBARCODE_LIST);
        synchronized (this) {
            // The latch grows by one for the barcode answer, e.g. 2 awaited lookups give a new
            // latch of 3, so the barcode answer's count-down does not use up a lookup's share.
            // Later count-downs go to the new latch.
            requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 1);
        }
        req.makeRequest();
    }
}
