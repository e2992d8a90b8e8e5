/*
 * Drives an edit dialog for a warehouse document order of either the write-off or the addition
 * kind. The user can change the order's comment, fictitious-gathering flag and workflow, then
 * either save the order or activate it by posting a new invoice. The caller sets the order and
 * operation type, then calls init, which binds the item and tare tables to the matching table
 * types and sends two or four load requests whose results arrive through responseDone. A latch
 * counts those loads; once it reaches zero, the form is filled on the JavaFX thread only once and
 * snapshots of the order and invoice are taken. canBeClosed compares fresh copies against those
 * snapshots to detect unsaved edits, while handleActivate runs a chain of checks and confirmations
 * before posting the invoice.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderStatus;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.OrderItem;
import com.ralderia.wms.common.model.OrderItemExpense;
import com.ralderia.wms.common.model.OrderTare;
import com.ralderia.wms.common.model.OrderTareExpense;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Workflow;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.GetOrderItemListForDocOrderWithEntityItemsRequest;
import com.ralderia.wms.wmsclient.net.request.GetOrderTareListForDocOrderWithTarePlacesRequest;
import com.ralderia.wms.wmsclient.net.request.GetWorkflowListForDocOrderTypeRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DateTimePicker;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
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
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own network callback, so each request is told apart by the string key passed when it
 * is created; it also serves as the controller for the ModelTable widgets it initializes.
 */
public class ActivateDocOrderIntrawarehouseEditController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {
    /**
     * Request keys: every response is routed by comparing its key against these constants in
     * responseDone.
     */
    private static final String REQ_GET_DOCORDER = "get_docorder";
    private static final String REQ_SAVE_DOCORDER_INVOICE = "docorder_invoice_save";
    private static final String REQ_SAVE_DOCORDER = "docorder_save";
    private static final String REQ_WORKFLOW_LIST = "workflow_list";
    private static final String REQ_ORDERITEM_EXPENSE_ORDER_LIST = "orderitem_expense_order_list";
    private static final String REQ_ORDERTARE_EXPENSE_ORDER_LIST = "ordertare_expense_order_list";
    private final Logger logger = LoggerFactory.getLogger(ActivateDocOrderIntrawarehouseEditController.class);

    /**
     * Chosen in init from the operation type; its model name is what the write-permission check
     * uses.
     */
    private ModelMetaData modelMetaData;

    @FXML
    private Label lCode;
    @FXML
    public TextFieldLimited tfCode;
    @FXML
    private TextField tfAffiliate;
    @FXML
    private TextField tfWarehouse;
    @FXML
    private TextField tfArea;
    @FXML
    private TextField tfItemOfExpenditure;
    @FXML
    private Label lItemOfExpenditure;
    @FXML
    private DateTimePicker dtpCreateDate;

    @FXML
    private TextArea taComment;
    @FXML
    private ComboBox<Workflow> cbWorkflow;

    @FXML
    private TextField tfWeightWeightProduct;
    @FXML
    private TextField tfWeightOtherProduct;
    @FXML
    private TextField tfWeight;

    @FXML
    private TextField tfQuantity;

    @FXML
    private HBox hbFictitiousGathering;

    @FXML
    private CheckBox cbFictitiousGathering;

    /**
     * Not injected here; init looks up the shared "#tblItems" and "#tblTare" nodes in the scene
     * and casts them to the income or expense table type, assigning only the income pair or only
     * the expense pair, as the operation type decides.
     */
    private ModelTable<OrderItem> tblItemsIncome;
    private ModelTable<OrderItemExpense> tblItemsExpense;

    @FXML
    private ModelTable<OrderTare> tblTareIncome;
    @FXML
    private ModelTable<OrderTareExpense> tblTareExpense;

    @FXML
    private Tab tabItems;

    @FXML
    private TabPane tabPane;

    @FXML
    public Button bnSave;
    @FXML
    public Button bnActivate;

