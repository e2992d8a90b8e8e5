/*
 * Non-resizable 920×600 picker for a single Product, titled through product.productchoice. All
 * controller setup runs later on the JavaFX thread, and getProduct returns the controller's
 * choice. The window can always close.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ProductChoiceController;

import java.util.List;

import javafx.application.Platform;
import javafx.stage.Window;

public class ProductChoiceDialog extends AbstractEditDialog {
    private static double WIDTH = 920.0;
    private static double HEIGHT = 600.0;
    private final ProductChoiceController controller;
    
    public ProductChoiceDialog(Window owner, String type, List<Product> products, String productIds, String nomenclatureGroupIds, boolean onlyActive) {
        super(owner, WIDTH, HEIGHT);
        setResizable(false);
        setMainTitleText(Translation.translate("product.productchoice"));
        controller = (ProductChoiceController) loader.getController();
        // Here the filter setters also run inside the queued task. They still come before init,
        // which takes the type and the candidate products, and before refreshContent.
        Platform.runLater(() -> {
            controller.setProductIds(productIds);
            controller.setNomenclatureGroupIds(nomenclatureGroupIds);
            controller.setOnlyActive(onlyActive);
            controller.init(this, type, products);
            controller.refreshContent();
        });
    }
    
    public Product getProduct() {
        return controller.getProduct();
    }
    
    @Override
    protected String getFxmlPath() {
        return "/fxml/productchoice.fxml";
    }
    
    @Override
    public boolean canBeClosed() {
        return true;
    }
    
}
