/*
 * Shows a non-resizable 400 by 220 editor for a NomenclatureKind built from the
 * nomenclaturekindedit FXML resource. setNomenclatureKind runs synchronously and init is deferred
 * to the JavaFX thread until after the constructor, so the controller holds the kind before it
 * initialises. Closing is decided by the controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.NomenclatureKind;
import com.ralderia.wms.wmsclient.controller.NomenclatureKindEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class NomenclatureKindEditDialog extends AbstractEditDialog {
	
	private static double WIDTH = 400;
	private static double HEIGHT = 220;
	
	private final NomenclatureKindEditController controller;
	
	private NomenclatureKind nomenclatureKind;
	
	public NomenclatureKindEditDialog(Window owner, NomenclatureKind nomenclatureKind) {
		super(owner, WIDTH, HEIGHT);
		this.nomenclatureKind = nomenclatureKind;
		setResizable(false);
		this.controller = (NomenclatureKindEditController) loader.getController();
		controller.setNomenclatureKind(nomenclatureKind);
		Platform.runLater(() -> 
			controller.init(this)
		);
	}

	@Override
	protected String getFxmlPath() {
		return "/fxml/nomenclaturekindedit.fxml";
	}

	@Override
	public boolean canBeClosed() {
		return controller.canBeClosed();
	}
	

}
