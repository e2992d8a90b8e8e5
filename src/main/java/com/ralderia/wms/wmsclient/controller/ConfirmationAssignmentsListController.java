/*
 * Drives a tab that lists pick list items in work status, filters them by type, by a cascade of
 * affiliate, warehouse, source and target storage areas and places, and by codes and dates, and
 * lets the user confirm, cancel or reassign the checked rows. Every server call is an asynchronous
 * request whose result comes back through responseDone or responseError under a string key.
 * refreshContent reloads the filter cascade one level at a time, and a countdown latch with the
 * listRequest flag holds back the list reload until the cascade settles. Batch actions keep one
 * queue per action and send one item per response.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.PickListItemStatus;
import com.ralderia.wms.common.model.PickListItemType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.model.ClientStoragePlace;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.CancelPickListItemRequest;
import com.ralderia.wms.wmsclient.net.request.ConfirmPickListItemRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehousesRequest;
import com.ralderia.wms.wmsclient.net.request.GetStoragePlaceAreasListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostNextPlaceForPickListItemRequest;
import com.ralderia.wms.wmsclient.net.request.PostPickListItemEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.PostPickListItemListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostPickListItemListRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.EmployeeChoiceDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.PickListItemEditDialog;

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
 * Paging fields such as startRow, rowsCount, totalRows, loadedRows and lastScrollIndex come from
 * DataScrollableController; this class fills them from list responses and reads them when it
 * requests a page.
 */
public class ConfirmationAssignmentsListController extends DataScrollableController<PickListItem> implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<PickListItem> {
    /**
     * Request keys are passed to each request and handed back to responseDone and responseError,
     * which branch on them to tell responses apart, so every key must stay distinct.
     */
    private static final String REQ_PICKLISTITEM_LIST = "picklistitem_list";
    private static final String REQ_PICKLISTITEM_LIST_EXPORT = "picklistitem_list_export";
    private static final String REQ_PICKLISTITEM_CONFIRM = "picklistitem_confirm";
    private static final String REQ_PICKLISTITEM_CANCEL = "picklistitem_cancel";
    private static final String REQ_PICKLISTITEM_EMPLOYEE = "picklistitem_employee";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private static final String REQ_STORAGE_PLACE_AREA_TO_LIST = "storageplace_area_to_list";
    private static final String REQ_STORAGE_PLACE_AREA_FROM_LIST = "storageplace_area_from_list";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_PICKLISTITEM_PLACE = "picklistitem_place";
    private final Logger logger = LoggerFactory.getLogger(ConfirmationAssignmentsListController.class);
    /**
     * Metadata for the pick list item model, taken from the cache in init; its model name drives
     * the write-permission check, and it configures both the visible table and the off-screen
     * export table.
     */
    private ModelMetaData modelMetaData;
    @FXML
    private BorderPane tablePane;
    @FXML
    private ModelTable<PickListItem> pickListItemListTable;
    @FXML
    private Button bnExport;
    @FXML
    private Button bnConfirm;
    @FXML
    private Button bnCancel;
    @FXML
    private Button bnEmployee;
    @FXML
    private ComboBox<PickListItemType> cbType;
    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;
    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;
    @FXML
    private CheckComboBox<ClientStorageArea> cbAreaFrom;
    @FXML
    private CheckComboBox<ClientStoragePlace> cbPlaceFrom;
    @FXML
    private CheckComboBox<ClientStorageArea> cbAreaTo;
    @FXML
    private CheckComboBox<ClientStoragePlace> cbPlaceTo;
    @FXML
    private TextField tfOrderCode;
    @FXML
    private TextField tfRouteCode;
    @FXML
    private TextField tfCode;
    @FXML
    private TextField tfProductArticleNumber;
    @FXML
    private TextField tfProductName;
    @FXML
    private DatePicker dpdateFrom;
    @FXML
    private DatePicker dpdateTo;
    @FXML
    private CheckBox cbSelectAll;
    @FXML
    private Label lCountRows;

    private TabHolder tabHolder;
    private ContentTab contentTab;
    /**
     * Session employee read in init; in refreshContent an admin gets the full affiliate list and
     * any other employee only the affiliates returned for their id.
     */
    private Employee currEmployee;
    /**
     * True only when the employee has write permission on the model; without it the three action
     * buttons are hidden and the edit dialog opens read-only.
     */
    private boolean permissionToEdit;
    /**
     * Set by handleConfirm and cleared by the first missing-employee alert in confirm, so one
     * confirm batch shows that alert at most once.
     */
    private boolean showEmployeeNullError;

    /**
     * Snapshot of the rows that were checked before a refresh; the list-response handler checks
     * again every new row whose id matches, so checks survive a reload.
     */
    private List<PickListItem> selectedList = new ArrayList<>();
    /**
     * Lets refreshContent take a snapshot; it is cleared once a snapshot is taken and set again
     * only after a list response is applied, so one snapshot is taken per list reload.
     */
    private boolean selectedItems = true;
    /**
     * Set when a refresh must reload the list after the filter cascade. An early reload in a
     * cascade branch, the final check in responseDone, responseError and every list response clear
     * it, so the list is requested once per refresh.
     */
    private boolean listRequest = false;
    /**
     * Becomes true on the first search and is never reset; until then refreshes and sort changes
     * do not load the list.
     */
    private boolean searchDown = false;
    /**
     * Counts the cascade responses a refresh still waits for. A new latch is made on each refresh,
     * responses count it down, and the final check in responseDone acts only at zero; countDown on
     * a latch already at zero has no effect.
     */
    private CountDownLatch requestsToSent;
    /**
     * Comma-joined ids checked before a reload, or null when nothing was checked. When a combo is
     * refilled, entries whose id text occurs in the string are checked again.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String areaFromSearchIds;
    private String areaToSearchIds;
    private String placeFromSearchIds;
    private String placeToSearchIds;

    /**
     * Per-action queues for batch employee change, confirm and cancel. Each step removes the head
     * item before sending it, and the response for that item sends the next head, so at most one
     * request per queue is in flight; the list response keeps the button of a non-empty queue
     * disabled.
     */
    private List<PickListItem> employeePickListItemList = new ArrayList<>();
    private List<PickListItem> confirmPickListItemList = new ArrayList<>();
    private List<PickListItem> cancelPickListItemList = new ArrayList<>();

