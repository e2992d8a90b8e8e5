/*
 * Drives a JavaFX tab with two tables of storage-place entity items for planning movements inside
 * a warehouse: one loaded with the "fewSelectionAddress" filter, the other without it. The user
 * narrows a cascade of affiliate, warehouse, area and place check boxes; closing one popup reloads
 * the levels below it through network requests whose answers all return to responseDone, keyed by
 * request name. A search posts the same filters for both tables, and a double-click or Enter on a
 * row opens a dialog whose pick list item is kept per row id. The confirm buttons queue the
 * checked rows that have such an item and send them as MOVING assignments one after another, while
 * refreshContent rebuilds the filter lists and a CountDownLatch with the listRequest flag holds
 * back the pending search until the restored checks are in place.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.AssignmentType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.common.model.PickList;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.Product;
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
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehousesRequest;
import com.ralderia.wms.wmsclient.net.request.GetStoragePlaceAreasListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostEntityItemsListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostMovementAssignmentRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.MovementToOtherAddressEditDialog;
import com.ralderia.wms.wmsclient.stage.MovementToSelectionAddressEditDialog;
import com.ralderia.wms.wmsclient.stage.ProductChoiceDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the network callback for every request it sends, and as sort listener and row
 * controller for both tables; its callbacks wrap every table, label and combo change in
 * Platform.runLater, so those changes run on the JavaFX application thread whatever thread
 * delivers the answer.
 */
public class IntrawarehouseMovementsListController implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<Object> {
    /**
     * Each request carries one of these keys, and responseDone and responseError choose their
     * branch by comparing reqKey with them, so requests sharing a key are handled by the same
     * branch.
     */
    private static final String REQ_STORAGEPLACE_REPLENISHMENT_SELECTIONADDRESS_FILTERED_LIST = "storageplace_replenishmentselectionaddress_filtered_list";
    private static final String REQ_STORAGEPLACE_MOVEMENTS_BETWEENAREAS_FILTERED_LIST = "storageplace_movementsbetweenareas_filtered_list";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private static final String REQ_STORAGE_PLACE_AREA_LIST = "storageplace_area_list";
    private static final String REQ_REPLENISHMENT_SELECTIONADDRESS_ASSIGNMENT_MOVEMENT_INSERT = "replenishmentselectionaddress_assignment_movement_insert";
    private static final String REQ_MOVEMENTS_BETWEENAREAS_ASSIGNMENT_MOVEMENT_INSERT = "movementsbetweenareas_assignment_movement_insert";
    private final Logger logger = LoggerFactory.getLogger(IntrawarehouseMovementsListController.class);
    /**
     * Holds the "assignment" metadata only while init checks the WRITE permission; init then
     * replaces it with "entityitem_select", which both tables use and getModelMetadataName
     * reports.
     */
    private ModelMetaData modelMetaData;
    @FXML
    private BorderPane tablePane;
    @FXML
    private ModelTable<EntityItem> tblStoragePlacesReplenishmentSelectionAddress;
    @FXML
    private ModelTable<EntityItem> tblStoragePlacesMovementsBetweenAreas;
    @FXML
    private Label lCountRowsReplenishmentSelectionAddress;
    @FXML
    private Label lCountRowsPlaceMovementsBetweenAreas;
    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;
    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;
    @FXML
    private CheckComboBox<ClientStorageArea> cbArea;
    @FXML
    private CheckComboBox<ClientStoragePlace> cbPlace;
    @FXML
    private TextField tfProduct;
    @FXML
    private TextField tfProductArticuleNumber;
    @FXML
    private TextField tfProductUnit;
    @FXML
    private TextField tfProductStatus;
    @FXML
    private Button bnConfirmReplenishmentSelectionAddress;
    @FXML
    private Button bnConfirmMovementsBetweenAreas;
    @FXML
    private Button bnExportStoragePlaceReplenishmentSelectionAddress;
    @FXML
    private Button bnExportStoragePlaceMovementsBetweenAreas;
    @FXML
    private TabPane tabPane;
    @FXML
    private Tab replenishmentSelectionAddressTab;
    @FXML
    private Tab movementsBetweenAreasTab;
    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee;
    private boolean permissionToEdit;
    private Product product;
    /**
     * Counts the filter-list answers still expected after refreshContent; answers and errors count
     * it down, and the tail of responseDone runs the pending search only once it is zero. It stays
     * null until the first refreshContent, which responseError checks for.
     */
    private CountDownLatch requestsToSent;
    /**
     * Snapshot of the checked rows of the replenishment table, taken before a reload. The flag
     * after it is true when a new snapshot may be taken: refreshContent sets it false so a second
     * refresh before the list answer keeps the first snapshot, and the list answer sets it back to
     * true after restoring the checks.
     */
    private List<EntityItem> selectedStoragePlacesReplenishmentSelectionAddressList = new ArrayList<>();
    private boolean selectedStoragePlacesReplenishmentSelectionAddress = true;
    /**
     * Same snapshot and flag pair for the between-areas table.
     */
    private List<EntityItem> selectedStoragePlacesMovementsBetweenAreasList = new ArrayList<>();
    private boolean selectedStoragePlacesMovementsBetweenAreas = true;
    /**
     * True while a search waits for the filter lists to be restored; the filter-list handlers and
     * the tail of responseDone call getStoragePlaceList for it, and any storage-place list answer
     * clears it.
     */
    private boolean listRequest = false;
    /**
     * Set by the search button; until then refreshContent and sort changes leave the tables alone.
     */
    private boolean searchDown = false; // поиск уже нажат
    /**
     * Comma-joined ids of the checks as they were before a reload, null when nothing was checked
     * at that level. The list answers re-check every item whose id occurs in the matching string,
     * so checks survive the clear-and-refill of each combo.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String storageAreaSearchIds;
    private String storagePlaceSearchIds;
    /**
     * Pick list items entered in the edit dialogs, keyed by entity item id; setPickListItems puts
     * them back on the fresh rows of each list answer, and confirming a row removes its entry.
     */
    private HashMap<UUID, PickListItem> pickListItemReplenishmentSelectionAddressHashMap = new HashMap<>();
    private HashMap<UUID, PickListItem> pickListItemMovementsBetweenAreasHashMap = new HashMap<>();
    /**
     * Ids of the rows checked in each table, read just before a reload and used to re-check the
     * new rows with the same ids.
     */
    private List<UUID> selectedReplenishmentSelectionAddressIdList = new ArrayList<>();
    private List<UUID> selectedMovementsBetweenAreasIdList = new ArrayList<>();
    /**
     * Queues of rows waiting to be sent as movement assignments; the head is sent and removed by
     * the confirm method, and each insert answer or error sends the next head until the queue is
     * empty.
     */
    private List<EntityItem> confirmReplenishmentSelectionAddressAssignmentList = new ArrayList<>();
    private List<EntityItem> confirmMovementsBetweenAreasAssignmentList = new ArrayList<>();

