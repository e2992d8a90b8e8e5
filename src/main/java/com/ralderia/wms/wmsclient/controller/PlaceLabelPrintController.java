/*
 * Lets a user narrow storage places by affiliate, warehouse, storage area, picked places, place
 * type and three blocked/active states, then load the matching places into a paged table, tick
 * rows and send their labels to print. Affiliate, warehouse and area choices form a cascade:
 * closing one check list requests the next level's items. Each network reply comes back to
 * responseDone with its request key, which fills the list and re-checks the ids remembered in the
 * search id fields. A saved filter is fetched on init and restored through that same cascade, and
 * it can be saved or deleted. A latch counts the filter-list replies still expected, so a table
 * reload started by refreshContent waits until the cascade has settled.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.SPType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StoragePlace;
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
import com.ralderia.wms.wmsclient.model.ClientStoragePlace;
import com.ralderia.wms.wmsclient.model.PrintPlaceLabel;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetSPTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehousesRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.PostStoragePlaceListRequest;
import com.ralderia.wms.wmsclient.net.request.PrintPlaceRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldWithTooltip;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.StoragePlaceListForWarehouseChoiceDialog;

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
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives every network reply itself as the NetworkCallback, and the table reports sort changes
 * back through handleSortChanged. The paging fields startRow, rowsCount, totalRows, loadedRows and
 * lastScrollIndex come from DataScrollableController.
 */
public class PlaceLabelPrintController extends DataScrollableController<ClientStoragePlace> implements ContentTabController, NetworkCallback<Object>, TableSortListener, ModelTableController<ClientStoragePlace> {

    /**
     * Keys passed with each request and handed back to responseDone or responseError. There they
     * are compared with equals to route the reply to its branch.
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
    private static final String REQ_SAVEDFILTER = "savedfilter";
    private static final String REQ_SAVE_SAVEDFILTER = "savedfilter_save";
    private static final String REQ_DELETE_SAVEDFILTER = "savedfilter_delete";
    private static final String REQ_PRINT_PLACE = "print_place";


    /**
     * Metadata looked up under "storageplaces_choice". It sets up the table columns, and its id
     * ties the saved filter to this view.
     */
    private final ModelMetaData modelMetaData;

    private final Logger logger = LoggerFactory.getLogger(StoragePlaceListController.class);

    /**
     * Supplies the owner window for every alert and choice dialog opened here.
     */
    private TabHolder tabHolder;
    private ContentTab contentTab;

    @FXML
    public ModelTable<ClientStoragePlace> tblStoragePlaces;
    @FXML
    public CheckComboBox cbAffiliate;
    @FXML
    public CheckComboBox cbWarehouse;
    @FXML
    public CheckComboBox cbArea;
    @FXML
    public CheckComboBox cbType;
    @FXML
    private TextFieldWithTooltip tfStoragePlaces;
    @FXML
    public Button bnStoragePlacesChoice;
    @FXML
    public ComboBox cbReceiving;
    @FXML
    public ComboBox cbShipping;
    @FXML
    public ComboBox cbInventory;
    @FXML
    public Button bnPrint;
    @FXML
    public Label lCountRows;
    @FXML
    private CheckBox cbSelectAll;

    /**
     * Places picked in the choice dialog. getPlaceIds joins their ids, and a change of the area
     * checks empties the list.
     */
    private List<StoragePlace> places = new ArrayList<>();

    /**
     * Comma-joined id strings remembered from the last read of the check lists or from a saved
     * filter. Reloading a list clears its checks, so responseDone uses these strings to re-check
     * items afterwards.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String areaSearchIds;
    private String placeSearchIds;
    private String typeSearchIds;

    /**
     * Each map turns a tri-state combo's shown text into true or false. getList and
     * handleSaveFilterButton look up the key by its value, and the saved-filter restore goes the
     * other way.
     */
    private final Map<Boolean, String> receivingMap = new HashMap<>();

    private final Map<Boolean, String> shippingMap = new HashMap<>();

