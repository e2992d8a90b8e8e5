/*
 * Shows a 900 by 700 view of an inventory DocOrder built from the inventoryactivationview FXML
 * resource. The order goes to the controller at once through setDocOrder, while init is queued on
 * the JavaFX thread, so init always finds the order in place.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.wmsclient.controller.InventoryActivationViewController;

import javafx.application.Platform;
import javafx.stage.Window;

public class InventoryActivationViewDialog extends AbstractEditDialog {
	
	private static double WIDTH = 900;
	private static double HEIGHT = 700;
	
	private final InventoryActivationViewController controller;
	
	private DocOrder inventoryDocOrder;
		
	public InventoryActivationViewDialog(Window owner, DocOrder inventoryDocOrder) {
		// Unlike InventoryEditDialog, this dialog does not call setResizable(false).
		super(owner, WIDTH, HEIGHT, true);
		this.inventoryDocOrder = inventoryDocOrder;
		this.controller = (InventoryActivationViewController) loader.getController();
		controller.setDocOrder(inventoryDocOrder);
		Platform.runLater(() -> 
			controller.init(this)
		);
	}

	@Override
	protected String getFxmlPath() {
		return "/fxml/inventoryactivationview.fxml";
	}

	@Override
	public boolean canBeClosed() {
		return controller.canBeClosed();
	}

}
