/*
 * Drives the dialog that creates or edits a single Entity. init sends two server loads: the
 * entity-type list and the default type. responseDone tells the replies apart by request key, and
 * both count down a shared latch. Once both have arrived, or 15 seconds have passed, the form is
 * filled on the JavaFX thread and a snapshot is kept in oldEntity. handleSave validates the form,
 * copies the entity, fills the copy from the controls and posts it. handleClose and canBeClosed
 * compare the form with the snapshot and ask before unsaved changes are dropped. setEntity must be
 * called before the load replies are handled, because a null entity at that point makes the form
 * start a new one.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.EntityType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetEntityTypeDefaultRequest;
import com.ralderia.wms.wmsclient.net.request.GetEntityTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.PostEntityRequest;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

public class EntityEditController implements EditController, NetworkCallback<Object> {

    /**
     * Each key is passed to its request and comes back as reqKey in responseDone or responseError,
     * which is how the replies are routed.
     */
    private final String REQ_ENTITY_TYPE_LIST       = "entity_type_list";
    private final String REQ_ENTITY_TYPE_DEFAULT    = "entity_type_default";
    private final String REQ_SAVE_ENTITY            = "entity_save";

    private Entity entity;
    /**
     * Snapshot taken right after the form is filled; canBeClosed compares the current form against
     * it to detect unsaved changes.
     */
    private Entity oldEntity;
    /**
     * setEntityValues takes the owner from this field, not from tfOwner, which only displays the
     * owner's text.
     */
    private Counterparty selectedOwner;
    /**
     * Counts the two outstanding load replies; init creates it with a count of 2.
     */
    private CountDownLatch requestsToSent;
    /**
     * Set on the JavaFX thread by the first fill runnable, so the fill that both load replies
     * schedule runs only once.
     */
    private volatile boolean initialized = false;
    private AbstractEditDialog stage;

    @FXML public TextFieldLimited tfCode;

    @FXML public ComboBox<EntityType> cmbType;
    private EntityType entityTypeDefault;

    @FXML public TextField tfOwner;

    @FXML public CheckBox cbTemporary;

    @FXML public Button bnOwnerChoice;

    @FXML public Button bnSave;


    @Override
    public Stage getStage() {
        return stage;
    }

    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    public void init(AbstractEditDialog stage) {

        this.stage = stage;

        GetEntityTypeListRequest etreq = new GetEntityTypeListRequest(this, REQ_ENTITY_TYPE_LIST);
        GetEntityTypeDefaultRequest entityTypeDefaultRequest =
                new GetEntityTypeDefaultRequest(this, REQ_ENTITY_TYPE_DEFAULT);
        // The latch must exist before the requests go out, since a fast reply counts it down in
        // responseDone.
        requestsToSent = new CountDownLatch(2);
        etreq.makeRequest();
        entityTypeDefaultRequest.makeRequest();

        // Runs on the JavaFX thread because it changes controls. Editing needs WRITE permission on
        // "entities" and either a new entity or one whose isSafeToEdit is true.
        Platform.runLater(()-> {
            Employee emp = Session.getInstance().getEmployee();
            setAllowEdition(emp.havePermission("entities", EmployeePermissions.Permission.WRITE) &&
                (entity == null || entity.isSafeToEdit()));
        });
    }

    public void handleOwnerChoice(ActionEvent actionEvent) {
        CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(stage.getOwner());
        dlg.showAndWait();
        // Only an OK result changes the owner. OK with no selection clears both the field and
        // selectedOwner, while closing the dialog any other way keeps the previous owner.
        if(ButtonType.OK.equals(dlg.getResult())) {
            selectedOwner = dlg.getSelectedCounterparty();
            if(selectedOwner!=null) {
                tfOwner.setText(selectedOwner.toString());
            } else {
                tfOwner.setText("");
            }
        }
    }

    @Override
    public void handleSave() throws JsonProcessingException {

        if(!validateInput()) return;

        // The entity held by the controller is not modified; the form values go into a copy, so a
        // rejected or failed save leaves entity and oldEntity as they were.
        Entity e = new Entity(entity);
        setEntityValues(e);

        PostEntityRequest req = new PostEntityRequest(e, this, REQ_SAVE_ENTITY);
        req.makeRequest();
    }

    /**
     * Checks values of all input element and makes pre Entity save operations
     * Shows errors to user
     * @return true if all values has entered correctly
     */
    private boolean validateInput() {

        // not empty entity code
        if(StringUtils.isBlank(tfCode.getText())) {

            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("entities.code"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfCode.requestFocus();
            return false;
        }

        //not empty entity type
        if(!cbTemporary.isSelected() && cmbType.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("entities.type"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cmbType.requestFocus();
            return false;
        }


        return true;
    }


    /**
     * Null code text becomes an empty string and other text is trimmed, so "  A1 " is stored as
     * "A1".
     */
    private void setEntityValues(Entity e) {
        if(tfCode.getText()!=null) {
            e.setCode(tfCode.getText().trim());
        } else {
            e.setCode("");
        }
        e.setType(cmbType.getValue());
        e.setOwner(selectedOwner);
        e.setTemporary(cbTemporary.isSelected());
    }

    @Override
    public void handleClose() {
        if(canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Check entity on changes from previous saved state
     * @return true if last saved state of entity is equal to what user sees
     */
    public boolean canBeClosed() {

        // A null entity means the load replies have not filled the form yet, so there are no edits
        // to lose.
        if(entity == null) return true;
        Entity e = new Entity(entity);
        setEntityValues(e);
        // Any difference between the form-filled copy and the snapshot, as judged by
        // Entity.equals, leads to the confirmation below.
        if(e.equals(oldEntity))
            return true;

        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt,entity.getCode()!=null ?entity.getCode(): "");
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg
                , ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if(alert.getResult().equals(ButtonType.YES)) {
            return true;
        }

        return false;
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {

        // Each load branch counts down and then falls through to the shared await and fill below;
        // only the save branch returns early.
        if(REQ_ENTITY_TYPE_LIST.equals(reqKey)) {
            List<EntityType> lst = (List<EntityType>) resultInstance;

            ObservableList<EntityType> rows = FXCollections.observableArrayList(lst);
            // Posted before countDown, so this runnable is queued ahead of the fill runnable and
            // the combo already has its items when the entity's type is selected.
            Platform.runLater(() -> cmbType.setItems(rows));
            requestsToSent.countDown();
        }

        if(REQ_ENTITY_TYPE_DEFAULT.equals(reqKey)) {
            entityTypeDefault = (EntityType) resultInstance;
            requestsToSent.countDown();
        }

        // On success the dialog sends "entities" to the update endpoint and closes on the JavaFX
        // thread; no dialog result is set on this path.
        if(REQ_SAVE_ENTITY.equals(reqKey)) {
            Platform.runLater(()-> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("entities");
                stage.close();
            });
            return;
        }

        try {
            // Blocks the calling thread until both loads have counted down or 15 seconds pass. The
            // result is ignored, so after a timeout the form is filled with whatever arrived, and
            // a new entity may get a null default type.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Platform.runLater(() -> {
            // Both load replies reach this runnable; the flag lets only the first one fill the
            // form.
            if(!initialized) {
                initialized = true;
                if(entity!=null) {
                    tfCode.setText(entity.getCode());
                    cmbType.getSelectionModel().select(entity.getType());
                    if(entity.getOwner()!=null)
                        tfOwner.setText(entity.getOwner().toString());
                    cbTemporary.setSelected(entity.isTemporary());
                } else {
                    //New entity
                    entity = new Entity();
                    // A new entity gets a random id and an empty code before the snapshot is
                    // taken, which matches what setEntityValues reads from an empty code field.
                    entity.setId(UUID.randomUUID());
                    entity.setCode("");
                    entity.setType(entityTypeDefault);
                    cmbType.getSelectionModel().select(entity.getType());
                }

                oldEntity = new Entity(entity);
                // The owner starts from the entity, so saving without opening the choice dialog
                // keeps the existing owner.
                selectedOwner = entity.getOwner();
            }
        });

    }

    @Override
    public void responseError(int status, String errorMessage, String reqKey) {
        System.out.println(errorMessage);
        ObjectMapper om = new ObjectMapper();
        try {
            // A body that is not JSON for ServerResponse is shown as it is. Without a message key,
            // the generic unknown-error text is shown.
            ServerResponse r = om.readValue(errorMessage, ServerResponse.class);
            Platform.runLater(() -> {
                String msg = Translation.translate("error.server.unknown");
                if(r!= null && r.getMessageKey()!=null) {
                    msg = Translation.translate(r.getMessageKey());
                }
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,
                        msg, ButtonType.OK);
                alert.showAndWait();
            });

        } catch (JsonProcessingException | IllegalArgumentException e) {
            // A null body falls back to the generic unknown-error text instead of showing an empty
            // alert.
            String msg = errorMessage != null ? errorMessage : Translation.translate("error.server.unknown");
            Platform.runLater(() -> new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK).showAndWait());
        }

    }

    @Override
    public void setAllowEdition(boolean allow) {
        // Disables the code and type inputs and hides the owner-choice and save buttons;
        // cbTemporary and tfOwner are left as they are.
        tfCode.setDisable(!allow);
        cmbType.setDisable(!allow);
        bnOwnerChoice.setVisible(allow);
        bnSave.setVisible(allow);
    }
}
