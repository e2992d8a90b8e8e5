/*
 * Text field whose tooltip always shows its own current text, styled as a pale yellow box with
 * black normal-weight text at DesignParams.TooltipFontSize. Both constructors build one tooltip
 * and then keep it in step with the text through a listener on the text property, so the tooltip
 * appears only while the field holds non-empty text.
 */
package com.ralderia.wms.wmsclient.scene.widgets;

import com.ralderia.wms.wmsclient.config.DesignParams;

import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

public class TextFieldWithTooltip extends TextField {

    /**
     * One tooltip is kept for the field's whole life; later changes only update its text or attach
     * and detach it.
     */
    private Tooltip tooltip;


    public TextFieldWithTooltip() {
        createTooltip();
    }

    public TextFieldWithTooltip(String text) {
        super(text);
        createTooltip();
    }

    private void createTooltip() {
        tooltip = new Tooltip();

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

        String tooltipStyle = sb.toString();

        tooltip.setStyle(tooltipStyle);

        // With the String constructor, super(text) has already run, so the given text gets a
        // tooltip at once; the no-arg constructor starts empty and attaches none until text is
        // entered.
        if (this.getText() != null && !this.getText().equals("")) {
            tooltip.setText(this.getText());
            this.setTooltip(tooltip);
        }

        // The tooltip mirrors the text and is hidden while the field is empty
        textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && !newValue.equals("")) {
                tooltip.setText(newValue);
                setTooltip(tooltip);
            } else {
                setTooltip(null);
            }
        });
    }
}
