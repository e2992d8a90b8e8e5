/*
 * Shows a fixed-size dialog for editing a RetailWarehouse. The warehouse goes to the layout's
 * controller first, controller init is deferred to the FX thread, and closing is left to the
 * controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.RetailWarehouse;
import com.ralderia.wms.wmsclient.controller.RetailWarehouseEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class RetailWarehouseEditDialog extends AbstractEditDialog {

	private static double WIDTH = 450.0;
	private static double HEIGHT = 510.0;

	private final RetailWarehouseEditController controller;
	private RetailWarehouse retailWarehouse;
	
	public RetailWarehouseEditDialog(Window owner, RetailWarehouse retailWarehouse) {
		super(owner, WIDTH, HEIGHT);
		this.retailWarehouse = retailWarehouse;
		setResizable(false);
		
		controller = loader.getController();
		// Set before init is queued, so init finds the warehouse already in place.
		controller.setRetailWarehouse(retailWarehouse);
		
		// Runs after the constructor has returned, on the FX thread.
		Platform.runLater(() -> {
			controller.init(this);
		});
	}

	@Override
	protected String getFxmlPath() {
		return "/fxml/retailwarehouseedit.fxml";
	}

	@Override
	public boolean canBeClosed() {
		return controller.canBeClosed();
	}

}
