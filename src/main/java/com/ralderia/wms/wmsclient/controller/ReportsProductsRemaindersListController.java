/*
 * Drives a report tab that lists the stock remainders of entity items in three tables (selection,
 * storage and general area) and sums them into entity, quantity and weight totals. The filters
 * cascade from affiliates to warehouses, storage areas and storage places. Each level is loaded by
 * a network request whose reply comes back through responseDone under its request key, and that
 * reply then asks for the level below. The CountDownLatch requestsToSent counts the replies still
 * owed, and totals are computed only once it reaches zero. The listRequest flag lets
 * refreshContent postpone getList until the cascade has restored the earlier checks, and
 * searchDown keeps sorts and refreshes from loading data before the first search.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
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
import com.ralderia.wms.wmsclient.net.request.PostReportsProductsRemaindersRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ImportProductBalanceDialog;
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
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the tab controller, as the callback for every network request it starts, as the sort
 * listener of all three tables and as their row-action handler. All replies and errors come back
 * to responseDone and responseError, which tell them apart only by the request key string passed
 * when the request was built.
 */
public class ReportsProductsRemaindersListController implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<Product> {

    /**
     * Request keys. Each request carries one and hands it back to responseDone or responseError,
     * which branch on it. The values must stay distinct, because two equal keys would run two
     * branches for one reply.
     */
    private static final String REQ_PRODUCT_LIST = "product_list";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private static final String REQ_STORAGE_PLACE_AREA_LIST = "storageplace_area_list";

    /**
     * One key for each query that getList sends. The four queries differ only in the flag put into
     * their filter map: selection, storageArea, generalArea or onlySelected.
     */
    private static final String REQ_SELECTION_ENTITYITEM_FILTERED_LIST = "selection_entityitem_filtered_list";
    private static final String REQ_STORAGE_ENTITYITEM_FILTERED_LIST = "storage_entityitem_filtered_list";
    private static final String REQ_GENERALAREA_ENTITYITEM_FILTERED_LIST = "generalarea_entityitem_filtered_list";
    private static final String REQ_SELECTED_ENTITYITEM_FILTERED_LIST = "selected_entityitem_filtered_list";

    private final Logger logger = LoggerFactory.getLogger(ReportsProductsRemaindersListController.class);
    /**
     * Reassigned once for each table in init. Afterwards it holds the general area view's
     * metadata, so getModelMetadataName reports that name.
     */
    private ModelMetaData modelMetaData;

    @FXML
    private BorderPane tabPane;

    /**
     * Each of the three tables is filled from its own query in getList. Its current sort is sent
     * as that query's order.
     */
    @FXML
    private ModelTable<EntityItem> tblSelectionEntityItems;

    @FXML
    private ModelTable<EntityItem> tblStorageEntityItems;

    @FXML
    private ModelTable<EntityItem> tblGeneralAreaEntityItems;

    /**
     * Product filters. Any non-blank value is sent to the product lookup and to all four entity
     * item queries; it also decides whether the product lookup is sent at all.
     */
    @FXML
    private TextField tfProductArticle;

    @FXML
    private TextField tfProductName;

    @FXML
    private TextField tfEan;

    /**
     * Filter cascade. Checked affiliates load warehouses, checked warehouses load storage areas,
     * and checked areas load storage places. The checked ids travel as comma-joined strings built
     * by the get…Ids helpers.
     */
    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;

    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;

    @FXML
    private CheckComboBox<StorageArea> cbArea;

    @FXML
    private CheckComboBox<StoragePlace> cbPlace;

    /**
     * Optional date bounds. They are sent as year-month-day strings under fromDate and toDate, and
     * a null value leaves the bound out.
     */
    @FXML
    private DatePicker dpdateFrom;

    @FXML
    private DatePicker dpdateTo;

    /**
     * Show each table's row range, in the form built in responseDone.
     */
    @FXML
    private Label lCountRowsSelectionList;

    @FXML
    private Label lCountRowsStorageList;

    @FXML
    private Label lCountRowsGeneralAreaList;

    /**
     * Show the article and name of the product when the product lookup returns exactly one row.
     * They are blank otherwise.
     */
    @FXML
    private TextField tfProductArticleSelection;
    @FXML
    private TextField tfProductNameSelection;
    @FXML
    private TextField tfProductArticleStorage;
    @FXML
    private TextField tfProductNameStorage;
    @FXML
    private TextField tfProductArticleGeneralArea;
    @FXML
    private TextField tfProductNameGeneralArea;
    @FXML
    private TextField tfProductArticleTotal;
    @FXML
    private TextField tfProductNameTotal;
    /**
     * Totals written by calcTotal. The Selection, Storage and GeneralArea fields show each table.
     * Selected shows the onlySelected query. Total adds the three table figures but not Selected.
     */
    @FXML
    private TextField tfEntitiesSelection;
    @FXML
    private TextField tfEntitiesStorage;
    @FXML
    private TextField tfEntitiesGeneralArea;
    @FXML
    private TextField tfEntitiesSelected;
    @FXML
    private TextField tfEntitiesTotal;
    @FXML
    private TextField tfQuantitySelection;
    @FXML
    private TextField tfQuantityStorage;
    @FXML
    private TextField tfQuantityGeneralArea;
    @FXML
    private TextField tfQuantitySelected;
    @FXML
    private TextField tfQuantityTotal;
    @FXML
    private TextField tfOtherProductWeightSelection;
    @FXML
    private TextField tfOtherProductWeightStorage;
    @FXML
    private TextField tfOtherProductWeightGeneralArea;
    @FXML
    private TextField tfOtherProductWeightSelected;
    @FXML
    private TextField tfOtherProductWeightTotal;
    @FXML
    private TextField tfWeightProductWeightSelection;
    @FXML
    private TextField tfWeightProductWeightStorage;
    @FXML
    private TextField tfWeightProductWeightGeneralArea;
    @FXML
    private TextField tfWeightProductWeightSelected;
    @FXML
    private TextField tfWeightProductWeightTotal;
    @FXML
    private TextField tfWeightSelection;
    @FXML
    private TextField tfWeightStorage;
    @FXML
    private TextField tfWeightGeneralArea;
    @FXML
    private TextField tfWeightSelected;
    @FXML
    private TextField tfWeightTotal;

