/*
 * Drives a tab that shows tare remainders in two tables, one filtered to storage areas and one to
 * the general area, under shared affiliate, warehouse and tare type filters. Every server call is
 * asynchronous and answers through responseDone or responseError with one of the REQ_ keys, and UI
 * changes are posted with Platform.runLater. Filter lists load in a chain: affiliates first, then
 * warehouses for the checked affiliates. The ids kept in affiliateSearchIds, warehouseSearchIds
 * and tareTypeSearchId re-check items after each reload. requestsToSent counts the filter
 * responses still outstanding, and listRequest marks that both tables must be reloaded once that
 * count reaches zero. Tables load only after the search button has been pressed once; saved
 * filters and column settings are stored on the server.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.TarePlace;
import com.ralderia.wms.common.model.TareType;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.config.SavedFilter;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetTareTypeAllListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.PostTarePlaceListRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;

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
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays four roles at once: tab content, receiver of every network response, sort listener for
 * both tables, and row controller for TarePlace rows.
 */
public class TareRemaindersListController implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<TarePlace> {


    /**
     * Request keys passed to each request and echoed back to responseDone and responseError, which
     * branch on them to know which answer arrived.
     */
    private static final String REQ_TARE_LIST = "tare_list";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_TARETYPE_LIST = "taretype_list";
    private static final String REQ_GENERALAREA_TAREPLACE_FILTERED_LIST = "generalarea_tareplace_filtered_list";
    private static final String REQ_STORAGE_TAREPLACE_FILTERED_LIST = "storage_tareplace_filtered_list";
    private static final String REQ_SAVEDFILTER = "savedfilter";
    private static final String REQ_SAVE_SAVEDFILTER = "savedfilter_save";
    private static final String REQ_DELETE_SAVEDFILTER = "savedfilter_delete";

    private final Logger logger = LoggerFactory.getLogger(TareRemaindersListController.class);

    /**
     * After init this holds the general area table's metadata, because it is assigned twice; the
     * saved filter and getModelMetadataName both use that id.
     */
    private ModelMetaData modelMetaData;

    @FXML
    private BorderPane tabPane;

    @FXML
    private Button bnExportStorageList;

    @FXML
    private Button bnExportGeneralAreaList;

    @FXML
    private Label lCountRowsStorageList;

    @FXML
    private Label lCountRowsGeneralAreaList;

    @FXML
    private ModelTable<TarePlace> tblStorageRemainders;

    @FXML
    private ModelTable<TarePlace> tblGeneralAreaRemainders;

    @FXML
    private ComboBox<TareType> cbTareType;

    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;

    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;

    private TabHolder tabHolder;

    private ContentTab contentTab;

    private Employee currEmployee;

    /**
     * Outstanding responses that must arrive before a pending reload may run. It starts at zero so
     * that the final check in responseDone passes before any refresh has set a count.
     */
    private CountDownLatch requestsToSent = new CountDownLatch(0);

    /**
     * Set by refreshContent when the tables must be reloaded after filter lists arrive. It is
     * cleared by whichever path calls getList first, so the reload happens once.
     */
    private boolean listRequest = false;

    /**
     * Becomes true on the first search button press; until then refreshContent and sort changes do
     * not load the tables.
     */
    private boolean searchDown = false;

    /**
     * Comma-joined ids of the affiliates checked before a combo reload, used to check them again
     * once the new list arrives; null means none were checked.
     */
    private String affiliateSearchIds;

    /**
     * Same role as affiliateSearchIds, for the warehouse combo.
     */
    private String warehouseSearchIds;
    /**
     * Tare type to select again after the tare type list reloads; null means no selection to
     * restore.
     */
    private UUID tareTypeSearchId;

    /**
     * Filter stored on the server for this table, or null if none is loaded or it was just
     * deleted; its id is reused on every later save.
     */
    private SavedFilter savedFilter;

    /**
     * The session employee is read once here; its admin flag decides whether the full affiliate
     * list or only the employee's affiliates are requested.
     */
    public TareRemaindersListController() {
        currEmployee = Session.getInstance().getEmployee();
    }


