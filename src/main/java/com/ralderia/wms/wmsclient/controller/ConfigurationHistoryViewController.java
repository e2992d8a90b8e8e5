/*
 * Loads one invoice's processing history and shows it in read-only tables and weight fields. The
 * caller sets the invoice, then calls init, which sets up the tables from cached metadata and
 * sends five load requests. Each response reaches responseDone, which picks a branch by request
 * key, stores and numbers the rows, fills its part of the view and counts down a shared latch.
 * Once all five have counted down, a final step fills the control confirm and cancel tables, the
 * task weights, the tare table and the dialog title. Choosing an entity in the combo box loads
 * that entity's control list on its own. Each table has an Excel export handler and a
 * column-settings handler that rebuilds the table and posts the new metadata.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.AssignmentType;
import com.ralderia.wms.common.model.ControlList;
import com.ralderia.wms.common.model.ControlListItem;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.PickListItemExpense;
import com.ralderia.wms.common.model.PickListItemStatus;
import com.ralderia.wms.common.model.PickListItemType;
import com.ralderia.wms.common.model.PickListTareItemExpense;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StepType;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskTare;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetControlListRequest;
import com.ralderia.wms.wmsclient.net.request.GetPickListItemsExpenseForInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.GetPickListTareItemsForInvoiceTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskForInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskTareForInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DateTimePicker;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as controller for the history dialog, as the callback for every request it sends, and as
 * the table controller passed to each ModelTable.init. Every screen change made from a response is
 * wrapped in Platform.runLater so it runs on the JavaFX application thread.
 */
public class ConfigurationHistoryViewController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {
    private final Logger logger = LoggerFactory.getLogger(ConfigurationHistoryViewController.class);
    /**
     * Request keys go out with each request and come back in responseDone or responseError, which
     * branch on them, so each key must stay distinct.
     */
    private static final String REQ_INVOICE_PICK_LIST_ITEM_LIST = "invoice_pick_list_item_list";
    private static final String REQ_INVOICE_PICK_LIST_TARE_ITEM_LIST = "invoice_pick_list_tare_item_list";
    private static final String REQ_INVOICE_MOVEMENT_PICK_LIST_ITEM_LIST = "invoice_movement_pick_list_item_list";
    private static final String REQ_TASK_TARE_INVOICE = "task_tare_invoice";
    private static final String REQ_TASK_INVOICE = "task_invoice";
    private static final String REQ_CONTROLLIST = "controllist";
    /**
     * Used by every column-settings save. responseDone has no branch for this key, so the response
     * goes straight to the latch check. Once the five loads are done, that check runs the final
     * table and weight fill again.
     */
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    /**
     * Tables and fields injected from FXML; this controller only reads data into them and never
     * writes back.
     */
    @FXML
    private ModelTable<PickListItemExpense> tblPickListItems;
    @FXML
    private ModelTable<PickListItemExpense> tblPickListItemsAfterControl;
    @FXML
    private ModelTable<ControlListItem> tblControlListItems;
    @FXML
    private ModelTable<PickListItem> tblControlConfirmPickListItems;
    @FXML
    private ModelTable<PickListItem> tblControlCancelPickListItems;
    @FXML
    private ModelTable<PickListTareItemExpense> tblPickListTareItems;
    @FXML
    private ModelTable<TaskTare> tblTare;
    @FXML
    private TextField tfTaskEntityWeight;
    @FXML
    private TextField tfTaskTareWeight;
    @FXML
    private TextField tfWeightProduct;
    @FXML
    private TextField tfQuantityOtherProduct;
    @FXML
    private TextField tfTotalWeight;
    @FXML
    private TextField tfWeightProductAfterControl;
    @FXML
    private TextField tfQuantityOtherProductAfterControl;
    @FXML
    private TextField tfTotalWeightAfterControl;
    @FXML
    private ComboBox<Entity> cbEntityControl;
    @FXML
    private TextField tfControlEmployee;
    @FXML
    private DateTimePicker dtpControlStartDate;
    @FXML
    private DateTimePicker dtpControlFinishDate;
    @FXML
    private CheckBox cbScanAllProduct;
    @FXML
    private TextField tfStartTotalWeight;
    @FXML
    private TextField tfFinishTotalWeight;
    @FXML
    private TextField tfWeightProductControl;
    @FXML
    private TextField tfQuantityOtherProductControl;
    @FXML
    private TextField tfTotalWeightControl;
    @FXML
    private TabPane tabPane;
    @FXML
    private Tab controlListTab;
    @FXML
    private Tab pickListAfterControlTab;
    /**
     * Must be set through setDocOrderInvoice before init, which reads its id and operation type.
     */
    private DocOrderInvoice invoice;
    /**
     * Gathering items without the after-control flag. It is rebuilt on each gathering response and
     * read by viewGatheringWeight.
     */
    private List<PickListItemExpense> pickListItemExpenseList;
    private ControlList controlList;
    /**
     * Gathering items with the after-control flag, numbered separately from
     * pickListItemExpenseList.
     */
    private List<PickListItemExpense> pickListItemExpenseAfterControlList;
    /**
     * Movement items with CONFIRM and CANCEL status. They are built on the FX thread and shown
     * only by the final fill, and only when controlExists is true.
     */
    private List<PickListItem> pickListItemControlConfirmList;
    private List<PickListItem> pickListItemControlCancelList;
    private List<PickListTareItemExpense> pickListTareItemExpenseList;
    private List<TaskTare> taskTareList;
    /**
     * Set by the task response. getAssignmentByEntity and loadEntityControlList read it, and it
     * must be set before either of them runs.
     */
    private Task task;
    private AbstractEditDialog stage;
    /**
     * Becomes true when the loaded task has any assignment whose step type is CONTROL. It decides
     * whether the final fill loads the confirm and cancel tables.
     */
    private boolean controlExists = false;
    /**
     * Counts the five initial loads still pending. The final fill runs only once it reaches zero.
     */
    private CountDownLatch requestsToSent;

