/*
 * JavaFX controller for a tab that lists document order invoices in the CANCEL or
 * INVENTORY_CONFIRM statuses, filtered by checked affiliates and warehouses, codes, the
 * responsible employee and a creation date range. Each network request carries a string key, and
 * responseDone or responseError uses that key to route the answer, queuing UI changes with
 * Platform.runLater. The requestsToSent latch counts filter-list answers still outstanding, and
 * listRequest defers a list load until they have all arrived. No list is loaded until the search
 * button sets searchDown. A scanned barcode looks up a single invoice and opens it in a view
 * dialog.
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
import com.ralderia.wms.wmsclient.stage.InventoryHistoryViewDialog;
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
 * Receives its own network callbacks and the table's sort events, and relies on the base class's
 * paging fields (startRow, rowsCount, totalRows, loadedRows) for page position.
 */
public class InventoryHistoryListController extends DataScrollableController<DocOrderInvoice> implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<DocOrderInvoice> {

    private final Logger logger = LoggerFactory.getLogger(InventoryHistoryListController.class);

    /**
     * Request keys: each is passed to a request and compared in responseDone and responseError to
     * decide how to handle the answer.
     */
    private static final String REQ_DOC_ORDER_INVOICE_LIST = "docorder_invoice_list";
    private static final String REQ_DOC_ORDER_ORDERBARCODE_LIST = "docorder_invoice_orderbarcode";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";

    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_RESPONSIBLE_CHECK = "responsible_check";

    /**
     * Column and table metadata loaded in init under "docorder_invoice_inventory"; its model name
     * is reported by getModelMetadataName.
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
     * Set from the choice dialog, re-fetched by refreshContent, and sent as the createdEmployeeId
     * filter when not null.
     */
    private Employee responsibleEmployee;

    @FXML
    private Label lCountRows;

    private TabHolder tabHolder;
    private ContentTab contentTab;

    private Employee currEmployee;

    /**
     * Set in init from the current employee's rights on the docorder_inventory model; edit and add
     * both come from WRITE, delete from DELETE.
     */
    private boolean permissionToEdit;
    private boolean permissionToAdd;
    private boolean permissionToDelete;

    private List<DocOrder> confirmOrderList = new ArrayList<>();
    private List<DocOrder> cancelOrderList = new ArrayList<>();

    /**
     * Latch of outstanding requests, replaced by refreshContent, enlarged by onBarcodeScanned and
     * counted down as answers or errors arrive.
     */
    private CountDownLatch requestsToSent;
    /**
     * Sent as the operationType filter in list and barcode requests; stays 0 unless
     * setOperationType is called first.
     */
    private int operationType;
    /**
     * True when a search is active but refreshContent still had filter lists pending, so the list
     * must be loaded once they answer; cleared when a list arrives.
     */
    private boolean listRequest = false;
    /**
     * Becomes true on the first search; until then refreshContent and sort changes do not load the
     * list.
     */
    private boolean searchDown = false;
    /**
     * Checked ids captured before the combos are reloaded, so the same entries can be checked
     * again once the new items arrive.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;

    /**
     * True while a view dialog is open; barcode scans are ignored meanwhile.
     */
    private boolean dialogVisible = false;

    /**
     * Joins the ids of the checked affiliates with commas, e.g. ids a and b give "a,b"; returns
     * null, not an empty string, when nothing is checked, which callers use to mean no filter.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate a : affiliates) {
            if (!sb.toString().equals("")) {
                sb.append(",");
            }
            sb.append(a.getId().toString());
        }
        if (!sb.toString().equals("")) {
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Same scheme as getAffiliateIds for the checked warehouses; null when none is checked.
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
        } else {
            return null;
        }
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * An empty changedObjectNames means refresh everything. Example: full refresh, a non-admin
     * with two affiliates checked and a responsible employee set counts 3: the affiliate list, the
     * warehouse list it will trigger, and the employee check.
     */
    public void refreshContent(List<String> changedObjectNames) {
        // Saved before the combos are cleared by the answers, so the previous checks can be
        // restored.
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();

        int requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetEmployeeRequest employeeRequest = null;

        boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate") || changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;
            // Admins get all affiliates; other employees get only those returned for their own id.
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        // Reserves a slot for the warehouse list that the affiliate answer will request once
        // checked affiliates are restored.
        if (affiliateChange && affiliateSearchIds != null) {
            requestCount ++;
        }

        boolean employeeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("employee");
        if (employeeChange && responsibleEmployee != null) {
            employeeRequest = new GetEmployeeRequest(responsibleEmployee.getId(), this, REQ_RESPONSIBLE_CHECK);
            requestCount ++;
        }

        // Created before any request is sent, so every answer counts down this latch rather than
        // an older one.
        requestsToSent = new CountDownLatch(requestCount);
        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }
        if (employeeChange && responsibleEmployee != null) {
            employeeRequest.makeRequest();
        }
        // With filter requests pending, the list load is deferred through listRequest; otherwise a
        // one-count latch is set and the list loads at once, its own answer bringing the count to
        // zero.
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
     * Clears the warehouse checks and items first so warehouses of previously chosen affiliates
     * cannot remain in the filter; the answer refills the combo.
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

