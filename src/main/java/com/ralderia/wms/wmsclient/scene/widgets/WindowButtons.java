/*
 * Horizontal bar of window control buttons for a stage: minimize, maximize or restore, and close.
 * The constructor builds the buttons in that order, gives each a translated, styled tooltip and a
 * hover colour, and wires its action to the stage found through the button's scene. stageDialog
 * decides whether the minimize and restore buttons exist, and shutdownOnClose decides whether
 * close ends the whole application or only this window.
 */
package com.ralderia.wms.wmsclient.scene.widgets;

import com.ralderia.wms.wmsclient.config.DesignParams;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.time.LocalDateTime;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowButtons extends HBox {
    private final Logger logger = LoggerFactory.getLogger(WindowButtons.class);

    private Button minimizeBtn;
    private Button restoreBtn;
    private Button closeBtn;


    public WindowButtons(boolean stageDialog, boolean shutdownOnClose) {
        // Tooltip Style
        StringBuilder sb = new StringBuilder();
        sb.append("-fx-background-color: ")
                .append("rgb(255, 250, 227, 1)")
                .append(" ; -fx-text-fill: ")
                .append("black")
                .append("; -fx-font-weight: ")
                .append("normal")
                .append("; -fx-font-size: ")
                .append(DesignParams.TooltipFontSize)
                .append("; ");

        // This tooltip style matches the one used by TextFieldWithTooltip, so all tooltips look
        // alike.
        String tooltipStyle = sb.toString();

        String minimizeText = Translation.translate("window.button.minimize");
        String maximizeText = Translation.translate("window.button.maximize");
        String restoreText = Translation.translate("window.button.restore");
        String closeText = Translation.translate("window.button.close");
        // Without stageDialog only the close button is built, and minimizeBtn and restoreBtn stay
        // null.
        if(stageDialog) {
            minimizeBtn = new Button("_");
            Tooltip tooltipMinimize = new Tooltip(minimizeText);
            tooltipMinimize.setStyle(tooltipStyle);
            minimizeBtn.setTooltip(tooltipMinimize);

            setButtonStyle(minimizeBtn, "rgb(79, 107, 174, 1)");

            // The icon is loaded once from the classpath and the same view is reused each time the
            // window is maximized.
            Image icon = new Image("/images/restore_window.png");
            ImageView iconView = new ImageView();
            iconView.setPreserveRatio(true);
            iconView.setImage(icon);



            minimizeBtn.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    // Every handler assumes the button's scene window is a Stage; the cast would
                    // fail otherwise.
                    Stage stage = (Stage) ((Button) actionEvent.getSource()).getScene().getWindow();
                    stage.setIconified(true);
                }
            });

            this.getChildren().add(minimizeBtn);

            // The button starts in the maximize state: it shows the square character and the
            // maximize tooltip.
            restoreBtn = new Button("\u25A1");

            setButtonStyle(restoreBtn, "rgb(79, 107, 174, 1)");

            Tooltip tooltipRestore = new Tooltip(maximizeText);
            tooltipRestore.setStyle(tooltipStyle);
            restoreBtn.setTooltip(tooltipRestore);

            restoreBtn.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    Stage stage = (Stage) ((Button) actionEvent.getSource()).getScene().getWindow();

                    // Full screen and maximized both count as enlarged, so one click leaves either
                    // state and turns the button back into maximize.
                    if (stage.isFullScreen() || stage.isMaximized()) {
                        stage.setMaximized(false);
                        stage.setFullScreen(false);
                        ((Button) actionEvent.getSource()).setGraphic(null);
                        ((Button) actionEvent.getSource()).setText("\u25A1");
                        ((Button) actionEvent.getSource()).getTooltip().setText(maximizeText);
                    } else {
                        // When the window is enlarged, the button shows the restore icon in place
                        // of text, and its tooltip switches to the restore wording.
                        stage.setFullScreenExitHint("");
                        stage.setMaximized(true);
                        ((Button) actionEvent.getSource()).setGraphic(iconView);
                        ((Button) actionEvent.getSource()).setText("");
                        ((Button) actionEvent.getSource()).getTooltip().setText(restoreText);
                    }


                }
            });

            this.getChildren().add(restoreBtn);
        }

        // The close button is always built and added last, so it sits at the right end of the bar.
        closeBtn = new Button("x");
        Tooltip tooltipClose = new Tooltip(closeText);
        tooltipClose.setStyle(tooltipStyle);
        closeBtn.setTooltip(tooltipClose);

        setButtonStyle(closeBtn, "red");

        closeBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // Closing the whole application calls shutdown on the shared RetrofitHelper
                // instance before Platform.exit.
                if(shutdownOnClose) {
                    logger.debug("[" + LocalDateTime.now().toString() + " shutdownOnClose");
                    RetrofitHelper.getInstance().shutdown();
                    Platform.exit();
                }
                else {
                    Stage stage = (Stage) ((Button) actionEvent.getSource()).getScene().getWindow();
                    // A close request handler set on the stage gets a new WindowEvent first; it
                    // can keep the window open by consuming that event.
                    if(stage.getOnCloseRequest() != null) {
                        WindowEvent event = new WindowEvent(stage, WindowEvent.WINDOW_HIDDEN);
                        stage.getOnCloseRequest().handle(event);
                        if(!event.isConsumed()) {
                            stage.close();
                        }
                    } else {
                        stage.close();
                    }
                }
            }
        });

        this.getChildren().add(closeBtn);
    }

    /**
     * Both style strings share the white text, the font size of 16 and the 30px width; only the
     * background colour differs, dark blue normally and hoverColor on hover.
     */
    private void setButtonStyle(Button btn, String hoverColor){
        String style = "-fx-text-fill: white; " +
                "-fx-font-size: 16; " +
                "-fx-pref-width: 30px;";

        StringBuilder sb = new StringBuilder();
        sb.append("-fx-background-color: ")
                .append("rgb(48, 66, 106, 1)")
                .append(" ; ")
                .append(style);

        String styleNotHover = sb.toString();

        sb = new StringBuilder();
        sb.append("-fx-background-color: ")
                .append(hoverColor)
                .append(" ; ")
                .append(style);

        String styleHover = sb.toString();

        btn.setStyle(styleNotHover);
        // The hover style is applied when the mouse moves over the button and is replaced again
        // when the mouse leaves, so the button keeps the hover colour only while the pointer is on
        // it.
        btn.onMouseMovedProperty().set(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent event) {
                btn.setStyle(styleHover);
            }
        });
        btn.onMouseExitedProperty().set(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent event) {
                btn.setStyle(styleNotHover);
            }
        });
    }

    public Button getMinimizeBtn() {
        return minimizeBtn;
    }

    /**
     * The setters replace only the field; the button already in the HBox children and its handlers
     * stay in place.
     */
    public void setMinimizeBtn(Button minimizeBtn) {
        this.minimizeBtn = minimizeBtn;
    }

    public Button getRestoreBtn() {
        return restoreBtn;
    }

    public void setRestoreBtn(Button restoreBtn) {
        this.restoreBtn = restoreBtn;
    }

    public Button getCloseBtn() {
        return closeBtn;
    }

    public void setCloseBtn(Button closeBtn) {
        this.closeBtn = closeBtn;
    }
}
