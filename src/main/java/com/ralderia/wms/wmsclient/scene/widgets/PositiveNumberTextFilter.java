/*
 * Text-change filter for a TextFormatter that allows only ASCII digits in inserted text, with an
 * optional cap on total length.
 */
package com.ralderia.wms.wmsclient.scene.widgets;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter;

public class PositiveNumberTextFilter implements UnaryOperator<TextFormatter.Change> {

    /**
     * Non-positive values, including the default -1, disable the length cap; for example, 5
     * rejects any edit that would make the text six characters long.
     */
    private int maxLength = -1;
    
    public PositiveNumberTextFilter()
    {
        
    }
    public PositiveNumberTextFilter(int maxLength)
    {
        this.maxLength = maxLength;
    }

    @Override
    public TextFormatter.Change apply(TextFormatter.Change change) {
        if (change.isContentChange()) {
            if ((maxLength > 0) && (change.getControlNewText().length() > maxLength))
                return null;
            
            // No sign or decimal separator is allowed, so typing "-" or "." is rejected, and a
            // paste like "12a" is refused entirely. Deletions pass because their text is empty.
            if (change.getText().matches("[0-9]*")) {
                return change ;
            }else
                return null;
        } else {
            return change ;
        }
    }
}
