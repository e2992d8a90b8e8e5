/*
 * Shows one warehouse document-order invoice in a dialog. It loads the invoice's doc order, task,
 * tare lines and task order items from the server, fills read-only totals and tables, and lets a
 * permitted user edit the invoice number, the dates and the order comment. setDocOrderInvoice and
 * setArchive must be called before init, which sets up labels, tables and permissions and then
 * starts loading through refreshContent. Every server reply arrives in responseDone, keyed by
 * request name; a CountDownLatch shared across these callbacks decides which reply is the last
 * one, and that reply fills the form on the FX thread. Saving sends the invoice update, then the
 * comments update, then closes the dialog with OK.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.OrderItem;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskOrderItem;
import com.ralderia.wms.common.model.TaskTare;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskForInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskOrderItemForDocOrderListRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskOrderItemForInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskTareForInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.PrintInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.UpdateDocOrderCommentsRequest;
import com.ralderia.wms.wmsclient.net.request.UpdateDocOrderInvoiceRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DateTimePicker;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.SearchableTablePane;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.DocOrderRecipientEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.format.DateTimeFormatter;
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
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import okhttp3.ResponseBody;

import org.apache.poi.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the network callback for every request it makes, telling replies apart by the REQ_ keys
 * below, and as the table controller for three tables whose edit and remove actions do nothing.
 */
public class DocOrderInvoiceViewController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {

    /**
     * Request keys are passed with each request and come back to responseDone and responseError,
     * where each key selects one branch.
     */
    private static final String REQ_TASK_INVOICE = "task_invoice";
    private static final String REQ_GET_DOCORDER = "get_docorder";
    private static final String REQ_GET_DOCORDERINVOICE = "get_docorder_invoice";
    private static final String REQ_TASK_ORDER_ITEM_INVOICE = "task_order_item_invoice";
    private static final String REQ_TASK_ORDER_ITEM_DOCORDER = "task_order_item_docorder";
    private static final String REQ_TASK_TARE_INVOICE = "task_tare_invoice";
    private static final String REQ_PRINT_INCOME_INVOICE = "print_income_invoice";
    private static final String REQ_SAVE_DOCORDER_COMMENTS = "docorder_comments_save";
    private static final String REQ_UPDATE_DOCORDER_INVOICE = "docorder_invoice_update";

    private final Logger logger = LoggerFactory.getLogger(DocOrderInvoiceViewController.class);
    @FXML
    private SearchableTablePane<TaskOrderItem> tblTaskOrderItems;
    @FXML
    private ModelTable<TaskTare> tblTare;
    @FXML
    private ModelTable<Assignment> tblAssignments;
    @FXML
    private TextField tfTaskEntityWeight;
    @FXML
    private TextField tfOrderEntityWeight;
    @FXML
    private TextField tfTaskTareWeight;
    @FXML
    private TextField tfOrderTareWeight;
    @FXML
    private Label lOrderEntityWeight;
    @FXML
    private Label lOrderTareWeight;
    @FXML
    private Label lShippedEmployee;
    @FXML
    private TextField tfShippedEmployee;
    @FXML
    private Label lDocOrderFinishDate;
    @FXML
    private TabPane tabPane;
    @FXML
    private Tab additionallyTab;
    @FXML
    public Button bnSave;
    @FXML
    public Button bnChangeRecipient;
    @FXML
    public Button bnPrintInvoice;
    @FXML
    public Button bnExportInvoice;
    @FXML
    public Button bnExportTare;
    @FXML
    private Label lDocNumber;
    @FXML
    private Label lDocDate;
    @FXML
    private DatePicker dtpDocDate;
    @FXML
    private Label lFinishDate;
    @FXML
    private TextFieldLimited tfCode;
    @FXML
    private DateTimePicker dtpFinishDate;
    @FXML
    private TextArea taComment;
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
    @FXML
    private Label lOrderWeight;

