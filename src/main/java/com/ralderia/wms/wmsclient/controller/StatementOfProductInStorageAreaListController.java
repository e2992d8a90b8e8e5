/*
 * Runs a tab that lists product statements per storage area, filtered by affiliate, warehouse,
 * area, article, name, product group, date range and order, with a detail table and quantity
 * totals. The filter combos cascade: checked affiliates load warehouses, and checked warehouses
 * load storage areas. Every network reply returns through responseDone, keyed by a request string,
 * and all UI work is handed to Platform.runLater. The requestsToSent latch counts outstanding
 * replies, and listRequest marks a main-list reload that waits until the filter lists settle.
 * Selecting a main row fetches its detail rows, and nothing loads into the main table until
 * searchDown is set by the first search.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ProductGroup;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StatementOfProductInStorageArea;
import com.ralderia.wms.common.model.StatementOfProductInStorageAreaDetail;
import com.ralderia.wms.common.model.StatementOfProductInStorageAreaTotal;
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
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehousesRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostStatementOfProductInStorageAreaDetailFilteredListRequest;
import com.ralderia.wms.wmsclient.net.request.PostStatementOfProductInStorageAreaFilteredListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostStatementOfProductInStorageAreaFilteredListRequest;
import com.ralderia.wms.wmsclient.net.request.PostStatementOfProductInStorageAreaTotalRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.DocOrderChoiceDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.ProductGroupChoiceDialog;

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
 * startRow, rowsCount, totalRows, loadedRows, lastScrollIndex, oldStartRow, oldRowsCount and
 * ROWS_PER_PAGE are not declared here, so they come from DataScrollableController and drive the
 * paging of the main table.
 */
