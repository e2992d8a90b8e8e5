/*
 * Shows a fixed-size 460 by 170 dialog built from the importnomenclaturekinds FXML resource. The
 * controller is read from the inherited loader, is initialised later and decides whether the
 * dialog may close.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.wmsclient.controller.ImportNomenclatureKindsController;

import javafx.application.Platform;
import javafx.stage.Window;

public class ImportNomenclatureKindsDialog extends AbstractEditDialog {
	

	private static double WIDTH = 460;
	private static double HEIGHT = 170;
	
	private final ImportNomenclatureKindsController controller;
	
	public ImportNomenclatureKindsDialog(Window owner) {
		super(owner, WIDTH, HEIGHT);
		setResizable(false);
		this.controller = (ImportNomenclatureKindsController) loader.getController();
		Platform.runLater(() -> 
			controller.init(this)
		);
	}
	
	@Override
	protected String getFxmlPath() {
		return "/fxml/importnomenclaturekinds.fxml";
	}

	/**
	 * Closing is allowed exactly when the controller says so, because the dialog keeps no state of
	 * its own to check.
	 */
	@Override
	public boolean canBeClosed() {
		return controller.canBeClosed();
	}

}
