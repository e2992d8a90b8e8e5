/*
 * Loads the main view FXML for an employee whose only permission is read on affiliate, then checks
 * through the loader's namespace which menu items are attached to the tree.
 */
package com.ralderia.wms.wmsclient.controller;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.User;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Settings;
import com.ralderia.wms.wmsclient.config.Translation;

import java.util.List;
import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

class MainControllerTest {

    @Test
    void menuOffersOnlyWhatTheEmployeeMayRead() throws Exception {
        FxToolkit.registerPrimaryStage();
        // Settings is created with a null path before the view loads.
        Settings.getInstance(null);
        // The employee's only permission, so any menu item needing anything else must stay out of
        // the tree.
        EmployeePermissions readAffiliates = new EmployeePermissions();
        readAffiliates.setMetadataName("affiliate");
        readAffiliates.setRead(true);
        Employee employee = new Employee();
        employee.setUser(new User());
        employee.setPermissions(List.of(readAffiliates));
        Session.getInstance().setUser(employee.getUser());
        Session.getInstance().setEmployee(employee);

        // The bundle is passed so that the resource keys in the FXML resolve.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/mainview.fxml"), Translation.getBundle());
        FxToolkit.setupFixture(() -> {
            try {
                loader.load();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // The namespace maps each fx:id to its object, so items left out of the tree can still be
        // reached by id.
        Map<String, Object> menu = loader.getNamespace();
        // A parent means the item was added to the tree; the affiliates item is the one the read
        // permission allows.
        assertNotNull(((TreeItem<?>) menu.get("warehousetopologyAffiliatesMenu")).getParent());
        assertNull(((TreeItem<?>) menu.get("warehousetopologyAffiliateTypesMenu")).getParent());
        // The whole admin branch is left detached, not just its leaves.
        assertNull(((TreeItem<?>) menu.get("adminMenu")).getParent());
    }
}
