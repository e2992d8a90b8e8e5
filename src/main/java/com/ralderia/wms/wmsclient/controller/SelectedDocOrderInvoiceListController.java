/*
 * Lists expense order invoices, filtered by many criteria and loaded a page at a time, and lets
 * the user queue checked invoices for shipment loading or for control. Every request carries a
 * string key, and responseDone and responseError dispatch on that key and post widget work to the
 * FX thread. Lookups cascade from affiliates to warehouses to storage areas. A CountDownLatch
 * counts lookup replies still awaited, and the listRequest flag marks a list reload that is owed
 * once that count reaches zero. init must run first: it sets up widgets and permissions and
 * fetches the saved filter, whose reply restores fields and starts lookups. Queued load and
 * control work advances one invoice per reply.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.DeliveryZone;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderInvoiceExpense;
import com.ralderia.wms.common.model.DocOrderOperation;
import com.ralderia.wms.common.model.DocOrderStatus;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.RegionType;
import com.ralderia.wms.common.model.RetailWarehouse;
import com.ralderia.wms.common.model.Route;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.common.model.TareType;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.config.SavedFilter;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.CloseShipmentDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.CreateAssignmentsForControlShipmentRequest;
import com.ralderia.wms.wmsclient.net.request.CreateAssignmentsForShipmentRequest;
import com.ralderia.wms.wmsclient.net.request.DeleteSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetCounterpartyRequest;
import com.ralderia.wms.wmsclient.net.request.GetDeliveryZoneRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderStatusOperationTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderTypeListForOperationTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetRetailWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.GetRouteRequest;
import com.ralderia.wms.wmsclient.net.request.GetSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetStaticRouteRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehousesRequest;
import com.ralderia.wms.wmsclient.net.request.GetTareTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceByOrderBarcodeRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceExpenseListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostSavedFilterRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.DeliveryZoneChoiceDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.RetailWarehouseChoiceDialog;
import com.ralderia.wms.wmsclient.stage.RouteChoiceDialog;
import com.ralderia.wms.wmsclient.stage.SelectedDocOrderExpenseViewDialog;
import com.ralderia.wms.wmsclient.stage.StaticRouteChoiceDialog;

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
import java.util.Timer;
import java.util.TimerTask;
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

/**
 * The controller is its own network callback, sort listener and table controller, so the table and
 * every request it sends report back to this one object and share its fields. Paging state such as
 * startRow, rowsCount and totalRows is not declared here and is used as inherited.
 */
