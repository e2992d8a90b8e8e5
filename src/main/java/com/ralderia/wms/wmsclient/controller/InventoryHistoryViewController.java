/*
 * Shows a read-only history of one inventory doc order in a dialog with three tables: control list
 * items, assignments and product summaries. After init binds the tables to their metadata,
 * refreshContent asks the server for the invoice's task. When that reply reaches responseDone, two
 * more requests load the control list items and the product summaries for the invoice's doc order.
 * Each reply comes back through responseDone and is routed by its request key, while the
 * CountDownLatch in requestsToSent counts outstanding replies and gates the step that sets the
 * title and fills the assignments table. Errors become translated alert messages, and each table
 * can be exported to a temporary Excel file that opens in the desktop's default application.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.ControlListItemInventory;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.ProductSummary;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetControlListItemForDocOrderListRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskForInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.PostFinishProductSummaryListForInventoryDocOrderRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.SearchableTablePane;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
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
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the dialog's edit controller, the network callback for all three requests and the row
 * handler for its tables; the save, edit, remove and allow-edition hooks have empty bodies.
 */
public class InventoryHistoryViewController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {
    /**
     * Request keys are passed with each request and compared in responseDone to tell which reply
     * arrived.
     */
    private static final String REQ_TASK_INVOICE = "task_invoice" ;
    private static final String REQ_CONTROLLIST_ITEM_ORDER_LIST = "controllistitem_docorder_list";
    private static final String REQ_PRODUCTSUMMARY_INVENTORYDOCORDER_LIST = "productsummary_inventorydocorder_list";

    private final Logger logger = LoggerFactory.getLogger(InventoryHistoryViewController.class);

    private ModelMetaData modelMetaData;

    @FXML
    private ModelTable<Assignment> tblAssignments;
    @FXML
    private SearchableTablePane<ControlListItemInventory> tblControlListItems;

    @FXML
    private SearchableTablePane<ProductSummary> tblProducts;

    @FXML
    private Button bnExportAssignment;
    @FXML
    Button bnExport;
    private AbstractEditDialog stage;
    private DocOrderInvoice invoice;
    private Task task;
    /**
     * Counts the replies still awaited; refreshContent sets it to one for the task request, and
     * responseDone replaces it with a latch of two before the list requests are sent.
     */
    private CountDownLatch requestsToSent;

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * Must be set before refreshContent runs, since that method and responseDone read the invoice
     * id and its doc order.
     */
    public void setDocOrderInvoice(final DocOrderInvoice invoice) {
        this.invoice = invoice;
    }

    public void refreshContent() {
        // The reply arrives in responseDone under REQ_TASK_INVOICE; the latch is created before
        // makeRequest so that reply has a latch to count down.
        GetTaskForInvoiceRequest taskForInvoiceRequest= new GetTaskForInvoiceRequest(this.invoice.getId(),this,REQ_TASK_INVOICE);
        requestsToSent= new CountDownLatch(1);
        taskForInvoiceRequest.makeRequest();
    }

