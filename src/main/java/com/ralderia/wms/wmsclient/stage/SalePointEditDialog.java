/*
 * Shows a fixed-size dialog for editing a SalePoint that belongs to a partner. The controller
 * receives the sale point with the partner id, plus that partner's other sale points, before its
 * deferred init, and the result comes back through getSalePoint.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.SalePoint;
import com.ralderia.wms.wmsclient.controller.SalePointEditController;

import java.util.List;
import java.util.UUID;

import javafx.application.Platform;
import javafx.stage.Window;

public class SalePointEditDialog extends AbstractEditDialog {

    private static double WIDTH = 450.0;
    private static double HEIGHT = 400.0;

    private final SalePointEditController controller;
    private SalePoint salePoint;

    public SalePointEditDialog(Window owner, SalePoint salePoint,
    		UUID partnerId, List<SalePoint> partnerSalePoints) {
        super(owner, WIDTH, HEIGHT);
        this.salePoint = salePoint;
        setResizable(false);

        controller = loader.getController();
        // The partner id travels with the sale point in a single call.
        controller.setSalePoint(salePoint, partnerId);
        // Both setters run synchronously, so the data is in place before the queued init.
        controller.setPartnerSalePoints(partnerSalePoints);

        Platform.runLater(() -> {
            controller.init(this);
        });
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/salepointedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

    /**
     * Delegates to the controller; read it after the dialog has finished.
     */
    public SalePoint getSalePoint() {
        return controller.getSalePoint();
    }
    
}