        setTable(docOrderInvoiceListTable);

        // When the affiliate popup closes, warehouses are reloaded for the new affiliate checks;
        // the current warehouse checks are saved first so those that still apply are checked
        // again.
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

        currEmployee = Session.getInstance().getEmployee();

        permissionToEdit = false;
        if (currEmployee.havePermission(ModelMetaDataCache.getInstance().get("docorder_inventory").getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        permissionToAdd = false;
        if (currEmployee.havePermission(ModelMetaDataCache.getInstance().get("docorder_inventory").getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToAdd = true;
        }
        permissionToDelete = false;
        if (currEmployee.havePermission(ModelMetaDataCache.getInstance().get("docorder_inventory").getModelName(), EmployeePermissions.Permission.DELETE)) {
            permissionToDelete = true;
        }

        modelMetaData = ModelMetaDataCache.getInstance().get("docorder_invoice_inventory");

        // Header sort clicks on the table call handleSortChanged.
        docOrderInvoiceListTable.setSortListener(this);

        docOrderInvoiceListTable.init(modelMetaData, this);
        docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);
    }

    /**
     * An empty or null order falls back to the table's current sort. Filters read the combos and
     * fields as they are now, not the saved search ids, and are added only when set.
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

        filterMap.put("operationType", operationType);
        StringBuilder sb = new StringBuilder();
        // Limits the list to invoices whose status is CANCEL or INVENTORY_CONFIRM, sent as one
        // comma-separated value.
        sb.append("CANCEL").append(",").append("INVENTORY_CONFIRM");
        filterMap.put("statusId", sb.toString());

        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        if (tfCode.getText() != null && !tfCode.getText().equals("")) {
            filterMap.put("code", tfCode.getText());
        }
        if (tfInventoryCode.getText() != null && !tfInventoryCode.getText().equals("")) {
            filterMap.put("inventoryCode", tfInventoryCode.getText());
        }
        if (responsibleEmployee != null) {
            filterMap.put("createdEmployeeId", responsibleEmployee.getId());
        }
        // Dates are sent as zero-padded year-month-day text.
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
        PostDocOrderInvoiceListRequest req = new PostDocOrderInvoiceListRequest(params, this, REQ_DOC_ORDER_INVOICE_LIST);
        req.makeRequest();
    }

    @FXML
    private void handleTableClick(MouseEvent ev) {
        // Only double or longer clicks open an invoice, and clicks on the header are ignored so
        // sorting does not open a row.
        if (ev.getClickCount() == 1) {
            return;
        }
        if (docOrderInvoiceListTable.checkMouseEventOnHeader(ev)) {
            return;
        }
        editSelectedDocOrderInvoice();
    }

    /**
     * Exports the table to a temporary .xlsx file and opens it with the desktop's default
     * application; I/O failures are rethrown unchecked.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("DocOrderInvoiceList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, docOrderInvoiceListTable);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void handleListSettingsButton(ActionEvent actionEvent) {
        // The settings dialog is shown with listViewOnly forced on and selectable off; the
        // original flags are put back on both OK and cancel.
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
            // Copies of the rows, with their change time set from the originals, are taken before
            // init rebuilds the table and are added back after it, so the page stays filled
            // without a reload.
            List<DocOrderInvoice> docOrderInvoices = new ArrayList<>();
            for (DocOrderInvoice docOrderInvoice : docOrderInvoiceListTable.getItems()) {
                docOrderInvoices.add(new DocOrderInvoice(docOrderInvoice));
                docOrderInvoices.get(docOrderInvoices.size() - 1).setChangeTime(docOrderInvoice.getChangeTime());
            }
            docOrderInvoiceListTable.init(md, this);
            docOrderInvoiceListTable.getItems().addAll(docOrderInvoices);
            docOrderInvoiceListTable.refresh();
            docOrderInvoiceListTable.updateWidth(docOrderInvoiceListTable.getWidth());
            docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);

            // Saves the edited metadata to the server after the table has been rebuilt.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    @FXML
    private void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedDocOrderInvoice();
            return;
        }
        // Navigation keys call the base class's handleScroll so moving past the loaded rows can
        // fetch another page.
        if (ev.getCode() == KeyCode.UP
                || ev.getCode() == KeyCode.KP_UP
                || ev.getCode() == KeyCode.PAGE_UP
                || ev.getCode() == KeyCode.DOWN
                || ev.getCode() == KeyCode.KP_DOWN
                || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    private void editSelectedDocOrderInvoice() {
        DocOrderInvoice invoice = docOrderInvoiceListTable.getSelectionModel().getSelectedItem();
        if (invoice != null) {
            editObject(invoice);
        }
    }

    /**
     * Reselects by id because a reload brings new row objects; nothing is selected if the id is
     * not on the current page.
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
     * Shares the monitor with the latch replacement in onBarcodeScanned, so a countdown cannot
     * land on a latch being swapped.
     */
    private synchronized void countDownRequests() {
        requestsToSent.countDown();
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // The latch is counted down at once, while the combo update is queued for the FX thread.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);

            countDownRequests();
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                // A single affiliate is always checked; otherwise those whose id occurs in the
                // saved search ids text are checked again.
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
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }
                //Если при переключении вкладок не успел вернуться список, то сделаем сейчас
                if (listRequest && affiliateIds == null && affiliateSearchIds != null) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Affiliates loaded...InventoryHistoryListController");
        }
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
                // Same restore rule as for affiliates; the single warehouse is checked
                // automatically.
                String warehouseIds = getWarehouseIds();
                //Если при переключении вкладок не успел вернуться список, то сделаем сейчас
                if (listRequest && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Warehouses loaded...InventoryHistoryListController");
        }

