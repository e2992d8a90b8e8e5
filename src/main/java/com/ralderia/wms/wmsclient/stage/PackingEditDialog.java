/*
 * Editor for one Packing of a product, sized 680×360. Unlike most sibling dialogs, it does not set
 * resizability itself and calls the controller's init synchronously, so the controller is fully
 * set up when the constructor returns. The product's packing list, its Unit and a read-only flag
 * reach the controller first, and getPacking reads the result back.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Packing;
import com.ralderia.wms.common.model.Unit;
import com.ralderia.wms.wmsclient.controller.PackingEditController;

import java.util.List;

import javafx.stage.Window;

public class PackingEditDialog extends AbstractEditDialog {
    private static double WIDTH = 680.0;
    private static double HEIGHT = 360.0;
    private Packing packing;
    private List<Packing> productPackingsList;
    private PackingEditController controller;

    
    public PackingEditDialog(Window owner, Packing packing, List<Packing> productPackingsList, Unit unit, boolean disable) {
        super(owner, WIDTH, HEIGHT);
        // A null packing signals a new one, and the inherited flag records it before the
        // controller is touched.
        if (packing == null) {
            newObjectCreated = true;
        }
        
        this.packing = packing;
        this.productPackingsList = productPackingsList;

        // Инициализация контроллера
        controller = (PackingEditController) loader.getController();
        controller.setProductPackingsList(productPackingsList);
        controller.setUnit(unit);
        controller.setDisable(disable);

        // Инициализация контроллера сразу после загрузки FXML
        controller.init(packing, this);
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/packingedit.fxml";
    }
    
    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
    
    public Packing getPacking() {
        return controller.getPacking();
    }
}
