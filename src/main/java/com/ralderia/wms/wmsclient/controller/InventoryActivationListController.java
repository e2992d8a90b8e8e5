/*
 * Shows inventory document orders in status NEW for one operation type in a filterable, paged
 * table, and lets the user activate or cancel the checked orders. refreshContent reloads the
 * affiliate list and the chosen creator. The shared latch requestsToSent counts the filter
 * responses still owed, and responseDone or responseError counts them down. When listRequest is
 * set, the table fetch is made once they finish. Search and sort changes go through
 * handleSortChanged to getList, whose response replaces the rows, restores the row selection and
 * re-checks rows by id. Activation and cancellation run as queues that send one request at a time
 * and move on from each response.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderStatus;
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
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderByOrderBarcodeRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.EmployeeChoiceDialog;
import com.ralderia.wms.wmsclient.stage.InventoryActivationViewDialog;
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

/**
 * The paging fields startRow, rowsCount, totalRows, loadedRows and lastScrollIndex, and
 * ROWS_PER_PAGE, are inherited and not declared here. Network callbacks may arrive off the FX
 * thread, so every UI change in them is posted with Platform.runLater.
 */
public class InventoryActivationListController extends DataScrollableController<DocOrder> implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<DocOrder> {
    /**
     * Each request carries one of these keys, and responseDone and responseError choose their
     * branch by comparing against them.
     */
    private final static String REQ_DOC_ORDER_LIST = "docorder_list";
    private final static String REQ_DOC_ORDER_ORDERBARCODE_LIST = "docorder_orderbarcode";
    private final static String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private final static String REQ_AFFIIATE_LIST = "affiliate_list";
    private final static String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private final static String REQ_WAREHOUSE_LIST = "warehouse_list";
    private final static String REQ_RESPONSIBLE_CHECK = "responsible_check";

    private final static String REQ_DOC_ORDER_INVOICE_INVENTORY_CANCEL = "docorder_invoice_inventory_cancel";
    private final static String REQ_SAVE_DOCORDER_INVOICE = "docorder_invoice_save";

    private final Logger logger = LoggerFactory.getLogger(InventoryActivationListController.class);
    @FXML
    private BorderPane tablePane;
    @FXML
    private Button bnExport;
    private ModelMetaData modelMetaData;
    private TabHolder tabHolder;
    private ContentTab contentTab;

    @FXML
    private ModelTable<DocOrder> docOrderListTable;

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

    private Employee responsibleEmployee;

    @FXML
    private Label lCountRows;

    @FXML
    private CheckBox cbSelectAll;

    @FXML
    private Button bnCancel;

    @FXML
    private Button bnActivate;

    private Employee currEmployee;
    private boolean permissionToEdit, permissionToAdd, permissionToDelete;

    /**
     * Counts filter requests still owed a response. It is created in refreshContent with the
     * number sent, counted down in countDownRequests, and raised by one for each barcode scan.
     */
    private CountDownLatch requestsToSent;

    /**
     * Sent as the operationType filter in both the list query and the barcode query.
     */
    private int operationType;

    /**
     * Snapshot of the rows checked at refresh time. After the list reloads, rows with the same id
     * are checked again, because the new rows are different objects.
     */
    private List<DocOrder> selectedList = new ArrayList<>();

    /**
     * When true, refreshContent may take a new snapshot. It is cleared after the snapshot and set
     * again once the list response has re-applied it, so a second refresh before the reload keeps
     * the first snapshot.
     */
    private boolean selectedItems = true;

    /**
     * Set when a table fetch is owed but has to wait until the filter lists have been answered.
     */
    private boolean listRequest = false;

    /**
     * Stays false until the search button is pressed. Until then, refreshes and sort changes never
     * fetch the table.
     */
    private boolean searchDown = false;

    /**
     * Comma-joined ids of the affiliates checked at refresh time. They are used to re-check the
     * same affiliates after the combo is refilled.
     */
    private String affiliateSearchIds;

