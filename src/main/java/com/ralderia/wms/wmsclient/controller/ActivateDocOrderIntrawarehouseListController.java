/*
 * Shows a JavaFX tab listing orders in status NEW for one operation type (addition or
 * writing-off), with filters, paging, sorting, Excel export, barcode lookup and batch activation
 * or cancellation. Filter choices (affiliates, warehouses, tare types) arrive by network requests
 * whose answers come back through responseDone or responseError under a string key. A shared
 * CountDownLatch counts the filter loads still pending, and the listRequest flag holds the
 * order-list load back until they end. Activation runs as a chain driven by the activateOrderList
 * queue: activateOrder, item stock check, tare stock check, saveInvoice, then the next order.
 * Cancellation chains the same way through cancelOrderList. setOperationType must be called before
 * init, which picks metadata and labels from it.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderStatus;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.OrderItem;
import com.ralderia.wms.common.model.OrderItemExpense;
import com.ralderia.wms.common.model.OrderTareExpense;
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
import com.ralderia.wms.wmsclient.net.request.DeleteDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetOrderItemListForDocOrderWithEntityItemsRequest;
import com.ralderia.wms.wmsclient.net.request.GetOrderTareListForDocOrderWithTarePlacesRequest;
import com.ralderia.wms.wmsclient.net.request.GetTareTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderByOrderBarcodeRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.ActivateDocOrderIntrawarehouseEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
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

/**
 * Controller behind the order tab; every network request names this object as its callback, so all
 * answers are routed by their key string in responseDone and responseError.
 */
public class ActivateDocOrderIntrawarehouseListController extends DataScrollableController<DocOrder> implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<DocOrder> {
    /**
     * Request keys; the literal strings passed to the request constructors below carry the same
     * values, and the response handlers branch on them.
     */
    private static final String REQ_DOC_ORDER_LIST = "docorder_list";
    private static final String REQ_DOC_ORDER_ORDERBARCODE_LIST = "docorder_orderbarcode";
    private static final String REQ_DOC_ORDER_EXPORT_LIST = "docorder_new_list_export";
    private static final String REQ_DOC_ORDER_DELETE = "docorder_delete";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_TARE_TYPE_LIST = "tare_type_list";
    private static final String REQ_SAVE_DOCORDER_INVOICE = "docorder_invoice_save";
    private static final String REQ_ORDERITEM_EXPENSE_ORDER_LIST = "orderitem_expense_order_list";
    private static final String REQ_ORDERTARE_EXPENSE_ORDER_LIST = "ordertare_expense_order_list";
    private static final String REQ_DOC_ORDER_INVOICE_CANCEL = "docorder_invoice_cancel";
    private final Logger logger = LoggerFactory.getLogger(ActivateDocOrderIntrawarehouseListController.class);
    /**
     * Column and model settings chosen in init from the operation type; also gives the model name
     * used for permission checks.
     */
    private ModelMetaData modelMetaData;
    @FXML
    private BorderPane tablePane;
    @FXML
    Button bnActivate;
    @FXML
    private Button bnCancel;
    @FXML
    private Button bnExport;
    @FXML
    private ModelTable<DocOrder> docOrderListTable;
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
    private TextField tfProductArticle;
    @FXML
    private TextField tfProductName;
    @FXML
    private ComboBox<TareType> cbTareType;
    @FXML
    private CheckBox cbProductExists;
    @FXML
    private CheckBox cbTareExists;
    @FXML
    private CheckBox cbSelectAll;
    @FXML
    private Label lCountRows;
    /**
     * Gives the owner window for every dialog opened here.
     */
    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee;
    /**
     * Set in init from the employee's permissions on the model named by modelMetaData.
     */
    private boolean permissionToEdit;
    private boolean permissionToAdd;
    private boolean permissionToDelete;
    /**
     * Counts responses still expected before a deferred list load may run; replaced rather than
     * reset on each refresh and barcode scan, and counted down under this object's lock.
     */
    private CountDownLatch requestsToSent;
    /**
     * Compared with DocOrderType constants to choose metadata, labels, the invoice status and the
     * update message sent after delete.
     */
    private int operationType;
    /**
     * True while an order-list load waits for filter responses; whichever handler loads the list
     * first clears it, so the load happens once.
     */
    private boolean listRequest = false;
    /**
     * Becomes true on the first search press; until then refreshes and sort changes load no
     * orders.
     */
    private boolean searchDown = false;
    /**
     * Comma-joined affiliate ids checked before the filter lists were reloaded, used to check them
     * again once the new list arrives.
     */
    private String affiliateSearchIds;
    /**
     * Same as affiliateSearchIds, for warehouses; also counts as one expected warehouse response
     * in refreshContent.
     */
    private String warehouseSearchIds;
    /**
     * Tare type chosen before the reload, matched by id against the fresh list.
     */
    private UUID tareTypeId;
    /**
     * Daemon timer that retries refreshContent every second while an earlier load is still
     * waiting; null when not running.
     */
    private Timer timer;
    /**
     * True while an order edit dialog is open, so scanned barcodes are ignored meanwhile.
     */
    private boolean dialogVisible = false;
    /**
     * Queue of orders still to activate; the head is always the order being processed, and each
     * step removes it before moving on.
     */
    private List<DocOrder> activateOrderList = new ArrayList<>();
    /**
     * Queue of orders still to cancel, processed head first, one request at a time.
     */
    private List<DocOrder> cancelOrderList = new ArrayList<>();
    private List<DocOrder> selectedList = new ArrayList<>();
    private boolean selected = true;

    /**
     * Joins the ids of the checked affiliates with commas, e.g. two checked with ids A and B give
     * "A,B"; returns null rather than an empty string when none is checked, so callers can skip
     * the filter.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = this.cbAffiliate.getCheckModel().getCheckedItems();
        Iterator<Affiliate> iterator = affiliates.iterator();

        while(iterator.hasNext()) {
            Affiliate affiliate = iterator.next();
            // A comma goes in only once something was written, so there is none before the first
            // id.
            if (!sb.toString().equals("")) {
                sb.append(",");
            }

            sb.append(affiliate.getId().toString());
        }

        if (!sb.toString().equals("")) {
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Same join as getAffiliateIds for the checked warehouses; null when none is checked.
     */
    private String getWarehouseIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Warehouse> warehouses = this.cbWarehouse.getCheckModel().getCheckedItems();
        Iterator<Warehouse> iterator = warehouses.iterator();