    private final Map<Boolean, String> inventoryMap = new HashMap<>();
    /**
     * Decides which affiliate list is requested: the full list for admin users, otherwise only the
     * affiliates linked to this employee.
     */
    private Employee currEmployee;
    /**
     * The filter loaded on init or last saved. Its id is reused on later saves, and it becomes
     * null after a delete.
     */
    private SavedFilter savedFilter;

    /**
     * Counts filter-list replies still expected before a deferred table load may run. It starts at
     * zero, so replies that arrive with no refresh pending pass straight through to the end of
     * responseDone.
     */
    private CountDownLatch requestsToSent = new CountDownLatch(0);
    /**
     * Set when a table load must wait for the filter cascade. It is cleared once a list request is
     * issued or a list reply arrives.
     */
    private boolean listRequest = false;
    /**
     * Becomes true on the first Search press and stays true. Until then, sort changes and
     * refreshes load no rows.
     */
    private boolean searchDown = false;

    public PlaceLabelPrintController() {
        super();
        this.modelMetaData = ModelMetaDataCache.getInstance().get("storageplaces_choice");
        currEmployee = Session.getInstance().getEmployee();
    }

    /**
     * Joins the ids of the checked affiliates with commas, so two checks give "id1,id2". It
     * returns null rather than an empty string when none is checked, and callers test that null to
     * decide whether to load the next level.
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
     * Same joining as getAffiliateIds, for the checked warehouses; null when none is checked.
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
     * Same joining for the checked storage areas; null when none is checked, which
     * handleStoragePlacesChoice uses to refuse opening its dialog.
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
        else
            return null;
    }

    /**
     * Joins the ids of the places picked in the dialog. It gives null when the list is null or
     * empty, so no placeIds key is sent or saved.
     */
    private String getPlaceIds() {
        if (places == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (StoragePlace sp : places) {
            if (!sb.toString().equals(""))
                sb.append(",");
            sb.append(sp.getId().toString());
        }
        if (!sb.toString().equals(""))
            return sb.toString();
        else
            return null;
    }

    /**
     * Same joining for the checked place types; null when none is checked.
     */
    private String getTypeIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<SPType> spTypes = cbType.getCheckModel().getCheckedItems();
        for (SPType spType : spTypes) {
            if (!sb.toString().equals(""))
                sb.append(",");
            sb.append(spType.getId().toString());
        }
        if (!sb.toString().equals(""))
            return sb.toString();
        else
            return null;
    }

