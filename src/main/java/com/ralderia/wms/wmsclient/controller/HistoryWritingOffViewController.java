/*
 * Shows the write-off history of one invoice: four server loads keyed by the invoice id fill a
 * pick list table, a pick list tare table, a tare table and several weight fields.
 * setDocOrderInvoice must run before init, which starts the loads, and each result comes back
 * through responseDone, where the request key picks the branch. A shared CountDownLatch counts the
 * four load results, and the title, task weights and tare table are filled only once all four have
 * arrived. Each table also has an export handler that writes a temporary xlsx file and opens it,
 * and a settings handler that edits its column metadata, rebuilds the table and posts the metadata
 * to the server.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.PickListItemExpense;
import com.ralderia.wms.common.model.PickListItemType;
import com.ralderia.wms.common.model.PickListTareItemExpense;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskTare;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetPickListItemsExpenseForInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.GetPickListTareItemsForInvoiceTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskForInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskTareForInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.SearchableTablePane;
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
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryWritingOffViewController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {
    // request Entitys
    private static final String REQ_INVOICE_PICK_LIST_ITEM_LIST = "invoice_pick_list_item_list";
    /**
     * Each key is passed with its request and comes back as reqKey, where responseDone compares it
     * with equals to choose what to do with the result.
     */
    private static final String REQ_INVOICE_PICK_LIST_TARE_ITEM_LIST = "invoice_pick_list_tare_item_list";
    private static final String REQ_TASK_TARE_INVOICE = "task_tare_invoice";
    private static final String REQ_TASK_INVOICE = "task_invoice";

    // request of metadata
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private final Logger logger = LoggerFactory.getLogger(HistoryWritingOffViewController.class);

    @FXML
    private SearchableTablePane<PickListItemExpense> tblPickListItems;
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
    private DocOrderInvoice invoice;
    /**
     * Holds only the tare items whose isAfterControl is false, numbered from 1 in that filtered
     * order.
     */
    private List<PickListTareItemExpense> pickListTareItemExpenseList;
    private List<TaskTare> taskTareList;
    private Task task;
    private AbstractEditDialog stage;
    private boolean controlExists = false;
    /**
     * Counts down once for each of the four load results; it is created in init before any request
     * is sent.
     */
    private CountDownLatch requestsToSent;

    @Override
    public Stage getStage() {
        return stage;
    }

    public void setDocOrderInvoice(DocOrderInvoice invoice) {
        this.invoice = invoice;
    }

    /**
     * Needs invoice to be set already, because every request below reads invoice.getId(). The
     * metadata comes from the client cache, so both tables get their columns before any data
     * arrives.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;

        // Пик листы
        ModelMetaData metaData = ModelMetaDataCache.getInstance().get("picklistitem_expense");
        tblPickListItems.init(metaData, this);

        // Тара
        metaData = ModelMetaDataCache.getInstance().get("tasktare_finish_expense");
        tblTare.init(metaData, this);

        GetTaskForInvoiceRequest taskForInvoiceRequest = new GetTaskForInvoiceRequest(invoice.getId(), this, REQ_TASK_INVOICE);
        // Both pick list requests pass the GATHERING type, so only gathering items are loaded for
        // this invoice.
        GetPickListItemsExpenseForInvoiceRequest req = new GetPickListItemsExpenseForInvoiceRequest(invoice.getId(), PickListItemType.GATHERING.asInt(), this, REQ_INVOICE_PICK_LIST_ITEM_LIST);
        GetTaskTareForInvoiceListRequest taskTareForInvoiceListRequest = new GetTaskTareForInvoiceListRequest(invoice.getId(), this, REQ_TASK_TARE_INVOICE);
        GetPickListTareItemsForInvoiceTypeRequest pickListTareItemsExpenseForInvoiceRequest = new GetPickListTareItemsForInvoiceTypeRequest(invoice.getId(), PickListItemType.GATHERING.asInt(), this, REQ_INVOICE_PICK_LIST_TARE_ITEM_LIST);
        // The latch is built before the first makeRequest, so a fast response can never meet a
        // null latch.
        requestsToSent = new CountDownLatch(4);
        taskForInvoiceRequest.makeRequest();
        req.makeRequest();
        taskTareForInvoiceListRequest.makeRequest();
        pickListTareItemsExpenseForInvoiceRequest.makeRequest();
    }

    /**
     * Numbers rows from 1 in list order, so a three-row list gets 1, 2 and 3; the two methods
     * below do the same for the other item types.
     */
    private void setTareRowNum(List<TaskTare> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setItemRowNum(i + 1);
        }
    }

    private void setPickItemRowNum(List<PickListItemExpense> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setItemRowNum(i + 1);
        }
    }
    private void setPickTareItemRowNum(List<PickListTareItemExpense> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setItemRowNum(i + 1);
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_TASK_INVOICE)) {
            task = (Task) resultInstance;
            requestsToSent.countDown();
            logger.debug("Task loaded");
        }
        if (reqKey.equals(REQ_INVOICE_PICK_LIST_ITEM_LIST)) {
            List<PickListItemExpense> resp = (List<PickListItemExpense>) resultInstance;
            // The row numbers are written on the item objects themselves, so the numbering shows
            // up through this observable copy of the list.
            ObservableList<PickListItemExpense> pickListItems = FXCollections.observableArrayList(resp);
            setPickItemRowNum(pickListItems);
            requestsToSent.countDown();
            logger.debug("Task pick list items loaded");
            // UI work goes through Platform.runLater to run on the JavaFX application thread.
            // viewGatheringWeight is called after setItems because it sums the table's current
            // items.
            Platform.runLater(() -> {
                tblPickListItems.setItems(pickListItems);
                tblPickListItems.getModelTable().updateWidth(tblPickListItems.getWidth());
                tblPickListItems.getModelTable().setCursor(Cursor.DEFAULT);
                viewGatheringWeight();
            });
        }

        if (reqKey.equals(REQ_TASK_TARE_INVOICE)) {
            taskTareList = (List<TaskTare>) resultInstance;
            setTareRowNum(taskTareList);
            requestsToSent.countDown();
            logger.debug("Task tare loaded");
        }

        // Items marked after control are dropped before numbering, so for example five items with
        // two after control give rows numbered 1 to 3.
        if (reqKey.equals(REQ_INVOICE_PICK_LIST_TARE_ITEM_LIST)) {
            List<PickListTareItemExpense> resp = (List<PickListTareItemExpense>) resultInstance;
            pickListTareItemExpenseList = new ArrayList<>();
            for(PickListTareItemExpense pickListItemExpense: resp) {
                if (!pickListItemExpense.isAfterControl()) {
                    pickListTareItemExpenseList.add(pickListItemExpense);
                }
            }
            setPickTareItemRowNum(pickListTareItemExpenseList);
            requestsToSent.countDown();
            logger.debug("Task pick list tare items loaded");
            Platform.runLater(() -> {
                // This table is initialised only when its data arrives, and it is set up again
                // each time this branch runs.
                ModelMetaData metaData = ModelMetaDataCache.getInstance().get("picklisttareitem_expense");
                tblPickListTareItems.init(metaData, this);
                tblPickListTareItems.getItems().clear();
                ObservableList<PickListTareItemExpense> pickListItemExpenserows =
                        FXCollections.observableArrayList(pickListTareItemExpenseList);
                tblPickListTareItems.setItems(pickListItemExpenserows);
                tblPickListTareItems.updateWidth(tblPickListTareItems.getWidth());
                tblPickListTareItems.setCursor(Cursor.DEFAULT);
            });
        }

        // Returns until all four loads have counted down; an error goes to responseError, which
        // does not count down, so a failed load leaves the title, task weights and tare table
        // unfilled.
        if (requestsToSent.getCount() > 0) return;
        try {
            // By this point the count is already zero, so await returns at once and the 15-second
            // timeout does not come into play. A later metadata save response also gets here with
            // a zero count and fills the same fields again.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Reads task and taskTareList, which were set by other branches; that is why this block
        // runs only after all four results are in.
        Platform.runLater(() -> {
            stage.setMainTitleText(invoice.toString());
            // A null weight shows as an empty field, and a value such as 12.5 shows as 12.500,
            // with the decimal separator taken from the default locale.
            tfTaskEntityWeight.setText(task.getTaskEntityWeight() != null ? String.format("%.3f", task.getTaskEntityWeight()) : "");
            tfTaskTareWeight.setText(task.getTaskTareWeight() != null ? String.format("%.3f", task.getTaskTareWeight()) : "");

            tblTare.getItems().clear();
            ObservableList<TaskTare> taskTarerows =
                    FXCollections.observableArrayList(taskTareList);
            tblTare.setItems(taskTarerows);
            tblTare.updateWidth(tblTare.getWidth());
            tblTare.setCursor(Cursor.DEFAULT);
        });
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // Non-JSON or missing messages fall back to the raw error text below
            if (error.getMessage() != null) {
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            }
        } catch (JsonProcessingException e) {
            logger.debug("Error response is not a server response", e);
        }
        String msg;
        if (resp != null) {
            // The translated message key is used as a format string with the response data as its
            // argument. If formatting throws, the plain translated text is used instead.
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
            // Uses the localized message first and the plain message second, and only when both
            // are null does it use the translated unknown-server-error text.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        // The lambda needs an effectively final variable, and msg is assigned in several branches.
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Always allows closing, so handleClose always sets the CANCEL result and closes the dialog.
     */
    public boolean canBeClosed() {
        return true;
    }

    @Override
    public void handleClose() {
        if (canBeClosed()) {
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

    }

    @Override
    public void handleSave() throws JsonProcessingException {

    }

    /**
     * Fills the three summary fields from the pick list table. Every non-null finish weight counts
     * toward the total. Unit type 2 items add their weight to the product weight, and other items
     * add their finish quantity. For example, a weighed item of 2.5 plus a piece item with
     * quantity 3 and weight 1.2 gives 2.500, 3.000 and 3.700. An item without a unit counts as a
     * piece item.
     */
    private void viewGatheringWeight() {
        // Each sum starts at zero, so an empty table shows 0.000 in all three fields.
        double weightProductWeight = 0;
        double quantityOtherProduct = 0;
        double totalWeight = 0;
        for (PickListItemExpense item: tblPickListItems.getItems()) {
            if (item.getFinishWeight() != null) totalWeight += item.getFinishWeight();
            // unit type 2 marks weighed products
            if (item.getProduct().getUnit() == null || item.getProduct().getUnit().getUnitType() != 2) {
                if (item.getFinishQuantity() != null) quantityOtherProduct += item.getFinishQuantity();
            } else {
                if (item.getFinishWeight() != null) weightProductWeight += item.getFinishWeight();
            }
        }
        // String.format uses the default locale, so the separator in these fields follows the
        // machine settings.
        tfWeightProduct.setText(String.format("%.3f", weightProductWeight));
        tfQuantityOtherProduct.setText(String.format("%.3f", quantityOtherProduct));
        tfTotalWeight.setText(String.format("%.3f", totalWeight));
    }

    /**
     * Exports the inner ModelTable of the searchable pane to a new temporary xlsx file and opens
     * it with the desktop's default application. Any IOException from creating or opening the file
     * is rethrown as a RuntimeException.
     */
    public void handleExportPickListItems(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("PickListItems", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblPickListItems.getModelTable());
            // Открытие файла
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * Saves the listViewOnly and selectable flags and forces list-only, non-selectable mode while
     * the settings dialog is open. Both flags are restored whether the user confirms or cancels.
     */
    public void handleListSettingsPickListItems(ActionEvent actionEvent) {
        ModelMetaData md = tblPickListItems.getModelTable().getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(stage, md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            // On OK the metadata returned by the dialog gets the saved flags back, so the table
            // keeps its own mode and only the column settings change.
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            // The items are taken before init and put back after it, so the loaded rows survive
            // the rebuild with the new metadata.
            ObservableList<PickListItemExpense> list = tblPickListItems.getItems();
            tblPickListItems.init(md, this);
            tblPickListItems.setItems(list);
            tblPickListItems.refresh();
            tblPickListItems.getModelTable().updateWidth(tblPickListItems.getWidth());
            tblPickListItems.getModelTable().setCursor(Cursor.DEFAULT);
            // Sends the new metadata to the server under the save key, so it comes back through
            // responseDone or responseError like the load requests.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Same export flow as the pick list export, but this table is passed directly because it is a
     * ModelTable, not a searchable pane.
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
            // Открытие файла
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same settings flow as for the pick list table, except that the rows are copied before the
     * rebuild.
     */
    public void handleListSettingsPickListTareItems(ActionEvent actionEvent) {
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
            // Each row is copied with the copy constructor before init, and the copies are added
            // to the rebuilt table's item list.
            List<PickListTareItemExpense> pickListTareItemExpenses = new ArrayList<>();
            for (PickListTareItemExpense pickListTareItemExpense: tblPickListTareItems.getItems()) {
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
     * Exports the tare table to a temporary xlsx file and opens it, rethrowing I/O failures as
     * RuntimeException.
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
            // Открытие файла
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Edits the tare table's column metadata in the same way. On OK the table is rebuilt from
     * copies of its rows, and the metadata is posted with the save key.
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
            for (TaskTare taskTare: tblTare.getItems()) {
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
