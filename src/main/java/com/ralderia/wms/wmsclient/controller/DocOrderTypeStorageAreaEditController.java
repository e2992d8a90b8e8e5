/*
 * Drives a dialog that links a document order type to a storage area: it fills four combo boxes
 * from server replies and posts the chosen pair. setDocOrderTypeStorageArea must run before init
 * for an existing record to be edited rather than a new one created. init sends the first
 * requests, and every reply comes back through responseDone, told apart by its string key. Each
 * reply posts its combo update to the JavaFX thread and counts down a latch sized to those first
 * requests. When the latch reaches zero, a one-time step selects the record's values, snapshots it
 * and attaches listeners that chain affiliate and order type to warehouses, and warehouse to
 * storage areas.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.DocOrderTypeStorageArea;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StorageArea;
import com.ralderia.wms.common.model.User;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderTypeStorageAreaWarehouseListRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderTypeStorageAreaRequest;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

public class DocOrderTypeStorageAreaEditController implements com.ralderia.wms.wmsclient.controller.EditController, NetworkCallback<Object> {
    /**
     * Request keys passed to each request and echoed back to responseDone, which uses them to
     * decide how to handle the result object.
     */
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_DOCORDERTYPE_LIST = "docorder_type_list";
    private static final String REQ_DOCORDERTYPE = "docorder_type";
    private static final String REQ_WAREHOUSE = "warehouse";
    private static final String REQ_DOCORDERTYPE_STORAGEAREA_WAREHOUSE_LIST = "docorder_type_storagearea_warehouse_list";
    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private static final String REQ_SAVE_DOCORDERTYPE_STORAGEAREA = "docorder_type_storagearea_save";
    @FXML
    private ComboBox<Affiliate> cbAffiliate;
    @FXML
    private ComboBox<Warehouse> cbWarehouse;
    @FXML
    private ComboBox<StorageArea> cbStorageArea;
    @FXML
    private ComboBox<DocOrderType> cbDocOrderType;
    @FXML
    public Button bnSave;
    /**
     * Owning dialog, set by init; alerts are parented to it and it is closed on save or cancel.
     */
    private AbstractEditDialog stage;
    private User currUser;
    private boolean isAdmin;
    private Employee currEmployee;
    private boolean permissionToEdit;
    /**
     * Counts outstanding first-load replies: 2 for a new record (affiliates, order types) or 4 for
     * an existing one (affiliates, order type, warehouse, storage areas).
     */
    private CountDownLatch requestsToSent;
    /**
     * Read in responseDone but written inside a runLater task on the JavaFX thread, so volatile
     * makes the write visible to whatever thread delivers replies; it stops the one-time setup
     * from running again.
     */
    private volatile boolean initialized = false;
    /**
     * Record being edited; null means a new record until setup replaces it with an empty instance.
     */
    private DocOrderTypeStorageArea docOrderTypeStorageArea;
    /**
     * Snapshot of the record as last loaded or saved, compared against the form by canBeClosed to
     * detect unsaved changes.
     */
    private DocOrderTypeStorageArea oldDocOrderTypeStorageArea;

    /**
     * The session user must already be set, since the admin flag read here later chooses which
     * affiliate list init requests.
     */
    public DocOrderTypeStorageAreaEditController() {
        currUser = Session.getInstance().getUser();
        isAdmin = currUser.isAdmin();
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    public void setDocOrderTypeStorageArea(DocOrderTypeStorageArea docOrderTypeStorageArea) {
        this.docOrderTypeStorageArea = docOrderTypeStorageArea;
    }

    public void setOldDocOrderTypeStorageArea(DocOrderTypeStorageArea docOrderTypeStorageArea) {
        this.oldDocOrderTypeStorageArea = docOrderTypeStorageArea;
    }

    /**
     * Decides between edit and create mode from whether a record was supplied, then fires the
     * first requests; the latch is created before any request is sent, so no reply can count down
     * a missing latch.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        this.currEmployee = Session.getInstance().getEmployee();
        this.permissionToEdit = false;
        if (currEmployee.havePermission("docordertypestoragearea", EmployeePermissions.Permission.WRITE)) {
            this.permissionToEdit = true;
        }
        // Only one of these two is ever built: admins get every affiliate, other users only their
        // employee's affiliates.
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        if (isAdmin)
            affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
        else
            affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currUser.getEmployeeId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        // Existing record: its order type, affiliate and warehouse are locked, and only the single
        // saved order type and warehouse are fetched, plus the storage areas of that warehouse.
        if (docOrderTypeStorageArea != null) {
            cbDocOrderType.setDisable(true);
            cbAffiliate.setDisable(true);
            cbWarehouse.setDisable(true);
            this.requestsToSent = new CountDownLatch(4);
            GetDocOrderTypeRequest docOrderTypeRequest = new GetDocOrderTypeRequest(docOrderTypeStorageArea.getDocOrderType().getId(), this, REQ_DOCORDERTYPE);
            docOrderTypeRequest.makeRequest();
            GetWarehouseRequest warehouseRequest = new GetWarehouseRequest(docOrderTypeStorageArea.getStorageArea().getWh().getId(), this, REQ_WAREHOUSE);
            warehouseRequest.makeRequest();
            loadStorageAreas(docOrderTypeStorageArea.getStorageArea().getWh().getId());
        } else {
            cbDocOrderType.setDisable(!permissionToEdit);
            cbAffiliate.setDisable(!permissionToEdit);
            cbWarehouse.setDisable(!permissionToEdit);
            // New record: the full order type list plus the affiliate list, so two replies.
            this.requestsToSent = new CountDownLatch(2);
            GetDocOrderTypeListRequest docOrderTypeListRequest = new GetDocOrderTypeListRequest(this, REQ_DOCORDERTYPE_LIST);
            docOrderTypeListRequest.makeRequest();
        }
        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }
        // Applied on the JavaFX thread; it covers only the storage area combo and the save button,
        // because the other three combos were already set above.
        Platform.runLater(() -> {
            setAllowEdition(permissionToEdit);
        });
    }

    /**
     * Returns true without asking when the form matches the snapshot. It builds a copy of the
     * record, fills it from the combos and compares; otherwise the user must confirm with YES to
     * discard changes.
     */
    public boolean canBeClosed() {
        DocOrderTypeStorageArea dotsa = new DocOrderTypeStorageArea(docOrderTypeStorageArea);
        setDocOrderTypeStorageAreaValues(dotsa);
        // Comparing a copy leaves the real record untouched, so cancelling the close keeps the
        // form and record as they were.
        if (dotsa.equals(oldDocOrderTypeStorageArea)) return true;
        String msg = Translation.translate("confirm.closeunsavedobject");
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) return true; else return false;
    }

    /**
     * Posts the record only after validation has copied the combo values into it; the dialog
     * closes later, when the save reply arrives.
     */
    @Override
    public void handleSave() throws JsonProcessingException {
        if (!doPresaveDocOrderTypeStorageArea()) return;
        PostDocOrderTypeStorageAreaRequest req = new PostDocOrderTypeStorageAreaRequest(docOrderTypeStorageArea, this, REQ_SAVE_DOCORDERTYPE_STORAGEAREA);
        req.makeRequest();
    }

    /**
     * Closes with CANCEL only if canBeClosed allows it; otherwise the dialog stays open.
     */
    @Override
    public void handleClose() {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
            return;
        }
    }

    /**
     * Each branch casts the result to the type its key implies and defers widget changes to the
     * JavaFX thread. The first-load branches count the latch down, and when the count reaches zero
     * the final block runs the one-time setup.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i< affiliateList.size(); i++) {
                    cbAffiliate.getItems().add(affiliateList.get(i));
                }
                // A single choice is selected automatically; with several, the user must pick one.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getSelectionModel().select(affiliateList.get(0));
                }
                System.out.println("Affiliates loaded");
            });
            // Counted down right after the runLater is posted, so the setup task queued later
            // still runs after these items are added.
            requestsToSent.countDown();
        }
        if (reqKey.equals(REQ_DOCORDERTYPE_LIST)) {
            List<DocOrderType> docOrderTypeList = (List<DocOrderType>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i< docOrderTypeList.size(); i++) {
                    cbDocOrderType.getItems().add(docOrderTypeList.get(i));
                }
                if (docOrderTypeList.size() == 1) {
                    cbDocOrderType.getSelectionModel().select(docOrderTypeList.get(0));
                }
                System.out.println("DocOrder types loaded");
            });
            requestsToSent.countDown();
        }
        if (reqKey.equals(REQ_DOCORDERTYPE)) {
            DocOrderType docOrderType = (DocOrderType) resultInstance;
            Platform.runLater(() -> {
                cbDocOrderType.getItems().add(docOrderType);
                System.out.println("DocOrder type loaded");
            });
            requestsToSent.countDown();
        }

        // Only requested by the listeners attached during setup, so it returns early and never
        // reaches the setup block; its countDown on a latch already at zero has no effect.
        if (reqKey.equals(REQ_DOCORDERTYPE_STORAGEAREA_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            Platform.runLater(() -> {
                // Cleared again, so a reply for an earlier choice leaves no warehouses behind.
                cbWarehouse.getItems().clear();
                for (int i = 0; i< warehouseList.size(); i++) {
                    cbWarehouse.getItems().add(warehouseList.get(i));
                }
                // Several or no warehouses clear the selection, which stops the warehouse listener
                // from loading storage areas.
                if (warehouseList.size() == 1) {
                    cbWarehouse.getSelectionModel().select(warehouseList.get(0));
                } else {
                    cbWarehouse.getSelectionModel().select(null);
                }
                System.out.println("Warehouses loaded");
            });
            requestsToSent.countDown();
            return;
        }
        if (reqKey.equals(REQ_WAREHOUSE)) {
            Warehouse warehouse = (Warehouse) resultInstance;
            Platform.runLater(() -> {
                cbWarehouse.getItems().add(warehouse);
                System.out.println("Warehouse loaded");
            });
            requestsToSent.countDown();
        }
        if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
            List<StorageArea> storageAreasList = (List<StorageArea>) resultInstance;
            Platform.runLater(() -> {
                // Cleared again, so a reply for an earlier warehouse leaves no areas behind.
                cbStorageArea.getItems().clear();
                for (int i = 0; i< storageAreasList.size(); i++) {
                    cbStorageArea.getItems().add(storageAreasList.get(i));
                }
                if (storageAreasList.size() == 1) {
                    cbStorageArea.getSelectionModel().select(storageAreasList.get(0));
                } else {
                    cbStorageArea.getSelectionModel().select(null);
                }
                System.out.println("StorageAreas loaded");
            });
            requestsToSent.countDown();
        }
        // Save reply: the snapshot is refreshed first, so the saved state counts as unchanged,
        // then the dialog closes with OK.
        if (REQ_SAVE_DOCORDERTYPE_STORAGEAREA.equals(reqKey)) {
            oldDocOrderTypeStorageArea = new DocOrderTypeStorageArea(docOrderTypeStorageArea);
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                // Notifies other clients through the session endpoint before the dialog is closed.
                Session.getInstance().getUpdateClientEndpoint().sendMessage("productgroupstoragearea");
                stage.close();
            });
            return;
        }
        //wait a maximum of 15 seconds for all request to end
        if (requestsToSent.getCount() <= 0 && !initialized) {
            // Reached only when the latch is already at zero, so this await does not block.
            try {
                requestsToSent.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Runnables posted with runLater run in posting order, so every combo item added by
            // earlier replies is present before these selections are made.
            Platform.runLater(() -> {
                if (docOrderTypeStorageArea != null) {
                    cbAffiliate.getSelectionModel().select(docOrderTypeStorageArea.getStorageArea().getWh().getAffiliate());
                    cbWarehouse.getSelectionModel().select(docOrderTypeStorageArea.getStorageArea().getWh());
                    cbStorageArea.getSelectionModel().select(docOrderTypeStorageArea.getStorageArea());
                    cbDocOrderType.getSelectionModel().select(docOrderTypeStorageArea.getDocOrderType());
                } else {
                    docOrderTypeStorageArea = new DocOrderTypeStorageArea();
                }
                // Taken after the selections so the snapshot matches what the form shows; for a
                // new record, both start as empty instances.
                oldDocOrderTypeStorageArea = new DocOrderTypeStorageArea(docOrderTypeStorageArea);
                // Listeners are attached after the initial selections, so loading an existing
                // record does not trigger warehouse or storage area reloads that would clear the
                // combos.
                cbAffiliate.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
                    // Warehouses depend on both affiliate and order type, so a reload happens only
                    // once the other one is chosen; the order type listener mirrors this.
                    if (cbDocOrderType.getValue() != null) {
                        loadWarehouses(cbDocOrderType.getValue().getId(), newValue.getId());
                    }
                });
                // A null warehouse, as set when a reply holds several or no warehouses, triggers
                // no storage area request.
                cbWarehouse.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
                    if (newValue != null)
                        loadStorageAreas(newValue.getId());
                });
                cbDocOrderType.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
                    if (cbAffiliate.getValue() != null) {
                        loadWarehouses(newValue.getId(), cbAffiliate.getValue().getId());
                    }
                });
                initialized = true;
            });
        }
    }
    /**
     * Tries to read the error body as a ServerResponse, so that its message key can be translated.
     */
    @Override
    public void responseError(int status, String errorMessage, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(errorMessage, ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        // Message precedence: translated server key, then the raw error text, then a generic
        // unknown-error text when both are missing.
        String msg = resp != null ? Translation.translate(resp.getMessageKey()) : errorMessage != null ? errorMessage : Translation.translate("error.server.unknown");
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
        });
    }
    /**
     * Hides the save button instead of disabling it when editing is not allowed.
     */
    @Override
    public void setAllowEdition(boolean allow) {
        cbStorageArea.setDisable(!allow);
        bnSave.setVisible(allow);
    }

    /**
     * Clears both dependent combos at once, so stale warehouses and storage areas are not shown
     * while the new warehouse list is loading.
     */
    private void loadWarehouses(String docOrderTypeId, UUID affiliateId) {
        cbWarehouse.getItems().clear();
        cbStorageArea.getItems().clear();
        GetDocOrderTypeStorageAreaWarehouseListRequest req = new GetDocOrderTypeStorageAreaWarehouseListRequest(
                docOrderTypeId, affiliateId, this, REQ_DOCORDERTYPE_STORAGEAREA_WAREHOUSE_LIST
        );
        req.makeRequest();
    }
    /**
     * Used in init for an existing record and by the warehouse listener afterwards.
     */
    private void loadStorageAreas(UUID warehouseId) {
        cbStorageArea.getItems().clear();
        GetStorageAreaListForWarehouseRequest req = new GetStorageAreaListForWarehouseRequest(warehouseId, this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Checks order type, affiliate, warehouse and storage area in that order; the first empty one
     * gets an error and focus. The record is updated only when all four are set.
     */
    private boolean doPresaveDocOrderTypeStorageArea() {
        if (cbDocOrderType.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docordertypestoragearea.docordertype"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbDocOrderType.requestFocus();
            return false;
        }
        if (cbAffiliate.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("productgroupstoragearea.affiliate"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbAffiliate.requestFocus();
            return false;
        }
        if (cbWarehouse.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("productgroupstoragearea.warehouse"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbWarehouse.requestFocus();
            return false;
        }
        if (cbStorageArea.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("productgroupstoragearea.storagearea"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbStorageArea.requestFocus();
            return false;
        }
        setDocOrderTypeStorageAreaValues(this.docOrderTypeStorageArea);
        return true;
    }
    /**
     * Only order type and storage area are stored; warehouse and affiliate are reached through the
     * storage area, as setup does with getStorageArea().getWh().getAffiliate().
     */
    private void setDocOrderTypeStorageAreaValues(DocOrderTypeStorageArea dotsa) {
        dotsa.setDocOrderType(cbDocOrderType.getValue());
        dotsa.setStorageArea(cbStorageArea.getValue());
    }
}
