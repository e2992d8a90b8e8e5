/*
 * Builds a non-resizable dialog for one CorrectionTare. Before a deferred init, the controller
 * receives the other correction tares, the task tares and a disable flag. A null tare means a new
 * record is being created. getCorrectionTare and canBeClosed both pass straight through to the
 * controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.CorrectionTare;
import com.ralderia.wms.common.model.TaskTare;
import com.ralderia.wms.wmsclient.controller.CorrectionTareEditController;

import java.util.List;

import javafx.application.Platform;
import javafx.stage.Window;

public class CorrectionTareEditDialog extends AbstractEditDialog {

    private static double WIDTH = 450;
    private static double HEIGHT = 230;

    private final CorrectionTare correctionTare;
    private final CorrectionTareEditController controller;


    public CorrectionTareEditDialog(Window owner,
                                    CorrectionTare correctionTare,
                                    List<CorrectionTare> correctionTareList,
                                    List<TaskTare> taskTareList,
                                    boolean disable
    ){
        super(owner, WIDTH, HEIGHT);
        this.correctionTare = correctionTare;


        // Only the null case touches the inherited newObjectCreated flag.
        if (correctionTare == null ) this.newObjectCreated = true;


        setResizable(false);

        // These setters run synchronously, so their data is already present when init later
        // receives the tare on the JavaFX thread.
        controller = loader.getController();
        controller.setCorrectionTareList(correctionTareList);
        controller.setTaskTareList(taskTareList);
        controller.setDisable(disable);

        Platform.runLater(() -> {
            controller.init(correctionTare, this);
        });

    }



    protected String getFxmlPath() {
        return "/fxml/correctiontareedit.fxml";
    }


    public boolean canBeClosed() {
        return controller.canBeClosed();
    }


    /**
     * Returns the controller's tare rather than the correctionTare field.
     */
    public CorrectionTare getCorrectionTare(){
        return controller.getCorrectionTare();
    }

}
