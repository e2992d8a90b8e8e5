/*
 * Text-change filter for a TextFormatter that allows only inserted text made of ASCII digits and
 * letters, Cyrillic а-я and А-Я, and hyphens, and optionally caps total length.
 */
package com.ralderia.wms.wmsclient.scene.widgets;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter;

public class NumberLetterTextFilter implements UnaryOperator<TextFormatter.Change> {

    /**
     * Any value of zero or less, including the default -1, disables the length limit.
     */
    private int maxLength = -1;
    
    public NumberLetterTextFilter()
    {
        
    }
    public NumberLetterTextFilter(int maxLength)
    {
        this.maxLength = maxLength;
    }

    @Override
    public TextFormatter.Change apply(TextFormatter.Change change) {
        if (change.isContentChange()) {
            if ((maxLength > 0) && (change.getControlNewText().length() > maxLength))
                return null;
            
            // Only the inserted text is checked, so deletions (empty text) always pass. Ё and ё
            // lie outside the а-я and А-Я ranges and are rejected.
            if (change.getText().matches("[0-9a-zA-Zа-яА-Я-]*")) {
                return change ;
            }else
                return null;
        } else {
            return change ;
        }
    }
}
