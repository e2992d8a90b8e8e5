/*
 * Shows pick-list tare items in work status in a paged, filterable table, and lets an employee
 * with write permission confirm, cancel or reassign the marked rows. The filters cascade: checked
 * affiliates load their warehouses, checked warehouses load their storage areas, and only tare
 * areas go into the from/to combos. refreshContent saves the current checks, reloads the filter
 * lists, counts the answers it expects in a latch and sets listRequest, so rows are fetched only
 * after the saved checks are put back. responseDone and responseError route every answer by its
 * request key. Batch actions run as queues, where each answer sends the next queued item until the
 * queue is empty.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.PickListItem;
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
import com.ralderia.wms.wmsclient.net.request.CancelPickListTareItemRequest;
import com.ralderia.wms.wmsclient.net.request.ConfirmPickListTareItemRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehousesRequest;
import com.ralderia.wms.wmsclient.net.request.GetTareTypeAllListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostPickListTareItemEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.PostPickListTareItemListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostPickListTareItemListRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.EmployeeChoiceDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.PickListTareItemEditDialog;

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
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfirmationAssignmentsTareListController extends DataScrollableController<PickListTareItem> implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<PickListTareItem> {

    /**
     * Request keys are passed with each network call and compared in responseDone and
     * responseError to tell the answers apart, so each key must differ from the others.
     */
    private static final String REQ_PICKLISTTAREITEM_LIST = "picklisttaretareitem_list";

    private static final String REQ_PICKLISTTAREITEM_LIST_EXPORT = "picklisttareitem_list_export";

    private static final String REQ_PICKLISTTAREITEM_CONFIRM = "picklisttareitem_confirm";

    private static final String REQ_PICKLISTTAREITEM_CANCEL = "picklisttareitem_cancel";

    private static final String REQ_PICKLISTTAREITEM_EMPLOYEE = "picklisttareitem_employee";

    private static final String REQ_AFFIIATE_LIST = "affiliate_list";

    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";

    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";

    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";

    private static final String REQ_TARETYPE_LIST = "taretype_list";

    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";

    private static final Logger logger = LoggerFactory.getLogger(ConfirmationAssignmentsTareListController.class);

    /**
     * Column and permission metadata for the "picklisttareitem" model, read in init; the export
     * answer also uses it to build its table.
     */
    private ModelMetaData modelMetaData;

    @FXML
    private BorderPane tablePane;

    @FXML
    private ModelTable<PickListTareItem> pickListTareItemListTable;

    @FXML
    private Button bnExport;

    @FXML
    private Button bnConfirm;

    @FXML
    private Button bnCancel;

    @FXML
    private Button bnEmployee;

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
    private CheckBox cbSelectAll;

    @FXML
    private Label lCountRows;

    /**
     * Gives the owner window for every dialog and alert this controller opens.
     */
    private TabHolder tabHolder;

    private ContentTab contentTab;

    private Employee currEmployee;

    private boolean permissionToEdit;

    /**
     * handleConfirm sets this so a batch shows the missing-employee alert at most once; confirm
     * clears it after that first alert.
     */
    private boolean showEmployeeNullError;

    /**
     * Rows that were marked when refreshContent took its snapshot. The list answer marks again
     * every new row with the same id, so marks survive a reload.
     */
    private List<PickListTareItem> selectedList = new ArrayList<>();

    /**
     * True while a new snapshot may be taken. refreshContent clears it and the list answer sets it
     * again, so a second refresh before the rows arrive keeps the first snapshot instead of an
     * empty one.
     */
    private boolean selectedItems = true;

    /**
     * Set when a list load must wait for the filter lists. Whichever path then loads the rows
     * clears it, so the rows load only once per refresh.
     */
    private boolean listRequest = false;

    /**
     * Becomes true on the first search. Until then, refreshes and sort changes fetch no rows.
     */
    private boolean searchDown = false;

    /**
     * Counts the filter and list answers still expected for the current refresh. Each
     * refreshContent call replaces it with a new latch.
     */
    private CountDownLatch requestsToSent;

    /**
     * Comma-separated ids that were checked before a reload, used to check those entries again
     * once the lists come back; null means nothing was checked.
     */
    private String affiliateSearchIds;

    private String warehouseSearchIds;

    private String areaFromSearchIds;

    private String areaToSearchIds;

    private String placeFromSearchIds;

    /**
     * Id of the tare type selected before a reload, selected again when the tare type list
     * arrives.
     */
    private UUID tareTypeSearchId;

    /**
     * Queues of rows waiting for a batch action. The head is removed and sent, and the answer
     * handler sends the next one.
     */
    private List<PickListTareItem> employeePickListTareItemList = new ArrayList<>();

    private List<PickListTareItem> confirmPickListTareItemList = new ArrayList<>();

    private List<PickListTareItem> cancelPickListTareItemList = new ArrayList<>();

    /**
     * Joins the ids of the checked affiliates with commas, for example "a,b" for two checked
     * entries. It returns null instead of an empty string when nothing is checked, and callers
     * read null as "no filter". A comma is added only once the builder holds text, so the result
     * never starts with a comma.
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
     * Same comma join for the checked warehouses; returns null when none is checked.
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
     * Same comma join for the checked source storage areas; returns null when none is checked.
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
     * Same comma join for the checked destination storage areas; returns null when none is
     * checked.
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
     * Saves the current filter checks and reloads the filter lists named in changedObjectNames, or
     * all of them when the list is empty. It then arranges for the rows to load once those lists
     * are back.
     */
    public void refreshContent(List<String> changedObjectNames) {
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        areaFromSearchIds = getAreaFromIds();
        areaToSearchIds = getAreaToIds();
        tareTypeSearchId = cbTareType.getValue() == null ? null : cbTareType.getValue().getId();
        // A snapshot is taken only if the previous list answer has already restored the marks (see
        // selectedItems).
        if (selectedItems) {
            selectedItems = false;
            selectedList = pickListTareItemListTable.getItems().stream().filter(item -> item.isSelected()).collect(Collectors.toList());
        }
        int requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetTareTypeAllListRequest tareTypeListRequest = null;

        // A change to affiliates, warehouses or storage areas reloads the whole affiliate chain,
        // because the lower levels are only reloaded from the affiliate answer.
        boolean affiliateChange =
            changedObjectNames.size() == 0 ||
            changedObjectNames.contains("affiliate") ||
            changedObjectNames.contains("warehouse") ||
            changedObjectNames.contains("storagearea");

        if (affiliateChange) {
            requestCount++;
            // Admins get every affiliate; other employees get only the affiliates linked to them.
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }

        boolean tareTypeChange =
                changedObjectNames.size() == 0 ||
                        changedObjectNames.contains("taretype");

        if (tareTypeChange) {
            requestCount++;
            tareTypeListRequest = new GetTareTypeAllListRequest(this, REQ_TARETYPE_LIST);
        }

        // Warehouse and storage-area answers are counted only when checks were saved at the level
        // above. Only then does the affiliate or warehouse answer check entries again and request
        // the next level. Example: a full refresh with saved affiliates and warehouses gives 1 + 1
        // + 1 + 1 = 4.
        if (affiliateChange && affiliateSearchIds != null) requestCount++;
        if (affiliateChange && warehouseSearchIds != null) requestCount++;

        // The latch is created before any request is sent, so an early answer counts down this
        // latch and not the previous one.
        requestsToSent = new CountDownLatch(requestCount);

        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }

        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }

        if (tareTypeListRequest != null) {
            tareTypeListRequest.makeRequest();
        }

        // With filter requests pending, the load waits for their answers. With none pending, the
        // rows load now, and the list answer counts down the one-slot latch.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                getList(pickListTareItemListTable.getSort(), startRow, rowsCount);
            }
        }
        // The action buttons stay disabled until the list answer re-enables those whose queues are
        // empty.
        bnConfirm.setDisable(true);
        bnCancel.setDisable(true);
        bnEmployee.setDisable(true);
    }

    /**
     * Clears the checks and items of the warehouse and both area combos, then asks for the
     * warehouses of the given affiliates. The answer refills cbWarehouse and may go on to request
     * storage areas.
     */
    private void loadWarehouses(final String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbAreaFrom.getCheckModel().clearChecks();
        cbAreaTo.getCheckModel().clearChecks();

        cbWarehouse.getItems().clear();
        cbAreaFrom.getItems().clear();
        cbAreaTo.getItems().clear();

        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Clears both area combos and asks for the storage areas of the given warehouses; the answer
     * refills them with tare areas only.
     */
    private void loadStorageAreas(final String warehouseIds) {
        cbAreaFrom.getCheckModel().clearChecks();
        cbAreaTo.getCheckModel().clearChecks();

        cbAreaFrom.getItems().clear();
        cbAreaTo.getItems().clear();

        GetStorageAreaListForWarehousesRequest req = new GetStorageAreaListForWarehousesRequest(warehouseIds, this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Stores the tab, reads the metadata and the session employee, and hides the actions the
     * employee may not use. It then sets up the type combo and the cascading filter handlers, and
     * finally initialises the table.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        setTable(pickListTareItemListTable);

        modelMetaData = ModelMetaDataCache.getInstance().get("picklisttareitem");

        currEmployee = Session.getInstance().getEmployee();

        permissionToEdit = false;

        if (currEmployee.havePermission(this.modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }

        // Without write permission all three batch buttons are hidden. With it, cancel also needs
        // the employee's cancel-assignment right. The list answer checks isVisible, so it never
        // re-enables a hidden button.
        if (!permissionToEdit) {
            bnConfirm.setVisible(false);
            bnCancel.setVisible(false);
            bnEmployee.setVisible(false);
        } else {
            if (!currEmployee.isAllowCancelAssignment()) {
                bnCancel.setVisible(false);
            }
        }

        // The type filter offers every PickListItemType except the six removed below.
        cbType.getItems().addAll(PickListItemType.values());
        cbType.getItems().remove(PickListItemType.RECEPTION);
        cbType.getItems().remove(PickListItemType.REPLENISHMENT);
        cbType.getItems().remove(PickListItemType.GATHERING);
        cbType.getItems().remove(PickListItemType.CONTROL);
        cbType.getItems().remove(PickListItemType.OPERATION);
        cbType.getItems().remove(PickListItemType.SHIPMENT);

        // The list cells and the button cell both show the translated display key, so the chosen
        // type reads the same whether the combo is open or closed.
        cbType.setCellFactory(param -> new ListCell<PickListItemType>() {
            @Override
            protected void updateItem(PickListItemType item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });

        cbType.setButtonCell(new ListCell<PickListItemType>() {
            @Override
            protected void updateItem(PickListItemType item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });

        // When the affiliate dropdown closes, the lower checks are saved first. loadWarehouses
        // clears them, and the warehouse answer uses the saved ids to check again the entries that
        // still exist. With no affiliate checked, the lower combos are just emptied.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            final String afiliateIds = getAffiliateIds();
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

        // Same handling for the warehouse dropdown: it saves the area checks, then either reloads
        // the area combos or empties them.
        cbWarehouse.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            final String warehouseIds = getWarehouseIds();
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

        // Sort changes in the table come back through handleSortChanged.
        pickListTareItemListTable.setSortListener(this);
        pickListTareItemListTable.init(modelMetaData, this);
        pickListTareItemListTable.setCursor(Cursor.DEFAULT);
    }

    /**
     * Builds a FilteredTableRequest from the filter controls and asks for one page of rows; the
     * answer comes back under REQ_PICKLISTTAREITEM_LIST. An empty order falls back to the table's
     * current sort.
     */
    @Override
    public void getList(List<String> order, int start, int count) {

        if (order == null || order.size() == 0) {
            order = pickListTareItemListTable.getSort();
        }

        FilteredTableRequest params = new FilteredTableRequest();
        final Map<String, Object> filterMap = params.getFilterMap();

        final String afiliateIds = getAffiliateIds();
        final String warehouseIds = getWarehouseIds();
        final String areaFromIds = getAreaFromIds();
        final String areaToIds = getAreaToIds();

        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("typeId", String.valueOf(cbType.getSelectionModel().getSelectedItem().asInt()));
        }
        // The status is always set to work, so only items still in progress are listed.
        filterMap.put("statusId", String.valueOf(PickListItemStatus.WORK.asInt()));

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

        // A blank text field adds no filter.
        if (tfCode.getText() != null && !tfCode.getText().equals("")) {
            filterMap.put("assignmentCode", tfCode.getText());
        }

        if (tfOrderCode.getText() != null && !tfOrderCode.getText().equals("")) {
            filterMap.put("orderCode", tfOrderCode.getText());
        }

        // Dates are sent as text: a four-digit year, then month and day, joined by dashes.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateFrom.getValue() != null) {
            filterMap.put("fromDate", dpdateFrom.getValue().format(df));
        }
        if (dpdateTo.getValue() != null) {
            filterMap.put("toDate", dpdateTo.getValue().format(df));
        }
        if (cbTareType.getSelectionModel().getSelectedItem() != null) {
            // The tare type is sent as its id object, while the other filters are sent as text.
            filterMap.put("tareTypeId", cbTareType.getValue().getId());
        }

        // start is the zero-based index of the first row, and count is the page size.
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);

        PostPickListTareItemListRequest req = new PostPickListTareItemListRequest(params, this, REQ_PICKLISTTAREITEM_LIST);
        req.makeRequest();
    }

    /**
     * Only a double click outside the column header opens the item dialog.
     */
    @FXML
    private void handleTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) {
            return;
        }
        if (pickListTareItemListTable.checkMouseEventOnHeader(ev)) {
            return;
        }
        editSelectedPickListTareItem();
    }

    /**
     * Builds the same filters as getList but sets no start or count, and asks for the export. The
     * answer writes an Excel file and opens it.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        List<String> order = pickListTareItemListTable.getSort();

        if (order == null || order.size() == 0) {
            order = pickListTareItemListTable.getSort();
        }

        FilteredTableRequest params = new FilteredTableRequest();
        final Map<String, Object> filterMap = params.getFilterMap();

        final String afiliateIds = getAffiliateIds();
        final String warehouseIds = getWarehouseIds();
        final String areaFromIds = getAreaFromIds();
        final String areaToIds = getAreaToIds();

        if (cbType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("typeId", String.valueOf(cbType.getSelectionModel().getSelectedItem().asInt()));
        }
        filterMap.put("statusId", String.valueOf(PickListItemStatus.WORK.asInt()));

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

        if (tfOrderCode.getText() != null && !tfOrderCode.getText().equals("")) {
            filterMap.put("orderCode", tfOrderCode.getText());
        }

        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateFrom.getValue() != null) {
            filterMap.put("fromDate", dpdateFrom.getValue().format(df));
        }
        if (dpdateTo.getValue() != null) {
            filterMap.put("toDate", dpdateTo.getValue().format(df));
        }
        if (cbTareType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("tareTypeId", cbTareType.getValue().getId());
        }


        params.setOrder(order);

        PostPickListTareItemListExportRequest req = new PostPickListTareItemListExportRequest(params, this,REQ_PICKLISTTAREITEM_LIST_EXPORT);
        req.makeRequest();
    }


    /**
     * The settings dialog is shown with listViewOnly set to true and selectable set to false. The
     * original values are put back on both OK and cancel, so those two flags are never changed by
     * the dialog.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = pickListTareItemListTable.getMetaData();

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

            // The rows are copied before the table is re-initialised with the new metadata and are
            // then added back, so the current page stays visible without a server round trip.
            List<PickListTareItem> pickListTareItems = new ArrayList<>();
            for(PickListTareItem pickListTareItem : pickListTareItemListTable.getItems()) {
                pickListTareItems.add(new PickListTareItem(pickListTareItem));
            }

            pickListTareItemListTable.init(md, this);
            pickListTareItemListTable.getItems().addAll(pickListTareItems);
            pickListTareItemListTable.refresh();
            pickListTareItemListTable.updateWidth(pickListTareItemListTable.getWidth());
            pickListTareItemListTable.setCursor(Cursor.DEFAULT);

            // The edited metadata is then saved on the server under REQ_SAVE_MODELMETADATA.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Enter opens the selected item. Arrow and page keys, including the keypad ones, call the
     * inherited handleScroll.
     */
    @FXML
    private void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedPickListTareItem();
        } else if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP ||
                ev.getCode() == KeyCode.PAGE_UP || ev.getCode() == KeyCode.DOWN ||
                ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    /**
     * Opens the item dialog read-only when the employee lacks write permission; its result is not
     * used here.
     */
    @Override
    public void editObject(PickListTareItem pickListTareItem) {
        if (pickListTareItem == null) {
            return;
        }
        PickListTareItemEditDialog dlg = new PickListTareItemEditDialog(tabHolder.getOwnerWindow(), pickListTareItem, !permissionToEdit);
        dlg.showAndWait();
    }

    @Override
    public void removeObject(PickListTareItem pickListTareItem) {
    }

    private void editSelectedPickListTareItem() {
        PickListTareItem pickListTareItem = pickListTareItemListTable.getSelectionModel().getSelectedItem();
        if (pickListTareItem != null) {
            editObject(pickListTareItem);
        }
    }

    /**
     * Rows from a fresh list are new objects, so the earlier selection is found again by id, and
     * the first match wins.
     */
    private void selectObjectById(UUID id) {
        final ObservableList<PickListTareItem> rows = pickListTareItemListTable.getItems();
        for (PickListTareItem pickListTareItem : rows) {
            if (pickListTareItem.getId().equals(id)) {
                pickListTareItemListTable.getSelectionModel().select(pickListTareItem);
                return;
            }
        }
    }

    /**
     * Dispatches each successful answer by its key and posts all UI work with Platform.runLater.
     * Filter and list answers count down requestsToSent. The batch-action keys return early, and
     * the other keys end with the deferred list check at the bottom.
     */
    @Override
    public void responseDone(final Object resultInstance, final String reqKey) {
        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            final List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            final ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            // A single affiliate is always checked. Otherwise each affiliate whose id text occurs
            // in the saved comma-separated ids is checked again. If any affiliate ends up checked,
            // its warehouses are requested.
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else {
                    if (affiliateSearchIds != null) {
                        for (int i = 0; i < affiliateList.size(); i++) {
                            if (affiliateSearchIds != null && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                                cbAffiliate.getCheckModel().check(i);
                            }
                        }
                    }
                }
                final String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }
                // If no affiliate is re-checked although some were saved (the entries vanished),
                // the rows are loaded now and listRequest is cleared so later responses do not
                // load them again. Otherwise the warehouse level restores its checks first.
                if (listRequest && affiliateIds == null && affiliateSearchIds != null) {
                    listRequest = false;
                    getList(pickListTareItemListTable.getSort(), startRow, rowsCount);
                }
            });
            // This is counted down even when the load came from the dropdown handler rather than a
            // refresh. Counting down a latch that is already at zero has no effect.
            requestsToSent.countDown();
            logger.debug("Affiliates loaded ConfirmationAssignmentsTareListController");
        }
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            final List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            final ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            // Warehouses follow the same rule for checking again. If any end up checked, their
            // storage areas are requested; if every saved warehouse has gone, the rows load now.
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

                final String warehouseIds = getWarehouseIds();
                if (warehouseIds != null) {
                    loadStorageAreas(warehouseIds);
                }
                if (listRequest && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList(pickListTareItemListTable.getSort(), startRow, rowsCount);
                }
            });
            requestsToSent.countDown();
            logger.debug("Warehouses loaded ConfirmationAssignmentsTareListController");
        }
        if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
            final List<ClientStorageArea> storageAreasList = (List<ClientStorageArea>) resultInstance;
            ObservableList<ClientStorageArea> rows = FXCollections.observableArrayList(storageAreasList);

            // Both area combos are rebuilt from scratch, so no entry from an earlier warehouse
            // choice remains.
            Platform.runLater(() -> {
                cbAreaFrom.getCheckModel().clearChecks();
                cbAreaFrom.getItems().clear();
                cbAreaTo.getCheckModel().clearChecks();
                cbAreaTo.getItems().clear();

                // Только тара
                for (int i = 0; i < storageAreasList.size(); i++) {
                    if (storageAreasList.get(i).isTareArea()) {
                        cbAreaFrom.getItems().add(storageAreasList.get(i));
                        cbAreaTo.getItems().add(storageAreasList.get(i));
                    }
                }

                // Both combo boxes hold the same tare areas, so indexes refer to the filtered items
                for (int i = 0; i < cbAreaFrom.getItems().size(); i++) {
                    if (areaFromSearchIds != null && areaFromSearchIds.indexOf(cbAreaFrom.getItems().get(i).getId().toString()) >= 0) {
                        cbAreaFrom.getCheckModel().check(i);
                    }
                    if (areaToSearchIds != null && areaToSearchIds.indexOf(cbAreaTo.getItems().get(i).getId().toString()) >= 0) {
                        cbAreaTo.getCheckModel().check(i);
                    }
                }
                // When there is exactly one tare area, it is checked in both combos, whatever the
                // saved choice was.
                if (cbAreaFrom.getItems().size() == 1) {
                    cbAreaFrom.getCheckModel().check(0);
                    cbAreaTo.getCheckModel().check(0);
                }
                final String areaFromIds = getAreaFromIds();
                final String areaToIds = getAreaToIds();
                // Rows load here only when the restored checks on either side differ from the
                // saved ones. For example, saved "x,y" with only x still present gives "x", which
                // differs. When they match, the load waits for the latch check at the end of this
                // method.
                if (listRequest && (((areaFromIds != null || areaFromSearchIds != null) && (areaFromIds == null || !areaFromIds.equals(areaFromSearchIds))) ||
                        ((areaToIds != null || areaToSearchIds != null)) && (areaToIds == null || !areaToIds.equals(areaToSearchIds)))) {
                    listRequest = false;
                    getList(pickListTareItemListTable.getSort(), startRow, rowsCount);
                }
            });
            requestsToSent.countDown();
            logger.debug("StorageAreas loaded ConfirmationAssignmentsTareListController");
        }
        if (reqKey.equals(REQ_TARETYPE_LIST)) {
            final List<TareType> tareTypeList = (List<TareType>) resultInstance;
            // The count-down happens before the UI update is posted, so the latch check below can
            // already see zero during this same call.
            requestsToSent.countDown();

            Platform.runLater(() -> {
                cbTareType.getItems().clear();
                for (int i = 0; i < tareTypeList.size(); i++) {
                    cbTareType.getItems().add(tareTypeList.get(i));
                    if (tareTypeList.get(i).getId().equals(tareTypeSearchId)) {
                        cbTareType.getSelectionModel().select(tareTypeList.get(i));
                    }
                }
                // If the saved tare type has gone, the selection no longer matches
                // tareTypeSearchId and the rows load here; otherwise the latch check below loads
                // them.
                if (listRequest && (((cbTareType.getValue() != null || tareTypeSearchId != null) && (cbTareType.getValue() == null || !cbTareType.getValue().getId().equals(tareTypeSearchId))))) {
                    listRequest = false;
                    getList(pickListTareItemListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("TareType loaded ConfirmationAssignmentsTareListController");
        }
        if (REQ_PICKLISTTAREITEM_LIST.equals(reqKey)) {
            FilteredTableResponse<PickListTareItem> resp = (FilteredTableResponse<PickListTareItem>) resultInstance;
            final ObservableList<PickListTareItem> rows = FXCollections.observableArrayList(resp.getRows());

            // This counts down the one-slot latch from refreshContent, or a filter slot when the
            // load ran early from a filter answer.
            requestsToSent.countDown();
            listRequest = false;

            int rowCount = resp.getFullCount();
            totalRows = rowCount;
            startRow = resp.getStart();

            Platform.runLater(() -> {
                // A button is re-enabled only if it is visible and its batch queue is empty, so a
                // running batch keeps its button locked.
                if (bnConfirm.isDisabled() && bnConfirm.isVisible() && confirmPickListTareItemList.size() == 0) bnConfirm.setDisable(false);
                if (bnCancel.isDisabled() && bnCancel.isVisible() && cancelPickListTareItemList.size() == 0) bnCancel.setDisable(false);
                if (bnEmployee.isDisabled() && bnEmployee.isVisible() && employeePickListTareItemList.size() == 0) bnEmployee.setDisable(false);
                PickListTareItem pickListTareItem = pickListTareItemListTable.getSelectionModel().getSelectedItem();

                // This value is read before the rows are replaced, since the replacement changes
                // which row is first visible.
                lastScrollIndex = pickListTareItemListTable.getFirstVisibleIndex();

                pickListTareItemListTable.getItems().clear();

                pickListTareItemListTable.setItems(rows);
                pickListTareItemListTable.setCursor(Cursor.DEFAULT);

                loadedRows = rows.size();

                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));

                // The label shows the first shown row, the last shown row and the total. For
                // example, startRow 50 with 20 rows loaded of 120 gives "51 - 70" and 120. With no
                // rows, the first number is 0.
                lCountRows.setText(Translation.translate("common.browsing") + " " +
                    (totalRows > 0 ? (startRow + 1) : 0) + " - " + (startRow + loadedRows) + " " +
                    Translation.translate("common.from") + " " +
                    totalRows);

                if (pickListTareItem != null) {
                    selectObjectById(pickListTareItem.getId());
                }

                addScrollBarListener();

                // Restore the selection marks of previously selected items
                for(PickListTareItem selectedItem : pickListTareItemListTable.getItems()) {
                    // Rows are matched by id because the new page holds new objects. A snapshot
                    // row that is not on this page is simply not marked.
                    for(PickListTareItem item : selectedList) {
                        if(item.getId().equals(selectedItem.getId())) {
                            selectedItem.setSelected(true);
                            break;
                        }
                    }
                }
                pickListTareItemListTable.refresh();

                // Lets the next refresh take a fresh snapshot.
                selectedItems = true;

                logger.debug("List loaded ConfirmationAssignmentsTareListController");
            });
        }
        // After a confirm answer, the next queued item is sent. When the queue is empty, an
        // "assignment" message goes to the update endpoint. The button is not re-enabled here; the
        // next list answer does that.
        if (REQ_PICKLISTTAREITEM_CONFIRM.equals(reqKey)) {
            Platform.runLater(() -> {
                pickListTareItemListTable.refresh();
                if (confirmPickListTareItemList.size() > 0) {
                    confirm(confirmPickListTareItemList.get(0));
                } else {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            });
            return;
        }
        // Cancel answers chain in the same way as confirm answers.
        if (REQ_PICKLISTTAREITEM_CANCEL.equals(reqKey)) {
            Platform.runLater(() -> {
                pickListTareItemListTable.refresh();
                if (cancelPickListTareItemList.size() > 0) {
                    cancel(cancelPickListTareItemList.get(0));
                } else {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            });
            return;
        }
        // Employee-assignment answers chain in the same way as confirm answers.
        if (REQ_PICKLISTTAREITEM_EMPLOYEE.equals(reqKey)) {
            Platform.runLater(() -> {
                pickListTareItemListTable.refresh();
                if (employeePickListTareItemList.size() > 0) {
                    setEmployee(employeePickListTareItemList.get(0));
                } else {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            });
            return;
        }
        if (reqKey.equals(REQ_PICKLISTTAREITEM_LIST_EXPORT)) {
            // The rows go into a new table built with the same metadata. ExcelExporter writes that
            // table to a temporary xlsx file, which the desktop then opens. File errors are
            // rethrown as RuntimeException.
            FilteredTableResponse<PickListItem> resp = (FilteredTableResponse<PickListItem>) resultInstance;
            final ObservableList<PickListItem> rows = FXCollections.observableArrayList(resp.getRows());

            ModelTable<PickListItem> tblExport = new ModelTable<>();
            tblExport.init(modelMetaData, this);

            tblExport.getItems().clear();
            tblExport.setItems(rows);

            File file = null;
            try {
                file = File.createTempFile("ConfirmationAssignmentsTareList", ".xlsx");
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
        // The deferred list load runs only once every counted answer is in, and the method stops
        // here while the latch is above zero. The load then runs on the FX thread only if no
        // branch above has already cleared listRequest.
        if (requestsToSent.getCount() > 0) {
            return;
        }
        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Platform.runLater(() -> {
            if (listRequest) {
                getList(pickListTareItemListTable.getSort(), startRow, rowsCount);
            }
        });
    }

    /**
     * Shows an alert for any failed request. It also keeps the latch and the batch queues moving,
     * so one failure does not stall the refresh or the batch.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // The error message is read as a JSON ServerResponse. If it does not parse, resp stays
        // null and the raw exception text is used instead.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            // do nothing
        }

        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE) || reqKey.equals(REQ_WAREHOUSE_LIST) || reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST) || reqKey.equals(REQ_TARETYPE_LIST)) {
            // A failed filter list counts as answered, together with the dependent lists it
            // would have requested.
            requestsToSent.countDown();
            // Example: a refresh with saved affiliates and warehouses counts 4. If the affiliate
            // list fails, three count-downs leave only the tare type answer pending.
            if ((reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) && affiliateSearchIds != null) requestsToSent.countDown();
            if (!reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST) && !reqKey.equals(REQ_TARETYPE_LIST) && warehouseSearchIds != null) requestsToSent.countDown();
        }

        String msg;
        // A server message key is translated and, if data came with it, formatted with that data;
        // a format failure falls back to the plain translation. Without a parsed response, the
        // exception text is shown, or the unknown-error key when the exception has no text.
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
        final String finalMsg = msg;

        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
            pickListTareItemListTable.refresh();
            // Once the alert is closed, a deferred list load runs if no counted answer is still
            // outstanding.
            if (listRequest && requestsToSent.getCount() == 0) {
                listRequest = false;
                getList(pickListTareItemListTable.getSort(), startRow, rowsCount);
            }
            // After the alert a failed batch item lets its own queue continue with the next item.
            // A queue that is empty then re-enables its button and sends an update message. Other
            // errors only re-enable the buttons of empty queues.
            if (REQ_PICKLISTTAREITEM_CONFIRM.equals(reqKey)) {
                if (confirmPickListTareItemList.size() > 0) {
                    confirm(confirmPickListTareItemList.get(0));
                } else {
                    bnConfirm.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            } else if (confirmPickListTareItemList.size() == 0) {
                bnConfirm.setDisable(false);
            }
            if (REQ_PICKLISTTAREITEM_CANCEL.equals(reqKey)) {
                if (cancelPickListTareItemList.size() > 0) {
                    cancel(cancelPickListTareItemList.get(0));
                } else {
                    bnCancel.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            } else if (cancelPickListTareItemList.size() == 0) {
                bnCancel.setDisable(false);
            }
            if (REQ_PICKLISTTAREITEM_EMPLOYEE.equals(reqKey)) {
                if (employeePickListTareItemList.size() > 0) {
                    setEmployee(employeePickListTareItemList.get(0));
                } else {
                    bnEmployee.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            } else if (employeePickListTareItemList.size() == 0) {
                bnEmployee.setDisable(false);
            }
        });
    }

    /**
     * Sorting and searching both restart from the first page of ROWS_PER_PAGE rows. Before the
     * first search nothing is fetched.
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

    @Override
    public boolean canBeClosed() {
        return true;
    }

    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    /**
     * From now on, refreshes and sorts may load rows; the first page is then fetched with the
     * current sort.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        handleSortChanged(pickListTareItemListTable.getSort());
    }

    /**
     * Sends one confirm for the head of the queue after three local checks. The start place must
     * not be blocked for output or inventory, the destination place must not be blocked for input
     * or inventory, and an employee must be set. A failed check unmarks the row and moves on to
     * the next item without a request.
     */
    private void confirm(PickListTareItem pickListTareItem) {
        confirmPickListTareItemList.remove(pickListTareItem);

        if (pickListTareItem.getAssignment().getStartPlace().isBlockedOut() ||
            pickListTareItem.getAssignment().getStartPlace().isBlockedInventory()) {
            String msg = String.format(Translation.translate("error.confirmationassignments.placefrom.blockedout"),
                pickListTareItem.getAssignment().getStartPlace().toString());
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            pickListTareItem.setSelected(false);
            pickListTareItemListTable.refresh();
            // The next item is posted with runLater rather than called directly, so this call
            // returns first. If the queue is empty, the button is re-enabled and the update
            // message is sent.
            Platform.runLater(() -> {
                if (confirmPickListTareItemList.size() > 0) {
                    confirm(confirmPickListTareItemList.get(0));
                } else {
                    bnConfirm.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            });
            return;
        }

        if (pickListTareItem.getPlace().isBlockedIn() ||
            pickListTareItem.getPlace().isBlockedInventory()) {
            String msg = String.format(Translation.translate("error.confirmationassignments.placeto.blockedin"),
                pickListTareItem.getPlace().toString());
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            pickListTareItem.setSelected(false);
            pickListTareItemListTable.refresh();
            Platform.runLater(() -> {
                if (confirmPickListTareItemList.size() > 0) {
                    confirm(confirmPickListTareItemList.get(0));
                } else {
                    bnConfirm.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            });
            return;
        }

        if (pickListTareItem.getEmployee() == null) {
            confirmPickListTareItemList.remove(pickListTareItem);
            // Only the first item without an employee in a batch shows the alert; later ones are
            // skipped silently.
            if (showEmployeeNullError) {
                showEmployeeNullError = false;
                String msg = String.format(Translation.translate("error.confirmationassignments.employee.null"),
                    pickListTareItem.getPlace().toString());
                AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
            }
            pickListTareItem.setSelected(false);
            pickListTareItemListTable.refresh();
            Platform.runLater(() -> {
                if (confirmPickListTareItemList.size() > 0) {
                    confirm(confirmPickListTareItemList.get(0));
                } else {
                    bnConfirm.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("assignment");
                }
            });
            return;
        }

        // The row is unmarked before sending, and the answer in responseDone sends the next queued
        // item.
        pickListTareItem.setSelected(false);
        ConfirmPickListTareItemRequest req = new ConfirmPickListTareItemRequest(pickListTareItem, this, REQ_PICKLISTTAREITEM_CONFIRM);
        req.makeRequest();
    }

    /**
     * Queues every marked row, clears the select-all box and starts the chain with the first item.
     * If no row is marked, only an error alert is shown.
     */
    public void handleConfirm(ActionEvent actionEvent) {
        boolean selectedFind = false;
        showEmployeeNullError = true;
        for (PickListTareItem pickListTareItem : pickListTareItemListTable.getItems()) {
            if (pickListTareItem.isSelected()) {
                selectedFind = true;
                confirmPickListTareItemList.add(pickListTareItem);
            }
        }
        cbSelectAll.setSelected(false);
        if (!selectedFind) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.assignment.notselected"), ButtonType.OK);
            alert.showAndWait();
        } else {
            bnConfirm.setDisable(true);
            confirm(confirmPickListTareItemList.get(0));
        }
    }

    /**
     * Unmarks the item, removes it from the queue and sends the cancel; the answer sends the next
     * one.
     */
    private void cancel(PickListTareItem pickListTareItem) {
        pickListTareItem.setSelected(false);
        cancelPickListTareItemList.remove(pickListTareItem);

        CancelPickListTareItemRequest req = new CancelPickListTareItemRequest(pickListTareItem, this, REQ_PICKLISTTAREITEM_CANCEL);
        req.makeRequest();
    }

    /**
     * Asks for confirmation only when rows are marked, and any answer other than Yes unmarks every
     * row and stops. If nothing is marked, an error alert is shown instead.
     */
    public void handleCancel(ActionEvent actionEvent) {
        boolean selectedFind = false;
        for (PickListTareItem pickListTareItem : pickListTareItemListTable.getItems()) {
            if (pickListTareItem.isSelected()) {
                selectedFind = true;
            }
        }
        if (selectedFind) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, Translation.translate("confirmationassignments.confirm.cancel"), ButtonType.YES, ButtonType.NO);
            alert.showAndWait();
            if (!alert.getResult().equals(ButtonType.YES)) {
                cbSelectAll.setSelected(false);
                handleSelectAll(null);
                return;
            }
        }
        for (PickListTareItem pickListTareItem : pickListTareItemListTable.getItems()) {
            if (pickListTareItem.isSelected()) {
                cancelPickListTareItemList.add(pickListTareItem);
            }
        }
        cbSelectAll.setSelected(false);
        if (!selectedFind) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.assignment.notselected"), ButtonType.OK);
            alert.showAndWait();
        } else {
            bnCancel.setDisable(true);
            cancel(cancelPickListTareItemList.get(0));
        }
    }

    /**
     * Unmarks the item, removes it from the queue and sends its employee; the answer sends the
     * next one.
     */
    private void setEmployee(PickListTareItem pickListTareItem) {
        pickListTareItem.setSelected(false);
        employeePickListTareItemList.remove(pickListTareItem);

        PostPickListTareItemEmployeeRequest req = new PostPickListTareItemEmployeeRequest(pickListTareItem, this, REQ_PICKLISTTAREITEM_EMPLOYEE);
        req.makeRequest();
    }

    /**
     * The chosen employee is set on every marked row locally before any request, and the rows are
     * then sent one by one. Cancelling the dialog unmarks all rows. With nothing marked, only an
     * error alert is shown.
     */
    public void handleEmployee(ActionEvent actionEvent) {
        boolean selectedFind = false;
        for (PickListTareItem pickListTareItem : pickListTareItemListTable.getItems()) {
            if (pickListTareItem.isSelected()) {
                selectedFind = true;
            }
        }
        if (!selectedFind) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.assignment.notselected"), ButtonType.OK);
            alert.showAndWait();
            return;
        }
        EmployeeChoiceDialog dlg = new EmployeeChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (!ButtonType.OK.equals(dlg.getResult())) {
            cbSelectAll.setSelected(false);
            handleSelectAll(null);
            return;
        }
        Employee employee = dlg.getSelectedEmployee();
        for (PickListTareItem pickListTareItem : pickListTareItemListTable.getItems()) {
            if (pickListTareItem.isSelected()) {
                pickListTareItem.setEmployee(employee);
                employeePickListTareItemList.add(pickListTareItem);
            }
        }
        cbSelectAll.setSelected(false);
        bnEmployee.setDisable(true);
        setEmployee(employeePickListTareItemList.get(0));
    }

    /**
     * Sets every row's mark to the state of the select-all box, then refreshes the table so the
     * marks redraw. Called with a null event to unmark all rows.
     */
    public void handleSelectAll(ActionEvent actionEvent) {
        boolean selected = cbSelectAll.isSelected();
        for (PickListTareItem pickListTareItem : pickListTareItemListTable.getItems()) {
            pickListTareItem.setSelected(selected);
        }
        pickListTareItemListTable.refresh();
    }

    /**
     * Combos with a single entry keep their check, since that entry was auto-checked and clearing
     * it would leave nothing to choose from, unless the checks of the level above it are cleared.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        cbType.getSelectionModel().select(null);
        if (cbAreaFrom.getItems().size() > 1) {
            cbAreaFrom.getCheckModel().clearChecks();
        }
        if (cbAreaTo.getItems().size() > 1) {
            cbAreaTo.getCheckModel().clearChecks();
        }
        if (cbAffiliate.getItems().size() > 1) {
            cbAffiliate.getCheckModel().clearChecks();
        }
        if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) {
            cbWarehouse.getCheckModel().clearChecks();
            cbAreaFrom.getCheckModel().clearChecks();
            cbAreaTo.getCheckModel().clearChecks();
        }
        // With several affiliates, the warehouse and area items are emptied too, since no
        // affiliate stays checked to define them.
        if (cbAffiliate.getItems().size() > 1) {
            cbWarehouse.getItems().clear();
            cbAreaFrom.getCheckModel().clearChecks();
            cbAreaTo.getCheckModel().clearChecks();
            cbAreaFrom.getItems().clear();
            cbAreaTo.getItems().clear();
        }
        tfCode.setText("");
        tfOrderCode.setText("");
        cbTareType.getSelectionModel().select(null);
        dpdateFrom.setValue(null);
        dpdateTo.setValue(null);

        // The saved ids are cleared as well, so the next refresh does not check the old filter
        // again.
        affiliateSearchIds = null;
        warehouseSearchIds = null;
        areaFromSearchIds = null;
        areaToSearchIds = null;
        placeFromSearchIds = null;
        tareTypeSearchId = null;
    }
}