    @Override
    public Stage getStage() {
        return stage;
    }
    /**
     * Must be called before init. init dereferences the invoice without a null check.
     */
    public void setDocOrderInvoice(DocOrderInvoice invoice) {
        this.invoice = invoice;
    }

    /**
     * Order matters here: the tables get their metadata before any request is sent. Responses then
     * fill tables that are already set up.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;

        ModelMetaData metaData = ModelMetaDataCache.getInstance().get("picklistitem_expense");
        tblPickListItems.init(metaData, this);

        metaData = ModelMetaDataCache.getInstance().get("picklistitem_expense_aftercontrol");
        tblPickListItemsAfterControl.init(metaData, this);

        metaData = ModelMetaDataCache.getInstance().get("controllistitem_expense_control_view");
        tblControlListItems.init(metaData, this);
        // Only the control items table gets its width and cursor set here. The other tables get
        // theirs when their rows arrive.
        tblControlListItems.updateWidth(tblControlListItems.getWidth());
        tblControlListItems.setCursor(Cursor.DEFAULT);

        // Combo items come from loadEntityControlList, which runs only after the task response, so
        // task is set by the time a selection fires. The listed entities are finish entities of
        // CONFIGURATION steps. Each one is looked up among assignments with a CONTROL step and
        // CONTROL type, matching by either start or finish entity. If no such assignment exists,
        // or it has no control list, nothing changes and no request is sent.
        cbEntityControl.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            if (newValue != null) {
                Assignment assignment = getAssignmentByEntity(newValue, StepType.CONTROL, AssignmentType.CONTROL);
                if (assignment != null && assignment.getControlList() != null) {
                    Platform.runLater(() -> {
                        tfControlEmployee.setText(assignment.getEmployee().toString());
                        dtpControlStartDate.setDateTimeValue(assignment.getStartDate());
                        dtpControlFinishDate.setDateTimeValue(assignment.getFinishDate());

                        // The reply comes back under REQ_CONTROLLIST and is handled outside the
                        // latch.
                        GetControlListRequest req1 = new GetControlListRequest(assignment.getControlList().getId(), this, REQ_CONTROLLIST);
                        req1.makeRequest();
                    });
                }
            } else {
                // A null selection empties only the control items table. The control weight
                // fields, employee, dates and scan checkbox keep their last values.
                tblControlListItems.getItems().clear();
            }
        });


        metaData = ModelMetaDataCache.getInstance().get("picklistitem_history");
        tblControlConfirmPickListItems.init(metaData, this);

        metaData = ModelMetaDataCache.getInstance().get("picklistitem_history_cancel");
        tblControlCancelPickListItems.init(metaData, this);


        // The tare table's column set depends on the document's operation type.
        // OPERATION_TYPE_INCOME uses the income layout, and every other type uses the expense
        // layout.
        if (invoice.getDocOrder().getOperationType() == DocOrderType.OPERATION_TYPE_INCOME) {
            metaData = ModelMetaDataCache.getInstance().get("tasktare_finish_income");
        } else {
            metaData = ModelMetaDataCache.getInstance().get("tasktare_finish_expense");
        }

        tblTare.init(metaData, this);

        GetTaskForInvoiceRequest taskForInvoiceRequest = new GetTaskForInvoiceRequest(invoice.getId(), this, REQ_TASK_INVOICE);
        // Gathering and movement items come from the same request class and differ only in the
        // pick list item type, so the two are told apart by request key.
        GetPickListItemsExpenseForInvoiceRequest req = new GetPickListItemsExpenseForInvoiceRequest(invoice.getId(), PickListItemType.GATHERING.asInt(), this, REQ_INVOICE_PICK_LIST_ITEM_LIST);
        GetPickListItemsExpenseForInvoiceRequest reqMovement = new GetPickListItemsExpenseForInvoiceRequest(invoice.getId(), PickListItemType.MOVEMENT.asInt(), this, REQ_INVOICE_MOVEMENT_PICK_LIST_ITEM_LIST);
        GetTaskTareForInvoiceListRequest taskTareForInvoiceListRequest = new GetTaskTareForInvoiceListRequest(invoice.getId(), this, REQ_TASK_TARE_INVOICE);
        GetPickListTareItemsForInvoiceTypeRequest pickListTareItemsExpenseForInvoiceRequest = new GetPickListTareItemsForInvoiceTypeRequest(invoice.getId(), PickListItemType.GATHERING.asInt(), this, REQ_INVOICE_PICK_LIST_TARE_ITEM_LIST);

        // The count of 5 matches the five requests sent below. Each of their branches in
        // responseDone counts down exactly once, and control-list and metadata-save responses
        // never count down. Adding or removing an initial request means changing this number too.
        requestsToSent = new CountDownLatch(5);

        taskForInvoiceRequest.makeRequest();
        req.makeRequest();
        reqMovement.makeRequest();
        taskTareForInvoiceListRequest.makeRequest();
        pickListTareItemsExpenseForInvoiceRequest.makeRequest();
    }



    /**
     * Returns the first assignment in task order whose start or finish entity has the same id as
     * the given entity. A null stepType or assignmentType accepts any value. Returns null when
     * nothing matches. Ids are compared with equals, so an assignment with a null step, or an
     * entity with a null id, would throw here.
     */
    private Assignment getAssignmentByEntity(Entity entity, StepType stepType, AssignmentType assignmentType) {
        for (Assignment assignment : task.getAssignments()) {
            if (((assignment.getStartEntity() != null && assignment.getStartEntity().getId().equals(entity.getId()))
                    || (assignment.getFinishEntity() != null && assignment.getFinishEntity().getId().equals(entity.getId())))
                    && (stepType == null || assignment.getStep().getStepType().equals(stepType))
                    && (assignmentType == null || assignment.getType().equals(assignmentType))) {
                return assignment;
            }
        }
        return null;
    }
    /**
     * Clears the combo box, then adds the finish entity of each CONFIGURATION-step assignment in
     * task order. No duplicate check is made, so two assignments with the same finish entity give
     * two entries.
     */
    private void loadEntityControlList() {
        cbEntityControl.getItems().clear();

        for (Assignment assignment : task.getAssignments()) {
            if (assignment.getStep().getStepType().equals(StepType.CONFIGURATION)) {
                cbEntityControl.getItems().add(assignment.getFinishEntity());
            }
        }
    }

