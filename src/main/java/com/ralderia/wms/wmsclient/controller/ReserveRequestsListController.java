/*
 * Drives a tab that lists reserved entity items page by page, with a detail table of the pick-out
 * order items of the selected row and a panel of filters. The affiliate, warehouse, storage area
 * and storage place filters form a cascade: closing the popup of one level requests the entries of
 * the next, and every reply comes back through responseDone, which routes it by request key.
 * refreshContent saves the current checks, reloads the filter lists and counts the expected
 * replies in a latch, so the list is fetched only after the checks have been restored. No list is
 * fetched before the search button has been pressed once, and the filter map is built the same way
 * for paging and for the Excel export.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.common.model.OrderItemReserve;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.common.model.StorageArea;
import com.ralderia.wms.common.model.StoragePlace;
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
import com.ralderia.wms.wmsclient.net.request.GetDocOrderTypeListForOperationTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetEntityItemReverseFilteredListExportRequest;
import com.ralderia.wms.wmsclient.net.request.GetEntityItemsInReserveFilteredListRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehousesRequest;
import com.ralderia.wms.wmsclient.net.request.GetStoragePlaceAreasListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.StaticRouteChoiceDialog;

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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The controller is its own network callback for every request it sends, the sort listener of the
 * main table and the owner of both model tables, so all replies, errors and sort changes meet in
 * the methods below.
 */
public class ReserveRequestsListController extends DataScrollableController<EntityItem> implements ContentTabController, NetworkCallback<Object>, TableSortListener, ModelTableController<EntityItem> {

    /**
     * Request keys. Each request is created with one of them, and responseDone and responseError
     * tell replies apart by comparing against them. The metadata save key has no branch in
     * responseDone, so its reply only reaches the latch check at the end of that method.
     */
    private final static String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private final static String REQ_AFFIIATE_LIST = "affiliate_list";
    private final static String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private final static String REQ_WAREHOUSE_LIST = "warehouse_list";
    private final static String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private final static String REQ_STORAGE_PLACE_AREA_LIST = "storageplace_area_list";
    private final static String REQ_DOCORDER_TYPE_LIST = "docorder_type_list";
    private final static String REQ_ENTITYITEM_REVERSE_LIST = "enityitem_reverse_list";
    private final static String REQ_ENTITYITEM_REVERSE_EXPORT_LIST = "enityitem_reverse_export_list";

    private final Logger logger = LoggerFactory.getLogger(ReserveRequestsListController.class);
    /**
     * Main paged table. Its selected row decides what tblOrderItems shows, and its sort is passed
     * to every list and export request.
     */
    @FXML
    private ModelTable<EntityItem> tblEntityItemsReserve;
    /**
     * Detail table, filled from the pick-out order items of the row selected in the main table.
     */
    @FXML
    private ModelTable<OrderItemReserve> tblOrderItems;
    @FXML
    private TextField tfOrderNumber;
    @FXML
    private TextField tfProductArticle;
    @FXML
    private TextField tfProductName;
    /**
     * Top level of the filter cascade. Its checked entries decide which warehouses are requested,
     * and those decide the areas, which in turn decide the places.
     */
    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;
    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;
    /**
     * Single-choice filter. After a reload the entry whose id equals the saved docOrderTypeId is
     * selected again.
     */
    @FXML
    private ComboBox<DocOrderType> cbDocOrderType;
    @FXML
    private CheckComboBox<StorageArea> cbArea;
    @FXML
    private CheckComboBox<StoragePlace> cbPlace;
    @FXML
    private TextField tfStaticRoute;
    @FXML
    private Button bnStaticRoute;
    @FXML
    private TextField tfCounterparty;
    @FXML
    private Button bnCounterparty;
    @FXML
    private DatePicker dpDateCreateFrom;
    @FXML
    private DatePicker dpDateCreateTo;
    @FXML
    private DatePicker dpDateShipmentFrom;
    @FXML
    private DatePicker dpDateShipmentTo;
    /**
     * When checked, adds fictitiousGathering=true to the filter map. When unchecked, the key is
     * left out instead of being sent as false.
     */
    @FXML
    private CheckBox cbFictitiousGathering;
    /**
     * Shows the range of rows currently loaded and the total count reported by the server.
     */
    @FXML
    private Label lCountRows;
    /**
     * Set only through the route and counterparty dialogs. Null means the filter is not sent.
     */
    private StaticRoute staticRoute;
    private Counterparty mainCounterparty;
    private TabHolder tabHolder;
    private ContentTab contentTab;
    private boolean permissionToEdit, permissionToAdd;
    private Employee currEmployee;
    /**
     * After init this holds the metadata loaded under the entity item view key, because init
     * assigns the order item metadata first and then overwrites it.
     */
    private ModelMetaData modelMetaData;
    /**
     * Counts the filter-list replies still expected after refreshContent. Only the reply that
     * brings it to zero may go on to fetch the list.
     */
    private CountDownLatch requestsToSent;
    /**
     * listRequest marks a list fetch that is waiting for the filter replies. searchDown stays
     * false until the first search, and while it is false neither refreshes nor sort changes load
     * the list.
     */
    private boolean listRequest = false, searchDown = false;
    /**
     * Ids that were checked or selected before a reload, kept as comma-separated strings so that
     * the replies can check the same entries again.
     */
    private String affiliateSearchIds, warehouseSearchIds, areaSearchIds, placeSearchIds, docOrderTypeId;

