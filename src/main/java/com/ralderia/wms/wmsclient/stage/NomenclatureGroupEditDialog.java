/*
 * Shows a non-resizable 420 by 250 editor for a NomenclatureGroup built from the
 * nomenclaturegroupedit FXML resource. The group is handed to the controller in the constructor
 * and init is queued on the JavaFX thread, so init runs with the group already set. The controller
 * also decides whether the dialog may close.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.NomenclatureGroup;
import com.ralderia.wms.wmsclient.controller.NomenclatureGroupEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class NomenclatureGroupEditDialog extends AbstractEditDialog {
	
	private static double WIDTH = 420;
	private static double HEIGHT = 250;
	
	private final NomenclatureGroupEditController controller;
	
	private NomenclatureGroup nomenclatureGroup;
	
	public NomenclatureGroupEditDialog(Window owner, NomenclatureGroup nomenclatureGroup) {
		super(owner, WIDTH, HEIGHT);
		this.nomenclatureGroup = nomenclatureGroup;
		setResizable(false);
		this.controller = (NomenclatureGroupEditController) loader.getController();
		controller.setNomenclatureGroup(nomenclatureGroup);
		Platform.runLater(() -> 
			controller.init(this)
		);
	}

	@Override
	protected String getFxmlPath() {
		return "/fxml/nomenclaturegroupedit.fxml";
	}

	@Override
	public boolean canBeClosed() {
		return controller.canBeClosed();
	}
	

}
