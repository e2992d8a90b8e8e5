/*
 * Shows a table of assignment-area settings, filtered by four check-combo boxes that form a
 * cascade: affiliates, then warehouses for the checked affiliates, then storage areas (from and
 * to) for the checked warehouses. The controller is the callback for every network request it
 * makes, and responseDone and responseError branch on the request key. Each filter response
 * refills its combo, checks again the ids saved before the reload, and requests the next level. A
 * CountDownLatch and the listRequest flag decide when the table is reloaded after refreshContent.
 * Until Search is pressed once, neither refreshContent nor a sort change loads the table.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.AssignmentAreasSettings;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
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
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteAssignmentAreasSettingsRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehousesRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostAssignmentAreasSettingsFilteredListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.AssignmentAreasSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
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
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssignmentAreasSettingsListController implements ContentTabController, NetworkCallback<Object>, TableSortListener,
        ModelTableController<AssignmentAreasSettings> {
    /**
     * Keys passed to each request and compared in responseDone and responseError to tell the
     * responses apart.
     */
    private static final String REQ_ASSIGNMENT_AREAS_SETTINGS_FILTERED_LIST = "assignmentareassettings_filtered_list";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_ASSIGNMENT_AREAS_SETTINGS_DELETE = "assignmentareassettings_delete";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_FOR_AFFIIATE_LIST = "warehouse_for_affiliate_list";
    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private static final Logger logger = LoggerFactory.getLogger(AssignmentAreasSettingsListController.class);
    /**
     * Taken from the cache under "assignmentareassettings". It builds the table columns and names
     * the model for the permission checks.
     */
    private final ModelMetaData modelMetaData;
    @FXML
    public CheckComboBox<Affiliate> cbAffiliate;
    @FXML
    public CheckComboBox<Warehouse> cbWarehouse;
    @FXML
    private CheckComboBox<ClientStorageArea> cbAreaFrom;
    @FXML
    private CheckComboBox<ClientStorageArea> cbAreaTo;
    @FXML
    BorderPane tablePane;
    @FXML
    Button bnAdd;
    @FXML
    private Button bnExport;
    @FXML
    private Button bnSearch;
    @FXML
    Label lCountRows;
    @FXML
    public ModelTable<AssignmentAreasSettings> assignmentAreasSettingsListTable;
    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee;
    private boolean permissionToEdit;
    private boolean permissionToAdd;
    /**
     * Counts the filter responses that refreshContent still expects. When it reaches zero, a
     * pending listRequest leads to getList. It is replaced on each refreshContent and before a
     * direct getList there.
     */
    private CountDownLatch requestsToSent;
    /**
     * True while a table reload waits for the filter cascade to settle. It is cleared by whichever
     * step issues getList first, or by the list response.
     */
    private boolean listRequest = false;
    /**
     * Becomes true on the first Search press. Before that, refreshContent and sort changes leave
     * the table empty.
     */
    private boolean searchDown = false;
    /**
     * Comma-joined ids captured before a combo is cleared, so that the matching entries can be
     * checked again when new items arrive. Null means nothing was checked.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String areaFromSearchIds;
    private String areaToSearchIds;

    /**
     * Needs an employee in the session and cached metadata, or the permission calls throw
     * NullPointerException. Both flags come from the same WRITE permission on the model.
     */
    public AssignmentAreasSettingsListController() {
        modelMetaData = ModelMetaDataCache.getInstance().get("assignmentareassettings");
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
     * Joins the ids of the checked affiliates with commas, in checked-item order. For example, two
     * checked entries give "id1,id2". The empty-builder test keeps a comma off the first id. Null
     * instead of "" lets callers treat null as no filter.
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
     * Same joining as getAffiliateIds, for the checked warehouses, with null when none is checked.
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
     * Same joining, for the checked source areas.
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
     * Same joining, for the checked target areas.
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
     * Must run after FXML injection, since it attaches handlers to the injected combos and the
     * table.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            // The lower-level checks are saved before loadWarehouses clears them, so the warehouse
            // and area responses can check them again. The affiliate search ids are not updated
            // here.
            String afiliateIds = getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            areaFromSearchIds = getAreaFromIds();
            areaToSearchIds = getAreaToIds();
            // With no affiliate checked, every lower level is emptied and no request is made.
            if (afiliateIds != null) {
                loadWarehouses(afiliateIds);
            }else{
                cbWarehouse.getCheckModel().clearChecks();
                cbAreaFrom.getCheckModel().clearChecks();
                cbAreaTo.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbAreaFrom.getItems().clear();
                cbAreaTo.getItems().clear();
            }
        });
        // When the warehouse popup closes, the area checks are saved and the areas reloaded, or
        // both area combos are emptied if no warehouse is checked.
        cbWarehouse.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String warehouseIds = getWarehouseIds();
            areaFromSearchIds = getAreaFromIds();
            areaToSearchIds = getAreaToIds();
            if (warehouseIds != null) {
                loadStorageAreas(warehouseIds);
            }else{
                cbAreaFrom.getCheckModel().clearChecks();
                cbAreaTo.getCheckModel().clearChecks();
                cbAreaFrom.getItems().clear();
                cbAreaTo.getItems().clear();
            }
        });
        if (!permissionToAdd) {
            bnAdd.setVisible(false);
        }
        // Sort changes on the table are reported to handleSortChanged. The table is built from the
        // metadata with this controller as its ModelTableController.
        assignmentAreasSettingsListTable.setSortListener(this);
        assignmentAreasSettingsListTable.init(modelMetaData, this);
        assignmentAreasSettingsListTable.setCursor(Cursor.DEFAULT);
    }

    public void refreshContent(List<String> changedObjectNames) {
        // Checks are captured first, because the responses clear every combo before filling it
        // again.
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        areaFromSearchIds = getAreaFromIds();
        areaToSearchIds = getAreaToIds();
        // One count for the affiliate list request. Each cascade level that already has a selection
        // adds one more, for the response expected after it. No response follows the area combos.
        int requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        // An empty change list means a full refresh. A change to any object in the cascade reloads
        // from the affiliate level down.
        boolean affiliateChange = (changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate") || changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea"));
        if (affiliateChange) {
            requestCount++;
            // Admins get every affiliate. Other users get only the affiliates tied to their
            // employee id.
            if(currEmployee.getUser().isAdmin()){
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            }else{
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        if (affiliateChange && affiliateSearchIds != null) {
            requestCount++;
        }
        if (affiliateChange && warehouseSearchIds != null) {
            requestCount++;
        }

        // The latch is created before any request is sent, so every response counts down this
        // latch and not an older one.
        requestsToSent = new CountDownLatch(requestCount);
        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }
        // For example, with affiliates and warehouses checked and the change list ["warehouse"],
        // the count is 3. The affiliate, warehouse and area responses bring it to 0, and only then
        // is the list loaded, unless a cascade step reloaded it earlier. With count 0, the list is
        // loaded at once on a fresh latch of 1, which the list response counts down.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                getList(assignmentAreasSettingsListTable.getSort());
            }
        }
    }

    /**
     * Clears every lower check and item before the request, so no stale warehouses or areas stay
     * while the response is pending. The response checks the saved entries again.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbAreaFrom.getCheckModel().clearChecks();
        cbAreaTo.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        cbAreaFrom.getItems().clear();
        cbAreaTo.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_FOR_AFFIIATE_LIST);
        req.makeRequest();
    }

    /**
     * Clears both area combos before requesting the areas of the given warehouses.
     */
    private void loadStorageAreas(String warehouseIds) {
        cbAreaFrom.getCheckModel().clearChecks();
        cbAreaTo.getCheckModel().clearChecks();
        cbAreaFrom.getItems().clear();
        cbAreaTo.getItems().clear();
        GetStorageAreaListForWarehousesRequest req = new GetStorageAreaListForWarehousesRequest(warehouseIds, this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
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
     * Selects the row with the given id after the items are replaced, since the new list holds new
     * objects. It stops at the first match and does nothing when the row is gone.
     */
    private void selectObjectById(UUID id) {
        ObservableList<AssignmentAreasSettings> rows = assignmentAreasSettingsListTable.getItems();
        for (AssignmentAreasSettings assignmentAreasSettings : rows) {
            if (assignmentAreasSettings.getId().equals(id)) {
                assignmentAreasSettingsListTable.getSelectionModel().select(assignmentAreasSettings);
                return;
            }
        }
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {
        // The count goes down before the UI update is posted. The warehouse request started inside
        // the update counts down again later.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) responseValue;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                // A single affiliate is always checked. Otherwise, each affiliate whose id string
                // occurs in the saved ids is checked again. For example, saved "a1,b2" and an item
                // id "b2" give an indexOf of 3, so that item is checked.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else if (affiliateSearchIds != null) {
                    for (int i = 0; i < affiliateList.size(); i++) {
                        if ((affiliateSearchIds != null) && (affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString())) >= 0) {
                            cbAffiliate.getCheckModel().check(i);
                        }
                    }
                }
                // The affiliates that are checked again start the warehouse request, which
                // continues the cascade.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }
                // The list is reloaded early only when no affiliate stays checked although some
                // were saved. Otherwise the warehouse level restores its checks first, or the end
                // of responseDone reloads.
                if (listRequest) {
                    if ((affiliateIds == null) && (affiliateSearchIds != null)) {
                        listRequest = false;
                        getList(assignmentAreasSettingsListTable.getSort());
                    }
                }
            });
            logger.debug("Affiliates loaded...");
        }
        // Mirrors the affiliate branch one level down: refill, check single or saved warehouses,
        // then request their areas.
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
                } else if (warehouseSearchIds != null) {
                    for (int i = 0; i < warehouseList.size(); i++) {
                        if ((warehouseSearchIds != null) && (warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString())) >= 0) {
                            cbWarehouse.getCheckModel().check(i);
                        }
                    }
                }
                String warehouseIds = getWarehouseIds();
                if (warehouseIds != null) {
                    loadStorageAreas(warehouseIds);
                }
                // Reloads early when no warehouse stays checked although some were saved, because
                // no area response will follow to reload.
                if (listRequest) {
                    if ((warehouseIds == null) && (warehouseSearchIds != null)) {
                        listRequest = false;
                        getList(assignmentAreasSettingsListTable.getSort());
                    }
                }
            });
            logger.debug("Warehouses loaded...");
        }
        // Both area combos receive the same row list, and their checks are restored independently
        // from the saved from and to ids.
        if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
            List<ClientStorageArea> storageAreasList = (List<ClientStorageArea>) responseValue;
            ObservableList<ClientStorageArea> rows = FXCollections.observableArrayList(storageAreasList);
            Platform.runLater(() -> {
                cbAreaFrom.getCheckModel().clearChecks();
                cbAreaFrom.getItems().clear();
                cbAreaTo.getCheckModel().clearChecks();
                cbAreaTo.getItems().clear();
                cbAreaFrom.getItems().addAll(rows);
                cbAreaTo.getItems().addAll(rows);
                for (int i = 0; i < storageAreasList.size(); i++) {
                    if ((areaFromSearchIds != null) && (areaFromSearchIds.indexOf(storageAreasList.get(i).getId().toString())) >= 0) {
                        cbAreaFrom.getCheckModel().check(i);
                    }
                    if ((areaToSearchIds != null) && (areaToSearchIds.indexOf(storageAreasList.get(i).getId().toString())) >= 0) {
                        cbAreaTo.getCheckModel().check(i);
                    }
                }
                // A single area is checked in both combos, after the saved checks are applied.
                if (storageAreasList.size() == 1) {
                    cbAreaFrom.getCheckModel().check(0);
                    cbAreaTo.getCheckModel().check(0);
                }
                String areaFromIds = getAreaFromIds();
                String areaToIds = getAreaToIds();
                // Reloads now when the restored from or to checks differ from the saved ones, with
                // null against non-null counting as different. For example, saved "x,y" with only
                // "x" left gives a reload here. When both match, the reload waits for the latch
                // step below.
                if (listRequest) {
                    if (((areaFromIds != null) || (areaFromSearchIds != null)) && ((areaFromIds == null) || !areaFromIds.equals(areaFromSearchIds))
                            || ((areaToIds != null) || (areaToSearchIds != null)) && ((areaToIds == null) || !areaToIds.equals(areaToSearchIds))) {
                        listRequest = false;
                        getList(assignmentAreasSettingsListTable.getSort());
                    }
                }
            });
            // The count goes down after the UI update is posted. runLater runs tasks in posting
            // order, so this update, which may issue getList and clear listRequest, runs before
            // the final task posted below, and the list is not loaded twice.
            requestsToSent.countDown();
            logger.debug("StorageAreas loaded ");
        }
        if (REQ_ASSIGNMENT_AREAS_SETTINGS_FILTERED_LIST.equals(reqKey)) {
            FilteredTableResponse<AssignmentAreasSettings> resp = (FilteredTableResponse<AssignmentAreasSettings>) responseValue;
            // Releases the latch of 1 that refreshContent sets before a direct getList.
            requestsToSent.countDown();
            listRequest = false;
            logger.debug("AssignmentAreasSettings loaded...");
            ObservableList<AssignmentAreasSettings> rows = FXCollections.observableArrayList(resp.getRows());
            Platform.runLater(() -> {
                // The selection is read before setItems so that the same record can be selected
                // again by id.
                AssignmentAreasSettings aas = assignmentAreasSettingsListTable.getSelectionModel().getSelectedItem();
                assignmentAreasSettingsListTable.setItems(rows);
                // With 25 rows the label reads the browsing text, " 1 - 25 ", the "from" text and
                // " 25". With no rows it reads " 0 - 0 " and " 0".
                lCountRows.setText(Translation.translate("common.browsing") + (rows.size() > 0 ? " 1" : " 0") + " - " + rows.size() + " " + Translation.translate("common.from") + " " + rows.size());
                assignmentAreasSettingsListTable.refresh();
                assignmentAreasSettingsListTable.setCursor(Cursor.DEFAULT);
                if (aas != null) {
                    selectObjectById(aas.getId());
                }
            });
        }
        // A successful delete only sends the model name over the update endpoint. The table is not
        // reloaded in this method.
        if (REQ_ASSIGNMENT_AREAS_SETTINGS_DELETE.equals(reqKey)) {
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("assignmentareassettings");
            });
        }
        // Returns while filter responses are still expected. Responses that are not counted, such
        // as a delete or a metadata save, also reach this point.
        if (requestsToSent.getCount() > 0) {
            return;
        }
        try {
            requestsToSent.await(15L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Once every expected response is in, a reload still pending is issued on the FX thread.
        Platform.runLater(() -> {
            if (listRequest) {
                getList(assignmentAreasSettingsListTable.getSort());
            }
        });
    }

    /**
     * The error message is parsed as a JSON ServerResponse, and a parse failure falls back to the
     * plain message. When data is present, the translated message key is used as a format pattern. If
     * formatting fails, the plain translation is used instead.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // Either affiliate key marks a failure at the top of the cascade.
        boolean affiliate = REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey);
        if (affiliate || REQ_WAREHOUSE_FOR_AFFIIATE_LIST.equals(reqKey) || REQ_STORAGEAREA_FOR_WAREHOUSE_LIST.equals(reqKey)) {
            // A failed filter list counts as answered, together with the lists it would have
            // requested.
            requestsToSent.countDown();
            // These extra count-downs match what refreshContent added for the levels below. For
            // example, an affiliate failure with saved affiliates and warehouses releases 3
            // counts. A warehouse failure with saved warehouses releases 2. CountDownLatch ignores
            // count-downs past zero.
            if (affiliate && affiliateSearchIds != null) requestsToSent.countDown();
            if (!REQ_STORAGEAREA_FOR_WAREHOUSE_LIST.equals(reqKey) && warehouseSearchIds != null) requestsToSent.countDown();
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(assignmentAreasSettingsListTable.getSort());
                    }
                });
            }
        }
        // An error dialog is shown for every request key, filter lists included.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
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
            // With neither message present, the translated unknown-error text is used. Otherwise
            // the localized message is preferred.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        // A copy is needed because the lambda can capture only effectively final variables.
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Enter opens the edit dialog for the selected row.
     */
    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editAssignmentAreasSettings();
        }
    }

    /**
     * Only multi-clicks outside the column header open the edit dialog.
     */
    @FXML
    public void handleTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) {
            return;
        }
        if (assignmentAreasSettingsListTable.checkMouseEventOnHeader(ev)) {
            return;
        }
        editAssignmentAreasSettings();
    }

    /**
     * Writes the current table rows to a new temporary .xlsx file and opens it with the desktop's
     * default application. I/O failures are rethrown unchecked.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("StorageAreaList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if(file != null){
            ExcelExporter.exportToExcel(file, assignmentAreasSettingsListTable);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void handleListSettingsButton(ActionEvent actionEvent) {
        // The two flags are forced only while the dialog is open. Both branches restore them, so
        // the table's metadata keeps its own values.
        ModelMetaData md = assignmentAreasSettingsListTable.getMetaData();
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
            // The rows are copied before the table is re-initialised with the new metadata, then
            // appended again, so no new server request is needed for the new layout.
            List<AssignmentAreasSettings> assignmentAreasSettingsList = new ArrayList<>();
            for (AssignmentAreasSettings assignmentAreasSettings : assignmentAreasSettingsListTable.getItems()) {
                assignmentAreasSettingsList.add(new AssignmentAreasSettings(assignmentAreasSettings));
            }
            assignmentAreasSettingsListTable.init(md, this);
            assignmentAreasSettingsListTable.getItems().addAll(assignmentAreasSettingsList);
            assignmentAreasSettingsListTable.refresh();
            assignmentAreasSettingsListTable.updateWidth(assignmentAreasSettingsListTable.getWidth());
            assignmentAreasSettingsListTable.setCursor(Cursor.DEFAULT);
            // The new layout is sent to the server. No branch in responseDone handles this key.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }


    /**
     * Passes null to the edit dialog instead of a selected row.
     */
    @FXML
    public void handleAddButton(ActionEvent actionEvent) {
        editObject(null);
    }

    /**
     * Setting searchDown lets later refreshes and sort changes reload the table too.
     */
    @FXML
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        getList(assignmentAreasSettingsListTable.getSort());
    }

    /**
     * Nothing happens when no row is selected.
     */
    private void editAssignmentAreasSettings() {
        AssignmentAreasSettings assignmentAreasSettings = assignmentAreasSettingsListTable.getSelectionModel().getSelectedItem();
        if (assignmentAreasSettings != null) {
            editObject(assignmentAreasSettings);
        }
    }

    /**
     * Shows the dialog modally. The table is not reloaded here.
     */
    @Override
    public void editObject(AssignmentAreasSettings assignmentAreasSettings) {
        AssignmentAreasSettingsEditDialog dlg = new AssignmentAreasSettingsEditDialog(tabHolder.getOwnerWindow(), assignmentAreasSettings);
        dlg.showAndWait();
    }

    /**
     * Null is ignored, and the delete request is sent only on YES. Its result is handled in
     * responseDone.
     */
    @Override
    public void removeObject(AssignmentAreasSettings assignmentAreasSettings) {
        if (assignmentAreasSettings == null) {
            return;
        }
        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), Translation.translate("assignmentareassettings.this.delete")),
                ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (ButtonType.YES.equals(alert.getResult())) {
            DeleteAssignmentAreasSettingsRequest req = new DeleteAssignmentAreasSettingsRequest(assignmentAreasSettings.getId(), this, REQ_ASSIGNMENT_AREAS_SETTINGS_DELETE);
            req.makeRequest();
        }
    }

    /**
     * An empty or null order falls back to the table's current sort.
     */
    public void getList(List<String> order){
        if (order == null || order.size() == 0) {
            order = assignmentAreasSettingsListTable.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaFromIds = getAreaFromIds();
        String areaToIds = getAreaToIds();
        // Each filter is put only when something is checked. For example, affiliate "a1" alone
        // gives {affiliateIds: "a1"}, and an empty map leaves the list unfiltered by these keys.
        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        if (areaFromIds != null) {
            filterMap.put("areaFromIds", areaFromIds);
        }
        if (areaToIds != null) {
            filterMap.put("areaToIds", areaToIds);
        }
        params.setFilterMap(filterMap);
        params.setOrder(order);
        // The request starts at row 0 with a count of -1.
        params.setStart(0);
        params.setCount(-1);
        PostAssignmentAreasSettingsFilteredListRequest req = new PostAssignmentAreasSettingsFilteredListRequest(params, this, REQ_ASSIGNMENT_AREAS_SETTINGS_FILTERED_LIST);
        req.makeRequest();
    }

    public void handleClearFilter(ActionEvent actionEvent) {

        // A combo with only one item keeps its check, since the responses check a single entry
        // automatically.
        if(cbAreaFrom.getItems().size()>1) {
            cbAreaFrom.getCheckModel().clearChecks();
        }
        if(cbAreaTo.getItems().size()>1) {
            cbAreaTo.getCheckModel().clearChecks();
        }
        if(cbAffiliate.getItems().size()>1) {
            cbAffiliate.getCheckModel().clearChecks();
        }
        // Warehouse checks are kept only when both the affiliate and warehouse combos hold one
        // item or none.
        if(cbAffiliate.getItems().size()>1 || cbWarehouse.getItems().size()>1) {
            cbWarehouse.getCheckModel().clearChecks();
        }
        // With several affiliates and none now checked, the lower items no longer match any
        // selection and are emptied. The table is not reloaded until Search or a refresh.
        if(cbAffiliate.getItems().size()>1) {
            cbWarehouse.getItems().clear();
            cbAreaFrom.getCheckModel().clearChecks();
            cbAreaTo.getCheckModel().clearChecks();
            cbAreaFrom.getItems().clear();
            cbAreaTo.getItems().clear();
        }
        // The saved search ids are reset too, so a pending response does not check the old
        // entries again.
        affiliateSearchIds = null;
        warehouseSearchIds = null;
        areaFromSearchIds = null;
        areaToSearchIds = null;
    }


    /**
     * Sort changes reload the list with the new fields only after Search has been pressed.
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        if(!searchDown) {
            return;
        }
        getList(sortFields);
    }
}
