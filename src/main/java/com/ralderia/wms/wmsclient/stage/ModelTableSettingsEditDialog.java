/*
 * Shows a 900 by 650 editor for a ModelMetaData built from the modeltablesettings FXML resource.
 * The metadata is handed to the controller in the constructor and init follows on the JavaFX
 * thread. getModelMetaData reads the value back from the controller rather than from a field here.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.controller.ModelTableSettingsController;

import javafx.application.Platform;
import javafx.stage.Window;

public class ModelTableSettingsEditDialog extends AbstractEditDialog {
	
	private static double WIDTH = 900;
	private static double HEIGHT = 650;

	private final ModelTableSettingsController controller;
		
	public ModelTableSettingsEditDialog(Window owner, ModelMetaData md) {
		super(owner, WIDTH, HEIGHT, true);
		this.controller = (ModelTableSettingsController) loader.getController();
		controller.setModelMetaData(md);
		Platform.runLater(() -> 
			controller.init(this)
		);
	}

	@Override
	protected String getFxmlPath() {
		return "/fxml/modeltablesettings.fxml";
	}
	
	public ModelMetaData getModelMetaData() {
		return controller.getModelMetaData();
	}
	

	@Override
	public boolean canBeClosed() {
		return controller.canBeClosed();
	}
	

}