    /**
     * Latest rows from each entity item query, which are the input of calcTotal. For the three
     * tables the same list object also becomes the table's items. The selected list has no table.
     */
    private List<EntityItem> selectionEntityItemsList = new ArrayList<>();
    private List<EntityItem> storageEntityItemsList = new ArrayList<>();
    private List<EntityItem> generalAreaEntityItemsList = new ArrayList<>();
    private List<EntityItem> selectedEntityItemsList = new ArrayList<>();


    /**
     * Supplies the owner window for every dialog. It is set in init, which must run before any
     * reply arrives or any button handler runs.
     */
    private TabHolder tabHolder;
    private ContentTab contentTab;
    /**
     * Employee of the session, read once at construction. refreshContent uses its admin flag to
     * choose between the full affiliate list and the employee's own affiliates.
     */
    private Employee currEmployee;

    /**
     * Counts the replies still owed for the current batch. refreshContent and getList replace it
     * before sending. Each reply, or each counted error, counts it down, and totals or a deferred
     * reload run only when it is zero.
     */
    private CountDownLatch requestsToSent;

    /**
     * The single product found by the last lookup. It is null when the lookup was skipped or
     * matched zero or several products.
     */
    private Product product;
    /**
     * Set by refreshContent when a reload must wait for the filter cascade. It is cleared by
     * whichever cascade reply starts getList, and by every product or entity item reply.
     */
    private boolean listRequest = false;
    /**
     * Becomes true at the first search and is never reset. Until then, sort changes and refreshes
     * do not load the tables.
     */
    private boolean searchDown = false;

    /**
     * Ids that were checked before the current reload, as comma-joined strings. Once a new list
     * arrives, the response handlers re-check the items whose id appears in these strings.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String areaSearchIds;
    private String placeSearchIds;

    /**
     * refreshContent dereferences currEmployee and its user, so the session must hold an employee
     * before this controller is created.
     */
    public ReportsProductsRemaindersListController() {
        currEmployee = Session.getInstance().getEmployee();
    }

    /**
     * Joins the ids of the checked affiliates with commas, so checks on ids A and B give "A,B".
     * The comma is added only when the builder already has text, so there is never a leading
     * separator. With nothing checked it returns null, which every caller reads as "no filter".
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
     * Same joining as getAffiliateIds, over the checked warehouses.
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
     * Same joining, over the checked storage areas.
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
        }
        return null;
    }

    /**
     * Same joining, over the checked storage places.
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
        }
        return null;
    }

    /**
     * Reloads the affiliate list and, through the cascade, the lower lists. It then restores the
     * earlier checks and, after a first search, the tables. The checked ids are captured first,
     * because each level's reload clears the checks of its combo box before the reply re-applies
     * them.
     */
    public void refreshContent(List<String> changedObjectNames) {
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        areaSearchIds = getAreaIds();
        placeSearchIds = getPlaceIds();

        int requestCount = 0;

        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;

        // Only these object changes touch the filter lists, and an empty list means refresh
        // everything. For example, ["warehouse"] gives true, while ["product"] gives false, so
        // nothing is requested and the latch count stays 0.
        boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate") || changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            // One reply is expected for the affiliate list itself.
            requestCount++;
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        // Each level that had checks will, once restored, request the level below it, so each adds
        // one expected reply. With affiliates and warehouses checked but no areas, the expected
        // replies are the affiliate, warehouse and area lists, giving a count of 3.
        if (affiliateChange && affiliateSearchIds != null) {
            requestCount++;
        }
        if (affiliateChange && warehouseSearchIds != null) {
            requestCount++;
        }
        if (affiliateChange && areaSearchIds != null) {
            requestCount++;
        }

        // Must be set before the requests go out, because a reply counts down whatever latch the
        // field holds when it arrives.
        requestsToSent = new CountDownLatch(requestCount);

        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }

