/*
 * Backs a read-only tab that lists tare correction history with server-side filtering, sorting,
 * paging and export to an .xlsx file. The affiliate, warehouse, storage area and storage place
 * filters form a cascade: closing one checked combo, or receiving its list, clears the lower
 * levels and requests the next one. refreshContent reloads the filter lists and sizes the
 * requestsToSent latch to the replies it expects, and listRequest defers the table query until
 * those replies are in. getList and handleExportButton build a FilteredTableRequest from the
 * current controls. responseDone and responseError dispatch every reply by its request key and
 * update the controls on the FX thread. The table is never queried before the search button has
 * been pressed once.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.TareCorrection;
import com.ralderia.wms.common.model.CorrectionType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StorageArea;
import com.ralderia.wms.common.model.StoragePlace;
import com.ralderia.wms.common.model.TareType;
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
import com.ralderia.wms.wmsclient.net.request.GetTareTypeAllListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostTareCorrectionFilteredExportListRequest;
import com.ralderia.wms.wmsclient.net.request.PostTareCorrectionFilteredListRequest;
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

public class TareCorrectionHistoryListController  extends DataScrollableController<TareCorrection> implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<TareCorrection> {
    private final Logger logger = LoggerFactory.getLogger(TareCorrectionHistoryListController.class);

    /**
     * Each request carries one of these keys, and responseDone and responseError branch on it.
     */
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private static final String REQ_STORAGE_PLACE_AREA_LIST = "storageplace_area_list";
    private static final String REQ_TARETYPE_LIST = "taretype_list";
    private static final String REQ_TARECORRECTION_LIST = "tarecorrection_list";
    private static final String REQ_TARECORRECTION_LIST_EXPORT = "tarecorrection_list_export";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";

    /**
     * Taken from the cache in init; defines the table columns and also the export table and
     * getModelMetadataName.
     */
    private ModelMetaData modelMetaData;

    @FXML
    private BorderPane tabPane;

    @FXML
    private ModelTable<TareCorrection> tblTareCorrectionHistory;

    @FXML
    private ComboBox<TareType> cbTareType;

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
     * Supplies the owner window for the error alerts and the list settings dialog.
     */
    private TabHolder tabHolder;
    private ContentTab contentTab;

    /**
     * Read from Session in the constructor, so the login must have set the employee before this
     * tab is created; its user's admin flag chooses which affiliate request is made.
     */
    private Employee currEmployee;

    /**
     * Sized in refreshContent to the number of filter-list replies expected; every reply or error
     * for those lists counts it down, and the table is requeried only when it reaches zero.
     */
    private CountDownLatch requestsToSent;
    /**
     * Set when a search is active but filter lists are still reloading; it asks for one table
     * query once they settle and is cleared when the table query is made or its reply arrives.
     */
    private boolean listRequest = false;
    /**
     * Becomes true at the first press of the search button and is never reset; until then
     * refreshContent and handleSortChanged send no table query.
     */
    private boolean searchDown = false;
    /**
     * These saved selections let the list replies check again the items that were checked before
     * the lists were reloaded.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String areaSearchIds;
    private String placeSearchIds;
    private UUID tareTypeSearchId;

    public TareCorrectionHistoryListController() {
        currEmployee = Session.getInstance().getEmployee();
    }

    /**
     * Joins the ids of the checked affiliates with commas in check order, for example "a1,a2";
     * returns null when nothing is checked so callers can leave the filter out. The three methods
     * below do the same for warehouses, areas and places.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for(Affiliate a : affiliates) {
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
     * changedObjectNames names the object types that changed; an empty list means reload
     * everything. The selections are saved first because the reloads below clear the checks.
     */
    public void refreshContent(List<String> changedObjectNames) {
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        areaSearchIds = getAreaIds();
        placeSearchIds = getPlaceIds();
        tareTypeSearchId = cbTareType.getValue() == null ? null : cbTareType.getValue().getId();

        int requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        // The affiliate list is also reloaded when warehouses or storage areas change, because the
        // affiliate reply cascades down and reloads those lower levels.
        boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate") ||
                changedObjectNames.contains("warehouse") || (changedObjectNames.contains("storagearea"));
        if (affiliateChange) {
            requestCount++;
            // An admin gets the full affiliate list; other users only the affiliates of their own
            // employee id.
            if (this.currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(this.currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        GetTareTypeAllListRequest tareTypeListRequest = null;
        if (changedObjectNames.size() == 0 || changedObjectNames.contains("taretype")) {
            requestCount++;
            tareTypeListRequest = new GetTareTypeAllListRequest(this, REQ_TARETYPE_LIST);
        }
        // Each saved selection adds one reply that the cascade will trigger: checked affiliates
        // lead to a warehouse reply, checked warehouses to an area reply, and checked areas to a
        // place reply. For example, with everything checked: affiliate + tare type + warehouse +
        // area + place = 5.
        if (affiliateChange && affiliateSearchIds != null) {
            requestCount++;
        }
        if (affiliateChange && warehouseSearchIds != null) {
            requestCount++;
        }
        if (affiliateChange && areaSearchIds != null) {
            requestCount++;
        }
        // The latch is replaced before any request is sent, so no reply can count down an older
        // latch.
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
        // With lists pending, the table query is left to whichever reply completes the cascade;
        // with none, a latch of 1 covers the table reply and the query is made at once.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                getList(tblTareCorrectionHistory.getSort(), startRow, rowsCount);
            }
        }
    }

    @Override
    public void init(TabHolder tabHolder, ContentTab tab) {
        this.tabHolder = tabHolder;
        this.contentTab = tab;
        setTable(tblTareCorrectionHistory);
        // The handler runs when the popup closes, so the lower levels are reloaded once per
        // closing and not for every check. Lower selections are saved first so the replies can
        // check them again.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String afiliateIds = this.getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            areaSearchIds = getAreaIds();
            placeSearchIds = this.getPlaceIds();
            // With no affiliate checked, every lower level is emptied and nothing is requested.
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
        // The enum values are listed in declaration order; both the popup cells and the button
        // cell show the translated display key.
        cbCorrectionType.getItems().addAll(CorrectionType.values());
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
        // The sort listener is set before init, and the table's sort changes go to
        // handleSortChanged.
        modelMetaData = ModelMetaDataCache.getInstance().get("tarecorrection_view");
        tblTareCorrectionHistory.setSortListener(this);
        tblTareCorrectionHistory.init(modelMetaData, this);
        tblTareCorrectionHistory.setCursor(Cursor.DEFAULT);
    }

    /**
     * Clears checks and items of all three lower levels before the request, so items of the old
     * parent selection never mix with the new list; the reply fills cbWarehouse.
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

    private void loadStorageAreas(String warehouseIds) {
        cbArea.getCheckModel().clearChecks();
        cbPlace.getCheckModel().clearChecks();
        cbArea.getItems().clear();
        cbPlace.getItems().clear();
        GetStorageAreaListForWarehousesRequest req = new GetStorageAreaListForWarehousesRequest(warehouseIds, this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
        req.makeRequest();
    }

    private void loadStoragePlaces(String areaIds) {
        cbPlace.getCheckModel().clearChecks();
        cbPlace.getItems().clear();
        GetStoragePlaceAreasListRequest req = new GetStoragePlaceAreasListRequest(areaIds, this, REQ_STORAGE_PLACE_AREA_LIST);
        req.makeRequest();
    }

    /**
     * An empty order falls back to the table's current sort. Filter values are read straight from
     * the controls, not from the saved search ids, and a filter is put in the map only when it is
     * set.
     */
    @Override
    public void getList(List<String> order, int start, int count) {
        if (order == null || order.size() == 0) {
            order = tblTareCorrectionHistory.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaIds = getAreaIds();
        String placeIds = getPlaceIds();
        if (cbCorrectionType.getSelectionModel().getSelectedItem() != null) {
            // The correction type is sent as its enum's int value under "typeId".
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
        if (cbTareType.getValue() != null) {
            filterMap.put("tareTypeId", cbTareType.getValue().getId());
        }
        // Dates are sent as ISO yyyy-MM-dd text, with no time part.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateFrom.getValue() != null) {
            filterMap.put("fromDate", dpdateFrom.getValue().format(df));
        }
        if (dpdateTo.getValue() != null) {
            filterMap.put("toDate", dpdateTo.getValue().format(df));
        }
        // Empty or null text leaves the code filter out instead of sending an empty string.
        if (tfOrderCode.getText() != null && ! tfOrderCode.getText().equals("")) {
            filterMap.put("orderCode", tfOrderCode.getText());
        }
        if (tfInvoiceCode.getText() != null && ! tfInvoiceCode.getText().equals("")) {
            filterMap.put("invoiceCode", tfInvoiceCode.getText());
        }
        // send request
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);
        PostTareCorrectionFilteredListRequest req = new PostTareCorrectionFilteredListRequest(params, this, REQ_TARECORRECTION_LIST);
        req.makeRequest();
    }

    @Override
    public boolean canBeClosed() {
        // Nothing here blocks closing, not even a pending request.
        return true;
    }

    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    @Override
    public void editObject(TareCorrection o) {
        // no edit action, do nothing
    }

    @Override
    public void removeObject(TareCorrection o) {
        // no delete action, do nothing
    }

    /**
     * After a reload the rows are new objects, so the selection is found again by id; the first
     * row with a matching id is selected.
     */
    private void selectObjectById(UUID id) {
        ObservableList<TareCorrection> rows = tblTareCorrectionHistory.getItems();
        for (TareCorrection c : rows) {
            if (c.getId().equals(id)) {
                tblTareCorrectionHistory.getSelectionModel().select(c);
                return;
            }
        }
    }

    /**
     * Counts down requestsToSent on the calling thread and queues the control updates with
     * Platform.runLater. The latch test at the end of the method then decides whether a deferred
     * table query is due.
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
                // A single affiliate is always checked automatically; otherwise an affiliate is
                // checked again when its id text occurs anywhere in the saved comma-separated ids.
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
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }
                // The saved selection had affiliates but none is checked now, so the counted
                // warehouse, area and place replies will never come and the latch cannot reach
                // zero; the table is therefore queried here directly.
                if (listRequest && affiliateIds == null && affiliateSearchIds != null) {
                    listRequest = false;
                    getList(tblTareCorrectionHistory.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Affiliates loaded...TareCorrectionHistoryListController");
        }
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
                // Same rule one level down: no warehouse is left checked, so no area reply follows
                // and the query is made here.
                if (listRequest && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList(tblTareCorrectionHistory.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Warehouses loaded...TareCorrectionHistoryListController");
        }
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
                    // Unlike the affiliate and warehouse branches, the null check on the saved ids
                    // sits inside the loop; the effect is the same.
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
                if (listRequest && areaIds == null && areaSearchIds != null) {
                    listRequest = false;
                    getList(tblTareCorrectionHistory.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Storageareas loaded TareCorrectionHistoryListController");
        }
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
                // Places are the last level. The table is queried here when either side is
                // non-null and the checked ids differ from the saved ones. For example, saved "p1"
                // and now "p1" gives false, and the latch path at the end of the method queries
                // instead. This runnable is queued before that one, so whichever runs first clears
                // listRequest and the other does nothing.
                if (listRequest) {
                    String placeIds = getPlaceIds();
                    if ((placeIds != null || placeSearchIds != null) && (placeIds == null || ! placeIds.equals(placeSearchIds))) {
                        listRequest = false;
                        getList(tblTareCorrectionHistory.getSort(), startRow, rowsCount);
                    }
                }
            });
            logger.debug("StoragePlaces loaded TareCorrectionHistoryListController");
        }
        if (reqKey.equals(REQ_TARETYPE_LIST)) {
            List<TareType> tareTypeList = (List<TareType>) resultInstance;
            requestsToSent.countDown();
            // The saved tare type is selected again only if its id is still in the new list;
            // otherwise the combo is left empty.
            Platform.runLater(() -> {
                cbTareType.getItems().clear();
                for (TareType tareType : tareTypeList) {
                    cbTareType.getItems().add(tareType);
                    if (tareType.getId().equals(tareTypeSearchId)) {
                        cbTareType.getSelectionModel().select(tareType);
                    }
                }
            });
            logger.debug("TareTypes loaded TareCorrectionHistoryListController");
        }
        if (reqKey.equals(REQ_TARECORRECTION_LIST)) {
            FilteredTableResponse<TareCorrection> resp = (FilteredTableResponse<TareCorrection>) resultInstance;
            ObservableList<TareCorrection> rows = FXCollections.observableArrayList(resp.getRows());
            requestsToSent.countDown();
            // Cleared before the rows are shown, so the latch path below cannot query again for
            // this reply.
            listRequest = false;
            int rowCount = resp.getFullCount();
            Platform.runLater(() -> {
                totalRows = rowCount;
                startRow = resp.getStart();
                TareCorrection correction = tblTareCorrectionHistory.getSelectionModel().getSelectedItem();
                // The scroll position and selection are taken before the rows are replaced, so the
                // same row can be selected again afterwards.
                lastScrollIndex = tblTareCorrectionHistory.getFirstVisibleIndex();
                tblTareCorrectionHistory.getItems().clear();
                tblTareCorrectionHistory.setItems(rows);
                tblTareCorrectionHistory.refresh();
                tblTareCorrectionHistory.setCursor(Cursor.DEFAULT);
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d...TareCorrectionHistoryListController", loadedRows, startRow));
                // Shows a one-based range, for example start 0, 50 rows and total 120 gives "1 -
                // 50" of 120; with a total of 0 it shows "0 - 0".
                lCountRows.setText(Translation.translate("common.browsing") + " " + (totalRows > 0 ? (startRow + 1) : 0) + " - " + (startRow + loadedRows) + " " + Translation.translate("common.from") + " " + totalRows);
                if (correction != null) {
                    selectObjectById(correction.getId());
                }
                addScrollBarListener();
            });
        }
        // Puts the export rows into an off-screen table with the same metadata, writes it to a new
        // temporary .xlsx file and opens it with the desktop's default application. This reply
        // does not count down the latch; IO failures are rethrown unchecked.
        if (reqKey.equals(REQ_TARECORRECTION_LIST_EXPORT)) {
            File file = null;
            FilteredTableResponse<TareCorrection> resp = (FilteredTableResponse<TareCorrection>) resultInstance;
            ObservableList<TareCorrection> rows = FXCollections.observableArrayList(resp.getRows());
            ModelTable<TareCorrection> tblExport = new ModelTable<>();
            tblExport.init(modelMetaData, this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);
            try {
                file = File.createTempFile("TareCorrectionList", ".xlsx");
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
        // Continues only when every counted reply has arrived; at a count of zero await returns at
        // once. A reply with a key handled by none of the branches also reaches this test.
        if (requestsToSent.getCount() > 0) {
            return;
        }
        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Platform.runLater(() -> {
            if (listRequest) {
                getList(tblTareCorrectionHistory.getSort(), startRow, rowsCount);
            }
        });
    }

    @Override
    public void responseError(int status, Exception e, String reqKey) {
        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE) || reqKey.equals(REQ_WAREHOUSE_LIST)
                || reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST) || reqKey.equals(REQ_STORAGE_PLACE_AREA_LIST) || reqKey.equals(REQ_TARETYPE_LIST)) {
            // A failed filter list counts as answered, together with the dependent lists it
            // would have requested.
            requestsToSent.countDown();
            // Counts down the replies that the failed list would have triggered, following the
            // same rule as refreshContent: a failed affiliate list with saved affiliate and
            // warehouse ids adds 2 to its own count of 1, which covers the warehouse and area
            // replies.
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
            // When that was the last outstanding reply, the deferred table query is made despite
            // the failure.
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(tblTareCorrectionHistory.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        String msg;
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // The error text is read as a JSON ServerResponse; otherwise the exception's own
            // message is shown, and only when that is null too, the generic text.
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
            if (e.getLocalizedMessage() != null || e.getMessage() != null) {
                msg = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getMessage();
            } else {
                msg = Translation.translate("error.server.unknown");
            }
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            // Errors of every key, table and export included, end here with an alert owned by the
            // tab holder's window.
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    public void handleSearchButton(ActionEvent actionEvent) {
        // Enables searching for good, then goes through handleSortChanged so the query starts from
        // the first page.
        searchDown = true;
        handleSortChanged(tblTareCorrectionHistory.getSort());
    }

    @Override
    public void handleSortChanged(List<String> sortFields) {
        // Sorting before the first search only changes the columns and queries nothing.
        if (!searchDown) {
            return;
        }
        // Every new search or sort restarts at row 0 with a full page of ROWS_PER_PAGE; the old
        // values are reset as well, so the scroll paging starts from this page.
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;
        getList(sortFields, startRow, rowsCount);
    }

    /**
     * Builds the same filters as getList, but sets no start or count, and sends the request under
     * the export key, so the reply goes to the export branch.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        List<String> order = tblTareCorrectionHistory.getSort();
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
        if (cbTareType.getValue() != null) {
            filterMap.put("tareTypeId", cbTareType.getValue().getId());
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
        PostTareCorrectionFilteredExportListRequest req = new PostTareCorrectionFilteredExportListRequest(params, this, REQ_TARECORRECTION_LIST_EXPORT);
        req.makeRequest();
    }

    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = tblTareCorrectionHistory.getMetaData();
        // The dialog sees the metadata as list-only and not selectable; the original flags are
        // saved so they can be put back whether the dialog ends with OK or not.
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
            // Copies of the current rows are made before init rebuilds the table with the new
            // metadata, and they are added back after, so the rows shown before stay in the table.
            // The changed metadata is then sent to the server.
            List<TareCorrection> corrections = new ArrayList<>();
            for(TareCorrection correction : tblTareCorrectionHistory.getItems()) {
                corrections.add(new TareCorrection(correction));
            }
            tblTareCorrectionHistory.init(md, this);
            tblTareCorrectionHistory.getItems().addAll(corrections);
            tblTareCorrectionHistory.refresh();
            tblTareCorrectionHistory.updateWidth(tblTareCorrectionHistory.getWidth());
            tblTareCorrectionHistory.setCursor(Cursor.DEFAULT);
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Resets every filter but sends no query. An affiliate is kept checked when it is the only
     * one, and a warehouse when there is a single affiliate and a single warehouse; these are the
     * selections the list replies check automatically.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        cbTareType.getSelectionModel().select(null);
        tareTypeSearchId = null;
        if (cbAffiliate.getItems().size() > 1) {
            cbAffiliate.getCheckModel().clearChecks();
        }
        if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) {
            cbWarehouse.getCheckModel().clearChecks();
        }
        cbArea.getCheckModel().clearChecks();
        cbPlace.getCheckModel().clearChecks();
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
    }
}