    /**
     * Working invoice; a reload replaces it whole, and save and close read form values into copies
     * of it rather than into this object.
     */
    private DocOrderInvoice invoice;
    /**
     * Doc order from the latest doc-order load; viewWeight sums its items, so it must be set
     * before the form is filled.
     */
    private DocOrder docOrder;
    /**
     * Snapshot taken in init, after each invoice reload and after a successful save; canBeClosed
     * compares the form against it to detect unsaved edits.
     */
    private DocOrderInvoice oldInvoice;
    /**
     * Task for the invoice; it stays null until loaded, and the print handler ignores clicks while
     * it is null.
     */
    private Task task;
    /**
     * Task order items of the whole doc order, used only for the order-level totals in viewWeight.
     */
    private List<TaskOrderItem> orderTaskOrderItemList;
    private List<TaskTare> taskTareList;
    /**
     * Dialog hosting this form; it owns the alerts and is closed on save or cancel.
     */
    private AbstractEditDialog stage;
    private Employee currEmployee;
    /**
     * Holds WRITE permission on the invoice model; set in init and used for button visibility and
     * field enabling.
     */
    private boolean permissionToEdit;
    private boolean isArchive;
    /**
     * Counts outstanding loads across callbacks. It is replaced at each refresh and again when the
     * doc order arrives, so code must read the field each time rather than keep a reference.
     */
    private CountDownLatch requestsToSent;
    /**
     * Stays true only until init's first refreshContent call, which loads just the doc order
     * because the invoice was already supplied by setDocOrderInvoice.
     */
    private boolean firstRefresh = true;
    /**
     * Set while a later refresh is waiting for the invoice reload; handleSave ignores clicks
     * during that window.
     */
    private boolean updateInvoice = false;

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * Must be called before init, which reads the invoice's type, status and doc order at once.
     */
    public void setDocOrderInvoice(DocOrderInvoice invoice) {
        this.invoice = invoice;
    }

    /**
     * Must be called before init. Archive mode removes the additional tab and hides print and
     * save, and it is required for the change-recipient button to show.
     */
    public void setArchive(boolean isArchive) {
        this.isArchive = isArchive;
    }

    /**
     * Starts loading; the doc-order reply in responseDone then issues the remaining loads and
     * resizes the latch.
     */
    public void refreshContent() {

        if (!firstRefresh) {

            // Later refreshes also reload the invoice itself. The latch therefore counts two
            // replies, and saving is blocked until the invoice arrives.
            GetDocOrderInvoiceRequest invoiceRequest = new GetDocOrderInvoiceRequest(invoice.getId(), this, REQ_GET_DOCORDERINVOICE);
            GetDocOrderRequest docOrderRequest = new GetDocOrderRequest(invoice.getDocOrder().getId(), this, REQ_GET_DOCORDER);
            requestsToSent = new CountDownLatch(2);
            updateInvoice = true;
            invoiceRequest.makeRequest();
            docOrderRequest.makeRequest();
        } else {
            // On the first call only the doc order is fetched; the count of one stands for that
            // reply and is folded into the new latch when it arrives.
            GetDocOrderRequest docOrderRequest = new GetDocOrderRequest(invoice.getDocOrder().getId(), this, REQ_GET_DOCORDER);
            requestsToSent = new CountDownLatch(1);
            docOrderRequest.makeRequest();
        }
    }

