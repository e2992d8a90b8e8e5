/*
 * Shows a fixed-size 460 by 170 dialog built from the importproducts FXML resource. It defers
 * controller initialisation to the JavaFX thread and passes the close check to the controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.wmsclient.controller.ImportProductsController;

import javafx.application.Platform;
import javafx.stage.Window;

public class ImportProductsDialog extends AbstractEditDialog {
	

	private static double WIDTH = 460;
	private static double HEIGHT = 170;
	
	private final ImportProductsController controller;
	
	public ImportProductsDialog(Window owner) {
		super(owner, WIDTH, HEIGHT);
		setResizable(false);
		this.controller = (ImportProductsController) loader.getController();
		// init receives this dialog, so it runs only after the constructor has completed.
		Platform.runLater(() -> 
			controller.init(this)
		);
	}
	
	@Override
	protected String getFxmlPath() {
		return "/fxml/importproducts.fxml";
	}

	@Override
	public boolean canBeClosed() {
		return controller.canBeClosed();
	}

}
