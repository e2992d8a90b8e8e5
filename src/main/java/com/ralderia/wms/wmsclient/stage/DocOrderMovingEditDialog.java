/*
 * Shows a fixed-size 900 by 700 editor for a DocOrderMoving, driven by the controller of
 * docordermovingedit.fxml. The order is handed over first, init runs later on the JavaFX thread,
 * and the controller decides whether the window may close.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderMoving;
import com.ralderia.wms.wmsclient.controller.DocOrderMovingEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class DocOrderMovingEditDialog extends AbstractEditDialog {
    private static double WIDTH = 900f;
    private static double HEIGHT = 700f;
    private final DocOrderMovingEditController controller;
    private DocOrder docOrder;

    public DocOrderMovingEditDialog(Window owner, DocOrderMoving docOrder) {
        super(owner, WIDTH, HEIGHT);
        this.docOrder = docOrder;
        setResizable(false);
        controller = (DocOrderMovingEditController) loader.getController();
        // This must come before the queued init below, so the order is already set when init runs.
        controller.setDocOrder(docOrder);
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/docordermovingedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
}