    /**
     * Sets up the dialog from the supplied invoice and starts the first load; the FXML fields must
     * already be injected.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;

        // Limits the document number to 40 characters.
        tfCode.setMaxlength(40);
        if (isArchive) {
            tabPane.getTabs().remove(additionallyTab);
            bnPrintInvoice.setVisible(false);
        }


        // Labels here follow the invoice type's operation type, while the table and field choices
        // below follow the doc order's operation type.
        if (invoice.getType().getOperationType() == DocOrderType.OPERATION_TYPE_INCOME) {
            lTaskWeightWeightProduct.setText(Translation.translate("task.weightproduct.income"));
            lTaskWeightOtherProduct.setText(Translation.translate("task.otherproduct.income"));
            lOrderWeightWeightProduct.setText(Translation.translate("task.weightproduct.order.income"));
            lOrderWeightOtherProduct.setText(Translation.translate("task.otherproduct.order.income"));
            if (invoice.getStatus().getId().equals("CANCEL")) {
                lShippedEmployee.setText(Translation.translate("docorder.canceledemployee"));
            } else {
                lShippedEmployee.setText(Translation.translate("docorderinvoice.closedemployee"));
            }
        } else {
            lTaskWeightWeightProduct.setText(Translation.translate("task.weightproduct.expense"));
            lTaskWeightOtherProduct.setText(Translation.translate("task.otherproduct.expense"));
            // For expense invoices the shipped-employee label keeps its FXML text unless the
            // status is CANCEL.
            if (invoice.getStatus().getId().equals("CANCEL")) {
                lShippedEmployee.setText(Translation.translate("docorder.canceledemployee"));
            }
        }


        ModelMetaData metaData;

        // The metadata key picks each table's column set for income or expense documents.
        if (invoice.getDocOrder().getOperationType() == DocOrderType.OPERATION_TYPE_INCOME) {
            metaData = ModelMetaDataCache.getInstance().get("tasktare_history_income");

        } else {
            metaData = ModelMetaDataCache.getInstance().get("tasktare_finish_expense");

        }
        tblTare.init(metaData, this);

        // The assignment table uses the same columns for both operation types.
        metaData = ModelMetaDataCache.getInstance().get("assignment_view");
        tblAssignments.init(metaData, this);

        if (invoice.getDocOrder().getOperationType() == DocOrderType.OPERATION_TYPE_INCOME) {
            metaData = ModelMetaDataCache.getInstance().get("task_order_item_finish_income");

        } else {
            metaData = ModelMetaDataCache.getInstance().get("task_order_item_finish_expense");

        }

        tblTaskOrderItems.init(metaData, this);

        if (invoice.getDocOrder().getOperationType() == DocOrderType.OPERATION_TYPE_INCOME) {
            lDocNumber.setText(Translation.translate("docorderinvoice.docnumber.income"));
            lDocDate.setText(Translation.translate("docorderinvoice.docdate.income"));
            lFinishDate.setText(Translation.translate("docorder.finishdate.income"));

        } else {
            lDocNumber.setText(Translation.translate("docorderinvoice.docnumber.expense"));
            lDocDate.setText(Translation.translate("docorderinvoice.docdate.expense"));
            lFinishDate.setText(Translation.translate("docorder.finishdate.expense"));
            // Expense documents show no order-level figures, so all order weight fields and their
            // labels are hidden.
            tfOrderEntityWeight.setVisible(false);
            tfOrderTareWeight.setVisible(false);
            lOrderEntityWeight.setVisible(false);
            lOrderTareWeight.setVisible(false);
            tfOrderWeightWeightProduct.setVisible(false);
            tfOrderQuantityOtherProduct.setVisible(false);
            tfOrderWeight.setVisible(false);
            lOrderWeightWeightProduct.setVisible(false);
            lOrderWeightOtherProduct.setVisible(false);
            lOrderWeight.setVisible(false);
        }

        currEmployee = Session.getInstance().getEmployee();


        // The edit right depends only on WRITE permission for the income or expense invoice model
        // named by the chosen metadata.
        permissionToEdit = false;

        if (invoice.getDocOrder().getOperationType() == DocOrderType.OPERATION_TYPE_INCOME) {
            metaData = ModelMetaDataCache.getInstance().get("docorder_invoice_income");

        } else {
            metaData = ModelMetaDataCache.getInstance().get("docorder_invoice_expense");

        }


        if (currEmployee.havePermission(metaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        // Save is hidden in archive mode even with write permission, although setAllowEdition
        // below still enables the fields from permission alone.
        if (!permissionToEdit || isArchive) {
            bnSave.setVisible(false);
        }

        // The change-recipient button stays visible only when all of these hold: the invoice is
        // not income, the user has write permission, the dialog is in archive mode, and the status
        // is neither CANCEL nor CLOSED.
        if (invoice.getType().getOperationType() == DocOrderType.OPERATION_TYPE_INCOME || !permissionToEdit || !isArchive || invoice.getStatus().getId().equals("CANCEL") || invoice.getStatus().getId().equals("CLOSED")) {
            bnChangeRecipient.setVisible(false);
        }

        // Queued on the FX thread instead of running inside init.
        Platform.runLater(() -> setAllowEdition(permissionToEdit));

        // Baseline for canBeClosed until a load replaces it.
        oldInvoice = new DocOrderInvoice(invoice);

        refreshContent();
        // Cleared after the call so that any later refreshContent also reloads the invoice.
        firstRefresh = false;
    }

    /**
     * Numbers rows in place from 1 in list order; for example, three items get 1, 2 and 3.
     */
    private void setItemRowNum(List<TaskOrderItem> list) {

        for (int i = 0; i < list.size(); i++) {
            list.get(i).setItemRowNum(i + 1);
        }
    }