    /**
     * Binds each table to the metadata stored under its key in ModelMetaDataCache, with this
     * controller as row handler, and sizes the control list and product tables to their panes.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        ModelMetaData metaData = ModelMetaDataCache.getInstance().get("controllistitem_inventory");
        tblControlListItems.init(metaData,this,true);
        tblControlListItems.getModelTable().updateWidth(tblControlListItems.getWidth());
        tblControlListItems.getModelTable().setCursor(Cursor.DEFAULT);
        metaData = ModelMetaDataCache.getInstance().get("assignment_inventory");
        tblAssignments.init(metaData,this,true);
        metaData = ModelMetaDataCache.getInstance().get("productsummary");
        tblProducts.init(metaData,this,true);
        tblProducts.getModelTable().updateWidth(tblProducts.getWidth());
        tblProducts.getModelTable().setCursor(Cursor.DEFAULT);
        // Deferred with runLater, so the first request goes out after init returns and the current
        // FX event completes.
        Platform.runLater(()-> refreshContent());
    }

    public boolean canBeClosed() {
        return true;
    }

    @Override
    public void handleSave() throws JsonProcessingException {
    }

    @Override
    public void handleClose() {
        // canBeClosed always returns true, so closing always sets CANCEL as the dialog result.
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Numbers rows from one in list order; for example, three items get 1, 2 and 3. The items
     * themselves are changed.
     */
    private void setControlListItemRowNum(List<ControlListItemInventory> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setItemRowNum(i + 1);
        }
    }

    private void setProductRowNum(List<ProductSummary> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setItemRowNum(i + 1);
        }
    }


    /**
     * Runs for every reply and dispatches on reqKey; each branch counts down the current latch,
     * and the final block runs only when that latch has no count left.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {

        if (reqKey.equals(REQ_TASK_INVOICE)) {
            this.task = (Task) resultInstance;
            logger.debug("Task loaded");
            requestsToSent.countDown();
            // once the task is known, load control list items and products in parallel
            Platform.runLater(()->{
                // Both list requests use the invoice's doc order; the latch of two is set before
                // either request is sent, so each reply counts one down.
                GetControlListItemForDocOrderListRequest req = new GetControlListItemForDocOrderListRequest(invoice.getDocOrder().getId(), this, REQ_CONTROLLIST_ITEM_ORDER_LIST);
                PostFinishProductSummaryListForInventoryDocOrderRequest productsRequest = new PostFinishProductSummaryListForInventoryDocOrderRequest(invoice.getDocOrder(), this, REQ_PRODUCTSUMMARY_INVENTORYDOCORDER_LIST);
                requestsToSent = new CountDownLatch(2);
                req.makeRequest();
                productsRequest.makeRequest();
            });

        }

        if (REQ_CONTROLLIST_ITEM_ORDER_LIST.equals(reqKey)) {
            List<ControlListItemInventory> controlListItemInventories = (List<ControlListItemInventory>) resultInstance;
            // observableList wraps the received list, so placeholder rows added below also go into
            // that list.
            ObservableList<ControlListItemInventory> rows = FXCollections.observableList(controlListItemInventories);
            Platform.runLater(()->{
                if(task != null) {
                    // add an empty row for each place whose control list has no items
                    for(Assignment a : task.getAssignments()) {
                        // Only assignments that have a control list with zero items get a
                        // placeholder; a null control list gets none. The new row carries only the
                        // assignment's finish place.
                        if (a.getControlList()!= null && a.getControlList().getItems().size() == 0) {
                            ControlListItemInventory itemInventory = new ControlListItemInventory();
                            itemInventory.setPlace(a.getFinishPlace());
                            rows.add(itemInventory);
                        }
                    }
                }
                // Numbering runs after the placeholders are appended, so they follow the received
                // items; for example, four items and two empty places give rows 1 to 6.
                setControlListItemRowNum(rows);
                tblControlListItems.setItems(rows);
                tblControlListItems.refresh();
            });
            // Counted down at once on the calling thread, before the runLater block has filled the
            // table.
            requestsToSent.countDown();
        }

        if (REQ_PRODUCTSUMMARY_INVENTORYDOCORDER_LIST.equals(reqKey)) {
            final List<ProductSummary> productSummaryList = (List<ProductSummary>) resultInstance;
            ObservableList<ProductSummary> rows = FXCollections.observableList(productSummaryList);
            // Rows are numbered here on the calling thread, and only setItems is handed to the FX
            // thread.
            setProductRowNum(rows);
            requestsToSent.countDown();
            Platform.runLater(()->tblProducts.setItems(rows));
        }

        // Returns while replies are still outstanding, so the title and assignments update waits
        // until the latch reaches zero.
        if(requestsToSent.getCount() > 0) return;

        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Sets the dialog title from the translated inventory.title pattern, filled with the doc
        // order's text. It then refills the assignments table from the task's assignments,
        // numbered from one; with no task the table is left empty.
        Platform.runLater(()->{
            String fmt = Translation.translate("inventory.title");
            String msg = String.format(fmt, invoice.getDocOrder().toString());
            stage.setMainTitleText(msg);

            tblAssignments.getItems().clear();
            if(task != null) {
                final ObservableList<Assignment> assignmentrows = FXCollections.observableArrayList(task.getAssignments());
                setAssignmentRowNum(assignmentrows);
                tblAssignments.setItems(assignmentrows);
            }
            tblAssignments.updateWidth(tblAssignments.getWidth());
            tblAssignments.setCursor(Cursor.DEFAULT);
        });

    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // Tries to read the error message as a JSON ServerResponse; a message that fails to parse
        // leaves resp null.
        final ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        if (error.getMessage() != null) {
            try {
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            } catch (JsonProcessingException e) {
                // not a server response; fall back to the exception message
                resp = null;
            }
        }

        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // The translated text serves as a format pattern with the response data as its
                    // argument; if formatting throws, the plain translation is shown instead.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // Without a server response, the localized message is used first, then the raw
            // message, then the generic unknown-error translation.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }

        final String finalMsg = msg;
        // The alert is built and shown through runLater so it runs on the FX thread.
        Platform.runLater(()->{
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @Override
    public void setAllowEdition(boolean allow) {

    }

    @Override
    public void editObject(Object object) {

    }

    @Override
    public void removeObject(Object object) {

    }


    /**
     * Writes the control list items table to a new temporary .xlsx file and opens it with the
     * system's default application; an IOException from creating or opening the file is rethrown
     * unchecked.
     */
    public void handleExportInventory(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("ControlListItemsList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, this.tblControlListItems.getModelTable());
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same export flow as the control list export, but it passes the assignments ModelTable
     * directly instead of a pane's inner table.
     */
    public void handleExportAssignment(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("AssignmentList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, this.tblAssignments);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same export flow for the product summaries table, under the ProductsList file prefix.
     */
    public void handleExportProducts(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("ProductsList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, this.tblProducts.getModelTable());
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Uses the same one-based numbering as the other helpers, written through setRowNum on each
     * Assignment.
     */
    private void setAssignmentRowNum(List<Assignment> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setRowNum(i + 1);
        }
    }
}
