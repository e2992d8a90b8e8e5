/*
 * Lists confirmed and cancelled movement-history pick list items under a set of filters, and
 * exports them to Excel files. Cascaded check-combos (affiliate, warehouse, from and to storage
 * area, from and to storage place) each reload the level below through a network request. Every
 * answer comes back to responseDone, or responseError on failure, tagged with one of the REQ_
 * keys. refreshContent saves the checked ids, reloads the cascade so those ids can be checked
 * again, and counts the expected answers in a CountDownLatch. The list load is deferred through
 * listRequest until that latch reaches zero. getList always sends two requests: a paged one for
 * the confirmed table and an unpaged one for the cancelled table.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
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
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehousesRequest;
import com.ralderia.wms.wmsclient.net.request.GetStoragePlaceAreasListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostPickListItemListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostPickListItemListRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.EmployeeChoiceDialog;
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
 * Paging of the confirmed table relies on state and methods of DataScrollableController (startRow,
 * rowsCount, totalRows, loadedRows, lastScrollIndex, handleScroll, addScrollBarListener). The
 * cancelled table is loaded in one piece and is not paged.
 */
public class MovementHistoryListController extends DataScrollableController<PickListItem> implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<PickListItem> {
    /**
     * Each request carries one of these keys, and responseDone and responseError compare against
     * them to decide which widget or table a result belongs to.
     */
    private static final String REQ_CONFIRM_PICKLISTITEM_LIST = "confirm_picklistitem_list";
    private static final String REQ_CANCEL_PICKLISTITEM_LIST = "cancel_picklistitem_list";
    private static final String REQ_PICKLISTITEM_LIST_EXPORT = "picklistitem_list_export";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private static final String REQ_STORAGE_PLACE_AREA_TO_LIST = "storageplace_area_to_list";
    private static final String REQ_STORAGE_PLACE_AREA_FROM_LIST = "storageplace_area_from_list";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";

    private final Logger logger = LoggerFactory.getLogger(MovementHistoryListController.class);

    /**
     * Assigned twice in init, first with the confirmed table's metadata and then with the
     * cancelled table's. After init it therefore holds the latter, and getModelMetadataName
     * reports that model's name.
     */
    private ModelMetaData modelMetaData;

    @FXML
    private BorderPane tablePane;

    @FXML
    private ModelTable<PickListItem> confirmPickListItemListTable;

    @FXML
    private ModelTable<PickListItem> cancelPickListItemListTable;

    @FXML
    private Button bnExport;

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
    private TextField tfEmployee;

    @FXML
    private DatePicker dpdateFrom;

    @FXML
    private DatePicker dpdateTo;

    @FXML
    private Label lCountConfirmRows;

    @FXML
    private Label lCountCancelRows;

    /**
     * Employee picked in EmployeeChoiceDialog as a list filter; null means no employee filter.
     * Separate from currEmployee, the session employee that decides which affiliate list
     * refreshContent asks for.
     */
    private Employee employee;

    private TabHolder tabHolder;

    private ContentTab contentTab;

    private Employee currEmployee;

    /**
     * Set when refreshContent has to wait for the filter cascade before reloading the list.
     * Cleared when the cascade sends the list itself or when a list response arrives.
     */
    private boolean listRequest = false;

    /**
     * Becomes true on the first Search click and is never reset. Before that, refreshContent and
     * sort changes do not request the list.
     */
    private boolean searchDown = false;

    /**
     * Counts filter answers still outstanding after refreshContent. Each filter branch of
     * responseDone counts it down, and responseError counts down for a failed request and for its
     * dependents. A new latch replaces it on every refresh.
     */
    private CountDownLatch requestsToSent;

    /**
     * Initial count of requestsToSent, rebuilt from zero on every refresh.
     */
    private int requestCount = 0;

    /**
     * Comma-joined ids that were checked before a reload, kept so the matching items can be
     * checked again when the new item list arrives; null when nothing was checked. The five fields
     * below do the same for their own combo.
     */
    private String affiliateSearchIds;

    private String warehouseSearchIds;

    private String areaFromSearchIds;

    private String areaToSearchIds;

    private String placeFromSearchIds;

    private String placeToSearchIds;

