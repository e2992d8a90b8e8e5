/*
 * Drives a tab that lists stock remainders in three tables: selection, storage and general area.
 * The lists are filtered by cascading check-box choices (affiliate, then warehouse, then storage
 * area, then storage place), by product text fields and by a date range. Closing a combo popup, or
 * a call to refreshContent, sends a network request for the level below. responseDone handles each
 * reply: it refills that combo on the FX thread, re-checks the ids saved in the *SearchIds fields,
 * and asks for the next level. The shared CountDownLatch requestsToSent counts replies still due,
 * and the listRequest flag holds back a list reload until the cascade is done. getList sends four
 * list requests, and the correction buttons work again only once the latch reaches zero.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.DoubleFormat;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.common.model.Product;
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
import com.ralderia.wms.wmsclient.net.request.PostEntityItemsListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CorrectionExpirationdateEditDialog;
import com.ralderia.wms.wmsclient.stage.CorrectionQualityEditDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;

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
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CorrectionOfBalanceListController extends Object implements ContentTabController, NetworkCallback,
        TableSortListener, ModelTableController<EntityItem> {
    /**
     * Request keys go out with each network request and come back to responseDone or
     * responseError, which use them to tell the replies apart; the affiliate and warehouse keys
     * are also used to decide which lower levels a failed request accounts for.
     */
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private static final String REQ_STORAGE_PLACE_AREA_LIST = "storageplace_area_list";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_SELECTION_ENTITYITEM_FILTERED_LIST = "selection_entityitem_filtered_list";
    private static final String REQ_STORAGE_ENTITYITEM_FILTERED_LIST = "storage_entityitem_filtered_list";
    private static final String REQ_GENERALAREA_ENTITYITEM_FILTERED_LIST = "generalarea_entityitem_filtered_list";
    private static final String REQ_SELECTED_ENTITYITEM_FILTERED_LIST = "selected_entityitem_filtered_list";

    private final Logger logger = LoggerFactory.getLogger(CorrectionOfBalanceListController.class);

    @FXML
    private TabPane tabPane;
    @FXML
    private Tab tabSelection;
    @FXML
    private Tab tabStorage;
    @FXML
    private Tab tabGeneralArea;
    /**
     * Each table gets its own model metadata and this controller as sort listener in init; the
     * three tables are refilled independently by their own list replies.
     */
    @FXML
    private ModelTable<EntityItem> tblSelectionEntityItems;
    @FXML
    private ModelTable<EntityItem> tblStorageEntityItems;
    @FXML
    private ModelTable<EntityItem> tblGeneralAreaEntityItems;
    @FXML
    private TextField tfProductArticle;
    @FXML
    private TextField tfProductName;
    @FXML
    private TextField tfEan;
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
    /**
     * Each label shows the row range and total of its table, rebuilt from translated words every
     * time that table's list reply arrives.
     */
    @FXML
    private Label lCountRowsSelectionList;
    @FXML
    private Label lCountRowsStorageList;
    @FXML
    private Label lCountRowsGeneralAreaList;
    /**
     * Both correction buttons are disabled while a list reload is pending and enabled again when
     * the latch reaches zero; init hides them entirely without write permission on the correction
     * model.
     */
    @FXML
    private Button bnCorrectionExpirationdate;
    @FXML
    private Button bnCorrectionQuality;

    private TabHolder tabHolder;
    private ContentTab contentTab;
    /**
     * Reassigned once per table in init, so after init it holds the general-area view metadata,
     * and getModelMetadataName reports that model's name.
     */
    private ModelMetaData modelMetaData;
    private Employee currEmployee;
    /**
     * A new latch replaces the old one before each batch of requests: refreshContent sizes it to
     * the expected filter replies, getList to its four list replies. responseDone and
     * responseError count it down, and a count of zero unlocks the buttons and any deferred
     * reload.
     */
    private CountDownLatch requestsToSent;

    private Product product;
    /**
     * Set once in init from the employee's WRITE permission on the correction model; false hides
     * both correction buttons.
     */
    private boolean permissionToEdit;

    /**
     * True while refreshContent wants a list reload that must wait for the filter cascade to
     * settle; cleared by whichever cascade step or list reply reloads first, so the reload happens
     * at most once per refresh.
     */
    private boolean listRequest = false;
    /**
     * Stays false until the search button is pressed; before that, refreshContent and sort changes
     * never load the tables.
     */
    private boolean searchDown = false;
    /**
     * Comma-joined ids that were checked before the combos were reloaded; after each list refill,
     * items whose id occurs in this text are checked again. Null means nothing was checked at that
     * level.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String areaSearchIds;
    private String placeSearchIds;

    /**
     * The session employee is read once at construction; refreshContent uses it to choose between
     * the admin and per-employee affiliate lists, and init uses it for the permission check.
     */
    public CorrectionOfBalanceListController() {
        currEmployee = Session.getInstance().getEmployee();
    }

    /**
     * Joins the ids of the checked affiliates with commas; ids a and b give "a,b". When nothing is
     * checked it returns null rather than an empty result, and callers treat null as "no filter at
     * this level".
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate a : affiliates) {
            // A comma goes in only before the second and later ids, so the text never starts or
            // ends with a separator.
            if (!(sb.toString().equals("")))
                sb.append(",");
            sb.append(a.getId().toString());
        }
        if (!(sb.toString().equals("")))
            return sb.toString();
        return null;
    }

    /**
     * Same joining rule as for affiliates, applied to the checked warehouses; getList uses a null
     * result here to skip loading entirely.
     */
    private String getWarehouseIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Warehouse> warehouses = cbWarehouse.getCheckModel().getCheckedItems();
        for (Warehouse wh : warehouses) {
            if (!(sb.toString().equals("")))
                sb.append(",");
            sb.append(wh.getId().toString());
        }
        if (!(sb.toString().equals("")))
            return sb.toString();
        return null;
    }

    /**
     * Same joining rule applied to the checked storage areas.
     */
    private String getAreaIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<StorageArea> areas = cbArea.getCheckModel().getCheckedItems();
        for (StorageArea a : areas) {
            if (!(sb.toString().equals("")))
                sb.append(",");
            sb.append(a.getId().toString());
        }
        if (!(sb.toString().equals("")))
            return sb.toString();
        return null;
    }

    /**
     * Same joining rule applied to the checked storage places.
     */
    private String getPlaceIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<StoragePlace> places = cbPlace.getCheckModel().getCheckedItems();
        for (StoragePlace p : places) {
            if (!(sb.toString().equals("")))
                sb.append(",");
            sb.append(p.getId().toString());
        }
        if (!(sb.toString().equals("")))
            return sb.toString();
        return null;
    }

    /**
     * Saves the current checks so the refilled combos can restore them, then reloads the affiliate
     * list. An empty changedObjectNames means refresh everything.
     */
    public void refreshContent(List<String> changedObjectNames) {
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        areaSearchIds = getAreaIds();
        placeSearchIds = getPlaceIds();

        // Counts the filter replies this refresh will cause: one for affiliates, plus one for each
        // level whose saved checks will make the reply trigger the next load. With affiliates and
        // warehouses checked but no areas, the count is 1 + 1 + 1 = 3 (affiliate, warehouse and
        // area lists).
        int requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate") || changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;
            // Admin users get every affiliate; other employees get only the affiliates linked to
            // their employee id.
            if (currEmployee.getUser().isAdmin())
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            else
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        }
        if (affiliateChange && affiliateSearchIds != null)
            requestCount++;
        if (affiliateChange && warehouseSearchIds != null)
            requestCount++;
        if (affiliateChange && areaSearchIds != null)
            requestCount++;
        // The latch is created before any request is sent, so an early reply always counts down
        // the latch meant for this batch.
        requestsToSent = new CountDownLatch(requestCount);

        if (affiliateListRequest != null)
            affiliateListRequest.makeRequest();
        if (affiliateListForEmployeeRequest != null)
            affiliateListForEmployeeRequest.makeRequest();
        // Only after a search has been made. With warehouses checked, the reload either waits for
        // the cascade through listRequest or, when no cascade requests were counted, runs at once.
        if (searchDown) {
            if (warehouseSearchIds != null) {
                if (requestCount != 0)
                    listRequest = true;
                else {
                    requestsToSent = new CountDownLatch(1);
                    getList();
                }
                // The buttons stay disabled until all list replies have counted the latch down to
                // zero.
                bnCorrectionExpirationdate.setDisable(true);
                bnCorrectionQuality.setDisable(true);
            } else
                listRequest = false;
        }
    }

    /**
     * Wires the combo popups into the cascade, binds the three tables to their view metadata and
     * applies the edit permission. It must run before refreshContent or getList, which read the
     * combos and tables it sets up.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        // When the affiliate popup closes, the lower-level ids are saved so the reloaded lists can
        // re-check them. Then warehouses load for the checked affiliates, or all lower levels are
        // emptied when none is checked.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String afiliateIds = getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            areaSearchIds = getAreaIds();
            placeSearchIds = getPlaceIds();
            if (afiliateIds != null)
                loadWarehouses(afiliateIds);
            else {
                cbWarehouse.getCheckModel().clearChecks();
                cbArea.getCheckModel().clearChecks();
                cbPlace.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbArea.getItems().clear();
                cbPlace.getItems().clear();
            }
        });
        // When the warehouse popup closes, the area and place ids are saved, then areas load for
        // the checked warehouses, or areas and places are emptied.
        cbWarehouse.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String warehouseIds = getWarehouseIds();
            areaSearchIds = getAreaIds();
            placeSearchIds = getPlaceIds();
            if (warehouseIds != null)
                loadStorageAreas(warehouseIds);
            else {
                cbArea.getCheckModel().clearChecks();
                cbPlace.getCheckModel().clearChecks();
                cbArea.getItems().clear();
                cbPlace.getItems().clear();
            }
        });
        // When the area popup closes, the place ids are saved, then places load for the checked
        // areas, or the place combo is emptied.
        cbArea.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String areaIds = getAreaIds();
            placeSearchIds = getPlaceIds();
            if (areaIds != null)
                loadStoragePlaces(areaIds);
            else {
                cbPlace.getCheckModel().clearChecks();
                cbPlace.getItems().clear();
            }
        });

        // Each table reads its column layout from the metadata cache under its own view name; with
        // this controller as sort listener, a header click calls handleSortChanged.
        modelMetaData = ModelMetaDataCache.getInstance().get("entityitem_remainders_selection_view");
        tblSelectionEntityItems.setSortListener(this);
        tblSelectionEntityItems.init(modelMetaData, this);
        tblSelectionEntityItems.setCursor(Cursor.DEFAULT);

        modelMetaData = ModelMetaDataCache.getInstance().get("entityitem_remainders_storage_view");
        tblStorageEntityItems.setSortListener(this);
        tblStorageEntityItems.init(modelMetaData, this);
        tblStorageEntityItems.setCursor(Cursor.DEFAULT);

        modelMetaData = ModelMetaDataCache.getInstance().get("entityitem_remainders_generalarea_view");
        tblGeneralAreaEntityItems.setSortListener(this);
        tblGeneralAreaEntityItems.init(modelMetaData, this);
        tblGeneralAreaEntityItems.setCursor(Cursor.DEFAULT);

        // Write permission on the model named by the correction metadata decides whether the
        // correction buttons are shown at all.
        permissionToEdit = false;
        if (currEmployee.havePermission(ModelMetaDataCache.getInstance().get("correction").getModelName(), EmployeePermissions.Permission.WRITE))
            permissionToEdit = true;
        if (!permissionToEdit) {
            bnCorrectionExpirationdate.setVisible(false);
            bnCorrectionQuality.setVisible(false);
        }
    }

    /**
     * Clears checks and items of warehouses, areas and places before requesting, so choices from
     * the old affiliate set can never mix with the new one; responseDone fills cbWarehouse when
     * the reply arrives.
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
     * Same clearing rule one level down: areas and places are emptied before the areas for the
     * given warehouses are requested.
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
     * Only the place combo depends on areas, so only it is emptied before the request.
     */
    private void loadStoragePlaces(String areaIds) {
        cbPlace.getCheckModel().clearChecks();
        cbPlace.getItems().clear();

        GetStoragePlaceAreasListRequest req = new GetStoragePlaceAreasListRequest(areaIds, this, REQ_STORAGE_PLACE_AREA_LIST);
        req.makeRequest();
    }

    /**
     * Loads all three tables from the current filters. Without a checked warehouse it only clears
     * the tables and sends nothing. Otherwise it builds four requests with the same filter fields,
     * each marked by its own flag, each using its table's current sort, starting at row 0 with
     * count -1.
     */
    public void getList() {
        if (getWarehouseIds() == null) {
            tblSelectionEntityItems.getItems().clear();
            tblStorageEntityItems.getItems().clear();
            tblGeneralAreaEntityItems.getItems().clear();
            return;
        }
        // Dates are sent as a four-digit year, two-digit month and two-digit day joined by
        // hyphens.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaIds = getAreaIds();
        String placeIds = getPlaceIds();
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        if (tfProductArticle.getText().trim() != null && !tfProductArticle.getText().trim().equals(""))
            filterMap.put("article_number", tfProductArticle.getText().trim());
        if (tfProductName.getText().trim() != null && !tfProductName.getText().trim().equals(""))
            filterMap.put("product_name", tfProductName.getText().trim());
        if (tfEan.getText().trim() != null && !tfEan.getText().trim().equals(""))
            filterMap.put("ean", tfEan.getText().trim());
        params.setFilterMap(filterMap);
        params.setOrder(null);
        params.setStart(0);
        params.setCount(-1);

        // The selection request uses the sort currently set on the selection table.
        List<String> order = tblSelectionEntityItems.getSort();

        FilteredTableRequest selectionParams = new FilteredTableRequest();
        Map<String, Object> selectionFilterMap = selectionParams.getFilterMap();
        // The emptiness test uses trimmed text, but article and name are sent as typed while ean
        // is sent trimmed; the same applies to the other three maps.
        if (tfProductArticle.getText().trim() != null && !tfProductArticle.getText().trim().equals(""))
            selectionFilterMap.put("productArticle", tfProductArticle.getText());
        if (tfProductName.getText().trim() != null && !tfProductName.getText().trim().equals(""))
            selectionFilterMap.put("productName", tfProductName.getText());
        if (tfEan.getText().trim() != null && !tfEan.getText().trim().equals(""))
            selectionFilterMap.put("ean", tfEan.getText().trim());
        if (afiliateIds != null)
            selectionFilterMap.put("affiliateIds", afiliateIds);
        if (warehouseIds != null)
            selectionFilterMap.put("warehouseIds", warehouseIds);
        if (areaIds != null)
            selectionFilterMap.put("areaIds", areaIds);
        if (placeIds != null)
            selectionFilterMap.put("placeIds", placeIds);
        // This flag is the only field that tells the selection query apart from the storage,
        // general-area and selected queries.
        selectionFilterMap.put("selection", true);
        if (dpdateFrom.getValue() != null)
            selectionFilterMap.put("fromDate", dpdateFrom.getValue().format(df));
        if (dpdateTo.getValue() != null)
            selectionFilterMap.put("toDate", dpdateTo.getValue().format(df));
        selectionParams.setFilterMap(selectionFilterMap);
        selectionParams.setOrder(order);
        selectionParams.setStart(0);
        selectionParams.setCount(-1);

        // The storage request uses the storage table's own sort, reassigned into the same
        // variable.
        order = tblStorageEntityItems.getSort();

        FilteredTableRequest storageParams = new FilteredTableRequest();
        Map<String, Object> storageFilterMap = storageParams.getFilterMap();
        if (tfProductArticle.getText().trim() != null && !tfProductArticle.getText().trim().equals(""))
            storageFilterMap.put("productArticle", tfProductArticle.getText());
        if (tfProductName.getText().trim() != null && !tfProductName.getText().trim().equals(""))
            storageFilterMap.put("productName", tfProductName.getText());
        if (tfEan.getText().trim() != null && !tfEan.getText().trim().equals(""))
            storageFilterMap.put("ean", tfEan.getText().trim());
        if (afiliateIds != null)
            storageFilterMap.put("affiliateIds", afiliateIds);
        if (warehouseIds != null)
            storageFilterMap.put("warehouseIds", warehouseIds);
        if (areaIds != null)
            storageFilterMap.put("areaIds", areaIds);
        if (placeIds != null)
            storageFilterMap.put("placeIds", placeIds);
        // Marks this query as the storage one.
        storageFilterMap.put("storageArea", true);
        if (dpdateFrom.getValue() != null)
            storageFilterMap.put("fromDate", dpdateFrom.getValue().format(df));
        if (dpdateTo.getValue() != null)
            storageFilterMap.put("toDate", dpdateTo.getValue().format(df));
        storageParams.setFilterMap(storageFilterMap);
        storageParams.setOrder(order);
        storageParams.setStart(0);
        storageParams.setCount(-1);

        // The general-area request uses the general-area table's sort.
        order = tblGeneralAreaEntityItems.getSort();

        FilteredTableRequest generalareaParams = new FilteredTableRequest();
        Map<String, Object> generalareaFilterMap = generalareaParams.getFilterMap();
        if (tfProductArticle.getText().trim() != null && !tfProductArticle.getText().trim().equals(""))
            generalareaFilterMap.put("productArticle", tfProductArticle.getText());
        if (tfProductName.getText().trim() != null && !tfProductName.getText().trim().equals(""))
            generalareaFilterMap.put("productName", tfProductName.getText());
        if (tfEan.getText().trim() != null && !tfEan.getText().trim().equals(""))
            generalareaFilterMap.put("ean", tfEan.getText().trim());
        if (afiliateIds != null)
            generalareaFilterMap.put("affiliateIds", afiliateIds);
        if (warehouseIds != null)
            generalareaFilterMap.put("warehouseIds", warehouseIds);
        if (areaIds != null)
            generalareaFilterMap.put("areaIds", areaIds);
        if (placeIds != null)
            generalareaFilterMap.put("placeIds", placeIds);
        // Marks this query as the general-area one.
        generalareaFilterMap.put("generalArea", true);
        if (dpdateFrom.getValue() != null)
            generalareaFilterMap.put("fromDate", dpdateFrom.getValue().format(df));
        if (dpdateTo.getValue() != null)
            generalareaFilterMap.put("toDate", dpdateTo.getValue().format(df));
        generalareaParams.setFilterMap(generalareaFilterMap);
        generalareaParams.setOrder(order);
        generalareaParams.setStart(0);
        generalareaParams.setCount(-1);

// Selected
        FilteredTableRequest selectedParams = new FilteredTableRequest();
        Map<String, Object> selectedFilterMap = selectedParams.getFilterMap();
        if (tfProductArticle.getText().trim() != null && !tfProductArticle.getText().trim().equals(""))
            selectedFilterMap.put("productArticle", tfProductArticle.getText());
        if (tfProductName.getText().trim() != null && !tfProductName.getText().trim().equals(""))
            selectedFilterMap.put("productName", tfProductName.getText());
        if (tfEan.getText().trim() != null && !tfEan.getText().trim().equals(""))
            selectedFilterMap.put("ean", tfEan.getText().trim());
        if (afiliateIds != null)
            selectedFilterMap.put("affiliateIds", afiliateIds);
        if (warehouseIds != null)
            selectedFilterMap.put("warehouseIds", warehouseIds);
        if (areaIds != null)
            selectedFilterMap.put("areaIds", areaIds);
        if (placeIds != null)
            selectedFilterMap.put("placeIds", placeIds);
        // Marks this query as the selected one; it is sent with no order, and its reply only
        // counts toward the latch.
        selectedFilterMap.put("onlySelected", true);
        if (dpdateFrom.getValue() != null)
            selectedFilterMap.put("fromDate", dpdateFrom.getValue().format(df));
        if (dpdateTo.getValue() != null)
            selectedFilterMap.put("toDate", dpdateTo.getValue().format(df));
        selectedParams.setFilterMap(selectedFilterMap);
        selectedParams.setOrder(null);
        selectedParams.setStart(0);
        selectedParams.setCount(-1);
// Selected

        PostEntityItemsListRequest selectionRequest = new PostEntityItemsListRequest(selectionParams, this, REQ_SELECTION_ENTITYITEM_FILTERED_LIST);

        PostEntityItemsListRequest storageRequest = new PostEntityItemsListRequest(storageParams, this, REQ_STORAGE_ENTITYITEM_FILTERED_LIST);

        PostEntityItemsListRequest generalAreaRequest = new PostEntityItemsListRequest(generalareaParams, this, REQ_GENERALAREA_ENTITYITEM_FILTERED_LIST);

        PostEntityItemsListRequest selectedRequest = new PostEntityItemsListRequest(selectedParams, this, REQ_SELECTED_ENTITYITEM_FILTERED_LIST);

        // Four list replies are expected; this latch replaces any earlier one, so the buttons wait
        // for exactly these four.
        requestsToSent = new CountDownLatch(4);

        selectionRequest.makeRequest();
        storageRequest.makeRequest();
        generalAreaRequest.makeRequest();
        selectedRequest.makeRequest();
    }

    /**
     * Nothing on this tab needs saving, so the tab may always close.
     */
    @Override
    public boolean canBeClosed() {
        return true;
    }

    /**
     * Returns the name of the metadata assigned last in init, the general-area view.
     */
    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    /**
     * Restores a selection after the table rows were replaced by new objects: it matches by id and
     * selects the first matching row. If no row matches, nothing is selected.
     */
    private void selectObjectById(ModelTable<EntityItem> table, UUID id) {
        ObservableList<EntityItem> rows = table.getItems();
        for (EntityItem item : rows) {
            if (item.getId().equals(id)) {
                table.getSelectionModel().select(item);
                break;
            }
        }
    }

    /**
     * Handles every successful reply, told apart by reqKey. Each branch counts the latch down at
     * once and posts its combo or table update with Platform.runLater. After the branches, once
     * the latch is at zero, a held-back list reload runs.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // Affiliate replies refill the combo. A single affiliate is checked automatically;
        // otherwise the saved ids are checked again.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> afiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(afiliateList);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                if (afiliateList.size() == 1)
                    cbAffiliate.getCheckModel().check(0);
                else if (affiliateSearchIds != null) {
                    for (int i = 0; i < afiliateList.size(); i++) {
                        // The match is a substring test on the comma-joined saved text, so an id
                        // is re-checked wherever it occurs in that text.
                        if (affiliateSearchIds != null && affiliateSearchIds.indexOf(afiliateList.get(i).getId().toString()) >= 0)
                            cbAffiliate.getCheckModel().check(i);
                    }
                }

                // Any checked affiliate sends the cascade on to the warehouse level.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }
                // The held-back reload runs here only when no warehouses were saved and the
                // affiliate checks now differ from the saved ones, including the case where all
                // checks were lost.
                if (listRequest == true && warehouseSearchIds == null && (affiliateIds != null || affiliateSearchIds != null) && (affiliateIds == null || !affiliateIds.equals(affiliateSearchIds))) {
                    listRequest = false;
                    getList();
                }
            });
            logger.debug("Affiliates loaded...CorrectionOfBalanceListController");
        }
        // Warehouse replies refill the combo the same way: a single warehouse is checked
        // automatically, otherwise the saved ids are checked again.
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbWarehouse.getItems().addAll(rows);
                if (warehouseList.size() == 1)
                    cbWarehouse.getCheckModel().check(0);
                else if (warehouseSearchIds != null) {
                    for (int i = 0; i < warehouseList.size(); i++) {
                        if (warehouseSearchIds != null && warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0)
                            cbWarehouse.getCheckModel().check(i);
                    }
                }
                // Any checked warehouse sends the cascade on to the area level.
                String warehouseIds = getWarehouseIds();
                if (warehouseIds != null) {
                    loadStorageAreas(warehouseIds);
                }
                // After restoring the saved checks, fetch the list here only if no warehouse stays
                // checked. Otherwise the area step later in the chain makes that decision.
                if (listRequest == true && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList();
                }
            });
            logger.debug("Warehouses loaded...CorrectionOfBalanceListController");
        }
        // Area replies refill the combo. Here the re-check loop runs whenever there is more than
        // one area; the loop's own null test skips it when no areas were saved.
        if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
            List<ClientStorageArea> storageAreasList = (List<ClientStorageArea>) resultInstance;
            ObservableList<ClientStorageArea> rows = FXCollections.observableArrayList(storageAreasList);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbArea.getCheckModel().clearChecks();
                cbArea.getItems().clear();
                cbArea.getItems().addAll(rows);
                if (storageAreasList.size() == 1)
                    cbArea.getCheckModel().check(0);
                else {
                    for (int i = 0; i < storageAreasList.size(); i++) {
                        if (areaSearchIds != null && areaSearchIds.indexOf(storageAreasList.get(i).getId().toString()) >= 0)
                            cbArea.getCheckModel().check(i);
                    }
                }
                // Any checked area sends the cascade on to the place level.
                String areaIds = getAreaIds();
                if (areaIds != null) {
                    loadStoragePlaces(areaIds);
                }
                // If areas were saved but none could be checked again, no place reply will follow,
                // so the reload happens here.
                if (listRequest == true && areaIds == null && areaSearchIds != null) {
                    listRequest = false;
                    getList();
                }
            });
            logger.debug("Storageareas loaded CorrectionOfBalanceListController");
        }
        // Place replies are the last step of the cascade. Saved ids are checked again first, then
        // a single place is checked automatically.
        if (reqKey.equals(REQ_STORAGE_PLACE_AREA_LIST)) {
            List<ClientStoragePlace> storagePlaceList = (List<ClientStoragePlace>) resultInstance;
            ObservableList<ClientStoragePlace> rows = FXCollections.observableArrayList(storagePlaceList);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbPlace.getCheckModel().clearChecks();
                cbPlace.getItems().clear();
                cbPlace.getItems().addAll(rows);
                for (int i = 0; i < storagePlaceList.size(); i++) {
                    if (placeSearchIds != null && placeSearchIds.indexOf(storagePlaceList.get(i).getId().toString()) >= 0)
                        cbPlace.getCheckModel().check(i);
                }
                if (storagePlaceList.size() == 1)
                    cbPlace.getCheckModel().check(0);
                // The reload runs here when the place checks differ from the saved ones. When they
                // are equal, listRequest stays true and the end of responseDone starts the reload
                // instead.
                if (listRequest == true) {
                    String placeIds = getPlaceIds();
                    if ((placeIds != null || placeSearchIds != null) && (placeIds == null || !placeIds.equals(placeSearchIds))) {
                        listRequest = false;
                        getList();
                    }
                }
            });
            logger.debug("StoragePlaces loaded CorrectionOfBalanceListController");
        }
        // Selection-list reply: replaces the rows, clears listRequest because a list has arrived,
        // and counts toward the four expected list replies.
        if (reqKey.equals(REQ_SELECTION_ENTITYITEM_FILTERED_LIST)) {
            FilteredTableResponse<EntityItem> resp = (FilteredTableResponse<EntityItem>) resultInstance;
            logger.debug("resultInstance" + resultInstance);
            ObservableList<EntityItem> rows = FXCollections.observableArrayList(resp.getRows());
            listRequest = false;
            requestsToSent.countDown();
            Platform.runLater(() -> {
                // The selected row is read before the rows are replaced, so it can be found again
                // by id afterwards.
                EntityItem entityItem = tblSelectionEntityItems.getSelectionModel().getSelectedItem();
                tblSelectionEntityItems.getItems().clear();
                tblSelectionEntityItems.setItems(rows);
                tblSelectionEntityItems.refresh();
                // All rows are loaded (count -1), so first, last and total match: 25 rows read "1
                // - 25 from 25" between the translated words, and no rows read "0 - 0 from 0".
                lCountRowsSelectionList.setText(Translation.translate("common.browsing") + (rows.size() > 0 ? " 1" : " 0") + " - " + rows.size() + " " + Translation.translate("common.from") + " " + rows.size());
                if (entityItem != null)
                    selectObjectById(tblSelectionEntityItems, entityItem.getId());

                // Only the UI update that finds the latch at zero enables the buttons, which means
                // after the last of the four list replies.
                if (requestsToSent.getCount() == 0) {
                    bnCorrectionExpirationdate.setDisable(false);
                    bnCorrectionQuality.setDisable(false);
                }
            });
            logger.debug("Selected list loaded ReportsProductsRemaindersListController");
        }
        // Storage-list reply: handled like the selection list, but for the storage table and its
        // label.
        if (reqKey.equals(REQ_STORAGE_ENTITYITEM_FILTERED_LIST)) {
            FilteredTableResponse<EntityItem> resp = (FilteredTableResponse<EntityItem>) resultInstance;
            ObservableList<EntityItem> rows = FXCollections.observableArrayList(resp.getRows());
            listRequest = false;
            requestsToSent.countDown();
            Platform.runLater(() -> {
                EntityItem entityItem = tblStorageEntityItems.getSelectionModel().getSelectedItem();
                tblStorageEntityItems.getItems().clear();
                tblStorageEntityItems.setItems(rows);
                tblStorageEntityItems.refresh();
                lCountRowsStorageList.setText(Translation.translate("common.browsing") + (rows.size() > 0 ? " 1" : " 0") + " - " + rows.size() + " " + Translation.translate("common.from") + " " + rows.size());
                if (entityItem != null)
                    selectObjectById(tblStorageEntityItems, entityItem.getId());

                if (requestsToSent.getCount() == 0) {
                    bnCorrectionExpirationdate.setDisable(false);
                    bnCorrectionQuality.setDisable(false);
                }
            });
            logger.debug("Storage list loaded ReportsProductsRemaindersListController");
        }
        // General-area reply: handled like the selection list, but for the general-area table and
        // its label.
        if (reqKey.equals(REQ_GENERALAREA_ENTITYITEM_FILTERED_LIST)) {
            FilteredTableResponse<EntityItem> resp = (FilteredTableResponse<EntityItem>) resultInstance;
            ObservableList<EntityItem> rows = FXCollections.observableArrayList(resp.getRows());
            listRequest = false;
            requestsToSent.countDown();
            Platform.runLater(() -> {
                EntityItem entityItem = tblGeneralAreaEntityItems.getSelectionModel().getSelectedItem();
                tblGeneralAreaEntityItems.getItems().clear();
                tblGeneralAreaEntityItems.setItems(rows);
                tblGeneralAreaEntityItems.refresh();
                lCountRowsGeneralAreaList.setText(Translation.translate("common.browsing") + (rows.size() > 0 ? " 1" : " 0") + " - " + rows.size() + " " + Translation.translate("common.from") + " " + rows.size());
                if (entityItem != null)
                    selectObjectById(tblGeneralAreaEntityItems, entityItem.getId());

                if (requestsToSent.getCount() == 0) {
                    bnCorrectionExpirationdate.setDisable(false);
                    bnCorrectionQuality.setDisable(false);
                }
            });
            logger.debug("General area list loaded ReportsProductsRemaindersListController");
        }
        // The selected-list rows are not shown in any table; the reply only clears listRequest and
        // counts toward the latch.
        if (reqKey.equals(REQ_SELECTED_ENTITYITEM_FILTERED_LIST)) {
            FilteredTableResponse<EntityItem> resp = (FilteredTableResponse<EntityItem>) resultInstance;
            FXCollections.observableArrayList(resp.getRows());
            listRequest = false;
            requestsToSent.countDown();
            Platform.runLater(() -> {
                if (requestsToSent.getCount() == 0) {
                    bnCorrectionExpirationdate.setDisable(false);
                    bnCorrectionQuality.setDisable(false);
                }
            });
            logger.debug("Selected list loaded ReportsProductsRemaindersListController");
        }
        if (requestsToSent.getCount() > 0) {
            //You must wait for the completion of all requests before make search request.
            return;
        }
        try {
            // The count is already zero at this point, so the wait returns at once; the 15-second
            // limit only caps the call.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // This runs after the UI updates posted above, so when a cascade step has already reloaded
        // and cleared listRequest, getList is not called a second time.
        Platform.runLater(() -> {
            if (listRequest)
                getList();
        });
    }

    /**
     * For a failed filter-list request, the latch is counted down for the request itself and for
     * the lower loads it would have started; then the error is shown in a dialog. Errors of list
     * or save requests only show the dialog.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        if (requestsToSent != null && (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)
                || REQ_WAREHOUSE_LIST.equals(reqKey) || REQ_STORAGEAREA_FOR_WAREHOUSE_LIST.equals(reqKey) || REQ_STORAGE_PLACE_AREA_LIST.equals(reqKey))) {
            // A failed filter list counts as answered, together with the lower lists it would
            // have requested.
            requestsToSent.countDown();
            // Example: with affiliates, warehouses and areas saved, an affiliate failure counts
            // down 1 + 1 + 1 + 1 = 4, matching the four replies refreshContent expected. A
            // warehouse failure in the same state counts down 3.
            boolean affiliate = REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey);
            boolean warehouse = affiliate || REQ_WAREHOUSE_LIST.equals(reqKey);
            if (affiliate && affiliateSearchIds != null)
                requestsToSent.countDown();
            if (warehouse && warehouseSearchIds != null)
                requestsToSent.countDown();
            if ((warehouse || REQ_STORAGEAREA_FOR_WAREHOUSE_LIST.equals(reqKey)) && areaSearchIds != null)
                requestsToSent.countDown();
            // Once every expected reply is accounted for, a held-back reload still runs despite
            // the failure.
            if (requestsToSent.getCount() == 0)
                Platform.runLater(() -> {
                    if (listRequest)
                        getList();
                });
        }
        // The error message is expected to hold a JSON ServerResponse; if it cannot be parsed, the
        // error's own message is shown instead.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (Exception e) {
            resp = null;
        }
        String msg;
        if (resp != null) {
            // A message key with data is filled in with String.format; if formatting throws, the
            // translated key is shown as it is.
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else
                msg = Translation.translate(resp.getMessageKey());
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null)
            msg = Translation.translate("error.server.unknown");
        else
            msg = (error.getLocalizedMessage() != null) ? error.getLocalizedMessage() : error.getMessage();
        String finalMsg = msg;
        // The dialog is built and shown on the FX thread, because this callback may run on another
        // thread.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * The first press turns on automatic reloads from refreshContent and from sort changes, then
     * loads the lists at once.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        getList();
    }

    /**
     * Picks the selected row of the table on the active tab. It returns null when no row is
     * selected or when another tab is active.
     */
    private EntityItem getSelectedEntityItem() {
        EntityItem entityItem = null;
        if (tabPane.getSelectionModel().getSelectedItem().equals(tabSelection)) {
            entityItem = tblSelectionEntityItems.getSelectionModel().getSelectedItem();
        } else if (tabPane.getSelectionModel().getSelectedItem().equals(tabStorage)) {
            entityItem = tblStorageEntityItems.getSelectionModel().getSelectedItem();
        } else if (tabPane.getSelectionModel().getSelectedItem().equals(tabGeneralArea)) {
            entityItem = tblGeneralAreaEntityItems.getSelectionModel().getSelectedItem();
        }
        return entityItem;
    }

    /**
     * Opens the expiration-date correction for the selected row after three checks, in order:
     * blocked place, reserved stock, then whether there are any date data. Each failed check shows
     * an error and stops.
     */
    public void handleCorrectionExpirationdate(ActionEvent actionEvent) {
        EntityItem entityItem = getSelectedEntityItem();
        if (entityItem == null)
            return;
        if (entityItem.getPlace().isBlockedInventory()) {
            String msg = String.format(Translation.translate("error.correction.placeblocked"),
                    entityItem.getPlace().toString());
            AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return;
        }
        // Any pick-out quantity above the DoubleFormat.e tolerance means the stock is reserved, so
        // the correction is refused.
        if (Math.abs(entityItem.getPickOutQuantity().doubleValue()) > DoubleFormat.e) {
            String msg = Translation.translate("error.correction.productinreserve");
            AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return;
        }
        // The dialog is refused only when the product has no expiration-date control and the item
        // also has no batch, no manufacture date and no expiration date; any one of these lets it
        // open.
        if (!entityItem.getProduct().isControlOfExpirationDates() && StringUtils.isBlank(entityItem.getBatch()) && entityItem.getManufactureDate() == null && entityItem.getExpirationDate() == null) {
            String msg = Translation.translate("error.correction.product.notcontrolofexpirationdates");
            AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return;
        }
        CorrectionExpirationdateEditDialog dlg = new CorrectionExpirationdateEditDialog(this.tabHolder.getOwnerWindow(), entityItem);
        dlg.showAndWait();
    }

    /**
     * Opens the quality correction after the blocked-place and reserve checks used for expiration
     * dates; there is no date check here.
     */
    public void handleCorrectionQuality(ActionEvent actionEvent){
        EntityItem entityItem = getSelectedEntityItem();
        if (entityItem == null)
            return;
        if (entityItem.getPlace().isBlockedInventory()) {
            String msg = String.format(Translation.translate("error.correction.placeblocked"),
                    entityItem.getPlace().toString());
            AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return;
        }
        if (Math.abs(entityItem.getPickOutQuantity().doubleValue()) > DoubleFormat.e) {
            String msg = Translation.translate("error.correction.productinreserve");
            AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return;
        }
        CorrectionQualityEditDialog dlg = new CorrectionQualityEditDialog(this.tabHolder.getOwnerWindow(), entityItem);
        dlg.showAndWait();
    }
    /**
     * The table controller's edit hook does nothing on this tab; corrections go through the two
     * buttons.
     */
    @Override
    public void editObject(EntityItem entityItem) {
    }

    /**
     * The table controller's remove hook does nothing here either.
     */
    @Override
    public void removeObject(EntityItem entityItem) {
    }

    /**
     * Sort clicks are ignored until the first search; after that, any sort change reloads all four
     * lists, each with its table's current sort.
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        if (!searchDown)
            return;
        getList();
    }

    /**
     * Lets the user edit the selection table's columns, then rebuilds the table with the resulting
     * metadata. The current rows are copied in, so no server reload is needed. The metadata is
     * posted to the server whether or not the dialog was confirmed.
     */
    public void handleSelectionListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = tblSelectionEntityItems.getMetaData();

        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();

        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
        }

        List<EntityItem> items = new ArrayList<>();
        for (EntityItem item : tblSelectionEntityItems.getItems()) {
            items.add(new EntityItem(item));
            // The copied row's change time is set again from its source row after copying.
            items.get(items.size() - 1).setChangeTime(item.getChangeTime());
        }
        // The items are emptied before init rebuilds the columns, then the copies are added back
        // and the width is recalculated for the new columns.
        tblSelectionEntityItems.setItems(FXCollections.observableArrayList());
        tblSelectionEntityItems.init(md, this);
        tblSelectionEntityItems.getItems().addAll(items);
        tblSelectionEntityItems.refresh();
        tblSelectionEntityItems.updateWidth(tblSelectionEntityItems.getWidth());
        tblSelectionEntityItems.setCursor(Cursor.DEFAULT);

        PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
        req.makeRequest();
    }

    /**
     * Same column-settings flow for the storage table; rows are copied without setting the change
     * time again.
     */
    public void handleStorageListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = tblStorageEntityItems.getMetaData();

        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();

        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
        }

        List<EntityItem> items = new ArrayList<>();
        for (EntityItem item : tblStorageEntityItems.getItems()) {
            items.add(new EntityItem(item));
        }
        tblStorageEntityItems.setItems(FXCollections.observableArrayList());
        tblStorageEntityItems.init(md, this);
        tblStorageEntityItems.getItems().addAll(items);
        tblStorageEntityItems.refresh();
        tblStorageEntityItems.updateWidth(tblStorageEntityItems.getWidth());
        tblStorageEntityItems.setCursor(Cursor.DEFAULT);

        PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
        req.makeRequest();
    }

    /**
     * Same column-settings flow for the general-area table.
     */
    public void handleGeneralAreaListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = tblGeneralAreaEntityItems.getMetaData();

        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();

        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
        }

        List<EntityItem> items = new ArrayList<>();
        for (EntityItem item : tblGeneralAreaEntityItems.getItems()) {
            items.add(new EntityItem(item));
        }
        tblGeneralAreaEntityItems.setItems(FXCollections.observableArrayList());
        tblGeneralAreaEntityItems.init(md, this);
        tblGeneralAreaEntityItems.getItems().addAll(items);
        tblGeneralAreaEntityItems.refresh();
        tblGeneralAreaEntityItems.updateWidth(tblGeneralAreaEntityItems.getWidth());
        tblGeneralAreaEntityItems.setCursor(Cursor.DEFAULT);

        PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
        req.makeRequest();
    }

    /**
     * Resets the text and date filters and the combo checks, and forgets the saved ids so the next
     * refresh restores nothing.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        tfProductArticle.setText("");
        tfProductName.setText("");
        tfEan.setText("");
        // Lists with one item were auto-checked, so only lists with a choice are cleared, unless
        // the checks of the level above are cleared. Clearing the areas also empties the places
        // that depend on them.
        if (cbArea.getItems().size() > 1) {
            cbArea.getCheckModel().clearChecks();
            cbPlace.getCheckModel().clearChecks();
            cbPlace.getItems().clear();
        }
        // Several affiliates to choose from means the affiliate checks are cleared, and then
        // nothing remains checked above the warehouses.
        if (cbAffiliate.getItems().size() > 1) {
            cbAffiliate.getCheckModel().clearChecks();
        }
        if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) {
            cbWarehouse.getCheckModel().clearChecks();
            cbArea.getCheckModel().clearChecks();
            cbPlace.getCheckModel().clearChecks();
        }
        // With no affiliate left checked, the warehouse, area and place lists lose their items as
        // well as their checks.
        if (cbAffiliate.getItems().size() > 1) {
            cbWarehouse.getItems().clear();
            cbArea.getCheckModel().clearChecks();
            cbPlace.getCheckModel().clearChecks();
            cbArea.getItems().clear();
            cbPlace.getItems().clear();
        }
        // The text fields are enabled again and the date pickers emptied, so the next search uses
        // only what the user enters anew.
        tfProductArticle.setDisable(false);
        tfProductName.setDisable(false);
        tfEan.setDisable(false);
        dpdateFrom.setValue(null);
        dpdateTo.setValue(null);
        affiliateSearchIds = null;
        warehouseSearchIds = null;
        areaSearchIds = null;
        placeSearchIds = null;
    }
}
