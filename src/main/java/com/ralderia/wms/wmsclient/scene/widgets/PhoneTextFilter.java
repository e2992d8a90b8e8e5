package com.ralderia.wms.wmsclient.scene.widgets;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter;

/**
 * Accepts edits whose inserted text holds only what a phone number is written with: digits,
 * "+", parentheses, hyphens and spaces. The editors keep only the digits when saving.
 */
public class PhoneTextFilter implements UnaryOperator<TextFormatter.Change> {

    @Override
    public TextFormatter.Change apply(TextFormatter.Change change) {
        if (change.isContentChange() && !change.getText().matches("[0-9+() -]*")) {
            return null;
        }
        return change;
    }
}
