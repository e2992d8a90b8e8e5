/*
 * Drives a paged, filterable table of storage places and a batch action that sends one unblock
 * request per checked row. Filter boxes cascade: closing the affiliate, warehouse or area box
 * reloads the items of the box below, and each reply re-checks earlier choices from saved
 * comma-joined id strings. Every network reply comes back through responseDone or responseError
 * and is routed by its request key, with UI changes posted through Platform.runLater. A
 * CountDownLatch counts the filter reloads that a refresh starts, so the table list is requested
 * only after the filters are rebuilt. The batch keeps a queue of places and moves to the next one
 * only after the previous request has answered.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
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
import com.ralderia.wms.wmsclient.net.request.GetEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehousesRequest;
import com.ralderia.wms.wmsclient.net.request.GetStoragePlaceAreasListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostStoragePlaceForUnlockingAddressesExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostStoragePlaceForUnlockingAddressesListRequest;
import com.ralderia.wms.wmsclient.net.request.UnblockInventoryStoragePlaceRequest;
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
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements NetworkCallback, so every request built here reports back to this one instance; the
 * key passed with each request tells the shared callbacks which reply they are handling.
 */
public class UnlockingAddressesListController extends DataScrollableController<ClientStoragePlace> implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<ClientStoragePlace> {

    /**
     * Request keys. responseDone and responseError compare each reply against these values, so a
     * changed or duplicated value would send a reply down the wrong branch.
     */
    private static final String REQ_STORAGEAREA_UNLOCKING_ADDRESSES_LIST = "storagearea_unlocking_addresses_list";
    private static final String REQ_STORAGEPLACE_UNBLOCKINVENTORY = "storagearea_unlockinventory";
    private static final String REQ_STORAGEPLACE_UNBLOCKINVENTORY_EXPORT = "storagearea_unlockinventory_export";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private static final String REQ_STORAGEPLACE_FOR_STORAGEAREA_LIST = "storageplace_for_storagearea_list";
    private static final String REQ_RESPONSIBLE_CHECK = "responsible_check";
    private final Logger logger = LoggerFactory.getLogger(UnlockingAddressesListController.class);
    /**
     * Set in init from the cache. getModelMetadataName and the export table read this field, not
     * the metadata the visible table holds after the settings dialog.
     */
    private ModelMetaData modelMetaData;
    @FXML
    private BorderPane tablePane;
    @FXML
    private Button bnExport;
    @FXML
    private ModelTable<ClientStoragePlace> storagePlaceListTable;
    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;
    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;
    @FXML
    private TextField tfCode;
    @FXML
    private CheckComboBox<StorageArea> cbArea;
    @FXML
    private CheckComboBox<StoragePlace> cbPlace;
    @FXML
    private TextField tfInventoryCode;
    @FXML
    private TextField tfResponsible;
    @FXML
    private DatePicker dpdateCreateFrom;
    @FXML
    private DatePicker dpdateCreateTo;
    /**
     * Set by the choice dialog or refreshed from the server; while non-null, its id is sent as
     * createdEmployeeId in list and export requests.
     */
    private Employee responsibleEmployee;
    @FXML
    private Label lCountRows;
    @FXML
    private CheckBox cbSelectAll;
    @FXML
    private Button bnUnlocking;

    /**
     * While true, the next error alert is shown. Showing an alert sets it false, so a failing
     * batch opens one alert rather than one per place; it is set back to true when the unblock
     * queue is found empty.
     */
    private boolean showDialog = true;