    /**
     * Numbers rows from 1 in list order, so a three-item list gets 1, 2, 3. The number is stored
     * on each item, so the list order at this point is the displayed numbering.
     */
    private void setTareRowNum(List<TaskTare> list) {
        for (int i = 0; i < list.size(); i++) {
            TaskTare r = list.get(i);
            r.setItemRowNum(i+1);
        }
    }

    /**
     * Same 1-based numbering as setTareRowNum, applied to control list items in server order.
     */
    private void setControlItemRowNum(List<ControlListItem> list) {
        for (int i = 0; i < list.size(); i++) {
            ControlListItem r = list.get(i);
            r.setItemRowNum(i + 1);
        }
    }

    /**
     * Called once per gathering sublist, so before-control and after-control rows each start at 1.
     */
    private void setPickItemRowNum(List<PickListItemExpense> list) {
        for (int i = 0; i < list.size(); i++) {
            PickListItemExpense r = list.get(i);
            r.setItemRowNum(i + 1);
        }
    }

    /**
     * Numbers only the kept tare items, those without the after-control flag, so the numbers have
     * no gaps.
     */
    private void setPickTareItemRowNum(List<PickListTareItemExpense> list) {
        for (int i = 0; i < list.size(); i++) {
            PickListTareItemExpense r = list.get(i);
            r.setItemRowNum(i + 1);
        }
    }

