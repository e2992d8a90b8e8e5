/*
 * Shows a large fixed-size dialog for editing a Route. The route is handed to the layout's
 * controller, whose deferred init and canBeClosed drive the dialog.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Route;
import com.ralderia.wms.wmsclient.controller.RouteEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class RouteEditDialog extends AbstractEditDialog {

	private static double WIDTH = 900.0;
	private static double HEIGHT = 700.0;

	private final RouteEditController controller;
	private Route route;
	
	public RouteEditDialog(Window owner, Route route) {
		super(owner, WIDTH, HEIGHT);
		this.route = route;
		setResizable(false);
		
		controller = loader.getController();
		// The route is set synchronously so that the deferred init can use it.
		controller.setRoute(route);
		
		// Queued on the FX thread; runs after the constructor completes.
		Platform.runLater(() -> {
			controller.init(this);
		});
	}

	@Override
	protected String getFxmlPath() {
		return "/fxml/routeedit.fxml";
	}

	@Override
	public boolean canBeClosed() {
		return controller.canBeClosed();
	}
	
}
