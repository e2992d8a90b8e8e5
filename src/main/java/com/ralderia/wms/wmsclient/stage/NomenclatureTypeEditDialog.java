/*
 * Non-resizable 300×200 editor for a NomenclatureType. The object is handed to the controller
 * taken from the inherited loader, init is queued on the JavaFX thread, and the controller decides
 * whether the window may close.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.NomenclatureType;
import com.ralderia.wms.wmsclient.controller.NomenclatureTypeEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class NomenclatureTypeEditDialog extends AbstractEditDialog {
    private static double WIDTH = 300.0;
    private static double HEIGHT = 200.0;
    private final NomenclatureTypeEditController controller;
    private NomenclatureType nomenclatureType;
    
    public NomenclatureTypeEditDialog(Window owner, NomenclatureType nomenclatureType) {
        super(owner, WIDTH, HEIGHT);
        this.nomenclatureType = nomenclatureType;
        setResizable(false);
        controller = (NomenclatureTypeEditController) loader.getController();
        controller.setNomenclatureType(nomenclatureType);
        // runLater queues init on the JavaFX application thread, so it runs after this constructor
        // returns and after setNomenclatureType has been applied.
        Platform.runLater(() -> {
            controller.init(this);
        });
    }
    
    @Override
    protected String getFxmlPath() {
        return "/fxml/nomenclaturetypeedit.fxml";
    }
    
    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
    
}
