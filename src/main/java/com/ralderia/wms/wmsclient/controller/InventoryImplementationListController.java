/*
 * A JavaFX controller for a tab that lists inventory document-order invoices, filtered by
 * affiliate, warehouse, code, inventory code, responsible employee and creation dates, and paged
 * through the scrollable base class. Requests are sent with one of the REQ_ string keys, and their
 * answers come back through responseDone or responseError, which branch on that key and post UI
 * changes with Platform.runLater. refreshContent reloads the filter sources and counts the
 * outstanding ones in the requestsToSent latch; the invoice list is reloaded only after that count
 * reaches zero, and only once the search button has set searchDown. Confirm and cancel work
 * through a queue of checked rows one at a time, each answer starting the next row. init must run
 * before refreshContent, because refreshContent reads currEmployee.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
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
import com.ralderia.wms.wmsclient.net.request.ConfirmInventoryRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceByOrderBarcodeRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.EmployeeChoiceDialog;
import com.ralderia.wms.wmsclient.stage.InventoryImplementationEditDialog;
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

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InventoryImplementationListController extends DataScrollableController<DocOrderInvoice> implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<DocOrderInvoice> {

    /**
     * Request keys passed to every request and matched in responseDone and responseError; they
     * must stay distinct, or one answer would run several branches.
     */
    private static final String REQ_DOC_ORDER_INVOICE_LIST = "docorder_invoice_list";
    private static final String REQ_DOC_ORDER_ORDERBARCODE_LIST = "docorder_invoice_orderbarcode";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_RESPONSIBLE_CHECK = "responsible_check";
    private final Logger logger = LoggerFactory.getLogger(InventoryImplementationListController.class);

    /**
     * The answers to these two requests advance the confirm and cancel queues.
     */
    private static final String REQ_DOC_ORDER_INVOICE_INVENTORY_CANCEL = "docorder_invoice_inventory_cancel";
    private static final String REQ_DOC_ORDER_INVOICE_INVENTORY_CONFIRM = "docorder_invoice_inventory_confirm";


    /**
     * Loaded in init from the metadata cache; getModelMetadataName reads its model name, so it is
     * null until init runs.
     */
    private ModelMetaData modelMetaData;

    @FXML
    private BorderPane tablePane;

    @FXML
    private Button bnExport;

    @FXML
    private ModelTable<DocOrderInvoice> docOrderInvoiceListTable;

    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;

    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;

    @FXML
    private TextField tfCode;

    @FXML
    private TextField tfInventoryCode;

    @FXML
    private TextField tfResponsible;

    @FXML
    private DatePicker dpdateCreateFrom;

    @FXML
    private DatePicker dpdateCreateTo;

    /**
     * Chosen in handleResponsibleChoice and sent as the createdEmployeeId filter; a refresh
     * replaces it with the server's copy, which may be null and then clears the filter.
     */
    private Employee responsibleEmployee;

    @FXML
    private Label lCountRows;

    @FXML
    private CheckBox cbSelectAll;

    @FXML
    private Button bnCancel;

    @FXML
    private Button bnConfirm;

    private TabHolder tabHolder;

    private ContentTab contentTab;

    private Employee currEmployee;

    /**
     * Edit and add both come from the WRITE permission on docorder_inventory; edit decides whether
     * the confirm button is visible and delete whether the cancel button is.
     */
    private boolean permissionToEdit;
    private boolean permissionToAdd;
    private boolean permissionToDelete;

    /**
     * Work queues for confirm and cancel: the head is removed as it is processed, and each answer
     * or error starts the next head. The list response re-enables a button only while its queue is
     * empty.
     */
    private List<DocOrderInvoice> confirmOrderList = new ArrayList<>();
    private List<DocOrderInvoice> cancelOrderList = new ArrayList<>();

    /**
     * Set only while an edit dialog is open; while set, scanned barcodes are ignored and
     * refreshContent is passed on to it.
     */
    private InventoryImplementationEditController inventoryImplementationEditController;

    /**
     * Counts the filter-source answers still expected in the current refresh round. It is
     * replaced, not reset, at each round, and responseDone stops early while its count is above
     * zero.
     */
    private CountDownLatch requestsToSent;

    /**
     * Sent as the operationType filter in both the list and the barcode requests.
     */
    private int operationType;

    /**
     * Rows that were checked when a refresh began, checked again by id after the list reloads,
     * since the reloaded rows are new objects. selectedItems is true when a new snapshot may be
     * taken; it is cleared when the snapshot is taken and set again when the list is applied, so
     * refreshes that come before the list arrives keep the first snapshot.
     */
    private List<DocOrderInvoice> selectedList = new ArrayList<>();
    private boolean selectedItems = true;

    /**
     * listRequest marks a list reload that is waiting for the filter answers. searchDown becomes
     * true on the first search; before that, refreshes and sort changes do not load the list.
     */
    private boolean listRequest = false;
    private boolean searchDown = false;

    /**
     * Comma-joined ids that were checked before the combo boxes are reloaded, so the reload can
     * check the same entries again.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;

    /**
     * Daemon timer that replays a blocked refreshContent once a second until the pending round
     * ends.
     */
    private Timer timer;

    /**
     * Joins the ids of the checked affiliates with commas, for example ids a and b give "a,b". It
     * returns null rather than an empty string when nothing is checked, and callers use null to
     * mean no affiliate filter.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate a : affiliates) {
            if (!sb.toString().equals(""))
                sb.append(",");
            sb.append(a.getId().toString());
        }
        if (!sb.toString().equals(""))
            return sb.toString();
        return null;
    }

    /**
     * Same joining as getAffiliateIds for the checked warehouses, with null when none is checked.
     */
    private String getWarehouseIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Warehouse> warehouses = cbWarehouse.getCheckModel().getCheckedItems();
        for (Warehouse wh : warehouses) {
            if (!sb.toString().equals(""))
                sb.append(",");
            sb.append(wh.getId().toString());
        }
        if (!sb.toString().equals(""))
            return sb.toString();
        return null;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * Reloads the filter sources and, when a search has been made, the list. changedObjectNames
     * names the object types that changed, and an empty list means all of them.
     */
    public void refreshContent(List<String> changedObjectNames) {
        // While a list reload is still waiting for filter answers, no new round starts. Instead,
        // one timer begins at once and runs this method again every second on the FX thread with
        // the same names, until the latch reaches zero or listRequest is cleared. The timer is
        // then cancelled here.
        if(listRequest && requestsToSent != null && requestsToSent.getCount() > 0) {
            logger.debug("Timer is started...InventoryImplementationListController");
            if(timer == null) {
                timer = new Timer(true);
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Platform.runLater(()-> refreshContent(changedObjectNames));
                    }
                };
                timer.schedule(timerTask, 0, 1000);
            }
            return;
        } else {
            if(timer != null) {
                logger.debug("Timer is stopped...InventoryImplementationListController");
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
        // Saves the current checks, because the reload answers clear the combo boxes before
        // checking the saved ids again.
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        // Takes the snapshot of checked rows only if none is pending from an earlier refresh.
        if(selectedItems) {
            selectedItems = false;
            selectedList = docOrderInvoiceListTable.getItems().stream().filter(doc -> doc.isSelected()).collect(Collectors.toList());
        }
        int requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetEmployeeRequest employeeRequest = null;
        // A change to affiliates, warehouses or storage areas reloads the affiliate list, which in
        // turn reloads the warehouses.
        boolean affiliateChange = (changedObjectNames.size() == 0)
                || changedObjectNames.contains("affiliate")
                || changedObjectNames.contains("warehouse")
                || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;
            // Admins get every affiliate; other users get only the affiliates linked to their
            // employee record.
            if(currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        // Counts the warehouse request that the affiliate answer sends through loadWarehouses when
        // saved checks survive. For example, a full refresh with affiliates checked and a
        // responsible employee set expects three answers: affiliates, warehouses and the employee.
        if(affiliateChange && affiliateSearchIds != null) {
            requestCount++;
        }
        boolean employeeChange = (changedObjectNames.size() == 0) || changedObjectNames.contains("employee");
        if(employeeChange && responsibleEmployee != null) {
            employeeRequest = new GetEmployeeRequest(responsibleEmployee.getId(), this, REQ_RESPONSIBLE_CHECK);
            requestCount++;
        }

        // The latch is made before any request is sent, so that quick answers count down this
        // round's latch and not the previous one.
        requestsToSent = new CountDownLatch(requestCount);
        if(affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if(affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }
        if(employeeChange && responsibleEmployee != null) {
            employeeRequest.makeRequest();
        }
        // With answers pending, the list waits for listRequest to be picked up once the count
        // reaches zero. With none pending, the list loads now under a latch of one, which its own
        // answer counts down.
        if(searchDown) {
            if(requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
            }
        }
        // Both buttons stay disabled until the list answer re-enables them.
        bnCancel.setDisable(true);
        bnConfirm.setDisable(true);
        if(inventoryImplementationEditController != null)
            inventoryImplementationEditController.refreshContent();
    }

    /**
     * Empties the warehouse box before requesting the warehouses of the given comma-joined
     * affiliate ids; the answer fills the box and checks the saved warehouseSearchIds again.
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
        // When the affiliate popup closes, the warehouses are reloaded for the checked affiliates
        // while the current warehouse checks are kept for restoring. With no affiliate checked,
        // the warehouse box is emptied.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, (e) -> {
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
        if(currEmployee.havePermission(ModelMetaDataCache.getInstance().get("docorder_inventory").getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        permissionToAdd = false;
        if(currEmployee.havePermission(ModelMetaDataCache.getInstance().get("docorder_inventory").getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToAdd = true;
        }
        permissionToDelete = false;
        if(currEmployee.havePermission(ModelMetaDataCache.getInstance().get("docorder_inventory").getModelName(), EmployeePermissions.Permission.DELETE)) {
            permissionToDelete = true;
        }
        if(!permissionToDelete) {
            bnCancel.setVisible(false);
        }
        if(!permissionToEdit) {
            bnConfirm.setVisible(false);
        }

        // The table uses the docorder_invoice_select_inventory metadata, while the permissions
        // above are read from docorder_inventory.
        modelMetaData = ModelMetaDataCache.getInstance().get("docorder_invoice_select_inventory");
        docOrderInvoiceListTable.setSortListener(this);
        docOrderInvoiceListTable.init(modelMetaData, this);
        docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);
    }

    @Override
    public void getList(List<String> order, int start, int count) {
        if(order == null || order.size() == 0) {
            order = docOrderInvoiceListTable.getSort();
        }

        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();

        filterMap.put("operationType", operationType);
        StringBuilder sb = new StringBuilder();
        // The list always covers the four inventory statuses, sent as one comma-joined statusId
        // value.
        sb.append("INVENTORY_FOR_WORK").append(",").append("INVENTORY_WORK").append(",").append("INVENTORY_WAITING_CONFIRMATION").append(",").append("INVENTORY_CONFIRM");
        filterMap.put("statusId", sb.toString());

        if(afiliateIds != null)
            filterMap.put("affiliateIds", afiliateIds);
        if(warehouseIds != null)
            filterMap.put("warehouseIds", warehouseIds);
        // Blank text fields are left out of the filter instead of being sent as empty strings.
        if(tfCode.getText() != null && !tfCode.getText().equals("")) 
            filterMap.put("code", tfCode.getText());
        if(tfInventoryCode.getText() != null && !tfInventoryCode.getText().equals("")) 
            filterMap.put("inventoryCode", tfInventoryCode.getText());
        if(responsibleEmployee != null)
            filterMap.put("createdEmployeeId", responsibleEmployee.getId());
        // Dates are sent as year-month-day text; a bound that is not set is left out, so the range
        // may be open on either side.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if(dpdateCreateFrom.getValue() != null)
            filterMap.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
        if(dpdateCreateTo.getValue() != null)
            filterMap.put("toCreateDate", dpdateCreateTo.getValue().format(df));

        filterMap.put("isarchive", false);

        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);

        PostDocOrderInvoiceListRequest req = new PostDocOrderInvoiceListRequest(params, this, REQ_DOC_ORDER_INVOICE_LIST);
        req.makeRequest();
    }

    @FXML
    private void handleTableClick(MouseEvent ev) {
        if(ev.getClickCount() == 1) {
            return;
        }
        if(docOrderInvoiceListTable.checkMouseEventOnHeader(ev))
            return;
        editSelectedDocOrderInvoice();
    }

    /**
     * Writes the current table rows to a new temporary .xlsx file and opens it with the desktop's
     * default application. Failures to create or open the file are rethrown as unchecked
     * exceptions.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("DocOrderInvoiceList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if(file != null) {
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
     * Opens the column settings for the table. listViewOnly and selectable are forced to true and
     * false only while the dialog is shown, and are put back on both OK and cancel.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = docOrderInvoiceListTable.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if(dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            // Re-initialising the table with the new metadata drops its rows, so copies are built
            // first, with their change time set from the originals, and then added back.
            List<DocOrderInvoice> items = new ArrayList<>();
            for (DocOrderInvoice item : docOrderInvoiceListTable.getItems()) {
                items.add(new DocOrderInvoice(item));
                items.get(items.size()-1).setChangeTime(item.getChangeTime());
            }
            docOrderInvoiceListTable.init(md, this);
            docOrderInvoiceListTable.getItems().addAll(items);
            docOrderInvoiceListTable.refresh();
            docOrderInvoiceListTable.updateWidth(docOrderInvoiceListTable.getWidth());
            docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);
            // Stores the new layout on the server; its answer has no branch in responseDone.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    @FXML
    private void handleTableKeyPress(KeyEvent ev) {
        if(ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedDocOrderInvoice();
            return;
        }
        if(ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP
                || ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    /**
     * Does nothing when no row is selected.
     */
    private void editSelectedDocOrderInvoice() {
        DocOrderInvoice invoice = docOrderInvoiceListTable.getSelectionModel().getSelectedItem();
        if(invoice != null)
            editObject(invoice);
    }

    /**
     * Selects the first row with the given id. Used after a reload, where the rows are new objects
     * and the old selection cannot be reused.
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
     * Synchronized on this, like the latch replacement in onBarcodeScanned, so that a countdown
     * and the replacement of requestsToSent do not interleave across network threads.
     */
    private synchronized void countDownRequests() {
        requestsToSent.countDown();
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if(REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            // The latch is counted down on the network thread, before the UI update runs.
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            countDownRequests();
            Platform.runLater(()-> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);

                // A single affiliate is checked automatically. Otherwise the affiliates are
                // checked again if their id appears in the saved comma-joined string.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else if (affiliateSearchIds != null) {
                    for (int i = 0; i < affiliateList.size(); i++) {
                        if (affiliateSearchIds != null && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                            cbAffiliate.getCheckModel().check(i);
                        }
                    }
                }

                // Checked affiliates trigger a warehouse reload; that request was counted in
                // refreshContent when saved checks existed.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }

                // The list is reloaded here only when no affiliate stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && affiliateIds == null && affiliateSearchIds != null) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);;
                }
            });
            logger.debug("Affiliates loaded...InventoryImplementationListController");
        }

        if(reqKey.equals(REQ_WAREHOUSE_LIST)) {
            // Mirrors the affiliate branch: fills the warehouse box, checks a single warehouse
            // automatically, otherwise checks the saved warehouses again.
            List<Warehouse> warehouseList = (List<Warehouse>)resultInstance;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            countDownRequests();
            Platform.runLater(()-> {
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

                String warehouseIds = getWarehouseIds();

                // The list is reloaded here only when no warehouse stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);;
                }
            });
            logger.debug("Warehouses loaded...InventoryImplementationListController");
        }

        if(reqKey.equals(REQ_RESPONSIBLE_CHECK)) {
            // The server's copy replaces the chosen employee, and the text field follows it; a
            // null result clears both the field and the filter.
            responsibleEmployee = (Employee) resultInstance;
            countDownRequests();
            if(responsibleEmployee == null) {
                Platform.runLater(() -> tfResponsible.setText(""));
            } else {
                String responsibleName = responsibleEmployee.toString();
                Platform.runLater(() -> tfResponsible.setText(responsibleName));
            }
        }

        if(REQ_DOC_ORDER_INVOICE_LIST.equals(reqKey)) {
            // Applies one page: it updates the paging totals, keeps the selected row and scroll
            // position, checks the snapshot rows again, and re-enables the buttons.
            FilteredTableResponse<DocOrderInvoice> resp = (FilteredTableResponse<DocOrderInvoice>) resultInstance;
            ObservableList<DocOrderInvoice> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();
            countDownRequests();

            // Clears the pending reload, so the check at the end of this method does not load the
            // list again.
            listRequest = false;

            Platform.runLater(() -> {
                totalRows = rowCount;
                startRow = resp.getStart();
                // A button is re-enabled only if it is shown and its queue is empty; a running
                // confirm or cancel keeps it disabled.
                if(bnConfirm.isDisabled() && bnConfirm.isVisible() && confirmOrderList.size() == 0)
                    bnConfirm.setDisable(false);
                if(bnCancel.isDisabled() && bnCancel.isVisible() && cancelOrderList.size() == 0)
                    bnCancel.setDisable(false);
                DocOrderInvoice invoice = docOrderInvoiceListTable.getSelectionModel().getSelectedItem();
                lastScrollIndex = docOrderInvoiceListTable.getFirstVisibleIndex();
                docOrderInvoiceListTable.getItems().clear();
                docOrderInvoiceListTable.setItems(rows);
                docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                // Shows the range on screen. For example, start 0 with 50 rows loaded out of 120
                // shows 1 - 50 from 120, and an empty result shows 0 - 0 from 0.
                lCountRows.setText(Translation.translate("common.browsing") + " " + (totalRows > 0 ? startRow + 1 : 0) + " - " + (startRow + loadedRows)
                        + " " + Translation.translate("common.from") + " " + totalRows);

                if (invoice != null) {
                    selectObjectById(invoice.getId());
                }
                addScrollBarListener();
                for(DocOrderInvoice selectedInvoice : docOrderInvoiceListTable.getItems()) {
                    for (DocOrderInvoice docOrderInvoice : selectedList) {
                        if (docOrderInvoice.getId().equals(selectedInvoice.getId())) {
                            selectedInvoice.setSelected(true);
                            break;
                        }
                    }
                }
                docOrderInvoiceListTable.refresh();
                // Allows the next refresh to take a new snapshot of the checked rows.
                selectedItems = true;
            });
            logger.debug("List loaded...InventoryImplementationListController");
        }

        if(reqKey.equals(REQ_DOC_ORDER_ORDERBARCODE_LIST)) {
            // The barcode must match exactly one invoice; none or several show an error. A single
            // match opens the editor, and while the editor is open further scans are ignored.
            List<DocOrderInvoice> resp = (List<DocOrderInvoice>) resultInstance;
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

                if(resp.size() == 1) {
                    InventoryImplementationEditDialog dlg = new InventoryImplementationEditDialog(tabHolder.getOwnerWindow(), resp.get(0));
                    inventoryImplementationEditController = dlg.getController();
                    dlg.showAndWait();
                    inventoryImplementationEditController = null;
                }
            });
        }

        // After each confirm answer, the next queued row is sent. When the queue is empty, a task
        // message goes to the update endpoint. The button itself is re-enabled by a later list
        // answer.
        if(REQ_DOC_ORDER_INVOICE_INVENTORY_CONFIRM.equals(reqKey)) {
            Platform.runLater(() -> {
                docOrderInvoiceListTable.refresh();
                if(confirmOrderList.size() > 0) {
                    confirm(confirmOrderList.get(0));
                } else {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                }
            });
        }

        // Cancels chain the same way as confirms.
        if(REQ_DOC_ORDER_INVOICE_INVENTORY_CANCEL.equals(reqKey)) {
            Platform.runLater(() -> {
                docOrderInvoiceListTable.refresh();
                if (cancelOrderList.size() > 0) {
                    cancel(cancelOrderList.get(0));
                } else {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                }
            });
        }

        // Reached only once the latch is at zero, so the await returns at once; a reload is then
        // started if one is waiting.
        if(requestsToSent.getCount() > 0) return;
        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Platform.runLater(() -> {
            if(listRequest) {
                getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);;
            }
        });

    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        if (requestsToSent != null && (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_LIST.equals(reqKey) || REQ_RESPONSIBLE_CHECK.equals(reqKey) || REQ_DOC_ORDER_ORDERBARCODE_LIST.equals(reqKey))) {
            // A failed filter list or barcode request counts as answered, together with the
            // dependent lists a filter list would have requested.
            countDownRequests();
            // The warehouse request counted in refreshContent will never be sent once the
            // affiliate request fails, so its count is removed here as well.
            if ((REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)) && affiliateSearchIds != null) countDownRequests();
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        // A server error carries a JSON ServerResponse in the exception message; if parsing fails,
        // the exception's own text is shown.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            // not a server response; fall back to the exception message
        }
        String msg;
        if(resp != null) {
            if(resp.getData() != null) {
                try {
                    // The translated message is filled with the response data when there is any;
                    // if formatting throws, the plain translation is used.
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

            docOrderInvoiceListTable.refresh();
            // Status 452 also sends a task message. After any error, each queue either goes on
            // with its next row, or, when empty, re-enables its button and sends a task message.
            if (status == 452) {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
            }
            if(confirmOrderList.size() > 0) {
                confirm(confirmOrderList.get(0));
            } else {
                bnConfirm.setDisable(false);
                Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
            }
            if(cancelOrderList.size() > 0) {
                cancel(cancelOrderList.get(0));
            } else {
                bnCancel.setDisable(false);
                Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
            }
        });
    }

    @Override
    public void handleSortChanged(List<String> sortFields) {
        if(!searchDown) return;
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
     * Marks that a search was made, which allows refreshes and sort changes to load the list, then
     * loads the first page with the table's current sort.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        handleSortChanged(docOrderInvoiceListTable.getSort());
    }

    /**
     * The responsible filter changes only when the dialog ends with OK.
     */
    public void handleResponsibleChoice() {
        EmployeeChoiceDialog dlg = new EmployeeChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if(ButtonType.OK.equals(dlg.getResult())) {
            responsibleEmployee = dlg.getSelectedEmployee();
            tfResponsible.setText(responsibleEmployee.toString());
        }
    }

    /**
     * Clears the filter fields and the saved ids, so the next refresh restores no checks. A lone
     * affiliate keeps its check. The warehouse list is emptied only when there are several
     * affiliates, since closing the affiliate popup then reloads it.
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
        tfCode.setText("");
        tfInventoryCode.setText("");
        tfResponsible.setText("");
        responsibleEmployee = null;
        dpdateCreateFrom.setValue(null);
        dpdateCreateTo.setValue(null);
        affiliateSearchIds = null;
        warehouseSearchIds = null;
    }

    @Override
    public void editObject(DocOrderInvoice object) {
        if(object == null)
            return;
        InventoryImplementationEditDialog dlg = new InventoryImplementationEditDialog(tabHolder.getOwnerWindow(), object);
        inventoryImplementationEditController = dlg.getController();
        dlg.showAndWait();
        inventoryImplementationEditController = null;
    }

    @Override
    public void removeObject(DocOrderInvoice object) {
    }

    /**
     * Copies the select-all checkbox into every loaded row's selected flag.
     */
    public void handleSelectAll(ActionEvent actionEvent) {
        boolean selected = cbSelectAll.isSelected();
        for(DocOrderInvoice invoice : docOrderInvoiceListTable.getItems()) {
            invoice.setSelected(selected);
        }
        docOrderInvoiceListTable.refresh();
    }

    /**
     * Takes the given row off the queue, which advances the head. Rows that are waiting for
     * confirmation or already confirmed are not sent: an error names the order code, or the
     * inventory code when there is no code, and the next row is scheduled. Other rows are sent to
     * the server, and the answer continues the queue.
     */
    private void confirm(DocOrderInvoice invoice) {
        DocOrder order = invoice.getDocOrder();
        confirmOrderList.remove(invoice);
        if(order.getStatus().getId().equals("INVENTORY_WAITING_CONFIRMATION")
                || order.getStatus().getId().equals("INVENTORY_CONFIRM")) {
            String code = order.getCode() != null ? order.getCode() : order.getInventoryCode();
            String msg = String.format(Translation.translate("inventory.confirm.error"), code);
            AlertDialog dlg = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK);
            dlg.showAndWait();
            invoice.setSelected(false);
            docOrderInvoiceListTable.refresh();
            Platform.runLater(() -> {
                if(confirmOrderList.size() > 0) {
                    confirm(confirmOrderList.get(0));
                } else {
                    bnConfirm.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                }
            });
            return;
        }
        invoice.setSelected(false);
        ConfirmInventoryRequest req = new ConfirmInventoryRequest(order, this, REQ_DOC_ORDER_INVOICE_INVENTORY_CONFIRM);
        req.makeRequest();
    }

    /**
     * Queues every checked row and clears select-all. With none checked it shows an error;
     * otherwise it disables the button and starts with the first queued row.
     */
    public void handleConfirm(ActionEvent actionEvent) {
        boolean selectedFind = false;
        for(DocOrderInvoice invoice : docOrderInvoiceListTable.getItems()) {
            if(invoice.isSelected()) {
                selectedFind = true;
                confirmOrderList.add(invoice);
            }
        }
        cbSelectAll.setSelected(false);
        if(!selectedFind) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.inventory.notselected"), ButtonType.OK);
            alert.showAndWait();
        } else {
            bnConfirm.setDisable(true);
            confirm(confirmOrderList.get(0));
        }
    }

    /**
     * Only orders in INVENTORY_FOR_WORK are sent for cancelling; other orders report an error and
     * the queue moves on.
     */
    private void cancel(DocOrderInvoice invoice) {
        DocOrder order = invoice.getDocOrder();
        cancelOrderList.remove(invoice);
        if(!order.getStatus().getId().equals("INVENTORY_FOR_WORK")) {
            String code = order.getCode() != null ? order.getCode() : order.getInventoryCode();
            String msg = String.format(Translation.translate("inventory.cancel.error"), code);
            AlertDialog dlg = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK);
            dlg.showAndWait();
            invoice.setSelected(false);
            docOrderInvoiceListTable.refresh();
            Platform.runLater(() -> {
                if(cancelOrderList.size() > 0) {
                    cancel(cancelOrderList.get(0));
                } else {
                    bnCancel.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                }
            });
            return;
        }
        invoice.setSelected(false);
        CancelDocOrderRequest req = new CancelDocOrderRequest(order, this, REQ_DOC_ORDER_INVOICE_INVENTORY_CANCEL);
        req.makeRequest();
    }

    /**
     * Only checked rows that are not yet confirmed count. The user must confirm once; declining
     * unchecks every row. Confirmed rows that are checked are skipped, and if only those are
     * checked, the not-selected error is shown.
     */
    public void handleCancel(ActionEvent actionEvent) {
        boolean selectedFind = false;
        for(DocOrderInvoice invoice : docOrderInvoiceListTable.getItems()) {
            if(invoice.isSelected() && !invoice.getDocOrder().getStatus().getId().equals("INVENTORY_CONFIRM")) {
                selectedFind = true;
            }
        }
        if(selectedFind) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, Translation.translate("inventory.cancel.confirm"), ButtonType.YES, ButtonType.NO);
            alert.showAndWait();
            if(!alert.getResult().equals(ButtonType.YES)) {
                cbSelectAll.setSelected(false);
                handleSelectAll(null);
                return;
            }
        }
        for(DocOrderInvoice invoice : docOrderInvoiceListTable.getItems()) {
            if(invoice.isSelected() && !invoice.getDocOrder().getStatus().getId().equals("INVENTORY_CONFIRM")) {
                cancelOrderList.add(invoice);
            }
        }
        cbSelectAll.setSelected(false);
        if(!selectedFind) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.inventory.notselected"), ButtonType.OK);
            alert.showAndWait();
        } else {
            bnCancel.setDisable(true);
            cancel(cancelOrderList.get(0));
        }
    }

    /**
     * Looks up the invoice by order barcode with the same status filter as the list. Scans are
     * ignored while an editor is open.
     */
    public void onBarcodeScanned(String barcode) {
        logger.debug("InventoryImplementationListController barcode=" + barcode);
        if(inventoryImplementationEditController != null)
            return; 
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        filterMap.put("operationType", operationType);
        StringBuilder sb = new StringBuilder();
        sb.append("INVENTORY_FOR_WORK").append(",").append("INVENTORY_WORK").append(",").append("INVENTORY_WAITING_CONFIRMATION").append(",").append("INVENTORY_CONFIRM");
        filterMap.put("statusId", sb.toString());
        filterMap.put("barcode", barcode);
        filterMap.put("isarchive", false);
        PostDocOrderInvoiceByOrderBarcodeRequest req = new PostDocOrderInvoiceByOrderBarcodeRequest(params, this, REQ_DOC_ORDER_ORDERBARCODE_LIST);
        // Replaces the latch with one counting one more, so that the barcode answer's countdown
        // does not use up the count of a refresh round that is still pending.
        synchronized (this) {
            requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 1);
        }
        req.makeRequest();
    }
}
