/*
 * Shows a window for picking a storage place within one storage area, using the controller created
 * when the superclass loads the layout named by getFxmlPath. Controller setup and the first
 * content refresh are queued to run after construction, and getPlace then reads the choice back
 * from that controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.StoragePlace;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.StoragePlaceForAreaChoiceController;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;

import java.util.UUID;

import javafx.application.Platform;
import javafx.stage.Window;

/**
 * Модальное окно для выбора ячейки хранения из заданной зоны хранения.
 */
public class StoragePlaceForAreaChoiceDialog extends AbstractEditDialog
{
	// Начальные значения размеров диалога
	private static double WIDTH = 920;
	private static double HEIGHT = 600;
	
	// Контроллер диалога
	private final StoragePlaceForAreaChoiceController controller;

	public StoragePlaceForAreaChoiceDialog(Window owner, ClientStorageArea area, String typesId, UUID productId, boolean shortInfo)
	{
		super(owner, WIDTH, HEIGHT);
		
		this.setResizable(false); 
		this.setMainTitleText(Translation.translate("storageplace.choice"));
		
		// Инициализация контроллера
		controller = (StoragePlaceForAreaChoiceController)loader.getController();
		// runLater queues init and refresh on the JavaFX application thread, so they run after
		// this constructor has returned.
		Platform.runLater(() ->
		{
			controller.init(this, area, typesId, productId, shortInfo);
			controller.refreshContent();
		});
	}
	
	public StoragePlace getPlace()
	{
		// Delegates to the controller, which holds the selection.
		return controller.getPlace();
	}
	
	@Override
	protected String getFxmlPath()
	{
		return "/fxml/storageplacechoice.fxml";
	}
	
	@Override
	public boolean canBeClosed()
	{
		// Returns true unconditionally, so this dialog never blocks closing.
		return true;
	}
}