    /**
     * Wires the cascade handlers and the combo options and sets paging to 300 rows per page. It
     * ends by requesting the saved filter, whose reply starts the restore in responseDone.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        setTable(tblStoragePlaces);
        ROWS_PER_PAGE = 300;
        // rowsCount and oldRowsCount start at one full page to match the new page size.
        rowsCount = ROWS_PER_PAGE;
        oldRowsCount = ROWS_PER_PAGE;
        // The lower-level checks are copied into the search ids first, because loadWarehouses
        // clears the warehouse and area lists and their replies re-check from these strings. With
        // no affiliate checked, both lower lists are emptied instead of reloaded.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, (EventHandler<Event>) event -> {
            String afiliateIds = getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            areaSearchIds = getAreaIds();
            placeSearchIds = getPlaceIds();
            if (afiliateIds != null)
                loadWarehouses(afiliateIds);
            else {
                cbWarehouse.getCheckModel().clearChecks();
                cbArea.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbArea.getItems().clear();
            }
        });
        // Same order one level down: the area checks and places are kept in the search ids before
        // loadStorageAreas clears the area list.
        cbWarehouse.addEventHandler(ComboBox.ON_HIDDEN, (EventHandler<Event>) event -> {
            String warehouseIds = getWarehouseIds();
            areaSearchIds = getAreaIds();
            placeSearchIds = getPlaceIds();
            if (warehouseIds != null) {
                loadStorageAreas(warehouseIds);

            } else {
                cbArea.getCheckModel().clearChecks();
                cbArea.getItems().clear();
            }
        });
        cbArea.addEventHandler(ComboBox.ON_HIDDEN, (EventHandler<Event>) event -> {
            // Compares the old and new area id strings with null handled on both sides. Only a
            // real change drops the picked places, since they were chosen from the former areas.
            // Closing the list with the same checks keeps them.
            String areaSearchIdsOld = areaSearchIds;
            areaSearchIds = getAreaIds();
            if ((areaSearchIdsOld == null && areaSearchIds != null) || (areaSearchIdsOld != null && areaSearchIds == null) || ((areaSearchIdsOld != null && areaSearchIds != null) && !areaSearchIdsOld.equals(areaSearchIds))) {
                placeSearchIds = null;
                places.clear();
                tfStoragePlaces.setText("");
            }
        });

        // Options are added with the true text first, then the false text. The saved-filter
        // restore sets the combo values through these same maps.
        receivingMap.put(true, Translation.translate("storageplace.blocked"));
        receivingMap.put(false, Translation.translate("storageplace.active"));
        ObservableList<String> optionsReceiving = FXCollections.observableArrayList(
                receivingMap.get(true),
                receivingMap.get(false));
        cbReceiving.setItems(optionsReceiving);

        shippingMap.put(true, Translation.translate("storageplace.blocked"));
        shippingMap.put(false, Translation.translate("storageplace.active"));
        ObservableList<String> optionsShipping = FXCollections.observableArrayList(
                shippingMap.get(true),
                shippingMap.get(false));
        cbShipping.setItems(optionsShipping);

        inventoryMap.put(true, Translation.translate("storageplace.blockedInventory.active"));
        inventoryMap.put(false, Translation.translate("storageplace.blockedInventory.blocked"));
        ObservableList<String> optionsInventory = FXCollections.observableArrayList(
                inventoryMap.get(true),
                inventoryMap.get(false));
        cbInventory.setItems(optionsInventory);

        // Sort changes go to handleSortChanged. The cursor is reset to default here and again
        // after each list load.
        tblStoragePlaces.setSortListener(this);
        tblStoragePlaces.init(modelMetaData, this);
        tblStoragePlaces.setCursor(Cursor.DEFAULT);
        // The reply arrives in responseDone under REQ_SAVEDFILTER. A null result leaves every
        // filter empty.
        GetSavedFilterRequest req = new GetSavedFilterRequest(modelMetaData.getId(), this, REQ_SAVEDFILTER);
        req.makeRequest();

    }

    /**
     * Empties both the warehouse and the area lists before asking for the warehouses of the given
     * affiliates, so areas of earlier warehouses do not stay listed. The reply fills cbWarehouse
     * in responseDone.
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
     * Empties the area list and asks for the areas of the given comma-joined warehouse ids. The
     * reply arrives under REQ_STORAGEAREA_FOR_WAREHOUSE_LIST.
     */
    private void loadStorageAreas(String warehouseIds) {
        cbArea.getCheckModel().clearChecks();
        cbArea.getItems().clear();
        GetStorageAreaListForWarehousesRequest req = new GetStorageAreaListForWarehousesRequest(warehouseIds, this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Reloads the filter lists touched by the changed object names, where an empty list means all
     * of them. It then reloads the table if Search was pressed before.
     */
    public void refreshContent(List<String> changedObjectNames) {
        // Current checks are snapshotted into the search ids so that the reloaded lists can
        // re-check them.
        affiliateSearchIds = getAffiliateIds();
        typeSearchIds = getTypeIds();
        warehouseSearchIds = getWarehouseIds();
        areaSearchIds = getAreaIds();
        placeSearchIds = getPlaceIds();

        int requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetSPTypeListRequest sptReq = null;

        // An affiliate, warehouse or area change reloads the whole cascade from the affiliates
        // downward.
        boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate") || changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;
            // Both affiliate requests are answered in the same responseDone branch.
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
        // The warehouse and area replies come later, triggered from the affiliate and warehouse
        // replies, but they are counted now. A remembered affiliate choice implies one warehouse
        // reply, and a remembered warehouse choice one area reply. Example: an admin, changed
        // names ["affiliate"] and both id strings set give a count of 3, while only the affiliate
        // request goes out here.
        if (affiliateChange && affiliateSearchIds != null) {
            requestCount++;
        }
        if (affiliateChange && warehouseSearchIds != null) {
            requestCount++;
        }
        requestsToSent = new CountDownLatch(requestCount);
        if (sptReq != null)
            sptReq.makeRequest();
        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }
        // With replies pending, listRequest hands the load to whichever reply settles the count.
        // With none pending, for example changed names ["other"], the latch is set to 1 for the
        // list reply itself and the load starts at once.
        if (searchDown) {
            if (requestCount != 0)
                listRequest = true;
            else {
                requestsToSent = new CountDownLatch(1);
                getList(tblStoragePlaces.getSort(), startRow, rowsCount);
            }
        }
    }


    @Override
    public boolean canBeClosed() {

        return true;
    }

    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    @Override
    public void editObject(ClientStoragePlace object) {
    }

    @Override
    public void removeObject(ClientStoragePlace object) {
    }

    /**
     * Finds the loaded row with the given id and selects it. A reload fills the table with a new
     * list, so the earlier selection is matched by id.
     */
    private void selectObjectById(UUID id) {
        ObservableList<ClientStoragePlace> rows = tblStoragePlaces.getItems();
        for (ClientStoragePlace sp : rows) {
            if (sp.getId().equals(id)) {
                tblStoragePlaces.getSelectionModel().select(sp);
                break;
            }
        }
    }


    /**
     * Every branch counts its reply down on the calling thread and puts its UI work in
     * Platform.runLater. The shared tail then decides whether a deferred table load may start.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void responseDone(final Object resultInstance, String reqKey) {
        // Restores a saved filter. The id strings are stored first so that the lists requested
        // below re-check them, and the combo values are set on the FX thread.
        if (reqKey.equals(REQ_SAVEDFILTER)) {
            savedFilter = (SavedFilter) resultInstance;
            if (savedFilter != null) {
                Map<String, Object> filterMap = savedFilter.getFilterMap();
                if (filterMap.get("affiliateIds") != null)
                    affiliateSearchIds = filterMap.get("affiliateIds").toString();
                if (filterMap.get("warehouseIds") != null)
                    warehouseSearchIds = filterMap.get("warehouseIds").toString();
                if (filterMap.get("areaIds") != null)
                    areaSearchIds = filterMap.get("areaIds").toString();
                if (filterMap.get("placeIds") != null)
                    placeSearchIds = filterMap.get("placeIds").toString();
                if (filterMap.get("typeIds") != null)
                    typeSearchIds = filterMap.get("typeIds").toString();
                Platform.runLater(() -> {
                    if (filterMap.get("receiving") != null)
                        cbReceiving.setValue(receivingMap.get((boolean) filterMap.get("receiving")));
                    if (filterMap.get("shipping") != null)
                        cbShipping.setValue(shippingMap.get((boolean) filterMap.get("shipping")));
                    if (filterMap.get("inventory") != null)
                        cbInventory.setValue(inventoryMap.get((boolean) filterMap.get("inventory")));
                });
                // Only lists with a remembered choice are requested here. Warehouse and area
                // replies are not counted and listRequest stays as it is, so a restore right after
                // init loads no rows by itself.
                int requestCount = 0;
                GetAffiliateListRequest affiliateListRequest = null;
                GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
                GetSPTypeListRequest typeListRequest = null;
                if (affiliateSearchIds != null) {
                    requestCount++;
                    if (currEmployee.getUser().isAdmin())
                        affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
                    else
                        affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
                }
                if (typeSearchIds != null) {
                    requestCount++;
                    typeListRequest = new GetSPTypeListRequest(this, REQ_STORAGEPLACE_TYPE_LIST);
                }
                requestsToSent = new CountDownLatch(requestCount);
                if (affiliateListRequest != null) {
                    affiliateListRequest.makeRequest();
                }
                if (affiliateListForEmployeeRequest != null) {
                    affiliateListForEmployeeRequest.makeRequest();
                }
                if (typeListRequest != null)
                    typeListRequest.makeRequest();
            }
        }
        // Confirmation dialogs for save and delete are shown on the FX thread.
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
        // The latch is counted down before the list is rebuilt, so the tail below sees the new
        // count without waiting for the FX update.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || (reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE))) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                // A single affiliate is checked automatically. Otherwise, items whose id text
                // occurs in the remembered string are checked; for example, remembered "x,y"
                // checks the items with ids x and y.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else if (affiliateSearchIds != null) {

                    for (int i = 0; i < affiliateList.size(); i++) {
                        if (affiliateSearchIds != null) {
                            if (affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                                cbAffiliate.getCheckModel().check(i);
                            }
                        }
                    }
                }
                // Any checked affiliate continues the cascade to the warehouses, whose reply
                // re-checks from warehouseSearchIds.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }
                // The list is reloaded here only when no affiliate stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if ((listRequest) && affiliateIds == null && affiliateSearchIds != null) {
                    listRequest = false;
                    getList(tblStoragePlaces.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Affiliates loaded...StoragePlaceListController");
        }
        // Same flow one level down: a lone warehouse is checked automatically, or the remembered
        // ones are re-checked, and then the areas are loaded. When none stays checked but some
        // were remembered, the deferred load runs here, since no area reply will follow.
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
                        if (warehouseSearchIds != null) {
                            if (warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0) {
                                cbWarehouse.getCheckModel().check(i);
                            }
                        }
                    }
                }
                String warehouseIds = getWarehouseIds();
                if (warehouseIds != null) {
                    loadStorageAreas(warehouseIds);
                }
                if ((listRequest) && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList(tblStoragePlaces.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Warehouses loaded...StoragePlaceListController");
        }
        // Types are not part of the cascade and have no single-item auto-check, so the remembered
        // ids alone decide the checks.
        if (REQ_STORAGEPLACE_TYPE_LIST.equals(reqKey)) {
            List<SPType> typeList = (List<SPType>) resultInstance;
            requestsToSent.countDown();
            ObservableList<SPType> olist = FXCollections.observableArrayList(typeList);
            Platform.runLater(() -> {
                cbType.getCheckModel().clearChecks();
                cbType.getItems().clear();
                cbType.getItems().addAll(olist);
                for (int i = 0; i < olist.size(); i++) {
                    if (typeSearchIds != null) {
                        if (typeSearchIds.indexOf(olist.get(i).getId().toString()) >= 0) {
                            cbType.getCheckModel().check(i);
                        }
                    }
                }
            });
            logger.debug("Types loaded StoragePlaceListController");
        }
        // Last level of the cascade: areas are checked as warehouses are, and nothing further is
        // requested. The deferred load runs here only when every remembered area has vanished;
        // otherwise the shared tail starts it.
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
                        if (areaSearchIds != null) {
                            if (areaSearchIds.indexOf(storageAreasList.get(i).getId().toString()) >= 0) {
                                cbArea.getCheckModel().check(i);
                            }
                        }

                    }
                }
                String areaIds = getAreaIds();
                if ((listRequest) && areaIds == null && areaSearchIds != null) {
                    listRequest = false;
                    getList(tblStoragePlaces.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Storageareas loaded StoragePlaceListController");
        }

        // Paging state is updated on the FX thread, where the table itself is replaced.
        if (REQ_STORAGEPLACE_LIST.equals(reqKey) || REQ_STORAGEPLACE_ALL_LIST.equals(reqKey) || (reqKey.equals(REQ_STORAGEPLACE_FILTERED_LIST))) {
            // Clearing listRequest here stops the tail from starting another load after this
            // reply.
            FilteredTableResponse<ClientStoragePlace> resp = (FilteredTableResponse<ClientStoragePlace>) resultInstance;
            ObservableList<ClientStoragePlace> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();
            requestsToSent.countDown();
            listRequest = false;
            Platform.runLater(() -> {
                totalRows = rowCount;
                startRow = resp.getStart();
                // The selected row and the first visible index are taken before the items are
                // replaced. This lets the selection be restored by id and keeps the scroll
                // position.
                ClientStoragePlace sp = tblStoragePlaces.getSelectionModel().getSelectedItem();
                lastScrollIndex = tblStoragePlaces.getFirstVisibleIndex();
                logger.debug(String.format("lastScrollIndex = %d", lastScrollIndex));
                tblStoragePlaces.getItems().clear();
                tblStoragePlaces.setItems(rows);
                tblStoragePlaces.refresh();
                tblStoragePlaces.setCursor(Cursor.DEFAULT);
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                // Shows a 1-based range. For example, start 300 with 300 rows loaded out of 750
                // gives "301 - 600" and then the total; with no rows at start 0 it reads "0 - 0".
                lCountRows.setText(Translation.translate("common.browsing") +
                        " " + ((totalRows > 0) ? (startRow + 1) : 0) +
                        " - " + (startRow + loadedRows) +
                        " " + Translation.translate("common.from") +
                        " " + totalRows);

                if (sp != null) {
                    selectObjectById(sp.getId());
                }
                addScrollBarListener();
            });
            logger.debug("Storageplaces loaded StoragePlaceListController");
        }


        // After a delete, a "storageplace" message is sent through the session's update endpoint.
        if (REQ_STORAGEPLACE_DELETE.equals(reqKey)) {
            Platform.runLater(() -> Session.getInstance().getUpdateClientEndpoint().sendMessage("storageplace"));
        }

        // Builds an off-screen ModelTable with the same metadata so the file gets the table's
        // columns. It writes the table to a temporary .xlsx file and opens it with the desktop's
        // default application. A failure to create or open the file is rethrown unchecked.
        if (reqKey.equals(REQ_STORAGEPLACE_LIST_EXPORT)) {
            FilteredTableResponse<ClientStoragePlace> resp = (FilteredTableResponse<ClientStoragePlace>) resultInstance;
            ObservableList<ClientStoragePlace> rows = FXCollections.observableArrayList(resp.getRows());
            ModelTable<ClientStoragePlace> tblExport = new ModelTable<ClientStoragePlace>();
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

        // A reply that leaves the count above zero stops here. At zero the await returns at once,
        // because the count is already reached. The load is then queued behind the FX updates
        // scheduled above, so it reads the checks they set. Example: a type-only refresh after
        // Search drops the count from 1 to 0, the type checks are queued, then getList runs after
        // them.
        if (requestsToSent.getCount() > 0) {
            return;
        } else {
            try {
                requestsToSent.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Platform.runLater(() -> {
            if (listRequest) {
                getList(tblStoragePlaces.getSort(), startRow, rowsCount);
            }
        });
    }

    /**
     * The error message is expected to be a JSON ServerResponse. If it is not, it is shown as
     * it is.
     */
    @Override
    public void responseError(int status, final Exception error, String reqKey) {
        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE) || reqKey.equals(REQ_WAREHOUSE_LIST)
                || reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST) || reqKey.equals(REQ_STORAGEPLACE_TYPE_LIST)) {
            // A failed filter list counts as answered, together with the dependent lists it
            // would have requested.
            requestsToSent.countDown();
            // A failed level also counts down the replies it would have triggered. Example: an
            // affiliate failure with a remembered affiliate and warehouse counts down three times,
            // covering the affiliate, warehouse and area replies that will not come. A warehouse
            // failure counts down twice when a warehouse is remembered.
            if ((reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) && affiliateSearchIds != null) requestsToSent.countDown();
            if (!reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST) && !reqKey.equals(REQ_STORAGEPLACE_TYPE_LIST) && warehouseSearchIds != null) requestsToSent.countDown();
            // The deferred load must start here, because responseDone's tail is never reached for
            // errors.
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(tblStoragePlaces.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg;
        // Data in the response fills the format placeholders of the translated message, and a
        // formatting failure falls back to the plain translation. Without a parsed response, the
        // localized message comes first, then the raw message, then a generic unknown-error text.
        if (resp != null) {
            if (resp.getData() != null)
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            else
                msg = Translation.translate(resp.getMessageKey());
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null) {
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = (error.getLocalizedMessage() != null) ? error.getLocalizedMessage() : error.getMessage();
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Sort changes before the first search are ignored. Otherwise paging returns to the first page
     * of ROWS_PER_PAGE rows and loading starts at once with the given sort fields.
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
     * Marks the search as done so later sorts and refreshes also load rows, then loads the first
     * page with the table's current sort.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        handleSortChanged(tblStoragePlaces.getSort());
    }

    /**
     * Builds the request from the live checks and combo values, not from the remembered id
     * strings. A key is put only when its filter is set, so an empty check list puts no limit on
     * that level. The reply comes back under REQ_STORAGEPLACE_FILTERED_LIST.
     */
    public void getList(List<String> order, int start, int count) {
        if (order == null || order.size() == 0) {
            order = tblStoragePlaces.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaIds = getAreaIds();
        String placeIds = getPlaceIds();
        String typeIds = getTypeIds();
        if (typeIds != null)
            filterMap.put("typeIds", typeIds);
        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        if (areaIds != null) {
            filterMap.put("areaIds", areaIds);
        }
        if (placeIds != null) {
            filterMap.put("placeIds", placeIds);
        }
        // Finds the boolean whose text equals the combo's shown value. A cleared combo matches no
        // key, so "receiving" is left out of the request.
        Boolean selectedOption = receivingMap.keySet()
                .stream()
                .filter(key -> receivingMap.get(key).equals(cbReceiving.getValue()))
                .findFirst().orElse(null);
        if (selectedOption != null)
            filterMap.put("receiving", selectedOption);
        selectedOption = shippingMap.keySet()
                .stream()
                .filter(key -> shippingMap.get(key).equals(cbShipping.getValue()))
                .findFirst().orElse(null);
        if (selectedOption != null)
            filterMap.put("shipping", selectedOption);
        selectedOption = inventoryMap.keySet()
                .stream()
                .filter(key -> inventoryMap.get(key).equals(cbInventory.getValue()))
                .findFirst().orElse(null);
        if (selectedOption != null)
            filterMap.put("inventory", selectedOption);

        // start and count pick the page; the first page is start 0 with count 300.
        params.setFilterMap(filterMap);
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);
        PostStoragePlaceListRequest req = new PostStoragePlaceListRequest(params, this, REQ_STORAGEPLACE_FILTERED_LIST);
        req.makeRequest();
    }

    /**
     * A loaded or earlier saved filter is sent again with its own id, while the first save gets a
     * random id. The keys written below are the ones responseDone reads back on restore.
     */
    public void handleSaveFilterButton(ActionEvent actionEvent) {
        if (savedFilter == null) {
            savedFilter = new SavedFilter();
            savedFilter.setId(UUID.randomUUID());
        }
        // The map is rebuilt from the live controls on every save, so a filter that is no longer
        // set is dropped from the saved map.
        Map<String, Object> filterMap = new HashMap<>();
        savedFilter.setModelMetaDataId(modelMetaData.getId());

        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaIds = getAreaIds();
        String placeIds = getPlaceIds();
        String typeIds = getTypeIds();
        if (typeIds != null)
            filterMap.put("typeIds", typeIds);
        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        if (areaIds != null) {
            filterMap.put("areaIds", areaIds);
        }
        if (placeIds != null) {
            filterMap.put("placeIds", placeIds);
        }
        Boolean selectedOption = receivingMap.keySet()
                .stream()
                .filter(key -> receivingMap.get(key).equals(cbReceiving.getValue()))
                .findFirst().orElse(null);
        if (selectedOption != null)
            filterMap.put("receiving", selectedOption);
        selectedOption = shippingMap.keySet()
                .stream()
                .filter(key -> shippingMap.get(key).equals(cbShipping.getValue()))
                .findFirst().orElse(null);
        if (selectedOption != null)
            filterMap.put("shipping", selectedOption);
        selectedOption = inventoryMap.keySet()
                .stream()
                .filter(key -> inventoryMap.get(key).equals(cbInventory.getValue()))
                .findFirst().orElse(null);
        if (selectedOption != null)
            filterMap.put("inventory", selectedOption);
        savedFilter.setFilterMap(filterMap);
        PostSavedFilterRequest req = new PostSavedFilterRequest(savedFilter, this, REQ_SAVE_SAVEDFILTER);
        req.makeRequest();
    }

    /**
     * Does nothing when no filter has been loaded or saved. The field is cleared before the
     * request, so the next save creates a filter with a new id.
     */
    public void handleDeleteFilterButton(ActionEvent actionEvent) {
        if (savedFilter == null) {
            return;
        }
        // The request is built before the field is cleared, so it still carries the deleted
        // filter's id.
        DeleteSavedFilterRequest req = new DeleteSavedFilterRequest(savedFilter.getId(), this, REQ_DELETE_SAVEDFILTER);
        savedFilter = null;
        req.makeRequest();

    }

    /**
     * Clears the choices but keeps a level whose list holds only one item, since list replies
     * check a lone item automatically. With one affiliate and several warehouses, the affiliate
     * stays checked and its warehouse list stays loaded, and only the warehouse checks go. With
     * several affiliates, the warehouse and area lists are emptied too.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        cbType.getCheckModel().clearChecks();
        if (cbArea.getItems().size() > 1) {
            cbArea.getCheckModel().clearChecks();
            places.clear();
            tfStoragePlaces.setText("");
        }
        if (cbAffiliate.getItems().size() > 1)
            cbAffiliate.getCheckModel().clearChecks();
        if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1)
            cbWarehouse.getCheckModel().clearChecks();
        if (cbAffiliate.getItems().size() > 1) {
            cbWarehouse.getItems().clear();
            cbArea.getCheckModel().clearChecks();
            cbArea.getItems().clear();
            places.clear();
            tfStoragePlaces.setText("");
        }
        cbReceiving.getSelectionModel().select(null);
        cbShipping.getSelectionModel().select(null);
        cbInventory.getSelectionModel().select(null);
        // The remembered ids are dropped as well, so the next list reload does not re-check old
        // choices.
        affiliateSearchIds = null;
        typeSearchIds = null;
        warehouseSearchIds = null;
        areaSearchIds = null;
        placeSearchIds = null;
    }

    /**
     * Opens the place choice dialog only when at least one area is checked, and passes the checked
     * areas to it. On OK, the picked places replace the earlier ones and are shown by their text
     * form joined with commas. Closing the dialog any other way keeps the previous places.
     */
    public void handleStoragePlacesChoice() {
        String areaIds = getAreaIds();
        if (areaIds == null) return;
        ObservableList<ClientStorageArea> areas = cbArea.getCheckModel().getCheckedItems();
        StoragePlaceListForWarehouseChoiceDialog choiceDialog =
                new StoragePlaceListForWarehouseChoiceDialog(tabHolder.getOwnerWindow(), null, areas, new ArrayList<>());
        choiceDialog.showAndWait();
        if (ButtonType.OK.equals(choiceDialog.getResult())) {
            places = choiceDialog.getPlaces();
            StringBuilder sb = new StringBuilder();
            for (StoragePlace sp : places) {
                if (!sb.toString().equals(""))
                    sb.append(",");
                sb.append(sp.toString());
            }
            tfStoragePlaces.setText(sb.toString());
        }
    }

    /**
     * Sets the selected flag on the rows of the loaded page only, which is exactly what
     * handlePrintButton reads. The refresh redraws the rows to show the new flags.
     */
    public void handleSelectAll(ActionEvent actionEvent) {
        boolean selected = cbSelectAll.isSelected();
        for (ClientStoragePlace sp : tblStoragePlaces.getItems()) {
            sp.setSelected(selected);
        }
        tblStoragePlaces.refresh();
    }

    /**
     * Up, down and page keys are passed to handleScroll, as scrolling is, and other keys are
     * ignored.
     */
    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP
                || ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    /**
     * Builds one label for each ticked row of the loaded page, naming it with the place code
     * followed by its type's name and numbering it with the code. All labels go in a single
     * request, and with no ticked rows an empty list is sent. The button is disabled while the
     * labels are built and enabled again once makeRequest returns.
     */
    public void handlePrintButton(ActionEvent actionEvent) {
        bnPrint.setDisable(true);
        List<PrintPlaceLabel> labels = new ArrayList<>();
        for (ClientStoragePlace place : tblStoragePlaces.getItems()) {
            if (!place.isSelected())
                continue;
            PrintPlaceLabel lbl = new PrintPlaceLabel();
            lbl.setTypeName(Translation.translate("storageplace.place"));
            lbl.setName(place.getCode() + " " + place.getSpType().getType().getName());
            lbl.setNumber(place.getCode());
            labels.add(lbl);
        }
        PrintPlaceRequest req = new PrintPlaceRequest(labels, this, REQ_PRINT_PLACE);
        req.makeRequest();
        bnPrint.setDisable(false);

    }
}
