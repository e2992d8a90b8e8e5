/*
 * Login window scene, fixed at 360 by 340 around the supplied root node.
 */
package com.ralderia.wms.wmsclient.scene;

import javafx.scene.Parent;
import javafx.scene.Scene;

public class LoginScene extends Scene {
    private static final double WIDTH = 360;
    private static final double HEIGHT = 340;

    public LoginScene(Parent parent) {
        super(parent, WIDTH, HEIGHT);
    }
}
