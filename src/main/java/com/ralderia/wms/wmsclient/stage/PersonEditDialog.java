/*
 * Non-resizable 360×300 editor for a Person. The person is set on the controller taken from the
 * inherited loader, init is queued on the JavaFX thread so it sees that person, and the close
 * check is delegated to the controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Person;
import com.ralderia.wms.wmsclient.controller.PersonEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class PersonEditDialog extends AbstractEditDialog {
    private static double WIDTH = 360.0;
    private static double HEIGHT = 300.0;
    private PersonEditController controller;
    
    public PersonEditDialog(Window owner, Person person) {
        super(owner, WIDTH, HEIGHT);
        setResizable(false);
        controller = (PersonEditController) loader.getController();
        controller.setPerson(person);
        Platform.runLater(() -> {
            controller.init(this);
        });
    }
    
    @Override
    protected String getFxmlPath() {
        return "/fxml/personedit.fxml";
    }
    
    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
}
