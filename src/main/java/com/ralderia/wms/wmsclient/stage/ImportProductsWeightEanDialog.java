/*
 * Shows a fixed-size 460 by 170 dialog built from the importproductsweightean FXML resource and
 * drives it through ImportProductWeightEanController, whose init is deferred to the JavaFX thread.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.wmsclient.controller.ImportProductWeightEanController;

import javafx.application.Platform;
import javafx.stage.Window;

public class ImportProductsWeightEanDialog extends AbstractEditDialog {
	

	private static double WIDTH = 460;
	private static double HEIGHT = 170;
	
	private final ImportProductWeightEanController controller;
	
	public ImportProductsWeightEanDialog(Window owner) {
		super(owner, WIDTH, HEIGHT);
		setResizable(false);
		// The cast must match the controller class declared in the FXML, otherwise construction
		// throws ClassCastException.
		this.controller = (ImportProductWeightEanController) loader.getController();
		Platform.runLater(() -> 
			controller.init(this)
		);
	}
	
	@Override
	protected String getFxmlPath() {
		return "/fxml/importproductsweightean.fxml";
	}

	@Override
	public boolean canBeClosed() {
		return controller.canBeClosed();
	}

}
