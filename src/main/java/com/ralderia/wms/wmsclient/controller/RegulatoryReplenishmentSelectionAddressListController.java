/*
 * Lists pick-list items for regulatory replenishment in a JavaFX tab. It filters them by
 * affiliate, warehouse, storage area, order type, route, counterparty, retail warehouse, address
 * ranges, product and dates, and lets the user create replenishment assignments, confirm or cancel
 * checked rows, export the list to a spreadsheet and keep a saved filter. Every server call is
 * asynchronous and returns through responseDone or responseError under one of the REQ_ keys, which
 * then update controls on the FX thread with Platform.runLater. The affiliate, warehouse and
 * storage-area boxes form a chain: each response fills one level, re-checks ids remembered in the
 * *SearchIds fields and requests the next level. A CountDownLatch counts lookups still outstanding
 * after a refresh or saved-filter load, and the listRequest flag holds back the list reload until
 * that count reaches zero.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.PickListItemProductSelectionAddress;
import com.ralderia.wms.common.model.ProductSelectionAddressClass;
import com.ralderia.wms.common.model.RetailWarehouse;
import com.ralderia.wms.common.model.RetailWarehouseType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.config.SavedFilter;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.CancelPickListItemRequest;
import com.ralderia.wms.wmsclient.net.request.CancelReplenishmentPickListItemsRequest;
import com.ralderia.wms.wmsclient.net.request.ConfirmPreparationPickListItemRequest;
import com.ralderia.wms.wmsclient.net.request.DeleteSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetCounterpartyRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderTypeListForOperationTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetRetailWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.GetSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetStaticRouteRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaSelectionAddressesListForWarehousesRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostCreateRegulatoryReplenishmentAssignmentsRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostPickListItemReplenishmentListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostPickListItemReplenishmentListRequest;
import com.ralderia.wms.wmsclient.net.request.PostSavedFilterRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.SearchableTablePane;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.PickListItemEditDialog;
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
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paging fields used here without a declaration (startRow, rowsCount, loadedRows, totalRows,
 * lastScrollIndex and the old* values) are inherited from DataScrollableController, and list
 * responses overwrite them.
 */
public class RegulatoryReplenishmentSelectionAddressListController extends DataScrollableController<PickListItemProductSelectionAddress> implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<PickListItem> {

    /**
     * Request keys. Each network call passes one of these, and responseDone and responseError
     * dispatch on it. A key shared by two calls, such as REQ_PICKLISTITEM_CANCEL used by both
     * cancel and canBeClosed, lands in the same branch.
     */
    private static final String REQ_PICKLISTITEM_LIST = "picklistitem_list";
    private static final String REQ_PICKLISTITEM_LIST_EXPORT = "picklistitem_list_export";
    private static final String REQ_PICKLISTITEM_CONFIRM = "picklistitem_confirm";
    private static final String REQ_PICKLISTITEM_CANCEL = "picklistitem_cancel";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private static final String REQ_DOCORDER_TYPE_LIST = "docorder_type_list";
    private static final String REQ_CREATE_REGULATORY_REPLENISHMENT_ASSIGNMENTS = "create_regulatory_replenishment_assignments";
    private static final String REQ_STATICROUTE_CHECK = "staticroute_check";
    private static final String REQ_COUNTERPARTY_CHECK = "counterparty_check";
    private static final String REQ_RETAILWAREHOUSE_CHECK = "retailwarehouse_check";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_SAVEDFILTER = "savedfilter";
    private static final String REQ_SAVE_SAVEDFILTER = "savedfilter_save";
    private static final String REQ_DELETE_SAVEDFILTER = "savedfilter_delete";

    private final Logger logger = LoggerFactory.getLogger(RegulatoryReplenishmentSelectionAddressListController.class);

    /**
     * Metadata of the picklistitem_productselectionaddress model, taken from the cache in init. It
     * supplies the table columns, the WRITE permission check, the saved-filter id and the export
     * table.
     */
    private ModelMetaData modelMetaData;

    @FXML
    private BorderPane tablePane;

    @FXML
    private SearchableTablePane<PickListItemProductSelectionAddress> pickListItemListTable;

    @FXML
    private Button bnExport;

    @FXML
    private Button bnCreateAssignments;

    @FXML
    private Button bnConfirm;

    @FXML
    private Button bnCancel;

    @FXML
    private ComboBox<DocOrderType> cbType;

    @FXML
    private TextField tfCounterparty;

    @FXML
    private TextField tfRetailWarehouse;

    @FXML
    private TextField tfRoute;

    /**
     * Counterparty, retail warehouse and route are chosen in dialogs or restored from a saved
     * filter. The text fields only show their names, while every filter builder reads the ids from
     * these objects. A null object means no filter on that field.
     */
    private Counterparty counterparty;

    private RetailWarehouse retailWarehouse;

    private StaticRoute staticRoute;

    @FXML
    private DatePicker dpdateFrom;

    @FXML
    private DatePicker dpdateTo;

    @FXML
    private DatePicker dpdateCreateFrom;

    @FXML
    private DatePicker dpdateCreateTo;

    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;

    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;

    @FXML
    private CheckComboBox<ClientStorageArea> cbArea;

    /**
     * Range spinners. A null or 0 value leaves that bound out of every filter map, and
     * handleClearFilter resets all of them to 0.
     */
    @FXML
    public IntegerSpinner spnRowFrom;

    @FXML
    public IntegerSpinner spnRowTo;

    @FXML
    public IntegerSpinner spnBlockFrom;

    @FXML
    public IntegerSpinner spnBlockTo;

    @FXML
    public IntegerSpinner spnLevelFrom;

    @FXML
    public IntegerSpinner spnLevelTo;

    @FXML
    public IntegerSpinner spnPlaceFrom;

    @FXML
    public IntegerSpinner spnPlaceTo;

    @FXML
    private TextField tfProductArticleNumber;

    @FXML
    private TextField tfProductName;

    /**
     * rbMax and rbMin choose the selectionAddressClass put into the create-assignments request and
     * the saved filter. A saved filter restores rbMin only for TOMIN and selects rbMax in every
     * other case.
     */
    @FXML
    private RadioButton rbMax;

    @FXML
    private RadioButton rbMin;

    /**
     * The select-all state is copied onto every loaded row by handleSelectAll. The box is
     * unchecked after confirm and cancel and when the tab is about to close.
     */
    @FXML
    private CheckBox cbSelectAll;

    @FXML
    private Label lCountRows;

    private TabHolder tabHolder;

    private ContentTab contentTab;

    private Employee currEmployee;

    /**
     * Set in init from the WRITE permission on the model. Without it the action buttons are hidden
     * and the edit dialog opens read-only.
     */
    private boolean permissionToEdit;

    /**
     * Rows the user had checked when refreshContent last took a snapshot. After the list reloads,
     * rows with a matching id are checked again, because the response brings new row objects.
     */
    private List<PickListItemProductSelectionAddress> selectedList = new ArrayList<>();

    /**
     * True when the next refreshContent may take a new snapshot into selectedList. refreshContent
     * clears it and the list response sets it again, so repeated refreshes before the list arrives
     * keep the first snapshot.
     */
    private boolean selectedItems = true;
    /**
     * Marks a list reload held back until outstanding lookups finish. The list response clears it.
     * Until then the closing block of responseDone, responseError and the level handlers call
     * getList when they find it set.
     */
    private boolean listRequest = false;

    /**
     * Set once handleCreateAssignmentsButton finds a storage area checked. Until then
     * refreshContent and sort changes do not reload the list.
     */
    private boolean searchDown = false;

    /**
     * Counts lookup responses still expected after refreshContent or a saved-filter load. A new
     * latch replaces the old one on each refresh. The initial count of zero means nothing is
     * pending.
     */
    private CountDownLatch requestsToSent = new CountDownLatch(0);

