/*
 * Shows a read-only history of how one invoice was placed: its task, write-offs, tare and
 * confirmed and cancelled pick list rows. setDocOrderInvoice must run before init. init labels the
 * fields by operation type, sets up five tables from cached metadata and sends nine server
 * requests tagged with the constants below. responseDone stores each result by its tag and counts
 * down a shared latch. Only the response that brings the latch to zero fills the fields and tables
 * on the JavaFX thread. Per-table handlers export a table to a temporary .xlsx file or edit its
 * column settings and post them back to the server.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.ControlListItemHistory;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.OrderItem;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.PickListItemStatus;
import com.ralderia.wms.common.model.PickListTareItem;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskOrderItem;
import com.ralderia.wms.common.model.TaskTare;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetControlListItemHistoryForInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.GetPickListItemsForInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.GetPickListTareItemsForInvoiceStatusRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskForInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskOrderItemForDocOrderListRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskOrderItemForInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskTareForInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the callback for every request it sends, told apart only by the string tag, and as the
 * controller of its five ModelTables, whose edit and remove calls land in the no-op methods below.
 */
public class PlacementHistoryViewController implements EditController,
		NetworkCallback<Object>, ModelTableController<Object>{
	/**
	 * Each tag is passed to one request and matched by one branch in responseDone. The tags must
	 * stay distinct, because a tag that matched two branches would count the latch down twice for
	 * one response.
	 */
	private static final String REQ_TASK_INVOICE = "task_invoice";
	private static final String REQ_GET_DOCORDER = "get_docorder";
	private static final String REQ_CONTROL_LIST_ITEM_INVOICE = "control_list_item_invoice";
	private static final String REQ_TASK_ORDER_ITEM_INVOICE = "task_order_item_invoice";
	private static final String REQ_TASK_ORDER_ITEM_DOCORDER = "task_order_item_docorder";
	private static final String REQ_TASK_TARE_INVOICE = "task_tare_invoice";
	private static final String REQ_PICKLISTITEM_CONFIRM_INVOICE_LIST = "pick_list_item_confirm_invoice";
	private static final String REQ_PICKLISTITEM_CANCEL_INVOICE_LIST = "pick_list_item_cancel_invoice";
	private static final String REQ_PICKLISTTAREITEM_CONFIRM_INVOICE_LIST = "pick_list_tare_item_invoice";
	/**
	 * Used only for posting changed table settings; no branch in responseDone matches this tag, so
	 * such a response stores nothing.
	 */
	private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
	private final Logger logger = LoggerFactory
			.getLogger(PlacementHistoryViewController.class);

	@FXML
	private ModelTable<ControlListItemHistory> tblControlListItems;
	@FXML
	private ModelTable<TaskTare> tblTare;
	@FXML
	private ModelTable<PickListItem> tblConfirmPickListItems;
	@FXML
	private ModelTable<PickListItem> tblCancelPickListItems;
	@FXML
	private ModelTable<PickListTareItem> tblPickListTareItems;
	@FXML
	private TextField tfTaskEntityWeight;
	@FXML
	private TextField tfOrderEntityWeight;
	@FXML
	private TextField tfTaskTareWeight;
	@FXML
	private TextField tfOrderTareWeight;
	@FXML
	private TextField tfWeightWeightProduct;
	@FXML
	private TextField tfWeightOtherProduct;
	@FXML
	private TextField tfWeight;
	@FXML
	private TextField tfQuantity;
	@FXML
	private TextField tfTaskWeightWeightProduct;
	@FXML
	private TextField tfTaskQuantityOtherProduct;
	@FXML
	private TextField tfOrderWeightWeightProduct;
	@FXML
	private TextField tfOrderQuantityOtherProduct;
	@FXML
	private TextField tfTaskWeight;
	@FXML
	private TextField tfOrderWeight;
	@FXML
	private Label lTaskWeightWeightProduct;
	@FXML
	private Label lTaskWeightOtherProduct;
	@FXML
	private Label lOrderWeightWeightProduct;
	@FXML
	private Label lOrderWeightOtherProduct;

	/**
	 * Set by setDocOrderInvoice and read at once by init for its type, id and doc order, so it
	 * must be non-null before init runs.
	 */
	private DocOrderInvoice invoice;
	/**
	 * Filled from the REQ_GET_DOCORDER response; viewWeight sums its items, so it must be loaded
	 * before the fill step runs.
	 */
	private DocOrder docOrder;
	/**
	 * Supplies the task entity, order entity and task tare weight fields during the fill step.
	 */
	private Task task;
	/**
	 * Numbered from 1 in responseDone before the latch is counted down, so the table always sees
	 * numbered rows.
	 */
	private List<ControlListItemHistory> controlListItemList;
	/**
	 * задание на поступление
	 */
	private List<TaskOrderItem> taskOrderItemList;
	/**
	 * задание на заказ
	 */
	private List<TaskOrderItem> orderTaskOrderItemList;
	/**
	 * Numbered like the control list, and also summed for the order tare weight field.
	 */
	private List<TaskTare> taskTareList;
	/**
	 * The confirmed and cancelled lists come from the same request class, which differs only in
	 * the status code passed to it.
	 */
	private List<PickListItem> pickListItemConfirmList;
	private List<PickListItem> pickListItemCancelList;
	private List<PickListTareItem> pickListTareItemList;
	/**
	 * Owner window for error alerts and settings dialogs, and the window that handleClose closes;
	 * null until init runs.
	 */
	private AbstractEditDialog stage;
	/**
	 * Показывает сколько еще запросов должно быть выполнено, чтобы начать
	 * обновлять и перерисовывать данные в интерфейсе
	 */
	private CountDownLatch requestsToSent;

	/**
	 * Does nothing; the FXML loader injects the widgets, and the data arrives later through
	 * setDocOrderInvoice and init.
	 */
	public PlacementHistoryViewController() {
	}

	@Override
	public Stage getStage() {
		// Returns the dialog given to init, or null if init has not run yet.
		return this.stage;
	}

	/**
	 * Сохраняет объект накладной, историю которой просматриваем
	 */
	public void setDocOrderInvoice(DocOrderInvoice row) {
		// Keeps a reference to the row; nothing is loaded until init runs.
		this.invoice = row;

	}

	/**
	 * Инициализирует стейдж диалогами и дергает запросы к АПИ, по результату
	 * которых будет заполнять этот стейдж
	 */
	public void init(AbstractEditDialog stage) {
		// Stored first, because responseError uses it as the alert owner and a request may fail as
		// soon as it is sent.
		this.stage = stage;
		// The labels follow the operation type of the invoice's own type, while the table metadata
		// below follows the operation type of the invoice's doc order.
		if (invoice.getType().getOperationType() == DocOrderType.OPERATION_TYPE_INCOME) {
			lTaskWeightWeightProduct.setText(Translation
					.translate("task.weightproduct.income"));
			lTaskWeightOtherProduct.setText(Translation
					.translate("task.otherproduct.income"));
			lOrderWeightWeightProduct.setText(Translation
					.translate("task.weightproduct.order.income"));
			lOrderWeightOtherProduct.setText(Translation
					.translate("task.otherproduct.order.income"));
		} else {
			lTaskWeightWeightProduct.setText(Translation
					.translate("task.weightproduct.expense"));
			lTaskWeightOtherProduct.setText(Translation
					.translate("task.otherproduct.expense"));
			lOrderWeightWeightProduct.setText(Translation
					.translate("task.weightproduct.order.expense"));
			lOrderWeightOtherProduct.setText(Translation
					.translate("task.otherproduct.order.expense"));
		}
		// One variable is reused for all five tables, so each init call must come before metaData
		// is reassigned.
		ModelMetaData metaData;
		if (invoice.getDocOrder().getOperationType() == DocOrderType.OPERATION_TYPE_INCOME) {
			metaData = ModelMetaDataCache.getInstance().get("controllistitem_history_income");
		} else {
			metaData = ModelMetaDataCache.getInstance().get("controllistitem_history_expense");
		}
		// Passing this as the controller routes the table's row actions to editObject and
		// removeObject, which ignore them.
		tblControlListItems.init(metaData, this);
		if (invoice.getDocOrder().getOperationType() == DocOrderType.OPERATION_TYPE_INCOME) {
			metaData = ModelMetaDataCache.getInstance().get("tasktare_finish_income");
		} else {
			metaData = ModelMetaDataCache.getInstance().get("tasktare_finish_expense");
		}
		tblTare.init(metaData, this);
		// The three pick list tables use one metadata key each, whatever the operation type.
		metaData = ModelMetaDataCache.getInstance().get("picklistitem_history");
		tblConfirmPickListItems.init(metaData, this);
		metaData = ModelMetaDataCache.getInstance().get("picklistitem_history_cancel");
		tblCancelPickListItems.init(metaData, this);
		metaData = ModelMetaDataCache.getInstance().get("picklisttareitem_history");
		tblPickListTareItems.init(metaData, this);
		// All nine requests are built here, but none is sent until the latch exists.
		GetDocOrderRequest docOrderRequest = new GetDocOrderRequest(
				invoice.getDocOrder().getId(), this,
				PlacementHistoryViewController.REQ_GET_DOCORDER);
		// получаем задание исходя из привязки к накладной
		GetTaskForInvoiceRequest req = new GetTaskForInvoiceRequest(
				invoice.getId(), this,
				PlacementHistoryViewController.REQ_TASK_INVOICE);
		// получаем списание - факт раскладки исходя из привязки к накладной
		GetControlListItemHistoryForInvoiceListRequest controlListItemForInvoiceListRequest = new GetControlListItemHistoryForInvoiceListRequest(
				invoice.getId(), this,
				PlacementHistoryViewController.REQ_CONTROL_LIST_ITEM_INVOICE);
		// получаем плановые данные товаров в задании
		GetTaskOrderItemForInvoiceListRequest taskOrderItemForInvoiceListRequest = new GetTaskOrderItemForInvoiceListRequest(invoice.getId(), this,	PlacementHistoryViewController.REQ_TASK_ORDER_ITEM_INVOICE);
		// получаем плановые данные товаров в заказе - раскладка документа
		GetTaskOrderItemForDocOrderListRequest taskOrderItemForDocOrderListRequest = new GetTaskOrderItemForDocOrderListRequest(
				invoice.getDocOrder().getId(), this,
				PlacementHistoryViewController.REQ_TASK_ORDER_ITEM_DOCORDER);
		// заполним тару
		GetTaskTareForInvoiceListRequest taskTareForInvoiceListRequest = new GetTaskTareForInvoiceListRequest(invoice.getId(), this, PlacementHistoryViewController.REQ_TASK_TARE_INVOICE);
		// Отбираем подтвержденные строки раскладки
		GetPickListItemsForInvoiceRequest pickListItemsConfirmForInvoiceRequest = new GetPickListItemsForInvoiceRequest(invoice.getId(), PickListItemStatus.CONFIRM.asInt(), this, PlacementHistoryViewController.REQ_PICKLISTITEM_CONFIRM_INVOICE_LIST);
		// Отбираем отмененные строки раскладки
		GetPickListItemsForInvoiceRequest pickListItemsCancelForInvoiceRequest = new GetPickListItemsForInvoiceRequest(invoice.getId(), PickListItemStatus.CANCEL.asInt(), this, PlacementHistoryViewController.REQ_PICKLISTITEM_CANCEL_INVOICE_LIST);
		// Отбираем тару
		GetPickListTareItemsForInvoiceStatusRequest pickListTareItemsForInvoiceRequest = new GetPickListTareItemsForInvoiceStatusRequest(invoice.getId(), PickListItemStatus.CONFIRM.asInt(), this, PlacementHistoryViewController.REQ_PICKLISTTAREITEM_CONFIRM_INVOICE_LIST);
		// The latch is created before the first makeRequest so that an early response never counts
		// down a null or stale latch. Its count must equal the number of requests sent below. A
		// failed request reaches responseError, which does not count down, so the view then stays
		// empty.
		requestsToSent = new CountDownLatch(9);
		// The order of sending does not matter, because responses are matched by tag, not by
		// order.
		docOrderRequest.makeRequest();
		req.makeRequest();
		controlListItemForInvoiceListRequest.makeRequest();
		taskOrderItemForInvoiceListRequest.makeRequest();
		taskOrderItemForDocOrderListRequest.makeRequest();
		taskTareForInvoiceListRequest.makeRequest();
		pickListItemsConfirmForInvoiceRequest.makeRequest();
		pickListItemsCancelForInvoiceRequest.makeRequest();
		pickListTareItemsForInvoiceRequest.makeRequest();

	}

	/**
	 * Проставляет в поле номер строки, сделанно для выдачи нумерации действий
	 * в ui
	 * @param list
	 * список тары TaskTare
	 */
	private void setTareRowNum(List<TaskTare> list) {
		// Numbers rows in list order from 1: three rows get 1, 2 and 3, and an empty list changes
		// nothing. It modifies the objects in place, so the table shows the same instances.
		for (int i = 0; i < list.size(); i++) {
			list.get(i).setItemRowNum(i + 1);
		}
	}
	/**
	 * Проставляет в поле номер строки, сделанно для выдачи нумерации действий
	 * в ui
	 * @param list
	 * список объектов c действиями по списанию ControlListItemHistory
	 */
	private void setControlItemRowNum(List<ControlListItemHistory> list) {
		// Same numbering as setTareRowNum, applied to write-off history rows.
		for (int i = 0; i < list.size(); i++) {
			list.get(i).setItemRowNum(i + 1);
		}
	}


	/**
	 * сохраняет опрошенные данные и ждет, пока не завершатся все запросы чтобы
	 * заполнить той информацией, что получена с сервера интерфейс просмотра 1.
	 * собственно инвойс 2. задание 3. раскладка
	 * */
	@Override
	public void responseDone(Object item, String param) {
		// The tags are distinct, so at most one branch runs for a call. The unchecked casts rely
		// on each request returning the type that its tag stands for.
		if (param.equals(PlacementHistoryViewController.REQ_GET_DOCORDER)){
			docOrder=(DocOrder) item;
			requestsToSent.countDown();
		}
		if (param.equals(PlacementHistoryViewController.REQ_TASK_INVOICE)) {
			task = (Task) item;
			requestsToSent.countDown();
			logger.debug("Task loaded");
		}
		if (param
				.equals(PlacementHistoryViewController.REQ_CONTROL_LIST_ITEM_INVOICE)) {
			// Numbering happens before the countdown, so the fill step never sees unnumbered rows.
			controlListItemList = (List<ControlListItemHistory>) item;
			PlacementHistoryViewController.this
					.setControlItemRowNum(controlListItemList);
			requestsToSent.countDown();
			logger.debug("Control list items loaded");
		}
		if (param
				.equals(PlacementHistoryViewController.REQ_TASK_ORDER_ITEM_INVOICE)) {
			this.taskOrderItemList = (List<TaskOrderItem>) item;
			requestsToSent.countDown();
			logger.debug("Task order items loaded");
		}
		if (param
				.equals(PlacementHistoryViewController.REQ_TASK_ORDER_ITEM_DOCORDER)) {
			this.orderTaskOrderItemList = (List<TaskOrderItem>) item;
			requestsToSent.countDown();
			logger.debug("Order task order items loaded");
		}
		if (param
				.equals(PlacementHistoryViewController.REQ_TASK_TARE_INVOICE)) {
			this.taskTareList = (List<TaskTare>) item;
			// Tare rows are numbered before the countdown, for the same reason as the control
			// list.
			PlacementHistoryViewController.this.setTareRowNum(taskTareList);
			requestsToSent.countDown();
			logger.debug("Task tare loaded");
		}
		if (param
				.equals(PlacementHistoryViewController.REQ_PICKLISTITEM_CONFIRM_INVOICE_LIST)) {
			this.pickListItemConfirmList = (List<PickListItem>) item;
			requestsToSent.countDown();
			logger.debug("Pick list items confirm loaded");
		}
		if (param
				.equals(PlacementHistoryViewController.REQ_PICKLISTITEM_CANCEL_INVOICE_LIST)) {
			this.pickListItemCancelList = (List<PickListItem>) item;
			requestsToSent.countDown();
			logger.debug("Pick list items cancel loaded");
		}
		if (param
				.equals(PlacementHistoryViewController.REQ_PICKLISTTAREITEM_CONFIRM_INVOICE_LIST)) {
			this.pickListTareItemList = (List<PickListTareItem>) item;
			requestsToSent.countDown();
			logger.debug("Pick list tare items loaded");
		}

		// Every response but the last returns here. The count only tracks how many responses
		// arrived, not which ones, so each tag is expected exactly once.
		if (requestsToSent.getCount() > 0) {
			return;
		}
		// если данных с сервера все получили, то заполняем окошко и показываем
		// его
		try {
			// The count is already zero here, so await returns at once instead of waiting the full
			// 15 seconds.
			requestsToSent.await(15, TimeUnit.SECONDS);

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Формируем модальное окошко просмотра
		Platform.runLater(() -> {
			stage.setMainTitleText(invoice.toString());
			// Each task weight becomes its decimal string, or an empty field when the server left
			// it null.
			tfTaskEntityWeight.setText(task
					.getTaskEntityWeight() != null ? String
					.valueOf(task.getTaskEntityWeight()) : "");
			tfOrderEntityWeight.setText(task
					.getOrderEntityWeight() != null ? String
					.valueOf(task.getOrderEntityWeight()) : "");
			tfTaskTareWeight.setText(task
					.getTaskTareWeight() != null ? String
					.valueOf(task.getTaskTareWeight()) : "");
			// Sums the order tare weight of every tare row. For example, rows of 1.5 and 2.25 give
			// 3.75, and an empty list gives 0.
			Double orderTareWeight = (double) 0;
			for (TaskTare tt : taskTareList){
				orderTareWeight = orderTareWeight + tt.getOrderTareWeight();
			}
			// "%,.3f" prints three decimals with the default locale's grouping, so 1234.5 becomes
			// 1,234.500 in an English locale.
			tfOrderTareWeight.setText(orderTareWeight != null ? String.format("%,.3f", orderTareWeight) : "");


			// The old rows are cleared, then replaced by a new observable list built from the
			// server list.
			tblControlListItems.getItems().clear();
			// обновляем раскладку
			ObservableList<ControlListItemHistory> controlListItemsrows = FXCollections
					.observableArrayList(controlListItemList);
			// отображаем раскладку
			tblControlListItems.setItems(controlListItemsrows);
			// Hands the table's current width back to ModelTable after the rows change, then
			// resets the cursor to the default arrow.
			tblControlListItems
					.updateWidth(tblControlListItems.getWidth());
			tblControlListItems.setCursor(Cursor.DEFAULT);
			//заполняем вес, количество
			viewWeight();
			tblTare.getItems().clear();
			ObservableList<TaskTare> taskTarerows = FXCollections
					.observableArrayList(taskTareList);
			// отображаем тару
			tblTare.setItems(taskTarerows);
			tblTare.updateWidth(tblTare.getWidth());
			tblTare.setCursor(Cursor.DEFAULT);
			tblConfirmPickListItems.getItems().clear();
			// обновляем раскладку
			ObservableList<PickListItem> pickListConfirmItemsrows = FXCollections
					.observableArrayList(pickListItemConfirmList);
			// отображаем раскладку
			tblConfirmPickListItems.setItems(pickListConfirmItemsrows);
			tblConfirmPickListItems
					.updateWidth(tblConfirmPickListItems.getWidth());
			// refresh makes the table redraw its cells after the new list is set, which the
			// control and tare tables above do not do.
			tblConfirmPickListItems.refresh();
			tblConfirmPickListItems.setCursor(Cursor.DEFAULT);

			tblCancelPickListItems.getItems().clear();
			// обновляем раскладку
			ObservableList<PickListItem> pickListCancelItemsrows = FXCollections
					.observableArrayList(pickListItemCancelList);
			// отображаем раскладку
			tblCancelPickListItems.setItems(pickListCancelItemsrows);
			tblCancelPickListItems
					.updateWidth(tblCancelPickListItems.getWidth());
			tblCancelPickListItems.refresh();
			tblCancelPickListItems.setCursor(Cursor.DEFAULT);

			tblPickListTareItems.getItems().clear();
			// обновляем раскладку
			ObservableList<PickListTareItem> pickListTareItemsrows = FXCollections
					.observableArrayList(pickListTareItemList);
			// отображаем раскладку
			tblPickListTareItems.setItems(pickListTareItemsrows);
			tblPickListTareItems
					.updateWidth(tblPickListTareItems.getWidth());
			tblPickListTareItems.refresh();
			tblPickListTareItems.setCursor(Cursor.DEFAULT);

		});
	}

	/**
	 * Builds a readable message from a failed request and shows it in a modal alert. It does not
	 * touch the latch, so a failed load leaves the view unfilled.
	 */
	@Override
	public void responseError(int errorCode, Exception e, String param) {
		// A fresh mapper per call; the JSON is read into a ServerResponse whose data arrives as a
		// LinkedHashMap-typed field.
		ObjectMapper om = new ObjectMapper();
		ServerResponse<LinkedHashMap> resp = null;
		try {
			// The exception message is expected to carry a ServerResponse as JSON. A message that
			// cannot be parsed is shown as it is.
			resp = om.readValue(e.getMessage(), ServerResponse.class);
		} catch (JsonProcessingException | IllegalArgumentException e1) {
			// readValue throws IllegalArgumentException on a null message, so a null message
			// follows the same path as unparsable text.
			resp = null;
		}

		String msg;
		// With data present, the translated message key is used as a format pattern with the data
		// as its one argument. For example, "Not found: %s" shows the data's string form.
		if (resp != null) {
			if (resp.getData() != null) {
				try {
					msg = String.format(
							Translation.translate(resp.getMessageKey()),
							resp.getData());
				} catch (Exception e2) {
					// If the pattern does not fit the data (for example a %d against a map), the
					// plain translation is shown instead.
					msg = Translation.translate(resp.getMessageKey());
				}
			} else {
				msg = Translation.translate(resp.getMessageKey());
			}
		} else if (e.getLocalizedMessage() == null && e.getMessage() == null) {
			msg = Translation.translate("error.server.unknown");
		} else {
			msg = e.getLocalizedMessage() != null ? e.getLocalizedMessage()
					: e.getMessage();
		}

		// The lambda needs an effectively final variable, so the chosen message is copied here.
		final String finalMsg = msg;
		// The alert is shown on the FX thread, owned by this dialog, and waits for OK.
		Platform.runLater(() -> {
			AlertDialog alert = new AlertDialog(this.stage,
					Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
			alert.showAndWait();
		});
	}

	/**
	 * Always true, so handleClose closes at once without asking.
	 */
	public boolean canBeClosed() {
		return true;
	}

	/**
	 * Has nothing to do, since this view changes no data.
	 */
	@Override
	public void handleSave() throws JsonProcessingException {
		// Should not implement handleSave
	}

	@Override
	public void handleClose() {
		// Note: close without asking
		if (canBeClosed()) {
			// The result is set to CANCEL before closing, so code reading the dialog result sees a
			// cancel.
			stage.setResult(ButtonType.CANCEL);
			stage.close();
		}
	}

	/**
	 * Ignored, because the tables here only show history.
	 */
	@Override
	public void editObject(Object object) {
		// We does not support the rows editable in the table
	}

	/**
	 * Ignored, because no row can be removed from this view.
	 */
	@Override
	public void removeObject(Object object) {
		// We does not support the rows editable in the table
	}

	/**
	 * Ignored, because the view stays read-only whatever is passed.
	 */
	@Override
	public void setAllowEdition(boolean allowEditing) {
		// We does not support the rows editable in the table
	}

	/**
	 * Fills three groups of fields: document totals from the doc order items, task totals from the
	 * invoice task items, and order totals from the doc order task items.
	 */
	private void viewWeight() {
		double weightProductWeight = 0;
		double otherProductWeight = 0;
		double quantity = 0;
		// An item whose product unit has unit type 2 adds only its weight to the weight-product
		// sum. Every other item, including one with no product or unit, adds its weight to the
		// other sum and its quantity to the quantity sum. Example: A (type 2, 10 kg), B (type 1, 3
		// kg, qty 4) and C (no product, 2 kg) give 10, 5, total 15 and quantity 4.
		Iterator<OrderItem> orderItemIterator = docOrder.getItems()
				.iterator();
		while (orderItemIterator.hasNext()) {
			OrderItem orderItem= orderItemIterator.next();
			// unit type 2 - весовой товар
			if ((orderItem.getProduct() != null) && (orderItem.getProduct().getUnit() != null)
					&& (orderItem.getProduct().getUnit().getUnitType() == 2)) {
				if (orderItem.getWeight() != null) {
					weightProductWeight += orderItem.getWeight();
				}
			} else {
				if (orderItem.getWeight() != null) {
					otherProductWeight += orderItem.getWeight();
				}
				if (orderItem.getQuantity() != null) {
					quantity += orderItem.getQuantity();
				}
			}
		}
		tfWeightWeightProduct.setText(String.format("%,.3f", weightProductWeight));
		tfWeightOtherProduct.setText(String.format("%,.3f", otherProductWeight));
		// The total weight is the sum of both groups, not a separate server value.
		tfWeight.setText(String.format("%,.3f", weightProductWeight + otherProductWeight));
		tfQuantity.setText(String.format("%,.3f", quantity));

		// Every non-null task weight adds to the total. An item with a non-zero task quantity adds
		// that quantity, and any other item adds its weight to the weight-product sum. Example: (5
		// kg, qty 0) and (2 kg, qty 3) give a total of 7, weight product 5 and quantity 3.
		double taskWeightProductWeight = 0;
		double taskQuantityOtherProduct = 0;
		double taskWeight = 0;
		Iterator<TaskOrderItem> taskOrderItemIterator = taskOrderItemList
				.iterator();
		while (taskOrderItemIterator.hasNext()) {
			TaskOrderItem taskOrderItem = taskOrderItemIterator.next();
			if (taskOrderItem.getTaskWeight() != null) {
				taskWeight += taskOrderItem.getTaskWeight();
			}
			// A quantity of 0 counts as no quantity, so that item is treated as weight-based.
			if ((taskOrderItem.getTaskQuantity() != null) && (taskOrderItem.getTaskQuantity().doubleValue() != 0)) {
				taskQuantityOtherProduct += taskOrderItem.getTaskQuantity();
			} else {
				if (taskOrderItem.getTaskWeight() != null) {
					taskWeightProductWeight += taskOrderItem.getTaskWeight();
				}
			}
		}
		tfTaskWeightWeightProduct.setText(String.format("%,.3f", taskWeightProductWeight));
		tfTaskQuantityOtherProduct.setText(String.format("%,.3f", taskQuantityOtherProduct));
		tfTaskWeight.setText(String.format("%,.3f", taskWeight));

		// Applies the same split as the task sums above to the list loaded by doc order id.
		double orderWeightProductWeight = 0;
		double orderQuantityOtherProduct = 0;
		double orderWeight = 0;
		Iterator<TaskOrderItem> orderTaskOrderItemIterator = orderTaskOrderItemList
				.iterator();
		while (orderTaskOrderItemIterator.hasNext()) {
			TaskOrderItem orderTaskOrderItem = orderTaskOrderItemIterator.next();
			if (orderTaskOrderItem.getTaskWeight() != null) {
				orderWeight += orderTaskOrderItem.getTaskWeight();
			}
			if ((orderTaskOrderItem.getTaskQuantity() != null) && (orderTaskOrderItem.getTaskQuantity().doubleValue() != 0)) {
				orderQuantityOtherProduct += orderTaskOrderItem.getTaskQuantity();
			} else {
				if (orderTaskOrderItem.getTaskWeight() != null) {
					orderWeightProductWeight += orderTaskOrderItem.getTaskWeight();
				}
			}
		}
		tfOrderWeightWeightProduct.setText(String.format("%,.3f", orderWeightProductWeight));
		tfOrderQuantityOtherProduct.setText(String.format("%,.3f", orderQuantityOtherProduct));
		tfOrderWeight.setText(String.format("%,.3f", orderWeight));
	}

    /**
     * Writes the write-off table to a new file in the system temp folder, named from the prefix
     * plus a generated part, and opens it with the program the desktop associates with .xlsx. I/O
     * failures are rethrown unchecked.
     */
    public void handleExportControlListItems(ActionEvent actionEvent) {
		File file = null;
		try {
			file = File.createTempFile("ControlListItems", ".xlsx");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (file != null) {
			ExcelExporter.exportToExcel(file, tblControlListItems);
			//Открытие файла
			Desktop desktop = Desktop.getDesktop();
			try {
				desktop.open(file);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Lets the user change the write-off table's columns. The flags are forced to list-view-only
	 * and not selectable while the dialog is open, and restored on both outcomes so the metadata
	 * keeps its earlier values.
	 */
	public void handleListSettingsControlListItems(ActionEvent actionEvent) {
		ModelMetaData md = tblControlListItems.getMetaData();
		boolean oldListViewOnly = md.isListViewOnly();
		boolean oldSelectable = md.isSelectable();
		md.setListViewOnly(true);
		md.setSelectable(false);
		ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(stage, md);

		dlg.showAndWait();
		if (dlg.getResult() == ButtonType.OK) {
			// The dialog may return another metadata object, so the saved flags are put back on
			// that object too.
			md = dlg.getModelMetaData();
			md.setListViewOnly(oldListViewOnly);
			md.setSelectable(oldSelectable);
			// The rows are copied with the copy constructor before init rebuilds the table with
			// the new metadata, then added back afterwards.
			List<ControlListItemHistory> controlListItemHistories = new ArrayList<>();
			for(ControlListItemHistory controlListItemHistory :  tblControlListItems.getItems()) {
				controlListItemHistories.add(new ControlListItemHistory(controlListItemHistory));
			}
			tblControlListItems.init(md, this);
			tblControlListItems.getItems().addAll(controlListItemHistories);
			tblControlListItems.refresh();
			tblControlListItems.updateWidth(tblControlListItems.getWidth());
			tblControlListItems.setCursor(Cursor.DEFAULT);
			// The changed settings are posted under the save tag; the result only matters if it
			// fails, in which case responseError shows the reason.
			PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, PlacementHistoryViewController.REQ_SAVE_MODELMETADATA);
			req.makeRequest();
		}  else {
			md.setListViewOnly(oldListViewOnly);
			md.setSelectable(oldSelectable);
		}

	}

	/**
	 * Same export as for the write-off table, applied to the tare table with the prefix Tare.
	 */
	public void handleExportTare(ActionEvent actionEvent) {
		File file = null;
		try {
			file = File.createTempFile("Tare", ".xlsx");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (file != null) {
			ExcelExporter.exportToExcel(file, tblTare);
			//Открытие файла
			Desktop desktop = Desktop.getDesktop();
			try {
				desktop.open(file);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Same settings flow as for the write-off table: force the flags, show the dialog, restore the
	 * flags, rebuild the table with copied TaskTare rows and post the metadata.
	 */
	public void handleListSettingsTare(ActionEvent actionEvent) {
		ModelMetaData md = tblTare.getMetaData();
		boolean oldListViewOnly = md.isListViewOnly();
		boolean oldSelectable = md.isSelectable();
		md.setListViewOnly(true);
		md.setSelectable(false);
		ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(stage, md);

		dlg.showAndWait();
		if (dlg.getResult() == ButtonType.OK) {
			md = dlg.getModelMetaData();
			md.setListViewOnly(oldListViewOnly);
			md.setSelectable(oldSelectable);
			List<TaskTare> taskTares = new ArrayList<>();
			for(TaskTare taskTare : tblTare.getItems()) {
				taskTares.add(new TaskTare(taskTare));
			}
			tblTare.init(md, this);
			tblTare.getItems().addAll(taskTares);
			tblTare.refresh();
			tblTare.updateWidth(tblTare.getWidth());
			tblTare.setCursor(Cursor.DEFAULT);
			PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, PlacementHistoryViewController.REQ_SAVE_MODELMETADATA);
			req.makeRequest();
		}  else {
			md.setListViewOnly(oldListViewOnly);
			md.setSelectable(oldSelectable);
		}

	}

	/**
	 * Exports the confirmed pick list table with the prefix ConfirmPickListItems.
	 */
	public void handleExportConfirmPickListItems(ActionEvent actionEvent) {
		File file = null;
		try {
			file = File.createTempFile("ConfirmPickListItems", ".xlsx");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (file != null) {
			ExcelExporter.exportToExcel(file, tblConfirmPickListItems);
			//Открытие файла
			Desktop desktop = Desktop.getDesktop();
			try {
				desktop.open(file);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Settings flow for the confirmed pick list table, copying PickListItem rows across the
	 * re-init.
	 */
	public void handleListSettingsConfirmPickListItems(ActionEvent actionEvent) {
		ModelMetaData md = tblConfirmPickListItems.getMetaData();
		boolean oldListViewOnly = md.isListViewOnly();
		boolean oldSelectable = md.isSelectable();
		md.setListViewOnly(true);
		md.setSelectable(false);
		ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(stage, md);

		dlg.showAndWait();
		if (dlg.getResult() == ButtonType.OK) {
			md = dlg.getModelMetaData();
			md.setListViewOnly(oldListViewOnly);
			md.setSelectable(oldSelectable);
			List<PickListItem> pickListItems = new ArrayList<>();
			for(PickListItem pickListItem : tblConfirmPickListItems.getItems()) {
				pickListItems.add(new PickListItem(pickListItem));
			}
			tblConfirmPickListItems.init(md, this);
			tblConfirmPickListItems.getItems().addAll(pickListItems);
			tblConfirmPickListItems.refresh();
			tblConfirmPickListItems.updateWidth(tblConfirmPickListItems.getWidth());
			tblConfirmPickListItems.setCursor(Cursor.DEFAULT);
			PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, PlacementHistoryViewController.REQ_SAVE_MODELMETADATA);
			req.makeRequest();
		}  else {
			md.setListViewOnly(oldListViewOnly);
			md.setSelectable(oldSelectable);
		}

	}

	/**
	 * Exports the cancelled pick list table with the prefix CancelPickListItems.
	 */
	public void handleExportCancelPickListItems(ActionEvent actionEvent) {
		File file = null;
		try {
			file = File.createTempFile("CancelPickListItems", ".xlsx");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (file != null) {
			ExcelExporter.exportToExcel(file, tblCancelPickListItems);
			//Открытие файла
			Desktop desktop = Desktop.getDesktop();
			try {
				desktop.open(file);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Settings flow for the cancelled pick list table; its metadata comes from the cancel key set
	 * in init.
	 */
	public void handleListSettingsCancelPickListItems(ActionEvent actionEvent) {
		ModelMetaData md = tblCancelPickListItems.getMetaData();
		boolean oldListViewOnly = md.isListViewOnly();
		boolean oldSelectable = md.isSelectable();
		md.setListViewOnly(true);
		md.setSelectable(false);
		ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(stage, md);

		dlg.showAndWait();
		if (dlg.getResult() == ButtonType.OK) {
			md = dlg.getModelMetaData();
			md.setListViewOnly(oldListViewOnly);
			md.setSelectable(oldSelectable);
			List<PickListItem> pickListItems = new ArrayList<>();
			for(PickListItem pickListItem : tblCancelPickListItems.getItems()) {
				pickListItems.add(new PickListItem(pickListItem));
			}
			tblCancelPickListItems.init(md, this);
			tblCancelPickListItems.getItems().addAll(pickListItems);
			tblCancelPickListItems.refresh();
			tblCancelPickListItems.updateWidth(tblCancelPickListItems.getWidth());
			tblCancelPickListItems.setCursor(Cursor.DEFAULT);
			PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, PlacementHistoryViewController.REQ_SAVE_MODELMETADATA);
			req.makeRequest();
		}  else {
			md.setListViewOnly(oldListViewOnly);
			md.setSelectable(oldSelectable);
		}
	}

	/**
	 * Exports the pick list tare table with the prefix PickListTareItems.
	 */
	public void handleExportPickListTareItems(ActionEvent actionEvent) {
		File file = null;
		try {
			file = File.createTempFile("PickListTareItems", ".xlsx");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (file != null) {
			ExcelExporter.exportToExcel(file, tblPickListTareItems);
			//Открытие файла
			Desktop desktop = Desktop.getDesktop();
			try {
				desktop.open(file);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Settings flow for the pick list tare table, copying PickListTareItem rows across the
	 * re-init.
	 */
	public void handleListSettingsPickListTareItems(ActionEvent actionEvent) {
		ModelMetaData md = tblPickListTareItems.getMetaData();
		boolean oldListViewOnly = md.isListViewOnly();
		boolean oldSelectable = md.isSelectable();
		md.setListViewOnly(true);
		md.setSelectable(false);
		ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(stage, md);

		dlg.showAndWait();
		if (dlg.getResult() == ButtonType.OK) {
			md = dlg.getModelMetaData();
			md.setListViewOnly(oldListViewOnly);
			md.setSelectable(oldSelectable);
			List<PickListTareItem> pickListTareItems = new ArrayList<>();
			for(PickListTareItem pickListTareItem : tblPickListTareItems.getItems()) {
				pickListTareItems.add(new PickListTareItem(pickListTareItem));
			}
			tblPickListTareItems.init(md, this);
			tblPickListTareItems.getItems().addAll(pickListTareItems);
			tblPickListTareItems.refresh();
			tblPickListTareItems.updateWidth(tblPickListTareItems.getWidth());
			tblPickListTareItems.setCursor(Cursor.DEFAULT);
			PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, PlacementHistoryViewController.REQ_SAVE_MODELMETADATA);
			req.makeRequest();
		}  else {
			md.setListViewOnly(oldListViewOnly);
			md.setSelectable(oldSelectable);
		}
	}
}
