/*
 * Drives a JavaFX tab that lists entity items by expiration date, filtered by article, name, four
 * check-box flags and the checked affiliates and warehouses, and exports the same filter to an
 * Excel file. Each server call carries a request key and this controller as callback, and
 * responseDone and responseError branch on that key. Lookups cascade: an affiliate reply refills
 * the affiliate box, restores checks from remembered id strings and starts a warehouse lookup,
 * whose reply restores warehouse checks. The listRequest flag and the requestsToSent latch hold
 * the list fetch back until these lookups answer, and searchDown keeps refreshes and sort changes
 * from fetching before the first search.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.EntityItem;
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
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostEntityItemsListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostEntityItemsListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostSavedFilterRequest;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewExpirationDatesListController extends DataScrollableController<EntityItem>
        implements ContentTabController, NetworkCallback<Object>, TableSortListener, ModelTableController<EntityItem> {

    /**
     * Request keys sent with each request and echoed back to responseDone and responseError, where
     * equality on them picks the branch, so each value must stay distinct.
     */
    private static final String REQ_ENTITYITEM_FILTERED_LIST = "req_entityitem_filtered_list";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_FOR_AFFILIATE_LIST = "warehouse_for_affiliate_list";
    private static final String REQ_ENTITYITEM_FILTERED_LIST_EXPORT = "req_entityitem_filtered_list_export";

    /**
     * No branch in responseDone matches this key, so a metadata-save reply only reaches the shared
     * latch check at the end of that method.
     */
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_SAVEDFILTER = "savedfilter";
    private static final String REQ_SAVE_SAVEDFILTER = "savedfilter_save";
    private static final String REQ_DELETE_SAVEDFILTER = "savedfilter_delete";

    private final Logger logger = LoggerFactory.getLogger(ViewExpirationDatesListController.class);
    /**
     * Taken from the cache in the constructor; it gives the table columns, the model name used for
     * permission checks and the id that keys the saved filter.
     */
    private final ModelMetaData modelMetaData;

    @FXML
    BorderPane tablePane;
    @FXML
    Button bnSearch;
    @FXML
    private Button bnExport;
    @FXML
    Label lCountRows;
    @FXML
    private TextField tfArticle;
    @FXML
    private TextField tfName;
    @FXML
    private CheckBox cbExpiration;
    @FXML
    private CheckBox cbStorage;
    @FXML
    private CheckBox cbGeneralArea;
    @FXML
    private CheckBox cbSelection;
    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;
    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;
    @FXML
    ModelTable<EntityItem> entityItemListTable;

    private FilteredList<EntityItem> filteredRows;
    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee;
    private boolean permissionToEdit;
    private boolean permissionToAdd;
    /**
     * Counts lookup replies still outstanding before a held-back list fetch may run. It starts at
     * zero so a reply before any refresh finds nothing pending, and it is replaced, not reset,
     * whenever a new batch of lookups starts.
     */
    private CountDownLatch requestsToSent = new CountDownLatch(0);

    /**
     * Set when a refresh wants the list but lookups must answer first; whichever branch finally
     * calls getList clears it, so the held-back fetch runs once.
     */
    private boolean listRequest = false;
    /**
     * Becomes true on the first Search press and is not reset here; until then refreshContent and
     * handleSortChanged fetch no rows.
     */
    private boolean searchDown = false;

    /**
     * Comma-joined ids to re-check after the affiliate and warehouse boxes are refilled, because
     * refilling clears their checks; set from the current checks on refresh or from the saved
     * filter.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;

    /**
     * Loaded from the server at init or created on the first save; its id is kept so later saves
     * overwrite the same filter, and it is null after a delete.
     */
    private SavedFilter savedFilter;

    /**
     * Reads the session employee and the metadata cache at construction, so both must be ready
     * before this controller is created. Both permission flags are derived from the same WRITE
     * check on the model name.
     */
    public ViewExpirationDatesListController() {
        modelMetaData = ModelMetaDataCache.getInstance().get("entityitem_viewexpirtaiondates");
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
     * Joins the ids of the checked affiliates with commas in check order, so ids a and b give
     * "a,b". Returns null rather than an empty string when nothing is checked, and callers treat
     * null as no affiliate filter.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate affiliate : affiliates) {
            // The comma goes only before the second and later ids.
            if (!sb.toString().equals("")) {
                sb.append(",");
            }
            sb.append(affiliate.getId().toString());
        }
        if (!sb.toString().equals("")) {
            return sb.toString();
        }
        return null;
    }

    /**
     * Same joining as getAffiliateIds, over the checked warehouses; null when none is checked.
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
     * Remembers the current checks before the boxes are reloaded so they can be restored. Only the
     * affiliate lookup starts here, and the warehouse lookup follows from its reply. After a
     * search, the fetch is held back behind listRequest while a lookup is pending; otherwise it
     * runs at once.
     */
    public void refreshContent(List<String> changedObjectNames) {
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();

        int requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;

        // An empty change list counts as a change to everything; only affiliate, warehouse and
        // storagearea changes trigger the lookups.
        boolean affiliateChange = changedObjectNames.size() == 0 ||
                changedObjectNames.contains("affiliate") || changedObjectNames.contains("warehouse")
                || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest =
                        new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this,
                                REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        // The latch is replaced before makeRequest so that a fast reply counts down the new latch,
        // not the old one.
        requestsToSent = new CountDownLatch(requestCount);
        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                // With no lookup pending, a latch of one lets this list reply's countDown reach
                // zero and pass the check at the end of responseDone.
                requestsToSent = new CountDownLatch(1);
                getList(entityItemListTable.getSort(), startRow, rowsCount);
            }
        }
    }

    /**
     * Builds the filter from the controls' current state, not from the remembered ids, so the
     * boxes must be refilled and re-checked before it runs. An empty or null order falls back to
     * the table's sort. Text and id filters are added only when present, and the reply is handled
     * under REQ_ENTITYITEM_FILTERED_LIST.
     */
    @Override
    public void getList(List<String> order, int start, int count) {
        if (order == null || order.size() == 0) {
            order = entityItemListTable.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        if (!tfArticle.getText().isBlank()) {
            filterMap.put("productArticle", tfArticle.getText());
        }
        if (!tfName.getText().isBlank()) {
            filterMap.put("productName", tfName.getText());
        }
        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        filterMap.put("expiration", cbExpiration.isSelected());
        // Unlike the other three flags, which are always sent as booleans, generalArea is sent as
        // true or null, so an unchecked box maps to null rather than false.
        filterMap.put("generalArea", cbGeneralArea.isSelected() ? true : null);
        filterMap.put("storageArea", cbStorage.isSelected());
        filterMap.put("selection", cbSelection.isSelected());
        params.setFilterMap(filterMap);
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);
        PostEntityItemsListRequest req = new PostEntityItemsListRequest(params, this, REQ_ENTITYITEM_FILTERED_LIST);
        req.makeRequest();
    }

    /**
     * Binds the table, adds the affiliate-box close handler and then requests the saved filter,
     * whose reply starts the first affiliate lookup when the filter holds affiliate ids.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        setTable(entityItemListTable);
        // When the affiliate popup closes, the current warehouse checks are remembered and
        // warehouses are reloaded for the checked affiliates, so those checks come back where the
        // warehouse is still offered; with no affiliate checked, the warehouse box is emptied.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String afiliateIds = getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            if (afiliateIds != null) {
                loadWarehouses(afiliateIds);
            } else {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
            }
        });
        entityItemListTable.setSortListener(this);
        entityItemListTable.init(modelMetaData, this);
        entityItemListTable.setCursor(Cursor.DEFAULT);
        entityItemListTable.setEditProduct(true);
        GetSavedFilterRequest req =
                new GetSavedFilterRequest(modelMetaData.getId(), this, REQ_SAVEDFILTER);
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
     * Scans the rows in order and selects the first whose id matches. It is used after a reload
     * because the rows are new objects; with no match, nothing is selected.
     */
    private void selectObjectById(UUID id) {
        ObservableList<EntityItem> rows = entityItemListTable.getItems();
        for (EntityItem item : rows) {
            if (item.getId().equals(id)) {
                entityItemListTable.getSelectionModel().select(item);
                return;
            }
        }
    }

    /**
     * Clears the checks and items first so warehouses of previously checked affiliates cannot stay
     * checked while the lookup is pending. This lookup is not added to requestsToSent.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req =
                new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_FOR_AFFILIATE_LIST);
        req.makeRequest();
    }

    /**
     * Dispatches on reqKey, with UI changes wrapped in Platform.runLater. After its branch, every
     * key falls through to the shared latch check that may issue a held-back list fetch.
     */
    @Override
    public void responseDone(Object responseValue, String reqKey) {
        // Ids go straight into the remembered fields, while the controls are set on the FX thread.
        // Any flag present in the map checks its box, because handleSaveFilterButton stores flags
        // only when they are checked.
        if (reqKey.equals(REQ_SAVEDFILTER)) {
            savedFilter = (SavedFilter) responseValue;
            if (savedFilter != null) {
                Map<String, Object> filterMap = savedFilter.getFilterMap();
                DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                if (filterMap.get("affiliateIds") != null) {
                    affiliateSearchIds = filterMap.get("affiliateIds").toString();
                }
                if (filterMap.get("warehouseIds") != null) {
                    warehouseSearchIds = filterMap.get("warehouseIds").toString();
                }
                Platform.runLater(() -> {
                    if (filterMap.get("productArticle") != null) {
                        tfArticle.setText(filterMap.get("productArticle").toString());
                    }
                    if (filterMap.get("productName") != null) {
                        tfName.setText(filterMap.get("productName").toString());
                    }
                    if (filterMap.get("expiration") != null) {
                        cbExpiration.setSelected(true);
                    }
                    if (filterMap.get("generalArea") != null) {
                        cbGeneralArea.setSelected(true);
                    }
                    if (filterMap.get("storageArea") != null) {
                        cbStorage.setSelected(true);
                    }
                    if (filterMap.get("selection") != null) {
                        cbSelection.setSelected(true);
                    }
                });

                // The affiliate lookup starts only when the saved filter names affiliates; the
                // rest of the saved filter is then applied through the lookup replies.
                int requestCount = 0;
                GetAffiliateListRequest affiliateListRequest = null;
                GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
                if (affiliateSearchIds != null) {
                    requestCount++;
                    if (currEmployee.getUser().isAdmin()) {
                        affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
                    } else {
                        affiliateListForEmployeeRequest =
                                new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this,
                                        REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
                    }
                }
                requestsToSent = new CountDownLatch(requestCount);
                if (affiliateListRequest != null) {
                    affiliateListRequest.makeRequest();
                }
                if (affiliateListForEmployeeRequest != null) {
                    affiliateListForEmployeeRequest.makeRequest();
                }
            }
        }
        // A save or delete reply only shows a translated confirmation dialog.
        if (reqKey.equals(REQ_SAVE_SAVEDFILTER)) {
            Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(),
                        Alert.AlertType.CONFIRMATION, Translation.translate("common.savefilter.success"),
                        ButtonType.OK);
                info.showAndWait();
            });
        }
        if (reqKey.equals(REQ_DELETE_SAVEDFILTER)) {
            Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(),
                        Alert.AlertType.CONFIRMATION, Translation.translate("common.deletesavefilter.success"),
                        ButtonType.OK);
                info.showAndWait();
            });
        }
        // Clears listRequest before the UI update so the deferred-fetch checks do not issue
        // another fetch. The selected item and first visible index are captured before the items
        // are replaced, and the selection is restored by id afterwards.
        if (REQ_ENTITYITEM_FILTERED_LIST.equals(reqKey)) {
            listRequest = false;
            FilteredTableResponse<EntityItem> resp = (FilteredTableResponse<EntityItem>) responseValue;
            ObservableList<EntityItem> rows = FXCollections.observableArrayList(resp.getRows());
            Platform.runLater(() -> {
                EntityItem ei = entityItemListTable.getSelectionModel().getSelectedItem();
                lastScrollIndex = entityItemListTable.getFirstVisibleIndex();
                entityItemListTable.getItems().clear();
                entityItemListTable.setItems(rows);
                entityItemListTable.refresh();
                entityItemListTable.updateWidth(entityItemListTable.getWidth());
                // Shows start, end and total, all from this reply's row count: 25 rows give "1 -
                // 25" then "from 25", and no rows give "0 - 0" then "from 0", with translated
                // words around them.
                lCountRows.setText(Translation.translate("common.browsing") + (rows.size() > 0 ? " 1" : " 0") + " - " + rows.size() + " " +
                        Translation.translate("common.from") + " " + rows.size());
                if (ei != null) {
                    selectObjectById(ei.getId());
                }
                addScrollBarListener();
            });
            // Counts down as soon as the UI update is queued, not after it has run.
            requestsToSent.countDown();
            logger.debug("EntityItem loaded");
        }

        // Counts down at once. A list of one affiliate is checked whatever was saved; otherwise
        // each affiliate whose id occurs in the remembered string is checked. A warehouse lookup
        // then starts for the checked affiliates.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) responseValue;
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
                            // This is a substring test on the joined string, not a split on
                            // commas.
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
                // The list is reloaded here only when no affiliate stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest &&
                        affiliateIds == null && affiliateSearchIds != null) {
                    listRequest = false;
                    getList(entityItemListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Affiliates loaded...");
        }

        // Restores warehouse checks the same way. The fetch here covers only the case where saved
        // warehouses exist but none is still offered; with warehouses checked, the end of
        // responseDone issues it.
        if (reqKey.equals(REQ_WAREHOUSE_FOR_AFFILIATE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) responseValue;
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
                if (listRequest &&
                        warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList(entityItemListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Warehouses loaded...");
        }
        // Gives the exporter the column layout through an off-screen ModelTable built from the
        // same metadata. It writes a temporary .xlsx file and opens it with the desktop's default
        // application, and rethrows I/O failures unchecked.
        if (reqKey.equals(REQ_ENTITYITEM_FILTERED_LIST_EXPORT)) {
            File file = null;
            FilteredTableResponse<EntityItem> resp = (FilteredTableResponse<EntityItem>) responseValue;
            ObservableList<EntityItem> rows = FXCollections.observableArrayList(resp.getRows());
            ModelTable<EntityItem> tblExport = new ModelTable<>();
            tblExport.init(modelMetaData, this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);
            try {
                file = File.createTempFile("ExpirationDatesList", ".xlsx");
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
        // While lookups are outstanding every reply stops here, so only the reply that brings the
        // latch to zero goes on.
        if (requestsToSent.getCount() > 0) {
            return;
        }
        try {
            // The count is already zero here, so await returns at once; the 15-second bound only
            // limits the call.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Issues the fetch that was put off while lookups were pending, if a lookup reply has not
        // already issued it. After an affiliate reply that started a warehouse lookup, the
        // fetch is left to the warehouse reply.
        Platform.runLater(() -> {
            // Trace: an affiliate reply that leaves affiliates checked skips this because its
            // warehouse lookup is still to come, and the warehouse reply then passes the same
            // check and fetches.
            if (listRequest && !((REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey))
                    && getAffiliateIds() != null)) {
                getList(entityItemListTable.getSort(), startRow, rowsCount);
            }
        });
    }

    /**
     * Expects the error message to be a JSON ServerResponse and shows it as it is if it does not
     * parse. The message key is translated and formatted with the data, falling back to the bare
     * translation if formatting fails.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // A failed lookup still counts down so a held-back fetch is not stranded, and the lookup
        // that brings the count to zero issues it if listRequest is set.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_FOR_AFFILIATE_LIST.equals(reqKey)) {
            requestsToSent.countDown();
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(entityItemListTable.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        // A failed parse and a bad argument both leave resp null, so the fallbacks below apply.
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
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null) {
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR,
                    finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Passes only vertical navigation keys to the superclass's handleScroll and ignores all other
     * keys.
     */
    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP
                || ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    /**
     * Uses the same filter as getList but sets no order, start or count; the reply is handled in
     * the export branch of responseDone.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        if (!tfArticle.getText().isBlank()) {
            filterMap.put("productArticle", tfArticle.getText());
        }
        if (!tfName.getText().isBlank()) {
            filterMap.put("productName", tfName.getText());
        }
        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        filterMap.put("expiration", cbExpiration.isSelected());
        filterMap.put("generalArea", cbGeneralArea.isSelected() ? true : null);
        filterMap.put("storageArea", cbStorage.isSelected());
        filterMap.put("selection", cbSelection.isSelected());
        params.setFilterMap(filterMap);
        PostEntityItemsListExportRequest req = new PostEntityItemsListExportRequest(params, this, REQ_ENTITYITEM_FILTERED_LIST_EXPORT);
        req.makeRequest();
    }

    /**
     * Sets list-view-only and not-selectable on the metadata for the dialog and restores both
     * original values on either result. On OK the table is re-initialised with the edited
     * metadata, the rows are put back, and the metadata is posted to the server.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = entityItemListTable.getMetaData();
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
            // Copies are collected before init and added back after it, with each copy's change
            // time set explicitly from its source row.
            List<EntityItem> items = new ArrayList<>();
            for (EntityItem item : entityItemListTable.getItems()) {
                items.add(new EntityItem(item));
                items.get(items.size() - 1).setChangeTime(item.getChangeTime());
            }
            entityItemListTable.init(md, this);
            entityItemListTable.getItems().addAll(items);
            entityItemListTable.refresh();
            entityItemListTable.updateWidth(entityItemListTable.getWidth());
            entityItemListTable.setCursor(Cursor.DEFAULT);
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    @Override
    public void editObject(EntityItem object) {

    }

    @Override
    public void removeObject(EntityItem object) {

    }

    /**
     * Ignored until the first search. Otherwise paging returns to the first page, with start 0 and
     * ROWS_PER_PAGE rows, the old positions and loaded count are reset, and rows are fetched with
     * the new sort.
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
     * Sets the search flag first, since handleSortChanged returns early without it, and then
     * reuses that path with the table's current sort.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        handleSortChanged(entityItemListTable.getSort());
    }

    /**
     * A new filter gets a random id once, and later saves reuse it. The map is rebuilt each time
     * so cleared fields drop out, and flags are stored only when checked, which matches the
     * restore logic that checks any flag present.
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
        if (!tfArticle.getText().isBlank()) {
            filterMap.put("productArticle", tfArticle.getText());
        }
        if (!tfName.getText().isBlank()) {
            filterMap.put("productName", tfName.getText());
        }
        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        if (cbExpiration.isSelected()) {
            filterMap.put("expiration", cbExpiration.isSelected());
        }
        if (cbGeneralArea.isSelected()) {
            filterMap.put("generalArea", cbGeneralArea.isSelected());
        }
        if (cbStorage.isSelected()) {
            filterMap.put("storageArea", cbStorage.isSelected());
        }
        if (cbSelection.isSelected()) {
            filterMap.put("selection", cbSelection.isSelected());
        }
        savedFilter.setFilterMap(filterMap);
        PostSavedFilterRequest req = new PostSavedFilterRequest(savedFilter, this, REQ_SAVE_SAVEDFILTER);
        req.makeRequest();
    }

    public void handleDeleteFilterButton(ActionEvent actionEvent) {
        if (savedFilter == null) {
            return;
        }
        // The request is built with the current id before savedFilter is cleared, so the next save
        // creates a filter with a new id.
        DeleteSavedFilterRequest req = new DeleteSavedFilterRequest(savedFilter.getId(), this, REQ_DELETE_SAVEDFILTER);
        savedFilter = null;
        req.makeRequest();
    }

    /**
     * Resets the text fields and flags but fetches nothing. The box checks are cleared only when
     * there is more than one choice, so a single automatically checked affiliate or warehouse
     * stays. The warehouse items are emptied only when there are several affiliates.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        tfArticle.setText("");
        tfName.setText("");
        cbExpiration.setSelected(false);
        cbStorage.setSelected(false);
        cbGeneralArea.setSelected(false);
        cbSelection.setSelected(false);
        if (cbAffiliate.getItems().size() > 1) {
            cbAffiliate.getCheckModel().clearChecks();
        }
        if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) {
            cbWarehouse.getCheckModel().clearChecks();
        }
        if (cbAffiliate.getItems().size() > 1) {
            cbWarehouse.getItems().clear();
        }
    }
}
