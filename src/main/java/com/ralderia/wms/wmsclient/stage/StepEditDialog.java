/*
 * Shows a fixed-size dialog for editing a Step. The step is handed to the layout's controller,
 * whose deferred init and canBeClosed drive the dialog.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Step;
import com.ralderia.wms.wmsclient.controller.StepEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class StepEditDialog extends AbstractEditDialog {

	private static double WIDTH = 420.0;
	private static double HEIGHT = 380.0;

	private final StepEditController controller;
	private Step step;
	
	public StepEditDialog(Window owner, Step step) {
		super(owner, WIDTH, HEIGHT);
		this.step = step;
		setResizable(false);
		
		controller = loader.getController();
		// Set before init is queued, so init can use it.
		controller.setStep(step);
		
		// Queued on the FX thread; runs after the constructor.
		Platform.runLater(() -> {
			controller.init(this);
		});
	}

	@Override
	protected String getFxmlPath() {
		return "/fxml/stepedit.fxml";
	}

	@Override
	public boolean canBeClosed() {
		return controller.canBeClosed();
	}

}
