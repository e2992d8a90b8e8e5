/*
 * Shows a fixed-size dialog for picking one static route. The controller is initialised and then
 * refreshed later on the FX thread, and the selected route is read back from it.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.StaticRouteChoiceController;

import javafx.application.Platform;
import javafx.stage.Window;

public class StaticRouteChoiceDialog extends AbstractEditDialog {

    private static double WIDTH = 1020.0;
    private static double HEIGHT = 690.0;

    private StaticRouteChoiceController controller;

    public StaticRouteChoiceDialog(Window owner) {
        super(owner, WIDTH, HEIGHT);
        setResizable(false);
        // The title comes from the translation key "staticroute.choice".
        setMainTitleText(Translation.translate("staticroute.choice"));

        controller = loader.getController();
        // init runs before refreshContent; both happen after the constructor has returned.
        Platform.runLater(() -> {
            controller.init(this);
            controller.refreshContent();
        });
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/staticroutechoice.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

    /**
     * Returns the controller's current selection, so read it once the user has chosen.
     */
    public StaticRoute getSelectedStaticRoute() {
        return controller.getSelectedStaticRoute();
    }

}