    private AbstractEditDialog stage;
    private DocOrder docOrder;
    /**
     * Snapshots taken after the form is first filled and refreshed after a save; canBeClosed
     * compares against them.
     */
    private DocOrder oldDocOrder;
    private DocOrderInvoice docOrderInvoice;
    private DocOrderInvoice oldDocOrderInvoice;
    /**
     * Must be set through setOperationType before init, since init branches on it for metadata,
     * labels, tables and requests.
     */
    private int operationType;

    /**
     * Filled only by the write-off load responses; handleActivate checks free stock against them.
     */
    private List<OrderItemExpense> itemsExpense;
    private List<OrderTareExpense> tareExpense;
    /**
     * Counts outstanding load responses; init sizes it to 2 or 4, and responseDone counts it down.
     */
    private CountDownLatch requestsToSent;
    private Employee currEmployee;
    private boolean permissionToEdit;
    /**
     * Guards the one-time form fill in responseDone; it is read and set only inside the posted
     * runLater block.
     */
    private boolean initialized = false;
    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * The order needs at least an id, warehouse and type, because init builds its requests from
     * them; the loaded server copy later replaces this instance.
     */
    public void setDocOrder(DocOrder docOrder) {
        this.docOrder = docOrder;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * Must run after setDocOrder and setOperationType. Tables are initialized before any request
     * is sent, so responses have tables to fill, and the latch is created before the first
     * makeRequest because responses count it down. Example: a write-off sends the order, workflow,
     * item-expense and tare-expense requests, so the latch starts at 4; an addition sends only the
     * first two and starts at 2.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        tfCode.setMaxlength(DocOrder.CODE_MAX_LENGTH);

        ModelMetaData metaData;
        // 3 - write-off, 4 - addition
        if (operationType == DocOrderType.OPERATION_TYPE_WRITINGOFF) {
            modelMetaData = ModelMetaDataCache.getInstance().get("docorder_writingoff");
        } else {
            modelMetaData = ModelMetaDataCache.getInstance().get("docorder_addition");
            // The expenditure-item and fictitious-gathering controls only appear for write-offs,
            // so every other operation type hides them.
            lItemOfExpenditure.setVisible(false);
            tfItemOfExpenditure.setVisible(false);

            hbFictitiousGathering.setVisible(false);
        }

        currEmployee = Session.getInstance().getEmployee();
        permissionToEdit = false;
        // Write permission on the chosen model; it is applied later through setAllowEdition on the
        // JavaFX thread.
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }

        if (operationType == DocOrderType.OPERATION_TYPE_ADDITION) {
            lCode.setText(Translation.translate("docorder.code.addition"));

            metaData = ModelMetaDataCache.getInstance().get("orderitem_income_view");
            tblItemsIncome = (ModelTable<OrderItem>) stage.getScene().lookup("#tblItems");
            tblItemsIncome.init(metaData, this);

            metaData = ModelMetaDataCache.getInstance().get("ordertare_view");
            tblTareIncome = (ModelTable<OrderTare>) stage.getScene().lookup("#tblTare");
            tblTareIncome.init(metaData, this);
        } else {
            lCode.setText(Translation.translate("docorder.code.writingoff"));

            metaData = ModelMetaDataCache.getInstance().get("orderitem_expense_view");
            tblItemsExpense = (ModelTable<OrderItemExpense>) stage.getScene().lookup("#tblItems");
            tblItemsExpense.init(metaData, this);

            metaData = ModelMetaDataCache.getInstance().get("ordertare_expense_view");
            tblTareExpense = (ModelTable<OrderTareExpense>) stage.getScene().lookup("#tblTare");
            tblTareExpense.init(metaData, this);
        }

        // Type id for the workflow request; setDocOrderInvoiceValues picks the same id by the same
        // rule.
        String docOrderTypeId;
        if (operationType == DocOrderType.OPERATION_TYPE_WRITINGOFF)
            docOrderTypeId = "13";
        else
            docOrderTypeId = "14";

