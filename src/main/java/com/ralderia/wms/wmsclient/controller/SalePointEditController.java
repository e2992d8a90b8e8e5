/*
 * Backs the sale point edit dialog: it fills the form from a SalePoint, validates the input and
 * writes the trimmed values back on save. setSalePoint creates a new sale point when given null
 * and takes a snapshot for later comparison. init then shows the values and applies the employee's
 * WRITE permission. setSalePointValues is the only path from the form into a model: save applies
 * it to salePoint after validation, and closing applies it to a scratch SalePoint compared with
 * the snapshot. Outcomes are reported as the dialog's OK or CANCEL result, and the edited object
 * is available through getSalePoint.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.DeliveryZone;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.SalePoint;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.DeliveryZoneChoiceDialog;

import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class SalePointEditController implements EditController, NetworkCallback<Object> {

    @FXML
    public TextFieldLimited tfCode;

    @FXML
    public TextField tfName;

    @FXML
    public TextField tfAddress;

    @FXML
    private TextField tfSignboard;

    @FXML
    public TextArea taComment;

    @FXML
    public TextField tfDeliveryZone;

    @FXML
    public Button bnSave;

    @FXML
    public Button bnDeliveryZone;

    /**
     * The dialog this controller fills. It owns every alert and choice dialog opened here and
     * receives the OK or CANCEL result.
     */
    private AbstractEditDialog stage;

    private SalePoint salePoint;

    /**
     * Snapshot set in setSalePoint. canBeClosed compares the form's values against it with equals.
     */
    private SalePoint oldSalePoint;

    /**
     * Other sale points of the same partner, used only for the uniqueness check. The edited point
     * itself is skipped by id.
     */
    private List<SalePoint> partnerSalePoints;

    /**
     * Zone chosen in the form, held here until save or the close check applies it to a SalePoint.
     */
    private DeliveryZone deliveryZone;

    @Override
    public Stage getStage() {
        return stage;
    }
    public SalePoint getSalePoint() { return  salePoint; }

    /**
     * A null sale point means a new one: it gets a random id, the given partner id, safeToDelete
     * true and the current time as change time. The snapshot is taken after these defaults, so
     * they are part of the state compared on close.
     */
    public void setSalePoint(SalePoint salePoint, UUID partnerId) {
        this.salePoint = salePoint;
        if (this.salePoint == null)
        {
            this.salePoint = new SalePoint();
            this.salePoint.setId(UUID.randomUUID());
            this.salePoint.setPartnerId(partnerId);
            this.salePoint.setSafeToDelete(true);
            this.salePoint.setChangeTime(LocalDateTime.now());
        }

        oldSalePoint = new SalePoint(this.salePoint);
    }

    public void setPartnerSalePoints(List<SalePoint> partnerSalePoints) {
        this.partnerSalePoints = partnerSalePoints;
    }

    /**
     * The form is filled in a queued FX task, so a sale point set after init but before the task
     * runs is still the one shown. The code length limit is applied at once.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        tfCode.setMaxlength(SalePoint.CODE_MAX_LENGTH);

        Platform.runLater(() -> {
            Employee emp = Session.getInstance().getEmployee();
            // Without WRITE permission on salepoint, the fields are disabled and the save and zone
            // buttons hidden.
            setAllowEdition(emp.havePermission("salepoint", EmployeePermissions.Permission.WRITE));

            if (salePoint != null) {
                stage.setMainTitleText(salePoint.getName() != null ? salePoint.getName() : "");
                tfCode.setText(salePoint.getCode() != null ? salePoint.getCode() : "");
                tfName.setText(salePoint.getName() != null ? salePoint.getName() : "");
                tfAddress.setText(salePoint.getAddress() != null ? salePoint.getAddress() : "");
                tfSignboard.setText(salePoint.getSignboard() != null ? salePoint.getSignboard() : "");
                taComment.setText(salePoint.getComment() != null ? salePoint.getComment() : "");

                deliveryZone = salePoint.getDeliveryZone();
                tfDeliveryZone.setText(deliveryZone != null ? deliveryZone.getName() : "");
            }
        });
    }

    /**
     * The form's values are applied to a new SalePoint built from the current one, so only field
     * edits count. For example, adding spaces around the name changes nothing after trimming, and
     * the dialog closes without asking. Any other difference triggers the question, and only YES
     * allows the close.
     */
    public boolean canBeClosed() {
        SalePoint sp = new SalePoint(salePoint);
        setSalePointValues(sp);
        if (sp.equals(oldSalePoint)) {
            return true;
        }

        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, salePoint.getName() != null ? salePoint.getName() : "");

        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION,
                msg,
                ButtonType.YES, ButtonType.NO);

        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES))
        {
            return true;
        }
        return false;
    }

    /**
     * After any failed check the dialog stays open and salePoint is left unchanged. On success the
     * result is OK and the dialog closes.
     */
    @Override
    public void handleSave() throws JsonProcessingException {

        if (!doPresaveSalePoint())
            return;

        stage.setResult(ButtonType.OK);
        stage.close();
    }

    /**
     * Blank or whitespace-only text is stored as null and other text is trimmed, so an emptied
     * field and a never-set value both end up null. The zone is taken as held in the deliveryZone
     * field.
     */
    private void setSalePointValues(SalePoint sp) {
        if (tfCode.getText() != null && !tfCode.getText().trim().equals("")) {
            sp.setCode(tfCode.getText().trim());
        }
        else
            sp.setCode(null);

        if (tfName.getText() != null && !tfName.getText().trim().equals("")) {
            sp.setName(tfName.getText().trim());
        }
        else
            sp.setName(null);

        if (tfAddress.getText() != null && !tfAddress.getText().trim().equals("")) {
            sp.setAddress(tfAddress.getText().trim());
        }
        else
            sp.setAddress(null);

        if (tfSignboard.getText() != null && !tfSignboard.getText().trim().equals("")) {
            sp.setSignboard(tfSignboard.getText().trim());
        }
        else
            sp.setSignboard(null);

        if (taComment.getText() != null && !taComment.getText().trim().equals("")) {
            sp.setComment(taComment.getText().trim());
        }
        else
            sp.setComment(null);

        sp.setDeliveryZone(deliveryZone);

    }

    /**
     * Looks for a clash only among the partner's other sale points, skipping the one with the same
     * id. It compares the trimmed, case-sensitive text that is saved, and code is checked before
     * name for each point. setPartnerSalePoints must have been called before saving.
     */
    private boolean checkSalePoints() {
        String code = tfCode.getText().trim();
        String name = tfName.getText().trim();

        for (SalePoint sp : partnerSalePoints) {
            // Skipping by id keeps an existing point from clashing with its own stored entry.
            if (sp.getId().equals(salePoint.getId()))
                continue;

            if (sp.getCode() != null && code != null && sp.getCode().equals(code)) {
                String msg = Translation.translate("error.notunique.salepoint.code");
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                tfCode.requestFocus();
                return false;
            }

            if (sp.getName() != null && name != null && sp.getName().equals(name)) {
                String msg = Translation.translate("error.notunique.salepoint.name");
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                tfName.requestFocus();
                return false;
            }
        }
        return true;
    }

    /**
     * Checks run in order: code, name, address, delivery zone, then uniqueness. They stop at the
     * first failure with an alert, and for text fields focus moves to that field. Signboard and
     * comment may be empty, and only when all checks pass are the form values written into
     * salePoint.
     */
    private boolean doPresaveSalePoint() {
        if (tfCode.getText() == null || tfCode.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("salepoint.code"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfCode.requestFocus();
            return false;
        }

        if (tfName.getText() == null || tfName.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("salepoint.name"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfName.requestFocus();
            return false;
        }

        if (tfAddress.getText() == null || tfAddress.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("salepoint.address"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfAddress.requestFocus();
            return false;
        }

        if (deliveryZone == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("salepoint.deliveryzone"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return false;
        }

        if (!checkSalePoints())
            return false;

        setSalePointValues(salePoint);
        return true;
    }

    @Override
    public void handleClose() {
        if (!canBeClosed())
            return;
        stage.setResult(ButtonType.CANCEL);
        stage.close();
    }

    /**
     * Only an OK result replaces the zone, so cancelling keeps the previous choice. The new zone
     * is written into salePoint only on save.
     */
    public void handleDeliveryZone() {
        DeliveryZoneChoiceDialog dlg = new DeliveryZoneChoiceDialog(stage);

        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {

            deliveryZone = dlg.getSelectedDeliveryZone();
            tfDeliveryZone.setText(deliveryZone.getName());
        }
    }

    /**
     * After clearing, the next save stops at the delivery zone check.
     */
    public void handleClearDeliveryZone(ActionEvent actionEvent) {
        deliveryZone = null;
        tfDeliveryZone.setText("");
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {

    }

    /**
     * Builds the alert text in the same order as the list controller. A parsed ServerResponse
     * gives its translated key, formatted with its data when possible. Otherwise the localized
     * message is used, then the plain message, then error.server.unknown.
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
                } catch (Exception ex) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else
                msg = Translation.translate(resp.getMessageKey());
        } else {
            if (error.getLocalizedMessage() == null &&
                    error.getMessage() == null)
                msg = Translation.translate("error.server.unknown");
            else msg = (error.getLocalizedMessage() != null ?
                    error.getLocalizedMessage()
                    : error.getMessage());
        }

        String finalMsg = msg;
        // The alert is built on the FX application thread and owned by the edit dialog.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage,
                    Alert.AlertType.ERROR,
                    finalMsg,
                    ButtonType.OK);
            alert.showAndWait();
        });

    }

    /**
     * When allow is false, the text inputs are disabled and the save and zone buttons hidden.
     * handleClose is not affected.
     */
    @Override
    public void setAllowEdition(boolean allow)
    {
        tfCode.setDisable(!allow);
        tfName.setDisable(!allow);
        tfAddress.setDisable(!allow);
        tfSignboard.setDisable(!allow);
        taComment.setDisable(!allow);
        bnDeliveryZone.setVisible(allow);
        bnSave.setVisible(allow);
    }
}
