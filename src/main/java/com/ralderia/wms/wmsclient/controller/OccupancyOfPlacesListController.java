/*
 * Controls a tab that searches storage places by occupancy, location, row and blocking filters,
 * shows one page of matches and, for the selected place, its entity items and tare. The affiliate,
 * warehouse and area pickers form a cascade: each server answer refills one picker, re-checks
 * remembered ids and requests the next level down. A CountDownLatch counts the answers still due,
 * and a flag defers the list reload until that count reaches zero. Every server reply arrives in
 * responseDone or responseError, dispatched on its request key string, and widget changes are
 * posted to the JavaFX thread with runLater. Filter maps are built from the same widgets for paged
 * search, Excel export and saved filters, and a saved filter requested in init seeds the
 * remembered ids before the pickers fill.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.common.model.PlaceOccupancy;
import com.ralderia.wms.common.model.SPTypeType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StoragePlace;
import com.ralderia.wms.common.model.TarePlace;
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
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetSPTypeTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehousesRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.PostStoragePlaceWithItemsListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostStoragePlaceWithItemsListRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.SearchableTablePane;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldWithTooltip;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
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

import javafx.beans.value.ObservableValue;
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
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paging state (startRow, rowsCount, totalRows, loadedRows, lastScrollIndex) belongs to
 * DataScrollableController. This class fills it from each list answer and resets it when the sort
 * changes.
 */
public class OccupancyOfPlacesListController extends DataScrollableController<ClientStoragePlace> implements ContentTabController, NetworkCallback<Object>, TableSortListener, ModelTableController<ClientStoragePlace> {
    /**
     * Request keys are passed with each request and handed back to responseDone or responseError
     * to tell the replies apart. Dispatch uses plain string equality, so every key must stay
     * distinct.
     */
    private static final String REQ_STORAGEPLACE_FILTERED_LIST = "storageplace_filtered_list";
    private static final String REQ_STORAGEPLACE_FILTERED_LIST_EXPORT = "storageplace_filtered_list_export_for_product";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_SPTYPETYPE_LIST = "sptypetype_list";
    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_SAVEDFILTER = "savedfilter";
    private static final String REQ_SAVE_SAVEDFILTER = "savedfilter_save";
    private static final String REQ_DELETE_SAVEDFILTER = "savedfilter_delete";
    private final Logger logger = LoggerFactory.getLogger(OccupancyOfPlacesListController.class);
    /**
     * Reassigned once per table in init, so it ends up holding the tare table's metadata. The
     * saved filter id and getModelMetadataName both use that final value, while the main table
     * keeps its own metadata, read through getMetaData.
     */
    private ModelMetaData modelMetaData;
    @FXML
    public ModelTable<ClientStoragePlace> tblStoragePlaces;
    @FXML
    public SearchableTablePane<EntityItem> tblEntityItems;
    @FXML
    public ModelTable<TarePlace> tblTare;
    @FXML
    public Tab tabProducts;
    @FXML
    public Tab tabTare;
    @FXML
    private Button bnExport;
    @FXML
    private ComboBox<SPTypeType> cbType;
    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;
    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;
    @FXML
    private CheckComboBox<ClientStorageArea> cbArea;
    @FXML
    private TextFieldWithTooltip tfStoragePlaces;
    @FXML
    public Button bnStoragePlacesChoice;
    @FXML
    private ComboBox<PlaceOccupancy> cbStatus;
    @FXML
    private IntegerSpinner spRowFrom;
    @FXML
    private IntegerSpinner spRowTo;
    @FXML
    private CheckBox cbRowEven;
    @FXML
    private CheckBox cbRowOdd;
    @FXML
    private TextField tfEntityCode;
    @FXML
    private ComboBox cbReceiving;
    /**
     * Maps a blocking flag to its translated label. The combo shows only the labels, and the
     * filter builders reverse the map to turn the chosen label back into the Boolean sent to the
     * server.
     */
    private final Map<Boolean, String> receivingMap = new HashMap<>();
    @FXML
    private ComboBox cbShipping;
    private final Map<Boolean, String> shippingMap = new HashMap<>();
    @FXML
    private ComboBox cbInventory;
    private final Map<Boolean, String> inventoryMap = new HashMap<>();
    @FXML
    private Label lCountRows;
    /**
     * Places picked in the choice dialog. Their ids become the placeIds filter, and the list is
     * emptied whenever the checked areas change, since the places were chosen from the old areas.
     */
    private List<StoragePlace> places = new ArrayList<>();
    private TabHolder tabHolder;
    private ContentTab contentTab;
    /**
     * Counts filter-list answers still expected before a deferred list reload. It starts at zero,
     * so the check at the end of responseDone passes for answers that arrive before any refresh
     * replaces it.
     */
    private CountDownLatch requestsToSent = new CountDownLatch(0);
    private Employee currEmployee;
    /**
     * Set when a refresh must reload the list only after the picker cascade ends. It is cleared by
     * whichever path issues that reload and by every list answer.
     */
    private boolean listRequest = false;
    /**
     * Becomes true on the first search; until then, sort changes and refreshes do not fetch the
     * list.
     */
    private boolean searchDown = false;
    /**
     * These fields remember ids as comma-joined strings, so that after a picker is refilled the
     * entries whose ids occur in the string are checked again.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String typeSearchId;
    private String areaSearchIds;
    private String placeSearchIds;
    /**
     * Filter loaded from the server for this view, or null. Save reuses it so the same id is
     * overwritten, and delete nulls it so the next save creates a new one.
     */
    private SavedFilter savedFilter;

