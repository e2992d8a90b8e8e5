/*
 * Builds a non-resizable dialog for one DeliveryType and sets it on the controller before
 * deferring init to the JavaFX thread. The controller decides whether the dialog may close.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.DeliveryType;
import com.ralderia.wms.wmsclient.controller.DeliveryTypeEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class DeliveryTypeEditDialog extends AbstractEditDialog {

    private static double WIDTH = 450;
    private static double HEIGHT = 220;


    private final DeliveryTypeEditController controller;
    private DeliveryType deliveryType;

    public DeliveryTypeEditDialog(Window owner,
                                      DeliveryType deliveryType){
        super(owner, WIDTH, HEIGHT);
        this.deliveryType = deliveryType;

        setResizable(false);

        controller = loader.getController();

        // Set synchronously, so init, which receives only the dialog, finds the delivery type
        // already in place.
        controller.setDeliveryType(deliveryType);


        Platform.runLater(() -> {
            controller.init(this);
        });

    }



    protected String getFxmlPath() {
        return "/fxml/deliverytypeedit.fxml";
    }



    public boolean canBeClosed() {
        return controller.canBeClosed();
    }



}