    private void setTareRowNum(List<TaskTare> list) {

        for (int i = 0; i < list.size(); i++) {
            list.get(i).setItemRowNum(i + 1);
        }
    }

    /**
     * Runs for every reply to the requests above. Several branches touch only fields and the
     * latch, and UI work is posted through Platform.runLater. Every key except print and
     * comments-save goes on to the form fill at the end.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // The other four loads start only after the doc order has arrived; the last of them uses
        // the doc order's id.
        if (reqKey.equals(REQ_GET_DOCORDER)) {
            docOrder = (DocOrder) resultInstance;
            invoice.setDocOrder(docOrder);
            Platform.runLater(() -> {
                GetTaskForInvoiceRequest req = new GetTaskForInvoiceRequest(invoice.getId(), DocOrderInvoiceViewController.this, REQ_TASK_INVOICE);
                GetTaskTareForInvoiceListRequest taskTareForInvoiceListRequest = new GetTaskTareForInvoiceListRequest(invoice.getId(), DocOrderInvoiceViewController.this, REQ_TASK_TARE_INVOICE);
                GetTaskOrderItemForInvoiceListRequest taskOrderItemForInvoiceListRequest = new GetTaskOrderItemForInvoiceListRequest(invoice.getId(), DocOrderInvoiceViewController.this, REQ_TASK_ORDER_ITEM_INVOICE);
                GetTaskOrderItemForDocOrderListRequest taskOrderItemForDocOrderListRequest = new GetTaskOrderItemForDocOrderListRequest(invoice.getDocOrder().getId(), DocOrderInvoiceViewController.this, REQ_TASK_ORDER_ITEM_DOCORDER);

                // This replaces the latch set in refreshContent with one counting these four
                // loads, plus the invoice load if it is still outstanding. The docorder response
                // itself never counts down. Whichever response brings the count to zero fills the
                // form.
                synchronized (DocOrderInvoiceViewController.this) {
                    // Worked example: on the first refresh the count is 1, giving 4 + 1 - 1 = 4.
                    // On a later refresh with the invoice still pending the result is 4 + 2 - 1 =
                    // 5; if the invoice has already counted down, it is 4 + 1 - 1 = 4.
                    requestsToSent = new CountDownLatch(4 + (int) requestsToSent.getCount() - 1);
                }

                req.makeRequest();
                taskTareForInvoiceListRequest.makeRequest();
                taskOrderItemForInvoiceListRequest.makeRequest();
                taskOrderItemForDocOrderListRequest.makeRequest();

            });

        }

        // Invoice reload from a later refresh: the new invoice replaces the working copy, becomes
        // the new unsaved-change baseline, and saving is allowed again.
        if (reqKey.equals(REQ_GET_DOCORDERINVOICE)) {
            invoice = (DocOrderInvoice) resultInstance;
            oldInvoice = new DocOrderInvoice(invoice);
            updateInvoice = false;
            // Shares its lock with the latch replacement, so the count read there either includes
            // or excludes this reply, and the new size comes out right either way.
            synchronized (this) {
                requestsToSent.countDown();
            }

        }

        if (reqKey.equals(REQ_TASK_INVOICE)) {
            task = (Task) resultInstance;
            requestsToSent.countDown();
            logger.debug("Task loaded");
        }

        if (reqKey.equals(REQ_TASK_ORDER_ITEM_INVOICE)) {
            List<TaskOrderItem> taskOrderItems = (List<TaskOrderItem>) resultInstance;
            // Rows are numbered before they are posted, so the table shows 1-based positions; the
            // table itself is filled on the FX thread.
            ObservableList<TaskOrderItem> rows = FXCollections.observableArrayList(taskOrderItems);
            setItemRowNum(rows);
            requestsToSent.countDown();
            logger.debug("Task order items loaded");
            Platform.runLater(() -> {
                tblTaskOrderItems.setItems(rows);
                tblTaskOrderItems.getModelTable().updateWidth(tblTaskOrderItems.getWidth());
                tblTaskOrderItems.getModelTable().setCursor(Cursor.DEFAULT);
            });
        }

        // Doc-order-wide items are only stored here, for viewWeight's order totals.
        if (reqKey.equals(REQ_TASK_ORDER_ITEM_DOCORDER)) {
            orderTaskOrderItemList = (List<TaskOrderItem>) resultInstance;
            requestsToSent.countDown();
            logger.debug("Order task order items loaded");
        }

        // Tare rows are numbered here but are shown only when the form is filled.
        if (reqKey.equals(REQ_TASK_TARE_INVOICE)) {
            taskTareList = (List<TaskTare>) resultInstance;
            setTareRowNum(taskTareList);
            requestsToSent.countDown();
            logger.debug("Task tare loaded");
        }

        // The print reply is a PDF body; it is written to a temporary file and opened in the
        // desktop's default viewer. This branch returns, so the form is not refilled.
        if (reqKey.equals(REQ_PRINT_INCOME_INVOICE)) {
            ResponseBody rb = (ResponseBody) resultInstance;
            Platform.runLater(() -> {
                InputStream initialStream = null;
                OutputStream outStream = null;
                try {
                    initialStream = rb.byteStream();
                    File targetFile = File.createTempFile("invoice", ".pdf");
                    outStream = new FileOutputStream(targetFile);
                    // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
                    byte[] buffer = new byte[8 * 1024];
                    int bytesRead;
                    while ((bytesRead = initialStream.read(buffer)) != -1) {
                        outStream.write(buffer, 0, bytesRead);
                    }
                    // The streams are closed before the file is opened, so the viewer sees the
                    // complete content; the finally block closes them again on the error path.
                    IOUtils.closeQuietly(initialStream);
                    IOUtils.closeQuietly(outStream);

                    Desktop desktop = Desktop.getDesktop();

                    desktop.open(targetFile);

                    tblTaskOrderItems.refresh();
                } catch (IOException e1) {
                    // A failure to write or open the file surfaces as an unchecked exception on
                    // the FX thread.
                    throw new RuntimeException(e1);
                } finally {
                    IOUtils.closeQuietly(initialStream);
                    IOUtils.closeQuietly(outStream);
                }
            });
            return;
        }

        // The invoice is saved; the comment is then sent as a separate doc-order update, read from
        // the text area on the FX thread, and that update's reply closes the dialog.
        if (reqKey.equals(REQ_UPDATE_DOCORDER_INVOICE)) {
            Platform.runLater(() -> {
                DocOrderInvoice docOrderInvoice = new DocOrderInvoice(invoice);
                setDocOrderValues(docOrderInvoice.getDocOrder());
                UpdateDocOrderCommentsRequest reqDocOrder = new UpdateDocOrderCommentsRequest(docOrderInvoice.getDocOrder(), this, REQ_SAVE_DOCORDER_COMMENTS);
                reqDocOrder.makeRequest();
            });
        }

        // Last step of save: the baseline is reset so canBeClosed sees no changes, the dialog
        // result becomes OK, a "task" message goes out through the session's update endpoint, and
        // the dialog closes.
        if (REQ_SAVE_DOCORDER_COMMENTS.equals(reqKey)) {
            oldInvoice = new DocOrderInvoice(invoice);
            stage.setResult(ButtonType.OK);

            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                stage.close();
            });

            return;
        }

        // Keys without their own return fall through to here, including invoice-update
        // responses. Once every load has counted down, the count stays at zero, so those responses
        // also refill the form.
        if (requestsToSent.getCount() > 0) {
            // Another load is still pending, so a later reply will fill the form.
            return;
        }


        try {
            // Reached only when the count read just above was zero, so this wait returns at once
            // in that case; the 15-second limit caps it otherwise.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Fills every field from the loaded data on the FX thread; this runs after the last load
        // and again after later refreshes or invoice saves.
        Platform.runLater(() -> {
            stage.setMainTitleText(invoice.toString());
            tfCode.setText(invoice.getDocNumber() != null ? invoice.getDocNumber() : "");
            dtpFinishDate.setDateTimeValue(invoice.getFinishDate());
            dtpDocDate.setValue(invoice.getDocDate());
            taComment.setText(invoice.getDocOrder().getComments() != null ? invoice.getDocOrder().getComments() : "");

            // Pattern gives a two-digit day and month, a four-digit year and 24-hour hours and
            // minutes.
            DateTimeFormatter df = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
            // Income shows who closed the invoice and the invoice's finish date; expense shows who
            // shipped the doc order and the doc order's finish date. A null value leaves empty
            // text.
            if (invoice.getDocOrder().getType().getOperationType() == DocOrderType.OPERATION_TYPE_INCOME) {
                tfShippedEmployee.setText(invoice.getClosedEmployee() != null ? invoice.getClosedEmployee().toString() : "");
                lDocOrderFinishDate.setText(invoice.getFinishDate() != null ? invoice.getFinishDate().format(df) : "");
            } else {
                tfShippedEmployee.setText(invoice.getDocOrder().getShippedEmployee() != null ? invoice.getDocOrder().getShippedEmployee().toString() : "");
                lDocOrderFinishDate.setText(invoice.getDocOrder().getFinishDate() != null ? invoice.getDocOrder().getFinishDate().format(df) : "");
            }


            // Weights print with three decimals in the default locale; a missing task or value
            // leaves the field empty.
            tfTaskEntityWeight.setText(task != null && task.getTaskEntityWeight() != null ? String.format("%.3f", task.getTaskEntityWeight()) : "");
            tfOrderEntityWeight.setText(task != null && task.getOrderEntityWeight() != null ? String.format("%.3f", task.getOrderEntityWeight()) : "");
            tfTaskTareWeight.setText(task != null && task.getTaskTareWeight() != null ? String.format("%.3f", task.getTaskTareWeight()) : "");

            // Order tare weight is the sum over all tare rows; for example, 1.2 and 0.8 give
            // 2.000, and no rows give 0.000.
            Double orderTareWeight = 0.0;
            for (TaskTare tt : taskTareList) {
                orderTareWeight = orderTareWeight + tt.getOrderTareWeight();
            }
            tfOrderTareWeight.setText(orderTareWeight != null ? String.format("%.3f", orderTareWeight) : "");
            // Reads docOrder, the stored doc-order items and the rows currently in the order item
            // table.
            viewWeight();

            // Tables are cleared and given new row lists so a refresh does not keep old rows.
            tblTare.getItems().clear();
            ObservableList<TaskTare> taskTarerows = FXCollections.observableArrayList(taskTareList);
            tblTare.setItems(taskTarerows);
            tblTare.updateWidth(tblTare.getWidth());
            tblTare.setCursor(Cursor.DEFAULT);

            tblAssignments.getItems().clear();
            // Assignments come from the task; without a task the table is emptied.
            ObservableList<Assignment> assignmentrows = FXCollections.observableArrayList(task != null ? task.getAssignments() : new ArrayList());
            setAssignmentRowNum(assignmentrows);
            tblAssignments.setItems(assignmentrows);
            tblAssignments.updateWidth(tblAssignments.getWidth());
            tblAssignments.setCursor(Cursor.DEFAULT);

        });
    }

    /**
     * Error path for every request. The error message is first parsed as a JSON ServerResponse,
     * and if that works its message key is translated and formatted with its data. Otherwise the
     * exception's own text is shown, or a generic unknown-server-error text when both of its
     * messages are null.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            if (error.getMessage() != null) {
                // A message that is not JSON, or not in this shape, leaves resp null and falls
                // through to the plain-text branch.
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            }
        } catch (JsonProcessingException e) {
        }
        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // If the translated text does not accept the data as format arguments, the
                    // unformatted translation is shown instead.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        final String finalMsg = msg;
        // The error dialog is built and shown modally on the FX thread.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Copies the editable invoice fields from the form into the given copy; a blank or
     * whitespace-only number becomes null, and any other number is trimmed.
     */
    private void setDocOrderInvoiceValues(DocOrderInvoice invoice) {

        if (tfCode.getText() != null && !tfCode.getText().trim().equals("")) {
            invoice.setDocNumber(tfCode.getText().trim());
        } else {
            invoice.setDocNumber(null);
        }

        invoice.setFinishDate(dtpFinishDate.getDateTimeValue());
        invoice.setDocDate(dtpDocDate.getValue());
    }

