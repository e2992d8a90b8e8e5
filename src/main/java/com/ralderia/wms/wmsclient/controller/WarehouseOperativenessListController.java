/*
 * Drives a JavaFX tab that lists warehouse operativeness rows from the server, filtered by
 * affiliates, warehouses, order type, product article or name and a date range, with paging from
 * the inherited scroll logic. Every network call answers through responseDone or responseError
 * with a request key, and that key decides how the result is handled. Lookup lists fill the filter
 * controls and then re-check earlier selections, which are kept as comma-joined id strings. A
 * CountDownLatch counts the lookup replies still outstanding, and the listRequest flag holds back
 * the row fetch until they are in. No rows load until the search button sets searchDown; the
 * filter can also be saved, restored at init, deleted, cleared or exported to a spreadsheet.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.WarehouseOperativeness;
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
import com.ralderia.wms.wmsclient.net.request.GetDocOrderTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.PostWarehouseOperativenessFilteredListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostWarehouseOperativenessFilteredListRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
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
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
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
 * WarehouseOperativeness list controller
 */
public class WarehouseOperativenessListController extends DataScrollableController<WarehouseOperativeness> implements ContentTabController, TableSortListener, NetworkCallback<Object>, ModelTableController<WarehouseOperativeness> {

    /**
     * Request keys passed with each network call and handed back to responseDone or responseError,
     * where string equality against them picks the branch that handles the result.
     */
    private final static String REQ_AFFILIATE_LIST = "affiliate_list";
    private final static String REQ_AFFILIATE_LIST_FOR_EMPLOYEE = "affiliate_list_for_employee";
    private final static String REQ_WAREHOUSE_LIST = "warehouse_list";
    private final static String REQ_DOC_ORDER_TYPE_LIST = "doc_order_type_list";
    private final static String REQ_WAREHOUSEOPERATIVENESS_LIST = "warehouseoperativeness_list";
    private final static String REQ_WAREHOUSEOPERATIVENESS_LIST_EXPORT = "warehouseoperativeness_list_export";
    private final static String REQ_SAVE_MODELMETADATA = "modelmetada_save";
    private final static String REQ_SAVEDFILTER = "savedfilter";
    private final static String REQ_SAVE_SAVEDFILTER = "savedfilter_save";
    private final static String REQ_DELETE_SAVEDFILTER = "savedfilter_delete";

    private final Logger logger = LoggerFactory.getLogger(WarehouseOperativenessListController.class);

    /**
     * Column and model description looked up once from the cache; it drives the table layout, the
     * permission checks, the saved-filter lookup and the spreadsheet export.
     */
    private final ModelMetaData modelMetaData;

    @FXML
    BorderPane tablePane;

    @FXML
    Button bnExport;
    @FXML
    private Button bnSaveFilter;
    @FXML
    private Button bnDeleteSaveFilter;

    @FXML
    Label lCountRows;

    @FXML
    public ModelTable<WarehouseOperativeness> tblWarehouseOperativeness;

    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;

    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;

    @FXML
    private TextField tfArticle;

    @FXML
    private TextField tfName;

    @FXML
    private ComboBox<DocOrderType> cbOrderType;

    @FXML
    private DatePicker dpDateFrom;

    @FXML
    private DatePicker dpDateTo;


    private TabHolder tabHolder;
    private ContentTab contentTab;

    private Employee currEmployee;
    private boolean permissionToEdit;
    private boolean permissionToAdd;
    private boolean permissionToDelete;

    /**
     * Set when a row fetch is wanted but lookup lists are still loading; whichever reply finishes
     * the wait performs the fetch and the list response clears it.
     */
    private boolean listRequest = false;
    /**
     * Stays false until the search button is pressed, so sort changes and refreshes load no rows
     * before the user has searched once.
     */
    private boolean searchDown = false;