        GetDocOrderRequest docOrderRequest = new GetDocOrderRequest(docOrder.getId(), this, REQ_GET_DOCORDER);
        GetWorkflowListForDocOrderTypeRequest workflowRequest = new GetWorkflowListForDocOrderTypeRequest(docOrderTypeId, docOrder.getWarehouse().getId(), this, REQ_WORKFLOW_LIST);
        GetOrderItemListForDocOrderWithEntityItemsRequest orderItemListForDocOrderWithEntityItemsRequest = null;
        GetOrderTareListForDocOrderWithTarePlacesRequest orderTareListForDocOrderWithTarePlacesRequest = null;

        int reqCount = 2;
        if (operationType == DocOrderType.OPERATION_TYPE_WRITINGOFF) {
            orderItemListForDocOrderWithEntityItemsRequest = new GetOrderItemListForDocOrderWithEntityItemsRequest(docOrder.getId(), docOrder.getType().getId(), this, REQ_ORDERITEM_EXPENSE_ORDER_LIST);
            orderTareListForDocOrderWithTarePlacesRequest = new GetOrderTareListForDocOrderWithTarePlacesRequest(docOrder.getId(), docOrder.getType().getId(), this, REQ_ORDERTARE_EXPENSE_ORDER_LIST);
            reqCount += 2;
        }

        requestsToSent = new CountDownLatch(reqCount);

