/*
 * Drives a JavaFX tab that lists correction documents for order invoices of one operation type. It
 * offers a filter panel, server-side paging and sorting, export to a spreadsheet, and actions to
 * add, edit, correct, cancel and delete entries. setOperationType must run before init, because
 * init reads it to choose labels, metadata and permissions. refreshContent reloads the reference
 * lists behind the filter combos and counts the outstanding replies on a CountDownLatch; the table
 * load waits on the listRequest flag until that latch reaches zero. Every reply comes back through
 * responseDone or responseError, which route by request key, update widgets via Platform.runLater
 * and fire the deferred getList.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.CorrectionDocOrderInvoice;
import com.ralderia.wms.common.model.CorrectionStatus;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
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
import com.ralderia.wms.wmsclient.net.request.CancelCorrectionDocOrderInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.DeleteCorrectionDocOrderInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetCounterpartyRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderInvoiceAllowCorrectionRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderTypeListForOperationTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetTareTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostCorrectionDocOrderInvoicesFilteredListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostCorrectionDocOrderInvoicesFilteredListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CorrectionDocorderinvoiceCorrectionDialog;
import com.ralderia.wms.wmsclient.stage.CorrectionDocorderinvoiceEditDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;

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
 * Acts as its own NetworkCallback. Every request below passes this controller together with one of
 * the string keys, and the two response methods choose their handling from that key alone.
 */
public class CorrectionDocOrderInvoiceListController extends DataScrollableController<CorrectionDocOrderInvoice> implements ContentTabController, NetworkCallback,TableSortListener, ModelTableController<CorrectionDocOrderInvoice> {

    private final Logger logger = LoggerFactory.getLogger(CorrectionDocOrderInvoiceListController.class);

    /**
     * Request keys that are echoed back with each reply. Two kinds of request sharing a key would
     * be handled as the same kind.
     */
    private static final String REQ_CORRECTION_DOC_ORDER_INVOICE_LIST = "correction_docorder_invoice_list";
    private static final String REQ_CORRECTION_DOC_ORDER_INVOICE_LIST_EXPORT = "correction_docorder_invoice_list_export";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_DOCORDER_TYPE_LIST = "docorder_type_list";
    private static final String REQ_TARE_TYPE_LIST = "tare_type_list";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_COUNTERPARTY_CHECK = "counterparty_check";
    private static final String REQ_CORRECTION_DOC_ORDER_INVOICE_DELETE = "correction_docorder_invoice_delete";
    private static final String REQ_CORRECTION_DOC_ORDER_INVOICE_CANCEL = "correction_docorder_invoice_cancel";
    private static final String REQ_DOC_ORDER_INVOICE_ALLOW_CORRECTION = "docorder_invoice_allow_correction";

    @FXML
    private BorderPane tablePane;

    @FXML
    private ModelTable<CorrectionDocOrderInvoice> correctionDocOrderInvoiceListTable;

    @FXML
    private Button bnAdd;

    @FXML
    private Button bnCorrect;

    @FXML
    private Button bnCancel;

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
    private ComboBox<CorrectionStatus> cbStatus;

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
    private DatePicker dpdateCorrectionFrom;

    @FXML
    private DatePicker dpdateCorrectionTo;

    @FXML
    private Label lCountRows;

    /**
     * Column and model description used by the table and the export. It is taken from the cache in
     * init, and its model name is the one checked for WRITE permission.
     */
    private ModelMetaData modelMetaData;

    /**
     * Counterparty chosen in the filter dialog and sent as counterpartyId. It is fetched again on
     * refresh so the shown name stays current, and it becomes null if the server returns none.
     */
    private Counterparty counterparty;

    private TabHolder tabHolder;

    private ContentTab contentTab;

    /**
     * Logged-in employee, read from the session in init. It decides between the admin and the
     * per-employee affiliate list and sets the edit permission.
     */
    private Employee currEmployee;

    private boolean permissionToEdit;

    /**
     * Counts the replies still expected from the latest refreshContent batch. It is replaced on
     * each batch. While it is above zero, a new refresh is postponed by the timer and the deferred
     * list load waits.
     */
    private CountDownLatch requestsToSent;

    private int operationType;

    /**
     * Set when a table reload is due but must wait for the reference lists. It is cleared by a
     * list reply or list error, or when a response handler fires getList early.
     */
    private boolean listRequest = false;

    /**
     * Becomes true on the first search and never goes back. Until then, refreshes and sort changes
     * do not request the list.
     */
    private boolean searchDown = false;

    /**
     * Selection snapshots taken at the start of a refresh, because refilling the combos clears
     * them; the replies use these to check the same entries again. The affiliate and warehouse
     * snapshots are comma-joined UUID strings, or null when nothing was checked.
     */
    private String affiliateSearchIds;

    private String warehouseSearchIds;

    private String typeSearchId;

    /**
     * Id of the tare type selected before the refresh. The tare type reply compares it with the
     * new selection to see whether the old choice survived.
     */
    private UUID tareTypeId;

