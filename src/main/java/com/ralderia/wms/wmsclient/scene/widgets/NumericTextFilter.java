package com.ralderia.wms.wmsclient.scene.widgets;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter;

/**
 * Accepts edits that leave the field holding a non-negative decimal number, with "." as the
 * separator, as Double.parseDouble reads it: "", "12", "12." and "12.5" pass, "1.2.3" and "-1" do
 * not.
 */
public class NumericTextFilter implements UnaryOperator<TextFormatter.Change> {

    @Override
    public TextFormatter.Change apply(TextFormatter.Change change) {
        if (change.isContentChange() && !change.getControlNewText().matches("[0-9]*\\.?[0-9]*")) {
            return null;
        }
        return change;
    }
}