        while(iterator.hasNext()) {
            Warehouse wh = iterator.next();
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

    /**
     * Reloads the filter lists named in changedObjectNames (an empty list means all of them) and,
     * once a search was made, the order list. When the previous load is still waiting on its
     * latch, it only starts a one-second retry timer and returns; each retry runs on the JavaFX
     * thread and comes back here until the wait has ended.
     */
    public void refreshContent(final List<String> changedObjectNames) {
        // a list request is still waiting for the filter data, so retry every second
        if (this.listRequest && this.requestsToSent != null && this.requestsToSent.getCount() > 0L) {
            this.logger.error("Timer is started...ActivateDocOrderListController");
            if (this.timer == null) {
                this.timer = new Timer(true);
                TimerTask timerTask = new TimerTask() {
                    public void run() {
                        Platform.runLater(() -> {
                            ActivateDocOrderIntrawarehouseListController.this.refreshContent(changedObjectNames);
                        });
                    }
                };
                // Runs at once and then every 1000 ms until the else branch cancels it.
                this.timer.schedule(timerTask, 0L, 1000L);
            }

        } else {
            // The wait is over, so the timer is stopped and dropped before the real refresh
            // starts.
            if (this.timer != null) {
                this.logger.error("Timer is stopped...ActivateDocOrderListController");
                this.timer.cancel();
                this.timer.purge();
                this.timer = null;
            }

            // Saves the current choices before the combos are refilled, so the response handlers
            // can restore them.
            this.affiliateSearchIds = this.getAffiliateIds();
            this.warehouseSearchIds = this.getWarehouseIds();
            this.tareTypeId = this.cbTareType.getValue() == null ? null : this.cbTareType.getValue().getId();
            GetAffiliateListRequest affiliateListRequest = null;
            GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
            GetTareTypeListRequest tareTypeListRequest = null;
            int requestCount = 0;
            // Affiliates are reloaded when affiliates, warehouses or storage areas changed,
            // because the warehouse choice depends on the affiliate list.
            boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate") || changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea");
            if (affiliateChange) {
                ++requestCount;
                // Admins get every affiliate; other users get only those linked to their employee
                // record.
                if (this.currEmployee.getUser().isAdmin()) {
                    affiliateListRequest = new GetAffiliateListRequest(this, "affiliate_list");
                } else {
                    affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(this.currEmployee.getId(), this, "affiliate_for_employee_list");
                }
            }

            boolean tareTypeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("taretype");
            if (tareTypeChange) {
                ++requestCount;
                tareTypeListRequest = new GetTareTypeListRequest(this, "tare_type_list");
            }

            // A saved affiliate choice means the affiliate response will also trigger a warehouse
            // load, so one more response is expected. Example: empty change list with one
            // affiliate checked gives a count of 3 (affiliates, tare types, warehouses).
            if (affiliateChange && this.affiliateSearchIds != null) {
                ++requestCount;
            }

            // The latch is built before any request is sent, so no response can count down an old
            // latch.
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

            // With filters still loading, the list load is deferred until they answer; with
            // nothing to reload, the list loads now, with a latch of one for its own response.
            if (this.searchDown) {
                if (requestCount != 0) {
                    this.listRequest = true;
                } else {
                    this.requestsToSent = new CountDownLatch(1);
                    this.getList(this.docOrderListTable.getSort(), this.startRow, this.rowsCount);
                }
            }

            // Buttons stay disabled until the order list arrives; the docorder_list handler
            // enables them again.
            this.bnActivate.setDisable(true);
            this.bnCancel.setDisable(true);
        }
    }

