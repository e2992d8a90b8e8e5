package com.ralderia.wms.wmsclient;

import com.ralderia.wms.wmsclient.scene.forms.ContentTab;

import java.util.UUID;

import javafx.stage.Window;

/**
 * Holder of the content tabs, handed to every form and list controller. MainController implements
 * it for the main window.
 */
public interface TabHolder {
    void addTab(ContentTab tab);

    /**
     * Selects the open tab with this id. Returns false when no such tab is open.
     */
    boolean activateTab(UUID tabId);

    void closeTab(UUID tabId);

    /**
     * The window that dialogs opened from a tab belong to.
     */
    Window getOwnerWindow();
}
