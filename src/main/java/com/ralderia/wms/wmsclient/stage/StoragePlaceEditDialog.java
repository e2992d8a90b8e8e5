/*
 * Shows a dialog for editing a ClientStoragePlace. The place is set on the controller, init is
 * deferred to the FX thread, and the controller decides whether the dialog may close.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.wmsclient.controller.StoragePlaceEditController;
import com.ralderia.wms.wmsclient.model.ClientStoragePlace;

import javafx.application.Platform;
import javafx.stage.Window;

public class StoragePlaceEditDialog extends AbstractEditDialog {

	private static double WIDTH = 500.0;
	private static double HEIGHT = 420.0;
	
	private StoragePlaceEditController controller;
	
	public StoragePlaceEditDialog(Window owner, ClientStoragePlace place) {
		// setResizable is not called here.
		super(owner, WIDTH, HEIGHT);
		
		controller = loader.getController();
		// Set synchronously so that the queued init finds the place.
		controller.setStoragePlace(place);
		
		Platform.runLater(() -> {
			controller.init(this);
		});
	}

	@Override
	protected String getFxmlPath() {
		return "/fxml/storageplaceedit.fxml";
	}

	@Override
	public boolean canBeClosed() {
		return controller.canBeClosed();
	}
	
}
