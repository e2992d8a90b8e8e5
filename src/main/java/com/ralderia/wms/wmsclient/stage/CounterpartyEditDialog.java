/*
 * Builds the dialog for a Counterparty using the four-argument base constructor, without switching
 * resizing off. The counterparty is set on the controller before init is deferred to the JavaFX
 * thread, and the close check is left to the controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.wmsclient.controller.CounterpartyEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class CounterpartyEditDialog extends AbstractEditDialog {

    private static double WIDTH = 700;
    private static double HEIGHT = 750;

    private final CounterpartyEditController controller;
    private Counterparty counterparty;

    public CounterpartyEditDialog(Window owner, Counterparty counterparty){
        super(owner, WIDTH, HEIGHT, true );
        this.counterparty = counterparty;

        controller = loader.getController();

        // Set synchronously so it is in place when the deferred init runs.
        controller.setCounterparty(counterparty);


        Platform.runLater(() -> {
            controller.init(this);
        });

    }



    protected String getFxmlPath() {
        return "/fxml/counterpartyedit.fxml";
    }



    public boolean canBeClosed() {
        return controller.canBeClosed();
    }



}
