/*
 * Edits one entity that belongs to a document order, inside a dialog. init sends two asynchronous
 * requests, one for the list of entity types and one for the default type, and both share a latch
 * with a count of two. When the replies arrive, a one-time JavaFX step fills the form from the
 * given entity, or builds a new entity with a random id and the default type, and keeps a copy as
 * a snapshot. handleOk runs the checks, writes the form values into the entity and closes the
 * dialog with OK. handleCancel and canBeClosed compare a filled copy with the snapshot so they can
 * ask about unsaved changes.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.EntityType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetEntityTypeDefaultRequest;
import com.ralderia.wms.wmsclient.net.request.GetEntityTypeListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocOrderEntityEditController implements EditDialogController<Entity>, NetworkCallback<Object> {

    /**
     * Each request carries one of these keys, and the key comes back in responseDone or
     * responseError so the controller can tell which reply arrived.
     */
    private final String REQ_ENTITY_TYPE_LIST = "entity_type_list";
    private final String REQ_ENTITY_TYPE_DEFAULT = "entity_type_default";

    private final Logger logger = LoggerFactory.getLogger(DocOrderEntityEditController.class);

    /**
     * The hosting dialog is set in init, owns every alert shown here, and is closed with an OK or
     * CANCEL result.
     */
    private AbstractEditDialog stage;

    public Stage getStage() {
        return stage;
    }

    @FXML
    public TextFieldLimited tfCode;
    @FXML
    public ComboBox<EntityType> cmbType;
    @FXML
    public TextField tfOwner;
    @FXML
    public Button bnOwnerChoice;

    @FXML
    public Button bnSave;

    /**
     * A null entity given to init means a new entity is being created; the one-time fill in
     * responseDone replaces it with a fresh Entity.
     */
    private Entity entity;
    /**
     * This snapshot is taken once, when the form is filled; canBeClosed compares against it to
     * detect unsaved edits.
     */
    private Entity oldEntity;
    /**
     * These are the other entities of the same order, used to check that codes are unique.
     * checkEntities iterates this list, so it must be set before OK is handled.
     */
    private List<Entity> docOrderEntitiesList;
    private EntityType entityTypeDefault;
    /**
     * Holds the owner loaded from the entity or picked in the choice dialog; setEntityValues
     * writes it as is, even when it is null.
     */
    private Counterparty selectedOwner;

    /**
     * Counts the startup requests still outstanding; each reply or error counts it down once.
     */
    private CountDownLatch requestsToSent;
    private volatile boolean initialized = false;

    /**
     * This flag is read inside the task that init queues on the FX thread, so setDisable must be
     * called before that task runs.
     */
    private boolean disable;

    public void setDocOrderEntitiesList(List<Entity> docOrderEntitiesList) {
        this.docOrderEntitiesList = docOrderEntitiesList;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public void init(Entity entity, AbstractEditDialog stage) {
        this.entity = entity;
        this.stage = stage;

        GetEntityTypeListRequest entityTypeListRequest = new GetEntityTypeListRequest(this,
                REQ_ENTITY_TYPE_LIST);
        GetEntityTypeDefaultRequest entityTypeDefaultRequest = new GetEntityTypeDefaultRequest(this,
                REQ_ENTITY_TYPE_DEFAULT);
        // The latch has to exist before makeRequest, because a reply can arrive and count it down
        // at any time after the request is sent.
        requestsToSent = new CountDownLatch(2); //If more requests is added increase this number
        entityTypeListRequest.makeRequest();
        entityTypeDefaultRequest.makeRequest();

        // The disable flag is applied later on the JavaFX thread, because that is where controls
        // may be changed.
        Platform.runLater(() -> {
            setAllowEdition(!disable);
        });
    }

    /**
     * Only an OK result changes the selection. OK with nothing picked clears both the owner field
     * and selectedOwner.
     */
    public void handleOwnerChoice(ActionEvent actionEvent) {
        CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(stage.getOwner());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            selectedOwner = dlg.getSelectedCounterparty();
            if (selectedOwner != null)
                tfOwner.setText(selectedOwner.toString());
            else
                tfOwner.setText("");
        }
    }

    /**
     * Compares the trimmed code with each sibling's code and skips the sibling whose id equals the
     * edited entity's id, so keeping an unchanged code is allowed. For example, typing " A1 "
     * collides with a sibling whose code is "A1". The first collision shows an error and returns
     * false; an empty list returns true.
     */
    private boolean checkEntities() {
        String code = tfCode.getText().trim();
        Entity e;

        for (Iterator<Entity> it = docOrderEntitiesList.iterator(); it.hasNext();) {
            e = it.next();
            if (!e.getId().equals(entity.getId())) {  //"Not itself"
                if (Objects.equals(e.getCode(), code)) {
                    String msg;
                    msg = Translation.translate("error.notunique.entity.docorder.code");
                    AlertDialog alert = new AlertDialog(stage, AlertType.ERROR, msg, ButtonType.OK);
                    alert.showAndWait();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks run in this order: blank code, missing type, duplicate code. Each failure shows an
     * alert and stops. Values are copied into the entity only when every check passes, so a
     * rejected OK leaves the entity untouched.
     */
    private boolean validateInput() {
        if (StringUtils.isBlank(tfCode.getText())) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("entities.code"));
            AlertDialog alert = new AlertDialog(stage, AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfCode.requestFocus();
            return false;
        }
        if (cmbType.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("entities.type"));
            AlertDialog alert = new AlertDialog(stage, AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cmbType.requestFocus();
            return false;
        }
        if (!checkEntities()) {
            return false;
        }
        setEntityValues(entity);
        return true;
    }

    /**
     * A null text is stored as an empty string, and any other text is stored trimmed.
     */
    private void setEntityValues(Entity e) {
        if (tfCode.getText() != null)
            e.setCode(tfCode.getText().trim());
        else
            e.setCode("");
        e.setType(cmbType.getValue());
        e.setOwner(selectedOwner);
    }

    @Override
    public void handleOk(ActionEvent actionEvent) {
        // When validateInput succeeds, the entity already holds the form values, so the caller can
        // read them through getEntity after the OK result.
        if (!validateInput())
            return;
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

    @Override
    public boolean canBeClosed() {
        // Works on a copy so that asking whether to close never modifies the edited entity. If the
        // form was never filled, oldEntity is still null, the copy cannot equal it, and the user
        // is asked; a new entity that was never filled has nothing to lose.
        if (entity == null) return true;
        Entity e = new Entity(entity);
        setEntityValues(e);
        if (e.equals(oldEntity))
            return true;

        String fmt = Translation.translate("confirm.closeunsaved");
        // The prompt shows the entity's stored code, not the code typed into the form; a null code
        // shows as an empty string.
        String msg = String.format(fmt, entity.getCode() != null ? entity.getCode() : "");
        AlertDialog alert = new AlertDialog(stage, AlertType.CONFIRMATION, msg,ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if(alert.getResult().equals(ButtonType.YES))
            return true;
        else
            return false;
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (REQ_ENTITY_TYPE_LIST.equals(reqKey)) {
            List<EntityType> entityTypes = (List) resultInstance;
            ObservableList<EntityType> rows = FXCollections.observableArrayList(entityTypes);
            // The combo box items are set through runLater so the control is only changed on the
            // JavaFX application thread.
            Platform.runLater(() -> cmbType.setItems(rows));
            requestsToSent.countDown();
        }
        if (REQ_ENTITY_TYPE_DEFAULT.equals(reqKey)) {
            entityTypeDefault = (EntityType) resultInstance;
            requestsToSent.countDown();
        }
        try {
            // Waits at most 15 seconds for the other reply. The result of the wait is ignored, so
            // after a timeout the form is filled anyway, possibly without the default type.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Platform.runLater(() -> {
            // Both callbacks queue this block, and the flag lets only the first one to run fill
            // the form.
            if (!initialized) {  //form is filled only once, after all requests are done
                initialized = true;
                if (entity != null) {
                    tfCode.setText(entity.getCode());
                    cmbType.getSelectionModel().select(entity.getType());
                    if (entity.getOwner() != null)
                        tfOwner.setText(entity.getOwner().toString());
                    selectedOwner = entity.getOwner();

                    tfCode.setDisable(true);  //Code of an existing entity can't be changed
                } else {
                    // The random UUID gives the new entity an id, so the id comparison in
                    // checkEntities can skip it. The code starts empty and the type is the default
                    // fetched from the server.
                    entity = new Entity();
                    entity.setId(UUID.randomUUID());
                    entity.setCode("");
                    entity.setType(entityTypeDefault);
                    cmbType.getSelectionModel().select(entity.getType());
                }
                // A copy is stored, so later edits to the entity do not change the snapshot.
                oldEntity = new Entity(entity);
            }
        });
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        requestsToSent.countDown();
        ObjectMapper objectMapper = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = objectMapper.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            //not a server response, the raw error message is shown below
        }

        String msg;
        if (resp != null){
            if(resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else
                msg = Translation.translate(resp.getMessageKey());
        } else {
            if (error.getLocalizedMessage() == null && error.getMessage() == null)
                msg = Translation.translate("error.server.unknown");
            else
                msg = error.getLocalizedMessage() != null? error.getLocalizedMessage():error.getMessage();
        }

        // The message is copied into an effectively final variable so the lambda below can capture
        // it.
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Disables the type box and hides the save and owner buttons when editing is not allowed. The
     * code field is not touched here.
     */
    public void setAllowEdition(boolean allow){
        cmbType.setDisable(!allow);
        bnSave.setVisible(allow);

        bnOwnerChoice.setVisible(allow);
    }
}
