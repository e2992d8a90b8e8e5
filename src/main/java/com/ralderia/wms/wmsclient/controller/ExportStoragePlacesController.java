/*
 * Drives a dialog that exports a warehouse's storage places to an xlsx file. init requests the
 * affiliates (all of them for admins, otherwise only the current employee's), and selection
 * listeners chain the loads: choosing an affiliate loads its warehouses, and choosing a warehouse
 * loads its storage areas. Every request reports back through responseDone or responseError,
 * routed by a request-key string, and combo-box changes are posted to the JavaFX thread with
 * Platform.runLater. handleExport checks the choices, disables the export button and sends the
 * export request. The reply is saved via saveFile under a name built from the chosen items, and
 * then the dialog closes.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.User;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.ExportStoragePlacesRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseListForAffiliateRequest;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FXML Controller for ExportStoragePlaces dialog window
 */
public class ExportStoragePlacesController extends SaveFileController implements EditController, NetworkCallback<Object> {
    private static final Logger log = LoggerFactory.getLogger(ExportStoragePlacesController.class);

    /**
     * Each key is passed to a request and compared again in responseDone and responseError to tell
     * which reply arrived, so the five values must stay distinct.
     */
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_FOR_AFFIIATE_LIST = "warehouse_for_affiliate_list";
    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private static final String REQ_EXPORT_STORAGEPLACES = "export_storageplaces";

    @FXML private ComboBox<Affiliate> cbAffiliate;
    @FXML private ComboBox<Warehouse> cbWarehouse;
    @FXML private ComboBox<ClientStorageArea> cbStorageArea;
    @FXML public Button bnExport;

    /**
     * @return current stage
     */
    @Override
    public Stage getStage() {
        // Returns the stage assigned in init, so it is only meaningful after init has run.
        return stage;
    }

    /**
     * Loads warehouses for selected affiliate
     * @param affiliateId affiliate ID
     */
    private void loadWarehouses(UUID affiliateId){
        // Old warehouses are removed at once so items from the previous affiliate are not offered
        // while the new list is loading.
        cbWarehouse.getItems().clear();

        GetWarehouseListForAffiliateRequest req = new GetWarehouseListForAffiliateRequest(affiliateId, this, REQ_WAREHOUSE_FOR_AFFIIATE_LIST);
        req.makeRequest();
    }

