package com.ralderia.wms.wmsclient.controller;

import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.AssignmentType;
import com.ralderia.wms.common.model.ControlList;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.PickList;
import com.ralderia.wms.common.model.Step;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskEmployeeWork;
import com.ralderia.wms.common.model.TaskEntity;
import com.ralderia.wms.common.model.TaskOrderItem;
import com.ralderia.wms.common.model.TaskStepEmployee;
import com.ralderia.wms.common.model.TaskStepStatus;
import com.ralderia.wms.common.model.TaskTare;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteAssignmentRequest;
import com.ralderia.wms.wmsclient.net.request.DeleteTaskEntityRequest;
import com.ralderia.wms.wmsclient.net.request.PostAssignmentRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PrintTaskProductsRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.SearchableTablePane;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.AssignmentEditDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.TaskEmployeeWorkEditDialog;
import com.ralderia.wms.wmsclient.stage.TaskEntityAddDialog;
import com.ralderia.wms.wmsclient.stage.TaskEntityEditDialog;
import com.ralderia.wms.wmsclient.stage.TaskEntityExpenseEditDialog;
import com.ralderia.wms.wmsclient.stage.TaskStepEmployeeEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

/**
 * Controller for the task edit view. It only works with the workflow steps from index stepFrom up
 * to, but not including, stepFrom + stepCount. For example, stepFrom 2 and stepCount 3 cover steps
 * 2, 3 and 4.
 */
public class TaskEditController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {
	@FXML
	private ModelTable<Assignment> tblAssignments;
	@FXML
	private ModelTable<TaskEmployeeWork> tblTaskEmployeeWorks;
	@FXML
	private ModelTable<TaskEntity> tblDocOrderEntities;
	@FXML
	private SearchableTablePane<TaskOrderItem> tblTaskOrderItems;
	@FXML
	private Button bnAddAssignment;
	@FXML
	private Button bnAddTaskEmployeeWork;
	@FXML
	private Button bnAddDocOrderEntity;


	private DocOrderInvoice invoice;
	private DocOrder docOrder;
	private Task task;
	private List<TaskOrderItem> taskOrderItemList;
	private List<TaskEntity> taskEntityList;
	private List<TaskTare> taskTareList;
	private ControlList controlList;
	private AbstractEditDialog stage;
	private int stepFrom;
	private int stepCount;
	private CountDownLatch requestsToSent;
	private boolean inUnderdeliveryStoragearea;

	public void handleAddAssignment(ActionEvent actionEvent) {
		List<TaskStepEmployee> list = new ArrayList<>();
		for (int i = stepFrom; i < stepFrom + stepCount; i++) {
			Step step = task.getWorkflow().getSteps().get(i);
			if (stepSetEmployeeAllow(step)) {
				TaskStepEmployee taskStepEmployee = new TaskStepEmployee();
				taskStepEmployee.setTask(task);
				taskStepEmployee.setStep(step);
				//assigned
				for (TaskStepStatus status : task.getStatuses()) {
					// Employees of unfinished statuses on this step are added first and are locked
					// against removal.
					if (status.getStep().getId().equals(step.getId()) && !status.isFinished()) {
						Employee e = new Employee(status.getEmployee());
						//don't delete status employee, just add assignment employee if (s)he doesn't present
						e.setSafeToDelete(false);
						taskStepEmployee.getEmployees().add(e);
					}
				}
				//not assigned
				for (Assignment assignment : task.getAssignments()) {
					// Only NEW assignments that have an employee are added. An employee already
					// listed from a status is skipped, matched by id.
					if (assignment.getStep().getId().equals(step.getId())
							&& assignment.getStatus().getId().equals("NEW")
							&& assignment.getEmployee() != null) {
						boolean find = false;
						for (Employee e : taskStepEmployee.getEmployees()) {
							if (e.getId().equals(assignment.getEmployee().getId())) {
								find = true;
								break;
							}
						}
						if (!find) {
							Employee e = new Employee(assignment.getEmployee());
							//assignment employee may be deleted
							e.setSafeToDelete(true);
							taskStepEmployee.getEmployees().add(e);
						}
					}
				}
				// At least one employee slot is always requested. For example, 0 listed employees
				// gives 1, and 3 gives 3.
				taskStepEmployee.setEmployeesCount(Math.max(1, taskStepEmployee.getEmployees().size()));
				list.add(taskStepEmployee);
			}
		}

		// The button stays disabled once the dialog closes with OK. This method re-enables it only
		// when the dialog ends any other way.
		bnAddAssignment.setDisable(true);
		TaskStepEmployeeEditDialog dlg = new TaskStepEmployeeEditDialog(stage, list);
		dlg.showAndWait();
		if (!ButtonType.OK.equals(dlg.getResult())) {
			bnAddAssignment.setDisable(false);
		}
	}