public class SelectedDocOrderInvoiceListController extends DataScrollableController<DocOrderInvoiceExpense> implements ContentTabController, NetworkCallback,
        TableSortListener, ModelTableController<DocOrderInvoiceExpense> {
    /**
     * Each request is tagged with one of these keys, and responseDone and responseError compare
     * against them to pick a handler, so every key must stay distinct. The check keys re-fetch a
     * single chosen entity, and the list keys fill a dropdown.
     */
    private final static String REQ_DOC_ORDER_INVOICE_EXPENSE_LIST = "docorder_invoice_expense_list";
    private final static String REQ_DOC_ORDER_ORDERBARCODE_LIST = "docorder_invoice_orderbarcode";
    private final static String REQ_DOC_ORDER_CREATEASSIGNMENTSFORCONTROLSHIPMENT = "docorder_createassignmentsforcontrolshipment";
    private final static String REQ_DOC_ORDER_CREATEASSIGNMENTSFORSHIPMENT = "docorder_createassignmentsforshipment";
    private final static String REQ_DOC_ORDER_CLOSESHIPMENT = "docorder_closeshipment";
    private final static String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private final static String REQ_AFFIIATE_LIST = "affiliate_list";
    private final static String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private final static String REQ_WAREHOUSE_LIST = "warehouse_list";
    private final static String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private final static String REQ_DOCORDER_TYPE_LIST = "docorder_type_list";
    private final static String REQ_DOCORDER_STATUS_LIST = "docorder_status_list";
    private final static String REQ_TARE_TYPE_LIST = "tare_type_list";
    private final static String REQ_STATICROUTE_CHECK = "staticroute_check";
    private final static String REQ_ROUTE_CHECK = "route_check";
    private final static String REQ_COUNTERPARTY_CHECK = "counterparty_check";
    private final static String REQ_RETAILWAREHOUSE_CHECK = "retailwarehouse_check";
    private final static String REQ_DELIVERYZONE_CHECK = "deliveryzone_check";
    private final static String REQ_SAVEDFILTER = "savedfilter";
    private final static String REQ_SAVE_SAVEDFILTER = "savedfilter_save";
    private final static String REQ_DELETE_SAVEDFILTER = "savedfilter_delete";
    private final Logger logger = LoggerFactory.getLogger(SelectedDocOrderInvoiceListController.class);
    /**
     * Looked up from the cache by a fixed name in init. Its model name drives the permission
     * checks, its id keys the saved filter, and the table columns are built from it.
     */
    private ModelMetaData modelMetaData;
    @FXML
    private BorderPane tablePane;
    @FXML
    private Button bnExport;
    @FXML
    private Button bnSaveFilter;
    @FXML
    private Button bnDeleteSaveFilter;
    @FXML
    private ModelTable<DocOrderInvoiceExpense> docOrderInvoiceListTable;
    @FXML
    private ComboBox<DocOrderType> cbType;
    @FXML
    private ComboBox<RegionType> cbRegionType;
    @FXML
    private ComboBox<DocOrderOperation> cbDocOrderOperation;
    @FXML
    private ComboBox<DocOrderStatus> cbStatus;
    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;
    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;
    @FXML
    private ComboBox<TareType> cbTareType;
    @FXML
    private CheckComboBox<ClientStorageArea> cbArea;
    @FXML
    private TextField tfCode;
    @FXML
    private TextField tfArticle;
    @FXML
    private TextField tfProductName;

    @FXML
    private CheckBox cbProductExists;

    @FXML
    private CheckBox cbTareExists;

    @FXML
    private TextField tfCounterparty;

    @FXML
    private TextField tfRetailWarehouse;

    @FXML
    private DatePicker dpdateFrom;

    @FXML
    private DatePicker dpdateTo;

    @FXML
    private DatePicker dpdateCreateFrom;

    @FXML
    private DatePicker dpdateCreateTo;

    @FXML
    private TextField tfStaticRoute;

    @FXML
    private TextField tfRoute;

    @FXML
    private CheckBox cbWithoutRoute;

    @FXML
    private TextField tfDeliveryZone;
    @FXML
    private TextField tfDocOrderIncomeCode;
    @FXML
    private Label lCountRows;

    @FXML
    private CheckBox cbSelectAll;
    @FXML
    private Button bnControl;
    @FXML
    private Button bnLoad;

    /**
     * The five single-entity filters below are set from choice dialogs or from the saved filter,
     * and null means that filter is not applied. Check replies replace them with fresh server
     * copies, and a missing or deleted route or static route is reset to null.
     */
    private Counterparty counterparty;
    private RetailWarehouse retailWarehouse;
    private DeliveryZone deliveryZone;
    private StaticRoute staticRoute;
    private Route route;
    /**
     * Work queues for the control and load actions. The head is processed, control() or load()
     * removes it, and the reply to its server request starts the next one. A non-empty queue keeps
     * the matching button disabled after list reloads.
     */
    private List<DocOrderInvoiceExpense> controlOrderList = new ArrayList<>();
    private List<DocOrderInvoiceExpense> loadOrderList = new ArrayList<>();
    /**
     * Rows that were checked before a refresh. After the list reply replaces the row objects,
     * checks are restored by matching ids against this snapshot.
     */
    private List<DocOrderInvoiceExpense> selectedList = new ArrayList<>();
    /**
     * Allows a new snapshot. refreshContent clears it when it takes one, and the list reply sets
     * it back after re-applying the checks. A second refresh before the reply therefore keeps the
     * first snapshot.
     */
    private boolean selectedItems = true;
    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee;
    private boolean permissionToEdit;
    private boolean permissionToAdd;
    private boolean permissionToDelete;
    /**
     * Counts lookup replies that are still pending. It starts at zero so the first refresh does
     * not defer. Each batch replaces it with a new latch rather than resetting the old one.
     */
    private CountDownLatch requestsToSent = new CountDownLatch(0);
    /**
     * Set to the expense operation in init, and possibly overwritten by a saved filter. It is sent
     * with every list request and with the type and status lookups.
     */
    private int operationType;

    /**
     * listRequest is true while a list reload waits for lookups to finish, and whichever handler
     * performs the reload clears it. searchDown becomes true after the first search, and before
     * that neither refreshes nor sort changes load the list.
     */
    private boolean listRequest = false;
    private boolean searchDown = false;

    /**
     * Choices remembered across lookup reloads. The three multi-select values are comma-joined id
     * strings, and their reply handlers re-check any loaded item whose id appears in the string.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String storageAreaSearchIds;
    private String typeSearchId;
    private String statusSearchId;
    private UUID tareTypeId;
    /**
     * Daemon timer that retries refreshContent once a second while an earlier batch of lookups is
     * still pending. It is null whenever no retry is scheduled.
     */
    private Timer timer;
    /**
     * True while an order detail dialog is open. onBarcodeScanned ignores scans during that time.
     */
    private boolean dialogVisible = false;
    /**
     * The stored filter for this table, or null before one is loaded or after a delete. Saving
     * reuses its id, so repeated saves overwrite the same filter.
     */
    private SavedFilter savedFilter;
    /**
     * Non-null only while a detail dialog is open, so refreshContent can pass the refresh on to
     * it.
     */
    private SelectedDocOrderExpenseViewController selectedDocOrderExpenseViewController;

    /**
     * Joins the ids of the checked affiliates with commas, for example two checked affiliates give
     * "idA,idB". It returns null instead of an empty string when nothing is checked, and callers
     * test for null to decide whether to filter or cascade.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();

        for (Affiliate a : affiliates) {
            // A separator goes in front of every id except the first, so the result has no leading
            // or trailing comma.
            if (!sb.toString().equals(""))
                sb.append(",");
            sb.append(a.getId().toString());
        }
        if (!sb.toString().equals(""))
            return sb.toString();
        else
            return null;
    }

    /**
     * Same joining as getAffiliateIds, applied to the checked warehouses, with null for none.
     */
    private String getWarehouseIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Warehouse> warehouses = cbWarehouse.getCheckModel().getCheckedItems();
        for (Warehouse wh : warehouses) {
            if (!sb.toString().equals(""))
                sb.append(",");
            sb.append(wh.getId().toString());
        }
        if (!sb.toString().equals(""))
            return sb.toString();
        else
            return null;
    }

    /**
     * Same joining for the checked storage areas. The result is sent under the gatheringAreaIds
     * key.
     */
    private String getAreaIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<ClientStorageArea> areas = cbArea.getCheckModel().getCheckedItems();
        for (ClientStorageArea a : areas) {
            if (!sb.toString().equals(""))
                sb.append(",");
            sb.append(a.getId().toString());
        }
        if (!sb.toString().equals(""))
            return sb.toString();
        else
            return null;
    }

    /**
     * Reloads the lookups named in changedObjectNames, where an empty list means all of them, and
     * then reloads the list if a search has been made. If a reload is still owed from an earlier
     * call and lookups are pending, the call is deferred: a one-second timer calls back on the FX
     * thread until the latch drains, then the timer is stopped and the real work runs.
     */
    public void refreshContent(final List<String> changedObjectNames) {
        // В refresh могут быть параллельные запросы
        if (listRequest && requestsToSent != null && requestsToSent.getCount() > 0) {
            logger.debug("Timer is started...SelectedDocOrderInvoiceListController");
            // Only one timer exists at a time. Further calls while lookups are pending just
            // return, and the pending timer repeats the call with its own captured argument.
            if (timer == null) {
                timer = new Timer(true);
                final TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Platform.runLater(() -> {
                            refreshContent(changedObjectNames);
                        });
                    }
                };

                // The first retry runs at once and then every 1000 ms. Each run goes through
                // Platform.runLater because refreshContent reads and writes widgets.
                timer.schedule(timerTask, 0, 1000);
            }
            return;
        } else if (timer != null) {
            logger.debug("Timer is stopped...SelectedDocOrderInvoiceListController");
            timer.cancel();
            timer.purge();
            timer = null;
        }

        // These capture the current choices before the lookups are reloaded. The response handlers
        // re-check the reloaded items against these ids.
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        storageAreaSearchIds = getAreaIds();

        // Single-select choices are remembered by id, with null when nothing is chosen, so the
        // type, status and tare replies can reselect them.
        typeSearchId = cbType.getValue() == null ? null : cbType.getValue().getId();
        statusSearchId = cbStatus.getValue() == null ? null : cbStatus.getValue().getId();
        tareTypeId = cbTareType.getValue() == null ? null : cbTareType.getValue().getId();

        // The snapshot is taken at most once per reload cycle. See selectedItems.
        if (selectedItems) {
            selectedItems = false;
            selectedList = docOrderInvoiceListTable.getItems().stream().filter(dock -> dock.isSelected()).collect(Collectors.toList());
        }

        // requestCount ends up as the number of replies the new latch must wait for. sb holds
        // operationType as text because the type-list request takes a string.
        int requestCount = 0;
        StringBuilder sb = new StringBuilder(String.valueOf(operationType));
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetStaticRouteRequest staticRouteRequest = null;
        GetRouteRequest routeRequest = null;
        GetCounterpartyRequest counterpartyRequest = null;
        GetRetailWarehouseRequest retailWarehouseRequest = null;
        GetDeliveryZoneRequest deliveryZoneRequest = null;
        GetDocOrderTypeListForOperationTypeRequest typeListRequest = null;
        GetDocOrderStatusOperationTypeListRequest statusListRequest = null;
        GetTareTypeListRequest tareTypeListRequest = null;

        // Changes to warehouses or storage areas also reload affiliates, because the lower two
        // lists are only refilled through the affiliate reply cascade.
        boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate")
                || changedObjectNames.contains("warehouse")
                || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount++;

            // Admin users get the full affiliate list, and other users get only the affiliates
            // linked to their employee id.
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(
                        currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        boolean typeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("docordertype");
        if (typeChange) {
            requestCount++;
            typeListRequest = new GetDocOrderTypeListForOperationTypeRequest(sb.toString(), this, REQ_DOCORDER_TYPE_LIST);
        }
        // Statuses are reloaded only on a full refresh, because no named change triggers this
        // lookup.
        boolean statusChange = changedObjectNames.size() == 0;
        if (statusChange) {
            requestCount++;
            statusListRequest = new GetDocOrderStatusOperationTypeListRequest(operationType, this, REQ_DOCORDER_STATUS_LIST);
        }

        boolean tareTypeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("taretype");
        if (tareTypeChange) {
            requestCount++;
            tareTypeListRequest = new GetTareTypeListRequest(this, REQ_TARE_TYPE_LIST);
        }

        // These two counts cover the cascade: when affiliates were checked, the affiliate reply
        // requests warehouses, and when warehouses were checked, the warehouse reply requests
        // storage areas. For example, a full refresh with both checked and no single-entity
        // filters waits for 4 + 2 = 6 replies.
        if (affiliateChange && affiliateSearchIds != null)
            requestCount++;

        if (affiliateChange && warehouseSearchIds != null)
            requestCount++;

        // Single entities are re-fetched only when one is set, to confirm it still exists and to
        // refresh the name shown in its field.
        boolean staticRouteChange = changedObjectNames.size() == 0 || changedObjectNames.contains("staticroute");
        if (staticRouteChange && staticRoute != null) {
            staticRouteRequest = new GetStaticRouteRequest(staticRoute.getId(), this, REQ_STATICROUTE_CHECK);
            requestCount++;
        }

        boolean routeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("route");
        if (routeChange && route != null) {
            routeRequest = new GetRouteRequest(route.getId(), this, REQ_ROUTE_CHECK);
            requestCount++;
        }

        boolean counterpartyChange = changedObjectNames.size() == 0 || changedObjectNames.contains("counterparty");
        if (counterpartyChange && counterparty != null) {
            counterpartyRequest = new GetCounterpartyRequest(counterparty.getId(), this, REQ_COUNTERPARTY_CHECK);
            requestCount++;
        }

        boolean retailWarehouseChange = changedObjectNames.size() == 0 || changedObjectNames.contains("retailwarehouse");
        if (retailWarehouseChange && retailWarehouse != null) {
            retailWarehouseRequest = new GetRetailWarehouseRequest(retailWarehouse.getId(), this, REQ_RETAILWAREHOUSE_CHECK);
            requestCount++;
        }

        boolean deliveryZoneChange = changedObjectNames.size() == 0 || changedObjectNames.contains("delivery_zone");
        if (deliveryZoneChange && deliveryZone != null) {
            deliveryZoneRequest = new GetDeliveryZoneRequest(deliveryZone.getId(), this, REQ_DELIVERYZONE_CHECK);
            requestCount++;
        }

        // The latch is sized before any request goes out, so a fast reply cannot count down the
        // previous latch.
        requestsToSent = new CountDownLatch(requestCount);

        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }
        if (typeListRequest != null) {
            typeListRequest.makeRequest();
        }
        if (statusListRequest != null) {
            statusListRequest.makeRequest();
        }
        if (tareTypeListRequest != null) {
            tareTypeListRequest.makeRequest();
        }
        // These conditions repeat the ones under which each request object was built, so the
        // request is non-null here.
        if (staticRouteChange && staticRoute != null) {
            staticRouteRequest.makeRequest();
        }
        if (routeChange && route != null) {
            routeRequest.makeRequest();
        }
        if (counterpartyChange && counterparty != null) {
            counterpartyRequest.makeRequest();
        }
        if (retailWarehouseChange && retailWarehouse != null) {
            retailWarehouseRequest.makeRequest();
        }
        if (deliveryZoneChange && deliveryZone != null) {
            deliveryZoneRequest.makeRequest();
        }

        // With lookups pending, the reload is deferred by setting listRequest and runs when the
        // last reply arrives. With nothing pending, a one-count latch is created for the list
        // reply itself and the page is requested at once.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                requestsToSent = new CountDownLatch(1);
                getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
            }
        }
        // Лишнее нажатие
        bnControl.setDisable(true);
        // Both action buttons stay disabled until the list reply re-enables them, and it does so
        // only if the matching queue is empty.
        bnLoad.setDisable(true);
        // An open detail dialog is refreshed together with the list.
        if (selectedDocOrderExpenseViewController != null)
            selectedDocOrderExpenseViewController.refreshContent();
    }

    /**
     * Clears warehouse and area items and checks first, because both depend on the affiliate set.
     * The reply fills warehouses and re-checks them from warehouseSearchIds.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        cbArea.getCheckModel().clearChecks();
        cbArea.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this,
                REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Clears areas before requesting them for the given comma-joined warehouse ids. The reply
     * re-checks from storageAreaSearchIds.
     */
    private void loadStorageAreas(String warehouseIds) {
        cbArea.getCheckModel().clearChecks();
        cbArea.getItems().clear();
        GetStorageAreaListForWarehousesRequest req = new GetStorageAreaListForWarehousesRequest(warehouseIds, this,
                REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * One-time setup called by the tab holder after FXML injection and before any other use. It
     * binds the table, picks the expense operation and metadata, sets up translated renderers and
     * the dropdown cascades, computes permissions and finally asks for the saved filter.
     */
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        setTable(docOrderInvoiceListTable);

        operationType = DocOrderType.OPERATION_TYPE_EXPENSE;
        modelMetaData = ModelMetaDataCache.getInstance().get("docorder_invoice_select_expense_short");

        cbRegionType.getItems().addAll(RegionType.values());
        // The popup rows and the closed box both render the translated display text of the enum
        // value, and an empty cell shows no text.
        cbRegionType.setCellFactory(param -> new ListCell<RegionType>() {
            @Override
            protected void updateItem(RegionType item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null)
                    setText(null);
                else {
                    String str = Translation.translate(item.getDisplay());
                    setText(str);
                }
            }
        });
        cbRegionType.setButtonCell(new ListCell<RegionType>() {
            @Override
            protected void updateItem(RegionType item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null)
                    setText(null);
                else {
                    String str = Translation.translate(item.getDisplay());
                    setText(str);
                }
            }
        });

        // Same translated rendering for the operation dropdown, in both the popup and the closed
        // box.
        cbDocOrderOperation.getItems().addAll(DocOrderOperation.values());
        cbDocOrderOperation.setCellFactory(param -> new ListCell<DocOrderOperation>() {
            @Override
            protected void updateItem(DocOrderOperation item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null)
                    setText(null);
                else {
                    String str = Translation.translate(item.getDisplay());
                    setText(str);
                }
            }
        });
        cbDocOrderOperation.setButtonCell(new ListCell<DocOrderOperation>() {
            @Override
            protected void updateItem(DocOrderOperation item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null)
                    setText(null);
                else {
                    String str = Translation.translate(item.getDisplay());
                    setText(str);
                }
            }
        });

        // When the affiliate popup closes, the current warehouse and area ids are remembered
        // before the lower lists are cleared, so the warehouse reply can re-check the ones still
        // offered. With no affiliate checked, both lower lists are emptied and nothing is
        // requested.
        cbAffiliate.addEventHandler(javafx.scene.control.ComboBox.ON_HIDDEN, event -> {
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
        });

        // When the warehouse popup closes, storage areas are reloaded for the checked warehouses,
        // keeping the current area ids for re-checking. With none checked, the areas are emptied.
        cbWarehouse.addEventHandler(javafx.scene.control.ComboBox.ON_HIDDEN, event -> {
            String warehouseIds = getWarehouseIds();
            storageAreaSearchIds = getAreaIds();
            if (warehouseIds != null) {
                loadStorageAreas(warehouseIds);
            } else {
                cbArea.getCheckModel().clearChecks();
                cbArea.getItems().clear();
            }
        });

        currEmployee = Session.getInstance().getEmployee();

        // The edit and add flags both come from the WRITE permission on this model, and delete
        // comes from DELETE. Only permissionToAdd is read again, to show the action buttons.
        permissionToEdit = false;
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

        // Without the add right, the load and control buttons start hidden, and
        // checkControlVisible and checkLoadVisible keep them hidden afterwards.
        if (!permissionToAdd) {
            bnControl.setVisible(false);
            bnLoad.setVisible(false);
        }

        // Sort changes in the table come back to handleSortChanged.
        docOrderInvoiceListTable.setSortListener(this);
        docOrderInvoiceListTable.init(modelMetaData,this);

        docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);
        // The saved filter request goes out last. Its reply restores the fields and issues the
        // lookups that reselect the saved values.
        GetSavedFilterRequest req = new GetSavedFilterRequest(modelMetaData.getId(), this, REQ_SAVEDFILTER);
        req.makeRequest();
    }

    /**
     * Builds a filter map from the current widgets and held entities and posts one page request
     * whose reply is handled under the list key. Empty text fields, unset dates and unchecked
     * boxes are left out, while operationType and isarchive=false are always sent. A null or empty
     * order falls back to the table's current sort.
     */
    public void getList(List<String> order, int start, int count) {
        if(order == null || order.size() == 0) order = docOrderInvoiceListTable.getSort();
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();
        String areaIds = getAreaIds();

        filterMap.put("operationType", operationType);

        if (cbType.getSelectionModel().getSelectedItem() != null)
            filterMap.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
        // По умолчанию для формирования нужны заказы с кодом не равным закрыт или выплолнена
        if (cbStatus.getSelectionModel().getSelectedItem() != null) {
            // A chosen status is sent alone. Otherwise the four statuses offered by this screen
            // are sent as a comma list, and they are the same four that the status reply keeps in
            // cbStatus.
            filterMap.put("statusId", cbStatus.getSelectionModel().getSelectedItem().getId());
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("CONFIRMATION_SELECTION")
                    .append(",")
                    .append("SELECTION_CONFIRMED")
                    .append(",")
                    .append("SELECTED");
            sb.append(",").append("CONTROL_FINISH");
            filterMap.put("statusId", sb.toString());
        }
        if (afiliateIds != null)
            filterMap.put("affiliateIds", afiliateIds);

        if (warehouseIds != null)
            filterMap.put("warehouseIds", warehouseIds);
        if (cbTareType.getSelectionModel().getSelectedItem() != null)
            filterMap.put("tareTypeId", cbTareType.getSelectionModel().getSelectedItem().getId());
        if (tfCode.getText() != null && !tfCode.getText().equals(""))
            filterMap.put("code", tfCode.getText());

        if (tfDocOrderIncomeCode.getText() != null && !tfDocOrderIncomeCode.getText().equals(""))
            filterMap.put("incomeCode", tfDocOrderIncomeCode.getText());

        if (tfArticle.getText() != null && !tfArticle.getText().equals(""))
            filterMap.put("productArticle", tfArticle.getText());

        if (tfProductName.getText() != null && !tfProductName.getText().equals(""))
            filterMap.put("productName", tfProductName.getText());
        if (counterparty != null)
            filterMap.put("counterpartyId", counterparty.getId());
        if (retailWarehouse != null)
            filterMap.put("retailWarehouseId", retailWarehouse.getId());

        // Dates are sent as four-digit year, two-digit month and two-digit day joined by hyphens,
        // the same pattern the saved filter reply parses back.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateFrom.getValue() != null)
            filterMap.put("fromDate", dpdateFrom.getValue().format(df));
        if (dpdateTo.getValue() != null)
            filterMap.put("toDate", dpdateTo.getValue().format(df));

        if (dpdateCreateFrom.getValue() != null)
            filterMap.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
        if (dpdateCreateTo.getValue() != null)
            filterMap.put("toCreateDate", dpdateCreateTo.getValue().format(df));

        // Enum filters are sent as their integer form from asInt, and the saved filter reply turns
        // them back with asEnum.
        if (cbRegionType.getValue() != null)
            filterMap.put("regionType", cbRegionType.getValue().asInt());
        if (staticRoute != null)
            filterMap.put("staticRouteId", staticRoute.getId());

        if (route != null)
            filterMap.put("routeId", route.getId());

        if (cbWithoutRoute.isSelected())
            filterMap.put("withoutRoute", true);

        filterMap.put("isarchive", false);
        if (cbProductExists.isSelected())
            filterMap.put("productExists", true);
        if (cbTareExists.isSelected())
            filterMap.put("tareExists", true);

        if (deliveryZone != null)
            filterMap.put("deliveryZoneId", deliveryZone.getId());

        if (cbDocOrderOperation.getValue() != null)
            filterMap.put("docOrderOperation", cbDocOrderOperation.getValue().asInt());

        // Storage area ids travel under the gatheringAreaIds key, which the saved filter reply
        // also reads.
        if (areaIds != null)
            filterMap.put("gatheringAreaIds", areaIds);

        // The page window is the rows from start, count rows long.
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);
        PostDocOrderInvoiceExpenseListRequest req = new PostDocOrderInvoiceExpenseListRequest(params, this,
                REQ_DOC_ORDER_INVOICE_EXPENSE_LIST);
        req.makeRequest();
    }

    /**
     * Single clicks are ignored so they can select or check rows, and double clicks on the header
     * are ignored so sorting works. A double click on a row opens the detail dialog.
     */
    @FXML
    private void handleTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1)
            return;
        if (docOrderInvoiceListTable.checkMouseEventOnHeader(ev))
            return;
        editSelectedDocOrderInvoice();
    }


    /**
     * Exports the rows currently in the table to a new temporary .xlsx file and opens it with the
     * desktop's default application. IO failures are rethrown unchecked.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("ActivatedDocOrderList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (file != null) {
            ExcelExporter.exportToExcel(file, docOrderInvoiceListTable);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * Opens the column settings dialog on the table's live metadata, with listViewOnly and
     * selectable forced for the dialog. The original flags are restored whether the user confirms
     * or cancels, because the same object was changed before the dialog opened.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = docOrderInvoiceListTable.getMetaData();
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

            // The current rows are copied, with the change time set explicitly on each copy, so
            // the same data can be put back after the table is rebuilt from the edited metadata.
            List<DocOrderInvoiceExpense> docOrderInvoiceExpenses = new ArrayList<>();

            for (DocOrderInvoiceExpense docOrderInvoiceExpense : docOrderInvoiceListTable.getItems()) {
                docOrderInvoiceExpenses.add(new DocOrderInvoiceExpense(docOrderInvoiceExpense));
                docOrderInvoiceExpenses.get(docOrderInvoiceExpenses.size() - 1).setChangeTime(docOrderInvoiceExpense.getChangeTime());
            }

            docOrderInvoiceListTable.init(md, this);

            docOrderInvoiceListTable.getItems().addAll(docOrderInvoiceExpenses);
            docOrderInvoiceListTable.refresh();
            docOrderInvoiceListTable.updateWidth(docOrderInvoiceListTable.getWidth());
            docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);

            // Save model metadata
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            // The confirmed layout is posted to the server, and the reply needs no handling beyond
            // the common tail of responseDone.
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * ENTER opens the selected row. Arrow and page keys go to handleScroll, so keyboard movement
     * is handled like scrolling.
     */
    @FXML
    private void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedDocOrderInvoice();
        } else if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP
                || ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    /**
     * Shows the detail dialog modally for one invoice. While it is open, dialogVisible blocks
     * barcode scans and its controller is exposed so refreshes reach it. Both are cleared once
     * showAndWait returns, and a null invoice does nothing.
     */
    public void editObject(DocOrderInvoiceExpense invoice) {
        if (invoice == null)
            return;

        dialogVisible = true;
        SelectedDocOrderExpenseViewDialog dlg = new SelectedDocOrderExpenseViewDialog(tabHolder.getOwnerWindow(), invoice);
        selectedDocOrderExpenseViewController = dlg.getController();
        dlg.showAndWait();
        selectedDocOrderExpenseViewController = null;
        dialogVisible = false;
    }

    public void removeObject(DocOrderInvoiceExpense invoice) {
    }

    /**
     * Opens the detail dialog for the focused row, or does nothing if no row is focused.
     */
    private void editSelectedDocOrderInvoice() {
        DocOrderInvoiceExpense invoice = docOrderInvoiceListTable.getSelectionModel().getSelectedItem();

        if (invoice == null) {
            return;
        }
        editObject(invoice);
    }

    /**
     * Reselects a row by id, because a list reload replaces the row objects. The first match is
     * selected, and nothing happens if the id is no longer on the page.
     */
    private void selectObjectById(UUID id) {
        ObservableList<DocOrderInvoiceExpense> rows = docOrderInvoiceListTable.getItems();

        for (DocOrderInvoiceExpense invoice : rows) {
            if (invoice.getId().equals(id)) {
                docOrderInvoiceListTable.getSelectionModel().select(invoice);
                return;
            }
        }
    }

    /**
     * Treats quantities whose absolute value is above 1e-06 as present, which absorbs rounding.
     * For example 0.0000005 counts as no items, while 0.001 and -2 count as items.
     */
    private boolean isOrderItemsExists(DocOrderInvoiceExpense invoice) {
        if (Math.abs(invoice.getItemsQuantity().doubleValue()) > 1e-06)
            return true;

        return false;
    }

    /**
     * The control button is hidden first and then shown if any row on the current page is not a
     * fictitious gathering, allows control and has items. Without the add right it stays hidden.
     */
    private void checkControlVisible() {
        bnControl.setVisible(false);
        if (!permissionToAdd)
            return;
        for (DocOrderInvoiceExpense invoice : docOrderInvoiceListTable.getItems()) {
            if (invoice.isFictitiousGathering())
                continue;
            if (invoice.isControlExecutable() && isOrderItemsExists(invoice)) {
                bnControl.setVisible(true);
                return;
            }
        }
    }

    /**
     * The load button is shown if any row on the page allows loading, and it stays hidden without
     * the add right.
     */
    private void checkLoadVisible() {
        bnLoad.setVisible(false);
        if (!permissionToAdd)
            return;

        for (DocOrderInvoiceExpense invoice : docOrderInvoiceListTable.getItems()) {
            if (invoice.isLoadExecutable()) {
                bnLoad.setVisible(true);
                return;
            }
        }
    }

    /**
     * Synchronized so that a count-down cannot interleave with onBarcodeScanned replacing the
     * latch under the same lock. Replies reach responseDone off the FX thread, which is why its
     * widget work goes through Platform.runLater.
     */
    private synchronized void countDownRequests() {
        requestsToSent.countDown();
    }

    /**
     * The single entry point for all successful replies. Independent key checks run, lookup
     * replies count the latch down before posting their widget updates, and the tail starts an
     * owed list reload once no lookups remain.
     */
    public void responseDone(Object resultInstance, String reqKey) {
        // The saved filter reply restores the remembered ids and the operation type into fields
        // immediately, then sets texts, dates and checkboxes on the FX thread, and then issues one
        // lookup for each restored selection so that those replies can reselect the saved values.
        if (reqKey.equals(REQ_SAVEDFILTER)) {
            savedFilter = (SavedFilter) resultInstance;
            if (savedFilter != null) {
                Map<String, Object> filterMap = savedFilter.getFilterMap();
                DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                if (filterMap.get("affiliateIds") != null)
                    affiliateSearchIds = filterMap.get("affiliateIds").toString();
                if (filterMap.get("warehouseIds") != null)
                    warehouseSearchIds = filterMap.get("warehouseIds").toString();
                if (filterMap.get("gatheringAreaIds") != null)
                    storageAreaSearchIds = filterMap.get("gatheringAreaIds").toString();
                if (filterMap.get("typeId") != null)
                    typeSearchId = filterMap.get("typeId").toString();
                // Overwriting operationType here also changes the type and status lookups issued
                // below and every later list request.
                if (filterMap.get("operationType") != null)
                    operationType = (int) filterMap.get("operationType");
                if (filterMap.get("tareTypeId") != null)
                    tareTypeId = UUID.fromString(filterMap.get("tareTypeId").toString());
                if (filterMap.get("statusId") != null)
                    statusSearchId = filterMap.get("statusId").toString();
                Platform.runLater(() -> {
                    if (filterMap.get("code") != null)
                        tfCode.setText(filterMap.get("code").toString());
                    if (filterMap.get("incomeCode") != null)
                        tfDocOrderIncomeCode.setText(filterMap.get("incomeCode").toString());
                    if (filterMap.get("productArticle") != null)
                        tfArticle.setText(filterMap.get("productArticle").toString());
                    if (filterMap.get("productName") != null)
                        tfProductName.setText(filterMap.get("productName").toString());
                    if (filterMap.get("fromDate") != null)
                        dpdateFrom.setValue(LocalDate.parse(filterMap.get("fromDate").toString(), df));
                    if (filterMap.get("toDate") != null)
                        dpdateTo.setValue(LocalDate.parse(filterMap.get("toDate").toString(), df));
                    if (filterMap.get("fromCreateDate") != null)
                        dpdateCreateFrom.setValue(LocalDate.parse(filterMap.get("fromCreateDate").toString(), df));
                    if (filterMap.get("toCreateDate") != null)
                        dpdateCreateTo.setValue(LocalDate.parse(filterMap.get("toCreateDate").toString(), df));

                    // These boolean keys are only ever saved when true, so their presence alone
                    // means checked.
                    if (filterMap.get("productExists") != null)
                        cbProductExists.setSelected(true);
                    if (filterMap.get("tareExists") != null)
                        cbTareExists.setSelected(true);
                    if (filterMap.get("withoutRoute") != null)
                        cbWithoutRoute.setSelected(true);

                    if (filterMap.get("regionType") != null)
                        cbRegionType.setValue(RegionType.asEnum(Integer.parseInt(filterMap.get("regionType").toString())));

                    if (filterMap.get("docOrderOperation") != null)
                        cbDocOrderOperation.setValue(DocOrderOperation.asEnum(Integer.parseInt(filterMap.get("docOrderOperation").toString())));
                });

                // Only selections present in the filter are looked up here, so lookups for absent
                // values are not requested at this point.
                int requestCount = 0;
                GetAffiliateListRequest affiliateListRequest = null;
                GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
                GetStaticRouteRequest staticRouteRequest = null;
                GetCounterpartyRequest counterpartyRequest = null;
                GetRetailWarehouseRequest retailWarehouseRequest = null;
                GetDocOrderTypeListForOperationTypeRequest typeListRequest = null;
                GetDocOrderStatusOperationTypeListRequest statusListRequest = null;
                GetTareTypeListRequest tareTypeListRequest = null;
                GetRouteRequest routeRequest = null;
                GetDeliveryZoneRequest deliveryZoneRequest = null;

                if (affiliateSearchIds != null) {
                    requestCount++;
                    if (currEmployee.getUser().isAdmin()) {
                        affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
                    } else {
                        affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(
                                currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
                    }
                }
                if (typeSearchId != null) {
                    requestCount++;
                    typeListRequest = new GetDocOrderTypeListForOperationTypeRequest(String.valueOf(operationType), this, REQ_DOCORDER_TYPE_LIST);
                }

                if (tareTypeId != null) {
                    requestCount++;
                    tareTypeListRequest = new GetTareTypeListRequest(this, REQ_TARE_TYPE_LIST);
                }

                if (filterMap.get("staticRouteId") != null) {
                    staticRouteRequest = new GetStaticRouteRequest(
                            UUID.fromString(filterMap.get("staticRouteId").toString()), this, REQ_STATICROUTE_CHECK);
                    requestCount++;
                }
                if (filterMap.get("counterpartyId") != null) {
                    counterpartyRequest = new GetCounterpartyRequest(
                            UUID.fromString(filterMap.get("counterpartyId").toString()), this, REQ_COUNTERPARTY_CHECK);
                    requestCount++;
                }
                if (filterMap.get("retailWarehouseId") != null) {
                    retailWarehouseRequest = new GetRetailWarehouseRequest(
                            UUID.fromString(filterMap.get("retailWarehouseId").toString()),
                            this, REQ_RETAILWAREHOUSE_CHECK);
                    requestCount++;
                }
                if (filterMap.get("routeId") != null) {
                    requestCount++;
                    routeRequest = new GetRouteRequest(UUID.fromString(filterMap.get("routeId").toString()),
                            this, REQ_ROUTE_CHECK);
                }
                if (filterMap.get("deliveryZoneId") != null) {
                    deliveryZoneRequest = new GetDeliveryZoneRequest(
                            UUID.fromString(filterMap.get("deliveryZoneId").toString()), this, REQ_DELIVERYZONE_CHECK);
                    requestCount++;
                }
                // Filters saved by this screen always carry a statusId, because saving writes the
                // default list when no status is chosen, so the status list is fetched whenever
                // such a filter exists.
                if (filterMap.get("statusId") != null) {
                    requestCount++;
                    statusListRequest = new GetDocOrderStatusOperationTypeListRequest(operationType, this, REQ_DOCORDER_STATUS_LIST);
                }
                // As in refreshContent, the latch is sized before any of the requests below are
                // sent.
                requestsToSent = new CountDownLatch(requestCount);
                if (affiliateListRequest != null) {
                    affiliateListRequest.makeRequest();
                }
                if (affiliateListForEmployeeRequest != null) {
                    affiliateListForEmployeeRequest.makeRequest();
                }
                if (typeListRequest != null) {
                    typeListRequest.makeRequest();
                }
                if (tareTypeListRequest != null) {
                    tareTypeListRequest.makeRequest();
                }
                if (staticRouteRequest != null) {
                    staticRouteRequest.makeRequest();
                }
                if (counterpartyRequest != null) {
                    counterpartyRequest.makeRequest();
                }
                if (retailWarehouseRequest != null) {
                    retailWarehouseRequest.makeRequest();
                }
                if (routeRequest != null) {
                    routeRequest.makeRequest();
                }
                if (deliveryZoneRequest != null) {
                    deliveryZoneRequest.makeRequest();
                }
                if (statusListRequest != null) {
                    statusListRequest.makeRequest();
                }
            }
        }
        // The confirmation for a saved or deleted filter is shown on the FX thread. These replies
        // do not count the latch down.
        if (reqKey.equals(REQ_SAVE_SAVEDFILTER)) {
            Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                        Translation.translate("common.savefilter.success"), ButtonType.OK);
                info.showAndWait();
            });
        }
        if (reqKey.equals(REQ_DELETE_SAVEDFILTER)) {
            Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                    Translation.translate("common.deletesavefilter.success"), ButtonType.OK);
                info.showAndWait();
            });
        }
        // The affiliate list is replaced on the FX thread. A single affiliate is checked
        // automatically; otherwise every affiliate whose id occurs in the remembered comma-joined
        // string is checked again. The latch is counted down before the UI update is posted.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            final List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            final ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);

            countDownRequests();
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                // Auto-checking a lone affiliate also starts the warehouse cascade, so a user
                // limited to one affiliate needs no selection.
                if (affiliateList.size() == 1)
                    cbAffiliate.getCheckModel().check(0);
                else if (affiliateSearchIds != null) {
                    for (int i = 0; i < affiliateList.size(); i++) {
                        if ((affiliateSearchIds != null
                                && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0)) {
                            cbAffiliate.getCheckModel().check(i);
                        }
                    }
                }
                // The resulting checks, not the remembered string, decide which warehouses are
                // requested next.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null)
                    loadWarehouses(affiliateIds);

                // The list is reloaded here only when no affiliate stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && affiliateIds == null && affiliateSearchIds != null) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Affiliates loaded...SelectedDocOrderInvoiceListController");
        }
        // The warehouse reply follows the affiliate pattern one level down: it auto-checks a lone
        // item, re-checks remembered ids and requests areas for the result.
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            final List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            final ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);

            countDownRequests();
            Platform.runLater(() -> {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbWarehouse.getItems().addAll(rows);
                if (warehouseList.size() == 1)
                    cbWarehouse.getCheckModel().check(0);
                else if (warehouseSearchIds != null) {
                    for (int i = 0; i < warehouseList.size(); i++) {
                        if ((warehouseSearchIds != null
                                && warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0))
                            cbWarehouse.getCheckModel().check(i);
                    }
                }
                String warehouseIds = getWarehouseIds();
                if (warehouseIds != null)
                    loadStorageAreas(warehouseIds);

                // If saved warehouses no longer match anything, no area request follows, so the
                // owed reload runs here.
                if (listRequest && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Warehouses loaded...SelectedDocOrderInvoiceListController");
        }
        // Last cascade level. Areas are replaced and re-checked, or a lone area is auto-checked.
        // The null test inside the loop makes the re-check a no-op when no area ids were
        // remembered.
        if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
            final List<ClientStorageArea> storageAreasList = (List<ClientStorageArea>) resultInstance;
            final ObservableList<ClientStorageArea> rows = FXCollections.observableArrayList(storageAreasList);

            countDownRequests();
            Platform.runLater(() -> {
                cbArea.getCheckModel().clearChecks();
                cbArea.getItems().clear();
                cbArea.getItems().addAll(rows);
                if (storageAreasList.size() == 1)
                    cbArea.getCheckModel().check(0);
                else {
                    for (int i = 0; i < storageAreasList.size(); i++) {
                        if ((storageAreaSearchIds != null && storageAreaSearchIds
                                .indexOf(storageAreasList.get(i).getId().toString()) >= 0)) {
                            cbArea.getCheckModel().check(i);
                        }
                    }
                }
                String areaIds = getAreaIds();
                // When some area is still checked, or none was remembered, the reload is left to
                // the tail of responseDone once the latch drains.
                if (listRequest && areaIds == null && storageAreaSearchIds != null) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Storageareas loaded OccupancyOfPlacesListController");
        }
        // Tare types are replaced and the remembered id is reselected by UUID comparison.
        if (reqKey.equals(REQ_TARE_TYPE_LIST)) {
            final List<TareType> tareTypeList = (List<TareType>) resultInstance;

            countDownRequests();
            Platform.runLater(() -> {
                cbTareType.getItems().clear();
                cbTareType.getItems().addAll(tareTypeList);
                if (tareTypeId != null) {
                    for (int i = 0; i < tareTypeList.size(); i++) {
                        if (tareTypeList.get(i).getId().equals(tareTypeId)) {
                            cbTareType.getSelectionModel().select(tareTypeList.get(i));
                        }
                    }
                }

                // The owed reload runs here only if the selection differs from the remembered id.
                // For example, a saved tare type that is no longer offered leaves a non-null id
                // without a matching value, so the list reloads. When both are null, or they
                // match, nothing happens here.
                if (listRequest && (cbTareType.getValue() != null || tareTypeId != null)
                        && (cbTareType.getValue() == null || !cbTareType.getValue().getId().equals(tareTypeId))) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("TareType loaded...ActivatedDocOrderExpenseListController");
        }

        // Types are refilled, and the one whose id equals typeSearchId is reselected. A null
        // search id selects nothing.
        if (REQ_DOCORDER_TYPE_LIST.equals(reqKey)) {
            countDownRequests();

            final List<DocOrderType> typeList = (List<DocOrderType>) resultInstance;
            Platform.runLater(() -> {
                cbType.getItems().clear();
                for (int i = 0; i < typeList.size(); i++) {
                    cbType.getItems().add(typeList.get(i));
                    if (typeList.get(i).getId().equals(typeSearchId))
                        cbType.getSelectionModel().select(typeList.get(i));
                }
            });
            logger.debug("Order types loaded...SelectedDocOrderInvoiceListController");
        }
        // The reply replaces the held static route. A missing or deleted route clears both the
        // field and the filter, and otherwise the current name is shown.
        if (reqKey.equals(REQ_STATICROUTE_CHECK)) {
            staticRoute = (StaticRoute) resultInstance;
            countDownRequests();
            if (staticRoute == null || staticRoute.isDeleted()) {
                Platform.runLater(() -> tfStaticRoute.setText(""));
                staticRoute = null;
            } else {
                String staticRouteName = staticRoute.getName();
                Platform.runLater(() -> tfStaticRoute.setText(staticRouteName));
            }
        }
        // Routes are shown through toString, matching handleRouteChoice, and a missing or deleted
        // route is dropped from the filter.
        if (reqKey.equals(REQ_ROUTE_CHECK)) {
            route = (Route) resultInstance;
            countDownRequests();
            if (route == null || route.isDeleted()) {
                Platform.runLater(() -> tfRoute.setText(""));
                route = null;
            } else {
                String routeName = route.toString();
                Platform.runLater(() -> tfRoute.setText(routeName));
            }
        }
        // A null counterparty reply clears the field and the filter. There is no deleted check for
        // counterparties, retail warehouses or delivery zones.
        if (reqKey.equals(REQ_COUNTERPARTY_CHECK)) {
            counterparty = (Counterparty) resultInstance;
            countDownRequests();
            String counterpartyName = counterparty == null ? "" : counterparty.getName();
            Platform.runLater(() -> tfCounterparty.setText(counterpartyName));

        }
        if (reqKey.equals(REQ_RETAILWAREHOUSE_CHECK)) {
            retailWarehouse = (RetailWarehouse) resultInstance;
            countDownRequests();
            String retailWarehouseName = retailWarehouse == null ? "" : retailWarehouse.getName();
            Platform.runLater(() -> tfRetailWarehouse.setText(retailWarehouseName));
        }
        if (reqKey.equals(REQ_DELIVERYZONE_CHECK)) {
            deliveryZone = (DeliveryZone) resultInstance;
            countDownRequests();
            String deliveryZoneName = deliveryZone == null ? "" : deliveryZone.getName();
            Platform.runLater(() -> tfDeliveryZone.setText(deliveryZoneName));
        }
        // Of all statuses for the operation, only the four this screen works with are offered, the
        // same four as the default status filter.
        if (REQ_DOCORDER_STATUS_LIST.equals(reqKey)) {
            countDownRequests();
            final List<DocOrderStatus> statusList = (List<DocOrderStatus>) resultInstance;
            Platform.runLater(() -> {
                cbStatus.getItems().clear();
                for (int i = 0; i < statusList.size(); i++) {
                    if (statusList.get(i).getId().equals("SELECTED")
                            || statusList.get(i).getId().equals("CONFIRMATION_SELECTION")
                            || statusList.get(i).getId().equals("SELECTION_CONFIRMED")
                            || statusList.get(i).getId().equals("CONTROL_FINISH")) {
                        cbStatus.getItems().add(statusList.get(i));
                        if (statusList.get(i).getId().equals(statusSearchId))
                            cbStatus.getSelectionModel().select(statusList.get(i));
                    }
                }
            });
            logger.debug("Order statuses loaded SelectedDocOrderInvoiceListController");
        }

        // The page reply clears listRequest and counts down the latch. On the FX thread it swaps
        // in the rows, updates the paging fields and the row label, keeps the focused row by id,
        // re-evaluates the action buttons and restores the snapshot of checked rows.
        if (REQ_DOC_ORDER_INVOICE_EXPENSE_LIST.equals(reqKey)) {
            FilteredTableResponse<DocOrderInvoiceExpense> resp = (FilteredTableResponse<DocOrderInvoiceExpense>) resultInstance;
            final ObservableList<DocOrderInvoiceExpense> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();

            listRequest = false;
            countDownRequests();

            Platform.runLater(() -> {
                totalRows = rowCount;
                startRow = resp.getStart();
                DocOrderInvoiceExpense invoice = docOrderInvoiceListTable.getSelectionModel().getSelectedItem();
                lastScrollIndex = docOrderInvoiceListTable.getFirstVisibleIndex();
                docOrderInvoiceListTable.getItems().clear();
                docOrderInvoiceListTable.setItems(rows);
                docOrderInvoiceListTable.refresh();
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                // For example, start 0 with 25 rows loaded out of 120 shows "1 - 25" plus the
                // translated word and 120. An empty result shows 0 - 0 of 0, because the first
                // number is 0 when totalRows is 0.
                lCountRows.setText(Translation.translate("common.browsing") + " " + (totalRows > 0 ? startRow + 1 : 0) + " - "
                        + (startRow + loadedRows) + " " + Translation.translate("common.from") + " " + totalRows);

                if (invoice != null) {
                    selectObjectById(invoice.getId());
                }

                addScrollBarListener();
                checkControlVisible();
                checkLoadVisible();
                // A disabled button is re-enabled only when its queue is empty, so it stays
                // disabled while queued work is still running.
                if (bnLoad.isDisabled() && bnLoad.isVisible() && loadOrderList.size() == 0)
                    bnLoad.setDisable(false);
                if (bnControl.isDisabled() && bnControl.isVisible() && controlOrderList.size() == 0)
                    bnControl.setDisable(false);

                // Restores checks by id from the snapshot, stopping at the first match for each
                // row.
                for (DocOrderInvoiceExpense selectedInvoice : docOrderInvoiceListTable.getItems()) {
                    for (DocOrderInvoiceExpense invoiceExpense : selectedList) {
                        if (invoiceExpense.getId().equals(selectedInvoice.getId())) {
                            selectedInvoice.setSelected(true);
                            break;
                        }
                    }
                }
                docOrderInvoiceListTable.refresh();
                // Allows the next refresh to take a fresh snapshot.
                selectedItems = true;
            });

            logger.debug("List loaded SelectedDocOrderInvoiceListController");
        }
        // The barcode reply shows an error for zero or several matches and opens the detail dialog
        // for exactly one. It counts down the extra unit that onBarcodeScanned added to the latch.
        if (REQ_DOC_ORDER_ORDERBARCODE_LIST.equals(reqKey)) {
            List<DocOrderInvoice> resp = (List<DocOrderInvoice>) resultInstance;

            countDownRequests();
            Platform.runLater(() -> {
                if (resp.size() == 0) {
                    AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR,
                            Translation.translate("error.docorder.barcode.notfound"), ButtonType.OK);
                    alert.showAndWait();
                } else if (resp.size() > 1) {
                    AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR,
                            Translation.translate("error.docorder.barcode.manyfound"), ButtonType.OK);
                    alert.showAndWait();
                } else if (resp.size() == 1) {
                    dialogVisible = true;
                    SelectedDocOrderExpenseViewDialog dlg = new SelectedDocOrderExpenseViewDialog(tabHolder.getOwnerWindow(), resp.get(0));
                    selectedDocOrderExpenseViewController = dlg.getController();
                    dlg.showAndWait();
                    selectedDocOrderExpenseViewController = null;
                    dialogVisible = false;
                }
            });
        }
        // After a shipment or close request succeeds, the next queued invoice is processed. When
        // the queue is empty, a "task" message goes through the session's update endpoint. The
        // load button stays disabled here and is re-enabled by a list reply or by the rejection
        // paths in load.
        if (REQ_DOC_ORDER_CREATEASSIGNMENTSFORSHIPMENT.equals(reqKey) || REQ_DOC_ORDER_CLOSESHIPMENT.equals(reqKey)) {
            Platform.runLater(() -> {
                docOrderInvoiceListTable.refresh();
                if (loadOrderList.size() > 0)
                    load(loadOrderList.get(0));
                else
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
            });
        }
        // Same continuation for the control queue.
        if (REQ_DOC_ORDER_CREATEASSIGNMENTSFORCONTROLSHIPMENT.equals(reqKey)) {
            Platform.runLater(() -> {
                docOrderInvoiceListTable.refresh();
                if (controlOrderList.size() > 0)
                    control(controlOrderList.get(0));
                else
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
            });
        }
        // While lookups are still pending, this reply stops here and a later reply finishes the
        // batch. Replies that are not lookups also reach this point when nothing is pending.
        if (requestsToSent.getCount() > 0)
            return;

        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Only an owed reload is started, so replies arriving when listRequest is false do not
        // reload the list.
        Platform.runLater(() -> {
            if (listRequest)
                getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
        });
    }

    /**
     * Handles every failed request. Failed lookups release the latch so an owed reload is not left
     * waiting. The error body is then turned into a message, shown on the FX thread, and any
     * queued load or control work moves on to the next invoice.
     */
    public void responseError(int status, Exception error, String reqKey) {
        if (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_LIST.equals(reqKey)
                || REQ_STORAGEAREA_FOR_WAREHOUSE_LIST.equals(reqKey) || REQ_DOCORDER_TYPE_LIST.equals(reqKey) || REQ_DOCORDER_STATUS_LIST.equals(reqKey)
                || REQ_TARE_TYPE_LIST.equals(reqKey) || REQ_STATICROUTE_CHECK.equals(reqKey) || REQ_ROUTE_CHECK.equals(reqKey)
                || REQ_COUNTERPARTY_CHECK.equals(reqKey) || REQ_RETAILWAREHOUSE_CHECK.equals(reqKey) || REQ_DELIVERYZONE_CHECK.equals(reqKey)
                || REQ_DOC_ORDER_ORDERBARCODE_LIST.equals(reqKey)) {
            // A failed lookup counts as answered, together with the dependent lists it would have
            // requested.
            countDownRequests();
            // A failed affiliate lookup also stands in for the cascade replies that will never
            // come. For example, with saved affiliates and warehouses it counts down 3 times:
            // itself, the warehouse list and the area list. A failed warehouse lookup counts down
            // 2 times when areas were expected.
            boolean affiliate = REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey);
            if (affiliate && affiliateSearchIds != null)
                countDownRequests();
            if ((affiliate || REQ_WAREHOUSE_LIST.equals(reqKey)) && warehouseSearchIds != null)
                countDownRequests();
            // If this failure drained the latch, no success reply will start the owed reload, so
            // it is started here.
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest)
                        getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                });
            }
        }
        // The exception message is parsed as a JSON ServerResponse. Parse failures are swallowed
        // and leave resp null, which selects the plain-text branches below.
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
                    // The translated message is used as a format pattern for the response data. If
                    // formatting throws, for example because the placeholders do not match the
                    // data, the unformatted translation is shown instead.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null) {
            // With no message text at all, a generic translated unknown-error text is shown.
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }

        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
            docOrderInvoiceListTable.refresh();
            // A failed step does not stop the queue: the next invoice is tried, and once the queue
            // is empty the button is re-enabled and the "task" message is sent.
            if (reqKey.equals(REQ_DOC_ORDER_CREATEASSIGNMENTSFORSHIPMENT) || reqKey.equals(REQ_DOC_ORDER_CLOSESHIPMENT)) {
                if (loadOrderList.size() > 0)
                    load(loadOrderList.get(0));
                else {
                    bnLoad.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                }
            }
            if (reqKey.equals(REQ_DOC_ORDER_CREATEASSIGNMENTSFORCONTROLSHIPMENT)) {
                if (controlOrderList.size() > 0)
                    control(controlOrderList.get(0));
                else {
                    bnControl.setDisable(false);
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                }
            }
        });
    }

    /**
     * Ignored until the first search. Otherwise it returns to the first page with ROWS_PER_PAGE
     * rows, mirrors the values into the old paging fields, resets the loaded count and reloads
     * with the new sort.
     */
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

    public boolean canBeClosed() {
        return true;
    }

    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    /**
     * Marks that a search has happened, so later refreshes and sort changes reload the list, then
     * loads the first page with the table's current sort.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        handleSortChanged(docOrderInvoiceListTable.getSort());
    }

    /**
     * Saves the current widget values under this table's metadata id. The map is built with the
     * same keys and formats as getList so that the saved filter reply can restore them, and both
     * must be changed together. A first save creates a filter with a random UUID.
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
        String areaIds = getAreaIds();
        filterMap.put("operationType", operationType);
        if (cbType.getSelectionModel().getSelectedItem() != null)
            filterMap.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
        // По умолчанию для формирования нужны заказы с кодом не равным закрыт или выплолнена
        if (cbStatus.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("statusId", cbStatus.getSelectionModel().getSelectedItem().getId());
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("CONFIRMATION_SELECTION")
                    .append(",")
                    .append("SELECTION_CONFIRMED")
                    .append(",")
                    .append("SELECTED");
            sb.append(",").append("CONTROL_FINISH");
            filterMap.put("statusId", sb.toString());
        }
        if (afiliateIds != null)
            filterMap.put("affiliateIds", afiliateIds);

        if (warehouseIds != null)
            filterMap.put("warehouseIds", warehouseIds);
        if (cbTareType.getSelectionModel().getSelectedItem() != null)
            filterMap.put("tareTypeId", cbTareType.getSelectionModel().getSelectedItem().getId());
        if (tfCode.getText() != null && !tfCode.getText().equals(""))
            filterMap.put("code", tfCode.getText());

        if (tfDocOrderIncomeCode.getText() != null && !tfDocOrderIncomeCode.getText().equals(""))
            filterMap.put("incomeCode", tfDocOrderIncomeCode.getText());

        if (tfArticle.getText() != null && !tfArticle.getText().equals(""))
            filterMap.put("productArticle", tfArticle.getText());

        if (tfProductName.getText() != null && !tfProductName.getText().equals(""))
            filterMap.put("productName", tfProductName.getText());
        if (counterparty != null)
            filterMap.put("counterpartyId", counterparty.getId());
        if (retailWarehouse != null)
            filterMap.put("retailWarehouseId", retailWarehouse.getId());

        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateFrom.getValue() != null)
            filterMap.put("fromDate", dpdateFrom.getValue().format(df));
        if (dpdateTo.getValue() != null)
            filterMap.put("toDate", dpdateTo.getValue().format(df));

        if (dpdateCreateFrom.getValue() != null)
            filterMap.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
        if (dpdateCreateTo.getValue() != null)
            filterMap.put("toCreateDate", dpdateCreateTo.getValue().format(df));

        if (cbRegionType.getValue() != null)
            filterMap.put("regionType", cbRegionType.getValue().asInt());
        if (staticRoute != null)
            filterMap.put("staticRouteId", staticRoute.getId());

        if (route != null)
            filterMap.put("routeId", route.getId());

        if (cbWithoutRoute.isSelected())
            filterMap.put("withoutRoute", true);
        filterMap.put("isarchive", false);
        if (cbProductExists.isSelected())
            filterMap.put("productExists", true);
        if (cbTareExists.isSelected())
            filterMap.put("tareExists", true);

        if (deliveryZone != null)
            filterMap.put("deliveryZoneId", deliveryZone.getId());

        if (cbDocOrderOperation.getValue() != null)
            filterMap.put("docOrderOperation", cbDocOrderOperation.getValue().asInt());

        if (areaIds != null)
            filterMap.put("gatheringAreaIds", areaIds);

        savedFilter.setFilterMap(filterMap);
        PostSavedFilterRequest req = new PostSavedFilterRequest(savedFilter, this, REQ_SAVE_SAVEDFILTER);
        req.makeRequest();
    }

    /**
     * The local reference is dropped before the delete is sent, so the next save creates a new
     * filter even if the delete fails. Without a filter the button does nothing.
     */
    public void handleDeleteFilterButton(ActionEvent actionEvent) {
        if (savedFilter == null) {
            return;
        }
        DeleteSavedFilterRequest req = new DeleteSavedFilterRequest(savedFilter.getId(), this, REQ_DELETE_SAVEDFILTER);
        savedFilter = null;
        req.makeRequest();
    }

    /**
     * On OK the chosen counterparty becomes a filter and its name is shown. Cancel leaves the
     * previous choice in place.
     */
    public void handleCounterpartyChoice() {
        CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();

        if (ButtonType.OK.equals(dlg.getResult())) {
            counterparty = dlg.getSelectedCounterparty();
            tfCounterparty.setText(counterparty.getName());
        }
    }

    /**
     * On OK the chosen retail warehouse becomes a filter and its name is shown, and cancel keeps
     * the previous one. The null argument is passed to the dialog as given.
     */
    public void handleRetailWarehouseChoice() {
        RetailWarehouseChoiceDialog dlg = new RetailWarehouseChoiceDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();

        if (ButtonType.OK.equals(dlg.getResult())) {
            retailWarehouse = dlg.getSelectedRetailWarehouse();
            tfRetailWarehouse.setText(retailWarehouse.getName());
        }
    }

    /**
     * On OK the chosen static route is held and its name is shown.
     */
    public void handleStaticRouteChoice() {
        StaticRouteChoiceDialog dlg = new StaticRouteChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();

        if (ButtonType.OK.equals(dlg.getResult())) {
            staticRoute = dlg.getSelectedStaticRoute();
            tfStaticRoute.setText(staticRoute.getName());
        }
    }

    /**
     * On OK the chosen route is held and shown through toString, matching the route check reply.
     */
    public void handleRouteChoice() {
        RouteChoiceDialog dlg = new RouteChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();

        if (ButtonType.OK.equals(dlg.getResult())) {
            route = dlg.getRoute();
            tfRoute.setText(route.toString());
        }
    }

    /**
     * On OK the chosen delivery zone becomes a filter and its name is shown.
     */
    public void handleDeliveryZoneChoice() {
        DeliveryZoneChoiceDialog dlg = new DeliveryZoneChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();

        if (ButtonType.OK.equals(dlg.getResult())) {
            deliveryZone = dlg.getSelectedDeliveryZone();
            tfDeliveryZone.setText(deliveryZone.getName());
        }
    }

    /**
     * Checks or unchecks only the rows of the current page, then redraws so the checkboxes update.
     */
    public void handleSelectAll(ActionEvent actionEvent) {
        boolean selected = cbSelectAll.isSelected();
        for (DocOrderInvoiceExpense invoice : docOrderInvoiceListTable.getItems())
            invoice.setSelected(selected);

        docOrderInvoiceListTable.refresh();
    }

    /**
     * Processes the head of the load queue, removing it first so each recursive call advances.
     * Orders still under control, and orders outside the three loadable statuses, are rejected
     * with an error and unchecked, and the next invoice is tried. When the queue runs out, the
     * button is re-enabled and a "task" message is sent.
     */
    private void load(DocOrderInvoiceExpense invoice) {
        loadOrderList.remove(invoice);
        if (invoice.isControlExecutable() && (invoice.getStatus().getId().equals("FOR_CONTROL")
                || invoice.getStatus().getId().equals("CONTROL_PROCESS"))) {
            String msg = String.format(Translation.translate("docorderinvoice.load.controlerror"),
                    invoice.getDocOrder().getCode());

            AlertDialog dlg = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK);
            dlg.showAndWait();
            invoice.setSelected(false);
            docOrderInvoiceListTable.refresh();
            if (loadOrderList.size() > 0)
                load(loadOrderList.get(0));
            else {
                bnLoad.setDisable(false);
                Platform.runLater(() -> {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                });
            }
            return;
        }
        // CONFIRMATION_SELECTION is listed on this screen but cannot be loaded. Only SELECTED,
        // SELECTION_CONFIRMED and CONTROL_FINISH pass this check.
        if (!(invoice.getStatus().getId().equals("SELECTED")
                    || invoice.getStatus().getId().equals("SELECTION_CONFIRMED")
                    || invoice.getStatus().getId().equals("CONTROL_FINISH"))) {
            String msg = String.format(Translation.translate("docorderinvoice.load.selectionerror"),
                    invoice.getDocOrder().getCode());

            AlertDialog dlg = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK);
            dlg.showAndWait();
            invoice.setSelected(false);
            docOrderInvoiceListTable.refresh();
            if (loadOrderList.size() > 0)
                load(loadOrderList.get(0));
            else {
                bnLoad.setDisable(false);
                Platform.runLater(() -> {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                });
            }
            return;
        }

        invoice.setSelected(false);
        // A gathering percent within 1e-06 of zero means nothing was gathered, so the user is
        // asked whether to close the shipment instead. For example, 0 leads to the confirmation,
        // while 0.5 creates shipment assignments directly.
        if (Math.abs(invoice.getGatheringPercent().doubleValue()) < 1e-06) {
            String fmt = Translation.translate("docorder.closeshipment.confirmation");
            String msg = String.format(fmt, invoice.toString());
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
            alert.showAndWait();

            // Declining skips this invoice and continues the queue the same way as a rejection.
            if (!alert.getResult().equals(ButtonType.YES)) {
                invoice.setSelected(false);
                docOrderInvoiceListTable.refresh();
                if (loadOrderList.size() > 0)
                    load(loadOrderList.get(0));
                else {
                    bnLoad.setDisable(false);
                    Platform.runLater(() -> {
                        Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                    });
                }
                return;
            }

            CloseShipmentDocOrderRequest request = new CloseShipmentDocOrderRequest(invoice.getDocOrder(), this, REQ_DOC_ORDER_CLOSESHIPMENT);
            request.makeRequest();
        } else {
            CreateAssignmentsForShipmentRequest request = new CreateAssignmentsForShipmentRequest(invoice.getDocOrder(), this,
                    REQ_DOC_ORDER_CREATEASSIGNMENTSFORSHIPMENT);
            request.makeRequest();
        }
    }

    /**
     * Appends every checked row on the page to the load queue in table order. With none checked an
     * error is shown; otherwise the button is disabled and the first invoice is processed, with
     * the rest following from the replies.
     */
    public void handleLoad(ActionEvent actionEvent) {
        boolean selectedFind = false;

        for (DocOrderInvoiceExpense invoice : docOrderInvoiceListTable.getItems()) {
            if (invoice.isSelected()) {
                selectedFind = true;
                loadOrderList.add(invoice);
            }
        }
        if (!selectedFind) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR,
                    Translation.translate("error.docorderinvoice.notselected"), ButtonType.OK);
            alert.showAndWait();
        } else {
            bnLoad.setDisable(true);
            load(loadOrderList.get(0));
        }
    }

    /**
     * Processes the head of the control queue, removing it first. The checks run in this order:
     * control must be allowed, the order must have items and must not be a fictitious gathering,
     * it must not already be CONTROL_FINISH, and it must be SELECTED or SELECTION_CONFIRMED. Each
     * rejection shows its own message and continues the queue.
     */
    private void control(DocOrderInvoiceExpense invoice) {
        controlOrderList.remove(invoice);
        if (!invoice.isControlExecutable()) {
            String msg = String.format(Translation.translate("docorderinvoice.control.warehouseerror"),
                    invoice.getDocOrder().getCode());

            AlertDialog dlg = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK);
            dlg.showAndWait();
            invoice.setSelected(false);
            docOrderInvoiceListTable.refresh();
            if (controlOrderList.size() > 0)
                control(controlOrderList.get(0));
            else {
                bnControl.setDisable(false);
                Platform.runLater(() -> {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                });
            }
            return;
        }

        if (!isOrderItemsExists(invoice) || invoice.isFictitiousGathering()) {
            String msg = String.format(Translation.translate("docorderinvoice.control.itemserror"),
                    invoice.getDocOrder().getCode());

            AlertDialog dlg = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK);
            dlg.showAndWait();
            invoice.setSelected(false);
            docOrderInvoiceListTable.refresh();
            if (controlOrderList.size() > 0)
                control(controlOrderList.get(0));
            else {
                bnControl.setDisable(false);
                Platform.runLater(() -> {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                });
            }
            return;
        } else if (invoice.getStatus().getId().equals("CONTROL_FINISH")) {
            String msg = String.format(Translation.translate("docorderinvoice.control.controlerror"),
                    invoice.getDocOrder().getCode());

            AlertDialog dlg = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK);
            dlg.showAndWait();
            invoice.setSelected(false);
            docOrderInvoiceListTable.refresh();
            if (controlOrderList.size() > 0)
                control(controlOrderList.get(0));
            else {
                bnControl.setDisable(false);
                Platform.runLater(() -> {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                });
            }
            return;
        }
        else if (!(invoice.getStatus().getId().equals("SELECTED")
                    || invoice.getStatus().getId().equals("SELECTION_CONFIRMED"))) {
            String msg = String.format(Translation.translate("docorderinvoice.control.selectionerror"),
                    invoice.getDocOrder().getCode());

            AlertDialog dlg = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, msg, ButtonType.OK);
            dlg.showAndWait();
            invoice.setSelected(false);
            docOrderInvoiceListTable.refresh();
            if (controlOrderList.size() > 0)
                control(controlOrderList.get(0));
            else {
                bnControl.setDisable(false);
                Platform.runLater(() -> {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                });
            }
            return;
        }

        // The invoice is unchecked before the request so that restored checks do not queue it
        // again. The reply starts the next queued invoice.
        invoice.setSelected(false);
        CreateAssignmentsForControlShipmentRequest request = new CreateAssignmentsForControlShipmentRequest(invoice.getDocOrder(), this,
                REQ_DOC_ORDER_CREATEASSIGNMENTSFORCONTROLSHIPMENT);
        request.makeRequest();
    }

    /**
     * Queues every checked row on the page for control and starts with the first, disabling the
     * button until the queue is empty.
     */
    public void handleControl(ActionEvent actionEvent) {
        boolean selectedFind = false;
        for (DocOrderInvoiceExpense invoice : docOrderInvoiceListTable.getItems()) {
            if (invoice.isSelected()) {
                selectedFind = true;
                controlOrderList.add(invoice);
            }
        }
        if (!selectedFind) {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR,
                    Translation.translate("error.docorderinvoice.notselected"), ButtonType.OK);
            alert.showAndWait();
        } else {
            bnControl.setDisable(true);
            control(controlOrderList.get(0));
        }
    }

    /**
     * Clears every filter widget and remembered id without reloading the list. A multi-select
     * holding a single item keeps its automatic check; for example, with one affiliate its check
     * and the warehouse list survive, and warehouse checks are cleared only when there are several
     * affiliates or several warehouses.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        cbType.getSelectionModel().select(null);
        cbStatus.getSelectionModel().select(null);
        if (cbArea.getItems().size() > 1)
            cbArea.getCheckModel().clearChecks();
        if (cbAffiliate.getItems().size() > 1)
            cbAffiliate.getCheckModel().clearChecks();
        if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1)
            cbWarehouse.getCheckModel().clearChecks();
        if (cbAffiliate.getItems().size() > 1) {
            cbWarehouse.getItems().clear();
            cbArea.getCheckModel().clearChecks();
            cbArea.getItems().clear();
        }

        cbTareType.getSelectionModel().select(null);
        tfCode.setText("");
        tfDocOrderIncomeCode.setText("");
        tfArticle.setText("");
        tfProductName.setText("");
        tfCounterparty.setText("");
        counterparty = null;
        tfRetailWarehouse.setText("");
        retailWarehouse = null;
        tfStaticRoute.setText("");
        staticRoute = null;
        tfRoute.setText("");
        route = null;
        cbWithoutRoute.setSelected(false);
        tfDeliveryZone.setText("");
        deliveryZone = null;
        dpdateFrom.setValue(null);
        dpdateTo.setValue(null);
        dpdateCreateFrom.setValue(null);
        dpdateCreateTo.setValue(null);
        cbRegionType.setValue(null);
        affiliateSearchIds = null;
        warehouseSearchIds = null;
        storageAreaSearchIds = null;
        typeSearchId = null;
        statusSearchId = null;
        tareTypeId = null;
        cbProductExists.setSelected(false);
        cbTareExists.setSelected(false);
        cbDocOrderOperation.setValue(null);
    }

    /**
     * Looks up an order by scanned barcode among non-archived orders of the current operation in
     * the four working statuses. Scans are ignored while a detail dialog is open.
     */
    public void onBarcodeScanned(String barcode) {
        logger.debug("SelectedDocOrderInvoiceListController barcode=" + barcode);
        if (dialogVisible)
            return;

        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        filterMap.put("operationType", operationType);
        StringBuilder sb = new StringBuilder();
        sb.append("CONFIRMATION_SELECTION")
                .append(",")
                .append("SELECTION_CONFIRMED")
                .append(",")
                .append("SELECTED");
        sb.append(",").append("CONTROL_FINISH");
        filterMap.put("statusId", sb.toString());

        filterMap.put("barcode", barcode);
        filterMap.put("isarchive", false);

        PostDocOrderInvoiceByOrderBarcodeRequest req = new PostDocOrderInvoiceByOrderBarcodeRequest(params, this,
                REQ_DOC_ORDER_ORDERBARCODE_LIST);
        // The latch is replaced with one more count so that the barcode reply, which counts down,
        // leaves pending lookups balanced. For example, 2 pending becomes 3, and 2 again after the
        // reply. The lock matches countDownRequests.
        synchronized (this) {
            requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 1);
        }

        req.makeRequest();
    }
}
