/*
 * Shows a non-resizable dialog from the importerrorslist layout that displays errors passed in as
 * a single string. The string reaches the controller right away, before the deferred init call.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.wmsclient.controller.ImportErrorListController;

import javafx.application.Platform;
import javafx.stage.Window;

public class ImportErrorListDialog extends AbstractEditDialog {
    private static double WIDTH = 800;
    private static double HEIGHT = 400;

    private final ImportErrorListController controller;

    private String errorsList;

    public ImportErrorListDialog(Window owner, String errorsList) {
        super(owner, WIDTH, HEIGHT, true);

        this.errorsList = errorsList;

        setResizable(false);

        controller = loader.getController();
        // This is set synchronously, so the text is already on the controller when init runs later
        // through Platform.runLater.
        controller.setErrorsList(errorsList);
        Platform.runLater(()-> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/importerrorslist.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
}
