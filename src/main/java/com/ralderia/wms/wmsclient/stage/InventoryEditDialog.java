/*
 * Shows a non-resizable 900 by 700 editor for a DocOrder built from the inventoryedit FXML
 * resource. setDocOrder runs synchronously in the constructor and init is queued on the JavaFX
 * thread afterwards, so the controller has the order before it initialises. Whether the dialog may
 * close depends on the controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.wmsclient.controller.InventoryEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class InventoryEditDialog extends AbstractEditDialog {
	
	private static double WIDTH = 900;
	private static double HEIGHT = 700;
	
	private final InventoryEditController controller;
	
	private DocOrder docOrder;
		
	public InventoryEditDialog(Window owner, DocOrder docOrder) {
		super(owner, WIDTH, HEIGHT);
		this.docOrder = docOrder;
		setResizable(false);
		this.controller = (InventoryEditController) loader.getController();
		controller.setDocOrder(docOrder);
		Platform.runLater(() -> 
			controller.init(this)
		);
	}

	@Override
	protected String getFxmlPath() {
		return "/fxml/inventoryedit.fxml";
	}

	@Override
	public boolean canBeClosed() {
		return controller.canBeClosed();
	}
	

}