    /**
     * Daemon timer that retries refreshContent every second while a previous batch is still open.
     * It is null when no retry is pending.
     */
    private Timer timer;

    /**
     * Row waiting for the allow-correction reply. It is set just before the request and cleared
     * once the reply has been handled.
     */
    private CorrectionDocOrderInvoice checkCorrectionDocOrderInvoice;

    /**
     * Controller of the correction dialog while that dialog is open, so refreshContent can pass
     * refreshes on to it; null otherwise.
     */
    private CorrectionDocorderinvoiceCorrectionController correctionDocorderinvoiceCorrectionController;

    /**
     * Joins the ids of the checked affiliates with commas, so two checked ones give "id1,id2". It
     * returns null rather than an empty string when none is checked, and callers treat null as no
     * affiliate filter.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate a : affiliates) {
            // A comma goes before every id except the first, so the string never starts or ends
            // with one.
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
     * Works like getAffiliateIds but for the checked warehouses, and returns null when none is
     * checked.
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
     * Must be called before init, which reads this value. It is also sent as the operationType
     * filter and passed to the edit and correction dialogs.
     */
    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * Takes the names of the model kinds that changed, and an empty list means all of them. For
     * example, ["taretype"] only fetches tare types again. An empty list with affiliates checked
     * and a counterparty set expects five replies: affiliates, warehouses, order types, tare types
     * and counterparty.
     */
    public void refreshContent(List<String> changedObjectNames) {
        // An earlier batch is still open, so this call is retried once a second on the FX thread
        // until the latch reaches zero. Only one timer is started. Calls made while it runs are
        // dropped, and the retry uses the names of the call that started it.
        if (requestsToSent != null && requestsToSent.getCount() > 0) {
            logger.debug("["+LocalDateTime.now().toString()+"] Timer is started...CorrectionDocOrderInvoiceListController");
            if (timer == null) {
                // The true argument makes the timer a daemon thread, so a pending retry does not
                // keep the JVM alive.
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
            // The previous batch has finished, so any retry timer is stopped before this call does
            // the real work.
            if(timer != null){
                logger.debug("["+LocalDateTime.now().toString()+"] Timer is stopped...DocOrderInvoiceFinishListController");
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
        // Selections are saved before the combos are refilled, because the reply handlers clear
        // items and checks and use these values to restore them.
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        typeSearchId = cbType.getValue() == null ? null : cbType.getValue().getId();
        tareTypeId = cbTareType.getValue() == null ? null : cbTareType.getValue().getId();
        int requestCount = 0;
        StringBuilder sb = new StringBuilder(String.valueOf(operationType));
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetCounterpartyRequest counterpartyRequest = null;
        GetDocOrderTypeListForOperationTypeRequest typeListRequest = null;
        GetTareTypeListRequest tareTypeListRequest = null;
        // Affiliates are reloaded when affiliates, warehouses or storage areas changed, because
        // the warehouse combo is rebuilt from the affiliate reply.
        boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate") ||
                changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;
            // Admins get every affiliate, while other employees get only the affiliates requested
            // for their employee id.
            if(currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            }
            else{
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        boolean typeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("docordertype");
        if (typeChange) {
            requestCount++;
            typeListRequest = new GetDocOrderTypeListForOperationTypeRequest(sb.toString(), this, REQ_DOCORDER_TYPE_LIST);
        }
        boolean tareTypeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("taretype");
        if (tareTypeChange) {
            requestCount++;
            tareTypeListRequest = new GetTareTypeListRequest(this, REQ_TARE_TYPE_LIST);
        }
        // Reserves one more slot for the warehouse reply that follows once the affiliate reply
        // checks saved affiliates again. If none can be checked again, the affiliate handler
        // releases this slot itself.
        if (affiliateChange && affiliateSearchIds != null){
            requestCount++;
        }
        boolean counterpartyChange = changedObjectNames.size() == 0 || changedObjectNames.contains("counterparty");
        // The counterparty is fetched again only when one is set, to refresh its name or to drop
        // it when the server returns none.
        if (counterpartyChange && counterparty != null){
            counterpartyRequest = new GetCounterpartyRequest(counterparty.getId(), this, REQ_COUNTERPARTY_CHECK);
            requestCount++;
        }
        // The latch is replaced before any request is sent, so every reply of this batch counts
        // down the new latch.
        requestsToSent = new CountDownLatch(requestCount);
        if(affiliateListRequest != null){
            affiliateListRequest.makeRequest();
        }
        if(affiliateListForEmployeeRequest != null){
            affiliateListForEmployeeRequest.makeRequest();
        }
        if(typeListRequest != null){
            typeListRequest.makeRequest();
        }
        if(tareTypeListRequest != null){
            tareTypeListRequest.makeRequest();
        }
        if(counterpartyChange && counterparty != null){
            counterpartyRequest.makeRequest();
        }
        // This step only runs after a search. With replies pending, the load is deferred through
        // listRequest until the latch empties. With nothing to reload, the list is requested at
        // once on a fresh latch of one, which the list reply counts down.
        if(searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                getList(correctionDocOrderInvoiceListTable.getSort(), startRow, rowsCount);
            }
        }
        // An open correction dialog is refreshed along with the list.
        if(correctionDocorderinvoiceCorrectionController != null){
            correctionDocorderinvoiceCorrectionController.refreshContent();
        }
    }

    /**
     * Empties the warehouse combo and requests the warehouses of the given comma-joined affiliate
     * ids. The reply refills the combo and counts down the batch latch.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Wires the widgets once the tab is built, and it reads operationType, so setOperationType
     * must run first. The income branch loads the metadata from the cache, and that metadata then
     * drives the permission check and the table columns.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        setTable(correctionDocOrderInvoiceListTable);
        if(operationType == DocOrderType.OPERATION_TYPE_INCOME){
            modelMetaData = ModelMetaDataCache.getInstance().get("correction_docorder_invoice_income");
            ldateFrom.setText(Translation.translate("docorder.filter.income.datefrom"));
            ldateTo.setText(Translation.translate("docorder.filter.income.dateto"));
        } else {
            ldateFrom.setText(Translation.translate("docorder.filter.expense.datefrom"));
            ldateTo.setText(Translation.translate("docorder.filter.expense.dateto"));
        }
        // When the affiliate popup closes, the current warehouse checks are saved and the
        // warehouse combo is rebuilt for the checked affiliates, so the reply can check the saved
        // warehouses still offered. With no affiliate checked, the warehouse combo is emptied
        // instead.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String afiliateIds = getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            if (afiliateIds != null){
                loadWarehouses(afiliateIds);
            } else {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
            }
        });
        cbStatus.getItems().addAll(CorrectionStatus.values());
        // Both the list cells and the button cell show the translated display key of the status
        // rather than the enum's own text.
        cbStatus.setCellFactory(param -> new ListCell<CorrectionStatus>() {
            @Override
            protected void updateItem(CorrectionStatus item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });
        cbStatus.setButtonCell(new ListCell<CorrectionStatus>() {
            @Override
            protected void updateItem(CorrectionStatus item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });
        this.currEmployee = Session.getInstance().getEmployee();
        permissionToEdit = false;
        // Without WRITE permission on the model, the add, correct and cancel buttons are hidden
        // and the selection listener below leaves them untouched.
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        if (!permissionToEdit) {
            bnAdd.setVisible(false);
            bnCorrect.setVisible(false);
            bnCancel.setVisible(false);
        }
        // Cancel is enabled only for NEW rows, and correct is disabled for FINISH and CANCEL rows.
        // With no selection both buttons are enabled again, and their handlers return early when
        // nothing is selected.
        correctionDocOrderInvoiceListTable.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> {
                    if (!permissionToEdit) return;
                    if (newValue == null) {
                        bnCorrect.setDisable(false);
                        bnCancel.setDisable(false);
                        return;
                    }
                    bnCancel.setDisable(!newValue.getStatus().equals(CorrectionStatus.NEW));
                    bnCorrect.setDisable(newValue.getStatus().equals(CorrectionStatus.FINISH) || newValue.getStatus().equals(CorrectionStatus.CANCEL));
                });
        // Sort clicks come back through handleSortChanged. init then builds the columns from the
        // metadata.
        correctionDocOrderInvoiceListTable.setSortListener(this);
        correctionDocOrderInvoiceListTable.init(modelMetaData, this);
        correctionDocOrderInvoiceListTable.setCursor(Cursor.DEFAULT);
    }

    /**
     * Builds one page request from the current widget values, not from the saved snapshots, and
     * sends it under the list key. Null or empty text fields and unset dates are left out, so the
     * server receives no filter for them. Each checkbox adds its flag only when ticked.
     */
    @Override
    public void getList(List<String> order, int start, int count) {
        // A null or empty order falls back to the table's current sort.
        if(order == null || order.size()==0){
            order = correctionDocOrderInvoiceListTable.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        filterMap.put("operationType", operationType);
        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
        }
        if (cbStatus.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("statusId", cbStatus.getSelectionModel().getSelectedItem().asInt());
        }
        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if(warehouseIds != null){
            filterMap.put("warehouseIds", warehouseIds);
        }
        if(cbTareType.getSelectionModel().getSelectedItem() != null){
            filterMap.put("tareTypeId", cbTareType.getSelectionModel().getSelectedItem().getId());
        }
        if(tfOrderCode.getText() != null && !tfOrderCode.getText().equals("")){
            filterMap.put("code", tfOrderCode.getText());
        }
        if(tfInvoiceCode.getText() != null && !tfInvoiceCode.getText().equals("")){
            filterMap.put("invoicecode", tfInvoiceCode.getText());
        }
        if(tfProductArticle.getText() != null && !tfProductArticle.getText().equals("")){
            filterMap.put("productArticle", tfProductArticle.getText());
        }
        if(tfProductName.getText() != null && !tfProductName.getText().equals("")){
            filterMap.put("productName", tfProductName.getText());
        }
        if(counterparty != null){
            filterMap.put("counterpartyId", counterparty.getId());
        }
        // Dates are sent as a four-digit year, month and day joined by hyphens.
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
        if (dpdateCorrectionFrom.getValue() != null) {
            filterMap.put("fromCorrectionDate", dpdateCorrectionFrom.getValue().format(df));
        }
        if (dpdateCorrectionTo.getValue() != null) {
            filterMap.put("toCorrectionDate", dpdateCorrectionTo.getValue().format(df));
        }
        if(cbProductExists.isSelected()){
            filterMap.put("productExists", true);
        }
        if(cbTareExists.isSelected()){
            filterMap.put("tareExists", true);
        }
        // start is the zero-based first row of the page and count its size, as handleSortChanged
        // resets them to 0 and ROWS_PER_PAGE.
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);
        PostCorrectionDocOrderInvoicesFilteredListRequest req = new PostCorrectionDocOrderInvoicesFilteredListRequest(params, this, REQ_CORRECTION_DOC_ORDER_INVOICE_LIST);
        logger.debug("["+LocalDateTime.now().toString()+"] getList...CorrectionDocOrderInvoiceListController");
        req.makeRequest();
    }

    /**
     * Single clicks only select a row. A double click opens the selected row, and double clicks on
     * the header are ignored.
     */
    @FXML
    private void handleTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1){
            return;
        }
        if(correctionDocOrderInvoiceListTable.checkMouseEventOnHeader(ev)){
            return;
        }
        editSelectedDocOrderInvoice();
    }

