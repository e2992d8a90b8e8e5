package com.ralderia.wms.wmsclient.stage;

import javafx.scene.control.ButtonType;

/**
 * 
 * Add getter and setter for result field of the dialog - to be able to set result of the dialog
 * child from the controller and to get result value of the dialog from the controller
 *
 */
public interface ResultableDialog {

	/**
	 * Paired with setResult: the ButtonType stored by the controller is what is read back here.
	 */
	ButtonType getResult();
	void setResult(ButtonType buttonType);
	
}
