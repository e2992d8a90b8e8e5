/*
 * Shows a fixed-size dialog for picking a Counterparty, optionally with a main counterparty. Both
 * constructors set the translated heading and give the controller its main counterparty. They then
 * defer init, followed by refreshContent, to the JavaFX thread. The pick is read back with
 * getSelectedCounterparty.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.CounterpartyChoiceController;

import javafx.application.Platform;
import javafx.stage.Window;

public class CounterpartyChoiceDialog extends AbstractEditDialog {
    private static double WIDTH = 1020;
    private static double HEIGHT = 690;

    private CounterpartyChoiceController controller;


    /**
     * Passes null as the main counterparty explicitly, which behaves like calling the two-argument
     * constructor with null.
     */
    public CounterpartyChoiceDialog(Window owner){
        super(owner, WIDTH, HEIGHT);

        setResizable(false);
        setMainTitleText(Translation.translate("counterparties.counterpartychoice"));

        controller = loader.getController();

        controller.setMainCounterparty(null);

        // init comes first so the controller holds its dialog before refreshContent runs.
        Platform.runLater(() -> {
            controller.init(this);
            controller.refreshContent();
        });

    }


    /**
     * Takes the same steps as the one-argument constructor, except that the supplied main
     * counterparty goes to the controller before the deferred init.
     */
    public CounterpartyChoiceDialog(Window owner, Counterparty mainCounterparty){
        super(owner, WIDTH, HEIGHT);

        setResizable(false);
        setMainTitleText(Translation.translate("counterparties.counterpartychoice"));

        controller = loader.getController();

        controller.setMainCounterparty(mainCounterparty);

        Platform.runLater(() -> {
            controller.init(this);
            controller.refreshContent();
        });

    }

    protected String getFxmlPath() {
        return "/fxml/counterpartychoice.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

    /**
     * Asks the controller each time, so the value is whatever it reports at the moment of the
     * call.
     */
    public Counterparty getSelectedCounterparty(){
        return controller.getSelectedCounterparty();
    }
}
