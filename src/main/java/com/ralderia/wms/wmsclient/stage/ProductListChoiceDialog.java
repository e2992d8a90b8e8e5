/*
 * Non-resizable 920×600 picker that returns a list of Products, titled through
 * productspec.productlistchoice. It takes a Stage as owner and passes the type, an id to exclude
 * and the candidate products to the controller's init on the JavaFX thread, then refreshes.
 * Closing is always permitted.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ProductListChoiceController;

import java.util.List;
import java.util.UUID;

import javafx.application.Platform;
import javafx.stage.Stage;

public class ProductListChoiceDialog extends AbstractEditDialog {
    private static double WIDTH = 920.0;
    private static double HEIGHT = 600.0;
    private final ProductListChoiceController controller;
    
    public ProductListChoiceDialog(Stage stage, String type, UUID excludedId, List<Product> products) {
        super(stage, WIDTH, HEIGHT);
        setResizable(false);
        setMainTitleText(Translation.translate("productspec.productlistchoice"));
        controller = (ProductListChoiceController) loader.getController();
        // init receives all arguments at once and must run before refreshContent, and both wait
        // until the constructor is done.
        Platform.runLater(() -> {
            controller.init(this, type, excludedId, products);
            controller.refreshContent();
        });
    }
    
    public List<Product> getProducts() {
        return controller.getProducts();
    }
    
    @Override
    protected String getFxmlPath() {
        return "/fxml/productlistchoice.fxml";
    }
    
    @Override
    public boolean canBeClosed() {
        return true;
    }
}