    /**
     * Empties the warehouse combo and asks for the warehouses of the given comma-joined affiliate
     * ids; the answer arrives under "warehouse_list".
     */
    private void loadWarehouses(String affiliateIds) {
        this.cbWarehouse.getCheckModel().clearChecks();
        this.cbWarehouse.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, "warehouse_list");
        req.makeRequest();
    }

    /**
     * Binds the controller to its tab, picks metadata and labels from operationType, wires the
     * affiliate combo and applies the employee's permissions to the buttons.
     */
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        this.setTable(this.docOrderListTable);
        if (this.operationType == DocOrderType.OPERATION_TYPE_WRITINGOFF) {
            this.modelMetaData = ModelMetaDataCache.getInstance().get("docorder_select_writingoff");
            this.lCode.setText(Translation.translate("docorder.code.writingoff"));
            this.lCreateDateFrom.setText(Translation.translate("docorder.filter.writingoff.createdatefrom"));
        } else {
            this.modelMetaData = ModelMetaDataCache.getInstance().get("docorder_select_addition");
            this.lCode.setText(Translation.translate("docorder.code.addition"));
            this.lCreateDateFrom.setText(Translation.translate("docorder.filter.addition.createdatefrom"));
        }

        // When the affiliate popup closes, the warehouse list follows the new affiliate choice;
        // the warehouse choice is saved first so matching warehouses are checked again after the
        // reload.
        this.cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, (event) -> {
            String afiliateIds = this.getAffiliateIds();
            this.warehouseSearchIds = this.getWarehouseIds();
            if (afiliateIds != null) {
                this.loadWarehouses(afiliateIds);
            } else {
                this.cbWarehouse.getCheckModel().clearChecks();
                this.cbWarehouse.getItems().clear();
            }

        });
        this.currEmployee = Session.getInstance().getEmployee();
        this.permissionToEdit = false;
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

        // Without write permission the activate and cancel buttons are hidden; the docorder_list
        // handler only enables visible buttons.
        if (!this.permissionToAdd) {
            this.bnActivate.setVisible(false);
            this.bnCancel.setVisible(false);
        }

        this.docOrderListTable.setSortListener(this);
        this.docOrderListTable.init(this.modelMetaData, this);
        this.docOrderListTable.setCursor(Cursor.DEFAULT);
    }

    /**
     * Builds the filter from the current controls and requests one page of orders; the answer
     * arrives under "docorder_list". An empty or null sort falls back to the table's sort.
     */
    public void getList(List<String> order, int start, int count) {
        if (order == null || order.size() == 0) {
            order = this.docOrderListTable.getSort();
        }

        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = this.getAffiliateIds();
        String warehouseIds = this.getWarehouseIds();
        // Operation type and status NEW are always sent; every other filter is added only when
        // set, so an empty field does not narrow the result.
        filterMap.put("operationType", this.operationType);
        filterMap.put("statusId", "NEW");
        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }

        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }

        if (this.tfCode.getText() != null && !this.tfCode.getText().equals("")) {
            filterMap.put("code", this.tfCode.getText());
        }

        if (this.tfProductArticle.getText() != null && !this.tfProductArticle.getText().equals("")) {
            filterMap.put("productArticle", this.tfProductArticle.getText());
        }

        if (this.tfProductName.getText() != null && !this.tfProductName.getText().equals("")) {
            filterMap.put("productName", this.tfProductName.getText());
        }

        if (this.cbTareType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("tareTypeId", this.cbTareType.getSelectionModel().getSelectedItem().getId());
        }

        // Dates go to the server as four-digit year, two-digit month and two-digit day joined by
        // dashes.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (this.dpdateCreateFrom.getValue() != null) {
            filterMap.put("fromCreateDate", this.dpdateCreateFrom.getValue().format(df));
        }

        if (this.dpdateCreateTo.getValue() != null) {
            filterMap.put("toCreateDate", this.dpdateCreateTo.getValue().format(df));
        }

        if (this.cbProductExists.isSelected()) {
            filterMap.put("productExists", true);
        }

        if (this.cbTareExists.isSelected()) {
            filterMap.put("tareExists", true);
        }

        // start and count select the page; handleScroll and handleSortChanged supply them from the
        // paging fields.
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);
        PostDocOrderListRequest req = new PostDocOrderListRequest(params, this, "docorder_list");
        req.makeRequest();
    }

    /**
     * Only a double click outside the header opens the selected order; a single click just selects
     * the row.
     */
    @FXML
    private void handleTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) {
            return;
        }
        if (this.docOrderListTable.checkMouseEventOnHeader(ev)) {
            return;
        }
        this.editSelectedDocOrder();
    }

    /**
     * Sends the same filter as getList with the table's sort but leaves start and count unset; the
     * rows come back under "docorder_new_list_export" and are written to a spreadsheet.
     */
    public void handleExportListButton(ActionEvent actionEvent) {
        List<String> order = this.docOrderListTable.getSort();
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = this.getAffiliateIds();
        String warehouseIds = this.getWarehouseIds();
        filterMap.put("operationType", this.operationType);
        filterMap.put("statusId", "NEW");
        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }

        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }

        if (this.tfCode.getText() != null && !this.tfCode.getText().equals("")) {
            filterMap.put("code", this.tfCode.getText());
        }

        if (this.tfProductArticle.getText() != null && !this.tfProductArticle.getText().equals("")) {
            filterMap.put("productArticle", this.tfProductArticle.getText());
        }

        if (this.tfProductName.getText() != null && !this.tfProductName.getText().equals("")) {
            filterMap.put("productName", this.tfProductName.getText());
        }

        if (this.cbTareType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("tareTypeId", this.cbTareType.getSelectionModel().getSelectedItem().getId());
        }

        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (this.dpdateCreateFrom.getValue() != null) {
            filterMap.put("fromCreateDate", this.dpdateCreateFrom.getValue().format(df));
        }

        if (this.dpdateCreateTo.getValue() != null) {
            filterMap.put("toCreateDate", this.dpdateCreateTo.getValue().format(df));
        }

        if (this.cbProductExists.isSelected()) {
            filterMap.put("productExists", true);
        }

        if (this.cbTareExists.isSelected()) {
            filterMap.put("tareExists", true);
        }

        params.setOrder(order);
        PostDocOrderListExportRequest req = new PostDocOrderListExportRequest(params, this, "docorder_new_list_export");
        req.makeRequest();
    }

    /**
     * Opens the column settings dialog on the table's metadata, forcing list-only and
     * non-selectable mode while it is shown; both flags are put back on either result. On OK the
     * table is rebuilt with the new metadata and the settings are saved to the server.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = this.docOrderListTable.getMetaData();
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
            // Rows are copied, keeping their change time, before init rebuilds the table, then
            // added back so the user keeps the loaded page.
            List<DocOrder> docOrders = new ArrayList<>();
            Iterator<DocOrder> iterator = this.docOrderListTable.getItems().iterator();

            while(iterator.hasNext()) {
                DocOrder docOrder = iterator.next();
                docOrders.add(new DocOrder(docOrder));
                docOrders.get(docOrders.size() - 1).setChangeTime(docOrder.getChangeTime());
            }

            this.docOrderListTable.init(md, this);
            this.docOrderListTable.getItems().addAll(docOrders);
            this.docOrderListTable.refresh();
            this.docOrderListTable.updateWidth(this.docOrderListTable.getWidth());
            this.docOrderListTable.setCursor(Cursor.DEFAULT);
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, "modelmetadata_save");
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }

    }

    /**
     * Enter opens the selected order; arrow and page keys call handleScroll, which may load
     * another page as the view moves.
     */
    @FXML
    private void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            this.editSelectedDocOrder();
        } else if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP || ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            this.handleScroll();
        }

    }

    /**
     * Opens the edit dialog modally; dialogVisible brackets showAndWait so barcode scans are
     * ignored while it is open.
     */
    public void editObject(DocOrder order) {
        if (order == null) {
            return;
        }

        this.dialogVisible = true;
        ActivateDocOrderIntrawarehouseEditDialog dlg = new ActivateDocOrderIntrawarehouseEditDialog(this.tabHolder.getOwnerWindow(), order, this.operationType);
        dlg.showAndWait();
        this.dialogVisible = false;
    }

    /**
     * Asks for confirmation and sends the delete only on YES; the "docorder_delete" answer
     * broadcasts an update message for the operation type.
     */
    public void removeObject(DocOrder order) {
        if (order == null) {
            return;
        }

        AlertDialog dlg = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, String.format(Translation.translate("confirm.delete"), order.toString()), new ButtonType[]{ButtonType.YES, ButtonType.NO});
        dlg.showAndWait();
        if (dlg.getResult().equals(ButtonType.YES)) {
            DeleteDocOrderRequest req = new DeleteDocOrderRequest(order.getId(), this, "docorder_delete");
            req.makeRequest();
        }

    }

    private void editSelectedDocOrder() {
        DocOrder order = this.docOrderListTable.getSelectionModel().getSelectedItem();
        if (order != null) {
            this.editObject(order);
        }

    }

    /**
     * Selects the row whose id matches; used after a reload because the table then holds new row
     * objects, so selection must go by id.
     */
    private void selectObjectById(UUID id) {
        ObservableList<DocOrder> rows = this.docOrderListTable.getItems();
        Iterator<DocOrder> iterator = rows.iterator();

        while(iterator.hasNext()) {
            DocOrder order = iterator.next();
            if (order.getId().equals(id)) {
                this.docOrderListTable.getSelectionModel().select(order);
                return;
            }
        }

    }

    /**
     * Synchronized with the latch replacement in onBarcodeScanned, so a count-down does not hit a
     * latch that is being replaced.
     */
    private synchronized void countDownRequests() {
        requestsToSent.countDown();
    }

    /**
     * Called with each successful answer; reqKey decides the branch. UI work is posted with
     * Platform.runLater so it runs on the JavaFX thread, while latch counting happens at once.
     * After the branches a shared check loads the order list when every expected response is in.
     */
    public void responseDone(Object resultInstance, String reqKey) {
        if ("affiliate_list".equals(reqKey) || reqKey.equals("affiliate_for_employee_list")) {
            // Counted down before the UI update is posted, so the latch reflects the arrival even
            // though the combo fills later.
            List<Affiliate> affiliateList = (List)resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            countDownRequests();
            Platform.runLater(() -> {
                this.cbAffiliate.getCheckModel().clearChecks();
                this.cbAffiliate.getItems().clear();
                this.cbAffiliate.getItems().addAll(rows);
                // A single affiliate is checked automatically; otherwise the saved ids are checked
                // again when their id text appears in the saved comma-joined string.
                if (affiliateList.size() == 1) {
                    this.cbAffiliate.getCheckModel().check(0);
                } else if (this.affiliateSearchIds != null) {
                    for(int i = 0; i < affiliateList.size(); ++i) {
                        if (this.affiliateSearchIds != null && this.affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                            this.cbAffiliate.getCheckModel().check(i);
                        }
                    }
                }

                // Any checked affiliate starts a warehouse load, whose answer was counted in
                // refreshContent when a choice was saved.
                String affiliateIds = this.getAffiliateIds();
                if (affiliateIds != null) {
                    this.loadWarehouses(affiliateIds);
                }

                // Loads the list right away only while a load is pending and no affiliate stays
                // checked although some were saved. Otherwise the deferred load is left to the
                // warehouse handler or the latch check.
                if (this.listRequest && affiliateIds == null && this.affiliateSearchIds != null) {
                    this.listRequest = false;
                    this.getList(this.docOrderListTable.getSort(), this.startRow, this.rowsCount);
                }

            });
            this.logger.error("Affiliates loaded...ActivateDocOrderIntrawarehouseListController");
        }

        if (reqKey.equals("warehouse_list")) {
            // Refills the warehouse combo, checking the only entry or the saved ones, in the same
            // way as affiliates.
            List<Warehouse> warehouseList = (List)resultInstance;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            countDownRequests();
            Platform.runLater(() -> {
                this.cbWarehouse.getCheckModel().clearChecks();
                this.cbWarehouse.getItems().clear();
                this.cbWarehouse.getItems().addAll(rows);
                if (warehouseList.size() == 1) {
                    this.cbWarehouse.getCheckModel().check(0);
                } else if (this.warehouseSearchIds != null) {
                    for(int i = 0; i < warehouseList.size(); ++i) {
                        if (this.warehouseSearchIds != null && this.warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0) {
                            this.cbWarehouse.getCheckModel().check(i);
                        }
                    }
                }

                String warehouseIds = this.getWarehouseIds();
                // Same rule as for affiliates: a pending list load runs here only when no
                // warehouse stays checked although some were saved.
                if (this.listRequest && warehouseIds == null && this.warehouseSearchIds != null) {
                    this.listRequest = false;
                    this.getList(this.docOrderListTable.getSort(), this.startRow, this.rowsCount);
                }

            });
            this.logger.error("Warehouses loaded...ActivateDocOrderIntrawarehouseListController");
        }

        if (reqKey.equals("tare_type_list")) {
            // Refills the tare type combo and selects again the type whose id was saved in
            // refreshContent.
            List<TareType> tareTypeList = (List)resultInstance;
            countDownRequests();
            Platform.runLater(() -> {
                this.cbTareType.getItems().clear();
                this.cbTareType.getItems().addAll(tareTypeList);
                if (this.tareTypeId != null) {
                    for(int i = 0; i < tareTypeList.size(); ++i) {
                        if (tareTypeList.get(i).getId().equals(this.tareTypeId)) {
                            this.cbTareType.getSelectionModel().select(tareTypeList.get(i));
                        }
                    }
                }

                // Loads the pending list at once when the combo's value no longer matches the
                // saved tare type id, e.g. an id was saved but no entry was selected again.
                if (this.listRequest && (this.cbTareType.getValue() != null || this.tareTypeId != null) && (this.cbTareType.getValue() == null || !this.cbTareType.getValue().getId().equals(this.tareTypeId))) {
                    this.listRequest = false;
                    this.getList(this.docOrderListTable.getSort(), this.startRow, this.rowsCount);
                }

            });
            this.logger.error("TareType loaded...ActivateDocOrderIntrawarehouseListController");
        }

        if ("docorder_list".equals(reqKey)) {
            // Buttons are enabled again only when visible and no activation or cancel batch is
            // running, as shown by empty queues.
            Platform.runLater(() -> {
                if (this.bnActivate.isDisabled() && this.bnActivate.isVisible() && this.activateOrderList.size() == 0) {
                    this.bnActivate.setDisable(false);
                }

                if (this.bnCancel.isDisabled() && this.bnCancel.isVisible() && this.cancelOrderList.size() == 0) {
                    this.bnCancel.setDisable(false);
                }
            });

            FilteredTableResponse<DocOrder> resp = (FilteredTableResponse)resultInstance;
            ObservableList<DocOrder> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();
            // listRequest is cleared here, before the table is filled, so the shared check at the
            // end does not load the same page again.
            countDownRequests();
            this.listRequest = false;
            this.totalRows = rowCount;
            this.startRow = resp.getStart();
            Platform.runLater(() -> {
                DocOrder order = this.docOrderListTable.getSelectionModel().getSelectedItem();
                // Keeps the first visible row so the scroll position can be restored after the
                // rows are replaced.
                this.lastScrollIndex = this.docOrderListTable.getFirstVisibleIndex();
                this.docOrderListTable.getItems().clear();
                this.docOrderListTable.setItems(rows);
                this.docOrderListTable.refresh();
                this.loadedRows = rows.size();
                this.logger.error(String.format("Loaded %d rows from %d", this.loadedRows, this.startRow));
                // Shows the visible range, e.g. startRow 0, 50 loaded, 120 total gives "1 - 50" of
                // 120 between the translated words; with no rows it gives "0 - 0" of 0.
                this.lCountRows.setText(Translation.translate("common.browsing") + " " + (this.totalRows > 0 ? this.startRow + 1 : 0) + " - " + (this.startRow + this.loadedRows) + " " + Translation.translate("common.from") + " " + this.totalRows);
                if (order != null) {
                    this.selectObjectById(order.getId());
                }

                this.addScrollBarListener();
            });
            this.logger.error("List loaded...ActivateDocOrderIntrawarehouseListController");
        }

        if (reqKey.equals("docorder_orderbarcode")) {
            // A scanned barcode must match exactly one NEW order; none or several show an error,
            // one opens its edit dialog.
            List<DocOrder> resp = (List)resultInstance;
            countDownRequests();
            Platform.runLater(() -> {
                AlertDialog alert;
                if (resp.size() == 0) {
                    alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.docorder.barcode.notfound"), new ButtonType[]{ButtonType.OK});
                    alert.showAndWait();
                } else if (resp.size() > 1) {
                    alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.docorder.barcode.manyfound"), new ButtonType[]{ButtonType.OK});
                    alert.showAndWait();
                } else if (resp.size() == 1) {
                    this.dialogVisible = true;
                    ActivateDocOrderIntrawarehouseEditDialog dlg = new ActivateDocOrderIntrawarehouseEditDialog(this.tabHolder.getOwnerWindow(), resp.get(0), this.operationType);
                    dlg.showAndWait();
                    this.dialogVisible = false;
                }

            });
        }

        if (reqKey.equals("docorder_new_list_export")) {
            // Puts the exported rows into an off-screen table built with the same metadata, so
            // ExcelExporter writes the same columns as the screen, then opens the temporary .xlsx
            // file with the desktop's default program.
            FilteredTableResponse<DocOrder> resp = (FilteredTableResponse)resultInstance;
            List<DocOrder> ordersNew = new ArrayList<>();
            Iterator<DocOrder> iterator = resp.getRows().iterator();

            while(iterator.hasNext()) {
                DocOrder order = iterator.next();
                ordersNew.add(order);
            }

            ObservableList<DocOrder> rowsNew = FXCollections.observableArrayList(ordersNew);
            ModelTable<DocOrder> tblExport = new ModelTable<>();
            tblExport.init(this.modelMetaData, this);
            tblExport.getItems().clear();
            tblExport.setItems(rowsNew);
            File file = null;

            try {
                // A failure to create or open the file is rethrown unchecked, so no dialog is
                // shown.
                file = File.createTempFile("DocOrderList", ".xlsx");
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

        if ("docorder_delete".equals(reqKey)) {
            Platform.runLater(() -> {
                // The update message follows the operation type, so views of that order type
                // refresh.
                if (this.operationType == DocOrderType.OPERATION_TYPE_WRITINGOFF) {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_writingoff");
                } else {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_addition");
                }

            });
        }

        if (reqKey.equals("orderitem_expense_order_list")) {
            // Item stock answer for the order at the head of activateOrderList. If stock is short
            // the user may go on or skip; skipping removes the order and starts the next, going on
            // asks for the tare stock.
            List<OrderItemExpense> itemsExpense = (List)resultInstance;
            this.listRequest = false;
            countDownRequests();
            Platform.runLater(() -> {
                DocOrder docOrder = this.activateOrderList.get(0);
                boolean nextOrder = false;
                if (!this.checkRemaind(itemsExpense)) {
                    String fmt = Translation.translate("docorder.active.lessremaind");
                    String msg = String.format(fmt, docOrder.toString());
                    AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, msg, new ButtonType[]{ButtonType.YES, ButtonType.NO});
                    alert.showAndWait();
                    if (!alert.getResult().equals(ButtonType.YES)) {
                        nextOrder = true;
                    }
                }

                if (nextOrder) {
                    docOrder.setSelected(false);
                    this.activateOrderList.remove(docOrder);
                    this.docOrderListTable.refresh();
                    // The next order starts in a later pass of the JavaFX thread, once this
                    // handler has returned; when the queue is empty, "task" is broadcast.
                    Platform.runLater(() -> {
                        if (this.activateOrderList.size() > 0) {
                            this.activateOrder(this.activateOrderList.get(0));
                        } else {
                            Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                        }

                    });
                } else {
                    GetOrderTareListForDocOrderWithTarePlacesRequest orderTareListForDocOrderWithTarePlacesRequest = new GetOrderTareListForDocOrderWithTarePlacesRequest(docOrder.getId(), docOrder.getType().getId(), this, "ordertare_expense_order_list");
                    orderTareListForDocOrderWithTarePlacesRequest.makeRequest();
                }

            });
        }

        if (reqKey.equals("ordertare_expense_order_list")) {
            // Tare stock answer for the head order; a YES to a shortage, or no shortage, saves the
            // invoice, and a NO skips to the next order.
            final List<OrderTareExpense> tareExpense = (List)resultInstance;
            this.listRequest = false;
            countDownRequests();
            Platform.runLater(() -> {
                DocOrder docOrder = this.activateOrderList.get(0);
                if (!this.checkRemaindTare(tareExpense)) {
                    String fmt = Translation.translate("docorder.active.tare.lessremaind");
                    String msg = String.format(fmt, docOrder.toString());
                    AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, msg, new ButtonType[]{ButtonType.YES, ButtonType.NO});
                    alert.showAndWait();
                    if (!alert.getResult().equals(ButtonType.YES)) {
                        docOrder.setSelected(false);
                        this.activateOrderList.remove(docOrder);
                        this.docOrderListTable.refresh();
                        Platform.runLater(() -> {
                            if (this.activateOrderList.size() > 0) {
                                this.activateOrder(this.activateOrderList.get(0));
                            } else {
                                Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                            }

                        });
                    } else {
                        this.saveInvoice(docOrder);
                    }
                } else {
                    this.saveInvoice(docOrder);
                }

            });
        }

        // The invoice for the head order was saved; saveInvoice already removed that order, so the
        // new head is the next one.
        if ("docorder_invoice_save".equals(reqKey)) {
            Platform.runLater(() -> {
                if (this.activateOrderList.size() > 0) {
                    this.activateOrder(this.activateOrderList.get(0));
                } else {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                }

            });
        }

        // One cancellation finished; the next queued order is cancelled, or "task" is broadcast
        // when none remain.
        if ("docorder_invoice_cancel".equals(reqKey)) {
            Platform.runLater(() -> {
                this.docOrderListTable.refresh();
                if (this.cancelOrderList.size() > 0) {
                    this.cancelList(this.cancelOrderList.get(0));
                } else {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                }

            });
        }

        // Runs after any branch once the latch is at zero; await returns at once then. The load is
        // posted after the handlers' own runLater tasks, so if one of them already loaded the list
        // and cleared listRequest, nothing is loaded twice.
        if (this.requestsToSent.getCount() <= 0L) {
            try {
                this.requestsToSent.await(15L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Platform.runLater(() -> {
                if (this.listRequest) {
                    this.getList(this.docOrderListTable.getSort(), this.startRow, this.rowsCount);
                }

            });
        }
    }

    /**
     * Handles a failed request: counts down the latch for filter and barcode requests, turns the
     * error into a message and shows it, then keeps an activation or cancel batch going past the
     * failed order.
     */
    public void responseError(int status, Exception error, String reqKey) {
        if ((reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE) || reqKey.equals(REQ_WAREHOUSE_LIST) || reqKey.equals(REQ_TARE_TYPE_LIST) || reqKey.equals(REQ_DOC_ORDER_ORDERBARCODE_LIST)) && this.requestsToSent != null) {
            // A failed affiliate load that was counted with a warehouse load also stands for that
            // warehouse answer, so the latch can still reach zero.
            countDownRequests();
            // A failed affiliate list also stands for the warehouse list it would have requested.
            if ((reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) && this.affiliateSearchIds != null) {
                countDownRequests();
            }
            if (this.requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (this.listRequest) {
                        this.getList(this.docOrderListTable.getSort(), this.startRow, this.rowsCount);
                    }
                });
            }
        }
        // The exception message is tried as a JSON ServerResponse; if that parse fails, the
        // exception's own message is shown, or a generic unknown-error text when there is none.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;

        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
        }

        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // The translated text is used as a format with the response data; if
                    // formatting throws, the plain translated text is shown.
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
            AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, new ButtonType[]{ButtonType.OK});
            alert.showAndWait();
            // Failed cancel or save requests go on with the next queued order; the button is
            // enabled again only when the queue is empty.
            if (reqKey.equals("docorder_invoice_cancel")) {
                this.docOrderListTable.refresh();
                if (this.cancelOrderList.size() > 0) {
                    this.cancelList(this.cancelOrderList.get(0));
                } else {
                    this.bnCancel.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                }
            }

            if (reqKey.equals("docorder_invoice_save")) {
                this.docOrderListTable.refresh();
                if (this.activateOrderList.size() > 0) {
                    this.activateOrder(this.activateOrderList.get(0));
                } else {
                    this.bnActivate.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                }
            }

        });
    }

    /**
     * Sets every loaded row's selection flag to the checkbox state; handleCancelList calls it with
     * a null event to clear all rows.
     */
    public void handleSelectAll(ActionEvent actionEvent) {
        boolean selected = this.cbSelectAll.isSelected();
        Iterator<DocOrder> iterator = this.docOrderListTable.getItems().iterator();

        while(iterator.hasNext()) {
            DocOrder docOrder = iterator.next();
            docOrder.setSelected(selected);
        }

        this.docOrderListTable.refresh();
    }

    /**
     * Returns false as soon as an active product, or one whose active flag is null, needs more
     * than its free quantity, e.g. free 5 against 7 needed. For unit type 2 the needed amount is
     * first adjusted by getValueMinusDelta. An empty list gives true.
     */
    private boolean checkRemaind(List<OrderItemExpense> items) {
        Iterator<OrderItemExpense> iterator = items.iterator();

        while(iterator.hasNext()) {
            OrderItemExpense item = iterator.next();
            if (item.getProduct().isActiveBoolean() == null || item.getProduct().isActiveBoolean()) {
                Double productQuantity = item.getProductQuantity();
                if (item.getProduct().getUnit() != null && item.getProduct().getUnit().getUnitType() == 2) {
                    productQuantity = item.getProduct().getValueMinusDelta(productQuantity);
                }

                if (item.getFreeQuantity() < productQuantity) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns false when any tare line needs more than is free; both sides go through intValue(),
     * so any fractional part is dropped before comparing.
     */
    private boolean checkRemaindTare(List<OrderTareExpense> tare) {
        Iterator<OrderTareExpense> iterator = tare.iterator();

        while(iterator.hasNext()) {
            OrderTareExpense t = iterator.next();
            if (t.getFreeQuantity().intValue() < t.getQuantity().intValue()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds an invoice for the order with a new random id, the current time and the order's type,
     * and posts it. The order leaves the queue and loses its row check before the request, so the
     * "docorder_invoice_save" answer continues with the next order.
     */
    private void saveInvoice(DocOrder docOrder) {
        DocOrderInvoice docOrderInvoice = new DocOrderInvoice();
        docOrderInvoice.setId(UUID.randomUUID());
        docOrderInvoice.setDocOrder(docOrder);
        LocalDateTime finishDT = LocalDateTime.now();
        docOrderInvoice.setCreateDate(finishDT);
        docOrderInvoice.setType(docOrder.getType());
        // The order code is copied to the invoice only when the order flag is 0.
        if (docOrder.getOrderFlag() == 0) {
            docOrderInvoice.setCode(docOrder.getCode());
        }

        DocOrderStatus status = new DocOrderStatus();
        // Additions become ACTIV, any other type FOR_SELECTION; the local order takes the same
        // status only if it was still NEW.
        if (this.operationType == DocOrderType.OPERATION_TYPE_ADDITION) {
            status.setId("ACTIV");
        } else {
            status.setId("FOR_SELECTION");
        }

        docOrderInvoice.setStatus(status);
        if (docOrder.getStatus().getId().equals("NEW")) {
            docOrder.setStatus(status);
        }

        docOrderInvoice.setResponsibleEmployee(this.currEmployee);
        docOrder.setSelected(false);
        this.activateOrderList.remove(docOrder);
        this.docOrderListTable.refresh();
        PostDocOrderInvoiceRequest req = new PostDocOrderInvoiceRequest(docOrderInvoice, this, "docorder_invoice_save");
        req.makeRequest();
    }

    /**
     * Checks one order before activation and asks the user or skips it when something is missing.
     * Each skip removes the order, unchecks it and posts the next activation. An order passing
     * every check is invoiced at once for additions; other types first go through the stock
     * checks, starting with the item request.
     */
    private void activateOrder(DocOrder docOrder) {
        Iterator<OrderItem> itemIterator = docOrder.getItems().iterator();

        // Each blocked product asks on its own; YES moves on to the next item, anything else skips
        // the whole order.
        while(itemIterator.hasNext()) {
            OrderItem item = itemIterator.next();
            if (item.getProduct().isActiveBoolean() != null && !item.getProduct().isActiveBoolean()) {
                String fmt = Translation.translate("docorder.productblocked");
                String msg = String.format(fmt, item.getProductName());
                AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, msg, new ButtonType[]{ButtonType.YES, ButtonType.NO});
                alert.showAndWait();
                if (!alert.getResult().equals(ButtonType.YES)) {
                    docOrder.setSelected(false);
                    this.activateOrderList.remove(docOrder);
                    this.docOrderListTable.refresh();
                    Platform.runLater(() -> {
                        if (this.activateOrderList.size() > 0) {
                            this.activateOrder(this.activateOrderList.get(0));
                        } else {
                            this.bnActivate.setDisable(false);
                            Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                        }

                    });
                    return;
                }
            }
        }

        // Collects, comma-separated, the names of products that have no selection address.
        StringBuilder sb = new StringBuilder("");
        itemIterator = docOrder.getItems().iterator();

        while(itemIterator.hasNext()) {
            OrderItem item = itemIterator.next();
            if (!item.isProductSelectionAddressExists()) {
                if (!sb.toString().equals("")) {
                    sb.append(", ");
                }

                sb.append(item.getProduct().getProductName());
            }
        }

        AlertDialog alert;
        String fmt;
        String msg;
        if (!sb.toString().equals("")) {
            // Missing addresses block activation for every type except writing-off, where the user
            // may confirm and go on.
            if (docOrder.getOperationType() != DocOrderType.OPERATION_TYPE_WRITINGOFF) {
                fmt = Translation.translate("error.docorder.activation.selectionaddress.notfound");
                msg = String.format(fmt, sb.toString());
                alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, new ButtonType[]{ButtonType.OK});
                alert.showAndWait();
                docOrder.setSelected(false);
                this.activateOrderList.remove(docOrder);
                this.docOrderListTable.refresh();
                Platform.runLater(() -> {
                    if (this.activateOrderList.size() > 0) {
                        this.activateOrder(this.activateOrderList.get(0));
                    } else {
                        this.bnActivate.setDisable(false);
                        Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                    }

                });
                return;
            }

            fmt = Translation.translate("cofirmation.docorder.activation.selectionaddress.notfound");
            msg = String.format(fmt, sb.toString());
            alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, msg, new ButtonType[]{ButtonType.YES, ButtonType.NO});
            alert.showAndWait();
            if (!alert.getResult().equals(ButtonType.YES)) {
                docOrder.setSelected(false);
                this.activateOrderList.remove(docOrder);
                this.docOrderListTable.refresh();
                Platform.runLater(() -> {
                    if (this.activateOrderList.size() > 0) {
                        this.activateOrder(this.activateOrderList.get(0));
                    } else {
                        this.bnActivate.setDisable(false);
                        Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                    }

                });
                return;
            }
        }

        // Collects products without packing, leaving out those with dynamic weight; the same
        // block-or-confirm rule as for addresses applies.
        sb = new StringBuilder("");
        itemIterator = docOrder.getItems().iterator();

        while(itemIterator.hasNext()) {
            OrderItem item = itemIterator.next();
            if ((item.getProduct().getWithDynamicWeight() == null || !item.getProduct().getWithDynamicWeight()) && !item.isProductPackingExists()) {
                if (!sb.toString().equals("")) {
                    sb.append(", ");
                }

                sb.append(item.getProduct().getProductName());
            }
        }

        if (!sb.toString().equals("")) {
            if (docOrder.getOperationType() != DocOrderType.OPERATION_TYPE_WRITINGOFF) {
                fmt = Translation.translate("error.docorder.activation.packing.notfound");
                msg = String.format(fmt, sb.toString());
                alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, new ButtonType[]{ButtonType.OK});
                alert.showAndWait();
                docOrder.setSelected(false);
                this.activateOrderList.remove(docOrder);
                this.docOrderListTable.refresh();
                Platform.runLater(() -> {
                    if (this.activateOrderList.size() > 0) {
                        this.activateOrder(this.activateOrderList.get(0));
                    } else {
                        this.bnActivate.setDisable(false);
                        Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                    }

                });
                return;
            }

            fmt = Translation.translate("cofirmation.docorder.activation.packing.notfound");
            msg = String.format(fmt, sb.toString());
            alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, msg, new ButtonType[]{ButtonType.YES, ButtonType.NO});
            alert.showAndWait();
            if (!alert.getResult().equals(ButtonType.YES)) {
                docOrder.setSelected(false);
                this.activateOrderList.remove(docOrder);
                this.docOrderListTable.refresh();
                Platform.runLater(() -> {
                    if (this.activateOrderList.size() > 0) {
                        this.activateOrder(this.activateOrderList.get(0));
                    } else {
                        this.bnActivate.setDisable(false);
                        Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                    }

                });
                return;
            }
        }

        if (docOrder.getOperationType() == DocOrderType.OPERATION_TYPE_ADDITION) {
            docOrder.setSelected(false);
            this.saveInvoice(docOrder);
        } else {
            GetOrderItemListForDocOrderWithEntityItemsRequest orderItemListForDocOrderWithEntityItemsRequest = new GetOrderItemListForDocOrderWithEntityItemsRequest(docOrder.getId(), docOrder.getType().getId(), this, "orderitem_expense_order_list");
            orderItemListForDocOrderWithEntityItemsRequest.makeRequest();
        }

    }

    /**
     * Adds every checked row to the activation queue and starts with its head; the button stays
     * disabled until the chain ends or a skip empties the queue. With no checked row an error is
     * shown instead.
     */
    public void handleActivate(ActionEvent actionEvent) {
        boolean selectedFind = false;
        Iterator<DocOrder> iterator = this.docOrderListTable.getItems().iterator();

        while(iterator.hasNext()) {
            DocOrder docOrder = iterator.next();
            if (docOrder.isSelected()) {
                selectedFind = true;
                this.activateOrderList.add(docOrder);
            }
        }

        if (!selectedFind) {
            AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.docorderactivate.notselected"), new ButtonType[]{ButtonType.OK});
            alert.showAndWait();
        } else {
            this.bnActivate.setDisable(true);
            this.activateOrder(this.activateOrderList.get(0));
        }

    }

    /**
     * Unchecks the order and takes it off the queue before sending, so the
     * "docorder_invoice_cancel" answer continues with the new head.
     */
    private void cancelList(DocOrder docOrder) {
        docOrder.setSelected(false);
        this.cancelOrderList.remove(docOrder);
        CancelDocOrderRequest req = new CancelDocOrderRequest(docOrder, this, "docorder_invoice_cancel");
        req.makeRequest();
    }

    /**
     * Asks once for confirmation when any row is checked; on NO every row is unchecked. Otherwise
     * all checked rows are queued and cancelled one at a time, or an error is shown when none was
     * checked.
     */
    public void handleCancelList(ActionEvent actionEvent) {
        boolean selectedFind = false;
        Iterator<DocOrder> iterator = this.docOrderListTable.getItems().iterator();

        while(iterator.hasNext()) {
            DocOrder docOrder = iterator.next();
            if (docOrder.isSelected()) {
                selectedFind = true;
                break;
            }
        }

        if (selectedFind) {
            AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, Translation.translate("docorderinvoice.cancel.confirm"), new ButtonType[]{ButtonType.YES, ButtonType.NO});
            alert.showAndWait();
            if (!alert.getResult().equals(ButtonType.YES)) {
                this.cbSelectAll.setSelected(false);
                this.handleSelectAll(null);
                return;
            }
        }

        iterator = this.docOrderListTable.getItems().iterator();

        while(iterator.hasNext()) {
            DocOrder docOrder = iterator.next();
            if (docOrder.isSelected()) {
                this.cancelOrderList.add(docOrder);
            }
        }

        if (!selectedFind) {
            AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.docorderinvoice.notselected"), new ButtonType[]{ButtonType.OK});
            alert.showAndWait();
        } else {
            this.bnCancel.setDisable(true);
            if (this.cancelOrderList.size() > 0) {
                this.cancelList(this.cancelOrderList.get(0));
            }
        }
    }

    /**
     * A sort change starts again on the first page of ROWS_PER_PAGE rows, but only after a search,
     * so sorting alone loads nothing.
     */
    public void handleSortChanged(List<String> sortFields) {
        if (this.searchDown) {
            this.startRow = 0;
            this.rowsCount = ROWS_PER_PAGE;
            this.oldStartRow = this.startRow;
            this.oldRowsCount = this.rowsCount;
            this.loadedRows = 0;
            this.getList(sortFields, this.startRow, this.rowsCount);
        }

    }

    public boolean canBeClosed() {
        return true;
    }

    public String getModelMetadataName() {
        return this.modelMetaData.getModelName();
    }

    /**
     * Marks that a search was made, so later refreshes load the list too, and loads the first page
     * with the current sort.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        this.searchDown = true;
        this.handleSortChanged(this.docOrderListTable.getSort());
    }

    /**
     * Clears all filters, but a single affiliate stays checked, since it was checked
     * automatically. Warehouse checks are kept only when both combos hold one entry, and the
     * warehouse entries stay unless several affiliates exist.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        if (this.cbAffiliate.getItems().size() > 1) {
            this.cbAffiliate.getCheckModel().clearChecks();
        }

        if (this.cbAffiliate.getItems().size() > 1 || this.cbWarehouse.getItems().size() > 1) {
            this.cbWarehouse.getCheckModel().clearChecks();
        }

        if (this.cbAffiliate.getItems().size() > 1) {
            this.cbWarehouse.getItems().clear();
        }

        this.tfCode.setText("");
        this.dpdateCreateFrom.setValue(null);
        this.dpdateCreateTo.setValue(null);
        this.affiliateSearchIds = null;
        this.warehouseSearchIds = null;
        this.tfProductArticle.setText("");
        this.tfProductName.setText("");
        this.cbTareType.setValue(null);
        this.tareTypeId = null;
        this.cbProductExists.setSelected(false);
        this.cbTareExists.setSelected(false);
    }

    /**
     * Looks up the NEW order of this operation type carrying the scanned barcode, unless an edit
     * dialog is open.
     */
    public void onBarcodeScanned(String barcode) {
        this.logger.error("ActivateDocOrderIntrawarehouseListController barcode=" + barcode);
        if (!this.dialogVisible) {
            FilteredTableRequest params = new FilteredTableRequest();
            Map<String, Object> filterMap = params.getFilterMap();
            filterMap.put("operationType", this.operationType);
            filterMap.put("statusId", "NEW");
            filterMap.put("barcode", barcode);
            PostDocOrderByOrderBarcodeRequest req = new PostDocOrderByOrderBarcodeRequest(params, this, "docorder_orderbarcode");
            // The latch is rebuilt one count larger so the barcode answer, which counts down once,
            // does not use up counts meant for pending filter loads.
            synchronized (this) {
                this.requestsToSent = new CountDownLatch((int)this.requestsToSent.getCount() + 1);
            }
            req.makeRequest();
        }
    }
}
