/*
 * Shows a filterable, paged list of invoice expense rows in a JavaFX tab and lets the user print
 * or cancel the checked rows in batches. init sets up the table from cached metadata, sets
 * permission flags and asks for the saved filter. The saved filter's reply restores the filter
 * controls and fetches the lookup lists. refreshContent reloads those lists and, once search was
 * pressed, the page of rows. Every server reply arrives in responseDone or responseError, keyed by
 * a request-key constant. The requestsToSent latch counts the lookup replies still due, and
 * listRequest holds the list load back until they have re-selected the filter values.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderInvoiceExpense;
import com.ralderia.wms.common.model.DocOrderStatus;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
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
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.CancelDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.DeleteSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderStatusOperationTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetTareTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceByOrderBarcodeRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceExpenseListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.PrintPickListItemsGatheringInvoiceRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.TaskEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import okhttp3.ResponseBody;

import org.apache.poi.util.IOUtils;
import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocOrderIntrawarehouseImplementationListController extends DataScrollableController<DocOrderInvoiceExpense>
        implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<DocOrderInvoiceExpense> {

    /**
     * Every request is tagged with one of these keys, and responseDone and responseError branch on
     * it, so each key must differ from the others.
     */
    private final static String REQ_DOC_ORDER_INVOICE_EXPENSE_LIST = "docorder_invoice_expense_list";
    private final static String REQ_DOC_ORDER_ORDERBARCODE_LIST = "docorder_invoice_orderbarcode";
    private final static String REQ_DOC_ORDER_INVOICE_EXPENSE_CANCEL = "docorder_invoice_expense_cancel";
    private final static String REQ_PRINT_INVOICE_PICK_LIST_ITEM_LIST = "print_invoice_pick_list_item_list";
    private final static String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private final static String REQ_AFFIIATE_LIST = "affiliate_list";
    private final static String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private final static String REQ_WAREHOUSE_LIST = "warehouse_list";
    private final static String REQ_DOCORDER_STATUS_LIST = "docorder_status_list";
    private final static String REQ_TARE_TYPE_LIST = "tare_type_list";
    private final static String REQ_SAVEDFILTER = "savedfilter";
    private final static String REQ_SAVE_SAVEDFILTER = "savedfilter_save";
    private final static String REQ_DELETE_SAVEDFILTER = "savedfilter_delete";

    /**
     * Filled in init from ModelMetaDataCache. Its model name drives the permission checks, and its
     * id keys the saved filter on the server.
     */
    private final Logger logger = LoggerFactory.getLogger(DocOrderIntrawarehouseImplementationListController.class);

    private ModelMetaData modelMetaData;

    @FXML
    private BorderPane tablePane;

    @FXML
    private Button bnExport;

    @FXML
    private ModelTable<DocOrderInvoiceExpense> docOrderInvoiceListTable;

    @FXML
    private ComboBox<DocOrderStatus> cbStatus;

    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;

    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;

    @FXML
    private ComboBox<TareType> cbTareType;

    @FXML
    private Label lCode;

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
    private CheckBox cbSelectAll;

    @FXML
    private Label lCreateDateFrom;

    @FXML
    private DatePicker dpdateCreateFrom;

    @FXML
    private DatePicker dpdateCreateTo;

    /**
     * Row with the fictitious-gathering checkbox; init hides it when the operation type is not
     * writing-off.
     */
    @FXML
    private HBox hbFictitiousGathering;

    @FXML
    private CheckBox cbFictitiousGathering;

    /**
     * Shows the visible range and total after each list reply, for example 51 - 100 of 120 when 50
     * rows are loaded from start row 50.
     */
    @FXML
    private Label lCountRows;

    @FXML
    private Button bnCancel;

    @FXML
    private Button bnPrint;

    /**
     * Queue of rows still to print. print removes the head before sending it, and each print reply
     * or print error sends the new head until the queue is empty.
     */
    private List<DocOrderInvoiceExpense> printOrderList=new ArrayList<DocOrderInvoiceExpense>();

    /**
     * Queue of rows still to cancel, worked through one at a time in the same way by cancel and
     * the cancel replies.
     */
    private List<DocOrderInvoiceExpense> cancelOrderList=new ArrayList<DocOrderInvoiceExpense>();

    /**
     * Rows that were checked when a reload began. The list reply re-checks the new row objects
     * that have the same ids.
     */
    private List<DocOrderInvoiceExpense> selectedList=new ArrayList<DocOrderInvoiceExpense>();

    /**
     * True while a new snapshot of checked rows may be taken. It stays false from the snapshot
     * until the list reply, so a second refresh in between keeps the first snapshot.
     */
    private boolean selectedItems=true;

    private TabHolder tabHolder;

    private ContentTab contentTab;

    private Employee currEmployee;
    private boolean permissionToEdit;
    private boolean permissionToAdd;
    private boolean permissionToDelete;
    /**
     * Counts lookup replies still expected. It starts at zero so the first refreshContent is not
     * held back, and it is replaced with a new latch for each batch rather than reset.
     */
    private CountDownLatch requestsToSent = new CountDownLatch(0);

    /**
     * Sent in every list, status-list and barcode request. init sets it and a saved filter can
     * overwrite it.
     */
    private int operationType;

    /**
     * listRequest marks a list load that waits until pending lookup replies have restored the
     * filter controls. searchDown turns true on the first search, and before that refreshes and
     * sort changes load no rows.
     */
    private boolean listRequest=false;
    private boolean searchDown =false;

    /**
     * Filter values saved across a refresh. Refilling a combo box drops its checks, so the lookup
     * replies use these values to check or select the same items again.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String statusSearchId;
    private UUID tareTypeId;

    /**
     * The server-side filter for this metadata id, or null when none exists. Save creates one with
     * a random id when null.
     */
    private SavedFilter savedFilter;

    /**
     * Retry timer used by refreshContent while lookup replies are still due. It is null when no
     * retry is running.
     */
    private Timer timer;
    /**
     * Controller of the open TaskEditDialog, set only while that dialog is shown. refreshContent
     * forwards to it, and onBarcodeScanned ignores scans while it is set.
     */
    private TaskEditController taskEditController;

    //affiliateId1,affiliateId2,...,affiliateIdN
    private String getAffiliateIds(){
        // Joins the ids of the checked affiliates with commas, in check order. Returns null
        // instead of an empty string when nothing is checked; callers read null as no affiliate
        // filter. Example: checked ids A and B give "A,B".
        StringBuilder sb=new StringBuilder();

        ObservableList<Affiliate> affiliates=cbAffiliate.getCheckModel().getCheckedItems();
        for(Affiliate a: affiliates){
            // A comma goes only before the second and later ids, so the result never starts or
            // ends with one.
            if(!sb.toString().equals("")){
                sb.append(",");
            }
            sb.append(a.getId().toString());
        }
        if(!sb.toString().equals("")){
            return sb.toString();
        }else{
            return null;
        }
    }

    //warehouseId1,warehouseId2,...,warehouseIdN
    private String getWarehouseIds(){
        // Same joining as getAffiliateIds, over the checked warehouses. Returns null when none is
        // checked, which the filter builders treat as no warehouse condition.
        StringBuilder sb=new StringBuilder();

        ObservableList<Warehouse> warehouses=cbWarehouse.getCheckModel().getCheckedItems();
        for(Warehouse wh: warehouses){
            if(!sb.toString().equals("")){
                sb.append(",");
            }
            sb.append(wh.getId().toString());
        }
        if(!sb.toString().equals("")){
            return sb.toString();
        }else{
            return null;
        }
    }

    /**
     * While a held-back list load still waits for lookup replies, this method retries itself once
     * a second instead of starting a second batch. Otherwise it stops the retry timer, stores the
     * current filter values and snapshots the checked rows. It then asks again for the lookup
     * lists that the changed object names touch, counts those requests in a new latch and, after a
     * search, either holds the list load back or loads it at once.
     */
    public void refreshContent(List<String> changedObjectNames){

        if(listRequest&&requestsToSent!=null&&requestsToSent.getCount()>0){
            logger.debug("Timer is started...ActivatedDocOrderExpenseListController");
            if(timer==null){
                // A daemon timer, so it does not keep the JVM alive. It fires at once and then
                // every 1000 ms. Each run posts back to the FX thread, where the condition above
                // is checked again, and the null test keeps it to a single timer.
                timer = new Timer(true);
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Platform.runLater(()->refreshContent(changedObjectNames));
                    }
                };
                timer.schedule(timerTask, 0, 1000);
            }
            return;
        }

        // Nothing is pending when control reaches here, so any retry timer is cancelled and
        // cleared; a later wait can then start a fresh one.
        if(timer!=null){
            logger.debug("Timer is stopped...ActivatedDocOrderExpenseListController");
            timer.cancel();
            timer.purge();
            timer=null;
        }

        // The current control values become the search values that the lookup replies use to
        // restore selections after the boxes are refilled.
        affiliateSearchIds=getAffiliateIds();
        warehouseSearchIds=getWarehouseIds();
        statusSearchId=cbStatus.getValue()==null?null:cbStatus.getValue().getId();
        tareTypeId =cbTareType.getValue()==null?null:cbTareType.getValue().getId();

        // Snapshot checked rows once per reload cycle. The list response re-marks them on the new
        // row objects, then drops the snapshot and sets the flag back.
        if(selectedItems){
            selectedItems=false;
            selectedList=docOrderInvoiceListTable.getItems().stream().filter(dock->dock.isSelected()).collect(Collectors.toList());
        }

        int requestCount=0;

        new StringBuilder(String.valueOf(operationType));

        GetAffiliateListRequest affiliateListRequest=null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest=null;
        GetDocOrderStatusOperationTypeListRequest statusListRequest=null;
        GetTareTypeListRequest tareTypeListRequest=null;

        // An empty name list means a full refresh. Warehouse and storage-area changes also reload
        // affiliates, because the affiliate reply is what requests the warehouse list.
        boolean affiliateChange=changedObjectNames.size()==0||
                changedObjectNames.contains("affiliate")||changedObjectNames.contains("warehouse")||
                changedObjectNames.contains("storagearea");
        if(affiliateChange){
            requestCount++;
            // Admins get every affiliate; other users get only the affiliates linked to their
            // employee id.
            if(currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            }
            else{
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }

        // The status list depends on nothing that changes elsewhere, so it is fetched only on a
        // full refresh.
        boolean statusChange=changedObjectNames.size()==0;
        if(statusChange){
            requestCount++;
            statusListRequest = new GetDocOrderStatusOperationTypeListRequest(operationType, this, REQ_DOCORDER_STATUS_LIST);
        }

        boolean tareTypeChange=changedObjectNames.size()==0||changedObjectNames.contains("taretype");
        if(tareTypeChange){
            requestCount++;
            tareTypeListRequest=new GetTareTypeListRequest(this,REQ_TARE_TYPE_LIST);
        }

        // One more reply is expected when affiliates were checked. The affiliate reply checks them
        // again and then requests the warehouse list, and that reply also counts down.
        if(affiliateChange&&affiliateSearchIds!=null){
            requestCount++;
        }

        // The latch is built before any request goes out, so even a quick reply counts down this
        // batch's latch and not the previous one.
        requestsToSent=new CountDownLatch(requestCount);

        if(affiliateListRequest!=null){
            affiliateListRequest.makeRequest();
        }

        if(affiliateListForEmployeeRequest!=null){
            affiliateListForEmployeeRequest.makeRequest();
        }

        if(statusListRequest!=null) {
            statusListRequest.makeRequest();
        }

        if(tareTypeListRequest!=null){
            tareTypeListRequest.makeRequest();
        }

        // Example: after a search, a full refresh with affiliates checked expects 4 replies, so
        // the load is held back and the last reply runs it. A change name that needs no lookup,
        // such as "product", gives a count of 0, so a one-count latch is made for the list reply
        // itself and the list loads now.
        if(searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
            }
        }

        // An open task dialog is refreshed together with the list.
        if(taskEditController!=null){
            taskEditController.refreshContent();
        }
    }

    /**
     * Checks and items are cleared first, so warehouses of affiliates that are no longer checked
     * disappear before the reply refills the box and re-checks items from warehouseSearchIds.
     */
    private void loadWarehouses(String affiliateIds){
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req=new GetWarehouseWmsListForAffiliatesRequest(affiliateIds,this,REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Called with the tab owner before the tab is used. It binds the table to the scrolling base
     * class, chooses the metadata and labels, and links the affiliate popup to a warehouse reload.
     * It sets the permission flags, which need modelMetaData to be set already, and then asks for
     * the saved filter, whose reply restores the controls.
     */
    public void init(TabHolder tabHolder, ContentTab contentTab){
        this.tabHolder=tabHolder;
        this.contentTab=contentTab;

        setTable(docOrderInvoiceListTable);

        operationType=DocOrderType.OPERATION_TYPE_WRITINGOFF;
        if(operationType==DocOrderType.OPERATION_TYPE_WRITINGOFF){
            modelMetaData = ModelMetaDataCache.getInstance().get("docorder_invoice_select_writingoff");
            lCode.setText(Translation.translate("docorder.code.writingoff"));
            lCreateDateFrom.setText(Translation.translate("docorder.filter.writingoff.createdatefrom"));
        }else{
            lCode.setText(Translation.translate("docorder.code.addition"));
            lCreateDateFrom.setText(Translation.translate("docorder.filter.addition.createdatefrom"));
            hbFictitiousGathering.setVisible(false);
        }

        // When the affiliate popup closes, the warehouse box is rebuilt for the newly checked
        // affiliates. Current warehouse checks are stored first so the reply can re-check those
        // still offered. With no affiliate checked, the warehouse box is emptied.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String afiliateIds=getAffiliateIds();
            warehouseSearchIds=getWarehouseIds();
            if(afiliateIds!=null) {
                loadWarehouses(afiliateIds);
            }else{
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
            }

        });

        // All three flags are checked against the model name of the chosen metadata.
        currEmployee= Session.getInstance().getEmployee();
        permissionToEdit=false;
        if(currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)){
            permissionToEdit=true;
        }

        permissionToAdd=false;
        if(currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)){
            permissionToAdd=true;
        }

        permissionToDelete=false;
        if(currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.DELETE)){
            permissionToDelete=true;
        }

        // The cancel button stays visible only for employees with WRITE permission on this model.
        if(!permissionToAdd){
            bnCancel.setVisible(false);
        }

        // Sort changes go to handleSortChanged, which loads nothing until a search has been made.
        docOrderInvoiceListTable.setSortListener(this);
        docOrderInvoiceListTable.init(modelMetaData, this);

        docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);

        // Sent last, so the controls it restores already exist and the metadata id is known.
        GetSavedFilterRequest req=new GetSavedFilterRequest(modelMetaData.getId(),this, REQ_SAVEDFILTER);
        req.makeRequest();
    }

    /**
     * Builds the request from the live controls, not from the stored search ids, and uses the
     * table's sort when no order is given. Text fields are added only when non-empty, dates only
     * when set, and checkboxes only when checked. The request covers the rows from start for count
     * rows, and the reply is handled under REQ_DOC_ORDER_INVOICE_EXPENSE_LIST.
     */
    public void getList(List<String> order, int start, int count){
        if(order==null||order.size()==0){
            order= docOrderInvoiceListTable.getSort();
        }
        FilteredTableRequest params=new FilteredTableRequest();
        Map<String,Object> filterMap=params.getFilterMap();

        String afiliateIds=getAffiliateIds();
        String warehouseIds=getWarehouseIds();
        filterMap.put("operationType",operationType);
        if(cbStatus.getSelectionModel().getSelectedItem()!=null){
            filterMap.put("statusId", cbStatus.getSelectionModel().getSelectedItem().getId());
        }else{
            // With no status chosen the filter covers both statuses the status box offers, sent as
            // "FOR_SELECTION,SELECTION_PROCESS".
            StringBuilder sb=new StringBuilder();
            sb.append("FOR_SELECTION").append(",").append("SELECTION_PROCESS");
            filterMap.put("statusId", sb.toString());
        }
        if(afiliateIds!=null){
            filterMap.put("affiliateIds",afiliateIds);
        }
        if(warehouseIds!=null){
            filterMap.put("warehouseIds",warehouseIds);
        }
        if(cbTareType.getSelectionModel().getSelectedItem()!=null){
            filterMap.put("tareTypeId",cbTareType.getSelectionModel().getSelectedItem().getId());
        }
        if(tfCode.getText()!=null&&!tfCode.getText().equals("")){
            filterMap.put("code",tfCode.getText());
        }
        if(tfProductArticle.getText()!=null&&!tfProductArticle.getText().equals("")){
            filterMap.put("productArticle",tfProductArticle.getText());
        }
        if(tfProductName.getText()!=null&&!tfProductName.getText().equals("")){
            filterMap.put("productName",tfProductName.getText());
        }

        // The same pattern is used when a saved filter's dates are parsed back, so the stored
        // strings round-trip.
        DateTimeFormatter df=DateTimeFormatter.ofPattern("yyyy-MM-dd");

        if(dpdateCreateFrom.getValue()!=null){
            filterMap.put("fromCreateDate",dpdateCreateFrom.getValue().format(df));
        }
        if(dpdateCreateTo.getValue()!=null){
            filterMap.put("toCreateDate",dpdateCreateTo.getValue().format(df));
        }
        // An unchecked box adds no condition at all, rather than sending false.
        if(cbProductExists.isSelected()){
            filterMap.put("productExists",true);
        }
        if(cbTareExists.isSelected()){
            filterMap.put("tareExists",true);
        }
        if(cbFictitiousGathering.isSelected()){
            filterMap.put("fictitiousGathering",true);
        }

        filterMap.put("isarchive", false);//Для списка не извлекаем объекты помеченные на удаление

        params.setOrder(order);

        params.setStart(start);
        params.setCount(count);

        PostDocOrderInvoiceExpenseListRequest req=new PostDocOrderInvoiceExpenseListRequest(params,this, REQ_DOC_ORDER_INVOICE_EXPENSE_LIST);
        req.makeRequest();

    }
    /**
     * Single clicks are left to the table's selection. A double click opens the selected row,
     * unless it landed on a column header.
     */
    @FXML
    private void handleTableClick(MouseEvent ev) {
        if (ev.getClickCount() ==1){
            return;
        }
        if(docOrderInvoiceListTable.checkMouseEventOnHeader(ev)){
            return;
        }
        editSelectedDocOrderInvoice();
    }

    /**
     * Writes the table's contents to a temporary .xlsx file and opens it in the desktop's default
     * program. A failure to create or open the file is rethrown unchecked.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        File file=null;
        try {
            file= File.createTempFile("DocOrderIntrawarehouseImplementationList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if(file!=null){
            ExcelExporter.exportToExcel(file, docOrderInvoiceListTable);
            Desktop desktop = java.awt.Desktop.getDesktop() ;
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The settings dialog is run with listViewOnly true and selectable false. The table's own
     * flags are saved first and put back after either outcome. On OK the table is re-initialised
     * with the edited metadata, the current page is re-added and the new settings are posted to
     * the server under REQ_SAVE_MODELMETADATA.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md=docOrderInvoiceListTable.getMetaData();
        boolean listViewOnly=md.isListViewOnly();
        boolean selectable=md.isSelectable();
        //Установим режим работы для ModelTableSetingsEditDialog
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg=new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(),md);
        dlg.showAndWait();

        if(dlg.getResult() == ButtonType.OK){
            md=dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            // The rows are copied before re-init and added back after it, so the table keeps
            // showing the current page under the new column settings. Each copy gets its change
            // time set explicitly.
            List<DocOrderInvoiceExpense> docOrderInvoiceExpenses=new ArrayList();
            for(DocOrderInvoiceExpense docOrderInvoiceExpense : docOrderInvoiceListTable.getItems()){
                docOrderInvoiceExpenses.add(new DocOrderInvoiceExpense(docOrderInvoiceExpense));
                docOrderInvoiceExpenses.get(docOrderInvoiceExpenses.size()-1).setChangeTime(docOrderInvoiceExpense.getChangeTime());
            }
            docOrderInvoiceListTable.init(md, this);
            docOrderInvoiceListTable.getItems().addAll(docOrderInvoiceExpenses);
            docOrderInvoiceListTable.refresh();
            docOrderInvoiceListTable.updateWidth(docOrderInvoiceListTable.getWidth());
            docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);
            //Сохраняем изменённые настройки списка на сервере
            PostModelMetaDataRequest req=new PostModelMetaDataRequest(md,this,REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        }else{
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Enter opens the selected row. Arrow and page keys go to the base class's handleScroll, which
     * may load a further page.
     */
    @FXML
    private void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedDocOrderInvoice();
            return;
        }
        if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP
                || ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
            return;
        }
    }

    /**
     * Opens a modal task dialog for the row and does nothing for null. The dialog's controller is
     * held only while the dialog shows, so refreshes reach it and barcode scans are ignored
     * meanwhile.
     */
    @Override
    public void editObject(DocOrderInvoiceExpense invoice) {
        if(invoice==null) {
            return;
        }
        TaskEditDialog dlg=new TaskEditDialog(tabHolder.getOwnerWindow(), invoice, 0, 1, false);
        taskEditController=dlg.getController();
        dlg.showAndWait();
        taskEditController=null;
    }

    @Override
    public void removeObject(DocOrderInvoiceExpense invoice) {

    }

    /**
     * Does nothing when no row is selected.
     */
    private void editSelectedDocOrderInvoice(){
        DocOrderInvoiceExpense invoice = docOrderInvoiceListTable.getSelectionModel().getSelectedItem();
        if (invoice != null) {
            editObject(invoice);
        }
    }

    /**
     * Matches by id because a reload replaces the row objects. It selects the first match only,
     * and leaves the selection as it was when no row has the id.
     */
    private void selectObjectById(UUID id) {
        ObservableList<DocOrderInvoiceExpense> rows=docOrderInvoiceListTable.getItems();
        for(DocOrderInvoiceExpense invoice: rows){
            if(invoice.getId().equals(id)){
                docOrderInvoiceListTable.getSelectionModel().select(invoice);
                return;
            }
        }
    }

    /**
     * Synchronized on the controller, like the latch swap in onBarcodeScanned, so a count-down and
     * a replacement do not interleave. Counting down a latch that is already at zero has no
     * effect.
     */
    private synchronized void countDownRequests() {
        requestsToSent.countDown();
    }

    /**
     * Colled when response receive from server
     * @param resultInstance instance of receive object
     * @param reqKey a string key associated with request object
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {

        // The reply is null when nothing was saved, and then nothing is restored. Otherwise the
        // search ids and operationType are taken from the map, the text, date and checkbox
        // controls are set on the FX thread, and only the lookup lists with saved values are
        // fetched. Their replies then re-select those values.
        if(reqKey.equals(REQ_SAVEDFILTER)){
            savedFilter=(SavedFilter) resultInstance;
            if(savedFilter!=null){
                Map<String, Object> filterMap=savedFilter.getFilterMap();
                DateTimeFormatter df=DateTimeFormatter.ofPattern("yyyy-MM-dd");

                // Boxes that are already checked are written into the map, so the restore below
                // keeps them checked even if the saved filter lacks them.
                if(cbProductExists.isSelected()){
                    filterMap.put("productExists",true);
                }
                if(cbTareExists.isSelected()){
                    filterMap.put("tareExists",true);
                }
                if(cbFictitiousGathering.isSelected()){
                    filterMap.put("fictitiousGathering",true);
                }

                if(filterMap.get("affiliateIds")!=null){
                    affiliateSearchIds=filterMap.get("affiliateIds").toString();
                }
                if(filterMap.get("warehouseIds")!=null){
                    warehouseSearchIds=filterMap.get("warehouseIds").toString();
                }

                if(filterMap.get("operationType")!=null){
                    // The cast needs the stored value to be an Integer.
                    operationType=(int) filterMap.get("operationType");
                }

                // Control changes are posted to the FX thread, as in every other reply branch
                // here.
                Platform.runLater(()-> {
                    if(filterMap.get("code")!=null){
                        tfCode.setText(filterMap.get("code").toString());
                    }

                    if(filterMap.get("fromCreateDate")!=null){
                        dpdateCreateFrom.setValue(LocalDate.parse(filterMap.get("fromCreateDate").toString(),df));
                    }

                    if(filterMap.get("toCreateDate")!=null){
                        dpdateCreateTo.setValue(LocalDate.parse(filterMap.get("toCreateDate").toString(),df));
                    }

                    if(filterMap.get("productArticle")!=null){
                        tfProductArticle.setText(filterMap.get("productArticle").toString());
                    }

                    if(filterMap.get("productName")!=null){
                        tfProductName.setText(filterMap.get("productName").toString());
                    }

                    if(filterMap.get("productExists")!=null){
                        cbProductExists.setSelected(true);
                    }

                    if(filterMap.get("tareExists")!=null){
                        cbTareExists.setSelected(true);
                    }

                    if(filterMap.get("fictitiousGathering")!=null){
                        cbFictitiousGathering.setSelected(true);
                    }
                });

                if(filterMap.get("tareTypeId")!=null){
                    // The id is stored as text in the map and turned back into a UUID for
                    // comparison with the tare types.
                    tareTypeId =UUID.fromString(filterMap.get("tareTypeId").toString());
                }

                if(filterMap.get("statusId")!=null){
                    statusSearchId=filterMap.get("statusId").toString();
                }

                int requestCount=0;

                GetAffiliateListRequest affiliateListRequest=null;
                GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest=null;
                GetTareTypeListRequest tareTypeListRequest=null;
                GetDocOrderStatusOperationTypeListRequest statusListRequest=null;

                // Only levels with saved values are fetched. For example, a filter with affiliates
                // and a status but no tare type sends two requests under a two-count latch.
                if(affiliateSearchIds!=null){
                    requestCount++;
                    if(currEmployee.getUser().isAdmin()) {
                        affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
                    }
                    else{
                        affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
                    }
                }

                if(tareTypeId !=null){
                    requestCount++;
                    tareTypeListRequest=new GetTareTypeListRequest(this,REQ_TARE_TYPE_LIST);
                }

                if(filterMap.get("statusId")!=null){
                    requestCount++;
                    statusListRequest = new GetDocOrderStatusOperationTypeListRequest(operationType, this, REQ_DOCORDER_STATUS_LIST);
                }

                requestsToSent=new CountDownLatch(requestCount);

                if(affiliateListRequest!=null) {
                    affiliateListRequest.makeRequest();
                }
                if(affiliateListForEmployeeRequest!=null){
                    affiliateListForEmployeeRequest.makeRequest();
                }
                if(tareTypeListRequest!=null){
                    tareTypeListRequest.makeRequest();
                }
                if(statusListRequest!=null){
                    statusListRequest.makeRequest();
                }
            }
        }

        //Фильтр успешно сохранен на сервере
        if(reqKey.equals(REQ_SAVE_SAVEDFILTER)){
            Platform.runLater(()-> {
                AlertDialog info=new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, Translation.translate("common.savefilter.success"), ButtonType.OK);
                info.showAndWait();
            });
        }

        //Фильтр успешно удален на сервере
        if(reqKey.equals(REQ_DELETE_SAVEDFILTER)){
            Platform.runLater(()-> {
                AlertDialog info=new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, Translation.translate("common.deletesavefilter.success"), ButtonType.OK);
                info.showAndWait();
            });
        }

        // Counts down before the FX work is posted. The box is rebuilt from scratch. A single
        // affiliate is checked automatically; otherwise each affiliate whose id occurs in
        // affiliateSearchIds is checked. The warehouses of the checked affiliates are then
        // requested.
        if(REQ_AFFIIATE_LIST.equals(reqKey)||reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)){
            List<Affiliate> affiliateList=(List) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            countDownRequests();
            Platform.runLater(()-> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                if(affiliateList.size()==1){
                    cbAffiliate.getCheckModel().check(0);
                }
                else{
                    if(affiliateSearchIds!=null){
                        for(int i=0;i<affiliateList.size();i++){
                            // A substring test on the joined ids, so id A is found in "A,B".
                            if(affiliateSearchIds!=null&&affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString())>=0){
                                cbAffiliate.getCheckModel().check(i);
                            }
                        }
                    }
                }
                String affiliateIds=getAffiliateIds();
                if(affiliateIds!=null){
                    loadWarehouses(affiliateIds);
                }

                if(listRequest){
                    // The list is reloaded here only when no affiliate stays checked although some
                    // were saved before the refresh. Otherwise the next level restores its checks
                    // first, or the end of responseDone reloads.
                    if(affiliateIds == null && affiliateSearchIds != null){
                        listRequest=false;
                        getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                    }
                }
            });
            logger.debug("Affiliates loaded...DocOrderIntrawarehouseImplementationListController");
        }


        // Rebuilt the same way as the affiliates: a lone warehouse is checked automatically, or
        // else those whose ids occur in warehouseSearchIds are checked again.
        if(reqKey.equals(REQ_WAREHOUSE_LIST)){
            List<Warehouse> warehouseList=(List) resultInstance;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            countDownRequests();
            Platform.runLater(()-> {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbWarehouse.getItems().addAll(rows);
                if(warehouseList.size()==1){
                    cbWarehouse.getCheckModel().check(0);
                }
                else{
                    if(warehouseSearchIds!=null){
                        for(int i = 0; i<warehouseList.size(); i++){
                            if(warehouseSearchIds!=null&&warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString())>=0){
                                cbWarehouse.getCheckModel().check(i);
                            }
                        }
                    }
                }

                String warehouseIds=getWarehouseIds();
                if(listRequest) {
                    // The list is reloaded here only when no warehouse stays checked although some
                    // were saved before the refresh. Otherwise the next level restores its checks
                    // first, or the end of responseDone reloads.
                    if(warehouseIds == null && warehouseSearchIds != null){
                        listRequest=false;
                        getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                    }
                }
            });
            logger.debug("Warehouses loaded...DocOrderIntrawarehouseImplementationListController");
        }

        // Refills the box and selects the type whose id equals tareTypeId. Selecting an item does
        // not reset tareTypeId itself.
        if(reqKey.equals(REQ_TARE_TYPE_LIST)){
            List<TareType> tareTypeList=(List)resultInstance;
            countDownRequests();
            Platform.runLater(()-> {
                cbTareType.getItems().clear();
                cbTareType.getItems().addAll(tareTypeList);

                if(tareTypeId !=null) {
                    for (int i = 0; i < tareTypeList.size(); i++) {
                        if (tareTypeList.get(i).getId().equals(tareTypeId)) {
                            cbTareType.getSelectionModel().select(tareTypeList.get(i));
                        }
                    }
                }

                // Loads here when the box and tareTypeId disagree. Example: a saved id missing
                // from the returned types leaves the value null with tareTypeId set, so the list
                // loads now. When both are null, or the ids match, the end of responseDone decides
                // instead.
                if(listRequest) {
                    if((cbTareType.getValue()!=null||tareTypeId !=null)&&
                            (cbTareType.getValue()==null||!cbTareType.getValue().getId().equals(tareTypeId))) {
                        listRequest=false;
                        getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                    }
                }
            });
            logger.debug("TareType loaded...DocOrderIntrawarehouseImplementationListController");
        }

        // Only FOR_SELECTION and SELECTION_PROCESS are offered, matching the default pair in
        // getList. The one equal to statusSearchId is selected. This branch never loads the list
        // itself.
        if(REQ_DOCORDER_STATUS_LIST.equals(reqKey)){
            List<DocOrderStatus> statusList=(List) resultInstance;

            countDownRequests();
            Platform.runLater(()-> {
                cbStatus.getItems().clear();
                for(int i=0;i<statusList.size();i++){
                    if(statusList.get(i).getId().equals("FOR_SELECTION")||statusList.get(i).getId().equals("SELECTION_PROCESS")) {
                        cbStatus.getItems().add(statusList.get(i));
                        if(statusList.get(i).getId().equals(statusSearchId)){
                            cbStatus.getSelectionModel().select(statusList.get(i));
                        }
                    }
                }
                logger.debug("Order statuses loaded...DocOrderIntrawarehouseImplementationListController");
            });
        }

        // Exactly one match opens that invoice in a task dialog. Zero or several matches show a
        // translated error and open nothing.
        if(REQ_DOC_ORDER_ORDERBARCODE_LIST.equals(reqKey)){
            List<DocOrderInvoice> resp=(List)resultInstance;
            countDownRequests();
            Platform.runLater(()-> {
                if(resp.size()==0) {
                    AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.docorder.barcode.notfound"), ButtonType.OK);
                    alert.showAndWait();
                    return;
                }
                if(resp.size()>1) {
                    AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.docorder.barcode.manyfound"), ButtonType.OK);
                    alert.showAndWait();
                    return;
                }
                if(resp.size()==1){
                    TaskEditDialog dlg=new TaskEditDialog(tabHolder.getOwnerWindow(),resp.get(0),0,1,false);
                    taskEditController=dlg.getController();
                    dlg.showAndWait();
                    taskEditController=null;
                }
            });

        }

        // Clears the held-back flag, stores the total and the page start, and replaces the table's
        // items. It keeps the selected row by id and the scroll position, updates the count label,
        // and re-checks the snapshot rows.
        if(REQ_DOC_ORDER_INVOICE_EXPENSE_LIST.equals(reqKey)) {
            logger.debug("in response done expense list...DocOrderIntrawarehouseImplementationListController");
            FilteredTableResponse<DocOrderInvoiceExpense> resp=(FilteredTableResponse<DocOrderInvoiceExpense>) resultInstance;
            ObservableList<DocOrderInvoiceExpense> rows = FXCollections.observableArrayList(resp.getRows());
            countDownRequests();
            listRequest = false;
            int rowCount=resp.getFullCount();
            Platform.runLater(()-> {
                // Re-enables the cancel button once the cancel queue is empty, because a finished
                // cancel batch that ends without an error leaves it disabled.
                if(bnCancel.isDisabled()&&bnCancel.isVisible()&&cancelOrderList.size()==0){
                    bnCancel.setDisable(false);
                }
                totalRows=rowCount;
                startRow=resp.getStart();
                DocOrderInvoiceExpense invoice = docOrderInvoiceListTable.getSelectionModel().getSelectedItem();
                //Запомним первый видимый индекс
                lastScrollIndex= docOrderInvoiceListTable.getFirstVisibleIndex();
                docOrderInvoiceListTable.getItems().clear();
                docOrderInvoiceListTable.setItems(rows);

                loadedRows=rows.size();
                logger.debug(String.format("Loaded %d rows from %d...DocOrderIntrawarehouseImplementationListController", loadedRows, startRow));
                // With no rows in total the label starts at 0 instead of startRow + 1.
                lCountRows.setText(Translation.translate("common.browsing") + " " + (totalRows > 0 ? (startRow + 1) : 0) + " - " + (startRow + loadedRows) + " " + Translation.translate("common.from") + " " + totalRows);
                if(invoice!=null) {
                    selectObjectById(invoice.getId());
                }
                addScrollBarListener();

                // Re-checks the snapshot by id on the new row objects. Afterwards the snapshot is
                // dropped and selectedItems is set back, so the next refresh takes a new one.
                for(DocOrderInvoiceExpense selectedInvoice: docOrderInvoiceListTable.getItems()){
                    for(DocOrderInvoiceExpense invoiceExpense: selectedList){
                        if(invoiceExpense.getId().equals(selectedInvoice.getId())){
                            selectedInvoice.setSelected(true);
                            break;
                        }
                    }
                }
                docOrderInvoiceListTable.refresh();
                selectedList=new ArrayList<DocOrderInvoiceExpense>();
                selectedItems=true;
            });
        }

        // Each successful cancel starts the next row in the queue. After the last one, "task" is
        // sent over the session's update endpoint.
        if(REQ_DOC_ORDER_INVOICE_EXPENSE_CANCEL.equals(reqKey)){
            Platform.runLater(()-> {
                docOrderInvoiceListTable.refresh();
                if(cancelOrderList.size()>0){
                    cancel(cancelOrderList.get(0));
                }else{
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                }
            });
        }

        // Copies the PDF body to a temporary file in 8 KB chunks and opens it in the desktop's
        // default program. The streams are closed again in finally, which closeQuietly allows. The
        // next queued row is then printed, or the print button is re-enabled when the queue is
        // empty.
        if(reqKey.equals(REQ_PRINT_INVOICE_PICK_LIST_ITEM_LIST)){
            ResponseBody rb=(ResponseBody) resultInstance;
            Platform.runLater(()-> {
                docOrderInvoiceListTable.refresh();
                InputStream initialStream = null;
                OutputStream outStream = null;
                try {
                    initialStream = rb.byteStream();
                    File targetFile = File.createTempFile("invoice",".pdf");
                    outStream = new FileOutputStream(targetFile);
                    int bytesRead;
                    byte[] buffer = new byte[8192];
                    while ((bytesRead = initialStream.read(buffer)) != -1) {
                        outStream.write(buffer, 0, bytesRead);
                    }
                    IOUtils.closeQuietly(initialStream);
                    IOUtils.closeQuietly(outStream);
                    java.awt.Desktop desktop = java.awt.Desktop.getDesktop();
                    desktop.open(targetFile);
                } catch (IOException e) {
                    logger.error("Invoice file could not be written or opened", e);
                } finally {
                    IOUtils.closeQuietly(initialStream);
                    IOUtils.closeQuietly(outStream);
                }

                if(printOrderList.size()>0){
                    print(printOrderList.get(0));
                }else{
                    bnPrint.setDisable(false);
                }
            });
        }

        // A reply that leaves other replies pending stops here. The reply that brings the count to
        // zero goes on; its await returns at once, and the held-back list load runs if it is still
        // held back.
        if(requestsToSent.getCount()>0){//ожидаем другие запросы
            return;
        }
        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Platform.runLater(()-> {
            if (listRequest) {
                getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
            }
        });

    }

    /**
     * Called when error response received from server
     * @param status error number
     * @param error an Exception instance
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // A failed lookup or barcode request counts as answered, with the warehouse list a failed
        // affiliate list would have requested, so a deferred list load still runs and the retry
        // timer stops.
        if(REQ_AFFIIATE_LIST.equals(reqKey)||REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)||REQ_WAREHOUSE_LIST.equals(reqKey)
                ||REQ_DOCORDER_STATUS_LIST.equals(reqKey)||REQ_TARE_TYPE_LIST.equals(reqKey)||REQ_DOC_ORDER_ORDERBARCODE_LIST.equals(reqKey)){
            countDownRequests();
            if((REQ_AFFIIATE_LIST.equals(reqKey)||REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey))&&affiliateSearchIds!=null){
                countDownRequests();
            }
            if(requestsToSent.getCount()==0){
                Platform.runLater(()-> {
                    if (listRequest) {
                        getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        // The error message is read as JSON ServerResponse. If parsing fails, resp stays null and
        // the exception's own message is shown.
        ObjectMapper om=new ObjectMapper();
        ServerResponse<LinkedHashMap> resp=null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {

        }
        String msg;
        if(resp!=null){
            if(resp.getData()!=null) {
                try{
                    // The translated message key is used as a format string over the reply data,
                    // and the plain translation is used if formatting throws.
                    msg=String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                }catch(Exception e){
                    msg=Translation.translate(resp.getMessageKey());
                }
            }else{
                msg=Translation.translate(resp.getMessageKey());
            }
        } else {
            if(error.getLocalizedMessage()==null&&error.getMessage()==null){
                msg=Translation.translate("error.server.unknown");
            }else {
                msg = error.getLocalizedMessage()!=null?error.getLocalizedMessage():error.getMessage();
            }
        }

        String finalMsg=msg;
        Platform.runLater(()->{
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
            // Print and cancel batches go on after a failed row, so one error does not stop the
            // queue. At the end the button is re-enabled and "task" is sent.
            if(reqKey.equals(REQ_PRINT_INVOICE_PICK_LIST_ITEM_LIST)){
                docOrderInvoiceListTable.refresh();
                if(printOrderList.size()>0){
                    print(printOrderList.get(0));
                }else{
                    bnPrint.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                }
            }
            if(reqKey.equals(REQ_DOC_ORDER_INVOICE_EXPENSE_CANCEL)){
                docOrderInvoiceListTable.refresh();
                if(cancelOrderList.size()>0){
                    cancel(cancelOrderList.get(0));
                }else{
                    bnCancel.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                }
            }
        });
    }

    /**
     * default handler for table listeners;
     * works only after the search button was pressed
     * @param sortFields List with sorted order
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        if(!searchDown){
            return;
        }
        // Paging restarts at the first page of ROWS_PER_PAGE rows, with the old paging values made
        // equal to the new ones.
        startRow=0;
        rowsCount=ROWS_PER_PAGE;
        oldStartRow=startRow;
        oldRowsCount=rowsCount;
        loadedRows=0;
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
     * Turns on list loading for later refreshes and sort changes, then loads the first page in the
     * table's current order.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown=true;
        handleSortChanged(docOrderInvoiceListTable.getSort());
    }

    /**
     * Stores the current filter controls under this metadata id. The existing filter and its id
     * are reused, or a new one is made with a random id. The map matches getList's filters except
     * that it has no operationType and no isarchive, and it stores a status only when one is
     * chosen.
     */
    public void handleSaveFilterButton(ActionEvent actionEvent) {

        if(savedFilter==null){
            savedFilter=new SavedFilter();
            savedFilter.setId(UUID.randomUUID());
        }

        Map<String,Object> filterMap=new HashMap();

        savedFilter.setModelMetaDataId(modelMetaData.getId());

        new FilteredTableRequest();

        //Filters if exists

        String afiliateIds=getAffiliateIds();
        String warehouseIds=getWarehouseIds();

        if(afiliateIds!=null){
            filterMap.put("affiliateIds",afiliateIds);
        }
        if(warehouseIds!=null){
            filterMap.put("warehouseIds",warehouseIds);
        }
        if(cbTareType.getSelectionModel().getSelectedItem()!=null){
            filterMap.put("tareTypeId",cbTareType.getSelectionModel().getSelectedItem().getId());
        }
        if(tfCode.getText()!=null&&!tfCode.getText().equals("")){
            filterMap.put("code",tfCode.getText());
        }
        if(tfProductArticle.getText()!=null&&!tfProductArticle.getText().equals("")){
            filterMap.put("productArticle",tfProductArticle.getText());
        }
        if(tfProductName.getText()!=null&&!tfProductName.getText().equals("")){
            filterMap.put("productName",tfProductName.getText());
        }
        if(cbStatus.getSelectionModel().getSelectedItem()!=null){
            filterMap.put("statusId",cbStatus.getSelectionModel().getSelectedItem().getId());
        }

        DateTimeFormatter df=DateTimeFormatter.ofPattern("yyyy-MM-dd");

        if(dpdateCreateFrom.getValue()!=null){
            filterMap.put("fromCreateDate",dpdateCreateFrom.getValue().format(df));
        }
        if(dpdateCreateTo.getValue()!=null){
            filterMap.put("toCreateDate",dpdateCreateTo.getValue().format(df));
        }
        if(cbProductExists.isSelected()){
            filterMap.put("productExists",true);
        }
        if(cbTareExists.isSelected()){
            filterMap.put("tareExists",true);
        }
        if(cbFictitiousGathering.isSelected()){
            filterMap.put("fictitiousGathering",true);
        }

        savedFilter.setFilterMap(filterMap);

        PostSavedFilterRequest req=new PostSavedFilterRequest(savedFilter,this, REQ_SAVE_SAVEDFILTER);
        req.makeRequest();
    }

    /**
     * The local filter is cleared before the request, so the next save creates a filter with a new
     * id whether or not the delete succeeds.
     */
    public void handleDeleteFilterButton(ActionEvent actionEvent) {
        if (savedFilter == null) {
            return;
        }
        DeleteSavedFilterRequest req=new DeleteSavedFilterRequest(savedFilter.getId(),this,REQ_DELETE_SAVEDFILTER);
        savedFilter=null;
        req.makeRequest();
    }

    /**
     * Sets every row on the current page to the checkbox's state and redraws the table.
     */
    public void handleSelectAll(ActionEvent actionEvent) {
        boolean selected=cbSelectAll.isSelected();
        for(DocOrderInvoiceExpense invoice : docOrderInvoiceListTable.getItems()){
            invoice.setSelected(selected);
        }
        docOrderInvoiceListTable.refresh();
    }

    /**
     * Unchecks the row and removes it from the queue before sending, so the reply finds the next
     * row at the head.
     */
    private void print(DocOrderInvoiceExpense invoice){
        invoice.setSelected(false);
        printOrderList.remove(invoice);
        docOrderInvoiceListTable.refresh();
        PrintPickListItemsGatheringInvoiceRequest req=new PrintPickListItemsGatheringInvoiceRequest(invoice.getId(), this, REQ_PRINT_INVOICE_PICK_LIST_ITEM_LIST);
        req.makeRequest();
    }

    /**
     * Adds the checked rows to the print queue. With none checked it shows an error and sends
     * nothing; otherwise it disables the print button and prints the first row.
     */
    public void handlePrint(ActionEvent actionEvent) {
        boolean selectedFind=false;
        for(DocOrderInvoiceExpense invoice: docOrderInvoiceListTable.getItems()){
            if(invoice.isSelected()){
                selectedFind=true;
                printOrderList.add(invoice);
            }
        }
        if(!selectedFind){
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.docorderinvoice.notselected"), ButtonType.OK);
            alert.showAndWait();
        }else{
            bnPrint.setDisable(true);
            print(printOrderList.get(0));
        }
    }

    /**
     * Only rows in status FOR_SELECTION are cancelled, by cancelling the row's whole doc order.
     * Any other status shows an error naming the order's code, unchecks the row and moves straight
     * to the next queued row.
     */
    private void cancel(DocOrderInvoiceExpense invoice){
        cancelOrderList.remove(invoice);
        if(!invoice.getStatus().getId().equals("FOR_SELECTION")){
            String msg=String.format(Translation.translate("docorderinvoice.cancel.error"), invoice.getDocOrder().getCode());
            AlertDialog dlg=new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK); ;
            dlg.showAndWait();
            invoice.setSelected(false);
            docOrderInvoiceListTable.refresh();
            if(cancelOrderList.size()>0){
                cancel(cancelOrderList.get(0));
            }else{
                bnCancel.setDisable(false);
                Platform.runLater(()->Session.getInstance().getUpdateClientEndpoint().sendMessage("task"));
            }
            return;
        }
        invoice.setSelected(false);
        CancelDocOrderRequest req=new CancelDocOrderRequest(invoice.getDocOrder(), this, REQ_DOC_ORDER_INVOICE_EXPENSE_CANCEL);
        req.makeRequest();
    }

    /**
     * Asks for confirmation when some row is checked, and answering No unchecks every row and
     * stops. With confirmation, the checked rows are queued and cancelled one by one with the
     * button disabled. With nothing checked an error is shown.
     */
    public void handleCancel(ActionEvent actionEvent) {
        boolean selectedFind=false;
        for(DocOrderInvoiceExpense invoice: docOrderInvoiceListTable.getItems()){
            if(invoice.isSelected()){
                selectedFind=true;
            }
        }
        if(selectedFind){
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, Translation.translate("docorderinvoice.cancel.confirm"), ButtonType.YES, ButtonType.NO);
            alert.showAndWait();

            if(!alert.getResult().equals(ButtonType.YES)){
                cbSelectAll.setSelected(false);
                handleSelectAll(null);
                return;
            }
        }

        for(DocOrderInvoiceExpense invoice: docOrderInvoiceListTable.getItems()){
            if(invoice.isSelected()){
                cancelOrderList.add(invoice);
            }
        }
        if(!selectedFind){
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.docorderinvoice.notselected"), ButtonType.OK);
            alert.showAndWait();
        }else{
            bnCancel.setDisable(true);
            cancel(cancelOrderList.get(0));
        }
    }

    public void handleClearFilter(ActionEvent actionEvent) {
        cbStatus.getSelectionModel().select(null);
        // Affiliate checks are cleared only when more than one affiliate is offered, so a lone
        // affiliate that was checked automatically stays checked. Warehouse items are dropped only
        // when the affiliates were cleared.
        if(cbAffiliate.getItems().size()>1) {
            cbAffiliate.getCheckModel().clearChecks();
        }
        if(cbAffiliate.getItems().size()>1||cbWarehouse.getItems().size()>1) {
            cbWarehouse.getCheckModel().clearChecks();
        }
        if(cbAffiliate.getItems().size()>1) {
            cbWarehouse.getItems().clear();
        }
        cbTareType.getSelectionModel().select(null);
        tfCode.setText("");
        tfProductArticle.setText("");
        tfProductName.setText("");
        dpdateCreateFrom.setValue(null);
        dpdateCreateTo.setValue(null);
        // Resetting the search ids means the next lookup replies restore nothing. This method does
        // not reload the list.
        affiliateSearchIds=null;
        warehouseSearchIds=null;
        statusSearchId=null;
        tareTypeId=null;

        cbProductExists.setSelected(false);
        cbTareExists.setSelected(false);
        cbFictitiousGathering.setSelected(false);
    }

    /**
     * Ignored while a task dialog is open. Otherwise it looks up invoices by barcode across four
     * statuses, a wider set than the list's two, and the reply opens the single match.
     */
    public void onBarcodeScanned(String barcode) {
        logger.debug("DocOrderIntrawarehouseImplementationListController barcode="+barcode);

        if(taskEditController!=null){
            return;
        }

        FilteredTableRequest params=new FilteredTableRequest();
        Map<String,Object> filterMap=params.getFilterMap();

        filterMap.put("operationType", operationType);
        StringBuilder sb=new StringBuilder();
        sb.append("FOR_SELECTION").append(",").append("SELECTION_PROCESS").append(",")
                .append("CONFIRMATION_SELECTION").append(",").append("SELECTION_CONFIRMED");

        filterMap.put("statusId", sb.toString());
        filterMap.put("barcode",barcode);
        filterMap.put("isarchive", false);//Для списка не извлекаем объекты помеченные на удаление

        PostDocOrderInvoiceByOrderBarcodeRequest req=new PostDocOrderInvoiceByOrderBarcodeRequest(params,this, REQ_DOC_ORDER_ORDERBARCODE_LIST);
        synchronized (this) {
            // The latch is swapped for one with one more count than now, so replies already due
            // stay counted and the barcode reply is added.
            requestsToSent=new CountDownLatch((int)requestsToSent.getCount()+1);
        }
        req.makeRequest();

    }
}
