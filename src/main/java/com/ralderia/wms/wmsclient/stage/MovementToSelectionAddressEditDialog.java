/*
 * Edits a PickListItem for an EntityItem in a 500 by 460 dialog built from the
 * movementtoselectionaddressedit FXML resource. A null item marks the dialog as creating a new
 * one. The entity is set on the controller before init, which runs synchronously with the item and
 * this dialog, and getPickListItem reads the result back from the controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.wmsclient.controller.MovementToSelectionAddressEditController;

import javafx.stage.Window;

public class MovementToSelectionAddressEditDialog extends AbstractEditDialog {
	
	private static double WIDTH = 500;
	private static double HEIGHT = 460;
	
	private MovementToSelectionAddressEditController controller;
	
	public MovementToSelectionAddressEditDialog(Window owner, EntityItem entityItem, PickListItem pickListItem) {
		super(owner, WIDTH, HEIGHT);
		if (pickListItem == null) newObjectCreated = true;
		this.controller = (MovementToSelectionAddressEditController) loader.getController();
		controller.setEntityItem(entityItem);
		controller.init(pickListItem, this);
	}
	
	public PickListItem getPickListItem() {
		return controller.getPickListItem();
	}


	@Override
	protected String getFxmlPath() {
		return "/fxml/movementtoselectionaddressedit.fxml";
	}

	@Override
	public boolean canBeClosed() {
		return controller.canBeClosed();
	}
	
}
