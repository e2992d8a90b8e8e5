/*
 * Runs a dialog that shows an activated order's expense invoice with its order items, tare and
 * assignments, and lets a user with write permission edit the invoice number, date and order
 * comments. init prepares the tables and permissions, then refreshContent asks for the doc order.
 * That response sends three more requests for items, tare and the task, and the response that
 * brings the shared latch to zero fills the form on the FX thread. Saving sends the invoice
 * update; its success sends the comment update, whose success closes the dialog with OK. The old*
 * snapshots let canBeClosed detect unsaved edits.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskOrderItemExpense;
import com.ralderia.wms.common.model.TaskTareExpense;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskForInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskOrderItemExpenseForInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskTareExpenseForInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.UpdateDocOrderCommentsRequest;
import com.ralderia.wms.wmsclient.net.request.UpdateDocOrderInvoiceRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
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
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivatedDocOrderExpenseViewController implements EditController, NetworkCallback<Object>, ModelTableController<Object>
{
    @FXML
    private ModelTable<TaskOrderItemExpense> tblTaskOrderItems;

    @FXML
    private ModelTable<TaskTareExpense> tblTare;

    @FXML
    private ModelTable<Assignment> tblAssignments;

    @FXML
    private TextField tfTaskTareWeight;

    @FXML
    private TextField tfTaskEntityWeight;

    @FXML
    private TextField tfWeightProduct;

    @FXML
    private TextField tfQuantityOtherProduct;

    @FXML
    private TextField tfTotalWeight;

    @FXML
    private TextField tfShippedEmployee;

    @FXML
    private Label lDate;

    @FXML
    private TabPane tabPane;

    @FXML
    private Tab additionallyTab;

    @FXML
    public Button bnSave;

    @FXML
    private TextArea taComment;

    @FXML
    private DatePicker dtpDocDate;

    @FXML
    private TextFieldLimited tfCode;

    private final Logger logger = LoggerFactory.getLogger(ActivatedDocOrderExpenseViewController.class);

    /**
     * On later refreshes the invoice response replaces this object, and each doc order response
     * replaces its doc order.
     */
    private DocOrderInvoice invoice;
    private DocOrder docOrder;

    /**
     * Snapshots taken at load and after saving; canBeClosed compares copies that carry the current
     * form values against them.
     */
    private DocOrderInvoice oldInvoice;
    private DocOrder oldDocOrder;

    private Task task;
    /**
     * True only until init has made its first refreshContent call; later refreshes also reload the
     * invoice.
     */
    private boolean firstRefresh = true;
    /**
     * Set while a refresh is still reloading the invoice; handleSave does nothing during that
     * time, and the follow-up latch counts one extra response for it.
     */
    private boolean updateInvoice = false;

    /**
     * Filled by the item and tare responses; read by the form-filling step and by
     * viewGatheringWeight.
     */
    private List<TaskOrderItemExpense> taskOrderItemExpenseList;
    private List<TaskTareExpense> taskTareList;

    private AbstractEditDialog stage;

    private Employee currEmployee;
    private boolean permissionToEdit;

    /**
     * Replaced by each refresh and again by the doc order response; loading handlers count it
     * down, and only the handler that leaves it at zero fills the form.
     */
    private CountDownLatch requestsToSent;

    @Override
    public Stage getStage(){
        return stage;
    }

    public void setDocOrderInvoice(DocOrderInvoice invoice) {
        this.invoice = invoice;
    }

    /**
     * These keys route each response in responseDone; each must differ from the others.
     */
    private static final String REQ_TASK_ORDER_ITEM_INVOICE_EXPENSE_LIST = "task_order_item_list";
    private static final String REQ_TASK_TARE_INVOICE = "task_tare_invoice";
    private static final String REQ_TASK_INVOICE = "task_invoice";
    private static final String REQ_GET_DOCORDER = "get_docorder";
    private static final String REQ_GET_DOCORDERINVOICE = "get_docorder_invoice";
    private static final String REQ_SAVE_DOCORDER_COMMENTS = "docorder_comments_save";
    private static final String REQ_UPDATE_DOCORDER_INVOICE = "docorder_invoice_update";

    public void refreshContent() {
        // Later refreshes fetch the invoice itself again, replacing the object passed in.
        if(!firstRefresh) {
            GetDocOrderInvoiceRequest getDocOrderReq = new GetDocOrderInvoiceRequest(invoice.getId(), this, REQ_GET_DOCORDERINVOICE);
            GetDocOrderRequest getDocOrderRequest = new GetDocOrderRequest(invoice.getDocOrder().getId(), this, REQ_GET_DOCORDER);
            // The doc order response does not count down this latch. It starts three follow-up
            // requests under a new latch that also waits for the invoice if it is still pending.
            requestsToSent = new CountDownLatch(2);
            updateInvoice = true;
            getDocOrderReq.makeRequest();
            getDocOrderRequest.makeRequest();
        } else{
            GetDocOrderRequest getDocOrderRequest = new GetDocOrderRequest(invoice.getDocOrder().getId(), this, REQ_GET_DOCORDER);
            // The first refresh uses the invoice given through setDocOrderInvoice, so only the doc
            // order is fetched.
            requestsToSent = new CountDownLatch(1);
            getDocOrderRequest.makeRequest();

        }
    }

    /**
     * setDocOrderInvoice must be called first, because the invoice is copied here and its doc
     * order id drives the first request.
     */
    public void init(AbstractEditDialog stage) {

        this.stage = stage;

        tfCode.setMaxlength(40);

        ModelMetaData metaData = ModelMetaDataCache.getInstance().get("tasktare_expense_gathering");
        tblTare.init(metaData, this);

        metaData = ModelMetaDataCache.getInstance().get("assignment_view");
        tblAssignments.init(metaData, this);

        metaData = ModelMetaDataCache.getInstance().get("task_order_item_expense_gathering");
        tblTaskOrderItems.setEditProduct(true);
        tblTaskOrderItems.init(metaData, this);

        currEmployee = Session.getInstance().getEmployee();
        // Editing needs write permission on docorder_invoice_expense; without it the save button
        // is hidden and the comment area is disabled.
        permissionToEdit = false;
        if(currEmployee.havePermission("docorder_invoice_expense", EmployeePermissions.Permission.WRITE))
        {
            permissionToEdit = true;
        }
        if(!permissionToEdit)
        {
            bnSave.setVisible(false);
        }
        Platform.runLater(() ->{
            setAllowEdition(permissionToEdit);
        });
        oldInvoice = new DocOrderInvoice(invoice);

        // firstRefresh is cleared only after this call, so this call takes the first-refresh
        // branch.
        refreshContent();
        firstRefresh = false;
    }

    /**
     * Numbers rows from 1 in list order; for example, three items get 1, 2 and 3.
     */
    private void setItemRowNum(List<TaskOrderItemExpense> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setItemRowNum(i + 1);
        }
    }

    private void setTareRowNum(List<TaskTareExpense> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setItemRowNum(i + 1);
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {

        // This branch never counts the latch down; it only replaces the latch before the follow-up
        // requests, so the count check below returns early.
        if(reqKey.equals(REQ_GET_DOCORDER))
        {
            docOrder = (DocOrder) resultInstance;
            // This copy is the unchanged state that canBeClosed compares against.
            oldDocOrder = new DocOrder(docOrder);
            invoice.setDocOrder(docOrder);

            Platform.runLater(() -> {

                    GetTaskOrderItemExpenseForInvoiceListRequest req = new GetTaskOrderItemExpenseForInvoiceListRequest(invoice.getId(), this, REQ_TASK_ORDER_ITEM_INVOICE_EXPENSE_LIST);
                    GetTaskTareExpenseForInvoiceListRequest taskTareForInvoiceListRequest = new GetTaskTareExpenseForInvoiceListRequest(invoice.getId(), this, REQ_TASK_TARE_INVOICE);
                    GetTaskForInvoiceRequest taskForInvoiceRequest = new GetTaskForInvoiceRequest(invoice.getId(), this, REQ_TASK_INVOICE);
                    // updateInvoice is read and the latch created under the same lock the invoice
                    // handler uses. So the invoice response counts down either the old latch, when
                    // it came first and the new latch is 3, or the new latch of 4.
                    synchronized (this) {
                        requestsToSent = new CountDownLatch(updateInvoice ? 4 : 3);
                    }
                    req.makeRequest();
                    taskTareForInvoiceListRequest.makeRequest();
                    taskForInvoiceRequest.makeRequest();
            });
        }

        if(reqKey.equals(REQ_GET_DOCORDERINVOICE))
        {
            invoice = (DocOrderInvoice) resultInstance;
            // The snapshot is taken from the reloaded invoice, so edits made before the refresh no
            // longer count as unsaved.
            oldInvoice = new DocOrderInvoice(invoice);
            synchronized (this) {
                updateInvoice = false;
                requestsToSent.countDown();
            }
        }

        if(reqKey.equals(REQ_TASK_ORDER_ITEM_INVOICE_EXPENSE_LIST))
        {
            // Raw cast: the response is taken as a list of TaskOrderItemExpense.
            taskOrderItemExpenseList = (List) resultInstance;
            setItemRowNum(taskOrderItemExpenseList);
            requestsToSent.countDown();
            logger.debug("Task order items loaded");
            // Totals are computed on the FX thread as soon as the items arrive, without waiting
            // for the other responses.
            Platform.runLater(() -> {
                viewGatheringWeight();
            });

        }
        if(reqKey.equals(REQ_TASK_TARE_INVOICE))
        {
            taskTareList = (List) resultInstance;
            setTareRowNum(taskTareList);
            requestsToSent.countDown();
            logger.debug("Task tare loaded");
        }
        if(reqKey.equals(REQ_TASK_INVOICE))
        {
            task = (Task) resultInstance;
            requestsToSent.countDown();
            logger.debug("Task loaded");
        }
        // The invoice is saved; the current comment text goes onto a copy's doc order, and that is
        // sent next. The return keeps save responses away from the form-filling step.
        if(reqKey.equals(REQ_UPDATE_DOCORDER_INVOICE))
        {
            Platform.runLater(() -> {
                DocOrderInvoice docOrderInvoice = new DocOrderInvoice(invoice);
                setDocOrderValues(docOrderInvoice.getDocOrder());
                UpdateDocOrderCommentsRequest reqDocOrder = new UpdateDocOrderCommentsRequest(docOrderInvoice.getDocOrder(), this, REQ_SAVE_DOCORDER_COMMENTS);
                reqDocOrder.makeRequest();
            });
            return;
        }

        // Last step of a save: it resets the invoice snapshot, sets OK as the result, tells the
        // update endpoint about a task change and closes the dialog.
        if(REQ_SAVE_DOCORDER_COMMENTS.equals(reqKey)){

            oldInvoice = new DocOrderInvoice(invoice);
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                stage.close();
            });
            return;
        }

        // Every loading response except the last returns here; only the one that brings the count
        // to zero goes on.
        if(requestsToSent.getCount() > 0){

            return;
        }

        try {
            // The count is already zero at this point, so the wait returns at once.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Loaded values are pushed to the controls on the FX thread, and null values show as blank
        // text.
        Platform.runLater(() -> {
            stage.setMainTitleText(invoice.toString());
            tfCode.setText(invoice.getDocNumber() != null ? invoice.getDocNumber() : "");
            dtpDocDate.setValue(invoice.getDocDate());
            taComment.setText(invoice.getDocOrder().getComments() != null ? invoice.getDocOrder().getComments() : "");
            tfShippedEmployee.setText(invoice.getDocOrder().getShippedEmployee() != null ? invoice.getDocOrder().getShippedEmployee().toString() : "");
            // Day, month, four-digit year and 24-hour time, each zero-padded.
            DateTimeFormatter df = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
            lDate.setText(invoice.getDocOrder().getFinishDate() != null ? invoice.getDocOrder().getFinishDate().format(df) : "");

            tblTaskOrderItems.getItems().clear();
            ObservableList<TaskOrderItemExpense> taskOrderItemExpenserows = FXCollections.observableArrayList(taskOrderItemExpenseList);
            tblTaskOrderItems.setItems(taskOrderItemExpenserows);
            tblTaskOrderItems.updateWidth(tblTaskOrderItems.getWidth());
            tblTaskOrderItems.setCursor(Cursor.DEFAULT);

            // %,.3f groups thousands and keeps three decimals in the default locale; for example,
            // 1234.5 shows as 1,234.500 in an English locale.
            tfTaskEntityWeight.setText(task.getTaskEntityWeight() != null ? String.format("%,.3f", task.getTaskEntityWeight()): "");
            tfTaskTareWeight.setText(task.getTaskTareWeight() != null ? String.format("%,.3f", task.getTaskTareWeight()): "");

            tblTare.getItems().clear();
            ObservableList<TaskTareExpense> taskTarerows = FXCollections.observableArrayList(taskTareList);
            tblTare.setItems(taskTarerows);
            tblTare.updateWidth(tblTare.getWidth());
            tblTare.setCursor(Cursor.DEFAULT);

            tblAssignments.getItems().clear();
            ObservableList<Assignment> assignmentrows =
                    FXCollections.observableArrayList(task.getAssignments());
            setAssignmentRowNum(assignmentrows);
            tblAssignments.setItems(assignmentrows);
            tblAssignments.updateWidth(tblAssignments.getWidth());
            tblAssignments.setCursor(Cursor.DEFAULT);
        });
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // The error text is expected to be a JSON server response; if parsing fails, resp
            // stays null and the exception's own message is shown instead.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {

        }
        String msg;
        if(resp != null)
        {
            if(resp.getData() != null) {
                try {
                    // The translation is the format pattern and the response data its only
                    // argument; any formatting failure falls back to the bare translation.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                }catch (Exception e)
                {
                    msg = Translation.translate(resp.getMessageKey());
                }
            }
            else {
                msg = Translation.translate(resp.getMessageKey());
            }
        }
        else {
            // The localized message is preferred; the translated unknown-error text is used when
            // the exception carries no message.
            if(error.getLocalizedMessage() != null || error.getMessage() != null)
            {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
            else msg = Translation.translate("error.server.unknown");
        }
        String finalMsg = msg;
        // The alert is built and shown on the FX thread, owned by this dialog's stage.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    private void setDocOrderInvoiceValues(DocOrderInvoice invoice) {

        // A blank or whitespace-only code is stored as null, otherwise trimmed; for example, "
        // A-12 " becomes "A-12".
        if(tfCode.getText() != null && !tfCode.getText().trim().equals(""))
        {
            invoice.setDocNumber(tfCode.getText().trim());
        }
        else invoice.setDocNumber(null);
        invoice.setDocDate(dtpDocDate.getValue());
    }

    private void setDocOrderValues(DocOrder order) {

        // Blank comments are stored as an empty string rather than null.
        if(taComment.getText() != null && !taComment.getText().trim().equals(""))
        {
            order.setComments(taComment.getText().trim());
        }
        else order.setComments("");
    }

    public boolean canBeClosed() {

        // Form values go onto copies, so the live invoice and doc order stay unchanged here.
        DocOrderInvoice docOrderInvoice = new DocOrderInvoice(invoice);
        setDocOrderInvoiceValues(docOrderInvoice);
        DocOrder docOrder = new DocOrder(invoice.getDocOrder());
        setDocOrderValues(docOrder);
        // When both copies equal their snapshots there is nothing to save, and the dialog closes
        // without asking.
        if(docOrderInvoice.equals(oldInvoice) && docOrder.equals(oldDocOrder))
            return true;

        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, docOrderInvoice.toString());
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        // Only an explicit YES discards the edits.
        if(alert.getResult().equals(ButtonType.YES))
            return true;
        return false;
    }

    @Override
    public void handleSave() throws JsonProcessingException {

        // Ignored while a refresh is still reloading the invoice, so a save is not built from an
        // invoice that is about to be replaced.
        if(updateInvoice) return;

        DocOrderInvoice docOrderInvoice = new DocOrderInvoice(invoice);
        setDocOrderInvoiceValues(docOrderInvoice);

        // This request carries only the invoice; the comments are sent after it succeeds, in
        // responseDone.
        UpdateDocOrderInvoiceRequest reqInvoice = new UpdateDocOrderInvoiceRequest(docOrderInvoice, this, REQ_UPDATE_DOCORDER_INVOICE);

        reqInvoice.makeRequest();
    }

    public void handleExportTaskOrderItems(ActionEvent actionEvent) {

        File file = null;
        try {
            // Each export writes a new temporary .xlsx and opens it with the desktop's default
            // application; any IO failure is rethrown as an unchecked exception.
            file = File.createTempFile("TaskOrderItemsList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if(file != null) {
            ExcelExporter.exportToExcel(file, tblTaskOrderItems);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same flow as the order-items export, for the tare table.
     */
    public void handleExportTare(ActionEvent actionEvent) {

        File file = null;
        try {
            file = File.createTempFile("TareList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if(file != null) {
            ExcelExporter.exportToExcel(file, tblTare);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void handleClose() {

        // If the user declines the confirmation, the dialog stays open.
        if(canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public void editObject(Object object) {

    }

    @Override
    public void removeObject(Object object) {

    }

    @Override
    public void setAllowEdition(boolean allow) {
        // Only the comment area and save button change here; the code and date controls are left
        // as they are.
        taComment.setDisable(!allow);
        bnSave.setVisible(allow);
    }

    /**
     * Sums the loaded order items. Weights of items with unit type 2 go to the weight-product
     * field, and quantities of all other items go to the other-product field. Total weight counts
     * the weight of every item. Null weights or quantities are skipped, and an item without a unit
     * counts as another product. Example: a type-2 item weighing 2.5 and a type-1 item with weight
     * 1.0 and quantity 4 give 2.500, 4.000 and 3.500.
     */
    private void viewGatheringWeight() {

        double weightProductWeight = 0;
        double quantityOtherProduct = 0;
        double totalWeight = 0;

        for (TaskOrderItemExpense item : taskOrderItemExpenseList){

            if(item.getOrderWeight() != null)
            {
                totalWeight += item.getOrderWeight();
            }

            // getProduct is read for every item, so each item needs a product.
            if(item.getProduct().getUnit() == null || item.getProduct().getUnit().getUnitType() != 2){

                if(item.getOrderQuantity() != null)
                    quantityOtherProduct += item.getOrderQuantity();
            }
            else {
                if (item.getOrderWeight() != null){

                    weightProductWeight += item.getOrderWeight();
                }
            }
        }

        tfWeightProduct.setText(String.format("%,.3f", weightProductWeight));
        tfQuantityOtherProduct.setText(String.format("%,.3f", quantityOtherProduct));
        tfTotalWeight.setText(String.format("%,.3f", totalWeight));
    }

    /**
     * Same flow as the order-items export, for the assignments table.
     */
    public void handleExportAssignment(ActionEvent actionEvent) {

        File file = null;
        try {
            file = File.createTempFile("AssignmentList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if(file != null) {
            ExcelExporter.exportToExcel(file, tblAssignments);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Assignment rows are also numbered from 1, on the observable list before it is set on the
     * table.
     */
    private void setAssignmentRowNum(List<Assignment> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setRowNum(i + 1);
        }
    }
}