        docOrderRequest.makeRequest();
        workflowRequest.makeRequest();
        if (operationType == DocOrderType.OPERATION_TYPE_WRITINGOFF) {
            orderItemListForDocOrderWithEntityItemsRequest.makeRequest();
            orderTareListForDocOrderWithTarePlacesRequest.makeRequest();
        }
        Platform.runLater(() -> setAllowEdition(permissionToEdit));
    }

    /**
     * Returns true without asking while the invoice does not exist yet, that is, before the form
     * has been filled. Otherwise it applies the current form values to copies of the invoice and
     * order, so the live objects stay untouched, and asks the user only if either copy differs
     * from its snapshot; answering NO keeps the dialog open.
     */
    public boolean canBeClosed() {
        if (docOrderInvoice == null) return true;
        DocOrderInvoice invoice = new DocOrderInvoice(docOrderInvoice);
        setDocOrderInvoiceValues(invoice);
        DocOrder order = new DocOrder(docOrder);
        setDocOrderValues(order);
        if (invoice.equals(oldDocOrderInvoice) && order.equals(oldDocOrder)) return true;

        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, invoice.toString());

        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) return true;

        return false;
    }

    /**
     * Returns false at the first active product whose free quantity is below the quantity needed.
     * A product whose active flag is null counts as active, inactive ones are skipped, and an
     * empty list passes. For unit type 2, the needed quantity is first passed through the
     * product's getValueMinusDelta.
     */
    private boolean checkRemaind(List<OrderItemExpense> items) {
        for(OrderItemExpense item : items) {
            if(item.getProduct().isActiveBoolean() != null && !item.getProduct().isActiveBoolean()){continue;}
            Double productQuantity = item.getProductQuantity();
            if(item.getProduct().getUnit() != null && item.getProduct().getUnit().getUnitType() == 2) {
                productQuantity = item.getProduct().getValueMinusDelta(productQuantity);
            }
            if(item.getFreeQuantity() < productQuantity) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same idea for tare, but both quantities are compared through intValue(); the first short
     * line returns false.
     */
    private boolean checkRemaindTare(List<OrderTareExpense> tare){
        for(OrderTareExpense t : tare){
            if (t.getFreeQuantity().intValue() < t.getQuantity().intValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the checks in a fixed order and stops as soon as the user declines or an error is
     * shown: blocked products, items without a selection address, items without packing, then, for
     * write-offs, the stock remainders of items and tare. The invoice is posted only when all
     * checks pass and a workflow is chosen. The Activate button stays disabled until responseDone
     * or responseError enables it again.
     */
    public void handleActivate() throws JsonProcessingException {

        // Shows one confirmation per blocked product; any answer other than YES on any of them
        // aborts activation.
        for(OrderItem item : docOrder.getItems()){
            if(item.getProduct().isActiveBoolean() != null && !item.getProduct().isActiveBoolean()) {
                String fmt = Translation.translate("docorder.productblocked");
                String msg = String.format(fmt, item.getProductName());
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
                alert.showAndWait();
                if (!alert.getResult().equals(ButtonType.YES)) return;

            }
        }

        // Collects the names of items missing a selection address into a comma-separated list,
        // e.g. "Milk, Bread".
        StringBuilder sb = new StringBuilder("");
        for(OrderItem item : docOrder.getItems()) {
            if(!item.isProductSelectionAddressExists()) {
                if(!sb.toString().equals("")) {
                    sb.append(", ");
                }
                sb.append(item.getProduct().getProductName());
            }
        }
        if(!sb.toString().equals("")) {
            // Missing addresses block activation outright for orders other than write-offs, but a
            // write-off may proceed after confirmation.
            if(docOrder.getOperationType() != DocOrderType.OPERATION_TYPE_WRITINGOFF) {
                String fmt = Translation.translate("error.docorder.activation.selectionaddress.notfound");
                String msg = String.format(fmt, sb.toString());
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                return;
            } else {
                String fmt = Translation.translate("cofirmation.docorder.activation.selectionaddress.notfound");
                String msg = String.format(fmt, sb.toString());
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
                alert.showAndWait();
                if (!alert.getResult().equals(ButtonType.YES)) return;
            }
        }

        sb = new StringBuilder("");
        for(OrderItem item : docOrder.getItems()) {
            // Products with dynamic weight are skipped, along with items that already have
            // packing, so only the rest are listed.
            if((item.getProduct().getWithDynamicWeight() != null && item.getProduct().getWithDynamicWeight()) || item.isProductPackingExists()) continue;

            if(!sb.toString().equals("")) {
                sb.append(", ");
            }
            sb.append(item.getProduct().getProductName());
        }
        if(!sb.toString().equals("")) {
            if(docOrder.getOperationType() != DocOrderType.OPERATION_TYPE_WRITINGOFF) {
                String fmt = Translation.translate("error.docorder.activation.packing.notfound");
                String msg = String.format(fmt, sb.toString());
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                return;
            } else {
                String fmt = Translation.translate("cofirmation.docorder.activation.packing.notfound");
                String msg = String.format(fmt, sb.toString());
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
                alert.showAndWait();
                if (!alert.getResult().equals(ButtonType.YES)) return;
            }
        }



        // Stock remainders are checked only for write-offs, since itemsExpense and tareExpense are
        // loaded only for them.
        if(docOrder.getOperationType() == DocOrderType.OPERATION_TYPE_WRITINGOFF){
            if(!checkRemaind(itemsExpense)){
                String fmt = Translation.translate("docorder.active.lessremaind");
                String msg = String.format(fmt, docOrder.toString());
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
                alert.showAndWait();
                if (!alert.getResult().equals(ButtonType.YES)) return;
            }
            if(!checkRemaindTare(tareExpense)){
                String fmt = Translation.translate("docorder.active.tare.lessremaind");
                String msg = String.format(fmt, docOrder.toString());
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
                alert.showAndWait();
                if (!alert.getResult().equals(ButtonType.YES)) return;
            }
        }


        // Works on a copy, so a rejected or failed activation does not alter the live invoice.
        DocOrderInvoice invoice = new DocOrderInvoice(docOrderInvoice);
        if (!doPresaveDocOrderInvoice(invoice)) return;

        bnActivate.setDisable(true);
        PostDocOrderInvoiceRequest req = new PostDocOrderInvoiceRequest(invoice, this, REQ_SAVE_DOCORDER_INVOICE);
        req.makeRequest();
    }


    /**
     * Writes the item table matching the operation type into a new temporary .xlsx file and opens
     * it with the desktop's default application; an IOException from either step is rethrown
     * unchecked.
     */
    public void handleExportItems(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("ItemsList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, operationType == DocOrderType.OPERATION_TYPE_ADDITION ? tblItemsIncome : tblItemsExpense);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same as handleExportItems, but for the tare table.
     */
    public void handleExportTare(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("TareList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, operationType == DocOrderType.OPERATION_TYPE_ADDITION ? tblTareIncome : tblTareExpense);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Saves only the order fields edited here, the comment and the fictitious flag, on a copy;
     * Save stays disabled until the response arrives, and success closes the dialog.
     */
    @Override
    public void handleSave() throws JsonProcessingException {
        DocOrder order = new DocOrder(docOrder);
        if (!doPresaveDocOrder(order)) return;

        bnSave.setDisable(true);
        PostDocOrderRequest req = new PostDocOrderRequest(order, this, REQ_SAVE_DOCORDER);
        req.makeRequest();
    }

    /**
     * The type id and target status follow the operation type: additions get "ACTIV", all others
     * get "FOR_SELECTION". The same status is also written to the wrapped order, but only while
     * that order's status id is still "NEW"; any other status is left as it is.
     */
    private void setDocOrderInvoiceValues(DocOrderInvoice invoice) {
        DocOrderType docOrderType = new DocOrderType();
        if (operationType == DocOrderType.OPERATION_TYPE_WRITINGOFF)
            docOrderType.setId("13");
        else
            docOrderType.setId("14");
        invoice.setType(docOrderType);
        invoice.setWorkflow(cbWorkflow.getValue());

        DocOrderStatus status = new DocOrderStatus();
        if (operationType == DocOrderType.OPERATION_TYPE_ADDITION)
            status.setId("ACTIV");
        else
            status.setId("FOR_SELECTION");
        invoice.setStatus(status);

        if(invoice.getDocOrder().getStatus().getId().equals("NEW")) {
            invoice.getDocOrder().setStatus(status);
        }
    }

    /**
     * A null, empty or whitespace-only comment is stored as null; otherwise it is trimmed, e.g. "
     * late  " becomes "late".
     */
    private void setDocOrderValues(DocOrder order) {
        if (taComment.getText() != null && !taComment.getText().trim().equals(""))
            order.setComments(taComment.getText().trim());
        else
            order.setComments(null);

        order.setFictitiousGathering(cbFictitiousGathering.isSelected());
    }

    /**
     * A missing workflow shows an error, moves focus to the combo box and returns false, leaving
     * the invoice unchanged; otherwise the invoice and its wrapped order receive the form values.
     */
    private boolean doPresaveDocOrderInvoice(DocOrderInvoice invoice) {
        if (cbWorkflow.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.workflow"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbWorkflow.requestFocus();
            return false;
        }

        setDocOrderInvoiceValues(invoice);
        setDocOrderValues(invoice.getDocOrder());
        return true;
    }

    /**
     * Always returns true; it performs no validation and only copies form values.
     */
    private boolean doPresaveDocOrder(DocOrder order) {
        setDocOrderValues(order);
        return true;
    }

    /**
     * Closes with a CANCEL result only when canBeClosed allows it.
     */
    @Override
    public void handleClose() {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Load responses count down the latch and fall through to the check at the end, while both
     * save responses return early. UI changes are posted through Platform.runLater rather than
     * made directly.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_WORKFLOW_LIST)) {
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbWorkflow.getItems().clear();

                List<Workflow> workflowList = (List<Workflow>) resultInstance;
                logger.debug("Workflows loaded");

                for(int i = 0; i < workflowList.size(); i++) {
                    cbWorkflow.getItems().add(workflowList.get(i));
                }

                // With exactly one workflow, that workflow is selected automatically, and the
                // snapshot is given the same workflow, so canBeClosed does not count this
                // selection as an edit.
                if(workflowList.size() == 1) {
                    cbWorkflow.getSelectionModel().select(workflowList.get(0));
                    if(oldDocOrderInvoice != null) {
                        oldDocOrderInvoice.setWorkflow(workflowList.get(0));
                    }
                }
            });
        }
        if (reqKey.equals(REQ_GET_DOCORDER)) {
            // Replaces the order passed to setDocOrder with the server copy, which the form fill
            // and the activation checks then use.
            docOrder = (DocOrder) resultInstance;
            logger.debug("DocOrder loaded");

            requestsToSent.countDown();
        }
        if (reqKey.equals(REQ_ORDERITEM_EXPENSE_ORDER_LIST)) {
            itemsExpense = (List<OrderItemExpense>) resultInstance;

            requestsToSent.countDown();

            Platform.runLater(() -> {
                ObservableList<OrderItemExpense> items = FXCollections.observableArrayList(itemsExpense);
                tblItemsExpense.setItems(items);
                viewWeight();
            });
        }
        if (reqKey.equals(REQ_ORDERTARE_EXPENSE_ORDER_LIST)) {
            tareExpense = (List<OrderTareExpense>) resultInstance;
            requestsToSent.countDown();
            Platform.runLater(() -> {
                ObservableList<OrderTareExpense> tare = FXCollections.observableArrayList(tareExpense);
                tblTareExpense.setItems(tare);
            });
        }
        // After a successful save, the snapshot is refreshed, the dialog result is set to OK,
        // other clients are notified with a "task" message, and the dialog closes.
        if (REQ_SAVE_DOCORDER.equals(reqKey)) {
            oldDocOrder = new DocOrder(docOrder);
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                bnSave.setDisable(false);
                Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                stage.close();
            });
            return;
        }
        // On activation success, the user is informed first; the button is then re-enabled,
        // clients are notified, and the dialog closes.
        if (REQ_SAVE_DOCORDER_INVOICE.equals(reqKey)) {
            oldDocOrder = new DocOrder(docOrder);

            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                AlertDialog alert = new AlertDialog(
                        stage
                        , Alert.AlertType.INFORMATION
                        , Translation.translate("docorder.activate.successfully")
                        , ButtonType.OK);
                alert.showAndWait();
                bnActivate.setDisable(false);
                Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                stage.close();
            });
            return;
        }

        // Reached only by load responses. Once all loads have counted down, the form fill is
        // posted; the initialized flag is checked again inside the runLater block because several
        // responses can reach this point before the first posted block runs.
        if(requestsToSent.getCount() <= 0 && !initialized) {
            try {
                requestsToSent.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Platform.runLater(() -> {
                if(!initialized) {
                    initialized = true;

                    // The invoice gets a fresh random id and the current time; it reuses the order
                    // code only when the order flag is 0.
                    docOrderInvoice = new DocOrderInvoice();
                    docOrderInvoice.setId(UUID.randomUUID());
                    docOrderInvoice.setDocOrder(docOrder);
                    docOrderInvoice.setCreateDate(LocalDateTime.now());
                    docOrderInvoice.setType(docOrder.getType());
                    docOrderInvoice.setResponsibleEmployee(currEmployee);
                    if(docOrder.getOrderFlag() == 0) {
                        docOrderInvoice.setCode(docOrder.getCode());
                    }

                    if (docOrder != null) {
                        stage.setMainTitleText(docOrder.toString());

                        tfCode.setText(docOrder.getCode());
                        tfAffiliate.setText(docOrder.getWarehouse().getAffiliate().toString());
                        tfWarehouse.setText(docOrder.getWarehouse().toString());

                        tfArea.setText((docOrder.getStorageArea() != null) ? docOrder.getStorageArea().toString() : "");
                        tfItemOfExpenditure.setText((docOrder.getItemOfExpenditure() != null) ? docOrder.getItemOfExpenditure() : "");
                        dtpCreateDate.setDateTimeValue(docOrder.getCreateDate());
                        taComment.setText((docOrder.getComments() != null) ? docOrder.getComments() : "");
                        cbFictitiousGathering.setSelected(docOrder.isFictitiousGathering());

                        // For additions, the tables are filled from the loaded order; for
                        // write-offs, the expense responses already filled them, so only width and
                        // cursor are reset here.
                        if (operationType == DocOrderType.OPERATION_TYPE_ADDITION) {
                            ObservableList<OrderItem> items = FXCollections.observableArrayList(docOrder.getItems());
                            tblItemsIncome.setItems(items);
                            tblItemsIncome.updateWidth(tblItemsIncome.getWidth());
                            tblItemsIncome.setCursor(Cursor.DEFAULT);
                            viewWeight();

                            ObservableList<OrderTare> tare = FXCollections.observableArrayList(docOrder.getTare());
                            tblTareIncome.setItems(tare);
                            tblTareIncome.updateWidth(tblTareIncome.getWidth());
                            tblTareIncome.setCursor(Cursor.DEFAULT);

                        } else {
                            tblItemsExpense.updateWidth(tblItemsExpense.getWidth());
                            tblItemsExpense.setCursor(Cursor.DEFAULT);

                            tblTareExpense.updateWidth(tblTareExpense.getWidth());
                            tblTareExpense.setCursor(Cursor.DEFAULT);
                            viewWeight();

                        }
                    }
                    // Snapshots are taken last, after every field has been set, so canBeClosed
                    // sees a freshly loaded form as unchanged.
                    oldDocOrder = new DocOrder(docOrder);
                    oldDocOrderInvoice = new DocOrderInvoice(docOrderInvoice);
                }
            });
            return;
        }
    }

    /**
     * Tries to read the exception message as a JSON ServerResponse; any parse failure leaves it
     * null and falls back to the exception's localized message, then its plain message, then a
     * generic unknown-error text. A server message key is formatted with the response data when
     * present, and if formatting throws, the plain translation is used. Both buttons are
     * re-enabled after the alert, whichever request failed.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
        }

        String msg;
        if (resp != null) {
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
            if ((error.getLocalizedMessage() == null) && (error.getMessage() == null)) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = (error.getLocalizedMessage() != null) ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        final String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
            bnSave.setDisable(false);
            bnActivate.setDisable(false);
        });
    }

    /**
     * Without write permission, the comment and workflow fields are disabled and Save and Activate
     * are hidden; the fictitious-gathering checkbox is not affected.
     */
    @Override
    public void setAllowEdition(boolean allow) {
        taComment.setDisable(!allow);
        cbWorkflow.setDisable(!allow);
        bnActivate.setVisible(allow);
        bnSave.setVisible(allow);
    }

    @Override
    public void editObject(Object object) {

    }

    @Override
    public void removeObject(Object object) {

    }
    /**
     * Sums weights over the loaded order's items into separate totals for unit type 2 and for all
     * other items, and adds up quantity only for the latter; null weights and quantities add
     * nothing. Example: a unit-type-2 item weighing 1.5 plus another item weighing 2 with quantity
     * 3 give 1.500, 2.000, a total of 3.500 and a quantity of 3.000.
     */
    private void viewWeight() {
        // вес весового
        double weightProductWeight = 0.0;
        // вес не весового
        double otherProductWeight = 0.0;
        // кол-во не весового
        double quantity = 0.0;

        for (OrderItem item : docOrder.getItems()) {
            if(item.getProduct()!=null && item.getProduct().getUnit()!= null && item.getProduct().getUnit().getUnitType() ==2) {
                if (item.getWeight() != null)
                    weightProductWeight += item.getWeight();
            }else{
                if (item.getWeight() != null)
                    otherProductWeight += item.getWeight();
                if (item.getQuantity() != null)
                    quantity += item.getQuantity();
            }
        }
        // The format %,.3f groups thousands and keeps three decimals, e.g. 1234.5 shows as
        // 1,234.500 in an English locale.
        tfWeightWeightProduct.setText(String.format("%,.3f", weightProductWeight));
        tfWeightOtherProduct.setText(String.format("%,.3f", otherProductWeight));
        tfWeight.setText(String.format("%,.3f", weightProductWeight + otherProductWeight));

        tfQuantity.setText(String.format("%,.3f", quantity));
    }


}
