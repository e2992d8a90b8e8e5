/*
 * Fixed-size 400x300 message dialog built from a shared alert layout. It fills in a translated
 * type label with a matching style class, sets the message text, and creates one button per button
 * data. A button press stores its type as the result and closes the window. Close requests are
 * always allowed. setDefaultButtonValue finds buttons by the same id scheme that setButtons uses,
 * so it only works after setButtons has created them.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.wmsclient.config.Translation;

import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

public class AlertDialog extends AbstractEditDialog {

    private static double WIDTH = 400;
    private static double HEIGHT = 300;

    private Alert.AlertType alertType;
    private String contentText;

    public AlertDialog(Window owner, Alert.AlertType alertType, String contentText, ButtonType... buttons) {
        super(owner, WIDTH, HEIGHT);
        setResizable(false);
        setAlertType(alertType);
        setContentText(contentText);
        setButtons(buttons);
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/alertview.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return true;
    }

    public Alert.AlertType getAlertType() {
        return alertType;
    }

    /**
     * The label key is built from the enum name, for example WARNING gives "alerttype.warning".
     */
    public void setAlertType(Alert.AlertType alertType) {
        this.alertType = alertType;
        // Stays empty for an alert type not listed in the switch, such as NONE.
        String styleClass = "";
        Label label = (Label) getScene().lookup("#alertTypeLabel");
        if (label != null) {
            label.setText(Translation.translate("alerttype." + alertType.toString().toLowerCase()));
        }
        switch (alertType) {
            case INFORMATION:
                styleClass = "information";
                break;
            case WARNING:
                styleClass = "warning";
                break;
            case ERROR:
                styleClass = "error";
                break;
            case CONFIRMATION:
                styleClass = "confirmation";
                break;
        }
        // Clearing first drops the style class of any earlier type, so calling this twice leaves
        // only the newest one.
        label.getStyleClass().clear();
        label.getStyleClass().add("alert-type");
        label.getStyleClass().add(styleClass);
    }

    public String getContentText() {
        return contentText;
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
        Label label = (Label) getScene().lookup("#contentLabel");
        if (label != null) {
            label.setText(contentText);
        }
    }

    /**
     * Replaces the whole button row. If the layout has no buttonsBox, the call does nothing.
     */
    public void setButtons(ButtonType... buttons) {
        HBox hBox = (HBox) getScene().lookup("#buttonsBox");
        if (hBox == null) {
            return;
        }
        hBox.getChildren().clear();
        for (ButtonType buttonType : buttons) {
            ButtonBar.ButtonData buttonData = buttonType.getButtonData();
            // Ids come from the button data, so ButtonType.OK (OK_DONE) gets "button_ok_done".
            // CANCEL and CLOSE both carry CANCEL_CLOSE, so passing both keeps only the first.
            String id = "button_" + buttonData.toString().toLowerCase();
            // One button per button data; duplicates are skipped
            if (getScene().lookup("#" + id) == null) {
                // The translation key comes from the button type's own text, lower-cased.
                Button button = new Button(Translation.translate("buttontype." + buttonType.getText().toLowerCase()));
                ButtonBar.setButtonData(button, buttonData);
                button.setId(id);
                button.setDefaultButton(buttonData.isDefaultButton());
                button.setCancelButton(buttonData.isCancelButton());
                button.addEventHandler(ActionEvent.ACTION, ae -> {
                    // A handler that consumed the event earlier stops this one from setting the
                    // result or closing.
                    if (ae.isConsumed()) return;
                    setResult(buttonType);
                    // A programmatic close does not fire the close-request handler, so no
                    // canBeClosed check runs here.
                    close();
                });
                hBox.getChildren().add(button);
                
                // APPLY, FINISH, NEXT, OK and YES are styled as primary; CANCEL, CLOSE, NO and
                // PREVIOUS as secondary. Any other type gets neither class.
                if (buttonType.equals(ButtonType.APPLY)) {
                    button.getStyleClass().add("btn-primary");
                } else
                if (buttonType.equals(ButtonType.CANCEL)) {
                    button.getStyleClass().add("btn-secondary");
                } else
                if (buttonType.equals(ButtonType.CLOSE)) {
                    button.getStyleClass().add("btn-secondary");
                } else
                if (buttonType.equals(ButtonType.FINISH)) {
                    button.getStyleClass().add("btn-primary");
                } else
                if (buttonType.equals(ButtonType.NEXT)) {
                    button.getStyleClass().add("btn-primary");
                } else
                if (buttonType.equals(ButtonType.NO)) {
                    button.getStyleClass().add("btn-secondary");
                } else
                if (buttonType.equals(ButtonType.OK)) {
                    button.getStyleClass().add("btn-primary");
                } else
                if (buttonType.equals(ButtonType.PREVIOUS)) {
                    button.getStyleClass().add("btn-secondary");
                } else
                if (buttonType.equals(ButtonType.YES)) {
                    button.getStyleClass().add("btn-primary");
                }
            }
        }
    }

    /**
     * Toggles which button Enter activates. Turning it on also moves focus to that button.
     */
    public void setDefaultButtonValue(ButtonType buttonType, boolean value) {
        ButtonBar.ButtonData buttonData = buttonType.getButtonData();
        // The id must match the scheme used in setButtons, so the button has to exist already.
        Button button = (Button) getScene().lookup("#button_" + buttonData.toString().toLowerCase());
        button.setDefaultButton(value);
        if (value)
            button.requestFocus();
    }


}
