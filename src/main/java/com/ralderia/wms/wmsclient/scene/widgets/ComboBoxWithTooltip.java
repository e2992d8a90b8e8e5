/*
 * A combo box whose tooltip repeats the text of the selected value. A value listener keeps the
 * tooltip text in step and detaches the tooltip when the value is null or its text is empty, so no
 * blank tooltip appears.
 */
package com.ralderia.wms.wmsclient.scene.widgets;

import com.ralderia.wms.wmsclient.config.DesignParams;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Tooltip;

public class ComboBoxWithTooltip extends ComboBox {

    private Tooltip tooltip;

    public ComboBoxWithTooltip()
    {
        createTooltip();
    }

    private void createTooltip() {


        tooltip = new Tooltip();

        StringBuilder sb = new StringBuilder();
        // Font size comes from DesignParams.TooltipFontSize; the weight is reset to normal so the
        // tooltip does not inherit bold text.
        sb.append("-fx-background-color: ").append("rgb(255, 250, 227, 1)").append(" ; -fx-text-fill: ").
                append("black").append("; ").
                append("-fx-font-weight: ").append("normal").append("; ").
                append("-fx-font-size: ").append(DesignParams.TooltipFontSize).append("; ");

        String tooltipStyle = sb.toString();

        tooltip.setStyle(tooltipStyle);

        // Covers a value already present when the tooltip is built; later changes go through the
        // listener below.
        if (getValue() != null &&  getValue().toString() != null && !getValue().toString().equals(""))
            setTooltip(tooltip);

        valueProperty().addListener((observable, oldValue, newValue) -> {
                // A non-null value whose toString is "" is treated like null, and the tooltip is
                // removed.
                if (newValue != null &&  newValue.toString() != null && !newValue.toString().equals(""))
                {
                    tooltip.setText(newValue.toString());
                    setTooltip(tooltip);
                }
                else
                    setTooltip(null);
        });
    }
}
