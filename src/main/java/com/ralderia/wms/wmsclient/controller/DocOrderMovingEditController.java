/*
 * Drives the dialog for creating or editing a moving document order, which has a warehouse and a
 * source and destination storage area. init sets permissions and table modes, then sends network
 * requests. Their answers come back through responseDone, which fills a chain of combo boxes
 * (affiliate, then warehouse, then storage areas) and loads the order. After waiting on a latch,
 * it fills the form once. handleSave checks the form and posts a filled copy of the order.
 * canBeClosed compares the form with the oldDocOrder snapshot. The item and tare tables change the
 * order's own lists through edit dialogs.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderOperation;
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
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One object serves as the callback for every request it sends, told apart by request key, and as
 * the controller for both model tables. So editObject and removeObject receive both OrderItem and
 * OrderTare rows.
 */
public class DocOrderMovingEditController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {
    /**
     * Each request is built with one of these keys, and the same key comes back to responseDone or
     * responseError to say which answer arrived.
     */
    private final static String REQ_GET_DOCORDER = "get_docorder";
    private final static String REQ_SAVE_DOCORDER = "docorder_save";
    private final static String REQ_AFFIIATE_LIST = "affiliate_list";
    private final static String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private final static String REQ_WAREHOUSE_LIST = "warehouse_list";
    private final static String REQ_STORAGEAREA_WAREHOUSE_LIST = "storearea_warehouse_list";
    private final Logger logger = LoggerFactory.getLogger(DocOrderMovingEditController.class);
    /**
     * Loaded from the "docorder_moving" entry in init; its model name is what the write permission
     * check in init is made against.
     */
    private ModelMetaData modelMetaData;
    @FXML
    public TextFieldLimited tfCode;
    @FXML
    private ComboBox<Affiliate> cbAffiliate;
    @FXML
    private ComboBox<Warehouse> cbWarehouse;
    @FXML
    private ComboBox<ClientStorageArea> cbAreaFrom;
    @FXML
    private ComboBox<ClientStorageArea> cbAreaTo;
    @FXML
    private DateTimePicker dtpCreateDate;
    @FXML
    private TextArea taComment;
    @FXML
    private ModelTable<OrderItem> tblItems;
    @FXML
    private ModelTable<OrderTare> tblTare;
    @FXML
    private Tab tabItems;
    @FXML
    private TabPane tabPane;
    @FXML
    public Button bnSave;
    @FXML
    Button bnAddItem, bnExportItem, bnAddTare, bnExportTare;

    private AbstractEditDialog stage;
    /**
     * Before init this is only the order handed in by setDocOrder, used for its id. A server
     * response then replaces it, or the first initialization pass creates a new one when none was
     * given.
     */
    private DocOrder docOrder;
    /**
     * Snapshot that canBeClosed compares against. It is taken after the form is first filled and
     * again after a successful save.
     */
    private DocOrder oldDocOrder;
    /**
     * Counted down only by the affiliate answer and the order answer. It is sized 2 when an
     * existing order is loaded and 1 for a new one.
     */
    private CountDownLatch requestsToSent;
    private Employee currEmployee;
    private boolean permissionToEdit;
    /**
     * Flipped to true once, on the FX thread, by the first response that gets past the latch wait.
     * Until then, warehouse and area answers preselect from docOrder.
     */
    private boolean initialized = false;

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * Must be called before init, because init reads docOrder to decide permissions, table modes
     * and whether to fetch the order.
     */
    public void setDocOrder(DocOrder docOrder) {
        this.docOrder = docOrder;
    }

