package com.ralderia.wms.wmsclient.scene.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;

class ModelTableTest {

    /**
     * A list screen's page can come back in the same turn of the JavaFX thread that showed its
     * table, before any layout pass: its visible rows and its scroll bar are still read.
     */
    @Test
    void aTableThatNoLayoutPassReachedYetGivesItsRowsAndScrollBar() throws Exception {
        FxToolkit.registerPrimaryStage();
        Object[] read = new Object[2];
        new FxRobot().interact(() -> {
            StackPane root = new StackPane();
            Stage stage = new Stage();
            stage.setScene(new Scene(root, 400, 300));
            stage.show();
            ModelTable<Object> table = new ModelTable<>();
            root.getChildren().add(table);
            read[0] = table.getFirstVisibleIndex();
            read[1] = table.getScrollBar();
        });
        assertEquals(-1, read[0]);
        assertNotNull(read[1]);
    }
}