    private String warehouseSearchIds;

    /**
     * While an earlier refresh is still waiting on responses, this timer retries refreshContent
     * once per second.
     */
    private Timer timer;

    /**
     * True while a view dialog is open. Barcode scans are ignored during that time.
     */
    private boolean dialogVisible = false;

    /**
     * Joins the ids of the checked affiliates with commas, for example "a,b" for two checked
     * items. Returns null rather than an empty string when nothing is checked, so callers test for
     * null.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate affiliate : affiliates) {
            // The builder is still empty only before the first id, so a comma goes before every id
            // except the first.
            if (!sb.toString().equals("")) sb.append(",");
            sb.append(affiliate.getId().toString());
        }
        if (!sb.toString().equals("")) {
            return sb.toString();
        }
        return null;
    }

    /**
     * Works the same way as getAffiliateIds, over the checked warehouses.
     */
    private String getWarehouseIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Warehouse> warehouses = cbWarehouse.getCheckModel().getCheckedItems();
        for (Warehouse wh : warehouses) {
            if (!sb.toString().equals("")) sb.append(",");
            sb.append(wh.getId().toString());
        }
        if (!sb.toString().equals("")) {
            return sb.toString();
        }
        return null;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * An empty changedObjectNames list means a full refresh. If the last refresh still owes a
     * table fetch, this call only starts the retry timer and returns. Otherwise it stops that
     * timer and sends a new round of filter requests.
     */
    public void refreshContent(List<String> changedObjectNames) {
        if (listRequest && requestsToSent != null && requestsToSent.getCount() > 0) {
            logger.debug("Timer is started...InventoryActivationListController");
            if (timer == null) {
                // Timer(true) creates a daemon thread. The task runs on that thread, so it posts
                // the retry back to the FX thread.
                timer = new Timer(true);
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Platform.runLater(() -> refreshContent(changedObjectNames));
                    }
                };
                timer.schedule(timerTask, 0L, 1000L);
            }
            return;
        } else {
            if (timer != null) {
                logger.debug("Timer is stopped...InventoryActivationListController");
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }
        // The current checks are captured now because the responses clear and refill both combos.
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        if (selectedItems) {
            selectedItems = false;
            selectedList = docOrderListTable.getItems().stream().filter(doc -> doc.isSelected()).collect(Collectors.toList());
        }
        int requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetEmployeeRequest employeeRequest = null;
        // Changes to affiliates, warehouses or storage areas all reload the affiliate list, and
        // the warehouse list follows from it.
        boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate") ||
                changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        // When affiliates are checked, the affiliate response will also load warehouses, so that
        // response is counted ahead of time. Example: a full refresh with two affiliates checked
        // and a creator chosen gives a count of 3.
        if (affiliateChange && affiliateSearchIds != null) requestCount++;
        boolean employeeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("employee");
        if (employeeChange && responsibleEmployee != null) {
            employeeRequest = new GetEmployeeRequest(responsibleEmployee.getId(), this, REQ_RESPONSIBLE_CHECK);
            requestCount++;
        }
        // The latch is replaced before any request is sent, so no response can count down the old
        // latch for this round.
        requestsToSent = new CountDownLatch(requestCount);
        if (affiliateListRequest != null) affiliateListRequest.makeRequest();
        if (affiliateListForEmployeeRequest != null) affiliateListForEmployeeRequest.makeRequest();
        if (employeeChange && responsibleEmployee != null) {
            employeeRequest.makeRequest();
        }
        // With requests outstanding, the fetch is deferred through listRequest. With none
        // outstanding, the fetch is made now, and a latch of 1 stands for the list response
        // itself.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                getList(docOrderListTable.getSort(), startRow, rowsCount);
            }
        }
        // Both buttons stay disabled until the list response turns them back on.
        bnCancel.setDisable(true);
        bnActivate.setDisable(true);
    }

    /**
     * Clears the old warehouses and their checks first, so nothing from other affiliates stays
     * checked. The result returns under REQ_WAREHOUSE_LIST.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Must run before refreshContent, which reads currEmployee.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        setTable(docOrderListTable);

        //changes warehouse list when changes selected affiliates
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            // When the popup closes, the current warehouse checks are saved first, so the reloaded
            // warehouse list can re-check the ids that still appear.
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
        // Permission is read from the model names in the metadata cache. WRITE on the selection
        // model controls editing and DELETE on the inventory model controls cancelling.
        if (currEmployee.havePermission(ModelMetaDataCache.getInstance().get("docorder_select_inventory").getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        permissionToAdd = false;
        if (currEmployee.havePermission(ModelMetaDataCache.getInstance().get("docorder_select_inventory").getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToAdd = true;
        }
        permissionToDelete = false;
        if (currEmployee.havePermission(ModelMetaDataCache.getInstance().get("docorder_inventory").getModelName(), EmployeePermissions.Permission.DELETE)) {
            permissionToDelete = true;
        }

        // Hiding a button also matters later, because the list response re-enables only visible
        // buttons.
        if (!permissionToDelete) {
            bnCancel.setVisible(false);
        }
        if (!permissionToEdit) {
            bnActivate.setVisible(false);
        }
        // This metadata defines the table columns, and getModelMetadataName returns its model
        // name.
        modelMetaData = ModelMetaDataCache.getInstance().get("docorder_select_inventory_activation");

        docOrderListTable.setSortListener(this);
        docOrderListTable.init(modelMetaData, this);
        docOrderListTable.setCursor(Cursor.DEFAULT);
    }

    /**
     * statusId NEW and operationType are always sent. Every other filter is added only when its
     * field is filled, and dates are sent as yyyy-MM-dd text.
     */
    @Override
    public void getList(List<String> order, int start, int count) {
        // A null or empty sort falls back to the table's current sort.
        if (order == null || order.size() == 0) {
            order = docOrderListTable.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        filterMap.put("operationType", this.operationType);
        filterMap.put("statusId", "NEW");
        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        // Empty text fields are left out of the filter rather than sent as empty strings.
        if (tfCode.getText() != null && !tfCode.getText().equals("")) {
            filterMap.put("code", tfCode.getText());
        }
        if (tfInventoryCode.getText() != null && !tfInventoryCode.getText().equals("")) {
            filterMap.put("inventoryCode", tfInventoryCode.getText());
        }
        if (responsibleEmployee != null) {
            filterMap.put("createdEmployeeId", responsibleEmployee.getId());
        }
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
        PostDocOrderListRequest req = new PostDocOrderListRequest(params, this, REQ_DOC_ORDER_LIST);
        req.makeRequest();
    }

    /**
     * Single clicks only select a row. A double click opens the view dialog, unless it landed on
     * the header.
     */
    @FXML
    private void handleTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) return;
        if (docOrderListTable.checkMouseEventOnHeader(ev)) return;
        editSelectedDocOrder();
    }

    /**
     * Writes the table to a new temporary .xlsx file and opens it with the desktop's default
     * application. Any IOException is rethrown unchecked.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("DocOrderList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (file != null) {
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
     * The dialog is shown with listViewOnly forced on and selectable forced off, and both original
     * flags are put back on OK and on cancel alike. On OK the table is rebuilt with the new
     * metadata and the metadata is saved to the server.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = docOrderListTable.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(),
                md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            // The rows are copied out before init and added back afterwards, so the rebuilt table
            // shows the same rows. The change time is copied separately after the copy
            // constructor.
            List<DocOrder> items = new ArrayList<>();
            for (DocOrder item : docOrderListTable.getItems()) {
                items.add(new DocOrder(item));
                items.get(items.size() - 1).setChangeTime(item.getChangeTime());
            }
            docOrderListTable.init(md, this);
            docOrderListTable.getItems().addAll(items);
            docOrderListTable.refresh();
            docOrderListTable.updateWidth(docOrderListTable.getWidth());
            docOrderListTable.setCursor(Cursor.DEFAULT);
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Enter opens the selected order. The arrow and page keys call the inherited handleScroll, the
     * same as scrolling.
     */
    @FXML
    private void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedDocOrder();
            return;
        }
        if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP ||
                ev.getCode() == KeyCode.PAGE_UP || ev.getCode() == KeyCode.DOWN ||
                ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    private void editSelectedDocOrder() {
        DocOrder order = docOrderListTable.getSelectionModel().getSelectedItem();
        if (order != null) {
            editObject(order);
        }
    }

    /**
     * Matches by id because reloaded rows are new objects, and stops at the first match.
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
     * Synchronized on this, as is the latch replacement in onBarcodeScanned, so a countdown and a
     * replacement never interleave.
     */
    private synchronized void countDownRequests() {
        requestsToSent.countDown();
    }

    /**
     * The countdown for each response happens on the calling thread, before its UI work is posted.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);

            countDownRequests();

            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);

                // A single affiliate is always checked. Otherwise, each affiliate whose id text
                // occurs in affiliateSearchIds is checked again.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else {
                    if (affiliateSearchIds != null) {
                        for (int i = 0; i < affiliateList.size(); i++) {
                            if (affiliateSearchIds != null && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                                cbAffiliate.getCheckModel().check(i);
                            }
                        }
                    }
                }
                //<editor-fold desc="Load warehouses after affiliates loaded">
                String affiliateIds = getAffiliateIds();
                // Warehouses are requested only when an affiliate ends up checked. This matches
                // the extra count added in refreshContent.
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }
                //</editor-fold>

                if (listRequest && affiliateIds == null && affiliateSearchIds != null) {
                    // The owed fetch is made here only when no affiliate stays checked although
                    // some were captured at refresh. Otherwise the warehouse response or the final
                    // latch check makes it.
                    listRequest = false;
                    getList(docOrderListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Affiliates loaded...DocOrderListController");
        }
        // Refills the warehouse combo and re-checks warehouses the same way as affiliates, using
        // warehouseSearchIds.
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
                } else {
                    if (warehouseSearchIds != null) {
                        for (int i = 0; i < warehouseList.size(); i++) {
                            if (warehouseSearchIds != null && warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0) {
                                cbWarehouse.getCheckModel().check(i);
                            }
                        }
                    }
                }

                String warehouseIds = getWarehouseIds();

                // When no warehouse is checked after the reload although some were captured, the
                // owed fetch is made here.
                if (listRequest && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList(docOrderListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Warehouses loaded...DocOrderListController");
        }
        // The chosen creator is fetched again on refresh. A null result clears both the field and
        // the creator filter.
        if (reqKey.equals(REQ_RESPONSIBLE_CHECK)) {
            responsibleEmployee = (Employee) resultInstance;
            countDownRequests();
            if (responsibleEmployee == null) {
                Platform.runLater(() -> tfResponsible.setText(""));
            } else {
                String responsibleName = responsibleEmployee.toString();
                Platform.runLater(() -> tfResponsible.setText(responsibleName));
            }
        }
        // Replaces the rows and updates the paging state and the row-count label, then restores
        // the selected row and the checked rows.
        if (REQ_DOC_ORDER_LIST.equals(reqKey)) {
            FilteredTableResponse<DocOrder> resp = (FilteredTableResponse<DocOrder>) resultInstance;
            ObservableList<DocOrder> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();

            countDownRequests();

            // Cleared here so the latch check at the end of this method doesn't fetch the list a
            // second time.
            listRequest = false;

            Platform.runLater(() -> {
                totalRows = rowCount;
                startRow = resp.getStart();
                // A visible button is re-enabled only when its queue is empty, so it stays
                // disabled while a batch is still being sent.
                if (bnActivate.isDisabled() && bnActivate.isVisible() && activateInventoryList.size()==0) {
                    bnActivate.setDisable(false);
                }
                if (bnCancel.isDisabled() && bnCancel.isVisible() && cancelInventoryList.size()==0) {
                    bnCancel.setDisable(false);
                }
                DocOrder order = docOrderListTable.getSelectionModel().getSelectedItem();
                // The selection and first visible index are taken before the rows are replaced.
                lastScrollIndex = docOrderListTable.getFirstVisibleIndex();

                docOrderListTable.getItems().clear();
                docOrderListTable.setItems(rows);

                docOrderListTable.setCursor(Cursor.DEFAULT);

                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                // Example: startRow 0, 50 loaded rows and 120 total give "1 - 50" and 120 with the
                // translated words. A total of 0 shows "0 - 0".
                lCountRows.setText(Translation.translate("common.browsing") + ' '
                        + (totalRows > 0 ? (startRow + 1) : 0) + " - " + (startRow + loadedRows) + ' ' + Translation.translate("common.from") + ' ' + totalRows);
                if (order != null) {
                    selectObjectById(order.getId());
                }
                addScrollBarListener();

                // Re-checks rows whose id is in the snapshot, then allows the next refresh to take
                // a new snapshot.
                for (DocOrder docOrder : docOrderListTable.getItems()) {
                    for (DocOrder selectedOrder : selectedList) {
                        if (docOrder.getId().equals(selectedOrder.getId())) {
                            docOrder.setSelected(true);
                            break;
                        }
                    }
                }
                docOrderListTable.refresh();
                selectedItems = true;
            });

            logger.debug("List loaded...DocOrderListController");
        }

        // Zero matches or more than one match gives an error alert. Exactly one match opens the
        // view dialog, with dialogVisible blocking further scans meanwhile.
        if (reqKey.equals(REQ_DOC_ORDER_ORDERBARCODE_LIST)) {
            List<DocOrder> resp = (List<DocOrder>) resultInstance;
            countDownRequests();
            Platform.runLater(() -> {
                if (resp.size() == 0) {
                    AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                            Alert.AlertType.ERROR, Translation.translate("error.docorder.barcode.notfound"), ButtonType.OK);
                    alert.showAndWait();
                    return;
                }
                if (resp.size() > 1) {
                    AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                            Alert.AlertType.ERROR, Translation.translate("error.docorder.barcode.manyfound"), ButtonType.OK);
                    alert.showAndWait();
                    return;
                }
                if (resp.size() == 1) {
                    dialogVisible = true;
                    InventoryActivationViewDialog dlg = new InventoryActivationViewDialog(tabHolder.getOwnerWindow(), resp.get(0));
                    dlg.showAndWait();
                    dialogVisible = false;
                }
            });
        }

        // Sends the next queued cancellation. When the queue is empty, it sends "task" over the
        // session's update endpoint.
        if (REQ_DOC_ORDER_INVOICE_INVENTORY_CANCEL.equals(reqKey)) {
            Platform.runLater(() -> {
                docOrderListTable.refresh();
                if (cancelInventoryList.size()>0) {
                    cancel(cancelInventoryList.get(0));
                } else {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                }
            });
        }

        // Sends the next queued activation. When the queue is empty, it sends "task" over the
        // session's update endpoint.
        if (REQ_SAVE_DOCORDER_INVOICE.equals(reqKey)) {
            Platform.runLater(() -> {
                docOrderListTable.refresh();
                if (activateInventoryList.size() > 0) {
                    activateInventory(activateInventoryList.get(0));
                } else {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                }
            });
        }

        // While filter responses are still owed, the later responses finish the work. Otherwise
        // the count is zero, so await returns at once and an owed fetch is made.
        if (requestsToSent.getCount() > 0) {
            return;
        }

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
        // Any of these failed requests also counts as answered, so a failed filter request doesn't
        // leave the latch stuck.
        if (requestsToSent != null && (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_LIST.equals(reqKey) || REQ_RESPONSIBLE_CHECK.equals(reqKey) || REQ_DOC_ORDER_ORDERBARCODE_LIST.equals(reqKey))) {
            // A failed filter list or barcode request counts as answered, together with the
            // dependent lists a filter list would have requested.
            countDownRequests();
            // A failed affiliate list never triggers the warehouse request, so the warehouse
            // response counted in refreshContent is released as well.
            if ((REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)) && affiliateSearchIds != null) countDownRequests();
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(docOrderListTable.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        // The error message is read as a JSON ServerResponse. If parsing fails, resp stays null
        // and the raw message is shown instead.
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
                    // Data is substituted into the translated message key. If formatting throws,
                    // the plain translated text is shown instead.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null) {
            msg = (Translation.translate("error.server.unknown"));
        } else {
            msg = (error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage());
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                    Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
            docOrderListTable.refresh();
            // After the alert the failed request's queue is advanced, so one failed item doesn't
            // stop a batch. A button is re-enabled only once its queue is empty.
            if (activateInventoryList.size() > 0) {
                // Only the queue of the failed request is advanced, so the other queue's next step
                // still waits for its own response.
                if (REQ_SAVE_DOCORDER_INVOICE.equals(reqKey)) {
                    activateInventory(activateInventoryList.get(0));
                }
            } else {
                bnActivate.setDisable(false);
                Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
            }
            if (cancelInventoryList.size() > 0) {
                if (REQ_DOC_ORDER_INVOICE_INVENTORY_CANCEL.equals(reqKey)) {
                    cancel(cancelInventoryList.get(0));
                }
            } else {
                bnCancel.setDisable(false);
                Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
            }
        });
    }

    /**
     * Ignored until a search has been made. Otherwise it resets to the first page of ROWS_PER_PAGE
     * rows and records that as the old window before fetching.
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
        return true;
    }

    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    /**
     * Enables fetching and reuses the sort path, so a search always starts from the first page.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        handleSortChanged(docOrderListTable.getSort());
    }

    /**
     * Takes effect only on OK. The chosen employee is sent as createdEmployeeId at the next fetch.
     */
    public void handleResponsibleChoice() {
        EmployeeChoiceDialog dlg = new EmployeeChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            responsibleEmployee = dlg.getSelectedEmployee();
            tfResponsible.setText(responsibleEmployee.toString());
        }
    }

    /**
     * A lone affiliate stays checked, and its warehouse list stays loaded. The saved search ids
     * are cleared so the next refresh doesn't check the old items again.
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

    /**
     * dialogVisible surrounds the modal showAndWait, so a barcode scan can't open a second dialog.
     */
    @Override
    public void editObject(DocOrder order) {
        if (order == null) {
            return;
        }
        dialogVisible = true;
        InventoryActivationViewDialog dlg = new InventoryActivationViewDialog(tabHolder.getOwnerWindow(), order);
        dlg.showAndWait();
        dialogVisible = false;
    }

    @Override
    public void removeObject(DocOrder object) {

    }

    /**
     * Sets the check flag on every loaded row, then refreshes the table so the checkboxes redraw.
     */
    public void handleSelectAll(ActionEvent actionEvent) {
        boolean selected = cbSelectAll.isSelected();
        for (DocOrder docOrder : docOrderListTable.getItems()) {
            docOrder.setSelected(selected);
        }
        docOrderListTable.refresh();
    }

    /**
     * Queue of checked rows to activate. The head is sent, and each response sends the next one.
     */
    private List<DocOrder> activateInventoryList = new ArrayList<>();

    private List<DocOrder> cancelInventoryList = new ArrayList<>();

    /**
     * Builds an invoice with a new random id, the current time, the order's type, status
     * INVENTORY_FOR_WORK and the current employee as responsible. A NEW order is given that status
     * locally as well.
     */
    private void activateInventory(DocOrder docOrder) {
        DocOrderInvoice invoice = new DocOrderInvoice();
        invoice.setId(UUID.randomUUID());
        invoice.setDocOrder(docOrder);
        invoice.setCreateDate(LocalDateTime.now());
        invoice.setType(docOrder.getType());
        DocOrderStatus status = new DocOrderStatus();
        status.setId("INVENTORY_FOR_WORK");
        invoice.setStatus(status);
        if (docOrder.getStatus().getId().equals("NEW")) {
            docOrder.setStatus(status);
        }
        invoice.setResponsibleEmployee(currEmployee);

        docOrder.setSelected(false);
        // The order is removed before the request, so the response handler finds the next order at
        // the head. Example: three checked orders lead to three requests sent one after another.
        activateInventoryList.remove(docOrder);

        PostDocOrderInvoiceRequest req = new PostDocOrderInvoiceRequest(invoice, this, REQ_SAVE_DOCORDER_INVOICE);
        req.makeRequest();
    }
    /**
     * Queues every checked row. With none checked it shows an error; otherwise it disables the
     * button and sends the first order.
     */
    public void handleActivate(ActionEvent actionEvent) {
        boolean selectedFind = false;
        for (DocOrder docOrder : docOrderListTable.getItems()) {
            if (docOrder.isSelected()) {
                selectedFind = true;
                activateInventoryList.add(docOrder);
            }
        }
        if (!selectedFind) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                    Alert.AlertType.ERROR, Translation.translate("error.inventory.notselected"), ButtonType.OK);
            alert.showAndWait();
        } else {
            bnActivate.setDisable(true);
            activateInventory(activateInventoryList.get(0));
        }
    }

    /**
     * The order is unchecked and removed from the queue before the request, so the response finds
     * the next order at the head.
     */
    private void cancel(DocOrder order) {
        order.setSelected(false);
        cancelInventoryList.remove(order);

        CancelDocOrderRequest req = new CancelDocOrderRequest(order, this, REQ_DOC_ORDER_INVOICE_INVENTORY_CANCEL);
        req.makeRequest();
    }

    /**
     * Asks for confirmation first. Answering anything but Yes unchecks every row and queues
     * nothing.
     */
    public void handleCancel(ActionEvent actionEvent) {
        boolean selectedFind = false;
        for (DocOrder order : docOrderListTable.getItems()) {
            if (order.isSelected()) {
                selectedFind = true;
            }
        }
        if (selectedFind) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                    Alert.AlertType.CONFIRMATION, Translation.translate("inventory.cancel.confirm"), ButtonType.YES, ButtonType.NO);
            alert.showAndWait();
            if (!alert.getResult().equals(ButtonType.YES)) {
                cbSelectAll.setSelected(false);
                handleSelectAll(null);
                return;
            }
        }
        for (DocOrder order : docOrderListTable.getItems()) {
            if (order.isSelected()) {
                cancelInventoryList.add(order);
            }
        }

        if (!selectedFind) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                    Alert.AlertType.ERROR, Translation.translate("error.inventory.notselected"), ButtonType.OK);
            alert.showAndWait();
        } else {
            bnCancel.setDisable(true);
            cancel(cancelInventoryList.get(0));
        }
    }

    /**
     * Looks up NEW orders for the current operation type by barcode. The latch is raised by one so
     * the response's countdown is balanced.
     */
    public void onBarcodeScanned(String barcode) {
        logger.debug("InventoryActivationListController barcode="+barcode);
        if (dialogVisible) return;
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        filterMap.put("operationType", this.operationType);
        filterMap.put("statusId", "NEW");
        filterMap.put("barcode", barcode);
        PostDocOrderByOrderBarcodeRequest req = new PostDocOrderByOrderBarcodeRequest(params, this, REQ_DOC_ORDER_ORDERBARCODE_LIST);
        synchronized (this) {
            requestsToSent = new CountDownLatch((int)requestsToSent.getCount() + 1);
        }
        req.makeRequest();
    }
}
