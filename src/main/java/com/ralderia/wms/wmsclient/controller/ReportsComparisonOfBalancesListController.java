/*
 * Drives a report tab that compares stock balances: the user picks affiliates, then warehouses,
 * plus product and area filters, and the server returns comparison rows, whose per-area remainders
 * appear in a second table when a row is selected. Lookups for affiliates, warehouses, units and
 * product groups are sent as network requests, and their answers come back through responseDone or
 * responseError, keyed by a request string. A shared CountDownLatch counts the lookups still
 * outstanding. The listRequest flag postpones reloading the report until that count reaches zero.
 * A saved filter fetched in init restores the form and triggers the same lookup chain, and the
 * remembered id strings recheck items once each list arrives.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.ComparisonOfBalances;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.ProductGroup;
import com.ralderia.wms.common.model.ProductRemainder;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Unit;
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
import com.ralderia.wms.wmsclient.net.request.GetMeterUnitListRequest;
import com.ralderia.wms.wmsclient.net.request.GetProductGroupRequest;
import com.ralderia.wms.wmsclient.net.request.GetSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostComparisonOfBalancesListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostSavedFilterRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.ProductGroupChoiceDialog;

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
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the network callback for every request it sends and as the sort listener of the main
 * table, so all server answers and sort changes flow back into the methods below.
 */
public class ReportsComparisonOfBalancesListController implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<ComparisonOfBalances> {
    /**
     * Each key travels with its request and comes back unchanged to responseDone or responseError,
     * where string comparison picks the branch that handles the answer.
     */
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_METER_UNITS = "meterunits";
    private static final String REQ_COMPARISON_OF_BALANCES_FILTERED_LIST = "comparison_of_balances_filtered_list";
    private static final String REQ_PRODUCT_REMAINDER_FILTERED_LIST = "product_remainder_filtered_list";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_PRODUCT_GROUP_CHECK = "product_group_check";
    private static final String REQ_SAVEDFILTER = "savedfilter";
    private static final String REQ_SAVE_SAVEDFILTER = "savedfilter_save";
    private static final String REQ_DELETE_SAVEDFILTER = "savedfilter_delete";

    private final Logger logger = LoggerFactory.getLogger(ReportsComparisonOfBalancesListController.class);
    /**
     * Reassigned twice in init, so afterwards it holds the product_remainder metadata; the saved
     * filter request, the saved filter model id and getModelMetadataName all use that value.
     */
    private ModelMetaData modelMetaData;
    @FXML
    private ModelTable<ComparisonOfBalances> tblProductRemainders;
    @FXML
    private ModelTable<ProductRemainder> tblAreaProductRemainders;
    @FXML
    private TextField tfCode;
    @FXML
    private TextField tfProductArticle;
    @FXML
    private TextField tfProductName;
    @FXML
    private ComboBox<Unit> cbUnit;
    @FXML
    private TextField tfEan;
    @FXML
    private TextField tfGroup;
    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;
    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;
    @FXML
    private CheckBox cbOnlyDifference;
    @FXML
    private CheckBox cbWithReturnArea;
    @FXML
    private CheckBox cbWithDefectArea;
    @FXML
    private CheckBox cbWithInArea;
    @FXML
    private CheckBox cbWithOutArea;
    @FXML
    private Label lCountRows;
    @FXML
    private Label lAreaCountRows;
    private TabHolder tabHolder;
    private ContentTab contentTab;

