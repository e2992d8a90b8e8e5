/*
 * Drives a warehouse movement-history tab that shows two tables of pick-list tare items matching
 * one set of filters: confirmed items in a paged table and cancelled items in a table loaded in
 * one request. The affiliate, warehouse and storage-area filters form a cascade: closing one check
 * list requests the next level's options, and each response restores earlier checks from saved id
 * strings. refreshContent counts the filter responses it expects on a CountDownLatch, and
 * responseDone or responseError reloads both tables once that count reaches zero, if a reload was
 * left pending. Server responses arrive through one callback keyed by request name; UI changes are
 * posted with Platform.runLater, and export responses write an xlsx file and open it.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.PickListItemStatus;
import com.ralderia.wms.common.model.PickListItemType;
import com.ralderia.wms.common.model.PickListTareItem;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.TareType;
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
import com.ralderia.wms.wmsclient.net.request.GetTareTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostPickListTareItemListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostPickListTareItemListRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.EmployeeChoiceDialog;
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
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paging state such as startRow, rowsCount, totalRows and loadedRows is inherited and describes
 * only the confirmed table, which init registers through setTable.
 */
public class MovementHistoryTareListController extends DataScrollableController<PickListTareItem> implements
        ContentTabController, NetworkCallback, TableSortListener, ModelTableController<PickListTareItem> {
    /**
     * Each request passes one of these keys, and responseDone and responseError use the key to
     * decide how to read the result.
     */
    private final static String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private final static String REQ_AFFILIATE_LIST = "affiliate_list";
    private final static String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private final static String REQ_WAREHOUSE_LIST = "warehouse_list";
    private final static String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST =
            "storagearea_for_warehouse_list";
    private final static String REQ_TARETYPE_LIST =
            "taretype_list";

    private final static String REQ_CONFIRM_PICKLISTTAREITEM_LIST = "confirm_picklisttareitem_list";
    private final static String REQ_CANCEL_PICKLISTTAREITEM_LIST = "cancel_picklisttareitem_list";

    private final static String REQ_PICKLISTITEM_LIST_EXPORT = "picklistitem_export";

    private final static String REQ_CONFIRM_PICKLISTTAREITEM_LIST_EXPORT =
            "confirm_picklisttareitem_list_export";
    private final static String REQ_CANCEL_PICKLISTTAREITEM_LIST_EXPORT =
            "cancel_picklistitaretem_list_export";

    private final Logger logger = LoggerFactory.getLogger(MovementHistoryTareListController.class);
    /**
     * Holds the confirmed table's metadata after the first lookup in init and the cancelled
     * table's after the second, so getModelMetadataName reports the cancelled table's model name
     * once init has run.
     */
    private ModelMetaData modelMetaData;

    @FXML
    private BorderPane tablePane;
    @FXML
    private ModelTable<PickListTareItem> confirmPickListTareItemTable;
    @FXML
    private ModelTable<PickListTareItem> cancelPickListTareItemTable;

    @FXML
    private Button bnExportConfirm;
    @FXML
    private Button bnExportCancel;


    @FXML
    private ComboBox<PickListItemType> cbType;
    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;
    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;
    @FXML
    private CheckComboBox<ClientStorageArea> cbAreaFrom;
    @FXML
    private CheckComboBox<ClientStorageArea> cbAreaTo;

    @FXML
    private TextField tfOrderCode;
    @FXML
    private TextField tfCode;
    @FXML
    private ComboBox<TareType> cbTareType;

    @FXML
    private DatePicker dpdateFrom;
    @FXML
    private DatePicker dpdateTo;

    @FXML
    private TextField tfEmployee;

    @FXML
    private Label lCountConfirmRows;

    @FXML
    private Label lCountCancelRows;

    /**
     * Employee chosen in the filter dialog; null means no employee filter is sent.
     */
    private Employee employee;

    private TabHolder tabHolder;
    private ContentTab contentTab;
    /**
     * The logged-in employee from the session; it decides whether the full affiliate list or only
     * this employee's affiliates is requested.
     */
    private Employee currEmployee;
    /**
     * True while a table reload waits for filter-list responses; whichever handler reloads first
     * sets it back to false so the reload happens once.
     */
    private boolean listRequest = false;
    /**
     * Set by the search button; until then refreshContent and sort changes load no rows.
     */
    private boolean searchDown = false;


    /**
     * Counts the outstanding filter-list responses of the current refresh; the final reload in
     * responseDone runs only when it reaches zero.
     */
    private CountDownLatch requestsToSent;
    private int requestCount = 0;
    /**
     * Comma-joined ids checked before a refresh or cascade step cleared the lists; responses
     * re-check items whose id text occurs in these strings.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String areaFromSearchIds;
    private String areaToSearchIds;
    /**
     * Tare type selected before the refresh, reselected by id when the new tare-type list arrives.
     */
    private UUID tareTypeSearchId;

    /**
     * Sets up the filter controls and both tables; the cascade handlers registered here rely on
     * the search-id fields that the check lists fill in later.
     */
    @Override
    public void init(final TabHolder tabHolder, final ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        // Registers the confirmed table with the inherited scrolling logic, so scroll-driven
        // paging calls getList for that table.
        setTable(confirmPickListTareItemTable);

        currEmployee = Session.getInstance().getEmployee();

        // The type choice offers every PickListItemType except the four removed below; with
        // nothing chosen, getList sends a fixed list of three types instead.
        cbType.getItems().addAll(PickListItemType.values());
        cbType.getItems().remove(PickListItemType.GATHERING);
        cbType.getItems().remove(PickListItemType.CONTROL);
        cbType.getItems().remove(PickListItemType.OPERATION);
        cbType.getItems().remove(PickListItemType.SHIPMENT);

        // Drop-down cells show the translated display key, and empty or null cells show no text so
        // a reused cell keeps no stale label.
        cbType.setCellFactory(
                new Callback<ListView<PickListItemType>, ListCell<PickListItemType>>() {
                    public ListCell<PickListItemType> call(ListView<PickListItemType> l) {
                        return new ListCell<>() {
                            @Override
                            protected void updateItem(PickListItemType item, boolean empty) {
                                super.updateItem(item, empty);
                                if (item == null || empty) {
                                    setText(null);
                                } else {
                                    setText(Translation.translate(item.getDisplay()));
                                }
                            }
                        };
                    }
                });
        // The button cell is separate from the drop-down cells, so it needs the same translation,
        // or the closed combo box would show the raw value.
        cbType.setButtonCell(new ListCell<PickListItemType>() {
            @Override
            protected void updateItem(PickListItemType item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });

        // When the affiliate list closes, the current warehouse and area checks are saved first,
        // because loadWarehouses clears them and the warehouse and area responses re-check items
        // from these saved strings.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, (event) -> {
            String afiliateIds = getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            areaFromSearchIds = getAreaFromIds();
            areaToSearchIds = getAreaToIds();
            if (afiliateIds != null) {
                loadWarehouses(afiliateIds);
            } else {
                cbWarehouse.getCheckModel().clearChecks();
                cbAreaFrom.getCheckModel().clearChecks();
                cbAreaTo.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbAreaFrom.getItems().clear();
                cbAreaTo.getItems().clear();
            }
        });

        // Same cascade one level down: the area checks are saved before loadStorageAreas clears
        // both area lists.
        cbWarehouse.addEventHandler(ComboBox.ON_HIDDEN, (event) -> {
            String warehouseIds = getWarehouseIds();
            areaFromSearchIds = getAreaFromIds();
            areaToSearchIds = getAreaToIds();
            if (warehouseIds != null) {
                loadStorageAreas(warehouseIds);
            } else {
                cbAreaFrom.getCheckModel().clearChecks();
                cbAreaTo.getCheckModel().clearChecks();
                cbAreaFrom.getItems().clear();
                cbAreaTo.getItems().clear();
            }
        });

        // Each table gets its own metadata from the cache, and this controller as its sort
        // listener, so a sort change on either table reaches handleSortChanged.
        modelMetaData =
                ModelMetaDataCache.getInstance().get("picklisttareitem_movement_history");

        confirmPickListTareItemTable.setSortListener(this);
        confirmPickListTareItemTable.init(modelMetaData, this);
        confirmPickListTareItemTable.setCursor(Cursor.DEFAULT);

        modelMetaData =
                ModelMetaDataCache.getInstance().get("picklisttareitem_movement_history_cancel");
        cancelPickListTareItemTable.setSortListener(this);
        cancelPickListTareItemTable.init(modelMetaData, this);
        cancelPickListTareItemTable.setCursor(Cursor.DEFAULT);
    }

    /**
     * Joins the ids of the checked affiliates with commas, for example two checked affiliates give
     * "id1,id2"; with none checked it returns null, which callers read as no filter.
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
        return (!sb.toString().equals("")) ? sb.toString() : null;
    }

    /**
     * Same joining for the checked warehouses; null when none is checked.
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
        return (!sb.toString().equals("")) ? sb.toString() : null;
    }

    /**
     * Joins the checked source-area ids; the same ClientStorageArea list feeds both area check
     * lists.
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
        return (!sb.toString().equals("")) ? sb.toString() : null;
    }

    /**
     * Joins the checked target-area ids; null when none is checked.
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
        return (!sb.toString().equals("")) ? sb.toString() : null;
    }
    /**
     * Id of the selected tare type, or null when none is selected.
     */
    private UUID getTareTypeId() {
        return cbTareType.getSelectionModel().getSelectedItem() != null ? cbTareType.getSelectionModel().getSelectedItem().getId() : null;
    }

    /**
     * Reloads filter option lists named in changedObjectNames, where an empty list means all of
     * them, and then reloads the tables if a search has been run. For example, with an empty list,
     * an admin user, one affiliate and one warehouse checked, the count is 1 for affiliates, 1 for
     * the warehouse response that restoring the affiliate triggers, 1 for the storage-area
     * response after that, and 1 for tare types, giving 4.
     */
    public void refreshContent(final List<String> changedObjectNames) {
        // Current checks are saved before any request, because each response clears its check list
        // before it restores the saved ids.
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        areaFromSearchIds = getAreaFromIds();
        areaToSearchIds = getAreaToIds();
        tareTypeSearchId = getTareTypeId();
        // Rebuilt from zero on every refresh, so the latch covers only this refresh's requests.
        requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetTareTypeListRequest tareTypeListRequest = null;

        // count the responses expected before the list can be reloaded with the restored filters
        boolean affiliateChange = ((changedObjectNames.size() == 0) ||
                changedObjectNames.contains("affiliate") ||
                changedObjectNames.contains("warehouse") ||
                changedObjectNames.contains("storagearea")
        );
        // Admins receive the full affiliate list; other users receive only the affiliates of their
        // own employee record.
        if (affiliateChange) {
            requestCount++;
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFILIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        // A saved affiliate check will be restored and will trigger a warehouse request, so one
        // more response is expected.
        if (affiliateChange && affiliateSearchIds != null) {
            requestCount++;
        }
        // A saved warehouse check leads to a storage-area request, which is one more expected
        // response.
        if (affiliateChange && warehouseSearchIds != null) {
            requestCount++;
        }
        boolean tareTypeChange = ((changedObjectNames.size() == 0) ||
                changedObjectNames.contains("taretype")
        );
        if (tareTypeChange) {
            requestCount++;
            tareTypeListRequest = new GetTareTypeListRequest(this, REQ_TARETYPE_LIST);
        }

        // The latch exists before any request is sent, so an early response cannot count down a
        // latch from an earlier refresh.
        requestsToSent = new CountDownLatch(requestCount);

        if (affiliateListRequest != null)
            affiliateListRequest.makeRequest();
        if (affiliateListForEmployeeRequest != null)
            affiliateListForEmployeeRequest.makeRequest();
        if (tareTypeListRequest != null) {
            tareTypeListRequest.makeRequest();
        }
        // Before the first search no rows are loaded; afterwards the reload either waits for the
        // filter lists or starts at once when nothing was requested.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                // With no filter requests the fresh latch of one gives the confirmed-list response
                // a count to take, so the latch reaches zero when that response arrives.
                requestsToSent = new CountDownLatch(1);
                getList(confirmPickListTareItemTable.getSort(), startRow, rowsCount);
            }
        }
    }

    /**
     * Empties all three lower levels before asking for the warehouses of the given comma-joined
     * affiliates, so no warehouse or area of an unchecked affiliate stays checked.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbAreaFrom.getCheckModel().clearChecks();
        cbAreaTo.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        cbAreaFrom.getItems().clear();
        cbAreaTo.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req =
                new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Empties both area lists before the request; the response fills both lists from one result.
     */
    private void loadStorageAreas(String warehouseIds) {
        cbAreaFrom.getCheckModel().clearChecks();
        cbAreaTo.getCheckModel().clearChecks();
        cbAreaFrom.getItems().clear();
        cbAreaTo.getItems().clear();
        GetStorageAreaListForWarehousesRequest req =
                new GetStorageAreaListForWarehousesRequest(warehouseIds, this,
                        REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Sends two list requests built from the same filters: the confirmed table is paged with start
     * and count, and the cancelled table is requested from row 0 with count -1. The confirmed map
     * sends the employee under employeeId and the cancelled map under userEmployeeId.
     */
    @Override
    public void getList(List<String> order, int start, int count) {
        // With no sort given, the confirmed table's current sort is used.
        if (order == null || order.size() == 0) {
            order = confirmPickListTareItemTable.getSort();
        }

        FilteredTableRequest paramsConfirm = new FilteredTableRequest();
        Map<String, Object> filterMapConfirm = paramsConfirm.getFilterMap();

        // The checked ids are read once here and reused by both filter maps, so both requests use
        // the same selection.
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaFromIds = getAreaFromIds();
        String areaToIds = getAreaToIds();
        // A chosen type is sent as its integer; otherwise the three type integers are joined with
        // commas, so the filter is never empty.
        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMapConfirm.put("typeId",
                    String.valueOf(
                            cbType.getSelectionModel().getSelectedItem().asInt()));
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(PickListItemType.REPLENISHMENT.asInt()).
                    append(",").
                    append(PickListItemType.MOVEMENT.asInt()).
                    append(",").
                    append(PickListItemType.RECEPTION.asInt());
            filterMapConfirm.put("typeId", sb.toString());
        }
        // Only the status value differs in meaning between the two maps: CONFIRM here, CANCEL for
        // the second request.
        filterMapConfirm.put("statusId",
                String.valueOf(PickListItemStatus.CONFIRM.asInt()));
        if (afiliateIds != null) {
            filterMapConfirm.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMapConfirm.put("warehouseIds", warehouseIds);
        }
        if (areaFromIds != null) {
            filterMapConfirm.put("areaFromIds", areaFromIds);
        }
        if (areaToIds != null) {
            filterMapConfirm.put("areaToIds", areaToIds);
        }

        // Empty text fields add no key, so the server receives no empty-string filters.
        if (tfCode.getText() != null && !tfCode.getText().equals("")) {
            filterMapConfirm.put("assignmentCode", tfCode.getText());
        }

        if (tfOrderCode.getText() != null && !tfOrderCode.getText().equals("")) {
            filterMapConfirm.put("orderCode", tfOrderCode.getText());
        }

        // Dates are sent as four-digit year, month and day joined by dashes, from both date
        // pickers.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateFrom.getValue() != null) {
            filterMapConfirm.put("fromFinishDate", dpdateFrom.getValue().format(df));
        }
        if (dpdateTo.getValue() != null) {
            filterMapConfirm.put("toFinishDate", dpdateTo.getValue().format(df));
        }

        if (employee != null) {
            filterMapConfirm.put("employeeId", employee.getId());
        }

        if (cbTareType.getSelectionModel().getSelectedItem() != null) {
            filterMapConfirm.put("tareTypeId", cbTareType.getSelectionModel().getSelectedItem().getId());
        }

        // start and count come from the caller, which passes the inherited paging state.
        paramsConfirm.setOrder(order);
        paramsConfirm.setStart(start);
        paramsConfirm.setCount(count);

        PostPickListTareItemListRequest reqConfirm =
                new PostPickListTareItemListRequest(paramsConfirm, this, REQ_CONFIRM_PICKLISTTAREITEM_LIST);
        reqConfirm.makeRequest();

        // The cancelled request uses the cancelled table's own sort instead of the order argument.
        order = cancelPickListTareItemTable.getSort();

        FilteredTableRequest paramsCancel = new FilteredTableRequest();
        Map<String, Object> filterMapCancel = paramsCancel.getFilterMap();

        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMapCancel.put("typeId",
                    String.valueOf(
                            cbType.getSelectionModel().getSelectedItem().asInt()));
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(PickListItemType.REPLENISHMENT.asInt()).
                    append(",").
                    append(PickListItemType.MOVEMENT.asInt()).
                    append(",").
                    append(PickListItemType.RECEPTION.asInt());
            filterMapCancel.put("typeId", sb.toString());
        }
        filterMapCancel.put("statusId",
                String.valueOf(PickListItemStatus.CANCEL.asInt()));
        if (afiliateIds != null) {
            filterMapCancel.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMapCancel.put("warehouseIds", warehouseIds);
        }
        if (areaFromIds != null) {
            filterMapCancel.put("areaFromIds", areaFromIds);
        }
        if (areaToIds != null) {
            filterMapCancel.put("areaToIds", areaToIds);
        }

        if (tfCode.getText() != null && !tfCode.getText().equals("")) {
            filterMapCancel.put("assignmentCode", tfCode.getText());
        }

        if (tfOrderCode.getText() != null && !tfOrderCode.getText().equals("")) {
            filterMapCancel.put("orderCode", tfOrderCode.getText());
        }

        if (dpdateFrom.getValue() != null) {
            filterMapCancel.put("fromFinishDate", dpdateFrom.getValue().format(df));
        }
        if (dpdateTo.getValue() != null) {
            filterMapCancel.put("toFinishDate", dpdateTo.getValue().format(df));
        }

        if (employee != null) {
            filterMapCancel.put("userEmployeeId", employee.getId());
        }

        if (cbTareType.getSelectionModel().getSelectedItem() != null) {
            filterMapCancel.put("tareTypeId", cbTareType.getSelectionModel().getSelectedItem().getId());
        }


        // Start 0 and count -1 are sent regardless of the paging arguments.
        paramsCancel.setOrder(order);
        paramsCancel.setStart(0);
        paramsCancel.setCount(-1);

        PostPickListTareItemListRequest reqCancel =
                new PostPickListTareItemListRequest(paramsCancel, this, REQ_CANCEL_PICKLISTTAREITEM_LIST);
        reqCancel.makeRequest();

    }


    @FXML
    private void handleTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) {
            return;
        }
    }

    /**
     * Arrow and page keys move through the table, so handleScroll runs and the inherited logic can
     * load another page; Enter returns without action.
     */
    @FXML
    private void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            return;
        }
        if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP
                || ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    @Override
    public void editObject(PickListTareItem pickListTareItem) {
    }

    @Override
    public void removeObject(PickListTareItem pickListTareItem) {
    }

    /**
     * Reselects the row with this id after a reload, because the reloaded rows are new objects and
     * the old selection does not match them.
     */
    private void selectObjectById(final UUID id) {
        ObservableList<PickListTareItem> rows =
                confirmPickListTareItemTable.getItems();
        for (PickListTareItem pickListTareItem : rows) {
            if (pickListTareItem.getId().equals(id)) {
                confirmPickListTareItemTable.getSelectionModel().select(pickListTareItem);
                break;
            }
        }
    }

    /**
     * Handles every successful response by key. Filter-list responses refill their controls on the
     * FX thread and count down the latch. Row responses refill a table, and export responses write
     * and open a file. At the end, if the latch is at zero, a pending reload is queued.
     */
    @Override
    public void responseDone(final Object resultInstance, final String reqKey) {
        if (reqKey.equals(REQ_AFFILIATE_LIST) ||
                reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            // The result type follows from the request key and is cast without a check.
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            // Control changes are posted to the FX thread, while the countDown below runs on the
            // calling thread.
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                // A single affiliate is checked automatically whatever was saved; otherwise saved
                // ids are restored.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else if (affiliateSearchIds != null) {
                    for (int i = 0; i < affiliateList.size(); i++) {
                        if (affiliateSearchIds != null &&
                                affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                            cbAffiliate.getCheckModel().
                                    check(i);
                        }
                    }
                }
                // Restoring a check does not fire the hidden-list handler, so the warehouse
                // request for the checked affiliates is sent from here.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }
                // The list is reloaded here only when no affiliate stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && affiliateIds == null && affiliateSearchIds != null) {
                    listRequest = false;
                    getList(confirmPickListTareItemTable.getSort(), startRow, rowsCount);
                }
            });
            // The count drops when the response arrives, before the posted update runs; the final
            // reload is still posted after that update, since runLater runs tasks in the order
            // posted.
            requestsToSent.countDown();
            logger.debug("Affiliates loaded MovementHistoryListController");
        }
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            Platform.runLater(() -> {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbWarehouse.getItems().addAll(rows);
                // One warehouse is checked automatically; otherwise saved warehouse ids are
                // re-checked.
                if (warehouseList.size() == 1) {
                    cbWarehouse.getCheckModel().check(0);
                } else if (warehouseSearchIds != null) {
                    for (int i = 0; i < warehouseList.size(); i++) {
                        if (warehouseSearchIds != null &&
                                warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0) {
                            cbWarehouse.getCheckModel().
                                    check(i);
                        }
                    }
                }
                // Restoring checked warehouses starts the storage-area request for the next level.
                String warehouseIds = getWarehouseIds();
                if (warehouseIds != null) {
                    loadStorageAreas(warehouseIds);
                }
                // If no warehouse stays checked although some were saved, no area response will
                // come, so the reload happens here.
                if (listRequest && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList(confirmPickListTareItemTable.getSort(), startRow, rowsCount);
                }
            });
            requestsToSent.countDown();
            logger.debug("Warehouses loaded MovementHistoryListController");
        }
        if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
            List<ClientStorageArea> storageAreasList = (List<ClientStorageArea>) resultInstance;
            ObservableList<ClientStorageArea> rows = FXCollections.observableArrayList(storageAreasList);
            Platform.runLater(() -> {
                cbAreaFrom.getCheckModel().clearChecks();
                cbAreaFrom.getItems().clear();
                cbAreaTo.getCheckModel().clearChecks();
                cbAreaTo.getItems().clear();
                cbAreaFrom.getItems().addAll(rows);
                cbAreaTo.getItems().addAll(rows);
                // Saved from and to ids are restored separately into the two lists, which hold the
                // same items.
                for (int i = 0; i < storageAreasList.size(); i++) {
                    if (areaFromSearchIds != null &&
                            areaFromSearchIds.indexOf(storageAreasList.get(i).getId().toString()) >= 0) {
                        cbAreaFrom.getCheckModel().
                                check(i);
                    }
                    if (areaToSearchIds != null &&
                            areaToSearchIds.indexOf(storageAreasList.get(i).getId().toString()) >= 0) {
                        cbAreaTo.getCheckModel().
                                check(i);
                    }
                }
                // A single area is checked in both lists after the restore loop, even if it was
                // not saved.
                if (storageAreasList.size() == 1) {
                    cbAreaFrom.getCheckModel().check(0);
                    cbAreaTo.getCheckModel().check(0);
                }
                String areaFromIds = getAreaFromIds();
                String areaToIds = getAreaToIds();
                // Reloads here when the restored checks differ from the saved ones in either list.
                // For example, saved from-ids "a,b" with only a returned give "a", which differs,
                // so the list reloads now; when both lists match, the end of responseDone reloads
                // instead.
                if (listRequest &&
                        (((areaFromIds != null || areaFromSearchIds != null) && (areaFromIds == null || !areaFromIds.equals(areaFromSearchIds)))
                        ||
                        ((areaToIds != null || areaToSearchIds != null) && (areaToIds == null || !areaToIds.equals(areaToSearchIds))))) {
                    listRequest = false;
                    getList(confirmPickListTareItemTable.getSort(), startRow, rowsCount);
                }

            });
            requestsToSent.countDown();
            logger.debug("StorageAreas loaded MovementHistoryListController");
        }
        if (REQ_TARETYPE_LIST.equals(reqKey)) {
            List<TareType> tareTypeList = (List<TareType>) resultInstance;
            ObservableList<TareType> rows = FXCollections.observableArrayList(tareTypeList);
            // The tare-type choice is refilled and the saved id reselected, but this branch
            // triggers no reload itself.
            Platform.runLater(() -> {
                cbTareType.getItems().clear();
                cbTareType.getItems().addAll(rows);
                if (tareTypeSearchId != null) {
                    for (TareType tareType : tareTypeList) {
                        if (tareTypeSearchId.equals(tareType.getId())) {
                            cbTareType.getSelectionModel().select(tareType);
                            break;
                        }
                    }
                }
            });
            requestsToSent.countDown();
            logger.debug("StorageAreas loaded MovementHistoryListController");
        }
        // Confirmed rows replace the table content, and the inherited counters and the row-count
        // label are updated.
        if (REQ_CONFIRM_PICKLISTTAREITEM_LIST.equals(reqKey)) {

            FilteredTableResponse<PickListTareItem> resp =
                    (FilteredTableResponse<PickListTareItem>) resultInstance;
            ObservableList<PickListTareItem> rows = FXCollections.observableArrayList(resp.getRows());
            // A row response ends any pending reload, so the final block of this method does not
            // request the list again.
            listRequest = false;
            int rowCount = resp.getFullCount();
            // totalRows, loadedRows and lastScrollIndex track the paged confirmed table only. The
            // cancelled-list branch below leaves them untouched.
            Platform.runLater(() -> {
                totalRows = rowCount;
                PickListTareItem pickListTareItem = confirmPickListTareItemTable.getSelectionModel().getSelectedItem();
                // The first visible index is kept before the items are replaced, for the inherited
                // scrolling logic.
                lastScrollIndex = confirmPickListTareItemTable.getFirstVisibleIndex();
                confirmPickListTareItemTable.getItems().clear();
                confirmPickListTareItemTable.setItems(rows);
                confirmPickListTareItemTable.refresh();
                confirmPickListTareItemTable.setCursor(Cursor.DEFAULT);
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                // With startRow 0, 50 loaded rows and 120 in total the label reads browsing 1 - 50
                // from 120 in translated words; with no rows it reads 0 - 0 from 0.
                lCountConfirmRows.setText(
                        Translation.translate("common.browsing") + " " + ((totalRows > 0) ? (startRow + 1) : 0) + " - " + (startRow + loadedRows) + " "
                                + Translation.translate("common.from") + " "
                                + totalRows
                );

                // The selection read before the reload is restored by id in the new rows.
                if (pickListTareItem != null) {
                    this.selectObjectById(pickListTareItem.getId());
                }
                addScrollBarListener();
            });
            requestsToSent.countDown();
            logger.debug("List loaded MovementHistoryListController");
        }
        // Cancelled rows are handled like confirmed ones, but the label counts from 1 and the
        // inherited paging fields stay untouched.
        if (REQ_CANCEL_PICKLISTTAREITEM_LIST.equals(reqKey)) {
            FilteredTableResponse<PickListTareItem> resp =
                    (FilteredTableResponse<PickListTareItem>) resultInstance;
            ObservableList<PickListTareItem> rows =
                    FXCollections.observableArrayList(resp.getRows());
            listRequest = false;
            int rowCount = resp.getFullCount();

            Platform.runLater(() -> {
                PickListTareItem pickListTareItem = cancelPickListTareItemTable.getSelectionModel().getSelectedItem();

                cancelPickListTareItemTable.getItems().clear();
                cancelPickListTareItemTable.setItems(rows);
                cancelPickListTareItemTable.refresh();
                cancelPickListTareItemTable.setCursor(Cursor.DEFAULT);
                int cancelLoadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", cancelLoadedRows, 0));
                lCountCancelRows.setText(
                        Translation.translate("common.browsing") + " " + ((rowCount > 0) ? 1 : 0) + " - " + cancelLoadedRows + " "
                                + Translation.translate("common.from") + " "
                                + rowCount
                );
                // Selection is restored by id as in selectObjectById, but in the cancelled table.
                if (pickListTareItem != null) {
                    for (PickListTareItem item : rows) {
                        if (item.getId().equals(pickListTareItem.getId())) {
                            cancelPickListTareItemTable.getSelectionModel().select(item);
                            break;
                        }
                    }
                }
                addScrollBarListener();
            });

            requestsToSent.countDown();
            logger.debug("List loaded MovementHistoryListController");
        }

        // An export response builds a detached table with the same metadata as the on-screen table
        // so that ExcelExporter writes the same columns, then saves it to a temporary xlsx file
        // and opens it with the desktop's default application.
        if (reqKey.equals(REQ_CONFIRM_PICKLISTTAREITEM_LIST_EXPORT)) {
            FilteredTableResponse<PickListTareItem> resp = (FilteredTableResponse<PickListTareItem>) resultInstance;
            ObservableList<PickListTareItem> rows =
                    FXCollections.observableArrayList(resp.getRows());
            ModelTable<PickListTareItem> tblExport = new ModelTable<>();
            tblExport.init(ModelMetaDataCache.getInstance().get("picklisttareitem_movement_history"), this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);

            // Failure to create or open the file is rethrown unchecked.
            File file = null;
            try {
                file = File.createTempFile("ConfirmationMovementHistoryList", ".xlsx");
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
        // Same export for the cancelled rows, with the cancelled table's metadata.
        if (reqKey.equals(REQ_CANCEL_PICKLISTTAREITEM_LIST_EXPORT)) {
            FilteredTableResponse<PickListTareItem> resp = (FilteredTableResponse<PickListTareItem>) resultInstance;
            ObservableList<PickListTareItem> rows =
                    FXCollections.observableArrayList(resp.getRows());
            ModelTable<PickListTareItem> tblExport = new ModelTable<>();
            tblExport.init(ModelMetaDataCache.getInstance().get("picklisttareitem_movement_history_cancel"), this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);

            File file = null;
            try {
                file = File.createTempFile("CancelMovementHistoryList", ".xlsx");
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

        // Any response with filter responses still outstanding stops here; only a call that finds
        // the count at zero continues.
        if (requestsToSent.getCount() > 0) return;
        try {
            // The count is already zero here, so await returns at once.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Posted after the control updates queued earlier, so the reload reads the restored
        // checks.
        Platform.runLater(() -> {
            if (listRequest) {
                getList(confirmPickListTareItemTable.getSort(), startRow, rowsCount);
            }
        });
    }

    /**
     * Counts failed filter-list requests as answered so a pending reload can still run, then shows
     * an error dialog for every failed request.
     */
    @Override
    public void responseError(final int status, final Exception error, final String reqKey) {
        if (requestsToSent != null && (REQ_AFFILIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_LIST.equals(reqKey) || REQ_STORAGEAREA_FOR_WAREHOUSE_LIST.equals(reqKey) || REQ_TARETYPE_LIST.equals(reqKey))) {
            // A failed filter list counts as answered, together with the dependent lists it
            // would have requested.
            requestsToSent.countDown();
            boolean affiliate = REQ_AFFILIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey);
            if (affiliate && affiliateSearchIds != null) requestsToSent.countDown();
            if ((affiliate || REQ_WAREHOUSE_LIST.equals(reqKey)) && warehouseSearchIds != null) requestsToSent.countDown();
            // When this failure answers the last outstanding request, no response will reach the
            // end of responseDone, so the pending reload is queued here.
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(confirmPickListTareItemTable.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        // The error message is first read as a JSON ServerResponse; if parsing fails, resp stays
        // null and the raw message is used.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            // not a server response, the exception message is shown instead
            logger.debug("Error message is not a server response", e);
        }
        String msg;
        if (resp != null) {
            // Server data fills placeholders in the translated message key; if formatting throws,
            // the plain translation is shown.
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
            // With no message at all a generic translated server error is shown; otherwise the
            // localized message is preferred.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = (error.getLocalizedMessage() != null) ? error.getLocalizedMessage() :
                        error.getMessage();
            }
        }
        final String finalMsg = msg;
        // The dialog is built and shown on the FX thread, since this callback may run elsewhere.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                    Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Any sort change restarts the confirmed table at the first page of ROWS_PER_PAGE rows,
     * resetting the inherited paging fields, and reloads both tables; before the first search it
     * does nothing.
     */
    @Override
    public void handleSortChanged(final List<String> sortFields) {
        if (!searchDown) return;
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;
        getList(confirmPickListTareItemTable.getSort(), startRow, rowsCount);
    }

    @Override
    public boolean canBeClosed() {
        return true;
    }

    /**
     * Returns the name from modelMetaData, which init leaves set to the cancelled table's
     * metadata.
     */
    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    /**
     * Enables loading and runs the same first-page reload as a sort change.
     */
    public void handleSearchButton(final ActionEvent actionEvent) {
        searchDown = true;
        handleSortChanged(confirmPickListTareItemTable.getSort());
    }

    /**
     * Only an OK result replaces the employee filter; closing the dialog another way keeps the
     * previous choice.
     */
    public void handleEmployeeChoice(final ActionEvent actionEvent) {
        EmployeeChoiceDialog dlg = new EmployeeChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (!ButtonType.OK.equals(dlg.getResult())) {
            return;
        }
        employee = dlg.getSelectedEmployee();
        tfEmployee.setText(employee.toString());
    }

    /**
     * Requests the confirmed rows for export with start 0 and count -1 and the confirmed table's
     * sort. The map is built like the confirmed map in getList but carries no orderCode key; the
     * response is handled in responseDone.
     */
    public void handleExportConfirmButton(final ActionEvent actionEvent) {
        List<String> order = confirmPickListTareItemTable.getSort();
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaFromIds = getAreaFromIds();
        String areaToIds = getAreaToIds();
        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("typeId",
                    String.valueOf(
                            cbType.getSelectionModel().getSelectedItem().asInt()));
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(PickListItemType.REPLENISHMENT.asInt()).
                    append(",").
                    append(PickListItemType.MOVEMENT.asInt()).
                    append(",").
                    append(PickListItemType.RECEPTION.asInt());
            filterMap.put("typeId", sb.toString());
        }
        filterMap.put("statusId",
                String.valueOf(PickListItemStatus.CONFIRM.asInt()));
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

        if (tfCode.getText() != null && !tfCode.getText().equals("")) {
            filterMap.put("assignmentCode", tfCode.getText());
        }

        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateFrom.getValue() != null) {
            filterMap.put("fromFinishDate", dpdateFrom.getValue().format(df));
        }
        if (dpdateTo.getValue() != null) {
            filterMap.put("toFinishDate", dpdateTo.getValue().format(df));
        }

        if (employee != null) {
            filterMap.put("employeeId", employee.getId());
        }

        if (cbTareType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("tareTypeId", cbTareType.getSelectionModel().getSelectedItem().getId());
        }

        params.setOrder(order);
        params.setStart(0);
        params.setCount(-1);

        PostPickListTareItemListExportRequest req =
                new PostPickListTareItemListExportRequest(params, this, REQ_CONFIRM_PICKLISTTAREITEM_LIST_EXPORT);
        req.makeRequest();
    }

    /**
     * Lets the user edit column settings for the confirmed table, reinitialises the table with
     * them and posts the metadata to the server.
     */
    public void handleConfirmListSettingsButton(final ActionEvent actionEvent) {
        ModelMetaData md = confirmPickListTareItemTable.getMetaData();
        ModelTableSettingsEditDialog dlg =
                new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md
                );
        dlg.showAndWait();
        // When the dialog is not confirmed, md keeps the table's current metadata, and that is
        // still posted below.
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
        }

        // The rows are copied through the copy constructor before init runs again, and the copies
        // are added back afterwards, so the table shows the same rows under the new settings.
        List<PickListTareItem> pickListTareItems = new ArrayList<>();
        for (PickListTareItem pickListTareItem : confirmPickListTareItemTable.getItems()) {
            pickListTareItems.add(new PickListTareItem(pickListTareItem));
        }

        confirmPickListTareItemTable.init(md, this);
        confirmPickListTareItemTable.getItems().addAll(pickListTareItems);
        confirmPickListTareItemTable.refresh();
        confirmPickListTareItemTable.updateWidth(confirmPickListTareItemTable.getWidth());
        confirmPickListTareItemTable.setCursor(Cursor.DEFAULT);

        PostModelMetaDataRequest req =
                new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
        req.makeRequest();

    }

    /**
     * Exports every cancelled row matching the filters. The employee id is sent under the key
     * userEmployeeId.
     */
    public void handleExportCancelButton(final ActionEvent actionEvent) {
        List<String> order = cancelPickListTareItemTable.getSort();
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaFromIds = getAreaFromIds();
        String areaToIds = getAreaToIds();
        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("typeId",
                    String.valueOf(
                            cbType.getSelectionModel().getSelectedItem().asInt()));
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(PickListItemType.REPLENISHMENT.asInt()).
                    append(",").
                    append(PickListItemType.MOVEMENT.asInt()).
                    append(",").
                    append(PickListItemType.RECEPTION.asInt());
            filterMap.put("typeId", sb.toString());
        }
        filterMap.put("statusId",
                String.valueOf(PickListItemStatus.CANCEL.asInt()));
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

        if (tfCode.getText() != null && !tfCode.getText().equals("")) {
            filterMap.put("assignmentCode", tfCode.getText());
        }

        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateFrom.getValue() != null) {
            filterMap.put("fromFinishDate", dpdateFrom.getValue().format(df));
        }
        if (dpdateTo.getValue() != null) {
            filterMap.put("toFinishDate", dpdateTo.getValue().format(df));
        }

        if (employee != null) {
            filterMap.put("userEmployeeId", employee.getId());
        }

        if (cbTareType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("tareTypeId", cbTareType.getSelectionModel().getSelectedItem().getId());
        }

        params.setOrder(order);
        params.setStart(0);
        params.setCount(-1);

        PostPickListTareItemListExportRequest req =
                new PostPickListTareItemListExportRequest(params, this, REQ_CANCEL_PICKLISTTAREITEM_LIST_EXPORT);
        req.makeRequest();
    }

    /**
     * Same settings flow for the cancelled table: edit, copy the rows, reinitialise, add the
     * copies back and post the metadata.
     */
    public void handleCancelListSettingsButton(final ActionEvent actionEvent) {
        ModelMetaData md = cancelPickListTareItemTable.getMetaData();
        ModelTableSettingsEditDialog dlg =
                new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md
                );
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
        }
        List<PickListTareItem> pickListTareItems = new ArrayList<>();
        for (PickListTareItem pickListTareItem : cancelPickListTareItemTable.getItems()) {
            pickListTareItems.add(new PickListTareItem(pickListTareItem));
        }

        cancelPickListTareItemTable.init(md, this);
        cancelPickListTareItemTable.getItems().addAll(pickListTareItems);
        cancelPickListTareItemTable.refresh();
        cancelPickListTareItemTable.updateWidth(cancelPickListTareItemTable.getWidth());
        cancelPickListTareItemTable.setCursor(Cursor.DEFAULT);

        PostModelMetaDataRequest req =
                new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
        req.makeRequest();
    }

    /**
     * Resets the filters but starts no reload; searchDown stays set, so the next sort change or
     * refresh loads with the cleared filters.
     */
    public void handleClearFilter(final ActionEvent actionEvent) {
        cbType.getSelectionModel().select(null);
        // A single affiliate stays checked, matching the automatic check in responseDone.
        if (cbAffiliate.getItems().size() > 1) {
            cbAffiliate.getCheckModel().clearChecks();
        }
        // Warehouse checks stay only when there is one affiliate and at most one warehouse; the
        // warehouse items are cleared only when several affiliates exist.
        if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) {
            cbWarehouse.getCheckModel().clearChecks();
        }
        cbAreaFrom.getCheckModel().clearChecks();
        cbAreaTo.getCheckModel().clearChecks();
        if (cbAffiliate.getItems().size() > 1) {
            cbWarehouse.getItems().clear();
        }
        cbAreaFrom.getItems().clear();
        cbAreaTo.getItems().clear();
        cbTareType.getSelectionModel().clearSelection();
        tfOrderCode.setText("");
        tfCode.setText("");
        dpdateFrom.setValue(null);
        dpdateTo.setValue(null);
        // Clearing the saved ids keeps the next refresh from restoring the old checks.
        affiliateSearchIds = null;
        warehouseSearchIds = null;
        areaFromSearchIds = null;
        areaToSearchIds = null;
        employee = null;
        tfEmployee.setText("");
    }
}