public class StatementOfProductInStorageAreaListController extends DataScrollableController<StatementOfProductInStorageArea> implements ContentTabController,
        TableSortListener,
        NetworkCallback<Object>,
        ModelTableController<StatementOfProductInStorageArea> {

    private final Logger logger = LoggerFactory.getLogger(StatementOfProductInStorageAreaListController.class);

    /**
     * Each key tags one kind of request, so responseDone and responseError can tell which reply
     * arrived. The metadata save key has no branch in responseDone, so its reply only reaches the
     * latch check at the end of that method.
     */
    private final static String REQ_AFFILIATE_LIST = "affiliate_list";
    private final static String REQ_AFFILIATE_LIST_FOR_EMPLOYEE = "affiliate_list_for_employee";
    private final static String REQ_WAREHOUSE_LIST = "warehouse_list";
    private final static String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private final static String REQ_STATEMENTOFPRODUCTINSTORAGEAREA_LIST = "statementofproductinstoragearea_list";
    private final static String REQ_STATEMENTOFPRODUCTINSTORAGEAREA_LIST_EXPORT = "statementofproductinstoragearea_list_export";
    private final static String REQ_STATEMENTOFPRODUCTINSTORAGEAREADETAIL_LIST = "statementofproductinstorageareadetail_list";
    private final static String REQ_STATEMENTOFPRODUCTINSTORAGEAREA_TOTAL = "statementofproductinstoragearea_total";
    private final static String REQ_SAVE_MODELMETADATA = "modelmetada_save";

    /**
     * Holds the main table's metadata once init has finished. It is used for the permission
     * checks, getModelMetadataName and the hidden export table.
     */
    private ModelMetaData modelMetaData;

    @FXML
    BorderPane tablePane;

    @FXML
    Button bnExport;

    @FXML
    Label lCountRows;

    /**
     * Main paged table, one row per product and storage area. Its selection drives what the detail
     * table shows.
     */
    @FXML
    public ModelTable<StatementOfProductInStorageArea> tblStatementOfProductInStorageArea;

    /**
     * Detail rows for the product and area selected in the main table. It is filled by
     * getDetailList and is not paged.
     */
    @FXML
    public ModelTable<StatementOfProductInStorageAreaDetail> tblStatementOfProductInStorageAreaDetail;

    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;

    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;

    @FXML
    private CheckComboBox<ClientStorageArea> cbArea;

    @FXML
    private TextField tfArticle;

    @FXML
    private TextField tfName;

    @FXML
    private TextField tfGroup;

    @FXML
    private DatePicker dpDateFrom;

    @FXML
    private DatePicker dpDateTo;

    @FXML
    private CheckBox cbWithInArea;

    @FXML
    private CheckBox cbWithOutArea;

    @FXML
    private TextField tfOrderCode;

    @FXML
    private Label lStartQuantity;

    @FXML
    private Label lFinishQuantity;

    @FXML
    private Label lQuantityIncome;

    @FXML
    private Label lQuantityExpense;


    /**
     * productGroup is set together with tfGroup's text by handleProductGroupChoice and cleared
     * with it in handleClearFilter. docOrder, when set, replaces the typed order code in the
     * filter.
     */
    private ProductGroup productGroup;
    private DocOrder docOrder;




    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee;
    private boolean permissionToEdit;
    private boolean permissionToAdd;
    private boolean permissionToDelete;

    /**
     * listRequest is set by refreshContent when the reload has to wait for the filter lists. It is
     * cleared by whichever path calls getList, and also by the main-list reply. searchDown stays
     * false until the search button is pressed, and until then sorting and refreshes load nothing.
     */
    private boolean listRequest = false;
    private boolean searchDown = false;

    /**
     * Comma-joined ids saved before a combo's items are replaced, so the earlier checks can be
     * restored once the new list arrives.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String storageAreaSearchIds;

    // Tracks outstanding requests before a pending list reload
    private CountDownLatch requestsToSent;

    /**
     * Joins the checked affiliate ids with commas, in check order. For example, checked ids A and
     * B give "A,B". It returns null, never an empty string, when nothing is checked, and callers
     * test for null.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate a : affiliates) {
            if (!sb.toString().equals("")) sb.append(",");
            sb.append(a.getId().toString());
        }
        if (!sb.toString().equals("")) {
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Same comma-joined form as getAffiliateIds, applied to the checked warehouses, and null when
     * none is checked.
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
        } else {
            return null;
        }
    }

    /**
     * Same comma-joined form for checked storage areas, and null when none is checked.
     */
    private String getAreaIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<ClientStorageArea> areas = cbArea.getCheckModel().getCheckedItems();
        for (ClientStorageArea a : areas) {
            if (!sb.toString().equals("")) sb.append(",");
            sb.append(a.getId().toString());
        }
        if (!sb.toString().equals("")) {
            return sb.toString();
        } else {
            return null;
        }
    }


    /**
     * Must run before anything else in this controller, because it binds the tables, reads the
     * session employee and installs the combo and selection listeners.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        setTable(tblStatementOfProductInStorageArea);

        // The detail table is initialised with its own metadata first. The field is then
        // overwritten, so from here on modelMetaData refers to the main model.
        modelMetaData = ModelMetaDataCache.getInstance().get("statementofproductinstorageareadetail");
        tblStatementOfProductInStorageAreaDetail.init(modelMetaData, this);
        tblStatementOfProductInStorageAreaDetail.setCursor(Cursor.DEFAULT);

        modelMetaData = ModelMetaDataCache.getInstance().get("statementofproductinstoragearea");

        currEmployee = Session.getInstance().getEmployee();
        // Edit and add rights both come from WRITE, and delete rights come from DELETE.
        // permissionToEdit keeps its default false unless WRITE is held.
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        permissionToAdd = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToAdd = true;
        }
        permissionToDelete = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.DELETE)) {
            permissionToDelete = true;
        }



        // Closing the affiliate popup saves the current warehouse and area checks before
        // loadWarehouses clears them, so the warehouse reply can re-check them. With no affiliate
        // checked, both lower combos are emptied outright.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event ->  {
            String afiliateIds = getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            storageAreaSearchIds = getAreaIds();

            if (afiliateIds != null) {
                loadWarehouses(afiliateIds);
            } else {
                cbWarehouse.getCheckModel().clearChecks();
                cbArea.getCheckModel().clearChecks();

                cbWarehouse.getItems().clear();
                cbArea.getItems().clear();
            }
        } );

        // Same cascade one level down: the area checks are saved, then the areas are reloaded for
        // the checked warehouses or emptied.
        cbWarehouse.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String warehouseIds = getWarehouseIds();
            storageAreaSearchIds = getAreaIds();

            if (warehouseIds != null) {
                loadStorageAreas(warehouseIds);
            } else {
                cbArea.getCheckModel().clearChecks();

                cbArea.getItems().clear();
            }
        } );

        // The export button stays visible only when the employee holds both WRITE and DELETE on
        // the model.
        if (!permissionToEdit || !permissionToDelete) {
            bnExport.setVisible(false);
        }

        tblStatementOfProductInStorageArea.setSortListener(this);
        tblStatementOfProductInStorageArea.init(modelMetaData, this);
        tblStatementOfProductInStorageArea.setCursor(Cursor.DEFAULT);

        // A null selection, for example after the items are replaced, empties the detail table.
        // Any other selection requests that row's detail by product id and area id.
        tblStatementOfProductInStorageArea.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                tblStatementOfProductInStorageAreaDetail.getItems().clear();
            } else {
                getDetailList(newValue.getProduct().getId(), newValue.getArea().getId());
            }
        });
    }


    /**
     * An empty changedObjectNames means everything changed. The current checks are saved first,
     * and the affiliate list is requested again: all affiliates for an admin, otherwise only the
     * employee's own.
     */
    public void refreshContent(List<String> changedObjectNames) {
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        storageAreaSearchIds = getAreaIds();

        int requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;

        // Changes to warehouses or storage areas also restart the whole cascade from the affiliate
        // level.
        boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate")
                || changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea");

        if (affiliateChange) {
            if (affiliateChange) {
                requestCount++;
                if (currEmployee.getUser().isAdmin()) {
                    affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFILIATE_LIST);
                } else {
                    affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFILIATE_LIST_FOR_EMPLOYEE);
                }
            }
            // A second count is reserved for the warehouse reply that follows once saved affiliate
            // checks are restored. For example, a non-admin with two affiliates checked gets a
            // latch of 2.
            if (affiliateChange && affiliateSearchIds != null)
                requestCount++;
        }

        // The latch is replaced on every refresh, so any counts left from an earlier round are
        // dropped.
        requestsToSent = new CountDownLatch(requestCount);

        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }

        // While filter replies are pending, the reload is deferred through listRequest. Otherwise
        // it runs at once, and getList adds two to the fresh count of 1, so this latch starts at 3
        // for the list and total replies.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                getList(tblStatementOfProductInStorageArea.getSort(), startRow, rowsCount);
            }
        }


    }

    /**
     * Clears the warehouse checks and items before the request, so warehouses of unchecked
     * affiliates do not remain while the reply is awaited. The reply is handled under
     * REQ_WAREHOUSE_LIST.
     */
    private void loadWarehouses( String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();

        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest (affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Clears the area combo the same way, then requests areas for the given warehouses. The reply
     * is handled under REQ_STORAGEAREA_FOR_WAREHOUSE_LIST.
     */
    private void loadStorageAreas(String warehouseIds) {
        cbArea.getCheckModel().clearChecks();
        cbArea.getItems().clear();

        GetStorageAreaListForWarehousesRequest req = new GetStorageAreaListForWarehousesRequest (warehouseIds, this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Builds the filter from the widgets as they are now, not from the saved search ids, and adds
     * a key only when its filter is set. A null or empty order falls back to the table's current
     * sort.
     */
    @Override
    public void getList(List<String> order, int start, int count) {
        if (order == null || order.size() == 0) {
            order = tblStatementOfProductInStorageArea.getSort();
        }

        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaIds = getAreaIds();

        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        if (areaIds != null) {
            filterMap.put("areaIds", areaIds);
        }

        if (tfArticle.getText().trim() != null && !tfArticle.getText().trim().equals("")) {
            filterMap.put("productarticle", tfArticle.getText());
        }

        if (tfName.getText().trim() != null && !tfName.getText().trim().equals("")) {
            filterMap.put("productname", tfName.getText());
        }

        // The group id is read from productGroup whenever tfGroup holds non-blank text.
        if (!tfGroup.getText().isBlank()) {
            filterMap.put("productGroupId", productGroup.getId());
        }

        // Dates are sent as year-month-day strings in this pattern.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        if (dpDateFrom.getValue() != null) {
            filterMap.put("fromdate", dpDateFrom.getValue().format(df));
        }
        if (dpDateTo.getValue() != null) {
            filterMap.put("todate", dpDateTo.getValue().format(df));
        }

        if (cbWithInArea.isSelected()) {
            filterMap.put("withInArea", true);
        }

        if (cbWithOutArea.isSelected()) {
            filterMap.put("withOutArea", true);
        }
        // A chosen order is sent by id, and the typed order code is used only when no order was
        // picked from the dialog.
        if (docOrder != null) {
            filterMap.put("orderId", docOrder.getId().toString());
        } else if (tfOrderCode.getText() != null && !tfOrderCode.getText().equals("")){
            filterMap.put("orderCode", tfOrderCode.getText());
        }




        params.setFilterMap(filterMap);
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);

        // The list and the totals are requested with the same params, so the quantity labels match
        // the filtered rows.
        PostStatementOfProductInStorageAreaFilteredListRequest req = new PostStatementOfProductInStorageAreaFilteredListRequest(params, this, REQ_STATEMENTOFPRODUCTINSTORAGEAREA_LIST);
        PostStatementOfProductInStorageAreaTotalRequest reqTotal = new PostStatementOfProductInStorageAreaTotalRequest(params, this, REQ_STATEMENTOFPRODUCTINSTORAGEAREA_TOTAL);
        // Two is added to whatever count is left, one for each reply. The same monitor as
        // countDownRequests is held while the count is read and the latch replaced.
        synchronized (this) {
            requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 2);
        }
        req.makeRequest();
        reqTotal.makeRequest();
    }

    /**
     * Filters by product and area plus the same date range as the main list, with no sort or
     * paging. The reply does not count down the latch, so detail loads never gate a reload.
     */
    public void getDetailList(UUID productId, UUID areaId) {
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        filterMap.put("productId", productId);
        filterMap.put("areaId", areaId);

        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        if (dpDateFrom.getValue() != null) {
            filterMap.put("fromdate", dpDateFrom.getValue().format(df));
        }
        if (dpDateTo.getValue() != null) {
            filterMap.put("todate", dpDateTo.getValue().format(df));
        }

        params.setFilterMap(filterMap);

        PostStatementOfProductInStorageAreaDetailFilteredListRequest req = new PostStatementOfProductInStorageAreaDetailFilteredListRequest(params, this, REQ_STATEMENTOFPRODUCTINSTORAGEAREADETAIL_LIST);
        req.makeRequest();
    }

    @Override
    public boolean canBeClosed() {
        return true;
    }

    /**
     * Returns the main model's name, because init leaves modelMetaData pointing at the main model.
     */
    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    /**
     * Rows are new objects after each reload, so the match is by product id and area id rather
     * than by identity. The first match is selected, and nothing is selected when no row matches.
     */
    private void selectObjectById(UUID productId, UUID areaId) {
        ObservableList<StatementOfProductInStorageArea> rows = tblStatementOfProductInStorageArea.getItems();
        for (StatementOfProductInStorageArea e : rows) {
            if (e.getProduct().getId().equals(productId) && e.getArea().getId().equals(areaId)) {
                tblStatementOfProductInStorageArea.getSelectionModel().select(e);
                return;
            }
        }
    }

    /**
     * Synchronized so that a countdown does not interleave with getList reading the count and
     * replacing the latch.
     */
    private synchronized void countDownRequests() {
        requestsToSent.countDown();
    }

    /**
     * Dispatches on reqKey. Each branch casts the result on the calling thread and moves widget
     * changes into Platform.runLater. The latch is counted down before that UI work runs, so the
     * check at the end may see zero while the combos are still being filled.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // One affiliate is checked automatically. Otherwise the saved checks are restored by
        // testing each id with indexOf against the saved comma-joined string.
        if (REQ_AFFILIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFILIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            countDownRequests();
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);

                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else if (affiliateSearchIds != null){
                    for (int i = 0; i < affiliateList.size(); i++) {
                        if (affiliateSearchIds != null && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) cbAffiliate.getCheckModel().check(i);
                    }
                }

                // If any affiliate ends up checked, the warehouses are requested, which continues
                // the cascade.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }

                // The list is reloaded here only when no affiliate stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest) {
                    if (affiliateIds == null && affiliateSearchIds != null) {
                        listRequest = false;
                        getList(tblStatementOfProductInStorageArea.getSort(), startRow, rowsCount);
                    }
                }


            });
            logger.debug("Affiliates loaded...StatementOfProductInStorage");
        }

        // Mirrors the affiliate branch: it fills the warehouses, auto-checks a single one or
        // restores the saved checks, then requests areas when any warehouse is checked.
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            countDownRequests();
            Platform.runLater(() -> {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbWarehouse.getItems().addAll(rows);

                if (warehouseList.size() == 1) {
                    cbWarehouse.getCheckModel().check(0);
                } else if (warehouseSearchIds != null) {
                    for (int i = 0; i < warehouseList.size(); i++) {
                        if (warehouseSearchIds != null && warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0) cbWarehouse.getCheckModel().check(i);
                    }
                }

                String warehouseIds = getWarehouseIds();
                if (warehouseIds != null) {
                    loadStorageAreas(warehouseIds);
                }
                if (listRequest) {
                    if (warehouseIds == null && warehouseSearchIds != null) {
                        listRequest = false;
                        getList(tblStatementOfProductInStorageArea.getSort(), startRow, rowsCount);
                    }
                }
            });

            logger.debug("Warehouses loaded...StatementOfProductInStorage");
        }

        // Tare areas are skipped, and the single-item auto-check counts only the areas that were
        // added. This is the last level, so no further request follows.
        if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
            List<ClientStorageArea> storageAreasList = (List<ClientStorageArea>) resultInstance;
            ObservableList<ClientStorageArea> rows = FXCollections.observableArrayList(storageAreasList);
            countDownRequests();
            Platform.runLater(() -> {
                cbArea.getCheckModel().clearChecks();
                cbArea.getItems().clear();

                for (ClientStorageArea area : rows) {
                    if (area.isTareArea()) continue;
                    cbArea.getItems().add(area);
                }

                if (cbArea.getItems().size() == 1) {
                    cbArea.getCheckModel().check(0);
                } else {
                    for (int i = 0; i < cbArea.getItems().size(); i++) {
                        if (storageAreaSearchIds != null && storageAreaSearchIds.indexOf(cbArea.getItems().get(i).getId().toString()) >= 0) cbArea.getCheckModel().check(i);
                    }
                }

                String areaIds = getAreaIds();
                if (listRequest) {
                    if (areaIds == null && storageAreaSearchIds != null) {
                        listRequest = false;
                        getList(tblStatementOfProductInStorageArea.getSort(), startRow, rowsCount);
                    }
                }
            });
            logger.debug("Storageareas loaded StatementOfProductInStorage");
        }


        // Reply to getList. listRequest is cleared so the latch check at the end of this method
        // does not load the list a second time.
        if (reqKey.equals(REQ_STATEMENTOFPRODUCTINSTORAGEAREA_LIST)) {
            FilteredTableResponse<StatementOfProductInStorageArea> resp = (FilteredTableResponse<StatementOfProductInStorageArea>) resultInstance;
            ObservableList<StatementOfProductInStorageArea> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();
            // The flag is cleared because this reply is the reload itself.
            countDownRequests();
            listRequest = false;

            Platform.runLater(() -> {
                // startRow is taken from the reply, and the scroll position is read before the
                // items are replaced.
                totalRows = rowCount;
                startRow = resp.getStart();
                StatementOfProductInStorageArea e1 = tblStatementOfProductInStorageArea.getSelectionModel().getSelectedItem();

                lastScrollIndex = tblStatementOfProductInStorageArea.getFirstVisibleIndex();

                tblStatementOfProductInStorageArea.getItems().clear();
                tblStatementOfProductInStorageArea.setItems(rows);
                tblStatementOfProductInStorageArea.refresh();
                tblStatementOfProductInStorageArea.setCursor(Cursor.DEFAULT);

                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                // Shows a one-based range and the total count. For example, start 0 with 50 rows
                // loaded out of 120 reads "1 - 50 … 120", and an empty result reads "0 - 0".
                lCountRows.setText(Translation.translate("common.browsing") + " " + (totalRows > 0 ? startRow + 1 : 0) + " - " + (startRow + loadedRows) + " " + Translation.translate("common.from") + " " + totalRows);

                // Restores the previous selection or falls back to the first row. Either way the
                // selection listener then loads the matching detail rows.
                if (e1 != null) {
                    selectObjectById(e1.getProduct().getId(), e1.getArea().getId());
                }

                if (tblStatementOfProductInStorageArea.getSelectionModel().getSelectedItem() == null && tblStatementOfProductInStorageArea.getItems().size() > 0) tblStatementOfProductInStorageArea.getSelectionModel().select(tblStatementOfProductInStorageArea.getItems().get(0));

                addScrollBarListener();
            });
            logger.debug("WarehouseOperativeness loaded...StatementOfProductInStorage");
        }

        // Export reply: the rows go into a hidden ModelTable built with the main metadata, are
        // written to a temporary .xlsx file and opened with the desktop's default application.
        // This branch neither uses Platform.runLater nor counts down the latch.
        if (reqKey.equals(REQ_STATEMENTOFPRODUCTINSTORAGEAREA_LIST_EXPORT)) {
            FilteredTableResponse<StatementOfProductInStorageArea> resp = (FilteredTableResponse<StatementOfProductInStorageArea>) resultInstance;
            ObservableList<StatementOfProductInStorageArea> rows = FXCollections.observableArrayList(resp.getRows());

            File file = null;
            ModelTable<StatementOfProductInStorageArea> tblExport = new ModelTable<>();
            tblExport.init(modelMetaData, this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);


            // I/O failures while creating or opening the file are rethrown unchecked, so they
            // surface in the thread that delivered the reply.
            try {
                file = File.createTempFile("StatementOfProductInStorageAreaList", ".xlsx");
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

        // Replaces the detail rows wholesale with the reply, without touching the latch or the
        // selection.
        if (reqKey.equals(REQ_STATEMENTOFPRODUCTINSTORAGEAREADETAIL_LIST)) {
            List<StatementOfProductInStorageAreaDetail> resp = (List<StatementOfProductInStorageAreaDetail>) resultInstance;
            ObservableList<StatementOfProductInStorageAreaDetail> rows = FXCollections.observableArrayList(resp);

            Platform.runLater(() -> {
                tblStatementOfProductInStorageAreaDetail.getItems().clear();
                tblStatementOfProductInStorageAreaDetail.setItems(rows);
                tblStatementOfProductInStorageAreaDetail.refresh();
            });
        }

        // Each total is formatted with grouping and three decimals in the default locale. For
        // example, 1234.5 becomes "1,234.500" where the comma groups and the dot marks decimals. A
        // null value leaves its label empty.
        if (reqKey.equals(REQ_STATEMENTOFPRODUCTINSTORAGEAREA_TOTAL)) {
            StatementOfProductInStorageAreaTotal resp = (StatementOfProductInStorageAreaTotal) resultInstance;
            countDownRequests();

            Platform.runLater(() -> {
                lStartQuantity.setText(resp.getStartQuantity() != null ? String.format("%,.3f", resp.getStartQuantity()) : "");
                lFinishQuantity.setText(resp.getFinishQuantity() != null ? String.format("%,.3f", resp.getFinishQuantity()) : "");
                lQuantityIncome.setText(resp.getQuantityIncome() != null ? String.format("%,.3f", resp.getQuantityIncome()) : "");
                lQuantityExpense.setText(resp.getQuantityExpense() != null ? String.format("%,.3f", resp.getQuantityExpense()) : "");
            });
        }

        // Returns while replies are still outstanding. At zero the await returns immediately, and
        // the deferred reload is run on the FX thread if listRequest is still set.
        if (requestsToSent.getCount() > 0) return;
        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Platform.runLater(() -> {
            if (listRequest) {
                getList(tblStatementOfProductInStorageArea.getSort(), startRow, rowsCount);
            }
        });
    }

    /**
     * Empty, so requesting an edit on a statement row changes nothing.
     */
    @Override
    public void editObject(StatementOfProductInStorageArea object) {

    }

    /**
     * Empty, so removal requests are ignored in this list.
     */
    @Override
    public void removeObject(StatementOfProductInStorageArea object) {

    }

    /**
     * A failed filter-list request still releases its latch count, so a deferred reload is not
     * held back by the error. The error is then shown to the user.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        if (REQ_AFFILIATE_LIST.equals(reqKey) || REQ_AFFILIATE_LIST_FOR_EMPLOYEE.equals(reqKey)
                || REQ_WAREHOUSE_LIST.equals(reqKey) || REQ_STORAGEAREA_FOR_WAREHOUSE_LIST.equals(reqKey)) {
            countDownRequests();
            // A failed affiliate list never requests warehouses, so the warehouse count is released too.
            if ((REQ_AFFILIATE_LIST.equals(reqKey) || REQ_AFFILIATE_LIST_FOR_EMPLOYEE.equals(reqKey)) && affiliateSearchIds != null) countDownRequests();
            // When this error releases the last count, the pending reload runs as it would after a
            // successful reply.
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(tblStatementOfProductInStorageArea.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        // Expects the error message to hold a JSON ServerResponse. Text that cannot be parsed is
        // shown as it is.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg;
        // The translated message key is used as a format string when the reply carries data. If
        // formatting throws, the plain translation is shown instead.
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
            // Unparseable text falls back to the localized message, then the raw message, then a
            // generic translated error.
            if (error.getLocalizedMessage() != null || error.getMessage() != null) {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            } else {
                msg = Translation.translate("error.server.unknown");
            }
        }

        String finalMsg = msg;
        // The dialog is built on the FX thread and owned by the tab's window, and showAndWait
        // blocks only that event handler.
        Platform.runLater(()-> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Ignored before the first search. Otherwise paging resets to the first page of ROWS_PER_PAGE
     * rows, the old values are synced so scrolling does not see a change, and the list loads with
     * the new sort.
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        if (!searchDown)
            return;
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;
        getList(sortFields, startRow, rowsCount);
    }

    /**
     * Enter is ignored. Arrow and page keys go to handleScroll, which belongs to
     * DataScrollableController.
     */
    @FXML
    private void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            return;
        }
        if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP || ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    /**
     * Both checks return early, and no further branch follows them.
     */
    @FXML
    public void handleTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) {
            return;
        }
        if (tblStatementOfProductInStorageArea.checkMouseEventOnHeader(ev)) {
            return;
        }
    }

    /**
     * Marks that a search has been made, which enables later refreshes and sort changes, then
     * restarts from the first page with the table's current sort.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        handleSortChanged(tblStatementOfProductInStorageArea.getSort());
    }

    /**
     * Cancelling the dialog keeps the previous group and text. OK replaces both together.
     */
    public void handleProductGroupChoice() {
        ProductGroupChoiceDialog choiceDialog = new ProductGroupChoiceDialog(tabHolder.getOwnerWindow(), null);
        choiceDialog.showAndWait();
        if (ButtonType.OK.equals(choiceDialog.getResult())) {
            this.productGroup = choiceDialog.getProductGroup();
            tfGroup.setText(productGroup.getName());
        }
    }

    /**
     * A chosen order is shown by its toString and takes precedence over any typed code in getList
     * and the export.
     */
    public void handleOrderChoice() {
        DocOrderChoiceDialog choiceDialog = new DocOrderChoiceDialog(tabHolder.getOwnerWindow(), null);
        choiceDialog.showAndWait();
        if (ButtonType.OK.equals(choiceDialog.getResult())) {
            this.docOrder = choiceDialog.getDocOrder();
            tfOrderCode.setText(docOrder.toString());
        }
    }

    /**
     * Checks are kept in a combo with a single item, so a lone affiliate, warehouse or area stays
     * selected. For example, one affiliate with three warehouses keeps the affiliate check and
     * clears the warehouse checks. The lower lists are emptied only when several affiliates exist,
     * and the table is not reloaded.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        if (cbArea.getItems().size() > 1) cbArea.getCheckModel().clearChecks();
        if (cbAffiliate.getItems().size() > 1) cbAffiliate.getCheckModel().clearChecks();
        if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) cbWarehouse.getCheckModel().clearChecks();
        if (cbAffiliate.getItems().size() > 1) {
            cbWarehouse.getItems().clear();
            cbArea.getCheckModel().clearChecks();
            cbArea.getItems().clear();
        }

        tfArticle.setText("");
        tfName.setText("");
        dpDateFrom.setValue(null);
        dpDateTo.setValue(null);
        tfGroup.setText("");
        productGroup = null;
        this.affiliateSearchIds = null;
        this.warehouseSearchIds = null;
        this.storageAreaSearchIds = null;
        cbWithInArea.setSelected(false);
        cbWithOutArea.setSelected(false);
        tfOrderCode.setText("");
        docOrder = null;
    }

    /**
     * Uses the same filter rules as getList but sets no start or count. The reply is handled under
     * the export key in responseDone.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        List<String> order = tblStatementOfProductInStorageArea.getSort();

        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaIds = getAreaIds();

        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }
        if (areaIds != null) {
            filterMap.put("areaIds", areaIds);
        }

        if (tfArticle.getText().trim() != null && !tfArticle.getText().trim().equals("")) {
            filterMap.put("productarticle", tfArticle.getText());
        }

        if (tfName.getText().trim() != null && !tfName.getText().trim().equals("")) {
            filterMap.put("productname", tfName.getText());
        }

        if (!tfGroup.getText().isBlank()) {
            filterMap.put("productGroupId", productGroup.getId());
        }

        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        if (dpDateFrom.getValue() != null) {
            filterMap.put("fromdate", dpDateFrom.getValue().format(df));
        }
        if (dpDateTo.getValue() != null) {
            filterMap.put("todate", dpDateTo.getValue().format(df));
        }

        if (cbWithInArea.isSelected()) {
            filterMap.put("withInArea", true);
        }

        if (cbWithOutArea.isSelected()) {
            filterMap.put("withOutArea", true);
        }
        if (docOrder != null) {
            filterMap.put("orderId", docOrder.getId().toString());
        } else if (tfOrderCode.getText() != null && !tfOrderCode.getText().equals("")) {
            filterMap.put("orderCode", tfOrderCode.getText());
        }



        params.setFilterMap(filterMap);
        params.setOrder(order);

        PostStatementOfProductInStorageAreaFilteredListExportRequest req = new PostStatementOfProductInStorageAreaFilteredListExportRequest(params, this, REQ_STATEMENTOFPRODUCTINSTORAGEAREA_LIST_EXPORT);
        req.makeRequest();
    }

    /**
     * While the settings dialog is open, list-view-only and non-selectable are forced, and the
     * original flags are restored whether it is confirmed or cancelled. On OK the table is
     * re-initialised with the edited metadata and the metadata is posted to the server.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = tblStatementOfProductInStorageArea.getMetaData();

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

            // Current rows are copied through the copy constructor before the table is
            // re-initialised, then added back, so no reload from the server is needed.
            List<StatementOfProductInStorageArea> items = new ArrayList<>();
            for (StatementOfProductInStorageArea item : tblStatementOfProductInStorageArea.getItems()) {
                items.add(new StatementOfProductInStorageArea(item));
            }
            tblStatementOfProductInStorageArea.setItems(FXCollections.observableArrayList());
            tblStatementOfProductInStorageArea.init(md, this);
            tblStatementOfProductInStorageArea.getItems().addAll(items);
            tblStatementOfProductInStorageArea.refresh();
            // The width is recalculated after re-initialising, because the column set may have
            // changed.
            tblStatementOfProductInStorageArea.updateWidth(tblStatementOfProductInStorageArea.getWidth());
            tblStatementOfProductInStorageArea.setCursor(Cursor.DEFAULT);

            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, StatementOfProductInStorageAreaListController.REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Writes the detail rows currently shown straight to a temporary .xlsx file and opens it,
     * without any server request.
     */
    public void handleExportDetailButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("StatementOfProductInStorageAreaDetailList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblStatementOfProductInStorageAreaDetail);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same flow as handleListSettingsButton, applied to the detail table and its metadata.
     */
    public void handleListSettingsDetailButton(ActionEvent actionEvent) {
        ModelMetaData md = tblStatementOfProductInStorageAreaDetail.getMetaData();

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

            List<StatementOfProductInStorageAreaDetail> items = new ArrayList<>();
            for (StatementOfProductInStorageAreaDetail item : tblStatementOfProductInStorageAreaDetail.getItems()) {
                items.add(new StatementOfProductInStorageAreaDetail(item));
            }
            tblStatementOfProductInStorageAreaDetail.setItems(FXCollections.observableArrayList());
            tblStatementOfProductInStorageAreaDetail.init(md, this);
            tblStatementOfProductInStorageAreaDetail.getItems().addAll(items);
            tblStatementOfProductInStorageAreaDetail.refresh();
            tblStatementOfProductInStorageAreaDetail.updateWidth(tblStatementOfProductInStorageAreaDetail.getWidth());
            tblStatementOfProductInStorageAreaDetail.setCursor(Cursor.DEFAULT);

            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }


}
