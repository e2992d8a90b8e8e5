/*
 * Opens a dialog to customize one AddGatheringCounterparty entry, built from its FXML layout with
 * the four-argument superclass constructor. The controller receives the entry and this dialog in a
 * deferred init call, and it decides whether the dialog may close.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.AddGatheringCounterparty;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.AddGatheringCounterpartyEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class AddGatheringCounterpartyEditDialog extends AbstractEditDialog {
    private static double WIDTH = 600;
    private static double HEIGHT = 270;

    private AddGatheringCounterpartyEditController controller;
    private AddGatheringCounterparty addGatheringCounterparty;

    public AddGatheringCounterpartyEditDialog(Window owner, AddGatheringCounterparty addGatheringCounterparty) {
        super(owner, WIDTH, HEIGHT, true);

        setMainTitleText(Translation.translate("storagearea.addgathering.customize"));

        controller = loader.getController();
        // The call is deferred to the JavaFX application thread, so init runs only after the
        // constructor has stored the entry in its field.
        Platform.runLater(()-> controller.init(addGatheringCounterparty, this));
        this.addGatheringCounterparty = addGatheringCounterparty;

    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/addgatheringcounterpartyedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

}
