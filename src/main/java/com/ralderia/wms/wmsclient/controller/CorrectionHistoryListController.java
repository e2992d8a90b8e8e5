/*
 * Shows a filtered, paged list of stock corrections in a JavaFX tab and can export the matching
 * rows to a spreadsheet file. The affiliate, warehouse, storage area and storage place check boxes
 * form a cascade: checking items at one level requests the items of the next level. Each request
 * is sent with a key and answered asynchronously in responseDone or responseError, which push
 * control changes through Platform.runLater. refreshContent saves the checked ids, reloads the
 * affiliate list and sets a CountDownLatch to the number of list answers it expects, so a table
 * reload is held back (listRequest) until the cascade has re-checked the saved items. The table
 * itself is only loaded once the search button has been pressed.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Correction;
import com.ralderia.wms.common.model.CorrectionType;
import com.ralderia.wms.common.model.Employee;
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
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehousesRequest;
import com.ralderia.wms.wmsclient.net.request.GetStoragePlaceAreasListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostCorrectionFilteredExportListRequest;
import com.ralderia.wms.wmsclient.net.request.PostCorrectionFilteredListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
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
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paging state such as startRow, rowsCount, totalRows and loadedRows is not declared here and
 * comes from DataScrollableController, which this controller fills when answers arrive.
 */
public class CorrectionHistoryListController  extends DataScrollableController<Correction> implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<Correction> {
    private final Logger logger = LoggerFactory.getLogger(CorrectionHistoryListController.class);

    /**
     * Request keys are passed with every request and handed back to responseDone or responseError,
     * which compare them to decide how to handle the answer.
     */
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private static final String REQ_STORAGE_PLACE_AREA_LIST = "storageplace_area_list";
    private static final String REQ_CORRECTION_LIST = "correction_list";
    private static final String REQ_CORRECTION_LIST_EXPORT = "correction_list_export";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";

    /**
     * Column layout of the "correction_view" model, taken from the cache in init and reused to
     * build the off-screen export table.
     */
    private ModelMetaData modelMetaData;

    @FXML
    private BorderPane tabPane;

    @FXML
    private ModelTable<Correction> tblCorrectionHistory;

    @FXML
    private TextField tfProductArticle;

    @FXML
    private TextField tfProductName;

    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;

    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;

    @FXML
    private CheckComboBox<StorageArea> cbArea;

    @FXML
    private CheckComboBox<StoragePlace> cbPlace;

    @FXML
    private DatePicker dpdateFrom;

    @FXML
    private DatePicker dpdateTo;

    @FXML
    private ComboBox<CorrectionType> cbCorrectionType;

    @FXML
    private TextField tfOrderCode;

    @FXML
    private TextField tfInvoiceCode;

    @FXML
    private Label lCountRows;

    /**
     * Set in init; tabHolder supplies the owner window for the error and settings dialogs.
     */
    private TabHolder tabHolder;
    private ContentTab contentTab;

    /**
     * Read from the session when the controller is constructed; its user's admin flag decides
     * which affiliate list is requested.
     */
    private Employee currEmployee;

