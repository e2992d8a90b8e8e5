/*
 * Drives the dialog that creates or edits an EntityType, with its code, name, dimensions, weight
 * limit, tare type and default flag. init sends a single tare-type list request, guarded by a
 * latch of one. responseDone adds the returned items, then fills the form from entityType, or
 * starts a new type with a fresh id, and keeps a snapshot in oldEntityType. handleSave runs
 * doPresaveEntityType, which validates the controls and only then copies them into a clone that is
 * posted. canBeClosed and handleClose use the snapshot to ask before changes are discarded.
 * setEntityType must be called before the load reply is handled, since a null value at that point
 * starts a new entity type.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.EntityType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.TareType;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetTareTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.PostEntityTypeRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class EntityTypeEditController implements EditController, NetworkCallback<Object> {

    /**
     * The key comes back as reqKey in responseDone and separates the tare-type load from the save
     * reply.
     */
    private static final String REQ_TARETYPE_LIST = "taretype_list";
    private static final String REQ_SAVE_ENTITYTYPE = "entitytype_save";

    @FXML public TextFieldLimited tfCode;
    @FXML public TextField tfName;
    @FXML public IntegerSpinner spLength, spWidth, spMaxHeight;
    @FXML public DoubleSpinner spMaxWeight;
    @FXML private ComboBox<TareType> cbTareType;
    @FXML private CheckBox cbDefault;
    @FXML public Button bnSave;

    private AbstractEditDialog stage;
    private EntityType entityType;
    /**
     * Snapshot of the type as filled into the form; canBeClosed compares the current form against
     * it.
     */
    private EntityType oldEntityType;

    /**
     * Counts the single outstanding load reply.
     */
    private CountDownLatch requestsToSent;

    @Override
    public Stage getStage() {
        return stage;
    }


    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        // Caps the code field at EntityType.CODE_MAX_LENGTH before any data is shown.
        tfCode.setMaxlength(EntityType.CODE_MAX_LENGTH);

        GetTareTypeListRequest tareTypeListRequest = new GetTareTypeListRequest(this
                , REQ_TARETYPE_LIST);
        // Created before makeRequest, so a reply that arrives immediately finds the latch.
        requestsToSent = new CountDownLatch(1);
        tareTypeListRequest.makeRequest();

        Platform.runLater(() -> {
            Employee emp = Session.getInstance().getEmployee();
            // Editing needs WRITE on "entitytype" and either a new type or one whose isSafeToEdit
            // is true; this runs on the JavaFX thread because it changes controls.
            setAllowEdition(emp.havePermission("entitytype", EmployeePermissions.Permission.WRITE) &&
                    (entityType == null || entityType.isSafeToEdit()));
        });
    }


    public boolean canBeClosed() {

        if(entityType == null) return true;
        EntityType et = new EntityType(entityType);
        setEntityTypeValues(et);
        if(et.equals(oldEntityType))
            return true;

        String fmt = Translation.translate("confirm.closeunsaved");
        // The prompt shows the loaded name, or an empty string if the type has none.
        String msg = String.format(fmt,entityType.getName()!=null ?entityType.getName(): "");
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg
                , ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if(alert.getResult().equals(ButtonType.YES)) {
            return true;
        }

        return false;

    }

    @Override
    public void handleSave() throws JsonProcessingException {

        // Edits go into a copy, so entityType and the snapshot stay as loaded if validation fails
        // or the server rejects the save.
        EntityType et = new EntityType(entityType);
        if(!doPresaveEntityType(et)) {
            return;
        }

        PostEntityTypeRequest req = new PostEntityTypeRequest(et, this
                , REQ_SAVE_ENTITYTYPE);
        req.makeRequest();
    }

    /**
     * Sets all inputs to entitytype
     * @param et entity type to fill with the input values
     */
    private void setEntityTypeValues(EntityType et) {
        // Blank or whitespace-only text is stored as null; other text is trimmed, so " Pallet "
        // becomes "Pallet".
        if(tfCode.getText()!=null && !tfCode.getText().trim().equals("")) {
            et.setCode(tfCode.getText().trim());
        } else {
            et.setCode(null);
        }
        if(tfName.getText()!=null && !tfName.getText().trim().equals("")) {
            et.setName(tfName.getText().trim());
        } else {
            et.setName(null);
        }
        // Spinner values are copied as they are, including null when a spinner is empty.
        // doPresaveEntityType rejects that case before saving, but canBeClosed copies it
        // unchecked.
        et.setLength(spLength.getValue());
        et.setWidth(spWidth.getValue());
        et.setMaxHeigth(spMaxHeight.getValue());
        et.setMaxWeigth(spMaxWeight.getValue());
        et.setTareType(cbTareType.getValue());
        et.setDefaultType(cbDefault.isSelected());
    }


    /**
     * Checks values of all input element and makes pre EntityType save operations
     * Shows errors to user
     * @return true if all values has set correctly
     */
    private boolean doPresaveEntityType(EntityType et) {
        // Checks run in form order and stop at the first empty input, which gets the error message
        // and the focus. For example, with both name and length empty, only the name error
        // appears.
        if(tfCode.getText()==null || tfCode.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty")
                    , Translation.translate("entitytype.code"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfCode.requestFocus();
            return false;
        }

        if(tfName.getText()==null || tfName.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty")
                    , Translation.translate("entitytype.name"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfName.requestFocus();
            return false;
        }

        if(spLength.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty")
                    , Translation.translate("entitytype.length"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            spLength.requestFocus();
            return false;
        }

        if(spWidth.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty")
                    , Translation.translate("entitytype.width"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            spWidth.requestFocus();
            return false;
        }

        if(spMaxHeight.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty")
                    , Translation.translate("entitytype.maxheigth"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            spMaxHeight.requestFocus();
            return false;
        }

        if(spMaxWeight.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty")
                    , Translation.translate("entitytype.maxweigth"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            spMaxWeight.requestFocus();
            return false;
        }

        if(cbTareType.getValue() == null || cbTareType.getValue().equals("")) {
            String msg = String.format(Translation.translate("error.notempty")
                    , Translation.translate("entitytype.taretype"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbTareType.requestFocus();
            return false;
        }

        // The copy is filled only after every check has passed, so a rejected form leaves et
        // untouched.
        setEntityTypeValues(et);

        return true;
    }

    @Override
    public void handleClose() {
        if(canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if(reqKey.equals(REQ_TARETYPE_LIST)) {
            List<TareType> tareTypeList = (List<TareType>) resultInstance;

            // Items are added on the JavaFX thread in list order. This runnable is posted before
            // countDown, so it runs ahead of the fill runnable, and the stored tare type can be
            // selected from the loaded items.
            Platform.runLater(() -> {
                for(int i=0; i<tareTypeList.size(); i++) {
                    cbTareType.getItems().add(tareTypeList.get(i));
                }
            });

            System.out.println("Tare types loaded");
            requestsToSent.countDown();
        }

        // Sets the OK result before closing, then notifies the update endpoint with "entitytype"
        // on the JavaFX thread.
        if(REQ_SAVE_ENTITYTYPE.equals(reqKey)) {
            oldEntityType = new EntityType(entityType);
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("entitytype");
                stage.close();
            });
            return;
        }

        try {
            // The load reply has already brought the latch to zero just above, so for it this
            // returns at once. Only a reply with another key waits here, for up to 15 seconds, and
            // the result is ignored.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // There is no once-only flag here, so every reply that reaches this point refills the form
        // from entityType and takes the snapshot again.
        Platform.runLater(() -> {
            if(entityType!=null) {
                stage.setMainTitleText(entityType.getName());

                tfCode.setText(entityType.getCode());
                tfName.setText(entityType.getName());
                // Spinner values are set through their value factories, which hold each spinner's
                // current value.
                spLength.getValueFactory().setValue(entityType.getLength());
                spWidth.getValueFactory().setValue(entityType.getWidth());
                spMaxHeight.getValueFactory().setValue(entityType.getMaxHeigth());
                spMaxWeight.getValueFactory().setValue(entityType.getMaxWeigth());
                cbTareType.getSelectionModel().select(entityType.getTareType());
                cbDefault.setSelected(entityType.isDefaultType());
            } else {
                //New entity type
                entityType = new EntityType();
                // A new type gets only a random id; its other fields keep whatever EntityType's
                // no-argument constructor gives them.
                entityType.setId(UUID.randomUUID());
            }

            // Taken after filling, so canBeClosed compares later edits against the values just
            // loaded.
            oldEntityType = new EntityType(entityType);
        });
    }

    @Override
    public void responseError(int status, String errorBody, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(errorBody, ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        // A parsed body is shown as the translation of its message key. A body that cannot be
        // parsed is shown as it is, and a null body falls back to the generic unknown-error text.
        String msg = resp != null ? Translation.translate(resp.getMessageKey()) : errorBody != null ? errorBody : Translation.translate("error.server.unknown");
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @Override
    public void setAllowEdition(boolean allow) {
        // Disables every input and hides the save button, leaving the dialog view-only apart from
        // closing.
        tfCode.setDisable(!allow);
        tfName.setDisable(!allow);
        spLength.setDisable(!allow);
        spWidth.setDisable(!allow);
        spMaxHeight.setDisable(!allow);
        spMaxWeight.setDisable(!allow);
        cbTareType.setDisable(!allow);
        cbDefault.setDisable(!allow);
        bnSave.setVisible(allow);
    }
}