    /**
     * Comma-joined id snapshots of the last known selections, kept so that checks and selection
     * can be restored after the combo boxes are refilled from the server.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String orderTypeId;

    /**
     * Starts with a count of zero so that a reply arriving before any counted batch goes straight
     * through the check at the end of responseDone.
     */
    private CountDownLatch requestsToSent = new CountDownLatch(0);

    /**
     * Filter loaded from or saved to the server for this model; null means none exists yet, and
     * saving will then create one with a new id.
     */
    private SavedFilter savedFilter;

    /**
     * Constructor
     */
    public WarehouseOperativenessListController(){
        // Metadata and employee are read in the constructor, before init runs, because the three
        // permission flags below depend on both.
        modelMetaData = ModelMetaDataCache.getInstance().get("warehouseoperativeness");

        currEmployee = Session.getInstance().getEmployee();

        // Edit and add rights both come from the WRITE permission on this model, delete from the
        // DELETE permission; init uses the edit and delete flags to decide whether export is
        // offered.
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

    }

    /**
     * Joins the ids of all checked affiliates with commas, for example two checked affiliates give
     * "a,b". The separator goes in only once the builder already holds text, so there is no
     * leading comma.
     */
    private String getAffiliateIds(){
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for(Affiliate a: affiliates){
            if(!sb.toString().equals("")){
                sb.append(",");
            }
            sb.append(a.getId().toString());
        }

        if(!sb.toString().equals("")){
            return sb.toString();
        }

        // No checked affiliate gives null rather than an empty string, and callers use null to
        // mean the affiliate filter is off.
        return null;
    }

    /**
     * Same joining rule as getAffiliateIds, applied to the checked warehouses; it returns null
     * when none is checked.
     */
    private String getWarehouseIds(){
        StringBuilder sb = new StringBuilder();
        ObservableList<Warehouse> warehouses = cbWarehouse.getCheckModel().getCheckedItems();
        for(Warehouse wh: warehouses){
            if(!sb.toString().equals("")){
                sb.append(",");
            }
            sb.append(wh.getId().toString());
        }

        if(!sb.toString().equals("")){
            return sb.toString();
        }

        return null;
    }


    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        // Hands the table to the inherited scrolling and paging code before the sort listener and
        // metadata are attached.
        setTable(tblWarehouseOperativeness);

        // Each time the affiliate popup closes, the warehouse list is rebuilt to match the
        // affiliates now checked.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, (event) -> {
            String afiliateIds = getAffiliateIds();

            // Snapshots the current warehouse checks before loadWarehouses clears them, so the
            // warehouse reply can check the same warehouses again when they still belong to the
            // new affiliates.
            warehouseSearchIds = getWarehouseIds();

