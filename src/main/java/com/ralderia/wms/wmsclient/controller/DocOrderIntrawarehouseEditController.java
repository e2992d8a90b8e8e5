/*
 * Drives a JavaFX edit dialog for one intra-warehouse document order, either a write-off or, for
 * any other operation type, an addition, together with its item and tare tables. The owner sets
 * the order and operation type and then calls init, which picks the metadata, checks write
 * permission, wires the affiliate-to-warehouse-to-storage-area cascade and sends the first server
 * requests. Every server reply arrives in responseDone and is dispatched by request key. A latch
 * counts the initial replies so the form is filled once, after which a snapshot copy of the order
 * backs the unsaved-changes check on close. Saving validates the header, posts a copy built from
 * the form and, on success, broadcasts an update message and closes the dialog; any failed request
 * reports through responseError.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderStatus;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.OrderItem;
import com.ralderia.wms.common.model.OrderTare;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StorageArea;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseListForAffiliateRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DateTimePicker;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.SearchableTablePane;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.DocOrderTareEditDialog;
import com.ralderia.wms.wmsclient.stage.OrderItemExpenseEditDialog;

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
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocOrderIntrawarehouseEditController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {
    /**
     * Request keys passed with every request and handed back to responseDone or responseError,
     * which use them to tell which reply arrived.
     */
    private final static String REQ_GET_DOCORDER = "get_docorder";
    private final static String REQ_SAVE_DOCORDER = "docorder_save";
    private final static String REQ_AFFIIATE_LIST = "affiliate_list";
    private final static String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private final static String REQ_WAREHOUSE_LIST = "warehouse_list";
    private final static String REQ_STORAGEAREA_WAREHOUSE_LIST = "storearea_warehouse_list";
    private final Logger logger = LoggerFactory.getLogger(DocOrderIntrawarehouseEditController.class);
    /**
     * Chosen in init from the operation type; its model name is the one checked for WRITE
     * permission.
     */
    private ModelMetaData modelMetaData;

    @FXML
    private Label lCode;

    @FXML
    public TextFieldLimited tfCode;

    @FXML
    private ComboBox<Affiliate> cbAffiliate;

    @FXML
    private ComboBox<Warehouse> cbWarehouse;

    @FXML
    private ComboBox<ClientStorageArea> cbArea;

    @FXML
    private DateTimePicker dtpCreateDate;

    @FXML
    public Label lItemOfExpenditure;

    @FXML
    public TextField tfItemOfExpenditure;

    @FXML
    private TextArea taComment;

    @FXML
    private SearchableTablePane<OrderItem> tblItems;

    @FXML
    private ModelTable<OrderTare> tblTare;

    @FXML
    private Tab tabItems;

    @FXML
    private TabPane tabPane;

    @FXML
    public Button bnSave;

    @FXML
    Button bnAddItem;
    @FXML
    Button bnExportItem;

    @FXML
    Button bnAddTare;
    @FXML
    Button bnExportTare;


    /**
     * Dialog that owns this controller; it is the parent of alerts and sub-dialogs and is closed
     * after saving.
     */
    private AbstractEditDialog stage;
    /**
     * Working order. For a new order it is null until the first form fill in responseDone creates
     * one. For an existing order it is replaced by the copy loaded from the server, and the table
     * editors change its item and tare lists in place.
     */
    private DocOrder docOrder;
    /**
     * Snapshot taken after the form is first filled and again after a successful save; canBeClosed
     * compares a form-built copy against it.
     */
    private DocOrder oldDocOrder;
    /**
     * Compared with DocOrderType.OPERATION_TYPE_WRITINGOFF; every other value is handled as an
     * addition.
     */
    private int operationType;
    /**
     * Created in init with a count of 2 when an existing order must be loaded, otherwise 1 for the
     * affiliate reply alone. Warehouse and storage-area replies count it down as well, and
     * CountDownLatch ignores countDown once it is at zero.
     */
    private CountDownLatch requestsToSent; //Считаем запросы
    private Employee currEmployee;
    /**
     * True only when the employee has WRITE on the model and the order is absent or reports
     * isSafeToEdit. It drives setAllowEdition and the read-only flag of the tables and
     * sub-dialogs.
     */
    private boolean permissionToEdit;
    private boolean initialized = false; //Флаг того, что контроллер инициализирован
    /**
     * Set by setDocOrder when no order is given; after saving it selects the new_ variant of the
     * update message.
     */
    private boolean newObject = false;

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * Must be called before init, which reads docOrder for the permission and read-only checks and
     * to decide whether to load the order from the server.
     */
    public void setDocOrder(DocOrder doc) {
        this.docOrder = doc;
        newObject = doc == null;
    }

    /**
     * Must also precede init, which picks the metadata, labels and field visibility from it.
     */
    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * Wires the dialog and sends the initial requests. The form itself is filled later, in
     * responseDone, once the replies are in.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        tfCode.setMaxlength(DocOrder.CODE_MAX_LENGTH);
        //Тип операции 3 - списание, иначе оприходование
        if (this.operationType == DocOrderType.OPERATION_TYPE_WRITINGOFF) {
            // A write-off keeps the item-of-expenditure field; an addition hides both its label
            // and its field.
            modelMetaData = ModelMetaDataCache.getInstance().get("docorder_writingoff");
            lCode.setText(Translation.translate("docorder.code.writingoff"));
        } else {
            modelMetaData = ModelMetaDataCache.getInstance().get("docorder_addition");
            lCode.setText(Translation.translate("docorder.code.addition"));
            lItemOfExpenditure.setVisible(false);
            tfItemOfExpenditure.setVisible(false);
        }
        // The affiliate drives the warehouse list and the warehouse drives the storage-area list.
        // Clearing a selection empties the level below, and a new selection reloads that level
        // from the server.
        cbAffiliate.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            if (newValue != null) {
                loadWarehouses(newValue.getId());
            } else {
                cbWarehouse.getItems().clear();
            }
        });
        cbWarehouse.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            if (newValue != null) {
                loadStorageAreas(newValue.getId());
            } else {
                cbArea.getItems().clear();
            }
        });
        //Права пользователя
        currEmployee = Session.getInstance().getEmployee();
        permissionToEdit = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)
        && (docOrder == null || docOrder.isSafeToEdit())) {
            permissionToEdit = true;
        }
        //Компоненты
        ModelMetaData metaData = ModelMetaDataCache.getInstance().get("orderitem_expense");
        // With no write permission, or for an imported order, each table is initialized with a
        // true flag. This is the same condition that makes the item and tare dialogs read-only.
        if ((!permissionToEdit) || (docOrder != null && docOrder.isImported())) {
            tblItems.init(metaData, this, true);
        } else {
            tblItems.init(metaData, this);
        }
        // Only the item table gets a click handler here; a double click opens the item editor.
        tblItems.setOnMouseClickedHandler(this::handleItemsTableClick);
        metaData = ModelMetaDataCache.getInstance().get("ordertare");
        if ((!permissionToEdit) || (docOrder != null && docOrder.isImported())) {
            tblTare.init(metaData, this, true);
        } else {
            tblTare.init(metaData, this);
        }

        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        // Administrators get the full affiliate list; other employees get only the affiliates
        // linked to their id. Exactly one of the two requests is built.
        if (currEmployee.getUser().isAdmin()) {
            affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
        } else {
            affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        }
        if (docOrder != null) {
            GetDocOrderRequest docOrderRequest = new GetDocOrderRequest(docOrder.getId(),
                    this, REQ_GET_DOCORDER);
            // The latch is created before any request is sent so that responseDone finds it ready.
            // It counts the order reply plus the affiliate reply.
            requestsToSent = new CountDownLatch(2);
            docOrderRequest.makeRequest();
        } else {
            requestsToSent = new CountDownLatch(1);
        }

        if (affiliateListRequest != null)
            affiliateListRequest.makeRequest();
        if (affiliateListForEmployeeRequest != null)
            affiliateListForEmployeeRequest.makeRequest();
        // Queued on the FX thread. When it runs it reads docOrder to decide whether the header is
        // locked as imported.
        Platform.runLater(() -> {
            setAllowEdition(permissionToEdit);
        });
    }

    /**
     * Both lower levels are cleared first so old warehouses and areas do not stay visible while
     * the new list loads; the reply is handled under REQ_WAREHOUSE_LIST.
     */
    private void loadWarehouses(UUID affiliateId) {
        cbWarehouse.getItems().clear();
        cbArea.getItems().clear();
        GetWarehouseListForAffiliateRequest req = new GetWarehouseListForAffiliateRequest(affiliateId, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Clears the area list, then requests the areas of the chosen warehouse; responseDone fills
     * cbArea from the reply.
     */
    private void loadStorageAreas(UUID warehouseId) {
        cbArea.getItems().clear();
        GetStorageAreaListForWarehouseRequest req = new GetStorageAreaListForWarehouseRequest(warehouseId, this, REQ_STORAGEAREA_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /*
    Может ли закрыться диалог редактирования
     */
    public boolean canBeClosed() {
        // Builds a copy of the working order with the current form values and compares it with the
        // snapshot. For example, changing only the comment makes the two differ and brings up a
        // Yes/No confirmation, while an untouched form closes without asking.
        DocOrder order = new DocOrder(docOrder);
        setDocOrderValues(order);
        if (order.equals(oldDocOrder)) {
            return true;
        }

        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, order.toString());
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        // Only an explicit Yes allows closing with unsaved changes.
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }

    /**
     * Works on a copy, so the working order stays unchanged if validation fails or the server
     * rejects the post.
     */
    @Override
    public void handleSave() throws JsonProcessingException {
        DocOrder order = new DocOrder(docOrder);
        if (!doPresaveDocOrder(order)) {
            return;
        }
        // Disabled to block a second post while this one is pending. responseError enables it
        // again, and on success the dialog closes.
        bnSave.setDisable(true);
        PostDocOrderRequest req = new PostDocOrderRequest(order, this, REQ_SAVE_DOCORDER);
        req.makeRequest();
    }

    /**
     * Copies the header fields from the form into the given order. Text fields are trimmed and
     * blank ones are stored as null, so a code of "  A-12 " becomes "A-12" and a code of only
     * spaces becomes null.
     */
    private void setDocOrderValues(DocOrder order) {
        if (tfCode.getText() != null && !tfCode.getText().trim().equals("")) {
            order.setCode(tfCode.getText().trim());
        } else {
            order.setCode(null);
        }
        // The type id is set directly from the operation type: a write-off gets one fixed id and
        // anything else gets the other.
        DocOrderType type = new DocOrderType();
        if (operationType == DocOrderType.OPERATION_TYPE_WRITINGOFF) {
            type.setId("13");
        } else {
            type.setId("14");
        }
        order.setType(type);
        order.setWarehouse(cbWarehouse.getValue());
        // The selected ClientStorageArea is converted to a StorageArea before it is stored; with
        // no selection the area is cleared.
        if (cbArea.getValue() != null) {
            StorageArea area = new StorageArea(cbArea.getValue());
            order.setStorageArea(area);
        } else {
            order.setStorageArea(null);
        }
        order.setCreateDate(dtpCreateDate.getDateTimeValue());
        if (taComment.getText() != null && !taComment.getText().trim().equals("")) {
            order.setComments(taComment.getText().trim());
        } else {
            order.setComments(null);
        }
        if (tfItemOfExpenditure.getText() != null && !tfItemOfExpenditure.getText().trim().equals("")) {
            order.setItemOfExpenditure(tfItemOfExpenditure.getText().trim());
        } else {
            order.setItemOfExpenditure(null);
        }
    }

    /**
     * Stops at the first failing check, shows an error naming the empty field and focuses that
     * field. Only when the code and the warehouse are both set does it fill the order and return
     * true.
     */
    private boolean doPresaveDocOrder(DocOrder order) {
        if (tfCode.getText() == null || tfCode.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("docorder.code"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfCode.requestFocus();
            return false;
        }
        if (cbWarehouse.getValue() == null || cbWarehouse.getValue().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("docorder.warehouse"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbWarehouse.requestFocus();
            return false;
        }

        // Form values are copied only after validation passes.
        setDocOrderValues(order);
        return true;
    }



    /**
     * Closes with a CANCEL result, but only after the unsaved-changes check in canBeClosed allows
     * it.
     */
    @Override
    public void handleClose() {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Handles every successful reply by its key. List replies fill their combo boxes on the FX
     * thread, and the save reply finishes the dialog and returns early. All other replies then
     * wait on the latch and queue the one-time form fill.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>)resultInstance;
            Platform.runLater( () -> {
                for (int i = 0; i < affiliateList.size(); i++) {
                    cbAffiliate.getItems().add(affiliateList.get(i));
                }
                // A single affiliate is selected automatically, which, through the listener set up
                // in init, starts the warehouse load.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getSelectionModel().select(affiliateList.get(0));
                }
                logger.debug("Affiliates loaded");
            });
            // Counted down at once, while the combo box fill is still queued.
            requestsToSent.countDown();
        }
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>)resultInstance;
            Platform.runLater( () -> {
                cbWarehouse.getItems().clear();
                for (int i = 0; i < warehouseList.size(); i++) {
                    // Only warehouses that report isWms are offered.
                    if (warehouseList.get(i).isWms()) {
                        cbWarehouse.getItems().add(warehouseList.get(i));
                    }
                }
                // Before the form is first filled, the saved order's warehouse is selected.
                // Afterwards, or when the order has none, a lone warehouse is picked
                // automatically. Either selection fires the listener that loads storage areas.
                if (!initialized && docOrder != null && docOrder.getWarehouse() != null) {
                    cbWarehouse.getSelectionModel().select(docOrder.getWarehouse());
                } else {
                    if (cbWarehouse.getItems().size() == 1) {
                        cbWarehouse.getSelectionModel().select(cbWarehouse.getItems().get(0));
                    }
                }
            });
            logger.debug("Warehouses loaded");
            requestsToSent.countDown();
        }
        if (reqKey.equals(REQ_STORAGEAREA_WAREHOUSE_LIST)) {
            List<ClientStorageArea> storageAreaList = (List<ClientStorageArea>)resultInstance;
            Platform.runLater( () -> {
                cbArea.getItems().clear();
                for (int i = 0; i < storageAreaList.size(); i++) {
                    cbArea.getItems().add(storageAreaList.get(i));
                }
                if (!initialized && docOrder != null && docOrder.getStorageArea() != null) {
                    // The stored area is wrapped in a ClientStorageArea so it has the item type of
                    // the combo box.
                    ClientStorageArea area = new ClientStorageArea(docOrder.getStorageArea());
                    cbArea.getSelectionModel().select(area);
                } else {
                    if (storageAreaList.size() == 1) {
                        cbArea.getSelectionModel().select(storageAreaList.get(0));
                    }
                }
            });
            logger.debug("StorageAreas loaded");
            requestsToSent.countDown();
        }
        if (reqKey.equals(REQ_GET_DOCORDER)) {
            // Replaces the order passed to setDocOrder with the server copy, which supplies the
            // values filled into the form.
            docOrder = (DocOrder) resultInstance;
            logger.debug("DocOrder loaded");
            requestsToSent.countDown();
        }

        // The save reply returns before the latch wait below.
        if (REQ_SAVE_DOCORDER.equals(reqKey)) {
            // The snapshot is refreshed and the OK result is set before the close is queued.
            oldDocOrder = new DocOrder(docOrder);
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                // Four message keys cover write-off or addition, each as new or changed, chosen
                // with the newObject flag set in setDocOrder.
                if (operationType == DocOrderType.OPERATION_TYPE_WRITINGOFF) {
                    if (newObject)
                        Session.getInstance().getUpdateClientEndpoint().sendMessage("new_docorder_writingoff"); //Отправить сообщение другим клиентам
                    else
                        Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_writingoff"); //Отправить сообщение другим клиентам
                } else {
                    if (newObject)
                        Session.getInstance().getUpdateClientEndpoint().sendMessage("new_docorder_addition"); //Отправить сообщение другим клиентам
                    else
                        Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_addition"); //Отправить сообщение другим клиентам
                }
                stage.close();
            });
            return;
        }

        //Ждём получения всех ответов
        try {
            // Blocks the calling thread for up to 15 seconds. The boolean result is not checked,
            // so after a timeout the fill below proceeds with whatever has arrived.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Platform.runLater(() -> {
            // Each reply that reaches this point queues this block, but the flag lets only the
            // first one fill the form.
            if (!initialized) {
                initialized = true;
                if (docOrder != null) {
                    stage.setMainTitleText(docOrder.toString());
                    tfCode.setText(docOrder.getCode());
                    // Selecting the affiliate here fires its listener, which reloads the warehouse
                    // list.
                    cbAffiliate.getSelectionModel().select(docOrder.getAffiliate());
                    cbWarehouse.getSelectionModel().select(docOrder.getWarehouse());
                    if (docOrder.getStorageArea() != null) {
                        ClientStorageArea area = new ClientStorageArea(docOrder.getStorageArea());
                        cbArea.getSelectionModel().select(area);
                    }
                    dtpCreateDate.setDateTimeValue(docOrder.getCreateDate());
                    tfItemOfExpenditure.setText(docOrder.getItemOfExpenditure() != null ? docOrder.getItemOfExpenditure() : "");
                    taComment.setText(docOrder.getComments() != null ? docOrder.getComments() : "");
                    // The tables get new observable lists copied from the order's lists.
                    ObservableList<OrderItem> items = FXCollections.observableArrayList(docOrder.getItems());
                    tblItems.setItems(items);
                    ObservableList<OrderTare> tare = FXCollections.observableArrayList(docOrder.getTare());
                    tblTare.setItems(tare);
                } else {
                    // A new order gets a random id, status NEW, the current time as its create
                    // date and the operation type; the other fields come from the form when it is
                    // saved.
                    docOrder = new DocOrder();
                    docOrder.setId(UUID.randomUUID());
                    DocOrderStatus status = new DocOrderStatus();
                    status.setId("NEW");
                    docOrder.setStatus(status);
                    docOrder.setCreateDate(LocalDateTime.now());
                    dtpCreateDate.setDateTimeValue(docOrder.getCreateDate());
                    docOrder.setOperationType(operationType);
                }
                // Snapshot for canBeClosed, taken once the form and the order agree.
                oldDocOrder = new DocOrder(docOrder);

                // Column widths are fitted to the current table widths and the cursor is reset to
                // the default.
                tblItems.getModelTable().updateWidth(tblItems.getWidth());
                tblItems.getModelTable().setCursor(Cursor.DEFAULT);
                tblTare.updateWidth(tblTare.getWidth());
                tblTare.setCursor(Cursor.DEFAULT);
            }
        });
    }

    /**
     * Shows an alert for any failed request and enables the save button again, whichever request
     * failed.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        // The error message is first read as a JSON ServerResponse; if it is not one, resp stays
        // null.
        try {
            if (error.getMessage() != null) {
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            }
        } catch (JsonProcessingException | IllegalArgumentException e) {
            //Сообщение не является ответом сервера
        }
        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // A message key whose text has format specifiers is filled with the response
                    // data; if formatting throws, the plain translated text is shown.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // Without a server response, the localized message is preferred, then the plain
            // message, and a generic unknown-server text is used when both are null.
            if ((error.getLocalizedMessage() == null) && (error.getMessage() == null))
                msg = Translation.translate("error.server.unknown");
            else
                msg = (error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage());
        }
        String finalMsg = msg;
        Platform.runLater(()->{
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
            this.bnSave.setDisable(false);
        });
    }

    /*
    Разрешить/запретить редактирование всех компонент в зависимости от значения
     */
    @Override
    public void setAllowEdition(boolean b) {
        // An imported order keeps its header fields locked and its add buttons hidden whatever b
        // is; only the comment and the save button still follow b. Otherwise every control follows
        // b.
        if (docOrder != null && docOrder.isImported()) {
            tfCode.setDisable(true);
            cbAffiliate.setDisable(true);
            cbWarehouse.setDisable(true);
            cbArea.setDisable(true);
            dtpCreateDate.setDisable(true);
            tfItemOfExpenditure.setDisable(true);
            bnAddItem.setVisible(false);
            bnAddTare.setVisible(false);
        } else {
            tfCode.setDisable(!b);
            cbAffiliate.setDisable(!b);
            cbWarehouse.setDisable(!b);
            cbArea.setDisable(!b);
            dtpCreateDate.setDisable(!b);
            tfItemOfExpenditure.setDisable(!b);
            bnAddItem.setVisible(b);
            bnAddTare.setVisible(b);
        }
        taComment.setDisable(!b);

        bnSave.setVisible(b);
    }

    /**
     * Numbers rows from 1 in table order; three items get 1, 2 and 3.
     */
    private void updateItemsRowNum() {
        for (int i = 1; i <= tblItems.getItems().size(); i++) {
            OrderItem oi = tblItems.getItems().get(i - 1);
            oi.setRowNum(i);
        }
    }

    /**
     * Opens the item dialog for an existing item or, with null, for a new one. Here newObject is a
     * local meaning the item is null, not the field of the same name. The dialog gets the order's
     * full item list and a read-only flag, and only an OK result with a non-null item changes
     * anything.
     */
    private void editItem(Window window, OrderItem item) {
        OrderItem oi = null;
        boolean newObject = item == null;

        OrderItemExpenseEditDialog dlg = new OrderItemExpenseEditDialog(window, item, docOrder.getItems(),
                !permissionToEdit || docOrder.isImported());
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK)
            oi = dlg.getItem();

        if (oi == null)
            return;
        // An edited item replaces the list entry with the same id; a new one is appended and the
        // table is given a fresh copy of the list.
        if (!newObject) {
            for (int i = 0; i < docOrder.getItems().size(); i++) {
                if (docOrder.getItems().get(i).getId().equals(oi.getId())) {
                    docOrder.getItems().set(i, oi);
                    break;
                }
            }
        } else {
            docOrder.getItems().add(oi);
            ObservableList<OrderItem> items = FXCollections.observableArrayList(docOrder.getItems());
            tblItems.setItems(items);
        }
        updateItemsRowNum();
        tblItems.getModelTable().setCursor(Cursor.DEFAULT);
    }

    /**
     * Asks for confirmation with the product name, or an empty name if there is none. It then
     * removes the first entry with the item's id from the order and rebuilds the table from the
     * list.
     */
    private void removeItem(Window window, OrderItem item) {
        //Продтверждение удаления
        AlertDialog dlg = new AlertDialog(window, Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"),
                        (item.getProductName() != null ? item.getProductName() : "")),
                ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();
        if (!dlg.getResult().equals(ButtonType.YES))
            return;

        for (int i = 0; i < docOrder.getItems().size(); i++) {
            if (docOrder.getItems().get(i).getId().equals(item.getId())) {
                docOrder.getItems().remove(i);
                ObservableList<OrderItem> items = FXCollections.observableArrayList(docOrder.getItems());
                tblItems.setItems(items);
                updateItemsRowNum();
                break;
            }
        }
    }

    public void handleAddItem(ActionEvent actionEvent) {
        editItem(stage, null);
    }

    /**
     * Writes the item table to a new temporary .xlsx file and opens it with the desktop's default
     * application; an I/O failure is rethrown unchecked.
     */
    public void handleExportItem(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("ItemsList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblItems.getModelTable());
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same 1-based numbering as updateItemsRowNum, for the tare table.
     */
    private void updateTareRowNum() {
        for (int i = 1; i <= tblTare.getItems().size(); i++) {
            OrderTare ot = tblTare.getItems().get(i - 1);
            ot.setRowNum(i);
        }
    }

    /**
     * Works like editItem, but a new tare is added both to the order and straight to the table's
     * own items. The table is then refreshed so changed cells and row numbers redraw.
     */
    private void editTare(Window window, OrderTare tare) {
        OrderTare ot = null;
        boolean newObject = tare == null;

        DocOrderTareEditDialog dlg = new DocOrderTareEditDialog(window, tare, docOrder.getTare(),
                !permissionToEdit || docOrder.isImported());
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK)
            ot = dlg.getOrderTare();

        if (ot == null)
            return;
        if (!newObject) {
            for (int i = 0; i < docOrder.getTare().size(); i++) {
                if (docOrder.getTare().get(i).getId().equals(ot.getId())) {
                    docOrder.getTare().set(i, ot);
                    break;
                }
            }
        } else {
            docOrder.getTare().add(ot);
            tblTare.getItems().add(ot);
        }
        updateTareRowNum();
        tblTare.refresh();
        tblTare.setCursor(Cursor.DEFAULT);
    }

    /**
     * The confirmation names the tare by its type's text. On Yes the matching tare is removed from
     * the order's list and from the table.
     */
    private void removeTare(Window window, OrderTare tare) {
        //Продтверждение удаления
        AlertDialog dlg = new AlertDialog(window, Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"),
                        tare.getTareType().toString()),
                ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();
        if (!dlg.getResult().equals(ButtonType.YES))
            return;

        for (int i = 0; i < docOrder.getTare().size(); i++) {
            OrderTare currTare = docOrder.getTare().get(i);
            if (currTare.getId().equals(tare.getId())) {
                docOrder.getTare().remove(i);
                tblTare.getItems().remove(tare);
                updateTareRowNum();
                tblTare.refresh();
                break;
            }
        }
    }

    public void handleAddTare(ActionEvent actionEvent) {
        editTare(stage, null);
    }

    /**
     * Same export flow as handleExportItem, using the tare table.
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
     * Routes a table row to the matching editor by its runtime type; null and other types are
     * ignored.
     */
    @Override
    public void editObject(Object object) {
        if (object == null)
            return;
        if (object instanceof OrderItem)
            editItem(stage, (OrderItem)object);
        if (object instanceof OrderTare)
            editTare(stage, (OrderTare)object);
    }

    /**
     * Same routing as editObject, for removal.
     */
    @Override
    public void removeObject(Object object) {
        if (object == null)
            return;
        if (object instanceof OrderItem)
            removeItem(stage, (OrderItem)object);
        if (object instanceof OrderTare)
            removeTare(stage, (OrderTare)object);
    }

    /**
     * Single clicks only select a row, and clicks on the header are ignored. On a double click
     * with no row selected, the selected item is null, so editItem opens a blank new item.
     */
    public void handleItemsTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1)
            return; //Выбор строки
        if (tblItems.getModelTable().checkMouseEventOnHeader(ev))
            return; //Работа с перетаскиванием границ в заголовке
        OrderItem item = tblItems.getModelTable().getSelectionModel().getSelectedItem();
        editItem(stage, item);
    }

    /**
     * Tare counterpart of handleItemsTableClick; init registers only the item handler.
     */
    public void handleTareTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1)
            return; //Выбор строки
        if (tblTare.checkMouseEventOnHeader(ev))
            return; //Работа с перетаскиванием границ в заголовке
        OrderTare tare = tblTare.getSelectionModel().getSelectedItem();
        editTare(stage, tare);
    }
}