    /**
     * The if blocks are independent rather than else-if, so every response also reaches the latch
     * check at the end. Each branch casts resultInstance to the type its request key implies. A
     * key that does not match its payload fails with a ClassCastException.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // Counts down before scanning assignments, so the latch can reach zero while
        // loadEntityControlList is still queued. The labeled block stops the scan at the first
        // CONTROL-step assignment.
        if (reqKey.equals(REQ_TASK_INVOICE)) {
            task = (Task) resultInstance;

            requestsToSent.countDown();
            logger.debug("Task loaded");

            done:
            {
                for (Assignment assignment : task.getAssignments()) {
                    if (assignment.getStep().getStepType().equals(StepType.CONTROL)) {
                        controlExists = true;
                        // Queued with runLater because it changes combo box items.
                        Platform.runLater(this::loadEntityControlList);
                        break done;
                    }
                }
            }
        }

        // Splits gathering items by their after-control flag. For example, items A (before), B
        // (after) and C (before) give a before list A=1, C=2 and an after list B=1.
        if (reqKey.equals(REQ_INVOICE_PICK_LIST_ITEM_LIST)) {
            List<PickListItemExpense> resp = (List<PickListItemExpense>) resultInstance;

            pickListItemExpenseList = new ArrayList<>();
            pickListItemExpenseAfterControlList = new ArrayList<>();
            for (PickListItemExpense pickListItemExpense : resp) {
                if (pickListItemExpense.isAfterControl()) {
                    pickListItemExpenseAfterControlList.add(pickListItemExpense);
                } else {
                    pickListItemExpenseList.add(pickListItemExpense);
                }
            }
            setPickItemRowNum(pickListItemExpenseList);
            setPickItemRowNum(pickListItemExpenseAfterControlList);

            requestsToSent.countDown();
            logger.debug("Task pick list items loaded");

            // Tables are replaced before the weight sums are computed, and both sums read the
            // lists built just above on this callback.
            Platform.runLater(() -> {
                tblPickListItems.getItems().clear();
                ObservableList<PickListItemExpense> pickListItemExpenserows = FXCollections.observableArrayList(pickListItemExpenseList);
                tblPickListItems.setItems(pickListItemExpenserows);
                tblPickListItems.updateWidth(tblPickListItems.getWidth());
                tblPickListItems.setCursor(Cursor.DEFAULT);

                tblPickListItemsAfterControl.getItems().clear();
                ObservableList<PickListItemExpense>  pickListItemExpenseAfterControlrows = FXCollections.observableArrayList(pickListItemExpenseAfterControlList);
                tblPickListItemsAfterControl.setItems(pickListItemExpenseAfterControlrows);
                tblPickListItemsAfterControl.updateWidth(tblPickListItemsAfterControl.getWidth());
                tblPickListItemsAfterControl.setCursor(Cursor.DEFAULT);

                viewGatheringWeight();
                viewGatheringAfterControlWeight();
            });
        }

        // Items whose status is neither CONFIRM nor CANCEL go into neither list. The lists are
        // built inside runLater, which runs tasks in the order they were posted. This build is
        // therefore queued before the final fill that reads the lists, even when this response is
        // the last of the five.
        if (reqKey.equals(REQ_INVOICE_MOVEMENT_PICK_LIST_ITEM_LIST)) {
            List<PickListItemExpense> resp = (List<PickListItemExpense>) resultInstance;

            logger.debug("Movement list loaded");

            Platform.runLater(() -> {
                pickListItemControlConfirmList = new ArrayList<>();
                pickListItemControlCancelList = new ArrayList<>();
                for (PickListItemExpense pickListItem : resp) {
                    if (pickListItem.getStatus().equals(PickListItemStatus.CONFIRM)) {
                        pickListItemControlConfirmList.add(pickListItem);
                    }
                    if (pickListItem.getStatus().equals(PickListItemStatus.CANCEL)) {
                        pickListItemControlCancelList.add(pickListItem);
                    }
                }
            });
            requestsToSent.countDown();
        }

        // Arrives only after a control entity is chosen, which may be after the initial loads have
        // finished. It does not count down the latch.
        if (reqKey.equals(REQ_CONTROLLIST)) {
            // Replaces any earlier control list, so choosing another entity overwrites the shown
            // items and weights.
            controlList = (ControlList) resultInstance;

            setControlItemRowNum(controlList.getItems());

            logger.debug("Control list loaded");

            Platform.runLater(() -> {
                // A null scan flag shows as unchecked. Null weights show as empty text.
                cbScanAllProduct.setSelected(controlList.getScanAllProduct() != null ? controlList.getScanAllProduct() : false);
                // "%,.3f" gives three decimals with locale grouping; for example, 1234.5 shows as
                // 1,234.500 under an English locale.
                tfStartTotalWeight.setText(controlList.getStartTotalWeight() != null ? String.format("%,.3f", controlList.getStartTotalWeight()) : "");
                tfFinishTotalWeight.setText(controlList.getFinishTotalWeight() != null ? String.format("%,.3f", controlList.getFinishTotalWeight()) : "");

                tblControlListItems.getItems().clear();
                ObservableList<ControlListItem> controlListItemExpenserows = FXCollections.observableArrayList(controlList.getItems());
                tblControlListItems.setItems(controlListItemExpenserows);
                tblControlListItems.updateWidth(tblControlListItems.getWidth());
                tblControlListItems.setCursor(Cursor.DEFAULT);
                tblControlListItems.refresh();

                // Runs after the table is filled, because viewControlWeight reads controlList.
                viewControlWeight();
            });
        }

        // Only stored and numbered here. The tare table is filled in the final step, together with
        // the task weights.
        if (reqKey.equals(REQ_TASK_TARE_INVOICE)) {
            taskTareList = (List<TaskTare>) resultInstance;

            setTareRowNum(taskTareList);

            requestsToSent.countDown();
            logger.debug("Task tare loaded");
        }

        // Tare items with the after-control flag are dropped. Only before-control tare items are
        // shown.
        if (reqKey.equals(REQ_INVOICE_PICK_LIST_TARE_ITEM_LIST)) {
            List<PickListTareItemExpense> resp = (List<PickListTareItemExpense>) resultInstance;

            pickListTareItemExpenseList = new ArrayList<>();

            for (PickListTareItemExpense pickListItemExpense : resp) {
                if (!pickListItemExpense.isAfterControl()) {
                    pickListTareItemExpenseList.add(pickListItemExpense);
                }
            }
            setPickTareItemRowNum(pickListTareItemExpenseList);

            requestsToSent.countDown();
            logger.debug("Task pick list tare items loaded");

            Platform.runLater(() -> {
                // This table is initialised from cached metadata on each tare response, not in
                // init. Any column settings applied earlier are replaced when this response
                // arrives.
                ModelMetaData metaData = ModelMetaDataCache.getInstance().get("picklisttareitem_expense");
                tblPickListTareItems.init(metaData, this);

                tblPickListTareItems.getItems().clear();
                ObservableList<PickListTareItemExpense> pickListItemExpenserows = FXCollections.observableArrayList(pickListTareItemExpenseList);
                tblPickListTareItems.setItems(pickListItemExpenserows);
                tblPickListTareItems.updateWidth(tblPickListTareItems.getWidth());
                tblPickListTareItems.setCursor(Cursor.DEFAULT);
            });
        }


        // Returns until all five initial loads have counted down. After that the count stays at
        // zero, so later control-list or metadata-save responses pass this check too and run the
        // final fill again. The await returns at once when the count is already zero.
        if (requestsToSent.getCount() > 0) {
            return;
        }
        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // If controlExists is false, the confirm and cancel tables keep whatever rows they had.
        // Their width and cursor are set either way.
        Platform.runLater(() -> {
            stage.setMainTitleText(invoice.toString());
            if (controlExists) {
                tblControlConfirmPickListItems.getItems().clear();
                ObservableList<PickListItem> pickListItemControlConfirmrows = FXCollections.observableArrayList(pickListItemControlConfirmList);
                tblControlConfirmPickListItems.setItems(pickListItemControlConfirmrows);
                tblControlConfirmPickListItems.refresh();

                tblControlCancelPickListItems.getItems().clear();
                ObservableList<PickListItem> pickListItemControlCancelrows = FXCollections.observableArrayList(pickListItemControlCancelList);
                tblControlCancelPickListItems.setItems(pickListItemControlCancelrows);
                tblControlCancelPickListItems.refresh();
            }

            tblControlConfirmPickListItems.updateWidth(tblControlConfirmPickListItems.getWidth());
            tblControlConfirmPickListItems.setCursor(Cursor.DEFAULT);

            tblControlCancelPickListItems.updateWidth(tblControlCancelPickListItems.getWidth());
            tblControlCancelPickListItems.setCursor(Cursor.DEFAULT);

            // Task weights use the same three-decimal format, and a null shows as empty text.
            tfTaskEntityWeight.setText(task.getTaskEntityWeight() != null ? String.format("%,.3f", task.getTaskEntityWeight()) : "");
            tfTaskTareWeight.setText(task.getTaskTareWeight() != null ? String.format("%,.3f", task.getTaskTareWeight()) : "");

            tblTare.getItems().clear();
            ObservableList<TaskTare> taskTarerows = FXCollections.observableArrayList(taskTareList);
            tblTare.setItems(taskTarerows);
            tblTare.updateWidth(tblTare.getWidth());
            tblTare.setCursor(Cursor.DEFAULT);
        });
    }

    /**
     * Expects the exception message to be a JSON server response. A message that is not valid JSON
     * falls back to the plain message.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // Parses the message as a ServerResponse. On success the message key is translated, and if
        // data is present the translation is used as a format string with the data as its
        // argument. A format failure falls back to the bare translation.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }

        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try{
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // Prefers the localized message, then the raw message, and uses the translated
            // unknown-server-error key only when both are null.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }

        String finalMsg = msg;
        // The dialog is built and shown inside runLater, so it opens on the FX thread whatever
        // thread reported the error.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Always true, so handleClose always closes.
     */
    public boolean canBeClosed() {
        return true;
    }

