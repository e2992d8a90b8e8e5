/*
 * Shows a 900 by 700 editor for an inventory DocOrderInvoice built from the
 * inventoryimplementationedit FXML resource. The invoice reaches the controller before its
 * deferred init. The controller is also exposed, so the code that opens the dialog can read its
 * state afterwards.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.wmsclient.controller.InventoryImplementationEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class InventoryImplementationEditDialog extends  AbstractEditDialog {
	
	private static double WIDTH = 900;
	private static double HEIGHT = 700;
	
	private final InventoryImplementationEditController controller;
	
	private DocOrderInvoice inventoryInvoice;
		
	public InventoryImplementationEditDialog(Window owner, DocOrderInvoice inventoryInvoice) {
		super(owner, WIDTH, HEIGHT, true);
		this.inventoryInvoice = inventoryInvoice;
		this.controller = (InventoryImplementationEditController) loader.getController();
		controller.setDocOrderInvoice(inventoryInvoice);
		Platform.runLater(() -> 
			controller.init(this)
		);
	}

	@Override
	protected String getFxmlPath() {
		return "/fxml/inventoryimplementationedit.fxml";
	}

	@Override
	public boolean canBeClosed() {
		return controller.canBeClosed();
	}
	
	/**
	 * Returns the same controller instance the FXML created. Its init may still be pending if this
	 * is called right after construction.
	 */
	public InventoryImplementationEditController getController() {
		return controller;
	}
	

}
