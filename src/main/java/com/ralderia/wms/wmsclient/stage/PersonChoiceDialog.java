/*
 * Non-resizable 920×600 picker for a Person, titled through the person.personchoice key. The
 * controller is initialised and refreshed later on the JavaFX thread, and getPerson reads its
 * choice.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Person;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.PersonChoiceController;

import javafx.application.Platform;
import javafx.stage.Window;

public class PersonChoiceDialog extends AbstractEditDialog {
    private static double WIDTH = 920.0;
    private static double HEIGHT = 600.0;
    private final PersonChoiceController controller;
    
    public PersonChoiceDialog(Window owner) {
        super(owner, WIDTH, HEIGHT);
        setResizable(false);
        setMainTitleText(Translation.translate("person.personchoice"));
        controller = (PersonChoiceController) loader.getController();
        // refreshContent runs only after init, and both run after the constructor returns.
        Platform.runLater(() -> {
            controller.init(this);
            controller.refreshContent();
        });
    }
    
    public Person getPerson() {
        return controller.getPerson();
    }
    
    @Override
    protected String getFxmlPath() {
        return "/fxml/personchoice.fxml";
    }
    
    /**
     * Always closable without consulting the controller, unlike the edit dialogs.
     */
    @Override
    public boolean canBeClosed() {
        return true;
    }
    
}