    /**
     * Loads storage areas for selected warehouse
     * @param warehouseId warehouse ID
     */
    private void loadStorageAreas(UUID warehouseId){
        // Same pattern as loadWarehouses: the list is emptied first, and responseDone fills it
        // when the storage-area reply arrives.
        cbStorageArea.getItems().clear();

        GetStorageAreaListForWarehouseRequest req = new GetStorageAreaListForWarehouseRequest(warehouseId, this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Field initializers run when the controller is constructed, so a logged-in user must already
     * be in the Session; the admin flag is read once and not refreshed.
     */
    private User currUser = Session.getInstance().getUser();
    private boolean isAdmin = currUser.isAdmin();

    /**
     * Initializes JavaFX controller, called internally.
     * @param stage dialog window of this controller
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;

        // Exactly one of the two requests is created, depending on isAdmin; both replies are
        // handled by the same branch in responseDone.
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;

        if(isAdmin){
            affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
        } else {
            affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currUser.getEmployeeId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        }

        // load affiliates
        if(affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }

        if(affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }

        // when affiliate selection in combo box changes, load warehouses for selected affiliate
        cbAffiliate.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            loadWarehouses(newValue.getId());
        });

        // when warehouse selection in combo box changes, load storage areas for selected warehouse
        cbWarehouse.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            // A null value means the warehouse selection was cleared, so the storage areas are
            // emptied instead of requested for a missing ID.
            if (newValue != null) {
                loadStorageAreas(newValue.getId());
            } else {
                cbStorageArea.getItems().clear();
            }
        });
    }

    /**
     * Checks if window can be closed
     * @return true if can be closed
     */
    public boolean canBeClosed() {
        // Always returns true, so handleClose closes the dialog unconditionally.
        return true;
    }

    /**
     * Event handler for export button, exports storage places fro warehouse to xlsx file
     */
    public void handleExport() throws JsonProcessingException {
        // Affiliate and warehouse are required. The "error.notempty" text is formatted with the
        // translated field label, and focus moves to the empty box so the user can fix it.
        if (cbAffiliate.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("productgroupstoragearea.affiliate"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbAffiliate.requestFocus();
            return;
        }

        if (cbWarehouse.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("productgroupstoragearea.warehouse"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbWarehouse.requestFocus();
            return;
        }

        // The storage area is optional; when none is chosen, null is sent as its ID.
        UUID storageAreaId = null;
        if (this.cbStorageArea.getValue() != null) {
            storageAreaId = this.cbStorageArea.getValue().getId();
        }
        // The inherited stopDownload flag is reset because an earlier close sets it to true. The
        // button is disabled to block a second export; responseError turns it back on, and a
        // successful export closes the dialog instead.
        stopDownload = false;
        bnExport.setDisable(true);
        ExportStoragePlacesRequest req = new ExportStoragePlacesRequest(cbWarehouse.getValue().getId(), storageAreaId, this, REQ_EXPORT_STORAGEPLACES);
        req.makeRequest();
    }

    /**
     * Method doing nothing.
     */
    @Override
    public void handleSave() throws JsonProcessingException {
    }

    /**
     * Event handler for close button, closes the dialog window
     */
    @Override
    public void handleClose() {
        if (canBeClosed()) {
            stopDownload = true;
            // CANCEL is recorded as the dialog result before closing, so callers see a cancelled
            // dialog even after a completed export.
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Handler for network response from server on request make
     * @param resultInstance object with response
     * @param reqKey key of the request that was made
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            // Replies may arrive off the JavaFX thread, so the combo-box changes are posted with
            // runLater. The cast assumes the affiliate requests return a List of Affiliate.
            Platform.runLater(() -> {
                List<Affiliate> affiliateList = null;
                affiliateList = (List<Affiliate>)resultInstance;
                for (int i = 0; i < affiliateList.size(); i++) {
                    cbAffiliate.getItems().add(affiliateList.get(i));
                }

                // With a single entry it is selected automatically, which fires the selection
                // listener and starts the next load. For example, an employee with one affiliate
                // that has one warehouse gets both boxes filled and the storage areas requested
                // without any clicks.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getSelectionModel().select(affiliateList.get(0));
                }

                System.out.println("Affiliates loaded");
            });
        } else if (reqKey.equals(REQ_WAREHOUSE_FOR_AFFIIATE_LIST)) {
            Platform.runLater(() -> {
                List<Warehouse> warehouseList = null;
                warehouseList = (List<Warehouse>)resultInstance;
                // The list is cleared again here because loadWarehouses may have been called twice
                // before the replies arrive, and only the latest reply's items should remain.
                cbWarehouse.getItems().clear();
                for (int i = 0; i < warehouseList.size(); i++) {
                    cbWarehouse.getItems().add(warehouseList.get(i));
                }
                if (warehouseList.size() == 1) {
                    cbWarehouse.getSelectionModel().select(warehouseList.get(0));
                }
                System.out.println("Warehouses loaded");
            });
        } else if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
            Platform.runLater(() -> {
                List<ClientStorageArea> storageAreasList = null;
                storageAreasList = (List<ClientStorageArea>)resultInstance;
                cbStorageArea.getItems().clear();
                for (int i = 0; i < storageAreasList.size(); i++) {
                    cbStorageArea.getItems().add(storageAreasList.get(i));
                }
                if (storageAreasList.size() == 1) {
                    cbStorageArea.getSelectionModel().select(storageAreasList.get(0));
                }
                System.out.println("StorageAreas loaded");
            });
        } else if (reqKey.equals(REQ_EXPORT_STORAGEPLACES)) {
            // Unlike the other branches, saveFile runs on the calling thread; only the stage close
            // is posted to the JavaFX thread.
            ResponseBody rb = (ResponseBody)resultInstance;

            // Each selected item with a non-empty name adds an underscore and that name. For
            // example, affiliate "North", warehouse "W1" and no storage area give
            // "storage_places_North_W1.xlsx".
            StringBuffer sb = new StringBuffer("storage_places");
            if (cbAffiliate.getValue() != null && cbAffiliate.getValue().getName() != null && !cbAffiliate.getValue().getName().equals("")) {
                sb.append("_").append(cbAffiliate.getValue().getName());
            }
            if (cbWarehouse.getValue() != null && cbWarehouse.getValue().getName() != null && !cbWarehouse.getValue().getName().equals("")) {
                sb.append("_").append(cbWarehouse.getValue().getName());
            }
            if (cbStorageArea.getValue() != null && cbStorageArea.getValue().getName() != null && !cbStorageArea.getValue().getName().equals("")) {
                sb.append("_").append(cbStorageArea.getValue().getName());
            }
            sb.append(".xlsx");
            // The MIME type passed is the standard one for xlsx spreadsheets.
            saveFile(rb, sb.toString(), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            Platform.runLater(() -> stage.close());
        }
    }

    /**
     * Handler for errors thrown from network layer
     * @param status HTTP status code
     * @param errorBody HTTP response body
     * @param reqKey key of the request that was made
     */
    @Override
    public void responseError(int status, String errorBody, String reqKey) {
        // The error body is read as a ServerResponse so its message key can be translated. If
        // parsing fails, resp stays null and the generic "error.server.unknown" text is shown.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(errorBody, ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
        }
        String msg;
        if (resp != null) {
            msg = Translation.translate(resp.getMessageKey());
        } else {
            msg = Translation.translate("error.server.unknown");
        }
        Platform.runLater(() -> {
            // Only a failed export re-enables the button; failures while loading lists leave it as
            // it is.
            if (reqKey.equals(REQ_EXPORT_STORAGEPLACES)) {
                bnExport.setDisable(false);
            }
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Sets edition mode
     * @param allow true to allow edition, otherwise false
     */
    @Override
    public void setAllowEdition(boolean allow) {
        // Passing false disables all four controls, including the export button that handleExport
        // also toggles.
        this.cbAffiliate.setDisable(!allow);
        this.cbWarehouse.setDisable(!allow);
        this.cbStorageArea.setDisable(!allow);
        this.bnExport.setDisable(!allow);
    }
}