    public OccupancyOfPlacesListController() {
        // The employee is read once, when the controller is built. refreshContent and the
        // saved-filter path use it to choose between the full affiliate list for admins and the
        // per-employee list.
        currEmployee = Session.getInstance().getEmployee();
    }

    /**
     * Joins the ids of the checked affiliates with commas; for example, two checked give "a,b".
     * With none checked it returns null rather than an empty string, so callers can leave the
     * filter key out. The warehouse and area helpers below follow the same rule.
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
     * Same comma join over the checked warehouses, null when none are checked.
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
     * Same comma join over the checked storage areas, null when none are checked.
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
     * Same join over the places chosen in the dialog; a null or empty list also gives null.
     */
    private String getPlaceIds() {
        if (places == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (StoragePlace sp : places) {
            if (!sb.toString().equals("")) {
                sb.append(",");
            }
            sb.append(sp.getId().toString());
        }
        if (!sb.toString().equals("")) {
            return sb.toString();
        }
        return null;
    }

    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        // Registers the main table with the scrolling base class before any listener or list load
        // relies on it.
        setTable(tblStoragePlaces);

        // The cascade reacts when a picker's popup closes, not on each single check. Lower-level
        // checks are remembered first because loadWarehouses clears them; the warehouse answer
        // then re-checks those that are still offered.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String afiliateIds = getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            areaSearchIds = getAreaIds();
            placeSearchIds = getPlaceIds();
            if (afiliateIds != null) {
                loadWarehouses(afiliateIds);
            } else {
                // With no affiliate checked, no warehouse or area can apply, so both pickers are
                // emptied without a request.
                cbWarehouse.getCheckModel().clearChecks();
                cbArea.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbArea.getItems().clear();
            }
        });
        // Same pattern one level down: area and place ids are remembered, then areas are reloaded
        // for the checked warehouses, or the area picker is emptied when no warehouse is checked.
        cbWarehouse.addEventHandler(ComboBox.ON_HIDDEN, event -> {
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
        cbArea.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            // The previous joined ids are kept so the test below can tell whether the area
            // selection changed. A null-to-null pair, or identical strings, leaves the chosen
            // places intact.
            String areaSearchIdsOld = areaSearchIds;
            areaSearchIds = getAreaIds();
            // the chosen places belong to the previous area selection, so drop them when it changes
            if (((areaSearchIdsOld == null) && (areaSearchIds != null)) || ((areaSearchIdsOld != null) && (areaSearchIds == null)) ||
                    ((areaSearchIdsOld != null) && (areaSearchIds != null) && (!areaSearchIdsOld.equals(areaSearchIds)))) {
                placeSearchIds = null;
                places.clear();
                tfStoragePlaces.setText("");
            }
        });

        // The status options are all PlaceOccupancy values. The list cells and the button cell
        // both show the translated display key, so the closed combo shows the same text as the
        // open list.
        cbStatus.getItems().addAll(PlaceOccupancy.values());
        cbStatus.setCellFactory(param -> {
            return new ListCell<>() {
                @Override
                protected void updateItem(PlaceOccupancy item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty && item != null) {
                        setText(Translation.translate(item.getDisplay()));
                    } else {
                        setText(null);
                    }
                }
            };
        });
        cbStatus.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(PlaceOccupancy item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(Translation.translate(item.getDisplay()));
                } else {
                    setText(null);
                }
            }
        });

        // Each blocking combo gets two labels keyed by true and false. An unselected combo has a
        // null value, which matches neither label, so no filter is sent for it.
        receivingMap.put(true, Translation.translate("storageplace.blocked"));
        receivingMap.put(false, Translation.translate("storageplace.active"));
        ObservableList<String> optionsReceiving = FXCollections.observableArrayList(receivingMap.get(true), receivingMap.get(false));
        cbReceiving.setItems(optionsReceiving);

        shippingMap.put(true, Translation.translate("storageplace.blocked"));
        shippingMap.put(false, Translation.translate("storageplace.active"));
        ObservableList<String> optionsShipping = FXCollections.observableArrayList(shippingMap.get(true), shippingMap.get(false));
        cbShipping.setItems(optionsShipping);

        inventoryMap.put(true, Translation.translate("storageplace.blockedInventory.active"));
        inventoryMap.put(false, Translation.translate("storageplace.blockedInventory.blocked"));
        ObservableList<String> optionsInventory = FXCollections.observableArrayList(inventoryMap.get(true), inventoryMap.get(false));
        cbInventory.setItems(optionsInventory);

        // Each table is initialised with its own cached metadata, and the controller is passed in
        // for the table callbacks.
        modelMetaData = ModelMetaDataCache.getInstance().get("storageplace_view");
        tblStoragePlaces.setSortListener(this);
        tblStoragePlaces.init(modelMetaData, this);
        tblStoragePlaces.setCursor(Cursor.DEFAULT);

        modelMetaData = ModelMetaDataCache.getInstance().get("entityitem");
        tblEntityItems.init(modelMetaData, this);
        tblEntityItems.getModelTable().setCursor(Cursor.DEFAULT);

        modelMetaData = ModelMetaDataCache.getInstance().get("tareplace_place");
        tblTare.init(modelMetaData, this);
        tblTare.setCursor(Cursor.DEFAULT);

        // Selecting a place fills the detail tables from the items and tare carried in that row,
        // so no extra request is made. A null selection, such as while the list is being replaced,
        // empties both.
        tblStoragePlaces.getSelectionModel().selectedItemProperty().addListener((ObservableValue<? extends ClientStoragePlace> observable, ClientStoragePlace oldValue, ClientStoragePlace newValue) -> {
            if (newValue == null) {
                tblEntityItems.clear();
                tblTare.getItems().clear();
                return;
            }
            ObservableList<EntityItem> rows = FXCollections.observableArrayList(newValue.getItems());
            ObservableList<TarePlace> rowsTare = FXCollections.observableArrayList(newValue.getTare());
            // The row lists are built on the listener's thread and applied to the tables later on
            // the FX thread.
            javafx.application.Platform.runLater(() -> {
                tblEntityItems.setItems(rows);
                tblEntityItems.refresh();
                tblTare.getItems().clear();
                tblTare.setItems(rowsTare);
                tblTare.refresh();
            });
        });
        // The saved filter is requested with the metadata id left by the last assignment above.
        // Its answer seeds the remembered ids and widget values.
        final GetSavedFilterRequest req = new GetSavedFilterRequest(modelMetaData.getId(), this, REQ_SAVEDFILTER);
        req.makeRequest();
    }

    /**
     * Rebuilds picker contents after changes to the named object types; an empty list means
     * everything changed. It counts the answers to expect: the affiliate list, the type list on a
     * full refresh, one warehouse answer when affiliates are remembered and one area answer when
     * warehouses are. For example, an empty list with both remembered gives 4.
     */
    public void refreshContent(List<String> changedObjectNames) {
        // Current checks and the type are remembered before the refilled pickers clear them, so
        // the answers can restore them.
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        typeSearchId = cbType.getValue() == null ? null : cbType.getValue().getId();
        areaSearchIds = getAreaIds();
        placeSearchIds = getPlaceIds();
        int requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetSPTypeTypeListRequest typeListRequest = null;
        // Affiliates, warehouses, areas and places all feed the same cascade, so a change to any
        // of them reloads it from the affiliate level.
        boolean affiliateChange = changedObjectNames.size() == 0 ||
                changedObjectNames.contains("affiliate") ||
                changedObjectNames.contains("warehouse") ||
                changedObjectNames.contains("storagearea") ||
                changedObjectNames.contains("storageplace");

        if (affiliateChange) {
            requestCount++;
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        // The type list is reloaded only on a full refresh.
        boolean typeChange = changedObjectNames.size() == 0;
        if (typeChange) {
            requestCount++;
            typeListRequest = new GetSPTypeTypeListRequest(this, REQ_SPTYPETYPE_LIST);
        }
        if (affiliateChange && affiliateSearchIds != null) {
            requestCount++;
        }
        if (affiliateChange && warehouseSearchIds != null) {
            requestCount++;
        }
        // The latch is replaced before any request is sent, so even the earliest answer counts
        // down the new latch.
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
        // After a search, a refresh also reloads the list. If requests were sent, the reload is
        // deferred through listRequest until the cascade answers; otherwise the list is fetched at
        // once, with a latch of one standing for the list answer itself.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                getList(tblStoragePlaces.getSort(), startRow, rowsCount);
            }
        }
    }

    /**
     * Empties the warehouse and area pickers before asking for the warehouses of the given
     * comma-joined affiliate ids, so stale entries never mix with the answer.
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
     * Empties the area picker before asking for the areas of the given comma-joined warehouse ids.
     */
    private void loadStorageAreas(String warehouseIds) {
        cbArea.getCheckModel().clearChecks();
        cbArea.getItems().clear();
        GetStorageAreaListForWarehousesRequest req = new GetStorageAreaListForWarehousesRequest(warehouseIds, this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Builds a filter map from the current widgets and asks the server for one page of places with
     * their items; the answer is handled under REQ_STORAGEPLACE_FILTERED_LIST. An empty or null
     * order falls back to the table's current sort.
     */
    @Override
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
        // Each key is added only when its widget holds a value, so a missing key means no
        // restriction on that field.
        if (cbStatus.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("statusId", cbStatus.getSelectionModel().getSelectedItem().asInt());
        }
        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("typeTypeIds", cbType.getSelectionModel().getSelectedItem().getId());
        }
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
        // A spinner value of 0 means no bound; for example, from 3 and to 0 sends only rowFrom=3.
        if (spRowFrom.getValue() != null && spRowFrom.getValue() != 0) {
            filterMap.put("rowFrom", spRowFrom.getValue());
        }
        if (spRowTo.getValue() != null && spRowTo.getValue() != 0) {
            filterMap.put("rowTo", spRowTo.getValue());
        }
        // The entity code is trimmed, and a blank field sends nothing.
        if (tfEntityCode.getText() != null && !tfEntityCode.getText().trim().equals("")) {
            filterMap.put("entityCode", tfEntityCode.getText().trim());
        }
        // A row flag is sent only when exactly one box is ticked. With both ticked, every row
        // qualifies, so neither key is put; with neither ticked, the inner tests add nothing
        // either.
        if (!cbRowEven.isSelected() || !cbRowOdd.isSelected()) {
            if (cbRowEven.isSelected()) {
                filterMap.put("rowEven", true);
            }
            if (cbRowOdd.isSelected()) {
                filterMap.put("rowOdd", true);
            }
        }
        // Reverse lookup from the shown label to its Boolean key; for example, the label stored
        // under true yields true. No selection gives null, and the key is skipped.
        Boolean selectedOption = receivingMap.keySet().stream()
                .filter(key -> receivingMap.get(key).equals(cbReceiving.getValue()))
                .findFirst()
                .orElse(null);
        if (selectedOption != null) {
            filterMap.put("receiving", selectedOption);
        }
        selectedOption = shippingMap.keySet().stream()
                .filter(key -> shippingMap.get(key).equals(cbShipping.getValue()))
                .findFirst()
                .orElse(null);
        if (selectedOption != null) {
            filterMap.put("shipping", selectedOption);
        }
        selectedOption = inventoryMap.keySet().stream()
                .filter(key -> inventoryMap.get(key).equals(cbInventory.getValue()))
                .findFirst()
                .orElse(null);
        if (selectedOption != null) {
            filterMap.put("inventory", selectedOption);
        }

        // The request's own map is set back explicitly, together with the order and the page
        // window given by start and count.
        params.setFilterMap(filterMap);
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);

        PostStoragePlaceWithItemsListRequest req = new PostStoragePlaceWithItemsListRequest(params, this, REQ_STORAGEPLACE_FILTERED_LIST);
        req.makeRequest();
    }

    /**
     * The tab holds no unsaved edits, so closing is never refused.
     */
    @Override
    public boolean canBeClosed() {
        return true;
    }

    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    /**
     * Reselects the row with a matching id. It is used after a reload, when the new rows are
     * different objects from the old selection.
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

    @SuppressWarnings("unchecked")
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // A saved filter's ids go straight into the remembered fields, which the picker answers
        // use to re-check entries. Widget values are set later on the FX thread.
        if (reqKey.equals(REQ_SAVEDFILTER)) {
            savedFilter = (SavedFilter) resultInstance;
            if (savedFilter != null) {
                Map<String, Object> filterMap = savedFilter.getFilterMap();
                if (filterMap.get("affiliateIds") != null) {
                    affiliateSearchIds = filterMap.get("affiliateIds").toString();
                }
                if (filterMap.get("warehouseIds") != null) {
                    warehouseSearchIds = filterMap.get("warehouseIds").toString();
                }
                if (filterMap.get("areaIds") != null) {
                    areaSearchIds = filterMap.get("areaIds").toString();
                }
                if (filterMap.get("placeIds") != null) {
                    placeSearchIds = filterMap.get("placeIds").toString();
                }
                javafx.application.Platform.runLater(() -> {
                    // statusId holds the occupancy's integer form and is parsed through toString,
                    // so either a number or a numeric string in the map works.
                    if (filterMap.get("statusId") != null) {
                        cbStatus.setValue(PlaceOccupancy.asEnum(Integer.parseInt(filterMap.get("statusId").toString())));
                    }
                    // For rowEven and rowOdd only presence is tested, since save stores each as
                    // true whenever its box is ticked.
                    if (filterMap.get("rowEven") != null) {
                        cbRowEven.setSelected(true);
                    }
                    if (filterMap.get("rowOdd") != null) {
                        cbRowOdd.setSelected(true);
                    }
                    if (filterMap.get("rowFrom") != null) {
                        spRowFrom.getValueFactory().setValue(Integer.parseInt(filterMap.get("rowFrom").toString()));
                    }
                    if (filterMap.get("entityCode") != null) {
                        tfEntityCode.setText(filterMap.get("entityCode").toString());
                    }
                    if (filterMap.get("rowTo") != null) {
                        spRowTo.getValueFactory().setValue(Integer.parseInt(filterMap.get("rowTo").toString()));
                    }
                    // The type is not selected here; typeSearchId is matched when the type list
                    // answer fills cbType.
                    if (filterMap.get("typeTypeIds") != null) {
                        typeSearchId = filterMap.get("typeTypeIds").toString();
                    }
                    if (filterMap.get("receiving") != null) {
                        // The stored flag is cast to Boolean and mapped back to its label for the
                        // combo.
                        cbReceiving.setValue(receivingMap.get((Boolean) filterMap.get("receiving")));
                    }
                    if (filterMap.get("shipping") != null) {
                        cbShipping.setValue(shippingMap.get((Boolean) filterMap.get("shipping")));
                    }
                    if (filterMap.get("inventory") != null) {
                        cbInventory.setValue(inventoryMap.get((Boolean) filterMap.get("inventory")));
                    }
                });

                // Lists are requested only for what the saved filter needs: affiliates when it
                // stores affiliate ids, and types when it stores a type. The warehouse and area
                // answers that follow are not included in this count.
                int requestCount = 0;
                GetAffiliateListRequest affiliateListRequest = null;
                GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
                GetSPTypeTypeListRequest spTypeListRequest = null;
                if (affiliateSearchIds != null) {
                    requestCount++;
                    if (currEmployee.getUser().isAdmin()) {
                        affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
                    } else {
                        affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
                    }
                }
                if (filterMap.get("typeTypeIds") != null) {
                    spTypeListRequest = new GetSPTypeTypeListRequest(this, REQ_SPTYPETYPE_LIST);
                    requestCount++;
                }
                requestsToSent = new CountDownLatch(requestCount);
                if (affiliateListRequest != null) {
                    affiliateListRequest.makeRequest();
                }
                if (affiliateListForEmployeeRequest != null) {
                    affiliateListForEmployeeRequest.makeRequest();
                }
                if (spTypeListRequest != null) {
                    spTypeListRequest.makeRequest();
                }
            }
        }
        // Save and delete answers only show a confirmation; no state changes here.
        if (reqKey.equals(REQ_SAVE_SAVEDFILTER)) {
            javafx.application.Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, Translation.translate("common.savefilter.success"), ButtonType.OK);
                info.showAndWait();
            });
        }
        if (reqKey.equals(REQ_DELETE_SAVEDFILTER)) {
            javafx.application.Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, Translation.translate("common.deletesavefilter.success"), ButtonType.OK);
                info.showAndWait();
            });
        }
        // Refills the affiliate picker. A single affiliate is checked automatically; otherwise
        // each affiliate whose id occurs in the remembered string is checked. Any checked
        // affiliates then trigger the warehouse request, which continues the cascade.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            final List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            // The latch is counted down on the answer's thread, before the UI update, so the check
            // at the end of this method already sees this answer.
            requestsToSent.countDown();
            javafx.application.Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else {
                    if (affiliateSearchIds != null) {
                        for (int i = 0; i < affiliateList.size(); i++) {
                            // Matching tests whether the id occurs anywhere in the comma-joined
                            // remembered string.
                            if ((affiliateSearchIds != null) && (affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0)) {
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
                    getList(tblStoragePlaces.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Affiliates loaded...OccupancyOfPlacesListController");
        }
        // Warehouse level of the cascade, following the same rules: a single entry is
        // auto-checked, remembered ids are re-checked, and areas are then requested. If none stay
        // checked although some were remembered, the list reload happens here.
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            final List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            requestsToSent.countDown();
            javafx.application.Platform.runLater(() -> {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbWarehouse.getItems().addAll(rows);
                if (warehouseList.size() == 1) {
                    cbWarehouse.getCheckModel().check(0);
                } else {
                    if (warehouseSearchIds != null) {
                        for (int i = 0; i < warehouseList.size(); i++) {
                            if ((warehouseSearchIds != null) && (warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0)) {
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
                    getList(tblStoragePlaces.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Warehouses loaded...OccupancyOfPlacesListController");
        }
        // Refills the type combo and selects the entry whose id equals the remembered type id. A
        // null remembered id selects nothing.
        if (REQ_SPTYPETYPE_LIST.equals(reqKey)) {
            final List<SPTypeType> typeList = (List<SPTypeType>) resultInstance;
            ObservableList<SPTypeType> rows = FXCollections.observableArrayList(typeList);
            requestsToSent.countDown();
            javafx.application.Platform.runLater(() -> {
                cbType.getItems().clear();
                for (int i = 0; i < typeList.size(); i++) {
                    cbType.getItems().add(typeList.get(i));
                    if (typeList.get(i).getId().equals(typeSearchId)) {
                        cbType.getSelectionModel().select(typeList.get(i));
                    }
                }
            });
            logger.debug("Types loaded OccupancyOfPlacesListController");
        }
        // Last cascade level: areas are refilled and re-checked the same way, and no further
        // request follows. The only reload handled here is the case where no area stays checked
        // although some were remembered.
        if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
            final List<ClientStorageArea> storageAreasList = (List<ClientStorageArea>) resultInstance;
            ObservableList<ClientStorageArea> rows = FXCollections.observableArrayList(storageAreasList);
            requestsToSent.countDown();
            javafx.application.Platform.runLater(() -> {
                cbArea.getCheckModel().clearChecks();
                cbArea.getItems().clear();
                cbArea.getItems().addAll(rows);
                if (storageAreasList.size() == 1) {
                    cbArea.getCheckModel().check(0);
                } else {
                    for (int i = 0; i < storageAreasList.size(); i++) {
                        if ((areaSearchIds != null) && (areaSearchIds.indexOf(storageAreasList.get(i).getId().toString()) >= 0)) {
                            cbArea.getCheckModel().check(i);
                        }
                    }
                }
                String areaIds = getAreaIds();
                if (listRequest && areaIds == null && areaSearchIds != null) {
                    listRequest = false;
                    getList(tblStoragePlaces.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Storageareas loaded OccupancyOfPlacesListController");
        }
        // A page of places arrived: the paging fields are updated, the table is replaced, and the
        // previous selection is restored by id.
        if (reqKey.equals(REQ_STORAGEPLACE_FILTERED_LIST)) {
            FilteredTableResponse<ClientStoragePlace> resp = (FilteredTableResponse<ClientStoragePlace>) resultInstance;
            ObservableList<ClientStoragePlace> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();
            // This answer is the reload a refresh may have been waiting for, so the pending flag
            // is dropped.
            listRequest = false;
            requestsToSent.countDown();
            javafx.application.Platform.runLater(() -> {
                totalRows = rowCount;
                // The start row is taken from the server's answer, not from the request.
                startRow = resp.getStart();
                ClientStoragePlace sp = tblStoragePlaces.getSelectionModel().getSelectedItem();
                lastScrollIndex = tblStoragePlaces.getFirstVisibleIndex();
                tblStoragePlaces.getItems().clear();
                tblStoragePlaces.setItems(rows);
                tblStoragePlaces.refresh();
                tblStoragePlaces.setCursor(Cursor.DEFAULT);
                if (tblStoragePlaces.getItems().size() > 0) {
                    // The first row is selected first, so the detail tables fill even when the old
                    // selection is gone. selectObjectById then moves the selection back if the old
                    // id is still on the page.
                    tblStoragePlaces.getSelectionModel().select(tblStoragePlaces.getItems().get(0));
                }
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                // The label reads browsing, first, dash, last, from, total. For example, startRow
                // 50 with 25 rows of 75 shows 51 - 75 from 75, and a total of 0 shows 0 - 0 from
                // 0.
                lCountRows.setText(Translation.translate("common.browsing") + " " + (totalRows > 0 ? startRow + 1 : 0) + " - " + (startRow + loadedRows) + " " + Translation.translate("common.from") + " " + totalRows);
                if (sp != null) {
                    selectObjectById(sp.getId());
                }
                addScrollBarListener();
            });
            logger.debug("List loaded OccupancyOfPlacesListController");
        }
        // Export answer: the rows go into an off-screen ModelTable set up with the
        // storageplace_items metadata, which defines the spreadsheet columns. They are written to
        // a temporary .xlsx file that the desktop then opens with its default application.
        if (reqKey.equals(REQ_STORAGEPLACE_FILTERED_LIST_EXPORT)) {
            FilteredTableResponse<ClientStoragePlace> resp = (FilteredTableResponse<ClientStoragePlace>) resultInstance;
            ObservableList<ClientStoragePlace> rows = FXCollections.observableArrayList(resp.getRows());
            ModelTable<ClientStoragePlace> tblExport = new ModelTable<>();
            tblExport.init(ModelMetaDataCache.getInstance().get("storageplace_items"), this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);
            File file = null;
            try {
                file = File.createTempFile("OccupancyOfPlacesList", ".xlsx");
            } catch (IOException e) {
                // Failures in creating or opening the file are rethrown unchecked.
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
        // Runs after every answer. While answers are still due it returns; once the count is zero,
        // any pending list reload is issued on the FX thread.
        if (requestsToSent.getCount() > 0) {
            return;
        }
        try {
            // With the count already at zero, the await returns at once.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        javafx.application.Platform.runLater(() -> {
            if (listRequest) {
                getList(tblStoragePlaces.getSort(), startRow, rowsCount);
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE) || reqKey.equals(REQ_WAREHOUSE_LIST)
                || reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST) || reqKey.equals(REQ_SPTYPETYPE_LIST)) {
            // A failed filter list counts as answered, together with the dependent lists it
            // would have requested.
            requestsToSent.countDown();
            if ((reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) && affiliateSearchIds != null) requestsToSent.countDown();
            // The remembered warehouse ids stand for the area answer, and this applies to
            // affiliate and warehouse failures. For example, a failed affiliate list with
            // affiliates and warehouses both remembered counts down three times, matching the
            // count refreshContent set.
            if (!reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST) && !reqKey.equals(REQ_SPTYPETYPE_LIST) && warehouseSearchIds != null) requestsToSent.countDown();
            if (requestsToSent.getCount() == 0) {
                javafx.application.Platform.runLater(() -> {
                    if (listRequest) {
                        getList(tblStoragePlaces.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        // Every failure is shown to the user. The message is first parsed as a JSON
        // ServerResponse, whose message key is translated and, when it carries data, formatted
        // with that data. A message that is not JSON is shown as given, with a translated
        // unknown-error text when there is none.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {//message isn't json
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
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = (error.getLocalizedMessage() != null) ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        final String finalMsg = msg;
        javafx.application.Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Rows are read-only in this view, so the edit and remove callbacks do nothing.
     */
    @Override
    public void editObject(ClientStoragePlace object) {
    }

    @Override
    public void removeObject(ClientStoragePlace object) {
    }

    @Override
    public void handleSortChanged(List<String> sortFields) {
        // Sorting is ignored before the first search, so sorting an empty table sends no query.
        if (!searchDown) {
            return;
        }
        // A new sort restarts paging at row 0 with one page and resets the base-class bookkeeping
        // to match.
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;
        getList(sortFields, startRow, rowsCount);
    }

    /**
     * Paging restarts at the first page.
     */
    public void handleSearchButton(javafx.event.ActionEvent actionEvent) {
        // Marks search as active so later sorts and refreshes reload the list, then reuses the
        // sort handler to fetch the first page in the current sort.
        searchDown = true;
        handleSortChanged(tblStoragePlaces.getSort());
    }

    /**
     * Captures the current widget state as a saved filter keyed by this view's metadata id and
     * posts it; the server's answer only shows a confirmation.
     */
    public void handleSaveFilterButton(javafx.event.ActionEvent actionEvent) {
        if (savedFilter == null) {
            savedFilter = new SavedFilter();
            savedFilter.setId(UUID.randomUUID());//new object
        }
        Map<String, Object> filterMap = new HashMap<>();
        savedFilter.setModelMetaDataId(modelMetaData.getId());
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaIds = getAreaIds();
        String placeIds = getPlaceIds();
        if (cbStatus.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("statusId", cbStatus.getSelectionModel().getSelectedItem().asInt());
        }
        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("typeTypeIds", cbType.getSelectionModel().getSelectedItem().getId());
        }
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
        if (spRowFrom.getValue() != null && spRowFrom.getValue() != 0) {
            filterMap.put("rowFrom", spRowFrom.getValue());
        }
        if (spRowTo.getValue() != null && spRowTo.getValue() != 0) {
            filterMap.put("rowTo", spRowTo.getValue());
        }
        if (tfEntityCode.getText() != null && !tfEntityCode.getText().trim().equals("")) {
            filterMap.put("entityCode", tfEntityCode.getText());
        }
        // Here both row flags are stored whenever ticked, even together, so loading the filter
        // restores both boxes.
        if (cbRowEven.isSelected()) {
            filterMap.put("rowEven", true);
        }
        if (cbRowOdd.isSelected()) {
            filterMap.put("rowOdd", true);
        }
        Boolean selectedOption = receivingMap.keySet().stream()
                .filter(key -> receivingMap.get(key).equals(cbReceiving.getValue()))
                .findFirst()
                .orElse(null);
        if (selectedOption != null) {
            filterMap.put("receiving", selectedOption);
        }
        selectedOption = shippingMap.keySet().stream()
                .filter(key -> shippingMap.get(key).equals(cbShipping.getValue()))
                .findFirst()
                .orElse(null);
        if (selectedOption != null) {
            filterMap.put("shipping", selectedOption);
        }
        selectedOption = inventoryMap.keySet().stream()
                .filter(key -> inventoryMap.get(key).equals(cbInventory.getValue()))
                .findFirst()
                .orElse(null);
        if (selectedOption != null) {
            filterMap.put("inventory", selectedOption);
        }
        savedFilter.setFilterMap(filterMap);
        PostSavedFilterRequest req = new PostSavedFilterRequest(savedFilter, this, REQ_SAVE_SAVEDFILTER);
        req.makeRequest();
    }

    public void handleDeleteFilterButton(javafx.event.ActionEvent actionEvent) {
        // There is nothing to delete until a filter has been loaded or saved.
        if (savedFilter == null) {
            return;
        }
        DeleteSavedFilterRequest req = new DeleteSavedFilterRequest(savedFilter.getId(), this, REQ_DELETE_SAVEDFILTER);
        // The reference is dropped before sending, so the next save creates a fresh id.
        savedFilter = null;//new id
        req.makeRequest();
    }

    /**
     * Resets every filter widget and remembered id without reloading the list. When a picker holds
     * a single entry, that entry was auto-checked on load, so with only one affiliate its check
     * and the warehouse list are kept.
     */
    public void handleClearFilter(javafx.event.ActionEvent actionEvent) {
        cbType.getSelectionModel().select(null);
        if (cbArea.getItems().size() > 1) {
            cbArea.getCheckModel().clearChecks();
            places.clear();
            tfStoragePlaces.setText("");
        }
        if (cbAffiliate.getItems().size() > 1) {
            cbAffiliate.getCheckModel().clearChecks();
        }
        if ((cbAffiliate.getItems().size() > 1) || (cbWarehouse.getItems().size() > 1)) {
            cbWarehouse.getCheckModel().clearChecks();
        }
        cbArea.getCheckModel().clearChecks();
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
        cbStatus.getSelectionModel().select(null);
        spRowFrom.getValueFactory().setValue(0);
        spRowTo.getValueFactory().setValue(0);
        tfEntityCode.setText("");
        cbRowEven.setSelected(false);
        cbRowOdd.setSelected(false);
        // The remembered ids are cleared too; otherwise the next picker answer would re-check the
        // old selection.
        affiliateSearchIds = null;
        warehouseSearchIds = null;
        typeSearchId = null;
        areaSearchIds = null;
        placeSearchIds = null;
    }

    /**
     * Opens the column settings dialog for the main table with the list-only and non-selectable
     * flags forced on. The original flags are restored on the result, or on the untouched metadata
     * after a cancel. On OK the rows are copied with their change times, the table is
     * re-initialised with the new metadata, the copies are added back, and the metadata is posted
     * to the server.
     */
    public void handleStoragePlacesListSettingsButton(ActionEvent actionEvent) {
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
            List<ClientStoragePlace> places = new ArrayList<>();
            for (ClientStoragePlace place : tblStoragePlaces.getItems()) {
                places.add(new ClientStoragePlace(place));
                places.get(places.size() - 1).setChangeTime(place.getChangeTime());
            }
            tblStoragePlaces.init(md, this);
            tblStoragePlaces.getItems().addAll(places);
            tblStoragePlaces.refresh();
            tblStoragePlaces.updateWidth(tblStoragePlaces.getWidth());
            tblStoragePlaces.setCursor(Cursor.DEFAULT);
            final PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Same flow for the entity item table, reached through its SearchableTablePane wrapper, whose
     * setItems takes the copied list directly.
     */
    public void handleEntityItemsListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = tblEntityItems.getModelTable().getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        final ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            final List<EntityItem> list = new ArrayList<>();
            for (EntityItem entityItem : tblEntityItems.getItems()) {
                list.add(new EntityItem(entityItem));
                list.get(list.size() - 1).setChangeTime(entityItem.getChangeTime());
            }
            tblEntityItems.init(md, this);
            tblEntityItems.setItems(list);
            tblEntityItems.refresh();
            tblEntityItems.getModelTable().updateWidth(tblEntityItems.getWidth());
            tblEntityItems.getModelTable().setCursor(Cursor.DEFAULT);
            final PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Same flow for the tare table; rows are copied with the copy constructor alone.
     */
    public void handleTareListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = tblTare.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        final ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            final List<TarePlace> tarePlaces = new ArrayList<>();
            for (TarePlace tarePlace : tblTare.getItems()) {
                tarePlaces.add(new TarePlace(tarePlace));
            }
            tblTare.init(md, this);
            tblTare.getItems().addAll(tarePlaces);
            tblTare.refresh();
            tblTare.updateWidth(tblTare.getWidth());
            tblTare.setCursor(Cursor.DEFAULT);
            final PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Builds a filter map from the widgets and the table's sort, with no start or count, and posts
     * it as an export request. The spreadsheet is produced when the answer arrives under
     * REQ_STORAGEPLACE_FILTERED_LIST_EXPORT.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        FilteredTableRequest params = new FilteredTableRequest();
        List<String> order = tblStoragePlaces.getSort();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaIds = getAreaIds();
        String placeIds = getPlaceIds();

        if (cbStatus.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("statusId", cbStatus.getSelectionModel().getSelectedItem().asInt());
        }
        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("typeTypeIds", cbType.getSelectionModel().getSelectedItem().getId());
        }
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
        if (spRowFrom.getValue() != null && spRowFrom.getValue() != 0) {
            filterMap.put("rowFrom", spRowFrom.getValue());
        }
        if (spRowTo.getValue() != null && spRowTo.getValue() != 0) {
            filterMap.put("rowTo", spRowTo.getValue());
        }
        // As in getList, a row flag is sent only when exactly one box is ticked.
        if (!cbRowEven.isSelected() || !cbRowOdd.isSelected()) {
            if (cbRowEven.isSelected()) {
                filterMap.put("rowEven", true);
            }
            if (cbRowOdd.isSelected()) {
                filterMap.put("rowOdd", true);
            }
        }
        Boolean selectedOption = receivingMap.keySet().stream()
                .filter(key -> receivingMap.get(key).equals(cbReceiving.getValue()))
                .findFirst()
                .orElse(null);
        if (selectedOption != null) {
            filterMap.put("receiving", selectedOption);
        }
        selectedOption = shippingMap.keySet().stream()
                .filter(key -> shippingMap.get(key).equals(cbShipping.getValue()))
                .findFirst()
                .orElse(null);
        if (selectedOption != null) {
            filterMap.put("shipping", selectedOption);
        }
        selectedOption = inventoryMap.keySet().stream()
                .filter(key -> inventoryMap.get(key).equals(cbInventory.getValue()))
                .findFirst()
                .orElse(null);
        if (selectedOption != null) {
            filterMap.put("inventory", selectedOption);
        }
        params.setFilterMap(filterMap);
        params.setOrder(order);
        PostStoragePlaceWithItemsListExportRequest req = new PostStoragePlaceWithItemsListExportRequest(params, this, REQ_STORAGEPLACE_FILTERED_LIST_EXPORT);
        req.makeRequest();
    }

    /**
     * Opens the place chooser for the checked areas and does nothing when no area is checked. On
     * OK, the chosen places replace the stored list and are shown in the text field, joined by
     * commas using their toString.
     */
    public void handleStoragePlacesChoice() {
        String areaIds = getAreaIds();
        if (areaIds == null) {
            return;
        }
        ObservableList<ClientStorageArea> areas = cbArea.getCheckModel().getCheckedItems();
        StoragePlaceListForWarehouseChoiceDialog choiceDialog = new StoragePlaceListForWarehouseChoiceDialog(tabHolder.getOwnerWindow(), null, areas, new ArrayList<>());
        choiceDialog.showAndWait();
        if (ButtonType.OK.equals(choiceDialog.getResult())) {
            places = choiceDialog.getPlaces();
            StringBuilder sb = new StringBuilder();
            for (StoragePlace sp : places) {
                if (!sb.toString().equals("")) {
                    sb.append(",");
                }
                sb.append(sp.toString());
            }
            tfStoragePlaces.setText(sb.toString());
        }
    }
}