    /**
     * Joins the ids of the checked affiliates with commas, for example "id1,id2" for two checks.
     * It returns null instead of an empty text, so callers can test for "nothing checked" with a
     * null check.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate a : affiliates) {
            // A comma is added only when the builder already holds an id, so the result never
            // starts with a separator.
            if (!sb.toString().equals("")) sb.append(",");
            sb.append(a.getId().toString());
        }

        if (!sb.toString().equals("")) {
            return sb.toString();
        }

        return null;
    }

    /**
     * Builds the warehouse ids the same way as getAffiliateIds: comma-joined, or null when no
     * warehouse is checked.
     */
    private String getWarehouseIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Warehouse> warehouses = cbWarehouse.getCheckModel().getCheckedItems();
        for (Warehouse wh : warehouses) {
            if (!sb.toString().equals("")) sb.append(",");
            sb.append(wh.getId().toString());
        }

        if (!sb.toString().equals("")) {
            return sb.toString();
        }

        return null;
    }

    /**
     * Reloads the filter lists touched by a change elsewhere and, after a search has run, the
     * tables too. An empty name list means everything changed. Current checks are saved first,
     * because the combo reloads clear them.
     */
    public void refreshContent(List<String> changedObjectNames) {
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetTareTypeAllListRequest tareTypeListRequest = null;

        // Taken before any request goes out, so the response handlers can re-check the same items
        // in the fresh lists.
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();

        tareTypeSearchId = cbTareType.getValue() == null ? null : cbTareType.getValue().getId();

        int requestCount = 0;

        // Affiliate, warehouse and storage area changes all reload the affiliate chain, because
        // the warehouse list is rebuilt from the checked affiliates.
        boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate") ||
                changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;

            // Admins get every affiliate; other users get only those tied to their employee id.
            // Both answers are handled by the same branch in responseDone.
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }

        boolean tareTypeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("taretype");
        if (tareTypeChange) {
            requestCount++;

            tareTypeListRequest = new GetTareTypeAllListRequest(this, REQ_TARETYPE_LIST);
        }

        // the warehouse list is reloaded after affiliates arrive
        if (affiliateChange && affiliateSearchIds != null) {
            requestCount++;
        }

        // The latch is replaced before any request is sent, so an early response cannot count down
        // a stale latch.
        requestsToSent = new CountDownLatch(requestCount);

        if (affiliateListRequest != null) affiliateListRequest.makeRequest();
        if (affiliateListForEmployeeRequest != null) affiliateListForEmployeeRequest.makeRequest();

        if (tareTypeListRequest != null) {
            tareTypeListRequest.makeRequest();
        }

        // If nothing must be reloaded first, the tables load at once. Otherwise listRequest defers
        // the load until the last filter response has arrived.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                // getList resets the latch to 2 itself; setting it to 1 here keeps the count above
                // zero in the meantime.
                requestsToSent = new CountDownLatch(1);
                getList();
            }
        }
    }

    /**
     * Wires the filter combos and both tables, then asks the server for the saved filter. Its
     * answer in responseDone restores the filter lists.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        // When the affiliate popup closes, the warehouse list is rebuilt for the newly checked
        // affiliates. With no affiliate checked, warehouses are emptied, since none can be
        // offered.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String afiliateIds = getAffiliateIds();
            // Current warehouse checks are saved before loadWarehouses clears them, so the
            // warehouse response can check the same ids again where they still exist.
            warehouseSearchIds = getWarehouseIds();
            if (afiliateIds != null) {
                loadWarehouses(afiliateIds);
            } else {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
            }
        });

        // Each table gets its own cached metadata: "tareplace_storage" for storage and "tareplace"
        // for the general area. The sort listener is set on both, so sorting either one reloads
        // both.
        modelMetaData = ModelMetaDataCache.getInstance().get("tareplace_storage");
        tblStorageRemainders.setSortListener(this);
        tblStorageRemainders.init(modelMetaData, this);
        tblStorageRemainders.setCursor(Cursor.DEFAULT);

        modelMetaData = ModelMetaDataCache.getInstance().get("tareplace");
        tblGeneralAreaRemainders.setSortListener(this);
        tblGeneralAreaRemainders.init(modelMetaData, this);
        tblGeneralAreaRemainders.setCursor(Cursor.DEFAULT);

        // The saved filter is looked up by the general area metadata id, the same id
        // handleSaveFilterButton stores it under.
        GetSavedFilterRequest req = new GetSavedFilterRequest(modelMetaData.getId(), this, REQ_SAVEDFILTER);
        req.makeRequest();
    }


    /**
     * Checks and items are cleared before the request, so warehouses of affiliates that are no
     * longer checked cannot stay selected while the new list is pending.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();

        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Sends one list request per table. Both use the same affiliate, warehouse and tare type
     * filters, read from the widgets at call time. They differ in the area flag and in the sort
     * order taken from each table.
     */
    private  void getList() {
        List<String> order = tblGeneralAreaRemainders.getSort();

        FilteredTableRequest generalParams = new FilteredTableRequest();
        Map<String, Object> generalParamsFilterMap = generalParams.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();

        if (afiliateIds != null) generalParamsFilterMap.put("affiliateIds", afiliateIds);
        if (warehouseIds != null) generalParamsFilterMap.put("warehouseIds", warehouseIds);
        // The tare type id is sent as a UUID object, while affiliates and warehouses go as
        // comma-joined text.
        if (cbTareType.getSelectionModel().getSelectedItem() != null) generalParamsFilterMap.put("tareTypeId", cbTareType.getValue().getId());
        // This flag, together with storageArea below, is what splits the two result sets;
        // everything else in the two maps is the same.
        generalParamsFilterMap.put("generalArea", true);

        generalParams.setFilterMap(generalParamsFilterMap);
        generalParams.setOrder(order);
        // Both requests start at row 0 with count -1; the row count labels later show all received
        // rows as one page.
        generalParams.setStart(0);
        generalParams.setCount(-1);

        order = tblStorageRemainders.getSort();

       FilteredTableRequest storageParams = new FilteredTableRequest();
        Map<String, Object> storageFilterMap = storageParams.getFilterMap();

        if (afiliateIds != null) storageFilterMap.put("affiliateIds", afiliateIds);
        if (warehouseIds != null) storageFilterMap.put("warehouseIds", warehouseIds);
        if (cbTareType.getSelectionModel().getSelectedItem() != null) storageFilterMap.put("tareTypeId", cbTareType.getValue().getId());
        storageFilterMap.put("storageArea", true);

        storageParams.setFilterMap(storageFilterMap);
        storageParams.setOrder(order);
        storageParams.setStart(0);
        storageParams.setCount(-1);


        PostTarePlaceListRequest generalAreaRequest = new PostTarePlaceListRequest(generalParams, this, REQ_GENERALAREA_TAREPLACE_FILTERED_LIST);
        PostTarePlaceListRequest storageRequest = new PostTarePlaceListRequest(storageParams, this, REQ_STORAGE_TAREPLACE_FILTERED_LIST);
        // The latch is set to 2 before sending, so the final check in responseDone returns until
        // both tables have answered.
        requestsToSent = new CountDownLatch(2);
        generalAreaRequest.makeRequest();
        storageRequest.makeRequest();
    }

    @Override
    public boolean canBeClosed() {
        return true;
    }

    @Override
    public String getModelMetadataName() {
        // Reports the general area table's model name, because modelMetaData was last assigned for
        // that table in init.
        return modelMetaData.getModelName();
    }

    @Override
    public  void responseDone(Object resultInstance, String reqKey) {
        // A loaded saved filter fills the remembered ids and reloads only the lists needed to
        // restore them. A null result leaves the current state unchanged.
        if (reqKey.equals(REQ_SAVEDFILTER)) {
            savedFilter = (SavedFilter) resultInstance;

            if (savedFilter != null) {
                Map<String, Object> filterMap = savedFilter.getFilterMap();
                // Saved values are read with toString and, for the tare type, parsed back with
                // UUID.fromString, so a malformed saved id would throw here.
                if (filterMap.get("affiliateIds") != null) affiliateSearchIds = filterMap.get("affiliateIds").toString();
                if (filterMap.get("warehouseIds") != null) warehouseSearchIds = filterMap.get("warehouseIds").toString();
                if (filterMap.get("tareTypeId") != null) tareTypeSearchId = UUID.fromString(filterMap.get("tareTypeId").toString());

                int requestCount = 0;
                GetAffiliateListRequest affiliateListRequest = null;
                GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
                GetTareTypeAllListRequest tareTypeRequest = null;

                // The affiliate list is requested only when the filter saved affiliates.
                // Warehouses are not counted in this latch; they follow from the affiliate
                // response once a saved affiliate is checked again.
                if (affiliateSearchIds != null) {
                    requestCount++;

                    if (currEmployee.getUser().isAdmin()) {
                        affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
                    } else {
                        affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
                    }
                }

                // The tare type list is reloaded only when the filter holds a tare type, so the
                // saved id can be selected in it.
                if (filterMap.get("tareTypeId") != null) {
                    tareTypeRequest = new GetTareTypeAllListRequest(this, REQ_TARETYPE_LIST);
                    requestCount++;
                }

                requestsToSent = new CountDownLatch(requestCount);

                if (affiliateListRequest != null) {
                    affiliateListRequest.makeRequest();
                }
                if (affiliateListForEmployeeRequest != null) {
                    affiliateListForEmployeeRequest.makeRequest();
                }
                if (tareTypeRequest != null) {
                    tareTypeRequest.makeRequest();
                }
            }
        }

        if (reqKey.equals(REQ_SAVE_SAVEDFILTER)) {
            Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                        Translation.translate("common.savefilter.success"), ButtonType.OK);
                info.showAndWait();
            });
        }

        if (reqKey.equals(REQ_DELETE_SAVEDFILTER)) {
            Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                        Translation.translate("common.deletesavefilter.success"), ButtonType.OK);
                info.showAndWait();
            });
        }

        // Both affiliate variants share this branch. The latch is counted down on the calling
        // thread before the UI update is queued, so the final check below already sees the new
        // count.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);

                // A single affiliate is checked automatically. Otherwise saved ids are matched by
                // substring: with affiliateSearchIds "a1,b2", an affiliate whose id is "b2" is
                // found at index 3 and checked.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else if (affiliateSearchIds != null) {
                    for (int i = 0; i < affiliateList.size(); i++) {
                        if (affiliateSearchIds != null && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                            cbAffiliate.getCheckModel().check(i);
                        }
                    }
                }

                // Read after restoring checks, so the warehouse request goes out only for
                // affiliates that are checked again. That request counts down the latch slot
                // reserved in refreshContent.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }

                // The list is reloaded here only when no affiliate stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && (affiliateIds == null && affiliateSearchIds != null)) {
                    listRequest = false;

                    getList();

                }
            });
            logger.debug("Affiliates loaded...TareRemaindersListController");
        }

        // Replaces the warehouse items and checks them again by the same rules as affiliates: a
        // single item is checked automatically, otherwise saved ids are matched by substring.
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
                // The list is reloaded here only when no warehouse stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && (warehouseIds == null && warehouseSearchIds != null)) {
                    listRequest = false;

                    getList();

                }
            });
            logger.debug("Warehouses loaded...TareRemaindersListController");
        }

        // The tare type whose id equals tareTypeSearchId is selected while the items are added.
        // With a null search id nothing matches, and the selection the clear left stays as it is.
        if (reqKey.equals(REQ_TARETYPE_LIST)) {
            List<TareType> tareTypeList = (List<TareType>) resultInstance;
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbTareType.getItems().clear();
                for (int i=0; i < tareTypeList.size(); i++) {
                    cbTareType.getItems().add(tareTypeList.get(i));
                    if (tareTypeList.get(i).getId().equals(tareTypeSearchId)) {
                        cbTareType.getSelectionModel().select(tareTypeList.get(i));
                    }
                }
                // Search only when the selected type's id differs from
                // tareTypeSearchId and at least one side is non-null.
                if (listRequest && ((cbTareType.getValue() != null || tareTypeSearchId != null) && (cbTareType.getValue() == null || !cbTareType.getValue().getId().equals(tareTypeSearchId)))) {
                    listRequest = false;

                    getList();
                }
            });

            logger.debug("TareType loaded TareRemaindersListController");
        }

        // Storage results replace the table's rows. Clearing listRequest here keeps the end of
        // this method from sending the same search again.
        if (reqKey.equals(REQ_STORAGE_TAREPLACE_FILTERED_LIST)) {
            FilteredTableResponse<TarePlace> resp = (FilteredTableResponse<TarePlace>) resultInstance;
            // prepare table rows
            ObservableList<TarePlace> rows = FXCollections.observableArrayList(resp.getRows());


            listRequest = false;

            requestsToSent.countDown();
            Platform.runLater(() -> {
                TarePlace tarePlace = tblStorageRemainders.getSelectionModel().getSelectedItem();
                tblStorageRemainders.getItems().clear();
                tblStorageRemainders.setItems(rows);
                tblStorageRemainders.refresh();
                // The label shows one page holding every row, for example "1 - 25" and "25" for 25
                // rows; with no rows the start reads " 0".
                lCountRowsStorageList.setText(Translation.translate("common.browsing") + (rows.size() > 0 ? " 1" : " 0") + " - " + rows.size() + " " + Translation.translate("common.from") + " "+ rows.size());
            });

            logger.debug("Storage list loaded TareRemaindersListController");
        }

        // Handled exactly like the storage result, for the general area table and its label.
        if (reqKey.equals(REQ_GENERALAREA_TAREPLACE_FILTERED_LIST)) {
            FilteredTableResponse<TarePlace> resp = (FilteredTableResponse<TarePlace>) resultInstance;
            // prepare table rows
            ObservableList<TarePlace> rows = FXCollections.observableArrayList(resp.getRows());

            listRequest = false;

            requestsToSent.countDown();
            Platform.runLater(() -> {
                TarePlace tarePlace = tblGeneralAreaRemainders.getSelectionModel().getSelectedItem();
                tblGeneralAreaRemainders.getItems().clear();
                tblGeneralAreaRemainders.setItems(rows);
                tblGeneralAreaRemainders.refresh();
                lCountRowsGeneralAreaList.setText(Translation.translate("common.browsing") + (rows.size() > 0 ? " 1" : " 0") + " - " + rows.size() + " " + Translation.translate("common.from") + " "+ rows.size());
            });

            logger.debug("General area list loaded TareRemaindersListController");
        }

        // continue only once every pending request has answered
        if (requestsToSent.getCount() > 0) {
            return;
        }

        try {
            // The count is already zero here, so await returns at once and the 15-second limit
            // never applies.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Queued after the UI updates posted above, so getList reads the restored checks, and a
        // handler that already reloaded has cleared listRequest.
        Platform.runLater(() -> {
            if (listRequest) {
                getList();
            }
        });
    }

    /**
     * Releases the latch for failed filter lists, so a pending reload is not blocked forever, then
     * shows the server's message in an error dialog.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        if (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_LIST.equals(reqKey)
                || REQ_TARETYPE_LIST.equals(reqKey)) {
            requestsToSent.countDown();
            // A failed affiliate list never requests warehouses, so the warehouse count is released too.
            if ((REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)) && affiliateSearchIds != null) {
                requestsToSent.countDown();
            }
            // When this failure was the last outstanding response, the pending reload runs at
            // once, because no later responseDone call will reach its final check.
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList();
                    }
                });
            }
        }
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // The error message is expected to be a JSON ServerResponse. Text that does not parse
            // is shown as it is.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg;
        // The message key is translated and, when data is present, used as a format pattern with
        // the data as its one argument. If formatting fails, the plain translation is shown.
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
            // A text that is not JSON is shown directly, preferring the localized message; only
            // when both messages are null does a translated unknown-error text appear.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }

        String finalMsg = msg;
        // The final message is copied to an effectively final local so the lambda can capture it,
        // and the dialog is shown on the FX thread.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Marks that a search has run, which lets refreshContent and sort changes reload the tables
     * from now on, then loads both tables.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        getList();
    }

    /**
     * Stores the current checks as the saved filter. The first save creates a random id, and later
     * saves overwrite the filter under that id. A fresh map is built each time, so filters that
     * are no longer checked drop out.
     */
    public void handleSaveFilterButton(ActionEvent actionEvent) {
        if (savedFilter == null) {
            savedFilter = new SavedFilter();
            savedFilter.setId(UUID.randomUUID());
        }
        Map<String, Object> filterMap = new HashMap<>();
        // The general area metadata id is the key init uses to read the filter back.
        savedFilter.setModelMetaDataId(modelMetaData.getId());
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        if (afiliateIds != null) filterMap.put("affiliateIds", afiliateIds);
        if (warehouseIds != null) filterMap.put("warehouseIds", warehouseIds);
        if (cbTareType.getValue() != null) filterMap.put("tareTypeId", cbTareType.getValue().getId());

        savedFilter.setFilterMap(filterMap);

        PostSavedFilterRequest req = new PostSavedFilterRequest(savedFilter, this, REQ_SAVE_SAVEDFILTER);
        req.makeRequest();
    }


    /**
     * Deleting takes the id before the field is cleared, so the next save creates a new filter
     * with a new id.
     */
    public void handleDeleteFilterButton(ActionEvent actionEvent) {
        if (savedFilter == null) {
            return;
        }
        DeleteSavedFilterRequest req = new DeleteSavedFilterRequest(savedFilter.getId(), this, REQ_DELETE_SAVEDFILTER);
        savedFilter = null;
        req.makeRequest();
    }

    // =================================================
    // ModelTableController interface
    //
    @Override
    public void editObject(TarePlace object) {
    }

    @Override
    public void removeObject(TarePlace object) {
    }

    // =================================================
    // TableSortListener
    //
    @Override
    public void handleSortChanged(List<String> sortFields) {
        if (!searchDown) {return;}
        getList();
    }

    /**
     * Writes the storage table to a new temporary .xlsx file and opens it with the desktop's
     * default application. Any I/O failure is rethrown unchecked.
     */
    public void handleExportStorageListButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("TareRemaindersStorageList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (file != null) {
            // The export takes the table itself, so it covers the rows currently loaded in it.
            ExcelExporter.exportToExcel(file, tblStorageRemainders);

            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same steps as the storage export, for the general area table.
     */
    public void handleExportGeneralAreaListButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("TareRemaindersGeneralAreaList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (file != null) {
            ExcelExporter.exportToExcel(file, tblGeneralAreaRemainders);

            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Opens the column settings dialog for the storage table. While it is open, the metadata is
     * forced to list-view-only and not selectable, and the original flags are put back in both
     * outcomes.
     */
    public void handleStorageListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = tblStorageRemainders.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);

        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();

        if (dlg.getResult() == ButtonType.OK) {
            // The dialog's metadata gets the original flags back before it is used to rebuild the
            // table and is sent to the server.
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            // Rows are copied with the TarePlace copy constructor before the table is emptied and
            // re-initialized, then added back. The shown result survives the column change without
            // a new search.
            List<TarePlace> tarePlaces = new ArrayList<>();
            for (TarePlace tarePlace: tblStorageRemainders.getItems()) {
                tarePlaces.add(new TarePlace(tarePlace));
            }

            tblStorageRemainders.setItems(FXCollections.observableArrayList());

            tblStorageRemainders.init(md, this);
            tblStorageRemainders.getItems().addAll(tarePlaces);
            tblStorageRemainders.refresh();
            tblStorageRemainders.updateWidth(tblStorageRemainders.getWidth());
            tblStorageRemainders.setCursor(Cursor.DEFAULT);

            // The changed column settings are saved on the server. Its success response matches no
            // branch in responseDone except the final reload check.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Same steps as the storage settings handler, for the general area table.
     */
    public void handleGeneralAreaListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = tblGeneralAreaRemainders.getMetaData();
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
            List<TarePlace> tarePlaces = new ArrayList<>();
            for (TarePlace tarePlace: tblGeneralAreaRemainders.getItems()) {
                tarePlaces.add(new TarePlace(tarePlace));
            }

            tblGeneralAreaRemainders.setItems(FXCollections.observableArrayList());
            tblGeneralAreaRemainders.init(md, this);
            tblGeneralAreaRemainders.getItems().addAll(tarePlaces);
            tblGeneralAreaRemainders.refresh();
            tblGeneralAreaRemainders.updateWidth(tblGeneralAreaRemainders.getWidth());
            tblGeneralAreaRemainders.setCursor(Cursor.DEFAULT);

            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Resets the filters without reloading the tables. A list with a single affiliate keeps its
     * automatic check, matching how the list response checks a sole item.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        if (cbAffiliate.getItems().size() > 1) cbAffiliate.getCheckModel().clearChecks();
        // Warehouse checks stay only when both lists have at most one item, that is, when the
        // single warehouse of the single affiliate is still the only choice.
        if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) cbWarehouse.getCheckModel().clearChecks();
        // With several affiliates and none checked, no warehouse list applies, so the items are
        // removed until affiliates are chosen again.
        if (cbAffiliate.getItems().size() > 1) cbWarehouse.getItems().clear();
        cbTareType.getSelectionModel().select(null);
        // The remembered id is also cleared, so the next tare type reload does not select the old
        // type again.
        tareTypeSearchId = null;
    }
}
