package com.ralderia.wms.wmsclient.scene.widgets;

import javafx.scene.control.TextField;

public class TextFieldLimited extends TextField {

    // Maximum number of characters that may be typed
    private int maxlength = 10;

    //method to set a number to the field
    public void setMaxlength(int maxlength) {
        this.maxlength = maxlength;
    }

    //this method is called when you use keyboard to enter value
    @Override
    public void replaceText(int start, int end, String text) {
        int currLength = 0;  //current length of the text
        if (getText() != null) {
            currLength = getText().length();
        }
        // Deletions arrive as empty or null text and always pass, so a full field can still be
        // cleared. Non-empty text is cut to the remaining free length while the field is below maxlength.
        if ((text == null) || text.equals("")) {
            super.replaceText(start, end, text);
        } else if (currLength < maxlength) {
            if (text.length() > maxlength - currLength) {
                text = text.substring(0, maxlength - currLength);
            }
            super.replaceText(start, end, text);
        }
    }

    // Inserted text is cut to the remaining free length
    @Override
    public void replaceSelection(String text) {
        int currLength = 0;
        if (getText() != null) {
            currLength = getText().length();
        }

        if ((text == null) || text.equals("")) {
            super.replaceSelection(text);
        } else if (currLength < maxlength) {
            // Keeps only what fits. For example, with maxlength 10 and 7 characters present,
            // pasting "abcde" inserts "abc".
            if (text.length() > maxlength - currLength) {
                text = text.substring(0, maxlength - currLength);
            }
            super.replaceSelection(text);
        }
    }
}