        // Tables are reloaded on refresh only after a first search, and only with warehouses
        // checked, since getList without them just empties the tables.
        if (searchDown) {
            if (warehouseSearchIds != null) {
                // With filter requests in flight, the load is deferred to the reply that completes
                // the cascade. With none, as in the ["product"] case above, it runs at once.
                if (requestCount != 0) {
                    listRequest = true;
                } else {
                    requestsToSent = new CountDownLatch(1);
                    getList();
                }
            } else {
                // Drops any deferred load left over from an earlier refresh.
                listRequest = false;
            }
        }
    }


    /**
     * Wires the cascade and prepares the tables. When a combo box popup closes, the level below is
     * reloaded from its checks or, with nothing checked, all lower levels are emptied. Each table
     * then gets its cached view metadata, this controller as sort listener and row handler, and
     * the default cursor.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            // The lower-level ids are saved before loadWarehouses clears their checks, so matching
            // items are re-checked when the new lists arrive. affiliateSearchIds itself is not
            // changed here.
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

        cbWarehouse.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            // Area and place ids are saved before loadStorageAreas clears them, for the same
            // re-checking on reply.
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

        cbArea.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            // Place ids are saved before loadStoragePlaces clears them.
            String areaIds = getAreaIds();
            placeSearchIds = getPlaceIds();
            if (areaIds != null) {
                loadStoragePlaces(areaIds);
            } else {
                cbPlace.getCheckModel().clearChecks();
                cbPlace.getItems().clear();
            }
        });

        // Each table takes its own view metadata from the client cache, looked up by view name.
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
   }

    /**
     * Empties the warehouse, area and place lists and their checks before asking for the
     * warehouses of the given affiliates. This leaves no lower level holding items from the old
     * selection. The reply refills the warehouses and re-checks the saved ones.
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
     * Empties the area and place levels before asking for the areas of the given warehouses.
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
     * Empties the place level before asking for the places of the given areas.
     */
    private void loadStoragePlaces(String areaIds) {
        cbPlace.getCheckModel().clearChecks();
        cbPlace.getItems().clear();
        GetStoragePlaceAreasListRequest req = new GetStoragePlaceAreasListRequest(areaIds, this, REQ_STORAGE_PLACE_AREA_LIST);
        req.makeRequest();
    }

    /**
     * Builds and sends up to five requests: an optional product lookup and four entity item
     * queries. The queries share the same product, location and date filters, and each adds its
     * own flag. Without a checked warehouse it only empties the three tables and sends nothing, so
     * the totals fields keep their last values.
     */
    public void getList() {

        if (getWarehouseIds() == null) {
            tblSelectionEntityItems.getItems().clear();
            tblStorageEntityItems.getItems().clear();
            tblGeneralAreaEntityItems.getItems().clear();
            return;
        }

        // Formats the date pickers' values as four-digit year, month and day separated by hyphens.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        FilteredTableRequest params = new FilteredTableRequest();
        // The product lookup uses the keys article_number, product_name and ean. The entity item
        // queries below use productArticle, productName and ean for the same inputs.
        Map<String, Object> filterMap = params.getFilterMap();

        // find product
        if (tfProductArticle.getText().trim() != null && !tfProductArticle.getText().trim().equals("")) {
            filterMap.put("article_number", tfProductArticle.getText().trim());
        }
        if (tfProductName.getText().trim() != null && !tfProductName.getText().trim().equals("")) {
            filterMap.put("product_name", tfProductName.getText().trim());
        }
        if (tfEan.getText().trim() != null && !tfEan.getText().trim().equals("")) {
            filterMap.put("ean", tfEan.getText().trim());
        }
        params.setFilterMap(filterMap);
        params.setOrder(null);
        params.setStart(0);
        params.setCount(-1);

        // filter entity items
        List<String> order = tblSelectionEntityItems.getSort();

        // Each table's query is ordered by that table's current sort, so a sort change in one
        // table reorders only that table's rows.
        FilteredTableRequest selectionParams = new FilteredTableRequest();
        Map<String, Object> selectionFilterMap = selectionParams.getFilterMap();

        // Read once and shared by all four queries, so they filter on the same selection.
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaIds = getAreaIds();
        String placeIds = getPlaceIds();

        if (tfProductArticle.getText().trim() != null && !tfProductArticle.getText().trim().equals("")) {
            selectionFilterMap.put("productArticle", tfProductArticle.getText());
        }
        if (tfProductName.getText().trim() != null && !tfProductName.getText().trim().equals("")) {
            selectionFilterMap.put("productName", tfProductName.getText());
        }
        if (tfEan.getText().trim() != null && !tfEan.getText().trim().equals("")) {
            selectionFilterMap.put("ean", tfEan.getText().trim());
        }
        if (afiliateIds != null) {
            selectionFilterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            selectionFilterMap.put("warehouseIds", warehouseIds);
        }
        if (areaIds != null) {
            selectionFilterMap.put("areaIds", areaIds);
        }
        if (placeIds != null) {
            selectionFilterMap.put("placeIds", placeIds);
        }
        // Marks this as the selection-table query. The other three queries put storageArea,
        // generalArea or onlySelected here instead.
        selectionFilterMap.put("selection",true);
        if (dpdateFrom.getValue() != null) {
            selectionFilterMap.put("fromDate", dpdateFrom.getValue().format(df));
        }
        if (dpdateTo.getValue() != null) {
            selectionFilterMap.put("toDate", dpdateTo.getValue().format(df));
        }

        selectionParams.setFilterMap(selectionFilterMap);
        selectionParams.setOrder(order);
        selectionParams.setStart(0);
        selectionParams.setCount(-1);

        // filter storage entity items
        order = tblStorageEntityItems.getSort();
        FilteredTableRequest storageParams = new FilteredTableRequest();
        Map<String, Object> storageFilterMap = storageParams.getFilterMap();

        if (tfProductArticle.getText().trim() != null && !tfProductArticle.getText().trim().equals("")) {
            storageFilterMap.put("productArticle", tfProductArticle.getText());
        }
        if (tfProductName.getText().trim() != null && !tfProductName.getText().trim().equals("")) {
            storageFilterMap.put("productName", tfProductName.getText());
        }
        if (tfEan.getText().trim() != null && !tfEan.getText().trim().equals("")) {
            storageFilterMap.put("ean", tfEan.getText().trim());
        }
        if (afiliateIds != null) {
            storageFilterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            storageFilterMap.put("warehouseIds", warehouseIds);
        }
        if (areaIds != null) {
            storageFilterMap.put("areaIds", areaIds);
        }
        if (placeIds != null) {
            storageFilterMap.put("placeIds", placeIds);
        }
        // Marks the storage-table query.
        storageFilterMap.put("storageArea",true);
        if (dpdateFrom.getValue() != null) {
            storageFilterMap.put("fromDate", dpdateFrom.getValue().format(df));
        }
        if (dpdateTo.getValue() != null) {
            storageFilterMap.put("toDate", dpdateTo.getValue().format(df));
        }

        storageParams.setFilterMap(storageFilterMap);
        storageParams.setOrder(order);
        storageParams.setStart(0);
        storageParams.setCount(-1);

        // filter generalarea entity items
        order = tblGeneralAreaEntityItems.getSort();
        FilteredTableRequest generalareaParams = new FilteredTableRequest();
        Map<String, Object> generalareaFilterMap = generalareaParams.getFilterMap();

        if (tfProductArticle.getText().trim() != null && !tfProductArticle.getText().trim().equals("")) {
            generalareaFilterMap.put("productArticle", tfProductArticle.getText());
        }
        if (tfProductName.getText().trim() != null && !tfProductName.getText().trim().equals("")) {
            generalareaFilterMap.put("productName", tfProductName.getText());
        }
        if (tfEan.getText().trim() != null && !tfEan.getText().trim().equals("")) {
            generalareaFilterMap.put("ean", tfEan.getText().trim());
        }
        if (afiliateIds != null) {
            generalareaFilterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            generalareaFilterMap.put("warehouseIds", warehouseIds);
        }
        if (areaIds != null) {
            generalareaFilterMap.put("areaIds", areaIds);
        }
        if (placeIds != null) {
            generalareaFilterMap.put("placeIds", placeIds);
        }
        // Marks the general-area-table query.
        generalareaFilterMap.put("generalArea",true);
        if (dpdateFrom.getValue() != null) {
            generalareaFilterMap.put("fromDate", dpdateFrom.getValue().format(df));
        }
        if (dpdateTo.getValue() != null) {
            generalareaFilterMap.put("toDate", dpdateTo.getValue().format(df));
        }

        generalareaParams.setFilterMap(generalareaFilterMap);
        generalareaParams.setOrder(order);
        generalareaParams.setStart(0);
        generalareaParams.setCount(-1);



        // filter selected entity items
        FilteredTableRequest selectedParams = new FilteredTableRequest();
        Map<String, Object> selectedFilterMap = selectedParams.getFilterMap();

        if (tfProductArticle.getText().trim() != null && !tfProductArticle.getText().trim().equals("")) {
            selectedFilterMap.put("productArticle", tfProductArticle.getText());
        }
        if (tfProductName.getText().trim() != null && !tfProductName.getText().trim().equals("")) {
            selectedFilterMap.put("productName", tfProductName.getText());
        }
        if (tfEan.getText().trim() != null && !tfEan.getText().trim().equals("")) {
            selectedFilterMap.put("ean", tfEan.getText().trim());
        }
        if (afiliateIds != null) {
            selectedFilterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            selectedFilterMap.put("warehouseIds", warehouseIds);
        }
        if (areaIds != null) {
            selectedFilterMap.put("areaIds", areaIds);
        }
        if (placeIds != null) {
            selectedFilterMap.put("placeIds", placeIds);
        }
        // Marks the query whose rows feed only the Selected totals.
        selectedFilterMap.put("onlySelected",true);
        if (dpdateFrom.getValue() != null) {
            selectedFilterMap.put("fromDate", dpdateFrom.getValue().format(df));
        }
        if (dpdateTo.getValue() != null) {
            selectedFilterMap.put("toDate", dpdateTo.getValue().format(df));
        }

        selectedParams.setFilterMap(selectedFilterMap);
        // No order is sent, because these rows are only summed by calcTotal and never shown.
        selectedParams.setOrder(null);
        selectedParams.setStart(0);
        selectedParams.setCount(-1);

        PostReportsProductsRemaindersRequest req = null;
        // Sent only when a product field is filled. Its reply fills the product fields and the
        // product field.
        if (filterMap.size() > 0) {
            req = new PostReportsProductsRemaindersRequest(params, "P", this, REQ_PRODUCT_LIST);
        }
        PostEntityItemsListRequest selectionRequest

                = new PostEntityItemsListRequest(selectionParams, this, REQ_SELECTION_ENTITYITEM_FILTERED_LIST);
        PostEntityItemsListRequest storageRequest

                = new PostEntityItemsListRequest(storageParams, this, REQ_STORAGE_ENTITYITEM_FILTERED_LIST);
        PostEntityItemsListRequest generalAreaRequest

                = new PostEntityItemsListRequest(generalareaParams, this, REQ_GENERALAREA_ENTITYITEM_FILTERED_LIST);
        PostEntityItemsListRequest selectedRequest

                = new PostEntityItemsListRequest(selectedParams, this, REQ_SELECTED_ENTITYITEM_FILTERED_LIST);

        // The latch counts exactly the requests sent below: five with the product lookup, four
        // without. It is set before any makeRequest so that a fast reply cannot count down the
        // previous latch.
        if (filterMap.size() > 0) {
            requestsToSent = new CountDownLatch(5);
        } else {
            requestsToSent = new CountDownLatch(4);
            // Without a lookup, no product reply will clear the product fields, so they are
            // cleared here.
            product = null;
            tfProductArticleSelection.setText("");
            tfProductNameSelection.setText("");
            tfProductArticleStorage.setText("");
            tfProductNameStorage.setText("");
            tfProductArticleGeneralArea.setText("");
            tfProductNameGeneralArea.setText("");
            tfProductArticleTotal.setText("");
            tfProductNameTotal.setText("");
        }

        if (filterMap.size() > 0) {
            req.makeRequest();
        }
        selectionRequest.makeRequest();
        storageRequest.makeRequest();
        generalAreaRequest.makeRequest();
        selectedRequest.makeRequest();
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
     * Selects the row whose id equals the given one, so a selection survives the table's items
     * being replaced. If no row matches, nothing is selected.
     */
    private void selectObjectById(ModelTable<EntityItem> table, UUID id) {
        ObservableList<EntityItem> rows = table.getItems();
        for (EntityItem item : rows) {
            if (item.getId().equals(id)) {
                table.getSelectionModel().select(item);
                return;
            }
        }
    }

    /**
     * Dispatches each reply by its key. Filter-list replies refill a combo box, re-check earlier
     * choices and ask for the next level. Product and entity item replies fill fields and tables
     * and trigger totals once the latch is zero. The count-down happens on the calling thread
     * before any UI change, and the UI changes are posted to the FX thread with Platform.runLater.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if ((REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE))) {
            List<Affiliate> affiliateList = (List) resultInstance;
            ObservableList<Affiliate> rows
                    = FXCollections.observableArrayList(affiliateList);
            // Counted down before the UI task runs, even though the warehouse request this reply
            // may trigger is sent later from that task. refreshContent already counted that
            // request in the latch.
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                // A lone affiliate is always checked. Otherwise an item is re-checked when its id
                // string occurs in the saved comma-joined ids.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else if (affiliateSearchIds != null) {
                    for (int i = 0; i < affiliateList.size(); i++) {
                        if (affiliateSearchIds != null && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                            cbAffiliate.getCheckModel().check(i);
                        }
                    }
                }

                // Loading warehouses from the checks just restored continues the cascade. With
                // nothing checked, the cascade stops here.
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
            logger.debug("Affiliates loaded...RepostsProductsRemaindersLisController");
        }

        // Warehouse reply, handled the same way one level down. It refills the list, checks a lone
        // warehouse or restores the saved checks, and then loads areas for the result.
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List) resultInstance;
            ObservableList<Warehouse> rows
                    = FXCollections.observableArrayList(warehouseList);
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

                // The area request sent here was counted by refreshContent when warehouses had
                // been checked.
                String warehouseIds = getWarehouseIds();
                if (warehouseIds != null) {
                    loadStorageAreas(warehouseIds);
                }

                // The list is reloaded here only when no warehouse stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList();
                }
            });
            logger.debug("Warehouses loaded...RepostsProductsRemaindersLisController");
        }

        // Storage area reply. The rows arrive as ClientStorageArea, a subtype accepted by the
        // StorageArea combo box.
        if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
            List<ClientStorageArea> storageAreasList = (List) resultInstance;
            ObservableList<ClientStorageArea> rows
                    = FXCollections.observableArrayList(storageAreasList);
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

                // Continues to the place level when any area is checked.
                String areaIds = getAreaIds();
                if (areaIds != null) {
                    loadStoragePlaces(areaIds);
                }

                // Starts a deferred load when no area stays checked although some were saved,
                // because no place request will follow to finish the cascade.
                if (listRequest && areaIds == null && areaSearchIds != null) {
                    listRequest = false;
                    getList();
                }
            });

            logger.debug("Storageareas loaded RepostsProductsRemaindersLisController");
        }

        // Places are the last level. Saved checks are restored first and a lone place is checked
        // afterwards, so a single place ends up checked either way.
        if (reqKey.equals(REQ_STORAGE_PLACE_AREA_LIST)) {
            List<ClientStoragePlace> storagePlaceList = (List) resultInstance;
            ObservableList<ClientStoragePlace> rows
                    = FXCollections.observableArrayList(storagePlaceList);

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

                if (storagePlaceList.size() == 1) {
                    cbPlace.getCheckModel().check(0);
                }

                // A deferred load starts here when places are involved and the checks differ from
                // the saved ones, including when none could be restored. When they match exactly,
                // for example "p1,p2" saved and "p1,p2" restored, getList is left to the latch
                // check at the end of this method.
                if (listRequest) {
                    String placeIds = getPlaceIds();
                    if (placeIds != null || placeSearchIds != null) {
                        if (placeIds == null || !placeIds.equals(placeSearchIds)) {
                            listRequest = false;
                            getList();
                        }
                    }
                }
            });
            logger.debug("StoragePlaces loaded RepostsProductsRemaindersLisController");
        }

        // Product lookup reply. Exactly one row fills the product fields. Zero or several rows
        // clear them, and zero rows also shows a not-found error dialog.
        if (reqKey.equals(REQ_PRODUCT_LIST)) {

            FilteredTableResponse<Product> resp = (FilteredTableResponse<Product>) resultInstance;
            ObservableList<Product> rows
                    = FXCollections.observableArrayList(resp.getRows());

            // A product or entity item reply means getList is already running, so any deferred
            // load is dropped.
            listRequest = false;
            requestsToSent.countDown();

            if (rows.size() == 1) {
                product = rows.get(0);
                // A local copy keeps the value as it is now, because the field may be reassigned
                // before the UI task runs.
                Product found = product;
                Platform.runLater(() -> {
                    tfProductArticleSelection.setText(found.getArticleNumber());
                    tfProductNameSelection.setText(found.getProductName());
                    tfProductArticleStorage.setText(found.getArticleNumber());
                    tfProductNameStorage.setText(found.getProductName());
                    tfProductArticleGeneralArea.setText(found.getArticleNumber());
                    tfProductNameGeneralArea.setText(found.getProductName());
                    tfProductArticleTotal.setText(found.getArticleNumber());
                    tfProductNameTotal.setText(found.getProductName());
                });
            } else {
                product = null;
                Platform.runLater(() -> {
                    tfProductArticleSelection.setText("");
                    tfProductNameSelection.setText("");
                    tfProductArticleStorage.setText("");
                    tfProductNameStorage.setText("");
                    tfProductArticleGeneralArea.setText("");
                    tfProductNameGeneralArea.setText("");
                    tfProductArticleTotal.setText("");
                    tfProductNameTotal.setText("");
                });
                if (rows.size() == 0) {
                    Platform.runLater(() -> {
                        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.product.notfound"), ButtonType.OK);
                        alert.showAndWait();
                    });
                }
            }

            // Totals wait until every reply of the batch is in. Whichever reply's UI task sees a
            // zero count runs them.
            Platform.runLater(() -> {
                if (requestsToSent.getCount() == 0) {
                    calcTotal();
                }
            });

            logger.debug("Products loaded ReportsProductsRemaindersListController");

        }

        // Selection table reply. The rows replace the table's items and the previously selected
        // row is selected again by id. For 12 rows the label reads the "common.browsing" text, " 1
        // - 12 ", the "common.from" text and " 12". For no rows it reads " 0 - 0 " and " 0".
        if (reqKey.equals(REQ_SELECTION_ENTITYITEM_FILTERED_LIST)) {
            FilteredTableResponse<EntityItem> resp = (FilteredTableResponse<EntityItem>) resultInstance;
            logger.debug("resultInstance"+resultInstance);
            ObservableList<EntityItem> rows
                    = FXCollections.observableArrayList(resp.getRows());
            // Kept for calcTotal. The same list object becomes the table's items below.
            selectionEntityItemsList = (List<EntityItem>) rows;
            listRequest = false;
            requestsToSent.countDown();
            Platform.runLater(() -> {
                // The selection is read before the items are replaced, so that it can be restored
                // by id afterwards.
                EntityItem entityItem = tblSelectionEntityItems.getSelectionModel().getSelectedItem();
                tblSelectionEntityItems.getItems().clear();
                tblSelectionEntityItems.setItems(rows);
                tblSelectionEntityItems.refresh();
                lCountRowsSelectionList.setText(Translation.translate("common.browsing") + (rows.size() > 0 ? " 1" : " 0") + " - " + rows.size() + " " + Translation.translate("common.from") + " " + rows.size());
                if (entityItem != null) {
                    selectObjectById(tblSelectionEntityItems, entityItem.getId());
                }
                if (requestsToSent.getCount() == 0) {
                    calcTotal();
                }
            });
            logger.debug("Selected list loaded ReportsProductsRemaindersListController");
        }

        // Storage table reply, handled like the selection table.
        if (reqKey.equals(REQ_STORAGE_ENTITYITEM_FILTERED_LIST)) {
            FilteredTableResponse<EntityItem> resp = (FilteredTableResponse<EntityItem>) resultInstance;
            ObservableList<EntityItem> rows
                    = FXCollections.observableArrayList(resp.getRows());
            storageEntityItemsList = (List<EntityItem>) rows;
            listRequest = false;
            requestsToSent.countDown();
            Platform.runLater(() -> {
                EntityItem entityItem = tblStorageEntityItems.getSelectionModel().getSelectedItem();
                tblStorageEntityItems.getItems().clear();
                tblStorageEntityItems.setItems(rows);
                tblStorageEntityItems.refresh();
                lCountRowsStorageList.setText(Translation.translate("common.browsing") + (rows.size() > 0 ? " 1" : " 0") + " - " + rows.size() + " " + Translation.translate("common.from") + " " + rows.size());
                if (entityItem != null) {
                    selectObjectById(tblStorageEntityItems, entityItem.getId());
                }
                if (requestsToSent.getCount() == 0) {
                    calcTotal();
                }
            });
            logger.debug("Storage list loaded ReportsProductsRemaindersListController");
        }

        // General area table reply, handled like the selection table.
        if (reqKey.equals(REQ_GENERALAREA_ENTITYITEM_FILTERED_LIST)) {
            FilteredTableResponse<EntityItem> resp = (FilteredTableResponse<EntityItem>) resultInstance;
            ObservableList<EntityItem> rows
                    = FXCollections.observableArrayList(resp.getRows());
            generalAreaEntityItemsList = (List<EntityItem>) rows;
            listRequest = false;
            requestsToSent.countDown();
            Platform.runLater(() -> {
                EntityItem entityItem = tblGeneralAreaEntityItems.getSelectionModel().getSelectedItem();
                tblGeneralAreaEntityItems.getItems().clear();
                tblGeneralAreaEntityItems.setItems(rows);
                tblGeneralAreaEntityItems.refresh();
                lCountRowsGeneralAreaList.setText(Translation.translate("common.browsing") + (rows.size() > 0 ? " 1" : " 0") + " - " + rows.size() + " " + Translation.translate("common.from") + " " + rows.size());
                if (entityItem != null) {
                    selectObjectById(tblGeneralAreaEntityItems, entityItem.getId());
                }
                if (requestsToSent.getCount() == 0) {
                    calcTotal();
                }
            });
            logger.debug("General area list loaded ReportsProductsRemaindersListController");
        }

        // The onlySelected rows only feed the Selected totals, so no table is touched.
        if (reqKey.equals(REQ_SELECTED_ENTITYITEM_FILTERED_LIST)) {
            FilteredTableResponse<EntityItem> resp = (FilteredTableResponse<EntityItem>) resultInstance;
            ObservableList<EntityItem> rows
                    = FXCollections.observableArrayList(resp.getRows());
            selectedEntityItemsList = (List<EntityItem>) rows;
            listRequest = false;
            requestsToSent.countDown();
            Platform.runLater(() -> {
                if (requestsToSent.getCount() == 0) {
                    calcTotal();
                }
            });
            logger.debug("Selected list loaded ReportsProductsRemaindersListController");
        }


        // Reached by every reply, including replies with no branch, such as the metadata save.
        // While replies are still owed, it returns. Otherwise the await returns at once because
        // the count is already zero, and a still-pending deferred load starts on the FX thread.
        if (requestsToSent.getCount() > 0) {
            return;
        }
        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Posted after the branch's own UI task. It therefore sees listRequest after that task may
        // have cleared it and started getList, so a second load is not started.
        Platform.runLater(() -> {
            if (listRequest) {
                getList();
            }
        });

    }

    /**
     * Counts a failed filter-list request in the latch, then shows the server's message in an
     * error dialog.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        boolean affiliateFailed = REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey);
        boolean warehouseFailed = affiliateFailed || REQ_WAREHOUSE_LIST.equals(reqKey);
        boolean areaFailed = warehouseFailed || REQ_STORAGEAREA_FOR_WAREHOUSE_LIST.equals(reqKey);
        if (areaFailed || REQ_STORAGE_PLACE_AREA_LIST.equals(reqKey)) {
            // A failed filter list counts as answered, together with the dependent lists it
            // would have requested.
            requestsToSent.countDown();
            // Each further count stands for the request the failed level would have sent next.
            // Example: the affiliate list fails after a refresh with affiliates and warehouses
            // saved but no areas, giving 1 + 1 + 1 = 3, the same count refreshContent set for that
            // case. Counting down an exhausted latch has no effect.
            if (affiliateFailed && affiliateSearchIds != null) requestsToSent.countDown();
            if (warehouseFailed && warehouseSearchIds != null) requestsToSent.countDown();
            if (areaFailed && areaSearchIds != null) requestsToSent.countDown();
            // If this error was the last reply owed, a deferred load starts now, because no
            // responseDone will start it.
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList();
                    }
                });
            }
        }
        // The error message is expected to hold a ServerResponse in JSON. If it does not parse,
        // it is shown as it is.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // A message that readValue rejects with IllegalArgumentException falls back in the
            // same way as text that is not valid JSON.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg;
        if (resp != null) {
            // When data is present, the translated text is used as a format string with the data.
            // If formatting fails for any reason, the plain translation is shown.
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
            // The localized message is preferred. The unknown-error text is used only when both
            // messages are null.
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
     * From now on, sorts and refreshes also reload the tables.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        getList();
    }

    /**
     * Opens the balance import dialog modally. The tables are not reloaded after it closes.
     */
    public void handleImportButton(ActionEvent actionEvent) {
        ImportProductBalanceDialog dlg = new ImportProductBalanceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
    }

    /**
     * Row actions from the interface do nothing in this report.
     */
    @Override
    public void editObject(Product object) {

    }

    @Override
    public void removeObject(Product object) {

    }

    /**
     * A sort change in any table reloads all four queries, since getList reads the current sort of
     * every table.
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        if (!searchDown) {
            return;
        }
        getList();
    }

    /**
     * Writes the selection table to a new temporary .xlsx file and opens it with the desktop's
     * default handler. I/O failures are rethrown as unchecked exceptions from the button handler.
     */
    public void handleExportSelectionListButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("SelectionEntityItemsList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblSelectionEntityItems);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * Same export flow, for the storage table.
     */
    public void handleExportStorageListButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("StorageEntityItemsList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblStorageEntityItems);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same export flow, for the general area table.
     */
    public void handleExportGeneralAreaListButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("GeneralAreaEntityItemsList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblGeneralAreaEntityItems);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Edits the selection table's column settings. The dialog always sees the metadata as
     * list-view-only and not selectable, and the table's own two flags are put back whether the
     * dialog is confirmed or not.
     */
    public void handleSelectionListSettingsButton(ActionEvent actionEvent) {//Настройки таблицы Selection
        ModelMetaData md = tblSelectionEntityItems.getMetaData();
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
            // The rows are copied before the table is re-initialized with the new metadata and
            // then added back. The change time is set on each copy explicitly.
            List<EntityItem> items = new ArrayList<>();
            for (EntityItem item : tblSelectionEntityItems.getItems()) {
                items.add(new EntityItem(item));
                items.get(items.size() - 1).setChangeTime(item.getChangeTime());
            }
            tblSelectionEntityItems.setItems(FXCollections.<EntityItem>observableArrayList());
            tblSelectionEntityItems.init(md, this);
            tblSelectionEntityItems.getItems().addAll(items);
            tblSelectionEntityItems.refresh();
            tblSelectionEntityItems.updateWidth(tblSelectionEntityItems.getWidth());
            tblSelectionEntityItems.setCursor(Cursor.DEFAULT);

            // Save changed settings
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            // The save reply has no branch in responseDone and only reaches its final latch check.
            // A failure shows the usual error dialog.
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Same settings flow, for the storage table.
     */
    public void handleStorageListSettingsButton(ActionEvent actionEvent) {//Настройки таблицы Storage
        ModelMetaData md = tblStorageEntityItems.getMetaData();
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
            List<EntityItem> items = new ArrayList<>();
            for (EntityItem item : tblStorageEntityItems.getItems()) {
                items.add(new EntityItem(item));
                items.get(items.size() - 1).setChangeTime(item.getChangeTime());
            }
            tblStorageEntityItems.setItems(FXCollections.<EntityItem>observableArrayList());
            tblStorageEntityItems.init(md, this);
            tblStorageEntityItems.getItems().addAll(items);
            tblStorageEntityItems.refresh();
            tblStorageEntityItems.updateWidth(tblStorageEntityItems.getWidth());
            tblStorageEntityItems.setCursor(Cursor.DEFAULT);

            // Save changed settings
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Same settings flow, for the general area table. Here the copies get no explicit change time.
     */
    public void handleGeneralAreaListSettingsButton(ActionEvent actionEvent) {//Настройки таблицы General Area
        ModelMetaData md = tblGeneralAreaEntityItems.getMetaData();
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
            List<EntityItem> items = new ArrayList<>();
            for (EntityItem item : tblGeneralAreaEntityItems.getItems()) {
                // Rows are copied and put back after the re-init, as in the other two settings
                // handlers.
                items.add(new EntityItem(item));
            }
            tblGeneralAreaEntityItems.setItems(FXCollections.<EntityItem>observableArrayList());
            tblGeneralAreaEntityItems.init(md, this);
            tblGeneralAreaEntityItems.getItems().addAll(items);
            tblGeneralAreaEntityItems.refresh();
            tblGeneralAreaEntityItems.updateWidth(tblGeneralAreaEntityItems.getWidth());
            tblGeneralAreaEntityItems.setCursor(Cursor.DEFAULT);

            // Save changed settings
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Fills every total field from the four kept lists. It sets text fields, so callers post it to
     * the FX thread with runLater. Entity counts are distinct entities, so items of entities E1,
     * E1 and E2 count as 2. Quantities and weights are sums with null counted as zero, and every
     * Total field adds selection, storage and general area only.
     */
    private void calcTotal() {
        // Figures are formatted with "%,.3f" in the default locale, so 1234.5 reads "1,234.500"
        // where a comma groups thousands.
        logger.debug("calcTotal ReportsProductsRemaindersListController");
        // calc count entities selection
        int selectionEntitiesCount = selectionEntityItemsList.stream().map(EntityItem::getEntity).collect(Collectors.toSet()).size();
        // calc count entities storage
        int storageEntitiesCount = storageEntityItemsList.stream().map(EntityItem::getEntity).collect(Collectors.toSet()).size();
        // calc count entities generalarea
        int generalEntitiesCount = generalAreaEntityItemsList.stream().map(EntityItem::getEntity).collect(Collectors.toSet()).size();
        // calc count entities selected
        int selectedEntitiesCount = selectedEntityItemsList.stream().map(EntityItem::getEntity).collect(Collectors.toSet()).size();
        // set result selection
        tfEntitiesSelection.setText(String.valueOf(selectionEntitiesCount));
        // set result storage
        tfEntitiesStorage.setText(String.valueOf(storageEntitiesCount));
        // set result generalarea
        tfEntitiesGeneralArea.setText(String.valueOf(generalEntitiesCount));
        // set result selected
        tfEntitiesSelected.setText(String.valueOf(selectedEntitiesCount));
        // set result total
        tfEntitiesTotal.setText(String.valueOf(selectionEntitiesCount + storageEntitiesCount + generalEntitiesCount));

        // calc quantity selection
        Double selectionQuantity = selectionEntityItemsList.stream().map(ei -> ei.getQuantity()).mapToDouble(n -> n != null ? n : 0d).sum();
        // calc quantity storage
        Double storageQuantity = storageEntityItemsList.stream().map(ei -> ei.getQuantity()).mapToDouble(n -> n != null ? n : 0d).sum();
        // calc quantity generalarea
        Double generalQuantity = generalAreaEntityItemsList.stream().map(ei -> ei.getQuantity()).mapToDouble(n -> n != null ? n : 0d).sum();
        // calc quantity selected
        Double selectedQuantity = selectedEntityItemsList.stream().map(ei -> ei.getQuantity()).mapToDouble(n -> n != null ? n : 0d).sum();
        // set result quantity selection
        tfQuantitySelection.setText(String.format("%,.3f", selectionQuantity));
        // set result quantity storage
        tfQuantityStorage.setText(String.format("%,.3f", storageQuantity));
        // set result quantity generalarea
        tfQuantityGeneralArea.setText(String.format("%,.3f", generalQuantity));
        // set result quantity selected
        tfQuantitySelected.setText(String.format("%,.3f", selectedQuantity));
        // set result quantity total
        tfQuantityTotal.setText(String.format("%,.3f", selectionQuantity + storageQuantity + generalQuantity));

        // other product weight selection
        Double selectionOtherProductWeight = 0d;
        // other product weight storage
        Double storageOtherProductWeight = 0d;
        // other product weight generalarea
        Double generalOtherProductWeight = 0d;
        // other product weight selected
        Double selectedOtherProductWeight = 0d;
        // weight product weight selection
        Double selectionWeightProductWeight = 0d;
        // weight product weight storage
        Double storageWeightProductWeight = 0d;
        // weight product weight generalarea
        Double generalWeightProductWeight = 0d;
        // weight product weight selected
        Double selectedWeightProductWeight = 0d;

        // Weight is split by the product's unit type. Type 2 goes to the weight-product sum and
        // any other type to the other-product sum, while items without a weight are skipped.
        // Example: weights 2.0 with type 2, 3.5 with type 1 and null give 2.000 and 3.500, and the
        // overall weight below is 5.500.
        for (EntityItem item : selectionEntityItemsList) {
            if (item.getWeight() == null) {
                continue;
            }
            // The product and its unit are dereferenced without a null check, so every weighted
            // item must carry a product with a unit.
            if (item.getProduct().getUnit().getUnitType() == 2) {
                selectionWeightProductWeight += item.getWeight();
                continue;
            }
            selectionOtherProductWeight += item.getWeight();
        }

        // Same split for the storage rows.
        for (EntityItem item : storageEntityItemsList) {
            if (item.getWeight() == null) {
                continue;
            }
            if (item.getProduct().getUnit().getUnitType() == 2) {
                storageWeightProductWeight += item.getWeight();
                continue;
            }
            storageOtherProductWeight += item.getWeight();
        }

        // Same split for the general area rows.
        for (EntityItem item : generalAreaEntityItemsList) {
            if (item.getWeight() == null) {
                continue;
            }
            if (item.getProduct().getUnit().getUnitType() == 2) {
                generalWeightProductWeight += item.getWeight();
                continue;
            }
            generalOtherProductWeight += item.getWeight();
        }

        // Same split for the selected rows, which appear only in the Selected fields.
        for (EntityItem item : selectedEntityItemsList) {
            if (item.getWeight() == null) {
                continue;
            }
            if (item.getProduct().getUnit().getUnitType() == 2) {
                selectedWeightProductWeight += item.getWeight();
                continue;
            }
            selectedOtherProductWeight += item.getWeight();
        }
        // set result other product weight selection
        tfOtherProductWeightSelection.setText(String.format("%,.3f", selectionOtherProductWeight));
        // set result other product weight storage
        tfOtherProductWeightStorage.setText(String.format("%,.3f", storageOtherProductWeight));
        // set result other product weight generalarea
        tfOtherProductWeightGeneralArea.setText(String.format("%,.3f", generalOtherProductWeight));
        // set result other product weight selected
        tfOtherProductWeightSelected.setText(String.format("%,.3f", selectedOtherProductWeight));
        // set result other product weight total
        tfOtherProductWeightTotal.setText(String.format("%,.3f", selectionOtherProductWeight + storageOtherProductWeight + generalOtherProductWeight));
        // set result weight product weight selection
        tfWeightProductWeightSelection.setText(String.format("%,.3f", selectionWeightProductWeight));
        // set result weight product weight storage
        tfWeightProductWeightStorage.setText(String.format("%,.3f", storageWeightProductWeight));
        // set result weight product weight generalarea
        tfWeightProductWeightGeneralArea.setText(String.format("%,.3f", generalWeightProductWeight));
        // set result weight product weight selected
        tfWeightProductWeightSelected.setText(String.format("%,.3f", selectedWeightProductWeight));
        // set result weight product weight total
        tfWeightProductWeightTotal.setText(String.format("%,.3f", selectionWeightProductWeight + storageWeightProductWeight + generalWeightProductWeight));

        // calc weight selection
        Double selectionWeight = selectionEntityItemsList.stream().map(ei -> ei.getWeight()).mapToDouble(n -> n != null ? n : 0d).sum();
        // calc weight storage
        Double storageWeight = storageEntityItemsList.stream().map(ei -> ei.getWeight()).mapToDouble(n -> n != null ? n : 0d).sum();
        // calc weight generalarea
        Double generalWeight = generalAreaEntityItemsList.stream().map(ei -> ei.getWeight()).mapToDouble(n -> n != null ? n : 0d).sum();
        // calc weight selected
        Double selectedWeight = selectedEntityItemsList.stream().map(ei -> ei.getWeight()).mapToDouble(n -> n != null ? n : 0d).sum();
        // set result weight selection
        tfWeightSelection.setText(String.format("%,.3f", selectionWeight));
        // set result weight storage
        tfWeightStorage.setText(String.format("%,.3f", storageWeight));
        // set result weight generalarea
        tfWeightGeneralArea.setText(String.format("%,.3f", generalWeight));
        // set result weight selected
        tfWeightSelected.setText(String.format("%,.3f", selectedWeight));
        // set result weight total
        tfWeightTotal.setText(String.format("%,.3f", selectionWeight + storageWeight + generalWeight));

    }

    /**
     * Resets the product fields, the dates and those combo levels that offer a choice. It does not
     * reload the tables, which keep their rows until the next search.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        tfProductArticle.setText("");
        tfProductName.setText("");
        tfEan.setText("");

        // A combo box with a single item keeps its check, since that item is auto-checked whenever
        // it is the only choice, unless the checks of the level above it are cleared. Only lists
        // with several items are reset.
        if (cbArea.getItems().size() > 1) {
            cbArea.getCheckModel().clearChecks();
            cbPlace.getCheckModel().clearChecks();
            cbPlace.getItems().clear();
        }

        // Affiliate checks are cleared only when there are several affiliates, so a lone affiliate
        // stays checked.
        if (cbAffiliate.getItems().size() > 1) {
            cbAffiliate.getCheckModel().clearChecks();
        }

        // Warehouse checks, together with the area and place checks below them, are cleared when
        // either affiliates or warehouses offer several items.
        if (cbAffiliate.getItems().size() > 1 ||
                cbWarehouse.getItems().size() > 1) {
            cbWarehouse.getCheckModel().clearChecks();
            cbArea.getCheckModel().clearChecks();
            cbPlace.getCheckModel().clearChecks();
        }

        // With several affiliates none stays checked, so all lower lists are emptied as well. The
        // ON_HIDDEN handlers refill them once the affiliate popup is closed with new checks.
        if (cbAffiliate.getItems().size() > 1) {
            cbWarehouse.getItems().clear();
            cbArea.getCheckModel().clearChecks();
            cbPlace.getCheckModel().clearChecks();
            cbArea.getItems().clear();
            cbPlace.getItems().clear();
        }
        tfProductArticle.setDisable(false);
        tfProductName.setDisable(false);
        tfEan.setDisable(false);
        // Clearing the dates removes fromDate and toDate from the next queries.
        dpdateFrom.setValue(null);
        dpdateTo.setValue(null);
    }
}
