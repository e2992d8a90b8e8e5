package com.ralderia.wms.wmsclient;

import javafx.stage.Stage;

/**
 * Application-wide state: the main window, used as owner of dialogs raised outside any form.
 */
public class AppState {

    private static AppState instance;

    private Stage mainStage;

    private AppState() {
    }

    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    public Stage getMainStage() {
        return mainStage;
    }

    public void setMainStage(Stage mainStage) {
        this.mainStage = mainStage;
    }
}
