/*
 * Shows a fixed-size 470 by 200 dialog built from the importstorageplaces FXML resource. The
 * controller receives this dialog in a deferred init call and answers the close check.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.wmsclient.controller.ImportStoragePlacesController;

import javafx.application.Platform;
import javafx.stage.Window;

public class ImportStoragePlacesDialog extends AbstractEditDialog {
	

	private static double WIDTH = 470;
	private static double HEIGHT = 200;
	
	private final ImportStoragePlacesController controller;
	
	public ImportStoragePlacesDialog(Window owner) {
		super(owner, WIDTH, HEIGHT);
		setResizable(false);
		this.controller = (ImportStoragePlacesController) loader.getController();
		// Runs on the JavaFX thread after the constructor returns.
		Platform.runLater(() -> 
			controller.init(this)
		);
	}
	
	@Override
	protected String getFxmlPath() {
		return "/fxml/importstorageplaces.fxml";
	}

	@Override
	public boolean canBeClosed() {
		return controller.canBeClosed();
	}

}
