/*
 * Drives the dialog that creates or edits one packing type; setPackingType must be called before
 * init. init fills the list-type combo with translated entries, then either loads the given record
 * into the fields or asks the server for the next number. oldPackingType is a baseline copy, and
 * canBeClosed applies the form to a fresh copy and compares it with that baseline to decide
 * whether to ask about unsaved changes. handleSave validates the form and posts a filled copy;
 * only when the server confirms does responseDone write the values into packingType, reset the
 * baseline, send a "packingtype" message through the session's update endpoint and close the
 * dialog.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ListecsPackingType;
import com.ralderia.wms.common.model.PackingType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetPackingTypeNextNumberListRequest;
import com.ralderia.wms.wmsclient.net.request.PostPackingTypeRequest;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class PackingTypeEditController implements EditController, NetworkCallback<Object> {

    /**
     * Request keys are echoed back to responseDone so it can tell the number reply from the save
     * reply.
     */
    private static final String REQ_PACKINGTYPE_NEXTNUMBER = "packingtype_nextnumber";
    private static final String REQ_SAVE_PACKING_TYPE = "packing_type_save";

    @FXML
    public TextField tfName;
    @FXML
    public IntegerSpinner ipNumber;
    @FXML
    public ComboBox<ListecsPackingType> cbListescPackingType;
    @FXML
    public TextArea taComments;
    @FXML
    public Button bnSave;

    private AbstractEditDialog stage;
    private PackingType packingType;
    private PackingType oldPackingType;
    /**
     * Counts outstanding requests for a new record. It is set to 1 only when init sends the
     * next-number request, counted down when that reply arrives, and left null when an existing
     * record is edited.
     */
    private CountDownLatch requestsToSent;

    public Stage getStage() {
        return stage;
    }

    public void setPackingType(PackingType packingType) {
        this.packingType = packingType;
    }

    public void init(AbstractEditDialog stage) {
        this.stage = stage;

        cbListescPackingType.getItems().addAll(ListecsPackingType.values());
        // The drop-down cells and the button cell both show the translation of each type's display
        // key, so the closed combo and its list read the same; empty cells show no text.
        cbListescPackingType.setCellFactory(param -> new ListCell<ListecsPackingType>() {
            @Override
            protected void updateItem(ListecsPackingType item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });
        cbListescPackingType.setButtonCell(new ListCell<ListecsPackingType>() {
            @Override
            protected void updateItem(ListecsPackingType item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });

        if(packingType != null) {
            stage.setMainTitleText(packingType.getName());
        }

        // A new record has no packingType yet; responseDone creates it once the number arrives.
        // For an existing record the fields are filled and the baseline copy is taken at once.
        if(packingType == null) {
            GetPackingTypeNextNumberListRequest packingTypeNextNumberRequest = new GetPackingTypeNextNumberListRequest(this, REQ_PACKINGTYPE_NEXTNUMBER);
            requestsToSent = new CountDownLatch(1);
            packingTypeNextNumberRequest.makeRequest();
        } else {
            ipNumber.getValueFactory().setValue(packingType.getNumber());
            tfName.setText(packingType.getName());
            taComments.setText(packingType.getComments() != null ? packingType.getComments() : "");
            cbListescPackingType.getSelectionModel().select(packingType.getListecsPackingType());
            oldPackingType = new PackingType(packingType);
        }

        // WRITE permission on the "packingtype" model is checked and applied on the JavaFX thread
        // after init returns.
        Platform.runLater(() -> {
            Employee emp = Session.getInstance().getEmployee();
            setAllowEdition(emp.havePermission("packingtype", EmployeePermissions.Permission.WRITE));
        });
    }

    /**
     * A new record whose number has not arrived yet closes without asking. Otherwise the form is
     * applied to a copy and compared with the baseline using PackingType.equals: typing the name
     * "Box" into a new record differs from the baseline's null name and brings up the YES/NO
     * prompt, while comments made only of blanks do not, since they are stored as null.
     */
    public boolean canBeClosed() {
        if (packingType == null) return true;
        PackingType pt = new PackingType(packingType);
        setPackingTypeValues(pt);
        if(pt.equals(oldPackingType)) {
            return true;
        }
        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, packingType.getName() != null ? packingType.getName() : "");
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if(alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        // The post carries a copy, so packingType and the baseline stay unchanged until the server
        // confirms the save.
        PackingType pt = new PackingType(packingType);
        if(!doPresavePackingType(pt)) {
            return;
        }

        PostPackingTypeRequest req = new PostPackingTypeRequest(pt, this, REQ_SAVE_PACKING_TYPE);
        req.makeRequest();
    }

    /**
     * Copies the form into pt. Name and comments are trimmed, and empty or whitespace-only text
     * becomes null, so "  " and an empty field count as the same value.
     */
    private void setPackingTypeValues(PackingType pt) {
        pt.setNumber(ipNumber.getValue());
        if(tfName.getText() != null && !tfName.getText().trim().equals("")) {
            pt.setName(tfName.getText().trim());
        } else {
            pt.setName(null);
        }
        if(taComments.getText() != null && !taComments.getText().trim().equals("")) {
            pt.setComments(taComments.getText().trim());
        } else {
            pt.setComments(null);
        }
        pt.setListecsPackingType(cbListescPackingType.getValue());
    }

    /**
     * Checks number, name and list type in that order; the first one missing gets a translated
     * "not empty" error and the focus, and false stops the save. Values are written into pt only
     * when all three are present.
     */
    private boolean doPresavePackingType(PackingType pt) {
        if(ipNumber.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("packingtype.number") );
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            ipNumber.requestFocus();
            return false;
        }

        if(tfName.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("packingtype.name") );
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfName.requestFocus();
            return false;
        }

        if(cbListescPackingType.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("productselectionaddress.classaddress") );
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbListescPackingType.requestFocus();
            return false;
        }

        setPackingTypeValues(pt);
        return true;
    }

    /**
     * Sets the CANCEL result and closes only if canBeClosed allows it, which may mean asking the
     * user.
     */
    public void handleClose() {
        if(canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    public void responseDone(Object resultInstance, String reqKey) {
        // The number is set on the JavaFX thread, but the latch is counted down on the calling
        // thread; runLater tasks run in submission order, so the later task below reads the new
        // number from the spinner.
        if (REQ_PACKINGTYPE_NEXTNUMBER.equals(reqKey)) {
            Platform.runLater(() -> ipNumber.getValueFactory().setValue((Integer)resultInstance));
            requestsToSent.countDown();
        }
        if (REQ_SAVE_PACKING_TYPE.equals(reqKey)) {
            // The form reaches packingType and the baseline only after the server accepts the
            // save, so canBeClosed then sees no changes; the OK result is set before the dialog
            // closes.
            setPackingTypeValues(packingType);
            oldPackingType = new PackingType(packingType);
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("packingtype");
                stage.close();
            });
            return;
        }

        // Goes on only once the latch has reached zero, at which point the await below returns
        // immediately.
        if (requestsToSent.getCount() != 0) {
            return;
        }

        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Fills the fields again for an existing record or creates the new record, then takes the
        // baseline copy from whichever now exists.
        Platform.runLater(() -> {
            if(packingType != null) {
                ipNumber.getValueFactory().setValue(packingType.getNumber());
                tfName.setText(packingType.getName());
                taComments.setText(packingType.getComments() != null ? packingType.getComments() : "");
                cbListescPackingType.getSelectionModel().select(packingType.getListecsPackingType());
            } else {
                // A new record gets a random UUID and the number shown in the spinner before the
                // baseline copy is taken.
                packingType = new PackingType();
                packingType.setId(UUID.randomUUID());
                packingType.setNumber(ipNumber.getValue());
            }
            oldPackingType = new PackingType(packingType);
        });
    }

    /**
     * A JSON ServerResponse in the message gives a translated, formatted text; otherwise the plain
     * translation, the raw message or a generic error is shown in an alert owned by this dialog.
     */
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg;
        if(resp != null) {
            if(resp.getData() != null) {
                try {
                    msg = String.format(
                            Translation.translate(resp.getMessageKey()),
                            resp.getData());
                } catch(Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else if(error.getLocalizedMessage() == null && error.getMessage() == null) {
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
     * Read-only mode disables the name, comments and list type fields and hides the save button
     * rather than disabling it.
     */
    @Override
    public void setAllowEdition(boolean allow) {
        tfName.setDisable(!allow);
        taComments.setDisable(!allow);
        cbListescPackingType.setDisable(!allow);
        bnSave.setVisible(allow);
    }
}
