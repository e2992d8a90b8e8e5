/*
 * Shows confirmed inventory orders (status INVENTORY_CONFIRM) that have differences, filtered by
 * the form fields and paged through the inherited scrolling logic, with a detail table of per-item
 * differences for the selected order. Every server call is asynchronous: requests pass this
 * controller as callback, and responseDone or responseError dispatch on the request key, updating
 * controls through Platform.runLater. refreshContent re-fetches the filter reference data and
 * counts the expected answers in a CountDownLatch, so the list reload waits until all of them have
 * arrived or failed. Export sends the same filter without paging and opens the result as an xlsx
 * file.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.ControlListItemInventory;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.NomenclatureGroup;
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
import com.ralderia.wms.wmsclient.net.request.GetControlListItemInventoryForDocOrderDifferenceListRequest;
import com.ralderia.wms.wmsclient.net.request.GetEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetNomenclatureGroupRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostControlListItemInventoryListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInventoryAnalysisListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.EmployeeChoiceDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.NomenclatureGroupChoiceDialog;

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
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as data source, network callback and sort listener for the order table, and as owner of
 * both model tables, so every table and request in this screen reports back to this one instance.
 */
public class InventoryAnalysisListController extends DataScrollableController<DocOrder> implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<DocOrder> {
    /**
     * Request keys that route each asynchronous answer to its branch in responseDone and
     * responseError; each request is created with one of them.
     */
    private static final String REQ_CONTROLLIST_ITEM_ANALYSIS_LIST = "controllistitem_analysis_list";
    private static final String REQ_CONTROLITST_ITEM_FOR_DOCORDER_LIST = "controllistitem_docorder_list";
    private static final String REQ_CONTROLLIST_ITEM_ANALYSIS_LIST_EXPORT = "controllistitem_analysis_list_export";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_RESPONSIBLE_CHECK = "responsible_check";
    private static final String REQ_NOMENCLATUREGROUP_CHECK = "nomenclaturegroup_check";

    private final Logger logger = LoggerFactory.getLogger(InventoryAnalysisListController.class);

    /**
     * Holds whichever metadata was last assigned: the detail table's after init, the export
     * layout's after an export answer, and getModelMetadataName returns it.
     */
    private ModelMetaData modelMetaData;

    @FXML
    private BorderPane tablePane;

    @FXML
    private Button bnExport;

    @FXML
    private ModelTable<DocOrder> controlListItemsListCreateTable;

    @FXML
    private ModelTable<ControlListItemInventory> controlListItemsListDetailTable;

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
     * Responsible-employee filter, set by the choice dialog, re-fetched in refreshContent and sent
     * as createdEmployeeId; null means no filter.
     */
    private Employee responsibleEmployee;

    /**
     * Nomenclature group filter, handled like the responsible employee and sent as
     * nomenclatureGroupId when not null.
     */
    private NomenclatureGroup nomenclatureGroup;

    @FXML
    private Label lCountRows;

    @FXML
    private TextField tfProductArticleNumber;

    @FXML
    private TextField tfProductName;

    @FXML
    private TextField tfNomenclatureGroup;

    @FXML
    private TextField tfComments;

    private TabHolder tabHolder;

    private ContentTab contentTab;

    private Employee currEmployee;

    private boolean permissionToEdit;
    private boolean permissionToAdd;

    private boolean permissionToDelete;

    /**
     * Counts the filter answers still outstanding after refreshContent; each answer or handled
     * error counts down once, and only at zero may the pending list reload run.
     */
    private CountDownLatch requestsToSent;

    private int operationType;

    /**
     * Set when refreshContent has to reload the list after its filter requests finish; cleared as
     * soon as a reload is started or a list answer arrives, so one refresh triggers at most one
     * pending reload.
     */
    private boolean listRequest = false;

    /**
     * Becomes true on the first Search press; until then sorting and refreshes do not load the
     * order list.
     */
    private boolean searchDown = false;