    /**
     * Copies the comment; blank text is stored as an empty string rather than null, and any other
     * text is trimmed.
     */
    private void setDocOrderValues(DocOrder order) {

        if (taComment.getText() != null && !taComment.getText().trim().equals("")) {
            order.setComments(taComment.getText().trim());
        } else {
            order.setComments("");
        }
    }

    /**
     * Builds copies carrying the form values and compares them with the snapshot. Any difference
     * in the invoice or its doc order prompts the user, and only YES allows closing.
     */
    public boolean canBeClosed() {
        DocOrderInvoice docOrderInvoice = new DocOrderInvoice(invoice);
        setDocOrderInvoiceValues(docOrderInvoice);

        DocOrder docOrder = new DocOrder(invoice.getDocOrder());
        setDocOrderValues(docOrder);

        if (docOrderInvoice.equals(oldInvoice) && docOrder.equals(oldInvoice.getDocOrder())) {
            return true;
        }

        String fmt = Translation.translate("confirm.closeunsaved");

        String msg = String.format(fmt, docOrderInvoice.toString());
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();

        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }

        return false;
    }

    /**
     * Does nothing while a refresh is waiting for the invoice reload. Otherwise it sends a copy
     * carrying the form values, and the chain in responseDone then saves the comment and closes.
     */
    @Override
    public void handleSave() throws JsonProcessingException {
        if (updateInvoice) {
            return;
        }

        DocOrderInvoice docOrderInvoice = new DocOrderInvoice(invoice);
        setDocOrderInvoiceValues(docOrderInvoice);

        UpdateDocOrderInvoiceRequest reqInvoice = new UpdateDocOrderInvoiceRequest(docOrderInvoice, this, REQ_UPDATE_DOCORDER_INVOICE);
        reqInvoice.makeRequest();
    }

    /**
     * Closes with CANCEL only when canBeClosed allows it.
     */
    @Override
    public void handleClose() {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public void editObject(Object object) {
        //nop
    }

    @Override
    public void removeObject(Object object) {
        //nop
    }

    /**
     * The print request is keyed by task id, so clicks before the task has loaded are ignored.
     */
    public void handlePrintInvoice(ActionEvent actionEvent) {
        if (task == null) {
            return;
        }
        PrintInvoiceRequest req = new PrintInvoiceRequest(task.getId(), this, REQ_PRINT_INCOME_INVOICE);
        req.makeRequest();
    }

    /**
     * Toggles only the number field, both date pickers and the comment; the tables are not
     * affected.
     */
    @Override
    public void setAllowEdition(boolean allow) {

        tfCode.setDisable(!allow);
        dtpFinishDate.setDisable(!allow);
        dtpDocDate.setDisable(!allow);
        taComment.setDisable(!allow);
    }

    /**
     * Opens the recipient dialog for the doc order and waits for it; nothing on this form is
     * reloaded afterwards.
     */
    public void handleChangeRecipient() {
        DocOrderRecipientEditDialog dlg = new DocOrderRecipientEditDialog(stage, invoice.getDocOrder().getId());
        dlg.showAndWait();
    }

    /**
     * Computes three groups of totals. Doc-order items whose unit type is 2 add their weight to
     * the weighed-product total; other items add their weight and quantity to the other totals.
     * For task items, a nonzero task quantity counts as other product, otherwise the item's weight
     * counts as weighed product, and every task weight also adds to the overall total. For
     * example, a weight of 1.5 with no quantity plus a weight of 0.2 with quantity 3 gives weighed
     * 1.500, quantity 3.000 and total 1.700.
     */
    private void viewWeight() {
        double weightProductWeight = 0;
        double otherProductWeight = 0;
        double quantity = 0;


        for (OrderItem item : docOrder.getItems()) {

            if (item.getProduct() != null && item.getProduct().getUnit() != null && item.getProduct().getUnit().getUnitType() == 2) {
                if (item.getWeight() != null) {
                    weightProductWeight = weightProductWeight + item.getWeight();
                }

            } else {
                if (item.getWeight() != null) {
                    otherProductWeight = otherProductWeight + item.getWeight();
                }
                if (item.getQuantity() != null) {
                    quantity = quantity + item.getQuantity();
                }
            }
        }

        tfWeightWeightProduct.setText(String.format("%.3f", (weightProductWeight)));
        tfWeightOtherProduct.setText(String.format("%.3f", (otherProductWeight)));
        tfWeight.setText(String.format("%.3f", (weightProductWeight + otherProductWeight)));
        tfQuantity.setText(String.format("%.3f", (quantity)));

        double taskWeightProductWeight = 0;
        double taskQuantityOtherProduct = 0;
        double taskWeight = 0;

        // Task totals read the rows currently held by the invoice's order item table.
        for (TaskOrderItem item : tblTaskOrderItems.getItems()) {

            if (item.getTaskWeight() != null) {
                taskWeight = taskWeight + item.getTaskWeight();
            }

            if (item.getTaskQuantity() != null && item.getTaskQuantity() != 0) {
                taskQuantityOtherProduct = taskQuantityOtherProduct + item.getTaskQuantity();
            } else {
                if (item.getTaskWeight() != null) {
                    taskWeightProductWeight = taskWeightProductWeight + item.getTaskWeight();
                }
            }
        }


        tfTaskWeightWeightProduct.setText(String.format("%.3f", (taskWeightProductWeight)));
        tfTaskQuantityOtherProduct.setText(String.format("%.3f", (taskQuantityOtherProduct)));
        tfTaskWeight.setText(String.format("%.3f", (taskWeight)));


        double orderWeightProductWeight = 0;
        double orderQuantityOtherProduct = 0;
        double orderWeight = 0;

        // Applies the same split as above to the whole doc order's task items; these fields are
        // hidden for expense documents.
        for (TaskOrderItem item : orderTaskOrderItemList) {

            if (item.getTaskWeight() != null) {
                orderWeight = orderWeight + item.getTaskWeight();
            }

            if (item.getTaskQuantity() != null && item.getTaskQuantity() != 0) {
                orderQuantityOtherProduct = orderQuantityOtherProduct + item.getTaskQuantity();
            } else {
                if (item.getTaskWeight() != null) {
                    orderWeightProductWeight = orderWeightProductWeight + item.getTaskWeight();
                }
            }
        }


        tfOrderWeightWeightProduct.setText(String.format("%.3f", (orderWeightProductWeight)));
        tfOrderQuantityOtherProduct.setText(String.format("%.3f", (orderQuantityOtherProduct)));
        tfOrderWeight.setText(String.format("%.3f", (orderWeight)));
    }

    /**
     * Exports the order item table as shown to a temporary xlsx file and opens it in the default
     * application; failing to create or open the file raises an unchecked exception.
     */
    public void handleExportInvoice(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("TaskOrderItemsList", ".xlsx");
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

    /**
     * Works like the order item export, for the tare table.
     */
    public void handleExportTare(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("TareList", ".xlsx");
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
     * Works like the order item export, for the assignment table.
     */
    public void handleExportAssignment(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("AssignmentList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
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
     * Numbers assignments in place from 1 in list order through setRowNum.
     */
    private void setAssignmentRowNum(List<Assignment> list) {

        for (int i = 0; i < list.size(); i++) {
            list.get(i).setRowNum(i + 1);
        }
    }

}
