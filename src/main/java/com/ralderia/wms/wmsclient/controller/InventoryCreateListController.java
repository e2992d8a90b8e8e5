/*
 * Lists inventory orders of one operation type that are still NEW and not imported, filtered by
 * checked affiliates and warehouses, code, responsible employee and creation dates, and opens them
 * in an edit dialog. Every server call is asynchronous: each request carries a key constant, and
 * its answer comes back through responseDone or responseError, which branch on that key and apply
 * UI changes through Platform.runLater. A refresh first reloads the filter lists and restores
 * earlier checks, and only then reloads the list. A CountDownLatch counts the outstanding filter
 * answers, and the listRequest flag marks the reload that waits for them. init must run before
 * refreshContent, because refreshContent reads the employee that init stores.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.DocOrder;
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
import com.ralderia.wms.wmsclient.net.request.DeleteDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderByOrderBarcodeRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.EmployeeWithUserChoiceDialog;
import com.ralderia.wms.wmsclient.stage.InventoryEditDialog;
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
 * Table controller for the inventory list; paging fields such as startRow, rowsCount, totalRows
 * and loadedRows come from DataScrollableController, and this class also serves as the network
 * callback for every request it sends.
 */
public class InventoryCreateListController extends DataScrollableController<DocOrder> implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<DocOrder> {

    /**
     * Request keys; responseDone and responseError compare the incoming key against these
     * constants to decide which answer arrived.
     */
    private static final String REQ_DOC_ORDER_LIST              = "docorder_list";
    private static final String REQ_DOC_ORDER_ORDERBARCODE_LIST = "docorder_orderbarcode";
    private static final String REQ_DOC_ORDER_DELETE            = "docorder_delete";
    private static final String REQ_SAVE_MODELMETADATA          = "modelmetadata_save";
    private static final String REQ_AFFIIATE_LIST               = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE  = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST              = "warehouse_list";
    private static final String REQ_RESPONSIBLE_CHECK           = "responsible_check";

    private final Logger logger = LoggerFactory.getLogger(InventoryCreateListController.class);

    /**
     * Column layout and model name for "docorder_inventory", taken from the cache in init and also
     * used for the permission checks.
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
    private CheckComboBox<Affiliate> cbAffiliate;

    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;

    @FXML
    private TextField tfCode;

    @FXML
    private TextField tfResponsible;
    @FXML
    private DatePicker dpdateCreateFrom;
    @FXML
    private DatePicker dpdateCreateTo;

    private Employee responsibleEmployee;

    @FXML
    private Label lCountRows;

    private TabHolder tabHolder;
    private ContentTab contentTab;

    private Employee currEmployee;
    private boolean permissionToEdit;
    private boolean permissionToAdd;
    private boolean permissionToDelete;

    /**
     * Outstanding answers that a deferred list reload waits for; refreshContent and
     * onBarcodeScanned replace it with a new latch instead of resetting the old one.
     */
    private CountDownLatch requestsToSent;

    /**
     * Set from outside and sent unchanged as a filter with every list and barcode query.
     */
    private int operationType;

    /**
     * True while a list reload is postponed until the filter lists have been reloaded; cleared as
     * soon as the list is requested or received.
     */
    private boolean listRequest = false;
    /**
     * Becomes true after the first search; until then refreshes and sort changes do not query the
     * list.
     */
    private boolean searchDown = false;

    /**
     * Comma-joined ids that were checked before the filter lists were reloaded, used to check the
     * same entries again once the new items arrive.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;

    /**
     * True while an edit dialog is open, so scanned barcodes are ignored rather than opening a
     * second dialog.
     */
    private boolean dialogVisible = false;

    public InventoryCreateListController() {
    }

    /**
     * Joins the ids of all checked affiliates with commas, e.g. two checked give "idA,idB";
     * returns null rather than an empty string when nothing is checked, and callers test for that
     * null.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate a : affiliates
        ) {
            if (!sb.toString().equals("")) sb.append(",");
            sb.append(a.getId().toString());
        }
        if (!sb.toString().equals("")) return sb.toString();
        return null;
    }

    /**
     * Same joining as for affiliates, applied to the checked warehouses; null when none is
     * checked.
     */
    private String getWarehouseIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Warehouse> warehouses = cbWarehouse.getCheckModel().getCheckedItems();
        for (Warehouse wh : warehouses
        ) {
            if (!sb.toString().equals("")) sb.append(",");
            sb.append(wh.getId().toString());
        }
        if (!sb.toString().equals("")) return sb.toString();
        return null;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * Reloads the filter lists and, once a search was started, the inventory list.
     *
     * @param changedObjectNames names of changed objects, empty for all
     */
    public void refreshContent(List<String> changedObjectNames) {

        // Saves the current checks before the requests below clear and refill both combo boxes, so
        // the response handlers can restore them.
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();


        int requestCount = 0;

        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetEmployeeRequest employeeRequest = null;

        // An empty list means everything changed; a change to warehouses or storage areas also
        // reloads affiliates, since the warehouse list is only fetched through the affiliate
        // answer.
        boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate") || changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;

            // Admins get every affiliate, other users only those linked to their own employee
            // record; both answers are handled by the same branch of responseDone.
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        }

