/*
 * Backs the dialog that creates or edits a nomenclature kind. It loads the nomenclature types for
 * the combo box, fills the form from the kind passed in, validates the form and posts it to the
 * server. init sends the type request and creates a one-count latch. The type reply fills the
 * combo box, releases the latch and then populates the fields, so the combo already holds its
 * items when the kind's type is selected. A copy taken after loading is compared with the current
 * form to decide whether closing needs confirmation. setNomenclatureKind has to be called before
 * the type reply arrives, since that reply chooses between showing the given kind and creating a
 * new one.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.NomenclatureKind;
import com.ralderia.wms.common.model.NomenclatureType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetNomenclatureTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.PostNomenclatureKindRequest;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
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
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NomenclatureKindEditController implements EditController, NetworkCallback<Object> {

    /**
     * Request keys compared in responseDone to route each reply.
     */
    private final static String REQ_NOMENCLATURE_TYPE_LIST = "nomenclature_type_list";
    private final static String REQ_SAVE_NOMENCLATURE_KIND = "nomenclature_kind_save";

    private final Logger logger = LoggerFactory.getLogger(NomenclatureKindEditController.class);

    @FXML
    private ComboBox<NomenclatureType> cbType;

    @FXML
    public TextFieldLimited tfCode;

    @FXML
    public TextField tfName;

    @FXML
    public Button bnSave;

    private AbstractEditDialog stage;

    private NomenclatureKind nomenclatureKind;
    /**
     * Snapshot of the kind as last loaded or saved; canBeClosed compares the current form against
     * it.
     */
    private NomenclatureKind oldNomenclatureKind;

    /**
     * Released once the type list reply is handled; responseDone waits on it for up to 15 seconds
     * before filling the form.
     */
    private CountDownLatch requestsToSent;

    @Override
    public Stage getStage() {
        return this.stage;
    }

    public void setNomenclatureKind(NomenclatureKind nomenclatureKind) {
        this.nomenclatureKind = nomenclatureKind;
    }

    /**
     * Code input is capped at 40 characters. The latch is created before the request is sent, so
     * the reply never counts down a null latch. The permission check runs on the JavaFX thread,
     * and without WRITE on nomenclaturekind it disables the form.
     */
    public void init(AbstractEditDialog stage) {

        this.stage = stage;

        tfCode.setMaxlength(40);

        GetNomenclatureTypeListRequest typeListRequest = new GetNomenclatureTypeListRequest(this, REQ_NOMENCLATURE_TYPE_LIST);
        this.requestsToSent = new CountDownLatch(1);
        typeListRequest.makeRequest();

        Platform.runLater(() -> {
            Employee emp = Session.getInstance().getEmployee();
            setAllowEdition(emp.havePermission("nomenclaturekind", EmployeePermissions.Permission.WRITE));
        });

    }

    /**
     * Closes freely when no kind has been loaded yet. Otherwise the form is written into a copy
     * and compared with the snapshot through equals. If the name was Box and is now Crate, the
     * copy differs, and the dialog closes only when the user answers Yes.
     */
    public boolean canBeClosed() {

        if (this.nomenclatureKind == null) {
            return true;
        }
        NomenclatureKind nk = new NomenclatureKind(this.nomenclatureKind);
        setNomenclatureKindValues(nk);
        if (nk.equals(this.oldNomenclatureKind)) {
            return true;
        }

        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, (this.nomenclatureKind.getName() != null ? this.nomenclatureKind.getName() : ""));

        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg,
                ButtonType.YES, ButtonType.NO
        );
        alert.showAndWait();

        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }

    /**
     * Works on a copy, so a failed check leaves the loaded kind untouched; only a copy that passed
     * every check is posted.
     */
    @Override
    public void handleSave() throws JsonProcessingException {

        NomenclatureKind nc = new NomenclatureKind(this.nomenclatureKind);

        if (!doPresaveNomenclatureKind(nc)) return;

        PostNomenclatureKindRequest req = new PostNomenclatureKindRequest(nc, this, REQ_SAVE_NOMENCLATURE_KIND);
        req.makeRequest();

    }

    private void setNomenclatureKindValues(NomenclatureKind nk) {

        nk.setType(cbType.getValue());

        // Blank or whitespace-only text is stored as null and other text is trimmed, so added
        // spaces alone do not count as a change in canBeClosed.
        if (tfCode.getText() != null && !tfCode.getText().trim().equals("")) {
            nk.setCode(tfCode.getText().trim());
        } else {
            nk.setCode(null);
        }

        if (tfName.getText() != null && !tfName.getText().trim().equals("")) {
            nk.setName(tfName.getText().trim());
        } else {
            nk.setName(null);
        }


    }

    /**
     * Checks code, name and type in that order, showing an error and focusing the first empty
     * control; the copy is filled only after all three checks pass.
     */
    private boolean doPresaveNomenclatureKind(NomenclatureKind nc) {

        if (this.tfCode.getText() == null || this.tfCode.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("nomenclaturekind.code"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfCode.requestFocus();
            return false;
        }

        if (this.tfName.getText() == null || this.tfName.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("nomenclaturekind.name"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfName.requestFocus();
            return false;
        }

        if (this.cbType.getValue() == null || this.cbType.getValue().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("nomenclaturekind.type"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbType.requestFocus();
            return false;
        }

        setNomenclatureKindValues(nc);

        return true;
    }

    @Override
    public void handleClose() {
        if (canBeClosed()) {
            this.stage.setResult(ButtonType.CANCEL);
            this.stage.close();
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // The type branch does not return. After releasing the latch it falls through to the
        // form-filling code below, which the save branch never reaches because it returns.
        if (reqKey.equals(REQ_NOMENCLATURE_TYPE_LIST)) {
            List<NomenclatureType> typeList = (List<NomenclatureType>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < typeList.size(); i++) {
                    cbType.getItems().add(typeList.get(i));
                }
            });
            logger.debug("Types loaded");
            requestsToSent.countDown();
        }

        // A successful save sets the OK result and takes a new snapshot, then sends a
        // nomenclaturekind message and closes the dialog on the JavaFX thread.
        if (REQ_SAVE_NOMENCLATURE_KIND.equals(reqKey)) {
            oldNomenclatureKind = new NomenclatureKind(this.nomenclatureKind);
            this.stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("nomenclaturekind");
                this.stage.close();
            });

            return;
        }

        try {
            // On the type path the latch is already released, so this wait returns at once; an
            // interrupt is only printed and the form is filled anyway.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // This is queued after the runLater that adds the types, so the combo holds its items
        // before the kind's type is selected. Without a kind, a new one with a random id is
        // created, and both cases then take the snapshot.
        Platform.runLater(() -> {

            if (this.nomenclatureKind != null) {
                this.stage.setMainTitleText(this.nomenclatureKind.getName());
                cbType.getSelectionModel().select(this.nomenclatureKind.getType());
                tfCode.setText(this.nomenclatureKind.getCode());
                tfName.setText(this.nomenclatureKind.getName());

            } else {
                this.nomenclatureKind = new NomenclatureKind();
                this.nomenclatureKind.setId(UUID.randomUUID());
            }

            oldNomenclatureKind = new NomenclatureKind(this.nomenclatureKind);

        });

    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {

        // Uses the same message rules as the list tab: the translated server key with optional
        // data, otherwise the exception text, otherwise a generic unknown-error text.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // Expects the exception message to be a JSON ServerResponse. Any other text is shown
            // as it is.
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
        } else if ((error.getLocalizedMessage() == null) && (error.getMessage() == null)) {
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = (error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage());
        }

        String finalMsg = msg;
        Platform.runLater(() -> {
            //Нужно, чтобы выполнялось в потоке контроллера
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });

    }

    /**
     * Without permission the inputs are disabled and the save button hidden, so the form stays
     * readable but cannot be submitted.
     */
    @Override
    public void setAllowEdition(boolean allow) {
        cbType.setDisable(!allow);
        tfCode.setDisable(!allow);
        tfName.setDisable(!allow);
        bnSave.setVisible(allow);
    }
}
