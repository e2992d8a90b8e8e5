/*
 * Builds a dialog for one CounterpartyAllowMoreReceipted entry, passes the existing list to the
 * controller and initialises the controller at once. Unlike most dialogs in this package, it calls
 * init synchronously inside the constructor, so the controller is ready as soon as construction
 * returns. A null entry flags the dialog as creating a new one.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.CounterpartyAllowMoreReceipted;
import com.ralderia.wms.wmsclient.controller.CounterpartyAllowMoreReceiptedEditController;

import java.util.List;

import javafx.stage.Window;

public class CounterpartyAllowMoreReceiptedEditDialog extends AbstractEditDialog {

    private static double WIDTH = 330;
    private static double HEIGHT = 220;

    private CounterpartyAllowMoreReceiptedEditController controller;

    public CounterpartyAllowMoreReceiptedEditDialog(Window owner,
                                                    CounterpartyAllowMoreReceipted allowMoreReceipted,
                                                    List<CounterpartyAllowMoreReceipted> counterpartyAllowMoreReceiptedList) {

        super(owner, WIDTH, HEIGHT);

        // A null input sets the inherited newObjectCreated flag before the controller is touched.
        if (allowMoreReceipted == null)  this.newObjectCreated = true;

        controller = loader.getController();
        controller.setCounterpartyAllowMoreReceiptedList(counterpartyAllowMoreReceiptedList);

        // Runs immediately rather than through Platform.runLater, so the list must already be set,
        // as the line above does.
        controller.init(allowMoreReceipted, this);



    }


    public CounterpartyAllowMoreReceipted getAllowMoreReceipted(){
        return controller.getAllowMoreReceipted();
    }




    protected String getFxmlPath() {
        return "/fxml/counterpartyallowmorereceiptededit.fxml";
    }


    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

}
