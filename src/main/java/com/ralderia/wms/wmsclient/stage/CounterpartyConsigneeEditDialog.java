/*
 * Builds a non-resizable dialog for editing one CounterpartyConsignee of a given counterparty. One
 * controller call receives the consignee, the owning counterparty id and the full consignee list,
 * and then init is deferred to the JavaFX thread. The close decision is left to the controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.CounterpartyConsignee;
import com.ralderia.wms.wmsclient.controller.CounterpartyConsigneeEditController;

import java.util.ArrayList;
import java.util.UUID;

import javafx.application.Platform;
import javafx.stage.Window;

public class CounterpartyConsigneeEditDialog extends AbstractEditDialog  {

    private static double WIDTH = 420;
    private static double HEIGHT = 280;

    private final CounterpartyConsigneeEditController controller;
    private CounterpartyConsignee consignee;
    /**
     * Holds the same list reference that is handed to the controller below.
     */
    private ArrayList<CounterpartyConsignee> listConsignee;

    public CounterpartyConsigneeEditDialog(Window owner,
                                  CounterpartyConsignee consignee,
                                  UUID counterpartyId,
                                  ArrayList listConsignee){
        super(owner, WIDTH, HEIGHT);
        this.consignee = consignee;
        this.listConsignee = listConsignee;

        setResizable(false);

        controller = loader.getController();

        // All three values go in together before init, so init sees the consignee, its
        // counterparty id and the list at once.
        controller.setCounterpartyConsignee(consignee, counterpartyId, listConsignee);


        Platform.runLater(() -> {
            controller.init(this);
        });

    }



    protected String getFxmlPath() {
        return "/fxml/counterpartyconsigneeedit.fxml";
    }



    public boolean canBeClosed() {
        return controller.canBeClosed();
    }






}
