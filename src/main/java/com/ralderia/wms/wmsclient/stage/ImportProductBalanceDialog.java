/*
 * Builds a non-resizable 530 by 340 window from the importproductbalance FXML resource. It casts
 * the loader's controller to ImportProductBalanceController and initialises it on the JavaFX
 * thread after construction.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.wmsclient.controller.ImportProductBalanceController;

import javafx.application.Platform;
import javafx.stage.Window;

/**
 * Dialog to import products balance
 */

public class ImportProductBalanceDialog extends AbstractEditDialog {
	

	private static double WIDTH = 530;
	private static double HEIGHT = 340;
	
	private final ImportProductBalanceController controller;
	
	public ImportProductBalanceDialog(Window owner) {
		super(owner, WIDTH, HEIGHT);
		setResizable(false);
		// The cast throws ClassCastException if the FXML declares a different controller class.
		this.controller = (ImportProductBalanceController) loader.getController();
		Platform.runLater(() -> 
			controller.init(this)
		);
	}
	
	@Override
	protected String getFxmlPath() {
		return "/fxml/importproductbalance.fxml";
	}

	@Override
	public boolean canBeClosed() {
		return controller.canBeClosed();
	}

}
