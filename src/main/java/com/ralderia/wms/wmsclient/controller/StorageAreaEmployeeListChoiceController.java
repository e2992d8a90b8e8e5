/*
 * Drives a dialog where the user picks storage areas for one employee, filtered by code, name,
 * checked affiliates and checked warehouses. The affiliate list loads first, then the warehouses
 * for the checked affiliates, and only then the storage area table, so each level can restore the
 * checks saved before a refresh. Network replies come back through responseDone or responseError,
 * matched by request key, and UI changes are queued with Platform.runLater. A count-down latch and
 * the listRequest flag, both shared across these callbacks, decide when the table reload is sent.
 * handleChoice gathers the checked rows for the caller.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StorageArea;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostStorageAreaListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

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
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As the NetworkCallback for every request it sends, this class routes all replies by the key
 * string given to each request.
 */
public class StorageAreaEmployeeListChoiceController implements EditController, NetworkCallback<Object>,
        TableSortListener, ModelTableController<ClientStorageArea> {

    /**
     * Request keys passed to each request and compared in responseDone and responseError to tell
     * the replies apart.
     */
    private final static String REQ_AFFIIATE_LIST = "affiliate_list";
    private final static String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private final static String REQ_WAREHOUSE_FOR_AFFIIATE_LIST = "warehouse_for_affiliate_list";
    private final static String REQ_STORAGEAREA_FILTERED_LIST = "storagearea_filtered_list";

    private final Logger logger = LoggerFactory.getLogger(com.ralderia.wms.wmsclient.controller.StorageAreaEmployeeListChoiceController.class);
    private AbstractEditDialog stage;
    private final ModelMetaData modelMetaData;
    private List<Warehouse> warehouses;
    /**
     * Set in init and read by every response handler: its admin flag, affiliates and warehouses
     * limit what the combos offer, and its areas preselect table rows.
     */
    private Employee employee;

    @FXML
    public TextField tfCode;

    @FXML
    public TextField tfName;

    @FXML
    public CheckComboBox<Affiliate> cbAffiliate;

    @FXML
    public CheckComboBox<Warehouse> cbWarehouse;

    @FXML
    @SuppressWarnings("unused")
    BorderPane tablePane;

    @FXML
    private Button bnSearch;

    @FXML
    public ModelTable<ClientStorageArea> storageAreaListTable;

    private FilteredList<ClientStorageArea> filteredRows;
    /**
     * Stays null until handleChoice fills it with the checked rows.
     */
    private List<StorageArea> storageAreas;
    /**
     * Counts the combo replies still expected in one refresh cycle; the table reload is sent only
     * once it reaches zero.
     */
    private CountDownLatch requestsToSent;
    /**
     * True while the table still needs reloading in the current refresh cycle; any sent or
     * answered list request clears it so the reload is not sent twice.
     */
    private boolean listRequest = true;
    /**
     * Comma-joined ids checked before a refresh, kept so the checks can be restored after the
     * combos are refilled.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;

    public StorageAreaEmployeeListChoiceController() {
        // The cached metadata under this key is handed to the table in init to build its columns.
        this.modelMetaData = ModelMetaDataCache.getInstance().get("storagearea_choice");
    }

    /**
     * Joins the ids of the checked affiliates with commas, e.g. two checked ids a and b give
     * "a,b", and returns null rather than an empty string when nothing is checked, which callers
     * test.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();

        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for(Affiliate a: affiliates) {
            if(!sb.toString().equals("")) {
                sb.append(",");
            }
            sb.append(a.getId().toString());
        }

        if(!sb.toString().equals("")) {
            return sb.toString();
        } else
            return null;
    }

    /**
     * Same joining rule as getAffiliateIds, applied to the checked warehouses.
     */
    private String getWarehouseIds() {
        StringBuilder sb = new StringBuilder();

        ObservableList<Warehouse> warehouses = cbWarehouse.getCheckModel().getCheckedItems();
        for(Warehouse wh: warehouses) {
            if(!sb.toString().equals("")) {
                sb.append(",");
            }
            sb.append(wh.getId().toString());
        }

        if(!sb.toString().equals("")) {
            return sb.toString();
        } else
            return null;
    }

    /**
     * Saves the current checks, empties the affiliate combo and requests the affiliates again; the
     * rest of the chain continues in responseDone.
     */
    public void refreshContent() {

        this.affiliateSearchIds = getAffiliateIds();
        this.warehouseSearchIds = getWarehouseIds();

        cbAffiliate.getCheckModel().clearChecks();
        cbAffiliate.getItems().clear();
        // With saved affiliates, the warehouse reply is expected too, so two count-downs are
        // needed; without them only the affiliate reply counts.
        if(this.affiliateSearchIds == null) {
            requestsToSent = new CountDownLatch(1);
        } else {
            requestsToSent = new CountDownLatch(2);
        }

        GetAffiliateListRequest request = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
        request.makeRequest();

        // Set after the request is sent, on the assumption that the reply is handled later, on
        // another pass through responseDone.
        listRequest = true;

    }

    public List<StorageArea> getStorageAreas() {
        return storageAreas;
    }

    public boolean canBeClosed() {
        return true;
    }

    /**
     * Clears the warehouse checks and items first, so stale warehouses of previously checked
     * affiliates never stay selectable while the new list loads.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_FOR_AFFIIATE_LIST);
        req.makeRequest();
    }

    /**
     * Must run before any reply arrives, since the handlers read employee and stage; it ends by
     * starting the first refresh.
     */
    public void init(AbstractEditDialog stage, List<Warehouse> warehouses, Employee employee) {

        this.stage = stage;
        this.warehouses = warehouses;
        this.employee = employee;

        // When the affiliate popup closes, the warehouse checks are saved so the reload for the
        // new affiliates can re-check those still offered; with no affiliate checked, the
        // warehouse combo is simply emptied.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String afiliateIds = getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            if(afiliateIds != null) {
                loadWarehouses(afiliateIds);
            } else {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
            }
        });

        storageAreaListTable.setSortListener(this);

        // The table is given this controller, so sort changes come back through handleSortChanged
        // and then getList.
        this.storageAreaListTable.init(modelMetaData, this);
        this.storageAreaListTable.updateWidth(this.storageAreaListTable.getWidth());

        refreshContent();

    }

    /**
     * Builds the filter from the text fields and checked combos and posts it; an empty order falls
     * back to the table's current sort.
     */
    public void getList(List<String> order) {

        if(order == null || order.size() == 0) {
            order = this.storageAreaListTable.getSort();
        }

        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        String afiliateIds = this.getAffiliateIds();
        String warehouseIds = this.getWarehouseIds();

        if(!tfCode.getText().isBlank()) {
            filterMap.put("code", tfCode.getText());
        }

        if(!tfName.getText().isBlank()) {
            filterMap.put("name", tfName.getText());
        }

        if(afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }

        // With no warehouse checked, a non-admin is still limited to the employee's own
        // warehouses, sent under the key warehouse_ids; an admin gets no warehouse filter.
        if(warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        } else if(!employee.getUser().isAdmin()) {
            StringBuilder sb = new StringBuilder("");

            for(Warehouse wh: employee.getWarehouses()) {
                if(!sb.toString().equals("")) {
                    sb.append(",");
                }
                sb.append(wh.getId().toString());
            }

            if(!sb.toString().equals("")) {
                filterMap.put("warehouse_ids", sb.toString());
            }
        }

        params.setFilterMap(filterMap);

        params.setOrder(order);
        params.setStart(0);
        params.setCount(-1);

        PostStorageAreaListRequest req = new PostStorageAreaListRequest(params, this, REQ_STORAGEAREA_FILTERED_LIST);
        req.makeRequest();

    }

    @Override
    public void handleSave() throws JsonProcessingException {

    }

    @FXML
    public void handleSearchButton(ActionEvent actionEvent) {

        getList(this.storageAreaListTable.getSort());

    }

    /**
     * Reselects the row with the given id after the table items were replaced, stopping at the
     * first match; nothing happens if the id is gone.
     */
    private void selectObjectById(UUID id) {
        ObservableList<ClientStorageArea> rows = storageAreaListTable.getItems();
        for(ClientStorageArea sa: rows) {
            if(sa.getId().equals(id)) {
                storageAreaListTable.getSelectionModel().select(sa);
                return;
            }
        }
    }

    /**
     * Handles the three reply kinds in turn, then, once the latch is at zero, queues the table
     * reload if it is still pending.
     */
    @Override
    public void responseDone(Object responseValue, String reqKey) {

        if(REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {

            List<Affiliate> affiliateList = (List<Affiliate>) responseValue;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);

            // Counted down before the UI work is queued, so the latch test at the end of this call
            // already sees this reply.
            requestsToSent.countDown();

            Platform.runLater(() -> {

                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                // Non-admins see only the affiliates also listed on the employee, matched by id.
                if(employee.getUser().isAdmin()) {
                    cbAffiliate.getItems().addAll(rows);
                } else {
                    for(Affiliate affiliate: rows) {
                        boolean find = false;
                        for(Affiliate a: employee.getAffiliates()) {
                            if(affiliate.getId().equals(a.getId())) {
                                find = true;
                                break;
                            }
                        }

                        if(find) {
                            cbAffiliate.getItems().add(affiliate);
                        }
                    }
                }

                // A single offered affiliate is always checked; otherwise an affiliate is
                // re-checked when its id text occurs in the saved comma list.
                if(cbAffiliate.getItems().size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else if(this.affiliateSearchIds != null){
                    for(int i = 0; i < cbAffiliate.getItems().size(); i++) {
                        if(this.affiliateSearchIds != null && this.affiliateSearchIds.indexOf(cbAffiliate.getItems().get(i).getId().toString()) >= 0) {
                            cbAffiliate.getCheckModel().check(i);
                        }
                    }
                }
                // Checked affiliates lead on to the warehouse request; with none checked, the
                // chain stops here.
                String affiliateIds = getAffiliateIds();
                if(affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }

                // The list is reloaded here only when no affiliate stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if(this.listRequest && affiliateIds == null && this.affiliateSearchIds != null) {
                    this.listRequest = false;
                    getList(this.storageAreaListTable.getSort());
                }
            });

            logger.debug("Affiliates loaded...");

        }

        if(reqKey.equals(REQ_WAREHOUSE_FOR_AFFIIATE_LIST)) {

            List<Warehouse> warehouseList = (List<Warehouse>) responseValue;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);

            requestsToSent.countDown();

            Platform.runLater(() -> {

                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();

                if(employee.getUser().isAdmin()) {
                    cbWarehouse.getItems().addAll(rows);
                } else {
                    // Non-admins see only the employee's own warehouses, matched by id.
                    for(Warehouse warehouse: rows) {
                        boolean find = false;
                        for(Warehouse wh: employee.getWarehouses()) {
                            if(warehouse.getId().equals(wh.getId())) {
                                find = true;
                                break;
                            }
                        }

                        if(find) {
                            cbWarehouse.getItems().add(warehouse);
                        }
                    }
                }

                // Same check rule as for affiliates: one item is checked, otherwise saved ids are
                // restored.
                if(cbWarehouse.getItems().size() == 1) {
                    cbWarehouse.getCheckModel().check(0);
                } else if(warehouseSearchIds != null){
                    for(int i = 0; i < cbWarehouse.getItems().size(); i++) {
                        if(warehouseSearchIds != null && warehouseSearchIds.indexOf(cbWarehouse.getItems().get(i).getId().toString()) >= 0) {
                            cbWarehouse.getCheckModel().check(i);
                        }
                    }
                }

                String warehouseIds = getWarehouseIds();
                // Same rule as for affiliates, for warehouses.
                if(listRequest && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList(this.storageAreaListTable.getSort());
                }

            });

            logger.debug("Warehouses loaded...");

        }


        if(REQ_STORAGEAREA_FILTERED_LIST.equals(reqKey)) {

            FilteredTableResponse<ClientStorageArea> resp = (FilteredTableResponse<ClientStorageArea>) responseValue;

            // A list reply ends the refresh cycle, so listRequest is cleared and later combo
            // replies do not trigger another reload.
            requestsToSent.countDown();
            listRequest = false;

            logger.debug("Storageareas loaded...");

            ObservableList<ClientStorageArea> rows = FXCollections.observableArrayList( resp.getRows() );

            Platform.runLater(() -> {

                // The selected row is read before the items are replaced, so the selection can be
                // restored by id afterwards.
                ClientStorageArea sa = storageAreaListTable.getSelectionModel().getSelectedItem();
                this.storageAreaListTable.setItems(rows);

                // Rows already assigned to the employee start checked, so the choice begins from
                // the current assignment.
                for(ClientStorageArea storageArea : rows) {
                    boolean find = false;
                    for(StorageArea areaEmployee : employee.getAreas()) {
                        if(storageArea.getId().equals(areaEmployee.getId())) {
                            find = true;
                            break;
                        }
                    }

                    if(find) {
                        storageArea.setSelected(true);
                    }
                }

                this.storageAreaListTable.setCursor(Cursor.DEFAULT);
                this.storageAreaListTable.refresh();
                if(sa != null) {
                    selectObjectById(sa.getId());
                }
            } );
        }

        // Replies arriving while the latch is above zero stop here; only the reply that brings it
        // to zero goes on.
        if(requestsToSent.getCount() > 0) {
            return;
        }

        try {
            // The count is already zero here, so this wait returns at once.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Queued after the runLater blocks above, so getList reads the combos after their checks
        // were restored.
        Platform.runLater(() -> {

            if(listRequest) {
                getList(this.storageAreaListTable.getSort());
            }
        });

    }

    /**
     * A failed combo request still counts down, so the table reload is not blocked; every error is
     * then shown in an alert.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {

        if(REQ_AFFIIATE_LIST.equals(reqKey) || REQ_WAREHOUSE_FOR_AFFIIATE_LIST.equals(reqKey)) {
            requestsToSent.countDown();
            // A failed affiliate list never requests warehouses, so the warehouse count is released too.
            if(REQ_AFFIIATE_LIST.equals(reqKey) && affiliateSearchIds != null) {
                // A failed affiliate list never requests warehouses, so the warehouse count is
                // released too.
                requestsToSent.countDown();
            }
            if(requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if(listRequest) {
                        getList(this.storageAreaListTable.getSort());
                    }
                });
            }
        }

        // The exception message is tried as a JSON server response, to show its translated message
        // key.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (Exception e) {
            // not a server response body; fall back to the exception message below
            resp = null;
        }

        String msg;
        if(resp != null) {
            if(resp.getData() != null) {
                try {
                    // The translated text is used as a format pattern for the response data; if
                    // formatting throws, the plain translation is shown.
                    msg = String.format( Translation.translate( resp.getMessageKey()), resp.getData() );
                } catch(Exception e) {
                    msg = Translation.translate( resp.getMessageKey() );
                }
            } else {
                msg = Translation.translate( resp.getMessageKey() );
            }
        } else if(error.getLocalizedMessage() == null && error.getMessage() == null) {
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }

        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage,
                    Alert.AlertType.ERROR,
                    finalMsg,
                    ButtonType.OK);
            alert.showAndWait();
        });
    }

    @Override
    public void handleClose() {

        this.stage.setResult(ButtonType.CANCEL);
        this.stage.close();

    }

    @Override
    public Stage getStage() {
        return this.stage;
    }

    @Override
    public void editObject(ClientStorageArea object) {
    }

    @Override
    public void removeObject(ClientStorageArea object) {

    }

    @Override
    public void setAllowEdition(boolean allow) {

    }

    /**
     * Clears all filters and reloads at once; a combo with a single item keeps its automatic
     * check.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        tfCode.setText("");
        tfName.setText("");

        if(cbAffiliate.getItems().size() > 1) {
            cbAffiliate.getCheckModel().clearChecks();
        }

        // Warehouse checks are kept only when both combos hold at most one item, as those checks
        // were set automatically.
        if(cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) {
            cbWarehouse.getCheckModel().clearChecks();
        }

        // With several affiliates and none checked now, the warehouse items no longer match any
        // checked affiliate, so they are removed.
        if(cbAffiliate.getItems().size() > 1) {
            cbWarehouse.getItems().clear();
        }

        // Saved ids are reset so a later refresh does not restore the cleared checks.
        affiliateSearchIds = null;
        warehouseSearchIds = null;

        getList(this.storageAreaListTable.getSort());
    }

    @Override
    public void handleSortChanged(List<String> sortFields) {
        getList(sortFields);
    }

    /**
     * Collects every table row whose checked state is set, in table order, sets OK as the result
     * and closes the dialog.
     */
    public void handleChoice(ActionEvent actionEvent) {

        this.storageAreas = new ArrayList<>();

        for(int i = 0; i < this.storageAreaListTable.getItems().size(); i++) {
            ClientStorageArea storageArea = this.storageAreaListTable.getItems().get(i);
            if(storageArea.isSelected()) {
                this.storageAreas.add(storageArea);
            }
        }

        this.stage.setResult(ButtonType.OK);

        // The close is queued rather than done at once, so it runs after this event handler
        // returns.
        Platform.runLater(() -> {
            stage.close();
        });

    }
}
