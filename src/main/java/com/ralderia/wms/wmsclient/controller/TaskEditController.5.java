package com.ralderia.wms.wmsclient.controller;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.AssignmentType;
import com.ralderia.wms.common.model.ControlList;
import com.ralderia.wms.common.model.ControlListItem;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.ListEqualsUtils;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.PickListItemExpense;
import com.ralderia.wms.common.model.PickListItemType;
import com.ralderia.wms.common.model.PickListTareItem;
import com.ralderia.wms.common.model.PickListTareItemExpense;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StepType;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskEntity;
import com.ralderia.wms.common.model.TaskOrderItem;
import com.ralderia.wms.common.model.TaskTare;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.FinishGatheringDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.FinishGatheringEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetPickListItemsExpenseForInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.GetPickListTareItemsForInvoiceTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskEntityForInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskForInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskOrderItemForDocOrderListRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskOrderItemForInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskTareForInvoiceListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.SearchableTablePane;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;

import okhttp3.ResponseBody;
import org.apache.poi.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the task edit dialog. Every network response arrives through responseDone and is
 * dispatched by its request key. The keys are checked one after another, so exactly one block
 * matches each response.
 */
public class TaskEditController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {

	private final Logger logger = LoggerFactory.getLogger(TaskEditController.class);

	@FXML
	private ModelTable<Assignment> tblAssignments;

	@FXML
	private ModelTable<TaskEntity> tblDocOrderEntities;

	@FXML
	private SearchableTablePane<TaskOrderItem> tblTaskOrderItems;

	@FXML
	private ModelTable<TaskTare> tblTare;

	@FXML
	private SearchableTablePane<PickListItemExpense> tblPickListItemsAfterControl;

	@FXML
	private ModelTable<PickListTareItemExpense> tblPickListTareItems;

	@FXML
	private SearchableTablePane<ControlListItem> tblControlListItems;

	@FXML
	private TextField tfTaskEntityWeight;

	@FXML
	private TextField tfOrderEntityWeight;

	@FXML
	private TextField tfTaskTareWeight;

	@FXML
	private TextField tfOrderTareWeight;

	@FXML
	private Button bnAddAssignment;

	@FXML
	private Button bnAddTaskEmployeeWork;

	@FXML
	private Button bnAddDocOrderEntity;

	@FXML
	private Button bnFinishGathering;

	@FXML
	private Button bnFinishGatheringAfterControl;

	@FXML
	private Button bnFinishControlWithoutCorrection;

	@FXML
	private Button bnFinishControlWithCorrection;

	@FXML
	private IntegerSpinner spIntTareQuantity;

	@FXML
	private DoubleSpinner spTareWeight;

	@FXML
	private DoubleSpinner spQuantityAfterControl;

	@FXML
	private IntegerSpinner spIntQuantityAfterControl;

	private PickListItem currentPickListItemAfterControl;
	private PickListItem changedPickListItemAfterControl;

	private Integer afterControlIntValue;
	private Double afterControlDoubleValue;

	private PickListTareItem currentPickListTareItem;
	private PickListTareItem changedPickListTareItem;

	private Integer tareIntValue;
	private Double tareWeightValue;

	@FXML
	private DoubleSpinner spQuantityControl;

	@FXML
	private IntegerSpinner spIntQuantityControl;

	@FXML
	private ComboBox<Entity> cbEntityControl;

	@FXML
	private CheckBox cbScanAllProduct;

	@FXML
	private TextField tfStartTotalWeight;

	@FXML
	private DoubleSpinner spFinishTotalWeight;

	@FXML
	private Button bnControlListItemAdd;

	private ControlListItem currentControlListItem;
	private ControlListItem changedControlListItem;
	private Entity currentEntityControl;

	private Integer controlIntValue;
	private Double controlDoubleValue;

	@FXML
	private TabPane tabPane;

	@FXML
	private Tab pickListTab;

	@FXML
	private Tab pickListTareTab;

	@FXML
	private Tab pickListAfterControlTab;

	@FXML
	private Tab controlListTab;

	private DocOrderInvoice invoice;
	private DocOrder docOrder;
	private Task task;

	private List<TaskOrderItem> taskOrderItemList;
	private List<TaskOrderItem> orderTaskOrderItemList;
	private List<TaskEntity> taskEntityList;
	private List<TaskTare> taskTareList;

	private List<PickListItemExpense> pickListItemExpenseList;
	private List<PickListItemExpense> pickListItemExpenseAfterControlList;
	private List<PickListTareItemExpense> pickListTareItemExpenseList;
	private ControlList controlList;

	private AbstractEditDialog stage;

	private Employee currEmployee;

	private boolean permissionAssignmentToAdd;
	private boolean permissionDocOrderEntityToAdd;
	private boolean permissionControlListItemToEdit;
	private boolean permissionControlListItemToDelete;

