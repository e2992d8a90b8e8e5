/*
 * Editor of 770×470 for one ProductSelectionAddress of a Product. Like the packing dialog, it
 * calls the controller's init directly, so setup is complete when the constructor returns. The
 * address list and the product are set first, and the edited address is read back from the
 * controller.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.common.model.ProductSelectionAddress;
import com.ralderia.wms.wmsclient.controller.ProductSelectionAddressEditController;

import java.util.List;

import javafx.stage.Window;

public class ProductSelectionAddressEditDialog extends AbstractEditDialog {
    private static double WIDTH = 770.0;
    private static double HEIGHT = 470.0;
    private ProductSelectionAddressEditController controller;
    
    
    public ProductSelectionAddressEditDialog(Window owner, ProductSelectionAddress selectionAddress, List<ProductSelectionAddress> productSelectionAddresses, Product product) {
        super(owner, WIDTH, HEIGHT);
        // A null address means a new one is being created, and the inherited flag records this.
        if (selectionAddress == null) {
            newObjectCreated = true;
        }
        controller = (ProductSelectionAddressEditController) loader.getController();
        controller.setProductSelectionAddresses(productSelectionAddresses);
        controller.setProduct(product);
        // Runs synchronously on the constructor's thread, after both setters.
        controller.init(selectionAddress, this);
    }
    
    public ProductSelectionAddress getProductSelectionAddress() {
        return controller.getProductSelectionAddress();
    }
    
    @Override
    protected String getFxmlPath() {
        return "/fxml/productselectionaddressedit.fxml";
    }
    
    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
    
}
