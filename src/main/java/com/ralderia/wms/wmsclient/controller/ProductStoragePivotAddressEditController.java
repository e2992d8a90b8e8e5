/*
 * Backs the dialog that creates or edits a product storage pivot address by chaining three lists,
 * affiliate to warehouse to storage area, and picking a storage place from the chosen area. Each
 * list comes from an asynchronous request whose string key routes the response into responseDone,
 * which fills the combo box on the JavaFX thread. Selecting an affiliate loads its warehouses, and
 * selecting a warehouse loads its storage areas. A latch counts the initial responses, and when it
 * reaches zero the dialog pre-fills the chosen place and takes a snapshot used to detect unsaved
 * changes.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ProductStoragePivotAddress;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StoragePlace;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseListForAffiliateRequest;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.StoragePlaceForAreaChoiceDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductStoragePivotAddressEditController implements EditDialogController<ProductStoragePivotAddress>, NetworkCallback<Object> {

    /**
     * Request keys passed to each request and compared in responseDone to tell which list a
     * response carries.
     */
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";

    private final Logger logger = LoggerFactory.getLogger(ProductStoragePivotAddressEditController.class);

    @FXML
    private ComboBox<Affiliate> cbAffiliate;
    @FXML
    private ComboBox<Warehouse> cbWarehouse;
    @FXML
    private ComboBox<ClientStorageArea> cbStorageArea;
    @FXML
    private TextField tfStoragePlace;
    @FXML
    public Button bnStoragePlaceChoice;
    @FXML
    public Button bnSave;

    /**
     * Address being edited, or null for a new one until initialization replaces it with an empty
     * instance; save writes the chosen warehouse and place into it.
     */
    private ProductStoragePivotAddress pivotAddress;
    /**
     * Copy of pivotAddress taken at the end of initialization; canBeClosed compares against it to
     * decide whether there are unsaved changes.
     */
    private ProductStoragePivotAddress oldPivotAddress;
    /**
     * Addresses already present, used by checkPivotAddresses to enforce one address per warehouse;
     * it is iterated on save, so it must be set before handleOk runs.
     */
    private List<ProductStoragePivotAddress> productStoragePivotAddresses;
    /**
     * Storage place picked in the choice dialog, held apart from pivotAddress until save; it is
     * cleared whenever the selected storage area changes after initialization.
     */
    private StoragePlace place;
    private AbstractEditDialog stage;
    /**
     * Counts the initial list responses still expected: 1 for a new address (affiliates only), 3
     * when editing (affiliates, then warehouses, then storage areas).
     */
    private CountDownLatch requestsToSent;
    private Employee currEmployee;
    /**
     * Read on the thread that delivers responses and written on the JavaFX thread, hence volatile;
     * until it is true, responses select the stored values instead of auto-selecting.
     */
    private volatile boolean initialized = false;

    public ProductStoragePivotAddress getProductStoragePivotAddress() {
        return pivotAddress;
    }

    public Stage getStage() {
        return stage;
    }

    public void setProductStoragePivotAddresses(List<ProductStoragePivotAddress> productStoragePivotAddresses) {
        this.productStoragePivotAddresses = productStoragePivotAddresses;
    }

    /**
     * A new affiliate invalidates both dependent lists, so both are emptied before the warehouse
     * request is sent.
     */
    private void loadWarehouses(UUID affiliateId) {
        cbWarehouse.getItems().clear();
        cbStorageArea.getItems().clear();
        GetWarehouseListForAffiliateRequest req = new GetWarehouseListForAffiliateRequest(affiliateId, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * The response for this request is handled under REQ_STORAGEAREA_FOR_WAREHOUSE_LIST in
     * responseDone.
     */
    private void loadStorageAreas(UUID warehouseId) {
        cbStorageArea.getItems().clear();
        GetStorageAreaListForWarehouseRequest req = new GetStorageAreaListForWarehouseRequest(warehouseId, this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Wires the cascade listeners, sizes the latch and sends the affiliate request. When editing,
     * selecting the stored affiliate fires the cascade listeners, which load warehouses and then
     * storage areas, giving the three responses the latch expects.
     */
    @Override
    public void init(ProductStoragePivotAddress pivotAddress, AbstractEditDialog stage) {
        this.pivotAddress = pivotAddress;
        this.stage = stage;

        currEmployee = Session.getInstance().getEmployee();

        // A null selection, as produced when a list has several entries, loads nothing.
        cbAffiliate.getSelectionModel().selectedItemProperty().addListener(
                (options, oldValue, newValue) -> {
                    if (newValue != null) {
                        loadWarehouses(newValue.getId());
                    }
                });

        cbWarehouse.getSelectionModel().selectedItemProperty().addListener(
                (options, oldValue, newValue) -> {
                    if (newValue != null) {
                        loadStorageAreas(newValue.getId());
                    }
                });

        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        // Admins get the full affiliate list; other users only the affiliates linked to their
        // employee id.
        if (currEmployee.getUser().isAdmin()) {
            affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
        } else {
            affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        }

        // The latch must exist before any request is sent, because responseDone counts it down.
        if (this.pivotAddress == null) {
            requestsToSent = new CountDownLatch(1);
        } else {
            requestsToSent = new CountDownLatch(3);
        }

        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }

        // Edit rights come from the WRITE permission on "productstoragepivotaddress"; without it
        // the combos are disabled and the choice and save buttons are hidden.
        Platform.runLater(
                () -> {
                    setAllowEdition(currEmployee.havePermission("productstoragepivotaddress",
                            EmployeePermissions.Permission.WRITE));
                }
        );
    }

    /**
     * Copies only the selected warehouse and the chosen place into pa; both branches store the
     * current value of place, including null.
     */
    public void setPivotAddressValues(ProductStoragePivotAddress pa) {
        pa.setWarehouse(cbWarehouse.getValue());
        if (place != null) {
            pa.setPlace(place);
        } else {
            pa.setPlace(null);
        }
    }

    /**
     * Returns false and shows an error when another address already uses the selected warehouse.
     * The scan is skipped when the address being edited already has that warehouse, because
     * pivotAddress still holds its old warehouse here. For example, editing an address at
     * warehouse W1 and keeping W1 passes, while a new address at W2 fails if the list already
     * holds one at W2.
     */
    private boolean checkPivotAddresses() {
        Warehouse warehouse = cbWarehouse.getValue();

        for (ProductStoragePivotAddress pa : productStoragePivotAddresses) {
            if (!(pivotAddress.getWarehouse() != null && pivotAddress.getWarehouse().getId().equals(warehouse.getId()))) {
                if (pa.getWarehouse().getId().equals(warehouse.getId())) {
                    String msg = Translation.translate("error.notunique.storagepivotaddresses.product.warehouse");
                    AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                    alert.showAndWait();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Validates in order affiliate, warehouse, storage area, place and warehouse uniqueness,
     * stopping at the first failure with an error dialog and, for the combos, focusing the empty
     * one.
     */
    private boolean doPreSavePivotAddress() {
        if (cbAffiliate.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("productstoragepivotaddress.affiliate"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbAffiliate.requestFocus();
            return false;
        }
        if (cbWarehouse.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("productstoragepivotaddress.warehouse"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbWarehouse.requestFocus();
            return false;
        }

        if (cbStorageArea.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("productstoragepivotaddress.storagearea"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbStorageArea.requestFocus();
            return false;
        }

        if (place == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("productstoragepivotaddress.storageplace"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return false;
        }

        if (!checkPivotAddresses()) {
            return false;
        }

        // pivotAddress is modified only after every check passed, so a rejected save leaves it
        // untouched.
        setPivotAddressValues(pivotAddress);
        return true;
    }

    /**
     * The dialog closes with OK only when validation succeeded; otherwise it stays open for
     * correction.
     */
    @Override
    public void handleOk(ActionEvent actionEvent) {
        if (!doPreSavePivotAddress()) {
            return;
        }
        stage.setResult(ButtonType.OK);
        stage.close();
    }

    @Override
    public void handleCancel(ActionEvent actionEvent) {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Applies the current selections to a copy so the real address is not modified, then compares
     * it with the snapshot; on a difference, the user must confirm with YES before closing.
     */
    @Override
    public boolean canBeClosed() {
        ProductStoragePivotAddress pa = new ProductStoragePivotAddress(this.pivotAddress);
        setPivotAddressValues(pa);
        if (pa.equals(oldPivotAddress)) {
            return true;
        }

        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, Translation.translate("productstoragepivotaddress.this.save"));
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }

    /**
     * Called once per response for any of the four keys. The combo updates run later on the JavaFX
     * thread, but the latch is counted down at once on the calling thread.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < affiliateList.size(); i++) {
                    cbAffiliate.getItems().add(affiliateList.get(i));
                }

                // Before initialization, an edited address reselects its stored affiliate.
                // Otherwise a single affiliate is chosen automatically, and with none or several
                // the selection is cleared.
                if (!initialized && pivotAddress != null && pivotAddress.getAffiliate() != null) {
                    cbAffiliate.getSelectionModel().select(pivotAddress.getAffiliate());
                } else {
                    if (affiliateList.size() == 1) {
                        cbAffiliate.getSelectionModel().select(affiliateList.get(0));
                    } else {
                        cbAffiliate.getSelectionModel().select(null);
                    }
                }

                logger.debug("Affiliates loaded");
            });
            // Counted down outside runLater, so the count can reach zero before the combo shows
            // the items.
            requestsToSent.countDown();
        }

        // Warehouses arrive whenever the affiliate selection changes, not only during
        // initialization.
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            Platform.runLater(() -> {
                cbWarehouse.getItems().clear();
                for (int i = 0; i < warehouseList.size(); i++) {
                    // Only warehouses whose isWms is true are offered; the single-entry
                    // auto-select below counts only these filtered items.
                    if (warehouseList.get(i).isWms()) {
                        cbWarehouse.getItems().add(warehouseList.get(i));
                    }
                }

                // Reselecting the stored warehouse fires the warehouse listener, which requests
                // the storage areas, the third initial response.
                if (!initialized && pivotAddress != null && pivotAddress.getWarehouse() != null) {
                    cbWarehouse.getSelectionModel().select(pivotAddress.getWarehouse());
                } else {
                    if (cbWarehouse.getItems().size() == 1) {
                        cbWarehouse.getSelectionModel().select(cbWarehouse.getItems().get(0));
                    } else {
                        cbWarehouse.getSelectionModel().select(null);
                    }
                }

                logger.debug("Warehouses loaded");
            });
            requestsToSent.countDown();
        }

        // The list is rebuilt on every warehouse change.
        if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
            List<ClientStorageArea> storageAreasList = (List<ClientStorageArea>) resultInstance;
            Platform.runLater(() -> {
                cbStorageArea.getItems().clear();
                for (int i = 0; i < storageAreasList.size(); i++) {
                    cbStorageArea.getItems().add(storageAreasList.get(i));
                }

                // The stored area is wrapped in a ClientStorageArea because the combo holds that
                // type.
                if (!initialized && pivotAddress != null && pivotAddress.getStorageArea() != null) {
                    ClientStorageArea area = new ClientStorageArea(pivotAddress.getStorageArea());
                    cbStorageArea.getSelectionModel().select(area);
                } else {
                    if (storageAreasList.size() == 1) {
                        cbStorageArea.getSelectionModel().select(storageAreasList.get(0));
                    } else {
                        cbStorageArea.getSelectionModel().select(null);
                    }
                }

                logger.debug("StorageAreas loaded");
            });
            requestsToSent.countDown();
        }

        // All initial lists are loaded: finish the dialog setup once
        if ((requestsToSent.getCount() <= 0) && !initialized) {
            try {
                // The count is already zero when this runs, so await returns at once and never
                // waits the 15 seconds.
                requestsToSent.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Runs after the combo updates already queued. When editing, affiliate and warehouse
            // are locked and the stored place is shown, so the stored address must have a place. A
            // new address gets an empty instance here.
            Platform.runLater(() -> {
                if (this.pivotAddress != null) {
                    cbAffiliate.setDisable(true);
                    cbWarehouse.setDisable(true);
                    place = this.pivotAddress.getPlace();
                    tfStoragePlace.setText(place.toString());
                } else {
                    pivotAddress = new ProductStoragePivotAddress();
                }
                // The snapshot is taken only once the stored values are in place, so an unchanged
                // dialog compares equal in canBeClosed.
                oldPivotAddress = new ProductStoragePivotAddress(pivotAddress);
                initialized = true;

                // Added only after initialization so the programmatic selection of the stored area
                // does not clear the stored place. Afterwards any change clears it: null to an
                // area, an area to null, or area id A to id B.
                cbStorageArea.getSelectionModel().selectedItemProperty().addListener(
                        (options, oldValue, newValue) -> {
                            if (oldValue == null && newValue != null || oldValue != null && newValue == null ||
                                    (oldValue != null && newValue != null && !oldValue.getId().equals(newValue.getId()))) {
                                place = null;
                                tfStoragePlace.setText("");
                            }
                        });
            });
        }
    }

    /**
     * Turns a failed request into an error dialog, preferring the translated server message key.
     * When the response also has data, that data is formatted into the translated text.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // The error message is expected to be a JSON ServerResponse. A parse failure leaves
            // resp null, and the fallback below runs.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }

        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // If formatting with the data throws, the plain translated message is used.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // Without a parsable response, the exception's localized message is used, then its
            // plain message, then a generic translated text.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        String finalMsg = msg;
        // Shown on the JavaFX thread because this callback may arrive on another thread.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Called through Platform.runLater from init; only the buttons are hidden, and the place field
     * is not touched here.
     */
    public void setAllowEdition(boolean allow) {
        cbAffiliate.setDisable(!allow);
        cbWarehouse.setDisable(!allow);
        cbStorageArea.setDisable(!allow);
        bnStoragePlaceChoice.setVisible(allow);
        bnSave.setVisible(allow);
    }

    /**
     * Does nothing until a storage area is selected, since places are chosen within that area.
     */
    public void handleStoragePlaceChoice() {
        if (cbStorageArea.getValue() == null) {
            return;
        }
        // Place type ids are passed as one comma-separated string, here GATHERING and STORAGE.
        StringBuilder typeIds = new StringBuilder("");
        typeIds.append("GATHERING").append(",").append("STORAGE");

        StoragePlaceForAreaChoiceDialog choiceDialog =  new StoragePlaceForAreaChoiceDialog(stage,
                cbStorageArea.getValue(), typeIds.toString(), null, true);
        choiceDialog.showAndWait();
        // Place and text field change only when the dialog ends with OK; cancelling keeps the
        // earlier place.
        if (ButtonType.OK.equals(choiceDialog.getResult())) {
            place = choiceDialog.getPlace();
            tfStoragePlace.setText(place.toString());
        }
    }
}
