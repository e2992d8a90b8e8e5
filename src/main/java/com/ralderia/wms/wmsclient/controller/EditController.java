/*
 * Contract for controllers of edit windows: toggle editability, save, close and expose their
 * stage.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;

import javafx.stage.Stage;

public interface EditController {
    void setAllowEdition(boolean allow);
    void handleSave() throws JsonProcessingException;
    void handleClose();
    Stage getStage();
}