    /**
     * Steps run in this order: listeners, permissions, table setup, latch, then requests. The
     * latch must exist before any request goes out, because every answer except a save calls await
     * on it.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;

        tfCode.setMaxlength(DocOrder.CODE_MAX_LENGTH);

        modelMetaData = ModelMetaDataCache.getInstance().get("docorder_moving");

        // Choosing an affiliate reloads its warehouses. Clearing the choice empties the warehouse
        // box. The warehouse listener below cascades the same way to both area boxes.
        cbAffiliate.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            if(newValue != null)
                loadWarehouses(newValue.getId());
            else {
                cbWarehouse.getItems().clear();
            }
        });

        cbWarehouse.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            if(newValue != null)
                loadStorageAreas(newValue.getId());
            else {
                cbAreaFrom.getItems().clear();
                cbAreaTo.getItems().clear();
            }
        });

        currEmployee = Session.getInstance().getEmployee();

        // Editing needs WRITE permission on this model, and either a new order or an existing one
        // whose isSafeToEdit returns true.
        permissionToEdit = false;
        if(currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE) && (docOrder == null || docOrder.isSafeToEdit())) {
            permissionToEdit = true;
        }
        ModelMetaData metaData = ModelMetaDataCache.getInstance().get("orderitem_expense");
        // A table gets the two-argument init only with permission and an order that is not
        // imported. Otherwise it gets the form with the true flag. The tare table below uses the
        // same rule.
        if(permissionToEdit && (docOrder == null || !docOrder.isImported())) {
            tblItems.init(metaData, this);
        }
        else {
            tblItems.init(metaData, this, true);
        }
        metaData = ModelMetaDataCache.getInstance().get("ordertare");
        if(permissionToEdit && (docOrder == null || !docOrder.isImported())) {
            tblTare.init(metaData, this);
        }
        else {
            tblTare.init(metaData, this, true);
        }

        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        // Admins request the full affiliate list. Other users request only the affiliates tied to
        // their employee id. Exactly one of the two requests is built.
        if(currEmployee.getUser().isAdmin()) {
            affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
        }else {
            affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        }

        // Editing an existing order waits on two answers, the order and the affiliates, so the
        // count is 2. A new order waits only on the affiliates, so the count is 1.
        if(docOrder != null) {
            GetDocOrderRequest docOrderRequest = new GetDocOrderRequest(docOrder.getId(), this, REQ_GET_DOCORDER);
            requestsToSent = new CountDownLatch(2);
            docOrderRequest.makeRequest();
        }
        else {
            requestsToSent = new CountDownLatch(1);
        }

        if(affiliateListRequest != null)
            affiliateListRequest.makeRequest();

        if(affiliateListForEmployeeRequest != null)
            affiliateListForEmployeeRequest.makeRequest();

        // Posted to the FX thread. setAllowEdition reads docOrder at the time it runs, so its
        // imported check sees whichever order is held then.
        Platform.runLater(() -> setAllowEdition(permissionToEdit));
    }

    /**
     * Both area boxes are emptied together with the warehouse box, so areas from the previous
     * affiliate's warehouse cannot stay selectable while the new list loads.
     */
    private void loadWarehouses(UUID affiliateId) {
        cbWarehouse.getItems().clear();
        cbAreaFrom.getItems().clear();
        cbAreaTo.getItems().clear();

        GetWarehouseListForAffiliateRequest req = new GetWarehouseListForAffiliateRequest(affiliateId, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    private void loadStorageAreas(UUID warehouseId) {
        cbAreaFrom.getItems().clear();
        cbAreaTo.getItems().clear();

        GetStorageAreaListForWarehouseRequest req = new GetStorageAreaListForWarehouseRequest(warehouseId, this, REQ_STORAGEAREA_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Applies the current form values to a new DocOrder built from docOrder and compares it with
     * oldDocOrder by equals. If they match, the dialog closes without asking. Otherwise only a YES
     * answer in the confirmation allows closing.
     */
    public boolean canBeClosed() {
        DocOrder order = new DocOrder(docOrder);

        setDocOrderValues(order);

        if(order.equals(oldDocOrder))
            return true;

        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, order.toString());
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg,
                ButtonType.YES,
                ButtonType.NO);
        alert.showAndWait();
        if(alert.getResult().equals(ButtonType.YES)) {
            return true;
        }

        return false;
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        // The form values go into a new DocOrder built from docOrder, not into docOrder itself.
        // Only that copy is posted.
        DocOrder order = new DocOrder(docOrder);

        if(!doPresaveDocOrder(order)) {
            return;
        }

        // Stops a second post while one is in flight. responseError enables the button again, and
        // a successful save closes the dialog.
        bnSave.setDisable(true);

        PostDocOrderRequest req = new PostDocOrderRequest(order, this, REQ_SAVE_DOCORDER);
        req.makeRequest();
    }

    /**
     * Code and comment are trimmed, and blank text becomes null. For example, "  A1 " is stored as
     * "A1" and "   " is stored as null. Each area choice is converted from ClientStorageArea to a
     * StorageArea, and an empty choice clears that field.
     */
    private void setDocOrderValues(DocOrder order) {
        if(tfCode.getText() != null && !tfCode.getText().trim().equals(""))
            order.setCode(tfCode.getText().trim());
        else
            order.setCode(null);

        DocOrderType type = new DocOrderType();
        type.setId("15");
        order.setType(type);

        order.setWarehouse(cbWarehouse.getValue());
        if(cbAreaFrom.getValue() != null) {
            StorageArea area = new StorageArea(cbAreaFrom.getValue());
            order.setStorageArea(area);
        } else {
            order.setStorageArea(null);
        }
        if(cbAreaTo.getValue() != null) {
            StorageArea area = new StorageArea(cbAreaTo.getValue());
            order.setStorageAreaTo(area);
        } else {
            order.setStorageAreaTo(null);
        }
        order.setCreateDate(dtpCreateDate.getDateTimeValue());

        if(taComment.getText() != null && !taComment.getText().trim().equals(""))
            order.setComments(taComment.getText().trim());
        else
            order.setComments(null);
    }

    /**
     * Checks run in this order: code, warehouse, at least one area, different areas. The first
     * failure shows an error, focuses the field and returns false. The order is filled only when
     * all checks pass. For example, from=A and to=empty passes, but from=A and to=A fails the id
     * comparison.
     */
    private boolean doPresaveDocOrder(DocOrder order) {
        if(tfCode.getText() == null || tfCode.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.code"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfCode.requestFocus();
            return false;
        }

        if(cbWarehouse.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.warehouse"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbWarehouse.requestFocus();
            return false;
        }

        if(cbAreaFrom.getValue() == null && cbAreaTo.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.moving.storageareas"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbAreaFrom.requestFocus();
            return false;
        }

        if(cbAreaFrom.getValue() != null && cbAreaTo.getValue() != null && cbAreaFrom.getValue().getId().equals(cbAreaTo.getValue().getId())) {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, Translation.translate("error.docorder.moving.storageareas"), ButtonType.OK);
            alert.showAndWait();
            cbAreaFrom.requestFocus();
            return false;
        }

        setDocOrderValues(order);

        return true;
    }

    /**
     * The CANCEL result is set and the stage closed only when canBeClosed agrees. Otherwise the
     * dialog stays open with the form as it was.
     */
    @Override
    public void handleClose() {
        if(canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Every change to a control here is posted with Platform.runLater. Fields such as docOrder and
     * the latch are set directly in the calling thread.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // Entries are appended without clearing first. When exactly one affiliate comes back, it
        // is selected, which fires the affiliate listener and starts the warehouse load without
        // user input.
        if(reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            Platform.runLater(() -> {
                for(int i = 0; i < affiliateList.size(); ++i) {
                    cbAffiliate.getItems().add(affiliateList.get(i));
                }
                if(affiliateList.size() == 1)
                    cbAffiliate.getSelectionModel().select(affiliateList.get(0));
                logger.debug("Affiliates loaded");
            });
            requestsToSent.countDown();
        }
        // Only warehouses whose isWms returns true are listed. Before initialization, the loaded
        // order's warehouse is selected. After that, a lone entry is selected automatically.
        // Either selection triggers the storage area load.
        if(reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            Platform.runLater(() -> {
                cbWarehouse.getItems().clear();
                for(int i = 0; i < warehouseList.size(); ++i) {
                    if(warehouseList.get(i).isWms()) {
                        cbWarehouse.getItems().add(warehouseList.get(i));
                    }
                }
                if(!initialized && docOrder != null && docOrder.getWarehouse() != null) {
                    cbWarehouse.getSelectionModel().select(docOrder.getWarehouse());
                }
                else if(cbWarehouse.getItems().size() == 1) {
                    cbWarehouse.getSelectionModel().select(cbWarehouse.getItems().get(0));
                }
            });
            logger.debug("Warehouses loaded");
        }
        if(reqKey.equals(REQ_STORAGEAREA_WAREHOUSE_LIST)) {
            // The same list fills both boxes, so a warehouse with one area gets that area in both.
            // doPresaveDocOrder then rejects it as identical areas.
            List<ClientStorageArea> storageAreaList = (List<ClientStorageArea>) resultInstance;
            Platform.runLater(() -> {
                cbAreaFrom.getItems().clear();
                cbAreaTo.getItems().clear();
                cbAreaFrom.getItems().addAll(storageAreaList);
                cbAreaTo.getItems().addAll(storageAreaList);
                // Until initialization, the boxes are preselected from the order's source and
                // destination areas. After that, a single available area is selected in both.
                if(!initialized && docOrder != null && docOrder.getStorageArea() != null) {
                    ClientStorageArea area = new ClientStorageArea(docOrder.getStorageArea());
                    cbAreaFrom.getSelectionModel().select(area);
                    if(docOrder.getStorageAreaTo() != null)
                        cbAreaTo.getSelectionModel().select(new ClientStorageArea(docOrder.getStorageAreaTo()));
                }
                else {
                    if(storageAreaList.size() == 1) {
                        cbAreaFrom.getSelectionModel().select(storageAreaList.get(0));
                        cbAreaTo.getSelectionModel().select(storageAreaList.get(0));
                    }
                }
            });
            logger.debug("StorageAreas loaded");
        }
        // The order answer replaces the order that was passed in with the server's version.
        // observableArrayList copies the items and tare into new lists. Because of that, each
        // table holds its own list, separate from the order's lists, and editItem and editTare
        // update both.
        if(reqKey.equals(REQ_GET_DOCORDER)) {
            docOrder = (DocOrder) resultInstance;
            logger.debug("DocOrder loaded");
            requestsToSent.countDown();
            Platform.runLater(() -> {
                ObservableList<OrderItem> items = FXCollections.observableArrayList(docOrder.getItems());
                tblItems.setItems(items);
                ObservableList<OrderTare> tare = FXCollections.observableArrayList(docOrder.getTare());
                tblTare.setItems(tare);
            });
        }
        // The snapshot is refreshed before closing, so the saved state counts as unchanged. The
        // "docorder_moving" message goes out on the session's update endpoint. The early return
        // skips the latch wait below.
        if(REQ_SAVE_DOCORDER.equals(reqKey)) {
            oldDocOrder = new DocOrder(docOrder);
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_moving");
                stage.close();
            });
            return;
        }
        // Every response except a save waits here for the latch, up to 15 seconds. On timeout it
        // goes on anyway. Warehouse and storage area responses also wait here, but they do not
        // count down.
        try {
            requestsToSent.await(15L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Only the first runnable that finds initialized false fills the form. Later ones do
        // nothing. An existing order fills every field from docOrder. A new order gets a random
        // id, status MOVING_FOR_WORK, the current time, the moving operation and the same type id
        // that setDocOrderValues writes.
        Platform.runLater(() -> {
            if (!initialized) {
                initialized = true;
                if (docOrder != null) {
                    stage.setMainTitleText(docOrder.toString());
                    tfCode.setText(docOrder.getCode());
                    cbAffiliate.getSelectionModel().select(docOrder.getAffiliate());
                    cbWarehouse.getSelectionModel().select(docOrder.getWarehouse());
                    if (docOrder.getStorageArea() != null) {
                        ClientStorageArea area = new ClientStorageArea(docOrder.getStorageArea());
                        cbAreaFrom.getSelectionModel().select(area);
                    }
                    if (docOrder.getStorageAreaTo() != null) {
                        ClientStorageArea area = new ClientStorageArea(docOrder.getStorageAreaTo());
                        cbAreaTo.getSelectionModel().select(area);
                    }
                    dtpCreateDate.setDateTimeValue(docOrder.getCreateDate());
                    taComment.setText(docOrder.getComments() != null ? docOrder.getComments() : "");
                } else {
                    docOrder = new DocOrder();
                    docOrder.setId(UUID.randomUUID());
                    DocOrderStatus status = new DocOrderStatus();
                    status.setId("MOVING_FOR_WORK");
                    docOrder.setStatus(status);
                    docOrder.setCreateDate(LocalDateTime.now());
                    dtpCreateDate.setDateTimeValue(docOrder.getCreateDate());
                    docOrder.setOperationType(DocOrderType.OPERATION_TYPE_MOVING);
                    DocOrderType docOrderType = new DocOrderType();
                    docOrderType.setId("15");
                    docOrder.setType(docOrderType);
                    docOrder.setDocOrderOperation(DocOrderOperation.MOVING);
                }
                // Taken after the form and docOrder agree, so canBeClosed sees no change until the
                // user edits something.
                oldDocOrder = new DocOrder(docOrder);
                tblItems.updateWidth(tblItems.getWidth());
                tblItems.setCursor(Cursor.DEFAULT);
                tblTare.updateWidth(tblTare.getWidth());
                tblTare.setCursor(Cursor.DEFAULT);
            }
        });
    }

    /**
     * The exception message is read as a JSON ServerResponse. A parse failure is ignored and
     * leaves resp null. With data present, the translated message key is used as a format string
     * with that data, and falls back to the plain translation if formatting throws. Without a
     * ServerResponse, the localized message is used first, then the raw message, then the generic
     * unknown-error text.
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
            if (error.getLocalizedMessage() == null && error.getMessage() == null)
                msg = Translation.translate("error.server.unknown");
            else
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
            // Runs for every failed request, not only saves, so a failed list load also enables
            // the save button again.
            bnSave.setDisable(false);
        });
    }

    /**
     * For an imported order, the header fields stay disabled and the add buttons stay hidden
     * whatever allow says. The comment field and the save button follow allow in both cases.
     */
    @Override
    public void setAllowEdition(boolean allow) {
        if(docOrder != null && docOrder.isImported()) {
            tfCode.setDisable(true);
            cbAffiliate.setDisable(true);
            cbWarehouse.setDisable(true);
            cbAreaFrom.setDisable(true);
            cbAreaTo.setDisable(true);
            dtpCreateDate.setDisable(true);
            bnAddItem.setVisible(false);
            bnAddTare.setVisible(false);
        }
        else {
            tfCode.setDisable(!allow);
            cbAffiliate.setDisable(!allow);
            cbWarehouse.setDisable(!allow);
            cbAreaFrom.setDisable(!allow);
            cbAreaTo.setDisable(!allow);
            dtpCreateDate.setDisable(!allow);
            bnAddItem.setVisible(allow);
            bnAddTare.setVisible(allow);
        }
        taComment.setDisable(!allow);
        bnSave.setVisible(allow);
    }

    /**
     * Numbers rows from 1 in table order. For example, after removing the second of three rows,
     * the remaining two become 1 and 2.
     */
    private void updateItemsRowNum() {
        for(int i = 1; i <= tblItems.getItems().size(); ++i) {
            tblItems.getItems().get(i - 1).setRowNum(i);
        }
    }

    /**
     * A null item means a new row. The dialog gets the order's whole item list, and a read-only
     * flag when the user has no permission or the order is imported. Nothing changes unless the
     * dialog ends with OK and returns an item.
     */
    private void editItem(Window window, OrderItem item) {
        OrderItem oi = null;

        boolean newObject = (item == null);
        OrderItemExpenseEditDialog dlg = new OrderItemExpenseEditDialog(window, item, docOrder.getItems(), !permissionToEdit || docOrder.isImported()
        );
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            oi = dlg.getItem();
        }

        if (oi == null) {
            return;
        }

        // An edited item replaces the entry with the same id in the order's list only. A new item
        // is added to both lists, because the table holds its own list.
        if (!newObject) {
            for (int i = 0; i < docOrder.getItems().size(); ++i) {
                if (docOrder.getItems().get(i).getId().equals(oi.getId())) {
                    docOrder.getItems().set(i, oi);
                    break;
                }
            }
        } else {
            docOrder.getItems().add(oi);
            tblItems.getItems().add(oi);
        }
        updateItemsRowNum();
        tblItems.refresh();
        tblItems.setCursor(Cursor.DEFAULT);
    }

    /**
     * The prompt shows the product name, or an empty string if it is null. After YES, only the
     * first entry in the order's list with a matching id is removed. The table drops the same
     * object and its rows are renumbered.
     */
    private void removeItem(Window window, OrderItem item) {
        AlertDialog dlg = new AlertDialog(window, Alert.AlertType.CONFIRMATION, String.format(Translation.translate("confirm.delete"), item.getProductName() != null ? item.getProductName() : ""), ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();
        if (!dlg.getResult().equals(ButtonType.YES)) {
            return;
        }
        for(int i = 0; i < docOrder.getItems().size(); ++i) {
            if (docOrder.getItems().get(i).getId().equals(item.getId())) {
                docOrder.getItems().remove(i);
                tblItems.getItems().remove(item);
                updateItemsRowNum();
                tblItems.refresh();
                break;
            }
        }
    }

    public void handleAddItem(ActionEvent actionEvent) {
        editItem(stage, null);
    }

    /**
     * Writes the item table to a new temporary .xlsx file and opens it with the desktop's default
     * application. Failing to create or open the file is rethrown as a RuntimeException.
     */
    public void handleExportItem(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("ItemsList", ".xlsx");

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblItems);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

        }
    }