    /**
     * Joins the ids of the checked affiliates with commas, so ids a and b give "a,b". It returns
     * null rather than an empty string when nothing is checked, and callers treat null as no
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
     * Same joining as getAffiliateIds, for the checked warehouses; null when none is checked.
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
     * Joining for the checked source areas; null when none is checked.
     */
    private String getAreaFromIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<ClientStorageArea> areas = cbAreaFrom.getCheckModel().getCheckedItems();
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
     * Joining for the checked source places; null when none is checked.
     */
    private String getPlaceFromIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<ClientStoragePlace> places = cbPlaceFrom.getCheckModel().getCheckedItems();
        for (ClientStoragePlace p : places) {
            if (!sb.toString().equals("")) {
                sb.append(",");
            }
            sb.append(p.getId().toString());
        }
        if (!sb.toString().equals("")) {
            return sb.toString();
        }
        return null;
    }

    /**
     * Joining for the checked target areas; null when none is checked.
     */
    private String getAreaToIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<ClientStorageArea> areas = cbAreaTo.getCheckModel().getCheckedItems();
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
     * Joining for the checked target places; null when none is checked.
     */
    private String getPlaceToIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<ClientStoragePlace> places = cbPlaceTo.getCheckModel().getCheckedItems();
        for (ClientStoragePlace p : places) {
            if (!sb.toString().equals("")) {
                sb.append(",");
            }
            sb.append(p.getId().toString());
        }
        if (!sb.toString().equals("")) {
            return sb.toString();
        }
        return null;
    }

    /**
     * An empty list of changed names, or a change to affiliates, warehouses or storage areas,
     * reloads the filter cascade from the affiliate level; other changes only reload the list once
     * a search has been made.
     */
    public void refreshContent(List<String> changedObjectNames) {
        // Saves the current checks so that the refilled combos can check them again when their
        // responses arrive.
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        areaFromSearchIds = getAreaFromIds();
        areaToSearchIds = getAreaToIds();
        placeFromSearchIds = getPlaceFromIds();
        placeToSearchIds = getPlaceToIds();
        // Only the first refresh after a list load takes the snapshot of checked rows.
        if (selectedItems ) {
            selectedItems = false;
            selectedList = pickListItemListTable.getItems().stream().filter((item) -> item.isSelected()).collect(Collectors.toList());
        }
        // requestCount is the number of cascade responses to wait for: the affiliate list, plus
        // one for each saved level that will request the next one, since saved affiliates lead to
        // a warehouse list, saved warehouses to an area list, and saved source or target areas to
        // their place lists. Example: saved affiliates and warehouses with no areas give 1 + 1 + 1
        // = 3.
        int requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate") || changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;
            // Both affiliate requests are answered by the same branch in responseDone.
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            }
            else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        if (affiliateChange && affiliateSearchIds != null) {
            requestCount++;
        }
        if (affiliateChange && warehouseSearchIds != null) {
            requestCount++;
        }
        if (affiliateChange && areaFromSearchIds != null) {
            requestCount++;
        }
        if (affiliateChange && areaToSearchIds != null) {
            requestCount++;
        }
        // The latch is created before any request is sent, so their responses count down this
        // latch and not the one from an earlier refresh.
        requestsToSent = new CountDownLatch(requestCount);
        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }
        // With cascade requests pending the reload is deferred through listRequest. With none, a
        // one-count latch is made for the list response itself and the current page is requested
        // at once.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            }
            else {
                requestsToSent = new CountDownLatch(1);
                getList(pickListItemListTable.getSort(), startRow, rowsCount);
            }
        }
        // The actions stay disabled until a list response re-enables those whose queue is empty.
        bnConfirm.setDisable(true);
        bnCancel.setDisable(true);
        bnEmployee.setDisable(true);
    }

    /**
     * Empties the warehouse combo and every level below it, checks first and then items, before
     * asking for the warehouses of the given affiliates; the response refills the combo and
     * continues the cascade.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbAreaFrom.getCheckModel().clearChecks();
        cbAreaTo.getCheckModel().clearChecks();
        cbPlaceFrom.getCheckModel().clearChecks();
        cbPlaceTo.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        cbAreaFrom.getItems().clear();
        cbPlaceFrom.getItems().clear();
        cbAreaTo.getItems().clear();
        cbPlaceTo.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Empties both area combos and both place combos, then asks for the storage areas of the given
     * warehouses.
     */
    private void loadStorageAreas(String warehouseIds) {
        cbAreaFrom.getCheckModel().clearChecks();
        cbAreaTo.getCheckModel().clearChecks();
        cbPlaceFrom.getCheckModel().clearChecks();
        cbPlaceTo.getCheckModel().clearChecks();
        cbAreaFrom.getItems().clear();
        cbPlaceFrom.getItems().clear();
        cbAreaTo.getItems().clear();
        cbPlaceTo.getItems().clear();
        GetStorageAreaListForWarehousesRequest req = new GetStorageAreaListForWarehousesRequest(warehouseIds, this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Refreshes only the source places and leaves the target places as they are.
     */
    private void loadStoragePlacesFrom(String areaIds) {
        cbPlaceFrom.getCheckModel().clearChecks();
        cbPlaceFrom.getItems().clear();
        GetStoragePlaceAreasListRequest req = new GetStoragePlaceAreasListRequest(areaIds, this, REQ_STORAGE_PLACE_AREA_FROM_LIST);
        req.makeRequest();
    }

    /**
     * Mirror of loadStoragePlacesFrom for the target places; its response arrives under the target
     * key.
     */
    private void loadStoragePlacesTo(String areaIds) {
        cbPlaceTo.getCheckModel().clearChecks();
        cbPlaceTo.getItems().clear();
        GetStoragePlaceAreasListRequest req = new GetStoragePlaceAreasListRequest(areaIds, this, REQ_STORAGE_PLACE_AREA_TO_LIST);
        req.makeRequest();
    }

    /**
     * Must run before refreshContent and before any action, since it sets the employee, metadata
     * and permission flag that they read.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        setTable(pickListItemListTable);
        modelMetaData = ModelMetaDataCache.getInstance().get("picklistitem");
        currEmployee = Session.getInstance().getEmployee();
        permissionToEdit = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        // Without write permission all three actions are hidden; with it, cancel stays hidden
        // unless the employee may cancel assignments. The list response never re-enables a hidden
        // button, because it checks visibility.
        if (!permissionToEdit) {
            bnConfirm.setVisible(false);
            bnCancel.setVisible(false);
            bnEmployee.setVisible(false);
        }
        else {
            if (!currEmployee.isAllowCancelAssignment()) {
                bnCancel.setVisible(false);
            }
        }
        // Offers every pick list item type except the four removed below.
        cbType.getItems().addAll(PickListItemType.values());
        cbType.getItems().remove(PickListItemType.GATHERING);
        cbType.getItems().remove(PickListItemType.CONTROL);
        cbType.getItems().remove(PickListItemType.OPERATION);
        cbType.getItems().remove(PickListItemType.SHIPMENT);
        // Dropdown cells show the translated display key of each type, and the button cell below
        // does the same for the chosen value. Both clear their text for empty cells, so a reused
        // cell shows no stale value.
        cbType.setCellFactory(param -> new ListCell<PickListItemType>() {
            @Override
            protected void updateItem(PickListItemType item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });
        cbType.setButtonCell(new ListCell<PickListItemType>() {
            @Override
            protected void updateItem(PickListItemType item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });
        // When the affiliate popup closes, the current checks of the lower levels are saved before
        // loading, so the refilled warehouse and area lists check them again; the affiliate ids
        // themselves are not saved here. With no affiliate checked every lower level is emptied
        // and no request is sent.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, (event) -> {
            String afiliateIds = getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            areaFromSearchIds = getAreaFromIds();
            areaToSearchIds = getAreaToIds();
            placeFromSearchIds = getPlaceFromIds();
            placeToSearchIds = getPlaceToIds();
            if (afiliateIds != null) {
                loadWarehouses(afiliateIds);
            }
            else {
                cbWarehouse.getCheckModel().clearChecks();
                cbAreaFrom.getCheckModel().clearChecks();
                cbAreaTo.getCheckModel().clearChecks();
                cbPlaceFrom.getCheckModel().clearChecks();
                cbPlaceTo.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbAreaFrom.getItems().clear();
                cbAreaTo.getItems().clear();
                cbPlaceFrom.getItems().clear();
                cbPlaceTo.getItems().clear();
            }
        });
        // Same pattern one level down: the area and place checks are saved, then the areas of the
        // checked warehouses are loaded, or every lower combo is emptied.
        cbWarehouse.addEventHandler(ComboBox.ON_HIDDEN, (event) -> {
            String warehouseIds = getWarehouseIds();
            areaFromSearchIds = getAreaFromIds();
            areaToSearchIds = getAreaToIds();
            placeFromSearchIds = getPlaceFromIds();
            placeToSearchIds = getPlaceToIds();
            if (warehouseIds != null) {
                loadStorageAreas(warehouseIds);
            }
            else {
                cbAreaFrom.getCheckModel().clearChecks();
                cbAreaTo.getCheckModel().clearChecks();
                cbPlaceFrom.getCheckModel().clearChecks();
                cbPlaceTo.getCheckModel().clearChecks();
                cbAreaFrom.getItems().clear();
                cbAreaTo.getItems().clear();
                cbPlaceFrom.getItems().clear();
                cbPlaceTo.getItems().clear();
            }
        });
        // The source and target area handlers each reload only their own place combo.
        cbAreaFrom.addEventHandler(ComboBox.ON_HIDDEN, (event) -> {
            String areaIds = getAreaFromIds();
            placeFromSearchIds = getPlaceFromIds();
            if (areaIds != null) {
                loadStoragePlacesFrom(areaIds);
            }
            else {
                cbPlaceFrom.getCheckModel().clearChecks();
                cbPlaceFrom.getItems().clear();
            }
        });
        cbAreaTo.addEventHandler(ComboBox.ON_HIDDEN, (event) -> {
            String areaIds = getAreaToIds();
            placeToSearchIds = getPlaceToIds();
            if (areaIds != null) {
                loadStoragePlacesTo(areaIds);
            }
            else {
                cbPlaceTo.getCheckModel().clearChecks();
                cbPlaceTo.getItems().clear();
            }
        });
        // The sort listener sends header sort changes to handleSortChanged.
        pickListItemListTable.setSortListener(this);
        pickListItemListTable.init(modelMetaData, this);
        pickListItemListTable.setCursor(Cursor.DEFAULT);
    }

    /**
     * Builds the filter and the page from the current controls and asks for one page; the answer
     * arrives under the list key. A null or empty order falls back to the table's current sort.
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
        String areaFromIds = getAreaFromIds();
        String placeFromIds = getPlaceFromIds();
        String areaToIds = getAreaToIds();
        String placeToIds = getPlaceToIds();
        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("typeId", String.valueOf(cbType.getSelectionModel().getSelectedItem().asInt()));
        }
        // Status is always work, so this tab lists no items in other states. Every other filter is
        // added only when set, and a missing key means no restriction.
        filterMap.put("statusId", String.valueOf(PickListItemStatus.WORK.asInt()));
        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        if (areaFromIds != null) {
            filterMap.put("areaFromIds", areaFromIds);
        }
        if (placeFromIds != null) {
            filterMap.put("placeFromIds", placeFromIds);
        }
        if (areaToIds != null) {
            filterMap.put("areaToIds", areaToIds);
        }
        if (placeToIds != null) {
            filterMap.put("placeToIds", placeToIds);
        }
        // Blank text fields are skipped, so a cleared field sets no filter.
        if (tfCode.getText() != null && !tfCode.getText().equals("")) {
            filterMap.put("assignmentCode", tfCode.getText());
        }
        if (tfOrderCode.getText() != null && !tfOrderCode.getText().equals("")) {
            filterMap.put("orderCode", tfOrderCode.getText());
        }
        if (tfRouteCode.getText() != null && !tfRouteCode.getText().equals("")) {
            filterMap.put("routeCode", tfRouteCode.getText());
        }
        if (tfProductArticleNumber.getText() != null && !tfProductArticleNumber.getText().equals("")) {
            filterMap.put("productArticle", tfProductArticleNumber.getText());
        }
        if (tfProductName.getText() != null && !tfProductName.getText().equals("")) {
            filterMap.put("productName", tfProductName.getText());
        }
        // Dates are sent as a four-digit year, two-digit month and two-digit day joined by
        // hyphens.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateFrom.getValue() != null) {
            filterMap.put("fromDate", dpdateFrom.getValue().format(df));
        }
        if (dpdateTo.getValue() != null) {
            filterMap.put("toDate", dpdateTo.getValue().format(df));
        }
        // start is the zero-based first row of the page and count is its size.
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);
        PostPickListItemListRequest req = new PostPickListItemListRequest(params, this, REQ_PICKLISTITEM_LIST);
        req.makeRequest();
    }

    /**
     * Only a double click on a row opens the editor; a single click just selects, and a double
     * click on the header is left to sorting.
     */
    @FXML
    private void handleTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) {
            return;
        }
        if (pickListItemListTable.checkMouseEventOnHeader(ev)) {
            return;
        }
        editSelectedPickListItem();
    }

    /**
     * Repeats the filter building of getList, but with the table's sort and no start or count. The
     * response is handled under the export key and written to a spreadsheet, so any filter change
     * has to be made in both methods.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        List<String> order = pickListItemListTable.getSort();
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaFromIds = getAreaFromIds();
        String placeFromIds = getPlaceFromIds();
        String areaToIds = getAreaToIds();
        String placeToIds = getPlaceToIds();
        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("typeId", String.valueOf(cbType.getSelectionModel().getSelectedItem().asInt()));
        }
        filterMap.put("statusId", String.valueOf(PickListItemStatus.WORK.asInt()));
        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        if (areaFromIds != null) {
            filterMap.put("areaFromIds", areaFromIds);
        }
        if (placeFromIds != null) {
            filterMap.put("placeFromIds", placeFromIds);
        }
        if (areaToIds != null) {
            filterMap.put("areaToIds", areaToIds);
        }
        if (placeToIds != null) {
            filterMap.put("placeToIds", placeToIds);
        }
        if (tfCode.getText() != null && !tfCode.getText().equals("")) {
            filterMap.put("assignmentCode", tfCode.getText());
        }
        if (tfOrderCode.getText() != null && !tfOrderCode.getText().equals("")) {
            filterMap.put("orderCode", tfOrderCode.getText());
        }
        if (tfRouteCode.getText() != null && !tfRouteCode.getText().equals("")) {
            filterMap.put("routeCode", tfRouteCode.getText());
        }
        if (tfProductArticleNumber.getText() != null && !tfProductArticleNumber.getText().equals("")) {
            filterMap.put("productArticle", tfProductArticleNumber.getText());
        }
        if (tfProductName.getText() != null && !tfProductName.getText().equals("")) {
            filterMap.put("productName", tfProductName.getText());
        }
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateFrom.getValue() != null) {
            filterMap.put("fromDate", dpdateFrom.getValue().format(df));
        }
        if (dpdateTo.getValue() != null) {
            filterMap.put("toDate", dpdateTo.getValue().format(df));
        }
        params.setOrder(order);
        PostPickListItemListExportRequest req = new PostPickListItemListExportRequest(params, this, REQ_PICKLISTITEM_LIST_EXPORT);
        req.makeRequest();
    }

    /**
     * The settings dialog edits the live metadata with list-view-only turned on and selection
     * turned off; the original two flags are restored whichever button closes the dialog.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = pickListItemListTable.getMetaData();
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
            // Rows are copied before the table is reinitialised with the new metadata and added
            // back afterwards, so the loaded page stays visible without a new list request.
            List<PickListItem> pickListItems = new ArrayList<>();
            for (PickListItem pickListItem : pickListItemListTable.getItems()) {
                pickListItems.add(new PickListItem(pickListItem));
            }
            pickListItemListTable.init(md, this);
            pickListItemListTable.getItems().addAll(pickListItems);
            pickListItemListTable.refresh();
            pickListItemListTable.updateWidth(pickListItemListTable.getWidth());
            pickListItemListTable.setCursor(Cursor.DEFAULT);
            // The new settings are sent to the server; a failure shows the usual error alert.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        }
        else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Enter edits the selected row, the same as a double click.
     */
    @FXML
    private void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedPickListItem();
            return;
        }
        // Keys that move the selection up or down pass to the inherited handleScroll.
        if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP ||
                ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    /**
     * Items open read-only when the employee lacks write permission; the dialog's result is not
     * read here.
     */
    @Override
    public void editObject(PickListItem pickListItem) {
        if (pickListItem == null) {
            return;
        }
        PickListItemEditDialog dlg = new PickListItemEditDialog(tabHolder.getOwnerWindow(), pickListItem, !permissionToEdit);
        dlg.showAndWait();
    }

    @Override
    public void removeObject(PickListItem pickListItem) {

    }

    private void editSelectedPickListItem() {
        PickListItem pickListItem = pickListItemListTable.getSelectionModel().getSelectedItem();
        if (pickListItem != null) {
            editObject(pickListItem);
        }
    }

    /**
     * Selects the first loaded row with the given id and stops; nothing happens when that row is
     * not on the current page.
     */
    private void selectObjectById(UUID id) {
        ObservableList<PickListItem> rows = pickListItemListTable.getItems();
        for (PickListItem pickListItem : rows) {
            if (pickListItem.getId().equals(id)) {
                pickListItemListTable.getSelectionModel().select(pickListItem);
                return;
            }
        }
    }

    /**
     * Cascade responses update their combos in an FX task and count the latch down straight away
     * on the calling thread. The list response replaces the page, action responses send the next
     * queued item and return, and the export response writes a file. Cascade and list responses
     * then reach the final check at the end.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            // Rebuilds the affiliate combo. A sole affiliate is checked automatically; otherwise
            // saved ids are checked again by searching for each id's text in the saved
            // comma-joined string.
            List<Affiliate> affiliateList = (List)resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                }
                else {
                    if (affiliateSearchIds != null) {
                        for (int i = 0; i < affiliateList.size() ; i++) {
                            if (affiliateSearchIds != null && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                                cbAffiliate.getCheckModel().check(i);
                            }
                        }
                    }
                }
                // Checked affiliates continue the cascade with a warehouse request, which
                // refreshContent counted whenever affiliates were saved.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }
                // The list is reloaded early only when no affiliate stays checked although some
                // were saved, for example when no saved affiliate is offered any more. Clearing
                // listRequest stops later cascade steps and the final check from reloading again.
                // Otherwise the decision is left to the next level.
                if (listRequest && affiliateIds == null && affiliateSearchIds != null) {
                    // The early reload is needed because the warehouse request counted in
                    // refreshContent is never sent when no affiliate stays checked, so the latch
                    // cannot reach zero and the final check would never reload.
                    listRequest = false;
                    getList(pickListItemListTable.getSort(), startRow, rowsCount);
                }
            });
            // The countdown happens outside runLater, so the final check can see zero before the
            // queued combo update has run. runLater runs tasks in the order they are posted, so
            // the final check's task still runs after that update.
            requestsToSent.countDown();
            logger.debug("Affiliates loaded ConfirmationAssignmentsListController");
        }
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List)resultInstance;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            Platform.runLater(() -> {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbWarehouse.getItems().addAll(rows);
                // Same rebuild as for affiliates: a sole warehouse is checked, otherwise saved ids
                // are checked again, and checked warehouses request the storage areas.
                if (warehouseList.size() == 1) {
                    cbWarehouse.getCheckModel().check(0);
                }
                else {
                    if (warehouseSearchIds != null) {
                        for (int i = 0; i < warehouseList.size() ; i++) {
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
                    // Early reload for the same reason as at the affiliate level: the counted area
                    // request is not sent when no warehouse stays checked.
                    listRequest = false;
                    getList(pickListItemListTable.getSort(), startRow, rowsCount);
                }
            });
            requestsToSent.countDown();
            logger.debug("Warehouses loaded ConfirmationAssignmentsListController");
        }
        if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
            List<ClientStorageArea> storageAreasList = (List)resultInstance;
            ObservableList<ClientStorageArea> rows = FXCollections.observableArrayList(storageAreasList);
            Platform.runLater(() -> {
                cbAreaFrom.getCheckModel().clearChecks();
                cbAreaFrom.getItems().clear();
                cbAreaTo.getCheckModel().clearChecks();
                cbAreaTo.getItems().clear();
                // tare areas are not offered as source or target
                for (int i = 0; i < storageAreasList.size(); i++) {
                    // Each non-tare area is added to both combos, so they hold the same areas in
                    // the same order.
                    if (!storageAreasList.get(i).isTareArea()) {
                        cbAreaFrom.getItems().add(storageAreasList.get(i));
                        cbAreaTo.getItems().add(storageAreasList.get(i));
                    }
                }
                // Because both combos have the same order, one index serves both, and each side
                // checks again against its own saved ids.
                for (int i = 0; i < cbAreaFrom.getItems().size() ; i++) {
                    ClientStorageArea area = cbAreaFrom.getItems().get(i);
                    if (areaFromSearchIds != null && areaFromSearchIds.indexOf(area.getId().toString()) >= 0) {
                        cbAreaFrom.getCheckModel().check(i);
                    }
                    if (areaToSearchIds != null && areaToSearchIds.indexOf(area.getId().toString()) >= 0) {
                        cbAreaTo.getCheckModel().check(i);
                    }
                }
                // A sole area is checked on both sides after the saved ids are applied, so it ends
                // up checked whatever was saved.
                if (cbAreaFrom.getItems().size() == 1) {
                    cbAreaFrom.getCheckModel().check(0);
                    cbAreaTo.getCheckModel().check(0);
                }
                // Each side with checked areas sends its own place request; refreshContent counted
                // one per side that had saved areas.
                String areaFromIds = getAreaFromIds();
                String areaToIds = getAreaToIds();
                if (areaFromIds != null) {
                    loadStoragePlacesFrom(areaFromIds);
                }
                if (areaToIds != null) {
                    loadStoragePlacesTo(areaToIds);
                }
                // A side, from or to, with saved areas but none checked now triggers the early reload.
                if (listRequest && ( (areaFromIds == null && areaFromSearchIds != null) ||
                        (areaToIds == null && areaToSearchIds != null) )) {
                    // Example: the source areas were saved but none is offered any more, while the
                    // target areas stay checked; the source place request counted in
                    // refreshContent never comes, so the list is reloaded here.
                    listRequest = false;
                    getList(pickListItemListTable.getSort(), startRow, rowsCount);
                }
            });
            requestsToSent.countDown();
            logger.debug("StorageAreas loaded ConfirmationAssignmentsListController");
        }
        if (reqKey.equals(REQ_STORAGE_PLACE_AREA_FROM_LIST)) {
            List<ClientStoragePlace> storagePlaceList = (List)resultInstance;
            ObservableList<ClientStoragePlace> rows = FXCollections.observableArrayList(storagePlaceList);
            Platform.runLater(() -> {
                cbPlaceFrom.getCheckModel().clearChecks();
                cbPlaceFrom.getItems().clear();
                cbPlaceFrom.getItems().addAll(rows);
                // Saved places are checked again first, and a sole place is checked in any case.
                // Places end the cascade, so no further request follows.
                for (int i = 0; i < storagePlaceList.size() ; i++) {
                    if (placeFromSearchIds != null && placeFromSearchIds.indexOf(storagePlaceList.get(i).getId().toString()) >= 0) {
                        cbPlaceFrom.getCheckModel().check(i);
                    }
                }
                if (storagePlaceList.size() == 1) {
                    cbPlaceFrom.getCheckModel().check(0);
                }
            });
            requestsToSent.countDown();
            logger.debug("StoragePlaces from loaded ConfirmationAssignmentsListController");
        }
        if (reqKey.equals(REQ_STORAGE_PLACE_AREA_TO_LIST)) {
            // Mirror of the source place branch for the target place combo.
            List<ClientStoragePlace> storagePlaceList = (List)resultInstance;
            ObservableList<ClientStoragePlace> rows = FXCollections.observableArrayList(storagePlaceList);
            Platform.runLater(() -> {
                cbPlaceTo.getCheckModel().clearChecks();
                cbPlaceTo.getItems().clear();
                cbPlaceTo.getItems().addAll(rows);
                for (int i = 0; i < storagePlaceList.size() ; i++) {
                    if (placeToSearchIds != null && placeToSearchIds.indexOf(storagePlaceList.get(i).getId().toString()) >= 0) {
                        cbPlaceTo.getCheckModel().check(i);
                    }
                }
                if (storagePlaceList.size() == 1) {
                    cbPlaceTo.getCheckModel().check(0);
                }
            });
            requestsToSent.countDown();
            logger.debug("StoragePlaces to loaded ConfirmationAssignmentsListController");
        }
        if (REQ_PICKLISTITEM_LIST.equals(reqKey)) {
            // Stores the server's total and start row for the paging base class, and clears
            // listRequest so the final check does not request the list again.
            FilteredTableResponse<PickListItem> resp = (FilteredTableResponse)resultInstance;
            ObservableList<PickListItem> rows = FXCollections.observableArrayList(resp.getRows());
            // Counts down the one-count latch made when no cascade was pending; when the list came
            // after a cascade the latch is already at zero and this has no effect.
            requestsToSent.countDown();
            listRequest = false;
            int rowCount = resp.getFullCount();
            totalRows = rowCount;
            startRow = resp.getStart();
            Platform.runLater(() -> {
                // A button is re-enabled only when it is shown, disabled and its batch queue is
                // empty, so a batch still running keeps its button disabled.
                if (bnConfirm.isDisabled() && bnConfirm.isVisible() && confirmPickListItemList.size() == 0) {
                    bnConfirm.setDisable(false);
                }
                if (bnCancel.isDisabled() && bnCancel.isVisible() && cancelPickListItemList.size() == 0) {
                    bnCancel.setDisable(false);
                }
                if (bnEmployee.isDisabled() && bnEmployee.isVisible() && employeePickListItemList.size() == 0) {
                    bnEmployee.setDisable(false);
                }
                // The selected row and the first visible index are kept before the rows are
                // swapped, and the selection is restored by id afterwards.
                PickListItem pickListItem = pickListItemListTable.getSelectionModel().getSelectedItem();
                lastScrollIndex = pickListItemListTable.getFirstVisibleIndex();
                pickListItemListTable.getItems().clear();
                pickListItemListTable.setItems(rows);
                pickListItemListTable.setCursor(Cursor.DEFAULT);
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                // Example: start row 0, 50 loaded rows and 120 total rows show the range 1 - 50
                // and the total 120; with no rows they show 0 - 0 and 0.
                lCountRows.setText(Translation.translate("common.browsing") + " " + (totalRows > 0 ? (startRow + 1) : 0) + " - " + (startRow + loadedRows) + " " + Translation.translate("common.from") + " " + totalRows);
                if (pickListItem != null) {
                    selectObjectById(pickListItem.getId());
                }
                addScrollBarListener();
                // Rows checked before the refresh are checked again by id, and setting
                // selectedItems afterwards allows the next refresh to take a new snapshot.
                for (PickListItem selectedItem : pickListItemListTable.getItems()) {
                    for (PickListItem item : selectedList) {
                        if (item.getId().equals(selectedItem.getId())) {
                            selectedItem.setSelected(true);
                            break;
                        }
                    }
                }
                pickListItemListTable.refresh();
                selectedItems = true;
                logger.debug("List loaded ConfirmationAssignmentsListController");
            });
        }
        if (REQ_PICKLISTITEM_CONFIRM.equals(reqKey)) {
            // A confirmed item sends the next queued item; once the queue is empty an assignment
            // update message is sent. The branch returns before the final check, so action
            // responses never reload the list directly.
            Platform.runLater(() -> {
                pickListItemListTable.refresh();
                if (confirmPickListItemList.size() > 0) {
                    confirm(confirmPickListItemList.get(0));
                }
                else {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            });
            return;
        }
        if (REQ_PICKLISTITEM_CANCEL.equals(reqKey)) {
            // Same queue stepping as for confirmation, for cancellation.
            Platform.runLater(() -> {
                pickListItemListTable.refresh();
                if (cancelPickListItemList.size() > 0) {
                    cancel(cancelPickListItemList.get(0));
                }
                else {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            });
            return;
        }
        if (REQ_PICKLISTITEM_EMPLOYEE.equals(reqKey)) {
            // Same queue stepping as for confirmation, for employee changes.
            Platform.runLater(() -> {
                pickListItemListTable.refresh();
                if (employeePickListItemList.size() > 0) {
                    setEmployee(employeePickListItemList.get(0));
                }
                else {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            });
            return;
        }
        if (REQ_PICKLISTITEM_PLACE.equals(reqKey)) {
            List<PickListItem> resp = (List<PickListItem>)resultInstance;
            // The answer to the next-place request only triggers an assignment update message.
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
            });
            return;
        }
        if (reqKey.equals(REQ_PICKLISTITEM_LIST_EXPORT)) {
            // Builds an off-screen table from the cached model metadata so the exporter has
            // columns, writes it to a new temporary .xlsx file and opens that file with the
            // desktop's default application. A failure to create or open the file is rethrown as
            // an unchecked exception.
            FilteredTableResponse<PickListItem> resp = (FilteredTableResponse)resultInstance;
            ObservableList<PickListItem> rows = FXCollections.observableArrayList(resp.getRows());
            ModelTable<PickListItem> tblExport = new ModelTable<PickListItem>();
            tblExport.init(modelMetaData, this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);
            File file = null;
            try {
                file = File.createTempFile("ConfirmationAssignmentsList", ".xlsx");
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
            if (file != null) {
                ExcelExporter.exportToExcel(file, tblExport);
                Desktop desktop = Desktop.getDesktop();
                try {
                    desktop.open(file);
                }
                catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Acts only once the latch is at zero, so await then returns at once. The reload is posted
        // to the FX thread so that it runs after the combo updates this response has already
        // queued.
        if (requestsToSent.getCount() > 0) {
            return;
        }
        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        // If no cascade step reloaded the list early, listRequest is still set, and the list is
        // reloaded here once every awaited response has arrived.
        Platform.runLater(() -> {
            if (listRequest) {
                getList(pickListItemListTable.getSort(), startRow, rowsCount);
            }
        });
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // Tries to read the error message as a server response in JSON to get a translatable
        // message key. A message that is not such JSON leaves resp null, and the raw message is
        // used instead.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            if (error.getMessage() != null) {
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            }
        } catch (JsonProcessingException e) {

        }
        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE) || reqKey.equals(REQ_WAREHOUSE_LIST) || reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST) || reqKey.equals(REQ_STORAGE_PLACE_AREA_FROM_LIST) || reqKey.equals(REQ_STORAGE_PLACE_AREA_TO_LIST)) {
            // A failed filter list counts as answered, together with the dependent lists it
            // would have requested.
            requestsToSent.countDown();
            // Example: saved affiliates, warehouses and source areas made refreshContent wait for
            // 4 responses. A failed affiliate list counts down itself and the three follow-up
            // requests, which brings the latch to zero.
            boolean affiliate = reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            boolean area = affiliate || reqKey.equals(REQ_WAREHOUSE_LIST) || reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
            if (affiliate && affiliateSearchIds != null) requestsToSent.countDown();
            if ((affiliate || reqKey.equals(REQ_WAREHOUSE_LIST)) && warehouseSearchIds != null) requestsToSent.countDown();
            if (area && areaFromSearchIds != null) requestsToSent.countDown();
            if (area && areaToSearchIds != null) requestsToSent.countDown();
        }
        // The translated message key serves as a format for the response data, and the plain
        // translation is used if formatting fails. Without a server response the localized message
        // is used, then the plain message, then a generic unknown-error text.
        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                }
                catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            }
            else
                msg = Translation.translate(resp.getMessageKey());
        } else {
            if (error.getLocalizedMessage() != null || error.getMessage() != null)
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            else
                msg = Translation.translate("error.server.unknown");
        }
        String finalMsg = msg;
        // After the alert a failed batch item advances its own queue, so it does not stall its
        // batch: a queue with items sends its next one; an empty queue re-enables its button and
        // sends an update message. Other errors only re-enable the buttons of empty queues.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
            pickListItemListTable.refresh();
            // A cascade failure can bring the latch to zero with the reload still pending; the
            // final check in responseDone never runs for an error, so the reload is done here.
            if (listRequest && requestsToSent.getCount() == 0) {
                listRequest = false;
                getList(pickListItemListTable.getSort(), startRow, rowsCount);
            }
            if (REQ_PICKLISTITEM_CONFIRM.equals(reqKey)) {
                if (confirmPickListItemList.size() > 0) {
                    confirm(confirmPickListItemList.get(0));
                }
                else {
                    bnConfirm.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            }
            else if (confirmPickListItemList.size() == 0) {
                bnConfirm.setDisable(false);
            }
            if (REQ_PICKLISTITEM_CANCEL.equals(reqKey)) {
                if (cancelPickListItemList.size() > 0) {
                    cancel(cancelPickListItemList.get(0));
                }
                else {
                    bnCancel.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            }
            else if (cancelPickListItemList.size() == 0) {
                bnCancel.setDisable(false);
            }
            if (REQ_PICKLISTITEM_EMPLOYEE.equals(reqKey)) {
                if (employeePickListItemList.size() > 0) {
                    setEmployee(employeePickListItemList.get(0));
                }
                else {
                    bnEmployee.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            }
            else if (employeePickListItemList.size() == 0) {
                bnEmployee.setDisable(false);
            }
        });
    }

    /**
     * Resets paging to the first page of ROWS_PER_PAGE rows, including the old values the base
     * class keeps, and loads with the new sort. It is ignored before the first search.
     */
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
        // The tab can always be closed, even while a batch is still running.
        return true;
    }

    @Override
    public String getModelMetadataName() {
        return this.modelMetaData.getModelName();
    }

    /**
     * Turns on list loading for later refreshes and loads the first page with the current sort;
     * the filter cascade is not reloaded.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        handleSortChanged(pickListItemListTable.getSort());
    }

    /**
     * Checks one queued item locally before sending it. The item leaves the queue first, so every
     * path shrinks it. A failed check unchecks the item, shows an alert and moves on through
     * runLater, so the next item is handled in a later FX task rather than inside this call.
     */
    private void confirm(PickListItem pickListItem) {
        logger.debug("confirm");
        confirmPickListItemList.remove(pickListItem);
        // Items whose product is inactive are refused.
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
        // The start place must not be blocked for taking out or for inventory.
        if (pickListItem.getAssignment().getStartPlace().isBlockedOut() || pickListItem.getAssignment().getStartPlace().isBlockedInventory()) {
            String msg = String.format(Translation.translate("error.confirmationassignments.placefrom.blockedout"), pickListItem.getAssignment().getStartPlace().toString());
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            pickListItem.setSelected(false);
            pickListItemListTable.refresh();
            Platform.runLater(() -> {
                if (confirmPickListItemList.size() > 0) {
                    confirm(confirmPickListItemList.get(0));
                }
                else {
                    bnConfirm.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            });
            return;
        }
        // The target place must not be blocked for putting in or for inventory.
        if (pickListItem.getPlace().isBlockedIn() || pickListItem.getPlace().isBlockedInventory()) {
            String msg = String.format(Translation.translate("error.confirmationassignments.placeto.blockedin"), pickListItem.getPlace().toString());
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            pickListItem.setSelected(false);
            pickListItemListTable.refresh();
            Platform.runLater(() -> {
                if (confirmPickListItemList.size() > 0) {
                    confirm(confirmPickListItemList.get(0));
                }
                else {
                    bnConfirm.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            });
            return;
        }
        // An item without an employee is skipped, and the alert is shown only for the first such
        // item of a batch.
        if (pickListItem.getEmployee() == null) {
            confirmPickListItemList.remove(pickListItem);
            if (showEmployeeNullError) {
                showEmployeeNullError = false;
                String msg = String.format(Translation.translate("error.confirmationassignments.employee.null"), pickListItem.getPlace().toString());
                AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
            }
            pickListItem.setSelected(false);
            pickListItemListTable.refresh();
            Platform.runLater(() -> {
                if (confirmPickListItemList.size() > 0) {
                    confirm(confirmPickListItemList.get(0));
                }
                else {
                    bnConfirm.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            });
            return;
        }
        // An item that passes every check is unchecked and sent, and the response handler sends
        // the next one.
        pickListItem.setSelected(false);
        ConfirmPickListItemRequest req = new ConfirmPickListItemRequest(pickListItem, this, REQ_PICKLISTITEM_CONFIRM);
        req.makeRequest();
    }

    /**
     * Queues every checked row in table order and starts the batch with the first. The select-all
     * box is cleared, but each row stays checked until it is processed.
     */
    public void handleConfirm(ActionEvent actionEvent) {
        boolean selectedFind = false;
        showEmployeeNullError = true;
        for (PickListItem pickListItem : pickListItemListTable.getItems()) {
            if (pickListItem.isSelected()) {
                selectedFind = true;
                confirmPickListItemList.add(pickListItem);
            }
        }
        cbSelectAll.setSelected(false);
        if (!selectedFind) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.assignment.notselected"), ButtonType.OK);
            alert.showAndWait();
        }
        else {
            bnConfirm.setDisable(true);
            confirm(confirmPickListItemList.get(0));
        }
    }

    /**
     * Unlike confirm, no local checks are made: the item is unchecked, removed from the queue and
     * sent.
     */
    private void cancel(PickListItem pickListItem) {
        pickListItem.setSelected(false);
        cancelPickListItemList.remove(pickListItem);
        CancelPickListItemRequest req = new CancelPickListItemRequest(pickListItem, this, REQ_PICKLISTITEM_CANCEL);
        req.makeRequest();
    }

    /**
     * Asks for confirmation only when a row is checked, and answering no unchecks every row
     * through handleSelectAll and stops. With nothing checked the question is skipped and the
     * not-selected error is shown.
     */
    public void handleCancel(ActionEvent actionEvent) {
        boolean selectedFind = false;
        for (PickListItem pickListItem : pickListItemListTable.getItems()) {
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
        for (PickListItem pickListItem : pickListItemListTable.getItems()) {
            if (pickListItem.isSelected()) {
                cancelPickListItemList.add(pickListItem);
            }
        }
        cbSelectAll.setSelected(false);
        if (!selectedFind) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.assignment.notselected"), ButtonType.OK);
            alert.showAndWait();
        }
        else {
            bnCancel.setDisable(true);
            cancel(cancelPickListItemList.get(0));
        }
    }

    /**
     * Removes one item from the queue and sends it; handleEmployee has already set the new
     * employee on the item.
     */
    private void setEmployee(PickListItem pickListItem) {
        pickListItem.setSelected(false);
        employeePickListItemList.remove(pickListItem);
        PostPickListItemEmployeeRequest req = new PostPickListItemEmployeeRequest(pickListItem, this, REQ_PICKLISTITEM_EMPLOYEE);
        req.makeRequest();
    }

    /**
     * Lets the user pick an employee in a dialog, writes it into every checked row, queues those
     * rows and sends the first. Closing the dialog without OK unchecks every row instead.
     */
    public void handleEmployee(ActionEvent actionEvent) {
        boolean selectedFind = false;
        for (PickListItem pickListItem : pickListItemListTable.getItems()) {
            if (pickListItem.isSelected()) {
                selectedFind = true;
            }
        }
        if (!selectedFind) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.assignment.notselected"), ButtonType.OK);
            alert.showAndWait();
            return;
        }
        EmployeeChoiceDialog dlg = new EmployeeChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (!ButtonType.OK.equals(dlg.getResult())) {
            cbSelectAll.setSelected(false);
            handleSelectAll(null);
            return;
        }
        Employee employee = dlg.getSelectedEmployee();
        for (PickListItem pickListItem : pickListItemListTable.getItems()) {
            if (pickListItem.isSelected()) {
                pickListItem.setEmployee(employee);
                employeePickListItemList.add(pickListItem);
            }
        }
        cbSelectAll.setSelected(false);
        bnEmployee.setDisable(true);
        setEmployee(employeePickListItemList.get(0));
    }

    /**
     * Applies the select-all box's state to every loaded row. The event is not read, so callers
     * pass null after setting the box.
     */
    public void handleSelectAll(ActionEvent actionEvent) {
        boolean selected = cbSelectAll.isSelected();
        for (PickListItem pickListItem : pickListItemListTable.getItems()) {
            pickListItem.setSelected(selected);
        }
        pickListItemListTable.refresh();
    }

    /**
     * Combos with at most one entry keep their checks, because the cascade checks a sole option
     * automatically, unless the checks of a level above them are cleared. When there are several
     * affiliates, the warehouses and everything below them are emptied, since they were loaded for
     * the old affiliate checks.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        cbType.getSelectionModel().select(null);
        // Source and target areas are cleared only when more than one is offered, together with
        // their places.
        if (cbAreaFrom.getItems().size() > 1) {
            cbAreaFrom.getCheckModel().clearChecks();
            cbPlaceFrom.getCheckModel().clearChecks();
            cbPlaceFrom.getItems().clear();
        }
        if (cbAreaTo.getItems().size() > 1) {
            cbAreaTo.getCheckModel().clearChecks();
            cbPlaceTo.getCheckModel().clearChecks();
            cbPlaceTo.getItems().clear();
        }
        if (cbAffiliate.getItems().size() > 1) {
            cbAffiliate.getCheckModel().clearChecks();
        }
        // Warehouse checks and everything below them are cleared when there are several affiliates
        // or several warehouses; the warehouse items and lower items are removed only when there
        // are several affiliates.
        if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) {
            cbWarehouse.getCheckModel().clearChecks();
            cbAreaFrom.getCheckModel().clearChecks();
            cbPlaceFrom.getCheckModel().clearChecks();
            cbAreaTo.getCheckModel().clearChecks();
            cbPlaceTo.getCheckModel().clearChecks();
        }
        if (cbAffiliate.getItems().size() > 1) {
            cbWarehouse.getItems().clear();
            cbAreaFrom.getCheckModel().clearChecks();
            cbPlaceFrom.getCheckModel().clearChecks();
            cbAreaTo.getCheckModel().clearChecks();
            cbPlaceTo.getCheckModel().clearChecks();
            cbAreaFrom.getItems().clear();
            cbPlaceFrom.getItems().clear();
            cbAreaTo.getItems().clear();
            cbPlaceTo.getItems().clear();
        }
        // Text and date filters are always cleared.
        tfOrderCode.setText("");
        tfRouteCode.setText("");
        tfCode.setText("");
        tfProductArticleNumber.setText("");
        tfProductName.setText("");
        dpdateFrom.setValue(null);
        dpdateTo.setValue(null);
        // Forgetting the saved ids means the next cascade reload checks nothing again except sole
        // entries.
        affiliateSearchIds = null;
        warehouseSearchIds = null;
        areaFromSearchIds = null;
        areaToSearchIds = null;
        placeFromSearchIds = null;
        placeToSearchIds = null;
    }

    /**
     * Asks the server for the next place of the selected row, and the answer only triggers an
     * assignment update message. Nothing happens when no row is selected.
     */
    public void handleTest(ActionEvent actionEvent) {
        PickListItem pickListItem = pickListItemListTable.getSelectionModel().getSelectedItem();
        if (pickListItem == null) {
            return;
        }
        PostNextPlaceForPickListItemRequest req = new PostNextPlaceForPickListItemRequest(pickListItem, this, REQ_PICKLISTITEM_PLACE);
        req.makeRequest();
    }
}
