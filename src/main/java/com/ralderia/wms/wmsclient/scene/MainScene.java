/*
 * Main window scene, fixed at 1024 by 600 around the supplied root node.
 */
package com.ralderia.wms.wmsclient.scene;

import javafx.scene.Parent;
import javafx.scene.Scene;

public class MainScene extends Scene {
    private static final double WIDTH = 1024;
    private static final double HEIGHT = 600;

    public MainScene(Parent parent) {
        super(parent, WIDTH, HEIGHT);
    }
}