    /**
     * Queue of places still to be unblocked. unlocking always takes the head and removes it, and
     * the reply or the skip path then takes the next, so only one unblock request is outstanding
     * at a time. The list reply re-enables the unlocking button only while this is empty.
     */
    private List<StoragePlace> unlockingList = new ArrayList<>();

    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee;
    private boolean permissionToEdit;
    private boolean permissionToAdd;
    private boolean permissionToDelete;
    /**
     * Counts the filter-list and responsible-employee replies that a refresh still waits for.
     * Replies and errors count it down, and once it reaches zero a pending list load (listRequest)
     * runs.
     */
    private CountDownLatch requestsToSent;
    private int operationType;
    /**
     * Rows checked for unblocking, snapshotted at refresh time and re-applied by id when the list
     * reply arrives, because that reply brings new row objects.
     */
    private List<ClientStoragePlace> selectedStoragePlaceList = new ArrayList<ClientStoragePlace>();
    /**
     * Guards the snapshot above: refreshContent takes it only while this is true and then clears
     * it, and the list reply sets it again, so only the first refresh before a list reply takes a
     * snapshot.
     */
    private boolean selectedStoragePlace = true;
    /**
     * Set when a refresh must load the table but still has filter reloads in flight. A filter
     * level that lost its saved checks, a changed place selection or the latch reaching zero then
     * calls getList; the list reply clears it.
     */
    private boolean listRequest = false;
    /**
     * False until the search button is pressed; before that, sort changes and refreshes never load
     * the table.
     */
    private boolean searchDown = false;
    /**
     * Comma-joined ids that were checked in each box at the last refresh or box close. The reload
     * replies use them to re-check the same items after the box contents are replaced; null means
     * nothing was checked.
     */
    private String affiliateSearchIds, warehouseSearchIds, areaSearchIds, placeSearchIds;

    /**
     * Joins the ids of the checked affiliates with commas, for example ids A and B give "A,B". It
     * returns null rather than an empty string when none are checked, and callers read null as
     * both "no filter" and "no reload".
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
        } else {
            return null;
        }
    }

    /**
     * Same comma-joined form as getAffiliateIds, for the checked warehouses; null when none are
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
        } else {
            return null;
        }
    }

    /**
     * Same comma-joined form, for the checked storage areas; null when none are checked.
     */
    private String getAreaIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<StorageArea> areas = cbArea.getCheckModel().getCheckedItems();
        for (StorageArea a : areas) {
            if (!sb.toString().equals("")) {
                sb.append(",");
            }
            sb.append(a.getId().toString());
        }
        if (!sb.toString().equals("")) {
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Same comma-joined form, for the checked storage places; getList and the export send this
     * string as the placeIds filter.
     */
    private String getPlaceIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<StoragePlace> places = cbPlace.getCheckModel().getCheckedItems();
        for (StoragePlace p : places) {
            if (!sb.toString().equals("")) {
                sb.append(",");
            }
            sb.append(p.getId().toString());
        }
        if (!sb.toString().equals("")) {
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Reloads the filter boxes that a change can affect and, once a search has run, the table. An
     * empty changedObjectNames means everything changed. The current checks are first saved into
     * the four saved-id fields so the reload replies can restore them.
     */
    public void refreshContent(List<String> changedObjectNames) {
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        areaSearchIds = getAreaIds();
        placeSearchIds = getPlaceIds();

        // The checked rows are snapshotted only once per list reply; see selectedStoragePlace.
        if (selectedStoragePlace) {
            selectedStoragePlace = false;
            selectedStoragePlaceList = storagePlaceListTable.getItems().stream().filter(sp -> sp.isSelected()).collect(Collectors.toList());
        }

        // requestCount predicts every reply this refresh will wait for, including cascade requests
        // that are not sent yet. Example: affiliate and warehouse checked, no area checked, no
        // responsible employee gives 1 affiliate list + 1 warehouse list + 1 area list = 3.
        int requestCount = 0;

        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetEmployeeRequest employeeRequest = null;

        // A change to warehouses or storage areas also restarts the cascade at the affiliate list,
        // because each lower box is rebuilt from the level above it.
        boolean affiliateChange = changedObjectNames.size() == 0
                || changedObjectNames.contains("affiliate")
                || changedObjectNames.contains("warehouse")
                || changedObjectNames.contains("storagearea");


        if (affiliateChange) {
            requestCount++;
            // Admins get the full affiliate list; other users get only the affiliates requested
            // for their employee id.
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(),
                        this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }

        // A saved level that has checks means its reply will send one more request for the level
        // below, so that request is counted now. responseError subtracts the same counts when a
        // level fails.
        if (affiliateChange && affiliateSearchIds != null) {
            requestCount++;
        }

        if (affiliateChange && warehouseSearchIds != null) {
            requestCount++;
        }

        if (affiliateChange && areaSearchIds != null) {
            requestCount++;
        }

        boolean employeeChange = changedObjectNames.size() == 0
                || changedObjectNames.contains("employee");

        // Re-reads the chosen responsible employee so the text field shows current data; it is
        // counted only when an employee is chosen.
        if (employeeChange && responsibleEmployee != null) {
            employeeRequest = new GetEmployeeRequest(responsibleEmployee.getId(), this, REQ_RESPONSIBLE_CHECK);
            requestCount++;
        }

        // The latch must exist before any request is sent, because replies count down whichever
        // latch is current.
        requestsToSent = new CountDownLatch(requestCount);

        // At most one of the two affiliate requests is non-null. The warehouse, area and place
        // requests are sent later from the replies, not from here.
        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }

        if (employeeChange && responsibleEmployee != null) {
            employeeRequest.makeRequest();
        }
        // Before the first search the table is never loaded. If filter reloads are in flight, the
        // list waits for them through listRequest. If none are, for example when only
        // "storageplace" changed, the list loads at once with a latch of 1 that its own reply
        // counts down.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                getList(storagePlaceListTable.getSort(), startRow, rowsCount);
            }
        }

