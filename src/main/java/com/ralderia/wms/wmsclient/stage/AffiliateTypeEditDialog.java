/*
 * Fixed-size 470x300 dialog that gives an affiliate type to its controller, queues its init, and
 * delegates the close decision to it.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.AffiliateType;
import com.ralderia.wms.wmsclient.controller.AffiliateTypeEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class AffiliateTypeEditDialog extends AbstractEditDialog {
    private static double WIDTH = 470;
    private static double HEIGHT = 300;
    private final AffiliateTypeEditController controller;
    private AffiliateType affiliateType;

    public AffiliateTypeEditDialog(Window owner, AffiliateType affiliateType) {
        super(owner, WIDTH, HEIGHT);

        this.affiliateType = affiliateType;

        setResizable(false);
        controller = loader.getController();
        controller.setAffiliateType(affiliateType);
        // Queued with runLater so the controller initialises after this dialog is fully
        // constructed.
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/affiliatetypeedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }


}
