/*
 * Edits a PickListItem for an EntityItem in a 500 by 370 dialog built from the
 * movementtootheraddressedit FXML resource, with the controller doing the work.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.wmsclient.controller.MovementToOtherAddressEditController;

import javafx.stage.Window;

/**
 * Dialog to show picklistitems for object with addresses which differ from addresses in docorder 
 */

public class MovementToOtherAddressEditDialog extends AbstractEditDialog {
	
	private static double WIDTH = 500;
	private static double HEIGHT = 370;
	
	private MovementToOtherAddressEditController controller;
	
	public MovementToOtherAddressEditDialog(Window owner, EntityItem entityItem, PickListItem pickListItem) {
		super(owner, WIDTH, HEIGHT);
		// A null item sets the inherited newObjectCreated flag, so the dialog counts as creating
		// rather than editing, and the same null is passed on to init.
		if (pickListItem == null) newObjectCreated = true;
		this.controller = (MovementToOtherAddressEditController) loader.getController();
		controller.setEntityItem(entityItem);
		// setEntityItem comes first, so the entity is available to init, which runs synchronously
		// here.
		controller.init(pickListItem, this);
	}
	
	public PickListItem getPickListItem() {
		return controller.getPickListItem();
	}


	@Override
	protected String getFxmlPath() {
		return "/fxml/movementtootheraddressedit.fxml";
	}

	@Override
	public boolean canBeClosed() {
		return controller.canBeClosed();
	}
	
}
