/*
 * Non-resizable 1020×690 picker for a Partner, titled from the translation key partner.choice. The
 * two constructors differ only in the partner preset as the controller's selection, which is null
 * when none is given. After construction, the controller is initialised and its content refreshed
 * on the JavaFX thread. getSelectedPartner returns whatever the controller holds as selected.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Partner;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.PartnerChoiceController;

import javafx.application.Platform;
import javafx.stage.Window;

public class PartnerChoiceDialog extends AbstractEditDialog {
    private static double WIDTH = 1020.0;
    private static double HEIGHT = 690.0;
    private PartnerChoiceController controller;
    
    public PartnerChoiceDialog(Window owner) {
        super(owner, WIDTH, HEIGHT);
        setResizable(false);
        setMainTitleText(Translation.translate("partner.choice"));
        controller = (PartnerChoiceController) loader.getController();
        controller.setSelectedPartner(null);
        // init must precede refreshContent, and both wait until the constructor has finished and
        // the initial selection is set.
        Platform.runLater(() -> {
            controller.init(this);
            controller.refreshContent();
        });
    }
    
    public PartnerChoiceDialog(Window owner, Partner partner) {
        super(owner, WIDTH, HEIGHT);
        setResizable(false);
        setMainTitleText(Translation.translate("partner.choice"));
        controller = (PartnerChoiceController) loader.getController();
        controller.setSelectedPartner(partner);
        Platform.runLater(() -> {
            controller.init(this);
            controller.refreshContent();
        });
    }
    
    @Override
    protected String getFxmlPath() {
        return "/fxml/partnerchoice.fxml";
    }
    
    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }
    
    public Partner getSelectedPartner() {
        return controller.getSelectedPartner();
    }
}
