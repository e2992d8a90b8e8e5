/*
 * Shows a fixed-size dialog for choosing a route. The controller is initialised and filled later
 * on the FX thread, and the caller reads the chosen route back through getRoute.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Route;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.RouteChoiceController;

import javafx.application.Platform;
import javafx.stage.Window;

public class RouteChoiceDialog extends AbstractEditDialog {

    private static double WIDTH = 920.0;
    private static double HEIGHT = 600.0;

    private final RouteChoiceController controller;

    public RouteChoiceDialog(Window owner) {
        super(owner, WIDTH, HEIGHT);
        setResizable(false);
        setMainTitleText(Translation.translate("route.routechoice"));

        controller = loader.getController();
        // init must come before refreshContent; both run only after construction has finished.
        Platform.runLater(() -> {
            controller.init(this);
            controller.refreshContent();
        });
    }

    /**
     * Delegates to the controller, so the value reflects whatever it holds when this is called.
     */
    public Route getRoute() {
    	return controller.getRoute();
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/routechoice.fxml";
    }

    @Override
    public boolean canBeClosed() {
        // Closing is always allowed here, without asking the controller.
        return true;
    }

}
