/*
 * Backs the dialog that shows and saves a correction of an income doc order invoice. Callers set
 * the correction and the operation type before init, because init reads both to pick metadata,
 * permissions and tables. Init fills the header fields from the invoice and its doc order, and it
 * fills the item and tare tables. Three load requests and one save request share this object as
 * callback, and responseDone and responseError route each reply by its request key. Closing
 * compares a copy of the current correction with a snapshot taken at the end of init and again
 * after a save.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.AssignmentType;
import com.ralderia.wms.common.model.CorrectionDocOrderInvoice;
import com.ralderia.wms.common.model.CorrectionItem;
import com.ralderia.wms.common.model.CorrectionStatus;
import com.ralderia.wms.common.model.CorrectionTare;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.RetailWarehouse;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.TaskOrderItem;
import com.ralderia.wms.common.model.TaskTare;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAssignmentForInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskOrderItemForInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskTareForInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.PostCorrectionDocOrderInvoiceRequest;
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CorrectionOfDocorderinvoiceController implements EditController, NetworkCallback<Object>,
        ModelTableController<Object> {

    /**
     * Request keys passed to each request and returned to responseDone and responseError. Those
     * methods branch only on these strings, so the four values must stay distinct.
     */
    private static final String REQ_GET_ASSIGNMENT_LIST = "get_assignmet_list";
    private static final String REQ_TASK_ORDER_ITEM_INVOICE = "task_order_item_invoice";
    private static final String REQ_TASK_TARE_INVOICE = "task_tare_invoice";
    private static final String REQ_SAVE_CORRECTION_DOCORDER_INVOICE = "correction_docorder_invoice_save";

    private static final Logger logger = LoggerFactory.getLogger(CorrectionOfDocorderinvoiceController.class);

    /**
     * Looked up in init only when the operation type is income. Its model name is what the
     * employee's WRITE permission is checked against.
     */
    private ModelMetaData modelMetaData;

    @FXML public TextFieldLimited tfInvoiceCode;
    @FXML
    public TextFieldLimited tfCode;
    @FXML
    private TextField tfType, tfAffiliate, tfWarehouse, tfArea;
    @FXML private DateTimePicker dtpCreateDate;
    @FXML
    private DateTimePicker dtpPlannedDate, dtpFinishDate, dtpCorrectionDate;
    @FXML
    private Label lOwner;
    @FXML
    private TextField tfOwner;
    @FXML
    private Label lSupplier;
    @FXML
    private TextField tfSupplier, tfCustomer, tfDeliveryType, tfQuality, tfContract;
    @FXML
    private TextArea taComment;
    @FXML private Label lDocOrderExpenseCode;
    @FXML
    private TextFieldLimited tfDocOrderExpenseCode;
    @FXML private Label lDocOrderExpenseCreateDate;
    @FXML
    private DateTimePicker dtpDocOrderExpenseCreateDate;

    /**
     * Counterparties and retail warehouse are cached from the doc order by
     * setDocOrderInvoiceParams, which uses them to choose the texts of the owner, supplier and
     * customer fields.
     */
    private Counterparty owner;
    private Counterparty supplier;
    private Counterparty customer;
    private Counterparty consignee;
    private RetailWarehouse retailWarehouse;

    /**
     * Each handler picks the income or expense pair of tables by operationType. Init looks up and
     * initialises the income pair from the scene ids #tblItems and #tblTare.
     */
    private ModelTable<CorrectionItem> tblItemsIncome;
    private ModelTable<CorrectionTare> tblTareIncome;
    private ModelTable<CorrectionItem> tblItemsExpense;
    private ModelTable<CorrectionTare> tblTareExpense;

    @FXML Button bnCorrectItem;
    @FXML Button bnCorrectTare;

    @FXML
    private Tab tabItems;
    @FXML
    private TabPane tabPane;

    @FXML
    public Button bnSave;

    private AbstractEditDialog stage;
    private CorrectionDocOrderInvoice correctionDocOrderInvoice;
    /**
     * Baseline for unsaved-change detection. It is copied at the end of the deferred block in init
     * and again after a successful save.
     */
    private CorrectionDocOrderInvoice oldCorrectionDocOrderInvoice;
    private DocOrder docOrder;
    private DocOrderInvoice docOrderInvoice;
    /**
     * Compared with DocOrderType.OPERATION_TYPE_INCOME throughout. It must be set before init,
     * which reads it at once.
     */
    private int operationType;
    private List<TaskOrderItem> taskOrderItemList = new ArrayList<>();
    private List<TaskTare> taskTareList = new ArrayList<>();
    private List<Assignment> assignmentList = new ArrayList<>();
    /**
     * Appended to for each placement or replenishment assignment reply and never cleared here.
     */
    private List<PickListItem> placementPickListItemList = new ArrayList<>();
    /**
     * Created with a count of three just before the three load requests are sent. Each of their
     * replies counts it down once.
     */
    private CountDownLatch requestsToSent;
    private Employee currEmployee;
    private boolean permissionToEdit;
    /**
     * Becomes true only inside the block init queues with Platform.runLater, so it stays false
     * right after init returns.
     */
    private boolean initialized = false;

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * Derives the invoice and doc order from the correction. For a non-null correction,
     * getInvoice() must be non-null. For null, a blank DocOrderInvoice is created and its doc
     * order is taken as it comes, which setDocOrderInvoiceParams later guards against being null.
     */
    public void setCorrectionDocOrderInvoice(CorrectionDocOrderInvoice correctionDocOrderInvoice) {
        this.correctionDocOrderInvoice = correctionDocOrderInvoice;
        if (correctionDocOrderInvoice!=null) {
            docOrderInvoice = correctionDocOrderInvoice.getInvoice();
            docOrder = correctionDocOrderInvoice.getInvoice().getDocOrder();
        } else {
            docOrderInvoice = new DocOrderInvoice();
            docOrder = docOrderInvoice.getDocOrder();
        }
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * Sets up permissions and tables at once, then defers filling the data, so the scene lookups
     * here need the stage's scene to exist already.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
            modelMetaData = ModelMetaDataCache.getInstance().get("correction_docorder_invoice_income");
        }
        currEmployee = Session.getInstance().getEmployee();
        // Edit permission starts from the employee's WRITE right on the metadata's model name.
        permissionToEdit = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }

        // The correct buttons are hidden only for a lack of WRITE permission. The imported or
        // status check below runs after this, so it leaves the buttons visible and only makes the
        // tables read-only and hides save.
        if (!permissionToEdit) {
            bnCorrectItem.setVisible(false);
            bnCorrectTare.setVisible(false);
        }
        // An imported correction, or one whose status is anything but NEW, is read-only even for a
        // writer.
        if (correctionDocOrderInvoice != null) {
            if (correctionDocOrderInvoice.isImported() || !correctionDocOrderInvoice.getStatus().equals(CorrectionStatus.NEW)) {
                permissionToEdit = false;
            }
        }

        if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
            ModelMetaData metaData = ModelMetaDataCache.getInstance().get("correctionitem_income");
            // The lookup result is cast to the raw ModelTable type. When editing is not allowed,
            // the table is initialised with the three-argument form and the extra flag true.
            tblItemsIncome = (ModelTable) stage.getScene().lookup("#tblItems");
            if (permissionToEdit) {
                tblItemsIncome.init(metaData, this);
            } else {
                tblItemsIncome.init(metaData, this, true);
            }

            metaData = ModelMetaDataCache.getInstance().get("correctiontare");
            tblTareIncome = (ModelTable) stage.getScene().lookup("#tblTare");
            if (permissionToEdit) {
                tblTareIncome.init(metaData, this);
            } else {
                tblTareIncome.init(metaData, this, true);
            }

        }
        // Queued on the FX thread, so it runs after the caller finishes its current work. Every
        // step that reads or creates the correction lives inside this block.
        Platform.runLater(() -> {
            setAllowEdition(permissionToEdit);
            initialized = true;

            // An existing correction supplies the title and header fields. Its items and tare are
            // copied into new observable lists for the income tables.
            if (correctionDocOrderInvoice != null) {
                stage.setMainTitleText(correctionDocOrderInvoice.toString());
                setDocOrderInvoiceParams();
                if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
                    ObservableList<CorrectionItem> items = FXCollections.observableArrayList(correctionDocOrderInvoice.getItems());
                    tblItemsIncome.setItems(items);
                    ObservableList<CorrectionTare> tare = FXCollections.observableArrayList(correctionDocOrderInvoice.getTare());
                    tblTareIncome.setItems(tare);
                }
            } else {
                // A new correction gets a random UUID, status NEW and the current time as
                // correction date, and the date picker below then shows that time.
                correctionDocOrderInvoice = new CorrectionDocOrderInvoice();
                correctionDocOrderInvoice.setId(UUID.randomUUID());
                correctionDocOrderInvoice.setStatus(CorrectionStatus.NEW);
                correctionDocOrderInvoice.setCorrectionDate(LocalDateTime.now());
            }

            if(operationType == DocOrderType.OPERATION_TYPE_INCOME) {
                // Refits the column widths to the current table width and resets the cursor.
                tblItemsIncome.updateWidth(tblItemsIncome.getWidth());
                tblItemsIncome.setCursor(Cursor.DEFAULT);

                tblTareIncome.updateWidth(tblTareIncome.getWidth());
                tblTareIncome.setCursor(Cursor.DEFAULT);
            } else {
                tblItemsExpense.updateWidth(tblItemsExpense.getWidth());
                tblItemsExpense.setCursor(Cursor.DEFAULT);

                tblTareExpense.updateWidth(tblTareExpense.getWidth());
                tblTareExpense.setCursor(Cursor.DEFAULT);
            }

            dtpCorrectionDate.setDateTimeValue(correctionDocOrderInvoice.getCorrectionDate());

            // The snapshot is taken last, after every default is set. A dialog the user did not
            // touch then compares equal in canBeClosed and closes without a prompt.
            oldCorrectionDocOrderInvoice = new CorrectionDocOrderInvoice(correctionDocOrderInvoice);
        });
    }

    /**
     * Works on a copy passed through setCorrectionDocOrderInvoiceValues. It returns true when that
     * copy equals the snapshot. Otherwise it asks the user, and only a YES answer allows the
     * close.
     */
    public boolean canBeClosed() {
        CorrectionDocOrderInvoice correctionInvoice = new CorrectionDocOrderInvoice(correctionDocOrderInvoice);
        setCorrectionDocOrderInvoiceValues(correctionInvoice);
        if (correctionInvoice.equals(oldCorrectionDocOrderInvoice)) {
            return true;
        }

        String fmt = Translation.translate("confirm.closeunsaved");
        // The translated template receives the correction's toString as its single argument.
        String msg = String.format(fmt, correctionInvoice.toString());
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;

    }

    /**
     * Writes the items table for the current operation type to a new temporary .xlsx file, then
     * opens the file with the desktop's default application. An IOException from creating or
     * opening the file is rethrown unchecked.
     */
    public void handleExportItems(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("ItemsList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, (operationType == DocOrderType.OPERATION_TYPE_INCOME) ? tblItemsIncome : tblItemsExpense);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same flow as handleExportItems, but for the tare table, with a TareList file prefix.
     */
    public void handleExportTare(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("TareList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, (operationType == DocOrderType.OPERATION_TYPE_INCOME) ? tblTareIncome : tblTareExpense);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Works on a copy so the field stays unchanged until the server answers. Save stays disabled
     * while the request is pending. A success reply closes the dialog, and an error reply turns
     * save back on in responseError.
     */
    @Override
    public void handleSave() throws JsonProcessingException {
        CorrectionDocOrderInvoice correctionInvoice = new CorrectionDocOrderInvoice(correctionDocOrderInvoice);
        if (!doPresaveCorrectionDocOrderInvoice(correctionInvoice)) {
            return;
        }
        bnSave.setDisable(true);
        PostCorrectionDocOrderInvoiceRequest req = new PostCorrectionDocOrderInvoiceRequest(correctionInvoice, this, REQ_SAVE_CORRECTION_DOCORDER_INVOICE);
        req.makeRequest();
    }

    private void setCorrectionDocOrderInvoiceValues(CorrectionDocOrderInvoice correctionInvoice) {
    }

    /**
     * Refuses to save when there is no invoice, and shows the translated not-empty error for the
     * income invoice code. No request is sent then.
     */
    private boolean doPresaveCorrectionDocOrderInvoice(CorrectionDocOrderInvoice correctionInvoice) {
        if (docOrderInvoice == null) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("docorderinvoice.code.income"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return false;
        }

        setCorrectionDocOrderInvoiceValues(correctionInvoice);

        return true;
    }

    @Override
    public void handleClose() {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Does nothing if either the invoice or the doc order is null. Optional parts such as area,
     * owner, contract and comments fall back to an empty string. The type, the warehouse and its
     * affiliate are read without a null check.
     */
    private void setDocOrderInvoiceParams() {
        if (docOrderInvoice == null || docOrder == null) {
            return;
        }
        tfInvoiceCode.setText(docOrderInvoice.getCode());
        dtpFinishDate.setDateTimeValue(docOrderInvoice.getFinishDate());

        tfCode.setText(docOrder.getCode());
        tfType.setText(docOrder.getType().toString());
        tfAffiliate.setText(docOrder.getWarehouse().getAffiliate().toString());
        tfWarehouse.setText(docOrder.getWarehouse().toString());
        tfArea.setText((docOrder.getStorageArea() != null) ? docOrder.getStorageArea().toString() : "");
        dtpCreateDate.setDateTimeValue(docOrder.getCreateDate());
        dtpPlannedDate.setDateTimeValue(docOrder.getPlannedDate());
        taComment.setText((docOrder.getComments() != null) ? docOrder.getComments() : "");

        owner = docOrder.getOwner();
        tfOwner.setText((owner != null) ? owner.getName() : "");

        supplier = docOrder.getSupplier();
        customer = docOrder.getCustomer();
        consignee = docOrder.getConsignee();
        retailWarehouse = docOrder.getRetailWarehouse();

        // A retail warehouse name takes priority in the supplier field. Otherwise a doc order type
        // id of "3" shows the consignee and any other id shows the supplier. For example, type "3"
        // with no retail warehouse and consignee X shows X.
        if (retailWarehouse != null) {
            tfSupplier.setText(retailWarehouse.getName());
        } else {
            if (docOrder.getType().getId().equals("3")) {
                tfSupplier.setText((consignee != null) ? consignee.getName() : "");
            } else {
                tfSupplier.setText((supplier != null) ? supplier.getName() : "");
            }
        }
        tfCustomer.setText((customer != null) ? customer.getName() : "");

        tfContract.setText((docOrder.getContract() != null) ? docOrder.getContract().toString() : "");
        tfDeliveryType.setText((docOrder.getDeliveryType() != null) ? docOrder.getDeliveryType().toString() : "");
        tfQuality.setText((docOrder.getQuality() != null) ? docOrder.getQuality().toString() : "");

        // The expense code and expense create date controls are visible only for type id "7".
        // Their values are filled for every type.
        if (docOrder.getType().getId().equals("7")) {
            lDocOrderExpenseCode.setVisible(true);
            tfDocOrderExpenseCode.setVisible(true);
            lDocOrderExpenseCreateDate.setVisible(true);
            dtpDocOrderExpenseCreateDate.setVisible(true);
        } else {
            lDocOrderExpenseCode.setVisible(false);
            tfDocOrderExpenseCode.setVisible(false);
            lDocOrderExpenseCreateDate.setVisible(false);
            dtpDocOrderExpenseCreateDate.setVisible(false);
        }

        tfDocOrderExpenseCode.setText((docOrder.getDocOrderExpenseCode() != null) ? docOrder.getDocOrderExpenseCode() : "");
        dtpDocOrderExpenseCreateDate.setDateTimeValue(docOrder.getDocOrderExpenseCreateDate());

        // Deferred so the three requests start after the header is filled. The latch is created
        // before any request is made, so an early reply never counts down a stale or null latch.
        Platform.runLater(() -> {
            GetAssignmentForInvoiceListRequest assignmentRequest = new GetAssignmentForInvoiceListRequest(docOrderInvoice.getId(), this, REQ_GET_ASSIGNMENT_LIST);
            GetTaskTareForInvoiceListRequest taskTareForInvoiceListRequest;
            taskTareForInvoiceListRequest = new GetTaskTareForInvoiceListRequest(docOrderInvoice.getId(), this, REQ_TASK_TARE_INVOICE);
            GetTaskOrderItemForInvoiceListRequest taskOrderItemForInvoiceListRequest = new GetTaskOrderItemForInvoiceListRequest(docOrderInvoice.getId(), this, REQ_TASK_ORDER_ITEM_INVOICE);

            requestsToSent = new CountDownLatch(3);
            assignmentRequest.makeRequest();
            taskTareForInvoiceListRequest.makeRequest();
            taskOrderItemForInvoiceListRequest.makeRequest();
        });
    }

    /**
     * Dispatches on the request key. Each load branch stores its list, which is cast unchecked
     * from the reply, and counts the latch down once.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_GET_ASSIGNMENT_LIST)) {
            assignmentList = (List<Assignment>) resultInstance;
            // collect pick list items of placement and replenishment assignments
            for (Assignment a : assignmentList) {
                // Only placement and replenishment assignments that have a non-empty pick list
                // contribute. For example, a placement with 3 items and one assignment of another
                // type with 5 items add 3 entries.
                if (a.getType() == AssignmentType.PLACEMENT || a.getType() == AssignmentType.REPLENISHMENT) {
                    if (a.getPickList() != null && a.getPickList().getItems().size() > 0) {
                        for (PickListItem item : a.getPickList().getItems()) {
                            placementPickListItemList.add(item);
                        }
                    }
                }
            }
            logger.debug("Assignments loaded");
            requestsToSent.countDown();
        }
        if (reqKey.equals(REQ_TASK_ORDER_ITEM_INVOICE)) {
            taskOrderItemList = (List<TaskOrderItem>) resultInstance;
            requestsToSent.countDown();
            logger.debug("Task order items loaded");
        }
        if (reqKey.equals(REQ_TASK_TARE_INVOICE)) {
            taskTareList = (List<TaskTare>) resultInstance;
            requestsToSent.countDown();
            logger.debug("Task tare loaded");
        }
        // On a save reply the snapshot is refreshed from the field, so canBeClosed would not
        // prompt again. The OK result is set before the deferred block broadcasts the model name
        // to other clients and closes the stage.
        if (REQ_SAVE_CORRECTION_DOCORDER_INVOICE.equals(reqKey)) {
            oldCorrectionDocOrderInvoice = new CorrectionDocOrderInvoice(correctionDocOrderInvoice);
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("correction_docorder_invoice_income");
                stage.close();
            });
        }
    }

    /**
     * Tries to read the error message as a JSON ServerResponse, and a parse failure just leaves
     * resp null. With a response, the translated message key is formatted with the data as one
     * argument. If formatting throws, the plain translation is used.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        if (error.getMessage() != null) {
            try {
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            } catch (JsonProcessingException e) {
            }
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
            // Without a parsed response, the localized message is preferred, then the raw message,
            // then the generic unknown-server-error text when both are null.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = (error.getLocalizedMessage() != null) ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        String finalMsg = msg;
        // The alert and the re-enabling of save run on the FX thread, because replies may arrive
        // on another thread.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
            bnSave.setDisable(false);
        });
    }

    @Override
    public void setAllowEdition(boolean allow) {
        bnSave.setVisible(allow);
    }

    @Override
    public void editObject(Object object) {
    }

    @Override
    public void removeObject(Object object) {
    }

    private void correctItem(CorrectionItem item) {
        ModelTable<CorrectionItem> tblItems = (operationType == DocOrderType.OPERATION_TYPE_INCOME) ? tblItemsIncome : tblItemsExpense;
    }

    private void correctTare(CorrectionTare tare) {
        ModelTable<CorrectionTare> tblTare = (operationType == DocOrderType.OPERATION_TYPE_INCOME) ? tblTareIncome : tblTareExpense;
    }

    /**
     * Acts on the selected row of the items table for the current operation type. With no
     * selection it does nothing.
     */
    public void handleCorrectItem(ActionEvent actionEvent) {
        ModelTable<CorrectionItem> tblItems = (operationType == DocOrderType.OPERATION_TYPE_INCOME) ? tblItemsIncome : tblItemsExpense;
        CorrectionItem item = tblItems.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }
        correctItem(item);
    }

    /**
     * Same as handleCorrectItem, but for the tare table.
     */
    public void handleCorrectTare(ActionEvent actionEvent) {
        ModelTable<CorrectionTare> tblTare = (operationType == DocOrderType.OPERATION_TYPE_INCOME) ? tblTareIncome : tblTareExpense;
        CorrectionTare tare = tblTare.getSelectionModel().getSelectedItem();
        if (tare == null) {
            return;
        }
        correctTare(tare);
    }

    /**
     * Single clicks and clicks on the column header are ignored. Only a multi-click with a row
     * selected reaches correctItem.
     */
    public void handleItemsTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) {
            return;
        }
        ModelTable<CorrectionItem> tblItems = (operationType == DocOrderType.OPERATION_TYPE_INCOME) ? tblItemsIncome : tblItemsExpense;
        if (tblItems.checkMouseEventOnHeader(ev)) {
            return;
        }
        CorrectionItem item = tblItems.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }
        correctItem(item);
    }

    /**
     * Mirrors handleItemsTableClick for the tare table, forwarding to correctTare.
     */
    public void handleTareTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) {
            return;
        }
        ModelTable<CorrectionTare> tblTare = (operationType == DocOrderType.OPERATION_TYPE_INCOME) ? tblTareIncome : tblTareExpense;
        if (tblTare.checkMouseEventOnHeader(ev)) {
            return;
        }
        CorrectionTare tare = tblTare.getSelectionModel().getSelectedItem();
        if (tare == null) {
            return;
        }
        correctTare(tare);
    }
}
