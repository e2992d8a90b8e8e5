/*
 * Shows a small fixed-size dialog for editing a StaticRoute. The route goes to the layout's
 * controller, init is deferred to the FX thread, and closing is left to the controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.wmsclient.controller.StaticRouteEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class StaticRouteEditDialog extends AbstractEditDialog {

    private static double WIDTH = 420.0;
    private static double HEIGHT = 240.0;

    private final StaticRouteEditController controller;
    private StaticRoute staticRoute;

    public StaticRouteEditDialog(Window owner, StaticRoute staticRoute) {
        super(owner, WIDTH, HEIGHT);
        this.staticRoute = staticRoute;
        setResizable(false);

        controller = loader.getController();
        // Set synchronously so that the queued init finds the route in place.
        controller.setStaticRoute(staticRoute);

        // Runs on the FX thread after construction has completed.
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/staticrouteedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

}
