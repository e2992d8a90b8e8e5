/*
 * JavaFX tab controller that filters and pages shortage rows (TaskOrderItemShortage) and shows the
 * gathering reasons of the selected row in a second table. init sets up both tables, the
 * region-type cells, the permission flags and the selection listener, then requests the saved
 * filter. The saved-filter response restores the filter fields and fires lookup requests for
 * affiliates, types, statuses, routes and counterparties. refreshContent and responseDone share
 * the CountDownLatch requestsToSent and the listRequest flag: each lookup response counts the
 * latch down, an affiliate response in turn requests warehouses, and once the count reaches zero a
 * pending list reload runs through getList. Control updates inside the callbacks go through
 * Platform.runLater.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.DocOrderInvoiceExpense;
import com.ralderia.wms.common.model.DocOrderStatus;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.OrderItemReasonProductShortage;
import com.ralderia.wms.common.model.RegionType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.common.model.TaskOrderItemShortage;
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
import com.ralderia.wms.wmsclient.net.request.DeleteSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetCounterpartyRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderStatusOperationTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderTypeListForOperationTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetStaticRouteRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.PostTaskOrderItemShortageListRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.SearchableTablePane;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.StaticRouteChoiceDialog;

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
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paging state (startRow, rowsCount, totalRows, loadedRows and the scroll listener) comes from
 * DataScrollableController; editObject and removeObject from the interfaces do nothing here.
 */