        // Counts the warehouse request that the affiliate answer will send once saved checks are
        // restored, although it is not sent here.
        if (affiliateChange && affiliateSearchIds != null)  requestCount++;


        boolean employeeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("employee");
        // The chosen responsible employee is fetched again so the text field shows current data,
        // or is cleared if the server returns null.
        if (employeeChange && responsibleEmployee != null) {
            employeeRequest = new GetEmployeeRequest(responsibleEmployee.getId(), this, REQ_RESPONSIBLE_CHECK);
            requestCount++;
        }

        // The latch must exist before any request is sent, since an answer may count it down as
        // soon as it arrives.
        requestsToSent = new CountDownLatch(requestCount);
        if (affiliateListRequest != null) affiliateListRequest.makeRequest();
        if (affiliateListForEmployeeRequest != null) affiliateListForEmployeeRequest.makeRequest();
        if (employeeChange && responsibleEmployee != null) employeeRequest.makeRequest();

        // With pending filter requests the reload is deferred to their answers; with none, a latch
        // of one stands for the list request itself and the list is queried at once.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                getList(docOrderListTable.getSort(), startRow, rowsCount);
            }
        }

    }

    /**
     * Both the checks and the items are cleared before the request, so stale warehouses stay
     * hidden until the new answer fills the box.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Controller initialisation method.
     *
     * @param tabHolder    tabs container
     * @param contentTab   current wrapper instance, where controller is loaded
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {

        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        // Hands the table to the inherited paging logic before it is initialised with metadata
        // below.
        setTable(docOrderListTable);
        modelMetaData = ModelMetaDataCache.getInstance().get("docorder_inventory");

        // When the affiliate dropdown closes, the warehouse choices are rebuilt for the checked
        // affiliates, and the current warehouse checks are saved so the answer can check matching
        // entries again; with no affiliate checked the warehouse box is simply emptied.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, (event -> {
            String afiliateIds = getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            if (afiliateIds != null) {
                loadWarehouses(afiliateIds);
            } else {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
            }
        }));

        currEmployee = Session.getInstance().getEmployee();

        permissionToEdit = false;
        // Editing and adding are both tied to the WRITE permission on this model; deleting needs
        // DELETE.
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }

        permissionToAdd = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToAdd = true;
        }

        permissionToDelete = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.DELETE)) {
            permissionToDelete = true;
        }

        // Without the add permission the add button is hidden rather than disabled.
        if (!permissionToAdd) {
            bnAdd.setVisible(false);
        }

        // The sort listener is set before init so sort changes made while the table is set up
        // reach handleSortChanged.
        docOrderListTable.setSortListener(this);
        docOrderListTable.init(modelMetaData, this);
        docOrderListTable.setCursor(Cursor.DEFAULT);

    }

    /**
     * Inventory list fetching.
     *
     * @param order    list of fields for sorting
     * @param start    start of rows range
     * @param count    rows count of rows range
     *
     */
    @Override
    public void getList(List<String> order, int start, int count) {

        // An empty sort list falls back to the table's current sort, so callers may pass null.
        if (order == null || order.size() == 0) order = docOrderListTable.getSort();

        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        // These three filters are always sent: the configured operation type, status NEW and only
        // orders not imported.
        filterMap.put("operationType", operationType);
        filterMap.put("statusId", "NEW");
        filterMap.put("imported", false);
        if (afiliateIds != null) filterMap.put("affiliateIds", afiliateIds);
        if (warehouseIds != null) filterMap.put("warehouseIds", warehouseIds);
        // Optional filters are added only when set; empty text and unchecked boxes leave the
        // matching key out of the map.
        if (tfCode.getText() != null && !tfCode.getText().equals("")) filterMap.put("inventoryCode", tfCode.getText());
        if (responsibleEmployee != null) filterMap.put("createdEmployeeId", responsibleEmployee.getId());

        // Creation dates are sent as year-month-day text; either bound may be missing, giving an
        // open range.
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

    @FXML
    private void handleTableClick(MouseEvent ev) {

        // Single clicks only select; header clicks are ignored so that sorting by a column does
        // not open the row under it.
        if (ev.getClickCount() == 1) return;
        if (docOrderListTable.checkMouseEventOnHeader(ev)) return;

        editSelectedDocOrder();
    }

    /**
     * Writes the rows currently loaded in the table to a new temporary .xlsx file and opens it
     * with the desktop's default application; IO failures are rethrown as unchecked exceptions.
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

    public void handleListSettingsButton(ActionEvent actionEvent) {

        // The dialog is shown with list-only and non-selectable flags, and the original values are
        // put back on both paths so they are not lost.
        ModelMetaData md = docOrderListTable.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();

        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();

        if (dlg.getResult() == ButtonType.OK) {
            // On OK the dialog's metadata replaces the old one, so the saved flags are put back on
            // that returned object.
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);

            // The loaded rows are copied before init, and the change time is set explicitly on
            // each copy, so the rebuilt table shows the same rows without a server round trip.
            List<DocOrder> docOrders = new ArrayList<>();
            for (DocOrder docOrder : docOrderListTable.getItems()) {
                docOrders.add(new DocOrder(docOrder));
                docOrders.get(docOrders.size() - 1).setChangeTime(docOrder.getChangeTime());
            }

            docOrderListTable.init(md, this);
            docOrderListTable.getItems().addAll(docOrders);

            docOrderListTable.refresh();
            docOrderListTable.updateWidth(docOrderListTable.getWidth());
            docOrderListTable.setCursor(Cursor.DEFAULT);

            // The new column settings are also sent to the server; its answer has no branch in
            // responseDone beyond the shared latch check.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();

        }  else {
            // Cancel leaves the original metadata in place, with only its two flags restored.
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    @FXML
    private void handleTableKeyPress(KeyEvent ev) {

        // Enter opens the selected row, like a double click.
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedDocOrder();
            return;
        }
        // Moving the selection by keyboard is passed to the inherited handleScroll, the same
        // handling the table uses for scrolling.
        if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP  ||
                ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    /**
     * The dialog is modal, so dialogVisible stays true for its whole life and blocks barcode scans
     * until it closes.
     */
    @Override
    public void editObject(DocOrder order) {

        if (order == null) return;

        dialogVisible = true;

        InventoryEditDialog dlg = new InventoryEditDialog(tabHolder.getOwnerWindow(), order);
        dlg.showAndWait();

        dialogVisible = false;
    }

    /**
     * Asks for confirmation using the translated pattern filled with the order's text; only YES
     * sends the delete, and its answer triggers an update message instead of a local reload.
     */
    @Override
    public void removeObject(DocOrder order) {
        if (order == null) return;

        AlertDialog dlg = new AlertDialog(tabHolder.getOwnerWindow(),
                Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), order.toString()),
                ButtonType.YES, ButtonType.NO);

        dlg.showAndWait();
        if (dlg.getResult().equals(ButtonType.YES)) {
            DeleteDocOrderRequest req = new DeleteDocOrderRequest(order.getId(), this, REQ_DOC_ORDER_DELETE);
            req.makeRequest();
        }

    }

    @FXML
    public void handleAddButton(ActionEvent actionEvent) {

        // Opens the edit dialog with no order, and marks it open so scanned barcodes are ignored
        // meanwhile.
        dialogVisible = true;

        InventoryEditDialog dlg = new InventoryEditDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();

        dialogVisible = false;
    }

    private void editSelectedDocOrder() {

        DocOrder order = docOrderListTable.getSelectionModel().getSelectedItem();
        if (order != null) editObject(order);
    }

    /**
     * Re-selects the row with the given id after a reload, since the table then holds new objects;
     * if the id is no longer loaded nothing is selected.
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
     * Synchronized on this, like the latch replacement in onBarcodeScanned, so a count down does
     * not run while that replacement is under way.
     */
    private synchronized void countDownRequests() {
        requestsToSent.countDown();
    }

    /**
     * Response from server processing.
     *
     * @param resultInstance returned instance
     * @param reqKey         request result identificator (optional,
     *                       to identify, which
     *                       request produced returned value)
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {

        // The affiliate answer is counted down at once on the network callback; the combo box is
        // rebuilt later on the FX thread.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {

            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);

            countDownRequests();

            Platform.runLater(()-> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);

                // A single affiliate is always checked; otherwise each affiliate whose id appears
                // in the saved comma-joined string is checked again.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else if (affiliateSearchIds != null) {
                    for (int i = 0; i<affiliateList.size(); i++) {
                        if (affiliateSearchIds != null && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                            cbAffiliate.getCheckModel().check(i);
                        }
                    }
                }

                // Restored checks immediately request the matching warehouses; this is the
                // warehouse request counted ahead in refreshContent.
                String affiliateIds  = getAffiliateIds();
                if (affiliateIds != null) {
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

            logger.debug("Affiliates loaded...DocOrderListController");
        }

        // Warehouse answers also arrive from the dropdown handler in init, when no latch slot was
        // counted for them; counting down a latch already at zero has no effect.
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {

            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);

            countDownRequests();
            Platform.runLater(()-> {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbWarehouse.getItems().addAll(rows);

                // Same restoring rule as for affiliates: one warehouse is checked automatically,
                // otherwise saved ids are matched inside the joined string.
                if (warehouseList.size() == 1) {
                    cbWarehouse.getCheckModel().check(0);
                } else if (warehouseSearchIds != null) {
                    for (int i = 0; i<warehouseList.size(); i++) {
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
                    getList(docOrderListTable.getSort(), startRow, rowsCount);
                }
            });

            logger.debug("Warehouses loaded...DocOrderListController");
        }

        // A null answer means the responsible employee no longer exists, so both the field value
        // and the displayed name are cleared.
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

        // The list answer clears listRequest before the shared check at the end, so the same
        // answer cannot trigger another reload.
        if (REQ_DOC_ORDER_LIST.equals(reqKey)) {

            FilteredTableResponse<DocOrder> resp = (FilteredTableResponse<DocOrder>) resultInstance;
            ObservableList<DocOrder> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();

            countDownRequests();
            listRequest = false;

            Platform.runLater(()-> {
                // Paging fields are updated on the FX thread, next to the table they describe.
                totalRows = rowCount;
                startRow = resp.getStart();

                // The selection and first visible row are captured before the items are replaced,
                // so the selection can be restored by id afterwards.
                DocOrder order = docOrderListTable.getSelectionModel().getSelectedItem();

                lastScrollIndex = docOrderListTable.getFirstVisibleIndex();

                docOrderListTable.getItems().clear();
                docOrderListTable.setItems(rows);
                docOrderListTable.refresh();
                docOrderListTable.setCursor(Cursor.DEFAULT);
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));

                // Shows the loaded range, e.g. start 0 with 50 of 120 rows gives "1 - 50" from
                // 120; with no rows the first number is 0 rather than 1.
                lCountRows.setText(Translation.translate("common.browsing") + " " + ((totalRows > 0) ? (startRow + 1): 0) + " - " + (startRow + loadedRows) + " " + Translation.translate("common.from") + " " + totalRows);

                if (order != null) {
                    selectObjectById(order.getId());
                }

                addScrollBarListener();

            });
            logger.debug("List loaded...DocOrderListController");

        }

        // A barcode must match exactly one order: none or several show an error, one opens its
        // edit dialog.
        if (reqKey.equals(REQ_DOC_ORDER_ORDERBARCODE_LIST)) {

            List<DocOrder> resp = (List<DocOrder>) resultInstance;

            countDownRequests();

            Platform.runLater(()-> {

                if (resp.size() == 0) {
                    AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                            Alert.AlertType.ERROR, Translation.translate("error.docorder.barcode.notfound"),
                            ButtonType.OK);
                    alert.showAndWait();
                    return;
                } else if (resp.size() > 1) {
                    AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                            Alert.AlertType.ERROR, Translation.translate("error.docorder.barcode.manyfound"),
                            ButtonType.OK);
                    alert.showAndWait();
                    return;
                } else if (resp.size() == 1) {

                    dialogVisible = true;

                    InventoryEditDialog dlg = new InventoryEditDialog(tabHolder.getOwnerWindow(), resp.get(0));
                    dlg.showAndWait();

                    dialogVisible = false;

                }

            });

        }

        // After a delete, "docorder_inventory" is sent through the session's update endpoint
        // instead of removing the row here.
        if (REQ_DOC_ORDER_DELETE.equals(reqKey)) {
            Platform.runLater(()-> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_inventory");
            });
        }

        // Only the answer that brings the latch to zero goes on; the await then returns at once,
        // and a deferred list reload, if still pending, is started on the FX thread.
        if (requestsToSent.getCount() > 0) return;

        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {e.printStackTrace();}

        Platform.runLater(()-> {
            if (listRequest) {
                getList(docOrderListTable.getSort(), startRow, rowsCount);
            }
        });
    }

    /**
     * Error handling.
     *
     * @param status HTTP status
     * @param error  deserialized error
     * @param reqKey request result identificator (optional,
     *               to identify, which
     *               request produced error)
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // The list request, the delete and the metadata save are not counted down here, so a
        // failure there does not start a deferred reload.
        if (requestsToSent != null && (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_LIST.equals(reqKey) || REQ_RESPONSIBLE_CHECK.equals(reqKey) || REQ_DOC_ORDER_ORDERBARCODE_LIST.equals(reqKey))) {
            // A failed filter list or barcode request counts as answered, together with the
            // dependent lists a filter list would have requested.
            countDownRequests();
            // A failed affiliate list never requests warehouses, so when checks were saved the
            // warehouse slot counted for it is released as well.
            if ((REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)) && affiliateSearchIds != null) countDownRequests();
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(docOrderListTable.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        // The error message is first read as a JSON server response; when that fails, the
        // exception's own text is shown instead.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            if (error.getMessage() != null) resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException e) {
            // not a server response, fall back to the exception message
            logger.debug("Error message is not a server response", e);
        }
        String msg;
        if (resp != null) {
            // A message key with data is used as a format pattern; if formatting fails, the plain
            // translation is shown.
            if (resp.getData() != null) try{
                msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
            } catch (Exception e) {
                msg = Translation.translate(resp.getMessageKey());
            }
            else msg = Translation.translate(resp.getMessageKey());
        } else {
            // With neither message available, a generic translated error is shown.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) msg = Translation.translate("error.server.unknown");
            else msg = (error.getLocalizedMessage() != null) ? error.getLocalizedMessage() : error.getMessage();
        }

        final String finalMsg = msg;
        Platform.runLater(()-> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR,
                    finalMsg, ButtonType.OK);
            alert.showAndWait();
        });

    }

    /**
     * Table sorting changed. Reloads the list from the first row, once a search was started.
     *
     * @param sortFields fields for sorting.
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        // Before the first search, sorting only reorders the header and loads nothing.
        if (!searchDown) return;

        // Any sort change starts again at the first page with the default page size, and the old
        // range is set equal so the paging does not treat it as a scroll.
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;
        getList(sortFields, startRow, rowsCount);
    }

    /**
     * Check element before changing content.
     * By default always true.
     */
    @Override
    public boolean canBeClosed() {
        return true;
    }

    /**
     * Getter of the ModelMetadata name of controlled model.
     *
     * @return model name of the actual ModelMetadata
     */
    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    /**
     * Marks that a search ran, so later refreshes and sort changes reload the list. It starts
     * again from the first page.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        handleSortChanged(docOrderListTable.getSort());
    }

    /**
     * Only an OK result changes the filter; the chosen employee is kept and its name shown, but
     * the list is not reloaded until the next search or refresh.
     */
    public void handleResponsibleChoice() {
        EmployeeWithUserChoiceDialog dlg = new EmployeeWithUserChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            responsibleEmployee = dlg.getSelectedEmployee();
            tfResponsible.setText(responsibleEmployee.toString());
        }
    }

    public void handleClearFilter(ActionEvent actionEvent) {

        // A single affiliate or warehouse stays checked, matching the automatic check made when it
        // was loaded; warehouse items are dropped only when the affiliate choice can change.
        if (cbAffiliate.getItems().size() > 1) cbAffiliate.getCheckModel().clearChecks();
        if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) cbWarehouse.getCheckModel().clearChecks();
        if (cbAffiliate.getItems().size() > 1) cbWarehouse.getItems().clear();
        tfCode.setText("");
        tfResponsible.setText("");
        responsibleEmployee = null;
        dpdateCreateFrom.setValue(null);
        dpdateCreateTo.setValue(null);

        // Clearing the saved ids keeps the next refresh from checking the old entries again; the
        // list itself is not reloaded here.
        affiliateSearchIds = null;
        warehouseSearchIds = null;

    }

    public void onBarcodeScanned(String barcode){

        logger.debug("InventoryCreateListController barcode=" + barcode);

        // Scans are ignored while any edit dialog is open.
        if (dialogVisible) return;

        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        // Uses the same fixed filters as getList, plus the scanned barcode, and no table filters.
        filterMap.put("operationType", operationType);
        filterMap.put("statusId", "NEW");
        filterMap.put("imported", false);
        filterMap.put("barcode", barcode);

        PostDocOrderByOrderBarcodeRequest req = new PostDocOrderByOrderBarcodeRequest(params, this, REQ_DOC_ORDER_ORDERBARCODE_LIST);
        synchronized (this) {
            // The running latch is replaced by one with an extra slot for this request, which the
            // barcode answer or error counts down.
            requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 1);
        }
        req.makeRequest();

    }

}