    /**
     * Comma-joined ids checked before the combo boxes are refilled, used afterwards to re-check
     * the items that are still offered.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;

    /**
     * Joins the ids of the checked affiliates with commas, for example "id1,id2" for two checked
     * items, and returns null rather than an empty string when nothing is checked, so callers can
     * test for null.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate affiliate : affiliates) {
            if (!sb.toString().equals("")) {
                sb.append(",");
            }
            sb.append(affiliate.getId().toString());
        }
        if (!sb.toString().equals("")) {
            return sb.toString();
        }
        return null;
    }

    /**
     * Same joining as getAffiliateIds, applied to the checked warehouses; null when none are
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

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * Re-fetches the filter data named in changedObjectNames, where an empty list means all of it,
     * and reloads the order list once those answers are in. Example: ["employee"] with a
     * responsible employee set sends only the employee check, the latch count is 1, and if a
     * search was done the list reloads after that answer.
     */
    public void refreshContent(List<String> changedObjectNames) {
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();

        int requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetEmployeeRequest employeeRequest = null;
        GetNomenclatureGroupRequest nomenclatureGroupRequest = null;

        // Warehouse and storage area changes also refresh affiliates, because the warehouse list
        // is reloaded through the affiliate answer.
        boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate") || changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;
            // Admins get every affiliate; other employees get only their own affiliates.
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        // Reserves a latch slot for the warehouse list that the affiliate answer will request once
        // it re-checks the saved affiliates.
        if (affiliateChange && affiliateSearchIds != null) {
            requestCount++;
        }

        // The employee and nomenclature group checks only run when such a filter is set, so
        // refreshing cannot add filters, only update or drop them.
        boolean employeeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("employee");
        if (employeeChange && responsibleEmployee != null) {
            employeeRequest = new GetEmployeeRequest(responsibleEmployee.getId(), this, REQ_RESPONSIBLE_CHECK);
            requestCount++;
        }

        boolean nomenclatureGroupChange = changedObjectNames.size() == 0 || changedObjectNames.contains("nomenclaturegroup");
        if (nomenclatureGroupChange && nomenclatureGroup != null) {
            nomenclatureGroupRequest = new GetNomenclatureGroupRequest(nomenclatureGroup.getId(), this, REQ_NOMENCLATUREGROUP_CHECK);
            requestCount++;
        }

        // The latch is created before any request is sent, so no answer can count down an older
        // latch.
        requestsToSent = new CountDownLatch(requestCount);

        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }
        if (employeeRequest != null) {
            employeeRequest.makeRequest();
        }
        if (nomenclatureGroupRequest != null) {
            nomenclatureGroupRequest.makeRequest();
        }