    /**
     * Taken from the session once; its admin flag decides whether the full affiliate list or only
     * the employee's affiliates are requested.
     */
    private Employee currEmployee;
    /**
     * Counts lookup answers still expected; starts at zero so the tail of responseDone can run
     * before any refresh, and is replaced, not reused, whenever a new batch of requests is sent.
     */
    private CountDownLatch requestsToSent = new CountDownLatch(0);
    /**
     * Must be set whenever tfGroup holds text, because getList and the save handler read its id
     * whenever the field is not blank.
     */
    private ProductGroup productGroup;
    /**
     * Set when a report reload must wait for pending lookups; the tail of responseDone or
     * responseError runs getList once the latch reaches zero, and the list answer clears it.
     */
    private boolean listRequest = false;
    /**
     * Becomes true after the first successful search; until then refreshes and sort changes never
     * fetch the report.
     */
    private boolean searchDown = false;
    /**
     * Comma-joined affiliate ids remembered across list reloads, used to recheck items when a
     * fresh affiliate list arrives; warehouseSearchIds does the same for warehouses.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    /**
     * Unit to reselect after the unit list is reloaded, taken from the combo box or from a saved
     * filter.
     */
    private UUID unitSearchId;
    /**
     * Filter stored on the server for this model; null until one is loaded or saved, and reset to
     * null on delete so the next save gets a new id.
     */
    private SavedFilter savedFilter;


    /**
     * Captures the logged-in employee before init runs, so refreshContent and the saved filter
     * handler can branch on admin rights.
     */
    public ReportsComparisonOfBalancesListController() {
        currEmployee = Session.getInstance().getEmployee();
    }

