/*
 * Puts a custom title bar on an undecorated JavaFX stage. createStage takes the scene already set
 * on the stage and places a fixed-height bar in the top slot of its BorderPane root. The bar holds
 * the icon and title on the left, a centred heading, and window buttons on the right. The close
 * button comes from those window buttons.
 */
package com.ralderia.wms.wmsclient.stage;

import com.ralderia.wms.wmsclient.config.Settings;
import com.ralderia.wms.wmsclient.scene.utils.ResizeHelper;
import com.ralderia.wms.wmsclient.scene.widgets.WindowButtons;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class CustomTitleStage extends Stage {
    private String titleText;
    private final Label middleTitle = new Label();
    private Button closeBtn;

    /**
     * Leaves titleText null; call setTitleText before createStage, or the left title label stays
     * empty.
     */
    protected CustomTitleStage(){};

    public CustomTitleStage(String titleText){
        this.titleText = titleText;
    }


    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }


    public String getMainTitleText(){
        return middleTitle.getText();
    }

    /**
     * Changes the centred heading label directly, so a call made after createStage updates the
     * visible bar.
     */
    public void setMainTitleText(String title){
        middleTitle.setText(title);
    }


    /**
     * Precondition: a Scene whose root is a BorderPane must already be set, or getScene() returns
     * null or the cast fails. Any node already in that root's top slot is replaced.
     */
    public void createStage(boolean shutdownOnClose){

        // JavaFX allows initStyle only before the stage is first shown, so createStage must run
        // before show.
        initStyle(StageStyle.UNDECORATED);

        Scene scene = getScene();

        BorderPane borderPane = (BorderPane)scene.getRoot();

        BorderPane toolBorderPane = new BorderPane();
        ToolBar toolBarLeft = new ToolBar();
        ToolBar toolBarRight = new ToolBar();

        // Used as preferred, minimum and maximum height, which pins both toolbars at 36 pixels.
        int height = 36;

        StringBuilder sb = new StringBuilder();
        sb.append("-fx-background-color: ").append("rgb(48, 66, 106, 1)").append(" ; -fx-spacing: 5px;");

        toolBarLeft.setPrefHeight(height);
        toolBarLeft.setMinHeight(height);
        toolBarLeft.setMaxHeight(height);
        toolBarLeft.setPadding(new Insets(2,5,0,5));
        toolBarLeft.setStyle(sb.toString());

        toolBarRight.setPrefHeight(height);
        toolBarRight.setMinHeight(height);
        toolBarRight.setMaxHeight(height);
        toolBarRight.setPadding(new Insets(2,5,0,5));
        toolBarRight.setStyle(sb.toString());


        toolBorderPane.setLeft(toolBarLeft);
        toolBorderPane.setRight(toolBarRight);

        borderPane.setTop(toolBorderPane);

        Image icon = Settings.getInstance().getIcon();
        ImageView iconView = new ImageView();
        iconView.setFitHeight(30);
        iconView.setFitWidth(30);
        iconView.setImage(icon);

        toolBarLeft.getItems().add(iconView);

        Label title = new Label();
        // Reads titleText at this moment; a later setTitleText does not update this label or the
        // window title.
        title.setText(titleText);
        title.setTextAlignment(TextAlignment.LEFT);
        title.setStyle("-fx-text-fill: white; -fx-font-size: 12; -fx-font-family: Verdana, Arial, Helvetica, sans-serif; -fx-font-weight: bold;");

        toolBarLeft.getItems().add(title);

        middleTitle.setTextAlignment(TextAlignment.CENTER);
        middleTitle.setStyle("-fx-text-fill: white; -fx-font-size: 12; -fx-font-family: Verdana, Arial, Helvetica, sans-serif; -fx-font-weight: bold;");
        toolBorderPane.setCenter(middleTitle);

        // isResizable() is read now, so setResizable must be called before createStage if the
        // buttons are to match.
        WindowButtons windowButtons = new WindowButtons(isResizable(), shutdownOnClose);

        closeBtn = windowButtons.getCloseBtn();

        toolBarRight.getItems().add(windowButtons);

        getIcons().add(icon);
        setTitle(titleText);

        setScene(scene);

        ResizeHelper.addResizeListener(this);
    }

    /**
     * Null until createStage has run.
     */
    public Button getCloseBtn() {
        return closeBtn;
    }

    public void setCloseBtn(Button closeBtn) {
        this.closeBtn = closeBtn;
    }
}