    /**
     * Enter opens the selected row. Arrow and page keys also call the inherited handleScroll, so
     * keyboard moves are handled like scrolling.
     */
    @FXML
    private void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedDocOrderInvoice();
            return;
        }
        if(ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP
                || ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    /**
     * Sends the same filter as getList with the table's sort, but sets no start or count, under
     * the export key. responseDone turns the reply into a spreadsheet. A filter key added or
     * renamed must be changed here and in getList alike.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        List<String> order = correctionDocOrderInvoiceListTable.getSort();
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        filterMap.put("operationType", operationType);
        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
        }
        if (cbStatus.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("statusId", cbStatus.getSelectionModel().getSelectedItem().asInt());
        }
        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if(warehouseIds != null){
            filterMap.put("warehouseIds", warehouseIds);
        }
        if(cbTareType.getSelectionModel().getSelectedItem() != null){
            filterMap.put("tareTypeId", cbTareType.getSelectionModel().getSelectedItem().getId());
        }
        if(tfOrderCode.getText() != null && !tfOrderCode.getText().equals("")){
            filterMap.put("code", tfOrderCode.getText());
        }
        if(tfInvoiceCode.getText() != null && !tfInvoiceCode.getText().equals("")){
            filterMap.put("invoicecode", tfInvoiceCode.getText());
        }
        if(tfProductArticle.getText() != null && !tfProductArticle.getText().equals("")){
            filterMap.put("productArticle", tfProductArticle.getText());
        }
        if(tfProductName.getText() != null && !tfProductName.getText().equals("")){
            filterMap.put("productName", tfProductName.getText());
        }
        if(counterparty != null){
            filterMap.put("counterpartyId", counterparty.getId());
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
        if (dpdateCorrectionFrom.getValue() != null) {
            filterMap.put("fromCorrectionDate", dpdateCorrectionFrom.getValue().format(df));
        }
        if (dpdateCorrectionTo.getValue() != null) {
            filterMap.put("toCorrectionDate", dpdateCorrectionTo.getValue().format(df));
        }
        if(cbProductExists.isSelected()){
            filterMap.put("productExists", true);
        }
        if(cbTareExists.isSelected()){
            filterMap.put("tareExists", true);
        }
        params.setOrder(order);
        PostCorrectionDocOrderInvoicesFilteredListExportRequest req = new PostCorrectionDocOrderInvoicesFilteredListExportRequest(params, this, REQ_CORRECTION_DOC_ORDER_INVOICE_LIST_EXPORT);
        logger.debug("["+LocalDateTime.now().toString()+"] getList...CorrectionDocOrderInvoiceListController");
        req.makeRequest();
    }

    /**
     * Lets the user edit the column settings. listViewOnly and selectable are forced to true and
     * false only while the dialog is open, and both are restored in either outcome so the metadata
     * keeps its own values.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = correctionDocOrderInvoiceListTable.getMetaData();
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
            // The current rows are copied, change time included, and put back after the table is
            // set up again with the new settings, so no list request is needed.
            List<CorrectionDocOrderInvoice> correctionDocOrderInvoices = new ArrayList<>();
            for (CorrectionDocOrderInvoice correctionDocOrderInvoice : correctionDocOrderInvoiceListTable.getItems()) {
                correctionDocOrderInvoices.add(new CorrectionDocOrderInvoice(correctionDocOrderInvoice));
                correctionDocOrderInvoices.get(correctionDocOrderInvoices.size()-1).setChangeTime(correctionDocOrderInvoice.getChangeTime());
            }
            correctionDocOrderInvoiceListTable.init(md, this);
            correctionDocOrderInvoiceListTable.getItems().addAll(correctionDocOrderInvoices);
            correctionDocOrderInvoiceListTable.refresh();
            correctionDocOrderInvoiceListTable.updateWidth(correctionDocOrderInvoiceListTable.getWidth());
            correctionDocOrderInvoiceListTable.setCursor(Cursor.DEFAULT);
            // The new settings are also saved to the server, and that reply only reaches the
            // shared tail of responseDone.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Opens the edit dialog modally for an existing entry and ignores null. The list is not
     * reloaded here.
     */
    @Override
    public void editObject(CorrectionDocOrderInvoice correctionInvoice) {
        if (correctionInvoice == null) {
            return;
        }
        CorrectionDocorderinvoiceEditDialog dlg = new CorrectionDocorderinvoiceEditDialog(tabHolder.getOwnerWindow(), correctionInvoice, operationType);
        dlg.showAndWait();
    }

    /**
     * Asks for confirmation, showing the entry's text, and sends the delete only on YES. The reply
     * triggers the update message in responseDone.
     */
    @Override
    public void removeObject(CorrectionDocOrderInvoice correctionInvoice) {
        if (correctionInvoice == null) {
            return;
        }
        AlertDialog dlg = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, String.format(Translation.translate("confirm.delete"), correctionInvoice.toString()), ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();
        if (dlg.getResult().equals(ButtonType.YES)) {
            DeleteCorrectionDocOrderInvoiceRequest req = new DeleteCorrectionDocOrderInvoiceRequest(correctionInvoice.getId(), this, REQ_CORRECTION_DOC_ORDER_INVOICE_DELETE);
            req.makeRequest();
        }
    }

    /**
     * NEW entries open straight in the edit dialog. Any other status first asks the server whether
     * the underlying invoice allows correction, and the reply then opens the correction dialog.
     */
    private void editSelectedDocOrderInvoice() {
        CorrectionDocOrderInvoice correctionInvoice = correctionDocOrderInvoiceListTable.getSelectionModel().getSelectedItem();
        if (correctionInvoice == null) {
            return;
        }
        if (correctionInvoice.getStatus().equals(CorrectionStatus.NEW)) {
            editObject(correctionInvoice);
        } else {
            checkCorrectionDocOrderInvoice = correctionInvoice;
            // The correct button stays disabled until the allow-correction reply enables it again.
            bnCorrect.setDisable(true);
            GetDocOrderInvoiceAllowCorrectionRequest req = new GetDocOrderInvoiceAllowCorrectionRequest(checkCorrectionDocOrderInvoice.getInvoice().getId(), this, REQ_DOC_ORDER_INVOICE_ALLOW_CORRECTION);
            req.makeRequest();
        }
    }

    /**
     * The controller reference is held only while the modal dialog is open, because showAndWait
     * blocks until it closes; during that time refreshContent forwards to it.
     */
    private void correctionInvoice(CorrectionDocOrderInvoice correctionInvoice, boolean allowCorrection){
        CorrectionDocorderinvoiceCorrectionDialog dlg = new CorrectionDocorderinvoiceCorrectionDialog(tabHolder.getOwnerWindow(),correctionInvoice,operationType,allowCorrection);
        correctionDocorderinvoiceCorrectionController = dlg.getController();
        dlg.showAndWait();
        correctionDocorderinvoiceCorrectionController = null;
    }

    @FXML
    public void handleAddButton(ActionEvent actionEvent) {
        // No entry is passed, so the dialog starts without an existing correction document.
        CorrectionDocorderinvoiceEditDialog dlg = new CorrectionDocorderinvoiceEditDialog(tabHolder.getOwnerWindow(), null, operationType);
        dlg.showAndWait();
    }

    /**
     * Unlike a double click, this always goes through the allow-correction check, whatever the
     * status of the row.
     */
    @FXML
    public void handleCorrectButton(ActionEvent actionEvent) {
        CorrectionDocOrderInvoice correctionInvoice = correctionDocOrderInvoiceListTable.getSelectionModel().getSelectedItem();
        if (correctionInvoice == null) {
            return;
        }
        checkCorrectionDocOrderInvoice = correctionInvoice;
        bnCorrect.setDisable(true);
        GetDocOrderInvoiceAllowCorrectionRequest req = new GetDocOrderInvoiceAllowCorrectionRequest(checkCorrectionDocOrderInvoice.getInvoice().getId(), this, REQ_DOC_ORDER_INVOICE_ALLOW_CORRECTION);
        req.makeRequest();
    }

    @FXML
    public void handleCancelButton(ActionEvent actionEvent) {
        // Cancels the selected entry only after a YES confirmation. The selection listener enables
        // this button for NEW rows only.
        CorrectionDocOrderInvoice correctionInvoice = correctionDocOrderInvoiceListTable.getSelectionModel().getSelectedItem();
        if (correctionInvoice == null) {
            return;
        }
        AlertDialog dlg = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, Translation.translate("correction.docorderinvoice.cancel.confirm"), ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();
        if (!dlg.getResult().equals(ButtonType.YES)) {
            return;
        }
        CancelCorrectionDocOrderInvoiceRequest req = new CancelCorrectionDocOrderInvoiceRequest(correctionInvoice.getId(), this, REQ_CORRECTION_DOC_ORDER_INVOICE_CANCEL);
        req.makeRequest();
    }

    /**
     * Selects a row again by id after a reload, because the reloaded rows are new objects. It does
     * nothing when the id is no longer on the page.
     */
    private void selectObjectById(UUID id) {
        ObservableList<CorrectionDocOrderInvoice> rows = correctionDocOrderInvoiceListTable.getItems();
        for (CorrectionDocOrderInvoice invoice : rows) {
            if (invoice.getId().equals(id)) {
                correctionDocOrderInvoiceListTable.getSelectionModel().select(invoice);
                return;
            }
        }
    }

    /**
     * Handles every successful reply. Widget changes go through Platform.runLater, while latch
     * countdowns happen at once. After its matching branch, every reply falls through to the tail,
     * which fires the deferred list load once the latch is at zero.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if(REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            // The latch is counted down before the combo is refilled, so it tracks replies
            // received rather than UI updates applied.
            requestsToSent.countDown();
            Platform.runLater(()->{
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                // A single affiliate is checked automatically. Otherwise, each affiliate whose id
                // occurs in the saved comma-joined string is checked again.
                if (affiliateList.size() == 1){
                    cbAffiliate.getCheckModel().check(0);
                } else if (affiliateSearchIds != null) {
                    for (int i=0; i < affiliateList.size(); i++) {
                        if (affiliateSearchIds != null && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                            cbAffiliate.getCheckModel().check(i);
                        }
                    }
                }
                // Checked affiliates start the warehouse load that fills the reserved slot. If
                // affiliates were saved but none could be checked again, no warehouse request
                // follows, so the slot is released here. For example, saved "a,b" and a reply
                // without a or b leaves nothing checked.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null){
                    loadWarehouses(affiliateIds);
                } else if (affiliateSearchIds != null) {
                    requestsToSent.countDown();
                }
                // The list is fetched early only when no affiliate stays checked although some
                // were saved, for example when the previously checked ones no longer exist.
                // Otherwise the postponed load waits for the latch to reach zero.
                if (listRequest && affiliateIds == null && affiliateSearchIds != null) {
                    listRequest = false;
                    getList(correctionDocOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("["+LocalDateTime.now().toString()+"] Affiliates loaded...CorrectionDocOrderInvoiceListController");
        }
        if (reqKey.equals(REQ_WAREHOUSE_LIST)){
            // Counts down the slot reserved in refreshContent, then refills the combo and checks
            // the single warehouse, or the saved ones, just as the affiliate reply does.
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            requestsToSent.countDown();
            Platform.runLater(()->{
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbWarehouse.getItems().addAll(rows);
                if (warehouseList.size() == 1){
                    cbWarehouse.getCheckModel().check(0);
                }
                else {
                    if (warehouseSearchIds != null){
                        for (int i=0; i < warehouseList.size(); i++){
                            if (warehouseSearchIds != null &&  warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0){
                                cbWarehouse.getCheckModel().check(i);
                            }
                        }
                    }
                }
                String warehouseIds = getWarehouseIds();
                // This follows the same rule as the affiliate response. The list is fetched early
                // only if no warehouse stays checked although some were saved.
                if (listRequest && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList(correctionDocOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("["+LocalDateTime.now().toString()+"] Warehouses loaded...CorrectionDocOrderInvoiceListController");
        }
        if (reqKey.equals(REQ_TARE_TYPE_LIST)){
            // Refills the tare combo and selects the saved tare type again by id.
            List<TareType> tareTypeList = (List<TareType>) resultInstance;
            requestsToSent.countDown();
            Platform.runLater(()->{
                cbTareType.getItems().clear();
                cbTareType.getItems().addAll(tareTypeList);
                if (tareTypeId != null){
                    for (int i=0; i < tareTypeList.size(); i++){
                        if (tareTypeList.get(i).getId().equals(tareTypeId)){
                            cbTareType.getSelectionModel().select(tareTypeList.get(i));
                        }
                    }
                }
                // The list is fetched early when the shown tare type does not match the saved id,
                // for example when the saved one is no longer offered. When both are null or the
                // ids are equal, the load keeps waiting for the latch.
                if (listRequest &&  (cbTareType.getValue() != null || tareTypeId != null) && (cbTareType.getValue() == null || !cbTareType.getValue().getId().equals(tareTypeId)) ) {
                    listRequest = false;
                    getList(correctionDocOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("["+LocalDateTime.now().toString()+"] TareType loaded...CorrectionDocOrderInvoiceListController");
        }
        if(REQ_DOCORDER_TYPE_LIST.equals(reqKey)) {
            requestsToSent.countDown();
            // Refills the order type combo and selects the entry whose id equals the saved one. A
            // saved null selects nothing.
            List<DocOrderType> typeList = (List<DocOrderType>) resultInstance;
            Platform.runLater(()->{
                cbType.getItems().clear();
                for (int i = 0; i < typeList.size(); i++) {
                    cbType.getItems().add(typeList.get(i));
                    if(typeList.get(i).getId().equals(typeSearchId)) {
                        cbType.getSelectionModel().select(typeList.get(i));
                    }
                }
            });
            logger.debug("["+LocalDateTime.now().toString()+"] Order types loaded...CorrectionDocOrderInvoiceListController");
        }
        if (reqKey.equals(REQ_COUNTERPARTY_CHECK)) {
            // Replaces the stored counterparty with the fresh copy, or with null, and shows its
            // name or an empty text.
            counterparty = (Counterparty) resultInstance;
            requestsToSent.countDown();
            if(counterparty == null){
                Platform.runLater(() -> tfCounterparty.setText(""));
            }
            else {
                String counterpartyName = counterparty.getName();
                Platform.runLater(() -> tfCounterparty.setText(counterpartyName));
            }
            logger.debug("Counterparty loaded...");
        }
        if (REQ_CORRECTION_DOC_ORDER_INVOICE_LIST.equals(reqKey)) {
            // A page reply. The paging fields are taken from the response, so the next scroll
            // continues from the server's start and full count.
            FilteredTableResponse<CorrectionDocOrderInvoice> resp = (FilteredTableResponse<CorrectionDocOrderInvoice>) resultInstance;
            ObservableList<CorrectionDocOrderInvoice> rows = FXCollections.observableArrayList(resp.getRows());
            requestsToSent.countDown();
            listRequest = false;
            int rowCount = resp.getFullCount();
            totalRows = rowCount;
            startRow = resp.getStart();
            Platform.runLater(()->{
                // The selection and the first visible index are read before the items are
                // replaced, so the same row can be selected again by id.
                CorrectionDocOrderInvoice correctionInvoice = correctionDocOrderInvoiceListTable.getSelectionModel().getSelectedItem();
                lastScrollIndex = correctionDocOrderInvoiceListTable.getFirstVisibleIndex();
                correctionDocOrderInvoiceListTable.getItems().clear();
                correctionDocOrderInvoiceListTable.setItems(rows);
                correctionDocOrderInvoiceListTable.refresh();
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                // Shows the range starting at one, plus the total. For example, start 50 with 50
                // rows loaded out of 120 gives "51 - 100" from 120, and an empty result shows 0 as
                // the first row.
                lCountRows.setText( Translation.translate("common.browsing") + " " + ((totalRows > 0) ? (startRow+1) : 0) + " - " + (startRow + loadedRows) + " " + Translation.translate("common.from") + " " + totalRows);
                if (correctionInvoice != null) {
                    selectObjectById(correctionInvoice.getId());
                }
                addScrollBarListener();
            });
            logger.debug("["+LocalDateTime.now().toString()+"] List loaded...CorrectionDocOrderInvoiceListController");
        }
        if (REQ_CORRECTION_DOC_ORDER_INVOICE_LIST_EXPORT.equals(reqKey)) {
            // Builds a table that is never shown, using the model metadata so the columns match.
            // It writes that table to a temporary .xlsx file and opens the file with the desktop's
            // default application, all without runLater.
            FilteredTableResponse<CorrectionDocOrderInvoice> resp = (FilteredTableResponse<CorrectionDocOrderInvoice>) resultInstance;
            ObservableList<CorrectionDocOrderInvoice> rows = FXCollections.observableArrayList(resp.getRows());
            ModelTable<CorrectionDocOrderInvoice> tblExport = new ModelTable<>();
            tblExport.init(modelMetaData, this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);
            File file = null;
            // A failure to create or open the file is rethrown as an unchecked exception.
            try {
                file = File.createTempFile("CorrectionDocOrderInvoiceList", ".xlsx");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            if (file != null) {
                ExcelExporter.exportToExcel(file,tblExport);
                Desktop desktop = Desktop.getDesktop();
                try {
                    desktop.open(file);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // After a delete or cancel, income tabs send their model name through the session's update
        // endpoint. No message is sent for other operation types.
        if (REQ_CORRECTION_DOC_ORDER_INVOICE_DELETE.equals(reqKey) ||
                REQ_CORRECTION_DOC_ORDER_INVOICE_CANCEL.equals(reqKey)) {
            Platform.runLater(()->{
                if(operationType == DocOrderType.OPERATION_TYPE_INCOME) {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("correction_docorder_invoice_income");
                }
            });
        }
        if(REQ_DOC_ORDER_INVOICE_ALLOW_CORRECTION.equals(reqKey)) {
            // The correction dialog opens when the invoice allows correction, or when the status
            // is neither NEW nor WORK, and the flag is passed on. Only a NEW or WORK entry on an
            // invoice that forbids correction gets the error alert. The correct button is enabled
            // again in every case.
            boolean allowCorrection = (boolean)resultInstance;
            if (allowCorrection || (!checkCorrectionDocOrderInvoice.getStatus().equals(CorrectionStatus.NEW) && !checkCorrectionDocOrderInvoice.getStatus().equals(CorrectionStatus.WORK))) {
                Platform.runLater(()->{
                    correctionInvoice(checkCorrectionDocOrderInvoice, allowCorrection);
                    checkCorrectionDocOrderInvoice = null;
                });
            } else {
                checkCorrectionDocOrderInvoice = null;
                Platform.runLater(()->{
                    String msg = Translation.translate("error.docorderinvoice.correction");
                    AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR,  msg, ButtonType.OK);
                    alert.showAndWait();
                });
            }
            Platform.runLater(() -> bnCorrect.setDisable(false));
        }
        // Replies that leave the batch open stop here. Once the latch is at zero, await returns at
        // once, and the deferred list load runs on the FX thread if it is still pending.
        if(requestsToSent.getCount() > 0){
            return;
        }
        try{
            requestsToSent.await(15L, TimeUnit.SECONDS);
        }
        catch (InterruptedException e){
            e.printStackTrace();
        }
        Platform.runLater(()->{
            if (listRequest) {
                getList(correctionDocOrderInvoiceListTable.getSort(), startRow, rowsCount);
            }
        });
    }

    /**
     * Treats a failed reference or list reply like a received one so the batch can still finish.
     * It then shows an error alert built from the server response.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        if (requestsToSent != null && (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)
                || REQ_WAREHOUSE_LIST.equals(reqKey) || REQ_DOCORDER_TYPE_LIST.equals(reqKey) || REQ_TARE_TYPE_LIST.equals(reqKey)
                || REQ_COUNTERPARTY_CHECK.equals(reqKey) || REQ_CORRECTION_DOC_ORDER_INVOICE_LIST.equals(reqKey))) {
            requestsToSent.countDown();
            // A failed affiliate load never starts the warehouse load, so the slot reserved for it
            // is released as well.
            if ((REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)) && affiliateSearchIds != null) {
                requestsToSent.countDown();
            }
            // A failed list load drops the deferred request, so the tail below does not send it
            // again.
            if (REQ_CORRECTION_DOC_ORDER_INVOICE_LIST.equals(reqKey)) {
                listRequest = false;
            }
            // Works like the tail of responseDone: the last outstanding failure still releases the
            // deferred list load.
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(correctionDocOrderInvoiceListTable.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        // The error message is read as a JSON ServerResponse. Parse failures leave resp null, and
        // the plain exception message is used instead.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
        }
        String msg;
        if (resp != null) {
            // The translated key is used as a format pattern and filled with the response data. If
            // formatting throws, the unformatted translation is shown.
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()),resp.getData());
                }
                catch (Exception e){
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else if(error.getLocalizedMessage() == null && error.getMessage() == null) {
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = error.getLocalizedMessage() != null? error.getLocalizedMessage() : error.getMessage();
        }
        String finalMsg = msg;
        Platform.runLater(()->{
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR,  finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Ignored before the first search. Otherwise it resets paging to the first page of
     * ROWS_PER_PAGE rows, keeps the old-page fields in step, and reloads with the new sort.
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        if(!searchDown) {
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
     * Nothing is checked before closing, so the tab can always be closed.
     */
    @Override
    public boolean canBeClosed() {
        return true;
    }

    /**
     * Relies on modelMetaData, which init sets.
     */
    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    /**
     * After this, later refreshes and sort changes also reload the list. Paging restarts
     * at row zero.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        // Sets the flag first, so handleSortChanged passes its guard and requests the first page.
        searchDown = true;
        handleSortChanged(correctionDocOrderInvoiceListTable.getSort());
    }

    /**
     * Only OK replaces the counterparty. The list is not reloaded until the next search, sort
     * change or refresh.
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
     * Resets every filter widget and the saved snapshots, but does not reload the list.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        cbType.getSelectionModel().select(null);
        // A single affiliate stays checked, matching its automatic check in responseDone, and its
        // warehouses stay listed. Warehouse checks are kept only when both combos hold at most one
        // entry.
        if (cbAffiliate.getItems().size() > 1)
            cbAffiliate.getCheckModel().clearChecks();
        if(cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1)
            cbWarehouse.getCheckModel().clearChecks();
        if(cbAffiliate.getItems().size() > 1)
            cbWarehouse.getItems().clear();
        tfOrderCode.setText("");
        tfInvoiceCode.setText("");
        tfProductArticle.setText("");
        tfProductName.setText("");
        tfCounterparty.setText("");
        counterparty = null;
        dpdateFrom.setValue(null);
        dpdateTo.setValue(null);
        dpdateCreateFrom.setValue(null);
        dpdateCreateTo.setValue(null);
        cbTareType.setValue(null);
        // Clearing the snapshots stops a later refresh from checking the old entries again.
        affiliateSearchIds = null;
        warehouseSearchIds = null;
        typeSearchId = null;
        tareTypeId = null;
        cbProductExists.setSelected(false);
        cbTareExists.setSelected(false);
        cbStatus.getSelectionModel().select(null);
        dpdateCorrectionFrom.setValue(null);
        dpdateCorrectionTo.setValue(null);
    }
}