    /**
     * Joins the ids of the checked affiliates with commas, for example two checked items give
     * "idA,idB", or returns null when nothing is checked so callers can test for an empty
     * selection.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate affiliate : affiliates) {
            // A comma is added only before the second and later ids, so the result never starts or
            // ends with a separator.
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
     * Same joining rule as getAffiliateIds, applied to the checked warehouses; null means no
     * warehouse is chosen, which blocks searching.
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
     * Reloads the lookup lists affected by the changed object names and, after a search has been
     * run, reloads the report once those lookups are answered. An empty list means everything
     * changed.
     */
    public void refreshContent(List<String> changedObjectNames) {
        // Snapshots the current checks and unit before the lists are replaced, so the response
        // handlers can recheck the same items afterwards.
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        unitSearchId = cbUnit.getValue() == null ? null : cbUnit.getValue().getId();
        int requestCount = 0;
        GetMeterUnitListRequest munitListRequest = null;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;

        // Affiliates are reloaded for changes to affiliates, warehouses or storage areas, since
        // the warehouse list is always reloaded through the affiliate answer.
        boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate")
                || changedObjectNames.contains("warehouse")
                || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        // Units are reloaded only for a full refresh or a unit change.
        boolean munitChange = changedObjectNames.size() == 0 || changedObjectNames.contains("unit");
        if (munitChange) {
            requestCount++;
            munitListRequest = new GetMeterUnitListRequest(this, REQ_METER_UNITS);
        }
        // Remembered affiliates add one to the latch count on top of the lookup requests
        // themselves, for the warehouse list they reload. Warehouse checks send no request.
        if (affiliateChange && affiliateSearchIds != null) {
            requestCount++;
        }
        // The latch is sized before any request is sent, so an answer cannot count down a latch
        // that does not yet include it. Example: a full refresh with affiliates checked gives 1
        // affiliate + 1 unit + 1 warehouse = 3.
        requestsToSent = new CountDownLatch(requestCount);
        if (munitListRequest != null) {
            munitListRequest.makeRequest();
        }
        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }
        // Without a prior search nothing is reloaded; with one, the report is refreshed only while
        // warehouses are checked, because getList needs at least one.
        if (searchDown) {
            if (warehouseSearchIds != null) {
                // With lookups pending, the reload is deferred to the moment the latch empties;
                // with none, it runs now on a one-count latch that the list answer itself counts
                // down.
                if (requestCount != 0) {
                    listRequest = true;
                } else {
                    requestsToSent = new CountDownLatch(1);
                    getList();
                }
            } else {
                // No warehouse checked means no report can be fetched, so any pending reload is
                // cancelled.
                listRequest = false;
            }
        }
    }

    /**
     * Must be called once after FXML injection and before any refresh: it wires the combo and
     * selection listeners, initialises both tables from cached metadata and requests the saved
     * filter.
     */
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        // Closing the affiliate dropdown reloads the warehouses for the checked affiliates, or
        // empties the warehouse list when none are checked.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String afiliateIds = getAffiliateIds();
            // Warehouse checks are remembered before loadWarehouses clears them, so the warehouse
            // answer can recheck those that still belong to the chosen affiliates.
            warehouseSearchIds = getWarehouseIds();
            if (afiliateIds != null) {
                loadWarehouses(afiliateIds);
            } else {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
            }
        });

        // The main table is set up with comparison_of_balances metadata; the field is then
        // overwritten with product_remainder metadata for the detail table.
        modelMetaData = ModelMetaDataCache.getInstance().get("comparison_of_balances");
        tblProductRemainders.setSortListener(this);
        tblProductRemainders.init(modelMetaData, this);
        tblProductRemainders.setCursor(Cursor.DEFAULT);
        tblProductRemainders.setEditProduct(true);

        modelMetaData = ModelMetaDataCache.getInstance().get("product_remainder");
        tblAreaProductRemainders.init(modelMetaData, this);
        tblAreaProductRemainders.setCursor(Cursor.DEFAULT);
        // Mirrors the main selection into the detail table; a cleared selection empties it
        // straight away, otherwise the rows are swapped on the FX thread.
        tblProductRemainders.getSelectionModel()
                .selectedItemProperty()
                .addListener((observable, oldValue, newValue) -> {
                    if (newValue == null) {
                        tblAreaProductRemainders.getItems().clear();
                        return;
                    }
                    // The row list is built outside runLater so the lambda captures a fixed list
                    // rather than reading newValue later.
                    ObservableList<ProductRemainder> rows = FXCollections.observableArrayList(newValue.getProductRemainders());
                    Platform.runLater(() -> {
                        tblAreaProductRemainders.getItems().clear();
                        tblAreaProductRemainders.setItems(rows);
                        tblAreaProductRemainders.refresh();
                        // Label reads "browsing 1 - n from n" for n rows, or "browsing 0 - 0 from
                        // 0" for none; the same pattern is used for the main table.
                        lAreaCountRows.setText(Translation.translate("common.browsing")
                                +
                                (rows.size() > 0 ? " 1" : " 0")
                                + " - " + rows.size() + " " + Translation.translate("common.from") + " " + rows.size());
                    });
                });

        // The saved filter is looked up by the product_remainder metadata id held in the field at
        // this point; its answer restores the form in responseDone.
        GetSavedFilterRequest req = new GetSavedFilterRequest(modelMetaData.getId(), this, REQ_SAVEDFILTER);
        req.makeRequest();
    }

    /**
     * Checks and items are cleared before the request, so stale warehouses of deselected
     * affiliates never stay visible while the new list loads.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Builds a filter from the form and posts it for the whole report starting at row 0; the
     * answer replaces the main table in responseDone.
     */
    public void getList() {
        // Without a checked warehouse, no request is sent and the table is simply emptied.
        if (getWarehouseIds() == null) {
            tblProductRemainders.getItems().clear();
            return;
        }
        // Sort columns come from the table itself, so a sort change followed by getList returns
        // rows in the new order.
        List<String> order = tblProductRemainders.getSort();
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String affiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        if (!tfCode.getText().isBlank()) {
            filterMap.put("code", tfCode.getText());
        }
        if (tfProductArticle.getText().trim() != null && !tfProductArticle.getText().trim().equals("")) {
            filterMap.put("productArticle", tfProductArticle.getText());
        }
        if (tfProductName.getText().trim() != null && !tfProductName.getText().trim().equals("")) {
            filterMap.put("productName", tfProductName.getText());
        }
        if (cbUnit.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("unit_id", cbUnit.getValue().getId());
        }
        // Reads productGroup whenever tfGroup is not blank, so the field and the field
        // productGroup must be set together.
        if (!tfGroup.getText().isBlank()) {
            filterMap.put("product_group", productGroup.getId());
        }
        if (tfEan.getText().trim() != null && !tfEan.getText().trim().equals("")) {
            filterMap.put("ean", tfEan.getText().trim());
        }
        // Multi-selections travel as the comma-joined id strings built by getAffiliateIds and
        // getWarehouseIds.
        if (affiliateIds != null) {
            filterMap.put("affiliateIds", affiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        // Check boxes are sent only when selected and always as true; an unchecked box leaves its
        // key out of the map.
        if (cbOnlyDifference.isSelected()) {
            filterMap.put("onlyDifference", true);
        }
        if (cbWithReturnArea.isSelected()) {
            filterMap.put("withReturnArea", true);
        }
        if (cbWithDefectArea.isSelected()) {
            filterMap.put("withDefectArea", true);
        }
        if (cbWithInArea.isSelected()) {
            filterMap.put("withInArea", true);
        }
        if (cbWithOutArea.isSelected()) {
            filterMap.put("withOutArea", true);
        }
        params.setFilterMap(filterMap);
        params.setOrder(order);
        params.setStart(0);
        params.setCount(-1);
        // The wait cursor stays until the list answer resets it to default.
        tblProductRemainders.setCursor(Cursor.WAIT);
        PostComparisonOfBalancesListRequest req = new PostComparisonOfBalancesListRequest(params, this, REQ_COMPARISON_OF_BALANCES_FILTERED_LIST);
        // A fresh one-count latch means only the list answer is awaited, so the tail of
        // responseDone runs after it.
        requestsToSent = new CountDownLatch(1);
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
     * Matches by product id rather than by object, because the list answer brings new row objects
     * each time.
     */
    private void selectObjectById(UUID id) {
        for (ComparisonOfBalances item : tblProductRemainders.getItems()) {
            if (item.getProduct().getId().equals(id)) {
                tblProductRemainders.getSelectionModel().select(item);
                return;
            }
        }
    }

    /**
     * Dispatches on the request key. Each lookup branch counts the latch down and applies its data
     * on the FX thread. The shared tail reloads the report when no answers are outstanding and a
     * reload was deferred.
     */
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_SAVEDFILTER)) {
            // A null result means no filter was saved for this model, so the form is left as it
            // is.
            savedFilter = (SavedFilter) resultInstance;
            if (savedFilter != null) {
                Map<String, Object> filterMap = savedFilter.getFilterMap();
                if (filterMap.get("affiliateIds") != null) {
                    affiliateSearchIds = filterMap.get("affiliateIds").toString();
                }
                if (filterMap.get("warehouseIds") != null) {
                    warehouseSearchIds = filterMap.get("warehouseIds").toString();
                }
                // Text fields and check boxes are touched only on the FX thread, while the id
                // strings used by the lookup answers are stored at once on the network thread.
                Platform.runLater(() -> {
                    if (filterMap.get("code") != null) {
                        tfCode.setText(filterMap.get("code").toString());
                    }
                    if (filterMap.get("productArticle") != null) {
                        tfProductArticle.setText(filterMap.get("productArticle").toString());
                    }
                    if (filterMap.get("productName") != null) {
                        tfProductName.setText(filterMap.get("productName").toString());
                    }
                    if (filterMap.get("ean") != null) {
                        tfEan.setText(filterMap.get("ean").toString());
                    }
                    if (filterMap.get("onlyDifference") != null) {
                        cbOnlyDifference.setSelected(true);
                    }
                    if (filterMap.get("withReturnArea") != null) {
                        cbWithReturnArea.setSelected(true);
                    }
                    if (filterMap.get("withDefectArea") != null) {
                        cbWithDefectArea.setSelected(true);
                    }
                    if (filterMap.get("withInArea") != null) {
                        cbWithInArea.setSelected(true);
                    }
                    if (filterMap.get("withOutArea") != null) {
                        cbWithOutArea.setSelected(true);
                    }
                });
                // The unit is restored only by id here; the unit list answer selects the matching
                // item.
                if (filterMap.get("unit_id") != null) {
                    unitSearchId = UUID.fromString(filterMap.get("unit_id").toString());
                }
                int requestCount = 0;
                GetAffiliateListRequest affiliateListRequest = null;
                GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
                GetMeterUnitListRequest munitListRequest = null;
                GetProductGroupRequest productGroupRequest = null;

                // Affiliates are re-requested only when the filter saved some, and their answer
                // then loads and rechecks the saved warehouses.
                if (affiliateSearchIds != null) {
                    requestCount++;
                    if (currEmployee.getUser().isAdmin()) {
                        affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
                    } else {
                        affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
                    }
                }
                if (unitSearchId != null) {
                    requestCount++;
                    munitListRequest = new GetMeterUnitListRequest(this, REQ_METER_UNITS);
                }
                // The group is fetched by its saved id so that tfGroup shows its name and
                // productGroup holds the object that getList needs.
                if (filterMap.get("product_group") != null) {
                    requestCount++;
                    productGroupRequest = new GetProductGroupRequest(UUID.fromString(filterMap.get("product_group").toString()), this, REQ_PRODUCT_GROUP_CHECK);
                }

                // Sized before the requests go out, one count per request built above.
                requestsToSent = new CountDownLatch(requestCount);

                if (affiliateListRequest != null) {
                    affiliateListRequest.makeRequest();
                }
                if (affiliateListForEmployeeRequest != null) {
                    affiliateListForEmployeeRequest.makeRequest();
                }
                if (munitListRequest != null) {
                    munitListRequest.makeRequest();
                }
                if (productGroupRequest != null) {
                    productGroupRequest.makeRequest();
                }
            }
        }
        // Saving and deleting only confirm success to the user; the form is not changed.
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
        // A null group leaves tfGroup empty, so getList and save skip the product_group key.
        if (reqKey.equals(REQ_PRODUCT_GROUP_CHECK)) {
            productGroup = (ProductGroup) resultInstance;
            String groupName = productGroup != null ? productGroup.getName() : null;
            Platform.runLater(() -> tfGroup.setText(groupName));
        }
        if ("affiliate_list".equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            // Affiliate answers from the admin request and from the employee request are handled
            // the same way.
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            // Counted down before the UI update is posted, yet any getList posted by the tail runs
            // later because runLater keeps submission order, so it sees the updated checks.
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                // A single affiliate is always checked, so users with one affiliate never need to
                // choose it.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else if (affiliateSearchIds != null) {
                    for (int i = 0; i < affiliateList.size(); i++) {
                        // Matches by substring of the comma-joined id string, so an item is
                        // rechecked whenever its id text occurs anywhere in the remembered list.
                        if (affiliateSearchIds != null && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                            cbAffiliate.getCheckModel().check(i);
                        }
                    }
                }
                // Checked affiliates trigger the warehouse request that the extra latch count in
                // refreshContent waits for.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }
                // The list is reloaded here only when no warehouse filter was stored and no
                // affiliate stays checked although some were saved before the refresh. Otherwise
                // the next level restores its checks first, or the end of responseDone reloads.
                if (listRequest && warehouseSearchIds == null && affiliateIds == null && affiliateSearchIds != null) {
                    listRequest = false;
                    getList();
                }
            });
            logger.debug("Affiliates loaded...ReportsComparisonOfBalancesListController");
        }
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            // Same pattern as the affiliate answer: replace items, auto-check a single warehouse,
            // otherwise recheck the remembered ones by substring match.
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
                // Read after the checks are restored, so null here means none of the remembered
                // warehouses exist any more.
                String warehouseIds = getWarehouseIds();
                // The list is reloaded here only when no warehouse stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList();
                }
            });
            logger.debug("Warehouses loaded...ReportsComparisonOfBalancesListController");
        }
        // Units are re-added one by one, and the remembered unit is selected as it is added; if it
        // is missing, no unit is selected.
        if ("meterunits".equals(reqKey)) {
            List<Unit> unitList = (List<Unit>) resultInstance;
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbUnit.getItems().clear();
                for (int i = 0; i < unitList.size(); i++) {
                    cbUnit.getItems().add(unitList.get(i));
                    if (unitSearchId != null && unitList.get(i).getId().equals(unitSearchId)) {
                        cbUnit.getSelectionModel().select(unitList.get(i));
                    }
                }
                logger.debug("Meter units loaded ...ReportsComparisonOfBalancesListController");
            });
        }

        // Replaces the report rows and keeps the user's place: the previous selection is found
        // again by product id, otherwise the first row is selected.
        if (reqKey.equals(REQ_COMPARISON_OF_BALANCES_FILTERED_LIST)) {
            FilteredTableResponse<ComparisonOfBalances> resp = (FilteredTableResponse<ComparisonOfBalances>) resultInstance;
            ObservableList<ComparisonOfBalances> rows = FXCollections.observableArrayList(resp.getRows());
            // Cleared here so the tail below does not fetch the list again right after it arrived.
            listRequest = false;
            requestsToSent.countDown();
            Platform.runLater(() -> {
                // The selection is read before the items are cleared, since clearing drops it.
                ComparisonOfBalances productRemainder = tblProductRemainders.getSelectionModel().getSelectedItem();
                tblProductRemainders.getItems().clear();
                tblProductRemainders.setItems(rows);
                tblProductRemainders.refresh();
                tblProductRemainders.setCursor(Cursor.DEFAULT);
                lCountRows.setText(Translation.translate("common.browsing")
                        +
                        (rows.size() > 0 ? " 1" : " 0")
                        + " - " + rows.size() + " " + Translation.translate("common.from") + " " + rows.size());
                // When the previously selected product is not in the new rows, nothing is selected
                // and the detail table empties through the selection listener.
                if (productRemainder != null) {
                    selectObjectById(productRemainder.getProduct().getId());
                } else if (rows.size() > 0) {
                    tblProductRemainders.getSelectionModel().select(rows.get(0));
                }
            });
            logger.debug("Selected list loaded ReportsComparisonOfBalancesListController");
        }

        // While answers are still outstanding, only the last one to arrive goes on to the deferred
        // reload.
        if (requestsToSent.getCount() > 0) {
            return;
        }
        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Posted after the branch's own runLater, so the reload reads the combo boxes only after
        // they have been refilled.
        Platform.runLater(() -> {
            if (listRequest) {
                getList();
            }
        });
    }

    /**
     * Counts failed lookups as answered so a deferred reload is not stuck waiting, then shows the
     * server's error message to the user.
     */
    public void responseError(int status, Exception error, String reqKey) {
        boolean affiliateFailed = REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey);
        if (affiliateFailed || REQ_WAREHOUSE_LIST.equals(reqKey) || REQ_METER_UNITS.equals(reqKey)) {
            // A failed lookup counts as answered, together with the warehouse list it would have
            // requested.
            requestsToSent.countDown();
            if (affiliateFailed && affiliateSearchIds != null) requestsToSent.countDown();
            // Only when every counted answer has arrived or failed does the deferred report reload
            // run.
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList();
                    }
                });
            }
        }
        // The exception message is tried as a JSON ServerResponse; any parse failure leaves resp
        // null and falls back to the raw message.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
        }
        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // The translated text is used as a format pattern for the response data; if
                    // formatting throws, the plain translation is shown instead.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // When the exception carries no text at all, a generic translated server error is
            // shown.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Refuses to search until at least one warehouse is checked, because getList would only empty
     * the table.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        if (getWarehouseIds() == null) {
            String msg = Translation.translate("warehouse.warehousechoice");
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return;
        }
        // Marks that a search has been run, which lets later refreshes and sort changes reload the
        // report.
        searchDown = true;
        getList();
    }

    /**
     * Stores the current form on the server under the existing filter id, or under a new random id
     * when none is loaded yet, so repeated saves reuse one filter.
     */
    public void handleSaveFilterButton(ActionEvent actionEvent) {
        if (savedFilter == null) {
            savedFilter = new SavedFilter();
            savedFilter.setId(UUID.randomUUID());
        }
        // Uses the same keys as getList, and the saved filter answer in responseDone reads those
        // keys back to restore the form.
        Map<String, Object> filterMap = new HashMap<>();
        savedFilter.setModelMetaDataId(modelMetaData.getId());
        String affiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        if (!tfCode.getText().isBlank()) {
            filterMap.put("code", tfCode.getText());
        }
        if (tfProductArticle.getText().trim() != null && !tfProductArticle.getText().trim().equals("")) {
            filterMap.put("productArticle", tfProductArticle.getText());
        }
        if (tfProductName.getText().trim() != null && !tfProductName.getText().trim().equals("")) {
            filterMap.put("productName", tfProductName.getText());
        }
        if (cbUnit.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("unit_id", cbUnit.getValue().getId());
        }
        if (!tfGroup.getText().isBlank()) {
            filterMap.put("product_group", productGroup.getId());
        }
        if (tfEan.getText().trim() != null && !tfEan.getText().trim().equals("")) {
            filterMap.put("ean", tfEan.getText().trim());
        }
        if (affiliateIds != null) {
            filterMap.put("affiliateIds", affiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        if (cbOnlyDifference.isSelected()) {
            filterMap.put("onlyDifference", true);
        }
        if (cbWithReturnArea.isSelected()) {
            filterMap.put("withReturnArea", true);
        }
        if (cbWithDefectArea.isSelected()) {
            filterMap.put("withDefectArea", true);
        }
        if (cbWithInArea.isSelected()) {
            filterMap.put("withInArea", true);
        }
        if (cbWithOutArea.isSelected()) {
            filterMap.put("withOutArea", true);
        }
        savedFilter.setFilterMap(filterMap);

        // The answer only shows a confirmation; the saved filter object stays in the field for
        // later saves or a delete.
        PostSavedFilterRequest req = new PostSavedFilterRequest(savedFilter, this, REQ_SAVE_SAVEDFILTER);
        req.makeRequest();
    }

    /**
     * Does nothing when no filter is loaded. Otherwise the field is cleared before the request, so
     * a later save creates a new filter with a new id.
     */
    public void handleDeleteFilterButton(ActionEvent actionEvent) {
        if (savedFilter == null) {
            return;
        }
        DeleteSavedFilterRequest req = new DeleteSavedFilterRequest(savedFilter.getId(), this, REQ_DELETE_SAVEDFILTER);
        savedFilter = null;
        req.makeRequest();
    }

    @Override
    public void editObject(ComparisonOfBalances object) {

    }

    @Override
    public void removeObject(ComparisonOfBalances object) {

    }

    /**
     * Sort changes before the first search are ignored, since there is no list to re-sort on the
     * server.
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        if (!searchDown) {
            return;
        }
        getList();
    }

    /**
     * Writes the main table to a new temporary .xlsx file and opens it with the desktop's default
     * program; I/O failures are rethrown unchecked.
     */
    public void handleExportProductRemaindersButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("ProductRemainderList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (file != null) {
            ExcelExporter.exportToExcel(file, tblProductRemainders);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same export as the main table, applied to the per-area detail table.
     */
    public void handleExportAreaProductRemaindersButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("AreaProductRemainderList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (file != null) {
            ExcelExporter.exportToExcel(file, tblAreaProductRemainders);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The group and its name are set together and only on OK, which keeps the tfGroup and
     * productGroup pairing that getList depends on.
     */
    public void handleProductGroupChoice() {
        ProductGroupChoiceDialog choiceDialog = new ProductGroupChoiceDialog(tabHolder.getOwnerWindow(), null);
        choiceDialog.showAndWait();
        if (ButtonType.OK.equals(choiceDialog.getResult())) {
            productGroup = choiceDialog.getProductGroup();
            tfGroup.setText(productGroup.getName());
        }
    }

    /**
     * Edits the main table's column settings, rebuilds the table with them, keeps the current rows
     * and posts the new metadata to the server.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = tblProductRemainders.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        // The dialog sees the metadata as list-only and not selectable; the original flags are put
        // back on both the OK and the cancel paths.
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            // Rows are copied before init rebuilds the table, then added back, so a settings
            // change keeps the loaded report without a new request.
            List<ComparisonOfBalances> productRemainders = new ArrayList<>();
            for (ComparisonOfBalances productRemainder : tblProductRemainders.getItems()) {
                productRemainders.add(new ComparisonOfBalances(productRemainder));
            }
            tblProductRemainders.setItems(FXCollections.observableArrayList());
            tblProductRemainders.init(md, this);
            tblProductRemainders.getItems().addAll(productRemainders);
            tblProductRemainders.refresh();
            tblProductRemainders.updateWidth(tblProductRemainders.getWidth());
            tblProductRemainders.setCursor(Cursor.DEFAULT);
            // The edited metadata is saved on the server so the layout persists.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Unlike the main table, the detail table is rebuilt and its metadata posted even when the
     * dialog is cancelled, in which case the current metadata is reused.
     */
    public void handleAreaListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = tblAreaProductRemainders.getMetaData();
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
        }
        List<ProductRemainder> productRemainders = new ArrayList<>();
        for (ProductRemainder productRemainder : tblAreaProductRemainders.getItems()) {
            productRemainders.add(new ProductRemainder(productRemainder));
        }
        tblAreaProductRemainders.setItems(FXCollections.observableArrayList());
        tblAreaProductRemainders.init(md, this);
        tblAreaProductRemainders.getItems().addAll(productRemainders);
        tblAreaProductRemainders.refresh();
        tblAreaProductRemainders.updateWidth(tblAreaProductRemainders.getWidth());
        tblAreaProductRemainders.setCursor(Cursor.DEFAULT);
        PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
        req.makeRequest();
    }

    /**
     * Resets the form fields and filters; the tables and the searchDown and listRequest state are
     * kept.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        tfCode.setText("");
        tfProductArticle.setText("");
        tfProductName.setText("");
        tfEan.setText("");
        cbUnit.setValue(null);
        // With only one affiliate, its automatic check is kept, since it was never a user choice.
        if (cbAffiliate.getItems().size() > 1) {
            cbAffiliate.getCheckModel().clearChecks();
        }
        // Warehouse checks are cleared when either list offers a choice. The warehouse items
        // themselves are dropped only when several affiliates exist, because they must be reloaded
        // after a new affiliate choice.
        if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) {
            cbWarehouse.getCheckModel().clearChecks();
        }
        if (cbAffiliate.getItems().size() > 1) {
            cbWarehouse.getItems().clear();
        }
        tfProductArticle.setDisable(false);
        tfProductName.setDisable(false);
        tfEan.setDisable(false);
        tfGroup.setText("");
        // Clearing both the group and the unit id keeps getList and the unit list answer from
        // reapplying the old values.
        productGroup = null;
        unitSearchId = null;
        cbOnlyDifference.setSelected(false);
        cbWithReturnArea.setSelected(false);
        cbWithDefectArea.setSelected(false);
        cbWithInArea.setSelected(false);
        cbWithOutArea.setSelected(false);
    }


}