    /**
     * Joins the ids of the checked affiliates with commas, e.g. two checks give "idA,idB"; a
     * separator is added only once the builder already holds text. Returns null rather than an
     * empty string when nothing is checked, which callers read as no filter at this level.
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
     * Same join for warehouses; getStoragePlaceList and refreshContent treat a null result as no
     * warehouse chosen.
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

    /**
     * Same join for the checked areas, null when none is checked.
     */
    private String getAreaIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<ClientStorageArea> areas = cbArea.getCheckModel().getCheckedItems();
        for (ClientStorageArea a : areas) {
            if (!sb.toString().equals(""))
                sb.append(",");
            sb.append(a.getId().toString());
        }
        if (!sb.toString().equals(""))
            return sb.toString();
        return null;
    }

    /**
     * Same join for the checked places, null when none is checked.
     */
    private String getPlaceIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<ClientStoragePlace> places = cbPlace.getCheckModel().getCheckedItems();
        for (ClientStoragePlace p : places) {
            if (!sb.toString().equals(""))
                sb.append(",");
            sb.append(p.getId().toString());
        }
        if (!sb.toString().equals(""))
            return sb.toString();
        return null;
    }

    /*
     * changedObjectNames - список имен изменившихся объектов affiliate, warehouse и т.д.
     * */
    public void refreshContent(List<String> changedObjectNames) {
        // Stores the current checks so the list answers can re-check them after each combo is
        // cleared and refilled.
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        storageAreaSearchIds = getAreaIds();
        storagePlaceSearchIds = getPlaceIds();

        // Row checks by id, read before the tables are reloaded.
        selectedReplenishmentSelectionAddressIdList.clear();
        selectedMovementsBetweenAreasIdList.clear();
        for (EntityItem entityItem : tblStoragePlacesReplenishmentSelectionAddress.getItems()) {
            if (entityItem.isSelected()) {
                selectedReplenishmentSelectionAddressIdList.add(entityItem.getId());
            }
        }
        for (EntityItem entityItem : tblStoragePlacesMovementsBetweenAreas.getItems()) {
            if (entityItem.isSelected()) {
                selectedMovementsBetweenAreasIdList.add(entityItem.getId());
            }
        }

        // The row snapshot is taken only when the flag allows, so refreshes arriving before the
        // next list answer keep the earlier snapshot.
        if (selectedStoragePlacesReplenishmentSelectionAddress) {
            selectedStoragePlacesReplenishmentSelectionAddress = false;
            selectedStoragePlacesReplenishmentSelectionAddressList = tblStoragePlacesReplenishmentSelectionAddress.getItems().stream().filter(item -> item.isSelected()).collect(Collectors.toList());
        }
        if (selectedStoragePlacesMovementsBetweenAreas) {
            selectedStoragePlacesMovementsBetweenAreas = false;
            selectedStoragePlacesMovementsBetweenAreasList = tblStoragePlacesMovementsBetweenAreas.getItems().stream().filter(item -> item.isSelected()).collect(Collectors.toList());
        }

        // One request for the affiliate list, plus one for each lower list that a stored check
        // will lead to: stored affiliates lead to a warehouse request, stored warehouses to an
        // area request, stored areas to a place request. Example: affiliates and warehouses
        // checked, no area, gives 1 + 1 + 1 = 3.
        int requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        // An empty change list means a full refresh, and a change to affiliates, warehouses or
        // storage areas also rebuilds the whole cascade from the top; any other name leaves the
        // filter lists alone and requestCount stays 0.
        boolean affiliateChange = (changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate") || changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea"));
        if (affiliateChange) {
            requestCount++;
            // Administrators get the full affiliate list, other users only the affiliates linked
            // to their employee id; the same branch of responseDone handles both answers.
            if (currEmployee.getUser().isAdmin()) // Пользователь с правами админинстратора
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            else
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        }
        if (affiliateChange && affiliateSearchIds != null)
            requestCount++;
        if (affiliateChange && warehouseSearchIds != null)
            requestCount++;
        if (affiliateChange && storageAreaSearchIds != null)
            requestCount++;

        // The latch is replaced before any request is sent, so every answer counts down this new
        // latch and not one left from an earlier refresh.
        requestsToSent = new CountDownLatch(requestCount);

        if (affiliateListRequest != null) affiliateListRequest.makeRequest();
        if (affiliateListForEmployeeRequest != null) affiliateListForEmployeeRequest.makeRequest();

        // Runs only after the search button has been pressed once. With a warehouse filter and
        // filter lists on their way, the search waits through listRequest; with no reloads it
        // starts at once with a fresh latch of one. Without a warehouse filter getStoragePlaceList
        // would return anyway, so the pending flag is cleared.
        if (searchDown) {
            if (warehouseSearchIds != null) {
                if (requestCount != 0)       // ждем загрузки affiliate, warehouse
                    listRequest = true;
                else {          // можно запустить поиск так как фильтры не менялись
                    requestsToSent = new CountDownLatch(1);
                    getStoragePlaceList();
                }
            }
            else listRequest = false;
        }

        // Both confirm buttons stay disabled until a storage-place list answer re-enables them.
        bnConfirmReplenishmentSelectionAddress.setDisable(true);
        bnConfirmMovementsBetweenAreas.setDisable(true);
    }

    /**
     * Warehouses, areas and places all depend on the chosen affiliates, so their checks and items
     * are cleared before the warehouse list for the comma-joined affiliate ids is requested; the
     * answer fills cbWarehouse in responseDone, which may in turn load areas.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        cbArea.getCheckModel().clearChecks();
        cbArea.getItems().clear();
        cbPlace.getCheckModel().clearChecks();
        cbPlace.getItems().clear();

        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Areas and places depend on the chosen warehouses, so both are cleared before the area list
     * is requested; its answer may in turn load places.
     */
    private void loadStorageAreas(String warehouseIds) {
        cbArea.getCheckModel().clearChecks();
        cbArea.getItems().clear();
        cbPlace.getCheckModel().clearChecks();
        cbPlace.getItems().clear();

        GetStorageAreaListForWarehousesRequest req = new GetStorageAreaListForWarehousesRequest(warehouseIds, this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Only the place level is cleared here; its answer refills cbPlace and may start a pending
     * search.
     */
    private void loadStoragePlaces(String areaIds) {
        cbPlace.getCheckModel().clearChecks();
        cbPlace.getItems().clear();

        GetStoragePlaceAreasListRequest req = new GetStoragePlaceAreasListRequest(areaIds, this, REQ_STORAGE_PLACE_AREA_LIST);
        req.makeRequest();
    }

    /**
     * Must run before the other methods, since it sets tabHolder, the employee and both tables'
     * metadata. Without WRITE permission on the assignment model the confirm buttons are hidden,
     * and the list answers re-enable only visible buttons.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        this.currEmployee = Session.getInstance().getEmployee();
        modelMetaData = ModelMetaDataCache.getInstance().get("assignment");

        permissionToEdit = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        if (!permissionToEdit) {
            bnConfirmReplenishmentSelectionAddress.setVisible(false);
            bnConfirmMovementsBetweenAreas.setVisible(false);
        }

        // Each ON_HIDDEN handler fires when a popup closes and reloads only the levels below it.
        // It first stores the current lower-level checks, so the reload re-checks those that still
        // appear in the new lists; when nothing is checked at its own level the lower levels are
        // simply emptied.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, (event) -> {
            String afiliateIds = getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            storageAreaSearchIds = getAreaIds();
            storagePlaceSearchIds = getPlaceIds();
            if (afiliateIds != null)
                loadWarehouses(afiliateIds);
            else {
                cbWarehouse.getCheckModel().clearChecks();
                cbArea.getCheckModel().clearChecks();
                cbPlace.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbArea.getItems().clear();
                cbPlace.getItems().clear();
            }
        });
        cbWarehouse.addEventHandler(ComboBox.ON_HIDDEN, (event) -> {
            String warehouseIds = getWarehouseIds();
            storageAreaSearchIds = getAreaIds();
            storagePlaceSearchIds = getPlaceIds();
            if (warehouseIds != null)
                loadStorageAreas(warehouseIds);
            else {
                cbArea.getCheckModel().clearChecks();
                cbPlace.getCheckModel().clearChecks();
                cbArea.getItems().clear();
                cbPlace.getItems().clear();
            }
        });
        cbArea.addEventHandler(ComboBox.ON_HIDDEN, (event) -> {
            String areaIds = getAreaIds();
            storagePlaceSearchIds = getPlaceIds();
            if (areaIds != null)
                loadStoragePlaces(areaIds);
            else {
                cbPlace.getCheckModel().clearChecks();
                cbPlace.getItems().clear();
            }
        });

        // Both tables share this metadata, and from here on getModelMetadataName reports its name.
        modelMetaData = ModelMetaDataCache.getInstance().get("entityitem_select");

        // Both tables send sort changes to handleSortChanged, and init hands each the controller
        // for row handling.
        tblStoragePlacesReplenishmentSelectionAddress.setSortListener(this);
        tblStoragePlacesReplenishmentSelectionAddress.init(modelMetaData, this);
        tblStoragePlacesReplenishmentSelectionAddress.setCursor(Cursor.DEFAULT);
        tblStoragePlacesMovementsBetweenAreas.setSortListener(this);
        tblStoragePlacesMovementsBetweenAreas.init(modelMetaData, this);
        tblStoragePlacesMovementsBetweenAreas.setCursor(Cursor.DEFAULT);
    }

    /**
     * Does nothing unless at least one warehouse is checked. Otherwise it posts two list requests
     * with the same filters, each with its own table's sort order, and their answers refill the
     * tables in responseDone.
     */
    public void getStoragePlaceList() {
        if (getWarehouseIds() == null)
            return;

        // The area type list sent as "typeId" is one comma-joined string, built once and used for
        // both requests.
        StringBuilder sb = new StringBuilder();
        sb.append("STORAGE").append(",").append("GATHERING")
                .append(",").append("SURPLUS").append(",").append("DEFECT")
                .append(",").append("COMMON").append(",").append("RECEPTION")
                .append(",").append("DOCK")
                .append(",").append("BUFFER").append(",").append("WRITINGOFF");

        List<String> order = tblStoragePlacesReplenishmentSelectionAddress.getSort();
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaIds = getAreaIds();
        String placeIds = getPlaceIds();
        // Filters are added only when set: null id strings and empty text fields leave their keys
        // out of the map.
        if (product != null)
            filterMap.put("productId", product.getId());
        filterMap.put("typeId", sb.toString());
        if (afiliateIds != null)
            filterMap.put("affiliateIds", afiliateIds);
        if (warehouseIds != null)
            filterMap.put("warehouseIds", warehouseIds);
        if (areaIds != null)
            filterMap.put("areaIds", areaIds);
        if (placeIds != null)
            filterMap.put("placeIds", placeIds);
        if (tfProductArticuleNumber.getText() != null && !tfProductArticuleNumber.getText().equals(""))
            filterMap.put("productArticle", tfProductArticuleNumber.getText());
        if (tfProduct.getText() != null && !tfProduct.getText().equals(""))
            filterMap.put("productName", tfProduct.getText());
        // "fewSelectionAddress" is set only on the replenishment request; apart from it the two
        // filter maps are equal.
        filterMap.put("excludeOutAreas", true);
        filterMap.put("fewSelectionAddress", true);
        params.setFilterMap(filterMap);
        params.setOrder(order);
        // Both requests start at row 0 with count -1, and the row count label later shows the
        // number of returned rows as both the range end and the total.
        params.setStart(0);
        params.setCount(-1);
        PostEntityItemsListRequest reqReplenishment = new PostEntityItemsListRequest(params, this, REQ_STORAGEPLACE_REPLENISHMENT_SELECTIONADDRESS_FILTERED_LIST);
        reqReplenishment.makeRequest();

        // The second request uses a fresh FilteredTableRequest but reuses the id strings and type
        // string read above.
        order = tblStoragePlacesMovementsBetweenAreas.getSort();
        params = new FilteredTableRequest();
        filterMap = params.getFilterMap();
        if (product != null)
            filterMap.put("productId", product.getId());
        filterMap.put("typeId", sb.toString());
        if (afiliateIds != null)
            filterMap.put("affiliateIds", afiliateIds);
        if (warehouseIds != null)
            filterMap.put("warehouseIds", warehouseIds);
        if (areaIds != null)
            filterMap.put("areaIds", areaIds);
        if (placeIds != null)
            filterMap.put("placeIds", placeIds);
        if (tfProductArticuleNumber.getText() != null && !tfProductArticuleNumber.getText().equals(""))
            filterMap.put("productArticle", tfProductArticuleNumber.getText());
        if (tfProduct.getText() != null && !tfProduct.getText().equals(""))
            filterMap.put("productName", tfProduct.getText());
        filterMap.put("excludeOutAreas", true);
        params.setFilterMap(filterMap);
        params.setOrder(order);
        params.setStart(0);
        params.setCount(-1);
        PostEntityItemsListRequest reqMovements = new PostEntityItemsListRequest(params, this, REQ_STORAGEPLACE_MOVEMENTS_BETWEENAREAS_FILTERED_LIST);
        reqMovements.makeRequest();
    }

    /**
     * Each list answer brings new row objects, so the stored pick list items are put back by id;
     * rows with no entry keep what the server sent.
     */
    private void setPickListItems(HashMap<UUID, PickListItem> hashMap, ObservableList<EntityItem> entityItemList) {
        for (EntityItem entityItem : entityItemList) {
            PickListItem pickListItem = hashMap.get(entityItem.getId());
            if (pickListItem != null) {
                entityItem.setMovementPickListItem(pickListItem);
            }
        }
    }

    /**
     * Selects the first row whose id matches, so the focused row survives a reload; nothing
     * happens when no row has that id.
     */
    private void selectObjectById(ModelTable<EntityItem> table, UUID id) {
        ObservableList<EntityItem> rows = table.getItems();
        for (EntityItem entityItem : rows) {
            if (entityItem.getId().equals(id)) {
                table.getSelectionModel().select(entityItem);
                return;
            }
        }
    }

    /**
     * Dispatches on reqKey. Filter-list answers fill their combo, restore checks and may request
     * the next level; list answers refill a table; insert answers advance the confirm queue and
     * return early. Every other answer reaches the tail, which runs a pending search once the
     * latch is at zero.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            final List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;

            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);

            // The count-down after this block runs as soon as the block is queued, not after it
            // has run.
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                // A lone affiliate is always checked; with more, an item is re-checked when its id
                // occurs in the stored string. Example: stored "idA,idB" re-checks idA and idB and
                // leaves idC unchecked.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                }
                else
                    for (int i = 0; i < affiliateList.size(); i++) {
                        if (affiliateSearchIds != null && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                            cbAffiliate.getCheckModel().check(i);
                        }
                    }
                // Any check, restored or automatic, loads the warehouses and so continues the
                // cascade.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }
                // The list is reloaded here only when no warehouse filter was stored and no
                // affiliate stays checked although some were saved before the refresh. Otherwise
                // the next level restores its checks first, or the end of responseDone reloads.
                if (listRequest && warehouseSearchIds == null) {
                    if (affiliateIds == null && affiliateSearchIds != null) {
                        listRequest = false;
                        getStoragePlaceList();
                    }
                }
            });
            requestsToSent.countDown();
            logger.debug("Affiliates loaded IntrawarehouseMovementsListController");
        }
        // Warehouse answer: same restore pattern as the affiliates, followed by the area request.
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            final List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            Platform.runLater(() -> {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbWarehouse.getItems().addAll(rows);
                if (warehouseList.size() == 1) {
                    cbWarehouse.getCheckModel().check(0);
                }
                else
                    for (int i = 0; i < warehouseList.size(); i++) {
                        if (warehouseSearchIds != null && warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0)
                            cbWarehouse.getCheckModel().check(i);
                    }
                String warehouseIds = getWarehouseIds();
                if (warehouseIds != null) {
                    loadStorageAreas(warehouseIds);
                }

                // The search starts here only when the selection went from some warehouses to none.
                // Otherwise the area response, or the end of responseDone, starts it.
                if (listRequest && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getStoragePlaceList();
                }
            });
            logger.debug("Warehouses loaded IntrawarehouseMovementsListController");
            requestsToSent.countDown();
        }
        // Area and place answers count down before queuing their UI block.
        if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
            final List<ClientStorageArea> storageAreasList = (List<ClientStorageArea>) resultInstance;
            ObservableList<ClientStorageArea> rows = FXCollections.observableArrayList(storageAreasList);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbArea.getCheckModel().clearChecks();
                cbArea.getItems().clear();
                // Tare areas are dropped, so the single-item rule and the check indices use
                // cbArea's items, not the response list. Example: an answer of two areas, one of
                // them tare, leaves one item, and that item is checked.
                for (ClientStorageArea area : rows) {
                    if (!area.isTareArea()) {
                        cbArea.getItems().add(area);
                    }
                }
                if (cbArea.getItems().size() == 1) {
                    cbArea.getCheckModel().check(0);
                }
                else
                    for (int i = 0; i < cbArea.getItems().size(); i++) {
                        if (storageAreaSearchIds != null && storageAreaSearchIds.indexOf(cbArea.getItems().get(i).getId().toString()) >= 0) {
                            cbArea.getCheckModel().check(i);
                        }
                    }
                String areaIds = getAreaIds();
                if (areaIds != null) {
                    loadStoragePlaces(areaIds);
                }
                // The search starts here when areas were stored but none is checked after the
                // reload; otherwise the place answer or the tail starts it.
                if (listRequest && areaIds == null && storageAreaSearchIds != null) {
                    listRequest = false;
                    getStoragePlaceList();
                }
            });
            logger.debug("Storageareas loaded IntrawarehouseMovementsListController");
        }
        // Place answer: no item is dropped, so the check indices match storagePlaceList.
        if (reqKey.equals(REQ_STORAGE_PLACE_AREA_LIST)) {
            final List<ClientStoragePlace> storagePlaceList = (List<ClientStoragePlace>) resultInstance;
            ObservableList<ClientStoragePlace> rows = FXCollections.observableArrayList(storagePlaceList);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbPlace.getCheckModel().clearChecks();
                cbPlace.getItems().clear();
                cbPlace.getItems().addAll(rows);
                for (int i = 0; i < storagePlaceList.size(); i++) {
                    if (storagePlaceSearchIds != null && storagePlaceSearchIds.indexOf(storagePlaceList.get(i).getId().toString()) >= 0) {
                        cbPlace.getCheckModel().check(i);
                    }
                }
                // The single-place rule runs after the restore, so a lone place ends up checked
                // either way.
                if (storagePlaceList.size() == 1) {
                    cbPlace.getCheckModel().check(0);
                }

                // Searches here only when the checks differ from the stored ones. Traced: stored
                // null and none checked gives no search; stored "idP" and none checked searches;
                // stored "idP" with "idP" checked leaves it to the tail; stored null with a lone
                // place checked automatically searches.
                if (listRequest) {
                    String placeIds = getPlaceIds();
                    if ((placeIds != null || storagePlaceSearchIds != null) && (placeIds == null || !placeIds.equals(storagePlaceSearchIds))) {
                        listRequest = false;
                        getStoragePlaceList();
                    }
                }
            });
            logger.debug("StoragePlaces loaded IntrawarehouseMovementsListController");
        }

        // Storage-place list answers clear listRequest at once, so the tail of this call does not
        // start another search.
        if (REQ_STORAGEPLACE_REPLENISHMENT_SELECTIONADDRESS_FILTERED_LIST.equals(reqKey)) {
            listRequest = false;
            FilteredTableResponse<EntityItem> resp = (FilteredTableResponse<EntityItem>) resultInstance;
            ObservableList<EntityItem> rows = FXCollections.observableArrayList(resp.getRows());

            Platform.runLater(() -> {
                // Re-enables the confirm button only when it is disabled, shown (the user has
                // write permission) and no confirm queue is being sent.
                if (bnConfirmReplenishmentSelectionAddress.isDisabled() && bnConfirmReplenishmentSelectionAddress.isVisible() && confirmReplenishmentSelectionAddressAssignmentList.size() == 0)
                    bnConfirmReplenishmentSelectionAddress.setDisable(false);
                // The focused row and the current checks are read before the items are replaced,
                // since the new rows are different objects.
                EntityItem selectedEntityItem = tblStoragePlacesReplenishmentSelectionAddress.getSelectionModel().getSelectedItem();
                selectedReplenishmentSelectionAddressIdList.clear();
                for (EntityItem item : tblStoragePlacesReplenishmentSelectionAddress.getItems()) {
                    if (item.isSelected()) {
                        selectedReplenishmentSelectionAddressIdList.add(item.getId());
                    }
                }
                selectedStoragePlacesReplenishmentSelectionAddressList = tblStoragePlacesReplenishmentSelectionAddress.getItems().stream().filter(item -> item.isSelected()).collect(Collectors.toList());
                // Pick list items are applied to the new rows before they go into the table.
                setPickListItems(pickListItemReplenishmentSelectionAddressHashMap, rows);
                tblStoragePlacesReplenishmentSelectionAddress.getItems().clear();
                tblStoragePlacesReplenishmentSelectionAddress.setItems(rows);
                tblStoragePlacesReplenishmentSelectionAddress.updateWidth(tblStoragePlacesReplenishmentSelectionAddress.getWidth());
                // The label shows "1 - n" with n as the total, or "0 - 0" and 0 for an empty
                // answer; e.g. 25 rows give 1 - 25 and 25, with the translated words around them.
                lCountRowsReplenishmentSelectionAddress.setText(Translation.translate("common.browsing") + (rows.size() > 0 ? " 1" : " 0") + " - " + rows.size() + " " + Translation.translate("common.from") + " " + rows.size());
                // Restores the checks read by id just before the reload, then adds the rows from
                // the snapshot list. A row is checked if either source holds its id.
                for (EntityItem entityItem : tblStoragePlacesReplenishmentSelectionAddress.getItems()) {
                    boolean selected = false;
                    for (UUID id : selectedReplenishmentSelectionAddressIdList) {
                        if (entityItem.getId().equals(id)) {
                            selected = true;
                            break;
                        }
                    }
                    entityItem.setSelected(selected);
                }
                for (EntityItem selectedItem : tblStoragePlacesReplenishmentSelectionAddress.getItems()) {
                    for (EntityItem item : selectedStoragePlacesReplenishmentSelectionAddressList) {
                        if (item.getId().equals(selectedItem.getId())) {
                            selectedItem.setSelected(true);
                            break;
                        }
                    }
                }
                // The next refreshContent may take a snapshot again.
                selectedStoragePlacesReplenishmentSelectionAddress = true;
                tblStoragePlacesReplenishmentSelectionAddress.refresh();
                if (selectedEntityItem != null) {
                    selectObjectById(tblStoragePlacesReplenishmentSelectionAddress, selectedEntityItem.getId());
                }
            });
            requestsToSent.countDown();
            logger.debug("StoragePlaces ReplenishmentSelectionAddress loaded IntrawarehouseMovementsListController");
        }
        // Same handling for the between-areas table, with its own id list, snapshot, map, label
        // and confirm queue.
        if (REQ_STORAGEPLACE_MOVEMENTS_BETWEENAREAS_FILTERED_LIST.equals(reqKey)) {
            listRequest = false;
            FilteredTableResponse<EntityItem> resp = (FilteredTableResponse<EntityItem>) resultInstance;
            ObservableList<EntityItem> rows = FXCollections.observableArrayList(resp.getRows());

            Platform.runLater(() -> {
                if (bnConfirmMovementsBetweenAreas.isDisabled() && bnConfirmMovementsBetweenAreas.isVisible() && confirmMovementsBetweenAreasAssignmentList.size() == 0)
                    bnConfirmMovementsBetweenAreas.setDisable(false);
                EntityItem selectedEntityItem = tblStoragePlacesMovementsBetweenAreas.getSelectionModel().getSelectedItem();
                selectedMovementsBetweenAreasIdList.clear();
                for (EntityItem item : tblStoragePlacesMovementsBetweenAreas.getItems()) {
                    if (item.isSelected()) {
                        selectedMovementsBetweenAreasIdList.add(item.getId());
                    }
                }
                selectedStoragePlacesMovementsBetweenAreasList = tblStoragePlacesMovementsBetweenAreas.getItems().stream().filter(item -> item.isSelected()).collect(Collectors.toList());
                setPickListItems(pickListItemMovementsBetweenAreasHashMap, rows);
                tblStoragePlacesMovementsBetweenAreas.getItems().clear();
                tblStoragePlacesMovementsBetweenAreas.setItems(rows);
                tblStoragePlacesMovementsBetweenAreas.updateWidth(tblStoragePlacesMovementsBetweenAreas.getWidth());
                lCountRowsPlaceMovementsBetweenAreas.setText(Translation.translate("common.browsing") + (rows.size() > 0 ? " 1" : " 0") + " - " + rows.size() + " " + Translation.translate("common.from") + " " + rows.size());
                for (EntityItem entityItem : tblStoragePlacesMovementsBetweenAreas.getItems()) {
                    boolean selected = false;
                    for (UUID id : selectedMovementsBetweenAreasIdList) {
                        if (entityItem.getId().equals(id)) {
                            selected = true;
                            break;
                        }
                    }
                    entityItem.setSelected(selected);
                }
                for (EntityItem selectedItem : tblStoragePlacesMovementsBetweenAreas.getItems()) {
                    for (EntityItem item : selectedStoragePlacesMovementsBetweenAreasList) {
                        if (item.getId().equals(selectedItem.getId())) {
                            selectedItem.setSelected(true);
                            break;
                        }
                    }
                }
                selectedStoragePlacesMovementsBetweenAreas = true;
                tblStoragePlacesMovementsBetweenAreas.refresh();
                if (selectedEntityItem != null) {
                    selectObjectById(tblStoragePlacesMovementsBetweenAreas, selectedEntityItem.getId());
                }
            });
            requestsToSent.countDown();
            logger.debug("StoragePlaces MovementsBetweenAreas loaded IntrawarehouseMovementsListController");
        }

        // The next queued row is sent only after this answer, so assignments go out one at a time;
        // when the queue is empty an "assignment" message goes through the session's update
        // endpoint. The return keeps insert answers away from the latch tail.
        if (REQ_REPLENISHMENT_SELECTIONADDRESS_ASSIGNMENT_MOVEMENT_INSERT.equals(reqKey)) {
            Platform.runLater(() -> {
                tblStoragePlacesReplenishmentSelectionAddress.refresh();
                if (confirmReplenishmentSelectionAddressAssignmentList.size() > 0)
                    confirmReplenishmentSelectionAddress(confirmReplenishmentSelectionAddressAssignmentList.get(0));
                else {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            });
            return;
        }
        // Same queue step for the between-areas table.
        if (REQ_MOVEMENTS_BETWEENAREAS_ASSIGNMENT_MOVEMENT_INSERT.equals(reqKey)) {
            Platform.runLater(() -> {
                tblStoragePlacesMovementsBetweenAreas.refresh();
                if (confirmMovementsBetweenAreasAssignmentList.size() > 0)
                    confirmMovementsBetweenAreas(confirmMovementsBetweenAreasAssignmentList.get(0));
                else {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            });
            return;
        }
        // Reached by filter-list answers, the metadata save answer and list answers. While answers
        // are still expected nothing happens; at zero the await returns at once and the pending
        // search is queued on the FX thread.
        if (requestsToSent.getCount() > 0)
            return;
        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Platform.runLater(() -> {
            if (listRequest) {
                getStoragePlaceList();
            }
        });
    }

    /**
     * Handles failed requests of every key: filter-list failures are counted so the pending search
     * is not held back, then the error is shown in a modal alert and failed inserts carry on with
     * their confirm queue.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        if (requestsToSent != null && (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_LIST.equals(reqKey) || REQ_STORAGEAREA_FOR_WAREHOUSE_LIST.equals(reqKey) || REQ_STORAGE_PLACE_AREA_LIST.equals(reqKey))) {
            // A failed filter list counts as answered, together with the dependent lists it
            // would have requested.
            requestsToSent.countDown();
            // A failed level also stands for the lower lists it would have led to. Example: the
            // affiliate list fails with affiliates and warehouses stored: one count for the
            // affiliate list, one for the warehouse list and one for the area list, three in all.
            boolean affiliate = (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey));
            boolean warehouse = affiliate || REQ_WAREHOUSE_LIST.equals(reqKey);
            if (affiliate && affiliateSearchIds != null) requestsToSent.countDown();
            if (warehouse && warehouseSearchIds != null) requestsToSent.countDown();
            if ((warehouse || REQ_STORAGEAREA_FOR_WAREHOUSE_LIST.equals(reqKey)) && storageAreaSearchIds != null) requestsToSent.countDown();
            // When this brings the latch to zero the pending search is queued here, since the tail
            // of responseDone does not run for a failed request.
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getStoragePlaceList();
                    }
                });
            }
        }
        // The error message may hold a ServerResponse in JSON; parse failures are swallowed and
        // leave resp null, which selects the plain message path.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
        }
        String msg;
        if (resp != null) {
            // With data present, the translated text is used as a format pattern for it; if
            // formatting throws, the translated text alone is shown.
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            }
            else
                msg = Translation.translate(resp.getMessageKey());
        }
        else {
            // Without a parsed response the localized message is preferred over the raw message,
            // and a translated unknown-error text is used when both are null.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            }
            else
                msg = (error.getLocalizedMessage() != null) ? error.getLocalizedMessage() : error.getMessage();
        }
        final String finalMsg = msg;
        // The queue continues only after the alert is closed. For a failed insert the next queued
        // row is still sent, and when the queue is empty the confirm button is re-enabled here,
        // while on success it stays disabled until the next list answer.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();

            if (reqKey.equals(REQ_REPLENISHMENT_SELECTIONADDRESS_ASSIGNMENT_MOVEMENT_INSERT)) {
                tblStoragePlacesReplenishmentSelectionAddress.refresh();
                if (confirmReplenishmentSelectionAddressAssignmentList.size() > 0)
                    confirmReplenishmentSelectionAddress(confirmReplenishmentSelectionAddressAssignmentList.get(0));
                else {
                    bnConfirmReplenishmentSelectionAddress.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            }
            if (reqKey.equals(REQ_MOVEMENTS_BETWEENAREAS_ASSIGNMENT_MOVEMENT_INSERT)) {
                tblStoragePlacesMovementsBetweenAreas.refresh();
                if (confirmMovementsBetweenAreasAssignmentList.size() > 0)
                    confirmMovementsBetweenAreas(confirmMovementsBetweenAreasAssignmentList.get(0));
                else {
                    bnConfirmMovementsBetweenAreas.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            }
        });
    }

    @Override
    public boolean canBeClosed() {
        return true;
    }

    /**
     * Reports the "entityitem_select" model name set in init.
     */
    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    @Override
    public void editObject(Object object) {
    }

    /**
     * Marks the search as pressed, so later refreshes and sort changes also reload the tables,
     * then loads both lists at once.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        getStoragePlaceList();
    }

    /**
     * Requires a row whose movement pick list item is set, since that item is copied into a new
     * PickList. The row is unchecked and removed from the queue before the request, so the next
     * answer sends the following head. The assignment and its pick list get fresh random ids, type
     * MOVING, the row's entity and place as start, and the order of the copied item.
     */
    private void confirmReplenishmentSelectionAddress(EntityItem entityItem) {
        entityItem.setSelected(false);
        confirmReplenishmentSelectionAddressAssignmentList.remove(entityItem);
        Assignment a = new Assignment();
        a.setId(UUID.randomUUID());
        a.setStartEntity(entityItem.getEntity());
        a.setStartPlace(entityItem.getPlace());
        a.setType(AssignmentType.MOVING);
        PickList pickList = new PickList();
        pickList.setId(UUID.randomUUID());
        a.setPickList(pickList);
        PickListItem pickListItem = new PickListItem(entityItem.getMovementPickListItem());
        pickList.getItems().add(pickListItem);
        a.setOrder(pickListItem.getDocOrderMoving());
        // Clearing the row's item and its map entry keeps setPickListItems from putting it back on
        // the next reload.
        entityItem.setMovementPickListItem(null);
        pickListItemReplenishmentSelectionAddressHashMap.remove(entityItem.getId());
        tblStoragePlacesReplenishmentSelectionAddress.refresh();
        PostMovementAssignmentRequest req = new PostMovementAssignmentRequest(a, this, REQ_REPLENISHMENT_SELECTIONADDRESS_ASSIGNMENT_MOVEMENT_INSERT);
        req.makeRequest();
    }
    
    /**
     * Queues every checked row that has a pick list item, copying the row's product onto that
     * item; checked rows without one are skipped. With nothing queued an error alert is shown;
     * otherwise the button is disabled and the head is sent, the rest following one per insert
     * answer.
     */
    public void handleConfirmReplenishmentSelectionAddress(ActionEvent actionEvent) {
        boolean selectedFind = false;
        for (EntityItem entityItem : tblStoragePlacesReplenishmentSelectionAddress.getItems()) {
            if (entityItem.isSelected() && entityItem.getMovementPickListItem() != null) {
                selectedFind = true;
                entityItem.getMovementPickListItem().setProduct(entityItem.getProduct());
                confirmReplenishmentSelectionAddressAssignmentList.add(entityItem);
            }
        }
        if (!selectedFind) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.storageplace.notselected"), ButtonType.OK);
            alert.showAndWait();
        }
        else {
            bnConfirmReplenishmentSelectionAddress.setDisable(true);
            confirmReplenishmentSelectionAddress(confirmReplenishmentSelectionAddressAssignmentList.get(0));
        }
    }

    /**
     * Same as confirmReplenishmentSelectionAddress, but for the between-areas table, its map and
     * its insert key.
     */
    private void confirmMovementsBetweenAreas(EntityItem entityItem) {
        entityItem.setSelected(false);
        confirmMovementsBetweenAreasAssignmentList.remove(entityItem);
        Assignment a = new Assignment();
        a.setId(UUID.randomUUID());
        a.setStartEntity(entityItem.getEntity());
        a.setStartPlace(entityItem.getPlace());
        a.setType(AssignmentType.MOVING);
        PickList pickList = new PickList();
        pickList.setId(UUID.randomUUID());
        a.setPickList(pickList);
        PickListItem pickListItem = new PickListItem(entityItem.getMovementPickListItem());
        pickList.getItems().add(pickListItem);
        a.setOrder(pickListItem.getDocOrderMoving());
        entityItem.setMovementPickListItem(null);
        pickListItemMovementsBetweenAreasHashMap.remove(entityItem.getId());
        tblStoragePlacesMovementsBetweenAreas.refresh();
        PostMovementAssignmentRequest req = new PostMovementAssignmentRequest(a, this, REQ_MOVEMENTS_BETWEENAREAS_ASSIGNMENT_MOVEMENT_INSERT);
        req.makeRequest();
    }
    
    /**
     * Same queueing as handleConfirmReplenishmentSelectionAddress, for the between-areas table.
     */
    public void handleConfirmMovementsBetweenAreas(ActionEvent actionEvent) {
        boolean selectedFind = false;
        for (EntityItem entityItem : tblStoragePlacesMovementsBetweenAreas.getItems()) {
            if (entityItem.isSelected() && entityItem.getMovementPickListItem() != null) {
                selectedFind = true;
                entityItem.getMovementPickListItem().setProduct(entityItem.getProduct());
                confirmMovementsBetweenAreasAssignmentList.add(entityItem);
            }
        }
        if (!selectedFind) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.storageplace.notselected"), ButtonType.OK);
            alert.showAndWait();
        }
        else {
            bnConfirmMovementsBetweenAreas.setDisable(true);
            confirmMovementsBetweenAreas(confirmMovementsBetweenAreasAssignmentList.get(0));
        }
    }

    /**
     * Opens the product dialog with the comma-joined string built here. Picking the product
     * already chosen changes nothing; a new one fills the four text fields, with empty text for a
     * missing name, article or unit. The next search sends it as "productId".
     */
    public void handleProductChoice() {
        StringBuilder sb = new StringBuilder();
        sb.append("P").append(",").append("S");
        ProductChoiceDialog dlg = new ProductChoiceDialog(tabHolder.getOwnerWindow(), sb.toString(), null, null, null, false);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            if (product != null && product.getId().equals(dlg.getProduct().getId())) return;
            product = dlg.getProduct();
            tfProduct.setText(product.getProductName() != null ? product.getProductName() : "");
            tfProductArticuleNumber.setText(product.getArticleNumber() != null ? product.getArticleNumber() : "");
            tfProductUnit.setText((product.getUnit() != null && product.getUnit().getUnitName() != null) ? product.getUnit().getUnitName() : "");
            // The inactive text is shown only when the flag is explicitly false; null counts as
            // active.
            tfProductStatus.setText((product.isActiveBoolean() != null && !product.isActiveBoolean()) ? Translation.translate("common.active.false") : Translation.translate("common.active.true"));
        }
    }

    /**
     * Clears checks only in combos with more than one item, so a lone item that was checked
     * automatically stays checked. Example: one affiliate and three warehouses keeps the affiliate
     * checked, drops the warehouse checks and keeps the warehouse items. With more than one
     * affiliate the lower combos are emptied as well. No search is started.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        if (cbArea.getItems().size() > 1) {
            cbArea.getCheckModel().clearChecks();
            cbPlace.getCheckModel().clearChecks();
            cbPlace.getItems().clear();
        }
        if (cbAffiliate.getItems().size() > 1)
            cbAffiliate.getCheckModel().clearChecks();
        if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) {
            cbWarehouse.getCheckModel().clearChecks();
        }
        if (cbAffiliate.getItems().size() > 1) {
            cbWarehouse.getItems().clear();
            cbArea.getCheckModel().clearChecks();
            cbPlace.getCheckModel().clearChecks();
            cbArea.getItems().clear();
            cbPlace.getItems().clear();
        }
        // The text fields are cleared along with the product, since their text is sent as the
        // article and name filters.
        tfProductArticuleNumber.setText("");
        tfProduct.setText("");
        tfProductUnit.setText("");
        tfProductStatus.setText("");
        product = null;
        affiliateSearchIds = null;
        warehouseSearchIds = null;
    }

    /**
     * Writes the table as shown to a new temporary .xlsx file and opens it with the desktop's
     * default application; IO failures are rethrown unchecked.
     */
    public void handleExportStoragePlaceReplenishmentSelectionAddressButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("StoragePlacesReplenishmentSelectionAddressList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblStoragePlacesReplenishmentSelectionAddress);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same export for the between-areas table.
     */
    public void handleExportStoragePlaceMovementsBetweenAreasButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("StoragePlacesMovementsBetweenAreas", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblStoragePlacesMovementsBetweenAreas);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The dialog edits the table's own metadata object, so its list-view and selectable flags are
     * switched only for the dialog and restored on both outcomes. On OK the table is
     * re-initialized with the edited metadata, its rows are put back, and the metadata is posted
     * to the server; that answer reaches the tail of responseDone.
     */
    public void handleStoragePlaceReplenishmentSelectionAddressListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = tblStoragePlacesReplenishmentSelectionAddress.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true); //Для отображения всех полей в диалоге
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            // The rows are copied before init replaces the table setup, and each copy gets the
            // change time of its source row.
            List<EntityItem> items = new ArrayList<>();
            for (EntityItem item : tblStoragePlacesReplenishmentSelectionAddress.getItems()) {
                items.add(new EntityItem(item));
                items.get(items.size() - 1).setChangeTime(item.getChangeTime());
            }
            tblStoragePlacesReplenishmentSelectionAddress.setItems(FXCollections.observableArrayList());
            tblStoragePlacesReplenishmentSelectionAddress.init(md, this);
            tblStoragePlacesReplenishmentSelectionAddress.getItems().addAll(items);
            tblStoragePlacesReplenishmentSelectionAddress.refresh();
            tblStoragePlacesReplenishmentSelectionAddress.updateWidth(tblStoragePlacesReplenishmentSelectionAddress.getWidth());
            tblStoragePlacesReplenishmentSelectionAddress.setCursor(Cursor.DEFAULT);

            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        }
        else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Same settings flow for the between-areas table.
     */
    public void handleStoragePlaceMovementsBetweenAreasListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = tblStoragePlacesMovementsBetweenAreas.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true); //Для отображения всех полей в диалоге
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            List<EntityItem> items = new ArrayList<>();
            for (EntityItem item : tblStoragePlacesMovementsBetweenAreas.getItems()) {
                items.add(new EntityItem(item));
                items.get(items.size() - 1).setChangeTime(item.getChangeTime());
            }
            tblStoragePlacesMovementsBetweenAreas.setItems(FXCollections.observableArrayList());
            tblStoragePlacesMovementsBetweenAreas.init(md, this);
            tblStoragePlacesMovementsBetweenAreas.getItems().addAll(items);
            tblStoragePlacesMovementsBetweenAreas.refresh();
            tblStoragePlacesMovementsBetweenAreas.updateWidth(tblStoragePlacesMovementsBetweenAreas.getWidth());
            tblStoragePlacesMovementsBetweenAreas.setCursor(Cursor.DEFAULT);

            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        }
        else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    @Override
    public void removeObject(Object object) {
    }

    /**
     * Both tables share this listener, so a sort change in either reloads both lists, and only
     * after the search button has been pressed.
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        if (!searchDown) {
            return;
        }
        getStoragePlaceList();
    }

    /**
     * Single clicks only select; a double-click on the header is ignored and one on a row opens
     * the edit dialog, as Enter does.
     */
    @FXML
    private void handleTableStoragePlacesReplenishmentSelectionAddressClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) {
            return;
        }
        if (tblStoragePlacesReplenishmentSelectionAddress.checkMouseEventOnHeader(ev)) {
            return;
        }
        editSelectedStoragePlacesReplenishmentSelectionAddress();
    }

    @FXML
    private void handleTableStoragePlacesReplenishmentSelectionAddressKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedStoragePlacesReplenishmentSelectionAddress();
        }
    }

    /**
     * Does nothing without a selected row. The dialog gets the row and its current pick list item;
     * on OK the result is set on the row, and a non-null result is also stored in the map so it
     * survives the next reload.
     */
    public void editSelectedStoragePlacesReplenishmentSelectionAddress() {
        final EntityItem entityItem = tblStoragePlacesReplenishmentSelectionAddress.getSelectionModel().getSelectedItem();
        if (entityItem == null) return;
        MovementToSelectionAddressEditDialog dlg = new MovementToSelectionAddressEditDialog(tabHolder.getOwnerWindow(), entityItem, entityItem.getMovementPickListItem());
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            PickListItem pickListItem = dlg.getPickListItem();
            entityItem.setMovementPickListItem(pickListItem);
            tblStoragePlacesReplenishmentSelectionAddress.refresh();
            if (pickListItem != null) {
                pickListItemReplenishmentSelectionAddressHashMap.put(entityItem.getId(), pickListItem);
            }
        }
    }

    /**
     * Same click rules for the between-areas table.
     */
    @FXML
    private void handleTableStoragePlacesMovementsBetweenAreasClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) {
            return;
        }
        if (tblStoragePlacesMovementsBetweenAreas.checkMouseEventOnHeader(ev)) {
            return;
        }
        editSelectedStoragePlacesMovementsBetweenAreas();
    }

    @FXML
    private void handleTableStoragePlacesMovementsBetweenAreasKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedStoragePlacesMovementsBetweenAreas();
        }
    }

    /**
     * Uses MovementToOtherAddressEditDialog and the between-areas map; otherwise works like
     * editSelectedStoragePlacesReplenishmentSelectionAddress.
     */
    public void editSelectedStoragePlacesMovementsBetweenAreas() {
        final EntityItem entityItem = tblStoragePlacesMovementsBetweenAreas.getSelectionModel().getSelectedItem();
        if (entityItem == null) return;
        MovementToOtherAddressEditDialog dlg = new MovementToOtherAddressEditDialog(tabHolder.getOwnerWindow(), entityItem, entityItem.getMovementPickListItem());
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            PickListItem pickListItem = dlg.getPickListItem();
            entityItem.setMovementPickListItem(pickListItem);
            tblStoragePlacesMovementsBetweenAreas.refresh();
            if (pickListItem != null) {
                pickListItemMovementsBetweenAreasHashMap.put(entityItem.getId(), pickListItem);
            }
        }
    }
}
