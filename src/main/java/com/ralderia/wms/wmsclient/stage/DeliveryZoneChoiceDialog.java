/*
 * Shows a fixed-size dialog, with a translated heading, for choosing a DeliveryZone. init and then
 * refreshContent are deferred to the JavaFX thread, and the controller answers both the choice and
 * the close check.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.DeliveryZone;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.DeliveryZoneChoiceController;

import javafx.application.Platform;
import javafx.stage.Window;

public class DeliveryZoneChoiceDialog extends AbstractEditDialog {

    private static double WIDTH = 1020;
    private static double HEIGHT = 690;

    private DeliveryZoneChoiceController controller;

    public DeliveryZoneChoiceDialog(Window owner){
        super(owner, WIDTH, HEIGHT);

        setResizable(false);
        setMainTitleText(Translation.translate("deliveryzone.choice"));

        controller = loader.getController();

        // init must precede refreshContent so the controller holds the dialog before its content
        // is refreshed.
        Platform.runLater(() -> {
            controller.init(this);
            controller.refreshContent();
        });

    }

    protected   String  getFxmlPath() {
        return "/fxml/deliveryzonechoice.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

    /**
     * Read from the controller at the time of the call.
     */
    public DeliveryZone getSelectedDeliveryZone(){
        return controller.getSelectedDeliveryZone();
    }

}
