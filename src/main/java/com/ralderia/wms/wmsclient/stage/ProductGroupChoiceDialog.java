/*
 * Resizable 400×500 picker for a ProductGroup. Its controller receives an id to exclude together
 * with this dialog in init, then refreshes its content, both queued on the JavaFX thread.
 * getProductGroup returns the selection.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.ProductGroup;
import com.ralderia.wms.wmsclient.controller.ProductGroupChoiceController;

import java.util.UUID;

import javafx.application.Platform;
import javafx.stage.Window;

public class ProductGroupChoiceDialog extends AbstractEditDialog {
    private static double WIDTH = 400.0;
    private static double HEIGHT = 500.0;
    private ProductGroupChoiceController controller;
    
    public ProductGroupChoiceDialog(Window owner, UUID excludedId) {
        super(owner, WIDTH, HEIGHT);
        setResizable(true);
        controller = (ProductGroupChoiceController) loader.getController();
        // excludedId is captured by the lambda and reaches the controller only when this task
        // runs, after the constructor.
        Platform.runLater(() -> {
            controller.init(excludedId, this);
            controller.refreshContent();
        });
    }
    
    public ProductGroup getProductGroup() {
        return controller.getProductGroup();
    }
    
    @Override
    protected String getFxmlPath() {
        return "/fxml/productgroupchoice.fxml";
    }
    
    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
    
}
