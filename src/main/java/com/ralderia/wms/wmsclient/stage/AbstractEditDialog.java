/*
 * Base for modal dialogs whose content comes from an FXML layout chosen by the subclass, loaded
 * with the translation bundle. Construction loads the layout, fixes the given size as both the
 * starting and the minimum size, and routes window close requests through the subclass's
 * canBeClosed check. Subclasses take the FXML controller from the loader field after super()
 * returns. Callers read getResult once the dialog has closed.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.wmsclient.config.Settings;
import com.ralderia.wms.wmsclient.config.Translation;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;
import javafx.stage.Window;

public abstract class AbstractEditDialog extends CustomTitleStage implements ResultableDialog {
    protected FXMLLoader loader;
    /**
     * Defaults to CANCEL, so a dialog dismissed without any button press reports a cancel.
     */
    private ButtonType result = ButtonType.CANCEL;
    protected boolean newObjectCreated = false;

    /**
     * Runs inside the superclass constructor, so getFxmlPath is called before any subclass
     * instance field is assigned and must not depend on one.
     */
    private void createDialog(Window owner, double width, double height, boolean resizable) {
        setTitleText("SMK WMS");
        loader = new FXMLLoader(
                getClass().getResource(getFxmlPath()),
                Translation.getBundle()
        );
        Parent root = null;
        try {
            root = loader.load();
        } catch (Exception exception) {
            // A missing or broken layout aborts construction, and the half-built dialog is never
            // returned to the caller.
            throw new RuntimeException(exception);
        }
        getIcons().add(Settings.getInstance().getIcon());
        initOwner(owner);
        initModality(Modality.WINDOW_MODAL);
        setWidth(width);
        setHeight(height);
        // With the minimum equal to the starting size, even a resizable dialog can only grow. For
        // example, 900x740 can become larger but never smaller.
        setMinWidth(width);
        setMinHeight(height);
        setResizable(resizable);
        Scene scene = new Scene(root);
        setScene(scene);
        createStage(false);
        // Keep the dialog open while the subclass refuses to close
        setOnCloseRequest(ev -> {
            if (!canBeClosed()) {
                ev.consume();
            }
        });
    }

    public AbstractEditDialog(Window owner, double width, double height) {
        createDialog(owner, width, height, false);
    }

    public AbstractEditDialog(Window owner, double width, double height, boolean resizable) {
        createDialog(owner, width, height, resizable);
    }

    protected abstract String getFxmlPath();

    @Override
    public ButtonType getResult() {
        return result;
    }

    @Override
    public void setResult(ButtonType resultButton) {
        result = resultButton;
    }

    public boolean isNewObjectCreated() {
        return newObjectCreated;
    }

    public abstract boolean canBeClosed();
}