        if (reqKey.equals(REQ_RESPONSIBLE_CHECK)) {
            // The re-fetched employee replaces the filter value; a null answer clears the
            // responsible field.
            responsibleEmployee = (Employee) resultInstance;
            countDownRequests();
            if (responsibleEmployee == null) {
                Platform.runLater(() -> tfResponsible.setText(""));
            } else {
                String responsibleName = responsibleEmployee.toString();
                Platform.runLater(() -> tfResponsible.setText(responsibleName));
            }
        }


        if (REQ_DOC_ORDER_INVOICE_LIST.equals(reqKey)) {
            FilteredTableResponse<DocOrderInvoice> resp = (FilteredTableResponse<DocOrderInvoice>) resultInstance;
            ObservableList<DocOrderInvoice> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();

            countDownRequests();
            // Cleared before the tail check below, so the list's own answer never triggers another
            // list load.
            listRequest = false;

            Platform.runLater(() -> {
                totalRows = rowCount;
                startRow = resp.getStart();
                // The selection and first visible index are captured before the rows are replaced
                // so both can be restored.
                DocOrderInvoice invoice = docOrderInvoiceListTable.getSelectionModel().getSelectedItem();

                lastScrollIndex = docOrderInvoiceListTable.getFirstVisibleIndex();

                docOrderInvoiceListTable.getItems().clear();

                docOrderInvoiceListTable.setItems(rows);
                docOrderInvoiceListTable.refresh();
                docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));

                // Shows the 1-based range of the page, e.g. start 0, 50 rows loaded, 120 in total
                // gives "1 - 50 from 120"; an empty result shows "0 - 0 from 0".
                lCountRows.setText(Translation.translate("common.browsing") + " " + (totalRows > 0 ? startRow + 1 : 0) + " - " + (startRow + loadedRows) + " " + Translation.translate("common.from") + " " + totalRows);

                if (invoice != null) {
                    selectObjectById(invoice.getId());
                }
                addScrollBarListener();
            });
            logger.debug("List loaded...InventoryHistoryListController");
        }

        if (reqKey.equals(REQ_DOC_ORDER_ORDERBARCODE_LIST)) {
            List<DocOrderInvoice> resp = (List<DocOrderInvoice>) resultInstance;

            countDownRequests();

            Platform.runLater(() -> {
                // A barcode must match exactly one invoice; none and several each show their own
                // error.
                if (resp.size() == 0) {
                    AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR,
                            Translation.translate("error.docorder.barcode.notfound"), ButtonType.OK);
                    alert.showAndWait();
                    return;
                }
                if (resp.size() > 1) {
                    AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR,
                            Translation.translate("error.docorder.barcode.manyfound"), ButtonType.OK);
                    alert.showAndWait();
                    return;
                }

                if (resp.size() == 1) {
                    dialogVisible = true;
                    InventoryHistoryViewDialog dlg = new InventoryHistoryViewDialog(tabHolder.getOwnerWindow(), resp.get(0));
                    dlg.showAndWait();
                    dialogVisible = false;
                }
            });
        }

        // While other answers are outstanding nothing more happens; the answer that brings the
        // count to zero goes on to run the deferred list load.
        if (requestsToSent.getCount() > 0) {
            return;
        }

        try {
            // The count is already zero here, so await returns immediately.
            requestsToSent.await(15L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Platform.runLater(() -> {
            //Если при переключении вкладок не успел вернуться список, то сделаем сейчас
            if (listRequest) {
                getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
            }
        });
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // A failed list request is not counted here; only filter lists and barcode lookups are.
        if (requestsToSent != null && (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_LIST.equals(reqKey) || REQ_RESPONSIBLE_CHECK.equals(reqKey) || REQ_DOC_ORDER_ORDERBARCODE_LIST.equals(reqKey))) {
            // A failed filter list or barcode request counts as answered, together with the
            // dependent lists a filter list would have requested.
            countDownRequests();
            if ((REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)) && affiliateSearchIds != null) countDownRequests();
            // If this error was the last outstanding answer, the deferred list is loaded just as
            // in responseDone.
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // The error message may carry a server response in JSON; its message key is translated
            // and, when data is present, filled in with it.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            // not a server response body: fall back to the exception message below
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
            // Without a server body, the localized message is preferred, then the plain message,
            // then a generic unknown-error text.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg,
                    ButtonType.OK);
            alert.showAndWait();
        });
    }

    @Override
    public void handleSortChanged(List<String> sortFields) {
        // Sorting does nothing before the first search; afterwards it restarts from the first page
        // of ROWS_PER_PAGE rows with the new order.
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

    @Override
    public boolean canBeClosed() {
        // The tab holds no unsaved edits, so closing is always allowed.
        return true;
    }

    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    public void handleSearchButton(ActionEvent actionEvent) {
        // Enables loading and reloads the first page in the table's current sort.
        searchDown = true;
        handleSortChanged(docOrderInvoiceListTable.getSort());
    }

    public void handleResponsibleChoice() {
        EmployeeChoiceDialog dlg = new EmployeeChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        // Cancelling keeps the previous responsible employee.
        if (ButtonType.OK.equals(dlg.getResult())) {
            responsibleEmployee = dlg.getSelectedEmployee();
            tfResponsible.setText(responsibleEmployee.toString());
        }
    }

    public void handleClearFilter(ActionEvent actionEvent) {
        // Affiliate checks are cleared only when there is more than one affiliate, so an
        // automatically checked single affiliate stays; warehouse items are dropped only then, as
        // they depend on the affiliate checks.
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
        // Clearing the saved ids stops the next refresh from checking the old entries again; the
        // list itself is not reloaded here.
        affiliateSearchIds = null;
        warehouseSearchIds = null;
    }

    @Override
    public void editObject(DocOrderInvoice invoice) {
        if (invoice == null) {
            return;
        }
        // The flag blocks barcode lookups until the dialog is closed.
        dialogVisible = true;
        InventoryHistoryViewDialog dlg = new InventoryHistoryViewDialog(tabHolder.getOwnerWindow(), invoice);
        dlg.showAndWait();
        dialogVisible = false;
    }

    @Override
    public void removeObject(DocOrderInvoice object) {
    }

    public void onBarcodeScanned(String barcode) {
        logger.debug("InventoryHistoryListController barcode=" + barcode);
        // Scans are ignored while an invoice dialog is open.
        if (dialogVisible) {
            return;
        }
        // Uses the same operation and status filters as getList plus the barcode, and ignores the
        // other on-screen filters.
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        filterMap.put("operationType", operationType);
        StringBuilder sb = new StringBuilder();
        sb.append("CANCEL").append(",").append("INVENTORY_CONFIRM");
        filterMap.put("statusId", sb.toString());
        filterMap.put("barcode", barcode);
        PostDocOrderInvoiceByOrderBarcodeRequest req = new PostDocOrderInvoiceByOrderBarcodeRequest(params, this, REQ_DOC_ORDER_ORDERBARCODE_LIST);
        synchronized (this) {
            // Grows the latch by one instead of replacing it with a fresh count, e.g. 2
            // outstanding becomes 3, so the barcode answer does not use up the slot of a pending
            // filter list.
            requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 1);
        }
        req.makeRequest();
    }
}