    /**
     * Number of filter-list answers still expected after a refresh; a new latch replaces the old
     * one on every refreshContent, and every list answer counts it down.
     */
    private CountDownLatch requestsToSent;
    /**
     * True while a table reload is owed once the filter cascade settles; cleared when the
     * correction list arrives or when a handler issues the reload itself.
     */
    private boolean listRequest = false;
    /**
     * Set by the search button; until then, sort changes and refreshes never load the table.
     */
    private boolean searchDown = false;
    /**
     * Comma-joined ids that were checked before a list was reloaded, used to check the same items
     * again when the new list arrives.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String areaSearchIds;
    private String placeSearchIds;

    public CorrectionHistoryListController() {
        currEmployee = Session.getInstance().getEmployee();
    }

    /**
     * Joins the ids of the checked affiliates with commas, e.g. two checked affiliates with ids a
     * and b give "a,b"; returns null when none is checked, which every caller tests for.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for(Affiliate a : affiliates) {
            // A comma is added only once the builder already holds an id, so the result has no
            // leading separator.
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
     * Same joining as getAffiliateIds, applied to the checked warehouses.
     */
    private String getWarehouseIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Warehouse> warehouses = cbWarehouse.getCheckModel().getCheckedItems();
        for(Warehouse wh : warehouses) {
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
     * Same joining as getAffiliateIds, applied to the checked storage areas.
     */
    private String getAreaIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<StorageArea> areas = cbArea.getCheckModel().getCheckedItems();
        for(StorageArea a : areas) {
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
     * Same joining as getAffiliateIds, applied to the checked storage places.
     */
    private String getPlaceIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<StoragePlace> places = cbPlace.getCheckModel().getCheckedItems();
        for(StoragePlace p : places) {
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
     * Reloads the filter lists after the named object types changed, and reloads the table if a
     * search was already made. The current checks are saved first because the answers clear and
     * refill the boxes. Example: an empty list for a non-admin user with affiliates and warehouses
     * checked but no area gives requestCount 3, for the affiliate, warehouse and area list
     * answers.
     */
    public void refreshContent(List<String> changedObjectNames) {
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        areaSearchIds = getAreaIds();
        placeSearchIds = getPlaceIds();

        int requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        // An empty list means everything changed; names other than the four listed skip the list
        // reload, leaving requestCount at 0.
        boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate") ||
                changedObjectNames.contains("warehouse") || (changedObjectNames.contains("storagearea"));
        if (affiliateChange) {
            requestCount++;
            // Admins get every affiliate; other employees get only the affiliates returned for
            // their own id.
            if (this.currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(this.currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        // Each saved level adds one expected answer: checked affiliates lead to a warehouse list,
        // checked warehouses to an area list, checked areas to a place list.
        if (affiliateChange && affiliateSearchIds != null) {
            requestCount++;
        }
        if (affiliateChange && warehouseSearchIds != null) {
            requestCount++;
        }
        if (affiliateChange && areaSearchIds != null) {
            requestCount++;
        }
        // Created before any request is sent, so the answers to this refresh count down this latch
        // and not an older one.
        requestsToSent = new CountDownLatch(requestCount);
        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }
        // If list answers are pending, the reload is only marked and then issued from
        // responseDone. If none are pending, it runs now, and the correction-list answer releases
        // the one-count latch.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                getList(tblCorrectionHistory.getSort(), startRow, rowsCount);
            }
        }
    }

    /**
     * Wires the view after injection. It registers the table with the base class and hooks each
     * filter box so that closing its popup reloads the next level. It also shows translated
     * correction type names and builds the table columns from the cached metadata, with this
     * controller as sort listener.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab tab) {
        this.tabHolder = tabHolder;
        this.contentTab = tab;
        setTable(tblCorrectionHistory);
        // Lower-level checks are saved before the warehouse list is requested so the cascade can
        // check them again; with no affiliate checked, all three lower levels are emptied instead.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String afiliateIds = this.getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            areaSearchIds = getAreaIds();
            placeSearchIds = this.getPlaceIds();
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
        // Same as for affiliates one level down: area and place checks are saved, and an empty
        // warehouse choice empties areas and places.
        cbWarehouse.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String warehouseIds = this.getWarehouseIds();
            areaSearchIds = getAreaIds();
            placeSearchIds = this.getPlaceIds();
            if (warehouseIds != null) {
                loadStorageAreas(warehouseIds);
            } else {
                cbArea.getCheckModel().clearChecks();
                cbPlace.getCheckModel().clearChecks();
                cbArea.getItems().clear();
                cbPlace.getItems().clear();
            }
        });
        // Saves the place checks, then reloads places for the checked areas or empties the place
        // box.
        cbArea.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String areaIds = this.getAreaIds();
            placeSearchIds = this.getPlaceIds();
            if (areaIds != null) {
                loadStoragePlaces(areaIds);
            } else {
                cbPlace.getCheckModel().clearChecks();
                cbPlace.getItems().clear();
            }
        });
        cbCorrectionType.getItems().addAll(CorrectionType.values());
        // The cell factory renders the dropdown rows and the button cell renders the closed box;
        // empty cells get null text so reused cells show no stale type.
        cbCorrectionType.setCellFactory(param -> new ListCell<CorrectionType>() {
            @Override
            protected void updateItem(CorrectionType item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });
        cbCorrectionType.setButtonCell(new ListCell<CorrectionType>() {
            @Override
            protected void updateItem(CorrectionType item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });
        // getModelMetadataName later returns this metadata's model name.
        modelMetaData = ModelMetaDataCache.getInstance().get("correction_view");
        tblCorrectionHistory.setSortListener(this);
        tblCorrectionHistory.init(modelMetaData, this);
        tblCorrectionHistory.setCursor(Cursor.DEFAULT);
    }

    /**
     * Checks and items are removed at all three lower levels before the request, so no stale
     * entries stay visible while the new warehouse list loads.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbArea.getCheckModel().clearChecks();
        cbPlace.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        cbArea.getItems().clear();
        cbPlace.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds,this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Clears areas and places before requesting the areas of the given warehouses; the answer
     * arrives under REQ_STORAGEAREA_FOR_WAREHOUSE_LIST.
     */
    private void loadStorageAreas(String warehouseIds) {
        cbArea.getCheckModel().clearChecks();
        cbPlace.getCheckModel().clearChecks();
        cbArea.getItems().clear();
        cbPlace.getItems().clear();
        GetStorageAreaListForWarehousesRequest req = new GetStorageAreaListForWarehousesRequest(warehouseIds, this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Clears places before requesting the places of the given areas; the answer arrives under
     * REQ_STORAGE_PLACE_AREA_LIST.
     */
    private void loadStoragePlaces(String areaIds) {
        cbPlace.getCheckModel().clearChecks();
        cbPlace.getItems().clear();
        GetStoragePlaceAreasListRequest req = new GetStoragePlaceAreasListRequest(areaIds, this, REQ_STORAGE_PLACE_AREA_LIST);
        req.makeRequest();
    }

    /**
     * Requests one page of corrections, using the table's current sort when no order is given.
     * Only filters that are set go into the filter map, so an absent key means no restriction on
     * that field. Dates are sent as year, month and day separated by hyphens.
     */
    @Override
    public void getList(List<String> order, int start, int count) {
        if (order == null || order.size() == 0) {
            order = tblCorrectionHistory.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaIds = getAreaIds();
        String placeIds = getPlaceIds();
        // The correction type is sent as the enum's integer code.
        if (cbCorrectionType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("typeId", cbCorrectionType.getSelectionModel().getSelectedItem().asInt());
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
        // Null or blank text fields are left out of the map rather than sent as empty filters.
        if (tfProductArticle.getText() != null && ! tfProductArticle.getText().equals("")) {
            filterMap.put("productArticle", tfProductArticle.getText());
        }
        if (tfProductName.getText() != null && ! tfProductName.getText().equals("")) {
            filterMap.put("productName", tfProductName.getText());
        }
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateFrom.getValue() != null) {
            filterMap.put("fromDate", dpdateFrom.getValue().format(df));
        }
        if (dpdateTo.getValue() != null) {
            filterMap.put("toDate", dpdateTo.getValue().format(df));
        }
        if (tfOrderCode.getText() != null && ! tfOrderCode.getText().equals("")) {
            filterMap.put("orderCode", tfOrderCode.getText());
        }
        if (tfInvoiceCode.getText() != null && ! tfInvoiceCode.getText().equals("")) {
            filterMap.put("invoiceCode", tfInvoiceCode.getText());
        }
        // send request
        params.setOrder(order);
        // start and count choose the page window; the answer is handled under REQ_CORRECTION_LIST.
        params.setStart(start);
        params.setCount(count);
        PostCorrectionFilteredListRequest req = new PostCorrectionFilteredListRequest(params, this, REQ_CORRECTION_LIST);
        req.makeRequest();
    }

    /**
     * The list has no edits to lose, so the tab can be closed at any time.
     */
    @Override
    public boolean canBeClosed() {
        return true;
    }

    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    @Override
    public void editObject(Correction o) {
        // no edit action, do nothing
    }

    @Override
    public void removeObject(Correction o) {
        // no delete action, do nothing
    }

    /**
     * Matches rows by id, because a reload replaces rows with new instances; if no row has the id,
     * nothing is selected.
     */
    private void selectObjectById(UUID id) {
        ObservableList<Correction> rows = tblCorrectionHistory.getItems();
        for (Correction c : rows) {
            if (c.getId().equals(id)) {
                tblCorrectionHistory.getSelectionModel().select(c);
                return;
            }
        }
    }

    /**
     * Dispatches on reqKey. For each filter list, the latch is counted down at once and the box is
     * refilled later on the FX thread, where the next level of the cascade is started. A single
     * returned item is checked automatically; otherwise items whose id appears in the saved comma
     * list are checked again.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else {
                    if (affiliateSearchIds != null) {
                        for (int i = 0; i < affiliateList.size(); i++) {
                            // The match is a substring test on the saved comma-joined string, not
                            // a comparison per id.
                            if (affiliateSearchIds != null && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                                cbAffiliate.getCheckModel().check(i);
                            }
                        }
                    }
                }
                // Continues the cascade with whatever ended up checked, including the automatic
                // check of a single affiliate.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }
                // The table is reloaded early, and the pending reload dropped, only when no
                // affiliate stays checked although some were saved before the refresh.
                if (listRequest && affiliateIds == null && affiliateSearchIds != null) {
                    listRequest = false;
                    getList(tblCorrectionHistory.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Affiliates loaded...CorrectionHistoryListController");
        }
        // Warehouse answer: refills the box, checks the saved warehouses again and requests their
        // storage areas.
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
                // Reloads now when no warehouse stays checked although some were saved, since the
                // cascade stops at this level.
                if (listRequest && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList(tblCorrectionHistory.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Warehouses loaded...CorrectionHistoryListController");
        }
        // Area answer: refills the box, checks the saved areas again and requests their places.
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
                        if (areaSearchIds != null && areaSearchIds.indexOf(storageAreasList.get(i).getId().toString()) >= 0) {
                            cbArea.getCheckModel().check(i);
                        }
                    }
                }
                String areaIds = getAreaIds();
                if (areaIds != null) {
                    loadStoragePlaces(areaIds);
                }
                // Reloads now when no area stays checked although some were saved.
                if (listRequest && areaIds == null && areaSearchIds != null) {
                    listRequest = false;
                    getList(tblCorrectionHistory.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Storageareas loaded CorrectionHistoryListController");
        }
        // Place answer, the last level of the cascade, so it requests nothing further.
        if (reqKey.equals(REQ_STORAGE_PLACE_AREA_LIST)) {
            List<ClientStoragePlace> storagePlaceList = (List<ClientStoragePlace>) resultInstance;
            ObservableList<ClientStoragePlace> rows = FXCollections.observableArrayList(storagePlaceList);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbPlace.getCheckModel().clearChecks();
                cbPlace.getItems().clear();
                cbPlace.getItems().addAll(rows);
                if (storagePlaceList.size() == 1) {
                    cbPlace.getCheckModel().check(0);
                } else {
                    for (int i = 0; i < storagePlaceList.size(); i++) {
                        if (placeSearchIds != null && placeSearchIds.indexOf(storagePlaceList.get(i).getId().toString()) >= 0) {
                            cbPlace.getCheckModel().check(i);
                        }
                    }
                }
                if (listRequest) {
                    String placeIds = getPlaceIds();
                    // Reloads here when the place selection differs from the saved one. Saved "p"
                    // with nothing checked now, or nothing saved with one place auto-checked, both
                    // reload. An unchanged selection, or none on either side, leaves the reload to
                    // the latch check at the end of this method.
                    if ((placeIds != null || placeSearchIds != null) && (placeIds == null || ! placeIds.equals(placeSearchIds))) {
                        listRequest = false;
                        getList(tblCorrectionHistory.getSort(), startRow, rowsCount);
                    }
                }
            });
            logger.debug("StoragePlaces loaded CorrectionHistoryListController");
        }
        // Correction page answer: clears the owed reload and fills the table and paging fields on
        // the FX thread. The selected row and first visible index are taken before the items are
        // replaced so that selection and scroll position can be restored.
        if (reqKey.equals(REQ_CORRECTION_LIST)) {
            FilteredTableResponse<Correction> resp = (FilteredTableResponse<Correction>) resultInstance;
            ObservableList<Correction> rows = FXCollections.observableArrayList(resp.getRows());
            requestsToSent.countDown();
            listRequest = false;
            int rowCount = resp.getFullCount();
            Platform.runLater(() -> {
                totalRows = rowCount;
                startRow = resp.getStart();
                Correction correction = tblCorrectionHistory.getSelectionModel().getSelectedItem();
                lastScrollIndex = tblCorrectionHistory.getFirstVisibleIndex();
                tblCorrectionHistory.getItems().clear();
                tblCorrectionHistory.setItems(rows);
                tblCorrectionHistory.refresh();
                tblCorrectionHistory.setCursor(Cursor.DEFAULT);
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d...CorrectionHistoryListController", loadedRows, startRow));
                // Shows the shown range and the total, e.g. startRow 0, 50 rows loaded and total
                // 120 give "1 - 50" of 120; with total 0 the first number is 0.
                lCountRows.setText(Translation.translate("common.browsing") + " " + (totalRows > 0 ? (startRow + 1) : 0) + " - " + (startRow + loadedRows) + " " + Translation.translate("common.from") + " " + totalRows);
                if (correction != null) {
                    selectObjectById(correction.getId());
                }
                addScrollBarListener();
            });
        }
        // Export answer: fills an off-screen table built from the same metadata, writes it to a
        // new temporary .xlsx file and opens that file with the desktop's default application; I/O
        // failures are rethrown unchecked.
        if (reqKey.equals(REQ_CORRECTION_LIST_EXPORT)) {
            File file = null;
            FilteredTableResponse<Correction> resp = (FilteredTableResponse<Correction>) resultInstance;
            ObservableList<Correction> rows = FXCollections.observableArrayList(resp.getRows());
            ModelTable<Correction> tblExport = new ModelTable<>();
            tblExport.init(modelMetaData, this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);
            try {
                file = File.createTempFile("CorrectionList", ".xlsx");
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
        // While list answers are still expected, nothing more happens; the answer that brings the
        // count to zero falls through to the owed reload.
        if (requestsToSent.getCount() > 0) {
            return;
        }
        try {
            // Here the count is already zero, so the wait returns at once.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Runs the reload owed since refreshContent, if no earlier handler has already issued it.
        Platform.runLater(() -> {
            if (listRequest) {
                getList(tblCorrectionHistory.getSort(), startRow, rowsCount);
            }
        });
    }

    /**
     * The exception message is parsed as a JSON server response; if it cannot be parsed, the
     * exception's own message is shown. The translated message key is used as a format with the response data. If
     * formatting fails, the unformatted translation is shown instead.
     */
    @Override
    public void responseError(int status, Exception e, String reqKey) {
        // Only the filter-list keys touch the latch; failures of the correction list, export or
        // settings save just show the error.
        if (requestsToSent != null && (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)
                || REQ_WAREHOUSE_LIST.equals(reqKey) || REQ_STORAGEAREA_FOR_WAREHOUSE_LIST.equals(reqKey) || REQ_STORAGE_PLACE_AREA_LIST.equals(reqKey))) {
            // A failed filter list counts as answered, together with the lower lists it would
            // have requested.
            requestsToSent.countDown();
            // The countdowns match the counts refreshContent added. An affiliate failure with
            // affiliates, warehouses and areas saved counts down 4. A warehouse failure counts
            // itself plus saved warehouses and areas. An area failure counts itself plus saved
            // areas. A place failure counts only itself.
            boolean affiliate = REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey);
            boolean warehouse = affiliate || REQ_WAREHOUSE_LIST.equals(reqKey);
            if (affiliate && affiliateSearchIds != null) requestsToSent.countDown();
            if (warehouse && warehouseSearchIds != null) requestsToSent.countDown();
            if ((warehouse || REQ_STORAGEAREA_FOR_WAREHOUSE_LIST.equals(reqKey)) && areaSearchIds != null) requestsToSent.countDown();
            // If the failure settled the last expected answer, the owed reload is issued, since no
            // further list answer will arrive to do it.
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(tblCorrectionHistory.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        String msg;
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(e.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException ex) {
            resp = null;
        }
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception ex) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // The localized message is preferred; the translated unknown-error text is used only
            // when the exception carries no message.
            if (e.getLocalizedMessage() != null || e.getMessage() != null) {
                msg = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getMessage();
            } else {
                msg = Translation.translate("error.server.unknown");
            }
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            // The error dialog is owned by the tab holder's window and shown on the FX thread.
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Enables table loading and then reuses the sort-change path to load the first page.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        handleSortChanged(tblCorrectionHistory.getSort());
    }

    /**
     * Ignored until the first search. It resets paging to the first page of ROWS_PER_PAGE rows and
     * records the same window as the old values in the base class before requesting it.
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
     * Builds the same filters as getList but sets no start or count; the answer arrives under
     * REQ_CORRECTION_LIST_EXPORT and is written to a spreadsheet file.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        List<String> order = tblCorrectionHistory.getSort();
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaIds = getAreaIds();
        String placeIds = getPlaceIds();
        if (cbCorrectionType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("typeId", cbCorrectionType.getSelectionModel().getSelectedItem().asInt());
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
        if (tfProductArticle.getText() != null && ! tfProductArticle.getText().equals("")) {
            filterMap.put("productArticle", tfProductArticle.getText());
        }
        if (tfProductName.getText() != null && ! tfProductName.getText().equals("")) {
            filterMap.put("productName", tfProductName.getText());
        }
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateFrom.getValue() != null) {
            filterMap.put("fromDate", dpdateFrom.getValue().format(df));
        }
        if (dpdateTo.getValue() != null) {
            filterMap.put("toDate", dpdateTo.getValue().format(df));
        }
        if (tfOrderCode.getText() != null && ! tfOrderCode.getText().equals("")) {
            filterMap.put("orderCode", tfOrderCode.getText());
        }
        if (tfInvoiceCode.getText() != null && ! tfInvoiceCode.getText().equals("")) {
            filterMap.put("invoiceCode", tfInvoiceCode.getText());
        }
        // send request
        params.setOrder(order);
        PostCorrectionFilteredExportListRequest req = new PostCorrectionFilteredExportListRequest(params, this, REQ_CORRECTION_LIST_EXPORT);
        req.makeRequest();
    }

    /**
     * Opens the column settings dialog with list-only and non-selectable flags forced on. The
     * original flags are restored after either result. On OK, the rows are copied before the table
     * is rebuilt with the new layout and added back, and the layout is posted to the server.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = tblCorrectionHistory.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(this.tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            // Copies are made through the Correction copy constructor, so the rows can be added
            // back after init rebuilds the table.
            List<Correction> corrections = new ArrayList<>();
            for(Correction correction : tblCorrectionHistory.getItems()) {
                corrections.add(new Correction(correction));
            }
            tblCorrectionHistory.init(md, this);
            tblCorrectionHistory.getItems().addAll(corrections);
            tblCorrectionHistory.refresh();
            tblCorrectionHistory.updateWidth(tblCorrectionHistory.getWidth());
            tblCorrectionHistory.setCursor(Cursor.DEFAULT);
            // save setting on server
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Resets every filter without reloading the table. Affiliate checks are kept when there is
     * only one affiliate, and warehouse checks when there is one affiliate and one warehouse,
     * matching the automatic single-item checks. The saved search ids are cleared so a later
     * refresh re-checks nothing.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        tfProductArticle.setText("");
        tfProductName.setText("");
        if (cbAffiliate.getItems().size() > 1) {
            cbAffiliate.getCheckModel().clearChecks();
        }
        if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) {
            cbWarehouse.getCheckModel().clearChecks();
        }
        cbArea.getCheckModel().clearChecks();
        cbPlace.getCheckModel().clearChecks();
        // The warehouse list is kept when there is at most one affiliate, because it still belongs
        // to that affiliate.
        if (cbAffiliate.getItems().size() > 1) {
            cbWarehouse.getItems().clear();
        }
        cbArea.getItems().clear();
        cbPlace.getItems().clear();
        dpdateFrom.setValue(null);
        dpdateTo.setValue(null);
        cbCorrectionType.getSelectionModel().select(null);
        tfOrderCode.setText("");
        tfInvoiceCode.setText("");
        affiliateSearchIds = null;
        warehouseSearchIds = null;
        areaSearchIds = null;
        placeSearchIds = null;
    }
}