    /**
     * Joins the ids of the checked affiliates with commas; for example, checked ids A and B give
     * "A,B". The comma goes in front of every id after the first. Returns null rather than an
     * empty string when nothing is checked, so callers test for null to skip a filter or a reload.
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
     * Same joining as getAffiliateIds, applied to the checked warehouses; null when none is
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
     * Same joining, applied to the checked from-areas.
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
     * Same joining, applied to the checked from-places.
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
     * Same joining, applied to the checked to-areas.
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
     * Same joining, applied to the checked to-places.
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
     * Takes the names of changed objects; an empty list counts as a change to everything. Only an
     * affiliate, warehouse or storage-area change reloads the filter cascade. Other names only
     * reload the list, and only after a search has been run.
     */
    public void refreshContent(List<String> changedObjectNames) {
        // Every level's checks are saved first, because each reload clears the checks of its own
        // level and of every level below it.
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        areaFromSearchIds = getAreaFromIds();
        areaToSearchIds = getAreaToIds();
        placeFromSearchIds = getPlaceFromIds();
        placeToSearchIds = getPlaceToIds();
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        requestCount = 0;
        boolean affiliateChange = (changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate") || changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea"));
        // Count the cascaded filter reloads so the list request waits until they have finished
        if (affiliateChange) {
            // One answer is expected for the affiliate list itself.
            requestCount++;
            // Admins get every affiliate; other users get only the affiliates tied to their
            // employee record.
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        // Each saved level will check items in its response and request the next level, so it adds
        // one more expected answer. Saved affiliates lead to a warehouse list, saved warehouses to
        // an area list, and saved from and to areas to the two place lists. For example, with
        // affiliates and warehouses saved and no areas, the count is 3.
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
        // The latch has to exist before the first request goes out, since the responses count it
        // down.
        requestsToSent = new CountDownLatch(requestCount);
        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }
        // While requests are in flight, the list load waits for them through listRequest. With
        // nothing to wait for, the list is requested at once, and a fresh one-count latch gives
        // the list responses something to count down.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                getList(confirmPickListItemListTable.getSort(), startRow, rowsCount);
            }
        }
    }

    /**
     * Empties the warehouse level and every level below it, both checks and items, then asks for
     * the warehouses of the given affiliates. The answer refills only the warehouse combo; lower
     * levels are refilled by the loads that answer starts.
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
     * Empties both area levels and both place levels, then asks for the storage areas of the given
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
     * Only the from-place combo depends on the from areas, so only it is emptied before the
     * request.
     */
    private void loadStoragePlacesFrom(String areaIds) {
        cbPlaceFrom.getCheckModel().clearChecks();
        cbPlaceFrom.getItems().clear();
        GetStoragePlaceAreasListRequest req = new GetStoragePlaceAreasListRequest(areaIds, this, REQ_STORAGE_PLACE_AREA_FROM_LIST);
        req.makeRequest();
    }

    /**
     * Mirror of loadStoragePlacesFrom for the to side.
     */
    private void loadStoragePlacesTo(String areaIds) {
        cbPlaceTo.getCheckModel().clearChecks();
        cbPlaceTo.getItems().clear();
        GetStoragePlaceAreasListRequest req = new GetStoragePlaceAreasListRequest(areaIds, this, REQ_STORAGE_PLACE_AREA_TO_LIST);
        req.makeRequest();
    }

    /**
     * Has to run before refreshContent, which reads the session employee stored here. It also sets
     * up both tables with their metadata and wires the cascade handlers.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        // The base class's scroll paging works on the confirmed table only.
        setTable(confirmPickListItemListTable);
        currEmployee = Session.getInstance().getEmployee();
        // These four types are removed from the choices. When no type is picked, getList falls
        // back to replenishment, movement and reception.
        cbType.getItems().addAll(PickListItemType.values());
        cbType.getItems().remove(PickListItemType.GATHERING);
        cbType.getItems().remove(PickListItemType.CONTROL);
        cbType.getItems().remove(PickListItemType.OPERATION);
        cbType.getItems().remove(PickListItemType.SHIPMENT);
        // The drop-down cells and the button cell both show the translated display key. The button
        // cell needs its own cell because the closed combo box renders its value separately. Empty
        // or null cells get no text, so a reused cell does not keep an old label.
        cbType.setCellFactory(param -> new ListCell<PickListItemType>() {
            @Override
            protected void updateItem(PickListItemType item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(Translation.translate(item.getDisplay()));
                } else {
                    setText(null);
                }
            }
        });
        cbType.setButtonCell(new ListCell<PickListItemType>() {
            @Override
            protected void updateItem(PickListItemType item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(Translation.translate(item.getDisplay()));
                } else {
                    setText(null);
                }
            }
        });
        // When the affiliate popup closes, the lower levels' checks are saved first. The
        // warehouse, area and place answers started by loadWarehouses can then check again
        // whatever is still offered. With no affiliate checked, every lower level is emptied
        // instead of reloaded.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String afiliateIds = getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            areaFromSearchIds = getAreaFromIds();
            areaToSearchIds = getAreaToIds();
            placeFromSearchIds = getPlaceFromIds();
            placeToSearchIds = getPlaceToIds();
            if (afiliateIds != null) {
                loadWarehouses(afiliateIds);
            } else {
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
        // checked warehouses are loaded. With no warehouse checked, areas and places are emptied.
        cbWarehouse.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String warehouseIds = getWarehouseIds();
            areaFromSearchIds = getAreaFromIds();
            areaToSearchIds = getAreaToIds();
            placeFromSearchIds = getPlaceFromIds();
            placeToSearchIds = getPlaceToIds();
            if (warehouseIds != null) {
                loadStorageAreas(warehouseIds);
            } else {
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
        // Saves the from-place checks and reloads the from places of the checked from areas, or
        // empties them when no from area is checked.
        cbAreaFrom.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String areaIds = getAreaFromIds();
            placeFromSearchIds = getPlaceFromIds();
            if (areaIds != null) {
                loadStoragePlacesFrom(areaIds);
            } else {
                cbPlaceFrom.getCheckModel().clearChecks();
                cbPlaceFrom.getItems().clear();
            }
        });
        // Mirror of the from-area handler for the to side.
        cbAreaTo.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String areaIds = getAreaToIds();
            placeToSearchIds = getPlaceToIds();
            if (areaIds != null) {
                loadStoragePlacesTo(areaIds);
            } else {
                cbPlaceTo.getCheckModel().clearChecks();
                cbPlaceTo.getItems().clear();
            }
        });
        // Each table gets its own metadata and reports sort changes to handleSortChanged.
        modelMetaData = ModelMetaDataCache.getInstance().get("picklistitem_history");
        confirmPickListItemListTable.setSortListener(this);
        confirmPickListItemListTable.init(modelMetaData, this);
        confirmPickListItemListTable.setCursor(Cursor.DEFAULT);
        modelMetaData = ModelMetaDataCache.getInstance().get("picklistitem_history_cancel");
        cancelPickListItemListTable.setSortListener(this);
        cancelPickListItemListTable.init(modelMetaData, this);
        cancelPickListItemListTable.setCursor(Cursor.DEFAULT);
    }

    /**
     * Sends two requests built from the same filter widgets: the current page of confirmed items,
     * and all cancelled items further down. The order argument applies only to the confirmed
     * request. When it is null or empty, the confirmed table's own sort is used.
     */
    @Override
    public void getList(List<String> order, int start, int count) {
        if (order == null || order.size() == 0) {
            order = confirmPickListItemListTable.getSort();
        }

        FilteredTableRequest paramsConfirm = new FilteredTableRequest();
        Map<String, Object> filterMapConfirm = paramsConfirm.getFilterMap();
        // Ids are read from the widgets, not from the saved fields, so the request reflects what
        // is checked right now.
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaFromIds = getAreaFromIds();
        String placeFromIds = getPlaceFromIds();
        String areaToIds = getAreaToIds();
        String placeToIds = getPlaceToIds();

        // A picked type is sent as its number. Otherwise the asInt values of the three types are
        // sent comma-joined, with no spaces.
        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMapConfirm.put("typeId", String.valueOf(cbType.getSelectionModel().getSelectedItem().asInt()));
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(PickListItemType.REPLENISHMENT.asInt())
                    .append(",")
                    .append(PickListItemType.MOVEMENT.asInt())
                    .append(",")
                    .append(PickListItemType.RECEPTION.asInt());

            filterMapConfirm.put("typeId", sb.toString());
        }

        // The status is the only filter that differs in meaning between the two requests: CONFIRM
        // here, CANCEL for the cancelled request.
        filterMapConfirm.put("statusId", String.valueOf(PickListItemStatus.CONFIRM.asInt()));

        if (afiliateIds != null) {
            filterMapConfirm.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMapConfirm.put("warehouseIds", warehouseIds);
        }
        if (areaFromIds != null) {
            filterMapConfirm.put("areaFromIds", areaFromIds);
        }
        if (placeFromIds != null) {
            filterMapConfirm.put("placeFromIds", placeFromIds);
        }
        if (areaToIds != null) {
            filterMapConfirm.put("areaToIds", areaToIds);
        }
        if (placeToIds != null) {
            filterMapConfirm.put("placeToIds", placeToIds);
        }
        // A blank text field adds no key; non-empty text is sent as typed, without trimming.
        if (tfCode.getText() != null && !tfCode.getText().equals("")) {
            filterMapConfirm.put("assignmentCode", tfCode.getText());
        }
        if (tfOrderCode.getText() != null && !tfOrderCode.getText().equals("")) {
            filterMapConfirm.put("orderCode", tfOrderCode.getText());
        }
        if (tfRouteCode.getText() != null && !tfRouteCode.getText().equals("")) {
            filterMapConfirm.put("routeCode", tfRouteCode.getText());
        }
        if (tfProductArticleNumber.getText() != null && !tfProductArticleNumber.getText().equals("")) {
            filterMapConfirm.put("productArticle", tfProductArticleNumber.getText());
        }
        if (tfProductName.getText() != null && !tfProductName.getText().equals("")) {
            filterMapConfirm.put("productName", tfProductName.getText());
        }
        // Dates go as year-month-day text, and an unset picker adds no bound.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateFrom.getValue() != null) {
            filterMapConfirm.put("fromFinishDate", dpdateFrom.getValue().format(df));
        }
        if (dpdateTo.getValue() != null) {
            filterMapConfirm.put("toFinishDate", dpdateTo.getValue().format(df));
        }
        // The chosen employee goes under employeeId here, but under userEmployeeId in the
        // cancelled request.
        if (employee != null) {
            filterMapConfirm.put("employeeId", employee.getId());
        }

        // Paging for the confirmed table comes from the caller's start and count.
        paramsConfirm.setOrder(order);
        paramsConfirm.setStart(start);
        paramsConfirm.setCount(count);
        PostPickListItemListRequest reqConfirm = new PostPickListItemListRequest(paramsConfirm, this, REQ_CONFIRM_PICKLISTITEM_LIST);
        reqConfirm.makeRequest();

        // The cancelled request uses the cancelled table's own sort, whatever order was passed in.
        order = cancelPickListItemListTable.getSort();
        FilteredTableRequest paramsCancel = new FilteredTableRequest();
        Map<String, Object> filterMapCancel = paramsCancel.getFilterMap();

        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMapCancel.put("typeId", String.valueOf(cbType.getSelectionModel().getSelectedItem().asInt()));
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(PickListItemType.REPLENISHMENT.asInt())
                    .append(",")
                    .append(PickListItemType.MOVEMENT.asInt())
                    .append(",")
                    .append(PickListItemType.RECEPTION.asInt());

            filterMapCancel.put("typeId", sb.toString());
        }

        filterMapCancel.put("statusId", String.valueOf(PickListItemStatus.CANCEL.asInt()));

        if (afiliateIds != null) {
            filterMapCancel.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMapCancel.put("warehouseIds", warehouseIds);
        }
        if (areaFromIds != null) {
            filterMapCancel.put("areaFromIds", areaFromIds);
        }
        if (placeFromIds != null) {
            filterMapCancel.put("placeFromIds", placeFromIds);
        }
        if (areaToIds != null) {
            filterMapCancel.put("areaToIds", areaToIds);
        }
        if (placeToIds != null) {
            filterMapCancel.put("placeToIds", placeToIds);
        }
        if (tfCode.getText() != null && !tfCode.getText().equals("")) {
            filterMapCancel.put("assignmentCode", tfCode.getText());
        }
        if (tfOrderCode.getText() != null && !tfOrderCode.getText().equals("")) {
            filterMapCancel.put("orderCode", tfOrderCode.getText());
        }
        if (tfRouteCode.getText() != null && !tfRouteCode.getText().equals("")) {
            filterMapCancel.put("routeCode", tfRouteCode.getText());
        }
        if (tfProductArticleNumber.getText() != null && !tfProductArticleNumber.getText().equals("")) {
            filterMapCancel.put("productArticle", tfProductArticleNumber.getText());
        }
        if (tfProductName.getText() != null && !tfProductName.getText().equals("")) {
            filterMapCancel.put("productName", tfProductName.getText());
        }
        if (dpdateFrom.getValue() != null) {
            filterMapCancel.put("fromFinishDate", dpdateFrom.getValue().format(df));
        }
        if (dpdateTo.getValue() != null) {
            filterMapCancel.put("toFinishDate", dpdateTo.getValue().format(df));
        }
        if (employee != null) {
            filterMapCancel.put("userEmployeeId", employee.getId());
        }

        // Start 0 and count -1 are sent instead of the page values, so this table does not follow
        // the scroll paging.
        paramsCancel.setOrder(order);
        paramsCancel.setStart(0);
        paramsCancel.setCount(-1);
        PostPickListItemListRequest reqCancel = new PostPickListItemListRequest(paramsCancel, this, REQ_CANCEL_PICKLISTITEM_LIST);
        reqCancel.makeRequest();
    }

    @FXML
    private void handleTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) {
            return;
        }
    }

    /**
     * Builds the confirmed-items filter from the widgets and requests every matching row (start 0,
     * count -1) in the confirmed table's sort. The rows are not displayed. They are written to a
     * spreadsheet when the REQ_PICKLISTITEM_LIST_EXPORT answer arrives in responseDone.
     */
    public void handleExportConfirmButton(ActionEvent actionEvent) {
        List<String> order = confirmPickListItemListTable.getSort();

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
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(PickListItemType.REPLENISHMENT.asInt())
                    .append(",")
                    .append(PickListItemType.MOVEMENT.asInt())
                    .append(",")
                    .append(PickListItemType.RECEPTION.asInt());

            filterMap.put("typeId", sb.toString());
        }

        filterMap.put("statusId", String.valueOf(PickListItemStatus.CONFIRM.asInt()));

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
        if (employee != null) {
            filterMap.put("employeeId", employee.getId());
        }

        params.setOrder(order);
        params.setStart(0);
        params.setCount(-1);
        PostPickListItemListExportRequest req = new PostPickListItemListExportRequest(params, this, REQ_PICKLISTITEM_LIST_EXPORT);
        req.makeRequest();
    }

    /**
     * Lets the user edit the confirmed table's column settings. If the dialog is not confirmed,
     * the current metadata is kept, but the table is still rebuilt and the metadata is still sent
     * to the server.
     */
    public void handleConfirmListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = confirmPickListItemListTable.getMetaData();
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
        }
        // Rows are copied before init so the rebuilt table can be refilled with the same data
        // without a new list request.
        List<PickListItem> pickListItems = new ArrayList<>();
        for (PickListItem pickListItem : confirmPickListItemListTable.getItems()) {
            pickListItems.add(new PickListItem(pickListItem));
        }
        confirmPickListItemListTable.init(md, this);
        confirmPickListItemListTable.getItems().addAll(pickListItems);
        confirmPickListItemListTable.refresh();
        confirmPickListItemListTable.updateWidth(confirmPickListItemListTable.getWidth());
        confirmPickListItemListTable.setCursor(Cursor.DEFAULT);
        // The answer returns under REQ_SAVE_MODELMETADATA, which has no branch in responseDone, so
        // it reaches only the latch check at the end of that method.
        PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
        req.makeRequest();
    }

    /**
     * Writes the cancelled table, as currently loaded, to a new temporary .xlsx file and opens it
     * with the desktop's default application. A failure to create or open the file is rethrown as
     * an unchecked exception.
     */
    public void handleExportCancelButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("CancelAssignmentsList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, cancelPickListItemListTable);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same rebuild-and-save steps as handleConfirmListSettingsButton, applied to the cancelled
     * table.
     */
    public void handleCancelListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = cancelPickListItemListTable.getMetaData();
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
        }
        List<PickListItem> pickListItems = new ArrayList<>();
        for (PickListItem pickListItem : cancelPickListItemListTable.getItems()) {
            pickListItems.add(new PickListItem(pickListItem));
        }        
        cancelPickListItemListTable.init(md, this);
        cancelPickListItemListTable.getItems().addAll(pickListItems);
        cancelPickListItemListTable.refresh();
        cancelPickListItemListTable.updateWidth(cancelPickListItemListTable.getWidth());
        cancelPickListItemListTable.setCursor(Cursor.DEFAULT);
        PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
        req.makeRequest();
    }

    /**
     * Enter is ignored. Vertical navigation keys, including keypad and page keys, go to
     * handleScroll so the base class paging can follow the keyboard.
     */
    @FXML
    private void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            return;
        } else if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP
                || ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    @Override
    public void editObject(PickListItem pickListItem) { }

    @Override
    public void removeObject(PickListItem pickListItem) { }

    /**
     * Restores the selection after a reload by matching ids, because the reloaded rows are new
     * objects. It selects the first row with that id and does nothing when the id is gone.
     */
    private void selectObjectById(UUID id) {
        ObservableList<PickListItem> rows = confirmPickListItemListTable.getItems();
        for (PickListItem pickListItem : rows) {
            if (pickListItem.getId().equals(id)) {
                confirmPickListItemListTable.getSelectionModel().select(pickListItem);
                return;
            }
        }
    }

    /**
     * Routes each answer by its key. Widget updates are queued with Platform.runLater to run on
     * the JavaFX application thread, while the latch is counted down on the calling thread. The
     * count can therefore reach zero before the queued updates have run. The closing runLater is
     * queued after them, so they have finished by the time it checks listRequest.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // The admin and employee affiliate answers are handled the same way.
        if ((reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE))) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                // A single affiliate is checked automatically. Otherwise, affiliates whose id text
                // occurs in the saved string are checked again; for example, saved "A,B" with a
                // new list of A and C checks only A.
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
                // Any checked affiliate starts the warehouse reload, continuing the chain that
                // refreshContent counted.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }

                // The list is reloaded here only when no affiliate stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && (affiliateIds == null && affiliateSearchIds != null)) {
                    listRequest = false;
                    getList(confirmPickListItemListTable.getSort(), startRow, rowsCount);
                }
            });
            // Counted down immediately, before the queued update above has run.
            requestsToSent.countDown();
            logger.debug("Affiliates loaded MovementHistoryListController");
        }
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);

            Platform.runLater(() -> {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbWarehouse.getItems().addAll(rows);
                // Same restore rule as the affiliate level: a lone warehouse is checked, otherwise
                // the saved ids are checked again, and any check starts the storage-area reload.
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
                // If warehouses were saved but none is checked now, the area answer that
                // refreshContent counted will never come. The latch could then not reach zero, so
                // the list is loaded here instead.
                if (listRequest && (warehouseIds == null && warehouseSearchIds != null)) {
                    listRequest = false;
                    getList(confirmPickListItemListTable.getSort(), startRow, rowsCount);
                }
            });
            requestsToSent.countDown();
            logger.debug("Warehouses loaded MovementHistoryListController");
        }
        if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
            List<ClientStorageArea> storageAreasList = (List<ClientStorageArea>) resultInstance;
            ObservableList<ClientStorageArea> rows = FXCollections.observableArrayList(storageAreasList);

            // One area list fills both the from and the to combo, so index i is the same area on
            // both sides, and each side is checked again from its own saved ids.
            Platform.runLater(() -> {
                cbAreaFrom.getCheckModel().clearChecks();
                cbAreaFrom.getItems().clear();
                cbAreaTo.getCheckModel().clearChecks();
                cbAreaTo.getItems().clear();
                cbAreaFrom.getItems().addAll(rows);
                cbAreaTo.getItems().addAll(rows);
                for (int i = 0; i < storageAreasList.size(); i++) {
                    if (areaFromSearchIds != null && areaFromSearchIds.indexOf(storageAreasList.get(i).getId().toString()) >= 0) {
                        cbAreaFrom.getCheckModel().check(i);
                    }
                    if (areaToSearchIds != null && areaToSearchIds.indexOf(storageAreasList.get(i).getId().toString()) >= 0) {
                        cbAreaTo.getCheckModel().check(i);
                    }
                }
                // A single area is checked on both sides after the saved ids are applied, so it
                // ends up checked even when nothing was saved.
                if (storageAreasList.size() == 1) {
                    cbAreaFrom.getCheckModel().check(0);
                    cbAreaTo.getCheckModel().check(0);
                }
                String areaFromIds = getAreaFromIds();
                String areaToIds = getAreaToIds();
                // Each side that has checks reloads only its own place combo.
                if (areaFromIds != null) {
                    loadStoragePlacesFrom(areaFromIds);
                }
                if (areaToIds != null) {
                    loadStoragePlacesTo(areaToIds);
                }
                // Reload the list when either the from side or the to side has saved areas but none
                // checked now, using the same rule as the affiliate level.
                if (listRequest &&
                        ((areaFromIds == null && areaFromSearchIds != null) ||
                        (areaToIds == null && areaToSearchIds != null))) {
                    listRequest = false;
                    getList(confirmPickListItemListTable.getSort(), startRow, rowsCount);
                }            
            });
            requestsToSent.countDown();
            logger.debug("StorageAreas loaded MovementHistoryListController");
        }
        if (reqKey.equals(REQ_STORAGE_PLACE_AREA_FROM_LIST)) {
            List<ClientStoragePlace> storagePlaceList = (List<ClientStoragePlace>) resultInstance;
            ObservableList<ClientStoragePlace> rows = FXCollections.observableArrayList(storagePlaceList);

            Platform.runLater(() -> {
                // Places end the cascade. Checks are restored from the saved ids, a lone place is
                // checked, and nothing further is requested.
                cbPlaceFrom.getCheckModel().clearChecks();
                cbPlaceFrom.getItems().clear();
                cbPlaceFrom.getItems().addAll(rows);
                for (int i = 0; i < storagePlaceList.size(); i++) {
                    if (placeFromSearchIds != null && placeFromSearchIds.indexOf(storagePlaceList.get(i).getId().toString()) >= 0) {
                        cbPlaceFrom.getCheckModel().check(i);
                    }
                }
                if (storagePlaceList.size() == 1) {
                    cbPlaceFrom.getCheckModel().check(0);
                }
            });
            requestsToSent.countDown();
            logger.debug("StoragePlaces from loaded MovementHistoryListController");
        }
        if (reqKey.equals(REQ_STORAGE_PLACE_AREA_TO_LIST)) {
            List<ClientStoragePlace> storagePlaceList = (List<ClientStoragePlace>) resultInstance;
            ObservableList<ClientStoragePlace> rows = FXCollections.observableArrayList(storagePlaceList);

            Platform.runLater(() -> {
                // Mirror of the from-place branch for the to side.
                cbPlaceTo.getCheckModel().clearChecks();
                cbPlaceTo.getItems().clear();
                cbPlaceTo.getItems().addAll(rows);
                for (int i = 0; i < storagePlaceList.size(); i++) {
                    if (placeToSearchIds != null && placeToSearchIds.indexOf(storagePlaceList.get(i).getId().toString()) >= 0) {
                        cbPlaceTo.getCheckModel().check(i);
                    }
                }
                if (storagePlaceList.size() == 1) {
                    cbPlaceTo.getCheckModel().check(0);
                }
            });
            requestsToSent.countDown();
            logger.debug("StoragePlaces to loaded MovementHistoryListController");
        }
        if (REQ_CONFIRM_PICKLISTITEM_LIST.equals(reqKey)) {
            FilteredTableResponse<PickListItem> resp = (FilteredTableResponse<PickListItem>) resultInstance;
            ObservableList<PickListItem> rows = FXCollections.observableArrayList(resp.getRows());
            // listRequest is cleared here, on the calling thread, so the latch check at the end
            // does not send the list again.
            listRequest = false;
            int rowCount = resp.getFullCount();

            Platform.runLater(() -> {
                // The selection and the first visible index are read before the rows are replaced.
                // The selection can then be restored by id, and lastScrollIndex keeps the first
                // visible row for the scroll logic.
                totalRows = rowCount;
                PickListItem pickListItem = confirmPickListItemListTable.getSelectionModel().getSelectedItem();
                lastScrollIndex = confirmPickListItemListTable.getFirstVisibleIndex();
                confirmPickListItemListTable.getItems().clear();
                confirmPickListItemListTable.setItems(rows);
                confirmPickListItemListTable.refresh();
                confirmPickListItemListTable.setCursor(Cursor.DEFAULT);
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d",
                        loadedRows, startRow));
                // Shows the displayed range and the total. For example, startRow 50 with 25 rows
                // loaded out of 120 gives "51 - 75" and 120. With a total of 0, the first number
                // is 0.
                lCountConfirmRows.setText(Translation.translate("common.browsing") +
                        " " + (totalRows > 0 ? (startRow + 1) : 0) +
                        " - " + (startRow + loadedRows) +
                        " " + Translation.translate("common.from") + " " + totalRows);
                if (pickListItem != null) {
                    selectObjectById(pickListItem.getId());
                }
                addScrollBarListener();
            });
            requestsToSent.countDown();
            logger.debug("List loaded MovementHistoryListController");
        }
        if (REQ_CANCEL_PICKLISTITEM_LIST.equals(reqKey)) {
            FilteredTableResponse<PickListItem> resp = (FilteredTableResponse<PickListItem>) resultInstance;
            ObservableList<PickListItem> rows = FXCollections.observableArrayList(resp.getRows());
            listRequest = false;
            int rowCount = resp.getFullCount();

            // The cancelled list always shows from 1 to the number of rows received; for example,
            // 8 rows out of 8 give "1 - 8" and 8. The previous selection is looked up by id among
            // the new rows.
            Platform.runLater(() -> {
                PickListItem pickListItem = cancelPickListItemListTable.getSelectionModel().getSelectedItem();
                cancelPickListItemListTable.getItems().clear();
                cancelPickListItemListTable.setItems(rows);
                cancelPickListItemListTable.refresh();
                cancelPickListItemListTable.setCursor(Cursor.DEFAULT);
                int cancelLoadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d",
                        cancelLoadedRows, 0));
                lCountCancelRows.setText(Translation.translate("common.browsing") +
                        " " + (rowCount > 0 ? 1 : 0) +
                        " - " + cancelLoadedRows +
                        " " + Translation.translate("common.from") + " " + rowCount);
                if (pickListItem != null) {
                    for (PickListItem row : rows) {
                        if (row.getId().equals(pickListItem.getId())) {
                            cancelPickListItemListTable.getSelectionModel().select(row);
                            break;
                        }
                    }
                }
                addScrollBarListener();
            });
            requestsToSent.countDown();
            logger.debug("List loaded MovementHistoryListController");
        }
        if (reqKey.equals(REQ_PICKLISTITEM_LIST_EXPORT)) {
            FilteredTableResponse<PickListItem> resp = (FilteredTableResponse<PickListItem>) resultInstance;
            ObservableList<PickListItem> rows = FXCollections.observableArrayList(resp.getRows());
            // The rows go into a table that is never displayed, set up with the confirmed history
            // metadata so the sheet gets those columns. That table is written to a new temporary
            // .xlsx file, which the desktop then opens. This branch does not count down the latch.
            ModelTable<PickListItem> tblExport = new ModelTable<PickListItem>();
            tblExport.init(ModelMetaDataCache.getInstance().get("picklistitem_history"), this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);
            File file = null;
            try {
                file = File.createTempFile("ConfirmationAssignmentsList", ".xlsx");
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

        // A count above zero means filter answers are still pending, so the list has to wait.
        // Reaching the else means the count is zero, so await returns at once.
        if (requestsToSent.getCount() > 0) {
            return;
        } else {
            try {
                requestsToSent.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Queued behind the updates above, so listRequest is checked only after the cascade's own
        // fallback reload may have cleared it.
        Platform.runLater(()-> {
            if (listRequest) {
                getList(confirmPickListItemListTable.getSort(), startRow, rowsCount);
            }
        });
    }

    /**
     * For a failed filter list, counts down the latch for that list and for every answer that
     * refreshContent counted further down its chain. If that brings the count to zero, the
     * deferred list is loaded. Every error, whether from a filter list or not, is then turned into
     * a message and shown in an alert.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        if (requestsToSent != null && (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_LIST.equals(reqKey) || REQ_STORAGEAREA_FOR_WAREHOUSE_LIST.equals(reqKey) || REQ_STORAGE_PLACE_AREA_FROM_LIST.equals(reqKey) || REQ_STORAGE_PLACE_AREA_TO_LIST.equals(reqKey))) {
            // A failed filter list counts as answered, together with the dependent lists it
            // would have requested.
            requestsToSent.countDown();
            boolean affiliate = (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey));
            boolean area = affiliate || REQ_WAREHOUSE_LIST.equals(reqKey) || REQ_STORAGEAREA_FOR_WAREHOUSE_LIST.equals(reqKey);
            // These mirror the increments in refreshContent: saved affiliates stand for the
            // warehouse answer, saved warehouses for the area answer, and saved from and to areas
            // for the two place answers. For example, if the warehouse list fails with warehouses
            // and from areas saved, the count goes down by 1 for itself, 1 for areas and 1 for
            // from places, 3 in all.
            if (affiliate && affiliateSearchIds != null) requestsToSent.countDown();
            if ((affiliate || REQ_WAREHOUSE_LIST.equals(reqKey)) && warehouseSearchIds != null) requestsToSent.countDown();
            if (area && areaFromSearchIds != null) requestsToSent.countDown();
            if (area && areaToSearchIds != null) requestsToSent.countDown();
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(confirmPickListItemListTable.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        // The error message may carry a server response as JSON. When it parses, its message key
        // is translated, and its data, if any, is formatted into the translated text.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            if (error.getMessage() != null) {
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            }
        } catch (JsonProcessingException | IllegalArgumentException e) {
            // Not a server response; fall back to the exception message
            logger.debug("Error message is not a server response", e);
        }
        // If formatting with the data throws, the plain translation is used. Without a server
        // response, the localized message is preferred, then the plain message, then a generic
        // translated text when both are null.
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
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null)
            msg = Translation.translate("error.server.unknown");
        else
            msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();

        // The lambda needs an effectively final value, so msg is copied before the alert is queued
        // for the JavaFX application thread.
        String finalMsg = msg;
        Platform.runLater(()-> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Ignored until a search has been run. After that, any sort change on either table returns to
     * the first page, resets the old paging values and the loaded count, and reloads with the
     * confirmed table's current sort rather than the passed fields. The cancelled list reloads as
     * well, because getList always sends both requests.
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
        getList(confirmPickListItemListTable.getSort(), startRow, rowsCount);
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
     * Marks that a search has been run, which also lets later refreshes and sort changes reload
     * the list, then loads the first page through handleSortChanged.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        handleSortChanged(confirmPickListItemListTable.getSort());
    }

    /**
     * Only an OK result replaces the employee filter; closing the dialog any other way keeps the
     * previous choice.
     */
    public void handleEmployeeChoice(ActionEvent actionEvent) {
        EmployeeChoiceDialog dlg = new EmployeeChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (!ButtonType.OK.equals(dlg.getResult())) {
            return;
        }
        employee = dlg.getSelectedEmployee();
        tfEmployee.setText(employee.toString());
    }

    /**
     * Resets every filter widget without reloading the list; the next search uses the cleared
     * values.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        cbType.getSelectionModel().select(null);
        // A lone affiliate stays checked, and its warehouses stay listed. Warehouse checks survive
        // only when there is at most one affiliate and at most one warehouse.
        if (cbAffiliate.getItems().size() > 1) {
            cbAffiliate.getCheckModel().clearChecks();
        }
        if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) {
            cbWarehouse.getCheckModel().clearChecks();
        }
        // Areas and places are always emptied; closing the warehouse popup with a check loads them
        // again.
        cbAreaFrom.getCheckModel().clearChecks();
        cbPlaceFrom.getCheckModel().clearChecks();
        cbAreaTo.getCheckModel().clearChecks();
        cbPlaceTo.getCheckModel().clearChecks();
        if (cbAffiliate.getItems().size() > 1) {
            cbWarehouse.getItems().clear();
        }
        cbAreaFrom.getItems().clear();
        cbPlaceFrom.getItems().clear();
        cbAreaTo.getItems().clear();
        cbPlaceTo.getItems().clear();
        tfOrderCode.setText("");
        tfRouteCode.setText("");
        tfCode.setText("");
        tfProductArticleNumber.setText("");
        tfProductName.setText("");
        dpdateFrom.setValue(null);
        dpdateTo.setValue(null);
        // Dropping the saved ids keeps a later refresh from checking the old selections again.
        affiliateSearchIds = null;
        warehouseSearchIds = null;
        areaFromSearchIds = null;
        areaToSearchIds = null;
        placeFromSearchIds = null;
        placeToSearchIds = null;
        employee = null;
        tfEmployee.setText("");
    }
}
