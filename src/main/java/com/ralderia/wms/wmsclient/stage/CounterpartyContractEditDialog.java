/*
 * Builds a non-resizable dialog for one CounterpartyContract. Before a deferred init, the
 * controller receives the contract, its counterparty id and that counterparty's contract list. The
 * edited contract is read back through getContract, which also logs it at debug level when
 * present. Closing is decided by the controller's canBeClosed.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.CounterpartyContract;
import com.ralderia.wms.wmsclient.controller.CounterpartyContractEditController;

import java.util.List;
import java.util.UUID;

import javafx.application.Platform;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CounterpartyContractEditDialog extends AbstractEditDialog {

    private static double WIDTH = 670;
    private static double HEIGHT = 390;

    private final CounterpartyContractEditController controller;

    /**
     * One logger per dialog instance, used only by getContract.
     */
    private final Logger logger = LoggerFactory.getLogger(CounterpartyContractEditDialog.class);


    private CounterpartyContract contract;


    public CounterpartyContractEditDialog(Window owner,
                                      CounterpartyContract contract,
                                      UUID counterpartyId,
                                      List<CounterpartyContract> counterpartyContractList){

        super(owner, WIDTH, HEIGHT);

        this.contract = contract;

        setResizable(false);

        controller = loader.getController();

        // The contract and id are set before the list, and both calls complete before the deferred
        // init.
        controller.setCounterpartyContract(contract, counterpartyId);
        controller.setCounterpartyContractList(counterpartyContractList);

        Platform.runLater(() -> {
            controller.init(this);
        });

    }


    @Override
    protected String getFxmlPath() {
        return "/fxml/counterpartycontractedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

    /**
     * Calls controller.getContract() up to three times: once to test for null, once to log its
     * toString, and once for the return value. A null contract is returned without logging.
     */
    public CounterpartyContract getContract() {

        if (controller.getContract() != null){
            logger.debug(controller.getContract().toString());
        }

        return controller.getContract();
    }
}
