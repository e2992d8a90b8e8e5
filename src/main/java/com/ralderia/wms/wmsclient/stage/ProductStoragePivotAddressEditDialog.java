/*
 * Shows a fixed-size dialog for creating or editing one ProductStoragePivotAddress. The controller
 * gets the whole address list along with the edited entry, and the caller reads the result back
 * through getProductStoragePivotAddress.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.ProductStoragePivotAddress;
import com.ralderia.wms.wmsclient.controller.ProductStoragePivotAddressEditController;

import java.util.List;

import javafx.stage.Window;

public class ProductStoragePivotAddressEditDialog extends AbstractEditDialog {

    private static double WIDTH = 380.0;
    private static double HEIGHT = 250.0;

    private ProductStoragePivotAddressEditController controller;

    public ProductStoragePivotAddressEditDialog(Window owner,
                ProductStoragePivotAddress pivotAddress, List<ProductStoragePivotAddress> productStoragePivotAddresses) {
        super(owner, WIDTH, HEIGHT);

        // A null address means a new entry is being created, which is recorded in the inherited
        // newObjectCreated flag.
        if (pivotAddress == null) {
            newObjectCreated = true;
        }

        controller = loader.getController();
        // The list is handed over before init, so it is already in place when init runs.
        controller.setProductStoragePivotAddresses(productStoragePivotAddresses);
        // init runs here at once rather than later, so the controller is ready as soon as the
        // constructor returns.
        controller.init(pivotAddress, this);
    }

    public ProductStoragePivotAddress getProductStoragePivotAddress() {
        return controller.getProductStoragePivotAddress();
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/productstoragepivotaddressedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

}