        // The list reply re-enables this button once the new rows are shown and no batch is
        // queued.
        bnUnlocking.setDisable(true);
    }

    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    /**
     * Clears the checks and items of the warehouse box and every box below it before asking for
     * the warehouses of the given affiliates, so no area or place from an old warehouse stays
     * selectable while the reply is pending.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbArea.getCheckModel().clearChecks();
        cbPlace.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        cbArea.getItems().clear();
        cbPlace.getItems().clear();

        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Clears the area and place boxes, then requests the areas of the given comma-joined warehouse
     * ids.
     */
    private void loadStorageAreas(String warehouseIds) {
        cbArea.getCheckModel().clearChecks();
        cbArea.getItems().clear();
        cbPlace.getCheckModel().clearChecks();
        cbPlace.getItems().clear();

        GetStorageAreaListForWarehousesRequest req = new GetStorageAreaListForWarehousesRequest(
                warehouseIds, this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Clears the place box, then requests the places of the given comma-joined area ids.
     */
    private void loadStoragePlaces(String areaSearchIds) {
        cbPlace.getCheckModel().clearChecks();
        cbPlace.getItems().clear();
        GetStoragePlaceAreasListRequest req = new GetStoragePlaceAreasListRequest(areaSearchIds, this, REQ_STORAGEPLACE_FOR_STORAGEAREA_LIST);
        req.makeRequest();
    }


    /**
     * Other methods rely on what this sets: the tab holder used as dialog owner, the bound table,
     * the cascade handlers, the session employee read by refreshContent, and the metadata used by
     * the table and the export.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        setTable(storagePlaceListTable);

        // Runs when the affiliate dropdown closes. The lower-level checks are saved first, because
        // loadWarehouses or the clears below wipe them, and the reload replies re-check items from
        // these saved ids.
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
        // Same pattern one level down: saves the area and place checks, then reloads the areas or
        // empties both lower boxes.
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
        // Saves the place checks, then reloads the places for the checked areas or empties the
        // place box.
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

        currEmployee = Session.getInstance().getEmployee();

        permissionToEdit = false;
        if (currEmployee.havePermission(ModelMetaDataCache.getInstance().get("storageplace_unlocking_addresses").getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }

        permissionToAdd = false;
        if (currEmployee.havePermission(ModelMetaDataCache.getInstance().get("storageplace_unlocking_addresses").getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToAdd = true;
        }

        permissionToDelete = false;
        if (currEmployee.havePermission(ModelMetaDataCache.getInstance().get("storageplace_unlocking_addresses").getModelName(), EmployeePermissions.Permission.DELETE)) {
            permissionToDelete = true;
        }

        // Users without WRITE on this model never see the unlocking button. The list reply's
        // re-enable check also tests visibility, so the button stays hidden for them.
        if (!permissionToEdit) {
            bnUnlocking.setVisible(false);
        }

        // The same cached metadata lays out this table and the off-screen table built for the
        // Excel export.
        modelMetaData = ModelMetaDataCache.getInstance().get("storageplace_unlocking_addresses");
        storagePlaceListTable.setSortListener(this);
        storagePlaceListTable.init(modelMetaData, this);
        storagePlaceListTable.setCursor(Cursor.DEFAULT);
    }
    /**
     * Builds the filter from what the boxes and fields show right now, not from the saved ids, and
     * asks for count rows starting at start. A null or empty order falls back to the table's
     * current sort, and responseDone handles the reply.
     */
    @Override
    public void getList(List<String> order, int start, int count) {
        if (order == null || order.size() == 0) {
            order = storagePlaceListTable.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();


        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaIds = getAreaIds();
        String placeIds = getPlaceIds();
        // Each filter is added only when set, so an empty box or field sends no key at all.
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
        if (tfCode.getText() != null && !tfCode.getText().equals("")) {
            filterMap.put("code", tfCode.getText());
        }
        if (tfInventoryCode.getText() != null && !tfInventoryCode.getText().equals("")) {
            filterMap.put("inventoryCode", tfInventoryCode.getText());
        }
        if (responsibleEmployee != null) {
            filterMap.put("createdEmployeeId", responsibleEmployee.getId());
        }

        // Dates are sent as a four-digit year, a two-digit month and a two-digit day joined by
        // hyphens.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateCreateFrom.getValue() != null) {
            filterMap.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
        }
        if (dpdateCreateTo.getValue() != null) {
            filterMap.put("toCreateDate", dpdateCreateTo.getValue().format(df));
        }

        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);
        PostStoragePlaceForUnlockingAddressesListRequest req = new PostStoragePlaceForUnlockingAddressesListRequest(params, this, REQ_STORAGEAREA_UNLOCKING_ADDRESSES_LIST);
        req.makeRequest();
    }


    public void handleTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) {
            return;
        }
        if (storagePlaceListTable.checkMouseEventOnHeader(ev)) {
            return;
        }
    }

    /**
     * Sends the same filter as getList but sets no order, start or count on the request.
     * responseDone writes the reply to a temporary Excel file.
     */
    public void handleExportButton(ActionEvent actionEvent) {

        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();


        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaIds = getAreaIds();
        String placeIds = getPlaceIds();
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
        if (tfCode.getText() != null && !tfCode.getText().equals("")) {
            filterMap.put("code", tfCode.getText());
        }
        if (tfInventoryCode.getText() != null && !tfInventoryCode.getText().equals("")) {
            filterMap.put("inventoryCode", tfInventoryCode.getText());
        }
        if (responsibleEmployee != null) {
            filterMap.put("createdEmployeeId", responsibleEmployee.getId());
        }

        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateCreateFrom.getValue() != null) {
            filterMap.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
        }
        if (dpdateCreateTo.getValue() != null) {
            filterMap.put("toCreateDate", dpdateCreateTo.getValue().format(df));
        }

        PostStoragePlaceForUnlockingAddressesExportRequest req = new PostStoragePlaceForUnlockingAddressesExportRequest(params, this, REQ_STORAGEPLACE_UNBLOCKINVENTORY_EXPORT);
        req.makeRequest();
    }

    /**
     * Opens the column settings dialog on the table's metadata. On OK the table is re-initialised
     * with the edited metadata, the current rows are put back so no reload is needed, and the
     * metadata is saved to the server.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = storagePlaceListTable.getMetaData();

        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        // These values are forced only while the dialog is open; the values saved above are put
        // back on the returned metadata after OK, or on md after cancel.
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            // Rows are copied before init, with the change time carried over explicitly, and added
            // back once the table is re-initialised.
            List<ClientStoragePlace> items = new ArrayList<>();

            for (ClientStoragePlace item : storagePlaceListTable.getItems()) {
                items.add(new ClientStoragePlace(item));
                items.get(items.size() - 1).setChangeTime(item.getChangeTime());
            }

            storagePlaceListTable.init(md, this);
            storagePlaceListTable.getItems().addAll(items);
            storagePlaceListTable.refresh();
            storagePlaceListTable.updateWidth(storagePlaceListTable.getWidth());
            storagePlaceListTable.setCursor(Cursor.DEFAULT);

            // The reply comes back under REQ_SAVE_MODELMETADATA, which responseDone handles only
            // in its shared tail at the end.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Enter is ignored; up, down and page keys, on the main keys or the keypad, go to handleScroll
     * from DataScrollableController.
     */
    public void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            return;
        }
        if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP
                || ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    /**
     * Selects the first row whose id matches and does nothing if none matches. The list reply
     * needs this because the new rows are new objects, so the previously selected instance is no
     * longer in the table.
     */
    private void selectObjectById(UUID id) {
        ObservableList<ClientStoragePlace> rows = storagePlaceListTable.getItems();
        for (ClientStoragePlace place : rows) {
            if (place.getId().equals(id)) {
                storagePlaceListTable.getSelectionModel().select(place);
                return;
            }
        }
    }


    @Override
    public void responseDone(Object resultInstance, String reqKey) {


        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            // Counted down before the runLater block that sends the next level's request;
            // refreshContent already reserved a count for that request, so the latch cannot reach
            // zero early.
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                // A lone affiliate is always checked. Otherwise each item whose id occurs in the
                // saved comma-joined string (found with indexOf) is re-checked; saved "A,B" with
                // items A, B and C checks A and B.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else if (affiliateSearchIds != null) {
                    for (int i = 0; i < affiliateList.size(); i++) {
                        if (affiliateSearchIds != null && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                            cbAffiliate.getCheckModel().check(i);
                        }
                    }
                }
                // A restored or single check carries the cascade on to the warehouse box; with no
                // check, the cascade stops here.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }
                // The list is reloaded here only when no affiliate stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest
                        && affiliateIds == null && affiliateSearchIds != null) {
                    listRequest = false;
                    getList(storagePlaceListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Affiliates loaded...UnlockingAddressesListController");
        }
        // Same rebuild as the affiliate reply: a lone warehouse is checked, otherwise saved ids
        // are re-checked, and areas are then loaded for the checked warehouses.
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
                        if (warehouseSearchIds != null && warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0) {
                            cbWarehouse.getCheckModel().check(i);
                        }
                    }
                }
                String warehouseIds = getWarehouseIds();
                if (warehouseIds != null) {
                    loadStorageAreas(warehouseIds);
                }
                // As at the affiliate level, the list loads here when saved warehouse checks could
                // not be restored, since no area request will follow.
                if (listRequest
                        && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList(storagePlaceListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Warehouses loaded...UnlockingAddressesListController");
        }
        if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
            List<ClientStorageArea> storageAreasList = (List<ClientStorageArea>) resultInstance;
            ObservableList<ClientStorageArea> rows = FXCollections.observableArrayList(storageAreasList);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbArea.getCheckModel().clearChecks();
                cbArea.getItems().clear();
                cbArea.getItems().addAll(rows);
                if (storageAreasList.size() == 1) { // if there is one item only, check it
                    cbArea.getCheckModel().check(0);
                } else {
                    for (int i = 0; i < storageAreasList.size(); i++) {
                        if (areaSearchIds != null && areaSearchIds.indexOf(storageAreasList.get(i).getId().toString()) >= 0) {
                            cbArea.getCheckModel().check(i);
                        }
                    }
                }
                // Checked areas start the place reload; if saved area checks were lost, the list
                // loads now instead.
                String areaIds = getAreaIds();
                if (areaIds != null) {
                    loadStoragePlaces(areaIds);
                }
                if (listRequest
                        && areaIds == null && areaSearchIds != null) {
                    listRequest = false;
                    getList(storagePlaceListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Storageareas loaded UnlockingAddressesListController");
        }
        // Place reply: saved places are re-checked first, and then a lone place is checked too, so
        // a single place ends up checked whatever was saved.
        if (reqKey.equals(REQ_STORAGEPLACE_FOR_STORAGEAREA_LIST)) {
            List<ClientStoragePlace> storagePlaceList = (List<ClientStoragePlace>) resultInstance;
            ObservableList<ClientStoragePlace> rows = FXCollections.observableArrayList(storagePlaceList);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbPlace.getCheckModel().clearChecks();
                cbPlace.getItems().clear();
                cbPlace.getItems().addAll(rows);
                for (int i = 0; i < storagePlaceList.size(); i++) {
                    if (placeSearchIds != null && placeSearchIds.indexOf(storagePlaceList.get(i).getId().toString()) >= 0) {
                        cbPlace.getCheckModel().check(i);
                    }
                }
                if (storagePlaceList.size() == 1) { // if there is one item only, check it
                    cbPlace.getCheckModel().check(0);
                }
                // Loads the list here when the place checks differ from what was saved. Saved
                // "P1,P2" with only P1 still present gives "P1", which differs, so the list
                // reloads with the narrower filter. Equal strings, or nothing saved and nothing
                // checked, leave the load to the latch at the end of responseDone.
                if (listRequest) {
                    String placeIds = getPlaceIds();
                    if ((placeIds != null || placeSearchIds != null)
                            && (placeIds == null || !placeIds.equals(placeSearchIds))) {
                        listRequest = false;
                        getList(storagePlaceListTable.getSort(), startRow, rowsCount);
                    }
                }

            });
            logger.debug("StoragePlaces loaded UnlockingAddressesListController");
        }
        // Stores whatever the server returns, even null, and shows an empty field in that case; a
        // null then drops the createdEmployeeId filter from later requests.
        if (reqKey.equals(REQ_RESPONSIBLE_CHECK)) {
            responsibleEmployee = (Employee) resultInstance;
            requestsToSent.countDown();
            String responsibleEmployeeName = responsibleEmployee == null ? "" : responsibleEmployee.toString();
            Platform.runLater(() -> tfResponsible.setText(responsibleEmployeeName));

        }
        // Table page reply. listRequest is cleared at once, so the per-level checks and the shared
        // tail do not load the same page again.
        if (REQ_STORAGEAREA_UNLOCKING_ADDRESSES_LIST.equals(reqKey)) {
            FilteredTableResponse<ClientStoragePlace> resp = (FilteredTableResponse<ClientStoragePlace>) resultInstance;
            ObservableList<ClientStoragePlace> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();

            requestsToSent.countDown();
            listRequest = false;
            Platform.runLater(() -> {
                // totalRows and startRow are inherited paging fields; startRow is taken from the
                // reply, not from the request.
                totalRows = rowCount;
                startRow = resp.getStart();
                // The button is re-enabled only when a refresh or batch disabled it, the user can
                // see it, and no unblock batch is still queued.
                if(bnUnlocking.isDisabled() && bnUnlocking.isVisible() && unlockingList.size() == 0){
                    bnUnlocking.setDisable(false);
                }
                ClientStoragePlace place = storagePlaceListTable.getSelectionModel().getSelectedItem();
                lastScrollIndex = storagePlaceListTable.getFirstVisibleIndex();
                storagePlaceListTable.getItems().clear();
                storagePlaceListTable.setItems(rows);

                storagePlaceListTable.setCursor(Cursor.DEFAULT);
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                // Example: totalRows 120, startRow 40 and 20 loaded rows show "41 - 60" before the
                // translated "from" and 120. With startRow 0, an empty result shows "0 - 0".
                lCountRows.setText(Translation.translate("common.browsing") + " " + (totalRows > 0 ? startRow + 1 : 0) + " - " +
                        (startRow + loadedRows) + " " + Translation.translate("common.from") + " " + totalRows);
                if (place != null) {
                    selectObjectById(place.getId());
                }
                addScrollBarListener();
                // Restores the unblock checkboxes from the snapshot by id; the cost is the number
                // of rows times the snapshot size.
                for (ClientStoragePlace selectedStoragePlace : storagePlaceListTable.getItems()) {
                    for (ClientStoragePlace storagePlace : selectedStoragePlaceList) {
                        if (storagePlace.getId().equals(selectedStoragePlace.getId())) {
                            selectedStoragePlace.setSelected(true);
                            break;
                        }
                    }
                }
                storagePlaceListTable.refresh();
                // Lets the next refresh take a fresh snapshot of the checked rows.
                selectedStoragePlace = true;
            });
            logger.debug("List loaded...UnlockingAddressesListController");
        }
        // Export reply: fills an off-screen ModelTable with the returned rows using this screen's
        // metadata, writes it to a new temporary .xlsx file and opens that file with the desktop's
        // default application. An IOException while creating or opening the file is rethrown
        // unchecked.
        if (REQ_STORAGEPLACE_UNBLOCKINVENTORY_EXPORT.equals(reqKey)) {
            File file = null;
            FilteredTableResponse<ClientStoragePlace> resp = (FilteredTableResponse<ClientStoragePlace>) resultInstance;
            ObservableList<ClientStoragePlace> rows = FXCollections.observableArrayList(resp.getRows());
            ModelTable<ClientStoragePlace> tblExport = new ModelTable<>();
            tblExport.init(modelMetaData, this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);
            try {
                file = File.createTempFile("CounterpartyList", ".xlsx");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            if (file != null) {
                ExcelExporter.exportUnlockingAddressesToExcel(file, tblExport);
                Desktop desktop = Desktop.getDesktop();
                try {
                    desktop.open(file);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // Unblock reply: continues with the queue head on the FX thread. When the queue is empty,
        // the batch ends by re-arming the error alert and sending "storageplace" through the
        // session's update endpoint; the button is left for a list reply to re-enable.
        if (REQ_STORAGEPLACE_UNBLOCKINVENTORY.equals(reqKey)) {
            Platform.runLater(() -> {
                if(unlockingList.size() > 0){
                    unlocking(unlockingList.get(0));
                }else{
                    showDialog = true;
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("storageplace");
                }

            });
        }

        // Shared tail for every reply, including list, export and unblock replies; it acts only
        // once the latch has reached zero.
        if (requestsToSent.getCount() > 0) {
            return;
        }

        try {
            // The count is already zero here, so await returns at once, and the pending list load
            // is then posted to the FX thread.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Platform.runLater(() -> {
            if (listRequest) {
                getList(storagePlaceListTable.getSort(), startRow, rowsCount);
            }
        });
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE) || reqKey.equals(REQ_WAREHOUSE_LIST)
                || reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST) || reqKey.equals(REQ_STORAGEPLACE_FOR_STORAGEAREA_LIST) || reqKey.equals(REQ_RESPONSIBLE_CHECK)) {
            // A failed filter list counts as answered, together with the dependent lists it
            // would have requested.
            requestsToSent.countDown();
            // Releases counts the same way refreshContent reserved them: a failed affiliate list
            // also releases one count for each of the warehouse, area and place reloads whose
            // saved ids were set. Using the refreshContent example with a count of 3, a failed
            // affiliate list releases 1 + 1 (affiliate ids) + 1 (warehouse ids) = 3 and reaches
            // zero.
            boolean affiliate = reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            boolean warehouse = affiliate || reqKey.equals(REQ_WAREHOUSE_LIST);
            if (affiliate && affiliateSearchIds != null) {
                requestsToSent.countDown();
            }
            if (warehouse && warehouseSearchIds != null) {
                requestsToSent.countDown();
            }
            if ((warehouse || reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) && areaSearchIds != null) {
                requestsToSent.countDown();
            }
            // With nothing left to wait for, a pending list load runs just as it would after the
            // last successful reply.
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(storagePlaceListTable.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        // The error message may hold a JSON server response; text that does not parse leaves resp
        // null, and the exception text is used instead.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            // ignore
        }
        String msg;
        if (resp != null) {
            // The translated message key is used as a format pattern for the response data; if
            // formatting throws, the plain translation is shown.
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
            // Without a server response, the localized exception message is preferred, then the
            // plain message, then a generic translated text.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            // Only the first error is shown until showDialog is re-armed, so a failing batch opens
            // one alert, not one per place.
            if (showDialog) {
                AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
                alert.showAndWait();
                showDialog = false;
            }
            storagePlaceListTable.refresh();
            // A failed unblock still moves on to the next queued place, and when the queue is
            // empty this path also re-enables the button. Other errors re-enable the button and
            // re-arm the alert only when no batch is queued.
            if (REQ_STORAGEPLACE_UNBLOCKINVENTORY.equals(reqKey)) {
                if(unlockingList.size() > 0){
                    unlocking(unlockingList.get(0));
                }else{
                    bnUnlocking.setDisable(false);
                    showDialog = true;
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("storageplace");
                }
            } else if (unlockingList.size() == 0) {
                bnUnlocking.setDisable(false);
                showDialog = true;
            }
        });
    }


    @Override
    public void handleSortChanged(List<String> sortFields) {
        if (!searchDown) {
            return;
        }
        //reread rows based on new sorting
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;
        getList(sortFields, startRow, rowsCount);
    }

    @Override
    public boolean canBeClosed() {
        return true;
    }

    /**
     * Marks that a search has run, which also lets later refreshes and sort changes load the
     * table, then loads the first page with the current sort.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        handleSortChanged(storagePlaceListTable.getSort());
    }

    /**
     * The chosen employee takes effect with the next list request; cancelling keeps the previous
     * choice.
     */
    public void handleResponsibleChoice(ActionEvent actionEvent) {
        EmployeeChoiceDialog dlg = new EmployeeChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            responsibleEmployee = dlg.getSelectedEmployee();
            tfResponsible.setText(responsibleEmployee.toString());
        }
    }

    /**
     * Clears the filters without reloading the table. A box holding a single item keeps its check,
     * matching how the reply handlers check a lone item. Example: one affiliate and several
     * warehouses keeps the affiliate checked and clears the warehouse checks, but the warehouse
     * items stay loaded. Several affiliates clear every check and empty the warehouse, area and
     * place boxes.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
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
        tfCode.setText("");
        tfInventoryCode.setText("");
        tfResponsible.setText("");
        responsibleEmployee = null;
        dpdateCreateFrom.setValue(null);
        dpdateCreateTo.setValue(null);
        // With the saved affiliate, warehouse, area and place ids gone, a pending reply or the next
        // refresh does not re-check them.
        affiliateSearchIds = null;
        warehouseSearchIds = null;
        areaSearchIds = null;
        placeSearchIds = null;

    }

    @Override
    public void editObject(ClientStoragePlace object) {

    }

    @Override
    public void removeObject(ClientStoragePlace object) {

    }

    /**
     * Applies the select-all state to every row now in the table; refresh redraws the checkbox
     * cells.
     */
    public void handleSelectAll(ActionEvent actionEvent) {
        boolean selected = cbSelectAll.isSelected();
        for (StoragePlace storagePlace : storagePlaceListTable.getItems()){
            storagePlace.setSelected(selected);
        }
        storagePlaceListTable.refresh();
    }

    /**
     * Handles one queued place, removing it from the queue first so the next call sees the
     * following place. A place whose inventory document order has one of the three status ids
     * below is skipped here with an error alert, shown once per batch, and the queue moves on at
     * once. Any other place is unchecked and an unblock request is sent, and the reply to that
     * request continues the queue.
     */
    private void unlocking(StoragePlace place){
        unlockingList.remove(place);
        if (place.getInventoryDocOrder().getStatus().getId().equals("INVENTORY_FOR_WORK")
                || place.getInventoryDocOrder().getStatus().getId().equals("INVENTORY_WORK")
                || place.getInventoryDocOrder().getStatus().getId().equals("INVENTORY_WAITING_CONFIRMATION")) {
            if(showDialog) {
                String msg = Translation.translate("storageplace.unlocking.error");
                AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                showDialog = false;
            }
            place.setSelected(false);
            storagePlaceListTable.refresh();
            // A skipped last place ends the batch here the same way the unblock reply does, and
            // also re-enables the button.
            if(unlockingList.size() > 0){
                unlocking(unlockingList.get(0));
            }else{
                bnUnlocking.setDisable(false);
                showDialog = true;
                Session.getInstance().getUpdateClientEndpoint().sendMessage("storageplace");
            }
            return;
        }
        place.setSelected(false);
        UnblockInventoryStoragePlaceRequest request = new UnblockInventoryStoragePlaceRequest(place.getId(), this, REQ_STORAGEPLACE_UNBLOCKINVENTORY);
        request.makeRequest();
    }

    /**
     * Starts a batch over the checked rows. After confirmation, every checked row is queued and
     * the first is handed to unlocking. Declining unchecks all rows instead, and with nothing
     * checked only an error alert is shown.
     */
    public void handleUnlocking(ActionEvent actionEvent) {

        boolean selectedFind = false;
        for (StoragePlace place : storagePlaceListTable.getItems()) {
            if (place.isSelected()) {
                selectedFind = true;
            }
        }
        if(selectedFind) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, Translation.translate("storageplace.unlocking.confirm"), ButtonType.YES, ButtonType.NO);
            alert.showAndWait();
            // Any answer other than YES unchecks the select-all box and reuses handleSelectAll to
            // clear the checkbox on every row.
            if (!alert.getResult().equals(ButtonType.YES)) {
                cbSelectAll.setSelected(false);
                handleSelectAll(null);
                return;
            }
        }
        for (StoragePlace place : storagePlaceListTable.getItems()) {
            if (place.isSelected()) {
                unlockingList.add(place);
            }
        }
        if(!selectedFind){
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.storageplace.notselected"), ButtonType.OK);
            alert.showAndWait();
        }else {
            // The button stays disabled for the whole batch; it is re-enabled by the paths that
            // end the batch or by a later list reply.
            bnUnlocking.setDisable(true);
            unlocking(unlockingList.get(0));
        }
    }
}
