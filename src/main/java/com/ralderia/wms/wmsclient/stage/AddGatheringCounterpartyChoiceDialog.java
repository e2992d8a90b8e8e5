/*
 * Opens a fixed-size counterparty choice window from its FXML layout, in one of two modes. In
 * storage-area mode, the controller gets the area and a null main counterparty, then is
 * initialized and refreshed. In the other mode, the controller only gets the given main
 * counterparty and is initialized. Controller setup is deferred with Platform.runLater, so it runs
 * after the constructor returns. The dialog holds a list of AddGatheringCounterparty entries that
 * callers read or replace through the getter and setter.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.AddGatheringCounterparty;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.AddGatheringCounterpartyChoiceController;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;

import java.util.List;

import javafx.application.Platform;
import javafx.stage.Window;

public class AddGatheringCounterpartyChoiceDialog extends AbstractEditDialog {
    private static double WIDTH = 1020;
    private static double HEIGHT = 690;

    private AddGatheringCounterpartyChoiceController controller;

    private List<AddGatheringCounterparty> addGatheringCounterparties;
    private ClientStorageArea storageArea;

    public AddGatheringCounterpartyChoiceDialog(Window owner, ClientStorageArea storageArea) {
        super(owner, WIDTH, HEIGHT);

        setResizable(false);

        setMainTitleText(Translation.translate("counterparties.counterpartychoice"));

        controller = loader.getController();
        // Storage-area mode sets the main counterparty to null explicitly, before any deferred
        // init runs.
        controller.setMainCounterparty(null);

        // This block runs on the JavaFX application thread after the constructor has finished, so
        // the fields below are already set. The calls go in a fixed order: setStorageArea first,
        // then init, then refreshContent.
        Platform.runLater(()-> {
            controller.setStorageArea(storageArea);
            controller.init(this);
            controller.refreshContent();
        });

        this.storageArea = storageArea;
        // The list is seeded from the storage area here; in the other constructor this field stays
        // null until the setter is called.
        this.addGatheringCounterparties = storageArea.getAddGatheringCounterparties();

    }

    public AddGatheringCounterpartyChoiceDialog(Window owner, Counterparty mainCounterparty) {
        super(owner, WIDTH, HEIGHT);

        setResizable(false);

        setMainTitleText(Translation.translate("counterparties.counterpartychoice"));

        controller = loader.getController();
        controller.setMainCounterparty(mainCounterparty);

        // Only init is deferred in this mode; no storage area is given and no refresh is
        // requested.
        Platform.runLater(()-> {
            controller.init(this);
        });
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/addgatheringcounterpartychoice.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

    /**
     * Returns the field's reference as is, without copying it.
     */
    public List<AddGatheringCounterparty> getAddGatheringCounterparties() {
        return addGatheringCounterparties;
    }

    public void setAddGatheringCounterparties(List<AddGatheringCounterparty> addGatheringCounterparties) {
        this.addGatheringCounterparties = addGatheringCounterparties;
    }

}