	public void handleExportAssignment(ActionEvent actionEvent) {
		File file = null;
		try {
			// A temp-file failure is rethrown unchecked, so the export stops before anything is
			// written.
			file = File.createTempFile("AssignmentList", ".xlsx");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (file != null) {
			ExcelExporter.exportToExcel(file, tblAssignments);
			// Desktop.getDesktop throws UnsupportedOperationException where desktop integration is
			// not supported.
			Desktop desktop = Desktop.getDesktop();
			try {
				desktop.open(file);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public void handleListSettingsAssignment(ActionEvent actionEvent) {
		ModelMetaData md = tblAssignments.getMetaData();
		// The current flags are saved, and the settings dialog is shown in list-only,
		// non-selectable mode. Both flags are restored on every path.
		boolean listViewOnly = md.isListViewOnly();
		boolean selectable = md.isSelectable();
		md.setListViewOnly(true);
		md.setSelectable(false);
		ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(stage, md);
		dlg.showAndWait();
		if (dlg.getResult() == ButtonType.OK) {
			// The dialog's metadata replaces md. The saved flags are put back on that object
			// before it is used and posted.
			md = dlg.getModelMetaData();
			md.setListViewOnly(listViewOnly);
			md.setSelectable(selectable);
			// The rows are copied before init and added back afterwards. The copies keep the
			// original change time.
			List<Assignment> assignments = new ArrayList<>();
			for (Assignment assignment : tblAssignments.getItems()) {
				assignments.add(new Assignment(assignment));
				assignments.get(assignments.size() - 1).setChangeTime(assignment.getChangeTime());
			}
			tblAssignments.init(md, this);
			tblAssignments.getItems().addAll(assignments);
			tblAssignments.refresh();
			tblAssignments.updateWidth(tblAssignments.getWidth());
			tblAssignments.setCursor(Cursor.DEFAULT);
			PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, "modelmetadata_save");
			req.makeRequest();
		} else {
			md.setListViewOnly(listViewOnly);
			md.setSelectable(selectable);
		}
	}

	private void editAssignment(Window window, Assignment assignment) {
		// With no entity list loaded, the dialog is not opened at all.
		if (taskEntityList == null) {
			return;
		}
		List<TaskEntity> entityList = new ArrayList<>();
		for (TaskEntity taskEntity : taskEntityList) {
			// Only entities that have no assignment yet are offered to the dialog.
			Assignment a = getAssignmentByEntity(taskEntity.getEntity(), null, null);
			if (a == null) {
				entityList.add(taskEntity);
			}
		}
		AssignmentEditDialog dlg = new AssignmentEditDialog(window, assignment, entityList);
		dlg.showAndWait();
	}

	public void handleAssignmentsTableClick(MouseEvent ev) {
		// A single click does nothing. Only a double click on a row opens the editor, and header
		// clicks are ignored.
		if (ev.getClickCount() == 1) {
			return;
		}
		if (tblAssignments.checkMouseEventOnHeader(ev)) {
			return;
		}
		Assignment a = tblAssignments.getSelectionModel().getSelectedItem();
		if (a == null) {
			return;
		}
		//if we in underdelivery storagearea - disable edit on task level (enabled at task entity level)
		if (!inUnderdeliveryStoragearea) {
			editAssignment(stage, a);
		}
	}

	private void removeAssignment(Window window, Assignment assignment) {
		//confirm
		AlertDialog dlg = new AlertDialog(window, Alert.AlertType.CONFIRMATION,
				String.format(Translation.translate("confirm.delete"),
						Translation.translate("assignment.this")), ButtonType.YES, ButtonType.NO);
		dlg.showAndWait();
		// Any answer other than YES, including closing the dialog, cancels the delete.
		if (!dlg.getResult().equals(ButtonType.YES)) {
			return;
		}

		DeleteAssignmentRequest req = new DeleteAssignmentRequest(assignment.getId(), this, "assignment_delete");
		// A CountDownLatch cannot be raised, so it is replaced with a new one holding the pending
		// count plus one. For example, 1 pending request gives a new latch of 2. A latch must
		// already be set here.
		requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 1);
		req.makeRequest();
	}

	private void editTaskEntity(Window window, TaskEntity taskEntity) {
		Assignment assignment = null;
		// Operation type 1 selects the receipt path. Every other value takes the dispatch path
		// below.
		if (task.getInvoice().getDocOrder().getOperationType() == 1) { //receipt
			//find assignment for this entity
			for (Assignment a : task.getAssignments()) {
				// The first assignment in list order wins. That is either one already bound to
				// this entity or any assignment with no finish entity yet. An unbound assignment
				// earlier in the list is taken before a later exact match.
				if (a.getFinishEntity() != null && a.getFinishEntity().getId().equals(taskEntity.getEntity().getId())) {
					// The dialog gets a copy, so the task's own assignment is left unchanged.
					assignment = new Assignment(a);
					break;
				} else if (a.getFinishEntity() == null) {
					assignment = new Assignment(a);
					assignment.setStartEntity(taskEntity.getEntity());
					assignment.setFinishEntity(taskEntity.getEntity());
					break;
				}
			}

			if (assignment == null) {
				//there we are creating new assignment
				//first, look for appropriate step to assign
				Step step = null;
				// The new assignment goes to the first step in range that asks for a product. If
				// no such step exists, no dialog opens.
				for (int i = stepFrom; i < stepFrom + stepCount; i++) {
					Step s = task.getWorkflow().getSteps().get(i);
					if (s.isAskProduct()) {
						step = s;
						break;
					}
				}
				if (step == null) {
					return;
				} else {
					assignment = new Assignment();
					// The id is generated on the client, so the assignment can be saved under it.
					assignment.setId(UUID.randomUUID());
					// For receipt the invoice and order come from the controller's invoice. For
					// dispatch they come from the task's invoice and the docOrder field.
					assignment.setInvoice(invoice);
					assignment.setOrder(invoice.getDocOrder());
					assignment.setTask(task);
					assignment.setStep(step);
					assignment.setStartEntity(taskEntity.getEntity());
					assignment.setFinishEntity(taskEntity.getEntity());
					assignment.setType(AssignmentType.RECEPTION);

					//new assignment must have control list
					ControlList controlList = new ControlList();
					assignment.setControlList(controlList);
				}
			}
			TaskEntity te = new TaskEntity(taskEntity);
			TaskEntityEditDialog dlg = new TaskEntityEditDialog(stage, te, task, taskOrderItemList,
					taskTareList, assignment, inUnderdeliveryStoragearea);
			dlg.showAndWait();
		} else { //dispatch
			//find assignment for this entity
			for (Assignment a : task.getAssignments()) {
				if (a.getFinishEntity() != null && a.getFinishEntity().getId().equals(taskEntity.getEntity().getId())) {
					assignment = new Assignment(a);
					break;
				} else if (a.getFinishEntity() == null) {
					// For dispatch only the finish entity is set. Receipt also sets the start
					// entity.
					assignment = new Assignment(a);
					assignment.setFinishEntity(taskEntity.getEntity());
					break;
				}
			}

			if (assignment == null) {
				//there we are creating new assignment
				//first, look for appropriate step to assign
				Step step = null;
				for (int i = stepFrom; i < stepFrom + stepCount; i++) {
					Step s = task.getWorkflow().getSteps().get(i);
					if (s.isAskProduct()) {
						step = s;
						break;
					}
				}
				if (step == null) {
					return;
				} else {
					assignment = new Assignment();
					assignment.setId(UUID.randomUUID());
					assignment.setInvoice(task.getInvoice());
					assignment.setOrder(docOrder);
					assignment.setTask(task);
					assignment.setStep(step);
					assignment.setFinishEntity(taskEntity.getEntity());
					assignment.setType(AssignmentType.GATHERING);

					//new assignment must have pick list
					PickList pickList = new PickList();
					assignment.setPickList(pickList);
				}
			}
			TaskEntity te = new TaskEntity(taskEntity);
			TaskEntityExpenseEditDialog dlg = new TaskEntityExpenseEditDialog(stage, te, task, taskTareList, assignment);
			dlg.showAndWait();
		}
	}

	public void handleTaskEntitiesTableClick(MouseEvent ev) {
		if (ev.getClickCount() == 1) {
			return;
		}
		if (tblDocOrderEntities.checkMouseEventOnHeader(ev)) {
			return;
		}
		TaskEntity te = tblDocOrderEntities.getSelectionModel().getSelectedItem();
		if (te == null) {
			return;
		}
		editTaskEntity(stage, te);
	}

	private void removeTaskEntity(Window window, TaskEntity taskEntity) {
		//confirm
		AlertDialog dlg = new AlertDialog(window, Alert.AlertType.CONFIRMATION, String.format(Translation.translate("confirm.delete"),
				taskEntity.getEntity().getCode()), ButtonType.YES, ButtonType.NO);
		dlg.showAndWait();
		// Any answer other than YES, including closing the dialog, cancels the delete.
		if (!dlg.getResult().equals(ButtonType.YES)) {
			return;
		}

		Assignment assignment = null;
		for (Assignment a : task.getAssignments()) {
			// Only the finish entity is matched here. An assignment that points at this entity
			// only through its start entity is left as it is.
			if (a.getFinishEntity() != null && a.getFinishEntity().getId().equals(taskEntity.getEntity().getId())) {
				assignment = a;
				break;
			}
		}

		if (assignment != null) {
			// The assignment is unbound from the entity and saved, not deleted, so it can be
			// attached to another entity later.
			assignment.setStartEntity(null);
			assignment.setFinishEntity(null);
			PostAssignmentRequest assignmentRequest = new PostAssignmentRequest(assignment, this, "assignment_save");
			DeleteTaskEntityRequest req = new DeleteTaskEntityRequest(task.getId(),
					taskEntity.getEntity().getId(), this, "task_entity_delete");

			// Here the latch is replaced outright, not raised. It is sized to the two requests
			// sent below: the assignment save first, then the entity delete.
			requestsToSent = new CountDownLatch(2);
			assignmentRequest.makeRequest();
			req.makeRequest();
		} else {
			DeleteTaskEntityRequest req = new DeleteTaskEntityRequest(task.getId(),
					taskEntity.getEntity().getId(), this, "task_entity_delete");

			requestsToSent = new CountDownLatch(1);
			req.makeRequest();
		}
	}

	public void handleAddTaskEmployeeWork(ActionEvent actionEvent) {
		TaskEmployeeWork work = new TaskEmployeeWork();
		work.setTask(task);
		// A new work record starts with a count of 1.
		work.setCount(1);
		List<Step> stepList = new ArrayList<>();
		for (int i = stepFrom; i < stepFrom + stepCount; i++) {
			Step s = task.getWorkflow().getSteps().get(i);
			if (stepSetEmployeeAllow(s)) {
				Step step = new Step(s);
				stepList.add(step);
			}
		}
		// With no steps that allow an employee, nothing opens and the button stays enabled. A
		// single step is preselected.
		if (stepList.size() == 0) {
			return;
		} else if (stepList.size() == 1) {
			work.setStep(stepList.get(0));
		}

		bnAddTaskEmployeeWork.setDisable(true);
		TaskEmployeeWorkEditDialog dlg = new TaskEmployeeWorkEditDialog(stage, work, stepList);
		dlg.showAndWait();
		if (!ButtonType.OK.equals(dlg.getResult())) {
			bnAddTaskEmployeeWork.setDisable(false);
		}
	}

	public void handleExportTaskEmployeeWork(ActionEvent actionEvent) {
		File file = null;
		try {
			file = File.createTempFile("TaskEmployeeWorkList", ".xlsx");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (file != null) {
			ExcelExporter.exportToExcel(file, tblTaskEmployeeWorks);
			Desktop desktop = Desktop.getDesktop();
			try {
				desktop.open(file);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public void handleListSettingsTaskEmployeeWork(ActionEvent actionEvent) {
		ModelMetaData md = tblTaskEmployeeWorks.getMetaData();
		boolean listViewOnly = md.isListViewOnly();
		boolean selectable = md.isSelectable();
		md.setListViewOnly(true);
		md.setSelectable(false);
		ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(stage, md);
		dlg.showAndWait();
		if (dlg.getResult() == ButtonType.OK) {
			md = dlg.getModelMetaData();
			md.setListViewOnly(listViewOnly);
			md.setSelectable(selectable);
			List<TaskEmployeeWork> taskEmployeeWorks = new ArrayList<>();
			for (TaskEmployeeWork taskEmployeeWork : tblTaskEmployeeWorks.getItems()) {
				taskEmployeeWorks.add(new TaskEmployeeWork(taskEmployeeWork));
			}
			tblTaskEmployeeWorks.init(md, this);
			tblTaskEmployeeWorks.getItems().addAll(taskEmployeeWorks);
			tblTaskEmployeeWorks.refresh();
			tblTaskEmployeeWorks.updateWidth(tblTaskEmployeeWorks.getWidth());
			tblTaskEmployeeWorks.setCursor(Cursor.DEFAULT);
			PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, "modelmetadata_save");
			req.makeRequest();
		} else {
			md.setListViewOnly(listViewOnly);
			md.setSelectable(selectable);
		}
	}

	public void handleAddDocOrderEntity(ActionEvent actionEvent) {
		bnAddDocOrderEntity.setDisable(true);
		TaskEntityAddDialog dlg = new TaskEntityAddDialog(stage, null, task, stepFrom, stepCount);
		dlg.showAndWait();
		if (!ButtonType.OK.equals(dlg.getResult())) {
			bnAddDocOrderEntity.setDisable(false);
		}
	}

	public void handleExportDocOrderEntity(ActionEvent actionEvent) {
		File file = null;
		try {
			file = File.createTempFile("DocOrderEntityList", ".xlsx");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (file != null) {
			ExcelExporter.exportToExcel(file, tblDocOrderEntities);
			Desktop desktop = Desktop.getDesktop();
			try {
				desktop.open(file);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public void handleListSettingsDocOrderEntity(ActionEvent actionEvent) {
		ModelMetaData md = tblDocOrderEntities.getMetaData();
		boolean listViewOnly = md.isListViewOnly();
		boolean selectable = md.isSelectable();
		md.setListViewOnly(true);
		md.setSelectable(false);
		ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(stage, md);
		dlg.showAndWait();
		if (dlg.getResult() == ButtonType.OK) {
			md = dlg.getModelMetaData();
			md.setListViewOnly(listViewOnly);
			md.setSelectable(selectable);
			List<TaskEntity> entities = new ArrayList<>();
			for (TaskEntity entity : tblDocOrderEntities.getItems()) {
				entities.add(new TaskEntity(entity));
			}
			tblDocOrderEntities.init(md, this);
			tblDocOrderEntities.getItems().addAll(entities);
			tblDocOrderEntities.refresh();
			tblDocOrderEntities.updateWidth(tblDocOrderEntities.getWidth());
			tblDocOrderEntities.setCursor(Cursor.DEFAULT);
			PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, "modelmetadata_save");
			req.makeRequest();
		} else {
			md.setListViewOnly(listViewOnly);
			md.setSelectable(selectable);
		}
	}

	public void handlePrintProducts(ActionEvent actionEvent) {
		PrintTaskProductsRequest req = new PrintTaskProductsRequest(task.getId(), this, "print_task_products");
		req.makeRequest();
	}

	public void handleExportProducts(ActionEvent actionEvent) {
		File file = null;
		try {
			file = File.createTempFile("ProductsList", ".xlsx");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (file != null) {
			ExcelExporter.exportToExcel(file, tblTaskOrderItems.getModelTable());
			Desktop desktop = Desktop.getDesktop();
			try {
				desktop.open(file);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public void handleListSettingsProducts(ActionEvent actionEvent) {
		ModelMetaData md = tblTaskOrderItems.getModelTable().getMetaData();
		boolean listViewOnly = md.isListViewOnly();
		boolean selectable = md.isSelectable();
		md.setListViewOnly(true);
		md.setSelectable(false);
		ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(stage, md);
		dlg.showAndWait();
		if (dlg.getResult() == ButtonType.OK) {
			md = dlg.getModelMetaData();
			md.setListViewOnly(listViewOnly);
			md.setSelectable(selectable);
			// Unlike the other tables, the same item list is set back after init and is not
			// copied.
			ObservableList<TaskOrderItem> list = tblTaskOrderItems.getItems();
			tblTaskOrderItems.init(md, this);
			tblTaskOrderItems.setItems(list);
			tblTaskOrderItems.refresh();
			tblTaskOrderItems.getModelTable().updateWidth(tblTaskOrderItems.getWidth());
			tblTaskOrderItems.getModelTable().setCursor(Cursor.DEFAULT);
			PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, "modelmetadata_save");
			req.makeRequest();
		} else {
			md.setListViewOnly(listViewOnly);
			md.setSelectable(selectable);
		}
	}

}