        // With requests in flight the reload is deferred to the answer that brings the latch to
        // zero; with none the list is loaded at once, on a fresh latch of 1 that its own answer
        // counts down.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                getList(controlListItemsListCreateTable.getSort(), startRow, rowsCount);
            }
        }
    }

    /**
     * Clears the warehouse choices before the request, so the warehouse answer always fills an
     * empty box.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();

        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Wires the tables, the affiliate popup and the selection listener, and reads the current
     * employee's permissions; it has to run before refreshContent, which reads currEmployee.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        setTable(controlListItemsListCreateTable);

        // When the affiliate popup closes, the warehouse checks are saved and the warehouses are
        // reloaded for the checked affiliates; the warehouse answer then re-checks saved ones
        // still present. With no affiliate checked the warehouse box is simply emptied.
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

        currEmployee = Session.getInstance().getEmployee();

        // Edit and add both depend on WRITE for the docorder_select_inventory model; delete
        // depends on DELETE for docorder_inventory.
        permissionToEdit = false;
        if (currEmployee.havePermission(ModelMetaDataCache.getInstance().get("docorder_select_inventory").getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        permissionToAdd = false;
        if (currEmployee.havePermission(ModelMetaDataCache.getInstance().get("docorder_select_inventory").getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToAdd = true;
        }
        permissionToDelete = false;
        if (currEmployee.havePermission(ModelMetaDataCache.getInstance().get("docorder_inventory").getModelName(), EmployeePermissions.Permission.DELETE)) {
            permissionToDelete= true;
        }

        // The order table is initialised with the create layout and reports sort changes here,
        // which restarts paging from the first row.
        modelMetaData = ModelMetaDataCache.getInstance().get("controllistitem_inventory_analysis_create");
        controlListItemsListCreateTable.setSortListener(this);
        controlListItemsListCreateTable.init(modelMetaData, this);
        controlListItemsListCreateTable.setCursor(Cursor.DEFAULT);

        // The detail table gets its own layout and no sort listener, so sorting it does not touch
        // the server.
        modelMetaData = ModelMetaDataCache.getInstance().get("controllistitem_inventory_analysis_detail");
        controlListItemsListDetailTable.init(modelMetaData, this);
        controlListItemsListDetailTable.setCursor(Cursor.DEFAULT);

        // Each new selection in the order table requests that order's difference items; an empty
        // selection clears the detail table right away.
        controlListItemsListCreateTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                controlListItemsListDetailTable.getItems().clear();
                return;
            }

            GetControlListItemInventoryForDocOrderDifferenceListRequest req = new GetControlListItemInventoryForDocOrderDifferenceListRequest(newValue.getId(), this, REQ_CONTROLITST_ITEM_FOR_DOCORDER_LIST);
            req.makeRequest();
        });

    }

    /**
     * Builds the filter from the current form state and requests one page of orders, count rows
     * from row start. An empty or null order falls back to the table's current sort.
     */
    @Override
    public void getList(List<String> order, int start, int count) {
        if (order == null || order.size() == 0) {
            order = controlListItemsListCreateTable.getSort();
        }

        FilteredTableRequest params = new FilteredTableRequest();

        Map<String, Object> filterMap = params.getFilterMap();

        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        // Status and differenceExists are fixed, so only confirmed orders with differences are
        // ever listed; text fields add a filter only when not empty.
        filterMap.put("statusId", "INVENTORY_CONFIRM");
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
        // Dates are sent as ISO calendar dates, for example 2 March of some year as yyyy-03-02; an
        // unset picker sends no bound.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateCreateFrom.getValue() != null) {
            filterMap.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
        }
        if (dpdateCreateTo.getValue() != null) {
            filterMap.put("toCreateDate", dpdateCreateTo.getValue().format(df));
        }
        if (tfProductArticleNumber.getText() != null && !tfProductArticleNumber.getText().equals("")) {
            filterMap.put("productArticle", tfProductArticleNumber.getText());
        }
        if (tfProductName.getText() != null && !tfProductName.getText().equals("")) {
            filterMap.put("productName", tfProductName.getText());
        }
        if (tfComments.getText() != null && !tfComments.getText().equals("")) {
            filterMap.put("comments", tfComments.getText());
        }
        if (nomenclatureGroup != null) {
            filterMap.put("nomenclatureGroupId", nomenclatureGroup.getId());
        }
        filterMap.put("differenceExists", true);


        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);

        PostDocOrderInventoryAnalysisListRequest req = new PostDocOrderInventoryAnalysisListRequest(params, this, REQ_CONTROLLIST_ITEM_ANALYSIS_LIST);
        req.makeRequest();
    }

    /**
     * Builds the same filter as getList but without start and count, and asks the server for the
     * difference items to export; the answer is handled in responseDone.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        List<String> order = controlListItemsListCreateTable.getSort();

        FilteredTableRequest params = new FilteredTableRequest();

        Map<String, Object> filterMap = params.getFilterMap();

        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        filterMap.put("statusId", "INVENTORY_CONFIRM");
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
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateCreateFrom.getValue() != null) {
            filterMap.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
        }
        if (dpdateCreateTo.getValue() != null) {
            filterMap.put("toCreateDate", dpdateCreateTo.getValue().format(df));
        }
        if (tfProductArticleNumber.getText() != null && !tfProductArticleNumber.getText().equals("")) {
            filterMap.put("productArticle", tfProductArticleNumber.getText());
        }
        if (tfProductName.getText() != null && !tfProductName.getText().equals("")) {
            filterMap.put("productName", tfProductName.getText());
        }
        if (tfComments.getText() != null && !tfComments.getText().equals("")) {
            filterMap.put("comments", tfComments.getText());
        }
        if (nomenclatureGroup != null) {
            filterMap.put("nomenclatureGroupId", nomenclatureGroup.getId());
        }
        filterMap.put("differenceExists", true);

        // Only the sort order is set, so the export follows the table's current sort.
        params.setOrder(order);

        PostControlListItemInventoryListExportRequest req = new PostControlListItemInventoryListExportRequest(params, this, REQ_CONTROLLIST_ITEM_ANALYSIS_LIST_EXPORT);
        req.makeRequest();
    }

    /**
     * Lets the user edit the order table's columns, rebuilds the table with the resulting metadata
     * while keeping its rows, and posts that metadata to the server.
     */
    public void handleCreateListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = controlListItemsListCreateTable.getMetaData();

        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();

        // On cancel md stays the table's current metadata, which is still re-applied and posted.
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
        }

        // Rows are copied with their change time before init rebuilds the table, then added back,
        // so the shown data survives the layout change without a server reload.
        List<DocOrder> docOrders = new ArrayList<>();
        for(DocOrder docOrder : controlListItemsListCreateTable.getItems()) {
            docOrders.add(new DocOrder(docOrder));
            docOrders.get(docOrders.size() - 1).setChangeTime(docOrder.getChangeTime());
        }

        controlListItemsListCreateTable.init(md, this);
        controlListItemsListCreateTable.getItems().addAll(docOrders);

        controlListItemsListCreateTable.refresh();
        controlListItemsListCreateTable.updateWidth(controlListItemsListCreateTable.getWidth());
        controlListItemsListCreateTable.setCursor(Cursor.DEFAULT);

        // Posted to the server, presumably so the layout is kept for later sessions; the answer
        // only reaches responseDone's common tail.
        PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
        req.makeRequest();
    }

    /**
     * Same flow as handleCreateListSettingsButton for the detail table.
     */
    public void handleDetailListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = controlListItemsListDetailTable.getMetaData();

        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();

        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
        }

        List<ControlListItemInventory> items = new ArrayList<>();
        for(ControlListItemInventory item : controlListItemsListDetailTable.getItems()) {
            items.add(new ControlListItemInventory(item));
            // The copy's order gets the item's change time, as the detail rows carry it there.
            items.get(items.size()-1).getOrder().setChangeTime(item.getChangeTime());
        }

        controlListItemsListDetailTable.init(md, this);
        controlListItemsListDetailTable.getItems().addAll(items);

        controlListItemsListDetailTable.refresh();
        controlListItemsListDetailTable.updateWidth(controlListItemsListDetailTable.getWidth());
        controlListItemsListDetailTable.setCursor(Cursor.DEFAULT);

        PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
        req.makeRequest();
    }


    /**
     * Navigation keys may move past the loaded page, so they let the inherited scroll handling
     * decide whether to load more rows; Enter is ignored.
     */
    @FXML
    private void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            return;
        }

        if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP
                || ev.getCode() == KeyCode.PAGE_UP || ev.getCode() == KeyCode.DOWN
                || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    /**
     * Selects the first row whose id matches; does nothing when no loaded row has that id.
     */
    private void selectObjectById(UUID id) {
        ObservableList<DocOrder> rows = controlListItemsListCreateTable.getItems();
        for (DocOrder item : rows) {
            if (item.getId().equals(id)) {
                controlListItemsListCreateTable.getSelectionModel().select(item);
                return;
            }
        }
    }

    /**
     * Runs for every successful answer and dispatches on reqKey; it works off the FX thread, so
     * control updates go through Platform.runLater while latch countdowns happen directly.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;

            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            // Counted down before the UI update, so the latch reflects arrived answers even while
            // the combo box is still being refilled.
            requestsToSent.countDown();

            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);

                // A single affiliate is checked automatically; otherwise saved checks are restored
                // by looking for each id inside the comma-joined saved string.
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
                // Any checked affiliate starts a warehouse reload, whose answer fills the slot
                // reserved in refreshContent.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }

                // The list is reloaded here only when no affiliate stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && affiliateIds == null && affiliateSearchIds != null) {
                    listRequest = false;
                    getList(controlListItemsListCreateTable.getSort(), startRow, rowsCount);
                }
            });

            logger.debug("Affiliates loaded...InventoryAnalysisListController");
        }

        // Mirrors the affiliate branch: refills the warehouse box, checks a single warehouse
        // automatically or restores saved checks.
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;

            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            requestsToSent.countDown();

            Platform.runLater(() -> {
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

                // If no saved warehouse survives the reload, no later answer would trigger the
                // pending reload, so it runs here.
                String warehouseIds = getWarehouseIds();
                if (listRequest && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList(controlListItemsListCreateTable.getSort(), startRow, rowsCount);
                }
            });

            logger.debug("Warehouses loaded...InventoryAnalysisListController");
        }

        // Replaces the responsible employee with the server's copy; a null answer clears both the
        // field and the filter, since getList tests responsibleEmployee for null.
        if (reqKey.equals(REQ_RESPONSIBLE_CHECK)) {
            responsibleEmployee = (Employee) resultInstance;
            requestsToSent.countDown();

            // The display name is taken on this thread and only the text update is posted to the
            // FX thread.
            if (responsibleEmployee == null) {
                Platform.runLater(() -> tfResponsible.setText(""));
            } else {
                String responsibleName = responsibleEmployee.toString();
                Platform.runLater(() -> tfResponsible.setText(responsibleName));
            }
        }

        // Same handling as the responsible check, for the nomenclature group filter.
        if (reqKey.equals(REQ_NOMENCLATUREGROUP_CHECK)) {
            nomenclatureGroup = (NomenclatureGroup) resultInstance;
            requestsToSent.countDown();

            if (nomenclatureGroup == null) {
                Platform.runLater(() -> tfNomenclatureGroup.setText(""));
            } else {
                String nomenclatureGroupName = nomenclatureGroup.toString();
                Platform.runLater(() -> tfNomenclatureGroup.setText(nomenclatureGroupName));
            }
        }


        // Page of orders from getList: stores paging totals, replaces the table rows and keeps the
        // previous selection when that order is still loaded.
        if (REQ_CONTROLLIST_ITEM_ANALYSIS_LIST.equals(reqKey)) {
            FilteredTableResponse<DocOrder> resp = (FilteredTableResponse<DocOrder>) resultInstance;

            ObservableList<DocOrder> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();

            requestsToSent.countDown();
            // Any list answer ends the pending reload, so the common tail below will not request
            // the list again.
            listRequest = false;

            Platform.runLater(() -> {
                totalRows = rowCount;
                startRow = resp.getStart();
                // The selection and first visible row are captured before the rows are replaced,
                // as replacing them loses both.
                DocOrder item = controlListItemsListCreateTable.getSelectionModel().getSelectedItem();
                lastScrollIndex = controlListItemsListCreateTable.getFirstVisibleIndex();
                controlListItemsListCreateTable.getItems().clear();
                controlListItemsListCreateTable.setItems(rows);
                controlListItemsListCreateTable.refresh();
                controlListItemsListCreateTable.setCursor(Cursor.DEFAULT);

                // The first row is selected, then the previous order is re-selected by id if
                // present; each selection change loads detail items through the listener from
                // init.
                if (controlListItemsListCreateTable.getItems().size() > 0) {
                    controlListItemsListCreateTable.getSelectionModel().select(controlListItemsListCreateTable.getItems().get(0));
                }

                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                // Shows the visible range and total. Example: startRow 0, 25 rows loaded, total 60
                // shows the browsing text, "1 - 25", the from text and 60; with total 0 it shows
                // "0 - 0".
                lCountRows.setText(Translation.translate("common.browsing") + " " + (totalRows > 0 ? (startRow + 1) : 0) + " - " + (startRow + loadedRows) + " " + Translation.translate("common.from") + " " + totalRows);

                if (item != null) {
                    selectObjectById(item.getId());
                }

                addScrollBarListener();
            });

            logger.debug("List loaded...InventoryAnalysisListController");
        }

        // Detail items for the selected order simply replace the detail table's contents; this
        // answer does not touch the latch.
        if (REQ_CONTROLITST_ITEM_FOR_DOCORDER_LIST.equals(reqKey)) {
            List<ControlListItemInventory> resp = (List<ControlListItemInventory>) resultInstance;

            ObservableList<ControlListItemInventory> rows = FXCollections.observableArrayList(resp);

            Platform.runLater(() -> {
                controlListItemsListDetailTable.getItems().clear();
                controlListItemsListDetailTable.setItems(rows);
                controlListItemsListDetailTable.refresh();
            });
        }

        // Export answer: builds a table that is never shown, with the export layout, fills it with
        // the rows, writes it to a new temporary xlsx file and opens that file with the desktop's
        // default application.
        if (REQ_CONTROLLIST_ITEM_ANALYSIS_LIST_EXPORT.equals(reqKey)) {
            FilteredTableResponse<ControlListItemInventory> resp = (FilteredTableResponse<ControlListItemInventory>) resultInstance;

            ObservableList<ControlListItemInventory> rows = FXCollections.observableArrayList(resp.getRows());
            ModelTable<ControlListItemInventory> tblExport = new ModelTable<>();
            modelMetaData = ModelMetaDataCache.getInstance().get("controllistitem_intentory_analysis_export");
            tblExport.init(modelMetaData, this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);
            File file = null;
            try {
                // Failing to create or open the file is rethrown unchecked and ends this callback
                // before the common tail runs.
                file = File.createTempFile("ControlListItemsList", ".xlsx");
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

        // Common tail: while filter answers are outstanding nothing more happens; the answer that
        // brings the count to zero goes on to the deferred reload.
        if (requestsToSent.getCount() > 0) {
            return;
        }
        try {
            // The count is already zero here, so this wait returns at once.
            requestsToSent.await(15000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // listRequest is read on the FX thread, after any reloads queued by the affiliate or
        // warehouse branches, which clear it when they run first.
        Platform.runLater(() -> {
            if (listRequest) {
                getList(controlListItemsListCreateTable.getSort(), startRow, rowsCount);
            }
        });
    }

    /**
     * Counts failed filter requests toward the latch so a pending reload is not blocked, then
     * shows the error to the user.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        if (requestsToSent != null && (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_LIST.equals(reqKey) || REQ_RESPONSIBLE_CHECK.equals(reqKey) || REQ_NOMENCLATUREGROUP_CHECK.equals(reqKey))) {
            // A failed filter list counts as answered, together with the dependent lists it
            // would have requested.
            requestsToSent.countDown();
            if ((REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)) && affiliateSearchIds != null) requestsToSent.countDown();
            // When this failure was the last outstanding answer, it starts the deferred reload
            // itself, as responseDone's tail will not run for it.
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(controlListItemsListCreateTable.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        // The error message is parsed as a server JSON response; if it is not one, resp stays null
        // and the exception's own message is used.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {}

        String msg;
        // A translation key with data is formatted with that data; if formatting throws, the plain
        // translated text is shown instead.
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
            // Prefers the localized message, then the plain message, then a translated generic
            // server error.
            if (error.getLocalizedMessage() != null || error.getMessage() != null) {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            } else {
                msg = Translation.translate("error.server.unknown");
            }
        }

        final String finalMsg = msg;

        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                    Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * A new sort restarts paging from row 0 with a full page and reloads; nothing is loaded before
     * the first search.
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        if (!searchDown) {
            return;
        }

        // Paging state from DataScrollableController is reset so the scroll logic treats the next
        // answer as a fresh first page.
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

    /**
     * Returns the name of the metadata last stored in modelMetaData, not necessarily the order
     * table's.
     */
    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    /**
     * Enables loading for later sorts and refreshes, then loads the first page with the current
     * sort.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        handleSortChanged(controlListItemsListCreateTable.getSort());
    }

    /**
     * Cancelling the dialog keeps the previous responsible employee and text.
     */
    public void handleResponsibleChoice() {
        EmployeeChoiceDialog dlg = new EmployeeChoiceDialog(tabHolder.getOwnerWindow());

        dlg.showAndWait();

        if (ButtonType.OK.equals(dlg.getResult())) {
            responsibleEmployee = dlg.getSelectedEmployee();

            tfResponsible.setText(responsibleEmployee.toString());
        }
    }

    public void handleNomenclatureGroupChoice() {
        NomenclatureGroupChoiceDialog dlg = new NomenclatureGroupChoiceDialog(tabHolder.getOwnerWindow(), null);

        dlg.showAndWait();

        if (ButtonType.OK.equals(dlg.getResult())) {
            nomenclatureGroup = dlg.getNomenclatureGroup();

            tfNomenclatureGroup.setText(nomenclatureGroup.toString());
        }
    }

    /**
     * A single affiliate or warehouse stays checked, as the answers check it automatically and the
     * user has no other choice; with several, checks are cleared and the warehouse list is emptied
     * until affiliates are chosen again.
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
        tfProductArticleNumber.setText("");
        tfProductName.setText("");
        tfNomenclatureGroup.setText("");
        nomenclatureGroup = null;
        tfComments.setText("");

        // Saved ids are dropped so the next refreshContent does not restore the cleared checks.
        affiliateSearchIds = null;
        warehouseSearchIds = null;
    }

    @Override
    public void editObject(DocOrder model) {}

    @Override
    public void removeObject(DocOrder model) {}

}
