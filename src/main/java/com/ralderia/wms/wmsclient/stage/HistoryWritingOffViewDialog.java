/*
 * Shows a 900 by 650 view of a DocOrderInvoice built from the historywritingoffview FXML resource.
 * The invoice reaches the controller before the controller's init runs, and the controller decides
 * whether the dialog may close.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.wmsclient.controller.HistoryWritingOffViewController;

import javafx.application.Platform;
import javafx.stage.Window;

public class HistoryWritingOffViewDialog extends AbstractEditDialog {
	
	private static double WIDTH = 900;
	private static double HEIGHT = 650;
	
	private final HistoryWritingOffViewController controller;
	
	private DocOrderInvoice invoice;
	
	public HistoryWritingOffViewDialog(Window owner, DocOrderInvoice invoice) {
		super(owner, WIDTH, HEIGHT, true);
		this.invoice = invoice;
		this.controller = (HistoryWritingOffViewController) loader.getController();
		controller.setDocOrderInvoice(invoice);
		// Deferred with runLater so that init runs on the JavaFX thread after this constructor has
		// returned, when the invoice is already set on the controller.
		Platform.runLater(() -> 
			controller.init(this)
		);
	}

	@Override
	protected String getFxmlPath() {
		return "/fxml/historywritingoffview.fxml";
	}

	@Override
	public boolean canBeClosed() {
		return controller.canBeClosed();
	}
	

}
