/*
 * Shows a fixed-size dialog for editing a Quality. The constructor passes the quality to the
 * layout's controller, and that controller decides whether the dialog may close.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.common.model.Quality;
import com.ralderia.wms.wmsclient.controller.QualityEditController;

import javafx.application.Platform;
import javafx.stage.Window;

public class QualityEditDiallog extends AbstractEditDialog {

    private static double WIDTH = 470.0;
    private static double HEIGHT = 410.0;

    private final QualityEditController controller;
    private Quality quality;

    public QualityEditDiallog(Window owner, Quality quality) {

        super(owner, WIDTH, HEIGHT);
        this.quality = quality;
        setResizable(false);

        controller = loader.getController();
        // The quality is set right away, while init is deferred.
        controller.setQuality(quality);

        // Deferred to the FX thread, so init runs after construction finishes and the quality is
        // already set.
        Platform.runLater(() -> controller.init(this));
    }

    @Override
    protected String getFxmlPath() {
        return "/fxml/qualityedit.fxml";
    }

    @Override
    public boolean canBeClosed() {
        return controller.canBeClosed();
    }

}