public class CheckingConfigurationListController extends DataScrollableController<TaskOrderItemShortage>
        implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<DocOrderInvoiceExpense> {
    /**
     * responseDone and responseError compare the incoming key with these constants to tell which
     * request finished, so every value must stay distinct.
     */
    private static final String REQ_TASK_ORDER_ITEM_SHORTAGE_LIST = "task_orderitem_shortage_list";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_DOCORDER_TYPE_LIST = "docorder_type_list";
    private static final String REQ_DOCORDER_STATUS_LIST = "docorder_status_list";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_STATICROUTE_CHECK = "staticroute_check";
    private static final String REQ_COUNTERPARTY_CHECK="counterparty_check";
    private static final String REQ_SAVEDFILTER = "savedfilter";
    private static final String REQ_SAVE_SAVEDFILTER = "savedfilter_save";
    private static final String REQ_DELETE_SAVEDFILTER = "savedfilter_delete";
    private final Logger logger = LoggerFactory.getLogger(CheckingConfigurationListController.class);
    /**
     * Set twice in init: first to the gathering-reasons metadata, then to the
     * task_order_item_shortage metadata, which is what the permission checks, saved filters and
     * getModelMetadataName use afterwards.
     */
    private ModelMetaData modelMetaData;
    @FXML
    private BorderPane tablePane;
    @FXML
    Button bnAdd;
    @FXML
    private Button bnSaveFilter;
    @FXML
    private Button bnDeleteSaveFilter;
    @FXML
    private Button bnExport;
    @FXML
    private SearchableTablePane<TaskOrderItemShortage> taskOrderItemShortageListTable;
    @FXML
    private ModelTable<OrderItemReasonProductShortage> tblGatheringReasons;
    @FXML
    private ComboBox<DocOrderType> cbType;
    @FXML
    private ComboBox<RegionType> cbRegionType;
    @FXML
    private ComboBox<DocOrderStatus> cbStatus;
    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;
    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;
    @FXML
    private TextField tfCode;
    @FXML
    private TextField tfCounterparty;
    @FXML
    private TextField tfProductArticleNumber;
    @FXML
    private TextField tfProductName;
    @FXML
    private DatePicker dpdateFrom;
    @FXML
    private DatePicker dpdateTo;
    @FXML
    private DatePicker dpdateCreateFrom;
    @FXML
    private DatePicker dpdateCreateTo;
    @FXML
    private TextField tfRoute;
    @FXML
    private TextField tfDocOrderIncomeCode;
    @FXML
    private Label lCountRows;
    /**
     * Filter values picked in the choice dialogs; null means no counterparty or route filter. The
     * check responses replace them with fresh copies from the server, or with null when none comes
     * back.
     */
    private Counterparty counterparty;
    private StaticRoute staticRoute;
    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee;
    private boolean permissionToEdit;
    private boolean permissionToAdd;
    private boolean permissionToDelete;
    /**
     * Counts lookup responses that are still outstanding. It starts at zero so that a response
     * arriving before any refresh does not wait, and each refresh replaces it with a new latch
     * instead of resetting the old one.
     */
    private CountDownLatch requestsToSent = new CountDownLatch(0);
    private int operationType;
    /**
     * True while a search is active and a list reload is waiting for lookups to finish; both the
     * immediate reload paths and the list response clear it.
     */
    private boolean listRequest = false;
    /**
     * Stays false until the Search button is pressed; until then refreshContent and sort changes
     * only reload the lookups, not the list.
     */
    private boolean searchDown = false;
    /**
     * Selections remembered as text while the lookup controls are cleared and refilled, so the
     * response handlers can check or select the same entries again.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String typeSearchId;
    private String statusSearchId;
    /**
     * Null until a saved filter is loaded or first saved; a later save posts again under its id.
     */
    private SavedFilter savedFilter;

    /**
     * Joins the ids of the checked affiliates with commas, for example checked ids a1 and a2 give
     * "a1,a2". With nothing checked it returns null, which every caller treats as no affiliate
     * filter.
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

    /**
     * changedObjectNames lists the kinds of objects that changed; an empty list means reload
     * everything. The current selections are saved first because the lookup responses clear and
     * refill the controls before selecting again.
     */
    public void refreshContent(List<String> changedObjectNames) {
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        typeSearchId = cbType.getValue() == null ? null : cbType.getValue().getId();
        statusSearchId = cbStatus.getValue() == null ? null : cbStatus.getValue().getId();
        int requestCount = 0;
        StringBuilder sb = new StringBuilder(String.valueOf(operationType));
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetStaticRouteRequest staticRouteRequest = null;
        GetCounterpartyRequest counterpartyRequest = null;
        GetDocOrderTypeListForOperationTypeRequest typeListRequest = null;
        GetDocOrderStatusOperationTypeListRequest statusListRequest = null;
        // Changes to warehouses or storage areas also reload affiliates, since the warehouse list
        // is only ever requested from the affiliate response.
        boolean affiliateChange = changedObjectNames.size() == 0
                || changedObjectNames.contains("affiliate")
                || changedObjectNames.contains("warehouse")
                || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest =
                        new GetAffiliateListForEmployeeRequest(currEmployee.getId(),
                                this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        boolean typeChange = changedObjectNames.size() == 0
                || changedObjectNames.contains("docordertype");
        if (typeChange) {
            requestCount++;
            typeListRequest = new GetDocOrderTypeListForOperationTypeRequest(sb.toString(),
                    this, REQ_DOCORDER_TYPE_LIST);
        }
        // The status list reloads only on a full refresh; no object name selects it.
        boolean statusChange = changedObjectNames.size() == 0;
        if (statusChange) {
            requestCount++;
            statusListRequest = new GetDocOrderStatusOperationTypeListRequest(operationType,
                    this, REQ_DOCORDER_STATUS_LIST);
        }
        // responseError releases this same slot when the affiliate load fails under the same
        // condition, so the two conditions have to be changed together.
        if (affiliateChange && affiliateSearchIds != null) {
            requestCount++;   // warehouse list is loaded once the affiliates arrive
        }
        boolean staticRouteChange = changedObjectNames.size() == 0
                || changedObjectNames.contains("staticroute");
        if (staticRouteChange && staticRoute != null) {
            staticRouteRequest = new GetStaticRouteRequest(staticRoute.getId(),
                    this, REQ_STATICROUTE_CHECK);
            requestCount++;
        }
        boolean counterpartyChange = changedObjectNames.size() == 0
                || changedObjectNames.contains("counterparty");
        if (counterpartyChange && counterparty != null) {
            counterpartyRequest = new GetCounterpartyRequest(counterparty.getId(), this, REQ_COUNTERPARTY_CHECK);
            requestCount++;
        }
        // Example: a full refresh by an admin with remembered affiliates, a chosen route and no
        // counterparty counts affiliate + type + status + warehouse + route = 5. The latch is
        // built before any request is sent so that no response counts down the previous latch.
        requestsToSent = new CountDownLatch(requestCount);
        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }
        if (typeListRequest != null) {
            typeListRequest.makeRequest();
        }
        if (statusListRequest != null) {
            statusListRequest.makeRequest();
        }
        if (staticRouteChange && staticRoute != null) {
            staticRouteRequest.makeRequest();
        }
        if (counterpartyChange && counterparty != null) {
            counterpartyRequest.makeRequest();
        }
        // With lookups pending, the reload is left to whichever response brings the count to zero.
        // With none pending, the list is loaded now under a one-count latch that the list response
        // itself releases.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                getList(taskOrderItemShortageListTable.getSort(), startRow, rowsCount);
            }
        }
    }

    /**
     * The response arrives under REQ_WAREHOUSE_LIST, where it counts down the latch and checks the
     * warehouses again from warehouseSearchIds.
     */
    private void loadWarehouses(String affiliateIds) {
        GetWarehouseWmsListForAffiliatesRequest req =
                new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
        return;
    }

    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        setTable(taskOrderItemShortageListTable.getModelTable());
        operationType = DocOrderType.OPERATION_TYPE_EXPENSE;
        modelMetaData = ModelMetaDataCache.getInstance().get("orderitemreasonproductshortage");
        tblGatheringReasons.init(modelMetaData, this);
        tblGatheringReasons.setCursor(Cursor.DEFAULT);
        modelMetaData = ModelMetaDataCache.getInstance().get("task_order_item_shortage");
        cbRegionType.getItems().addAll(RegionType.values());
        // The dropdown cells and the button cell both show the translated display key, so the open
        // list and the chosen value read the same.
        cbRegionType.setCellFactory(new javafx.util.Callback<ListView<RegionType>, ListCell<RegionType>>() {
            @Override
            public ListCell<RegionType> call(ListView<RegionType> param) {
                return new ListCell<>() {
                    @Override
                    protected void updateItem(RegionType item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty || item == null) {
                            setText(null);
                        } else {
                            setText(Translation.translate(item.getDisplay()));
                        }
                    }
                };
            }
        });
        cbRegionType.setButtonCell(new ListCell<RegionType>() {
            @Override
            protected void updateItem(RegionType item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }

            }
        });
        // Closing the affiliate popup reloads warehouses for the newly checked affiliates.
        // warehouseSearchIds is snapshotted first so that the warehouse response checks again any
        // earlier warehouses still offered; with no affiliates checked, the warehouse control is
        // emptied instead.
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
        // Adding is governed by the WRITE permission, the same as editing. Of the three flags,
        // only permissionToAdd changes the UI here, by hiding the add button.
        permissionToEdit = false;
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
        if (!permissionToAdd) {
            bnAdd.setVisible(false);
        }
        // Header sort clicks are routed to handleSortChanged, which ignores them until the first
        // search.
        taskOrderItemShortageListTable.getModelTable().setSortListener(this);
        taskOrderItemShortageListTable.init(modelMetaData, this);
        taskOrderItemShortageListTable.getModelTable().setCursor(Cursor.DEFAULT);
        // Fills the lower table with the reasons of the selected row. A null selection, as happens
        // when the rows are replaced, empties it at once, while a new selection swaps rows on a
        // later FX pulse.
        taskOrderItemShortageListTable.getModelTable().getSelectionModel().selectedItemProperty()
                .addListener((observable, oldValue, newValue) -> {
                    if (newValue == null) {
                        tblGatheringReasons.getItems().clear();
                        return;
                    }
                    ObservableList<OrderItemReasonProductShortage> rows =
                            FXCollections.observableArrayList(newValue.getReasonsForGathering());
                    Platform.runLater(() -> {
                        tblGatheringReasons.getItems().clear();
                        tblGatheringReasons.setItems(rows);
                        tblGatheringReasons.refresh();
                    });
                });
        // Requested last; when a filter comes back, its response drives the lookups. With no saved
        // filter the controls keep their defaults until refreshContent runs.
        GetSavedFilterRequest req = new GetSavedFilterRequest(modelMetaData.getId(), this, REQ_SAVEDFILTER);
        req.makeRequest();
    }

    @Override
    public void getList(List<String> order, int start, int count) {
        if (order == null || order.size() == 0) {
            order = taskOrderItemShortageListTable.getSort();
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
            filterMap.put("statusId", cbStatus.getSelectionModel().getSelectedItem().getId());
        } else {
            // With no status chosen, a comma-separated list of status ids is sent so the query
            // still limits which statuses appear.
            StringBuilder sb = new StringBuilder();
            sb.append("FOR_SELECTION").append(",")
                    .append("SELECTED").append(",").append("CONFIRMATION_SELECTION").append(",")
                    .append("SELECTION_CONFIRMED");
            sb.append(",").append("FOR_CONTROL").append(",").append("CONTROL_PROCESS").append(",").append("CONTROL_FINISH");
            sb.append(",").append("FOR_LOADING").append(",").append("LOADING_PROCESS").append(",").append("LOADED");
            sb.append(",").append("SHIPPED").append(",").append("ISSUED_TO_COURIER").append(",").append("CLOSED");
            filterMap.put("statusId", sb.toString());
        }
        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        if (tfCode.getText() != null && !tfCode.getText().equals("")) {
            filterMap.put("code", tfCode.getText());
        }
        if (tfDocOrderIncomeCode.getText() != null && !tfDocOrderIncomeCode.getText().equals("")) {
            filterMap.put("incomeCode", tfDocOrderIncomeCode.getText());
        }
        if (counterparty != null) {
            filterMap.put("counterpartyId", counterparty.getId());
        }
        // Dates go out as year-month-day text in the same pattern responseDone uses to parse a
        // restored filter.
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
        // The region type is sent as its integer form from asInt; a restored filter turns it back
        // with RegionType.asEnum.
        if (cbRegionType.getValue() != null) {
            filterMap.put("regionType", cbRegionType.getValue().asInt());
        }
        if (staticRoute != null) {
            filterMap.put("staticRouteId", staticRoute.getId());
        }
        if (tfProductArticleNumber.getText() != null && !tfProductArticleNumber.getText().equals("")) {
            filterMap.put("productArticle", tfProductArticleNumber.getText());
        }
        if (tfProductName.getText() != null && !tfProductName.getText().equals("")) {
            filterMap.put("productName", tfProductName.getText());
        }
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);
        PostTaskOrderItemShortageListRequest req = new PostTaskOrderItemShortageListRequest(params, this, REQ_TASK_ORDER_ITEM_SHORTAGE_LIST);
        req.makeRequest();
    }

    /**
     * Writes the rows now loaded in the table to a temporary .xlsx file and opens it with the
     * desktop's default application; I/O failures are rethrown unchecked.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("CheckingConfigurationList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, taskOrderItemShortageListTable.getModelTable());
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void handleOrderItemShortageListSettingsButton(ActionEvent actionEvent) {
        // Cancelling the dialog keeps the current metadata, but the table is still rebuilt and the
        // metadata posted. init runs again with the chosen metadata, so the current rows are
        // copied first and set back afterwards to keep the visible data.
        ModelMetaData md = taskOrderItemShortageListTable.getModelTable().getMetaData();
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
        }
        List<TaskOrderItemShortage> list = new ArrayList<>();
        for (TaskOrderItemShortage toi : taskOrderItemShortageListTable.getItems()) {
            list.add(new TaskOrderItemShortage(toi));
        }
        ObservableList<TaskOrderItemShortage> rows = FXCollections.observableArrayList(list);
        taskOrderItemShortageListTable.init(md, this);
        taskOrderItemShortageListTable.setItems(rows);
        taskOrderItemShortageListTable.refresh();
        taskOrderItemShortageListTable.getModelTable().updateWidth(taskOrderItemShortageListTable.getWidth());
        taskOrderItemShortageListTable.getModelTable().setCursor(Cursor.DEFAULT);
        PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
        req.makeRequest();
    }

    public void handleGatheringReasonsListSettingsButton(ActionEvent actionEvent) {
        // Same rebuild as the main table's settings, except the copied reasons are appended to the
        // table items after init rather than set as a new list.
        ModelMetaData md = tblGatheringReasons.getMetaData();
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
        }
        List<OrderItemReasonProductShortage> shortages = new ArrayList<>();
        for (OrderItemReasonProductShortage shortage : tblGatheringReasons.getItems()) {
            shortages.add(new OrderItemReasonProductShortage(shortage));
        }
        tblGatheringReasons.init(md, this);
        tblGatheringReasons.getItems().addAll(shortages);
        tblGatheringReasons.refresh();
        tblGatheringReasons.updateWidth(tblGatheringReasons.getWidth());
        tblGatheringReasons.setCursor(Cursor.DEFAULT);
        PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
        req.makeRequest();
    }

    @Override
    public void editObject(DocOrderInvoiceExpense object) {
        return;
    }

    @Override
    public void removeObject(DocOrderInvoiceExpense object) {
        return;
    }

    /**
     * Rows are new objects after each reload, so the old selection is found again by the pair of
     * task id and order item id; the first match is selected, and with no match nothing is
     * selected.
     */
    private void selectObjectById(UUID taskId, UUID orderItemId) {
        ObservableList<TaskOrderItemShortage> rows = taskOrderItemShortageListTable.getItems();
        for (TaskOrderItemShortage taskOrderItemShortage : rows) {
            if (taskOrderItemShortage.getTask().getId().equals(taskId) && taskOrderItemShortage.getOrderItem().getId().equals(orderItemId)) {
                taskOrderItemShortageListTable.getModelTable().getSelectionModel().select(taskOrderItemShortage);
                return;
            }
        }
    }

    /**
     * Each key is tested with its own if, not else-if, so every response, including the
     * saved-filter ones, falls through to the latch check at the end.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_SAVEDFILTER)) {
            // Remembered affiliate and warehouse ids go into the *SearchIds fields instead of the
            // controls, because their lists are not loaded yet; the affiliate and warehouse
            // responses check them once they arrive.
            this.savedFilter = (SavedFilter) resultInstance;
            if (savedFilter != null) {
                Map<String, Object> filterMap = savedFilter.getFilterMap();
                DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                if (filterMap.get("affiliateIds") != null) {
                    affiliateSearchIds = filterMap.get("affiliateIds").toString();
                }
                if (filterMap.get("warehouseIds") != null) {
                    warehouseSearchIds = filterMap.get("warehouseIds").toString();
                }
                Platform.runLater(() -> {
                if (filterMap.get("code") != null) {
                    tfCode.setText(filterMap.get("code").toString());
                }
                if (filterMap.get("incomeCode") != null) {
                    tfDocOrderIncomeCode.setText(filterMap.get("incomeCode").toString());
                }
                if (filterMap.get("productArticle") != null) {
                    tfProductArticleNumber.setText(filterMap.get("productArticle").toString());
                }
                if (filterMap.get("productName") != null) {
                    tfProductName.setText(filterMap.get("productName").toString());
                }
                if (filterMap.get("fromDate") != null) {
                    dpdateFrom.setValue(LocalDate.parse(filterMap.get("fromDate").toString(), df));
                }
                if (filterMap.get("toDate") != null) {
                    dpdateTo.setValue(LocalDate.parse(filterMap.get("toDate").toString(), df));
                }
                if (filterMap.get("fromCreateDate") != null) {
                    dpdateCreateFrom.setValue(LocalDate.parse(filterMap.get("fromCreateDate").toString(), df));
                }
                if (filterMap.get("toCreateDate") != null) {
                    dpdateCreateTo.setValue(LocalDate.parse(filterMap.get("toCreateDate").toString(), df));
                }
                });
                if (filterMap.get("typeId") != null) {
                    typeSearchId = filterMap.get("typeId").toString();
                }
                // operationType is restored before the type and status requests below, which are
                // built from it.
                if (filterMap.get("operationType") != null) {
                    operationType = (Integer) filterMap.get("operationType");
                }
                if (filterMap.get("statusId") != null) {
                    statusSearchId = filterMap.get("statusId").toString();
                }
                if (filterMap.get("regionType") != null) {
                    Platform.runLater(() -> cbRegionType.setValue(RegionType.asEnum(Integer.parseInt(filterMap.get("regionType").toString()))));
                }
                // Only the lookups the saved filter refers to are requested.
                // handleSaveFilterButton always writes statusId, so a filter saved by this screen
                // always reloads the status list.
                int requestCount = 0;
                GetAffiliateListRequest affiliateListRequest = null;
                GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
                GetStaticRouteRequest staticRouteRequest = null;
                GetCounterpartyRequest counterpartyRequest = null;
                GetDocOrderTypeListForOperationTypeRequest typeListRequest = null;
                GetDocOrderStatusOperationTypeListRequest statusListRequest = null;
                if (affiliateSearchIds != null) {
                    requestCount++;
                    if (currEmployee.getUser().isAdmin()) {
                        affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
                    } else {
                        affiliateListForEmployeeRequest =
                                new GetAffiliateListForEmployeeRequest(currEmployee.getId(),
                                        this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
                    }
                }
                if (typeSearchId != null) {
                    requestCount++;
                    typeListRequest = new GetDocOrderTypeListForOperationTypeRequest(String.valueOf(operationType),
                            this, REQ_DOCORDER_TYPE_LIST);
                }
                if (filterMap.get("staticRouteId") != null) {
                    staticRouteRequest = new GetStaticRouteRequest(UUID.fromString(filterMap.get("staticRouteId").toString()),
                            this, REQ_STATICROUTE_CHECK);
                    requestCount++;
                }
                if (filterMap.get("counterpartyId") != null) {
                    counterpartyRequest = new GetCounterpartyRequest(UUID.fromString(filterMap.get("counterpartyId").toString()),
                            this, REQ_COUNTERPARTY_CHECK);
                    requestCount++;
                }
                if (filterMap.get("statusId") != null) {
                    requestCount++;
                    statusListRequest = new GetDocOrderStatusOperationTypeListRequest(operationType,
                            this, REQ_DOCORDER_STATUS_LIST);
                }
                // Unlike refreshContent, no warehouse slot is counted here; the warehouse response
                // still arrives through the affiliate handler, and countDown on a latch already at
                // zero has no effect.
                requestsToSent = new CountDownLatch(requestCount);
                if (affiliateListRequest != null) {
                    affiliateListRequest.makeRequest();
                }
                if (affiliateListForEmployeeRequest != null) {
                    affiliateListForEmployeeRequest.makeRequest();
                }
                if (typeListRequest != null) {
                    typeListRequest.makeRequest();
                }
                if (staticRouteRequest != null) {
                    staticRouteRequest.makeRequest();
                }
                if (counterpartyRequest != null) {
                    counterpartyRequest.makeRequest();
                }
                if (statusListRequest != null) {
                    statusListRequest.makeRequest();
                }
            }
        }
        // Confirmation dialogs for a saved or deleted filter; they change no state.
        if (reqKey.equals(REQ_SAVE_SAVEDFILTER)) {
            Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                        Translation.translate("common.savefilter.success"), ButtonType.OK);
                info.showAndWait();
            });
        }
        if (reqKey.equals(REQ_DELETE_SAVEDFILTER)) {
            Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                        Translation.translate("common.deletesavefilter.success"), ButtonType.OK);
                info.showAndWait();
            });
        }
        // The latch is counted down before the UI update. The list is replaced; a single affiliate
        // is checked automatically, otherwise each affiliate whose id text occurs anywhere in
        // affiliateSearchIds is checked.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else if (affiliateSearchIds != null) {
                    for (int i = 0; i < affiliateList.size(); i++) {
                        if (affiliateSearchIds != null
                                && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                            cbAffiliate.getCheckModel().check(i);
                        }
                    }
                }
                // Warehouses load for whatever ends up checked. With nothing checked, no warehouse
                // request is sent.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }
                // A pending reload runs here at once when the checked ids differ from the
                // remembered ones. Example: remembered "a1,a2" with a2 no longer offered gives
                // checked "a1", so the list reloads now; equal strings leave the reload to the
                // latch path.
                if (listRequest
                        && (affiliateIds != null || affiliateSearchIds != null)
                        && (affiliateIds == null || !affiliateIds.equals(affiliateSearchIds))) {
                    listRequest = false;
                    getList(taskOrderItemShortageListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Affiliates loaded...");
        }
        // Same refill and checking as affiliates, applied to warehouses against
        // warehouseSearchIds, with the same rule for running a pending reload early.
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
                        if (warehouseSearchIds != null
                                && warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0) {
                            cbWarehouse.getCheckModel().check(i);
                        }
                    }
                }
                String warehouseIds = getWarehouseIds();
                if (listRequest
                        && (warehouseIds != null || warehouseSearchIds != null)
                        && (warehouseIds == null || !warehouseIds.equals(warehouseSearchIds))) {
                    listRequest = false;
                    getList(taskOrderItemShortageListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Warehouses loaded...");
        }
        // Selects the type whose id equals typeSearchId; with a null typeSearchId no entry matches
        // and nothing is selected.
        if (REQ_DOCORDER_TYPE_LIST.equals(reqKey)) {
            requestsToSent.countDown();
            List<DocOrderType> typeList = (List<DocOrderType>) resultInstance;
            Platform.runLater(() -> {
                cbType.getItems().clear();
                for (int i = 0; i < typeList.size(); i++) {
                    cbType.getItems().add(typeList.get(i));
                    if (typeList.get(i).getId().equals(typeSearchId)) {
                        cbType.getSelectionModel().select(typeList.get(i));
                    }
                }
                logger.debug("Order types loaded");
            });
        }
        // Re-fetches the chosen route. A missing or deleted route is dropped from the filter and
        // its field cleared; otherwise the field shows the current name.
        if (reqKey.equals(REQ_STATICROUTE_CHECK)) {
            staticRoute = (StaticRoute) resultInstance;
            requestsToSent.countDown();
            if (staticRoute == null || staticRoute.isDeleted()) {
                Platform.runLater(() -> tfRoute.setText(""));
                staticRoute = null;
            } else {
                String routeName = staticRoute.getName();
                Platform.runLater(() -> tfRoute.setText(routeName));
            }
        }
        // A null counterparty clears the field and the filter; unlike routes, no deleted flag is
        // checked.
        if (reqKey.equals(REQ_COUNTERPARTY_CHECK)) {
            counterparty = (Counterparty) resultInstance;
            requestsToSent.countDown();
            if (counterparty==null){
                Platform.runLater(() -> tfCounterparty.setText(""));
            }else{
                String counterpartyName = counterparty.getName();
                Platform.runLater(() -> tfCounterparty.setText(counterpartyName));
            }
        }
        if (REQ_DOCORDER_STATUS_LIST.equals(reqKey)) {
            List<DocOrderStatus> statusList = (List<DocOrderStatus>) resultInstance;
            requestsToSent.countDown();
            // The listed status ids are left out of the drop-down; the remembered status is
            // selected again only if it is among the entries that remain.
            Platform.runLater(() -> {
                cbStatus.getItems().clear();
                for (int i = 0; i < statusList.size(); i++) {
                    if (!statusList.get(i).getId().equals("NEW")
                            && !statusList.get(i).getId().equals("ACTIV")
                            && !statusList.get(i).getId().equals("WORK")
                            && !statusList.get(i).getId().equals("CANCEL")
                            && !statusList.get(i).getId().equals("FINISH")
                            && !statusList.get(i).getId().equals("FINISH_ERROR")
                            && !statusList.get(i).getId().equals("SELECTION_PROCESS")
                            && !statusList.get(i).getId().equals("SELECTED")) {
                        cbStatus.getItems().add(statusList.get(i));
                        if (statusList.get(i).getId().equals(statusSearchId)) {
                            cbStatus.getSelectionModel().select(statusList.get(i));
                        }
                    }
                }
                logger.debug("Order statuses loaded");
            });
        }
        if (REQ_TASK_ORDER_ITEM_SHORTAGE_LIST.equals(reqKey)) {
            @SuppressWarnings("unchecked")
            FilteredTableResponse<TaskOrderItemShortage> resp = (FilteredTableResponse<TaskOrderItemShortage>) resultInstance;
            // listRequest is cleared at once so the latch path at the end of this method does not
            // ask for the list a second time.
            listRequest = false;
            ObservableList<TaskOrderItemShortage> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();
            // Totals, start row, the current selection and the first visible index are captured
            // before the rows are replaced, so the selection and scroll position can be restored
            // afterwards.
            Platform.runLater(() -> {
                totalRows = rowCount;
                startRow = resp.getStart();
                TaskOrderItemShortage taskOrderItemShortage = taskOrderItemShortageListTable.getModelTable().getSelectionModel().getSelectedItem();
                lastScrollIndex = taskOrderItemShortageListTable.getModelTable().getFirstVisibleIndex();
                taskOrderItemShortageListTable.clear();
                taskOrderItemShortageListTable.setItems(rows);
                taskOrderItemShortageListTable.refresh();
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                // Example: startRow 0, 50 loaded rows and 120 in total show "1 - 50" followed by
                // the translated "from" and 120; with no rows it shows "0 - 0" and 0.
                lCountRows.setText(Translation.translate("common.browsing")
                        + " " + (totalRows > 0 ? (startRow + 1) : 0) + " - " + (startRow + loadedRows)
                        + " " + Translation.translate("common.from") + " " + totalRows);
                tblGatheringReasons.setCursor(Cursor.DEFAULT);
                if (taskOrderItemShortage != null) {
                    selectObjectById(taskOrderItemShortage.getTask().getId(), taskOrderItemShortage.getOrderItem().getId());
                }
                addScrollBarListener();
            });
            requestsToSent.countDown();
        }
        // Other lookups are still outstanding, so a pending reload waits for their responses.
        if (requestsToSent.getCount() > 0) {
            return;
        }

        try {
            // The count is already zero here, so await returns without blocking; the reload itself
            // runs on the FX thread.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Platform.runLater(() -> {
            if (listRequest) {
                getList(taskOrderItemShortageListTable.getSort(), startRow, rowsCount);
            }
        });
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // A failed lookup still counts down, so a pending reload is not left waiting. A failed
        // list request is not counted here.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)
                || REQ_WAREHOUSE_LIST.equals(reqKey) || REQ_DOCORDER_TYPE_LIST.equals(reqKey)
                || REQ_DOCORDER_STATUS_LIST.equals(reqKey) || REQ_STATICROUTE_CHECK.equals(reqKey)
                || REQ_COUNTERPARTY_CHECK.equals(reqKey)) {
            requestsToSent.countDown();
            // A failed affiliate load never requests warehouses, so the warehouse slot is released too.
            if ((REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)) && affiliateSearchIds != null) {
                requestsToSent.countDown();
            }
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(taskOrderItemShortageListTable.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        // The error message is first read as a ServerResponse JSON body; if it is not one, resp
        // stays null and the plain message is used.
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
                    // The translated message key is used as a format string with the response data
                    // as its argument; if formatting throws, the unformatted translation is shown.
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
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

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

    @Override
    public boolean canBeClosed() {
        return true;
    }

    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    /**
     * From this point on, refreshContent and sort changes also reload the list. Paging restarts
     * at the first page.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        handleSortChanged(taskOrderItemShortageListTable.getSort());
    }

    /**
     * Saving reuses the loaded filter's id, or makes a new random one the first time. The map uses
     * the same keys and formats as getList, so a saved filter can be reloaded through
     * responseDone.
     */
    public void handleSaveFilterButton(ActionEvent actionEvent) {
        if (savedFilter == null) {
            savedFilter = new SavedFilter();
            savedFilter.setId(UUID.randomUUID());
        }
        Map<String, Object> filterMap = new HashMap<>();
        savedFilter.setModelMetaDataId(modelMetaData.getId());
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        filterMap.put("operationType", operationType);
        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
        }
        if (cbStatus.getSelectionModel().getSelectedItem() != null) {
            // With no status chosen, a default comma-separated set of status ids is stored in
            // place of a single id.
            filterMap.put("statusId", cbStatus.getSelectionModel().getSelectedItem().getId());
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("FOR_SELECTION").append(",").append("SELECTION_PROCESS").append(",").append("CONFIRMATION_SELECTION").append(",").append("SELECTION_CONFIRMED").append(",")
                    .append("SELECTED").append(",").append("SHIPPED").append(",").append("ISSUED_TO_COURIER");
            sb.append(",").append("FOR_LOADING").append(",").append("LOADING_PROCESS").append(",").append("LOADED");
            sb.append(",").append("FOR_CONTROL").append(",").append("CONTROL_PROCESS").append(",").append("CONTROL_FINISH");
            filterMap.put("statusId", sb.toString());
        }
        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        if (tfCode.getText() != null && !tfCode.getText().equals("")) {
            filterMap.put("code", tfCode.getText());
        }
        if (tfDocOrderIncomeCode.getText() != null && !tfDocOrderIncomeCode.getText().equals("")) {
            filterMap.put("incomeCode", tfDocOrderIncomeCode.getText());
        }
        if (tfProductArticleNumber.getText() != null && !tfProductArticleNumber.getText().equals("")) {
            filterMap.put("productArticle", tfProductArticleNumber.getText());
        }
        if (tfProductName.getText() != null && !tfProductName.getText().equals("")) {
            filterMap.put("productName", tfProductName.getText());
        }
        // Counterparty and route are stored by id only and are fetched again and checked when the
        // filter is restored.
        if (counterparty != null) {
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
        if (cbRegionType.getValue() != null) {
            filterMap.put("regionType", cbRegionType.getValue().asInt());
        }
        if (staticRoute != null) {
            filterMap.put("staticRouteId", staticRoute.getId());
        }
        savedFilter.setFilterMap(filterMap);
        PostSavedFilterRequest req = new PostSavedFilterRequest(savedFilter, this, REQ_SAVE_SAVEDFILTER);
        req.makeRequest();
    }

    /**
     * No-op when no filter is loaded. The field is cleared before the request, so the next save
     * creates a new id; the filter controls keep their values.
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
     * Cancelling the dialog leaves the previous counterparty in place; the list is not reloaded
     * until the next search or refresh.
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
     * Same as the counterparty choice: only OK replaces the route filter, and no reload follows.
     */
    public void handleRouteChoice() {
        StaticRouteChoiceDialog dlg = new StaticRouteChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            staticRoute = dlg.getSelectedStaticRoute();
            tfRoute.setText(staticRoute.getName());
        }
    }

    public void handleClearFilter(ActionEvent actionEvent) {
        cbType.getSelectionModel().select(null);
        cbStatus.getSelectionModel().select(null);
        // A single offered affiliate stays checked, matching the auto-check in the affiliate
        // response; warehouse checks and items are kept or cleared by the same rule.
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
        tfDocOrderIncomeCode.setText("");
        tfCounterparty.setText("");
        counterparty = null;
        tfRoute.setText("");
        staticRoute = null;
        dpdateFrom.setValue(null);
        dpdateTo.setValue(null);
        dpdateCreateFrom.setValue(null);
        dpdateCreateTo.setValue(null);
        cbRegionType.setValue(null);
        tfProductArticleNumber.setText("");
        tfProductName.setText("");
        // The remembered ids are cleared too, so later refreshes do not check or select the old
        // values again. The list itself is not reloaded.
        affiliateSearchIds = null;
        warehouseSearchIds = null;
        typeSearchId = null;
        statusSearchId = null;
    }
}
