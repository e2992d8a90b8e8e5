/*
 * A dialog controller that creates or edits a single delivery zone. init queues two FX-thread
 * tasks. The first enables or disables editing from the employee's WRITE permission on
 * "delivery_zone". The second copies the zone given to setDeliveryZone into the fields, or creates
 * a new zone with a random id, and keeps a snapshot of it. setDeliveryZone therefore has to be
 * called before those tasks run. handleSave validates the fields, copies the trimmed values into a
 * copy of the zone and posts it. responseDone refreshes the snapshot, sets OK, sends an update
 * message and closes the dialog. canBeClosed compares the current field values with the snapshot
 * and asks for confirmation when they differ.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.DeliveryZone;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostDeliveryZoneRequest;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.LinkedHashMap;
import java.util.UUID;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class DeliveryZoneEditController implements EditController, NetworkCallback<Object> {

    private static final String REQ_SAVE_DELIVERY_ZONE = "delivery_zone_save";

    @FXML
    public TextFieldLimited tfCode;
    @FXML
    public TextField tfName;
    @FXML
    public TextArea taDescription;
    @FXML
    public Button bnSave;

    /**
     * Typed as AbstractEditDialog, so setResult and setMainTitleText need no cast.
     */
    private AbstractEditDialog stage;
    /**
     * Field values are written only into copies of this zone, so it keeps the values loaded in
     * init.
     */
    private DeliveryZone deliveryZone;
    /**
     * Snapshot that canBeClosed compares the edited values against; it is refreshed after a
     * successful save.
     */
    private DeliveryZone oldDeliveryZone;

    @Override public Stage getStage() {
        return stage;
    }

    public void setDeliveryZone(DeliveryZone deliveryZone) {
        this.deliveryZone = deliveryZone;
    }

    public void init(AbstractEditDialog stage) {
        this.stage = stage;

        // Passes 40 as the maximum length of the code field.
        tfCode.setMaxlength(40);

        Platform.runLater(() -> {
                Employee emp = Session.getInstance().getEmployee();
                setAllowEdition(emp.havePermission("delivery_zone", EmployeePermissions.Permission.WRITE));
            });

        Platform.runLater(() -> {
                if (deliveryZone != null) {
                    stage.setMainTitleText(deliveryZone.getName());

                    tfCode.setText(deliveryZone.getCode());
                    tfName.setText(deliveryZone.getName());
                    // A null description is shown as empty text; setDeliveryZoneValues turns blank
                    // text back into null, so an untouched form compares equal to the snapshot.
                    taDescription.setText(deliveryZone.getDescription() != null ? deliveryZone.getDescription() : "");
                } else {
                    deliveryZone = new DeliveryZone();
                    deliveryZone.setId(UUID.randomUUID());
                }
                // Taken after the fields are filled, so closing straight away finds no change.
                oldDeliveryZone = new DeliveryZone(deliveryZone);
            });
    }

    public boolean canBeClosed() {
        // The comparison is done on a copy, so checking for changes never modifies the working
        // zone.
        DeliveryZone zone = new DeliveryZone(deliveryZone);
        setDeliveryZoneValues(zone);

        if (zone.equals(oldDeliveryZone))
            return true;
        else {
            String fmt = Translation.translate("confirm.closeunsaved");
            // Uses the name as loaded, not the edited one; a new zone shows an empty name.
            String msg = String.format(fmt, deliveryZone.getName() != null ? deliveryZone.getName() : "");
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
            alert.showAndWait();
            // Any answer other than YES keeps the dialog open.
            if (alert.getResult().equals(ButtonType.YES))
                return true;
            else
                return false;
        }
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        DeliveryZone zone = new DeliveryZone(deliveryZone);
        // When validation fails, the alert has already been shown and no request is sent.
        if (!doPresaveDeliveryZone(zone))
            return;

        PostDeliveryZoneRequest req = new PostDeliveryZoneRequest(zone, this, REQ_SAVE_DELIVERY_ZONE);
        req.makeRequest();
    }

    /**
     * Blank or whitespace-only text is stored as null, and other text is trimmed; for example "
     * Z1 " becomes "Z1" and "   " becomes null.
     */
    private void setDeliveryZoneValues(DeliveryZone zone) {
        if (tfCode.getText() != null && !tfCode.getText().trim().equals(""))
            zone.setCode(tfCode.getText().trim());
        else
            zone.setCode(null);

        if (tfName.getText() != null && !tfName.getText().trim().equals(""))
            zone.setName(tfName.getText().trim());
        else
            zone.setName(null);

        if (taDescription.getText() != null && !taDescription.getText().trim().equals(""))
            zone.setDescription(taDescription.getText().trim());
        else
            zone.setDescription(null);
    }

    /**
     * The code is checked before the name, so only the first missing field is reported and
     * focused. The description is optional.
     */
    private boolean doPresaveDeliveryZone(DeliveryZone zone) {
        if (tfCode.getText() == null || tfCode.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"),
                Translation.translate("deliveryzone.code"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfCode.requestFocus();

            return false;
        } else if (tfName.getText() == null || tfName.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"),
                Translation.translate("deliveryzone.name"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfName.requestFocus();

            return false;
        }

        setDeliveryZoneValues(zone);
        return true;
    }

    @Override
    public void handleClose() {
        // Unsaved changes must be confirmed before the dialog closes with CANCEL.
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (REQ_SAVE_DELIVERY_ZONE.equals(reqKey)) {
            oldDeliveryZone = new DeliveryZone(deliveryZone);
            // The result is set before the dialog closes; the update message and the close are
            // queued on the FX thread.
            stage.setResult(ButtonType.OK);

            Platform.runLater(() -> {
                    // Sends "delivery_zone" through the session's update endpoint before the
                    // dialog closes.
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("delivery_zone");
                    stage.close();
                });

            return;
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // A message that is not a server response leaves resp null, so the raw message is
            // shown. A failed format falls back to the plain translation.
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
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null) {
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }

        String finalMsg = msg;
        Platform.runLater(() -> {
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
                alert.showAndWait();
            });
    }

    /**
     * Disables the three input fields and hides the save button rather than disabling it, so a
     * read-only user cannot submit changes.
     */
    @Override
    public void setAllowEdition(boolean allow) {
        tfCode.setDisable(!allow);
        tfName.setDisable(!allow);
        taDescription.setDisable(!allow);
        bnSave.setVisible(allow);
    }
}
