/*
 * Lists tare places for moves inside a warehouse, filtered by checked affiliates, checked
 * warehouses and an optional tare type, and turns selected rows into moving-tare assignments.
 * Every request is asynchronous and answers in responseDone or responseError under its request
 * key, and widget updates are posted with Platform.runLater. refreshContent reloads the filter
 * lists and restores their earlier checks; a CountDownLatch and the listRequest flag defer the
 * table reload until that restore finishes. The order is affiliates, then warehouses, then the
 * table. Movement items the user attaches to rows are kept in a map by tare place id and reapplied
 * after each reload, and confirmed rows are queued and posted one at a time.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.AssignmentType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.PickListTare;
import com.ralderia.wms.common.model.PickListTareItem;
import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.TarePlace;
import com.ralderia.wms.common.model.TareType;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetTareTypeAllListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostMovementTareAssignmentRequest;
import com.ralderia.wms.wmsclient.net.request.PostTarePlaceListRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.MovementTareEditDialog;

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
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The controller is its own network callback, sort listener and table controller, so every request
 * it starts reports back here.
 */
public class IntrawarehouseMovementsTareListController implements ContentTabController, NetworkCallback,
    TableSortListener, ModelTableController<Object> {
    private final Logger logger = LoggerFactory.getLogger(IntrawarehouseMovementsTareListController.class);

    /**
     * Request keys name each call so the shared callbacks can tell which response or error
     * arrived.
     */
    private static final String REQ_TAREPLACE_FILTERED_LIST = "tareplace_filtered_list";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_TARETYPE_LIST = "taretype_list";
    private static final String REQ_MOVEMENTS_BETWEENAREAS_ASSIGNMENT_MOVEMENT_INSERT = "movementsbetweenareas_assignment_movement_insert";
    /**
     * Holds the "assignment" metadata while init checks write permission, then the
     * "tareplace_select" table metadata for the rest of the tab's life.
     */
    private ModelMetaData modelMetaData;

//<editor-fold defaultstate="collapsed" desc="Forms widgets">
    @FXML private ModelTable<TarePlace> tblTarePlacesMovementsBetweenAreas;
    @FXML private Label lCountRowsPlaceMovementsBetweenAreas;
    @FXML private CheckComboBox<Affiliate> cbAffiliate;
    @FXML private CheckComboBox<Warehouse> cbWarehouse;
    @FXML private ComboBox<TareType> cbTareType;
    @FXML private Button bnConfirmMovementsBetweenAreas;
    @FXML private Button bnExportTarePlaceMovementsBetweenAreas;
//</editor-fold>
    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee;
    private boolean permissionToEdit;
    private Product product;
    /**
     * Counts the filter-list responses that refreshContent still expects; it is recreated on each
     * refresh and read by both callbacks.
     */
    private CountDownLatch requestsToSent;
    /**
     * Snapshot of checked rows taken before a refresh, used to re-check rows after the next table
     * load.
     */
    private List<TarePlace> selectedTarePlacesMovementsBetweenAreasList = new ArrayList<>();
    /**
     * While true, the next refreshContent takes a new snapshot and sets this to false; a finished
     * table load sets it back to true. Refreshes that arrive before the table loads therefore keep
     * the first snapshot.
     */
    private boolean selectedTarePlacesMovementsBetweenAreas = true;
    /**
     * Set when a table reload is due but must wait for the filter lists to be restored; it is
     * cleared by whichever branch finally calls getList.
     */
    private boolean listRequest = false;
    /**
     * Becomes true after the first explicit search; until then refreshes and sort changes do not
     * reload the table.
     */
    private boolean searchDown = false;
    /**
     * Filter values saved at refresh time, as comma-joined id strings and a tare type id, so they
     * can be re-checked after the combo lists are rebuilt.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private UUID tareTypeSearchId;
    /**
     * Movement pick list items the user entered, keyed by tare place id, so they survive table
     * reloads that replace the row objects.
     */
    private HashMap<UUID, PickListTareItem> pickListTareItemMovementsBetweenAreasHashMap = new HashMap<>();
    private List<UUID> selectedMovementsBetweenAreasIdList = new ArrayList<>();
    /**
     * Queue of rows waiting to be posted as assignments; one is posted per request round trip
     * until the queue is empty.
     */
    private List<TarePlace> confirmMovementsBetweenAreasAssignmentList = new ArrayList<>();

    /**
     * Joins the ids of the checked affiliates with commas. For example, checked ids A and B give
     * "A,B", and no checked affiliates give null rather than an empty string.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate a : affiliates) {
            // The comma goes in only when something has already been appended, so the result has
            // no leading or trailing separator.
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
     * Same joining as getAffiliateIds, over the checked warehouses; returns null when nothing is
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
     * Rebuilds the filter lists that may have changed and keeps the user's filter and row
     * selection across the rebuild. An empty changedObjectNames reloads every list.
     */
    public void refreshContent(List<String> changedObjectNames) {
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        tareTypeSearchId = cbTareType.getValue() == null ? null : cbTareType.getValue().getId();
        // Ids of checked rows are read now because the table rows are replaced when the list
        // reloads.
        selectedMovementsBetweenAreasIdList.clear();
        for (TarePlace tarePlace : tblTarePlacesMovementsBetweenAreas.getItems()) {
            if (tarePlace.isSelected()) {
                selectedMovementsBetweenAreasIdList.add(tarePlace.getId());
            }
        }
        if (selectedTarePlacesMovementsBetweenAreas) {
            selectedTarePlacesMovementsBetweenAreas = false;
            selectedTarePlacesMovementsBetweenAreasList = tblTarePlacesMovementsBetweenAreas.getItems().stream().filter(item -> item.isSelected()).collect(Collectors.toList());
        }

        int requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetTareTypeAllListRequest tareTypeListRequest = null;
        // Changes to affiliates, warehouses or storage areas can all change which affiliate and
        // warehouse choices are valid, so each of them reloads the affiliate list.
        boolean affiliateChange = changedObjectNames.size() == 0 ||
                changedObjectNames.contains("affiliate") ||
                changedObjectNames.contains("warehouse") ||
                changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;
            // Admins get every affiliate, and other users only the affiliates linked to their
            // employee id.
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            }
            else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        // TareType
        boolean tareTypeChange = changedObjectNames.size() == 0 ||
                changedObjectNames.contains("taretype");
        if (tareTypeChange) {
            requestCount++;
            tareTypeListRequest = new GetTareTypeAllListRequest(this, REQ_TARETYPE_LIST);
        }
        // When affiliates were checked, the affiliate response will check them again and request
        // warehouses, so that warehouse response is counted too. For example, a full refresh with
        // saved affiliates expects 3 responses: affiliates, tare types and warehouses.
        if (affiliateChange) {
            if (affiliateSearchIds != null) {
                requestCount++;
            }
        }
        // The latch is created before any request starts, so a fast response cannot count down an
        // older latch.
        requestsToSent = new CountDownLatch(requestCount);
        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }
        if (tareTypeListRequest != null) {
            tareTypeListRequest.makeRequest();
        }
        // The table reloads only after a search has been made and a warehouse filter was saved,
        // since getList needs a checked warehouse.
        if (searchDown) {
            if (warehouseSearchIds != null) {
                // With filter requests pending, the reload is deferred to the callbacks. With
                // none, a one-count latch is set so the table response counts it down to zero, and
                // the list is fetched at once.
                if (requestCount != 0) {
                    listRequest = true;
                } else {
                    requestsToSent = new CountDownLatch(1);
                    getList();
                }
            } else {
                listRequest = false;
            }
        }
        // Disabled until the table finishes loading; the table response enables it again when no
        // confirmation is queued.
        bnConfirmMovementsBetweenAreas.setDisable(true);
    }

    /**
     * Empties the warehouse combo before asking for the warehouses of the given affiliate ids, so
     * warehouses from the old affiliates cannot stay checked.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds,
                this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Reads the session employee and metadata caches, so the session must already hold the
     * logged-in employee.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        currEmployee = Session.getInstance().getEmployee();
        modelMetaData = ModelMetaDataCache.getInstance().get("assignment");
        permissionToEdit = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(),
            EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        // Without write permission on assignments the confirm button is hidden. The table response
        // enables it only while it is visible.
        if (!permissionToEdit) {
            bnConfirmMovementsBetweenAreas.setVisible(false);
        }
        // When the affiliate popup closes, the warehouse list is rebuilt from the affiliates now
        // checked. If none are checked, the warehouse combo is emptied. The current warehouse
        // checks are saved first so the warehouse response can restore those still offered.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String afiliateIds = getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            if (afiliateIds != null) {
                loadWarehouses(afiliateIds);
            }
            else {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
            }
        });
        modelMetaData = ModelMetaDataCache.getInstance().get("tareplace_select");
        tblTarePlacesMovementsBetweenAreas.setSortListener(this);
        tblTarePlacesMovementsBetweenAreas.init(modelMetaData, this);
        tblTarePlacesMovementsBetweenAreas.setCursor(Cursor.DEFAULT);
    }
    
    /**
     * Fetches all tare places matching the current filters, in the table's sort order. It returns
     * without a request when no warehouse is checked.
     */
    public void getList() {
        if (getWarehouseIds() == null) {
            return;
        }
        List<String> order = tblTarePlacesMovementsBetweenAreas.getSort();
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        // The tare type filter is sent only when one is chosen; with none, every tare type is
        // listed.
        if (cbTareType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("tareTypeId", cbTareType.getValue().getId());
        }
        // Asks the server to exclude places in out areas.
        filterMap.put("excludeOutAreas", true);
        params.setFilterMap(filterMap);
        params.setOrder(order);
        params.setStart(0);
        params.setCount(-1);
        PostTarePlaceListRequest req = new PostTarePlaceListRequest(params, this,
                REQ_TAREPLACE_FILTERED_LIST);
        req.makeRequest();
    }

    /**
     * Puts each stored movement item back on the fresh row with the same id; rows without an entry
     * keep whatever the server sent.
     */
    private void setPickListTareItems(HashMap<UUID, PickListTareItem> hashMap, ObservableList<TarePlace> tarePlaceList) {
        for (TarePlace tarePlace : tarePlaceList) {
            PickListTareItem pickListTareItem = hashMap.get(tarePlace.getId());
            if (pickListTareItem != null) {
                tarePlace.setMovementPickListTareItem(pickListTareItem);
            }
        }
    }

    /**
     * Selects the first row whose id matches; it does nothing when the id is not in the table.
     */
    private void selectObjectById(ModelTable<TarePlace> table, UUID id) {
        ObservableList<TarePlace> rows = table.getItems();
        for (TarePlace tarePlace : rows) {
            if (tarePlace.getId().equals(id)) {
                table.getSelectionModel().select(tarePlace);
                return;
            }
        }
    }

    /**
     * Handles every successful response by its key. The filter-list keys count down the latch, and
     * once the latch reaches zero the deferred table reload runs.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // Both affiliate request kinds return the same list type and are handled alike.
        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            // Create ObservableList to load data into widget
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                // Check the only affiliate
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                }
                // Find by id
                else {
                    for (int i = 0; i < affiliateList.size(); i++) {
                        // Matching is a substring test on the saved comma-joined ids. For example,
                        // saved "A,B" re-checks the rows whose ids are A or B.
                        if (affiliateSearchIds != null &&
                                affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                            cbAffiliate.getCheckModel().check(i);
                        }
                    }
                }
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }
                // The list is reloaded here only when no warehouse filter was stored and no
                // affiliate stays checked although some were saved before the refresh. Otherwise
                // the next level restores its checks first, or the end of responseDone reloads.
                if (listRequest && warehouseSearchIds == null &&
                        affiliateIds == null && affiliateSearchIds != null) {
                    listRequest = false;
                    getList();
                }
            });
            // The count drops on the network callback thread, before the queued widget update has
            // run.
            requestsToSent.countDown();
            logger.debug("Affiliates loaded IntrawarehouseMovementsTareListController");
        }
        // Warehouse checks are restored in the same way as affiliates: a single warehouse is
        // checked by default, otherwise the saved ids are checked.
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            // Create ObservableList to load data into widget
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            Platform.runLater(() -> {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbWarehouse.getItems().addAll(rows);
                // Check the only warehouse
                if (warehouseList.size() == 1) {
                    cbWarehouse.getCheckModel().check(0);
                }
                // Find by id
                else {
                    for (int i = 0; i < warehouseList.size(); i++) {
                        if (warehouseSearchIds != null &&
                                warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0) {
                            cbWarehouse.getCheckModel().check(i);
                        }
                    }
                }
                String warehouseIds = getWarehouseIds();
                // The list is reloaded here only when no warehouse stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest &&
                        warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList();
                }
            });
            logger.debug("Warehouses loaded IntrawarehouseMovementsTareListController");
            requestsToSent.countDown();
        }
        if (reqKey.equals(REQ_TARETYPE_LIST)) {
            List<TareType> tareTypeList = (List<TareType>) resultInstance;
            // Counted as soon as the data arrives; the combo is refilled later on the UI thread.
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbTareType.getItems().clear();
                for (int i = 0; i < tareTypeList.size(); i++) {
                    cbTareType.getItems().add(tareTypeList.get(i));
                    // Re-selects the saved tare type if it is still in the new list.
                    if (tareTypeList.get(i).getId().equals(tareTypeSearchId)) {
                        cbTareType.getSelectionModel().select(tareTypeList.get(i));
                    }
                }
                // Reloads when the combo value no longer matches the saved tare type, for example
                // when the saved type has disappeared from the list. Otherwise the reload waits
                // for the latch.
                if (listRequest &&
                        (cbTareType.getValue() != null || tareTypeSearchId != null) &&
                        (cbTareType.getValue() == null || !cbTareType.getValue().getId().equals(tareTypeSearchId))) {
                    listRequest = false;
                    getList();
                }
            });
            logger.debug("TareType loaded IntrawarehouseMovementsTareListController");
        }
        // A finished table load clears any pending reload, so the latch check below does not fetch
        // the list again.
        if (REQ_TAREPLACE_FILTERED_LIST.equals(reqKey)) {
            listRequest = false;
            FilteredTableResponse<TarePlace> resp = (FilteredTableResponse<TarePlace>) resultInstance;
            ObservableList<TarePlace> rows = FXCollections.observableArrayList(resp.getRows());
            Platform.runLater(() -> {
                if (bnConfirmMovementsBetweenAreas.isDisabled() && bnConfirmMovementsBetweenAreas.isVisible() &&
                    confirmMovementsBetweenAreasAssignmentList.size() == 0) {
                    bnConfirmMovementsBetweenAreas.setDisable(false);
                }
                // The focused row and checked rows are read from the old items before they are
                // replaced.
                TarePlace selectedTarePlace = tblTarePlacesMovementsBetweenAreas.getSelectionModel().getSelectedItem();
                selectedMovementsBetweenAreasIdList.clear();
                for (TarePlace item : tblTarePlacesMovementsBetweenAreas.getItems()) {
                    if (item.isSelected()) {
                        selectedMovementsBetweenAreasIdList.add(item.getId());
                    }
                }
                selectedTarePlacesMovementsBetweenAreasList = tblTarePlacesMovementsBetweenAreas.getItems().stream().filter(item -> item.isSelected()).collect(Collectors.toList());
                setPickListTareItems(pickListTareItemMovementsBetweenAreasHashMap, rows);
                tblTarePlacesMovementsBetweenAreas.getItems().clear();
                tblTarePlacesMovementsBetweenAreas.setItems(rows);
                tblTarePlacesMovementsBetweenAreas.updateWidth(tblTarePlacesMovementsBetweenAreas.getWidth());
                // Shows the range of rows shown and the total. For example, 25 rows read "1 - 25"
                // from 25, and no rows read "0 - 0" from 0.
                lCountRowsPlaceMovementsBetweenAreas.setText(Translation.translate("common.browsing") +
                        (rows.size() > 0 ? " 1" : " 0") + " - " + rows.size() + " " +
                        Translation.translate("common.from") + " " + rows.size());
                // Selection is restored by id, because the reloaded rows are new instances. First
                // the ids read just before the reload are applied, then the snapshot list adds its
                // own ids on top.
                for (TarePlace tarePlace : tblTarePlacesMovementsBetweenAreas.getItems()) {
                    boolean selected = false;
                    for (UUID id : selectedMovementsBetweenAreasIdList) {
                        if (tarePlace.getId().equals(id)) {
                            selected = true;
                            break;
                        }
                    }
                    tarePlace.setSelected(selected);
                }
                // The snapshot from refreshContent only adds checks; it never unchecks a row
                // checked by the pass above.
                for (TarePlace selectedTare : tblTarePlacesMovementsBetweenAreas.getItems()) {
                    for (TarePlace tarePlace : selectedTarePlacesMovementsBetweenAreasList) {
                        if (tarePlace.getId().equals(selectedTare.getId())) {
                            selectedTare.setSelected(true);
                            break;
                        }
                    }
                }
                selectedTarePlacesMovementsBetweenAreas = true;
                tblTarePlacesMovementsBetweenAreas.refresh();
                if (selectedTarePlace != null) {
                    selectObjectById(tblTarePlacesMovementsBetweenAreas, selectedTarePlace.getId());
                }
            });
            requestsToSent.countDown();
            logger.debug("StoragePlaces MovementsBetweenAreas loaded IntrawarehouseMovementsTareListController");
        }
        // Each assignment response posts the next queued row; when the queue is empty, the other
        // clients are told to refresh "assignment". This key returns before the latch check.
        if (REQ_MOVEMENTS_BETWEENAREAS_ASSIGNMENT_MOVEMENT_INSERT.equals(reqKey)) {
            Platform.runLater(() -> {
                tblTarePlacesMovementsBetweenAreas.refresh();
                if (confirmMovementsBetweenAreasAssignmentList.size() > 0) {
                    confirmMovementsBetweenAreas(confirmMovementsBetweenAreasAssignmentList.get(0));
                }
                else {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            });
            return;
        }
        // Any response that leaves expected filter lists outstanding stops here. The model
        // metadata save response also reaches this check.
        if (requestsToSent.getCount() > 0) {
            return;
        }
        try {
            // The count is already zero here, so await returns without blocking.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Platform.runLater(() -> {
            if (listRequest) {
                getList();
            }
        });
    }
    
    /**
     * Releases the latch for failed filter lists and shows the server's message in an error
     * dialog. A failed assignment post still moves the confirm queue on.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        if (requestsToSent != null && (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_LIST.equals(reqKey) || REQ_TARETYPE_LIST.equals(reqKey))) {
            // A failed filter list counts as answered, together with the dependent lists it
            // would have requested.
            requestsToSent.countDown();
            // A failed affiliate list means no warehouse request will follow, so the warehouse
            // count expected by refreshContent is released as well. For example, 3 expected minus
            // 2 leaves only the tare type response.
            if ((REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)) && affiliateSearchIds != null) requestsToSent.countDown();
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList();
                    }
                });
            }
        }
        // Parse server response
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // The error message is read as a JSON server response; if it is not one, resp stays
            // null and the raw message text is shown instead.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        }
        catch (JsonProcessingException | IllegalArgumentException e) {
            // Ignore
        }
        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                // Server response, which has arguments in its object
                // and may have translation parameter. Format
                try {
                    // The translated text is used as a format pattern filled with the response
                    // data; if formatting throws, the unformatted translation is shown.
                    msg = String.format(
                        Translation.translate(resp.getMessageKey()),
                        resp.getData()
                    );
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            }
            else {
                // Server response, which does not have arguments in its object
                msg = Translation.translate(resp.getMessageKey());
            }
        }
        else {
            // Something wrong
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            }
            else {
                msg = error.getLocalizedMessage() != null ?
                        error.getLocalizedMessage() : error.getMessage();
            }
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(
                    tabHolder.getOwnerWindow(),
                    Alert.AlertType.ERROR,
                    finalMsg,
                    ButtonType.OK);
            alert.showAndWait();
            // After the dialog closes, a failed assignment continues with the next queued row.
            // With an empty queue the button is enabled again and the clients are told to refresh.
            if (reqKey.equals(REQ_MOVEMENTS_BETWEENAREAS_ASSIGNMENT_MOVEMENT_INSERT)) {
                tblTarePlacesMovementsBetweenAreas.refresh();
                if (confirmMovementsBetweenAreasAssignmentList.size() > 0) {
                    confirmMovementsBetweenAreas(confirmMovementsBetweenAreasAssignmentList.get(0));
                }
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

    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }
    
    /**
     * The first search switches on the later automatic reloads on refresh and sort.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        getList();
    }

    /**
     * Builds one moving-tare assignment from a queued row and posts it; its response triggers the
     * next row. The row is unchecked, dequeued and stripped of its movement item before the post,
     * so a reload cannot post it again.
     */
    private void confirmMovementsBetweenAreas(TarePlace tarePlace) {
        tarePlace.setSelected(false);
        confirmMovementsBetweenAreasAssignmentList.remove(tarePlace);
        // Copies the row's movement item into the assignment, because the row's own reference is
        // cleared a few steps later.
        PickListTareItem pickListTareItem = new PickListTareItem(tarePlace.getMovementPickListTareItem());
        Assignment a = new Assignment();
        a.setId(UUID.randomUUID());
        // The assignment starts at the row's place, and its order comes from the movement item.
        a.setStartPlace(tarePlace.getPlace());
        a.setType(AssignmentType.MOVING_TARE);
        a.setOrder(pickListTareItem.getDocOrderMoving());
        // pickListTare
        PickListTare pickListTare = new PickListTare();
        pickListTare.setId(UUID.randomUUID());
        a.setPickListTare(pickListTare);
        pickListTare.getItems().add(pickListTareItem);
        tarePlace.setMovementPickListTareItem(null);
        pickListTareItemMovementsBetweenAreasHashMap.remove(tarePlace.getId());
        tblTarePlacesMovementsBetweenAreas.refresh();
        // send request
        PostMovementTareAssignmentRequest req = new PostMovementTareAssignmentRequest(a, this, REQ_MOVEMENTS_BETWEENAREAS_ASSIGNMENT_MOVEMENT_INSERT);
        req.makeRequest();
    }

    /**
     * Queues every checked row that has a movement item, then posts the first. Checked rows
     * without an item are skipped.
     */
    public void handleConfirmMovementsBetweenAreas(ActionEvent actionEvent) {
        boolean selectedFind = false;
        for (TarePlace tarePlace : tblTarePlacesMovementsBetweenAreas.getItems()) {
            if (tarePlace.isSelected() && tarePlace.getMovementPickListTareItem() != null) {
                selectedFind = true;
                // The row's tare type is copied onto its movement item before queuing.
                tarePlace.getMovementPickListTareItem().setTareType(tarePlace.getTareType());
                confirmMovementsBetweenAreasAssignmentList.add(tarePlace);
            }
        }
        if (!selectedFind) {
            AlertDialog alert = new AlertDialog(
                    tabHolder.getOwnerWindow(),
                    Alert.AlertType.ERROR,
                    Translation.translate("error.storageplace.notselected"),
                    ButtonType.OK);
            alert.showAndWait();
        }
        else {
            // The button stays disabled while the queue is processed; the callbacks enable it
            // again.
            bnConfirmMovementsBetweenAreas.setDisable(true);
            confirmMovementsBetweenAreas(confirmMovementsBetweenAreasAssignmentList.get(0));
        }
    }

    /**
     * Clears filter checks only where more than one choice exists, so a lone affiliate or
     * warehouse stays checked. The saved ids are cleared too, so the next refresh restores
     * nothing.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        if (cbAffiliate.getItems().size() > 1) {
            cbAffiliate.getCheckModel().clearChecks();
        }
        if (cbAffiliate.getItems().size() > 1 ||
            cbWarehouse.getItems().size() > 1) {
            cbWarehouse.getCheckModel().clearChecks();
        }
        if (cbAffiliate.getItems().size() > 1) {
            // The warehouse choices depend on the checked affiliates, so they are dropped when the
            // affiliate checks were cleared.
            cbWarehouse.getItems().clear();
        }
        cbTareType.getSelectionModel().select(null);
        affiliateSearchIds = null;
        warehouseSearchIds = null;
        tareTypeSearchId = null;
    }

    /**
     * Writes the table to a temporary .xlsx file and opens it with the desktop's default program.
     * A failure to create or open the file is rethrown unchecked.
     */
    public void handleExportStoragePlaceMovementsBetweenAreasButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("TarePlacesMovementsBetweenAreas", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblTarePlacesMovementsBetweenAreas);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Edits the table's column settings with list-only mode on and row selection off, then
     * restores both flags whatever the result. On OK the rows are carried over into the rebuilt
     * table and the new settings are posted to the server.
     */
    public void handleStoragePlaceMovementsBetweenAreasListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = tblTarePlacesMovementsBetweenAreas.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg =
                new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            // Rows are copied before the table is re-initialised with the new metadata, then added
            // back.
            List<TarePlace> items = new ArrayList<>();
            for (TarePlace tarePlace : tblTarePlacesMovementsBetweenAreas.getItems()) {
                items.add(new TarePlace(tarePlace));
            }
            tblTarePlacesMovementsBetweenAreas.setItems(FXCollections.observableArrayList());
            tblTarePlacesMovementsBetweenAreas.init(md, this);
            tblTarePlacesMovementsBetweenAreas.getItems().addAll(items);
            tblTarePlacesMovementsBetweenAreas.refresh();
            // Gather column widths
            tblTarePlacesMovementsBetweenAreas.updateWidth(tblTarePlacesMovementsBetweenAreas.getWidth());
            tblTarePlacesMovementsBetweenAreas.setCursor(Cursor.DEFAULT);
            // The save response carries the metadata key, which responseDone routes only to its
            // latch check.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        }
        else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }
    
    @Override
    public void editObject(Object object) {
    }

    @Override
    public void removeObject(Object object) {

    }
    
    @Override
    public void handleSortChanged(List<String> sortFields) {
        // Sorting changes the server query, so before the first search there is no list to
        // reorder.
        if (!searchDown) {
            return;
        }
        getList();
    }

    @FXML
    private void handleTableStoragePlacesMovementsBetweenAreasClick(MouseEvent ev) {

        // A single click only selects a row, and clicks on the header are ignored; a double click
        // on a row opens the movement editor.
        if (ev.getClickCount() == 1) {
            return;
        }

        if (tblTarePlacesMovementsBetweenAreas.checkMouseEventOnHeader(ev)) {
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
     * Opens the movement editor for the focused row with its current movement item. On OK the
     * returned item is set on the row and, when non-null, stored by id so a reload puts it back.
     */
    public void editSelectedStoragePlacesMovementsBetweenAreas() {
        TarePlace tarePlace = tblTarePlacesMovementsBetweenAreas.getSelectionModel().getSelectedItem();

        if (tarePlace == null) {
            return;
        }
            MovementTareEditDialog dlg = new MovementTareEditDialog(tabHolder.getOwnerWindow(), tarePlace, tarePlace.getMovementPickListTareItem());
            dlg.showAndWait();
            if (dlg.getResult() == ButtonType.OK) {
                PickListTareItem pickListTareItem = dlg.getPickListTareItem();
                tarePlace.setMovementPickListTareItem(pickListTareItem);
                tblTarePlacesMovementsBetweenAreas.refresh();
                if (pickListTareItem != null) {
                    pickListTareItemMovementsBetweenAreasHashMap.put(tarePlace.getId(), pickListTareItem);
                }
            }
    }
}
