/*
 * Shows a 900 by 700 view of an inventory DocOrderInvoice built from the inventoryhistoryview FXML
 * resource. The invoice is passed to the controller in the constructor and init follows on the
 * JavaFX thread, so init sees the invoice. The close check belongs to the controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.wmsclient.controller.InventoryHistoryViewController;

import javafx.application.Platform;
import javafx.stage.Window;

public class InventoryHistoryViewDialog extends AbstractEditDialog{
		
	private static double WIDTH = 900;
	private static double HEIGHT = 700;
	
	private final InventoryHistoryViewController controller;
	
	private DocOrderInvoice inventoryInvoice;
	
	public InventoryHistoryViewDialog(Window owner, DocOrderInvoice inventoryInvoice) {
		super(owner, WIDTH, HEIGHT, true);
		this.inventoryInvoice = inventoryInvoice;
		this.controller = (InventoryHistoryViewController) loader.getController();
		controller.setDocOrderInvoice(inventoryInvoice);
		Platform.runLater(() -> 
			controller.init(this)
		);
	}

	@Override
	protected String getFxmlPath() {
		return "/fxml/inventoryhistoryview.fxml";
	}

	@Override
	public boolean canBeClosed() {
		return controller.canBeClosed();
	}
}
