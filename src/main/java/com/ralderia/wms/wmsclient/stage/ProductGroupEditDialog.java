/*
 * Non-resizable 450×530 editor for a ProductGroup. The group is set on the controller from the
 * inherited loader, and init is queued on the JavaFX thread so it runs after the constructor with
 * the group already set. Closing is decided by the controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.ProductGroup;
import com.ralderia.wms.wmsclient.controller.ProductGroupEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class ProductGroupEditDialog extends AbstractEditDialog {
    private static double WIDTH = 450.0;
    private static double HEIGHT = 530.0;
    private final ProductGroupEditController controller;
    private ProductGroup productGroup;
    
    public ProductGroupEditDialog(Window owner, ProductGroup productGroup) {
        super(owner, WIDTH, HEIGHT);
        this.productGroup = productGroup;
        setResizable(false);
        controller = (ProductGroupEditController) loader.getController();
        controller.setProductGroup(productGroup);
        Platform.runLater(() -> {
            controller.init(this);
        });
    }
    
    @Override
    protected String getFxmlPath() {
        return "/fxml/productgroupedit.fxml";
    }
    
    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
    
}
