/*
 * Builds a non-resizable dialog for one DeliveryZone and gives it to the controller before init is
 * deferred to the JavaFX thread. The close check is left to the controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.DeliveryZone;
import com.ralderia.wms.wmsclient.controller.DeliveryZoneEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class DeliveryZoneEditDialog extends AbstractEditDialog {

    private static double WIDTH = 470;
    private static double HEIGHT = 400;


    private final DeliveryZoneEditController controller;
    private DeliveryZone deliveryZone;

    public DeliveryZoneEditDialog(Window owner,
                                      DeliveryZone deliveryZone){
        super(owner, WIDTH, HEIGHT);
        this.deliveryZone = deliveryZone;

        setResizable(false);

        controller = loader.getController();

        // Must come before init, which takes only the dialog and so gets the zone only through
        // this setter.
        controller.setDeliveryZone(deliveryZone);


        Platform.runLater(() -> {
            controller.init(this);
        });

    }



    protected String getFxmlPath() {
        return "/fxml/deliveryzoneedit.fxml";
    }



    public boolean canBeClosed() {
        return controller.canBeClosed();
    }



}
