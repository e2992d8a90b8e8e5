/*
 * Shows a fixed-size dialog for choosing several routes. The excluded id and the given route list
 * reach the controller in a deferred init, after which the content is refreshed, and the chosen
 * list is read back through getRouteList.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Route;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.RouteListChoiceController;

import java.util.List;
import java.util.UUID;

import javafx.application.Platform;
import javafx.stage.Window;

public class RouteListChoiceDialog extends AbstractEditDialog {

    private static double WIDTH = 920.0;
    private static double HEIGHT = 600.0;

    private final RouteListChoiceController controller;

    public RouteListChoiceDialog(Window owner, UUID excludedId, List<Route> routes) {

        super(owner, WIDTH, HEIGHT);
        setResizable(false);
        setMainTitleText(Translation.translate("route.routelistchoice"));

        controller = loader.getController();

        // excludedId and routes reach the controller only when this task runs; init precedes
        // refreshContent.
        Platform.runLater(() -> {
            controller.init(this, excludedId, routes);
            controller.refreshContent();
        });
    }

    /**
     * Returns the controller's list as it stands at call time.
     */
    public List<Route> getRouteList() {
        return controller.getRouteList();
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/routelistchoice.fxml";
    }

    @Override
    public boolean canBeClosed() {
        // Always closable, without asking the controller.
        return true;
    }

}