            if(afiliateIds != null){
                loadWarehouses(afiliateIds);
            }
            else{
                // With no affiliate checked there is nothing to offer warehouses for, so both the
                // warehouse checks and the warehouse items are dropped.
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
            }
        });

        // Export is shown only to employees who hold both the edit and the delete right.
        if(!permissionToEdit || !permissionToDelete){
            bnExport.setVisible(false);
        }

        tblWarehouseOperativeness.setSortListener(this);

        tblWarehouseOperativeness.init(modelMetaData, this);
        tblWarehouseOperativeness.setCursor(Cursor.DEFAULT);

        // Asks for the saved filter of this model last, after the table is ready; its reply
        // restores the filter fields and loads the lookup lists they need.
        GetSavedFilterRequest req = new GetSavedFilterRequest(modelMetaData.getId(), this, REQ_SAVEDFILTER);
        req.makeRequest();
    }

    /**
     * Reloads the lookup lists whose objects changed, where an empty list of names means
     * everything changed, and then loads rows if a search has already run. The current selections
     * are copied into the search-id fields first, because refilling the combo boxes wipes their
     * checks.
     */
    public void refreshContent(List<String> changedObjectNames) {
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        orderTypeId = cbOrderType.getValue()==null?null:cbOrderType.getValue().getId();

        int requestCount = 0;

        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;

        GetDocOrderTypeListRequest docOrderTypeListRequest = null;


        // Affiliates are reloaded when affiliates, warehouses or storage areas changed, since any
        // of these can change which warehouses an affiliate offers.
        boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate") || changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea");
        if(affiliateChange){
            requestCount++;

            // Administrators receive every affiliate; other employees receive only the affiliates
            // tied to their own id.
            if(currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFILIATE_LIST);
            }
            else{
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFILIATE_LIST_FOR_EMPLOYEE);
            }
        }


        boolean typeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("docordertype");
        if(typeChange){
            requestCount++;
            docOrderTypeListRequest = new GetDocOrderTypeListRequest(this, REQ_DOC_ORDER_TYPE_LIST);
        }

        // One extra count is held for the warehouse list, which the affiliate reply requests
        // whenever stored affiliate ids lead to checked affiliates.
        if(affiliateChange && affiliateSearchIds != null){
            requestCount++;
        }


        // The latch is replaced before any request is sent so that no reply counts down an older
        // latch. For example, affiliates and order types both changing with affiliates selected
        // gives a count of 3.
        requestsToSent = new CountDownLatch(requestCount);

        if(affiliateListRequest != null){
            affiliateListRequest.makeRequest();
        }
        if(affiliateListForEmployeeRequest != null){
            affiliateListForEmployeeRequest.makeRequest();
        }

        if(docOrderTypeListRequest != null){
            docOrderTypeListRequest.makeRequest();
        }

        // Rows are reloaded only once a search has run. When lookups are pending the fetch is
        // deferred through listRequest; otherwise a latch of 1 stands for the list request itself.
        if(searchDown) {

            if (requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                getList(tblWarehouseOperativeness.getSort(), startRow, rowsCount);
            }
        }
    }

    /**
     * Clears the warehouse checks and items before asking for the warehouses of the given
     * comma-joined affiliate ids, so stale warehouses never stay visible next to new affiliates.
     */
    private void loadWarehouses(String affiliateIds){
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();

        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    @Override
    public void getList(List<String> order, int start, int count){
        // Without a requested order, the table's current sort columns are used.
        if(order == null || order.size() == 0){
            order = tblWarehouseOperativeness.getSort();
        }

        FilteredTableRequest params = new FilteredTableRequest();
        {
            Map<String, Object> filterMap = params.getFilterMap();

            String afiliateIds = getAffiliateIds();
            String warehouseIds = getWarehouseIds();

            if (cbOrderType.getSelectionModel().getSelectedItem() != null) {
                filterMap.put("docOrderTypeId", cbOrderType.getSelectionModel().getSelectedItem().getId());
            }

            if(afiliateIds != null){
                filterMap.put("affiliateIds", afiliateIds);
            }

            if(warehouseIds != null){
                filterMap.put("warehouseIds", warehouseIds);
            }


            // Blank or whitespace-only text adds no filter, but a non-blank value is sent as
            // typed, including any surrounding spaces.
            if(tfArticle.getText().trim() != null && !tfArticle.getText().trim().equals("")){
                filterMap.put("productarticle", tfArticle.getText());
            }

            if(tfName.getText().trim() != null && !tfName.getText().trim().equals("")){
                filterMap.put("productname", tfName.getText());
            }

            // Both dates are sent as ISO text in yyyy-MM-dd form; an empty picker leaves its bound
            // out, which handleSaveFilterButton and the saved-filter restore in responseDone rely
            // on.
            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            if(dpDateFrom.getValue() != null)
                filterMap.put("fromdate", dpDateFrom.getValue().format(df));

            if(dpDateTo.getValue() != null)
                filterMap.put("todate", dpDateTo.getValue().format(df));

            params.setFilterMap(filterMap);
        }

        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);

        // The reply comes back under the list key, and responseDone then replaces the table rows
        // and the paging state.
        PostWarehouseOperativenessFilteredListRequest req = new PostWarehouseOperativenessFilteredListRequest(params, this, REQ_WAREHOUSEOPERATIVENESS_LIST);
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
     * Selects the first loaded row whose operativeness date equals the given date, and leaves the
     * selection unchanged when none matches.
     */
    private void selectObjectByDate(LocalDate date) {
        ObservableList<WarehouseOperativeness> rows = tblWarehouseOperativeness.getItems();
        for (WarehouseOperativeness e : rows) {
            if (e.getOperativenessDate().equals(date)) {
                tblWarehouseOperativeness.getSelectionModel().select(e);
                return;
            }
        }
    }

    /**
     * Routes each reply by its key through a chain of independent if blocks, so every reply,
     * including saves and exports, also reaches the latch check at the end. Lookup replies count
     * the latch down on the network callback thread, while all control changes are posted to the
     * FX thread.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if(reqKey.equals(REQ_SAVEDFILTER)){
            // A null result means no filter has been saved for this model, and nothing else
            // happens in this block.
            savedFilter = (SavedFilter)resultInstance;

            if(savedFilter != null){
                Map<String, Object> filterMap = savedFilter.getFilterMap();

                DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");

                // Ids are only stored here, not checked, because the combo boxes are still empty;
                // the lookup replies check them once their items arrive.
                if(filterMap.get("affiliateIds")!= null){
                    affiliateSearchIds = filterMap.get("affiliateIds").toString();
                }

                if(filterMap.get("warehouseIds")!= null){
                    warehouseSearchIds = filterMap.get("warehouseIds").toString();
                }

                if(filterMap.get("docOrderTypeId")!= null){
                    orderTypeId = filterMap.get("docOrderTypeId").toString();
                }

                // Text and date fields are set on the FX thread, since this callback is not
                // guaranteed to run there.
                Platform.runLater(() -> {
                    if(filterMap.get("productname")!= null){
                        tfName.setText(filterMap.get("productname").toString());
                    }

                    if(filterMap.get("productarticle")!= null){
                        tfArticle.setText(filterMap.get("productarticle").toString());
                    }

                    if(filterMap.get("fromdate")!= null){
                        dpDateFrom.setValue(LocalDate.parse(filterMap.get("fromdate").toString(), df));
                    }

                    if(filterMap.get("todate")!= null){
                        dpDateTo.setValue(LocalDate.parse(filterMap.get("todate").toString(), df));
                    }
                });


                //get required data
                int requestCount = 0;

                GetAffiliateListRequest affiliateListRequest = null;
                GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;

                GetDocOrderTypeListRequest docOrderTypeListRequest = null;

                // Only the lists that the saved filter actually refers to are requested, and the
                // latch counts exactly those requests.
                if(affiliateSearchIds != null) {
                    requestCount++;
                    if (currEmployee.getUser().isAdmin()) {
                        affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFILIATE_LIST);
                    } else {
                        affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFILIATE_LIST_FOR_EMPLOYEE);
                    }
                }

                if(orderTypeId != null) {
                    requestCount++;
                    docOrderTypeListRequest = new GetDocOrderTypeListRequest(this, REQ_DOC_ORDER_TYPE_LIST);
                }

                requestsToSent = new CountDownLatch(requestCount);

                if(affiliateListRequest != null){
                    affiliateListRequest.makeRequest();
                }
                if(affiliateListForEmployeeRequest != null){
                    affiliateListForEmployeeRequest.makeRequest();
                }
                if(docOrderTypeListRequest != null){
                    docOrderTypeListRequest.makeRequest();
                }
            }
        }

        if(reqKey.equals(REQ_SAVE_SAVEDFILTER)){
            Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, Translation.translate("common.savefilter.success"), ButtonType.OK);
                info.showAndWait();
            });
        }

        if(reqKey.equals(REQ_DELETE_SAVEDFILTER)){
            Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, Translation.translate("common.deletesavefilter.success"), ButtonType.OK);
                info.showAndWait();
            });
        }

        // Replaces the affiliate items, restores the checks, and then starts the warehouse load
        // for whatever ends up checked.
        if(REQ_AFFILIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFILIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);

            // Counted down here, before the FX update is queued, so that the count check at the
            // end of this call sees the reply.
            requestsToSent.countDown();

            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);

                // A single available affiliate is always checked. Otherwise each affiliate whose
                // id text occurs within the stored comma-joined string is checked.
                if(affiliateList.size() == 1){
                    cbAffiliate.getCheckModel().check(0);
                }
                else if(affiliateSearchIds != null){
                    for(int i =0; i<affiliateList.size(); i++) {
                        if(affiliateSearchIds != null && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString())>=0) {
                            cbAffiliate.getCheckModel().check(i);
                        }
                    }
                }

                // Checked affiliates trigger the warehouse request, whose reply then decides
                // whether the deferred row fetch runs.
                String affiliateIds = getAffiliateIds();
                if(affiliateIds != null){
                    loadWarehouses(affiliateIds);
                }

                //order list
                if(listRequest  && affiliateIds == null && affiliateSearchIds != null){
                    // Stored affiliates that matched nothing mean no warehouse reply will come, so
                    // a deferred row fetch is run here instead of waiting.
                    listRequest = false;

                    getList(tblWarehouseOperativeness.getSort(), startRow, rowsCount);
                }
            });

            logger.debug("Affiliates loaded...WarehouseOperativeness");
        }


        // Follows the same pattern as the affiliate reply: replace the items, auto-check a single
        // entry, or re-check the stored warehouse ids.
        if(reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);

            requestsToSent.countDown();

            Platform.runLater(() -> {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbWarehouse.getItems().addAll(rows);

                if(warehouseList.size() == 1){
                    cbWarehouse.getCheckModel().check(0);
                }
                else if(warehouseSearchIds != null){
                    for(int i =0; i<warehouseList.size(); i++) {
                        if(warehouseSearchIds != null && warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString())>=0) {
                            cbWarehouse.getCheckModel().check(i);
                        }
                    }
                }

                String warehouseIds = getWarehouseIds();

                //order list
                if(listRequest && warehouseIds == null && warehouseSearchIds != null){
                    // Stored warehouses that matched nothing means the end-of-call check may not
                    // run a deferred fetch for this case, so it is started directly here.
                    listRequest = false;

                    getList(tblWarehouseOperativeness.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Warehouses loaded...WarehouseOperativeness");
        }

        // Fills the order type box, selecting a single entry or the one whose id equals the stored
        // orderTypeId.
        if(reqKey.equals(REQ_DOC_ORDER_TYPE_LIST)) {
            List<DocOrderType> docOrderTypeList = (List<DocOrderType>) resultInstance;

            requestsToSent.countDown();

            Platform.runLater(() -> {
                cbOrderType.getItems().clear();

                for(int i=0; i<docOrderTypeList.size(); i++){
                    // Order types with the inventory operation type are never offered in this
                    // filter.
                    if(docOrderTypeList.get(i).getOperationType() != DocOrderType.OPERATION_TYPE_INVENTORY){
                        cbOrderType.getItems().add(docOrderTypeList.get(i));
                    }
                }

                if(docOrderTypeList.size() == 1){
                    cbOrderType.getSelectionModel().select(docOrderTypeList.get(0));
                }
                else if(orderTypeId != null){
                    for(int i=0; i<docOrderTypeList.size(); i++){
                        if(docOrderTypeList.get(i).getId().equals(orderTypeId)){
                            cbOrderType.getSelectionModel().select(docOrderTypeList.get(i));
                        }
                    }
                }

            });
            logger.debug("DocOrderType loaded...WarehouseOperativeness");
        }

        // Applies a page of rows: it updates the paging fields read by the inherited scroll code,
        // swaps the table items and keeps the selected row where it can.
        if(reqKey.equals(REQ_WAREHOUSEOPERATIVENESS_LIST)) {
            FilteredTableResponse<WarehouseOperativeness> resp = (FilteredTableResponse<WarehouseOperativeness>) resultInstance;

            ObservableList<WarehouseOperativeness> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();

            requestsToSent.countDown();

            // The pending flag is cleared here so that the check at the end of this call does not
            // fetch the same page again.
            listRequest = false;


            Platform.runLater(() -> {
                // Paging fields are written on the FX thread together with the table, so that
                // scroll handling sees them only alongside the rows they describe.
                totalRows = rowCount;
                startRow = resp.getStart();
                // The selected row is remembered before the items are replaced, and after the swap
                // it is selected again by matching the operativeness date.
                WarehouseOperativeness e1 = tblWarehouseOperativeness.getSelectionModel().getSelectedItem();

                // Keeps the first visible index before the swap, for the inherited scroll logic to
                // work from.
                lastScrollIndex = tblWarehouseOperativeness.getFirstVisibleIndex();

                tblWarehouseOperativeness.getItems().clear();
                tblWarehouseOperativeness.setItems(rows);
                tblWarehouseOperativeness.refresh();

                tblWarehouseOperativeness.setCursor(Cursor.DEFAULT);

                loadedRows = rows.size();

                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));

                // Shows a range such as "51 - 100 from 120" for startRow 50, 50 loaded rows and
                // 120 in total; with no rows in total it reads "0 - 0 from 0".
                lCountRows.setText(Translation.translate("common.browsing") + " " + (totalRows > 0 ? startRow + 1: 0) + " - " + (startRow + loadedRows) + " " + Translation.translate("common.from") + " " + totalRows);

                if (e1 != null) {
                    selectObjectByDate(e1.getOperativenessDate());
                }

                // Re-attaches the scroll listener after the items change, so that further
                // scrolling can request the next page.
                addScrollBarListener();
            });

            logger.debug("WarehouseOperativeness loaded...WarehouseOperativeness");
        }

        // Builds a table that is never shown, using the same metadata as the visible one, writes
        // it to a new temporary .xlsx file and opens that file with the desktop's default program.
        if(reqKey.equals(REQ_WAREHOUSEOPERATIVENESS_LIST_EXPORT)) {
            FilteredTableResponse<WarehouseOperativeness> resp = (FilteredTableResponse<WarehouseOperativeness>) resultInstance;

            ObservableList<WarehouseOperativeness> rows = FXCollections.observableArrayList(resp.getRows());

            File file = null;

            ModelTable<WarehouseOperativeness> tblExport = new ModelTable<>();
            tblExport.init(modelMetaData, this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);

            try {
                // Failure to create or open the file is rethrown unchecked on the callback thread,
                // and no error dialog is shown for it.
                file = File.createTempFile("WarehouseOperativenessList", ".xlsx");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            if(file != null){
                ExcelExporter.exportToExcel(file, tblExport);


                Desktop desktop = Desktop.getDesktop();
                try {
                    desktop.open(file);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // While the latch still counts outstanding lookups, nothing more happens; only the reply
        // that brings the count to zero goes on.
        if(requestsToSent.getCount() > 0){
            return;
        }

        try {
            // With the count already at zero this await returns at once, so the 15-second timeout
            // is not reached.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Runs the row fetch deferred by refreshContent once the last counted lookup has answered.
        Platform.runLater(() -> {
            //order list
            if(listRequest){
                getList(tblWarehouseOperativeness.getSort(), startRow, rowsCount);
            }
        });
    }

    /**
     * Failed lookups still release their latch counts so that a deferred row fetch is not left
     * waiting forever. The error is then turned into a translated message and shown in a dialog.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        if(REQ_AFFILIATE_LIST.equals(reqKey) || REQ_AFFILIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_LIST.equals(reqKey) || REQ_DOC_ORDER_TYPE_LIST.equals(reqKey)) {
            requestsToSent.countDown();
            // A failed affiliate list never requests warehouses, so the warehouse count is released too.
            if((REQ_AFFILIATE_LIST.equals(reqKey) || REQ_AFFILIATE_LIST_FOR_EMPLOYEE.equals(reqKey)) && affiliateSearchIds != null) {
                requestsToSent.countDown();
            }
            // When this failure was the last counted request, the deferred row fetch runs anyway,
            // using whatever the filter controls hold.
            if(requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if(listRequest) {
                        getList(tblWarehouseOperativeness.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        // The exception message is parsed as a server response carrying a message key; text that
        // is not such JSON yields null and falls back to the raw message below.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }

        String msg;
        // When data is present, the translated key is used as a format string with that data, and
        // any formatting failure falls back to the plain translation.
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
            // Uses the localized message when present, then the plain message, and the generic
            // unknown-error text only when both are null.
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
     * Enter is ignored, while arrow and page keys hand over to the inherited scroll handling so
     * that moving past the loaded rows can load another page.
     */
    @FXML
    public void handleTableKeyPress(KeyEvent ev){
        if(ev.getCode().equals(KeyCode.ENTER)){
            return;
        }

        if(ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP || ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN){
            handleScroll();
        }
    }

    @FXML
    public void handleTableClick(MouseEvent ev){
        if(ev.getClickCount() == 1){
            return;
        }

        //if clicked on header
        if(tblWarehouseOperativeness.checkMouseEventOnHeader(ev)){
            return;
        }
    }

    /**
     * Enables loading for all later sort changes and refreshes, then loads the first page through
     * the sort handler.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        handleSortChanged(tblWarehouseOperativeness.getSort());
    }

    /**
     * Saves the current filter controls under the same keys that getList sends, which is the form
     * responseDone reads back when the filter is restored at init.
     */
    public void handleSaveFilterButton(ActionEvent actionEvent) {
        // Without a loaded filter a new one is created with a random id; otherwise the loaded
        // filter's id is reused for this save.
        if(savedFilter == null){
            savedFilter = new SavedFilter();
            savedFilter.setId(UUID.randomUUID());
        }
        // A new map replaces the old one each time, so a field that is now empty is left out of
        // the saved filter.
        Map<String, Object> filterMap = new HashMap<>();
        savedFilter.setModelMetaDataId(modelMetaData.getId());

        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();

        if (cbOrderType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("docOrderTypeId", cbOrderType.getSelectionModel().getSelectedItem().getId());
        }

        if(afiliateIds != null){
            filterMap.put("affiliateIds", afiliateIds);
        }

        if(warehouseIds != null){
            filterMap.put("warehouseIds", warehouseIds);
        }


        if(tfArticle.getText().trim() != null && !tfArticle.getText().trim().equals("")){
            filterMap.put("productarticle", tfArticle.getText());
        }

        if(tfName.getText().trim() != null && !tfName.getText().trim().equals("")){
            filterMap.put("productname", tfName.getText());
        }

        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if(dpDateFrom.getValue() != null)
            filterMap.put("fromdate", dpDateFrom.getValue().format(df));

        if(dpDateTo.getValue() != null)
            filterMap.put("todate", dpDateTo.getValue().format(df));

        savedFilter.setFilterMap(filterMap);

        PostSavedFilterRequest req = new PostSavedFilterRequest(savedFilter, this, REQ_SAVE_SAVEDFILTER);
        req.makeRequest();
    }

    /**
     * Does nothing when no filter is known. The reference is cleared before the request is sent,
     * so a later save creates a new filter with a new id.
     */
    public void handleDeleteFilterButton(ActionEvent actionEvent) {
        if (savedFilter == null) {
            return;
        }
        DeleteSavedFilterRequest req = new DeleteSavedFilterRequest(savedFilter.getId(), this, REQ_DELETE_SAVEDFILTER);
        savedFilter = null;
        req.makeRequest();
    }

    public void handleClearFilter(ActionEvent actionEvent) {
        // Affiliate checks are kept when only one affiliate exists, because that single affiliate
        // is always checked automatically.
        if(cbAffiliate.getItems().size()>1){
            cbAffiliate.getCheckModel().clearChecks();
        }

        // Warehouse checks are cleared when either list offers a choice, and the warehouse items
        // are dropped only when the affiliate checks were cleared as well.
        if(cbAffiliate.getItems().size()>1 || cbWarehouse.getItems().size()>1)
            cbWarehouse.getCheckModel().clearChecks();

        if(cbAffiliate.getItems().size()>1)
            cbWarehouse.getItems().clear();


        cbOrderType.getSelectionModel().select(null);

        tfArticle.setText("");
        tfName.setText("");

        dpDateFrom.setValue(null);
        dpDateTo.setValue(null);

        // Clearing the stored ids stops later lookup replies from checking the old selections
        // again.
        affiliateSearchIds = null;
        warehouseSearchIds = null;
        orderTypeId = null;
    }

    /**
     * Sends the same filter and sort as getList but sets no start or count, and the reply is
     * written to a spreadsheet in responseDone.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        List<String> order = tblWarehouseOperativeness.getSort();

        FilteredTableRequest params = new FilteredTableRequest();
        {
            Map<String, Object> filterMap = params.getFilterMap();

            String afiliateIds = getAffiliateIds();
            String warehouseIds = getWarehouseIds();

            if (cbOrderType.getSelectionModel().getSelectedItem() != null) {
                filterMap.put("docOrderTypeId", cbOrderType.getSelectionModel().getSelectedItem().getId());
            }

            if(afiliateIds != null){
                filterMap.put("affiliateIds", afiliateIds);
            }

            if(warehouseIds != null){
                filterMap.put("warehouseIds", warehouseIds);
            }


            if(tfArticle.getText().trim() != null && !tfArticle.getText().trim().equals("")){
                filterMap.put("productarticle", tfArticle.getText());
            }

            if(tfName.getText().trim() != null && !tfName.getText().trim().equals("")){
                filterMap.put("productname", tfName.getText());
            }

            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            if(dpDateFrom.getValue() != null)
                filterMap.put("fromdate", dpDateFrom.getValue().format(df));

            if(dpDateTo.getValue() != null)
                filterMap.put("todate", dpDateTo.getValue().format(df));

            params.setFilterMap(filterMap);
        }

        params.setOrder(order);

        PostWarehouseOperativenessFilteredListExportRequest req = new PostWarehouseOperativenessFilteredListExportRequest(params, this, REQ_WAREHOUSEOPERATIVENESS_LIST_EXPORT);
        req.makeRequest();
    }

    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = tblWarehouseOperativeness.getMetaData();
        // The dialog is shown the metadata as list-only and not selectable, and the two original
        // flags are put back on both the OK and the cancel path.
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

            // On OK the rows are copied through the copy constructor and re-added after the table
            // is rebuilt with the edited metadata, so the rows on screen survive the new column
            // layout.
            List<WarehouseOperativeness> items = new ArrayList<>();

            for(WarehouseOperativeness item: tblWarehouseOperativeness.getItems()){
                items.add(new WarehouseOperativeness(item));
            }

            tblWarehouseOperativeness.setItems(FXCollections.observableArrayList());
            tblWarehouseOperativeness.init(md, this);
            tblWarehouseOperativeness.getItems().addAll(items);
            tblWarehouseOperativeness.refresh();
            tblWarehouseOperativeness.updateWidth(tblWarehouseOperativeness.getWidth());

            tblWarehouseOperativeness.setCursor(Cursor.DEFAULT);

            // The edited layout is sent to the server; its reply key matches no branch in
            // responseDone, so it only passes the latch check.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    @Override
    public void editObject(WarehouseOperativeness object) {
    }

    @Override
    public void removeObject(WarehouseOperativeness object) {
    }

    /**
     * Restarts paging at the first page with the given sort, but only after a search has been
     * done.
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        if(!searchDown){
            return;
        }

        // The current and previous window both reset to row 0 and one page of ROWS_PER_PAGE rows,
        // and the loaded count is zeroed for the scroll logic.
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;

        getList(sortFields, startRow, rowsCount);
    }
}
