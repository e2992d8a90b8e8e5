/*
 * Dialog controller that exports the product selection addresses of one chosen warehouse as a
 * spreadsheet file. init loads affiliates (all of them for an admin, otherwise those of the user's
 * employee), and choosing an affiliate loads its warehouses. handleExport checks that both are
 * chosen, disables the button and requests the export by warehouse id. The reply body goes to the
 * inherited saveFile under a name built from the chosen names, and then the dialog closes. Replies
 * are told apart by request key, and combo box changes run on the FX thread.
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
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.ExportProductsSelectionAddressesRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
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
 * Every request passes this controller as its callback, so responseDone casts resultInstance
 * according to the request key.
 */
public class ExportProductsSelectionAddressesController extends SaveFileController implements EditController, NetworkCallback<Object> {

    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_FOR_AFFIIATE_LIST = "warehouse_for_affiliate_list";
    private static final String REQ_EXPORT_PRODUCTSSELECTIONADDRESSES = "export_productsselectionaddresses";

    private final Logger logger =  LoggerFactory.getLogger(ExportProductsSelectionAddressesController.class);

    @FXML
    private ComboBox<Affiliate> cbAffiliate;
    @FXML
    private ComboBox<Warehouse> cbWarehouse;
    @FXML
    public Button bnExport;

    /**
     * Read when the controller is built, so a user must already be in the session. isAdmin decides
     * which affiliate list init requests.
     */
    private User currUser = Session.getInstance().getUser();
    private boolean isAdmin = currUser.isAdmin();

    /**
     * The warehouse list is cleared at once so that a warehouse from the previous affiliate cannot
     * stay chosen while the new list loads.
     */
    private void loadWarehouses(UUID affiliateId){
        cbWarehouse.getItems().clear();
        GetWarehouseListForAffiliateRequest req = new GetWarehouseListForAffiliateRequest(affiliateId, this, REQ_WAREHOUSE_FOR_AFFIIATE_LIST);
        req.makeRequest();
    }

    /**
     * Exactly one of the two affiliate requests is created, depending on isAdmin. After that, each
     * change of the selected affiliate starts a warehouse load for it.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        if (isAdmin) {
            affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
        }else{
            affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currUser.getEmployeeId(),
                    this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        }
        if(affiliateListRequest != null)
            affiliateListRequest.makeRequest();
        if(affiliateListForEmployeeRequest != null)
            affiliateListForEmployeeRequest.makeRequest();

        cbAffiliate.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            loadWarehouses(newValue.getId());
        });
    }

    /**
     * The export button is included so that a read-only dialog cannot start an export.
     */
    @Override
    public void setAllowEdition(boolean allow) {
        cbAffiliate.setDisable(!allow);
        cbWarehouse.setDisable(!allow);

        bnExport.setDisable(!allow);
    }

    @Override
    public void handleSave() throws JsonProcessingException {

    }

    public boolean canBeClosed() {
        return true;
    }

    @Override
    public void handleClose() {
        if (canBeClosed()) {
            stopDownload = true;
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // A list with exactly one affiliate selects it automatically, which fires the selection
        // listener and so also loads its warehouses.
        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            Platform.runLater(() -> {
                List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
                for (int i = 0; i< affiliateList.size(); i++){
                    cbAffiliate.getItems().add(affiliateList.get(i));
                }
                if(affiliateList.size() == 1)
                    cbAffiliate.getSelectionModel().select(affiliateList.get(0));
                logger.debug("Affiliates loaded");
            });
            return;
        }
        if (reqKey.equals(REQ_WAREHOUSE_FOR_AFFIIATE_LIST)) {
            Platform.runLater(() -> {
                List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
                // Cleared again here because replies to several affiliate changes may arrive one
                // after another.
                cbWarehouse.getItems().clear();
                for (int i = 0; i< warehouseList.size(); i++){
                    cbWarehouse.getItems().add(warehouseList.get(i));
                }
                if(warehouseList.size() == 1)
                    cbWarehouse.getSelectionModel().select(warehouseList.get(0));
                logger.debug("Warehouses loaded");
            });
            return;
        }
        // The file name adds each non-empty chosen name. For example, affiliate North and
        // warehouse Main give product_selection_addresses_North_Main, and an empty warehouse name
        // gives product_selection_addresses_North. The MIME type passed is the one for .xlsx
        // workbooks.
        if (reqKey.equals(REQ_EXPORT_PRODUCTSSELECTIONADDRESSES)) {
            ResponseBody rb = (ResponseBody) resultInstance;
            StringBuilder sb = new StringBuilder("product_selection_addresses");
            if(cbAffiliate.getValue() != null && cbAffiliate.getValue().getName() != null && !cbAffiliate.getValue().getName().equals("")){
                sb.append("_").append(cbAffiliate.getValue().getName());
            }
            if(cbWarehouse.getValue() != null && cbWarehouse.getValue().getName() != null && !cbWarehouse.getValue().getName().equals("")){
                sb.append("_").append(cbWarehouse.getValue().getName());
            }
            saveFile(rb,
                    sb.toString(),
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            // The dialog is closed on the FX thread once saveFile has returned.
            Platform.runLater(() -> {
                stage.close();
            });
        }

    }

    /**
     * The message may be a JSON ServerResponse, handled as in the list controllers. The alert is
     * owned by this dialog's stage. A failed export enables the export button again.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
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
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            // Only a failed export turns the button back on, because handleExport is the only
            // place that disables it.
            if (REQ_EXPORT_PRODUCTSSELECTIONADDRESSES.equals(reqKey)) {
                bnExport.setDisable(false);
            }
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }


    /**
     * Checks the affiliate first and then the warehouse. A missing one shows the translated
     * not-empty message with that field's label and moves focus to it.
     */
    public void handleExport() throws JsonProcessingException {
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

        // Clears the inherited stopDownload flag and keeps the button disabled until a reply
        // comes. An error turns it back on, and a success closes the dialog.
        this.stopDownload = false;
        this.bnExport.setDisable(true);
        ExportProductsSelectionAddressesRequest req = new ExportProductsSelectionAddressesRequest(cbWarehouse.getValue().getId(), this, REQ_EXPORT_PRODUCTSSELECTIONADDRESSES);
        req.makeRequest();
    }
}
