/*
 * Edits a PickListTareItem for a TarePlace in a 500 by 370 dialog built from the movementtareedit
 * FXML resource. A null item marks the dialog as creating a new object. The controller gets the
 * tare place, then init with the item and this dialog, and getPickListTareItem returns the
 * controller's result.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.PickListTareItem;
import com.ralderia.wms.common.model.TarePlace;
import com.ralderia.wms.wmsclient.controller.MovementTareEditController;

import javafx.stage.Window;

public class MovementTareEditDialog extends AbstractEditDialog {
	
	private static double WIDTH = 500;
	private static double HEIGHT = 370;
	
	private MovementTareEditController controller;
	
	public MovementTareEditDialog(Window owner, TarePlace tarePlace, PickListTareItem pickListTareItem) {
		super(owner, WIDTH, HEIGHT);
		if (pickListTareItem == null) newObjectCreated = true;
		this.controller = (MovementTareEditController) loader.getController();
		controller.setTarePlace(tarePlace);
		// Called directly rather than through runLater, so initialisation has finished when the
		// constructor returns.
		controller.init(pickListTareItem, this);
	}
	
	public PickListTareItem getPickListTareItem() {
		return controller.getPickListTareItem();
	}


	@Override
	protected String getFxmlPath() {
		return "/fxml/movementtareedit.fxml";
	}

	@Override
	public boolean canBeClosed() {
		return controller.canBeClosed();
	}
	
}
