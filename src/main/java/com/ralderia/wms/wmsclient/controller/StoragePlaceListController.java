/*
 * Shows storage places in a paged JavaFX table, filtered by a cascade of check lists (affiliate,
 * then warehouse, then storage area, then place), by place types and by three blocked/active
 * drop-downs. Each network request is created with this controller as its callback and a key
 * string, and responseDone or responseError branches on that key, moving widget work onto the FX
 * thread with Platform.runLater. refreshContent saves the checked ids, reloads the filter lists
 * and counts the expected list responses in a CountDownLatch. Each arriving list restores the
 * saved checks and requests the next level, and the listRequest flag lets the rows reload once the
 * filters settle. No rows are requested until the search button sets searchDown, and paging fields
 * such as startRow and rowsCount are inherited from DataScrollableController.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.SPType;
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
import com.ralderia.wms.wmsclient.net.request.DeleteStoragePlaceRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetSPTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehousesRequest;
import com.ralderia.wms.wmsclient.net.request.GetStoragePlaceAreasListRequest;
import com.ralderia.wms.wmsclient.net.request.GetStoragePlaceListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostStoragePlaceListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostStoragePlaceListRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ExportStoragePlacesDialog;
import com.ralderia.wms.wmsclient.stage.ImportStoragePlacesDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.StoragePlaceEditDialog;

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
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Results arrive typed as Object, so each branch of responseDone casts the result to the type that
 * its request key implies.
 */
