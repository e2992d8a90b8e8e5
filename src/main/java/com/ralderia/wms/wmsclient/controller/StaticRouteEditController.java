/*
 * JavaFX controller for a dialog that creates or edits a static route (code, name and region type)
 * and sends it to the server. init fills the form on a later FX-thread pass, either from the route
 * given to setStaticRoute or from a new route with a random id, and keeps a copy as the unchanged
 * state. canBeClosed compares form values against that copy to decide whether to ask before
 * discarding. handleSave validates the form and posts a copy of the route, and responseDone or
 * responseError handle the reply for the matching request key.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.RegionType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostStaticRouteRequest;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class StaticRouteEditController implements EditController, NetworkCallback<Object> {

    /**
     * Passed to PostStaticRouteRequest and matched in responseDone to recognise the reply to a
     * save.
     */
    private static final String REQ_SAVE_STATICROUTE = "staticroute_save";

    @FXML
    public TextFieldLimited tfCode;
    @FXML
    public TextField tfName;
    @FXML
    private ComboBox<RegionType> cbRegionType;

    @FXML
    public Button bnSave;

    private AbstractEditDialog stage;

    /**
     * Route being edited. It is null until setStaticRoute is called or the deferred block in init
     * creates a new one.
     */
    private StaticRoute staticRoute;
    /**
     * Copy taken when the form is loaded and again after a successful save. canBeClosed treats it
     * as the unchanged state.
     */
    private StaticRoute oldStaticRoute;

    public Stage getStage() {
        return stage;
    }

    public void setStaticRoute(StaticRoute staticRoute) {
        this.staticRoute = staticRoute;
    }

    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        tfCode.setMaxlength(40);

        // Deferred, so a setStaticRoute call made after init but before this task runs is still
        // seen. The combo box items are also added by then, so the select call below can find the
        // stored region type.
        Platform.runLater(() -> {
            if (staticRoute != null) {
                stage.setMainTitleText(staticRoute.getName());
                cbRegionType.getSelectionModel().select(staticRoute.getRegionType());
                tfCode.setText(staticRoute.getCode());
                tfName.setText(staticRoute.getName());
            } else {
                staticRoute = new StaticRoute();
                staticRoute.setId(UUID.randomUUID());
            }
            // Taken after a new route gets its id, so the id matches in later comparisons and does
            // not count as a change.
            oldStaticRoute = new StaticRoute(staticRoute);
        });

        cbRegionType.getItems().addAll(RegionType.values());

        // Shows translated display text in the drop-down list. The button cell below does the same
        // for the selected value shown when the list is closed.
        cbRegionType.setCellFactory(param -> new ListCell<RegionType>() {
            @Override
            protected void updateItem(RegionType item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });



        cbRegionType.setButtonCell(new ListCell<RegionType>() {
            @Override
            protected void updateItem(RegionType item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });

        // Without WRITE permission on "staticroute", the fields are disabled and the save button
        // is hidden.
        Platform.runLater(() -> {
            Employee emp = Session.getInstance().getEmployee();
            setAllowEdition(emp.havePermission("staticroute", EmployeePermissions.Permission.WRITE));
        });

    }

    public boolean canBeClosed() {
        // Works on a copy so staticRoute itself is not modified. For example, a new untouched form
        // yields null code, name and region type, the same as the snapshot, so the dialog closes
        // without asking.
        StaticRoute sr = new StaticRoute(staticRoute);
        setStaticRouteValues(sr);
        if (sr.equals(oldStaticRoute)) {
            return true;
        }
        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, sr.getName() != null ? sr.getName() : "");
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg,
                ButtonType.YES, ButtonType.NO);
        alert.showAndWait();

        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }


    public void handleSave() throws JsonProcessingException {
        // Works on a copy so a failed check or request leaves staticRoute as it was.
        StaticRoute sr = new StaticRoute(staticRoute);
        if (!doPresaveStaticRoute(sr)) {
            return;
        }

        PostStaticRouteRequest req = new PostStaticRouteRequest(sr, this, REQ_SAVE_STATICROUTE);
        req.makeRequest();
    }

    private void setStaticRouteValues(StaticRoute sr) {
        // Blank text is kept as null, as a new route holds it, so that canBeClosed finds an
        // untouched form unchanged. A save has rejected blank text first.
        sr.setCode(tfCode.getText() == null || tfCode.getText().trim().equals("") ? null : tfCode.getText().trim());
        sr.setName(tfName.getText() == null || tfName.getText().trim().equals("") ? null : tfName.getText().trim());
        sr.setRegionType(cbRegionType.getValue());
    }

    /**
     * Checks code, then name, then region type, stopping at the first empty one: it shows an error
     * naming that field and focuses it. For example, a code of "  " trims to empty and reports the
     * code field. Values are copied into sr only when all checks pass.
     */
    private boolean doPresaveStaticRoute(StaticRoute sr) {
        if (tfCode.getText() == null || tfCode.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("staticroute.code"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfCode.requestFocus();
            return false;
        }

        if (tfName.getText() == null || tfName.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("staticroute.name"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfName.requestFocus();
            return false;
        }

        if (cbRegionType.getValue() == null || cbRegionType.getValue().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("staticroute.regiontype"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbRegionType.requestFocus();
            return false;
        }
        setStaticRouteValues(sr);
        return true;
    }

    /**
     * The CANCEL result is set only when closing is allowed, so declining the confirmation keeps
     * the dialog open.
     */
    public void handleClose() {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Other request keys are ignored. After a save, it resets the snapshot, sets OK, then on the
     * FX thread sends a "staticroute" update message and closes the dialog.
     */
    public void responseDone(Object resultInstance, String reqKey) {
        if (REQ_SAVE_STATICROUTE.equals(reqKey)) {
            oldStaticRoute = new StaticRoute(staticRoute);
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("staticroute");
                stage.close();
            });
            return;
        }
    }

    /**
     * The error body is parsed as a ServerResponse, and its message key is translated before the
     * dialog is queued.
     */
    public void responseError(int status, String errorBody, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(errorBody, ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        // Uses the translated message key when the body parses. Otherwise it uses the raw body, or
        // the generic unknown-error text when the body is null.
        String msg = resp != null ? Translation.translate(resp.getMessageKey()) : errorBody != null ? errorBody : Translation.translate("error.server.unknown");
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * The save button is hidden rather than disabled, so read-only users see no save action.
     */
    public void setAllowEdition(boolean allow) {
        cbRegionType.setDisable(!allow);
        tfCode.setDisable(!allow);
        tfName.setDisable(!allow);
        bnSave.setVisible(allow);
    }
}