    /**
     * Remembered ids: comma-joined affiliate, warehouse and storage-area ids, plus the order type
     * id. The lookup handlers check an item when its id occurs anywhere in the matching string, so
     * these must be set before the corresponding response arrives.
     */
    private String affiliateSearchIds, warehouseSearchIds, storageAreaSearchIds, typeSearchId;

    /**
     * Rows waiting to be confirmed. confirm removes the head before working on it, and each
     * confirm response takes the next. While this list is non-empty, canBeClosed refuses to close.
     */
    private List<PickListItemProductSelectionAddress> confirmPickListItemList = new ArrayList<>();

    /**
     * Rows waiting to be cancelled, drained one per request like the confirm queue. While it is
     * non-empty, canBeClosed also refuses to close.
     */
    private List<PickListItemProductSelectionAddress> cancelPickListItemList = new ArrayList<>();

    /**
     * Filter stored on the server for this model's metadata. It is null when none was loaded or
     * after deletion, and then the next save creates one with a new random id.
     */
    private SavedFilter savedFilter;

    //Идентификаторы выбранных филиалов
    private String getAffiliateIds() {
        // Joins ids with a comma before every id but the first, so checked ids a and b give "a,b".
        // With nothing checked it returns null, which every filter builder treats as no filter.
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

    //Идентификаторы выбранных складов
    private String getWarehouseIds() {
        // Same joining rule over the checked warehouses, and null when none is checked.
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
     * Comma-joined ids of the checked storage areas, null when none is checked.
     * handleCreateAssignmentsButton refuses to run while this is null.
     */
    private String getAreaIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<ClientStorageArea> areas = cbArea.getCheckModel().getCheckedItems();
        for (ClientStorageArea a : areas) {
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
     * Takes the names of changed object types; an empty list means everything changed. It
     * remembers the current checks and type, takes one snapshot of checked rows, and re-requests
     * only the lookups whose type changed. The latch is sized before any request is sent, so their
     * responses count down the new latch. The list itself reloads only after searchDown is set.
     */
    public void refreshContent(List<String> changedObjectNames) {
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        storageAreaSearchIds = getAreaIds();
        // Storing the current checks lets the lookup responses re-check the same items after the
        // boxes are refilled.
        typeSearchId = cbType.getValue() == null ? null : cbType.getValue().getId();
        if (selectedItems) {
            selectedItems = false;
            if (pickListItemListTable.getItems() != null) {
                selectedList = pickListItemListTable.getItems().stream().filter(item -> item.isSelected()).collect(Collectors.toList());
            }
        }
        int requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetDocOrderTypeListForOperationTypeRequest typeListRequest = null;
        GetStaticRouteRequest staticRouteRequest = null;
        GetCounterpartyRequest counterpartyRequest = null;
        GetRetailWarehouseRequest retailWarehouseRequest = null;
        // Changes to affiliates, warehouses, storage areas or storage places all rebuild the
        // affiliate chain, because the lower boxes are reloaded from it.
        boolean affiliateChange = (changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate") || changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea") || changedObjectNames.contains("storageplace"));
        if (affiliateChange) {
            requestCount++;
            // Admin users get the full affiliate list. Other employees get the list requested for
            // their employee id.
            if (currEmployee.getUser().isAdmin())
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            else
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        }
        boolean typeChange = (changedObjectNames.size() == 0 || changedObjectNames.contains("docordertype"));
        if (typeChange) {
            requestCount++;
            typeListRequest = new GetDocOrderTypeListForOperationTypeRequest(String.valueOf(DocOrderType.OPERATION_TYPE_EXPENSE), this, REQ_DOCORDER_TYPE_LIST);
        }
        boolean staticRouteChange = (changedObjectNames.size() == 0 || changedObjectNames.contains("staticroute"));
        // Route, counterparty and retail warehouse are fetched again only when one is currently
        // chosen. This refreshes the shown name or drops the object.
        if (staticRouteChange && staticRoute != null) {
            staticRouteRequest = new GetStaticRouteRequest(staticRoute.getId(), this, REQ_STATICROUTE_CHECK);
            requestCount++;
        }
        boolean counterpartyChange = (changedObjectNames.size() == 0 || changedObjectNames.contains("counterparty"));
        if (counterpartyChange && counterparty != null) {
            counterpartyRequest = new GetCounterpartyRequest(counterparty.getId(), this, REQ_COUNTERPARTY_CHECK);
            requestCount++;
        }
        boolean retailWarehouseChange = (changedObjectNames.size() == 0 || changedObjectNames.contains("retailwarehouse"));
        if (retailWarehouseChange && retailWarehouse != null) {
            retailWarehouseRequest = new GetRetailWarehouseRequest(retailWarehouse.getId(), this, REQ_RETAILWAREHOUSE_CHECK);
            requestCount++;
        }
        // Extra counts for the chained loads. Checked affiliates mean the affiliate response will
        // request warehouses, and checked warehouses mean the warehouse response will request
        // storage areas. For example, changes ["warehouse"] with one affiliate and one warehouse
        // checked and no route, counterparty or retail warehouse give 1 + 1 + 1 = 3.
        if (affiliateChange && affiliateSearchIds != null)
            requestCount++;
        if (affiliateChange && warehouseSearchIds != null)
            requestCount++;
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
        if (staticRouteChange && staticRoute != null) {
            staticRouteRequest.makeRequest();
        }
        if (counterpartyChange && counterparty != null) {
            counterpartyRequest.makeRequest();
        }
        if (retailWarehouseChange && retailWarehouse != null) {
            retailWarehouseRequest.makeRequest();
        }
        // With lookups outstanding, the reload waits through listRequest. Otherwise the latch is
        // set to one for the list response itself, and the list is requested at once.
        if (searchDown) {
            if (requestCount != 0)
                listRequest = true;
            else {
                requestsToSent = new CountDownLatch(1);
                getList(pickListItemListTable.getSort(), startRow, rowsCount);
            }
        }
        // The action buttons stay disabled until a list response re-enables the visible ones.
        bnConfirm.setDisable(true);
        bnCancel.setDisable(true);
        bnCreateAssignments.setDisable(true);
    }

    /**
     * Empties the warehouse box and the storage-area box, since areas belong to the warehouses
     * being replaced. It then requests warehouses for the comma-joined affiliate ids, and the
     * REQ_WAREHOUSE_LIST branch of responseDone refills the box.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        cbArea.getCheckModel().clearChecks();
        cbArea.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Empties the storage-area box and requests areas for the comma-joined warehouse ids. The
     * REQ_STORAGEAREA_FOR_WAREHOUSE_LIST branch refills it.
     */
    private void loadStorageAreas(String warehouseIds) {
        cbArea.getCheckModel().clearChecks();
        cbArea.getItems().clear();
        GetStorageAreaSelectionAddressesListForWarehousesRequest req = new GetStorageAreaSelectionAddressesListForWarehousesRequest(warehouseIds, this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Sets up the tab. It binds the table, loads the metadata and current employee, hides actions
     * the employee may not use, and wires the cascading combo boxes. It then requests the saved
     * filter and an initial list filtered only by employee, and both answers arrive in
     * responseDone.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        setTable(pickListItemListTable.getModelTable());

        modelMetaData = ModelMetaDataCache.getInstance().get("picklistitem_productselectionaddress");
        currEmployee = Session.getInstance().getEmployee();
        permissionToEdit = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE))
            permissionToEdit = true;
        // Without write permission all three actions are hidden. With it, cancel is still hidden
        // unless the employee is allowed to cancel assignments.
        if (!permissionToEdit) {
            bnConfirm.setVisible(false);
            bnCancel.setVisible(false);
            bnCreateAssignments.setVisible(false);
        } else if (!currEmployee.isAllowCancelAssignment()) {
            bnCancel.setVisible(false);
        }
        // When the affiliate popup closes, the current warehouse and area checks are remembered
        // before loadWarehouses clears them. The warehouse response can then re-check those still
        // offered. With no affiliate checked, both lower boxes are emptied and nothing is
        // requested.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String afiliateIds = getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            storageAreaSearchIds = getAreaIds();
            if (afiliateIds != null) {
                loadWarehouses(afiliateIds);
            } else {
                cbWarehouse.getCheckModel().clearChecks();
                cbArea.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbArea.getItems().clear();
            }
        });
        // Same pattern one level down. Area checks are remembered, then areas are reloaded for the
        // checked warehouses, or emptied when none is checked.
        cbWarehouse.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String warehouseIds = getWarehouseIds();
            storageAreaSearchIds = getAreaIds();
            if (warehouseIds != null) {
                loadStorageAreas(warehouseIds);
            } else {
                cbArea.getCheckModel().clearChecks();
                cbArea.getItems().clear();
            }
        });
        // Column sorting reaches handleSortChanged, and clicks reach handleTableClick.
        pickListItemListTable.getModelTable().setSortListener(this);
        pickListItemListTable.init(modelMetaData, this);
        pickListItemListTable.getModelTable().setCursor(Cursor.DEFAULT);
        pickListItemListTable.setOnMouseClickedHandler(this::handleTableClick);
        // The saved-filter response fills the filter controls and starts the lookups that restore
        // the combo-box checks.
        GetSavedFilterRequest req = new GetSavedFilterRequest(modelMetaData.getId(), this, REQ_SAVEDFILTER);
        req.makeRequest();
        // The first list uses only the employee id, not the filter controls.
        getListForEmployee(pickListItemListTable.getSort(), startRow, rowsCount);
    }

    /**
     * Requests the replenishment list filtered only by the current employee. A null or empty order
     * falls back to the table's current sort. The start and count arguments are not sent: the
     * request always carries start 0 and count -1. The answer lands in the REQ_PICKLISTITEM_LIST
     * branch, the same as for getList.
     */
    public void getListForEmployee(List<String> order, int start, int count) {
        if (order == null || order.size() == 0) {
            order = pickListItemListTable.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        filterMap.put("employeeId", currEmployee.getId());
        params.setOrder(order);
        params.setStart(0);
        params.setCount(-1);
        PostPickListItemReplenishmentListRequest req = new PostPickListItemReplenishmentListRequest(params, this, REQ_PICKLISTITEM_LIST);
        req.makeRequest();
    }

    /**
     * Builds the filter from every control and requests the list. Unset controls leave their key
     * out: blank text fields, null dates and spinners at null or 0. As in getListForEmployee,
     * start is always 0 and count -1 whatever is passed, and an empty order uses the table's sort.
     * selectionAddressClass is not part of this filter.
     */
    @Override
    public void getList(List<String> order, int start, int count) {
        if (order == null || order.size() == 0) {
            order = pickListItemListTable.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaIds = getAreaIds();
        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
        }

        if (afiliateIds != null)
            filterMap.put("affiliateIds", afiliateIds);
        if (warehouseIds != null)
            filterMap.put("warehouseIds", warehouseIds);
        if (tfProductArticleNumber.getText() != null && !tfProductArticleNumber.getText().equals(""))
            filterMap.put("productArticle", tfProductArticleNumber.getText());
        if (tfProductName.getText() != null && !tfProductName.getText().equals(""))
            filterMap.put("productName", tfProductName.getText());
        if (staticRoute != null)
            filterMap.put("staticRouteId", staticRoute.getId());
        if (counterparty != null)
            filterMap.put("counterpartyId", counterparty.getId());
        if (retailWarehouse != null)
            filterMap.put("retailWarehouseId", retailWarehouse.getId());
        if (areaIds != null)
            filterMap.put("gatheringAreaIds", areaIds);
        if (spnRowFrom.getValue() != null && spnRowFrom.getValue() != 0)
            filterMap.put("rowFrom", spnRowFrom.getValue());
        if (spnRowTo.getValue() != null && spnRowTo.getValue() != 0)
            filterMap.put("rowTo", spnRowTo.getValue());
        if (spnBlockFrom.getValue() != null && spnBlockFrom.getValue() != 0)
            filterMap.put("blockFrom", spnBlockFrom.getValue());
        if (spnBlockTo.getValue() != null && spnBlockTo.getValue() != 0)
            filterMap.put("blockTo", spnBlockTo.getValue());
        if (spnLevelFrom.getValue() != null && spnLevelFrom.getValue() != 0)
            filterMap.put("levelFrom", spnLevelFrom.getValue());
        if (spnLevelTo.getValue() != null && spnLevelTo.getValue() != 0)
            filterMap.put("levelTo", spnLevelTo.getValue());
        if (spnPlaceFrom.getValue() != null && spnPlaceFrom.getValue() != 0)
            filterMap.put("placeFrom", spnPlaceFrom.getValue());
        if (spnPlaceTo.getValue() != null && spnPlaceTo.getValue() != 0)
            filterMap.put("placeTo", spnPlaceTo.getValue());
        // Dates are sent as yyyy-MM-dd strings. The saved-filter branch parses them back with the
        // same pattern, so the two must stay in step.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateFrom.getValue() != null)
            filterMap.put("fromDate", dpdateFrom.getValue().format(df));
        if (dpdateTo.getValue() != null)
            filterMap.put("toDate", dpdateTo.getValue().format(df));
        if (dpdateCreateFrom.getValue() != null)
            filterMap.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
        if (dpdateCreateTo.getValue() != null)
            filterMap.put("toCreateDate", dpdateCreateTo.getValue().format(df));
        params.setOrder(order);
        params.setStart(0);
        params.setCount(-1);
        PostPickListItemReplenishmentListRequest req = new PostPickListItemReplenishmentListRequest(params, this, REQ_PICKLISTITEM_LIST);
        req.makeRequest();
    }

    /**
     * A single click only selects. A click count of two or more opens the editor for the selected
     * row, unless the click landed on the column header.
     */
    @FXML
    private void handleTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1)
            return;
        if (pickListItemListTable.getModelTable().checkMouseEventOnHeader(ev)) {
            return;
        }
        editSelectedPickListItem();
    }

    /**
     * Sends the same filter keys as getList, with the table's current sort but no start or count,
     * to the export request. The REQ_PICKLISTITEM_LIST_EXPORT branch of responseDone writes and
     * opens the spreadsheet. The same filter-building code appears in getList,
     * handleCreateAssignmentsButton and handleSaveFilterButton, so a new filter field must be
     * added in all four.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        List<String> order = pickListItemListTable.getSort();
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaIds = getAreaIds();
        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
        }

        if (afiliateIds != null)
            filterMap.put("affiliateIds", afiliateIds);
        if (warehouseIds != null)
            filterMap.put("warehouseIds", warehouseIds);
        if (tfProductArticleNumber.getText() != null && !tfProductArticleNumber.getText().equals(""))
            filterMap.put("productArticle", tfProductArticleNumber.getText());
        if (tfProductName.getText() != null && !tfProductName.getText().equals(""))
            filterMap.put("productName", tfProductName.getText());
        if (staticRoute != null)
            filterMap.put("staticRouteId", staticRoute.getId());
        if (counterparty != null)
            filterMap.put("counterpartyId", counterparty.getId());
        if (retailWarehouse != null)
            filterMap.put("retailWarehouseId", retailWarehouse.getId());
        if (areaIds != null)
            filterMap.put("gatheringAreaIds", areaIds);
        if (spnRowFrom.getValue() != null && spnRowFrom.getValue() != 0)
            filterMap.put("rowFrom", spnRowFrom.getValue());
        if (spnRowTo.getValue() != null && spnRowTo.getValue() != 0)
            filterMap.put("rowTo", spnRowTo.getValue());
        if (spnBlockFrom.getValue() != null && spnBlockFrom.getValue() != 0)
            filterMap.put("blockFrom", spnBlockFrom.getValue());
        if (spnBlockTo.getValue() != null && spnBlockTo.getValue() != 0)
            filterMap.put("blockTo", spnBlockTo.getValue());
        if (spnLevelFrom.getValue() != null && spnLevelFrom.getValue() != 0)
            filterMap.put("levelFrom", spnLevelFrom.getValue());
        if (spnLevelTo.getValue() != null && spnLevelTo.getValue() != 0)
            filterMap.put("levelTo", spnLevelTo.getValue());
        if (spnPlaceFrom.getValue() != null && spnPlaceFrom.getValue() != 0)
            filterMap.put("placeFrom", spnPlaceFrom.getValue());
        if (spnPlaceTo.getValue() != null && spnPlaceTo.getValue() != 0)
            filterMap.put("placeTo", spnPlaceTo.getValue());
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateFrom.getValue() != null)
            filterMap.put("fromDate", dpdateFrom.getValue().format(df));
        if (dpdateTo.getValue() != null)
            filterMap.put("toDate", dpdateTo.getValue().format(df));
        if (dpdateCreateFrom.getValue() != null)
            filterMap.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
        if (dpdateCreateTo.getValue() != null)
            filterMap.put("toCreateDate", dpdateCreateTo.getValue().format(df));
        params.setOrder(order);
        PostPickListItemReplenishmentListExportRequest req = new PostPickListItemReplenishmentListExportRequest(params, this, REQ_PICKLISTITEM_LIST_EXPORT);
        req.makeRequest();
    }

    /**
     * Opens the column settings dialog with listViewOnly forced to true and selectable to false.
     * The two original flags are put back after the dialog on both the OK and the cancel path. On
     * OK the table is rebuilt with the edited metadata, and that metadata is posted to the server.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = pickListItemListTable.getModelTable().getMetaData();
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
            // Current rows are rebuilt through the copy constructor and put into the
            // re-initialised table. Width and the default cursor are set again after init.
            List<PickListItemProductSelectionAddress> list = new ArrayList<>();
            for (PickListItemProductSelectionAddress pickListItem : pickListItemListTable.getItems()) {
                list.add(new PickListItemProductSelectionAddress(pickListItem));
            }
            ObservableList<PickListItemProductSelectionAddress> rows = FXCollections.observableArrayList(list);
            pickListItemListTable.init(md, this);
            pickListItemListTable.setItems(rows);
            pickListItemListTable.refresh();
            pickListItemListTable.getModelTable().updateWidth(pickListItemListTable.getWidth());
            pickListItemListTable.getModelTable().setCursor(Cursor.DEFAULT);

            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();

        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Opens the edit dialog for an item and waits for it to close. The dialog is read-only when
     * the employee lacks write permission, and a null item does nothing.
     */
    @Override
    public void editObject(PickListItem pickListItem) {
        if (pickListItem == null)
            return;
        PickListItemEditDialog dlg = new PickListItemEditDialog(tabHolder.getOwnerWindow(), pickListItem, !permissionToEdit);
        dlg.showAndWait();
    }

    @Override
    public void removeObject(PickListItem pickListItem) {

    }

    /**
     * Opens the editor for the row selected in the table; nothing happens when no row is selected.
     */
    private void editSelectedPickListItem() {
        PickListItem pickListItem = (PickListItem) pickListItemListTable.getModelTable().getSelectionModel().getSelectedItem();
        if (pickListItem != null) {
            editObject(pickListItem);
        }
    }

    /**
     * Selects the first row whose id equals the given one, or leaves the selection as it is when
     * none matches. The list response uses it to keep the user's selected row after a reload.
     */
    private void selectObjectById(UUID id) {
        ObservableList<PickListItemProductSelectionAddress> rows = pickListItemListTable.getItems();
        for (PickListItemProductSelectionAddress pickListItem : rows) {
            if (pickListItem.getId().equals(id)) {
                pickListItemListTable.getModelTable().getSelectionModel().select(pickListItem);
                return;
            }
        }
    }

    /**
     * Single entry for every successful response, dispatched on reqKey. Most branches change
     * controls inside Platform.runLater, while latch count-downs and field updates happen at once.
     * Confirm and cancel responses return early. The others fall through to the closing block,
     * which acts only when no lookup is left pending.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // A saved filter restores the remembered ids first, so the lookups started below can
        // re-check matching items when their lists arrive.
        if (reqKey.equals(REQ_SAVEDFILTER)) {
            savedFilter = (SavedFilter) resultInstance;
            if (savedFilter != null) {
                Map<String, Object> filterMap = savedFilter.getFilterMap();
                DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                if (filterMap.get("typeId") != null)
                    typeSearchId = filterMap.get("typeId").toString();
                if (filterMap.get("affiliateIds") != null)
                    affiliateSearchIds = filterMap.get("affiliateIds").toString();
                if (filterMap.get("warehouseIds") != null) {
                    warehouseSearchIds = filterMap.get("warehouseIds").toString();
                }
                if (filterMap.get("gatheringAreaIds") != null)
                    storageAreaSearchIds = filterMap.get("gatheringAreaIds").toString();
                // Dates, spinners, text fields and the radio buttons are set on the FX thread. A
                // spinner is set only when its saved value is non-empty, parsed as an int.
                Platform.runLater(() -> {
                    if (filterMap.get("fromDate") != null)
                        dpdateFrom.setValue(LocalDate.parse(filterMap.get("fromDate").toString(), df));
                    if (filterMap.get("toDate") != null)
                        dpdateTo.setValue(LocalDate.parse(filterMap.get("toDate").toString(), df));
                    if (filterMap.get("fromCreateDate") != null)
                        dpdateCreateFrom.setValue(LocalDate.parse(filterMap.get("fromCreateDate").toString(), df));
                    if (filterMap.get("toCreateDate") != null)
                        dpdateCreateTo.setValue(LocalDate.parse(filterMap.get("toCreateDate").toString(), df));
                    if (filterMap.get("rowFrom") != null && !filterMap.get("rowFrom").toString().equals("")) {
                        spnRowFrom.getValueFactory().setValue(Integer.parseInt(filterMap.get("rowFrom").toString()));
                    }
                    if (filterMap.get("rowTo") != null && !filterMap.get("rowTo").toString().equals("")) {
                        spnRowTo.getValueFactory().setValue(Integer.parseInt(filterMap.get("rowTo").toString()));
                    }
                    if (filterMap.get("blockFrom") != null && !filterMap.get("blockFrom").toString().equals("")) {
                        spnBlockFrom.getValueFactory().setValue(Integer.parseInt(filterMap.get("blockFrom").toString()));
                    }
                    if (filterMap.get("blockTo") != null && !filterMap.get("blockTo").toString().equals("")) {
                        spnBlockTo.getValueFactory().setValue(Integer.parseInt(filterMap.get("blockTo").toString()));
                    }
                    if (filterMap.get("levelFrom") != null && !filterMap.get("levelFrom").toString().equals("")) {
                        spnLevelFrom.getValueFactory().setValue(Integer.parseInt(filterMap.get("levelFrom").toString()));
                    }
                    if (filterMap.get("levelTo") != null && !filterMap.get("levelTo").toString().equals("")) {
                        spnLevelTo.getValueFactory().setValue(Integer.parseInt(filterMap.get("levelTo").toString()));
                    }
                    if (filterMap.get("placeFrom") != null && !filterMap.get("placeFrom").toString().equals("")) {
                        spnPlaceFrom.getValueFactory().setValue(Integer.parseInt(filterMap.get("placeFrom").toString()));
                    }
                    if (filterMap.get("placeTo") != null && !filterMap.get("placeTo").toString().equals("")) {
                        spnPlaceTo.getValueFactory().setValue(Integer.parseInt(filterMap.get("placeTo").toString()));
                    }
                    if (filterMap.get("productArticle") != null) {
                        tfProductArticleNumber.setText(filterMap.get("productArticle").toString());
                    }
                    if (filterMap.get("productName") != null) {
                        tfProductName.setText(filterMap.get("productName").toString());
                    }
                    if (filterMap.get("selectionAddressClass") != null && filterMap.get("selectionAddressClass").toString().equals(ProductSelectionAddressClass.TOMIN.asString())) {
                        rbMin.setSelected(true);
                    } else {
                        rbMax.setSelected(true);
                    }
                });
                // Lookups start only for values present in the filter. This count covers just the
                // requests sent here and does not add the warehouse and storage-area loads that
                // the affiliate response chains.
                int requestCount = 0;
                GetAffiliateListRequest affiliateListRequest = null;
                GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
                GetDocOrderTypeListForOperationTypeRequest typeListRequest = null;
                GetStaticRouteRequest staticRouteRequest = null;
                GetCounterpartyRequest counterpartyRequest = null;
                GetRetailWarehouseRequest retailWarehouseRequest = null;
                if (affiliateSearchIds != null) {
                    requestCount++;
                    if (currEmployee.getUser().isAdmin())
                        affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
                    else
                        affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
                }
                if (typeSearchId != null) {
                    requestCount++;
                    typeListRequest = new GetDocOrderTypeListForOperationTypeRequest(String.valueOf(DocOrderType.OPERATION_TYPE_EXPENSE), this, REQ_DOCORDER_TYPE_LIST);
                }
                // Saved route, counterparty and retail warehouse ids are parsed as UUIDs and
                // fetched. The CHECK branches below then set the field and its text from the
                // result.
                if (filterMap.get("staticRouteId") != null) {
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
                if (retailWarehouseRequest != null) {
                    retailWarehouseRequest.makeRequest();
                }
            }
        }
        if (reqKey.equals(REQ_SAVE_SAVEDFILTER)) {
            Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, Translation.translate("common.savefilter.success"), ButtonType.OK);
                info.showAndWait();
            });
        }
        if (reqKey.equals(REQ_DELETE_SAVEDFILTER)) {
            Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, Translation.translate("common.deletesavefilter.success"), ButtonType.OK);
                info.showAndWait();
            });
        }
        // Affiliates are reloaded from scratch. A single affiliate is checked automatically;
        // otherwise each affiliate whose id occurs as a substring of affiliateSearchIds is
        // checked. Any resulting check chains loadWarehouses.
        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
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
                // The list is reloaded here only when no affiliate stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && affiliateIds == null && affiliateSearchIds != null) {
                    listRequest = false;
                    getList(pickListItemListTable.getSort(), startRow, rowsCount);
                }
            });
            // The count-down happens when the response arrives, not when the runLater block has
            // refilled the box.
            requestsToSent.countDown();
            logger.debug("Affiliates loaded RegulatoryReplenishmentSelectionAddressListController");
        }
        // Warehouses follow the affiliate pattern. The box is refilled, a single entry is checked
        // automatically or remembered ids are re-checked, and any checked warehouse chains
        // loadStorageAreas. The held-back reload mirrors the affiliate case one level down.
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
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
                if (warehouseIds != null) {
                    loadStorageAreas(warehouseIds);
                }
                if (listRequest && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList(pickListItemListTable.getSort(), startRow, rowsCount);
                }
            });
            requestsToSent.countDown();
            logger.debug("Warehouses loaded RegulatoryReplenishmentSelectionAddressListController");
        }
        // Storage areas are the last level and chain nothing. The list reloads here only when
        // remembered area ids exist but none of them could be checked. Its count-down comes before
        // the box is refilled.
        if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
            List<ClientStorageArea> storageAreasList = (List<ClientStorageArea>) resultInstance;
            ObservableList<ClientStorageArea> rows = FXCollections.observableArrayList(storageAreasList);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbArea.getCheckModel().clearChecks();
                cbArea.getItems().clear();
                cbArea.getItems().addAll(rows);
                if (storageAreasList.size() == 1) {
                    cbArea.getCheckModel().check(0);
                } else {
                    for (int i = 0; i < storageAreasList.size(); i++) {
                        if (storageAreaSearchIds != null && storageAreaSearchIds.indexOf(storageAreasList.get(i).getId().toString()) >= 0) {
                            cbArea.getCheckModel().check(i);
                        }
                    }
                }
                String areaIds = getAreaIds();
                if (listRequest && areaIds == null && storageAreaSearchIds != null) {
                    listRequest = false;
                    getList(pickListItemListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Storageareas loaded RegulatoryReplenishmentSelectionAddressListController");
        }
        // Only order types with ids "2" and "6" are added to the box. The one equal to
        // typeSearchId is selected again.
        if (REQ_DOCORDER_TYPE_LIST.equals(reqKey)) {
            requestsToSent.countDown();
            List<DocOrderType> typeList = (List<DocOrderType>) resultInstance;
            Platform.runLater(() -> {
                cbType.getItems().clear();
                for (int i = 0; i < typeList.size(); i++) {
                    if (typeList.get(i).getId().equals("2") || typeList.get(i).getId().equals("6")) {
                        cbType.getItems().add(typeList.get(i));
                        if (typeList.get(i).getId().equals(typeSearchId)) {
                            cbType.getSelectionModel().select(typeList.get(i));
                        }
                    }
                }
            });
            logger.debug("Order types loaded requestsToSent=" + requestsToSent.getCount());
            logger.debug("Order types loaded RegulatoryReplenishmentSelectionAddressListController");
        }
        // A route that comes back null or marked deleted is dropped and its text cleared, so later
        // filters leave it out.
        if (reqKey.equals(REQ_STATICROUTE_CHECK)) {
            staticRoute = (StaticRoute) resultInstance;
            requestsToSent.countDown();
            if (staticRoute != null && !staticRoute.isDeleted()) {
                String routeName = staticRoute.getName();
                Platform.runLater(() -> tfRoute.setText(routeName));
            } else {
                Platform.runLater(() -> tfRoute.setText(""));
                staticRoute = null;
            }
        }
        // The counterparty check, like the retail-warehouse check below, replaces the chosen
        // object with the fetched one, or drops it on null, and shows the resulting name.
        if (reqKey.equals(REQ_COUNTERPARTY_CHECK)) {
            counterparty = (Counterparty) resultInstance;
            requestsToSent.countDown();
            if (counterparty == null) {
                Platform.runLater(() -> tfCounterparty.setText(""));
            } else {
                String counterpartyName = counterparty.getName();
                Platform.runLater(() -> tfCounterparty.setText(counterpartyName));
            }
        }
        if (reqKey.equals(REQ_RETAILWAREHOUSE_CHECK)) {
            retailWarehouse = (RetailWarehouse) resultInstance;
            requestsToSent.countDown();
            if (retailWarehouse == null) {
                Platform.runLater(() -> tfRetailWarehouse.setText(""));
            } else {
                String retailWarehouseName = retailWarehouse.getName();
                Platform.runLater(() -> tfRetailWarehouse.setText(retailWarehouseName));
            }
        }
        // List response. It stores totals and paging, re-enables each visible action button only
        // when its queue is empty, and keeps the selected row and scroll position. It then
        // re-checks rows from selectedList. listRequest is cleared at once, so the held-back
        // reload paths find nothing pending.
        if (REQ_PICKLISTITEM_LIST.equals(reqKey)) {
            FilteredTableResponse<PickListItemProductSelectionAddress> resp = (FilteredTableResponse<PickListItemProductSelectionAddress>) resultInstance;
            ObservableList<PickListItemProductSelectionAddress> rows = FXCollections.observableArrayList(resp.getRows());
            requestsToSent.countDown();
            listRequest = false;
            int rowCount = resp.getFullCount();
            Platform.runLater(() -> {
                totalRows = rowCount;
                startRow = resp.getStart();
                if (bnConfirm.isDisabled() && bnConfirm.isVisible() && confirmPickListItemList.size() == 0)
                    bnConfirm.setDisable(false);
                if (bnCancel.isDisabled() && bnCancel.isVisible() && cancelPickListItemList.size() == 0)
                    bnCancel.setDisable(false);
                if (bnCreateAssignments.isDisabled() && bnCreateAssignments.isVisible()) {
                    bnCreateAssignments.setDisable(false);
                }
                PickListItemProductSelectionAddress pickListItem = pickListItemListTable.getModelTable().getSelectionModel().getSelectedItem();
                lastScrollIndex = pickListItemListTable.getModelTable().getFirstVisibleIndex();
                pickListItemListTable.setItems(rows);
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                // For example, start 0, 25 loaded rows and a full count of 25 show "1 - 25" before
                // the translated "from" and 25. A full count of 0 makes the first number 0.
                lCountRows.setText(Translation.translate("common.browsing") + " " + (totalRows > 0 ? startRow + 1 : 0) + " - " + (startRow + loadedRows) + " " + Translation.translate("common.from") + " " + totalRows);
                if (pickListItem != null)
                    selectObjectById(pickListItem.getId());
                addScrollBarListener();
                // Each loaded row is compared with every snapshot entry by id, and a match checks
                // it. Setting selectedItems afterwards lets the next refresh take a new snapshot.
                for (PickListItemProductSelectionAddress selectedItem : pickListItemListTable.getItems()) {
                    for (PickListItemProductSelectionAddress item : selectedList) {
                        if (item.getId().equals(selectedItem.getId())) {
                            selectedItem.setSelected(true);
                            break;
                        }
                    }
                }
                pickListItemListTable.refresh();
                selectedItems = true;
                logger.debug("List loaded RegulatoryReplenishmentSelectionAddressListController");
            });
        }

        // Each confirm response takes the next queued row. When the queue is empty, an
        // "assignment" message goes out through the session's update endpoint. The early return
        // skips the latch block below.
        if (REQ_PICKLISTITEM_CONFIRM.equals(reqKey)) {
            Platform.runLater(() -> {
                pickListItemListTable.refresh();
                if (confirmPickListItemList.size() > 0) {
                    confirm(confirmPickListItemList.get(0));
                } else
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
            });
            return;
        }

        // Cancel responses, including the answer to canBeClosed's bulk request, chain the same way
        // through the cancel queue.
        if (REQ_PICKLISTITEM_CANCEL.equals(reqKey)) {
            Platform.runLater(() -> {
                pickListItemListTable.refresh();
                if (cancelPickListItemList.size() > 0) {
                    cancel(cancelPickListItemList.get(0));
                } else
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
            });
            return;
        }

        // Export puts the rows into a new ModelTable built from the same metadata, writes them to
        // a temporary .xlsx file and opens that file with the desktop's default application. An
        // IOException while creating or opening the file is rethrown as a RuntimeException.
        if (reqKey.equals(REQ_PICKLISTITEM_LIST_EXPORT)) {
            FilteredTableResponse<PickListItemProductSelectionAddress> resp = (FilteredTableResponse<PickListItemProductSelectionAddress>) resultInstance;
            ObservableList<PickListItemProductSelectionAddress> rows = FXCollections.observableArrayList(resp.getRows());
            ModelTable<PickListItemProductSelectionAddress> tblExport = new ModelTable<>();
            tblExport.init(modelMetaData, this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);

            File file = null;
            try {
                file = File.createTempFile("RegulatoryReplenishmentAssignmentsList", ".xlsx");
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

        // After assignments are created, paging returns to the first page and the list is
        // requested again with the current filter.
        if (reqKey.equals(REQ_CREATE_REGULATORY_REPLENISHMENT_ASSIGNMENTS)) {
            Platform.runLater(() -> {
                startRow = 0;
                rowsCount = ROWS_PER_PAGE;
                oldStartRow = startRow;
                oldRowsCount = rowsCount;
                loadedRows = 0;
                getList(pickListItemListTable.getSort(), startRow, rowsCount);
            });
        }

        // A lookup still pending leaves the rest of this block to that lookup's own response.
        if (requestsToSent.getCount() > 0) {
            return;
        }
        try {
            // The count is already zero here, so this await returns immediately.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // With every lookup answered, a held-back list reload runs now. Otherwise the create
        // button is enabled again.
        Platform.runLater(() -> {
            if (listRequest)
                getList(pickListItemListTable.getSort(), startRow, rowsCount);
            else {
                bnCreateAssignments.setDisable(false);
            }
        });
    }

    /**
     * Single entry for failed requests. A failed lookup releases its latch counts and may run a
     * held-back list reload. Every failure then shows a message and lets the confirm and cancel
     * queues go on.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE) || reqKey.equals(REQ_WAREHOUSE_LIST)
                || reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST) || reqKey.equals(REQ_DOCORDER_TYPE_LIST) || reqKey.equals(REQ_STATICROUTE_CHECK)
                || reqKey.equals(REQ_COUNTERPARTY_CHECK) || reqKey.equals(REQ_RETAILWAREHOUSE_CHECK)) {
            // A failed lookup counts as answered, together with the dependent lists it would have
            // requested.
            requestsToSent.countDown();
            // For example, after refreshContent with remembered affiliates and warehouses the
            // latch is 3. A failed affiliate list counts it down three times to 0, so the
            // held-back reload can run.
            if ((reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) && affiliateSearchIds != null)
                requestsToSent.countDown();
            // A failed warehouse list likewise releases the storage-area count it would have led
            // to.
            if ((reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE) || reqKey.equals(REQ_WAREHOUSE_LIST)) && warehouseSearchIds != null)
                requestsToSent.countDown();
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest)
                        getList(pickListItemListTable.getSort(), startRow, rowsCount);
                });
            }
        }
        // The exception message is parsed as a JSON ServerResponse. If that fails, resp stays null
        // and the raw exception text is used instead.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
        }
        String msg;
        // A server response gives a translated message key, formatted with its data when there is
        // any; if formatting throws, the plain translation is used. Without a response, the
        // localized or plain exception message is shown, or the translated unknown-server-error
        // text when both are null.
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
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        String finalMsg = msg;
        // After the dialog closes, both queues go on. A queued row is processed next. An empty
        // queue re-enables its button and sends an "assignment" update message, once for each
        // empty queue, and the create button is enabled.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
            pickListItemListTable.refresh();
            if (confirmPickListItemList.size() > 0) {
                confirm(confirmPickListItemList.get(0));
            } else {
                bnConfirm.setDisable(false);
                Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
            }
            if (cancelPickListItemList.size() > 0) {
                cancel(cancelPickListItemList.get(0));
            } else {
                bnCancel.setDisable(false);
                Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
            }
            bnCreateAssignments.setDisable(false);
        });
    }

    /**
     * Ignored until searchDown is set. Otherwise paging goes back to the first page of
     * ROWS_PER_PAGE rows and the list is requested with the new sort fields.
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

    /**
     * Refuses to close while confirm or cancel rows are still queued. Otherwise it unchecks
     * select-all, disables cancel and sends the bulk cancel request under REQ_PICKLISTITEM_CANCEL,
     * so its answer takes the cancel branch of responseDone. It returns true without waiting for
     * that answer.
     */
    @Override
    public boolean canBeClosed() {
        if (confirmPickListItemList.size() > 0 || cancelPickListItemList.size() > 0)
            return false;
        cbSelectAll.setSelected(false);
        bnCancel.setDisable(true);
        CancelReplenishmentPickListItemsRequest req = new CancelReplenishmentPickListItemsRequest(this, REQ_PICKLISTITEM_CANCEL);
        req.makeRequest();
        return true;
    }

    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    /**
     * Needs dpdateFrom or dpdateCreateFrom and at least one checked storage area; otherwise an
     * error dialog is shown and nothing is sent. The filter is the getList filter plus
     * selectionAddressClass.
     */
    public void handleCreateAssignmentsButton(ActionEvent actionEvent) {
        if (dpdateFrom.getValue() == null && dpdateCreateFrom.getValue() == null) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.regulatoryreplenishmentselectionaddress.dateempty"), ButtonType.OK);
            alert.showAndWait();
            return;
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaIds = getAreaIds();
        if (areaIds != null && !areaIds.equals("")) {
            // Passing the area check sets searchDown, from now on letting refreshes and sort
            // changes reload the list.
            searchDown = true;
            if (cbType.getSelectionModel().getSelectedItem() != null)
                filterMap.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
            if (afiliateIds != null)
                filterMap.put("affiliateIds", afiliateIds);
            if (warehouseIds != null) {
                filterMap.put("warehouseIds", warehouseIds);
            }
            if (tfProductArticleNumber.getText() != null && !tfProductArticleNumber.getText().equals(""))
                filterMap.put("productArticle", tfProductArticleNumber.getText());
            if (tfProductName.getText() != null && !tfProductName.getText().equals(""))
                filterMap.put("productName", tfProductName.getText());
            if (staticRoute != null)
                filterMap.put("staticRouteId", staticRoute.getId());
            if (counterparty != null)
                filterMap.put("counterpartyId", counterparty.getId());
            if (retailWarehouse != null)
                filterMap.put("retailWarehouseId", retailWarehouse.getId());
            if (areaIds != null)
                filterMap.put("gatheringAreaIds", areaIds);
            if (spnRowFrom.getValue() != null && spnRowFrom.getValue() != 0)
                filterMap.put("rowFrom", spnRowFrom.getValue());
            if (spnRowTo.getValue() != null && spnRowTo.getValue() != 0)
                filterMap.put("rowTo", spnRowTo.getValue());
            if (spnBlockFrom.getValue() != null && spnBlockFrom.getValue() != 0)
                filterMap.put("blockFrom", spnBlockFrom.getValue());
            if (spnBlockTo.getValue() != null && spnBlockTo.getValue() != 0)
                filterMap.put("blockTo", spnBlockTo.getValue());
            if (spnLevelFrom.getValue() != null && spnLevelFrom.getValue() != 0)
                filterMap.put("levelFrom", spnLevelFrom.getValue());
            if (spnLevelTo.getValue() != null && spnLevelTo.getValue() != 0)
                filterMap.put("levelTo", spnLevelTo.getValue());
            if (spnPlaceFrom.getValue() != null && spnPlaceFrom.getValue() != 0)
                filterMap.put("placeFrom", spnPlaceFrom.getValue());
            if (spnPlaceTo.getValue() != null && spnPlaceTo.getValue() != 0)
                filterMap.put("placeTo", spnPlaceTo.getValue());
            // rbMax sends TOMAX; any other state sends TOMIN.
            if (rbMax.isSelected())
                filterMap.put("selectionAddressClass", ProductSelectionAddressClass.TOMAX.asString());
            else
                filterMap.put("selectionAddressClass", ProductSelectionAddressClass.TOMIN.asString());
            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            if (dpdateFrom.getValue() != null)
                filterMap.put("fromDate", dpdateFrom.getValue().format(df));
            if (dpdateTo.getValue() != null)
                filterMap.put("toDate", dpdateTo.getValue().format(df));
            if (dpdateCreateFrom.getValue() != null)
                filterMap.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
            if (dpdateCreateTo.getValue() != null)
                filterMap.put("toCreateDate", dpdateCreateTo.getValue().format(df));
            // The button stays disabled until the list response, the closing latch block of
            // responseDone or responseError enables it again.
            bnCreateAssignments.setDisable(true);
            PostCreateRegulatoryReplenishmentAssignmentsRequest req = new PostCreateRegulatoryReplenishmentAssignmentsRequest(params, this, REQ_CREATE_REGULATORY_REPLENISHMENT_ASSIGNMENTS);
            req.makeRequest();
        } else {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.regulatoryreplenishmentselectionaddress.areaempty"), ButtonType.OK);
            alert.showAndWait();
        }
    }

    /**
     * Builds a fresh map from the current controls and posts it, so cleared controls drop out of
     * the saved filter. The filter keeps its id across saves, and a new one with a random id is
     * made only when none is loaded. The keys match those read back in the REQ_SAVEDFILTER branch.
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
        String areaIds = getAreaIds();
        if (cbType.getSelectionModel().getSelectedItem() != null)
            filterMap.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
        if (afiliateIds != null)
            filterMap.put("affiliateIds", afiliateIds);
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        if (tfProductArticleNumber.getText() != null && !tfProductArticleNumber.getText().equals(""))
            filterMap.put("productArticle", tfProductArticleNumber.getText());
        if (tfProductName.getText() != null && !tfProductName.getText().equals(""))
            filterMap.put("productName", tfProductName.getText());
        if (staticRoute != null)
            filterMap.put("staticRouteId", staticRoute.getId());
        if (counterparty != null)
            filterMap.put("counterpartyId", counterparty.getId());
        if (retailWarehouse != null)
            filterMap.put("retailWarehouseId", retailWarehouse.getId());
        if (areaIds != null)
            filterMap.put("gatheringAreaIds", areaIds);
        if (spnRowFrom.getValue() != null && spnRowFrom.getValue() != 0)
            filterMap.put("rowFrom", spnRowFrom.getValue());
        if (spnRowTo.getValue() != null && spnRowTo.getValue() != 0)
            filterMap.put("rowTo", spnRowTo.getValue());
        if (spnBlockFrom.getValue() != null && spnBlockFrom.getValue() != 0)
            filterMap.put("blockFrom", spnBlockFrom.getValue());
        if (spnBlockTo.getValue() != null && spnBlockTo.getValue() != 0)
            filterMap.put("blockTo", spnBlockTo.getValue());
        if (spnLevelFrom.getValue() != null && spnLevelFrom.getValue() != 0)
            filterMap.put("levelFrom", spnLevelFrom.getValue());
        if (spnLevelTo.getValue() != null && spnLevelTo.getValue() != 0)
            filterMap.put("levelTo", spnLevelTo.getValue());
        if (spnPlaceFrom.getValue() != null && spnPlaceFrom.getValue() != 0)
            filterMap.put("placeFrom", spnPlaceFrom.getValue());
        if (spnPlaceTo.getValue() != null && spnPlaceTo.getValue() != 0)
            filterMap.put("placeTo", spnPlaceTo.getValue());
        if (rbMax.isSelected())
            filterMap.put("selectionAddressClass", ProductSelectionAddressClass.TOMAX.asString());
        else
            filterMap.put("selectionAddressClass", ProductSelectionAddressClass.TOMIN.asString());
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateFrom.getValue() != null)
            filterMap.put("fromDate", dpdateFrom.getValue().format(df));
        if (dpdateTo.getValue() != null)
            filterMap.put("toDate", dpdateTo.getValue().format(df));
        if (dpdateCreateFrom.getValue() != null)
            filterMap.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
        if (dpdateCreateTo.getValue() != null)
            filterMap.put("toCreateDate", dpdateCreateTo.getValue().format(df));
        savedFilter.setFilterMap(filterMap);
        PostSavedFilterRequest req = new PostSavedFilterRequest(savedFilter, this, REQ_SAVE_SAVEDFILTER);
        req.makeRequest();
    }

    /**
     * Nothing to delete when no filter is loaded. The field is cleared before the request is sent,
     * so the next save creates a new filter whatever the deletion's outcome.
     */
    public void handleDeleteFilterButton(ActionEvent actionEvent) {
        if (savedFilter == null) {
            return;
        }
        DeleteSavedFilterRequest req = new DeleteSavedFilterRequest(savedFilter.getId(), this, REQ_DELETE_SAVEDFILTER);
        // The id was already passed to the request, so clearing the field here does not affect
        // which filter is deleted.
        savedFilter = null;
        req.makeRequest();
    }

    /**
     * Handles one queued row, removing it from the queue first so the chain always moves on. An
     * inactive product, a start place blocked out or for inventory, or a target place blocked in
     * or for inventory shows an error, unchecks the row and schedules the next row via runLater.
     * When no rows remain, the button is enabled and an "assignment" message sent. A valid row is
     * unchecked and sent, and its response goes on to the next.
     */
    private void confirm(PickListItemProductSelectionAddress pickListItem) {
        confirmPickListItemList.remove(pickListItem);
        if (!pickListItem.getProduct().isActiveBoolean()) {
            String msg = String.format(Translation.translate("error.confirmationassignments.product.blocked"), pickListItem.getProduct().toString());
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            pickListItem.setSelected(false);
            pickListItemListTable.refresh();
            Platform.runLater(() -> {
                if (confirmPickListItemList.size() > 0) {
                    confirm(confirmPickListItemList.get(0));
                } else {
                    bnConfirm.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            });
            return;
        }
        if (pickListItem.getAssignment().getStartPlace().isBlockedOut() || pickListItem.getAssignment().getStartPlace().isBlockedInventory()) {
            String msg = String.format(Translation.translate("error.confirmationassignments.placefrom.blockedout"), pickListItem.getAssignment().getStartPlace().toString());
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            pickListItem.setSelected(false);
            pickListItemListTable.refresh();
            Platform.runLater(() -> {
                if (confirmPickListItemList.size() > 0) {
                    confirm(confirmPickListItemList.get(0));
                } else {
                    bnConfirm.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            });
            return;
        }
        if (pickListItem.getPlace().isBlockedIn() || pickListItem.getPlace().isBlockedInventory()) {
            String msg = String.format(Translation.translate("error.confirmationassignments.placeto.blockedin"), pickListItem.getPlace().toString());
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            pickListItem.setSelected(false);
            pickListItemListTable.refresh();
            Platform.runLater(() -> {
                if (confirmPickListItemList.size() > 0) {
                    confirm(confirmPickListItemList.get(0));
                } else {
                    bnConfirm.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            });
            return;
        }
        pickListItem.setSelected(false);
        ConfirmPreparationPickListItemRequest req = new ConfirmPreparationPickListItemRequest(pickListItem, this, REQ_PICKLISTITEM_CONFIRM);
        req.makeRequest();
    }

    /**
     * Queues every checked row in table order and starts the chain with the first. The confirm
     * button stays disabled until the queue is drained. With no checked row it only shows an
     * error. Select-all is unchecked in both cases, while rows keep their checks until processed.
     */
    public void handleConfirm(ActionEvent actionEvent) {
        boolean selectedFind = false;
        for (PickListItemProductSelectionAddress pickListItem : pickListItemListTable.getItems()) {
            if (pickListItem.isSelected()) {
                selectedFind = true;
                confirmPickListItemList.add(pickListItem);
            }
        }
        cbSelectAll.setSelected(false);
        if (!selectedFind) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.assignment.notselected"), ButtonType.OK);
            alert.showAndWait();
        } else {
            bnConfirm.setDisable(true);
            confirm(confirmPickListItemList.get(0));
        }
    }

    /**
     * Unchecks the row, removes it from the cancel queue and sends the cancel request. The
     * REQ_PICKLISTITEM_CANCEL response takes the next queued row.
     */
    private void cancel(PickListItemProductSelectionAddress pickListItem) {
        pickListItem.setSelected(false);
        cancelPickListItemList.remove(pickListItem);
        CancelPickListItemRequest req = new CancelPickListItemRequest(pickListItem, this, REQ_PICKLISTITEM_CANCEL);
        req.makeRequest();
    }

    /**
     * Asks for confirmation when any row is checked. Any answer but Yes unchecks every row and
     * stops. On Yes, all checked rows are queued and cancelled one after another. With nothing
     * checked, only an error is shown.
     */
    public void handleCancel(ActionEvent actionEvent) {
        boolean selectedFind = false;
        for (PickListItemProductSelectionAddress pickListItem : pickListItemListTable.getItems()) {
            if (pickListItem.isSelected()) {
                selectedFind = true;
            }
        }
        if (selectedFind) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, Translation.translate("confirmationassignments.confirm.cancel"), ButtonType.YES, ButtonType.NO);
            alert.showAndWait();
            if (!alert.getResult().equals(ButtonType.YES)) {
                cbSelectAll.setSelected(false);
                handleSelectAll(null);
                return;
            }
        }
        for (PickListItemProductSelectionAddress pickListItem : pickListItemListTable.getItems()) {
            if (pickListItem.isSelected()) {
                cancelPickListItemList.add(pickListItem);
            }
        }
        cbSelectAll.setSelected(false);
        if (!selectedFind) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.assignment.notselected"), ButtonType.OK);
            alert.showAndWait();
        } else {
            bnCancel.setDisable(true);
            cancel(cancelPickListItemList.get(0));

        }
    }

    /**
     * Copies the select-all state onto every loaded row. handleCancel calls it with a null event
     * after unchecking the box, which clears every row check.
     */
    public void handleSelectAll(ActionEvent actionEvent) {
        boolean selected = cbSelectAll.isSelected();
        for (PickListItemProductSelectionAddress pickListItem : pickListItemListTable.getItems()) {
            pickListItem.setSelected(selected);
        }
        pickListItemListTable.refresh();
    }

    /**
     * Resets all filter controls and forgets the remembered ids, so later lookup responses check
     * nothing except single-entry boxes. For example, one affiliate with three warehouses keeps
     * the affiliate check and the warehouse list but clears the warehouse and area checks. It does
     * not reload the list.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        cbType.getSelectionModel().select(null);
        // A combo box with a single item keeps its check, since that item was checked
        // automatically and is the only choice, unless the checks of the level above it are cleared.
        if (cbArea.getItems().size() > 1)
            cbArea.getCheckModel().clearChecks();
        if (cbAffiliate.getItems().size() > 1)
            cbAffiliate.getCheckModel().clearChecks();
        if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) {
            cbWarehouse.getCheckModel().clearChecks();
            cbArea.getCheckModel().clearChecks();
        }
        if (cbAffiliate.getItems().size() > 1) {
            cbWarehouse.getItems().clear();
            cbArea.getCheckModel().clearChecks();
            cbArea.getItems().clear();
        }
        tfProductArticleNumber.setText("");
        tfProductName.setText("");
        dpdateFrom.setValue(null);
        dpdateTo.setValue(null);
        dpdateCreateFrom.setValue(null);
        dpdateCreateTo.setValue(null);
        tfCounterparty.setText("");
        counterparty = null;
        tfRetailWarehouse.setText("");
        retailWarehouse = null;
        tfRoute.setText("");
        staticRoute = null;
        spnRowFrom.getValueFactory().setValue(0);
        spnRowTo.getValueFactory().setValue(0);
        spnBlockFrom.getValueFactory().setValue(0);
        spnBlockTo.getValueFactory().setValue(0);
        spnLevelFrom.getValueFactory().setValue(0);
        spnLevelTo.getValueFactory().setValue(0);
        spnPlaceFrom.getValueFactory().setValue(0);
        spnPlaceTo.getValueFactory().setValue(0);
        affiliateSearchIds = null;
        warehouseSearchIds = null;
        storageAreaSearchIds = null;
        typeSearchId = null;
        rbMax.setSelected(true);
    }

    /**
     * On OK the chosen counterparty replaces the current one and its name is shown. Cancelling
     * keeps the previous choice.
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
     * The dialog is opened with RetailWarehouseType.RETAIL as its type argument. On OK the chosen
     * retail warehouse replaces the current one; cancelling keeps it.
     */
    public void handleRetailWarehouseChoice() {
        RetailWarehouseChoiceDialog dlg = new RetailWarehouseChoiceDialog(tabHolder.getOwnerWindow(), RetailWarehouseType.RETAIL.asInt());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            retailWarehouse = dlg.getSelectedRetailWarehouse();
            tfRetailWarehouse.setText(retailWarehouse.getName());
        }
    }

    /**
     * On OK the chosen route replaces the current one and its name is shown. Cancelling keeps the
     * previous choice.
     */
    public void handleRouteChoice() {
        StaticRouteChoiceDialog dlg = new StaticRouteChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            staticRoute = dlg.getSelectedStaticRoute();
            tfRoute.setText(staticRoute.getName());
        }
    }
}
