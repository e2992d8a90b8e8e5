/*
 * Shows a fixed-size 460 by 170 dialog built from the importnomenclaturegroups FXML resource and
 * leaves its behaviour to the controller that this FXML declares.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.wmsclient.controller.ImportNomenclatureGroupsController;

import javafx.application.Platform;
import javafx.stage.Window;

public class ImportNomenclatureGroupsDialog extends AbstractEditDialog {
	
	private static double WIDTH = 460;
	private static double HEIGHT = 170;
	
	private final ImportNomenclatureGroupsController controller;
	
	public ImportNomenclatureGroupsDialog(Window owner) {
		super(owner, WIDTH, HEIGHT);
		setResizable(false);
		this.controller = (ImportNomenclatureGroupsController) loader.getController();
		// Queued on the JavaFX thread, so the controller is initialised only after the
		// constructor, including setResizable(false), has finished.
		Platform.runLater(() -> 
			controller.init(this)
		);
	}
	
	@Override
	protected String getFxmlPath() {
		return "/fxml/importnomenclaturegroups.fxml";
	}

	@Override
	public boolean canBeClosed() {
		return controller.canBeClosed();
	}

}
