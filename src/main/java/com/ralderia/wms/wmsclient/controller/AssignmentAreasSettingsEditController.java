/*
 * Drives the dialog form that edits one set of assignment-area settings: an affiliate, a warehouse
 * of that affiliate, a source and a target storage area of that warehouse, and two flags. Choosing
 * an affiliate sends a server request for its warehouses, and choosing a warehouse sends one for
 * its storage areas. Each reply arrives in responseDone, tagged with a request key, and is pushed
 * onto the JavaFX thread to refill and preselect the combo boxes. After the first affiliate reply,
 * the form is seeded from the edited object or from a fresh one with a random id. A copy of that
 * object is kept so that canBeClosed can detect unsaved changes, and saving validates the form,
 * posts it, and closes the dialog once the server confirms.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.AssignmentAreasSettings;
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
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehousesRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostAssignmentAreasSettingsRequest;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssignmentAreasSettingsEditController implements EditController, NetworkCallback<Object> {
    /**
     * Request keys are passed with every request and handed back to responseDone or responseError,
     * which tell the replies apart by comparing strings.
     */
    private final static String REQ_AFFIIATE_LIST = "affiliate_list";
    private final static String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private final static String REQ_WAREHOUSE_FOR_AFFIIATE_LIST = "warehouse_for_affiliate_list";
    private final static String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private final static  String REQ_SAVE_ASSIGNMENT_AREAS_SETTINGS = "assignmentareassettings_save";

    private final Logger logger = LoggerFactory.getLogger(AssignmentAreasSettingsEditController.class);

    @FXML
    private ComboBox<Affiliate> cbAffiliate;
    @FXML
    private ComboBox<Warehouse> cbWarehouse;
    @FXML
    private ComboBox<StorageArea> cbStorageAreaFrom;
    @FXML
    private ComboBox<StorageArea> cbStorageAreaTo;
    @FXML
    private CheckBox cbSendToMobile;
    @FXML
    private CheckBox cbAutoConfirmation;
    @FXML
    public Button bnSave;

    private AbstractEditDialog stage;
    private User currUser;
    private boolean isAdmin;
    private Employee currEmployee;
    private boolean permissionToEdit;
    /**
     * Counts the initial requests still outstanding. init sets it to one, and any list reply
     * counts it down, so it reaches zero with the first affiliate reply.
     */
    private CountDownLatch requestsToSent;
    /**
     * Set on the JavaFX thread once the form is first seeded and read on the reply thread, hence
     * volatile; it keeps the seeding from running more than once.
     */
    private volatile boolean initialized = false;
    /**
     * The object being edited. It stays null for a new entry until seeding creates one, and it
     * receives the form values just before a save.
     */
    private AssignmentAreasSettings assignmentAreasSettings;
    /**
     * Snapshot taken at seeding and again after each successful save; canBeClosed compares the
     * current form against it.
     */
    private AssignmentAreasSettings oldAssignmentAreasSettings;

    @Override
    public Stage getStage() {
        return stage;
    }
    /**
     * Empties the warehouse list and both storage-area lists before asking for the affiliate's
     * warehouses, so choices from the previous affiliate cannot stay selected while the reply is
     * pending. The reply comes back under the warehouse key.
     */
    private void loadWarehouses(UUID affiliateId) {
        cbWarehouse.getItems().clear();
        cbStorageAreaFrom.getItems().clear();
        cbStorageAreaTo.getItems().clear();

        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(
                affiliateId.toString(),
                this,
                REQ_WAREHOUSE_FOR_AFFIIATE_LIST
        );
        req.makeRequest();
    }

    /**
     * Empties both storage-area lists first, for the same reason; the reply fills both lists from
     * one result.
     */
    private void loadStorageAreas(UUID warehouseId) {
        cbStorageAreaFrom.getItems().clear();
        cbStorageAreaTo.getItems().clear();

        GetStorageAreaListForWarehousesRequest req = new GetStorageAreaListForWarehousesRequest(
                warehouseId.toString(),
                this,
                REQ_STORAGEAREA_FOR_WAREHOUSE_LIST
        );
        req.makeRequest();
    }
    /**
     * Setting this before init lets the queued edit check and the first affiliate reply see the
     * object; if it is left null, the form starts a new entry.
     */
    public void setAssignmentAreasSettings(final AssignmentAreasSettings assignmentAreasSettings) {
        this.assignmentAreasSettings = assignmentAreasSettings;
    }
    /**
     * Reads the session user once; isAdmin later decides which affiliate list init requests.
     */
    public AssignmentAreasSettingsEditController() {
        currUser = Session.getInstance().getUser();
        isAdmin = currUser.isAdmin();
    }
    /**
     * Wires the cascade of combo boxes, decides edit permission and starts the initial request. An
     * admin gets every affiliate, and anyone else gets the affiliates of the user's employee
     * record. Exactly one of the two requests is created, so one reply is expected, which matches
     * the latch count of one.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        // A new affiliate selection reloads the warehouses, and that also clears both storage-area
        // lists.
        cbAffiliate.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            loadWarehouses(newValue.getId());

        });
        cbWarehouse.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            // The selection becomes null when the warehouse reply has several choices and nothing
            // to preselect; in that case no storage-area request is sent.
            if (newValue != null) {
                loadStorageAreas(newValue.getId());
            }
        });
        cbAutoConfirmation.selectedProperty().addListener( new ChangeListener<Boolean>() {
            @Override
            public void changed(final ObservableValue<? extends Boolean> observable,
                                final Boolean oldValue,
                                final Boolean newValue) {
                // Auto-confirmation and sending to mobile exclude each other. Checking
                // auto-confirmation unchecks and locks the send-to-mobile box, while unchecking it
                // only unlocks the box and leaves it unchecked.
                if (newValue) {
                    cbSendToMobile.setSelected(false);
                    cbSendToMobile.setDisable(true);

                }
                else {
                    cbSendToMobile.setDisable(false);
                }
            }
        });
        currEmployee = Session.getInstance().getEmployee();
        permissionToEdit = false;
        // Any editing needs write permission on the settings resource.
        if (currEmployee.havePermission("assignmentareassettings", EmployeePermissions.Permission.WRITE))
            permissionToEdit = true;

        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        if (isAdmin) {
            affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
        }
        else {
            affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(
                    currUser.getEmployeeId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        }
        requestsToSent = new CountDownLatch(1);
        if (affiliateListRequest != null)
            affiliateListRequest.makeRequest();
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }
        // Queued on the JavaFX thread so it runs after the caller has finished setup. Editing is
        // allowed only with write permission and when the object is new or reports itself safe to
        // edit. For example, permission granted but isSafeToEdit false gives a read-only form with
        // the save button hidden.
        Platform.runLater(() -> {
            setAllowEdition(permissionToEdit && (assignmentAreasSettings == null || assignmentAreasSettings.isSafeToEdit()));
        });

    }

    /**
     * Copies the edited object, overlays the current form values on the copy and compares it with
     * the snapshot; if they are equal, nothing changed and the dialog may close. Otherwise the
     * user is asked, and only a YES answer allows closing.
     */
    public boolean canBeClosed() {
        AssignmentAreasSettings aas = new AssignmentAreasSettings(assignmentAreasSettings);
        setAssignmentAreasSettingsValues(aas);
        if (aas.equals(oldAssignmentAreasSettings))
            return true;

        String msg = Translation.translate("confirm.closeunsavedobject");
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES))
            return true;

        return false;
    }
    @Override
    public void handleSave() throws JsonProcessingException {
        // On a validation failure, a message has already been shown and the empty field focused.
        if (!doPresaveAssignmentAreasSettings())
            return;

        PostAssignmentAreasSettingsRequest req = new PostAssignmentAreasSettingsRequest(
                assignmentAreasSettings,
                this,
                REQ_SAVE_ASSIGNMENT_AREAS_SETTINGS
        );
        // The dialog stays open until responseDone sees the save key; an error goes to
        // responseError and leaves the dialog open.
        req.makeRequest();
    }

    @Override
    public void handleClose() {
        if (canBeClosed()) {
            // A CANCEL result tells the caller that nothing was saved.
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            // Unchecked cast; the request key fixes which list type the reply carries.
            List<Affiliate> affiliateList = (List<Affiliate>)resultInstance;
            Platform.runLater(() -> {
                for (int i=0; i<affiliateList.size(); i++) {
                    cbAffiliate.getItems().add(affiliateList.get(i));
                }

                // An existing object preselects its own affiliate, and for a new one a lone
                // affiliate is chosen automatically. Either selection fires the affiliate listener
                // and starts the warehouse request.
                if (assignmentAreasSettings != null) {
                    cbAffiliate.getSelectionModel().select(assignmentAreasSettings.getAffiliate());
                }
                else {
                    if (affiliateList.size() == 1) {
                        cbAffiliate.getSelectionModel().select(affiliateList.get(0));
                    }
                }
                logger.debug("Affiliates loaded");
            });
            requestsToSent.countDown();
        }
        if (reqKey.equals(REQ_WAREHOUSE_FOR_AFFIIATE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>)resultInstance;
            Platform.runLater(() -> {
                cbWarehouse.getItems().clear();
                for (int i=0; i<warehouseList.size(); i++) {
                    cbWarehouse.getItems().add(warehouseList.get(i));
                }

                // The stored warehouse is preselected only while its affiliate matches the
                // selected affiliate. After the user switches affiliate, a lone warehouse is
                // picked; otherwise the selection is cleared.
                if (assignmentAreasSettings != null && assignmentAreasSettings.getWarehouse() != null
                        && cbAffiliate.getValue() != null
                        && assignmentAreasSettings.getWarehouse().getAffiliate().getId().equals(cbAffiliate.getValue().getId())) {
                    cbWarehouse.getSelectionModel().select(assignmentAreasSettings.getWarehouse());
                }
                else {
                    if (warehouseList.size() == 1) {
                        cbWarehouse.getSelectionModel().select(warehouseList.get(0));
                    }
                    else {
                        cbWarehouse.getSelectionModel().select(null);
                    }
                }
                logger.debug("Warehouses loaded");
            });
            requestsToSent.countDown();
            return;
        }
        else if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
            List<StorageArea> storageAreasList = (List<StorageArea>)resultInstance;
            Platform.runLater(() -> {
                cbStorageAreaFrom.getItems().clear();
                cbStorageAreaTo.getItems().clear();
                for (int i=0; i<storageAreasList.size(); i++) {
                    cbStorageAreaFrom.getItems().add(storageAreasList.get(i));
                    cbStorageAreaTo.getItems().add(storageAreasList.get(i));
                }

                // Applies the warehouse rule separately to each end: a stored area is kept only
                // while the stored warehouse is the selected one. For example, three areas with a
                // different warehouse selected leave both boxes empty.
                if (assignmentAreasSettings != null && assignmentAreasSettings.getStorageAreaFrom() != null
                        && cbWarehouse.getValue() != null && assignmentAreasSettings.getWarehouse() != null
                        && assignmentAreasSettings.getWarehouse().getId().equals(cbWarehouse.getValue().getId())) {
                    cbStorageAreaFrom.getSelectionModel().select(assignmentAreasSettings.getStorageAreaFrom());
                }
                else {
                    if (storageAreasList.size() == 1) {
                        cbStorageAreaFrom.getSelectionModel().select(storageAreasList.get(0));
                    }
                    else {
                        cbStorageAreaFrom.getSelectionModel().select(null);
                    }
                }

                if (assignmentAreasSettings != null && assignmentAreasSettings.getStorageAreaTo() != null
                        && cbWarehouse.getValue() != null && assignmentAreasSettings.getWarehouse() != null
                        && assignmentAreasSettings.getWarehouse().getId().equals(cbWarehouse.getValue().getId())) {
                    cbStorageAreaTo.getSelectionModel().select(assignmentAreasSettings.getStorageAreaTo());
                }
                else {
                    if (storageAreasList.size() == 1) {
                        cbStorageAreaTo.getSelectionModel().select(storageAreasList.get(0));
                    }
                    else {
                        cbStorageAreaTo.getSelectionModel().select(null);
                    }
                }
                logger.debug("StorageAreas loaded");
            });
            requestsToSent.countDown();
        }
        if (REQ_SAVE_ASSIGNMENT_AREAS_SETTINGS.equals(reqKey)) {
            // Refreshes the snapshot so that closing after this save is not reported as unsaved.
            oldAssignmentAreasSettings = new AssignmentAreasSettings(assignmentAreasSettings);
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                // Tells other clients through the update endpoint that the settings changed, then
                // closes with the OK result set above.
                Session.getInstance().getUpdateClientEndpoint().sendMessage("assignmentareassettings");
                stage.close();
            });
        }
        else if(requestsToSent.getCount() <= 0 && !initialized) {
            // Once the initial lists are loaded, fill the form from the edited object or start a new one
            try {
                // The count is already zero when this branch is reached, so the wait returns at
                // once.
                requestsToSent.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Platform.runLater(() -> {
                // Runs on the JavaFX thread after the affiliate items queued by the same reply, so
                // the affiliate selection finds its item. A new entry gets a random id so it can
                // be posted as a fresh object.
                if (assignmentAreasSettings != null) {
                    cbAffiliate.getSelectionModel().select(assignmentAreasSettings.getWarehouse().getAffiliate());
                    cbWarehouse.getSelectionModel().select(assignmentAreasSettings.getWarehouse());
                    cbStorageAreaFrom.getSelectionModel().select(assignmentAreasSettings.getStorageAreaFrom());
                    cbStorageAreaTo.getSelectionModel().select(assignmentAreasSettings.getStorageAreaTo());
                    cbSendToMobile.setSelected(assignmentAreasSettings.isSendToMobile());
                    cbAutoConfirmation.setSelected(assignmentAreasSettings.isAutoConfirmation());
                }
                else {
                    assignmentAreasSettings = new AssignmentAreasSettings();
                    assignmentAreasSettings.setId(UUID.randomUUID());
                }

                // The snapshot is taken after seeding, so an untouched form compares equal in
                // canBeClosed.
                oldAssignmentAreasSettings = new AssignmentAreasSettings(assignmentAreasSettings);
                initialized = true;
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // Turns the error into readable text, first by trying to parse the exception message as a
        // JSON server response that carries a message key and optional data.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        // A message that is not a server response falls back to the plain error text below
        if (error.getMessage() != null) {
            try {
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            } catch (JsonProcessingException e) {
                resp = null;
            }
        }

        String msg;
        if (resp != null) {
            // The translated text is used as a format pattern with the data as its argument; if
            // formatting throws, the plain translated text is shown instead.
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                }
                catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            }
            else {
                msg = Translation.translate(resp.getMessageKey());
            }
        }
        else {
            // Without a parsable response, the localized message is used first, then the raw
            // message, and then a generic unknown-server-error text.
            if (error.getLocalizedMessage() == null && error.getMessage() == null)
                msg = Translation.translate("error.server.unknown");
            else
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }
        final String finalMsg = msg;
        // The alert is shown on the JavaFX thread because this callback can arrive on another
        // thread.
        Platform.runLater(() -> {
            AlertDialog alert =
                    new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @Override
    public void setAllowEdition(boolean allow) {
        cbAffiliate.setDisable(!allow);
        cbWarehouse.setDisable(!allow);
        cbStorageAreaFrom.setDisable(!allow);
        cbStorageAreaTo.setDisable(!allow);
        cbSendToMobile.setDisable(!allow);
        cbAutoConfirmation.setDisable(!allow);
        bnSave.setVisible(allow);
    }

    /**
     * Checks the four selections in form order and stops at the first empty one. It shows a
     * not-empty message with that field's translated name and focuses the field. Only when all
     * four are set are the form values copied into the edited object.
     */
    private boolean doPresaveAssignmentAreasSettings() {
        if (cbAffiliate.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("assignmentareassettings.affiliate"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbAffiliate.requestFocus();
            return false;
        }
        if (cbWarehouse.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("assignmentareassettings.warehouse"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbWarehouse.requestFocus();
            return false;
        }
        if (cbStorageAreaFrom.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("assignmentareassettings.storageareafrom"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbStorageAreaFrom.requestFocus();
            return false;
        }
        if (cbStorageAreaTo.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("assignmentareassettings.storageareato"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbStorageAreaTo.requestFocus();
            return false;
        }

        setAssignmentAreasSettingsValues(assignmentAreasSettings);

        return true;
    }

    /**
     * Copies the form into the given object. The affiliate is not written separately because it is
     * reached through the warehouse. canBeClosed calls this on a copy, and saving calls it on the
     * edited object itself.
     */
    private void setAssignmentAreasSettingsValues(AssignmentAreasSettings aas) {
        aas.setWarehouse(cbWarehouse.getValue());
        aas.setStorageAreaFrom(cbStorageAreaFrom.getValue());
        aas.setStorageAreaTo(cbStorageAreaTo.getValue());
        aas.setSendToMobile(cbSendToMobile.isSelected());
        aas.setAutoConfirmation(cbAutoConfirmation.isSelected());
    }
}
