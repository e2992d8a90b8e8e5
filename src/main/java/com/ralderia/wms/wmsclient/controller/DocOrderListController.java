/*
 * Drives a JavaFX tab that lists document orders of one operation type, with a filter panel,
 * paging, Excel export, a server-side saved filter and lookup by scanned barcode. init branches on
 * operationType, so it uses whatever setOperationType stored beforehand; it sets up the widgets
 * and asks for the saved filter. That reply and refreshContent fill the choice lists through
 * asynchronous requests answered in responseDone or responseError. The requestsToSent latch counts
 * those lookups, and when listRequest is set the order list is reloaded only once the last lookup
 * has answered, so the restored selections are sent. getList, handleExportButton and
 * handleSaveFilterButton build the same filter map from the widgets, and each list reply updates
 * the paging fields inherited from DataScrollableController.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderOperation;
import com.ralderia.wms.common.model.DocOrderStatus;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.RegionType;
import com.ralderia.wms.common.model.RetailWarehouse;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StaticRoute;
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
import com.ralderia.wms.wmsclient.net.request.DeleteDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.DeleteSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetCounterpartyRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderStatusOperationTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderTypeListForOperationTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetRetailWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.GetSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetStaticRouteRequest;
import com.ralderia.wms.wmsclient.net.request.GetTareTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderByOrderBarcodeRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostSavedFilterRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.DocOrderEditDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.RetailWarehouseChoiceDialog;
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
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocOrderListController extends DataScrollableController<DocOrder> implements
        ContentTabController, NetworkCallback, TableSortListener, ModelTableController<DocOrder> {

    /**
     * Request keys are passed with each network request and come back as reqKey, so responseDone
     * and responseError use them to tell which reply they are handling; two requests with the same
     * key are handled by the same branch.
     */
    private static final String REQ_DOC_ORDER_LIST = "docorder_list";
    private static final String REQ_DOC_ORDER_ORDERBARCODE_LIST = "docorder_orderbarcode";
    private static final String REQ_DOC_ORDER_EXPORT_LIST = "docorder_list_export";
    private static final String REQ_DOC_ORDER_DELETE = "docorder_delete";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_DOCORDER_TYPE_LIST = "docorder_type_list";
    private static final String REQ_DOCORDER_STATUS_LIST = "docorder_status_list";
    private static final String REQ_TARE_TYPE_LIST = "tare_type_list";
    private static final String REQ_STATICROUTE_CHECK = "staticroute_check";
    private static final String REQ_COUNTERPARTY_CHECK = "counterparty_check";
    private static final String REQ_RETAILWAREHOUSE_CHECK = "retailwarehouse_check";
    private static final String REQ_SAVEDFILTER = "savedfilter";
    private static final String REQ_SAVE_SAVEDFILTER = "savedfilter_save";
    private static final String REQ_DELETE_SAVEDFILTER = "savedfilter_delete";

    private static final Logger logger = LoggerFactory.getLogger(DocOrderListController.class);

    /**
     * Chosen in init from ModelMetaDataCache by operation type; it drives the table columns, the
     * permission checks, the saved-filter lookup and the export table.
     */
    private ModelMetaData modelMetaData;

    @FXML
    private BorderPane tablePane;
    @FXML
    private Button bnAdd;
    @FXML
    private Button bnExport;
    @FXML
    private Button bnSaveFilter;
    @FXML
    private Button bnDeleteSaveFilter;
    @FXML
    private ModelTable<DocOrder> docOrderListTable;
    @FXML
    private ComboBox<DocOrderType> cbType;
    @FXML
    private Label lRegionType;
    @FXML
    private ComboBox<RegionType> cbRegionType;
    @FXML
    private Label lDocOrderOperation;
    @FXML
    private ComboBox<DocOrderOperation> cbDocOrderOperation;
    @FXML
    private ComboBox<DocOrderStatus> cbStatus;
    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;
    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;
    @FXML
    private CheckComboBox<TareType> cbTareType;
    @FXML
    private TextField tfCode;
    @FXML
    private TextField tfArticle;
    @FXML
    private TextField tfProductName;
    @FXML
    private TextField tfCounterparty;
    @FXML
    private TextField tfRetailWarehouse;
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
    private Label lRoute;
    @FXML
    private TextField tfRoute;
    @FXML
    private Button bnRouteChoice;

    @FXML
    private Label lDocOrderIncomeCode;
    @FXML
    private TextField tfDocOrderIncomeCode;

    @FXML
    private Label lCountRows;

    /**
     * Counterparty, retail warehouse and route are picked in dialogs rather than combos, so the
     * chosen objects are kept here and only their names are shown in the text fields; getList
     * sends their ids.
     */
    private Counterparty counterparty;

    private RetailWarehouse retailWarehouse;

    private StaticRoute staticRoute;
    private TabHolder tabHolder;
    private ContentTab contentTab;

    private Employee currEmployee;

    private boolean permissionToEdit;

    private boolean permissionToAdd;

    private boolean permissionToDelete;

    /**
     * Counts lookup replies still outstanding in the current batch. It starts at zero, so a reply
     * arriving before any batch finds nothing to wait for. A new latch replaces it for each batch
     * and each reply or error counts it down once.
     */
    private CountDownLatch requestsToSent = new CountDownLatch(0);

    /**
     * Compared with DocOrderType.OPERATION_TYPE_INCOME to pick income or expense metadata, labels
     * and widgets, and sent as "operationType" in every filter map.
     */
    private int operationType;

    /**
     * Set when a list reload must wait for pending lookups; the reply that brings requestsToSent
     * to zero, or an error that does so, then calls getList and the list reply clears it.
     */
    private boolean listRequest = false;
    /**
     * Becomes true after the first Search click; until then sort changes and refreshContent do not
     * load the list.
     */
    private boolean searchDown = false;

    /**
     * Ids remembered across a reload of the choice lists, either from the widgets in
     * refreshContent or from the saved filter, so the lookup replies can re-check or re-select
     * them. They hold comma-joined ids for the check combos and a single id for type and status.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String typeSearchId;
    private String statusSearchId;

    private String tareTypeIds;

    /**
     * True while an order edit dialog is open, so onBarcodeScanned ignores scans instead of
     * opening a second dialog.
     */
    private boolean dialogVisible=false;

    /**
     * Server copy of this table's saved filter, or null when none exists; handleSaveFilterButton
     * reuses its id so the save overwrites it rather than adding a new one.
     */
    private SavedFilter savedFilter;

    /**
     * Joins the ids of the checked affiliates with commas, adding a comma only once something is
     * already written; for checked ids A and B it returns "A,B", and with nothing checked it
     * returns null rather than an empty string so callers can skip the filter key.
     */
    private String getAffiliateIds()
    {
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate a : affiliates)
        {
            if (!sb.toString().equals(""))
                sb.append(",");
            sb.append(a.getId().toString());
        }
        if (!sb.toString().equals(""))
            return sb.toString();
        return null;
    }

    /**
     * Same joining as getAffiliateIds for checked warehouses; null when none is checked.
     */
    private String getWarehouseIds()
    {
        StringBuilder sb = new StringBuilder();
        ObservableList<Warehouse> warehouses = cbWarehouse.getCheckModel().getCheckedItems();
        for (Warehouse wh : warehouses)
        {
            if (!sb.toString().equals(""))
                sb.append(",");
            sb.append(wh.getId().toString());
        }
        if (!sb.toString().equals(""))
            return sb.toString();
        return null;
    }

    /**
     * Same joining for checked tare types; null when none is checked.
     */
    private String getTareTypeIds()
    {
        StringBuilder sb = new StringBuilder();
        ObservableList<TareType> tareTypes = cbTareType.getCheckModel().getCheckedItems();
        for (TareType tareType : tareTypes)
        {
            if (!sb.toString().equals(""))
                sb.append(",");
            sb.append(tareType.getId().toString());
        }
        if (!sb.toString().equals(""))
            return sb.toString();
        return null;
    }

    public void setOperationType(int operationType)
    {
        this.operationType = operationType;
    }

    /**
     * Reloads the choice lists after other objects changed; an empty list of names means reload
     * everything. The current selections are saved first so each lookup reply can restore them.
     */
    public void refreshContent(List<String> changedObjectNames)
    {
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        typeSearchId = cbType.getValue() == null ? null : cbType.getValue().getId();
        statusSearchId = cbStatus.getValue() == null ? null : cbStatus.getValue().getId();
        tareTypeIds = getTareTypeIds();

        // Counts the lookups sent below so the latch matches the number of replies expected. For
        // example a full refresh with two affiliates checked and a route chosen counts affiliates,
        // types, statuses, tare types, the warehouse list the affiliate reply will request, and
        // the route check, giving 6.
        int requestCount = 0;
        StringBuilder sb = new StringBuilder(String.valueOf(operationType));
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetStaticRouteRequest staticRouteRequest = null;
        GetCounterpartyRequest counterpartyRequest = null;
        GetRetailWarehouseRequest retailWarehouseRequest = null;
        GetDocOrderTypeListForOperationTypeRequest typeListRequest = null;
        GetDocOrderStatusOperationTypeListRequest statusListRequest = null;
        GetTareTypeListRequest tareTypeListRequest = null;

        // A change in warehouses or storage areas also reloads affiliates, because the affiliate
        // reply is what re-requests the warehouse list through loadWarehouses.
        boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate")
                || changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea");
        if (affiliateChange)
        {
            requestCount++;
            // Admins get all affiliates; other users get only the ones linked to their employee
            // id, and both replies are handled by the same branch in responseDone.
            if (currEmployee.getUser().isAdmin())
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            else
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        }
        boolean typeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("docordertype");
        if (typeChange)
        {
            requestCount++;
            // The type list is requested for the operation type passed as its decimal string, e.g.
            // operation type 1 is sent as "1".
            typeListRequest =  new GetDocOrderTypeListForOperationTypeRequest(sb.toString(), this, REQ_DOCORDER_TYPE_LIST);
        }

        // Statuses are reloaded only on a full refresh; no changed object name triggers them.
        boolean statusChange = changedObjectNames.size() == 0;
        if (statusChange)
        {
            requestCount++;
            statusListRequest = new GetDocOrderStatusOperationTypeListRequest(operationType, this, REQ_DOCORDER_STATUS_LIST);
        }
        boolean tareTypeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("taretype");
        if (tareTypeChange)
        {
            requestCount++;
            tareTypeListRequest = new GetTareTypeListRequest(this, REQ_TARE_TYPE_LIST);
        }
        // Filtered by affiliates
        if (affiliateChange && affiliateSearchIds != null)
            requestCount++;

        boolean staticRouteChange = changedObjectNames.size() == 0 || changedObjectNames.contains("staticroute");
        // The route, counterparty and retail warehouse are checked again only when one is already
        // chosen, so their replies can refresh the displayed name or clear a removed one.
        if (staticRouteChange && staticRoute != null)
        {
            staticRouteRequest = new GetStaticRouteRequest(staticRoute.getId(), this, REQ_STATICROUTE_CHECK);
            requestCount++;
        }
        boolean counterpartyChange = changedObjectNames.size() == 0 || changedObjectNames.contains("counterparty");
        if (counterpartyChange && counterparty != null)
        {
            counterpartyRequest = new GetCounterpartyRequest(counterparty.getId(), this, REQ_COUNTERPARTY_CHECK);
            requestCount++;
        }
        boolean retailWarehouseChange = changedObjectNames.size() == 0 || changedObjectNames.contains("retailwarehouse");
        if (retailWarehouseChange && retailWarehouse != null)
        {
            retailWarehouseRequest = new GetRetailWarehouseRequest(retailWarehouse.getId(), this, REQ_RETAILWAREHOUSE_CHECK);
            requestCount++;
        }
        // The latch is created before any request goes out so a fast reply counts down this
        // batch's latch and not the previous one.
        requestsToSent = new CountDownLatch(requestCount);

        if (affiliateListRequest != null)
            affiliateListRequest.makeRequest();
        if (affiliateListForEmployeeRequest != null)
            affiliateListForEmployeeRequest.makeRequest();
        if (typeListRequest != null)
            typeListRequest.makeRequest();
        if (statusListRequest != null)
            statusListRequest.makeRequest();
        if (tareTypeListRequest != null)
            tareTypeListRequest.makeRequest();
        if (staticRouteChange && staticRoute != null)
            staticRouteRequest.makeRequest();
        if (counterpartyChange && counterparty != null)
            counterpartyRequest.makeRequest();
        if (retailWarehouseChange && retailWarehouse != null)
            retailWarehouseRequest.makeRequest();
        // Once a search has been run, the list must be reloaded too: it is deferred to the last
        // lookup reply when there are lookups, otherwise it is requested at once.
        if (searchDown)
        {
            if (requestCount != 0)
                listRequest = true;
            else
            {
                // A latch of one stands for the list reply itself, so its countdown in
                // responseDone brings the count back to zero.
                requestsToSent = new CountDownLatch(1);
                getList(docOrderListTable.getSort(), startRow, rowsCount);
            }
        }
    }

    /**
     * Empties the warehouse combo before asking for the warehouses of the given comma-joined
     * affiliate ids; the reply fills it and re-checks those in warehouseSearchIds.
     */
    private void loadWarehouses(String affiliateIds)
    {
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds,this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Wires the table and filter widgets for the operation type, reads the employee's permissions
     * and starts the saved-filter request, whose reply restores the filter and triggers the
     * lookups.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab)
    {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        setTable(docOrderListTable);

        // Income and expense orders use different metadata names, which also become the model name
        // for permission checks and the message sent after a delete.
        if (operationType == DocOrderType.OPERATION_TYPE_INCOME)
        {
            modelMetaData = ModelMetaDataCache.getInstance().get("docorder_income");
            ldateFrom.setText(Translation.translate("docorder.filter.income.datefrom"));
            ldateTo.setText(Translation.translate("docorder.filter.income.dateto"));
        }
        else
        {
            modelMetaData = ModelMetaDataCache.getInstance().get("docorder_expense");
            ldateFrom.setText(Translation.translate("docorder.filter.expense.datefrom"));
            ldateTo.setText(Translation.translate("docorder.filter.expense.dateto"));
            // The route filter is shown only for non-income operation types.
            lRoute.setVisible(true);
            tfRoute.setVisible(true);
            bnRouteChoice.setVisible(true);
        }

        if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
            cbRegionType.setVisible(false);
            lRegionType.setVisible(false);
            cbDocOrderOperation.setVisible(false);
            lDocOrderOperation.setVisible(false);
            lDocOrderIncomeCode.setVisible(false);
            tfDocOrderIncomeCode.setVisible(false);
        }
        else {
            // Region types and order operations are local enum values, filled here without a
            // request and displayed through their translated display keys.
            cbRegionType.getItems().addAll(RegionType.values());
            cbRegionType.setCellFactory(param -> new ListCell<>() {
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

            cbDocOrderOperation.getItems().addAll(DocOrderOperation.values());
            cbDocOrderOperation.setCellFactory(param -> new ListCell<>() {
                @Override
                protected void updateItem(DocOrderOperation item, boolean empty) {
                    super.updateItem(item, empty);

                    if (empty || item == null) {
                        setText(null);
                    } else {
                        setText(Translation.translate(item.getDisplay()));
                    }
                }
            });

            // The operation combo also translates its button cell, so the selected value shows the
            // same translated text as the drop-down; the region combo sets only the drop-down
            // cells.
            cbDocOrderOperation.setButtonCell(new ListCell<>() {
                @Override
                protected void updateItem(DocOrderOperation item, boolean empty) {
                    super.updateItem(item, empty);

                    if (empty || item == null) {
                        setText(null);
                    } else {
                        setText(Translation.translate(item.getDisplay()));
                    }
                }
            });

        }

        // When the affiliate drop-down closes, the warehouse list is reloaded for the newly
        // checked affiliates. The currently checked warehouses are read first, because
        // loadWarehouses clears the checks and the reply re-checks warehouses whose ids are in
        // warehouseSearchIds.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String afiliateIds = getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            if (afiliateIds != null)
                loadWarehouses(afiliateIds);
            else {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
            }
        });

        // Adding needs the same WRITE permission as editing; only the add button's visibility
        // depends on these flags in this class.
        currEmployee = Session.getInstance().getEmployee();
        permissionToEdit = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE))
            permissionToEdit = true;

        permissionToAdd = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE))
            permissionToAdd = true;

        permissionToDelete = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.DELETE))
            permissionToDelete = true;
        if (!permissionToAdd)
            bnAdd.setVisible(false);

        // The sort listener is set before init so sort changes on the freshly built table reach
        // handleSortChanged.
        docOrderListTable.setSortListener(this);
        docOrderListTable.init(modelMetaData, this);
        docOrderListTable.setCursor(Cursor.DEFAULT);

        // The saved filter is looked up by the metadata id, so each table layout has its own saved
        // filter.
        GetSavedFilterRequest req = new GetSavedFilterRequest(modelMetaData.getId(), this, REQ_SAVEDFILTER);
        req.makeRequest();
    }

    /**
     * Sends one page of orders for the current filter. An empty or null order falls back to the
     * table's sort. Empty text fields, unchecked combos and unset dates are left out of the map,
     * so only filled criteria reach the server. The reply is handled in responseDone under
     * REQ_DOC_ORDER_LIST.
     */
    @Override
    public void getList(List<String> order, int start, int count)
    {
        if (order == null || order.size()==0)
            order = docOrderListTable.getSort();

        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String tareTypeIds = getTareTypeIds();

        filterMap.put("operationType", operationType);

        if (cbType.getSelectionModel().getSelectedItem() != null) {
            DocOrderType type =  cbType.getSelectionModel().getSelectedItem();
            filterMap.put("typeId", type.getId());
        }
        if (cbStatus.getSelectionModel().getSelectedItem() != null) {
            DocOrderStatus status =  cbStatus.getSelectionModel().getSelectedItem();
            filterMap.put("statusId", status.getId());
        }
        if (afiliateIds != null)
            filterMap.put("affiliateIds", afiliateIds);
        if (warehouseIds != null)
            filterMap.put("warehouseIds", warehouseIds);
        if (tfCode.getText() != null && !tfCode.getText().equals(""))
            filterMap.put("code", tfCode.getText());
        if (tfDocOrderIncomeCode.getText() != null && !tfDocOrderIncomeCode.getText().equals(""))
            filterMap.put("incomeCode", tfDocOrderIncomeCode.getText());
        if (counterparty != null)
            filterMap.put("counterpartyId", counterparty.getId());
        if (retailWarehouse != null)
            filterMap.put("retailWarehouseId", retailWarehouse.getId());

        // Dates go out as ISO text such as "2024-03-05"; the saved-filter reply parses them back
        // with the same pattern.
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
        // Enum filters travel as their asInt codes, which the saved-filter reply turns back into
        // enum values with asEnum.
        if (cbRegionType.getValue() != null) {
            filterMap.put("regionType", cbRegionType.getValue().asInt());
        }
        if (staticRoute != null)
            filterMap.put("staticRouteId", staticRoute.getId());
        if (cbDocOrderOperation.getValue() != null)
            filterMap.put("docOrderOperation", cbDocOrderOperation.getValue().asInt());
        if (tareTypeIds != null)
            filterMap.put("tareTypeIds", tareTypeIds);
        if (tfArticle.getText() != null && !tfArticle.getText().equals(""))
            filterMap.put("productArticle", tfArticle.getText());
        if (tfProductName.getText() != null && !tfProductName.getText().equals(""))
            filterMap.put("productName", tfProductName.getText());

        // start and count select the page; after handleSortChanged they are 0 and ROWS_PER_PAGE.
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);
        PostDocOrderListRequest req = new PostDocOrderListRequest(params, this, REQ_DOC_ORDER_LIST);
        req.makeRequest();
    }

    /**
     * Single clicks only select; a double click outside the header opens the selected order.
     */
    @FXML
    private void handleTableClick(MouseEvent ev)
    {
        if (ev.getClickCount() == 1)
            return;
        if (docOrderListTable.checkMouseEventOnHeader(ev))
            return;

        editSelectedDocOrder();
    }

    /**
     * Builds the same filter map as getList but sets only the sort order, not start or count, and
     * sends it as an export request; the reply is written to an Excel file in responseDone.
     */
    public void handleExportButton(ActionEvent event)
    {
        List<String> order = docOrderListTable.getSort();
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String tareTypeIds = getTareTypeIds();

        filterMap.put("operationType", operationType);

        if (cbType.getSelectionModel().getSelectedItem() != null) {
            DocOrderType type =  cbType.getSelectionModel().getSelectedItem();
            filterMap.put("typeId", type.getId());
        }
        if (cbStatus.getSelectionModel().getSelectedItem() != null) {
            DocOrderStatus status =  cbStatus.getSelectionModel().getSelectedItem();
            filterMap.put("statusId", status.getId());
        }
        if (afiliateIds != null)
            filterMap.put("affiliateIds", afiliateIds);
        if (warehouseIds != null)
            filterMap.put("warehouseIds", warehouseIds);
        if (tfCode.getText() != null && !tfCode.getText().equals(""))
            filterMap.put("code", tfCode.getText());
        if (tfDocOrderIncomeCode.getText() != null && !tfDocOrderIncomeCode.getText().equals(""))
            filterMap.put("incomeCode", tfDocOrderIncomeCode.getText());
        if (counterparty != null)
            filterMap.put("counterpartyId", counterparty.getId());
        if (retailWarehouse != null)
            filterMap.put("retailWarehouseId", retailWarehouse.getId());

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
        if (staticRoute != null)
            filterMap.put("staticRouteId", staticRoute.getId());
        if (cbDocOrderOperation.getValue() != null)
            filterMap.put("docOrderOperation", cbDocOrderOperation.getValue().asInt());
        if (tareTypeIds != null)
            filterMap.put("tareTypeIds", tareTypeIds);
        if (tfArticle.getText() != null && !tfArticle.getText().equals(""))
            filterMap.put("productArticle", tfArticle.getText());
        if (tfProductName.getText() != null && !tfProductName.getText().equals(""))
            filterMap.put("productName", tfProductName.getText());

        params.setOrder(order);
        PostDocOrderListExportRequest req = new PostDocOrderListExportRequest(params, this, REQ_DOC_ORDER_EXPORT_LIST);
        req.makeRequest();
    }

    /**
     * The dialog is shown with list-view-only on and selection off; the previous values are put
     * back on both the OK and the cancel path so those flags are not saved from the dialog.
     */
    public void handleListSettingsButton(ActionEvent event)
    {
        ModelMetaData md = docOrderListTable.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK)
        {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            // Current rows are copied, keeping each change time, before init rebuilds the table,
            // so the shown data stays in place without a new server request.
            List<DocOrder> docOrders = new ArrayList<>();
            for (DocOrder docOrder : docOrderListTable.getItems()) {
                docOrders.add(new DocOrder(docOrder));
                docOrders.get(docOrders.size()-1).setChangeTime(docOrder.getChangeTime());
            }
            docOrderListTable.init(md, this);
            docOrderListTable.getItems().addAll(docOrders);
            docOrderListTable.refresh();
            docOrderListTable.updateWidth(docOrderListTable.getWidth());
            docOrderListTable.setCursor(Cursor.DEFAULT);

            // The edited layout is then saved on the server; the reply needs no handling beyond
            // the shared error path.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        }
        else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Enter opens the selected order; arrow and page keys go to handleScroll so paging follows
     * keyboard navigation as it does the scroll bar.
     */
    @FXML
    private void handleTableKeyPress(KeyEvent ev)
    {
        if (ev.getCode().equals(KeyCode.ENTER))
        {
            editSelectedDocOrder();
            return;
        }
        if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP ||
                ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN)
            handleScroll();
    }

    /**
     * Opens the modal edit dialog for an existing order; dialogVisible stays true while it is open
     * so scans are ignored.
     */
    @Override
    public void editObject(DocOrder order)
    {
        if (order == null)
            return;
        dialogVisible = true;
        DocOrderEditDialog dlg = new DocOrderEditDialog(tabHolder.getOwnerWindow(), order, this.operationType);
        dlg.showAndWait();
        dialogVisible = false;
    }

    /**
     * Asks for confirmation with the order's text in the message and sends the delete only on YES;
     * the reply broadcasts an update message from responseDone.
     */
    @Override
    public void removeObject(DocOrder order)
    {
        if (order == null)
            return;
        AlertDialog dlg = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), order.toString()),
                ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();
        if (dlg.getResult().equals(ButtonType.YES))
        {
            DeleteDocOrderRequest req = new DeleteDocOrderRequest(order.getId(),this, REQ_DOC_ORDER_DELETE);
            req.makeRequest();
        }
    }

    /**
     * A null order makes the same dialog create a new order of this operation type.
     */
    @FXML
    public void handleAddButton(ActionEvent actionEvent)
    {
        dialogVisible = true;
        DocOrderEditDialog dlg = new DocOrderEditDialog(tabHolder.getOwnerWindow(), null, this.operationType);
        dlg.showAndWait();
        dialogVisible = false;
    }

    private void editSelectedDocOrder()
    {
        DocOrder order = docOrderListTable.getSelectionModel().getSelectedItem();
        if (order != null)
            editObject(order);
    }


    /**
     * Finds the row by id because each list reply replaces all row objects, so the previously
     * selected object is no longer in the table.
     */
    private void selectObjectById(UUID id)
    {
        ObservableList<DocOrder> rows = docOrderListTable.getItems();
        for (DocOrder order : rows)
            if (order.getId().equals(id)) {
                docOrderListTable.getSelectionModel().select(order);
                return;
            }
    }

    /**
     * Synchronized on this, like the latch replacement in onBarcodeScanned, so a countdown cannot
     * hit a latch that is being swapped.
     */
    private synchronized void countDownRequests() {
        requestsToSent.countDown();
    }

    // NetworkCallback method
    @Override
    public void responseDone(Object resultInstance, String reqKey)
    {
        // Saved-filter reply. It restores text fields, dates and enum combos on the FX thread and
        // stores ids for later. It then starts only the lookups needed to bring back saved
        // selections.
        if (reqKey.equals(REQ_SAVEDFILTER))
        {
            // A null result means no saved filter exists, and nothing is restored.
            savedFilter = (SavedFilter)resultInstance;
            if (savedFilter != null)
            {
                Map<String, Object> filterMap = savedFilter.getFilterMap();
                DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");

                // Comma-joined and single ids are only stored here; the widgets they belong to are
                // empty until the matching list replies arrive and re-check them.
                if (filterMap.get("affiliateIds") != null)
                    affiliateSearchIds = filterMap.get("affiliateIds").toString();
                if (filterMap.get("warehouseIds") != null)
                    warehouseSearchIds = filterMap.get("warehouseIds").toString();
                if (filterMap.get("tareTypeIds") != null)
                    tareTypeIds = filterMap.get("tareTypeIds").toString();

                if (filterMap.get("typeId") != null)
                    typeSearchId = filterMap.get("typeId").toString();
                if (filterMap.get("statusId") != null)
                    statusSearchId = filterMap.get("statusId").toString();

                // Widget updates are posted to the FX thread because this callback may run
                // elsewhere.
                Platform.runLater(() -> {
                    if (filterMap.get("code") != null)
                        tfCode.setText(filterMap.get("code").toString());
                    if (filterMap.get("incomeCode") != null)
                        tfDocOrderIncomeCode.setText(filterMap.get("incomeCode").toString());
                    if (filterMap.get("productArticle") != null)
                        tfArticle.setText(filterMap.get("productArticle").toString());
                    if (filterMap.get("productName") != null)
                        tfProductName.setText(filterMap.get("productName").toString());

                    if (filterMap.get("fromDate") != null)
                        dpdateFrom.setValue(LocalDate.parse(filterMap.get("fromDate").toString(), df));
                    if (filterMap.get("toDate") != null)
                        dpdateTo.setValue(LocalDate.parse(filterMap.get("toDate").toString(), df));
                    if (filterMap.get("fromCreateDate") != null)
                        dpdateCreateFrom.setValue(LocalDate.parse(filterMap.get("fromCreateDate").toString(), df));
                    if (filterMap.get("toCreateDate") != null)
                        dpdateCreateTo.setValue(LocalDate.parse(filterMap.get("toCreateDate").toString(), df));
                    // Parsing through toString accepts whatever number type the deserialized map
                    // holds, e.g. an integer 2 becomes "2" and then asEnum(2).
                    if (filterMap.get("regionType") != null)
                        cbRegionType.setValue(RegionType.asEnum(Integer.parseInt(filterMap.get("regionType").toString())));
                    if (filterMap.get("docOrderOperation") != null)
                        cbDocOrderOperation.setValue(DocOrderOperation.asEnum(Integer.parseInt(filterMap.get("docOrderOperation").toString())));
                });

                int requestCount = 0;
                StringBuilder sb = new StringBuilder(String.valueOf(operationType));
                GetAffiliateListRequest affiliateListRequest = null;
                GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
                GetStaticRouteRequest staticRouteRequest = null;
                GetCounterpartyRequest counterpartyRequest = null;
                GetRetailWarehouseRequest retailWarehouseRequest = null;
                GetDocOrderTypeListForOperationTypeRequest typeListRequest = null;
                GetDocOrderStatusOperationTypeListRequest statusListRequest = null;
                GetTareTypeListRequest tareTypeListRequest = null;
                // Unlike refreshContent, lookups are sent only for saved values; no extra count is
                // added for the warehouse list the affiliate reply will request.
                if (affiliateSearchIds != null)
                {
                    requestCount++;
                    if (currEmployee.getUser().isAdmin())
                        affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
                    else
                        affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
                }
                if (typeSearchId != null)
                {
                    requestCount++;
                    typeListRequest =  new GetDocOrderTypeListForOperationTypeRequest(sb.toString(), this, REQ_DOCORDER_TYPE_LIST);
                }
                if (statusSearchId != null) {
                    requestCount++;
                    statusListRequest = new GetDocOrderStatusOperationTypeListRequest(operationType, this, REQ_DOCORDER_STATUS_LIST);
                }
                if (tareTypeIds != null) {
                    requestCount++;
                    tareTypeListRequest = new GetTareTypeListRequest(this, REQ_TARE_TYPE_LIST);
                }
                if (filterMap.get("staticRouteId") != null) {
                    // Saved object ids come back as text and are turned back into UUIDs before the
                    // check requests.
                    staticRouteRequest = new GetStaticRouteRequest(UUID.fromString(filterMap.get("staticRouteId").toString()), this, REQ_STATICROUTE_CHECK);
                    requestCount++;
                }
                if (filterMap.get("counterpartyId") != null) {
                    counterpartyRequest = new GetCounterpartyRequest(UUID.fromString(filterMap.get("counterpartyId").toString()), this, REQ_COUNTERPARTY_CHECK);
                    requestCount++;
                }
                if (filterMap.get("retailWarehouseId") != null) {
                    retailWarehouseRequest = new GetRetailWarehouseRequest(UUID.fromString(filterMap.get("retailWarehouseId").toString()), this, REQ_RETAILWAREHOUSE_CHECK);
                    requestCount++;
                }
                // As in refreshContent, the latch is replaced before any request is sent.
                requestsToSent = new CountDownLatch(requestCount);
                if (affiliateListRequest != null)
                    affiliateListRequest.makeRequest();
                if (affiliateListForEmployeeRequest != null)
                    affiliateListForEmployeeRequest.makeRequest();
                if (typeListRequest != null)
                    typeListRequest.makeRequest();
                if (statusListRequest != null)
                    statusListRequest.makeRequest();
                if (tareTypeListRequest != null)
                    tareTypeListRequest.makeRequest();
                if (staticRouteRequest != null)
                    staticRouteRequest.makeRequest();
                if (counterpartyRequest != null)
                    counterpartyRequest.makeRequest();
                if (retailWarehouseRequest != null)
                    retailWarehouseRequest.makeRequest();
            }
        }
        if (reqKey.equals(REQ_SAVE_SAVEDFILTER))
        {
            Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                        Translation.translate("common.savefilter.success"), ButtonType.OK);
                info.showAndWait();
            });
        }
        if (reqKey.equals(REQ_DELETE_SAVEDFILTER))
        {
            Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                        Translation.translate("common.deletesavefilter.success"), ButtonType.OK);
                info.showAndWait();
            });
        }
        // Both affiliate requests end here. The latch is counted down before the UI update, which
        // is posted to the FX thread.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE))
        {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            countDownRequests();
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                // A single affiliate is always checked. Otherwise an affiliate is checked when its
                // id text occurs anywhere in affiliateSearchIds, e.g. with saved "A,B" the
                // affiliates with ids A and B are checked.
                if (affiliateList.size() == 1)
                    cbAffiliate.getCheckModel().check(0);
                else
                if (affiliateSearchIds != null)
                    for (int i=0; i<affiliateList.size(); i++)
                        if (affiliateSearchIds != null && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString())>=0)
                            cbAffiliate.getCheckModel().check(i);
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null)
                    loadWarehouses(affiliateIds);
                // The list is reloaded here only when no affiliate stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && (affiliateIds == null && affiliateSearchIds != null)) {
                    listRequest = false;
                    getList(docOrderListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Affiliates loaded...DocOrderListController");
        }
        // Filled from loadWarehouses; a single warehouse is checked automatically and otherwise
        // saved ids are re-checked by text search in warehouseSearchIds.
        if (reqKey.equals(REQ_WAREHOUSE_LIST))
        {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            countDownRequests();
            Platform.runLater(() -> {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbWarehouse.getItems().addAll(rows);
                if (warehouseList.size() == 1)
                    cbWarehouse.getCheckModel().check(0);
                else
                if (warehouseSearchIds != null)
                    for (int i=0; i<warehouseList.size(); i++)
                        if (warehouseSearchIds != null && warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString())>=0)
                            cbWarehouse.getCheckModel().check(i);
                String warehouseIds = getWarehouseIds();
                // The list is reloaded here only when no warehouse stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && (warehouseIds == null && warehouseSearchIds != null)) {
                    listRequest = false;
                    getList(docOrderListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Warehouses loaded...DocOrderListController");
        }
        // Rebuilds the type combo and selects the item whose id equals typeSearchId; with no match
        // or a null id nothing is selected.
        if (REQ_DOCORDER_TYPE_LIST.equals(reqKey))
        {
            countDownRequests();
            List<DocOrderType> typeList = (List<DocOrderType>)resultInstance;
            Platform.runLater(() -> {
                cbType.getItems().clear();
                for (int i=0; i<typeList.size(); i++)
                {
                    cbType.getItems().add(typeList.get(i));
                    if (typeList.get(i).getId().equals(typeSearchId))
                        cbType.getSelectionModel().select(typeList.get(i));
                }
            });
            logger.debug("Order types loaded...DocOrderListController");
        }
        // The route reply is applied on the FX thread; a missing or deleted route clears both the
        // field and the chosen route, so it no longer filters the list.
        if (reqKey.equals(REQ_STATICROUTE_CHECK))
        {
            Platform.runLater(() -> {
                staticRoute = (StaticRoute)resultInstance;
                if (staticRoute != null && !staticRoute.isDeleted())
                {
                    tfRoute.setText(staticRoute.getName());
                }
                else {
                    tfRoute.setText("");
                    staticRoute = null;
                }
            });
            countDownRequests();
        }
        // A null counterparty reply clears the field and the chosen counterparty.
        if (reqKey.equals(REQ_COUNTERPARTY_CHECK))
        {
            Platform.runLater(() -> {
                counterparty = (Counterparty) resultInstance;
                if (counterparty == null) {
                    tfCounterparty.setText("");
                }
                else
                {
                    tfCounterparty.setText(counterparty.getName());
                }
            });
            countDownRequests();
        }
        // A null retail warehouse reply clears the field and the chosen retail warehouse.
        if (reqKey.equals(REQ_RETAILWAREHOUSE_CHECK))
        {
            Platform.runLater(() -> {
                retailWarehouse = (RetailWarehouse) resultInstance;
                if (retailWarehouse == null) {
                    tfRetailWarehouse.setText("");
                }
                else
                {
                    tfRetailWarehouse.setText(retailWarehouse.getName());
                }
            });
            countDownRequests();
        }
        // Rebuilds the status combo and reselects the status whose id equals statusSearchId.
        if (REQ_DOCORDER_STATUS_LIST.equals(reqKey))
        {
            List<DocOrderStatus> statusList = (List<DocOrderStatus>)resultInstance;
            countDownRequests();
            Platform.runLater(() -> {
                cbStatus.getItems().clear();
                for (int i=0; i<statusList.size(); i++)
                {
                    cbStatus.getItems().add(statusList.get(i));
                    if (statusList.get(i).getId().equals(statusSearchId))
                        cbStatus.getSelectionModel().select(statusList.get(i));
                }
            });
            logger.debug("Order statuses loaded...DocOrderListController");
        }
        // Tare types are re-checked only from tareTypeIds; unlike affiliates and warehouses, a
        // single entry is not checked automatically.
        if (reqKey.equals(REQ_TARE_TYPE_LIST)) {
            List<TareType> tareTypeList = (List<TareType>) resultInstance;
            ObservableList<TareType> rows = FXCollections.observableArrayList(tareTypeList);
            countDownRequests();
            Platform.runLater(() -> {
                cbTareType.getCheckModel().clearChecks();
                cbTareType.getItems().clear();
                cbTareType.getItems().addAll(rows);
                if (tareTypeIds != null)
                    for (int i=0; i<tareTypeList.size(); i++)
                        if (tareTypeIds != null && tareTypeIds.indexOf(tareTypeList.get(i).getId().toString())>=0)
                            cbTareType.getCheckModel().check(i);
            });
            logger.debug("TareType loaded...DocOrderListController");
        }
        // Applies a page of orders. listRequest is cleared at once so the tail of this method does
        // not request the list again.
        if (REQ_DOC_ORDER_LIST.equals(reqKey))
        {
            FilteredTableResponse<DocOrder> resp = (FilteredTableResponse<DocOrder>) resultInstance;
            ObservableList<DocOrder> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();
            countDownRequests();
            listRequest = false;
            Platform.runLater(() -> {
                // The paging fields come from the reply, and the counter text shows a one-based
                // range: start 0 with 50 rows out of 120 shows 1 - 50 of 120, and an empty result
                // shows 0 - 0 of 0.
                totalRows = rowCount;
                startRow = resp.getStart();
                DocOrder order = docOrderListTable.getSelectionModel().getSelectedItem();
                lastScrollIndex = docOrderListTable.getFirstVisibleIndex();
                docOrderListTable.getItems().clear();
                docOrderListTable.setItems(rows);
                docOrderListTable.refresh();
                docOrderListTable.setCursor(Cursor.DEFAULT);
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                lCountRows.setText( Translation.translate("common.browsing")+" "+
                         (totalRows > 0 ? startRow + 1 : 0)+" - "+
                        (startRow + loadedRows)+" "+
                        Translation.translate("common.from")+" "+
                        totalRows );
                // The selection made before the reload is restored by id, if that order is still
                // in the new page.
                if (order!=null)
                    selectObjectById(order.getId());
                addScrollBarListener();

            });
            logger.debug("List loaded...DocOrderListController");
        }
        // Barcode lookup reply: no match or several matches show an error, and exactly one opens
        // its edit dialog with dialogVisible set so further scans are ignored.
        if (reqKey.equals(REQ_DOC_ORDER_ORDERBARCODE_LIST))
        {
            List<DocOrder> resp = (List<DocOrder>) resultInstance;
            countDownRequests();
            Platform.runLater(() -> {
                if (resp.size() == 0)
                {
                    AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR,
                            Translation.translate("error.docorder.barcode.notfound"), ButtonType.OK);
                    alert.showAndWait();
                    return;
                }
                if (resp.size() > 1)
                {
                    AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR,
                            Translation.translate("error.docorder.barcode.manyfound"), ButtonType.OK);
                    alert.showAndWait();
                    return;
                }
                if (resp.size() == 1)
                {
                    dialogVisible = true;
                    DocOrderEditDialog dlg = new DocOrderEditDialog(tabHolder.getOwnerWindow(), resp.get(0), operationType);
                    dlg.showAndWait();
                    dialogVisible = false;
                }

            });
        }
        // The export rows are put into a table built from the current metadata, written to a
        // temporary .xlsx file and opened with the desktop's default application; I/O failures are
        // rethrown unchecked.
        if (reqKey.equals(REQ_DOC_ORDER_EXPORT_LIST))
        {
            FilteredTableResponse<DocOrder> resp = (FilteredTableResponse<DocOrder>) resultInstance;
            ObservableList<DocOrder> rows = FXCollections.observableArrayList(resp.getRows());
            ModelTable<DocOrder> tblExport = new ModelTable<>();
            tblExport.init(modelMetaData, this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);
            File file = null;
            try {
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
        // A delete is announced through the update endpoint under the metadata name of this
        // operation type.
        if (REQ_DOC_ORDER_DELETE.equals(reqKey))
        {
            Platform.runLater(() -> {
                if (operationType == DocOrderType.OPERATION_TYPE_INCOME)
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_income");
                else
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_expense");
            });
        }
        // Only a reply that leaves no lookup outstanding goes on to reload the list; earlier
        // replies in the batch stop here.
        if (requestsToSent.getCount()>0)
            return;
        try {
            requestsToSent.await(15L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The deferred list load runs on the FX thread, using the current sort and page.
        Platform.runLater(() -> {
            if (listRequest)
                getList(docOrderListTable.getSort(), startRow, rowsCount);
        });
    }

    // NetworkCallback method
    @Override
    public void responseError(int status, Exception error, String reqKey)
    {
        // A failed lookup or barcode request counts as answered, with the warehouse list a failed
        // affiliate list would have requested, so a deferred list load still runs.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_LIST.equals(reqKey)
                || REQ_DOCORDER_TYPE_LIST.equals(reqKey) || REQ_DOCORDER_STATUS_LIST.equals(reqKey) || REQ_TARE_TYPE_LIST.equals(reqKey)
                || REQ_STATICROUTE_CHECK.equals(reqKey) || REQ_COUNTERPARTY_CHECK.equals(reqKey) || REQ_RETAILWAREHOUSE_CHECK.equals(reqKey) || REQ_DOC_ORDER_ORDERBARCODE_LIST.equals(reqKey))
        {
            countDownRequests();
            // refreshContent counted one extra reply for the warehouse list when affiliates were
            // checked; a failed affiliate request never asks for it, so that count is dropped here
            // as well.
            if ((REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)) && affiliateSearchIds != null)
                countDownRequests();
            // If this error answered the last pending lookup, the deferred list load is started
            // here, since no responseDone tail will run for it.
            if (requestsToSent.getCount() == 0)
                Platform.runLater(() -> {
                    if (listRequest)
                        getList(docOrderListTable.getSort(), startRow, rowsCount);
                });
        }
        // The error message may carry a JSON server response; if it does not parse, resp stays
        // null and the plain exception text is shown.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
        }
        String msg;
        // A message key with data is formatted with that data and falls back to the bare
        // translation if formatting fails; without a parsed response the localized or plain
        // message is used, or a generic text when both are null.
        if (resp != null)
        {
            if (resp.getData() != null)
            {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                }
                catch (Exception ex)
                {
                    msg = Translation.translate(resp.getMessageKey());
                }
            }
            else
                msg = Translation.translate(resp.getMessageKey());
        }
        else
            if (error.getLocalizedMessage() == null && error.getMessage() == null)
                msg = Translation.translate("error.server.unknown");
            else
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        String finalMsg = msg;
        // Every error, including the lookup ones counted down above, ends with an error dialog on
        // the FX thread.
        Platform.runLater(() -> {
                AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR,
                        finalMsg, ButtonType.OK);
                alert.showAndWait();
        });
    }

    /**
     * Any sort change after a search restarts paging at the first page and records it as the old
     * position before requesting the list.
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        if (!searchDown)
            return;
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;
        getList(sortFields, startRow, rowsCount);
    }

    @Override
    public boolean canBeClosed()
    {
        return true;
    }

    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    /**
     * Marks that searching has begun, then loads the first page with the table's current sort.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        handleSortChanged(docOrderListTable.getSort());
    }

    /**
     * Saves the current filter on the server under the existing saved-filter id, or under a new
     * random id when none was loaded. It uses the same keys as getList, so the saved-filter reply
     * can restore every widget.
     */
    public void handleSaveFilterButton(ActionEvent actionEvent)
    {
        if (savedFilter == null) {
            savedFilter = new SavedFilter();
            savedFilter.setId(UUID.randomUUID());
        }
        Map<String, Object> filterMap = new HashMap<>();
        savedFilter.setModelMetaDataId(modelMetaData.getId());

        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String tareTypeIds = getTareTypeIds();

        filterMap.put("operationType", operationType);

        if (cbType.getSelectionModel().getSelectedItem() != null) {
            DocOrderType type =  cbType.getSelectionModel().getSelectedItem();
            filterMap.put("typeId", type.getId());
        }
        if (cbStatus.getSelectionModel().getSelectedItem() != null) {
            DocOrderStatus status =  cbStatus.getSelectionModel().getSelectedItem();
            filterMap.put("statusId", status.getId());
        }
        if (afiliateIds != null)
            filterMap.put("affiliateIds", afiliateIds);
        if (warehouseIds != null)
            filterMap.put("warehouseIds", warehouseIds);
        if (tfCode.getText() != null && !tfCode.getText().equals(""))
            filterMap.put("code", tfCode.getText());
        if (tfDocOrderIncomeCode.getText() != null && !tfDocOrderIncomeCode.getText().equals(""))
            filterMap.put("incomeCode", tfDocOrderIncomeCode.getText());
        if (counterparty != null)
            filterMap.put("counterpartyId", counterparty.getId());
        if (retailWarehouse != null)
            filterMap.put("retailWarehouseId", retailWarehouse.getId());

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
        if (staticRoute != null)
            filterMap.put("staticRouteId", staticRoute.getId());
        if (cbDocOrderOperation.getValue() != null)
            filterMap.put("docOrderOperation", cbDocOrderOperation.getValue().asInt());
        if (tareTypeIds != null)
            filterMap.put("tareTypeIds", tareTypeIds);
        if (tfArticle.getText() != null && !tfArticle.getText().equals(""))
            filterMap.put("productArticle", tfArticle.getText());
        if (tfProductName.getText() != null && !tfProductName.getText().equals(""))
            filterMap.put("productName", tfProductName.getText());

        savedFilter.setFilterMap(filterMap);

        PostSavedFilterRequest req = new PostSavedFilterRequest(savedFilter, this, REQ_SAVE_SAVEDFILTER);
        req.makeRequest();

    }

    /**
     * savedFilter is cleared before the request, so the next save creates a new id even if the
     * delete fails.
     */
    public void handleDeleteFilterButton(ActionEvent actionEvent) {
        if (savedFilter == null)
            return;
        DeleteSavedFilterRequest req = new DeleteSavedFilterRequest(savedFilter.getId(),this, REQ_DELETE_SAVEDFILTER);
        savedFilter = null;
        req.makeRequest();
    }

    /**
     * Only an OK result replaces the counterparty; cancelling keeps the previous choice and text.
     */
    public void handleCounterpartyChoice() {
        CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult()))
        {
            counterparty = dlg.getSelectedCounterparty();
            tfCounterparty.setText(counterparty.getName());
        }
    }

    /**
     * Like the counterparty choice, the retail warehouse changes only on OK.
     */
    public void handleRetailWarehouseChoice()
    {
        RetailWarehouseChoiceDialog dlg = new RetailWarehouseChoiceDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult()))
        {
            retailWarehouse = dlg.getSelectedRetailWarehouse();
            tfRetailWarehouse.setText(retailWarehouse.getName());
        }
    }

    /**
     * The route changes only on OK, and is sent in later requests as staticRouteId.
     */
    public void handleRouteChoice() {
        StaticRouteChoiceDialog dlg = new StaticRouteChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            staticRoute = dlg.getSelectedStaticRoute();
            tfRoute.setText(staticRoute.getName());
        }
    }

    /**
     * Resets every filter widget and remembered id without reloading the list. With a single
     * affiliate its check and its warehouse list are kept, since that affiliate was checked
     * automatically; warehouse checks are kept only when both combos hold at most one item.
     */
    public void handleClearFilter(ActionEvent actionEvent)
    {
        cbType.getSelectionModel().select(null);
        cbStatus.getSelectionModel().select(null);
        if (cbAffiliate.getItems().size() > 1)
            cbAffiliate.getCheckModel().clearChecks();
        if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1)
            cbWarehouse.getCheckModel().clearChecks();
        if (cbAffiliate.getItems().size() > 1)
            cbWarehouse.getItems().clear();
        tfArticle.setText("");
        tfProductName.setText("");
        cbTareType.getCheckModel().clearChecks();
        tfCode.setText("");
        tfDocOrderIncomeCode.setText("");
        tfCounterparty.setText("");
        counterparty = null;
        tfRetailWarehouse.setText("");
        retailWarehouse = null;
        tfRoute.setText("");
        staticRoute = null;
        dpdateFrom.setValue(null);
        dpdateTo.setValue(null);
        dpdateCreateFrom.setValue(null);
        dpdateCreateTo.setValue(null);
        cbRegionType.setValue(null);
        cbDocOrderOperation.setValue(null);
        affiliateSearchIds = null;
        warehouseSearchIds = null;
        typeSearchId = null;
        statusSearchId = null;
        tareTypeIds = null;
    }

    /**
     * Looks up orders by scanned barcode for this operation type, unless an edit dialog is open.
     * The latch is rebuilt one higher so the barcode reply's countdown does not use up a count
     * meant for a pending lookup, e.g. two pending lookups give a latch of three.
     */
    public void onBarcodeScanned(String barcode)
    {
        logger.debug("DocOrderListController barcode="+barcode);
        if (dialogVisible)
            return;
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        filterMap.put("operationType", operationType);
        filterMap.put("barcode", barcode);
        PostDocOrderByOrderBarcodeRequest req = new PostDocOrderByOrderBarcodeRequest(params, this, REQ_DOC_ORDER_ORDERBARCODE_LIST);
        synchronized (this) {
            requestsToSent = new CountDownLatch((int)requestsToSent.getCount()+1);
        }
        req.makeRequest();
    }

}
