/*
 * Drives a JavaFX tab that lists document orders of one operation type, filters them by many form
 * fields, and activates or cancels the checked rows through server requests. Lookup lists for the
 * filter combos are requested by refreshContent or by the saved-filter answer. Each lookup answer
 * in responseDone counts down the shared latch requestsToSent, and when it is empty and
 * listRequest is set, getList sends the order queries for the NEW, repeat and realization tables.
 * Activation and cancellation run as queues: only the head order is sent, and the answer to its
 * request starts the next one. UI changes made from responseDone and responseError are handed to
 * Platform.runLater. init reads operationType, so setOperationType has to be called before it.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderOperation;
import com.ralderia.wms.common.model.DocOrderStatus;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.DocOrderTypeStorageArea;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.common.model.OrderItem;
import com.ralderia.wms.common.model.OrderItemExpense;
import com.ralderia.wms.common.model.OrderTareExpense;
import com.ralderia.wms.common.model.RegionType;
import com.ralderia.wms.common.model.RetailWarehouse;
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
import com.ralderia.wms.wmsclient.net.request.CancelDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.DeleteDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.DeleteSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetCounterpartyRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderTypeListForOperationTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderTypeStorageAreaListRequest;
import com.ralderia.wms.wmsclient.net.request.GetOrderItemListForDocOrderWithEntityItemsRequest;
import com.ralderia.wms.wmsclient.net.request.GetOrderTareListForDocOrderWithTarePlacesRequest;
import com.ralderia.wms.wmsclient.net.request.GetRetailWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.GetSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetStaticRouteRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehousesRequest;
import com.ralderia.wms.wmsclient.net.request.GetTareTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderByOrderBarcodeRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostSavedFilterRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.ActivateDocOrderEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.RetailWarehouseChoiceDialog;
import com.ralderia.wms.wmsclient.stage.StaticRouteChoiceDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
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
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static javafx.scene.control.Alert.AlertType.CONFIRMATION;
import static javafx.scene.control.Alert.AlertType.ERROR;
import static javafx.scene.control.ButtonType.NO;
import static javafx.scene.control.ButtonType.OK;
import static javafx.scene.control.ButtonType.YES;

/**
 * Implements NetworkCallback, so every request created below reports back through responseDone or
 * responseError together with the reqKey it was built with. It also acts as the sort listener of
 * the NEW table and as the owner passed to each ModelTable.init.
 */
