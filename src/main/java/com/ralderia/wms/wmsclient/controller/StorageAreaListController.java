/*
 * Shows storage areas in a JavaFX tab, filtered by code, name, checked affiliates and checked
 * warehouses. Every network request passes one of the request-key constants and this controller as
 * callback, so replies come back through responseDone or responseError and are routed by key.
 * Loading affiliates starts a warehouse load for the checked affiliates, and each list re-checks
 * entries from the comma-joined id strings remembered before the reload. A CountDownLatch counts
 * outstanding lookup replies and listRequest defers the storage-area reload until that cascade
 * ends. UI changes made from callbacks are posted with Platform.runLater.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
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
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.DeleteStorageAreaRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.PostStorageAreaListRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.StorageAreaEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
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
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageAreaListController implements ContentTabController, NetworkCallback<Object>, TableSortListener, ModelTableController<ClientStorageArea> {

    /**
     * Request keys sent with each request and compared in responseDone and responseError to pick
     * the branch that handles the reply.
     */
    private final static String REQ_STORAGEAREA_LIST = "storagearea_list";
    private final static String REQ_STORAGEAREA_ALL_LIST = "storagearea_all_list";
    private final static String REQ_STORAGEAREA_FILTERED_LIST = "storagearea_filtered_list";
    private final static String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private final static String REQ_STORAGEAREA_DELETE = "storagearea_delete";
    private final static String REQ_AFFILIATE_LIST = "affiliate_list";
    private final static String REQ_AFFILIATE_LIST_FOR_EMPLOYEE = "affiliate_list_for_employee";
    private final static String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private final static String REQ_WAREHOUSE_FOR_AFFIIATE_LIST = "warehouse_for_affiliate_list";
    private final static String REQ_SAVEDFILTER = "savedfilter";
    private final static String REQ_SAVE_SAVEDFILTER = "savedfilter_save";
    private final static String REQ_DELETE_SAVEDFILTER = "savedfilter_delete";

    private final Logger logger = LoggerFactory.getLogger(StorageAreaListController.class);
    /**
     * Fetched from the cache under "storagearea"; its id scopes saved filters, and its model name
     * is used for permission checks and by the table.
     */
    private final ModelMetaData modelMetaData;
    @FXML
    public TextField tfCode;
    @FXML
    public TextField tfName;
    @FXML
    public CheckComboBox<Affiliate> cbAffiliate;
    @FXML
    public CheckComboBox<Warehouse> cbWarehouse;
    @FXML
    BorderPane tablePane;
    @FXML
    Button bnAdd;
    @FXML
    private Button bnSaveFilter;
    @FXML
    private Button bnDeleteSaveFilter;
    @FXML
    private Button bnExport;
    @FXML
    private Button bnSearch;
    @FXML
    Label lCountRows;
    @FXML
    public ModelTable<ClientStorageArea> storageAreaListTable;
    /**
     * Rebuilt from each unfiltered list reply and used only to compute the row counts shown in
     * lCountRows.
     */
    private FilteredList<ClientStorageArea> filteredRows;
    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee;
    /**
     * Both flags come from the same WRITE permission check in the constructor; only
     * permissionToAdd is read, to hide the add button.
     */
    private boolean permissionToEdit;
    private boolean permissionToAdd;
    /**
     * Counts the lookup replies still expected; it starts at zero so a reply that arrives before
     * any refresh never waits.
     */
    private CountDownLatch requestsToSent = new CountDownLatch(0);
    /**
     * Set when a storage-area reload must wait until the affiliate and warehouse lists have been
     * reloaded and re-checked; list replies clear it.
     */
    private boolean listRequest = false;
    /**
     * Stays false until the search button is pressed, so refreshes and sort changes do not load
     * the list before the user has searched.
     */
    private boolean searchDown = false;
    /**
     * Comma-joined ids to re-check after the affiliate list is reloaded; null means nothing to
     * restore.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    /**
     * Filter loaded for this model or created on first save; null after deletion, so the next save
     * creates one with a new id.
     */
    private SavedFilter savedFilter;

    /**
     * Needs a logged-in session employee and cached metadata for "storagearea"; both are read
     * here, before the FXML fields exist.
     */
    public StorageAreaListController() {
        modelMetaData = ModelMetaDataCache.getInstance().get("storagearea");
        currEmployee = Session.getInstance().getEmployee();
        permissionToEdit = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        permissionToAdd = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToAdd = true;
        }
    }

    /**
     * Joins the ids of checked affiliates with commas, e.g. ids a and b give "a,b"; returns null
     * rather than an empty string when nothing is checked, which callers use as "no affiliate
     * filter".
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
        return !sb.toString().equals("") ? sb.toString() : null;
    }

    /**
     * Same joining as getAffiliateIds for checked warehouses; null when none is checked.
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
        return !sb.toString().equals("") ? sb.toString() : null;
    }

    /**
     * Must run after FXML injection; wires the affiliate popup, the table and the saved-filter
     * request, whose reply starts the first lookup cascade.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        // Warehouses are reloaded only when the affiliate popup closes, so checking several
        // affiliates triggers one request instead of one per click.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String afiliateIds = getAffiliateIds();
            // The current warehouse checks are remembered before loadWarehouses clears them, so
            // the warehouse reply can re-check those still offered.
            warehouseSearchIds = getWarehouseIds();
            if (afiliateIds != null) {
                loadWarehouses(afiliateIds);
            } else {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
            }
        });
        if (!permissionToAdd) {
            bnAdd.setVisible(false);
        }
        storageAreaListTable.setSortListener(this);
        // The sort listener is set before init so sort changes made during table setup already
        // reach handleSortChanged.
        storageAreaListTable.init(modelMetaData, this);
        storageAreaListTable.setCursor(Cursor.DEFAULT);
        // The reply arrives as REQ_SAVEDFILTER; a null value there means no filter was saved and
        // the form stays empty.
        GetSavedFilterRequest req = new GetSavedFilterRequest(modelMetaData.getId(), this, REQ_SAVEDFILTER);
        req.makeRequest();
    }

    /**
     * Called when objects change elsewhere; an empty name list means reload everything. The
     * current checks are saved into the search ids first because the affiliate reply clears and
     * rebuilds both combo boxes.
     */
    public void refreshContent(List<String> changedObjectNames) {
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        int requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        // Affiliate lists are reloaded for changes to affiliates, warehouses or storage areas; any
        // other object name skips the lookups.
        boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate") ||
                changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            if (affiliateChange) {
                requestCount++;
                // Admins get every affiliate, other employees only the affiliates returned for
                // their own employee id.
                if (currEmployee.getUser().isAdmin()) {
                    affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFILIATE_LIST);
                } else {
                    affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(),
                            this, REQ_AFFILIATE_LIST_FOR_EMPLOYEE);
                }
            }
            // A second count is reserved for the warehouse reply that follows when saved affiliate
            // ids will be re-checked; e.g. with affiliates checked the latch starts at 2, one for
            // each list.
            if (affiliateChange && affiliateSearchIds != null) requestCount++;
        }
        // The latch is replaced before any request is sent, so a quick reply counts down this
        // latch and not the previous one.
        requestsToSent = new CountDownLatch(requestCount);
        if (affiliateListRequest != null) affiliateListRequest.makeRequest();
        if (affiliateListForEmployeeRequest != null) affiliateListForEmployeeRequest.makeRequest();
        // With lookups pending the reload is deferred through listRequest; otherwise the list is
        // loaded now and a latch of 1 awaits its reply.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                getList(this.storageAreaListTable.getSort());
            }
        }
    }

    /**
     * Checks and items are cleared before the request so the box never shows warehouses of
     * affiliates that are no longer checked.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this,
                REQ_WAREHOUSE_FOR_AFFIIATE_LIST);
        req.makeRequest();
    }

    @Override
    public boolean canBeClosed() {
        return true;
    }

    @Override
    public String getModelMetadataName() {
        return this.modelMetaData.getModelName();
    }

    /**
     * List replies hold new row objects, so the previous selection is found again by id; if the id
     * is gone nothing is selected.
     */
    private void selectObjectById(UUID id) {
        ObservableList<ClientStorageArea> rows = storageAreaListTable.getItems();
        for (ClientStorageArea sa : rows) {
            if (sa.getId().equals(id)) {
                storageAreaListTable.getSelectionModel().select(sa);
                return;
            }
        }
    }

    /**
     * Receives every successful reply, possibly off the FX thread; branches are chosen by reqKey,
     * and the tail decides whether a deferred storage-area reload is due.
     */
    @Override
    public void responseDone(Object responseValue, String reqKey) {
        if (reqKey.equals(REQ_SAVEDFILTER)) {
            // Restoring sets the search ids directly, because the combo boxes are empty until the
            // affiliate list arrives and re-checks from them.
            savedFilter = (SavedFilter) responseValue;
            if (savedFilter != null) {
                Map<String, Object> filterMap = savedFilter.getFilterMap();
                DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                if (filterMap.get("affiliateIds") != null) {
                    affiliateSearchIds = filterMap.get("affiliateIds").toString();
                }
                if(filterMap.get("warehouseIds") != null) {
                    warehouseSearchIds = filterMap.get("warehouseIds").toString();
                }
                // Text fields are FX controls and are filled on the FX thread; the id strings were
                // set on this thread before any lookup is sent.
                Platform.runLater(() -> {
                    if (filterMap.get("code") != null) {
                        tfCode.setText(filterMap.get("code").toString());
                    }
                    if (filterMap.get("name") != null) {
                        tfName.setText(filterMap.get("name").toString());
                    }
                });
                // Affiliates are requested only when the saved filter holds affiliate ids; the
                // latch counts just that reply, and a later countDown on a latch already at zero
                // has no effect.
                int requestCount = 0;
                GetAffiliateListRequest affiliateListRequest = null;
                GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
                if(affiliateSearchIds != null){
                    requestCount++;
                    if (currEmployee.getUser().isAdmin()) {
                        affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFILIATE_LIST);
                    } else {
                        affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this,
                                REQ_AFFILIATE_LIST_FOR_EMPLOYEE);
                    }
                }
                requestsToSent = new CountDownLatch(requestCount);
                if (affiliateListRequest != null) affiliateListRequest.makeRequest();
                if (affiliateListForEmployeeRequest != null) affiliateListForEmployeeRequest.makeRequest();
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
        // Both affiliate keys share one branch; the list is copied into an observable list here
        // and the combo box is updated on the FX thread.
        if (REQ_AFFILIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFILIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) responseValue;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            // Counted down before the UI update is queued, so the tail of this method can see zero
            // as soon as this reply is recorded.
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                // A single affiliate is checked automatically; otherwise each one whose id string
                // occurs in the saved ids is checked, e.g. saved "a1,b2" and id "b2" give indexOf
                // 3, so it is checked.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else if (affiliateSearchIds != null) {
                    for (int i = 0; i < affiliateList.size(); i++) {
                        if ((affiliateSearchIds != null) &&
                                (affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0)) {
                            cbAffiliate.getCheckModel().check(i);
                        }
                    }
                }
                // The checks just restored decide the warehouse request; with none checked the
                // warehouse box keeps its old items.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }
                if (listRequest) {
                    // The list is reloaded here only when no affiliate stays checked although some
                    // were saved before the refresh. Otherwise the next level restores its checks
                    // first, or the end of responseDone reloads.
                    if (affiliateIds == null && affiliateSearchIds != null) {
                        listRequest = false;
                        getList(this.storageAreaListTable.getSort());
                    }
                }
            });
            logger.debug("Affiliates loaded...");
        }
        // Mirrors the affiliate branch for warehouses: single entries are checked automatically,
        // others are re-checked when their id string occurs in warehouseSearchIds.
        if (reqKey.equals(REQ_WAREHOUSE_FOR_AFFIIATE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) responseValue;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbWarehouse.getItems().addAll(rows);
                if (warehouseList.size() == 1) {
                    cbWarehouse.getCheckModel().check(0);
                } else if (warehouseSearchIds != null ) {
                    for (int i = 0; i < warehouseList.size(); i++) {
                        if ((warehouseSearchIds != null) &&
                                (warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0)) {
                            cbWarehouse.getCheckModel().check(i);
                        }
                    }
                }
                String warehouseIds = getWarehouseIds();
                if (listRequest) {
                    // The list is reloaded here only when no warehouse stays checked although some
                    // were saved before the refresh. Otherwise the next level restores its checks
                    // first, or the end of responseDone reloads.
                    if (warehouseIds == null && warehouseSearchIds != null) {
                        listRequest = false;
                        getList(this.storageAreaListTable.getSort());
                    }
                }
            });
            logger.debug("Warehouses loaded...");
        }
        // Unfiltered list replies; the row count is taken from filteredRows, built from the same
        // rows.
        if (REQ_STORAGEAREA_LIST.equals(reqKey) || REQ_STORAGEAREA_ALL_LIST.equals(reqKey)) {
            FilteredTableResponse<ClientStorageArea> resp = (FilteredTableResponse<ClientStorageArea>) responseValue;
            ObservableList<ClientStorageArea> rows = FXCollections.observableArrayList(resp.getRows());
            requestsToSent.countDown();
            listRequest = false;
            filteredRows = new FilteredList<>(rows);
            Platform.runLater(() -> {
                // The selection is read before setItems replaces the rows, then restored by id.
                ClientStorageArea sa  = storageAreaListTable.getSelectionModel().getSelectedItem();
                storageAreaListTable.setItems(rows);
                storageAreaListTable.refresh();
                // Shows start, end and total, all from the row count: 5 rows read "1 - 5 from 5",
                // no rows "0 - 0 from 0".
                lCountRows.setText(Translation.translate("common.browsing") + (filteredRows.size() > 0 ? " 1" : " 0") + " - " + filteredRows.size() +
                        " " + Translation.translate("common.from") + " " + filteredRows.size());
                if (sa != null) {
                    selectObjectById(sa.getId());
                }
                storageAreaListTable.setCursor(Cursor.DEFAULT);
            });
        }
        // Reply to getList; counting down and clearing listRequest stop the tail below from
        // sending the same request again.
        if (REQ_STORAGEAREA_FILTERED_LIST.equals(reqKey)) {
            FilteredTableResponse<ClientStorageArea> resp = (FilteredTableResponse<ClientStorageArea>) responseValue;
            requestsToSent.countDown();
            listRequest = false;
            logger.debug("Storageareas loaded...");
            ObservableList<ClientStorageArea> rows = FXCollections.observableArrayList(resp.getRows());

            Platform.runLater(() -> {
                ClientStorageArea sa = storageAreaListTable.getSelectionModel().getSelectedItem();
                storageAreaListTable.setItems(rows);
                lCountRows.setText(Translation.translate("common.browsing") + (rows.size() > 0 ? " 1" : " 0") + " - " + rows.size() +
                        " " + Translation.translate("common.from") + " " + rows.size());
                storageAreaListTable.refresh();
                storageAreaListTable.setCursor(Cursor.DEFAULT);
                if (sa != null) {
                    selectObjectById(sa.getId());
                }
            });

        }
        // After a delete the "storagearea" message goes to the update endpoint instead of this
        // list reloading itself directly.
        if (REQ_STORAGEAREA_DELETE.equals(reqKey)) {
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("storagearea");
            });
        }
        // While lookup replies are outstanding nothing else happens; the last reply to arrive
        // decides whether to reload.
        if (requestsToSent.getCount() > 0) {
            return;
        }
        // Reached only when the latch read just above is at zero, and await on a latch at zero
        // returns at once.
        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // listRequest is read on the FX thread, after queued affiliate and warehouse updates,
        // which may already have reloaded and cleared it.
        Platform.runLater(() -> {
            if (listRequest) {
                getList(this.storageAreaListTable.getSort());
            }
        });
    }

    /**
     * Releases latch counts for failed lookups so a deferred reload is not blocked, then shows an
     * error dialog for every failed request.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // Only the lookup keys touch the latch; failed list, delete or filter requests just show
        // the message.
        if (REQ_AFFILIATE_LIST.equals(reqKey) || REQ_AFFILIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_FOR_AFFIIATE_LIST.equals(reqKey)) {
            requestsToSent.countDown();
            // A failed affiliate list never requests warehouses, so the warehouse count is released too.
            if (!REQ_WAREHOUSE_FOR_AFFIIATE_LIST.equals(reqKey) && affiliateSearchIds != null) {
                requestsToSent.countDown();
            }
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(this.storageAreaListTable.getSort());
                    }
                });
            }
        }
        // The error message may hold a JSON server response; parsing it gives a translatable
        // message key and optional format data.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        // Messages that are not a server response fall through to the plain-message branch below
        if (error.getMessage() != null) {
            try {
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            } catch (JsonProcessingException e) {
                resp = null;
            }
        }
        String msg;
        // Data present is formatted into the translated text; if the format call throws, the
        // unformatted translation is shown instead.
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
            // Plain errors show the localized message, then the raw message, and a generic
            // translated text only when both are null.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        String finalMsg = msg;
        // The dialog is built on the FX thread because this callback may run on a network thread;
        // finalMsg is the effectively final copy the lambda needs.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Enter opens the edit dialog for the selected row; with no selection nothing happens.
     */
    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedArea();
        }
    }

    /**
     * Opens the edit dialog on a double click over a row.
     */
    @FXML
    public void handleTableClick(MouseEvent ev) {
        // A single click only selects a row.
        if (ev.getClickCount() == 1) {
            return;
        }
        // Double clicks on the header are left to the table's own header handling.
        if (storageAreaListTable.checkMouseEventOnHeader(ev)) {
            return;
        }
        editSelectedArea();

    }

    /**
     * Exports the rows currently in the table to a temporary .xlsx file and opens it with the
     * desktop's default application.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            // I/O failures creating or opening the file are rethrown unchecked and end the
            // handler.
            file = File.createTempFile("StorageAreaList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, this.storageAreaListTable);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Edits column settings of the table metadata and applies them without fetching the list
     * again.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = storageAreaListTable.getMetaData();

        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        // The dialog is shown with list-view-only on and selection off; both original values are
        // put back on every result.
        md.setListViewOnly(true);
        md.setSelectable(false);

        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(this.tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();

        // On OK the table is re-initialised with the edited metadata and the metadata is posted to
        // the server under REQ_SAVE_MODELMETADATA.
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            // Rows are copied before init and appended afterwards, so the table keeps showing the
            // same data under the new columns.
            List<ClientStorageArea> storageAreas = new ArrayList<>();
            for (ClientStorageArea storageArea : this.storageAreaListTable.getItems()) {
                storageAreas.add(new ClientStorageArea(storageArea));
                // The change time is set separately on each copy, taken from its source row.
                storageAreas.get(storageAreas.size() - 1).setChangeTime(storageArea.getChangeTime());
            }
            this.storageAreaListTable.init(md, this);
            this.storageAreaListTable.getItems().addAll(storageAreas);
            this.storageAreaListTable.refresh();
            this.storageAreaListTable.updateWidth(this.storageAreaListTable.getWidth());
            this.storageAreaListTable.setCursor(Cursor.DEFAULT);
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            // Cancel leaves the edited metadata unused, but the flags changed for the dialog still
            // have to be restored.
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }

    }

    /**
     * Passing null opens the edit dialog for a new storage area.
     */
    @FXML
    public void handleAddButton(ActionEvent actionEvent) {
        this.editObject(null);
    }

    /**
     * The first search enables later reloads from refreshContent and handleSortChanged.
     */
    @FXML
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        this.getList(this.storageAreaListTable.getSort());
    }

    /**
     * Saves the current form as this model's filter, reusing the loaded filter's id so the server
     * record is replaced and not duplicated.
     */
    public void handleSaveFilterButton(ActionEvent actionEvent) {
        if (savedFilter == null) {
            savedFilter = new SavedFilter();
            savedFilter.setId(UUID.randomUUID());
        }
        Map<String, Object> filterMap = new HashMap<>();
        savedFilter.setModelMetaDataId(modelMetaData.getId());
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        // Only non-blank fields and non-empty checks are stored, the same keys getList sends, so a
        // restored filter rebuilds the same query.
        if (!tfCode.getText().isBlank()) {
            filterMap.put("code", tfCode.getText());
        }
        if(!tfName.getText().isBlank()) {
            filterMap.put("name", tfName.getText());
        }
        if (afiliateIds != null){
            filterMap.put("affiliateIds", afiliateIds);
        }
        if(warehouseIds != null){
            filterMap.put("warehouseIds", warehouseIds);
        }
        savedFilter.setFilterMap(filterMap);
        PostSavedFilterRequest req = new PostSavedFilterRequest(savedFilter, this, REQ_SAVE_SAVEDFILTER);
        req.makeRequest();
    }

    /**
     * Does nothing when no filter is loaded or saved in this tab.
     */
    public void handleDeleteFilterButton(ActionEvent actionEvent) {
        if (savedFilter == null) {
            return;
        }
        // The id is read before the field is cleared; the next save then starts a new filter with
        // a fresh id.
        DeleteSavedFilterRequest req = new DeleteSavedFilterRequest(savedFilter.getId(), this, REQ_DELETE_SAVEDFILTER);
        savedFilter = null;
        req.makeRequest();
    }

    private void editSelectedArea() {
        ClientStorageArea area = storageAreaListTable.getSelectionModel().getSelectedItem();
        if(area != null) {
            this.editObject(area);
        }
    }

    /**
     * A null area opens the dialog for a new storage area; the dialog is modal and this method
     * returns once it is closed.
     */
    @Override
    public void editObject(ClientStorageArea area) {

        StorageAreaEditDialog dlg = new StorageAreaEditDialog(this.tabHolder.getOwnerWindow(), area);
        dlg.showAndWait();
    }

    /**
     * Asks for confirmation with the area's name and sends the delete only on YES; the reply is
     * handled under REQ_STORAGEAREA_DELETE.
     */
    @Override
    public void removeObject(ClientStorageArea area) {
        if(area == null) {
            return;
        }
        AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"),area.getName()), ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (ButtonType.YES.equals(alert.getResult())) {
            DeleteStorageAreaRequest req = new DeleteStorageAreaRequest(area.getId(), this, REQ_STORAGEAREA_DELETE);
            req.makeRequest();
        }
    }

    /**
     * Builds the filtered query from the form and requests the storage areas; the reply is handled
     * under REQ_STORAGEAREA_FILTERED_LIST.
     */
    public void getList(List<String> order) {
        // A null or empty order falls back to the table's current sort.
        if (order == null || order.size() == 0) {
            order = this.storageAreaListTable.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String,Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();

        // Blank text fields and unchecked boxes add no key, so the server receives only active
        // criteria.
        if (!tfCode.getText().isBlank()) {
            filterMap.put("code", tfCode.getText());
        }
        if(!tfName.getText().isBlank()) {
            filterMap.put("name", tfName.getText());
        }
        if (afiliateIds != null){
            filterMap.put("affiliateIds", afiliateIds);
        }
        if(warehouseIds != null){
            filterMap.put("warehouseIds", warehouseIds);
        }
        params.setFilterMap(filterMap);
        params.setOrder(order);
        // The query always starts at row 0 with a count of -1.
        params.setStart(0);
        params.setCount(-1);
        PostStorageAreaListRequest req = new PostStorageAreaListRequest(params, this, REQ_STORAGEAREA_FILTERED_LIST);
        req.makeRequest();
    }

    /**
     * Resets the form without reloading the list; the next search uses the empty criteria.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        tfCode.setText("");
        tfName.setText("");
        // With only one affiliate its automatic check is kept, matching the single-entry rule in
        // the affiliate reply.
        if(cbAffiliate.getItems().size() > 1) {
            cbAffiliate.getCheckModel().clearChecks();
        }
        // Warehouse checks are kept only when both lists hold one entry or fewer, where those
        // checks are automatic.
        if(cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) {
            cbWarehouse.getCheckModel().clearChecks();
        }
        // Warehouse items depend on the affiliate checks, so they are dropped only when those
        // checks were cleared above.
        if(cbAffiliate.getItems().size() > 1) {
            cbWarehouse.getItems().clear();
        }
        // Clearing the saved ids keeps a later list reply from re-checking entries the user just
        // cleared.
        affiliateSearchIds = null;
        warehouseSearchIds = null;
    }

    /**
     * Sort changes reload the list only after a search; before that the table stays empty.
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        if(!searchDown){
            return;
        }
        this.getList(sortFields);
    }
}
