/*
 * Text-change filter for a TextFormatter that allows only inserted text made of ASCII digits and
 * Latin letters, with an optional cap on total length.
 */
package com.ralderia.wms.wmsclient.scene.widgets;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextFormatter;

public class PositiveNumberLetterTextFilter implements UnaryOperator<TextFormatter.Change> {

    /**
     * Zero or any negative value, including the default -1, means no length limit.
     */
    private int maxLength = -1;
    
    public PositiveNumberLetterTextFilter()
    {
        
    }
    public PositiveNumberLetterTextFilter(int maxLength)
    {
        this.maxLength = maxLength;
    }

    @Override
    public TextFormatter.Change apply(TextFormatter.Change change) {
        if (change.isContentChange()) {
            if ((maxLength > 0) && (change.getControlNewText().length() > maxLength))
                return null;
            
            // Only the inserted text is tested: pasting "AB-1" is rejected as a whole, while
            // deletions, whose text is empty, always pass.
            if (change.getText().matches("[0-9a-zA-Z]*")) {
                return change ;
            }else
                return null;
        } else {
            return change ;
        }
    }
}
