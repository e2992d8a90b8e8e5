/*
 * Contract for dialogs editing one T: init with object and dialog, OK and cancel handlers, and a
 * close check.
 */
package com.ralderia.wms.wmsclient.controller;

import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;

import javafx.event.ActionEvent;

public interface EditDialogController<T> {
    void init(T object, AbstractEditDialog stage);
    void handleOk(ActionEvent actionEvent);
    void handleCancel(ActionEvent actionEvent);
    boolean canBeClosed();
}