public class StoragePlaceListController extends DataScrollableController<ClientStoragePlace> implements
        ContentTabController,
        NetworkCallback<Object>, TableSortListener, ModelTableController<ClientStoragePlace> {

    /**
     * Each request passes one of these keys and gets it back in responseDone or responseError, so
     * the keys must stay distinct for the branches there to tell the responses apart.
     */
    private static final String REQ_STORAGEPLACE_LIST = "storageplace_list";
    private static final String REQ_STORAGEPLACE_LIST_EXPORT = "storageplace_list_export";
    private static final String REQ_STORAGEPLACE_ALL_LIST = "storageplace_all_list";
    private static final String REQ_STORAGEPLACE_FILTERED_LIST = "storageplace_filtered_list";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_STORAGEPLACE_TYPE_LIST = "storageplace_type_list";
    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private static final String REQ_STORAGE_PLACE_AREA_LIST = "storageplace_area_list";

    private static final String REQ_STORAGEPLACE_DELETE = "storageplace_delete";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";

    private final Logger logger = LoggerFactory.getLogger(StoragePlaceListController.class);
    /**
     * Fetched from the metadata cache under "storageplace" in the constructor and used for the
     * permission checks, the table columns and the off-screen export table.
     */
    private final ModelMetaData modelMetaData;
    @FXML
    public Button bnAdd;
    @FXML
    public Button bnExport;
    @FXML
    private Button bnExportExcel;
    @FXML
    public Button bnImport;
    @FXML
    Label lCountRows;
    @FXML
    public ModelTable<ClientStoragePlace> tblStoragePlaces;
    @FXML
    private CheckComboBox<SPType> cbType;
    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;
    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;
    @FXML
    private CheckComboBox<ClientStorageArea> cbArea;
    @FXML
    private CheckComboBox<ClientStoragePlace> cbPlace;
    /**
     * These raw combo boxes hold translated label strings, not booleans; each is paired with a map
     * from the Boolean filter value to its label, and getList finds the Boolean by comparing
     * labels.
     */
    @FXML
    private ComboBox cbReceiving;
    /**
     * Keys true and false map to the two labels filled in by init; the two labels must differ for
     * the reverse lookup in getList to tell them apart.
     */
    private final Map<Boolean,String> receivingMap = new HashMap<>();
    @FXML
    private ComboBox cbShipping;
    private final Map<Boolean, String> shippingMap = new HashMap<>();
    @FXML
    private ComboBox cbInventory;
    /**
     * Filled in init from the blockedInventory translation keys, true first and false second, like
     * the other two maps.
     */
    private final Map<Boolean, String> inventoryMap = new HashMap<>();

    /**
     * Both are set only in init; tabHolder supplies the owner window for every dialog, so no
     * dialog can be opened before init has run.
     */
    private TabHolder tabHolder;
    private ContentTab contentTab;

    private Employee currEmployee;

    /**
     * Computed once in the constructor from the session employee; init hides the buttons that
     * these flags do not allow.
     */
    private boolean permissionToEdit;
    private boolean permissionToAdd;
    private boolean permissionToDelete;
    /**
     * Set by refreshContent when a search is active and filter lists are being reloaded, so that
     * the row request waits for them; whichever handler reloads the rows first clears it, and
     * every row response also clears it.
     */
    private boolean listRequest = false;
    /**
     * Stays false until the search button is pressed; while false, refreshContent and
     * handleSortChanged request no rows.
     */
    private boolean searchDown = false;
    /**
     * Comma-joined ids saved before the lists are cleared and reloaded, used to re-check the
     * matching items when fresh lists arrive; null means nothing is saved for that level.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String areaSearchIds;
    private String placeSearchIds;

    private String typeSearchIds;

    /**
     * Counts the list responses that refreshContent expects; every filter-list and row response
     * counts down once, and each refresh replaces it with a new latch.
     */
    private CountDownLatch requestsToSent;


    /**
     * Reads the session employee and the cached metadata, so both must be available before the
     * controller is created; adding and editing both depend on the WRITE permission, deleting on
     * DELETE.
     */
    public StoragePlaceListController() {
        modelMetaData = ModelMetaDataCache.getInstance().get("storageplace");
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

    }

    /**
     * Joins the ids of the checked affiliates with commas in the order of the checked list, for
     * example ids A and B give "A,B"; with nothing checked it returns null rather than an empty
     * string, and callers treat null as no filter.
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
     * Same joining as getAffiliateIds, over the checked warehouses.
     */
    private String getWarehouseIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Warehouse> warehouses = cbWarehouse.getCheckModel().getCheckedItems();
        for (Warehouse wh : warehouses) {
            if (!sb.toString().equals(""))
                sb.append(",");
            sb.append(wh.getId().toString());
        }
        if (!sb.toString().equals("")) {
            return sb.toString();
        }
        return null;
    }

    /**
     * Same joining as getAffiliateIds, over the checked storage areas.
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
     * Same joining as getAffiliateIds, over the checked places.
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

    /**
     * Same joining as getAffiliateIds, over the checked place types.
     */
    private String getTypeIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<SPType> spTypes = cbType.getCheckModel().getCheckedItems();
        for (SPType spType : spTypes) {
            if (!sb.toString().equals("")) {
                sb.append(",");
            }
            sb.append(spType.getId().toString());
        }
        if (!sb.toString().equals("")) {
            return sb.toString();
        }
        return null;
    }

    /**
     * Must run after FXML injection, because it wires the filter cascade and the table to the
     * injected controls.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        setTable(tblStoragePlaces);

        // Runs when the affiliate popup closes, not on each check. The lower-level checks are
        // saved before loadWarehouses clears them, so the warehouse response can restore those
        // still present; with no affiliate checked, every lower level is emptied.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String afiliateIds = getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            areaSearchIds = getAreaIds();
            placeSearchIds = getPlaceIds();

            if (afiliateIds != null) {
                loadWarehouses(afiliateIds);
            } else {
                cbWarehouse.getCheckModel().clearChecks();
                cbArea.getCheckModel().clearChecks();
                cbPlace.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbArea.getItems().clear();
                cbPlace.getItems().clear();
            }
        });

        // Same pattern one level down: area and place checks are saved, and then areas are
        // reloaded for the checked warehouses or both lower lists are emptied.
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


        // Last level of the cascade: place checks are saved before the places of the checked areas
        // are reloaded, or the place list is emptied when no area is checked.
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

        // The blocked label is listed first and the active label second; the same order is used
        // for shipping.
        receivingMap.put(true, Translation.translate("storageplace.blocked"));
        receivingMap.put(false, Translation.translate("storageplace.active"));
        ObservableList<String> optionsReceiving =
                FXCollections.observableArrayList(
                    receivingMap.get(true),
                    receivingMap.get(false)
                );
        cbReceiving.setItems(optionsReceiving);

        shippingMap.put(true, Translation.translate("storageplace.blocked"));
        shippingMap.put(false, Translation.translate("storageplace.active"));
        ObservableList<String> optionsShipping = FXCollections.observableArrayList(
                shippingMap.get(true),
                shippingMap.get(false)
        );
        cbShipping.setItems(optionsShipping);

        inventoryMap.put(true, Translation.translate("storageplace.blockedInventory.active"));
        inventoryMap.put(false, Translation.translate("storageplace.blockedInventory.blocked"));
        ObservableList<String> optionsInventory = FXCollections.observableArrayList(
                inventoryMap.get(true),
                inventoryMap.get(false)
        );
        cbInventory.setItems(optionsInventory);

        // Export and import need both the edit and the delete permission, so missing either hides
        // both buttons.
        if (!permissionToAdd)
            bnAdd.setVisible(false);
        if (!permissionToEdit || !permissionToDelete) {
            bnExport.setVisible(false);
            bnImport.setVisible(false);
        }
        // The table reports header sort changes to handleSortChanged, and init builds the columns
        // from the model metadata.
        tblStoragePlaces.setSortListener(this);
        tblStoragePlaces.init(modelMetaData, this);
        tblStoragePlaces.setCursor(Cursor.DEFAULT);
    }

    /**
     * An empty changedObjectNames means everything is reloaded. Warehouse and storage area changes
     * also reload the affiliate list, because the lower lists are only reloaded through the
     * cascade started by the affiliate response.
     */
    public void refreshContent(List<String> changedObjectNames) {
        // Current checks are saved first, because every list response clears the checks of its
        // combo box before refilling it.
        affiliateSearchIds = getAffiliateIds();
        typeSearchIds = getTypeIds();
        warehouseSearchIds = getWarehouseIds();
        areaSearchIds = getAreaIds();
        placeSearchIds = getPlaceIds();

        int requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetSPTypeListRequest sptReq = null;

        boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate")
                || changedObjectNames.contains("warehouse")
                || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;
            // Administrators get every affiliate; other employees only get the affiliates linked
            // to them.
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }

        boolean spTypeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("sptype");
        if (spTypeChange) {
            requestCount++;
            sptReq = new GetSPTypeListRequest(this, REQ_STORAGEPLACE_TYPE_LIST);
        }

        // Each saved level means the affiliate response is expected to trigger one more list
        // request down the chain. For example, with an empty change list and affiliate, warehouse
        // and area ids all saved, the latch starts at 2 + 3 = 5.
        if (affiliateChange && affiliateSearchIds != null) requestCount++;
        if (affiliateChange && warehouseSearchIds != null) requestCount++;
        if (affiliateChange && areaSearchIds != null) requestCount++;

        requestsToSent = new CountDownLatch(requestCount);

        if (sptReq != null)
            sptReq.makeRequest();

        if (affiliateListRequest != null)
            affiliateListRequest.makeRequest();
        if (affiliateListForEmployeeRequest != null)
            affiliateListForEmployeeRequest.makeRequest();


        // Before the first search no rows are loaded. If lists are being reloaded, the row request
        // is deferred to a response handler through listRequest; otherwise the rows are fetched
        // now, with a fresh latch of 1 for the row response.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;

            } else {
                requestsToSent = new CountDownLatch(1);
                this.getList(tblStoragePlaces.getSort(), this.startRow, this.rowsCount);
            }
        }

    }

    /**
     * Clears the warehouse, area and place checks and items before the request, so stale lower
     * choices cannot be sent while the new warehouses load; the response refills the warehouse
     * list.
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
     * Same as loadWarehouses, one level down: areas and places are emptied, then the areas of the
     * given warehouses are requested.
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
     * Empties the place list, then requests the places of the given areas.
     */
    private void loadStoragePlaces(String areaIds) {
        cbPlace.getCheckModel().clearChecks();
        cbPlace.getItems().clear();
        GetStoragePlaceAreasListRequest req = new GetStoragePlaceAreasListRequest(areaIds, this, REQ_STORAGE_PLACE_AREA_LIST);
        req.makeRequest();
    }


    /**
     * Builds the filter from the widgets as they are now, not from the saved search ids; an empty
     * or missing sort falls back to the table's current sort.
     */
    @Override
    public void getList(List<String> order, int start, int count) {
        if (order == null || order.size() == 0)
            order = tblStoragePlaces.getSort();
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaIds = getAreaIds();
        String placeIds = getPlaceIds();
        String typeIds = getTypeIds();

        // Only levels that have checks are added, so an absent key leaves that criterion out of
        // the request.
        if (typeIds != null) {
            filterMap.put("typeIds",typeIds);
        }
        if (afiliateIds != null) filterMap.put("affiliateIds", afiliateIds);
        if (warehouseIds != null) filterMap.put("warehouseIds", warehouseIds);
        if (areaIds != null) filterMap.put("areaIds", areaIds);
        if (placeIds != null) filterMap.put("placeIds", placeIds);

        // Reverse lookup from the selected label to its Boolean. For example, picking the blocked
        // label sends receiving=true. With no selection the value is null, no label equals it, and
        // no receiving filter is sent.
        Boolean selectedOption =
                receivingMap.keySet().stream()
                        .filter(key -> receivingMap.get(key).equals(cbReceiving.getValue()))
                        .findFirst()
                        .orElse(null);
        if (selectedOption != null) {
            filterMap.put("receiving", selectedOption);
        }

        selectedOption =
                shippingMap.keySet().stream()
                        .filter(key -> shippingMap.get(key).equals(cbShipping.getValue()))
                        .findFirst()
                        .orElse(null);
        if (selectedOption != null) {
            filterMap.put("shipping", selectedOption);
        }


        selectedOption =
                inventoryMap.keySet().stream()
                        .filter(key -> inventoryMap.get(key).equals(cbInventory.getValue()))
                        .findFirst()
                        .orElse(null);
        if (selectedOption != null) {
            filterMap.put("inventory", selectedOption);
        }

        params.setFilterMap(filterMap);
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);
        // The answer comes back under the filtered-list key and is handled by the row branch of
        // responseDone.
        PostStoragePlaceListRequest req = new PostStoragePlaceListRequest(params, this, REQ_STORAGEPLACE_FILTERED_LIST);
        req.makeRequest();
    }

    private void getStoragePlaceList() {
        GetStoragePlaceListRequest req = new GetStoragePlaceListRequest(this, REQ_STORAGEPLACE_LIST);
        req.makeRequest();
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
     * Matches by id because a reload fills the table with new objects, so the item selected before
     * the reload is no longer among the rows; if no row has the id, nothing is selected.
     */
    private void selectObjectById(UUID id) {
        ObservableList<ClientStoragePlace> rows = tblStoragePlaces.getItems();
        for (ClientStoragePlace sp : rows) {
            if (sp.getId().equals(id)) {
                tblStoragePlaces.getSelectionModel().select(sp);
                return;
            }
        }
    }

    /**
     * Each response counts down the latch on the calling thread before its UI work is queued, so
     * the latch tracks arrivals rather than finished updates. When the count reaches zero, the
     * last step reloads the rows if listRequest is still set.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {

        if (REQ_AFFIIATE_LIST.equals(reqKey) ||
            (reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE))) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();

                cbAffiliate.getItems().addAll(rows);
                // A single affiliate is checked automatically. Otherwise each affiliate whose id
                // string occurs in the saved comma list is checked again.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else if (affiliateSearchIds != null) {
                    for (int i = 0; i < affiliateList.size(); i++) {
                        if (affiliateSearchIds != null && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0)
                            cbAffiliate.getCheckModel().check(i);
                    }
                }

                // Any checked affiliate continues the cascade, and the warehouse response restores
                // the next level in turn.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null)
                    loadWarehouses(affiliateIds);


                // The list is reloaded here only when no affiliate stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && affiliateIds == null && affiliateSearchIds != null) {
                    listRequest = false;
                    this.getList(tblStoragePlaces.getSort(), this.startRow, this.rowsCount);
                }
            });
            logger.debug("Affiliates loaded...StoragePlaceListController");
        }

        // Handled like the affiliate branch: a single warehouse is auto-checked, saved warehouses
        // are re-checked, and the areas of the checked warehouses are requested.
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
                        if ((warehouseSearchIds != null) && warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0)
                            cbWarehouse.getCheckModel().check(i);
                    }
                }

                String warehouseIds = getWarehouseIds();
                if (warehouseIds != null)
                    loadStorageAreas(warehouseIds);

                // The list is reloaded here only when no warehouse stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    this.getList(tblStoragePlaces.getSort(), this.startRow, this.rowsCount);
                }
            });

            logger.debug("Warehouses loaded...StoragePlaceListController");
        }


        // Types have no lower level, so their saved checks are restored without automatic checking
        // and without a follow-up request.
        if (REQ_STORAGEPLACE_TYPE_LIST.equals(reqKey)) {
            List<SPType> typeList = (List<SPType>) resultInstance;
            requestsToSent.countDown();
            ObservableList<SPType> olist = FXCollections.observableArrayList(typeList);
            Platform.runLater(() -> {
                cbType.getCheckModel().clearChecks();
                cbType.getItems().clear();
                cbType.getItems().addAll(olist);
                for (int i = 0; i < olist.size(); i++) {
                    if (typeSearchIds != null && typeSearchIds.indexOf(olist.get(i).getId().toString()) >= 0) {
                        cbType.getCheckModel().check(i);
                    }
                }
            });
            logger.debug("Types loaded StoragePlaceListController");
        }

        // Areas are auto-checked when only one is returned; otherwise the saved area ids are
        // re-checked before the places of the checked areas are requested.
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
                        if (areaSearchIds != null && areaSearchIds.indexOf(storageAreasList.get(i).getId().toString()) >= 0)
                            cbArea.getCheckModel().check(i);
                    }
                }

                String areaIds = getAreaIds();
                if (areaIds != null) {
                    loadStoragePlaces(areaIds);
                }

                // The list is reloaded here only when no storage area stays checked although some
                // were saved before the refresh. Otherwise the next level restores its checks
                // first, or the end of responseDone reloads.
                if (listRequest && areaIds == null && areaSearchIds != null) {
                    listRequest = false;
                    this.getList(tblStoragePlaces.getSort(), this.startRow, this.rowsCount);
                }

            });

            logger.debug("Storageareas loaded StoragePlaceListController");
        }

        // Saved places are re-checked first; a single place is then checked as well.
        if (reqKey.equals(REQ_STORAGE_PLACE_AREA_LIST)) {
            List<ClientStoragePlace> storagePlaceList = (List<ClientStoragePlace>) resultInstance;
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
                if (storagePlaceList.size() == 1) {
                    cbPlace.getCheckModel().check(0);
                }

                // At the last level the rows are reloaded when checks exist now or were saved,
                // unless the restored ids equal the saved ones as joined strings. If both are
                // null, or the strings are equal, the latch check at the end of responseDone can
                // still reload.
                if (listRequest) {
                    String placeIds = getPlaceIds();
                    if ((placeIds != null || placeSearchIds != null)) {
                        if (placeIds == null || !placeIds.equals(placeSearchIds)) {
                            listRequest = false;
                            this.getList(tblStoragePlaces.getSort(), this.startRow, this.rowsCount);
                        }
                    }
                }
            });
            logger.debug("StoragePlaces loaded OccupancyOfPlacesListController");
        }


        // Row responses for this table arrive under these keys; the response carries one page of
        // rows, the page start and the full count of matching rows.
        if (REQ_STORAGEPLACE_LIST.equals(reqKey) ||
            REQ_STORAGEPLACE_ALL_LIST.equals(reqKey) ||
            reqKey.equals(REQ_STORAGEPLACE_FILTERED_LIST)) {
            FilteredTableResponse<ClientStoragePlace> resp = (FilteredTableResponse<ClientStoragePlace>) resultInstance;
            ObservableList<ClientStoragePlace> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();

            // Also counts down the single-slot latch that refreshContent creates when it fetches
            // rows directly.
            requestsToSent.countDown();
            // The paging state is updated on the UI thread, with the table. For example, start 0,
            // 50 rows loaded and a full count of 120 show "1 - 50 from 120". A full count of 0
            // shows "0 - 0 from 0".
            listRequest = false;
            Platform.runLater(() -> {
                totalRows = rowCount;
                startRow = resp.getStart();
                // The selection and the first visible index are read before the items are
                // replaced, so the selection can be restored by id afterwards.
                ClientStoragePlace sp = tblStoragePlaces.getSelectionModel().getSelectedItem();
                lastScrollIndex = tblStoragePlaces.getFirstVisibleIndex();
                logger.debug(String.format("lastScrollIndex = %d", lastScrollIndex));
                tblStoragePlaces.getItems().clear();
                tblStoragePlaces.setItems(rows);
                tblStoragePlaces.refresh();
                tblStoragePlaces.setCursor(Cursor.DEFAULT);
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));

                lCountRows.setText(Translation.translate("common.browsing") + " " +
                        (totalRows > 0 ? startRow + 1 : 0)  + " - " +
                        (startRow + loadedRows) + " " +
                        Translation.translate("common.from") + " " +
                        totalRows);


                if (sp != null)
                    selectObjectById(sp.getId());

                addScrollBarListener();
            });
            logger.debug("Storageplaces loaded StoragePlaceListController");
        }

        // Sends the model name over the update endpoint so that listeners for storage place
        // changes can refresh; this branch does not reload the table itself.
        if (REQ_STORAGEPLACE_DELETE.equals(reqKey)) {
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("storageplace");
            });
        }

        // Builds an off-screen table with the same metadata, so the spreadsheet has the same
        // columns as the list. It writes a temporary .xlsx file and opens it with the desktop's
        // default application, and IO failures are rethrown unchecked.
        if (reqKey.equals(REQ_STORAGEPLACE_LIST_EXPORT)) {
            FilteredTableResponse<ClientStoragePlace> resp = (FilteredTableResponse<ClientStoragePlace>) resultInstance;
            ObservableList<ClientStoragePlace> rows = FXCollections.observableArrayList(resp.getRows());
            ModelTable<ClientStoragePlace> tblExport = new ModelTable<>();
            tblExport.init(modelMetaData, this);

            tblExport.getItems().clear();
            tblExport.setItems(rows);


            File file = null;
            try {
                file = File.createTempFile("StoragePlaceList", ".xlsx");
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


        // Responses arriving while other counted lists are still outstanding stop here; only once
        // the count is zero does the method go on to the final reload check.
        if (requestsToSent.getCount() > 0) return;


        try {
            requestsToSent.await(15L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Reloads the rows if none of the list handlers has done so already.
        Platform.runLater(() -> {
            if (listRequest) {
                this.getList(tblStoragePlaces.getSort(), this.startRow, this.rowsCount);
            }
        });
    }


    /**
     * Filter-list failures settle the latch, and every failure is reported in an error dialog.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE) || reqKey.equals(REQ_WAREHOUSE_LIST)
                || reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST) || reqKey.equals(REQ_STORAGE_PLACE_AREA_LIST) || reqKey.equals(REQ_STORAGEPLACE_TYPE_LIST)) {
            // A failed filter list counts as answered, together with the dependent lists it
            // would have requested.
            requestsToSent.countDown();
            // For example, a failed affiliate list with affiliate, warehouse and area ids saved
            // counts down 1 + 3 = 4 times, matching what refreshContent counted for it and for the
            // three levels below it.
            boolean affiliate = reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            boolean warehouse = affiliate || reqKey.equals(REQ_WAREHOUSE_LIST);
            if (affiliate && affiliateSearchIds != null) requestsToSent.countDown();
            if (warehouse && warehouseSearchIds != null) requestsToSent.countDown();
            if ((warehouse || reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) && areaSearchIds != null) requestsToSent.countDown();
            // A failure that brings the latch to zero reloads the rows here, because the end of
            // responseDone is not reached for it.
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) this.getList(tblStoragePlaces.getSort(), this.startRow, this.rowsCount);
                });
            }
        }
        // The error message is expected to hold a JSON ServerResponse. If it cannot be parsed, it
        // is shown as it is.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // readValue throws for a message that is not JSON, and Jackson raises
            // IllegalArgumentException for a null message; both leave resp null.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg;
        if (resp != null) {
            if (resp.getData() != null){
                try {
                    // The translated message key is used as a format pattern with the response
                    // data as its argument; if formatting fails, the plain translation is shown
                    // instead.
                    msg = String.format(
                            Translation.translate(resp.getMessageKey()),
                            resp.getData());
                } catch(Exception e){
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else
                msg = Translation.translate(resp.getMessageKey());
        } else {
            // Without a parsable response, the localized message is preferred, then the raw
            // message, then a generic unknown-error text.
            if ((error.getLocalizedMessage() == null) && (error.getMessage() == null))
                msg = Translation.translate("error.server.unknown");
            else
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }

        String finalMsg = msg;
        // The dialog is built on the FX thread and owned by the tab's window, because this
        // callback may run on another thread.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * A null place opens the edit dialog for a new storage place.
     */
    public void handleAddButton(ActionEvent actionEvent) {
        editObject(null);

    }

    /**
     * Enter edits the selected row; the arrow and page keys call the inherited handleScroll, which
     * can load more rows while moving through the table.
     */
    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedPlace();
        } else if (ev.getCode() == KeyCode.UP
                || ev.getCode() == KeyCode.KP_UP
                || ev.getCode() == KeyCode.PAGE_UP
                || ev.getCode() == KeyCode.DOWN
                || ev.getCode() == KeyCode.KP_DOWN
                || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    /**
     * Only double clicks on rows edit; single clicks and clicks on the header are ignored, so
     * sorting never opens the dialog.
     */
    @FXML
    public void handleTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) return;
        if (tblStoragePlaces.checkMouseEventOnHeader(ev)) return;

        editSelectedPlace();
    }

    /**
     * Builds the same filter as getList but sets no order, start or count; the answer is handled
     * by the export branch of responseDone.
     */
    public void handleExportExcelButton(ActionEvent actionEvent) {
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaIds = getAreaIds();
        String placeIds = getPlaceIds();
        String typeIds = getTypeIds();

        if (typeIds != null) {
            filterMap.put("typeIds",typeIds);
        }
        if (afiliateIds != null) filterMap.put("affiliateIds", afiliateIds);
        if (warehouseIds != null) filterMap.put("warehouseIds", warehouseIds);
        if (areaIds != null) filterMap.put("areaIds", areaIds);
        if (placeIds != null) filterMap.put("placeIds", placeIds);

        Boolean selectedOption =
                receivingMap.keySet().stream()
                        .filter(key -> receivingMap.get(key).equals(cbReceiving.getValue()))
                        .findFirst()
                        .orElse(null);
        if (selectedOption != null) {
            filterMap.put("receiving", selectedOption);
        }

        selectedOption =
                shippingMap.keySet().stream()
                        .filter(key -> shippingMap.get(key).equals(cbShipping.getValue()))
                        .findFirst()
                        .orElse(null);
        if (selectedOption != null) {
            filterMap.put("shipping", selectedOption);
        }


        selectedOption =
                inventoryMap.keySet().stream()
                        .filter(key -> inventoryMap.get(key).equals(cbInventory.getValue()))
                        .findFirst()
                        .orElse(null);
        if (selectedOption != null) {
            filterMap.put("inventory", selectedOption);
        }


        params.setFilterMap(filterMap);
        PostStoragePlaceListExportRequest req = new PostStoragePlaceListExportRequest(params, this, REQ_STORAGEPLACE_LIST_EXPORT);
        req.makeRequest();
    }

    /**
     * The dialog edits a copy of the current settings with listViewOnly forced on and selectable
     * off; the original values of both are put back on OK and on cancel.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = tblStoragePlaces.getMetaData();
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


            // Rows are copied into new objects, with the change time set again from each source
            // row, before the table is re-initialised with the new metadata.
            List<ClientStoragePlace> clientStoragePlaces = new ArrayList<>();
            for (ClientStoragePlace clientStoragePlace : tblStoragePlaces.getItems()) {
                clientStoragePlaces.add(new ClientStoragePlace(clientStoragePlace));
                clientStoragePlaces.get(clientStoragePlaces.size() - 1).setChangeTime(clientStoragePlace.getChangeTime());
            }
            // The items are emptied before init rebuilds the columns, and the copied rows are
            // added back afterwards.
            tblStoragePlaces.setItems(FXCollections.observableArrayList());
            tblStoragePlaces.init(md, this);

            tblStoragePlaces.getItems().addAll(clientStoragePlaces);
            tblStoragePlaces.refresh();
            tblStoragePlaces.updateWidth(tblStoragePlaces.getWidth());
            tblStoragePlaces.setCursor(Cursor.DEFAULT);

            // The changed metadata is posted to the server so the new column settings are stored.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Does nothing when no row is selected.
     */
    private void editSelectedPlace() {
        ClientStoragePlace p = tblStoragePlaces.getSelectionModel().getSelectedItem();
        if (p != null) {
            editObject(p);
        }
    }

    /**
     * Ignored until a search has been made. It restarts paging at the first row with ROWS_PER_PAGE
     * rows, sets the old paging values equal to the new ones, and requests rows with the new sort.
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        if (!searchDown) return;
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;
        this.getList(sortFields, startRow, rowsCount);
    }

    /**
     * Enables row loading and fetches the first page with the table's current sort.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        this.handleSortChanged(tblStoragePlaces.getSort());
    }

    /**
     * Opens a modal dialog; a null place means a new one, and the table is not reloaded here.
     */
    @Override
    public void editObject(ClientStoragePlace place) {
        StoragePlaceEditDialog dlg = new StoragePlaceEditDialog(tabHolder.getOwnerWindow(), place);
        dlg.showAndWait();
    }

    /**
     * A null place is ignored. The confirmation text is built from the code, the area name and the
     * address, so the place must have an area. The delete request is sent only on YES.
     */
    @Override
    public void removeObject(ClientStoragePlace place) {

        if (place == null) {
            return;
        }
        String spname = String.format("%s %s %s",
                place.getCode(),
                place.getArea().getName(),
                place.getPlaceAddress());

        AlertDialog alert = new AlertDialog(
                tabHolder.getOwnerWindow(),
                Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), spname),
                ButtonType.YES,
                ButtonType.NO);
        alert.showAndWait();
        if (ButtonType.YES.equals(alert.getResult())) {
            DeleteStoragePlaceRequest req = new DeleteStoragePlaceRequest(place.getId(), this, REQ_STORAGEPLACE_DELETE);
            req.makeRequest();
        }
    }

    /**
     * Opens the modal export dialog; the button is hidden unless both edit and delete are allowed.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        ExportStoragePlacesDialog dlg = new ExportStoragePlacesDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
    }

    /**
     * Opens the modal import dialog, under the same permission rule as export.
     */
    public void handleImportButton(ActionEvent actionEvent) {
        ImportStoragePlacesDialog dlg = new ImportStoragePlacesDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
    }

    /**
     * Checks are cleared only on levels with more than one item, so lists of one keep their
     * automatic check. For example, with one affiliate and three warehouses, the affiliate stays
     * checked, the warehouse checks are cleared, and the warehouse list is kept. The table is not
     * reloaded.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        cbType.getCheckModel().clearChecks();

        if (cbArea.getItems().size() > 1) {
            cbArea.getCheckModel().clearChecks();
            cbPlace.getCheckModel().clearChecks();
            cbPlace.getItems().clear();
        }
        if (cbAffiliate.getItems().size() > 1) {
            cbAffiliate.getCheckModel().clearChecks();
        }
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

        // Selecting null clears each drop-down, so getList sends no receiving, shipping or
        // inventory filter.
        cbReceiving.getSelectionModel().select(null);
        cbShipping.getSelectionModel().select(null);
        cbInventory.getSelectionModel().select(null);

        // The saved ids are dropped, so the next refresh restores no old checks.
        affiliateSearchIds = null;
        typeSearchIds = null;
        warehouseSearchIds = null;
        areaSearchIds = null;
        placeSearchIds = null;
    }
}
