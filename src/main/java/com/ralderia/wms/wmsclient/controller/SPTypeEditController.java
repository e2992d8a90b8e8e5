/*
 * Drives a dialog for creating or editing an SPType record. init sends two requests: one for the
 * list of SPTypeType values and one for the "STORAGE" default type. A latch of two makes
 * responseDone wait for both before it fills the form on the JavaFX thread, or creates a new
 * SPType with a random id and default sizes when none was set. A copy of the filled record is kept
 * in oldSPType so that closing can detect unsaved changes. Saving validates the inputs, copies
 * them into a fresh SPType and posts it, and the save response closes the dialog.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.SPType;
import com.ralderia.wms.common.model.SPTypeType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetSPTypeTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetSPTypeTypeRequest;
import com.ralderia.wms.wmsclient.net.request.PostSPTypeRequest;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.PositiveNumberLetterTextFilter;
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
import javafx.scene.control.TextFormatter;
import javafx.stage.Stage;
import javafx.util.converter.DefaultStringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SPTypeEditController implements EditController, NetworkCallback<Object> {
    /**
     * Request keys passed to each request and matched in responseDone and responseError to tell
     * the replies apart.
     */
    private static final String REQ_SPTYPETYPE = "sptypetype";
    private static final String REQ_SPTYPETYPE_LIST = "sptypetype_list";
    private static final String REQ_SAVE_SPTYPE = "sptype_save";

    private final Logger logger = LoggerFactory.getLogger(SPTypeEditController.class);
    @FXML
    private ComboBox<SPTypeType> cbType;
    @FXML
    public TextFieldLimited tfCode;
    @FXML
    public TextField tfName;
    @FXML
    public IntegerSpinner ipHeight;
    @FXML
    public IntegerSpinner ipWidth;
    @FXML
    public IntegerSpinner ipLength;
    @FXML
    public IntegerSpinner ipWeight;
    @FXML
    public IntegerSpinner ipStackCount;
    @FXML
    public Button bnSave;
    /**
     * Owning dialog: used as the parent of every alert, gets the OK or CANCEL result, and is
     * closed from here.
     */
    private AbstractEditDialog stage;
    private SPType spType;
    /**
     * Snapshot taken after the form is filled or saved; canBeClosed compares the current inputs
     * against it.
     */
    private SPType oldSPType;
    /**
     * Type returned by the "STORAGE" request; it becomes the type of a newly created record.
     */
    private SPTypeType typeDefault;

    /**
     * Counted down once by each of the two type responses, so await returns once both have
     * arrived.
     */
    private CountDownLatch requestsToSent;

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * Must be called before the type responses fill the form; a null record makes the dialog
     * create a new one.
     */
    public void setSPType(SPType spType) {
        this.spType = spType;
    }

    public void init(AbstractEditDialog stage) {
        this.stage = stage;

        tfCode.setMaxlength(SPType.CODE_MAX_LENGTH);
        // The formatter's filter also receives CODE_MAX_LENGTH, so the code field is limited both
        // by the widget and by the filter.
        tfCode.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", new PositiveNumberLetterTextFilter(SPType.CODE_MAX_LENGTH)));
        GetSPTypeTypeListRequest typeListRequest = new GetSPTypeTypeListRequest(this, REQ_SPTYPETYPE_LIST);
        GetSPTypeTypeRequest typeRequest = new GetSPTypeTypeRequest("STORAGE", this, REQ_SPTYPETYPE);

        // The latch is created before either request is sent, so a fast reply cannot count down a
        // latch that does not exist yet.
        requestsToSent = new CountDownLatch(2);
        typeListRequest.makeRequest();
        typeRequest.makeRequest();

        // Editing is allowed only with WRITE permission on "sptype", and only for a new record or
        // one whose isSafeToEdit returns true; otherwise setAllowEdition(false) locks every input.
        Platform.runLater(() -> {
            Employee emp = Session.getInstance().getEmployee();
            setAllowEdition(emp.havePermission("sptype", EmployeePermissions.Permission.WRITE) && (spType == null || spType.isSafeToEdit()));
        });

    }

    /**
     * Returns true with no prompt when nothing has been loaded yet. Otherwise it applies the form
     * to a copy of spType and compares it with the snapshot. If they differ, it asks YES/NO and
     * closes only on YES.
     */
    public boolean canBeClosed() {
        if (spType == null) return true;
        // A copy is used so that checking for changes never alters the record being edited.
        SPType spt = new SPType(spType);
        this.setSPTypeValues(spt);
        if (spt.equals(oldSPType)) {
            return true;
        } else {
            String fmt = Translation.translate("confirm.closeunsaved");
            // A null name is shown as an empty string in the confirmation text.
            String msg = String.format(fmt, (spType.getName() != null ? spType.getName() : ""));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
            alert.showAndWait();
            if (alert.getResult().equals(ButtonType.YES)) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        // The record to send is built from a copy. spType keeps the values it was loaded with, and
        // no request is sent when validation fails.
        SPType spt = new SPType(spType);
        if (!doPresaveSPType(spt)) return;
        PostSPTypeRequest req = new PostSPTypeRequest(spt, this, REQ_SAVE_SPTYPE);
        req.makeRequest();

    }

    /**
     * Copies every input into spt. Code and name are trimmed, and a blank value becomes null, so "
     * A1 " is stored as "A1" and "   " as null.
     */
    private void setSPTypeValues(SPType spt) {
        spt.setType(cbType.getValue());
        if (tfCode.getText() == null || tfCode.getText().trim().equals(""))
            spt.setCode(null);
        else spt.setCode(tfCode.getText().trim());
        if (tfName.getText() == null || tfName.getText().trim().equals("")) spt.setName(null);
        else spt.setName(tfName.getText().trim());
        spt.setHeight(ipHeight.getValue());
        spt.setWidth(ipWidth.getValue());
        spt.setLength(ipLength.getValue());
        spt.setWeight(ipWeight.getValue());
        spt.setStackCount(ipStackCount.getValue());
    }


    /**
     * Checks the fields in order: code, name, height, width, length, weight, stack count, type. At
     * the first empty one it shows an error, moves focus there and returns false without touching
     * spt. Values are copied only when all checks pass.
     */
    private boolean doPresaveSPType(SPType spt) {
        if (tfCode.getText() == null || tfCode.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("sptype.code"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfCode.requestFocus();
            return false;
        }
        if (tfName.getText() == null || tfName.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("sptype.name"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfName.requestFocus();
            return false;
        }
        if (ipHeight.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("sptype.height"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            ipHeight.requestFocus();
            return false;
        }
        if (ipWidth.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("sptype.width"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            ipWidth.requestFocus();
            return false;
        }
        if (ipLength.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("sptype.length"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            ipLength.requestFocus();
            return false;
        }
        if (ipWeight.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("sptype.weight"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            ipWeight.requestFocus();
            return false;
        }
        if (ipStackCount.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("sptype.stackcount"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            ipStackCount.requestFocus();
            return false;
        }

        if (cbType.getValue() == null || cbType.getValue().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("sptype.type"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbType.requestFocus();
            return false;
        }
        setSPTypeValues(spt);
        return true;
    }

    @Override
    public void handleClose() {

        // A declined confirmation leaves the dialog open and its result unchanged.
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // Items are added on the JavaFX thread, but the latch is counted down here straight away
        // rather than after the items are added.
        if (reqKey.equals(REQ_SPTYPETYPE_LIST)) {
            List<SPTypeType> typeList = (List<SPTypeType>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < typeList.size(); i++) {
                    cbType.getItems().add(typeList.get(i));
                }
            });
            logger.debug("SPTypeTypes loaded");
            requestsToSent.countDown();
        }
        if (reqKey.equals(REQ_SPTYPETYPE)) {
            typeDefault = (SPTypeType) resultInstance;
            logger.debug("SPTypeTypeDefault loaded");
            requestsToSent.countDown();
        }


        // A successful save refreshes the snapshot, sets the OK result, then on the JavaFX thread
        // sends an "sptype" message through the session's update endpoint and closes. The early
        // return skips the latch wait and the form filling below.
        if (REQ_SAVE_SPTYPE.equals(reqKey)) {
            oldSPType = new SPType(spType);
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("sptype");
                stage.close();
            });

            return;
        }

        // Wait for both type requests before filling the form
        try {
            // The returned boolean is ignored, so after 15 seconds the form is filled even if a
            // type response is missing. Both type responses reach this point, so the filling block
            // is queued once per response.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Platform.runLater(() -> {
            // After the first queued run creates a new record, spType is no longer null, so a
            // later run takes this branch. That branch also sets the window title and the text
            // fields.
            if (spType != null) {
                stage.setMainTitleText(spType.getName());
                cbType.getSelectionModel().select(spType.getType());
                tfCode.setText(spType.getCode());
                tfName.setText(spType.getName());
            } else {
                spType = new SPType();
                // A new record gets its id on the client from a random UUID, together with the
                // default type and the default dimensions.
                spType.setId(UUID.randomUUID());
                spType.setType(typeDefault);
                spType.setStackCount(SPType.SP_TYPE_STACK_COUNT_DEFAULT);
                spType.setLength(SPType.SP_TYPE_LENGTH_DEFAULT);
                spType.setHeight(SPType.SP_TYPE_HEIGHT_DEFAULT);
                spType.setWidth(SPType.SP_TYPE_WIDTH_DEFAULT);
                spType.setWeight(SPType.SP_TYPE_WEIGHT_DEFAULT);
            }
            // The spinners are set in both branches, so an edited record shows its stored sizes
            // and a new one shows the defaults.
            ipHeight.getValueFactory().setValue(spType.getHeight());
            ipWidth.getValueFactory().setValue(spType.getWidth());
            ipLength.getValueFactory().setValue(spType.getLength());
            ipWeight.getValueFactory().setValue(spType.getWeight());
            ipStackCount.getValueFactory().setValue(spType.getStackCount());

            // Taken after the inputs are set, so closing straight away finds no difference and
            // does not prompt.
            oldSPType = new SPType(spType);
        });

    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // The error's message is expected to hold a ServerResponse body. When it cannot be parsed,
        // resp stays null and the plain exception text is used.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // The error message is read as a JSON ServerResponse.
            resp = (ServerResponse<LinkedHashMap>) om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg;
        if (resp != null) {
            // The message key is translated and formatted with the response data. If formatting
            // throws, the unformatted translation is used instead.
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else msg = Translation.translate(resp.getMessageKey());
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null)
            msg = Translation.translate("error.server.unknown");
        else
            msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        String finalMsg = msg;
        // The alert is opened through runLater, so it runs on the JavaFX thread whichever thread
        // reported the error.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();

        });
    }

    @Override
    public void setAllowEdition(boolean allow) {
        cbType.setDisable(!allow);
        tfCode.setDisable(!allow);
        tfName.setDisable(!allow);
        ipHeight.setDisable(!allow);
        ipWidth.setDisable(!allow);
        ipLength.setDisable(!allow);
        ipWeight.setDisable(!allow);
        ipStackCount.setDisable(!allow);
        bnSave.setVisible(allow);
    }
}
