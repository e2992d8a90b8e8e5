/*
 * Builds a non-resizable dialog for one CorrectionItem. Before a deferred init, the controller
 * receives the other correction items, the task order items and a disable flag. A null item marks
 * the dialog as creating a new record. The caller reads the outcome through getCorrectionItem and
 * the close check through canBeClosed, and the controller answers both.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.CorrectionItem;
import com.ralderia.wms.common.model.TaskOrderItem;
import com.ralderia.wms.wmsclient.controller.CorrectionItemEditController;

import java.util.List;

import javafx.application.Platform;
import javafx.stage.Window;

public class CorrectionItemEditDialog extends AbstractEditDialog {

    private static double WIDTH = 450;
    private static double HEIGHT = 230;

    private final CorrectionItem correctionItem;
    private final CorrectionItemEditController controller;


    public CorrectionItemEditDialog(Window owner,
                                    CorrectionItem correctionItem,
                                    List<CorrectionItem> correctionItemList,
                                    List<TaskOrderItem> taskOrderItemList,
                                    boolean disable
    ){
        super(owner, WIDTH, HEIGHT);
        this.correctionItem = correctionItem;


        // Only a null item sets the inherited newObjectCreated flag; a non-null one leaves it as
        // the base class set it.
        if (correctionItem == null ) this.newObjectCreated = true;


        setResizable(false);

        // The three setters run now, synchronously, so the lists and the disable flag are already
        // in the controller when the deferred init below runs.
        controller = loader.getController();
        controller.setCorrectionItemList(correctionItemList);
        controller.setTaskOrderItemList(taskOrderItemList);
        controller.setDisable(disable);

        Platform.runLater(() -> {
            controller.init(correctionItem, this);
        });

    }



    protected String getFxmlPath() {
        return "/fxml/correctionitemedit.fxml";
    }


    public boolean canBeClosed() {
        return controller.canBeClosed();
    }


    /**
     * Returns the controller's item rather than the correctionItem field, so a newly created item
     * comes back too.
     */
    public CorrectionItem getCorrectionItem(){
        return controller.getCorrectionItem();
    }

}