    private void updateTareRowNum() {
        for(int i = 1; i <= tblTare.getItems().size(); ++i) {
            tblTare.getItems().get(i - 1).setRowNum(i);
        }
    }

    /**
     * Follows the same pattern as editItem. A null tare means a new row, an OK result with a
     * returned tare is required, and the order's list is matched by id.
     */
    private void editTare(Window window, OrderTare tare) {
        OrderTare ot = null;

        boolean newObject = (tare == null);
        DocOrderTareEditDialog dlg = new DocOrderTareEditDialog(window, tare, docOrder.getTare(), !permissionToEdit || docOrder.isImported());
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            ot = dlg.getOrderTare();
        }

        if (ot == null) {
            return;
        }

        if (!newObject) {
            for (int i = 0; i < docOrder.getTare().size(); ++i) {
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
     * The prompt is labelled with the tare type's toString. Removal from the order's list and from
     * the table works as in removeItem.
     */
    private void removeTare(Window window, OrderTare tare) {
        AlertDialog dlg = new AlertDialog(window, Alert.AlertType.CONFIRMATION, String.format(Translation.translate("confirm.delete"), tare.getTareType().toString()), ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();
        if (!dlg.getResult().equals(ButtonType.YES)) {
            return;
        }
        for(int i = 0; i < docOrder.getTare().size(); ++i) {
            if (docOrder.getTare().get(i).getId().equals(tare.getId())) {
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
     * Follows the same pattern as handleExportItem, but exports the tare table to its own
     * temporary file.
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
     * Routes by runtime type, so one table callback serves both tables. Nulls and objects of other
     * types are ignored.
     */
    @Override
    public void editObject(Object object) {
        if (object == null) return;
        if (object instanceof OrderItem) {
            editItem(stage, (OrderItem) object);
        }
        if (object instanceof OrderTare) {
            editTare(stage, (OrderTare) object);
        }
    }

    @Override
    public void removeObject(Object object) {
        if (object == null) return;
        if (object instanceof OrderItem) {
            removeItem(stage, (OrderItem) object);
        }
        if (object instanceof OrderTare) {
            removeTare(stage, (OrderTare) object);
        }
    }

    /**
     * Single clicks and header clicks are ignored. On a double click with no row selected, the
     * selected item is null, so editItem treats it as a new item and opens an empty dialog.
     */
    public void handleItemsTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) return;
        if (tblItems.checkMouseEventOnHeader(ev)) return;
        OrderItem item = tblItems.getSelectionModel().getSelectedItem();
        editItem(stage, item);
    }

    /**
     * Follows the same rules as handleItemsTableClick. A double click with no selection opens the
     * dialog for a new tare.
     */
    public void handleTareTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) return;
        if (tblTare.checkMouseEventOnHeader(ev)) return;
        OrderTare tare = tblTare.getSelectionModel().getSelectedItem();
        editTare(stage, tare);
    }
}