	/**
	 * Counts responses still outstanding in the current batch. A CountDownLatch cannot be raised,
	 * so every new batch replaces it with a fresh latch of the remaining count plus the number of
	 * requests about to be sent. Each handled response counts down once, and work that needs the
	 * whole batch runs only when the count reaches zero.
	 */
	private CountDownLatch requestsToSent;
	private boolean inUnderdeliveryStoragearea;

	private boolean isProductWeighing;
	/**
	 * Holds gathered area ids as text. It is tested by substring when entity rows are filtered for
	 * product weighing.
	 */
	private StringBuilder sbGathering = new StringBuilder("");

	private ListEqualsUtils listEqualsUtils = new ListEqualsUtils<>();

	public void responseDone(Object resultInstance, String reqKey) {

		if (reqKey.equals("get_docorder")) {
			this.docOrder = (DocOrder) resultInstance;
			this.requestsToSent.countDown();
			Platform.runLater(() -> {
				GetTaskForInvoiceRequest req = new GetTaskForInvoiceRequest(invoice.getId(), this, "task_invoice");
				// The chained task request counts as one more outstanding response. This is built
				// after the docorder response has counted down, so the new latch holds the
				// remaining count plus one.
				this.requestsToSent = new CountDownLatch((int) this.requestsToSent.getCount() + 1);
				req.makeRequest();
			});
		}

		if (reqKey.equals("task_invoice")) {
			// The task's invoice is given the doc order loaded just before, so later code can
			// reach warehouse settings through task.getInvoice().getDocOrder().
			this.task = (Task) resultInstance;
			task.getInvoice().setDocOrder(this.docOrder);
			logger.debug("Task loaded");
			bnAddAssignment.setDisable(false);
			bnAddTaskEmployeeWork.setDisable(false);
			bnAddDocOrderEntity.setDisable(false);
			this.requestsToSent.countDown();
			Platform.runLater(() -> {
				ObservableList<Assignment> assignmentrows = FXCollections
						.observableArrayList(task.getAssignments());
				setAssignmentRowNum(assignmentrows);
				if (!listEqualsUtils.listEquals(tblAssignments.getItems(), assignmentrows)) {
					tblAssignments.getItems().clear();
					tblAssignments.setItems(assignmentrows);
					tblAssignments.refresh();
					tblAssignments.updateWidth(this.tblAssignments.getWidth());
					tblAssignments.setCursor(Cursor.DEFAULT);
				}

				tblTaskEmployeeWorksUpdateData();

				if (permissionAssignmentToAdd && anyStepsSetEmployeeAllow() && !inUnderdeliveryStoragearea) {
					bnAddAssignment.setVisible(true);
				} else {
					bnAddAssignment.setVisible(false);
				}
				this.tfTaskEntityWeight.setText(
						this.task.getTaskEntityWeight() != null ? String.format("%.3f", this.task.getTaskEntityWeight())
								: "");
				this.tfOrderEntityWeight
						.setText(this.task.getOrderEntityWeight() != null
								? String.format("%.3f", this.task.getOrderEntityWeight())
								: "");
				this.tfTaskTareWeight
						.setText(this.task.getTaskTareWeight() != null
								? String.format("%.3f", this.task.getTaskTareWeight())
								: "");
				this.tfOrderTareWeight
						.setText(this.task.getOrderTareWeight() != null
								? String.format("%.3f", this.task.getOrderTareWeight())
								: "");
				// In any of these invoice statuses the task can no longer be edited here, so the
				// dialog closes with OK.
				if (this.task.getInvoice().getStatus().getId().equals("FINISH")
						|| this.task.getInvoice().getStatus().getId().equals("FINISH_ERROR")
						|| this.task.getInvoice().getStatus().getId().equals("SELECTED")
						|| this.task.getInvoice().getStatus().getId().equals("CONFIRMATION_SELECTION")
						|| this.task.getInvoice().getStatus().getId().equals("CONTROL_FINISH")
						|| this.task.getInvoice().getStatus().getId().equals("LOADED")) {
					this.stage.setResult(ButtonType.OK);
					this.stage.close();
				}
				if (this.task.getInvoice().getStatus().getId().equals("FOR_LOADING") || this.task.getInvoice()
						.getStatus().getId().equals("LOADING_PROCESS")) {
					bnAddDocOrderEntity.setVisible(false);
				}

				// Operation type 1 uses the "income" metadata and loads order items instead of
				// pick lists.
				if (invoice.getDocOrder().getOperationType() == 1) {
					tabPane.setVisible(true);
					GetTaskEntityForInvoiceListRequest taskEntityForInvoiceListRequest = new GetTaskEntityForInvoiceListRequest(
							invoice.getId(),
							this, "task_entity_invoice");
					GetTaskTareForInvoiceListRequest taskTareForInvoiceListRequest = new GetTaskTareForInvoiceListRequest(
							invoice.getId(),
							this, "task_tare_invoice");
					GetTaskOrderItemForInvoiceListRequest taskOrderItemForInvoiceListRequest = new GetTaskOrderItemForInvoiceListRequest(
							invoice.getId(),
							this, "task_order_item_invoice");
					GetTaskOrderItemForDocOrderListRequest taskOrderItemForDocOrderListRequest = new GetTaskOrderItemForDocOrderListRequest(
							invoice.getDocOrder().getId(),
							this, "task_order_item_docorder");
					// The increment must equal the number of makeRequest calls that follow, here
					// four. Otherwise viewWeight either never runs or runs before all lists
					// arrive.
					requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 4);
					taskEntityForInvoiceListRequest.makeRequest();
					taskTareForInvoiceListRequest.makeRequest();
					taskOrderItemForInvoiceListRequest.makeRequest();
					taskOrderItemForDocOrderListRequest.makeRequest();
				} else{
				
	                // An order with tare but no items has no pick list or control tabs. An order
	                // without tare has no tare tab.
	                if (docOrder.getTare().size() > 0 && docOrder.getItems().size() == 0 ) {
	                    tabPane.getTabs().remove(pickListTab);
	                    tabPane.getTabs().remove(controlListTab);
	                    tabPane.getTabs().remove(pickListAfterControlTab);
	                }
	                if (docOrder.getTare().size() == 0 ) {
	                    tabPane.getTabs().remove(pickListTareTab);
	                }
				
				tabPane.setVisible(true);
				if (this.invoice.getStatus().getId().equals("FOR_CONTROL") || this.invoice.getStatus().getId()
						.equals("CONTROL_PROCESS")) {
					// Before the lists are reloaded, remember the selected after-control item and
					// its spinner values. The reload handler uses them to reselect the row and
					// restore the input.
					afterControlIntValue = null;
					afterControlDoubleValue = null;
					if (this.currentPickListItemAfterControl != null) {
						this.changedPickListItemAfterControl = this.currentPickListItemAfterControl;
						this.afterControlIntValue = this.spIntQuantityAfterControl.getValue();
						this.afterControlDoubleValue = this.spQuantityAfterControl.getValue();
					} else {
						this.currentPickListItemAfterControl = (PickListItem) tblPickListItemsAfterControl
								.getModelTable()
								.getSelectionModel()
								.getSelectedItem();
					}
					GetTaskEntityForInvoiceListRequest taskEntityForInvoiceListRequest = new GetTaskEntityForInvoiceListRequest(
							invoice.getId(), this, "task_entity_invoice");
					GetTaskTareForInvoiceListRequest taskTareForInvoiceListRequest = new GetTaskTareForInvoiceListRequest(
							invoice.getId(), this, "task_tare_invoice");
					GetPickListItemsExpenseForInvoiceRequest pickListItemsExpenseForInvoiceRequest = new GetPickListItemsExpenseForInvoiceRequest(
							invoice.getId(), PickListItemType.GATHERING.asInt(), this,
							"invoice_pick_list_item_list");
					GetTaskOrderItemForDocOrderListRequest taskOrderItemForDocOrderListRequest = new GetTaskOrderItemForDocOrderListRequest(
							invoice.getDocOrder().getId(), this, "task_order_item_docorder");
					GetPickListTareItemsForInvoiceTypeRequest pickListTareItemsExpenseForInvoiceRequest = new GetPickListTareItemsForInvoiceTypeRequest(
							invoice.getId(), PickListItemType.GATHERING.asInt(), this,
							"invoice_pick_list_tare_item_list");

					// Five requests follow, so the latch grows by five. The order-item request for
					// the doc order is only sent in the control statuses.
					requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 5);
					taskEntityForInvoiceListRequest.makeRequest();
					taskTareForInvoiceListRequest.makeRequest();
					pickListItemsExpenseForInvoiceRequest.makeRequest();
					taskOrderItemForDocOrderListRequest.makeRequest();
					pickListTareItemsExpenseForInvoiceRequest.makeRequest();
				} else {
					// Same as the after-control branch above, but for the selected tare item and
					// its spinners.
					tareIntValue = null;
					tareWeightValue = null;
					if (this.currentPickListTareItem != null) {
						this.changedPickListTareItem = this.currentPickListTareItem;
						this.tareIntValue = this.spIntTareQuantity.getValue();
						this.tareWeightValue = this.spTareWeight.getValue();
					} else {
						this.currentPickListTareItem = (PickListTareItem) tblPickListTareItems.getSelectionModel()
								.getSelectedItem();
					}
					GetTaskEntityForInvoiceListRequest taskEntityForInvoiceListRequest = new GetTaskEntityForInvoiceListRequest(
							invoice.getId(), this, "task_entity_invoice");
					GetTaskTareForInvoiceListRequest taskTareForInvoiceListRequest = new GetTaskTareForInvoiceListRequest(
							invoice.getId(), this, "task_tare_invoice");
					GetPickListItemsExpenseForInvoiceRequest pickListItemsExpenseForInvoiceRequest = new GetPickListItemsExpenseForInvoiceRequest(
							invoice.getId(), PickListItemType.GATHERING.asInt(), this,
							"invoice_pick_list_item_list");
					GetPickListTareItemsForInvoiceTypeRequest pickListTareItemsExpenseForInvoiceRequest = new GetPickListTareItemsForInvoiceTypeRequest(
							invoice.getId(), PickListItemType.GATHERING.asInt(), this,
							"invoice_pick_list_tare_item_list");
					// Four requests follow. Keep this number in step with the calls below.
					requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 4);
					taskEntityForInvoiceListRequest.makeRequest();
					taskTareForInvoiceListRequest.makeRequest();
					pickListItemsExpenseForInvoiceRequest.makeRequest();
					pickListTareItemsExpenseForInvoiceRequest.makeRequest();
				}

				if (invoice.isControlExecutable()) {
					// Reloading the control entities resets the combo box selection, so the
					// previous entity is kept aside and reselected.
					Entity entity = this.currentEntityControl;
					loadEntityControlList();
					if (entity != null)
						cbEntityControl.getSelectionModel().select(entity);
				}
			  }
			});
		}

		if (reqKey.equals("task_order_item_invoice")) {
			this.taskOrderItemList = (List<TaskOrderItem>) resultInstance;
			ObservableList<TaskOrderItem> rows = FXCollections.observableList(taskOrderItemList);
			setItemRowNum(rows);
			this.requestsToSent.countDown();
			logger.debug("Task order items loaded");
			Platform.runLater(() -> {
				ModelMetaData metaData = ModelMetaDataCache.getInstance().get("task_order_item_income");
				tblTaskOrderItems.init(metaData, this);
				tblTaskOrderItems.setItems(rows);
				tblTaskOrderItems.getModelTable().updateWidth(tblTaskOrderItems.getWidth());
				tblTaskOrderItems.getModelTable().setCursor(Cursor.DEFAULT);
				// Weights are shown only once this is the last response of the batch.
				if (requestsToSent.getCount() == 0) {
					viewWeight();
				}
			});
		}

		if (reqKey.equals("task_order_item_docorder")) {
			this.orderTaskOrderItemList = (List<TaskOrderItem>) resultInstance;
			this.requestsToSent.countDown();
			logger.debug("Order task order items loaded");
			// For operation type 1, whichever of the two order-item responses arrives last
			// triggers viewWeight.
			if (invoice.getDocOrder().getOperationType() == 1 && requestsToSent.getCount() == 0) {
				viewWeight();
			}
		}

		if (reqKey.equals("task_tare_invoice")) {
			this.taskTareList = (List<TaskTare>) resultInstance;
			setTareRowNum(taskTareList);
			this.requestsToSent.countDown();
			Platform.runLater(() -> {
				ObservableList<TaskTare> taskTarerows = FXCollections.observableArrayList(taskTareList);
				if (!listEqualsUtils.listEquals(tblTare.getItems(), taskTarerows)) {
					tblTare.getItems().clear();
					tblTare.setItems(taskTarerows);
					tblTare.refresh();
				}
				tblTare.updateWidth(tblTare.getWidth());
				tblTare.setCursor(Cursor.DEFAULT);
			});
			logger.debug("Task tare loaded");
		}

		if (reqKey.equals("task_entity_invoice")) {
			this.taskEntityList = (List<TaskEntity>) resultInstance;
			this.requestsToSent.countDown();
			Platform.runLater(() -> {
				if (isProductWeighing) {
					// Hide entities gathered by another employee or having pick list items outside the gathered areas
					for (int i = this.taskEntityList.size() - 1; i >= 0; i--) {
						Assignment assignment = getAssignmentByEntity(this.taskEntityList.get(i).getEntity(),
								StepType.CONFIGURATION, AssignmentType.GATHERING);
						if (assignment != null) {
							if (assignment.getEmployee() == null || assignment.getEmployee().getId()
									.equals(this.currEmployee.getId())) {
								for (PickListItem pickListItem : assignment.getPickList().getItems()) {
									// An area counts as gathered when its id text occurs anywhere
									// in sbGathering. One ungathered area is enough to hide the
									// entity.
									if (sbGathering.toString().indexOf(pickListItem.getArea().getId().toString()) < 0) {
										  this.taskEntityList.remove(this.taskEntityList.get(i));
										  break;
									}
								}
							} else {
								this.taskEntityList.remove(this.taskEntityList.get(i));
							}
						}
					}
				}
				ModelMetaData metaData;
				if (this.docOrder.getOperationType() == 1) {
					metaData = ModelMetaDataCache.getInstance().get("taskentity_income");
				} else {
					metaData = ModelMetaDataCache.getInstance().get("taskentity_expense");
				}
				if (inUnderdeliveryStoragearea) {
					tblDocOrderEntities.init(metaData, this, true);
				} else {
					tblDocOrderEntities.init(metaData, this);
				}
				ObservableList<TaskEntity> entityrows = FXCollections.observableArrayList(taskEntityList);
				if (!listEqualsUtils.listEquals(tblDocOrderEntities.getItems(), entityrows)) {
					tblDocOrderEntities.getItems().clear();
					tblDocOrderEntities.setItems(entityrows);
					tblDocOrderEntities.refresh();
				}
				tblDocOrderEntities.updateWidth(tblDocOrderEntities.getWidth());
				tblDocOrderEntities.setCursor(Cursor.DEFAULT);
				// This flag is recomputed on every entity load. The pick-list handler reads it, so
				// it sees the value left by the last entity load.
				permissionDocOrderEntityToAdd = false;
				if (this.currEmployee.havePermission(metaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
					permissionDocOrderEntityToAdd = true;
				}
				if (!permissionDocOrderEntityToAdd || inUnderdeliveryStoragearea
						|| this.task.getAssignments().size() == 0) {
					bnAddDocOrderEntity.setVisible(false);
				}
				// The start total weight shows the weight of the entity currently chosen for
				// control, if that entity is still in the list.
				if (this.currentEntityControl != null && this.taskEntityList != null) {
					for (TaskEntity taskEntity : this.taskEntityList) {
						if (taskEntity.getEntity().getId().equals(this.currentEntityControl.getId())) {
							this.tfStartTotalWeight
									.setText(
											taskEntity.getEntityWeight() != null
													? String.format("%.3f",
													taskEntity.getEntityWeight()) : "");
							break;
						}
					}
				}
			});
			logger.debug("Task entities loaded");
		}

		if (reqKey.equals("invoice_pick_list_item_list")) {
			List<PickListItemExpense> resp = (List<PickListItemExpense>) resultInstance;
			this.pickListItemExpenseList = new ArrayList<>();
			this.pickListItemExpenseAfterControlList = new ArrayList<>();
			for (PickListItemExpense pickListItemExpense : resp) {
				// Pick-list items are split by the after-control flag. Only the after-control list
				// gets row numbers here.
				if (pickListItemExpense.isAfterControl()) {
					this.pickListItemExpenseAfterControlList.add(pickListItemExpense);
				} else {
					this.pickListItemExpenseList.add(pickListItemExpense);
				}
			}
			setPickItemRowNum(this.pickListItemExpenseAfterControlList); 
			
			if (this.task.getInvoice().getStatus().getId().equals("FOR_CONTROL") || this.task.getInvoice()
					.getStatus()
					.getId().equals("CONTROL_PROCESS")) {
				// During control, the add-entity button appears only when there are after-control
				// items, the user has write permission and the storage area is not under-delivery.
				if (this.pickListItemExpenseAfterControlList.size() == 0) {
					bnAddDocOrderEntity.setVisible(false);
				} else if (permissionDocOrderEntityToAdd && !inUnderdeliveryStoragearea) {
					bnAddDocOrderEntity.setVisible(true);
				}
			}
			this.requestsToSent.countDown();
			logger.debug("Task pick list items loaded");
			Platform.runLater(() -> {
				loadGatheringAreas();

				ObservableList<PickListItemExpense> pickListItemExpenseAfterControlrows = FXCollections
						.observableArrayList(
								this.pickListItemExpenseAfterControlList);
				if (!listEqualsUtils.listEquals(tblPickListItemsAfterControl.getItems(),
						pickListItemExpenseAfterControlrows)) {
					tblPickListItemsAfterControl.getItems().clear();
					tblPickListItemsAfterControl.setItems(pickListItemExpenseAfterControlrows);
					tblPickListItemsAfterControl.refresh();
					if (this.currentPickListItemAfterControl != null) {
						this.changedPickListItemAfterControl = null;
						selectPickListItemAfterControlById(this.currentPickListItemAfterControl.getId());
						// A saved value is restored only into a spinner that is empty or zero.
						// Input the user made during the reload is never overwritten. Comparing an
						// int with 0.000001 simply means it is non-zero.
						if ((spIntQuantityAfterControl.getValue() == null || spIntQuantityAfterControl.getValue()==0)
								&& this.afterControlIntValue != null
								&& Math.abs(this.afterControlIntValue.intValue()) > 0.000001) {
							spIntQuantityAfterControl.getValueFactory().setValue(this.afterControlIntValue);
						}
						if ((spQuantityAfterControl.getValue() == null
								|| Math.abs(spQuantityAfterControl.getValue()) < 0.000001)
								&& this.afterControlDoubleValue != null
								&& Math.abs(this.afterControlDoubleValue) > 0.000001) {
							spQuantityAfterControl.getValueFactory().setValue(this.afterControlDoubleValue);
						}
					}
					viewGatheringAfterControlWeight();
				} else {
					// If the rows did not change, the table is left alone and only the current
					// item's parameters are refreshed.
					updateCurrentPickListItemAfterControlParams();
				}
				// The finish-after-control button is shown only when there is at least one
				// after-control row.
				bnFinishGatheringAfterControl.setVisible(pickListItemExpenseAfterControlrows.size() > 0);
			});
		}

		if (reqKey.equals("invoice_pick_list_tare_item_list")) {
			List<PickListTareItemExpense> resp = (List<PickListTareItemExpense>) resultInstance;
			this.pickListTareItemExpenseList = new ArrayList<>();
			for (PickListTareItemExpense pickListItemExpense : resp) {
				// Only tare items gathered before control are listed.
				if (!pickListItemExpense.isAfterControl()) {
					this.pickListTareItemExpenseList.add(pickListItemExpense);
				}
			}
			setPickTareItemRowNum(this.pickListTareItemExpenseList);
			this.requestsToSent.countDown();
			logger.debug("Task pick list tare items loaded");
			Platform.runLater(() -> {
				ModelMetaData metaData = ModelMetaDataCache.getInstance().get("picklisttareitem_expense_short");
				tblPickListTareItems.init(metaData, this);
				ObservableList<PickListTareItemExpense> pickListItemExpenserows = FXCollections
						.observableArrayList(this.pickListTareItemExpenseList);
				if (!listEqualsUtils.listEquals(tblPickListTareItems.getItems(), pickListItemExpenserows)) {
					tblPickListTareItems.getItems().clear();
					tblPickListTareItems.setItems(pickListItemExpenserows);
					tblPickListTareItems.updateWidth(this.tblPickListTareItems.getWidth());
					tblPickListTareItems.setCursor(Cursor.DEFAULT);
					if (this.currentPickListTareItem != null) {
						this.changedPickListTareItem = null;
						selectPickListTareItemById(this.currentPickListTareItem.getId());
						if ((spIntTareQuantity.getValue() == null || spIntTareQuantity.getValue()==0)
								&& this.tareIntValue != null
								&& Math.abs(this.tareIntValue.intValue()) > 0.000001) {
							spIntTareQuantity.getValueFactory().setValue(this.tareIntValue);
						}
						if ((spTareWeight.getValue() == null || Math.abs(spTareWeight.getValue()) < 0.000001)
								&& this.tareWeightValue != null && Math.abs(this.tareWeightValue) > 0.000001) {
							spTareWeight.getValueFactory().setValue(this.tareWeightValue);
						}
					}
				} else {
					updateCurrentPickListTareItemParams();
				}
			});
		}

		if (reqKey.equals("controllist")) {
			this.controlList = (ControlList) resultInstance;
			setControlItemRowNum(this.controlList.getItems());
			this.requestsToSent.countDown();
			logger.debug("Control list loaded");
			Platform.runLater(() -> {
				bnFinishControlWithoutCorrection.setDisable(false);
				bnFinishControlWithCorrection.setDisable(false);
				// A non-null finish total weight means control is finished. New items can no
				// longer be added, and the spinner shows the stored weight, or 0 if none is
				// stored.
				if (this.controlList.getFinishTotalWeight() != null) {
					bnControlListItemAdd.setVisible(false);
				} else {
					bnControlListItemAdd.setVisible(true);
				}
				cbScanAllProduct.setSelected(
						this.controlList.getScanAllProduct() != null ? this.controlList.getScanAllProduct() : false);

				if (this.controlList.getFinishTotalWeight() != null) {
					this.spFinishTotalWeight.getValueFactory().setValue(this.controlList.getFinishTotalWeight());
				} else {
					this.spFinishTotalWeight.getValueFactory().setValue(0d);
				}

				if (this.permissionControlListItemToEdit && this.controlList.getFinishTotalWeight() == null) {
					boolean changeList = false;
					boolean allowWithoutCorrection = true;
					// An item with no order item was added during control. That alone requires a
					// correction and rules out finishing without one, so the scan stops at the
					// first such item.
					for (ControlListItem controlListItem : this.controlList.getItems()) {
						if (controlListItem.getOrderItem() == null) {
							changeList = true;
							allowWithoutCorrection = false;
							break;
						}
						// Items of unit type 2 are compared by weight and all others by quantity.
						// A difference above 0.000001 counts as a change, so floating-point noise
						// is ignored.
						if (controlListItem.getFinishProduct().getUnit().getUnitType() == 2) {
							if (Math.abs(controlListItem.getStartWeight() - controlListItem.getFinishWeight()) > 0.000001) {
								changeList = true;
							}

							// Products with dynamic weight still mark the list as changed above,
							// but they skip the upper-limit check.
							if (controlListItem.getFinishProduct().getWithDynamicWeight() != null
									&& controlListItem.getFinishProduct().getWithDynamicWeight())
								continue;

							// Example: item quantity 10 and finish weight 10.2 rule out finishing
							// without correction. That holds unless the warehouse allows
							// over-shipping and getValuePlusDelta(10) returns at least 10.2.
							double maxAllowWeight = controlListItem.getItemQuantity();
							if (this.task.getInvoice().getDocOrder().getWarehouse().isAllowMoreShipped()) {
								maxAllowWeight = controlListItem.getFinishProduct().getValuePlusDelta(maxAllowWeight);
							}
							if (controlListItem.getFinishWeight() > maxAllowWeight) {
								allowWithoutCorrection = false;
							}
						} else {
							if (Math.abs(controlListItem.getStartQuantity() - controlListItem.getFinishQuantity())
									> 0.000001) {
								changeList = true;
							}
							if (controlListItem.getFinishQuantity() > controlListItem.getItemQuantity()) {
								allowWithoutCorrection = false;
							}
						}
					}
					// While control is editable, this overrides the scan-all value that was loaded
					// from the server just above.
					cbScanAllProduct.setSelected(changeList);
					bnFinishControlWithoutCorrection.setVisible(allowWithoutCorrection);
					bnFinishControlWithCorrection.setVisible(changeList || !allowWithoutCorrection);
					// The finish weight can be edited only while at least one finish button is
					// shown.
					spFinishTotalWeight.setDisable(!bnFinishControlWithoutCorrection.isVisible()
							&& !bnFinishControlWithCorrection.isVisible());
				} else {
					bnFinishControlWithoutCorrection.setVisible(false);
					bnFinishControlWithCorrection.setVisible(false);
					spFinishTotalWeight.setDisable(true);
				}
				for (ControlListItem controlListItem : this.controlList.getItems()) {
					// Only items without an order item can be deleted, and only with delete
					// permission while control is unfinished.
					controlListItem.setSafeToDelete(permissionControlListItemToDelete
							&& this.controlList.getFinishTotalWeight() == null
							&& controlListItem.getOrderItem() == null);
				}

				ObservableList<ControlListItem> controlListItemExpenserows = FXCollections
						.observableArrayList(this.controlList.getItems());
				if (!listEqualsUtils.listEquals(tblControlListItems.getItems(), controlListItemExpenserows)) {
					tblControlListItems.clear();
					tblControlListItems.setItems(controlListItemExpenserows);
					tblControlListItems.getModelTable().updateWidth(tblControlListItems.getWidth());
					tblControlListItems.getModelTable().setCursor(Cursor.DEFAULT);
					tblControlListItems.refresh();
					if (this.currentControlListItem != null) {
						this.changedControlListItem = null;
						selectControlListItemById(this.currentControlListItem.getId());
						// Saved control values are written back only when they are non-zero.
						if (this.controlIntValue != null && this.controlIntValue != 0) {
							spIntQuantityControl.getValueFactory().setValue(this.controlIntValue);
						}
						if (this.controlDoubleValue != null && Math.abs(this.controlDoubleValue) > 0.000001) {
							spQuantityControl.getValueFactory().setValue(this.controlDoubleValue);
						}
					}
					viewControlWeight();
				} else {
					updateCurrentControlListItemParams();
				}
			});
		}

		if (reqKey.equals("task_entity_delete")) {
			this.requestsToSent.countDown();
			// Once the last outstanding save or delete returns, other clients are told through the
			// update endpoint that the task changed.
			if (this.requestsToSent.getCount() == 0) {
				Platform.runLater(() -> {
					Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
				});
			}
		}

		if ("assignment_save".equals(reqKey) ||
				"assignment_delete".equals(reqKey)) {
			this.requestsToSent.countDown();
			if (this.requestsToSent.getCount() == 0) {
				Platform.runLater(() -> {
					Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
				});
			}
		}

		if ("picklistitem_save".equals(reqKey)) {
			this.requestsToSent.countDown();
			if (this.requestsToSent.getCount() == 0) {
				Platform.runLater(() -> {
					// Gathering weights are recomputed only after every pick-list save of the
					// batch has returned.
					viewGatheringWeight();
					viewGatheringAfterControlWeight();
					Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
				});
			}
		}
		
		if ("picklisttareitem_save".equals(reqKey)) {
			this.requestsToSent.countDown();
			if (this.requestsToSent.getCount() == 0) {
				Platform.runLater(() -> {
					Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
				});
			}
		}

		if ("controllistitem_finishquantity_save".equals(reqKey)
				|| "controllistitem_save".equals(reqKey) || "controllistitem_delete".equals(reqKey)) {
			this.requestsToSent.countDown();
			if ("controllistitem_save".equals(reqKey)) {
			}
			if (this.requestsToSent.getCount() == 0) {
				Platform.runLater(() -> {
					viewControlWeight();
					Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
				});
			}
		}

		if (reqKey.equals("print_task_products")) {
			ResponseBody rb = (ResponseBody) resultInstance;
			Platform.runLater(() -> {
				try {
					// The PDF body is copied to a temporary file and opened with the desktop's
					// default viewer. An IOException is rethrown unchecked on the FX thread.
					InputStream initialStream = rb.byteStream();
					File targetFile = File.createTempFile("task_products", ".pdf");
					OutputStream outStream = null;
					outStream = new FileOutputStream(targetFile);
					byte[] buffer = new byte[8 * 1024];
					int bytesRead;
					while ((bytesRead = initialStream.read(buffer)) != -1) {
						outStream.write(buffer, 0, bytesRead);
					}
					IOUtils.closeQuietly(initialStream);
					IOUtils.closeQuietly(outStream);
					Desktop desktop = Desktop.getDesktop();
					desktop.open(targetFile);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});
		}

		if ("needandallowaddgathering".equals(reqKey)) {
			// The result must be non-null, since unboxing a null Boolean below throws.
			Boolean needAndAllowAddGathering = (Boolean) resultInstance;
			Boolean[] finalNeedAndAllowAddGathering = { needAndAllowAddGathering };
			Platform.runLater(() -> {
				boolean addGathering = finalNeedAndAllowAddGathering[0];
				if (addGathering) {
					AlertDialog dlg = new AlertDialog(stage, Alert.AlertType.CONFIRMATION,
							Translation.translate("docorder.addgathering.confirm"), ButtonType.YES,
							ButtonType.NO);
					dlg.showAndWait();
					// Any answer other than YES sends the finish request without extra gathering.
					if (!dlg.getResult().equals(ButtonType.YES)) {
						addGathering = false;
					}
				}
				// Product weighing finishes gathering for this employee, and otherwise for the
				// whole doc order. The button is disabled first so a second click cannot send the
				// request again.
				if (!isProductWeighing) {
					bnFinishGathering.setDisable(true);
					FinishGatheringDocOrderRequest req = new FinishGatheringDocOrderRequest(
							this.invoice.getDocOrder(),
							addGathering, this, "docorder_finishgathering");
					this.requestsToSent = new CountDownLatch((int) this.requestsToSent.getCount() + 1);
					req.makeRequest();
				} else {
					bnFinishGathering.setDisable(true);
					FinishGatheringEmployeeRequest req = new FinishGatheringEmployeeRequest(this.invoice.getDocOrder(),
							addGathering, this, "employee_finishgathering");
					this.requestsToSent = new CountDownLatch((int) this.requestsToSent.getCount() + 1);
					req.makeRequest();
				}
			});
		}

		if ("docorder_invoice_close".equals(reqKey)
				|| "docorder_close".equals(reqKey)
				|| "docorder_finishgathering".equals(reqKey) || "employee_finishgathering".equals(reqKey)
				|| "docorder_finishloading".equals(reqKey) || "docorder_finishcontrol".equals(reqKey)) {
			this.requestsToSent.countDown();
			ServerResponse resp = (ServerResponse) resultInstance;
			if (this.requestsToSent.getCount() == 0) {
				Platform.runLater(() -> {
					Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
					// If the server reports that selection is still in process after finishing
					// gathering, the dialog stays open and the button is enabled again. Every
					// other completion closes the dialog with OK.
					if (("docorder_finishgathering".equals(reqKey) || "employee_finishgathering".equals(reqKey))
							&& resp.getData() != null && resp.getData().equals("SELECTION_PROCESS")) {
						bnFinishGathering.setDisable(false);
					} else {
						this.stage.setResult(ButtonType.OK);
						this.stage.close();
					}
				});
			}
		}

		if ("assignment_finishcontrol_withcorrection".equals(reqKey) ||
				"assignment_finishcontrol".equals(reqKey)) {
			this.requestsToSent.countDown();
			if (this.requestsToSent.getCount() == 0) {
				Platform.runLater(() -> {
					Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
				});
			}
		}

		// While responses are still pending, this handler returns without waiting.
		if (this.requestsToSent.getCount() > 0) {
			return;
		}
		try {
			this.requestsToSent.await(15, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