    /**
     * The employee is read from the session once, and refreshContent later uses it to choose
     * between the admin request and the per-employee affiliate request.
     */
    public ReserveRequestsListController() {
        currEmployee = Session.getInstance().getEmployee();
    }

    @Override
    public boolean canBeClosed() {
        return true;
    }

    /**
     * Must be called after init, since modelMetaData stays null until then.
     */
    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    /**
     * Joins the ids of the checked affiliates with commas and adds no comma before the first one;
     * for example, two checked ids a and b give "a,b". With nothing checked it returns null, and
     * callers treat null as "no filter".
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
        else
            return null;
    }

    /**
     * Same joining as getAffiliateIds, applied to the checked warehouses.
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
        else
            return null;
    }

    /**
     * Same joining as getAffiliateIds, applied to the checked storage areas.
     */
    private String getAreaIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<StorageArea> areas = cbArea.getCheckModel().getCheckedItems();
        for (StorageArea a : areas) {
            if (!sb.toString().equals(""))
                sb.append(",");
            sb.append(a.getId().toString());
        }
        if (!sb.toString().equals(""))
            return sb.toString();
        else
            return null;
    }

    /**
     * Same joining as getAffiliateIds, applied to the checked storage places.
     */
    private String getPlaceIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<StoragePlace> places = cbPlace.getCheckModel().getCheckedItems();
        for (StoragePlace p : places) {
            if (!sb.toString().equals(""))
                sb.append(",");
            sb.append(p.getId().toString());
        }
        if (!sb.toString().equals(""))
            return sb.toString();
        else
            return null;
    }

    /**
     * An empty changedObjectNames reloads every filter list. Otherwise only the lists related to
     * the named objects are reloaded.
     */
    public void refreshContent(List<String> changedObjectNames) {
        // The checks are saved before any list is cleared, because the replies clear the combo
        // boxes and rely on these strings to restore them.
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        areaSearchIds = getAreaIds();
        placeSearchIds = getPlaceIds();
        docOrderTypeId = cbDocOrderType.getValue() == null ? null : cbDocOrderType.getValue().getId();
        // requestCount adds up every filter reply expected before the list may be fetched: the
        // directly sent requests, plus one for each cascade level whose reload will follow from
        // restored checks.
        int requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetDocOrderTypeListForOperationTypeRequest docOrderTypeListRequest = null;
        // закгрузим список филиалов
        boolean affiliateChange = changedObjectNames.size() == 0
                || changedObjectNames.contains("affiliate")
                || changedObjectNames.contains("warehouse")
                || changedObjectNames.contains("storagearea");
        // A change to affiliates, warehouses or storage areas reloads the cascade from the top.
        // Admin users get the full affiliate list, and other users get the list requested for
        // their employee id.
        if (affiliateChange) {
            requestCount++;
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        // закгрузим список типов документов на выемку
        boolean typeChange = changedObjectNames.size() == 0
                || changedObjectNames.contains("docordertype");
        if (typeChange) {
            requestCount++;
            // The fixed operation type string is passed to the server unchanged.
            docOrderTypeListRequest = new GetDocOrderTypeListForOperationTypeRequest("0,3", this, REQ_DOCORDER_TYPE_LIST);
        }
        // Each saved level means that restoring its checks triggers one more request below it. For
        // example, a full refresh with affiliates and warehouses saved but no areas expects 4
        // replies: affiliates, order types, warehouses and areas.
        if (affiliateChange && affiliateSearchIds != null)
            requestCount++;
        if (affiliateChange && warehouseSearchIds != null)
            requestCount++;
        if (affiliateChange && areaSearchIds != null)
            requestCount++;
        // The latch is created before any request is sent, so that an early reply counts down the
        // new latch and not an old one.
        requestsToSent = new CountDownLatch(requestCount);
        if (affiliateListRequest != null)
            affiliateListRequest.makeRequest();
        if (affiliateListForEmployeeRequest != null)
            affiliateListForEmployeeRequest.makeRequest();
        if (docOrderTypeListRequest != null)
            docOrderTypeListRequest.makeRequest();

        // With replies pending, the fetch is deferred to whichever reply empties the latch. With
        // none pending, the list is requested at once, under a latch of one that its own reply
        // counts down.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                getList(tblEntityItemsReserve.getSort(), startRow, rowsCount);
            }
        }
    }

    /**
     * Wires the cascade handlers and the selection listener, then sets up both tables from cached
     * metadata.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        setTable(tblEntityItemsReserve);

        // Runs when the affiliate popup closes. The lower-level checks are saved before
        // loadWarehouses clears them, so the warehouse reply can check again any warehouse that is
        // still offered.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String afiliateIds = getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            areaSearchIds = getAreaIds();
            placeSearchIds = getPlaceIds();
            if (afiliateIds != null)
                loadWarehouses(afiliateIds);
            else {
                // With no affiliate checked, the lower levels are emptied locally and no request
                // is sent.
                cbWarehouse.getCheckModel().clearChecks();
                cbArea.getCheckModel().clearChecks();
                cbPlace.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbArea.getItems().clear();
                cbPlace.getItems().clear();
            }
        });

        // Same pattern one level down: the area and place checks are saved, then the areas of the
        // checked warehouses are requested.
        cbWarehouse.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String warehouseIds = getWarehouseIds();
            areaSearchIds = getAreaIds();
            placeSearchIds = getPlaceIds();
            if (warehouseIds != null) {
                loadStorageAreas(warehouseIds);
            } else {
                cbArea.getCheckModel().clearChecks();
                cbPlace.getCheckModel().clearChecks();
                cbArea.getItems().clear();
                cbPlace.getItems().clear();
            }
        });

        // Same pattern for places: the place checks are saved, then the places of the checked
        // areas are requested.
        cbArea.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String areaIds = getAreaIds();
            placeSearchIds = getPlaceIds();
            if (areaIds != null) {
                loadStoragePlaces(areaIds);
            } else {
                cbPlace.getCheckModel().clearChecks();
                cbPlace.getItems().clear();
            }
        });

        // Keeps the detail table in step with the main table's selection. A cleared selection
        // empties the detail table immediately.
        tblEntityItemsReserve.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> {
            if (newValue == null) {
                tblOrderItems.getItems().clear();
                return;
            }
            ObservableList<OrderItemReserve> rows =
                    FXCollections.observableArrayList(newValue.getPickOutDocOrderItems());
            // The detail rows are swapped on the JavaFX application thread.
            Platform.runLater(() -> {
                tblOrderItems.getItems().clear();
                tblOrderItems.setItems(rows);
                tblOrderItems.refresh();
            });
        });
        // The order item metadata is used only for tblOrderItems. The field is then overwritten
        // with the entity item metadata, which getModelMetadataName reports.
        modelMetaData = ModelMetaDataCache.getInstance().get("orderitem_reserve_view");
        tblOrderItems.init(modelMetaData, this);
        tblOrderItems.setCursor(Cursor.DEFAULT);
        modelMetaData = ModelMetaDataCache.getInstance().get("entityitem_reserve_view");
        // The sort listener is registered before init, so sort changes on this table reach
        // handleSortChanged.
        tblEntityItemsReserve.setSortListener(this);
        tblEntityItemsReserve.init(modelMetaData, this);
        tblEntityItemsReserve.setCursor(Cursor.DEFAULT);
    }

    /**
     * Empties warehouses, areas and places before the request goes out, so entries from the
     * previous affiliate choice cannot stay checked while the new list is loading.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbArea.getCheckModel().clearChecks();
        cbPlace.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        cbArea.getItems().clear();
        cbPlace.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req =
                new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Empties areas and places, then requests the areas of the given comma-separated warehouse
     * ids.
     */
    private void loadStorageAreas(String warehouseIds) {
        cbArea.getCheckModel().clearChecks();
        cbPlace.getCheckModel().clearChecks();
        cbArea.getItems().clear();
        cbPlace.getItems().clear();
        GetStorageAreaListForWarehousesRequest req =
                new GetStorageAreaListForWarehousesRequest(warehouseIds, this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Empties places, then requests the places of the given comma-separated area ids.
     */
    private void loadStoragePlaces(String areaIds) {
        cbPlace.getCheckModel().clearChecks();
        cbPlace.getItems().clear();
        GetStoragePlaceAreasListRequest req =
                new GetStoragePlaceAreasListRequest(areaIds, this, REQ_STORAGE_PLACE_AREA_LIST);
        req.makeRequest();
    }

    /**
     * Sends one page request built from the current widget state, not from the saved search ids.
     * The reply arrives under REQ_ENTITYITEM_REVERSE_LIST.
     */
    @Override
    public void getList(List<String> order, int start, int count) {
        // A null or empty order falls back to the table's current sort.
        if (order == null || order.size() == 0) {
            order = tblEntityItemsReserve.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();

        // Only filters that are set get a key. With nothing chosen, the request carries an empty
        // map plus the order, start and count.
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaIds = getAreaIds();
        String placeIds = getPlaceIds();
        if (afiliateIds != null)
            filterMap.put("affiliateIds", afiliateIds);
        if (warehouseIds != null)
            filterMap.put("warehouseIds", warehouseIds);
        if (areaIds != null)
            filterMap.put("areaIds", areaIds);
        if (placeIds != null)
            filterMap.put("placeIds", placeIds);
        if (!tfProductArticle.getText().isBlank())
            filterMap.put("productArticle", tfProductArticle.getText());
        if (!tfProductName.getText().isBlank())
            filterMap.put("productName", tfProductName.getText());
        // The selection is tested, but the id is read from the value.
        if (cbDocOrderType.getSelectionModel().getSelectedItem() != null)
            filterMap.put("orderTypeId", cbDocOrderType.getValue().getId());
        if (!tfOrderNumber.getText().isBlank())
            filterMap.put("orderCode", tfOrderNumber.getText());
        if (staticRoute != null)
            filterMap.put("staticRouteId", staticRoute.getId());
        if (mainCounterparty != null)
            filterMap.put("counterpartyId", mainCounterparty.getId());

        // dates

        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // Each bound is sent only when picked, formatted as four-digit year, month and day joined
        // by dashes, so a range may be left open on either side.
        if (dpDateCreateFrom.getValue() != null)
            filterMap.put("fromCreateDate", dpDateCreateFrom.getValue().format(df));
        if (dpDateCreateTo.getValue() != null)
            filterMap.put("toCreateDate", dpDateCreateTo.getValue().format(df));
        if (dpDateShipmentFrom.getValue() != null)
            filterMap.put("fromDate", dpDateShipmentFrom.getValue().format(df));
        if (dpDateShipmentTo.getValue() != null)
            filterMap.put("toDate", dpDateShipmentTo.getValue().format(df));
        // virtual

        if (cbFictitiousGathering.isSelected()) {
            filterMap.put("fictitiousGathering", true);
        }

        // The start and count come from the caller: handleSortChanged passes the first page, and
        // the refresh paths pass the current paging values.
        params.setFilterMap(filterMap);
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);

        GetEntityItemsInReserveFilteredListRequest request =
                new GetEntityItemsInReserveFilteredListRequest(params, this, REQ_ENTITYITEM_REVERSE_LIST);
        request.makeRequest();
    }

    /**
     * Does a linear scan by id. If no row matches, the selection is left unchanged.
     */
    private void selectObjectById(UUID id) {
        ObservableList<EntityItem> rows = tblEntityItemsReserve.getItems();
        for (EntityItem item : rows) {
            if (item.getId().equals(id)) {
                tblEntityItemsReserve.getSelectionModel().select(item);
                return;
            }
        }
    }

    /**
     * Every branch counts the latch down as soon as its reply arrives and posts its widget updates
     * with Platform.runLater. The tail of the method then posts the deferred list fetch after
     * them.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // Refills the affiliates, checking a lone entry or restoring the saved ones. Restored
        // checks then trigger the warehouse request, which is the next step of the cascade.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>)resultInstance;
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
                        // An affiliate is checked again when its id occurs anywhere in the saved
                        // comma-separated string.
                        if (affiliateSearchIds != null && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0)
                            cbAffiliate.getCheckModel().check(i);
                    }
                }
                // Ids are read again after the restore, because the checks just made decide
                // whether the cascade continues.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null)
                    loadWarehouses(affiliateIds);
                // The list is reloaded here only when no affiliate stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && affiliateIds == null && affiliateSearchIds != null) {
                    listRequest = false;
                    getList(tblEntityItemsReserve.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Affiliates loaded...ReverseRequestsListController");
        }
        // Same refill, restore and cascade step for warehouses, leading on to the area request.
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>)resultInstance;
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
                        if (warehouseSearchIds != null && warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0)
                            cbWarehouse.getCheckModel().check(i);
                    }
                }
                String warehouseIds = getWarehouseIds();
                if (warehouseIds != null)
                    loadStorageAreas(warehouseIds);
                if (listRequest && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList(tblEntityItemsReserve.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Warehouses loaded...ReverseRequestsListController");
        }
        // Same refill for areas. Here the restore loop runs even when nothing was saved, since its
        // own null test skips every entry in that case.
        if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
            List<ClientStorageArea> storageAreasList = (List<ClientStorageArea>)resultInstance;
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
                        if (areaSearchIds != null && areaSearchIds.indexOf(storageAreasList.get(i).getId().toString()) >= 0)
                            cbArea.getCheckModel().check(i);
                    }
                }
                String areaIds = getAreaIds();
                if (areaIds != null)
                    loadStoragePlaces(areaIds);
                if (listRequest && areaIds == null && areaSearchIds != null) {
                    listRequest = false;
                    getList(tblEntityItemsReserve.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Storageareas loaded ReverseRequestsListController");
        }
        // Places are the bottom level. Saved checks are restored first and a lone entry is then
        // checked, and no further request follows.
        if (reqKey.equals(REQ_STORAGE_PLACE_AREA_LIST)) {
            List<ClientStoragePlace> storagePlaceList = (List<ClientStoragePlace>)resultInstance;
            ObservableList<ClientStoragePlace> rows = FXCollections.observableArrayList(storagePlaceList);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbPlace.getCheckModel().clearChecks();
                cbPlace.getItems().clear();
                cbPlace.getItems().addAll(rows);
                for (int i = 0; i < storagePlaceList.size(); i++) {
                    if (placeSearchIds != null && placeSearchIds.indexOf(storagePlaceList.get(i).getId().toString()) >= 0)
                        cbPlace.getCheckModel().check(i);
                }
                if (storagePlaceList.size() == 1)
                    cbPlace.getCheckModel().check(0);
                // Fetches here only when the place checks differ from those saved. For example,
                // saved "p1,p2" restored as "p1,p2" leaves the fetch to the latch tail, while a
                // restore to "p1" fetches here and clears listRequest so the tail skips it.
                if (listRequest) {
                    String placeIds = getPlaceIds();
                    if ((placeIds != null || placeSearchIds != null) && (placeIds == null || !placeIds.equals(placeSearchIds))) {
                        listRequest = false;
                        getList(tblEntityItemsReserve.getSort(), startRow, rowsCount);
                    }
                }
            });
            logger.debug("StoragePlaces loaded ReverseRequestsListController");
        }
        // Rebuilds the order types and selects the one whose id equals the saved docOrderTypeId.
        if (reqKey.equals(REQ_DOCORDER_TYPE_LIST)) {
            List<DocOrderType> docOrderTypeList = (List<DocOrderType>)resultInstance;
            logger.debug("working this");
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbDocOrderType.getItems().clear();
                for (int i = 0; i < docOrderTypeList.size(); i++) {
                    cbDocOrderType.getItems().add(docOrderTypeList.get(i));
                    if (docOrderTypeList.get(i).getId().equals(docOrderTypeId))
                        cbDocOrderType.getSelectionModel().select(docOrderTypeList.get(i));
                }
                // A single type is always selected, even when no type was saved.
                if (docOrderTypeList.size() == 1) {
                    cbDocOrderType.getSelectionModel().select(docOrderTypeList.get(0));
                }
            });
            logger.debug("DocOderType loaded ReverseRequestsListController");
        }
        // Replaces the page, keeps the selection by id and updates the row label.
        if (reqKey.equals(REQ_ENTITYITEM_REVERSE_LIST)) {
            FilteredTableResponse<EntityItem> resp = (FilteredTableResponse<EntityItem>)resultInstance;
            ObservableList<EntityItem> rows =
                    FXCollections.observableArrayList(resp.getRows());
            requestsToSent.countDown();
            // Cleared here so that the latch tail below does not request the same list again.
            listRequest = false;
            int rowCount = resp.getFullCount();
            Platform.runLater(() -> {
                totalRows = rowCount;
                // The selected row is captured before the items are replaced, so selectObjectById
                // can find the same id in the new page.
                EntityItem entityItem = tblEntityItemsReserve.getSelectionModel().getSelectedItem();
                lastScrollIndex = tblEntityItemsReserve.getFirstVisibleIndex();
                tblEntityItemsReserve.getItems().clear();
                tblEntityItemsReserve.setItems(rows);
                tblEntityItemsReserve.refresh();
                tblEntityItemsReserve.setCursor(Cursor.DEFAULT);
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                // For example, startRow 0 with 50 loaded rows out of 120 reads "1 - 50 from 120"
                // with the translated words. An empty result reads "0 - 0 from 0".
                lCountRows.setText(Translation.translate("common.browsing") + " " +
                        (totalRows > 0 ? startRow + 1 : 0) + " - " + (startRow + loadedRows) +
                        " " + Translation.translate("common.from") + " " + totalRows);
                // Without a previous selection the first row is selected, which also fills the
                // detail table.
                if (entityItem != null) {
                    selectObjectById(entityItem.getId());
                } else if (tblEntityItemsReserve.getItems().size() > 0) {
                    tblEntityItemsReserve.getSelectionModel().select(
                            tblEntityItemsReserve.getItems().get(0));
                }
                addScrollBarListener();
            });
            logger.debug("EntityItem loaded...ReserveRequestsListController");
        }
        // Builds an off-screen table with the export metadata, writes it to a temporary .xlsx file
        // and opens that file with the desktop's default application.
        if (reqKey.equals(REQ_ENTITYITEM_REVERSE_EXPORT_LIST)) {
            FilteredTableResponse<EntityItem> resp = (FilteredTableResponse<EntityItem>)resultInstance;
            ObservableList<EntityItem> rows =
                    FXCollections.observableArrayList(resp.getRows());
            ModelTable<EntityItem> tblExport = new ModelTable<>();
            tblExport.init(ModelMetaDataCache.getInstance().get("entityitem_reserve_view_export"), this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);
            File file = null;
            try {
                // An IOException while creating or opening the file is rethrown unchecked, so no
                // Excel file is shown.
                file = File.createTempFile("ReserveRequestsList", ".xlsx");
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
        // Any reply that leaves expected replies outstanding stops here. Only the reply that
        // brings the latch to zero goes on.
        if (requestsToSent.getCount() > 0) {
            return;
        }
        try {
            // The count is already zero at this point, so await returns at once, and the timeout
            // only bounds an unexpected wait.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // This is posted after the branch's own runLater, so it runs after the combo boxes have
        // been refilled and re-checked and the fetch uses the restored filters.
        Platform.runLater(() -> {
            if (listRequest) {
                getList(tblEntityItemsReserve.getSort(), startRow, rowsCount);
            }
        });
    }

    /**
     * A failed filter list counts down the latch so that a deferred list fetch is not held back
     * forever. Any error, including a failed list or export, is then shown in an alert.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // The failure flags cascade downward: a failed affiliate list also marks the warehouse and
        // area levels as failed. For example, with affiliates and warehouses saved, the latch
        // drops by three: the failed reply plus the warehouse and area replies that will now never
        // come.
        boolean affiliateFailed = REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey);
        boolean warehouseFailed = affiliateFailed || REQ_WAREHOUSE_LIST.equals(reqKey);
        boolean areaFailed = warehouseFailed || REQ_STORAGEAREA_FOR_WAREHOUSE_LIST.equals(reqKey);
        if (areaFailed || REQ_STORAGE_PLACE_AREA_LIST.equals(reqKey) || REQ_DOCORDER_TYPE_LIST.equals(reqKey)) {
            // A failed filter list counts as answered, together with the dependent lists it
            // would have requested.
            requestsToSent.countDown();
            if (affiliateFailed && affiliateSearchIds != null) requestsToSent.countDown();
            if (warehouseFailed && warehouseSearchIds != null) requestsToSent.countDown();
            if (areaFailed && areaSearchIds != null) requestsToSent.countDown();
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(tblEntityItemsReserve.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        // The error text is expected to be a JSON ServerResponse; text that does not parse is
        // shown as it is. When formatting the translated message with the response data fails, the
        // plain translated message is shown.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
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
            // When the text is not a ServerResponse, the localized message is preferred over the
            // plain one, and the generic translated error is used only when both are null.
            if (error.getLocalizedMessage() == null && error.getMessage() == null)
                msg = Translation.translate("error.server.unknown");
            else
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }
        String finalMsg = msg;
        // The alert is opened on the JavaFX application thread, owned by the tab's window, and
        // blocks until the user closes it.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR,
                    finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * The route is replaced only on OK, so cancelling keeps the previous filter.
     */
    @FXML
    public void handleStaticRoute() {
        StaticRouteChoiceDialog dlg = new StaticRouteChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            staticRoute = dlg.getSelectedStaticRoute();
            tfStaticRoute.setText(staticRoute.getName());
        }
    }

    /**
     * Drops the route filter and its displayed name.
     */
    @FXML
    public void handleClearStaticRoute(ActionEvent actionEvent) {
        staticRoute = null;
        tfStaticRoute.setText("");
    }

    /**
     * As with the route, the counterparty is replaced only on OK.
     */
    @FXML
    public void handleCounterparty(ActionEvent actionEvent) {
        CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            mainCounterparty = dlg.getSelectedCounterparty();
            tfCounterparty.setText(mainCounterparty.getName());
        }
    }

    /**
     * Drops the counterparty filter and its displayed name.
     */
    @FXML
    public void handleClearCounterparty(ActionEvent actionEvent) {
        mainCounterparty = null;
        tfCounterparty.setText("");
    }

    /**
     * Turns list loading on for good, then fetches the first page with the table's current sort.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        handleSortChanged(tblEntityItemsReserve.getSort());
    }

    /**
     * Builds the same filter map as getList but sets no start or count. The reply arrives under
     * the export key and ends in an Excel file.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        FilteredTableRequest params = new FilteredTableRequest();
        List<String> order = tblEntityItemsReserve.getSort();

        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaIds = getAreaIds();
        String placeIds = getPlaceIds();
        if (afiliateIds != null)
            filterMap.put("affiliateIds", afiliateIds);
        if (warehouseIds != null)
            filterMap.put("warehouseIds", warehouseIds);
        if (areaIds != null)
            filterMap.put("areaIds", areaIds);
        if (placeIds != null)
            filterMap.put("placeIds", placeIds);
        if (!tfProductArticle.getText().isBlank())
            filterMap.put("productArticle", tfProductArticle.getText());
        if (!tfProductName.getText().isBlank())
            filterMap.put("productName", tfProductName.getText());
        if (cbDocOrderType.getSelectionModel().getSelectedItem() != null)
            filterMap.put("orderTypeId", cbDocOrderType.getValue().getId());
        if (!tfOrderNumber.getText().isBlank())
            filterMap.put("orderCode", tfOrderNumber.getText());
        if (staticRoute != null)
            filterMap.put("staticRouteId", staticRoute.getId());
        if (mainCounterparty != null)
            filterMap.put("counterpartyId", mainCounterparty.getId());

        // dates

        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpDateCreateFrom.getValue() != null)
            filterMap.put("fromCreateDate", dpDateCreateFrom.getValue().format(df));
        if (dpDateCreateTo.getValue() != null)
            filterMap.put("toCreateDate", dpDateCreateTo.getValue().format(df));
        if (dpDateShipmentFrom.getValue() != null)
            filterMap.put("fromDate", dpDateShipmentFrom.getValue().format(df));
        if (dpDateShipmentTo.getValue() != null)
            filterMap.put("toDate", dpDateShipmentTo.getValue().format(df));
        // virtual

        if (cbFictitiousGathering.isSelected()) {
            filterMap.put("fictitiousGathering", true);
        }

        params.setFilterMap(filterMap);
        params.setOrder(order);

        GetEntityItemReverseFilteredListExportRequest request =
                new GetEntityItemReverseFilteredListExportRequest(params, this, REQ_ENTITYITEM_REVERSE_EXPORT_LIST);
        request.makeRequest();
    }

    /**
     * Lets the user edit the column metadata, then rebuilds the table with it. The result is
     * posted to the server whether or not the dialog ended with OK, and if it did not, the old
     * metadata is sent.
     */
    public void handleEntityItemsListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = tblEntityItemsReserve.getMetaData();
        ModelTableSettingsEditDialog dlg =
                new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
        }
        // The rows are copied before init rebuilds the table. The change time is copied separately
        // with its setter.
        List<EntityItem> items = new ArrayList<>();
        for (EntityItem item : tblEntityItemsReserve.getItems()) {
            items.add(new EntityItem(item));
            items.get(items.size() - 1).setChangeTime(item.getChangeTime());
        }
        // The table is given an empty list before init and the copies are added back afterwards,
        // so the rows appear under the new columns.
        tblEntityItemsReserve.setItems(FXCollections.observableArrayList());
        tblEntityItemsReserve.init(md, this);
        tblEntityItemsReserve.getItems().addAll(items);
        tblEntityItemsReserve.refresh();
        tblEntityItemsReserve.updateWidth(tblEntityItemsReserve.getWidth());
        tblEntityItemsReserve.setCursor(Cursor.DEFAULT);

        PostModelMetaDataRequest req =
                new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
        req.makeRequest();
    }

    /**
     * Same rebuild and save for the detail table, whose rows are copied without any extra field.
     */
    public void handleOrderItemsListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = tblOrderItems.getMetaData();
        ModelTableSettingsEditDialog dlg =
                new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
        }
        List<OrderItemReserve> itemReserves = new ArrayList<>();
        for (OrderItemReserve itemReserve : tblOrderItems.getItems()) {
            itemReserves.add(new OrderItemReserve(itemReserve));
        }
        tblOrderItems.setItems(FXCollections.observableArrayList());
        tblOrderItems.init(md, this);
        tblOrderItems.getItems().addAll(itemReserves);
        tblOrderItems.refresh();
        tblOrderItems.updateWidth(tblOrderItems.getWidth());
        tblOrderItems.setCursor(Cursor.DEFAULT);

        PostModelMetaDataRequest req =
                new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
        req.makeRequest();
    }

    /**
     * Rows in this view are neither edited nor removed, so both hooks do nothing.
     */
    @Override
    public void editObject(EntityItem object) {

    }

    @Override
    public void removeObject(EntityItem object) {

    }

    /**
     * Ignored until the first search. After that, every sort change starts again at row 0 with one
     * page, ROWS_PER_PAGE rows long.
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

    /**
     * A level with a single entry keeps its check, because the replies check a lone entry
     * themselves, unless the checks of a level above it are cleared. Warehouse, area and place items are dropped only when several affiliates are
     * offered, since they must then be reloaded from a new affiliate choice.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        tfProductArticle.setText("");
        tfProductName.setText("");
        tfOrderNumber.setText("");
        // With more than one area offered, the area and place checks go and the place entries are
        // dropped.
        if (cbArea.getItems().size() > 1) {
            cbArea.getCheckModel().clearChecks();
            cbPlace.getCheckModel().clearChecks();
            cbPlace.getItems().clear();
        }
        // A lone affiliate keeps its check, since its reply checks it again anyway.
        if (cbAffiliate.getItems().size() > 1) {
            cbAffiliate.getCheckModel().clearChecks();
        }
        // With several affiliates or several warehouses, every check below the affiliates is
        // removed, but the entries stay when only the warehouses had several.
        if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) {
            cbWarehouse.getCheckModel().clearChecks();
            cbArea.getCheckModel().clearChecks();
            cbPlace.getCheckModel().clearChecks();
        }
        // With several affiliates, the lower levels lose their entries too. They come back only
        // when a new affiliate choice closes the affiliate popup.
        if (cbAffiliate.getItems().size() > 1) {
            cbWarehouse.getItems().clear();
            cbArea.getCheckModel().clearChecks();
            cbPlace.getCheckModel().clearChecks();
            cbArea.getItems().clear();
            cbPlace.getItems().clear();
        }
        // Clearing the filter sends no request. The next search or page fetch reads the emptied
        // widgets.
        cbDocOrderType.getSelectionModel().select(null);
        dpDateCreateFrom.setValue(null);
        dpDateCreateTo.setValue(null);
        dpDateShipmentFrom.setValue(null);
        dpDateShipmentTo.setValue(null);
        staticRoute = null;
        tfStaticRoute.setText("");
        mainCounterparty = null;
        tfCounterparty.setText("");
        cbFictitiousGathering.setSelected(false);
    }
}
