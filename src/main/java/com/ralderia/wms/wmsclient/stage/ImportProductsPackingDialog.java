/*
 * Shows a fixed-size 460 by 170 dialog built from the importproductspacking FXML resource. Its
 * controller is fetched from the inherited loader, initialised later on the JavaFX thread and
 * asked whether closing is allowed.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.wmsclient.controller.ImportProductsPackingController;

import javafx.application.Platform;
import javafx.stage.Window;

public class ImportProductsPackingDialog extends AbstractEditDialog {
	

	/**
	 * These are static and not final, and they are read once, when they are passed to the
	 * superclass constructor.
	 */
	private static double WIDTH = 460;
	private static double HEIGHT = 170;
	
	private final ImportProductsPackingController controller;
	
	public ImportProductsPackingDialog(Window owner) {
		super(owner, WIDTH, HEIGHT);
		setResizable(false);
		this.controller = (ImportProductsPackingController) loader.getController();
		Platform.runLater(() -> 
			controller.init(this)
		);
	}
	
	@Override
	protected String getFxmlPath() {
		return "/fxml/importproductspacking.fxml";
	}

	@Override
	public boolean canBeClosed() {
		return controller.canBeClosed();
	}

}
