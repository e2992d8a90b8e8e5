/*
 * Shows a dialog for editing a ClientStorageArea. The area is set on the controller, init is
 * deferred to the FX thread, and the controller decides whether the dialog may close.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.wmsclient.controller.StorageAreaEditController;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;

import javafx.application.Platform;
import javafx.stage.Window;

public class StorageAreaEditDialog extends AbstractEditDialog {

	private static double WIDTH = 460.0;
	private static double HEIGHT = 700.0;
	
	private StorageAreaEditController controller;
	
	public StorageAreaEditDialog(Window owner, ClientStorageArea area) {
		// setResizable is not called, unlike most dialogs in this package.
		super(owner, WIDTH, HEIGHT);
		
		controller = loader.getController();
		// The area is set synchronously, ahead of the queued init.
		controller.setStorageArea(area);
		
		Platform.runLater(() -> {
			controller.init(this);
		});
	}

	@Override
	protected String getFxmlPath() {
		return "/fxml/storageareaedit.fxml";
	}

	@Override
	public boolean canBeClosed() {
		return controller.canBeClosed();
	}
	
}