@SuppressWarnings("Duplicates")
public class ActivateDocOrderListController extends DataScrollableController<DocOrder> implements ContentTabController,
		NetworkCallback, TableSortListener, ModelTableController<DocOrder> {

	/**
	 * Request keys, one per kind of request. responseDone and responseError compare the key of
	 * each answer with these constants to pick the branch, so two kinds of request must never
	 * share a key.
	 */
	private static final String REQ_DOC_ORDER_NEW_LIST = "docorder_new_list";
	private static final String REQ_DOC_ORDER_REALIZATION_LIST = "docorder_realization_list";
	private static final String REQ_DOC_ORDER_ORDERBARCODE_LIST = "docorder_orderbarcode";
	private static final String REQ_DOC_ORDER_NEW_EXPORT_LIST = "docorder_new_list_export";
	private static final String REQ_DOC_ORDER_REPEAT_LIST = "docorder_repeat_list";
	private static final String REQ_DOC_ORDER_REPEAT_LIST_EXPORT = "docorder_repeat_list_export";
	private static final String REQ_DOC_ORDER_REALIZATION_EXPORT_LIST = "docorder_realization_list_export";
	private static final String REQ_DOC_ORDER_DELETE = "docorder_delete";
	private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
	private static final String REQ_AFFIIATE_LIST = "affiliate_list";
	private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
	private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
	private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
	private static final String REQ_DOCORDER_TYPE_LIST = "docorder_type_list";
	private static final String REQ_TARE_TYPE_LIST = "tare_type_list";
	private static final String REQ_SAVE_DOCORDER_INVOICE = "docorder_invoice_save";
	private static final String REQ_ORDERITEM_EXPENSE_ORDER_LIST = "orderitem_expense_order_list";
	private static final String REQ_ORDERTARE_EXPENSE_ORDER_LIST = "ordertare_expense_order_list";
	private static final String REQ_STATICROUTE_CHECK = "staticroute_check";
	private static final String REQ_COUNTERPARTY_CHECK = "counterparty_check";
	private static final String REQ_RETAILWAREHOUSE_CHECK = "retailwarehouse_check";
	private static final String REQ_DOC_ORDER_INVOICE_CANCEL = "docorder_invoice_cancel";
	private static final String REQ_DOCORDERTYPE_STORAGEAREA_LIST = "docordertype_storagearea_list";
	private static final String REQ_SAVEDFILTER = "savedfilter";
	private static final String REQ_SAVE_SAVEDFILTER = "savedfilter_save";
	private static final String REQ_DELETE_SAVEDFILTER = "savedfilter_delete";

	private final Logger logger = LoggerFactory.getLogger(ActivateDocOrderListController.class);

	/**
	 * Chosen in init by operation type. It configures the NEW and repeat tables and their exports,
	 * gives the model name for the permission checks, and its id is the key under which the saved
	 * filter is loaded and stored.
	 */
	private ModelMetaData modelMetaData;
	@FXML
	private BorderPane tablePane;
	@FXML
	private TabPane tabPane;
	@FXML
	private Tab tabActivate;
	@FXML
	private Tab tabActivateRepeat;
	@FXML
	private Tab tabActivateRealization;
	@FXML
	private Button bnActivate;
	@FXML
	private Button bnCancel;
	@FXML
	private Button bnSaveFilter;
	@FXML
	private Button bnDeleteSaveFilter;
	/**
	 * Only the NEW table is paged: setTable hands it to the scrolling base class and getList asks
	 * for one page of it. The repeat and realization tables receive every matching row in one
	 * answer.
	 */
	@FXML
	private ModelTable<DocOrder> docOrderNewListTable;
	@FXML
	private ModelTable<DocOrder> docOrderRepeatListTable;
	@FXML
	private ModelTable<DocOrder> docOrderRealizationListTable;
	@FXML
	private ComboBox<DocOrderType> cbType;
	@FXML
	private Label lRegionType;
	@FXML
	private ComboBox<RegionType> cbRegionType;
	@FXML
	private Label lDocOrderOperation;
	@FXML
	private ComboBox<DocOrderOperation> cbDocOrderOperation;
	/**
	 * Three cascading check combos. Closing the affiliate popup loads the warehouses of the
	 * checked affiliates, and closing the warehouse popup loads their storage areas; each reload
	 * empties the levels below it first.
	 */
	@FXML
	private CheckComboBox<Affiliate> cbAffiliate;
	@FXML
	private CheckComboBox<Warehouse> cbWarehouse;
	@FXML
	private CheckComboBox<ClientStorageArea> cbArea;
	@FXML
	private ComboBox<TareType> cbTareType;
	@FXML
	private TextField tfCode;
	@FXML
	private TextField tfProductArticle;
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
	private Label ldateFrom;
	@FXML
	private Label ldateTo;
	@FXML
	private DatePicker dpdateFrom;
	@FXML
	private DatePicker dpdateTo;
	@FXML
	private DatePicker dpdateCreateFrom;
	@FXML
	private DatePicker dpdateCreateTo;
	@FXML
	private Label lnextDateFrom;
	@FXML
	private Label lnextDateTo;
	@FXML
	private DatePicker dpnextDateFrom;
	@FXML
	private DatePicker dpnextDateTo;
	@FXML
	private HBox hbNextDate;
	@FXML
	private HBox hbRoute;
	@FXML
	private Label lRoute;
	@FXML
	private TextField tfRoute;
	@FXML
	private Button bnRouteChoice;
	@FXML
	private Label lDocOrderIncomeCode;
	@FXML
	private TextField tfDocOrderIncomeCode;
	@FXML
	private Label lCountRowsNewList;
	@FXML
	private Label lCountRowsRepeatList;
	@FXML
	private Label lCountRowsRealizationList;
	@FXML
	private CheckBox cbSelectAll;

	/**
	 * Picked through the choice dialogs, or re-fetched by id from a saved filter or on refresh. A
	 * null value means that field adds no condition to the queries.
	 */
	private Counterparty counterparty;
	private RetailWarehouse retailWarehouse;
	private StaticRoute staticRoute;
	/**
	 * Queue of orders waiting for activation. The head is the order being worked on; every path
	 * through activateOrder, saveInvoice and the expense response handlers removes it before the
	 * next head is started.
	 */
	private List<DocOrder> activateOrderList = new ArrayList<>();
	/**
	 * Cancellation queues filled by handleCancelList. The NEW queue is drained before the
	 * realization queue, with one CancelDocOrderRequest in flight at a time.
	 */
	private List<DocOrder> cancelOrderNewList = new ArrayList<>();
	private List<DocOrder> cancelOrderRealizationList = new ArrayList<>();
	/**
	 * Snapshots of checked rows, taken in refreshContent and reapplied by id when the matching
	 * list answer arrives, so checks survive a reload. Each flag beside a list is true when a new
	 * snapshot may be taken: refreshContent clears it and the list answer sets it again, so a
	 * second refresh before that answer keeps the first snapshot.
	 */
	private List<DocOrder> selectedNewList = new ArrayList<>();
	private boolean selectedNew = true;
	private List<DocOrder> selectedRepeatList = new ArrayList<>();
	private boolean selectedRepeat = true;
	private List<DocOrder> selectedRealizationList = new ArrayList<>();
	private boolean selectedRealization = true;
	/**
	 * Loaded on every full refresh and on a saved-filter load. activateOrder scans it to decide
	 * inReturnStoragearea from the links of types "3" and "4" in the order's warehouse.
	 */
	private List<DocOrderTypeStorageArea> docOrderTypeStorageAreaList;

	private TabHolder tabHolder;
	private ContentTab contentTab;
	private Employee currEmployee;
	/**
	 * Set in init from the employee's WRITE and DELETE rights on the model name. permissionToAdd
	 * decides whether the activate and cancel buttons are shown.
	 */
	private boolean permissionToEdit;
	private boolean permissionToAdd;
	private boolean permissionToDelete;
	/**
	 * Counts lookup answers still outstanding. It starts at zero, so an answer that arrives before
	 * any refresh finds nothing pending. A CountDownLatch cannot be reset, so refreshContent, the
	 * saved-filter branch and onBarcodeScanned each replace it with a new latch.
	 */
	private CountDownLatch requestsToSent = new CountDownLatch(0);
	/**
	 * Compared with DocOrderType.OPERATION_TYPE_INCOME and OPERATION_TYPE_EXPENSE to pick
	 * metadata, labels, tabs, status filters, update messages and the invoice status. A saved
	 * filter that holds operationType overwrites it.
	 */
	private int operationType;
	/**
	 * True while a list query waits for lookups to finish. Whichever code finally calls getList,
	 * and every list answer, sets it back to false, so the query is sent once per wait.
	 */
	private boolean listRequest = false;
	/**
	 * Stays false until the first press of Search, so neither refreshContent nor a sort change
	 * loads any orders before the user has asked for them.
	 */
	private boolean searchDown = false;
	/**
	 * Comma-joined ids remembered across reloads of the combos. The list handlers check every
	 * loaded item whose id occurs in this text, which lets a saved filter or a refresh restore the
	 * earlier checks after the combos were emptied.
	 */
	private String affiliateSearchIds;
	private String warehouseSearchIds;
	private String storageAreaSearchIds;
	/**
	 * Remembered type and tare type selections; the type and tare type list answers select the
	 * entry with the same id after refilling their combos.
	 */
	private String typeSearchId;
	private UUID tareTypeId;
	/**
	 * Set while an edit dialog opened from this tab is showing, so onBarcodeScanned ignores scans
	 * until the dialog closes.
	 */
	private boolean dialogVisible = false;
	/**
	 * Daemon timer that calls refreshContent again every second while an earlier refresh still
	 * waits for lookups. It is null when no retry is scheduled, which keeps repeated calls from
	 * starting a second timer.
	 */
	private Timer timer;
	/**
	 * Filter loaded for this metadata id, or created by the first save. handleDeleteFilterButton
	 * sets it back to null, and the save handler reuses its id while it exists.
	 */
	private SavedFilter savedFilter;

	/**
	 * Joins the ids of the checked affiliates with commas, e.g. two checked entries give
	 * "idA,idB". With nothing checked it returns null, not an empty string, and every caller tests
	 * for null to leave the affiliate condition out.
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
	 * Same joining as getAffiliateIds, over the checked warehouses; null when none is checked.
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
	 * Same joining over the checked storage areas; the queries send the result under
	 * gatheringAreaIds.
	 */
	private String getAreaIds() {
		StringBuilder sb = new StringBuilder();
		ObservableList<ClientStorageArea> areas = cbArea.getCheckModel().getCheckedItems();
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
	 * Has to be called before init, which reads the type to choose metadata, visible tabs, fields
	 * and label texts.
	 */
	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}

	/**
	 * Reloads the lookup lists named in changedObjectNames, or all of them when the list is empty,
	 * then loads the orders if Search was pressed. While an earlier refresh still waits for
	 * lookups it returns at once and a timer repeats the call every second on the FX thread until
	 * the wait ends, so a burst of change notices collapses into one reload.
	 */
	public void refreshContent(List<String> changedObjectNames) {
		if (listRequest && requestsToSent != null && requestsToSent.getCount() > 0) {
			logger.debug("Timer is started...ActivateDocOrderListController");
			// Only one retry timer exists at a time; later calls during the same wait just return.
			if (timer == null) {
				timer = new java.util.Timer(true);
				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						Platform.runLater(() -> refreshContent(changedObjectNames));
					}
				};
				timer.schedule(timerTask, 0, 1000);
			}
			return;
		} else if (timer != null) {
			logger.debug("Timer is stopped...ActivateDocOrderListController");
			timer.cancel();
			timer.purge();
			timer = null;
		}
		// Current checks and selections are remembered before the combos are reloaded, so the list
		// answers can restore them.
		affiliateSearchIds = getAffiliateIds();
		warehouseSearchIds = getWarehouseIds();
		storageAreaSearchIds = getAreaIds();
		typeSearchId = cbType.getValue() == null ? null : cbType.getValue().getId();
		tareTypeId = cbTareType.getValue() == null ? null : cbTareType.getValue().getId();
		// Checked rows are captured before the tables are refilled; the list answers reapply them
		// by id.
		if (selectedNew) {
			selectedNew = false;
			selectedNewList = docOrderNewListTable.getItems().stream().filter(dock -> dock.isSelected())
					.collect(Collectors.toList());
		}
		if (selectedRepeat) {
			selectedRepeatList = docOrderRepeatListTable.getItems().stream().filter(dock -> dock.isSelected())
					.collect(Collectors.toList());
			selectedRepeat = false;
		}
		if (selectedRealization) {
			selectedRealizationList = docOrderRealizationListTable.getItems().stream().filter(dock -> dock.isSelected())
					.collect(Collectors.toList());
			selectedRealization = false;
		}
		// Counts the answers the latch has to wait for, including the follow-up loads the answers
		// start: the affiliate answer loads warehouses when an affiliate stays checked, and the
		// warehouse answer loads storage areas. Example with an empty changedObjectNames, one
		// affiliate and one warehouse remembered and no route, counterparty or retail warehouse: 4
		// lists plus 1 plus 1 gives 6.
		int requestCount = 0;
		GetAffiliateListRequest affiliateListRequest = null;
		GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
		GetStaticRouteRequest staticRouteRequest = null;
		GetCounterpartyRequest counterpartyRequest = null;
		GetRetailWarehouseRequest retailWarehouseRequest = null;
		GetDocOrderTypeListForOperationTypeRequest typeListRequest = null;
		GetTareTypeListRequest tareTypeListRequest = null;
		GetDocOrderTypeStorageAreaListRequest docOrderTypeStorageAreaListRequest = null;
		// A change to warehouses or storage areas also reloads affiliates, because the warehouse
		// and area combos are refilled only through the affiliate answer and loadWarehouses.
		boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate")
				|| changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea");
		if (affiliateChange) {
			requestCount += 1;
			// Admins request the full affiliate list; any other employee requests the list for
			// their own employee id.
			if (currEmployee.getUser().isAdmin()) {
				affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
			} else {
				affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(),
						this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
			}
		}
		boolean typeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("docordertype");
		if (typeChange) {
			requestCount += 1;
			typeListRequest = new GetDocOrderTypeListForOperationTypeRequest(String.valueOf(operationType), this,
					REQ_DOCORDER_TYPE_LIST);
		}
		boolean tareTypeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("taretype");
		if (tareTypeChange) {
			requestCount += 1;
			tareTypeListRequest = new GetTareTypeListRequest(this, REQ_TARE_TYPE_LIST);
		}
		boolean docOrderTypeStorageAreaChange = changedObjectNames.size() == 0
				|| changedObjectNames.contains("docordertypestoragearea");
		if (docOrderTypeStorageAreaChange) {
			requestCount += 1;
			docOrderTypeStorageAreaListRequest = new GetDocOrderTypeStorageAreaListRequest(this,
					REQ_DOCORDERTYPE_STORAGEAREA_LIST);
		}
		if (affiliateChange && affiliateSearchIds != null) {
			requestCount += 1;
		}
		if (affiliateChange && warehouseSearchIds != null) {
			requestCount += 1;
		}
		// Route, counterparty and retail warehouse are re-fetched by id only when one is set; the
		// answer refreshes the shown name or clears a vanished one.
		boolean staticRouteChange = changedObjectNames.size() == 0 || changedObjectNames.contains("staticroute");
		if (staticRouteChange && staticRoute != null) {
			staticRouteRequest = new GetStaticRouteRequest(this.staticRoute.getId(), this,
					REQ_STATICROUTE_CHECK);
			requestCount += 1;
		}
		boolean counterpartyChange = changedObjectNames.size() == 0 || changedObjectNames.contains("counterparty");
		if (counterpartyChange && counterparty != null) {
			counterpartyRequest = new GetCounterpartyRequest(this.counterparty.getId(), this,
					REQ_COUNTERPARTY_CHECK);
			requestCount += 1;
		}
		boolean retailWarehouseChange = changedObjectNames.size() == 0 || changedObjectNames.contains("retailwarehouse");
		if (retailWarehouseChange  && retailWarehouse != null) {
			retailWarehouseRequest = new GetRetailWarehouseRequest(this.retailWarehouse.getId(), this,
					REQ_RETAILWAREHOUSE_CHECK);
			requestCount += 1;
		}
		// The latch is built before any request goes out, so no answer can count down a latch that
		// is about to be replaced.
		requestsToSent = new CountDownLatch(requestCount);
		if (affiliateListRequest != null) {
			//noinspection unchecked
			affiliateListRequest.makeRequest();
		}
		if (affiliateListForEmployeeRequest != null) {
			//noinspection unchecked
			affiliateListForEmployeeRequest.makeRequest();
		}
		if (typeListRequest != null) {
			//noinspection unchecked
			typeListRequest.makeRequest();
		}
		if (tareTypeListRequest != null) {
			//noinspection unchecked
			tareTypeListRequest.makeRequest();
		}
		if (docOrderTypeStorageAreaListRequest != null) {
			//noinspection unchecked
			docOrderTypeStorageAreaListRequest.makeRequest();
		}
		if (staticRouteChange && staticRoute != null) {
			//noinspection unchecked
			staticRouteRequest.makeRequest();
		}
		if (counterpartyChange && counterparty != null) {
			//noinspection unchecked
			counterpartyRequest.makeRequest();
		}
		if (retailWarehouseChange  && retailWarehouse != null) {
			//noinspection unchecked
			retailWarehouseRequest.makeRequest();
		}
		// With lookups pending, the query is only marked through listRequest and is sent once the
		// latch is empty. With none, a one-slot latch is set for the NEW list answer and the query
		// goes out now.
		if (searchDown) {
			if (requestCount != 0) {
				listRequest = true;
			} else {
				requestsToSent = new CountDownLatch(1);
				getList(docOrderNewListTable.getSort(),startRow, rowsCount);
			}
		}
		// Both buttons stay disabled until the NEW list answer arrives; that handler enables them
		// again only when no activation or cancellation queue is running.
		bnActivate.setDisable(true);
		bnCancel.setDisable(true);
	}

	/**
	 * Empties the warehouse and area combos before asking for the warehouses of the given
	 * affiliates, so no warehouse or area of an unchecked affiliate can stay checked. The
	 * REQ_WAREHOUSE_LIST answer refills the combo.
	 */
	private void loadWarehouses(String affiliateIds) {
		cbWarehouse.getCheckModel().clearChecks();
		cbWarehouse.getItems().clear();
		cbArea.getCheckModel().clearChecks();
		cbArea.getItems().clear();
		GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(
				affiliateIds, this, REQ_WAREHOUSE_LIST);
		//noinspection unchecked
		req.makeRequest();
	}

	/**
	 * Empties the area combo before asking for the areas of the given warehouses; the
	 * REQ_STORAGEAREA_FOR_WAREHOUSE_LIST answer refills it.
	 */
	private void loadStorageAreas(String warehouseIds) {
		cbArea.getCheckModel().clearChecks();
		cbArea.getItems().clear();
		GetStorageAreaListForWarehousesRequest req = new GetStorageAreaListForWarehousesRequest(warehouseIds,
				this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
		//noinspection unchecked
		req.makeRequest();
	}

	/**
	 * Wires the tab: metadata and label texts by operation type, hides the fields and the tab the
	 * type does not use, installs the cascade handlers, reads permissions, sets up the three
	 * tables and finally asks for the saved filter, whose answer starts the first lookup loads.
	 */
	public void init(TabHolder tabHolder, ContentTab contentTab) {
		this.tabHolder = tabHolder;
		this.contentTab = contentTab;
		setTable(docOrderNewListTable);
		// Income and expense use different metadata names and label keys; the rest of the
		// controller reads modelMetaData for permissions, the export and the saved-filter id.
		if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
			modelMetaData = ModelMetaDataCache.getInstance().get("docorder_select_income");
			ldateFrom.setText(Translation.translate("docorder.filter.income.datefrom"));
			ldateTo.setText(Translation.translate("docorder.filter.income.dateto"));
			lnextDateFrom.setText(Translation.translate("docorder.filter.income.nextdatefrom"));
			lnextDateTo.setText(Translation.translate("docorder.filter.income.nextdateto"));
		} else {
			modelMetaData = ModelMetaDataCache.getInstance().get("docorder_select_expense");
			ldateFrom.setText(Translation.translate("docorder.filter.expense.datefrom"));
			ldateTo.setText(Translation.translate("docorder.filter.expense.dateto"));
			lnextDateFrom.setText(Translation.translate("docorder.filter.expense.nextdatefrom"));
			lnextDateTo.setText(Translation.translate("docorder.filter.expense.nextdateto"));
		}
		// Income removes the realization tab and hides the region, route, operation and income
		// code fields; expense removes the repeat tab and the next-date row. The controls stay
		// referenced by their fields, so the query builders still read them.
		if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
			tabPane.getTabs().remove(tabActivateRealization);
			lRegionType.setVisible(false);
			cbRegionType.setVisible(false);
			lRoute.setVisible(false);
			((GridPane) hbRoute.getParent()).getChildren().remove(hbRoute);
			cbDocOrderOperation.setVisible(false);
			lDocOrderOperation.setVisible(false);
			lDocOrderIncomeCode.setVisible(false);
			tfDocOrderIncomeCode.setVisible(false);
		} else {
			tabPane.getTabs().remove(tabActivateRepeat);
			cbRegionType.getItems().addAll(RegionType.values());
			// The cell factory draws the popup entries and the button cell draws the chosen value;
			// both show the translated display key of the enum and no text for an empty cell.
			cbRegionType.setCellFactory(param -> new ListCell<RegionType>() {
				@Override
				protected void updateItem(RegionType item, boolean empty) {
					super.updateItem(item, empty);
					if (!empty && item != null) {
						setText(Translation.translate(item.getDisplay()));
					} else {
						setText(null);
					}
				}
			});
			cbRegionType.setButtonCell(new ListCell<RegionType>() {
				@Override
				protected void updateItem(RegionType item, boolean empty) {
					super.updateItem(item, empty);
					if (!empty && item != null) {
						setText(Translation.translate(item.getDisplay()));
					} else {
						setText(null);
					}
				}
			});
			// Same translated rendering for the operation combo, in popup and button cell.
			cbDocOrderOperation.getItems().addAll(DocOrderOperation.values());
			cbDocOrderOperation.setCellFactory(param -> new ListCell<DocOrderOperation>() {
				@Override
				protected void updateItem(DocOrderOperation item, boolean empty) {
					super.updateItem(item, empty);
					if (!empty && item != null) {
						setText(Translation.translate(item.getDisplay()));
					} else {
						setText(null);
					}
				}
			});
			cbDocOrderOperation.setButtonCell(new ListCell<DocOrderOperation>() {
				@Override
				protected void updateItem(DocOrderOperation item, boolean empty) {
					super.updateItem(item, empty);
					if (!empty && item != null) {
						setText(Translation.translate(item.getDisplay()));
					} else {
						setText(null);
					}
				}
			});
			lnextDateFrom.setVisible(false);
			((GridPane) hbNextDate.getParent()).getChildren().remove(hbNextDate);
		}
		// Runs when the popup closes, not on every check, so one warehouse load follows a batch of
		// checks. The warehouse and area checks are remembered first, so the reloaded lists can
		// check them again where their ids still occur; with no affiliate checked both lower
		// combos are emptied.
		cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
			String afiliateIds = getAffiliateIds();
			this.warehouseSearchIds = getWarehouseIds();
			this.storageAreaSearchIds = getAreaIds();
			if ((afiliateIds != null)) {
				loadWarehouses(afiliateIds);
			} else {
				cbWarehouse.getCheckModel().clearChecks();
				cbArea.getCheckModel().clearChecks();
				cbWarehouse.getItems().clear();
				cbArea.getItems().clear();
			}
		});
		// Same pattern one level down: closing the warehouse popup remembers the area checks and
		// reloads the areas, or empties the area combo when no warehouse is checked.
		cbWarehouse.addEventHandler(ComboBox.ON_HIDDEN, event -> {
			String warehouseIds = getWarehouseIds();
			this.storageAreaSearchIds = getAreaIds();
			if ((warehouseIds != null)) {
				loadStorageAreas(warehouseIds);
			} else {
				cbArea.getCheckModel().clearChecks();
				cbArea.getItems().clear();
			}
		});
		// The employee comes from the session; refreshContent and the saved-filter branch later
		// read its admin flag and id, and saveInvoice stores it as the responsible employee.
		this.currEmployee = Session.getInstance().getEmployee();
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
		// Without write rights the activate and cancel buttons are hidden, and the NEW list answer
		// only enables visible buttons.
		if (!permissionToAdd) {
			bnActivate.setVisible(false);
			bnCancel.setVisible(false);
		}
		// Only the NEW table reports sort changes, because its sort drives the paged query in
		// handleSortChanged.
		docOrderNewListTable.setSortListener(this);
		docOrderNewListTable.init(modelMetaData, this);
		docOrderNewListTable.setCursor(Cursor.DEFAULT);
		docOrderRepeatListTable.init(modelMetaData, this);
		docOrderRepeatListTable.setCursor(Cursor.DEFAULT);
		// The realization table has its own metadata, which the realization export also uses for
		// its columns.
		docOrderRealizationListTable.init(ModelMetaDataCache.getInstance().get("docorder_select_realization"), this);
		docOrderRealizationListTable.setCursor(Cursor.DEFAULT);
		// The saved-filter answer restores the form and starts the lookup requests; when no saved
		// filter exists the combos stay empty until refreshContent runs.
		GetSavedFilterRequest req = new GetSavedFilterRequest(modelMetaData.getId(), this, REQ_SAVEDFILTER);
		//noinspection unchecked
		req.makeRequest();
	}

	/**
	 * Builds up to three filtered queries from the same form fields and sends them: one page of
	 * NEW orders, all ACTIV and WORK orders for income, and for expense all NEW orders of type
	 * "10" when no type or type "10" is chosen. Each query takes its sort from its own table, and
	 * all answers arrive in responseDone.
	 */
	public void getList(List<String> order, int start, int count) {
		List<String> orderNew = docOrderNewListTable.getSort();
		if (orderNew == null || orderNew.size() == 0) {
			orderNew = docOrderNewListTable.getSort();
		}
		FilteredTableRequest paramsNew = new FilteredTableRequest();
		Map<String, Object> filterMapNew = paramsNew.getFilterMap();
		String affiliateIds = getAffiliateIds();
		String warehouseIds = getWarehouseIds();
		String areaIds = getAreaIds();
		// Each form field adds its key only when it holds a value, so an empty field places no
		// condition on the query.
		filterMapNew.put("operationType", operationType);
		if (cbType.getSelectionModel().getSelectedItem() != null) {
			filterMapNew.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
		}
		// The NEW table lists only orders in NEW status.
		filterMapNew.put("statusId", "NEW");
		if (affiliateIds != null) {
			filterMapNew.put("affiliateIds", affiliateIds);
		}
		if (warehouseIds != null) {
			filterMapNew.put("warehouseIds", warehouseIds);
		}
		if (tfCode.getText() != null && !tfCode.getText().equals("")) {
			filterMapNew.put("code", tfCode.getText());
		}
		if (tfDocOrderIncomeCode.getText() != null && !tfDocOrderIncomeCode.getText().equals("")) {
			filterMapNew.put("incomeCode", tfDocOrderIncomeCode.getText());
		}
		if (tfProductArticle.getText() != null && !tfProductArticle.getText().equals("")) {
			filterMapNew.put("productArticle", tfProductArticle.getText());
		}
		if (tfProductName.getText() != null && !tfProductName.getText().equals("")) {
			filterMapNew.put("productName", tfProductName.getText());
		}
		if (cbTareType.getSelectionModel().getSelectedItem() != null) {
			filterMapNew.put("tareTypeId", cbTareType.getSelectionModel().getSelectedItem().getId());
		}
		if (counterparty != null) {
			filterMapNew.put("counterpartyId", counterparty.getId());
		}
		if (retailWarehouse != null) {
			filterMapNew.put("retailWarehouseId", retailWarehouse.getId());
		}
		// Dates are sent as yyyy-MM-dd text, the same pattern the saved-filter branch parses back
		// into the date pickers.
		DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		if (dpdateFrom.getValue() != null) {
			filterMapNew.put("fromDate", dpdateFrom.getValue().format(df));
		}
		if (dpdateTo.getValue() != null) {
			filterMapNew.put("toDate", dpdateTo.getValue().format(df));
		}
		if (dpnextDateFrom.getValue() != null) {
			filterMapNew.put("fromNextPlannedDate", dpnextDateFrom.getValue().format(df));
		}
		if (dpnextDateTo.getValue() != null) {
			filterMapNew.put("toNextPlannedDate", dpnextDateTo.getValue().format(df));
		}
		if (dpdateCreateFrom.getValue() != null) {
			filterMapNew.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
		}
		if (dpdateCreateTo.getValue() != null) {
			filterMapNew.put("toCreateDate", dpdateCreateTo.getValue().format(df));
		}
		if (cbRegionType.getValue() != null) {
			filterMapNew.put("regionType", cbRegionType.getValue().asInt());
		}
		if (staticRoute != null) {
			filterMapNew.put("staticRouteId", staticRoute.getId());
		}
		if (cbProductExists.isSelected()) {
			filterMapNew.put("productExists", true);
		}
		if (cbTareExists.isSelected()) {
			filterMapNew.put("tareExists", true);
		}
		// The chosen tare type is sent twice, as tareTypeId and as text under tareTypeIds.
		if (cbTareType.getValue() != null) {
			filterMapNew.put("tareTypeIds", cbTareType.getValue().getId().toString());
		}
		if (cbDocOrderOperation.getValue() != null) {
			filterMapNew.put("docOrderOperation", cbDocOrderOperation.getValue().asInt());
		}
		if (areaIds != null) {
			filterMapNew.put("gatheringAreaIds", areaIds);
		}

		// start and count come from the caller, which is how the base class pages through the NEW
		// table.
		paramsNew.setOrder(orderNew);
		paramsNew.setStart(start);
		paramsNew.setCount(count);
		PostDocOrderListRequest reqNew = new PostDocOrderListRequest(paramsNew, this, REQ_DOC_ORDER_NEW_LIST);
		reqNew.makeRequest();
		// Income only: the repeat tab exists just for that operation type.
		if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
			List<String> orderRepeat = docOrderRepeatListTable.getSort();
			if (orderRepeat == null || orderRepeat.size() == 0) {
				orderRepeat = docOrderRepeatListTable.getSort();
			}
			FilteredTableRequest paramsRepeat = new FilteredTableRequest();
			Map<String, Object> filterMapRepeat = paramsRepeat.getFilterMap();
			filterMapRepeat.put("operationType", operationType);
			if (cbType.getSelectionModel().getSelectedItem() != null) {
				filterMapRepeat.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
			}
			// Repeat orders are those in ACTIV or WORK, sent as one comma-joined statusId
			// "ACTIV,WORK". This query leaves out incomeCode and staticRouteId, whose fields are
			// hidden or removed for income.
			StringBuilder sb = new StringBuilder();
			sb.append("ACTIV").append(",").append("WORK");
			filterMapRepeat.put("statusId", sb.toString());
			if (affiliateIds != null) {
				filterMapRepeat.put("affiliateIds", affiliateIds);
			}
			if (warehouseIds != null) {
				filterMapRepeat.put("warehouseIds", warehouseIds);
			}
			if (tfCode.getText() != null && !tfCode.getText().equals("")) {
				filterMapRepeat.put("code", tfCode.getText());
			}
			if (tfProductArticle.getText() != null && !tfProductArticle.getText().equals("")) {
				filterMapRepeat.put("productArticle", tfProductArticle.getText());
			}
			if (tfProductName.getText() != null && !tfProductName.getText().equals("")) {
				filterMapRepeat.put("productName", tfProductName.getText());
			}
			if (cbTareType.getSelectionModel().getSelectedItem() != null) {
				filterMapRepeat.put("tareTypeId", cbTareType.getSelectionModel().getSelectedItem().getId());
			}
			if (counterparty != null) {
				filterMapRepeat.put("counterpartyId", counterparty.getId());
			}
			if (retailWarehouse != null) {
				filterMapRepeat.put("retailWarehouseId", retailWarehouse.getId());
			}
			if (dpdateFrom.getValue() != null) {
				filterMapRepeat.put("fromDate", dpdateFrom.getValue().format(df));
			}
			if (dpdateTo.getValue() != null) {
				filterMapRepeat.put("toDate", dpdateTo.getValue().format(df));
			}
			if (dpnextDateFrom.getValue() != null) {
				filterMapRepeat.put("fromNextPlannedDate", dpnextDateFrom.getValue().format(df));
			}
			if (dpnextDateTo.getValue() != null) {
				filterMapRepeat.put("toNextPlannedDate", dpnextDateTo.getValue().format(df));
			}
			if (dpdateCreateFrom.getValue() != null) {
				filterMapRepeat.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
			}
			if (dpdateCreateTo.getValue() != null) {
				filterMapRepeat.put("toCreateDate", dpdateCreateTo.getValue().format(df));
			}
			if (cbRegionType.getValue() != null) {
				filterMapRepeat.put("regionType", cbRegionType.getValue().asInt());
			}
			if (cbProductExists.isSelected()) {
				filterMapRepeat.put("productExists", true);
			}
			if (cbTareExists.isSelected()) {
				filterMapRepeat.put("tareExists", true);
			}
			if (cbTareType.getValue() != null) {
				filterMapRepeat.put("tareTypeIds", cbTareType.getValue().getId().toString());
			}
			if (cbDocOrderOperation.getValue() != null) {
				filterMapRepeat.put("docOrderOperation", cbDocOrderOperation.getValue().asInt());
			}
			if (areaIds != null) {
				filterMapRepeat.put("gatheringAreaIds", areaIds);
			}
			paramsRepeat.setOrder(orderRepeat);
			// The repeat table is not paged: start 0 and count -1 are sent, and its counter later
			// shows the received size as the total.
			paramsRepeat.setStart(0);
			paramsRepeat.setCount(-1);
			PostDocOrderListRequest reqRepeat = new PostDocOrderListRequest(paramsRepeat, this, REQ_DOC_ORDER_REPEAT_LIST);
			reqRepeat.makeRequest();
		}
		// Expense only, and skipped when another type than "10" is chosen, because the realization
		// query is fixed to type "10" and would conflict with that choice.
		if (operationType == DocOrderType.OPERATION_TYPE_EXPENSE && (cbType.getSelectionModel().getSelectedItem() == null ||
				cbType.getSelectionModel().getSelectedItem().getId().equals("10"))) {
			List<String> orderRealization = docOrderRealizationListTable.getSort();
			if (orderRealization == null || orderRealization.size() == 0) {
				orderRealization = docOrderRealizationListTable.getSort();
			}
			FilteredTableRequest paramsRealization = new FilteredTableRequest();
			Map<String, Object> filterMapRealization = paramsRealization.getFilterMap();
			filterMapRealization.put("operationType", operationType);
			// Fixed to type "10" and NEW regardless of the combo; the route condition is not sent
			// for this list.
			filterMapRealization.put("typeId", "10");
			filterMapRealization.put("statusId", "NEW");
			if (affiliateIds != null) {
				filterMapRealization.put("affiliateIds", affiliateIds);
			}
			if (warehouseIds != null) {
				filterMapRealization.put("warehouseIds", warehouseIds);
			}
			if (tfCode.getText() != null && !tfCode.getText().equals("")) {
				filterMapRealization.put("code", tfCode.getText());
			}
			if (tfDocOrderIncomeCode.getText() != null && !tfDocOrderIncomeCode.getText().equals("")) {
				filterMapRealization.put("incomeCode", tfDocOrderIncomeCode.getText());
			}
			if (tfProductArticle.getText() != null && !tfProductArticle.getText().equals("")) {
				filterMapRealization.put("productArticle", tfProductArticle.getText());
			}
			if (tfProductName.getText() != null && !tfProductName.getText().equals("")) {
				filterMapRealization.put("productName", tfProductName.getText());
			}
			if (cbTareType.getSelectionModel().getSelectedItem() != null) {
				filterMapRealization.put("tareTypeId", cbTareType.getSelectionModel().getSelectedItem().getId());
			}
			if (counterparty != null) {
				filterMapRealization.put("counterpartyId", counterparty.getId());
			}
			if (retailWarehouse != null) {
				filterMapRealization.put("retailWarehouseId", retailWarehouse.getId());
			}
			if (dpdateFrom.getValue() != null) {
				filterMapRealization.put("fromDate", dpdateFrom.getValue().format(df));
			}
			if (dpdateTo.getValue() != null) {
				filterMapRealization.put("toDate", dpdateTo.getValue().format(df));
			}
			if (dpnextDateFrom.getValue() != null) {
				filterMapRealization.put("fromNextPlannedDate", dpnextDateFrom.getValue().format(df));
			}
			if (dpnextDateTo.getValue() != null) {
				filterMapRealization.put("toNextPlannedDate", dpnextDateTo.getValue().format(df));
			}
			if (dpdateCreateFrom.getValue() != null) {
				filterMapRealization.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
			}
			if (dpdateCreateTo.getValue() != null) {
				filterMapRealization.put("toCreateDate", dpdateCreateTo.getValue().format(df));
			}
			if (cbRegionType.getValue() != null) {
				filterMapRealization.put("regionType", cbRegionType.getValue().asInt());
			}
			if (cbProductExists.isSelected()) {
				filterMapRealization.put("productExists", true);
			}
			if (cbTareExists.isSelected()) {
				filterMapRealization.put("tareExists", true);
			}
			if (cbTareType.getValue() != null) {
				filterMapRealization.put("tareTypeIds", cbTareType.getValue().getId().toString());
			}
			if (cbDocOrderOperation.getValue() != null) {
				filterMapRealization.put("docOrderOperation", cbDocOrderOperation.getValue().asInt());
			}
			if (areaIds != null) {
				filterMapRealization.put("gatheringAreaIds", areaIds);
			}
			paramsRealization.setOrder(orderRealization);
			paramsRealization.setStart(0);
			paramsRealization.setCount(-1);
			PostDocOrderListRequest reqRealization = new PostDocOrderListRequest(paramsRealization, this,
					REQ_DOC_ORDER_REALIZATION_LIST);
			reqRealization.makeRequest();
		}
	}

	/**
	 * A single click only moves the selection; a double click on a row, not on the header, opens
	 * the selected order for editing.
	 */
	@FXML
	private void handleTableNewClick(MouseEvent ev) {
		if (ev.getClickCount() == 1) {
			return;
		}
		if (docOrderNewListTable.checkMouseEventOnHeader(ev)) {
			return;
		}
		editSelectedDocOrder(docOrderNewListTable);
	}

	@FXML
	private void handleTableNewKeyPress(KeyEvent ev) {
		// Enter opens the selected order like a double click.
		if (ev.getCode().equals(KeyCode.ENTER)) {
			editSelectedDocOrder(docOrderNewListTable);
		}
		// Arrow and page keys are passed to handleScroll of the base class, which tracks keyboard
		// movement through the paged NEW table.
		if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP
				|| ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
			handleScroll();
		}
	}

	/**
	 * Same double-click handling for the repeat table.
	 */
	@FXML
	private void handleTableRepeatClick(MouseEvent ev) {
		if (ev.getClickCount() == 1) {
			return;
		}
		if (docOrderRepeatListTable.checkMouseEventOnHeader(ev)) {
			return;
		}
		editSelectedDocOrder(docOrderRepeatListTable);
	}

	/**
	 * Same double-click handling for the realization table.
	 */
	@FXML
	private void handleTableRealizationClick(MouseEvent ev) {
		if (ev.getClickCount() == 1) {
			return;
		}
		if (docOrderRealizationListTable.checkMouseEventOnHeader(ev)) {
			return;
		}
		editSelectedDocOrder(docOrderRealizationListTable);
	}

	@FXML
	private void handleTableRepeatKeyPress(KeyEvent ev) {
		if (ev.getCode().equals(KeyCode.ENTER)) {
			editSelectedDocOrder(docOrderRepeatListTable);
		}
	}

	@FXML
	private void handleTableRealizationKeyPress(KeyEvent ev) {
		if (ev.getCode().equals(KeyCode.ENTER)) {
			editSelectedDocOrder(docOrderRealizationListTable);
		}
	}

	/**
	 * Builds the NEW list filter the same way getList does but sets no start or count, then sends
	 * it as an export request; the answer is written to a temporary xlsx file in responseDone.
	 */
	public void handleExportNewListButton(ActionEvent actionEvent) {
		List<String> orderNew = docOrderNewListTable.getSort();
		FilteredTableRequest paramsNew = new FilteredTableRequest();
		Map<String, Object> filterMapNew = paramsNew.getFilterMap();
		String affiliateIds = getAffiliateIds();
		String warehouseIds = getWarehouseIds();
		String areaIds = getAreaIds();
		filterMapNew.put("operationType", operationType);
		if (cbType.getSelectionModel().getSelectedItem() != null) {
			filterMapNew.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
		}
		filterMapNew.put("statusId", "NEW");
		if (affiliateIds != null) {
			filterMapNew.put("affiliateIds", affiliateIds);
		}
		if (warehouseIds != null) {
			filterMapNew.put("warehouseIds", warehouseIds);
		}
		if (tfCode.getText() != null && !tfCode.getText().equals("")) {
			filterMapNew.put("code", tfCode.getText());
		}
		if (tfDocOrderIncomeCode.getText() != null && !tfDocOrderIncomeCode.getText().equals("")) {
			filterMapNew.put("incomeCode", tfDocOrderIncomeCode.getText());
		}
		if (tfProductArticle.getText() != null && !tfProductArticle.getText().equals("")) {
			filterMapNew.put("productArticle", tfProductArticle.getText());
		}
		if (tfProductName.getText() != null && !tfProductName.getText().equals("")) {
			filterMapNew.put("productName", tfProductName.getText());
		}
		if (cbTareType.getSelectionModel().getSelectedItem() != null) {
			filterMapNew.put("tareTypeId", cbTareType.getSelectionModel().getSelectedItem().getId());
		}
		if (counterparty != null) {
			filterMapNew.put("counterpartyId", counterparty.getId());
		}
		if (retailWarehouse != null) {
			filterMapNew.put("retailWarehouseId", retailWarehouse.getId());
		}
		DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		if (dpdateFrom.getValue() != null) {
			filterMapNew.put("fromDate", dpdateFrom.getValue().format(df));
		}
		if (dpdateTo.getValue() != null) {
			filterMapNew.put("toDate", dpdateTo.getValue().format(df));
		}
		if (dpnextDateFrom.getValue() != null) {
			filterMapNew.put("fromNextPlannedDate", dpnextDateFrom.getValue().format(df));
		}
		if (dpnextDateTo.getValue() != null) {
			filterMapNew.put("toNextPlannedDate", dpnextDateTo.getValue().format(df));
		}
		if (dpdateCreateFrom.getValue() != null) {
			filterMapNew.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
		}
		if (dpdateCreateTo.getValue() != null) {
			filterMapNew.put("toCreateDate", dpdateCreateTo.getValue().format(df));
		}
		if (cbRegionType.getValue() != null) {
			filterMapNew.put("regionType", cbRegionType.getValue().asInt());
		}
		if (staticRoute != null) {
			filterMapNew.put("staticRouteId", staticRoute.getId());
		}
		if (cbProductExists.isSelected()) {
			filterMapNew.put("productExists", true);
		}
		if (cbTareExists.isSelected()) {
			filterMapNew.put("tareExists", true);
		}
		if (cbTareType.getValue() != null) {
			filterMapNew.put("tareTypeIds", cbTareType.getValue().getId().toString());
		}
		if (cbDocOrderOperation.getValue() != null) {
			filterMapNew.put("docOrderOperation", cbDocOrderOperation.getValue().asInt());
		}
		if (areaIds != null) {
			filterMapNew.put("gatheringAreaIds", areaIds);
		}
		paramsNew.setOrder(orderNew);
		PostDocOrderListExportRequest reqNew = new PostDocOrderListExportRequest(paramsNew, this, REQ_DOC_ORDER_NEW_EXPORT_LIST);
		reqNew.makeRequest();
	}

	/**
	 * Opens the column settings dialog for the NEW table. On OK the table is rebuilt from the
	 * edited metadata with the current rows and the metadata is saved to the server; either way
	 * the two flags changed for the dialog get their old values back.
	 */
	public void handleNewListSettingsButton(ActionEvent actionEvent) {
		ModelMetaData md = docOrderNewListTable.getMetaData();
		boolean listViewOnly = md.isListViewOnly();
		boolean selectable = md.isSelectable();
		// The dialog is shown the metadata as a plain list without the selection column; the
		// original listViewOnly and selectable values are kept in locals to restore afterwards.
		md.setListViewOnly(true);
		md.setSelectable(false);
		ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
		dlg.showAndWait();
		if (dlg.getResult() == ButtonType.OK) {
			md = dlg.getModelMetaData();
			md.setListViewOnly(listViewOnly);
			md.setSelectable(selectable);
			// Rows are copied before init and added back after it, so the rebuilt table shows the
			// same orders without a new query.
			List<DocOrder> docOrders = new ArrayList<>();
			for (DocOrder docOrder : docOrderNewListTable.getItems()) {
				docOrders.add(new DocOrder(docOrder));
			}
			docOrderNewListTable.init(md, this);
			docOrderNewListTable.getItems().addAll(docOrders);
			docOrderNewListTable.updateWidth(docOrderNewListTable.getWidth());
			docOrderNewListTable.refresh();
			docOrderNewListTable.setCursor(Cursor.DEFAULT);
			PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
			req.makeRequest();
		} else {
			md.setListViewOnly(listViewOnly);
			md.setSelectable(selectable);
		}
	}

	/**
	 * Builds the same filter as the repeat query in getList, without start or count, and sends it
	 * as an export; the answer opens in a spreadsheet file.
	 */
	public void handleExportRepeatListButton(ActionEvent actionEvent) {
		List<String> orderRepeat = docOrderRepeatListTable.getSort();
		FilteredTableRequest paramsRepeat = new FilteredTableRequest();
		Map<String, Object> filterMapRepeat = paramsRepeat.getFilterMap();
		String affiliateIds = getAffiliateIds();
		String warehouseIds = getWarehouseIds();
		String areaIds = getAreaIds();
		filterMapRepeat.put("operationType", operationType);
		if (cbType.getSelectionModel().getSelectedItem() != null) {
			filterMapRepeat.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
		}
		StringBuilder sb = new StringBuilder();
		sb.append("ACTIV").append(",").append("WORK");
		filterMapRepeat.put("statusId", sb.toString());
		if (affiliateIds != null) {
			filterMapRepeat.put("affiliateIds", affiliateIds);
		}
		if (warehouseIds != null) {
			filterMapRepeat.put("warehouseIds", warehouseIds);
		}
		if (tfCode.getText() != null && !tfCode.getText().equals("")) {
			filterMapRepeat.put("code", tfCode.getText());
		}
		if (tfProductArticle.getText() != null && !tfProductArticle.getText().equals("")) {
			filterMapRepeat.put("productArticle", tfProductArticle.getText());
		}
		if (tfProductName.getText() != null && !tfProductName.getText().equals("")) {
			filterMapRepeat.put("productName", tfProductName.getText());
		}
		if (cbTareType.getSelectionModel().getSelectedItem() != null) {
			filterMapRepeat.put("tareTypeId", cbTareType.getSelectionModel().getSelectedItem().getId());
		}
		if (counterparty != null) {
			filterMapRepeat.put("counterpartyId", counterparty.getId());
		}
		if (retailWarehouse != null) {
			filterMapRepeat.put("retailWarehouseId", retailWarehouse.getId());
		}
		DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		if (dpdateFrom.getValue() != null) {
			filterMapRepeat.put("fromDate", dpdateFrom.getValue().format(df));
		}
		if (dpdateTo.getValue() != null) {
			filterMapRepeat.put("toDate", dpdateTo.getValue().format(df));
		}
		if (dpnextDateFrom.getValue() != null) {
			filterMapRepeat.put("fromNextPlannedDate", dpnextDateFrom.getValue().format(df));
		}
		if (dpnextDateTo.getValue() != null) {
			filterMapRepeat.put("toNextPlannedDate", dpnextDateTo.getValue().format(df));
		}
		if (dpdateCreateFrom.getValue() != null) {
			filterMapRepeat.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
		}
		if (dpdateCreateTo.getValue() != null) {
			filterMapRepeat.put("toCreateDate", dpdateCreateTo.getValue().format(df));
		}
		if (cbRegionType.getValue() != null) {
			filterMapRepeat.put("regionType", cbRegionType.getValue().asInt());
		}
		if (cbProductExists.isSelected()) {
			filterMapRepeat.put("productExists", true);
		}
		if (cbTareExists.isSelected()) {
			filterMapRepeat.put("tareExists", true);
		}
		if (cbTareType.getValue() != null) {
			filterMapRepeat.put("tareTypeIds", cbTareType.getValue().getId().toString());
		}
		if (cbDocOrderOperation.getValue() != null) {
			filterMapRepeat.put("docOrderOperation", cbDocOrderOperation.getValue().asInt());
		}
		if (areaIds != null) {
			filterMapRepeat.put("gatheringAreaIds", areaIds);
		}
		paramsRepeat.setOrder(orderRepeat);
		PostDocOrderListExportRequest reqRepeat = new PostDocOrderListExportRequest(paramsRepeat, this, REQ_DOC_ORDER_REPEAT_LIST_EXPORT);
		reqRepeat.makeRequest();
	}

	/**
	 * Column settings for the repeat table, same flow as the NEW table's settings handler.
	 */
	public void handleRepeatListSettingsButton(ActionEvent actionEvent) {
		ModelMetaData md = docOrderRepeatListTable.getMetaData();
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
			List<DocOrder> docOrders = new ArrayList<>();
			for (DocOrder docOrder : docOrderRepeatListTable.getItems()) {
				docOrders.add(new DocOrder(docOrder));
				// Unlike the NEW table's rebuild, each copy here also gets the changeTime of its
				// source row.
				docOrders.get(docOrders.size() - 1).setChangeTime(docOrder.getChangeTime());
			}
			docOrderRepeatListTable.init(md, this);
			docOrderRepeatListTable.getItems().addAll(docOrders);
			docOrderRepeatListTable.updateWidth(docOrderRepeatListTable.getWidth());
			docOrderRepeatListTable.refresh();
			docOrderRepeatListTable.setCursor(Cursor.DEFAULT);
			PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
			req.makeRequest();
		} else {
			md.setListViewOnly(listViewOnly);
			md.setSelectable(selectable);
		}
	}

	/**
	 * Sends a NEW-style filter, status NEW and the chosen type if any, with the NEW table's sort;
	 * the answer keeps only type "10" rows before writing the spreadsheet.
	 */
	public void handleExportRealizationListButton(ActionEvent actionEvent) {
		List<String> orderNew = docOrderNewListTable.getSort();
		FilteredTableRequest paramsNew = new FilteredTableRequest();
		Map<String, Object> filterMapNew = paramsNew.getFilterMap();
		String affiliateIds = getAffiliateIds();
		String warehouseIds = getWarehouseIds();
		String areaIds = getAreaIds();
		filterMapNew.put("operationType", operationType);
		if (cbType.getSelectionModel().getSelectedItem() != null) {
			filterMapNew.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
		}
		filterMapNew.put("statusId", "NEW");
		if (affiliateIds != null) {
			filterMapNew.put("affiliateIds", affiliateIds);
		}
		if (warehouseIds != null) {
			filterMapNew.put("warehouseIds", warehouseIds);
		}
		if (tfCode.getText() != null && !tfCode.getText().equals("")) {
			filterMapNew.put("code", tfCode.getText());
		}
		if (tfDocOrderIncomeCode.getText() != null && !tfDocOrderIncomeCode.getText().equals("")) {
			filterMapNew.put("incomeCode", tfDocOrderIncomeCode.getText());
		}
		if (tfProductArticle.getText() != null && !tfProductArticle.getText().equals("")) {
			filterMapNew.put("productArticle", tfProductArticle.getText());
		}
		if (tfProductName.getText() != null && !tfProductName.getText().equals("")) {
			filterMapNew.put("productName", tfProductName.getText());
		}
		if (cbTareType.getSelectionModel().getSelectedItem() != null) {
			filterMapNew.put("tareTypeId", cbTareType.getSelectionModel().getSelectedItem().getId());
		}
		if (counterparty != null) {
			filterMapNew.put("counterpartyId", counterparty.getId());
		}
		if (retailWarehouse != null) {
			filterMapNew.put("retailWarehouseId", retailWarehouse.getId());
		}
		DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		if (dpdateFrom.getValue() != null) {
			filterMapNew.put("fromDate", dpdateFrom.getValue().format(df));
		}
		if (dpdateTo.getValue() != null) {
			filterMapNew.put("toDate", dpdateTo.getValue().format(df));
		}
		if (dpnextDateFrom.getValue() != null) {
			filterMapNew.put("fromNextPlannedDate", dpnextDateFrom.getValue().format(df));
		}
		if (dpnextDateTo.getValue() != null) {
			filterMapNew.put("toNextPlannedDate", dpnextDateTo.getValue().format(df));
		}
		if (dpdateCreateFrom.getValue() != null) {
			filterMapNew.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
		}
		if (dpdateCreateTo.getValue() != null) {
			filterMapNew.put("toCreateDate", dpdateCreateTo.getValue().format(df));
		}
		if (cbRegionType.getValue() != null) {
			filterMapNew.put("regionType", cbRegionType.getValue().asInt());
		}
		if (staticRoute != null) {
			filterMapNew.put("staticRouteId", staticRoute.getId());
		}
		if (cbProductExists.isSelected()) {
			filterMapNew.put("productExists", true);
		}
		if (cbTareExists.isSelected()) {
			filterMapNew.put("tareExists", true);
		}
		if (cbTareType.getValue() != null) {
			filterMapNew.put("tareTypeIds", cbTareType.getValue().getId().toString());
		}
		if (cbDocOrderOperation.getValue() != null) {
			filterMapNew.put("docOrderOperation", cbDocOrderOperation.getValue().asInt());
		}
		if (areaIds != null) {
			filterMapNew.put("gatheringAreaIds", areaIds);
		}
		paramsNew.setOrder(orderNew);
		PostDocOrderListExportRequest reqNew = new PostDocOrderListExportRequest(paramsNew, this, REQ_DOC_ORDER_REALIZATION_EXPORT_LIST);
		reqNew.makeRequest();
	}

	/**
	 * Column settings for the realization table, same flow as the other two settings handlers,
	 * including copying changeTime.
	 */
	public void handleRealizationListSettingsButton(ActionEvent actionEvent) {
		ModelMetaData md = docOrderRealizationListTable.getMetaData();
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
			List<DocOrder> docOrders = new ArrayList<>();
			for (DocOrder docOrder : docOrderRealizationListTable.getItems()) {
				docOrders.add(new DocOrder(docOrder));
				docOrders.get(docOrders.size() - 1).setChangeTime(docOrder.getChangeTime());
			}
			docOrderRealizationListTable.init(md, this);
			docOrderRealizationListTable.getItems().addAll(docOrders);
			docOrderRealizationListTable.updateWidth(docOrderRealizationListTable.getWidth());
			docOrderRealizationListTable.refresh();
			docOrderRealizationListTable.setCursor(Cursor.DEFAULT);
			PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
			req.makeRequest();
		} else {
			md.setListViewOnly(listViewOnly);
			md.setSelectable(selectable);
		}
	}

	/**
	 * Opens the edit dialog modally and ignores null. dialogVisible is set around showAndWait, so
	 * barcode scans are ignored until the dialog closes.
	 */
	public void editObject(DocOrder order) {
		if (order == null) {
			return;
		}
		dialogVisible = true;
		ActivateDocOrderEditDialog dlg = new ActivateDocOrderEditDialog(tabHolder.getOwnerWindow(),
				order, operationType);
		dlg.showAndWait();
		dialogVisible = false;
	}

	/**
	 * Asks for confirmation showing the order's text; only YES sends the delete request, whose
	 * answer sends an update message by operation type.
	 */
	public void removeObject(DocOrder order) {
		if (order == null) {
			return;
		}
		AlertDialog dlg = new AlertDialog(tabHolder.getOwnerWindow(), CONFIRMATION, String.format(Translation.translate("confirm.delete"),
				order.toString()), YES, NO);
		dlg.showAndWait();
		if (dlg.getResult().equals(YES)) {
			DeleteDocOrderRequest req = new DeleteDocOrderRequest(order.getId(), this, REQ_DOC_ORDER_DELETE);
			req.makeRequest();
		}
	}

	/**
	 * Does nothing when no row is selected.
	 */
	private void editSelectedDocOrder(ModelTable<DocOrder> table) {
		DocOrder order = table.getSelectionModel().getSelectedItem();
		if (order != null) {
			editObject(order);
		}
	}

	/**
	 * Reselects a row by id after a list was replaced, since the new rows are different objects.
	 * Stops at the first match and leaves the selection empty when the id is gone.
	 */
	private void selectObjectById(ModelTable<DocOrder> table, UUID id) {
		ObservableList<DocOrder> rows = table.getItems();
		for (DocOrder order : rows) {
			if (order.getId().equals(id)) {
				table.getSelectionModel().select(order);
				return;
			}
		}
	}

	/**
	 * Synchronized because several answers count down the same latch field, and onBarcodeScanned
	 * swaps that field under the same lock.
	 */
	private synchronized void countDownRequests() {
		requestsToSent.countDown();
	}

	/**
	 * Single callback for every request, dispatched by reqKey. Lookup branches count down the
	 * latch and queue their UI work. After the branches, if the latch is empty, the method checks
	 * the await (returning at once on a zero count) and queues getList on the FX thread when a
	 * list request is still waiting.
	 */
	@Override
	public void responseDone(Object resultInstance, String reqKey) {
		// Restores a saved filter: remembered ids go to the fields the list answers read, visible
		// fields are set on the FX thread, and a lookup is sent for each part that needs a list or
		// an object re-fetched by id.
		if (reqKey.equals(REQ_SAVEDFILTER)) {
			savedFilter = (SavedFilter) resultInstance;
			if (savedFilter != null) {
				Map<String, Object> filterMap = savedFilter.getFilterMap();
				DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
				// Ids are stored rather than checked because the combos are still empty; the
				// affiliate, warehouse and area answers check the matching items.
				if (filterMap.get("affiliateIds") != null) {
					affiliateSearchIds = filterMap.get("affiliateIds").toString();
				}
				if (filterMap.get("warehouseIds") != null) {
					warehouseSearchIds = filterMap.get("warehouseIds").toString();
				}
				if (filterMap.get("gatheringAreaIds") != null) {
					storageAreaSearchIds = filterMap.get("gatheringAreaIds").toString();
				}
				// Text fields and pickers are set through runLater because UI controls must be
				// changed on the FX thread.
				Platform.runLater(() -> {
				if (filterMap.get("code") != null) {
					tfCode.setText(filterMap.get("code").toString());
				}
				if (filterMap.get("incomeCode") != null) {
					tfDocOrderIncomeCode.setText(filterMap.get("incomeCode").toString());
				}
				});
				if (filterMap.get("typeId") != null) {
					typeSearchId = filterMap.get("typeId").toString();
				}
				Platform.runLater(() -> {
				if (filterMap.get("fromDate") != null) {
					dpdateFrom.setValue(LocalDate.parse(filterMap.get("fromDate").toString(), df));
				}
				if (filterMap.get("toDate") != null) {
					dpdateTo.setValue(LocalDate.parse(filterMap.get("toDate").toString(), df));
				}
				if (filterMap.get("fromCreateDate") != null) {
					dpdateCreateFrom.setValue(LocalDate.parse(filterMap.get("fromCreateDate").toString(), df));
				}
				if (filterMap.get("toCreateDate") != null) {
					dpdateCreateTo.setValue(LocalDate.parse(filterMap.get("toCreateDate").toString(), df));
				}
				if (filterMap.get("fromNextPlannedDate") != null) {
					dpnextDateFrom.setValue(LocalDate.parse(filterMap.get("fromNextPlannedDate").toString(), df));
				}
				if (filterMap.get("toNextPlannedDate") != null) {
					dpnextDateTo.setValue(LocalDate.parse(filterMap.get("toNextPlannedDate").toString(), df));
				}
				});
				Platform.runLater(() -> {
					if (filterMap.get("regionType") != null) {
						cbRegionType.setValue(RegionType.asEnum(Integer.parseInt(filterMap.get("regionType").toString())));
					}
				});
				Platform.runLater(() -> {
				if (filterMap.get("docOrderOperation") != null) {
					cbDocOrderOperation.setValue(DocOrderOperation.asEnum(Integer.parseInt(filterMap.get("docOrderOperation").toString())));
				}
				if (filterMap.get("productArticle") != null) {
					tfProductArticle.setText(filterMap.get("productArticle").toString());
				}
				if (filterMap.get("productName") != null) {
					tfProductName.setText(filterMap.get("productName").toString());
				}
				});
				// The saved operation type replaces the current one; the cast requires the stored
				// value to be an Integer.
				if (filterMap.get("operationType") != null) {
					operationType = (int) filterMap.get("operationType");
				}
				Platform.runLater(() -> {
				if (filterMap.get("productExists") != null) {
					cbProductExists.setSelected(true);
				}
				if (filterMap.get("tareExists") != null) {
					cbTareExists.setSelected(true);
				}
				});
				if (filterMap.get("tareTypeId") != null) {
					tareTypeId = UUID.fromString(filterMap.get("tareTypeId").toString());
				}
				if (filterMap.get("typeId") != null) {
					typeSearchId = filterMap.get("typeId").toString();
				}
				// Counts only the lookups the filter needs, unlike refreshContent: affiliates when
				// ids were saved, types, tare types, and one re-fetch each for a saved route,
				// counterparty and retail warehouse. Example: saved affiliates and a saved type
				// give 2.
				int requestCount = 0;
				GetAffiliateListRequest affiliateListRequest = null;
				GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
				GetStaticRouteRequest staticRouteRequest = null;
				GetCounterpartyRequest counterpartyRequest = null;
				GetRetailWarehouseRequest retailWarehouseRequest = null;
				GetDocOrderTypeListForOperationTypeRequest typeListRequest = null;
				GetTareTypeListRequest tareTypeListRequest = null;
				GetDocOrderTypeStorageAreaListRequest docOrderTypeStorageAreaListRequest = null;
				if (affiliateSearchIds != null) {
					requestCount += 1;
					if (currEmployee.getUser().isAdmin()) {
						affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
					} else {
						affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(),
								this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
					}
				}
				if (typeSearchId != null) {
					requestCount += 1;
					typeListRequest = new GetDocOrderTypeListForOperationTypeRequest(String.valueOf(operationType), this,
							REQ_DOCORDER_TYPE_LIST);
				}
				if (this.tareTypeId != null) {
					requestCount += 1;
					tareTypeListRequest = new GetTareTypeListRequest(this, REQ_TARE_TYPE_LIST);
				}
				// Route, counterparty and retail warehouse are re-fetched by their saved id; the
				// answers set the object and its shown name, or clear the text when nothing comes
				// back.
				if (filterMap.get("staticRouteId") != null) {
					staticRouteRequest = new GetStaticRouteRequest(UUID.fromString(filterMap.get("staticRouteId").toString()), this,
							REQ_STATICROUTE_CHECK);
					requestCount += 1;
				}
				if (filterMap.get("counterpartyId") != null) {
					counterpartyRequest = new GetCounterpartyRequest(UUID.fromString(filterMap.get("counterpartyId").toString()), this,
							REQ_COUNTERPARTY_CHECK);
					requestCount += 1;
				}
				if (filterMap.get("retailWarehouseId") != null) {
					retailWarehouseRequest = new GetRetailWarehouseRequest(UUID.fromString(filterMap.get("retailWarehouseId").toString()), this,
							REQ_RETAILWAREHOUSE_CHECK);
					requestCount += 1;
				}
				// The type–storage-area links are always requested here, since activateOrder needs
				// them for any order.
				docOrderTypeStorageAreaListRequest = new GetDocOrderTypeStorageAreaListRequest(this,
						REQ_DOCORDERTYPE_STORAGEAREA_LIST);
				// Built before the requests go out, so no answer can count down a latch that is
				// about to be replaced.
				requestsToSent = new CountDownLatch(requestCount);
				if (affiliateListRequest != null) {
					//noinspection unchecked
					affiliateListRequest.makeRequest();
				}
				if (affiliateListForEmployeeRequest != null) {
					//noinspection unchecked
					affiliateListForEmployeeRequest.makeRequest();
				}
				if (typeListRequest != null) {
					//noinspection unchecked
					typeListRequest.makeRequest();
				}
				if (tareTypeListRequest != null) {
					//noinspection unchecked
					tareTypeListRequest.makeRequest();
				}
				if (staticRouteRequest != null) {
					//noinspection unchecked
					staticRouteRequest.makeRequest();
				}
				if (counterpartyRequest != null) {
					//noinspection unchecked
					counterpartyRequest.makeRequest();
				}
				if (retailWarehouseRequest != null) {
					//noinspection unchecked
					retailWarehouseRequest.makeRequest();
				}
				if (docOrderTypeStorageAreaListRequest != null) {
					//noinspection unchecked
					docOrderTypeStorageAreaListRequest.makeRequest();
				}
			}
		}
		// A saved filter only gets a confirmation; the form is left as it is.
		if (reqKey.equals(REQ_SAVE_SAVEDFILTER)) {
			Platform.runLater(() -> {
				AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), CONFIRMATION,
						Translation.translate("common.savefilter.success"), OK);
				info.showAndWait();
			});
		}
		if (reqKey.equals(REQ_DELETE_SAVEDFILTER)) {
			Platform.runLater(() -> {
				AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), CONFIRMATION,
						Translation.translate("common.deletesavefilter.success"), OK);
				info.showAndWait();
			});
		}
		// Fills the affiliate combo and checks either the only entry or every entry whose id
		// occurs in affiliateSearchIds. Any resulting check starts loadWarehouses, which continues
		// the cascade to warehouses and areas.
		if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
			@SuppressWarnings("unchecked") List<Affiliate> affiliateList = (List) resultInstance;
			ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
			// The count drops as soon as the answer is read, before the combo is filled.
			countDownRequests();
			// Queued before the runLater at the end of responseDone, so the FX thread fills and
			// checks this combo before a deferred getList reads its checks.
			Platform.runLater(() -> {
				cbAffiliate.getCheckModel().clearChecks();
				cbAffiliate.getItems().clear();
				cbAffiliate.getItems().addAll(rows);
				// A single affiliate is checked automatically, even when no ids were remembered.
				if (affiliateList.size() == 1) {
					cbAffiliate.getCheckModel().check(0);
				} else {
					if (affiliateSearchIds != null) {
						for (int i = 0; i < affiliateList.size(); i++) {
							if ((affiliateSearchIds != null) && (affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0)) {
								cbAffiliate.getCheckModel().check(i);
							}
						}
					}
				}
				String affiliateIds = getAffiliateIds();
				if (affiliateIds != null) {
					loadWarehouses(affiliateIds);
				}
				// The deferred list is fetched here only when no affiliate stays checked although
				// some were remembered. Otherwise the next level restores its checks first, or it
				// waits for the latch path at the end of responseDone.
				if (listRequest && affiliateIds == null && affiliateSearchIds != null) {
					listRequest = false;
					getList(docOrderNewListTable.getSort(),startRow, rowsCount);
				}
			});
			logger.debug("Affiliates loaded requestsToSent=" + requestsToSent.getCount());
			logger.debug("Affiliates loaded...ActivateDocOrderListController");
		}
		// Fills the warehouse combo and checks the only entry or each one whose id occurs in
		// warehouseSearchIds; a checked warehouse starts loadStorageAreas.
		if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
			@SuppressWarnings("unchecked") List<Warehouse> warehouseList = (List) resultInstance;
			ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
			countDownRequests();
			Platform.runLater(() -> {
				cbWarehouse.getCheckModel().clearChecks();
				cbWarehouse.getItems().clear();
				cbWarehouse.getItems().addAll(rows);
				if (warehouseList.size() == 1) {
					cbWarehouse.getCheckModel().check(0);
				} else {
					if (warehouseSearchIds != null) {
						for (int i = 0; i < warehouseList.size(); i++) {
							if ((warehouseSearchIds != null) && (warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0)) {
								cbWarehouse.getCheckModel().check(i);
							}
						}
					}
				}
				String warehouseIds = getWarehouseIds();
				if (warehouseIds != null) {
					loadStorageAreas(warehouseIds);
				}
				// The same rule as for affiliates: the list is sent early only when no warehouse
				// stays checked although warehouseSearchIds held some.
				if (listRequest && warehouseIds == null && warehouseSearchIds != null) {
					listRequest = false;
					getList(docOrderNewListTable.getSort(), startRow, rowsCount);
				}
			});
			logger.debug("Warehouses loaded requestsToSent=" + requestsToSent.getCount());
			logger.debug("Warehouses loaded...ActivateDocOrderListController");
		}
		// Fills the area combo and checks the only entry or each one whose id occurs in
		// storageAreaSearchIds; this level starts no further load.
		if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
			@SuppressWarnings("unchecked")
			List<ClientStorageArea> storageAreasList = (List) resultInstance;
			ObservableList<ClientStorageArea> rows = FXCollections.observableArrayList(storageAreasList);
			countDownRequests();
			Platform.runLater(() -> {
				cbArea.getCheckModel().clearChecks();
				cbArea.getItems().clear();
				cbArea.getItems().addAll(rows);
				if (storageAreasList.size() == 1) {
					cbArea.getCheckModel().check(0);
				} else {
					for (int i = 0; i < storageAreasList.size(); i++) {
						if ((storageAreaSearchIds != null) && (storageAreaSearchIds.indexOf(storageAreasList.get(i).getId().toString()) >= 0)) {
							cbArea.getCheckModel().check(i);
						}
					}
				}
				String areaIds = getAreaIds();
				// The storage-area response is the last step of the affiliate → warehouse → area
				// chain. If no area stays checked although some were remembered, it sends the
				// waiting list request itself.
				if (listRequest && areaIds == null && storageAreaSearchIds != null) {
					listRequest = false;
					getList(docOrderNewListTable.getSort(), startRow, rowsCount);
				}
			});
			logger.debug("Storageareas loaded OccupancyOfPlacesListController");
		}
		// Refills the type combo and selects the entry whose id equals typeSearchId; a null id
		// selects nothing and leaves the query without a type.
		if (REQ_DOCORDER_TYPE_LIST.equals(reqKey)) {
			countDownRequests();
			@SuppressWarnings("unchecked") List<DocOrderType> typeList = (List) resultInstance;
			Platform.runLater(() -> {
				cbType.getItems().clear();
				for (int i = 0; i < typeList.size(); i++) {
					cbType.getItems().add(typeList.get(i));
					if (typeList.get(i).getId().equals(typeSearchId)) {
						cbType.getSelectionModel().select(typeList.get(i));
					}
				}
			});
			logger.debug("Order types loaded requestsToSent=" + requestsToSent.getCount());
			logger.debug("Order types loaded ActivateDocOrderListController");
		}
		// Refills the tare type combo and selects the entry matching tareTypeId.
		if (reqKey.equals(REQ_TARE_TYPE_LIST)) {
			@SuppressWarnings("unchecked") List<TareType> tareTypeList = (List) resultInstance;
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
				// Sends the deferred query early only when the tare selection differs from
				// tareTypeId. Example: a remembered tareTypeId that is missing from the new list
				// leaves the value null, so the query goes out now without the tare condition; a
				// match, or both null, leaves the query to the latch.
				if (listRequest && (cbTareType.getValue() != null || tareTypeId != null)
						&& (cbTareType.getValue() == null || !cbTareType.getValue().getId().equals(tareTypeId))) {
					listRequest = false;
					getList(docOrderNewListTable.getSort(), startRow, rowsCount);
				}
			});
			logger.debug("TareType loaded...ActivateDocOrderListController");
		}
		// A null or deleted route clears both the text and the field, so later queries stop
		// sending staticRouteId.
		if (reqKey.equals(REQ_STATICROUTE_CHECK)) {
			this.staticRoute = (StaticRoute) resultInstance;
			countDownRequests();
			if (staticRoute == null || staticRoute.isDeleted()) {
				this.staticRoute = null;
				Platform.runLater(() -> tfRoute.setText(""));
			} else {
				String routeName = staticRoute.getName();
				Platform.runLater(() -> tfRoute.setText(routeName));
			}
		}
		// The field takes the answer as it is, so a null answer clears the counterparty condition
		// together with its text.
		if (reqKey.equals(REQ_COUNTERPARTY_CHECK)) {
			this.counterparty = (Counterparty) resultInstance;
			countDownRequests();
			if (counterparty == null) {
				Platform.runLater(() -> tfCounterparty.setText(""));
			} else {
				String counterpartyName = counterparty.getName();
				Platform.runLater(() -> tfCounterparty.setText(counterpartyName));
			}
		}
		// Same handling for the retail warehouse: a null answer clears the field and the text.
		if (reqKey.equals(REQ_RETAILWAREHOUSE_CHECK)) {
			this.retailWarehouse = (RetailWarehouse) resultInstance;
			countDownRequests();
			if (retailWarehouse == null) {
				Platform.runLater(() -> tfRetailWarehouse.setText(""));
			} else {
				String retailWarehouseName = retailWarehouse.getName();
				Platform.runLater(() -> tfRetailWarehouse.setText(retailWarehouseName));
			}
		}
		// Only stored; activateOrder reads it when checking storage areas.
		if (reqKey.equals(REQ_DOCORDERTYPE_STORAGEAREA_LIST)) {
			this.docOrderTypeStorageAreaList = (List) resultInstance;
			countDownRequests();
		}
		// Shows one page of NEW orders. Type "10" rows are dropped from this table, the query for
		// the realization table fetches them separately. Checks and selections from before the
		// reload are reapplied by id and the paging fields of the base class are updated.
		if (REQ_DOC_ORDER_NEW_LIST.equals(reqKey)) {
			@SuppressWarnings("unchecked") FilteredTableResponse<DocOrder> resp = (FilteredTableResponse) resultInstance;
			int rowCount = resp.getFullCount();
			countDownRequests();
			// The NEW answer ends any pending list request, so the latch path at the end does not
			// send a second query.
			listRequest = false;
			ObservableList<DocOrder> rowsNew = FXCollections.observableArrayList(resp.getRows());
			Platform.runLater(() -> {
				// Each button comes back only if it is visible and no activation or cancellation
				// queue is still being worked off.
				if (bnActivate.isDisabled() && bnActivate.isVisible() && activateOrderList.size() == 0) {
					bnActivate.setDisable(false);
				}
				if (bnCancel.isDisabled() && bnCancel.isVisible() && cancelOrderNewList.size() == 0
						&& cancelOrderRealizationList.size() == 0) {
					bnCancel.setDisable(false);
				}
				// This is the server's full count. Each dropped type 10 row lowers it below.
				// Example: full count 120, a page of 50 containing 3 type 10 rows gives 47
				// shown rows and a total of 117.
				totalRows = rowCount;
				startRow = resp.getStart();
				for (int i = rowsNew.size() - 1; i >= 0; i--) {
					DocOrder order = rowsNew.get(i);
					if (order.getType().getId().equals("10")) {
						rowsNew.remove(order);
						totalRows -= 1;
					}
				}
				// Selected rows of both tables are read before the items are replaced, so they can
				// be reselected by id afterwards.
				DocOrder orderNew = docOrderNewListTable.getSelectionModel().getSelectedItem();
				DocOrder orderRealization = docOrderRealizationListTable.getSelectionModel().getSelectedItem();
				// The first visible index is stored for the base class before the items change.
				lastScrollIndex = docOrderNewListTable.getFirstVisibleIndex();
				docOrderNewListTable.getItems().clear();
				docOrderNewListTable.setItems(rowsNew);
				loadedRows = rowsNew.size();
				// The label reads first - last of total. Example: startRow 50, 47 loaded rows and
				// total 117 give 51 - 97 of 117; with a total of 0 the first number shows 0.
				lCountRowsNewList.setText(Translation.translate("common.browsing") + " " + (totalRows > 0 ? startRow + 1 : 0)
						+ " - " + (startRow + loadedRows) + " " + Translation.translate("common.from")
						+ " " + totalRows);
				if (orderNew != null) {
					selectObjectById(docOrderNewListTable, orderNew.getId());
				}
				if (orderRealization != null) {
					selectObjectById(docOrderRealizationListTable, orderRealization.getId());
				}

				// Matching is by id because the reloaded rows are new objects; selectedNewList was
				// captured in refreshContent, and selectedNew is set afterwards so the next
				// refresh may take a new snapshot.
				for (DocOrder selectedDocOrder : docOrderNewListTable.getItems()) {
					for (DocOrder docOrder : selectedNewList) {
						if (docOrder.getId().equals(selectedDocOrder.getId())) {
							selectedDocOrder.setSelected(true);
							break;
						}
					}
				}
				addScrollBarListener();
				docOrderNewListTable.refresh();
				selectedNew = true;
			});
			logger.debug("New list loaded requestsToSent=" + requestsToSent.getCount());
			logger.debug("New list loaded...ActivateDocOrderListController");
		}
		// The realization rows arrive in one answer, so the label shows 1 - n of n, or 0 - 0 of 0
		// when the list is empty. The answer does not count down the latch.
		if (REQ_DOC_ORDER_REALIZATION_LIST.equals(reqKey)) {
			@SuppressWarnings("unchecked") FilteredTableResponse<DocOrder> resp =
					(FilteredTableResponse) resultInstance;
			listRequest = false;
			ObservableList<DocOrder> rowsRealization =
					FXCollections.observableArrayList(resp.getRows());
			Platform.runLater(() -> {
				DocOrder orderRealization = docOrderRealizationListTable.getSelectionModel().getSelectedItem();
				docOrderRealizationListTable.getItems().clear();
				docOrderRealizationListTable.setItems(rowsRealization);
				lCountRowsRealizationList.setText(Translation.translate("common.browsing") +
						(rowsRealization.size() > 0 ? " 1" : " 0") + " - " + rowsRealization.size()
						+ " " + Translation.translate("common.from") + " " + rowsRealization.size());
				docOrderRealizationListTable.refresh();
				docOrderRealizationListTable.setCursor(Cursor.DEFAULT);
				// Checks captured in refreshContent are put back by id, then selectedRealization
				// allows the next snapshot.
				for (DocOrder selectedDocOrder : docOrderRealizationListTable.getItems()) {
					for (DocOrder docOrder : selectedRealizationList) {
						if (docOrder.getId().equals(selectedDocOrder.getId())) {
							selectedDocOrder.setSelected(true);
							break;
						}
					}
				}
				docOrderRealizationListTable.refresh();
				selectedRealization = true;
				if (orderRealization != null) {
					selectObjectById(docOrderRealizationListTable, orderRealization.getId());
				}
			});
			logger.debug("Realization list loaded requestsToSent=" + requestsToSent.getCount());
			logger.debug("Realization list loaded...ActivateDocOrderListController");
		}
		// Same pattern for the repeat list, with the refill in a nested runLater that runs after
		// the tasks already queued when the clear happened.
		if (REQ_DOC_ORDER_REPEAT_LIST.equals(reqKey)) {
			@SuppressWarnings("unchecked") FilteredTableResponse<DocOrder> resp =
					(FilteredTableResponse) resultInstance;
			listRequest = false;
			ObservableList<DocOrder> rowsRepeat =
					FXCollections.observableArrayList(resp.getRows());
			Platform.runLater(() -> {
				DocOrder orderRepeat = docOrderRepeatListTable.getSelectionModel().getSelectedItem();
				docOrderRepeatListTable.getItems().clear();
				Platform.runLater(() -> {
					docOrderRepeatListTable.setItems(rowsRepeat);
					lCountRowsRepeatList.setText(Translation.translate("common.browsing") +
							(rowsRepeat.size() > 0 ? " 1" : " 0") + " - " + rowsRepeat.size()
							+ " " + Translation.translate("common.from") + " " + rowsRepeat.size());
					for (DocOrder selectedDocOrder : docOrderRepeatListTable.getItems()) {
						for (DocOrder docOrder : selectedRepeatList) {
							if (docOrder.getId().equals(selectedDocOrder.getId())) {
								selectedDocOrder.setSelected(true);
								break;
							}
						}
					}
					selectedRepeat = true;
					docOrderRepeatListTable.refresh();
					if (orderRepeat != null) {
						selectObjectById(docOrderRepeatListTable, orderRepeat.getId());
					}
				});
				docOrderRepeatListTable.setCursor(Cursor.DEFAULT);
			});
			// Here the latch counts down after the UI work is queued rather than before it.
			countDownRequests();
			logger.debug("Repeat list loaded requestsToSent=" + requestsToSent.getCount());
			logger.debug("Repeat list loaded...ActivateDocOrderListController");
		}
		// Expects exactly one order for the scanned barcode: none or several show an error, one
		// opens the edit dialog with dialogVisible set so further scans are ignored meanwhile.
		if (reqKey.equals(REQ_DOC_ORDER_ORDERBARCODE_LIST)) {
			//noinspection unchecked
			List<DocOrder> resp = (List) resultInstance;
			countDownRequests();
			Platform.runLater(() -> {
				if (resp.size() == 0) {
					AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), ERROR,
							Translation.translate("error.docorder.barcode.notfound"), OK);
					alert.showAndWait();
					return;
				} else if (resp.size() > 1) {
					AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), ERROR,
							Translation.translate("error.docorder.barcode.manyfound"),
							OK);
					alert.showAndWait();
					return;
				} else if (resp.size() == 1) {
					dialogVisible = true;
					ActivateDocOrderEditDialog dlg = new ActivateDocOrderEditDialog(tabHolder.getOwnerWindow(),
							resp.get(0), operationType);
					dlg.showAndWait();
					dialogVisible = false;
				}
			});
		}
		// A deletion is reported through the session's update endpoint with docorder_income or
		// docorder_expense, by operation type.
		if (REQ_DOC_ORDER_DELETE.equals(reqKey)) {
			Platform.runLater(() -> {
				if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
					Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_income");
				} else {
					Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_expense");
				}
			});
		}
		// Second step for an expense order: checks free stock of the fetched items and asks
		// whether to go on when it is short, then checks weights of unit type 2 products. A NO to
		// any question drops the order and moves on; otherwise the tare list is fetched.
		if (reqKey.equals(REQ_ORDERITEM_EXPENSE_ORDER_LIST)) {
			@SuppressWarnings("unchecked") List<OrderItemExpense> itemsExpense = (List) resultInstance;
			countDownRequests();
			Platform.runLater(() -> {
				// The head of the queue is the order whose items were requested.
				DocOrder docOrder = activateOrderList.get(0);
				boolean nextOrder = false;
				if (!checkRemaind(itemsExpense)) {
					String fmt = Translation.translate("docorder.active.lessremaind");
					String msg = String.format(fmt, docOrder.toString());
					AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), CONFIRMATION, msg,
							YES, NO);
					alert.showAndWait();
					if (!alert.getResult().equals(YES)) {
						nextOrder = true;
					}
				}
				if (!nextOrder) {
					for (OrderItemExpense itemExpense : itemsExpense) {
						// Weight is checked only for unit type 2 products, and only if at least
						// one entity item has a product without dynamic weight lying in an area
						// that does not allow skipping the check.
						if (itemExpense.getProduct().getUnit() != null && itemExpense.getProduct().getUnit().getUnitType() == 2) {
							boolean allowNotCheckWeight = true;
							for (EntityItem entityItem : itemExpense.getEntityItems()) {
								if ((entityItem.getProduct().getWithDynamicWeight() == null || !entityItem.getProduct().getWithDynamicWeight()) &&
										(entityItem.getPlace() != null && entityItem.getPlace().getArea() != null &&
												!entityItem.getPlace().getArea().isAllowNotCheckWeight())) {
									allowNotCheckWeight = false;
									break;
								}
							}
							if (!allowNotCheckWeight) {
								// The lower bound is the weight of one unit reduced by
								// getValueMinusDelta. Example: if it turns 2.0 into 1.9, an item
								// weight of 1.8 asks the question and 1.95 passes.
								Double minWeight = itemExpense.getProduct().getWeightForOneProduct();
								if (minWeight != null) {
									minWeight = itemExpense.getProduct().getValueMinusDelta(minWeight);
									if (itemExpense.getWeight() < minWeight) {
										String fmt = Translation.translate("docorder.active.product.weight.error");
										String msg = String.format(fmt, itemExpense.getProduct().toString());
										AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), CONFIRMATION,
												msg, YES, NO);
										alert.showAndWait();
										if (!alert.getResult().equals(YES)) {
											nextOrder = true;
											break;
										}
									}
								}
							}
						}
					}
				}
				// A dropped order is unchecked and removed from the queue; the next one starts in
				// a later FX task, and an empty queue ends with task and order update messages.
				if (nextOrder) {
					docOrder.setSelected(false);
					activateOrderList.remove(docOrder);
					docOrderNewListTable.refresh();
					docOrderRepeatListTable.refresh();
					docOrderRealizationListTable.refresh();
					Platform.runLater(() -> {
						if (activateOrderList.size() > 0) {
							activateOrder(activateOrderList.get(0));
						} else {
							Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
							if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
								Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_income");
							} else {
								Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_expense");
							}
						}
					});
				} else {
					GetOrderTareListForDocOrderWithTarePlacesRequest orderTareListForDocOrderWithTarePlacesRequest = new GetOrderTareListForDocOrderWithTarePlacesRequest(
							docOrder.getId(), docOrder.getType().getId(), this, REQ_ORDERTARE_EXPENSE_ORDER_LIST);
					orderTareListForDocOrderWithTarePlacesRequest.makeRequest();
				}
			});
		}
		// Third step for an expense order: short tare stock asks for confirmation. NO drops the
		// order and moves to the next; YES, or enough stock, saves the invoice.
		if (reqKey.equals(REQ_ORDERTARE_EXPENSE_ORDER_LIST)) {
			@SuppressWarnings("unchecked") List<OrderTareExpense> tareExpense = (List) resultInstance;
			countDownRequests();
			Platform.runLater(() -> {
				DocOrder docOrder = activateOrderList.get(0);
				if (!checkRemaindTare(tareExpense)) {
					String fmt = Translation.translate("docorder.active.tare.lessremaind");
					String msg = String.format(fmt, docOrder.toString());
					AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), CONFIRMATION, msg,
							YES, NO);
					alert.showAndWait();
					if (!alert.getResult().equals(YES)) {
						docOrder.setSelected(false);
						activateOrderList.remove(docOrder);
						docOrderNewListTable.refresh();
						docOrderRepeatListTable.refresh();
						docOrderRealizationListTable.refresh();
						Platform.runLater(() -> {
							if (activateOrderList.size() > 0) {
								activateOrder(activateOrderList.get(0));
							} else {
								Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
								if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
									Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_income");
								} else {
									Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_expense");
								}
							}
						});
					} else {
						saveInvoice(docOrder);
					}
				} else {
					saveInvoice(docOrder);
				}
			});
		}
		// Each saved invoice starts the next queued order; after the last one the task and order
		// update messages are sent.
		if (REQ_SAVE_DOCORDER_INVOICE.equals(reqKey)) {
			Platform.runLater(() -> {
				if (activateOrderList.size() > 0) {
					activateOrder(activateOrderList.get(0));
				} else {
					Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
					if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
						Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_income");
					} else {
						Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_expense");
					}
				}
			});
		}
		// Builds an off-screen table with the list metadata and the NEW rows without type "10",
		// writes it to a temporary xlsx file and opens that file with the desktop's default
		// application for the type.
		if (reqKey.equals(REQ_DOC_ORDER_NEW_EXPORT_LIST)) {
			@SuppressWarnings("unchecked") FilteredTableResponse<DocOrder> resp = (FilteredTableResponse) resultInstance;
			List<DocOrder> ordersNew = new ArrayList<>();
			for (DocOrder order : resp.getRows()) {
				if (!order.getType().getId().equals("10")) {
					ordersNew.add(order);
				}
			}
			ObservableList<DocOrder> rowsNew = FXCollections.observableArrayList(ordersNew);
			ModelTable<DocOrder> tblExport = new ModelTable<>();
			tblExport.init(modelMetaData, this);
			tblExport.getItems().clear();
			tblExport.setItems(rowsNew);
			File file = null;
			try {
				// A failure to create or open the file is rethrown as an unchecked exception from
				// the callback.
				file = File.createTempFile("DocOrderList",".xlsx");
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
		// Same export flow with the realization metadata, keeping only the type "10" rows.
		if (reqKey.equals(REQ_DOC_ORDER_REALIZATION_EXPORT_LIST)) {
			@SuppressWarnings("unchecked") FilteredTableResponse<DocOrder> resp = (FilteredTableResponse) resultInstance;
			List<DocOrder> ordersRealization = new ArrayList<>();
			for (DocOrder order : resp.getRows()) {
				if (order.getType().getId().equals("10")) {
					ordersRealization.add(order);
				}
			}
			ObservableList<DocOrder> rowsRealization = FXCollections.observableArrayList(ordersRealization);
			ModelTable<DocOrder> tblExport = new ModelTable<>();
			tblExport.init(ModelMetaDataCache.getInstance().get("docorder_select_realization"), this);
			tblExport.getItems().clear();
			tblExport.setItems(rowsRealization);
			File file = null;
			try {
				file = File.createTempFile("DocOrderList",".xlsx");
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
		// Same export flow for the repeat list; every row of the answer is kept.
		if (reqKey.equals(REQ_DOC_ORDER_REPEAT_LIST_EXPORT)) {
			@SuppressWarnings("unchecked") FilteredTableResponse<DocOrder> resp = (FilteredTableResponse) resultInstance;
			ObservableList<DocOrder> rowsRepeat = FXCollections.observableArrayList(resp.getRows());
			ModelTable<DocOrder> tblExport = new ModelTable<>();
			tblExport.init(modelMetaData, this);
			tblExport.getItems().clear();
			tblExport.setItems(rowsRepeat);
			File file = null;
			try {
				file = File.createTempFile("DocOrderList",".xlsx");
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
		// Continues the cancel queues, NEW first, then realization; when both are empty the task
		// and order update messages are sent.
		if (REQ_DOC_ORDER_INVOICE_CANCEL.equals(reqKey)) {
			Platform.runLater(() -> {
				docOrderNewListTable.refresh();
				docOrderRepeatListTable.refresh();
				docOrderRealizationListTable.refresh();
				if (cancelOrderNewList.size() > 0) {
					cancelNewList(cancelOrderNewList.get(0));
				} else if (cancelOrderRealizationList.size() > 0) {
					cancelRealizationList(cancelOrderRealizationList.get(0));
				} else {
					Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
					if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
						Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_income");
					} else {
						Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_expense");
					}
				}
			});
		}
		// Lookups are still outstanding, so the list query waits for a later answer.
		if (requestsToSent.getCount() > 0) {
			return;
		}
		// The count is zero here, so await returns at once.
		try {
			requestsToSent.await(15, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Queued after the runLater tasks of the branches above, so getList reads combos that were
		// already refilled.
		Platform.runLater(() -> {
			if (listRequest) {
				getList(docOrderNewListTable.getSort(), startRow, rowsCount);
			}
		});
	}

	/**
	 * Counts a failed lookup as answered so a waiting list query is not stuck, turns the error
	 * into a translated message and shows it, and after the alert continues the invoice or cancel
	 * queue the failed request belonged to.
	 */
	@Override
	public void responseError(int status, Exception error, String reqKey) {
		if (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)
				|| REQ_WAREHOUSE_LIST.equals(reqKey) || REQ_STORAGEAREA_FOR_WAREHOUSE_LIST.equals(reqKey)
				|| REQ_DOCORDER_TYPE_LIST.equals(reqKey) || REQ_TARE_TYPE_LIST.equals(reqKey)
				|| REQ_STATICROUTE_CHECK.equals(reqKey) || REQ_COUNTERPARTY_CHECK.equals(reqKey)
				|| REQ_RETAILWAREHOUSE_CHECK.equals(reqKey) || REQ_DOCORDERTYPE_STORAGEAREA_LIST.equals(reqKey)
				|| REQ_DOC_ORDER_ORDERBARCODE_LIST.equals(reqKey)) {
			// A failed lookup or barcode request counts as answered, together with the follow-up lists it would have
			// requested.
			countDownRequests();
			// Example: with affiliate and warehouse ids remembered, a failed affiliate list
			// releases three slots: its own, the warehouse load and the area load.
			boolean affiliate = REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey);
			if (affiliate && affiliateSearchIds != null) countDownRequests();
			if ((affiliate || REQ_WAREHOUSE_LIST.equals(reqKey)) && warehouseSearchIds != null) countDownRequests();
			// If that emptied the latch, a waiting list query is sent now, since no further answer
			// will arrive to do it.
			if (requestsToSent.getCount() == 0) {
				Platform.runLater(() -> {
					if (listRequest) {
						getList(docOrderNewListTable.getSort(), startRow, rowsCount);
					}
				});
			}
		}
		// The error text is tried as a JSON ServerResponse; if it does not parse, resp stays null
		// and the raw message is used instead.
		ObjectMapper om = new ObjectMapper();
		ServerResponse<LinkedHashMap> resp = null;
		try {
			resp = om.readValue(error.getMessage(), ServerResponse.class);
		} catch (JsonProcessingException | IllegalArgumentException e) {
		}
		String msg;
		if (resp != null) {
			// With data present the translated key is used as a format string; a formatting
			// failure falls back to the plain translation.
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
			// Prefers the localized message, then the plain one, and uses the generic translated
			// text only when both are null.
			if (error.getLocalizedMessage() == null && error.getMessage() == null) {
				msg = Translation.translate("error.server.unknown");
			} else {
				msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
			}
		}
		final String finalMsg = msg;
		Platform.runLater(() -> {
			AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), ERROR, finalMsg, OK);
			alert.showAndWait();
			// A failed cancellation does not stop the queue; the next order is cancelled, and when
			// both queues are empty the cancel button is enabled again.
			if (reqKey.equals(REQ_DOC_ORDER_INVOICE_CANCEL)) {
				docOrderNewListTable.refresh();
				docOrderRepeatListTable.refresh();
				docOrderRealizationListTable.refresh();
				if (cancelOrderNewList.size() > 0) {
					cancelNewList(cancelOrderNewList.get(0));
				} else if (cancelOrderRealizationList.size() > 0) {
					cancelRealizationList(cancelOrderRealizationList.get(0));
				} else {
					bnCancel.setDisable(false);
					Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
					if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
						Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_income");
					} else {
						Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_expense");
					}
				}
			}
			// A failed invoice save likewise moves on to the next queued order, and an empty queue
			// enables the activate button again.
			if (reqKey.equals(REQ_SAVE_DOCORDER_INVOICE)) {
				docOrderNewListTable.refresh();
				docOrderRepeatListTable.refresh();
				docOrderRealizationListTable.refresh();
				if (activateOrderList.size() > 0) {
					activateOrder(activateOrderList.get(0));
				} else {
					bnActivate.setDisable(false);
					Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
					if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
						Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_income");
					} else {
						Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_expense");
					}
				}
			}
		});
	}

	/**
	 * Ignored before the first search. Otherwise the paging fields of the base class are reset to
	 * the first page of ROWS_PER_PAGE rows and the lists are requested again with the new sort.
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
		getList(docOrderNewListTable.getSort(), startRow, rowsCount);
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
	 * Marks that a search happened, then reuses the sort path to load the first page.
	 */
	public void handleSearchButton(ActionEvent actionEvent) {
		searchDown = true;
		handleSortChanged(docOrderNewListTable.getSort());
	}

	/**
	 * Returns false at the first active product whose free quantity is below the ordered quantity;
	 * blocked products are skipped and an empty list passes. For unit type 2 the ordered quantity
	 * is first lowered by getValueMinusDelta, e.g. 10 lowered to 9.5 passes with 9.6 free.
	 */
	private boolean checkRemaind(List<OrderItemExpense> items) {
		for (OrderItemExpense item : items) {
			if (item.getProduct().isActiveBoolean() != null && !item.getProduct().isActiveBoolean()) {
				continue;
			}
			Double productQuantity = item.getProductQuantity();
			if (item.getProduct().getUnit() != null && item.getProduct().getUnit().getUnitType() == 2) {
				productQuantity = item.getProduct().getValueMinusDelta(productQuantity);
			}
			if (item.getFreeQuantity() < productQuantity) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares the intValue of free and needed quantity per tare line; false at the first line
	 * short of stock, true for an empty list.
	 */
	private boolean checkRemaindTare(List<OrderTareExpense> tare) {
		for (OrderTareExpense t : tare) {
			if (t.getFreeQuantity().intValue() < t.getQuantity().intValue()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates a new invoice for the order with a random id, the current time, the order's type and
	 * the current employee. Its status is ACTIV for income and FOR_SELECTION for expense, and the
	 * order takes that status only while it is still NEW. The order leaves the queue before the
	 * request, so the answer finds the next order at the head.
	 */
	private void saveInvoice(DocOrder docOrder) {
		DocOrderInvoice docOrderInvoice = new DocOrderInvoice();
		docOrderInvoice.setId(UUID.randomUUID());
		docOrderInvoice.setDocOrder(docOrder);
		LocalDateTime finishDT = LocalDateTime.now();
		docOrderInvoice.setCreateDate(finishDT);
		docOrderInvoice.setType(docOrder.getType());
		// The order's code is copied to the invoice only when orderFlag is 0.
		if (docOrder.getOrderFlag() == 0) {
			docOrderInvoice.setCode(docOrder.getCode());
		}
		DocOrderStatus status = new DocOrderStatus();
		if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
			status.setId("ACTIV");
		} else {
			status.setId("FOR_SELECTION");
		}
		docOrderInvoice.setStatus(status);
		if (docOrder.getStatus().getId().equals("NEW")) {
			docOrder.setStatus(status);
		}
		docOrderInvoice.setResponsibleEmployee(currEmployee);
		docOrder.setSelected(false);
		activateOrderList.remove(docOrder);
		docOrderNewListTable.refresh();
		docOrderRepeatListTable.refresh();
		docOrderRealizationListTable.refresh();
		PostDocOrderInvoiceRequest req = new PostDocOrderInvoiceRequest(docOrderInvoice, this, REQ_SAVE_DOCORDER_INVOICE);
		req.makeRequest();
	}

	/**
	 * First step of activating one order. Each failed check shows a message, unchecks the order,
	 * removes it from the queue and schedules the next head. Passing every check saves the invoice
	 * for income or fetches the items for the expense checks.
	 */
	private void activateOrder(DocOrder docOrder) {
		// Type "8" needs a linked income status of FINISH or FINISH_ERROR; a missing status and an
		// unfinished one get different message keys.
		if (docOrder.getType().getId().equals("8") &&
				(docOrder.getDocOrderIncomeStatus() == null ||
						(!docOrder.getDocOrderIncomeStatus().getId().equals("FINISH") &&
								!docOrder.getDocOrderIncomeStatus().getId().equals("FINISH_ERROR")))) {
			String fmt;
			if (docOrder.getDocOrderIncomeStatus() == null) {
				fmt = Translation.translate("docorder.activatecrossdoc.incomenotfound");
			} else {
				fmt = Translation.translate("docorder.activatecrossdoc.incomenotfinish");
			}
			String msg = String.format(fmt, docOrder.toString());
			AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), ERROR, msg,
					OK);
			alert.showAndWait();
			docOrder.setSelected(false);
			activateOrderList.remove(docOrder);
			docOrderNewListTable.refresh();
			docOrderRepeatListTable.refresh();
			docOrderRealizationListTable.refresh();
			// The next order runs in a later FX task, so this alert is closed before the next
			// check starts.
			Platform.runLater(() -> {
				if (activateOrderList.size() > 0) {
					activateOrder(activateOrderList.get(0));
				} else {
					bnActivate.setDisable(false);
					Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
					if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
						Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_income");
					} else {
						Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_expense");
					}
				}
			});
			return;
		}
		// An order that already has an active invoice is skipped with an error.
		if (docOrder.isActiveInvoiceExists()) {
			String fmt = Translation.translate("docorder.activeinvoiceexists");
			String msg = String.format(fmt, docOrder.toString());
			AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), ERROR, msg,
					OK);
			alert.showAndWait();
			docOrder.setSelected(false);
			activateOrderList.remove(docOrder);
			docOrderNewListTable.refresh();
			docOrderRepeatListTable.refresh();
			docOrderRealizationListTable.refresh();
			Platform.runLater(() -> {
				if (activateOrderList.size() > 0) {
					activateOrder(activateOrderList.get(0));
				} else {
					bnActivate.setDisable(false);
					Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
					if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
						Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_income");
					} else {
						Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_expense");
					}
				}
			});
			return;
		}
		// A blocked product asks for confirmation; NO drops the whole order, YES goes on with the
		// remaining items.
		for (OrderItem item : docOrder.getItems()) {
			if (item.getProduct().isActiveBoolean() != null && !item.getProduct().isActiveBoolean()) {
				String fmt = Translation.translate("docorder.productblocked");
				String msg = String.format(fmt, item.getProductName());
				AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), CONFIRMATION, msg,
						YES, NO);
				alert.showAndWait();
				if (!alert.getResult().equals(YES)) {
					docOrder.setSelected(false);
					activateOrderList.remove(docOrder);
					docOrderNewListTable.refresh();
					docOrderRepeatListTable.refresh();
					docOrderRealizationListTable.refresh();
					Platform.runLater(() -> {
						if (activateOrderList.size() > 0) {
							activateOrder(activateOrderList.get(0));
						} else {
							bnActivate.setDisable(false);
							Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
							if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
								Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_income");
							} else {
								Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_expense");
							}
						}
					});
					return;
				}
			}
		}
		// The order's storage area is compared with the warehouse's underdelivery areas and its
		// defect area; orders in those areas skip the address and packing checks below.
		boolean inUnderdeliveryStoragearea = false;
		if (docOrder.getStorageArea() != null &&
				((docOrder.getWarehouse().getUnderdeliveryArea() != null
						&& docOrder.getStorageArea().getId().equals(docOrder.getWarehouse().getUnderdeliveryArea().getId())) ||
						(docOrder.getWarehouse().getUnderdeliveryAreaTo() != null
								&& docOrder.getStorageArea().getId().equals(docOrder.getWarehouse().getUnderdeliveryAreaTo().getId())))) {
			inUnderdeliveryStoragearea = true;
		}
		boolean inDefectStoragearea = false;
		if (docOrder.getStorageArea() != null &&
				(docOrder.getWarehouse().getDefectArea() != null && docOrder.getStorageArea().getId().equals(docOrder.getWarehouse().getDefectArea().getId()))) {
			inDefectStoragearea = true;
		}
		// Types "3" and "4" count as return directly. Other orders, except types "7" and "8" and
		// those already flagged, match when their area equals the main or tare area of a type "3"
		// or "4" link for the same warehouse.
		boolean inReturnStoragearea = false;
		if (docOrder.getType().getId().equals("4") || docOrder.getType().getId().equals("3")) {
			inReturnStoragearea = true;
		} else if (docOrder.getStorageArea() != null && !inUnderdeliveryStoragearea && !inDefectStoragearea &&
				!docOrder.getType().getId().equals("8") && !docOrder.getType().getId().equals("7")) {
			for (DocOrderTypeStorageArea docOrderTypeStorageArea : docOrderTypeStorageAreaList) {
				if ((docOrderTypeStorageArea.getWh().getId().equals(docOrder.getWarehouse().getId())) &&
						(docOrderTypeStorageArea.getDocOrderType().getId().equals("4") ||
								docOrderTypeStorageArea.getDocOrderType().getId().equals("3"))) {
					if (docOrder.getStorageArea().getId().equals(docOrderTypeStorageArea.getStorageArea().getId()) ||
							(docOrderTypeStorageArea.getTareStorageArea() != null && docOrder.getStorageArea().getId().equals(docOrderTypeStorageArea.getTareStorageArea().getId()))) {
						inReturnStoragearea = true;
						break;
					}
				}
			}
		}
		// Names of items without a selection address are joined with commas. Non-expense orders
		// are rejected with an error; expense orders may go on after YES.
		if (!inUnderdeliveryStoragearea && !inReturnStoragearea && !inDefectStoragearea &&
				!docOrder.getType().getId().equals("8") && !docOrder.getType().getId().equals("7")) {
			StringBuilder sb = new StringBuilder("");
			for (OrderItem item : docOrder.getItems()) {
				if (!item.isProductSelectionAddressExists()) {
					if (!sb.toString().equals("")) {
						sb.append(", ");
					}
					sb.append(item.getProduct().getProductName());
				}
			}
			if (!sb.toString().equals("")) {
				String fmt;
				if (docOrder.getOperationType() != DocOrderType.OPERATION_TYPE_EXPENSE) {
					fmt = Translation.translate("error.docorder.activation.selectionaddress.notfound");
					String msg = String.format(fmt, sb.toString());
					AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), ERROR, msg,
							OK);
					alert.showAndWait();
					docOrder.setSelected(false);
					activateOrderList.remove(docOrder);
					docOrderNewListTable.refresh();
					docOrderRepeatListTable.refresh();
					docOrderRealizationListTable.refresh();
					Platform.runLater(() -> {
						if (activateOrderList.size() > 0) {
							activateOrder(activateOrderList.get(0));
						} else {
							bnActivate.setDisable(false);
							Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
							if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
								Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_income");
							} else {
								Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_expense");
							}
						}
					});
					return;
				} else {
					fmt = Translation.translate("cofirmation.docorder.activation.selectionaddress.notfound");
					String msg = String.format(fmt, sb.toString());
					AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), CONFIRMATION, msg,
							YES, NO);
					alert.showAndWait();
					if (!alert.getResult().equals(YES)) {
						docOrder.setSelected(false);
						activateOrderList.remove(docOrder);
						docOrderNewListTable.refresh();
						docOrderRepeatListTable.refresh();
						docOrderRealizationListTable.refresh();
						Platform.runLater(() -> {
							if (activateOrderList.size() > 0) {
								activateOrder(activateOrderList.get(0));
							} else {
								bnActivate.setDisable(false);
								Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
								if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
									Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_income");
								} else {
									Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_expense");
								}
							}
						});
						return;
					}
				}
			}
			// Items needing a packing check but lacking a packing are collected, except products
			// with dynamic weight; the outcome is handled like the address check.
			sb = new StringBuilder("");
			for (OrderItem item : docOrder.getItems()) {
				if (!item.isProductCheckPacking() || (item.getProduct().getWithDynamicWeight() != null
						&& item.getProduct().getWithDynamicWeight())|| item.isProductPackingExists()) {
					continue;
				}
				if (!sb.toString().equals("")) {
					sb.append(", ");
				}
				sb.append(item.getProduct().getProductName());
			}
			if (!sb.toString().equals("")) {
				String fmt;
				if (docOrder.getOperationType() != DocOrderType.OPERATION_TYPE_EXPENSE) {
					fmt = Translation.translate("error.docorder.activation.packing.notfound");
					String msg = String.format(fmt, sb.toString());
					AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), ERROR, msg,
							OK);
					alert.showAndWait();
					docOrder.setSelected(false);
					activateOrderList.remove(docOrder);
					docOrderNewListTable.refresh();
					docOrderRepeatListTable.refresh();
					docOrderRealizationListTable.refresh();
					Platform.runLater(() -> {
						if (activateOrderList.size() > 0) {
							activateOrder(activateOrderList.get(0));
						} else {
							bnActivate.setDisable(false);
							Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
							if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
								Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_income");
							} else {
								Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_expense");
							}
						}
					});
					return;
				} else {
					fmt = Translation.translate("cofirmation.docorder.activation.packing.notfound");
					String msg = String.format(fmt, sb.toString());
					AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), CONFIRMATION, msg,
							YES, NO);
					alert.showAndWait();
					if (!alert.getResult().equals(YES)) {
						docOrder.setSelected(false);
						activateOrderList.remove(docOrder);
						docOrderNewListTable.refresh();
						docOrderRepeatListTable.refresh();
						docOrderRealizationListTable.refresh();
						Platform.runLater(() -> {
							if (activateOrderList.size() > 0) {
								activateOrder(activateOrderList.get(0));
							} else {
								bnActivate.setDisable(false);
								Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
								if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
									Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_income");
								} else {
									Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_expense");
								}
							}
						});
						return;
					}
				}
			}
		}
		// Income orders are saved at once; expense orders first fetch their items with entity
		// items for the stock and weight checks in responseDone.
		if (docOrder.getOperationType() == DocOrderType.OPERATION_TYPE_INCOME) {
			docOrder.setSelected(false);
			saveInvoice(docOrder);
		} else {
			GetOrderItemListForDocOrderWithEntityItemsRequest orderItemListForDocOrderWithEntityItemsRequest = new GetOrderItemListForDocOrderWithEntityItemsRequest(
					docOrder.getId(), docOrder.getType().getId(), this, REQ_ORDERITEM_EXPENSE_ORDER_LIST);
			orderItemListForDocOrderWithEntityItemsRequest.makeRequest();
		}
	}

	/**
	 * Stores the current form as a map under the metadata id, using the same keys the NEW query
	 * sends so the saved-filter branch can read them back. The loaded filter's id is reused, and a
	 * new one is made only when none is loaded.
	 */
	public void handleSaveFilterButton(ActionEvent actionEvent) {
		if (savedFilter == null) {
			savedFilter = new SavedFilter();
			savedFilter.setId(UUID.randomUUID());
		}
		Map<String, Object> filterMap = new HashMap<>();
		savedFilter.setModelMetaDataId(modelMetaData.getId());
		FilteredTableRequest paramsNew = new FilteredTableRequest();
		String affiliateIds = getAffiliateIds();
		String warehouseIds = getWarehouseIds();
		String areaIds = getAreaIds();
		filterMap.put("operationType", operationType);
		if (cbType.getSelectionModel().getSelectedItem() != null) {
			filterMap.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
		}
		filterMap.put("statusId", "NEW");
		if (affiliateIds != null) {
			filterMap.put("affiliateIds", affiliateIds);
		}
		if (warehouseIds != null) {
			filterMap.put("warehouseIds", warehouseIds);
		}
		if (tfCode.getText() != null && !tfCode.getText().equals("")) {
			filterMap.put("code", tfCode.getText());
		}
		if (tfDocOrderIncomeCode.getText() != null && !tfDocOrderIncomeCode.getText().equals("")) {
			filterMap.put("incomeCode", tfDocOrderIncomeCode.getText());
		}
		if (tfProductArticle.getText() != null && !tfProductArticle.getText().equals("")) {
			filterMap.put("productArticle", tfProductArticle.getText());
		}
		if (tfProductName.getText() != null && !tfProductName.getText().equals("")) {
			filterMap.put("productName", tfProductName.getText());
		}
		if (cbTareType.getSelectionModel().getSelectedItem() != null) {
			filterMap.put("tareTypeId", cbTareType.getSelectionModel().getSelectedItem().getId());
		}
		if (counterparty != null) {
			filterMap.put("counterpartyId", counterparty.getId());
		}
		if (retailWarehouse != null) {
			filterMap.put("retailWarehouseId", retailWarehouse.getId());
		}
		DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		if (dpdateFrom.getValue() != null) {
			filterMap.put("fromDate", dpdateFrom.getValue().format(df));
		}
		if (dpdateTo.getValue() != null) {
			filterMap.put("toDate", dpdateTo.getValue().format(df));
		}
		if (dpnextDateFrom.getValue() != null) {
			filterMap.put("fromNextPlannedDate", dpnextDateFrom.getValue().format(df));
		}
		if (dpnextDateTo.getValue() != null) {
			filterMap.put("toNextPlannedDate", dpnextDateTo.getValue().format(df));
		}
		if (dpdateCreateFrom.getValue() != null) {
			filterMap.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
		}
		if (dpdateCreateTo.getValue() != null) {
			filterMap.put("toCreateDate", dpdateCreateTo.getValue().format(df));
		}
		if (cbRegionType.getValue() != null) {
			filterMap.put("regionType", cbRegionType.getValue().asInt());
		}
		if (staticRoute != null) {
			filterMap.put("staticRouteId", staticRoute.getId());
		}
		if (cbProductExists.isSelected()) {
			filterMap.put("productExists", true);
		}
		if (cbTareExists.isSelected()) {
			filterMap.put("tareExists", true);
		}
		if (cbTareType.getValue() != null) {
			filterMap.put("tareTypeIds", cbTareType.getValue().getId().toString());
		}
		if (cbDocOrderOperation.getValue() != null) {
			filterMap.put("docOrderOperation", cbDocOrderOperation.getValue().asInt());
		}
		if (areaIds != null) {
			filterMap.put("gatheringAreaIds", areaIds);
		}
		savedFilter.setFilterMap(filterMap);
		PostSavedFilterRequest req = new PostSavedFilterRequest(savedFilter, this, REQ_SAVE_SAVEDFILTER);
		req.makeRequest();
	}

	public void handleDeleteFilterButton(ActionEvent actionEvent) {
		if (savedFilter == null) {
			return;
		}
		DeleteSavedFilterRequest req = new DeleteSavedFilterRequest(savedFilter.getId(), this, REQ_DELETE_SAVEDFILTER);
		// The filter is cleared before the request, so the next save creates a new id.
		savedFilter = null;
		req.makeRequest();
	}

	/**
	 * Appends the checked rows of the open tab to the queue and starts the head; the rest follow
	 * one by one as each order finishes. With nothing checked only an error is shown.
	 */
	public void handleActivate(ActionEvent actionEvent) {
		boolean selectedFind = false;
		if (tabPane.getSelectionModel().getSelectedItem().equals(tabActivate)) {
			for (DocOrder docOrder : docOrderNewListTable.getItems()) {
				if (docOrder.isSelected()) {
					selectedFind = true;
					activateOrderList.add(docOrder);
				}
			}
		} else if (tabPane.getSelectionModel().getSelectedItem().equals(tabActivateRepeat)) {
			for (DocOrder docOrder : docOrderRepeatListTable.getItems()) {
				if (docOrder.isSelected()) {
					selectedFind = true;
					activateOrderList.add(docOrder);
				}
			}
		} else {
			for (DocOrder docOrder : docOrderRealizationListTable.getItems()) {
				if (docOrder.isSelected()) {
					selectedFind = true;
					activateOrderList.add(docOrder);
				}
			}
		}
		if (!selectedFind) {
			AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), ERROR,
					Translation.translate("error.docorderactivate.notselected"),
					OK);
			alert.showAndWait();
		} else {
			bnActivate.setDisable(true);
			activateOrder(activateOrderList.get(0));
		}
	}

	/**
	 * On the NEW tab only that table changes. On any other tab both the repeat and the realization
	 * tables are set, since init leaves only one of them in the tab pane.
	 */
	public void handleSelectAll(ActionEvent actionEvent) {
		boolean selected = cbSelectAll.isSelected();
		if (tabPane.getSelectionModel().getSelectedItem().equals(tabActivate)) {
			for (DocOrder docOrder : docOrderNewListTable.getItems()) {
				docOrder.setSelected(selected);
			}
			docOrderNewListTable.refresh();
		} else {
			for (DocOrder docOrder : docOrderRepeatListTable.getItems()) {
				docOrder.setSelected(selected);
			}
			docOrderRepeatListTable.refresh();

			for (DocOrder docOrder : docOrderRealizationListTable.getItems()) {
				docOrder.setSelected(selected);
			}
			docOrderRealizationListTable.refresh();
		}
	}

	/**
	 * Only OK changes the filter; cancelling the dialog keeps the previous counterparty and text.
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
	 * Opens the retail warehouse chooser; only OK replaces the filter and its text.
	 */
	public void handleRetailWarehouseChoice() {
		RetailWarehouseChoiceDialog dlg = new RetailWarehouseChoiceDialog(tabHolder.getOwnerWindow(), null);
		dlg.showAndWait();
		if (ButtonType.OK.equals(dlg.getResult())) {
			this.retailWarehouse = dlg.getSelectedRetailWarehouse();
			tfRetailWarehouse.setText(retailWarehouse.getName());
		}
	}

	/**
	 * Opens the route chooser; only OK replaces the route and its text.
	 */
	public void handleRouteChoice() {
		StaticRouteChoiceDialog dlg = new StaticRouteChoiceDialog(tabHolder.getOwnerWindow());
		dlg.showAndWait();
		if (ButtonType.OK.equals(dlg.getResult())) {
			this.staticRoute = dlg.getSelectedStaticRoute();
			tfRoute.setText(staticRoute.getName());
		}
	}

	/**
	 * The order is removed from its queue before the request, so the answer continues with the new
	 * head.
	 */
	private void cancelNewList(DocOrder docOrder) {
		docOrder.setSelected(false);
		cancelOrderNewList.remove(docOrder);
		CancelDocOrderRequest req = new CancelDocOrderRequest(docOrder, this, REQ_DOC_ORDER_INVOICE_CANCEL);
		req.makeRequest();
	}

	private void cancelRealizationList(DocOrder docOrder) {
		docOrder.setSelected(false);
		cancelOrderRealizationList.remove(docOrder);
		CancelDocOrderRequest req = new CancelDocOrderRequest(docOrder, this, REQ_DOC_ORDER_INVOICE_CANCEL);
		req.makeRequest();
	}


	/**
	 * Gathers the checked rows of the NEW and realization tables after one confirmation and
	 * cancels them one at a time, NEW queue first. Declining clears the checks of the open tab
	 * through handleSelectAll.
	 */
	public void handleCancelList(ActionEvent actionEvent) {
		boolean selectedFind = false;
		for (DocOrder docOrder : docOrderNewListTable.getItems()) {
			if (docOrder.isSelected()) {
				selectedFind = true;
				break;
			}
		}
		if (!selectedFind) {
			for (DocOrder docOrder : docOrderRealizationListTable.getItems()) {
				if (docOrder.isSelected()) {
					selectedFind = true;
					break;
				}
			}
		}
		if (selectedFind) {
			AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), CONFIRMATION,
					Translation.translate("docorderinvoice.cancel.confirm"),
					YES, NO);
			alert.showAndWait();
			if (!alert.getResult().equals(YES)) {
				cbSelectAll.setSelected(false);
				handleSelectAll(null);
				return;
			}
		}
		for (DocOrder docOrder : docOrderNewListTable.getItems()) {
			if (docOrder.isSelected()) {
				cancelOrderNewList.add(docOrder);
			}
		}
		for (DocOrder docOrder : docOrderRealizationListTable.getItems()) {
			if (docOrder.isSelected()) {
				cancelOrderRealizationList.add(docOrder);
			}
		}
		if (!selectedFind) {
			AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), ERROR,
					Translation.translate("error.docorderinvoice.notselected"),
					OK);
			alert.showAndWait();
		} else {
			bnCancel.setDisable(true);
			if (cancelOrderNewList.size() > 0) {
				cancelNewList(cancelOrderNewList.get(0));
			} else {
				cancelRealizationList(cancelOrderRealizationList.get(0));
			}
		}
	}

	/**
	 * Resets every filter field and every remembered id; the lists are not reloaded until the next
	 * search or refresh.
	 */
	public void handleClearFilter(ActionEvent actionEvent) {
		cbType.getSelectionModel().select(null);
		// A combo with just one entry keeps its automatic check, so a single affiliate, warehouse
		// or area stays selected after clearing, unless the checks of the level above it are cleared.
		if (cbArea.getItems().size() > 1) {
			cbArea.getCheckModel().clearChecks();
		}
		if (cbAffiliate.getItems().size() > 1) {
			cbAffiliate.getCheckModel().clearChecks();
		}
		if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) {
			cbWarehouse.getCheckModel().clearChecks();
			cbArea.getCheckModel().clearChecks();
		}
		if (cbAffiliate.getItems().size() > 1) {
			cbWarehouse.getItems().clear();
			cbArea.getCheckModel().clearChecks();
			cbArea.getItems().clear();
		}
		tfCode.setText("");
		tfDocOrderIncomeCode.setText("");
		tfProductArticle.setText("");
		tfProductName.setText("");
		tfCounterparty.setText("");
		counterparty = null;
		tfRetailWarehouse.setText("");
		retailWarehouse = null;
		dpdateFrom.setValue(null);
		dpdateTo.setValue(null);
		dpdateCreateFrom.setValue(null);
		dpdateCreateTo.setValue(null);
		dpnextDateFrom.setValue(null);
		dpnextDateTo.setValue(null);
		cbRegionType.setValue(null);
		cbTareType.setValue(null);
		cbDocOrderOperation.setValue(null);
		tfRoute.setText("");
		staticRoute = null;
		affiliateSearchIds = null;
		warehouseSearchIds = null;
		storageAreaSearchIds = null;
		typeSearchId = null;
		tareTypeId = null;
		cbProductExists.setSelected(false);
		cbTareExists.setSelected(false);
	}

	/**
	 * Looks up orders by barcode for the current operation type: income searches NEW, ACTIV and
	 * WORK, expense only NEW. The single-order answer opens the edit dialog.
	 */
	public void onBarcodeScanned(String barcode) {
		logger.debug("ActivateDocOrderListController barcode=" + barcode);
		if (dialogVisible) {
			return;
		}
		FilteredTableRequest params = new FilteredTableRequest();
		Map<String, Object> filterMap = params.getFilterMap();
		filterMap.put("operationType", operationType);
		if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
			StringBuilder sb = new StringBuilder();
			sb.append("NEW").append(",").append("ACTIV").append(",").append("WORK");
			filterMap.put("statusId", sb.toString());
		} else {
			filterMap.put("statusId", "NEW");
		}
		filterMap.put("barcode", barcode);
		PostDocOrderByOrderBarcodeRequest req = new PostDocOrderByOrderBarcodeRequest(params, this,
				REQ_DOC_ORDER_ORDERBARCODE_LIST);
		// A CountDownLatch cannot be raised. A new one is created with one more slot for the
		// barcode response's countDown.
		synchronized (this) {
			requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 1);
		}
		req.makeRequest();
	}
}