    @Override
    public void handleClose() {
        // Sets CANCEL as the result before closing, so the caller sees this view close as a
        // cancel.
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * These interface methods do nothing, so the tables' edit and remove actions and the save
     * action have no effect in this view.
     */
    @Override
    public void editObject(Object object) {

    }

    @Override
    public void removeObject(Object object) {

    }

    @Override
    public void setAllowEdition(boolean allow) {

    }

    @Override
    public void handleSave() throws JsonProcessingException {

    }

    /**
     * Three sums over the before-control gathering items. Total weight adds every non-null finish
     * weight. An item whose unit type equals 2 adds its finish weight to the product weight. Every
     * other item adds its finish quantity to the other-product quantity. For example, an item of
     * unit type 2 weighing 3.5 plus a unit type 1 item weighing 1.0 with quantity 4 gives a total
     * of 4.500, a product weight of 3.500 and an other quantity of 4.000.
     */
    private void viewGatheringWeight() {
        double weightProductWeight = 0;
        double quantityOtherProduct = 0;
        double totalWeight = 0;

        // Must run after the gathering response has built this list. An item whose product has no
        // unit counts as another product.
        for (PickListItemExpense item : pickListItemExpenseList) {
            if (item.getFinishWeight() != null) {
                totalWeight += item.getFinishWeight();
            }
            if (item.getProduct().getUnit() == null || !(item.getProduct().getUnit().getUnitType() == 2)) {
                if (item.getFinishQuantity() != null) {
                    quantityOtherProduct += item.getFinishQuantity();
                }
            } else {
                if (item.getFinishWeight() != null) {
                    weightProductWeight += item.getFinishWeight();
                }
            }
        }

        tfWeightProduct.setText(String.format("%,.3f", weightProductWeight));
        tfQuantityOtherProduct.setText(String.format("%,.3f", quantityOtherProduct));
        tfTotalWeight.setText(String.format("%,.3f", totalWeight));
    }

    /**
     * Same sums as viewGatheringWeight over the after-control items. It is called only from the
     * gathering branch, after that list has been built.
     */
    private void viewGatheringAfterControlWeight() {
        double weightProductWeight = 0;
        double quantityOtherProduct = 0;
        double totalWeight = 0;

        for (PickListItemExpense item : pickListItemExpenseAfterControlList) {
            if (item.getFinishWeight() != null) {
                totalWeight += item.getFinishWeight();
            }
            if (item.getProduct().getUnit() == null || !(item.getProduct().getUnit().getUnitType() == 2)) {
                if (item.getFinishQuantity() != null) {
                    quantityOtherProduct += item.getFinishQuantity();
                }
            } else {
                if (item.getFinishWeight() != null) {
                    weightProductWeight += item.getFinishWeight();
                }
            }
        }

        tfWeightProductAfterControl.setText(String.format("%,.3f", weightProductWeight));
        tfQuantityOtherProductAfterControl.setText(String.format("%,.3f", quantityOtherProduct));
        tfTotalWeightAfterControl.setText(String.format("%,.3f", totalWeight));
    }

    /**
     * Same sums over the loaded control list items, except that the unit is read from each item's
     * finish product rather than its product.
     */
    private void viewControlWeight() {
        double weightProductWeight = 0;
        double quantityOtherProduct = 0;
        double totalWeight = 0;

        for (ControlListItem item : controlList.getItems()) {
            if (item.getFinishWeight() != null) {
                totalWeight += item.getFinishWeight();
            }
            if (item.getFinishProduct().getUnit() == null || !(item.getFinishProduct().getUnit().getUnitType() == 2)) {
                if (item.getFinishQuantity() != null) {
                    quantityOtherProduct += item.getFinishQuantity();
                }
            } else {
                if (item.getFinishWeight() != null) {
                    weightProductWeight += item.getFinishWeight();
                }
            }
        }

        tfWeightProductControl.setText(String.format("%,.3f", weightProductWeight));
        tfQuantityOtherProductControl.setText(String.format("%,.3f", quantityOtherProduct));
        tfTotalWeightControl.setText(String.format("%,.3f", totalWeight));
    }

    /**
     * Writes the table's current rows and columns to a new temporary .xlsx file, then opens it
     * with the desktop's default application. Any IOException is rethrown unchecked. The other
     * export handlers follow the same steps for their own tables.
     */
    public void handleExportPickListItems(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("PickListItems", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (file != null) {
            ExcelExporter.exportToExcel(file, tblPickListItems);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Saves the table's list-view-only and selectable flags, then forces them to true and false
     * while the settings dialog is open. The saved flags are put back on either outcome. On OK
     * they go onto the returned metadata before it is posted, so the stored settings keep the
     * table's own flags rather than the dialog's.
     */
    public void handleListSettingsPickListItem(ActionEvent actionEvent) {
        ModelMetaData md = tblPickListItems.getMetaData();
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

            // Rows are copied with the copy constructor before the table is re-initialised and
            // added back afterwards, so the table keeps its data under the new columns.
            List<PickListItemExpense> pickListItemExpenses = new ArrayList<>();
            for (PickListItemExpense pickListItemExpense : tblPickListItems.getItems()) {
                pickListItemExpenses.add(new PickListItemExpense(pickListItemExpense));
            }

            tblPickListItems.init(md, this);

            tblPickListItems.getItems().addAll(pickListItemExpenses);
            tblPickListItems.refresh();
            tblPickListItems.updateWidth(tblPickListItems.getWidth());
            tblPickListItems.setCursor(Cursor.DEFAULT);


            // The save response comes back under REQ_SAVE_MODELMETADATA.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Exports the before-control tare items table.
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
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same settings flow as handleListSettingsPickListItem. Rows are copied through the
     * PickListTareItemExpense copy constructor.
     */
    public void handleListSettingsPickListTareItem(ActionEvent actionEvent) {
        ModelMetaData md = tblPickListTareItems.getMetaData();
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

            List<PickListTareItemExpense> pickListTareItemExpenses = new ArrayList<>();
            for (PickListTareItemExpense pickListTareItemExpense : tblPickListTareItems.getItems()) {
                pickListTareItemExpenses.add(new PickListTareItemExpense(pickListTareItemExpense));
            }

            tblPickListTareItems.init(md, this);

            tblPickListTareItems.getItems().addAll(pickListTareItemExpenses);
            tblPickListTareItems.refresh();
            tblPickListTareItems.updateWidth(tblPickListTareItems.getWidth());
            tblPickListTareItems.setCursor(Cursor.DEFAULT);

            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Exports whatever control list items are shown, which is the list for the entity selected
     * last.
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
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same settings flow, applied to the control items table with ControlListItem copies.
     */
    public void handleListSettingsControlListItems(ActionEvent actionEvent) {
        ModelMetaData md = tblControlListItems.getMetaData();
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

            List<ControlListItem> controlListItems = new ArrayList<>();
            for (ControlListItem controlListItem : tblControlListItems.getItems()) {
                controlListItems.add(new ControlListItem(controlListItem));
            }

            tblControlListItems.init(md, this);

            tblControlListItems.getItems().addAll(controlListItems);
            tblControlListItems.refresh();
            tblControlListItems.updateWidth(tblControlListItems.getWidth());
            tblControlListItems.setCursor(Cursor.DEFAULT);

            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Exports the confirmed movement items table.
     */
    public void handleExportControlConfirmPickListItems(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("ControlConfirmPickListItems", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (file != null) {
            ExcelExporter.exportToExcel(file, tblControlConfirmPickListItems);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same settings flow for the confirmed movement items. Rows are copied as PickListItem,
     * whatever subtype they held.
     */
    public void handleListSettingsControlConfirmPickListItems(ActionEvent actionEvent) {
        ModelMetaData md = tblControlConfirmPickListItems.getMetaData();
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

            List<PickListItem> pickListItems = new ArrayList<>();
            for (PickListItem pickListItem : tblControlConfirmPickListItems.getItems()) {
                pickListItems.add(new PickListItem(pickListItem));
            }

            tblControlConfirmPickListItems.init(md, this);

            tblControlConfirmPickListItems.getItems().addAll(pickListItems);
            tblControlConfirmPickListItems.refresh();
            tblControlConfirmPickListItems.updateWidth(tblControlConfirmPickListItems.getWidth());
            tblControlConfirmPickListItems.setCursor(Cursor.DEFAULT);

            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Exports the cancelled movement items table.
     */
    public void handleExportControlCancelPickListItems(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("ControlCancelListItems", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (file != null) {
            ExcelExporter.exportToExcel(file, tblControlCancelPickListItems);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same settings flow for the cancelled movement items, again copying rows as PickListItem.
     */
    public void handleListSettingsControlCancelPickListItem(ActionEvent actionEvent) {
        ModelMetaData md = tblControlCancelPickListItems.getMetaData();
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

            List<PickListItem> pickListItems = new ArrayList<>();
            for (PickListItem pickListItem : tblControlCancelPickListItems.getItems()) {
                pickListItems.add(new PickListItem(pickListItem));
            }

            tblControlCancelPickListItems.init(md, this);

            tblControlCancelPickListItems.getItems().addAll(pickListItems);
            tblControlCancelPickListItems.refresh();
            tblControlCancelPickListItems.updateWidth(tblControlCancelPickListItems.getWidth());
            tblControlCancelPickListItems.setCursor(Cursor.DEFAULT);

            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Exports the after-control gathering items table.
     */
    public void handleExportPickListItemsAfterControl(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("PickListItemsAfterControl", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (file != null) {
            ExcelExporter.exportToExcel(file, tblPickListItemsAfterControl);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same settings flow for the after-control gathering table, with PickListItemExpense copies.
     */
    public void handleListSettingsPickListItemsAfterControl(ActionEvent actionEvent) {
        ModelMetaData md = tblPickListItemsAfterControl.getMetaData();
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

            List<PickListItemExpense> pickListItemExpenses = new ArrayList<>();
            for (PickListItemExpense pickListItemExpense : tblPickListItemsAfterControl.getItems()) {
                pickListItemExpenses.add(new PickListItemExpense(pickListItemExpense));
            }

            tblPickListItemsAfterControl.init(md, this);

            tblPickListItemsAfterControl.getItems().addAll(pickListItemExpenses);
            tblPickListItemsAfterControl.refresh();
            tblPickListItemsAfterControl.updateWidth(tblPickListItemsAfterControl.getWidth());
            tblPickListItemsAfterControl.setCursor(Cursor.DEFAULT);

            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Exports the task tare table as filled by the final step.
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
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same settings flow for the tare table with TaskTare copies. A later final fill replaces
     * these rows but keeps the new columns.
     */
    public void handleListSettingsTare(ActionEvent actionEvent) {
        ModelMetaData md = tblTare.getMetaData();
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

            List<TaskTare> taskTares = new ArrayList<>();
            for (TaskTare taskTare : tblTare.getItems()) {
                taskTares.add(new TaskTare(taskTare));
            }

            tblTare.init(md, this);

            tblTare.getItems().addAll(taskTares);
            tblTare.refresh();
            tblTare.updateWidth(tblTare.getWidth());
            tblTare.setCursor(Cursor.DEFAULT);

            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }
}
