/*
 * Shows a fixed-size dialog for creating or editing a product Series. The controller gets the
 * product's series list and a disable flag, then is initialised at once, so getSeries works as
 * soon as the constructor returns.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Series;
import com.ralderia.wms.wmsclient.controller.SeriesEditController;

import java.util.List;

import javafx.stage.Window;

public class SeriesEditDialog extends AbstractEditDialog {

	private static double WIDTH = 470.0;
	private static double HEIGHT = 390.0;
	
	private Series series;
	private List<Series> productSeriesList;
	private SeriesEditController controller;
	
	public SeriesEditDialog(Window owner, Series series, List<Series> productSeriesList, boolean disable) {
		super(owner, WIDTH, HEIGHT);
		
		// A null series means a new one is being created, which is recorded in the inherited
		// newObjectCreated flag.
		if (series == null) {
			this.newObjectCreated = true;
		}
		
		this.series = series;
		this.productSeriesList = productSeriesList;
		setResizable(false);
		
		controller = loader.getController();
		// The list and the disable flag are set before init so that init sees both.
		controller.setProductSeriesList(productSeriesList);
		controller.setDisable(disable);
		// Called synchronously, unlike the deferred init used in most of these dialogs.
		controller.init(series, this);
	}
	
	public Series getSeries() {
		return controller.getSeries();
	}

	@Override
	protected String getFxmlPath() {
		return "/fxml/seriesedit.fxml";
	}

	@Override
	public boolean canBeClosed() {
		return controller.canBeClosed();
	}

}
