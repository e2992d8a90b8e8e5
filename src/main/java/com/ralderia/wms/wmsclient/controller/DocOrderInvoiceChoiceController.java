/*
 * Drives a dialog in which the user filters, sorts and pages a table of doc-order invoices and
 * picks one, optionally only after a check on its corrections. init sets up labels and table
 * metadata for the operation type and queues refreshContent, which saves the current filter
 * choices, reloads the lookup lists behind the combo boxes and counts the expected replies in a
 * CountDownLatch. responseDone dispatches each reply by its request key, refills controls on the
 * JavaFX thread, restores saved selections, chains warehouses after affiliates and loads the
 * invoice page through getList once every lookup has answered. handleChoice closes with OK at once
 * or after two server checks.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.CorrectionDocOrderInvoice;
import com.ralderia.wms.common.model.CorrectionStatus;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderStatus;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.RegionType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.common.model.TareType;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetCorrectionDocOrderInvoiceListForInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.GetCounterpartyRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderInvoiceAllowCorrectionRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderStatusListRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderTypeListForOperationTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetStaticRouteRequest;
import com.ralderia.wms.wmsclient.net.request.GetTareTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.StaticRouteChoiceDialog;

import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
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
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocOrderInvoiceChoiceController extends DataScrollableController<DocOrderInvoice>
		implements EditController, NetworkCallback, TableSortListener, ModelTableController<DocOrderInvoice> {

	/**
	 * Request keys passed with each request and handed back to responseDone and responseError,
	 * which branch on them, so each must stay distinct.
	 */
	private static final String REQ_DOC_ORDER_INVOICE_LIST = "docorder_invoice_list";
	private static final String REQ_AFFIIATE_LIST = "affiliate_list";
	private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
	private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
	private static final String REQ_DOCORDER_TYPE_LIST = "docorder_type_list";
	private static final String REQ_DOCORDER_STATUS_LIST = "docorder_status_list";
	private static final String REQ_TARE_TYPE_LIST = "tare_type_list";
	private static final String REQ_STATICROUTE_CHECK = "staticroute_check";
	private static final String REQ_COUNTERPARTY_CHECK = "counterparty_check";
	private static final String REQ_DOC_ORDER_INVOICE_ALLOW_CORRECTION = "docorder_invoice_allow_correction";
	private static final String REQ_CORRECTIONDOCORDERINVOICE_INVOICE_LIST = "correctiondocorderinvoice_invoice_list";

	private final Logger logger = LoggerFactory.getLogger(DocOrderInvoiceChoiceController.class);

	/**
	 * Column metadata for the table, chosen in init by operation type.
	 */
	private ModelMetaData modelMetaData;
	@FXML
	private ModelTable<DocOrderInvoice> docOrderInvoiceListTable;

	@FXML
	private ComboBox<DocOrderType> cbType;
	@FXML
	private Label lStatus;
	@FXML
	private ComboBox<DocOrderStatus> cbStatus;
	@FXML
	private Label lRegionType;
	@FXML
	private ComboBox<RegionType> cbRegionType;
	@FXML
	private CheckComboBox<Affiliate> cbAffiliate;
	@FXML
	private CheckComboBox<Warehouse> cbWarehouse;
	@FXML
	private ComboBox<TareType> cbTareType;
	@FXML
	private TextField tfCode;
	@FXML
	private TextField tfInvoiceCode;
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
	private Label lRoute;
	@FXML
	private TextField tfRoute;
	@FXML
	private Button bnRouteChoice;
	@FXML
	private Button bnChoice;

	/**
	 * Filter objects picked through choice dialogs; refreshContent re-fetches them by id, and
	 * responseDone replaces or drops them with the server's copy.
	 */
	private Counterparty counterparty;
	private StaticRoute staticRoute;

	/**
	 * Logged-in employee taken from the session in init; refreshContent reads its admin flag, so
	 * refreshContent cannot run before init.
	 */
	private Employee currEmployee;

	/**
	 * Set by the opener: when true, choosing a row first asks the server about corrections, and
	 * checkCorrectionID names one correction that the existing-correction test skips.
	 */
	private boolean checkAllowCorrection;
	private UUID checkCorrectionID;
	/**
	 * Invoice under the correction check; set by handleChoice and reset to null on the check's
	 * last reply or on its error.
	 */
	private UUID checkInvoiceID;

	/**
	 * Counts lookup replies still awaited in the current refresh round; each round makes a new
	 * latch, and the invoice list is loaded when it reaches zero.
	 */
	private CountDownLatch requestsToSent;

	/**
	 * Picks income or expense mode in init and is sent as a filter with every list request, so it
	 * must be set before init.
	 */
	private int operationType;
	/**
	 * Comma-separated status ids that limit the status combo; sent as the status filter whenever
	 * no single status is chosen.
	 */
	private String statusIds;

	/**
	 * Dialog hosting this controller; its result tells the caller whether a row was chosen (OK) or
	 * not (CANCEL).
	 */
	private AbstractEditDialog stage;

	/**
	 * True while the invoice list still has to be loaded after the lookups of a refresh; whichever
	 * path loads it first clears the flag, so the page is not requested twice.
	 */
	private boolean listRequest = true;

	/**
	 * Filter choices saved at the start of refreshContent, before the combos are emptied, so the
	 * reloaded lists can show them again.
	 */
	private String affiliateSearchIds;
	private String warehouseSearchIds;
	private String typeSearchId;
	private UUID tareTypeId;

	/**
	 * Daemon timer that retries refreshContent every second while an earlier round's replies are
	 * still awaited; null when not running.
	 */
	private Timer timer;

	/**
	 * Joins the ids of the checked affiliates with commas, e.g. two checked give "id1,id2";
	 * returns null when nothing is checked, which callers treat as no affiliate filter.
	 */
	private String getAffiliateIds() {
		StringBuilder sb = new StringBuilder();
		ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
		for (Affiliate a : affiliates) {
			if (!sb.toString().equals(""))
				sb.append(",");
			sb.append(a.getId().toString());
		}

		if (!sb.toString().equals(""))
			return sb.toString();
		return null;
	}

	/**
	 * Same as getAffiliateIds, for the checked warehouses.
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
		return null;
	}

	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}

	public void setStatusIds(String statusIds) {
		this.statusIds = statusIds;
	}

	public void setCheckAllowCorrection(boolean checkAllowCorrection) {
		this.checkAllowCorrection = checkAllowCorrection;
	}

	public void setCheckCorrectionID(UUID checkCorrectionID) {
		this.checkCorrectionID = checkCorrectionID;
	}

	/**
	 * Returns the currently selected row, or null when none is selected.
	 */
	public DocOrderInvoice getDocOrderInvoice() {
		return docOrderInvoiceListTable.getSelectionModel().getSelectedItem();
	}

	@Override
	public void setAllowEdition(boolean allow) {
	}

	@Override
	public void handleSave() throws JsonProcessingException {
	}

	/**
	 * Closing without a choice reports CANCEL to the dialog's caller.
	 */
	@Override
	public void handleClose() {
		stage.setResult(ButtonType.CANCEL);
		stage.close();
	}

	@Override
	public AbstractEditDialog getStage() {
		return stage;
	}

	/**
	 * Reloads all lookup lists for the filter controls; the invoice page follows through
	 * responseDone once they have answered.
	 */
	public void refreshContent() {

		// An earlier round is still waiting for replies: instead of starting a second round, a
		// one-second daemon timer calls this method again on the JavaFX thread until the latch is
		// zero.
		if (listRequest && requestsToSent != null && requestsToSent.getCount() > 0) {
			logger.debug("Timer is started...DocOrderInvoiceListController");
			// Only one timer runs at a time; later calls during the wait just return.
			if (timer == null) {
				timer = new Timer(true);
				TimerTask timerTask = new TimerTask() {
					@Override
					public void run() {
						Platform.runLater(() -> {
							refreshContent();
						});
					}
				};

				timer.schedule(timerTask, 0, 1000);
			}
			return;
		} else if (timer != null) {
			logger.debug("Timer is stopped...DocOrderInvoiceListController");
			timer.cancel();
			timer.purge();
			timer = null;
		}

		// Saved before the clear below empties the affiliate combo, or the restore in responseDone
		// would have nothing to go by.
		affiliateSearchIds = getAffiliateIds();
		warehouseSearchIds = getWarehouseIds();
		typeSearchId = cbType.getValue() == null ? null : cbType.getValue().getId();
		tareTypeId = cbTareType.getValue() == null ? null : cbTareType.getValue().getId();

		cbAffiliate.getCheckModel().clearChecks();
		cbAffiliate.getItems().clear();

		// One reply each for affiliates, order types, statuses and tare types; more are added
		// below. Example: saved affiliates plus a chosen route and no counterparty give 4 + 1 + 1
		// = 6.
		int requestCount = 4;
		GetAffiliateListRequest affiliateListRequest = null;
		GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
		GetStaticRouteRequest staticRouteRequest = null;
		GetCounterpartyRequest counterpartyRequest = null;
		// Exactly one of the two affiliate requests is built, chosen by the user's admin flag;
		// responseDone handles either reply the same way.
		if (currEmployee.getUser().isAdmin()) {
			affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
		} else {
			affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this,
					REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
		}

		// The operation type is sent to the server as its decimal string.
		StringBuilder sb = new StringBuilder(String.valueOf(operationType));
		GetDocOrderTypeListForOperationTypeRequest typeListRequest = new GetDocOrderTypeListForOperationTypeRequest(
				sb.toString(), this, REQ_DOCORDER_TYPE_LIST);

		GetDocOrderStatusListRequest statusListRequest = new GetDocOrderStatusListRequest(this,
				REQ_DOCORDER_STATUS_LIST);

		GetTareTypeListRequest tareTypeRequest = new GetTareTypeListRequest(this, REQ_TARE_TYPE_LIST);
		// Saved affiliates will be re-checked, which sends a warehouse request, so that reply is
		// counted as well.
		if (affiliateSearchIds != null)
			requestCount++;

		// Route and counterparty are re-fetched by id so a stale choice can be refreshed or
		// dropped.
		if (staticRoute != null) {
			staticRouteRequest = new GetStaticRouteRequest(staticRoute.getId(), this, REQ_STATICROUTE_CHECK);
			requestCount++;
		}

		if (counterparty != null) {
			counterpartyRequest = new GetCounterpartyRequest(counterparty.getId(), this, REQ_COUNTERPARTY_CHECK);
			requestCount++;
		}

		// The latch must exist before any request is sent, since every reply counts it down.
		requestsToSent = new CountDownLatch(requestCount);

		if (affiliateListRequest != null)
			affiliateListRequest.makeRequest();
		if (affiliateListForEmployeeRequest != null)
			affiliateListForEmployeeRequest.makeRequest();
		typeListRequest.makeRequest();
		statusListRequest.makeRequest();
		tareTypeRequest.makeRequest();
		if (staticRoute != null)
			staticRouteRequest.makeRequest();
		if (counterparty != null)
			counterpartyRequest.makeRequest();

		listRequest = true;
	}

	/**
	 * Empties the warehouse combo and asks for the warehouses of the given comma-separated
	 * affiliate ids; the reply re-checks the ids in warehouseSearchIds.
	 */
	private void loadWarehouses(String affiliateIds) {
		cbWarehouse.getCheckModel().clearChecks();
		cbWarehouse.getItems().clear();
		GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this,
				REQ_WAREHOUSE_LIST);
		req.makeRequest();
	}

	/**
	 * Must run once after the FXML fields are injected and after setOperationType; refreshContent
	 * is queued with runLater so it runs only after the rest of this setup.
	 */
	public void init(AbstractEditDialog stage) {

		this.stage = stage;
		setTable(docOrderInvoiceListTable);
		// Income mode leaves the route controls as they are and hides the region filter; expense
		// mode makes the route controls visible and fills the region combo.
		if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
			modelMetaData = ModelMetaDataCache.getInstance().get("docorder_invoice_view_income");
			ldateFrom.setText(Translation.translate("docorder.filter.income.datefrom"));
			ldateTo.setText(Translation.translate("docorder.filter.income.dateto"));
			lStatus.setText(Translation.translate("docorder.status.income"));
		} else {
			modelMetaData = ModelMetaDataCache.getInstance().get("docorder_invoice_view_expense");
			ldateFrom.setText(Translation.translate("docorder.filter.expense.datefrom"));
			ldateTo.setText(Translation.translate("docorder.filter.expense.dateto"));
			lStatus.setText(Translation.translate("docorder.status.expense"));
			lRoute.setVisible(true);
			tfRoute.setVisible(true);
			bnRouteChoice.setVisible(true);
		}

		if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
			cbRegionType.setVisible(false);
			lRegionType.setVisible(false);
		} else {
			// The drop-down cells and the button cell both show the translated display key, so the
			// closed combo shows the same text as its list.
			cbRegionType.getItems().addAll(RegionType.values());
			cbRegionType.setCellFactory(param -> new ListCell<RegionType>() {
				@Override
				protected void updateItem(RegionType item, boolean empty) {
					super.updateItem(item, empty);
					if (empty || item == null) {
						setText(null);
					} else {
						setText(Translation.translate(item.getDisplay()));
					}
				}
			});

			cbRegionType.setButtonCell(new ListCell<RegionType>() {
				@Override
				protected void updateItem(RegionType item, boolean empty) {
					super.updateItem(item, empty);
					if (empty || item == null) {
						setText(null);
					} else {
						setText(Translation.translate(item.getDisplay()));
					}
				}
			});
		}

		// When the affiliate popup closes, the warehouse checks are saved and warehouses reloaded
		// for the new affiliate set, so those still offered are re-checked; with no affiliate
		// checked the warehouse combo is emptied.
		cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
			String afiliateIds = getAffiliateIds();
			warehouseSearchIds = getWarehouseIds();
			if (afiliateIds != null) {
				loadWarehouses(afiliateIds);
			} else {
				cbWarehouse.getCheckModel().clearChecks();
				cbWarehouse.getItems().clear();
			}
		});

		currEmployee = Session.getInstance().getEmployee();

		// Sort changes arrive in handleSortChanged, which restarts paging.
		docOrderInvoiceListTable.setSortListener(this);
		docOrderInvoiceListTable.init(modelMetaData, this);

		Platform.runLater(this::refreshContent);
	}

	/**
	 * Builds the filter map from the current controls and asks for one page: count rows from
	 * start, in the given order or in the table's own sort when none is given. Only filled
	 * controls add a key; the reply arrives in responseDone.
	 */
	@Override
	public void getList(List<String> order, int start, int count) {

		if (order == null || order.size() == 0)
			order = docOrderInvoiceListTable.getSort();

		FilteredTableRequest params = new FilteredTableRequest();
		final Map<String, Object> filterMap = params.getFilterMap();

		String afiliateIds = getAffiliateIds();
		String warehouseIds = getWarehouseIds();

		filterMap.put("operationType", operationType);
		if (cbType.getSelectionModel().getSelectedItem() != null)
			filterMap.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
		// Without a single chosen status, the allowed list from statusIds is sent instead, so the
		// page stays within the statuses the opener allowed.
		if (cbStatus.getSelectionModel().getSelectedItem() != null)
			filterMap.put("statusId", cbStatus.getSelectionModel().getSelectedItem().getId());
		else
			filterMap.put("statusId", statusIds);
		if (afiliateIds != null)
			filterMap.put("affiliateIds", afiliateIds);
		if (warehouseIds != null)
			filterMap.put("warehouseIds", warehouseIds);
		if (cbTareType.getSelectionModel().getSelectedItem() != null)
			filterMap.put("tareTypeId", cbTareType.getSelectionModel().getSelectedItem().getId());
		if (tfCode.getText() != null && !tfCode.getText().equals(""))
			filterMap.put("code", tfCode.getText());
		if (tfInvoiceCode.getText() != null && !tfInvoiceCode.getText().equals(""))
			filterMap.put("invoicecode", tfInvoiceCode.getText());
		if (tfArticle.getText() != null && !tfArticle.getText().equals(""))
			filterMap.put("productArticle", tfArticle.getText());
		if (tfProductName.getText() != null && !tfProductName.getText().equals(""))
			filterMap.put("productName", tfProductName.getText());
		if (counterparty != null)
			filterMap.put("counterpartyId", counterparty.getId());

		// Date filters are sent as yyyy-MM-dd text with zero-padded month and day.
		DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		if (dpdateFrom.getValue() != null)
			filterMap.put("fromDate", dpdateFrom.getValue().format(df));
		if (dpdateTo.getValue() != null)
			filterMap.put("toDate", dpdateTo.getValue().format(df));

		if (dpdateCreateFrom.getValue() != null)
			filterMap.put("fromCreateDate", dpdateCreateFrom.getValue().format(df));
		if (dpdateCreateTo.getValue() != null)
			filterMap.put("toCreateDate", dpdateCreateTo.getValue().format(df));
		// The region type is sent in its int form.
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

		// Archived invoices are always excluded from this list.
		filterMap.put("isarchive", false);

		params.setOrder(order);
		params.setStart(start);
		params.setCount(count);

		PostDocOrderInvoiceListRequest req = new PostDocOrderInvoiceListRequest(params, this,
				REQ_DOC_ORDER_INVOICE_LIST);
		req.makeRequest();
	}

	/**
	 * Enter is ignored here; the vertical navigation keys hand over to handleScroll.
	 */
	@FXML
	private void handleTableKeyPress(KeyEvent ev) {
		if (ev.getCode().equals(KeyCode.ENTER)) {
			return;
		}
		if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP
				|| ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN
				|| ev.getCode() == KeyCode.PAGE_DOWN) {
			handleScroll();
		}
	}

	@Override
	public void editObject(DocOrderInvoice invoice) {
	}

	@Override
	public void removeObject(DocOrderInvoice invoice) {
	}

	/**
	 * Selects the first row with the given id; does nothing when the reloaded page lacks it.
	 */
	private void selectObjectById(UUID id) {
		ObservableList<DocOrderInvoice> rows = docOrderInvoiceListTable.getItems();
		for (DocOrderInvoice i : rows) {
			if (i.getId().equals(id)) {
				docOrderInvoiceListTable.getSelectionModel().select(i);
				return;
			}
		}
	}

	/**
	 * Single entry point for every successful reply; each branch matches one request key. Control
	 * changes are posted with Platform.runLater so they run on the JavaFX thread, and because
	 * posted tasks run in order, the final list load queued at the end of a call comes after the
	 * updates queued earlier in that call.
	 */
	@Override
	public void responseDone(Object resultInstance, String reqKey) {

		if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
			@SuppressWarnings("unchecked")
			List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
			ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
			// Counted at once; the check restore below is still queued before any final list load
			// from this call.
			requestsToSent.countDown();

			Platform.runLater(() -> {
				cbAffiliate.getCheckModel().clearChecks();
				cbAffiliate.getItems().clear();
				cbAffiliate.getItems().addAll(rows);
				// A single affiliate is checked automatically; otherwise the ids saved at refresh
				// start are re-checked by a substring test against the comma-joined text.
				if (affiliateList.size() == 1) {
					cbAffiliate.getCheckModel().check(0);
				} else if (affiliateSearchIds != null) {
					for (int i = 0; i < affiliateList.size(); i++) {
						if (affiliateSearchIds != null && affiliateSearchIds
								.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
							cbAffiliate.getCheckModel().check(i);
						}
					}
				}

				// Any checked affiliate leads to a warehouse request, whose reply the latch
				// counted when affiliates were saved.
				String affiliateIds = getAffiliateIds();
				if (affiliateIds != null) {
					loadWarehouses(affiliateIds);
				}

				// The list is reloaded here only when no affiliate stays checked although some were saved
				// before the refresh. Otherwise the next level restores its checks first, or the end of
				// responseDone reloads.
				if (listRequest && (affiliateIds == null && affiliateSearchIds != null)) {
					listRequest = false;
					getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
				}
			});
			logger.debug("Affiliates loaded...DocOrderInvoiceChoiceController");
		}

		if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
			@SuppressWarnings("unchecked")
			List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
			ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
			requestsToSent.countDown();

			Platform.runLater(() -> {
				cbWarehouse.getCheckModel().clearChecks();
				cbWarehouse.getItems().clear();
				cbWarehouse.getItems().addAll(rows);
				// Same auto-check and restore rule as for affiliates.
				if (warehouseList.size() == 1) {
					cbWarehouse.getCheckModel().check(0);
				} else if (warehouseSearchIds != null) {
					for (int i = 0; i < warehouseList.size(); i++) {
						if (warehouseSearchIds != null && warehouseSearchIds
								.indexOf(warehouseList.get(i).getId().toString()) >= 0) {
							cbWarehouse.getCheckModel().check(i);
						}
					}
				}

				String warehouseIds = getWarehouseIds();
				// The list is reloaded here only when no warehouse stays checked although some were saved
				// before the refresh. Otherwise the next level restores its checks first, or the end of
				// responseDone reloads.
				if (listRequest && (warehouseIds == null && warehouseSearchIds != null)) {
					listRequest = false;
					getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
				}
			});
			logger.debug("Warehouses loaded...DocOrderInvoiceChoiceController");
		}

		if (reqKey.equals(REQ_TARE_TYPE_LIST)) {
			@SuppressWarnings("unchecked")
			List<TareType> tareTypeList = (List<TareType>) resultInstance;
			requestsToSent.countDown();

			Platform.runLater(() -> {
				cbTareType.getItems().clear();
				cbTareType.getItems().addAll(tareTypeList);
				// Re-selects the saved tare type if the new list still holds it.
				if (tareTypeId != null) {
					for (int i = 0; i < tareTypeList.size(); i++) {
						if (tareTypeList.get(i).getId().equals(tareTypeId)) {
							cbTareType.getSelectionModel().select(tareTypeList.get(i));
						}
					}
				}
				// Loads early only when the shown tare type differs from the saved one. Example:
				// saved type X is missing from the new list, so the combo stays empty while X was
				// saved, and the page is reloaded with the changed filter right away.
				if (listRequest && ((cbTareType.getValue() != null || tareTypeId != null)
						&& (cbTareType.getValue() == null || !cbTareType.getValue().getId().equals(tareTypeId)))) {
					listRequest = false;
					getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
				}
			});
			logger.debug("TareType loaded...DocOrderInvoiceChoiceController");
		}

		if (REQ_DOCORDER_TYPE_LIST.equals(reqKey)) {
			requestsToSent.countDown();
			@SuppressWarnings("unchecked")
			List<DocOrderType> typeList = (List<DocOrderType>) resultInstance;
			// Re-selects the saved order type while filling; there is no early reload here,
			// because the final load reads the selection.
			Platform.runLater(() -> {
				cbType.getItems().clear();
				for (int i = 0; i < typeList.size(); i++) {
					cbType.getItems().add(typeList.get(i));
					if (typeList.get(i).getId().equals(typeSearchId))
						cbType.getSelectionModel().select(typeList.get(i));
				}
			});
			logger.debug("Order types loaded...DocOrderInvoiceChoiceController");
		}

		if (REQ_DOCORDER_STATUS_LIST.equals(reqKey)) {
			@SuppressWarnings("unchecked")
			List<DocOrderStatus> statusList = (List<DocOrderStatus>) resultInstance;
			requestsToSent.countDown();
			Platform.runLater(() -> {
				cbStatus.getItems().clear();
				for (int i = 0; i < statusList.size(); i++) {
					// A status is offered only if its id occurs in statusIds as a whole entry after
					// a comma, so every id there needs a comma before it, the first one too; with
					// ",3,5" both 3 and 5 match. statusIds must be set before this reply arrives.
					if ((statusIds + ",").indexOf("," + statusList.get(i).getId().toString() + ",") >= 0)
						cbStatus.getItems().add(statusList.get(i));
				}
				// When only one status is allowed, it is preselected.
				if (cbStatus.getItems().size() == 1)
					cbStatus.getSelectionModel().select(cbStatus.getItems().get(0));
			});

			logger.debug("Order statuses loaded DocOrderInvoiceChoiceController");
		}

		// The fresh route replaces the saved one; a deleted or missing route is dropped and its
		// field emptied, so it is no longer sent as a filter.
		if (reqKey.equals(REQ_STATICROUTE_CHECK)) {
			Platform.runLater(() -> {
				staticRoute = (StaticRoute) resultInstance;
				// Проверим доступность маршрута
				if (staticRoute != null && !staticRoute.isDeleted()) {
					tfRoute.setText(staticRoute.getName());
				} else {
					tfRoute.setText("");
					staticRoute = null;
				}
			});
			// Counted down after the update is posted, so a final list load queued by this call
			// runs after staticRoute has been replaced.
			requestsToSent.countDown();
		}

		// The counterparty is refreshed from the server the same way; a null reply clears the
		// filter.
		if (reqKey.equals(REQ_COUNTERPARTY_CHECK)) {
			Platform.runLater(() -> {
				counterparty = (Counterparty) resultInstance;
				if (counterparty == null)
					tfCounterparty.setText("");
				else
					tfCounterparty.setText(counterparty.getName());
			});
			requestsToSent.countDown();
		}

		// Page reply: stores totals and paging position, swaps in the rows, keeps the previous
		// selection by id and re-attaches the scroll listener. It also clears listRequest, so a
		// pending final load does not request the page again.
		if (REQ_DOC_ORDER_INVOICE_LIST.equals(reqKey)) {
			@SuppressWarnings("unchecked")
			FilteredTableResponse<DocOrderInvoice> resp = (FilteredTableResponse<DocOrderInvoice>) resultInstance;

			ObservableList<DocOrderInvoice> rows = FXCollections.observableArrayList(resp.getRows());
			requestsToSent.countDown();
			listRequest = false;

			int rowCount = resp.getFullCount();
			Platform.runLater(() -> {
				totalRows = rowCount;
				startRow = resp.getStart();
				DocOrderInvoice invoice = docOrderInvoiceListTable.getSelectionModel().getSelectedItem();

				// The scroll position is read before the items are replaced.
				lastScrollIndex = docOrderInvoiceListTable.getFirstVisibleIndex();
				docOrderInvoiceListTable.getItems().clear();
				docOrderInvoiceListTable.setItems(rows);

				docOrderInvoiceListTable.updateWidth(docOrderInvoiceListTable.getWidth());
				docOrderInvoiceListTable.refresh();
				docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);
				loadedRows = rows.size();

				logger.debug(String.format("Loaded %d rows from %d total %d", loadedRows, startRow, totalRows));

				if (invoice != null)
					selectObjectById(invoice.getId());

				addScrollBarListener();
			});

			logger.debug("List loaded DocOrderInvoiceChoiceController");
		}

		// First step of the correction check started by handleChoice: if correction is allowed,
		// the invoice's existing corrections are fetched next; otherwise the check ends, the
		// choice button is enabled again and an error is shown.
		if (REQ_DOC_ORDER_INVOICE_ALLOW_CORRECTION.equals(reqKey)) {
			logger.debug("Allow correction DocOrderInvoiceChoiceController");
			boolean allowCorrection = (Boolean) resultInstance;
			if (allowCorrection) {
				// Проверяем существующие корректировки накладной,
				// запрещаем создавать если уже есть новые корректировки
				GetCorrectionDocOrderInvoiceListForInvoiceRequest req = new GetCorrectionDocOrderInvoiceListForInvoiceRequest(
						checkInvoiceID, this, REQ_CORRECTIONDOCORDERINVOICE_INVOICE_LIST);
				req.makeRequest();
			} else {
				checkInvoiceID = null;
				Platform.runLater(() -> {
					bnChoice.setDisable(false);
					String msg = Translation.translate("error.docorderinvoice.correction");
					AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
					alert.showAndWait();
				});
			}
		}

		// Second step: the choice stands only if no other correction of this invoice is NEW or
		// WORK. Example: a NEW correction whose id equals checkCorrectionID does not block, but a
		// WORK correction with another id does.
		if (REQ_CORRECTIONDOCORDERINVOICE_INVOICE_LIST.equals(reqKey)) {
			checkInvoiceID = null;
			Platform.runLater(() -> bnChoice.setDisable(false));
			boolean allowCorrection = true;
			@SuppressWarnings("unchecked")
			List<CorrectionDocOrderInvoice> resp = (List<CorrectionDocOrderInvoice>) resultInstance;
			for (CorrectionDocOrderInvoice correctionDocOrderInvoice : resp) {
				if ((checkCorrectionID == null || !checkCorrectionID.equals(correctionDocOrderInvoice.getId()))
						&& (correctionDocOrderInvoice.getStatus().equals(CorrectionStatus.NEW)
								|| correctionDocOrderInvoice.getStatus().equals(CorrectionStatus.WORK))) {
					allowCorrection = false;
					break;
				}
			}
			if (allowCorrection) {
				// The result is set before the close is posted, so it is already OK when the
				// dialog closes.
				stage.setResult(ButtonType.OK);
				Platform.runLater(() -> stage.close());
			} else {
				Platform.runLater(() -> {
					String msg = Translation.translate("error.docorderinvoice.correctionexists");
					AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
					alert.showAndWait();
				});
			}
		}

		// The last block runs only once every counted reply is in; it loads the page unless a
		// cascade or a page reply has already cleared listRequest.
		if (requestsToSent.getCount() > 0)
			return;

		try {
			requestsToSent.await(15, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Platform.runLater(() -> {

			if (listRequest) {
				getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
			}
		});
	}

	/**
	 * Handles failed requests: ends a pending correction check, counts failed lookups as answered,
	 * then shows the server's message or the exception text.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void responseError(int status, Exception error, String reqKey) {
		if (REQ_DOC_ORDER_INVOICE_ALLOW_CORRECTION.equals(reqKey)
				|| REQ_CORRECTIONDOCORDERINVOICE_INVOICE_LIST.equals(reqKey)) {
			checkInvoiceID = null;
			Platform.runLater(() -> bnChoice.setDisable(false));
		}
		// A failed lookup counts as answered, with the warehouse list a failed affiliate list
		// would have requested, so the list still loads and the retry timer stops.
		if (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_LIST.equals(reqKey)
				|| REQ_DOCORDER_TYPE_LIST.equals(reqKey) || REQ_DOCORDER_STATUS_LIST.equals(reqKey) || REQ_TARE_TYPE_LIST.equals(reqKey)
				|| REQ_STATICROUTE_CHECK.equals(reqKey) || REQ_COUNTERPARTY_CHECK.equals(reqKey)) {
			requestsToSent.countDown();
			if ((REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)) && affiliateSearchIds != null)
				requestsToSent.countDown();
			if (requestsToSent.getCount() == 0)
				Platform.runLater(() -> {
					if (listRequest)
						getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
				});
		}
		// An error message may carry a JSON ServerResponse; if it parses, its message key is
		// translated and filled with its data when the format accepts it, falling back to the bare
		// translation.
		ObjectMapper om = new ObjectMapper();
		ServerResponse<LinkedHashMap> resp = null;
		try {
			if (error.getMessage() != null)
				resp = om.readValue(error.getMessage(), ServerResponse.class);
		} catch (JsonProcessingException e) {
			// The message is not a server response, fall back to the exception text
			resp = null;
		}
		String msg;
		if (resp != null) {
			if (resp.getData() != null)
				try {
					msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
				} catch (Exception e) {
					msg = Translation.translate(resp.getMessageKey());
				}
			else
				msg = Translation.translate(resp.getMessageKey());
		} else {
			// Otherwise the exception's own text is shown, the localized form first, or a generic
			// key when it has no text at all.
			if (error.getLocalizedMessage() == null && error.getMessage() == null) {
				msg = Translation.translate("error.server.unknown");
			} else {
				msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
			}
		}
		String finalMsg = msg;
		Platform.runLater(() -> {
			AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
			alert.showAndWait();
		});
	}

	/**
	 * Any sort change restarts at the first page with a full page size and no loaded rows, then
	 * loads.
	 */
	@Override
	public void handleSortChanged(List<String> sortFields) {
		startRow = 0;
		rowsCount = ROWS_PER_PAGE;
		oldStartRow = startRow;
		oldRowsCount = rowsCount;
		loadedRows = 0;
		getList(sortFields, startRow, rowsCount);
	}

	/**
	 * Searching reuses the sort path, so every search starts at page one.
	 */
	public void handleSearchButton(ActionEvent actionEvent) {
		handleSortChanged(docOrderInvoiceListTable.getSort());
	}

	/**
	 * Modal counterparty pick; only OK replaces the filter, which takes effect at the next list
	 * load.
	 */
	public void handleCounterpartyChoice() {
		CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(stage);
		dlg.showAndWait();

		if (ButtonType.OK.equals(dlg.getResult())) {
			counterparty = dlg.getSelectedCounterparty();
			tfCounterparty.setText(counterparty.getName());
		}
	}

	/**
	 * Modal route pick; only OK replaces the filter, which takes effect at the next list load.
	 */
	public void handleRouteChoice() {
		StaticRouteChoiceDialog dlg = new StaticRouteChoiceDialog(stage);
		dlg.showAndWait();

		if (ButtonType.OK.equals(dlg.getResult())) {
			staticRoute = dlg.getSelectedStaticRoute();
			tfRoute.setText(staticRoute.getName());
		}
	}

	/**
	 * Without a selected row nothing happens. With checkAllowCorrection the button is disabled and
	 * the two-step server check in responseDone decides whether to close with OK; otherwise the
	 * dialog closes with OK at once.
	 */
	public void handleChoice(ActionEvent actionEvent) {
		DocOrderInvoice invoice = docOrderInvoiceListTable.getSelectionModel().getSelectedItem();
		if (invoice == null)
			return;

		if (checkAllowCorrection) {
			checkInvoiceID = invoice.getId();
			bnChoice.setDisable(true);
			// Запрос на режим корректировки, для выбранной строки
			GetDocOrderInvoiceAllowCorrectionRequest req = new GetDocOrderInvoiceAllowCorrectionRequest(checkInvoiceID,
					this, REQ_DOC_ORDER_INVOICE_ALLOW_CORRECTION);
			req.makeRequest();

		} else {
			stage.setResult(ButtonType.OK);
			Platform.runLater(() -> stage.close());
		}
	}

	/**
	 * Resets every filter and reloads page one. A lone affiliate stays checked, matching the
	 * auto-check on load; warehouse checks stay only when both combos have at most one item, and
	 * warehouse items are dropped when affiliates were unchecked. Saved ids are cleared so a later
	 * refresh restores nothing.
	 */
	public void handleClearFilter(ActionEvent actionEvent) {
		cbType.getSelectionModel().select(null);
		if (cbAffiliate.getItems().size() > 1)
			cbAffiliate.getCheckModel().clearChecks();
		if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1)
			cbWarehouse.getCheckModel().clearChecks();
		if (cbAffiliate.getItems().size() > 1)
			cbWarehouse.getItems().clear();
		tfCode.setText("");
		tfInvoiceCode.setText("");
		tfArticle.setText("");
		tfProductName.setText("");
		tfCounterparty.setText("");
		counterparty = null;
		tfRoute.setText("");
		staticRoute = null;
		cbTareType.setValue(null);
		dpdateFrom.setValue(null);
		dpdateTo.setValue(null);
		dpdateCreateFrom.setValue(null);
		dpdateCreateTo.setValue(null);
		cbRegionType.setValue(null);

		affiliateSearchIds = null;
		warehouseSearchIds = null;
		typeSearchId = null;
		tareTypeId = null;
		cbProductExists.setSelected(false);
		cbTareExists.setSelected(false);

		handleSortChanged(docOrderInvoiceListTable.getSort());
	}
}
