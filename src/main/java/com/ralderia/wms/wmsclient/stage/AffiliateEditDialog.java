/*
 * Fixed-size 470x460 dialog that passes an affiliate to its controller, queues the controller's
 * init, and asks the controller whether it may close.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.wmsclient.controller.AffiliateEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class AffiliateEditDialog extends AbstractEditDialog {
    private static double WIDTH = 470;
    private static double HEIGHT = 460;
    private final AffiliateEditController controller;
    private Affiliate affiliate;

    public AffiliateEditDialog(Window owner, Affiliate affiliate) {
        super(owner, WIDTH, HEIGHT);

        this.affiliate = affiliate;

        setResizable(false);
        controller = loader.getController();
        controller.setAffiliate(affiliate);
        // Deferred so init runs only after the constructor has returned and the affiliate is set.
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/affiliateedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }


}
