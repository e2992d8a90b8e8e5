/*
 * Drives a JavaFX tab that lists tare shortage records for expense-type orders, filtered by
 * affiliate, warehouse, order type, status, tare type, dates, region, route and counterparty, with
 * paging and sorting from the base class. refreshContent reloads the filter choice lists through
 * asynchronous network requests. Their answers arrive in responseDone or responseError, each
 * matched by its request key. A CountDownLatch sized to the requests in flight, together with the
 * listRequest flag, lets the row list be fetched again only once the filters it depends on have
 * been rebuilt. getList turns the current filter controls into a FilteredTableRequest, and its
 * answer replaces the table rows and the row count label. init sets the metadata and employee that
 * refreshContent and getModelMetadataName read, so it has to run first.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.DocOrderInvoiceExpense;
import com.ralderia.wms.common.model.DocOrderStatus;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.RegionType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.common.model.TareType;
import com.ralderia.wms.common.model.TaskTareShortage;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetCounterpartyRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderStatusOperationTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderTypeListForOperationTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetStaticRouteRequest;
import com.ralderia.wms.wmsclient.net.request.GetTareTypeAllListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostTaskTareShortageListRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.StaticRouteChoiceDialog;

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
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckingConfigurationTareListController extends DataScrollableController<TaskTareShortage>
        implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<DocOrderInvoiceExpense> {

    /**
     * Request keys are passed to each network request and handed back to responseDone and
     * responseError, which use them to tell which answer arrived.
     */
    private static final String REQ_TASK_TARE_SHORTAGE_LIST = "task_tare_shortage_list";

    /**
     * Saving table settings never takes a slot in requestsToSent, so responseError skips the
     * countdown for this key.
     */
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_DOCORDER_TYPE_LIST = "docorder_type_list";
    private static final String REQ_DOCORDER_STATUS_LIST = "docorder_status_list";
    private static final String REQ_TARETYPE_LIST = "taretype_list";
    private static final String REQ_STATICROUTE_CHECK = "staticroute_check";
    private static final String REQ_COUNTERPARTY_CHECK = "counterparty_check";


    private final Logger logger = LoggerFactory.getLogger(CheckingConfigurationTareListController.class);

    /**
     * Table metadata taken from the cache under the key task_tare_shortage; its model name drives
     * the permission checks and getModelMetadataName.
     */
    private ModelMetaData modelMetaData;

    @FXML
    private BorderPane tablePane;

    @FXML
    Button bnAdd;
    @FXML
    private Button bnExport;

    @FXML
    private ModelTable<TaskTareShortage> taskTareShortageListTable;

    @FXML
    private ComboBox<DocOrderType> cbType;
    @FXML
    private ComboBox<RegionType> cbRegionType;
    @FXML
    private ComboBox<DocOrderStatus> cbStatus;

    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;
    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;
    @FXML
    private ComboBox<TareType> cbTareType;
    @FXML
    private TextField tfCode;
    @FXML
    private TextField tfCounterparty;
    @FXML
    private DatePicker dpdateFrom;
    @FXML
    private DatePicker dpdateTo;
    @FXML
    private DatePicker dpdateCreateFrom;
    @FXML
    private DatePicker dpdateCreateTo;
    @FXML
    private TextField tfRoute;

    @FXML
    private Label lCountRows;

    /**
     * Counterparty and route come from choice dialogs. Their ids go into the list filter, and
     * refreshContent fetches them again to show current names.
     */
    private Counterparty counterparty;
    private StaticRoute staticRoute;

    private TabHolder tabHolder;
    private ContentTab contentTab;

    /**
     * Current session employee; refreshContent reads its admin flag to pick which affiliate list
     * to request.
     */
    private Employee currEmployee;
    /**
     * Set from the employee's rights on the model in init; of the three, only permissionToAdd is
     * read, to hide the add button.
     */
    private boolean permissionToEdit;
    private boolean permissionToAdd;
    private boolean permissionToDelete;

    /**
     * Counts the outstanding answers of the current refresh. refreshContent creates it anew, each
     * response or error counts it down, and reaching zero lets a deferred list reload run.
     */
    private CountDownLatch requestsToSent;

    /**
     * Fixed to the expense operation type in init; sent with the order type and status list
     * requests and as the operationType filter.
     */
    private int operationType;
    /**
     * listRequest marks a list reload that is waiting for filter lists to arrive. searchDown turns
     * true after the first search and gates every later automatic reload.
     */
    private boolean listRequest = false;
    private boolean searchDown = false;

    /**
     * Filter selections captured at the start of refreshContent, so the same entries can be
     * selected again once their lists are rebuilt; handleClearFilter resets them to null.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String typeSearchId;
    private String statusSearchId;
    private UUID tareTypeId;

    /**
     * Joins the ids of the checked affiliates with commas, so two checked entries give "id1,id2".
     * It returns null rather than an empty string when none are checked, and callers read null as
     * no affiliate filter.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate a : affiliates) {
            // A comma goes before every id except the first.
            if (!sb.toString().equals("")) sb.append(",");
            sb.append(a.getId().toString());
        }
        if (!sb.toString().equals("")) return sb.toString();
        return null;
    }

    /**
     * Same joining as getAffiliateIds, for the checked warehouses; null when nothing is checked.
     */
    private String getWarehouseIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Warehouse> warehouses = cbWarehouse.getCheckModel().getCheckedItems();
        for (Warehouse wh : warehouses) {
            if (!sb.toString().equals("")) sb.append(",");
            sb.append(wh.getId().toString());
        }
        if (!sb.toString().equals("")) return sb.toString();
        return null;
    }

    /**
     * Rebuilds the filter choice lists named in changedObjectNames, or all of them when that list
     * is empty, then reloads the rows if a search has been run. Current selections are saved first
     * so the responses can restore them.
     */
    public void refreshContent(List<String> changedObjectNames) {

        affiliateSearchIds = getAffiliateIds();

        warehouseSearchIds = getWarehouseIds();

        typeSearchId = (cbType.getValue() == null ? null : cbType.getValue().getId());

        statusSearchId = (cbStatus.getValue() == null ? null : cbStatus.getValue().getId());

        tareTypeId = (cbTareType.getValue() ==null ? null : cbTareType.getValue().getId());

        // Counts the answers this refresh will wait for; it has to match the countdowns done by
        // responseDone and responseError.
        int requestCount = 0;

        // The order type list request takes the operation type as text.
        StringBuilder sb = new StringBuilder(String.valueOf(this.operationType));

        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetStaticRouteRequest staticRouteRequest = null;
        GetCounterpartyRequest counterpartyRequest = null;
        GetDocOrderTypeListForOperationTypeRequest typeListRequest = null;
        GetDocOrderStatusOperationTypeListRequest statusListRequest = null;
        GetTareTypeAllListRequest tareTypeListRequest = null;

        // Affiliates are reloaded on a full refresh or when affiliates, warehouses or storage
        // areas change.
        boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate") || changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;
            // Admins get every affiliate; other employees get only those requested for their own
            // id.
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(CheckingConfigurationTareListController.this, REQ_AFFIIATE_LIST);
            }
            else
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), CheckingConfigurationTareListController.this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        }

        boolean typeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("docordertype");
        if (typeChange) {
            requestCount++;
            typeListRequest = new GetDocOrderTypeListForOperationTypeRequest(sb.toString(),CheckingConfigurationTareListController.this,REQ_DOCORDER_TYPE_LIST);
        }

        // Statuses are reloaded only on a full refresh, never for a named change.
        boolean statusChange = changedObjectNames.size() == 0;
        if (statusChange) {
            requestCount++;
            statusListRequest = new GetDocOrderStatusOperationTypeListRequest(this.operationType,CheckingConfigurationTareListController.this,REQ_DOCORDER_STATUS_LIST);
        }

        boolean tareTypeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("taretype");
        if (tareTypeChange) {
            requestCount++;
            tareTypeListRequest = new GetTareTypeAllListRequest(CheckingConfigurationTareListController.this,REQ_TARETYPE_LIST);
        }

        // An extra slot for the warehouse list. When an affiliate selection was saved, the
        // affiliate response checks it again and then calls loadWarehouses, whose answer counts
        // this slot down; so no request object is built here.
        if (affiliateChange && this.affiliateSearchIds != null) {
            requestCount++;
        }

        boolean staticRouteChange = changedObjectNames.size() == 0 || changedObjectNames.contains("staticroute");
        // A chosen route is fetched again so its name is current and a deleted route can be
        // dropped; the counterparty below is handled the same way.
        if (staticRouteChange && staticRoute != null) {
            staticRouteRequest = new GetStaticRouteRequest(staticRoute.getId(), CheckingConfigurationTareListController.this, REQ_STATICROUTE_CHECK);
            requestCount++;
        }

        boolean counterpartyChange = changedObjectNames.size() == 0 || changedObjectNames.contains("counterparty");
        if (counterpartyChange && this.counterparty != null) {
            counterpartyRequest = new GetCounterpartyRequest(counterparty.getId(),CheckingConfigurationTareListController.this, REQ_COUNTERPARTY_CHECK);
            requestCount++;
        }

        // The latch is created before any request starts, so an early answer cannot count down a
        // previous latch.
        requestsToSent = new CountDownLatch(requestCount);

        if (affiliateListRequest != null)
            affiliateListRequest.makeRequest();
        if (affiliateListForEmployeeRequest != null)
            affiliateListForEmployeeRequest.makeRequest();

        if (typeListRequest != null)
            typeListRequest.makeRequest();

        if (statusListRequest != null)
            statusListRequest.makeRequest();

        if (tareTypeListRequest != null)
            tareTypeListRequest.makeRequest();

        if (staticRouteChange && staticRoute != null)
            staticRouteRequest.makeRequest();

        if (counterpartyChange && counterparty != null)
            counterpartyRequest.makeRequest();

        // With answers pending, the reload is deferred by setting listRequest. With nothing to
        // wait for, the list is fetched at once under a one-slot latch that its own response
        // releases.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                getList(taskTareShortageListTable.getSort(), startRow, rowsCount);
            }
        }
    }


    /**
     * Requests the warehouses of the given comma-joined affiliate ids; the answer arrives under
     * REQ_WAREHOUSE_LIST.
     */
    private void loadWarehouses(String affiliateIds) {
        GetWarehouseWmsListForAffiliatesRequest req =
                new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, CheckingConfigurationTareListController.this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Wires the tab to its holder, registers the table with the scrolling base class, loads
     * metadata, sets up cells and the affiliate handler, reads permissions and initialises the
     * table.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {

        this.tabHolder = tabHolder;

        this.contentTab = contentTab;

        setTable(taskTareShortageListTable);

        this.operationType = DocOrderType.OPERATION_TYPE_EXPENSE;

        // Загрузка метаданных таблицы
        modelMetaData = ModelMetaDataCache.getInstance().get("task_tare_shortage");

        cbRegionType.getItems().addAll(RegionType.values());
        // Region types show their translated display key both in the drop-down cells and in the
        // button cell. Empty cells clear their text so a reused cell shows nothing stale.
        cbRegionType.setCellFactory(
                new Callback<>() {
                    @Override
                    public ListCell<RegionType> call(ListView<RegionType> param) {
                        return new ListCell<>() {
                            @Override
                            protected void updateItem(RegionType item, boolean empty) {
                                super.updateItem(item, empty);
                                if (!empty && item != null) {
                                    setText(Translation.translate(item.getDisplay()));
                                } else {
                                    setText(null);
                                }
                            }
                        };
                    }
                }
        );
        cbRegionType.setButtonCell(
                new ListCell<RegionType>() {
                    @Override
                    protected void updateItem(RegionType item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty && item != null) {
                            setText(Translation.translate(item.getDisplay()));
                        } else {
                            setText(null);
                        }
                    }
                }
        );

        // When the affiliate popup closes, warehouses are reloaded for the checked affiliates, or
        // cleared together with their checks when none are checked. Saving the warehouse ids first
        // lets the warehouse response check again those warehouses that are still listed.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String afiliateIds = getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            if (afiliateIds != null)
                loadWarehouses(afiliateIds);
            else {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
            }
        });

        // Получение привилегий текущего пользователя
        currEmployee = Session.getInstance().getEmployee();

        // WRITE grants both the edit and add flags; DELETE grants the delete flag.
        permissionToEdit = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(),
                EmployeePermissions.Permission.WRITE))
            permissionToEdit = true;

        permissionToAdd = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(),
                EmployeePermissions.Permission.WRITE))
            permissionToAdd = true;

        permissionToDelete = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(),
                EmployeePermissions.Permission.DELETE))
            permissionToDelete = true;

        // Если у тек. пользователя недостаточно привилегий,
        // отключаем возможность добавлять записи
        if (!permissionToAdd) bnAdd.setVisible(false);

        // Инициализируем таблицу представлений
        taskTareShortageListTable.setSortListener(this);
        taskTareShortageListTable.init(modelMetaData, this);
        taskTareShortageListTable.setCursor(Cursor.DEFAULT);
    }

    /**
     * Builds the filter from the live controls, not from the saved search ids, and posts it with
     * the sort order and page window; the rows arrive in responseDone under
     * REQ_TASK_TARE_SHORTAGE_LIST. A null or empty order falls back to the table's current sort.
     */
    @Override
    public void getList(List<String> order, int start, int count) {
        if (order == null || order.size() == 0) order = taskTareShortageListTable.getSort();
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        // The operation type is always sent; every other filter is sent only when set.
        filterMap.put("operationType", this.operationType);

        if (cbType.getSelectionModel().getSelectedItem() != null)
            filterMap.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());

        // With no status chosen, the filter carries a fixed comma-joined set of status ids instead
        // of leaving the status open.
        if (cbStatus.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("statusId", cbStatus.getSelectionModel().getSelectedItem().getId());
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("FOR_SELECTION").append(",").append("CONFIRMATION_SELECTION").append(",").append("SELECTION_CONFIRMED");
            sb.append(",").append("FOR_CONTROL").append(",").append("CONTROL_PROCESS").append(",").append("CONTROL_FINISH");
            sb.append(",").append("FOR_LOADING").append(",").append("LOADING_PROCESS").append(",").append("LOADED");
            sb.append(",").append("SHIPPED").append(",").append("CLOSED");
            filterMap.put("statusId", sb.toString());
        }
        if (afiliateIds != null)
            filterMap.put("affiliateIds", afiliateIds);
        if (warehouseIds != null)
            filterMap.put("warehouseIds", warehouseIds);
        // A blank code counts as no filter.
        if (tfCode.getText() != null && !tfCode.getText().equals("")) filterMap.put("code", tfCode.getText());
        if (this.counterparty != null)
            filterMap.put("counterpartyId", this.counterparty.getId());
        // Dates are sent as year-month-day text: four digits, then two and two.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (this.dpdateFrom.getValue() != null)
            filterMap.put("fromDate", this.dpdateFrom.getValue().format(df));
        if (this.dpdateTo.getValue() != null)
            filterMap.put("toDate", this.dpdateTo.getValue().format(df));
        if (this.dpdateCreateFrom.getValue() != null)
            filterMap.put("fromCreateDate", this.dpdateCreateFrom.getValue().format(df));
        if (this.dpdateCreateTo.getValue() != null)
            filterMap.put("toCreateDate", this.dpdateCreateTo.getValue().format(df));
        // The region type is sent in its integer form.
        if (this.cbRegionType.getValue() != null)
            filterMap.put("regionType", this.cbRegionType.getValue().asInt());
        if (this.staticRoute != null)
            filterMap.put("staticRouteId", this.staticRoute.getId());
        if (cbTareType.getSelectionModel().getSelectedItem() != null)
            filterMap.put("tareTypeId", cbTareType.getSelectionModel().getSelectedItem().getId());

        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);

        PostTaskTareShortageListRequest req = new PostTaskTareShortageListRequest(params, this, REQ_TASK_TARE_SHORTAGE_LIST);
        req.makeRequest();
    }

    /**
     * Writes the table to a new temporary .xlsx file and opens it with the desktop's default
     * application; a failure to create or open the file is rethrown unchecked.
     */
    public void handleExportButton(ActionEvent actionEvent) {

        File file = null;
        try {
            file = File.createTempFile("CheckingConfigurationTareList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (file != null) {
            ExcelExporter.exportToExcel(file, taskTareShortageListTable);

            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Opens the column settings dialog on the table's metadata. The list-view-only and selectable
     * flags are forced to true and false while the dialog runs, then restored on both OK and
     * cancel, so the dialog's choice for them is never kept.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = taskTareShortageListTable.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();

        // On OK the table is rebuilt from the edited metadata and refilled with copies of its
        // former rows, and the metadata is then posted to the server.
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            // Очистить таблицу и обновить её структуру
            List<TaskTareShortage> taskTareShortages = new ArrayList<>();
            // Переносим поле changeTime составных объектов в копии строк
            for (TaskTareShortage taskTareShortage : taskTareShortageListTable.getItems()) {
                // Rows are collected before init rebuilds the table, then added back after it.
                taskTareShortages.add(new TaskTareShortage(taskTareShortage));
                taskTareShortages.get(taskTareShortages.size() - 1).getDocOrder().setChangeTime(taskTareShortage.getDocOrder().getChangeTime());
            }
            taskTareShortageListTable.init(md, this);
            taskTareShortageListTable.getItems().addAll(taskTareShortages);
            taskTareShortageListTable.refresh();
            // Column widths are recomputed for the current table width once the structure changes.
            taskTareShortageListTable.updateWidth(taskTareShortageListTable.getWidth());
            taskTareShortageListTable.setCursor(Cursor.DEFAULT);

            // Сохранить изменения
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Editing and removing objects have no effect in this list.
     */
    @Override
    public void editObject(DocOrderInvoiceExpense invoice) {

    }

    @Override
    public void removeObject(DocOrderInvoiceExpense invoice) {

    }

    /**
     * Selects the first row whose task id and tare type id both match. Matching on the pair rather
     * than the task alone keeps the same task-and-tare row selected after a reload.
     */
    private void selectObjectById(UUID taskId, UUID tareTypeId) {
        ObservableList<TaskTareShortage> rows = taskTareShortageListTable.getItems();
        for (TaskTareShortage taskTareShortage : rows) {
            if (taskTareShortage.getTask().getId().equals(taskId) && taskTareShortage.getTareType().getId().equals(tareTypeId)) {
                taskTareShortageListTable.getSelectionModel().select(taskTareShortage);
                break;
            }
        }
    }


    /**
     * Dispatches each answer by its request key, counts down the latch for it, and schedules
     * control updates with Platform.runLater so they run on the JavaFX thread. Once the latch
     * reaches zero, any deferred list reload runs.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {

        // Affiliate answers replace the list and its checks. A lone affiliate is checked
        // automatically; otherwise the saved ids are checked again.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                if (affiliateList.size() == 1)
                    cbAffiliate.getCheckModel().check(0);
                else if (affiliateSearchIds != null) {
                    for (int i=0; i < affiliateList.size(); i++) {
                        // Matching is a substring search in the comma-joined saved ids, so an id
                        // found anywhere in that text counts as saved.
                        if (affiliateSearchIds != null && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0)
                            cbAffiliate.getCheckModel().check(i);
                    }
                }
                // Warehouses are requested only when some affiliate ends up checked.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null)
                    loadWarehouses(affiliateIds);

                // The deferred reload runs at once when the checked affiliates differ from the
                // saved ones. For example, saved null with one automatically checked affiliate
                // gives ids not equal to null, so the list is fetched and listRequest is cleared.
                // When both are null or equal, the reload waits for the latch instead.
                if (listRequest && (affiliateIds != null || affiliateSearchIds != null) && (affiliateIds ==null || !affiliateIds.equals(affiliateSearchIds))) {
                    listRequest = false;
                    getList(taskTareShortageListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Affiliates loaded...");
        }

        // Warehouse answers work like affiliate answers: a lone warehouse is checked
        // automatically, otherwise the saved warehouse ids are checked again, and a changed
        // selection triggers the deferred reload at once.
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
                    for (int i=0; i < warehouseList.size(); i++) {
                        if (warehouseSearchIds != null && warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0)
                            cbWarehouse.getCheckModel().check(i);
                    }
                }
                String warehouseIds = getWarehouseIds();
                if (listRequest && (warehouseIds != null || warehouseSearchIds != null) && (warehouseIds == null || !warehouseIds.equals(warehouseSearchIds))) {
                    listRequest = false;
                    getList(taskTareShortageListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Warehouses loaded...");
        }

        // Order types are refilled, and the saved type id, if any, is selected again.
        if (REQ_DOCORDER_TYPE_LIST.equals(reqKey)) {
            requestsToSent.countDown();
            List<DocOrderType> typeList = (List<DocOrderType>) resultInstance;
            Platform.runLater(() -> {
                cbType.getItems().clear();
                for (int i=0; i < typeList.size(); i++) {
                    cbType.getItems().add(typeList.get(i));
                    if (typeList.get(i).getId().equals(typeSearchId)) {
                        cbType.getSelectionModel().select(typeList.get(i));
                    }
                }
                logger.debug("Order types loaded");
            });
        }

        // A route that comes back null or marked deleted is removed from the filter and its field
        // emptied; otherwise the field shows its current name.
        if (reqKey.equals(REQ_STATICROUTE_CHECK)) {
            staticRoute = (StaticRoute) resultInstance;
            requestsToSent.countDown();
            if (staticRoute != null && !staticRoute.isDeleted()) {
                String routeName = staticRoute.getName();
                Platform.runLater(() -> tfRoute.setText(routeName));
            } else {
                Platform.runLater(() -> tfRoute.setText(""));
                staticRoute = null;
            }
        }

        // Tare types are refilled, and the saved tare type is selected again by id.
        if (REQ_TARETYPE_LIST.equals(reqKey)) {
            requestsToSent.countDown();
            List<TareType> tareTypeList = (List<TareType>) resultInstance;
            Platform.runLater(() -> {
                cbTareType.getItems().clear();
                for (int i=0; i < tareTypeList.size(); i++) {
                    cbTareType.getItems().add(tareTypeList.get(i));
                    if (tareTypeList.get(i).getId().equals(tareTypeId)) {
                        cbTareType.getSelectionModel().select(tareTypeList.get(i));
                    }
                }
                logger.debug("TareTypes loaded");
            });
        }

        // The counterparty is replaced by the server's copy. A local copy is captured for the
        // lambda because the field can be reassigned before the lambda runs.
        if (reqKey.equals(REQ_COUNTERPARTY_CHECK)) {
            counterparty = (Counterparty) resultInstance;
            requestsToSent.countDown();
            Counterparty checkedCounterparty = counterparty;
            Platform.runLater(() -> tfCounterparty.setText(checkedCounterparty == null ? "" : checkedCounterparty.getName()));
        }

        // Statuses are refilled without a fixed set of excluded ids, and the saved status is
        // selected again if it is still offered.
        if (REQ_DOCORDER_STATUS_LIST.equals(reqKey)) {
            List<DocOrderStatus> statusList = (List<DocOrderStatus>) resultInstance;
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbStatus.getItems().clear();
                for (int i=0; i < statusList.size(); i++) {
                    if (!statusList.get(i).getId().equals("NEW") && !statusList.get(i).getId().equals("ACTIV") && !statusList.get(i).getId().equals("WORK") &&
                            !statusList.get(i).getId().equals("CANCEL") && !statusList.get(i).getId().equals("FINISH")&& !statusList.get(i).getId().equals("FINISH_ERROR")&&
                            !statusList.get(i).getId().equals("SELECTION_PROCESS") && !statusList.get(i).getId().equals("SELECTED") &&

                            !statusList.get(i).getId().equals("FOR_CONTROL") && !statusList.get(i).getId().equals("CONTROL_PROCESS") && !statusList.get(i).getId().equals("CONTROL_FINISH")) {
                        cbStatus.getItems().add(statusList.get(i));
                        if (statusList.get(i).getId().equals(statusSearchId)) {
                            cbStatus.getSelectionModel().select(statusList.get(i));
                        }
                    }
                }
                logger.debug("Order statuses loaded");
            });
        }

        // The list answer clears listRequest, replaces the table rows with the page, takes the
        // paging fields from the response, and reselects the previously selected row by its task
        // and tare type.
        if (REQ_TASK_TARE_SHORTAGE_LIST.equals(reqKey)) {
            FilteredTableResponse<TaskTareShortage> resp = (FilteredTableResponse<TaskTareShortage>) resultInstance;
            listRequest = false;
            ObservableList<TaskTareShortage> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();
            Platform.runLater(() -> {
                totalRows = rowCount;
                startRow = resp.getStart();
                TaskTareShortage taskTareShortage = taskTareShortageListTable.getSelectionModel().getSelectedItem();
                lastScrollIndex = taskTareShortageListTable.getFirstVisibleIndex();
                taskTareShortageListTable.getItems().clear();
                taskTareShortageListTable.setItems(rows);
                taskTareShortageListTable.refresh();

                loadedRows = rows.size();

                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                // The label shows the range of rows on screen. Start 0 with 50 rows of 120 gives 1
                // - 50 of 120; with no rows at all the first number is 0, giving 0 - 0 of 0.
                lCountRows.setText(Translation.translate("common.browsing") + " " +
                        (totalRows > 0 ? (startRow + 1) : 0) +
                        " - " + (startRow + loadedRows) + " " +
                        Translation.translate("common.from") + " " +
                        totalRows);
                taskTareShortageListTable.setCursor(Cursor.DEFAULT);

                if (taskTareShortage != null) {
                    selectObjectById(taskTareShortage.getTask().getId(), taskTareShortage.getTareType().getId());
                }

                addScrollBarListener();
            });
            // This releases either the one-slot latch from refreshContent or one slot of a larger
            // refresh.
            requestsToSent.countDown();
        }

        // Until every answer of the refresh is in, nothing more happens here.
        if (requestsToSent.getCount() > 0)
            return;

        try {
            // With the count at zero the wait returns at once. If refreshContent has installed a
            // new latch meanwhile, it waits up to 15 seconds.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The deferred reload runs on the JavaFX thread, and only if no earlier branch has already
        // fetched the list and cleared the flag.
        Platform.runLater(() -> {
            if (listRequest) {
                getList(taskTareShortageListTable.getSort(), startRow, rowsCount);
            }
        });
    }

    /**
     * Turns the error into a message and shows it in an alert, then releases the latch slots the
     * failed request held, so a deferred reload is not blocked.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {

        String msg;
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;

        // The error text is first read as a JSON server response. Text that is not such JSON
        // leaves resp null and falls through to the plain message.
        try {
            if (error.getMessage() != null)
                resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException e) {}

        // A server response gives a translated message key, used as a format string with the
        // response data when present, and shown plain if formatting fails. Without one, the
        // localized message is preferred over the raw one, and with neither a generic
        // unknown-error text is shown.
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), ((LinkedHashMap) resp.getData()));
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null) {
            msg = Translation.translate("error.server.unknown");
        } else msg = (error.getLocalizedMessage() != null) ? error.getLocalizedMessage() : error.getMessage();

        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });

        // A failed response still counts as answered, so a pending reload is not left waiting.
        if (REQ_TASK_TARE_SHORTAGE_LIST.equals(reqKey))
            listRequest = false;
        // Model metadata saves never had a slot, so they do not count down.
        if (requestsToSent != null && !REQ_SAVE_MODELMETADATA.equals(reqKey)) {
            requestsToSent.countDown();
            // A failed affiliate load never requests warehouses, so the warehouse slot is released too.
            if ((REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)) && affiliateSearchIds != null)
                requestsToSent.countDown();
            // If this error released the last slot, the deferred reload runs as it would after a
            // normal answer.
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(taskTareShortageListTable.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
    }

    /**
     * Restarts paging from the first row with a full page and fetches with the new sort, but only
     * after the search button has been pressed once.
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        if (!searchDown) return;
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
     * Records that a search has been run, which enables reloads from sorting and refreshContent,
     * and fetches the first page with the current sort.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        handleSortChanged(taskTareShortageListTable.getSort());
    }

    /**
     * After OK the chosen counterparty becomes the filter and its name is shown; cancel leaves
     * both unchanged.
     */
    public void handleCounterpartyChoice() {
        CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            this.counterparty = dlg.getSelectedCounterparty();
            tfCounterparty.setText(counterparty.getName());
        }
    }

    /**
     * Same as the counterparty choice, for the route filter.
     */
    public void handleRouteChoice() {
        StaticRouteChoiceDialog dlg = new StaticRouteChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            this.staticRoute = dlg.getSelectedStaticRoute();
            tfRoute.setText(this.staticRoute.getName());
        }
    }

    /**
     * Resets every filter control and the saved search ids without fetching the list. Affiliate
     * checks are kept when there is only one affiliate, matching its automatic check on load;
     * warehouse items are removed only when the affiliate checks were cleared.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        cbType.getSelectionModel().select(null);
        cbStatus.getSelectionModel().select(null);
        if (cbAffiliate.getItems().size() > 1)
            cbAffiliate.getCheckModel().clearChecks();
        if (cbAffiliate.getItems().size() > 1||cbWarehouse.getItems().size() > 1)
            cbWarehouse.getCheckModel().clearChecks();
        if (cbAffiliate.getItems().size() > 1)
            cbWarehouse.getItems().clear();
        tfCode.setText("");
        tfCounterparty.setText("");
        this.counterparty = null;
        tfRoute.setText("");
        this.staticRoute = null;
        dpdateFrom.setValue(null);
        dpdateTo.setValue(null);
        dpdateCreateFrom.setValue(null);
        dpdateCreateTo.setValue(null);
        cbRegionType.setValue(null);
        cbTareType.setValue(null);

        this.affiliateSearchIds = null;
        this.warehouseSearchIds = null;
        this.typeSearchId = null;
        this.statusSearchId = null;
        this.tareTypeId = null;
    }
}
