/*
 * Shows a resizable 400 by 500 dialog built from the nomenclaturegroupchoice FXML resource that
 * yields a NomenclatureGroup. The list of UUIDs to exclude goes to the controller's init on the
 * JavaFX thread, followed at once by refreshContent. getNomenclatureGroup returns whatever the
 * controller holds.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.NomenclatureGroup;
import com.ralderia.wms.wmsclient.controller.NomenclatureGroupChoiceController;

import java.util.List;
import java.util.UUID;

import javafx.application.Platform;
import javafx.stage.Window;

public class NomenclatureGroupChoiceDialog extends AbstractEditDialog {
	
	private static double WIDTH = 400;
	private static double HEIGHT = 500;
	
	private NomenclatureGroupChoiceController controller;
	
	public NomenclatureGroupChoiceDialog(Window owner, List<UUID> excludedIds) {
		super(owner, WIDTH, HEIGHT);
		setResizable(true);
		this.controller = (NomenclatureGroupChoiceController) loader.getController();
		Platform.runLater(() -> {
			controller.init(excludedIds, this);
			// Runs after init in the same queued task, so refreshContent sees the exclusion list
			// that init received.
			controller.refreshContent();
		});
	}
	
	public NomenclatureGroup getNomenclatureGroup() {
		return controller.getNomenclatureGroup();
	}


	@Override
	protected String getFxmlPath() {
		return "/fxml/nomenclaturegroupchoice.fxml";
	}

	@Override
	public boolean canBeClosed() {
		return controller.canBeClosed();
	}
	
}
