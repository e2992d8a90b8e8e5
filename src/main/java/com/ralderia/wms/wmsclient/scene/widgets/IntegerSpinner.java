/*
 * Validation runs on every edit, not only on commit: each editor text change is copied into the
 * private text property, whose listener parses it and, if the text is rejected, writes the
 * previous text back. That write passes through the same two listeners again, with the old text.
 */
package com.ralderia.wms.wmsclient.scene.widgets;

import javafx.beans.NamedArg;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

/**
 * Integer spinner whose editor reverts any edit that is not a whole number within the
 * factory's range.
 */
public class IntegerSpinner extends Spinner<Integer> {

    /**
     * Mirror of the editor text; the validating listener is attached here instead of to the
     * editor.
     */
    private final StringProperty text;

    /**
     * Covers the whole int range, starting at 0 with a step of 1.
     */
    public IntegerSpinner() {
        super(new SpinnerValueFactory.IntegerSpinnerValueFactory(Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 1));
        getEditor().textProperty().addListener(editorChangeListener);
        text = new SimpleStringProperty(getEditor().getText());
        text.addListener(textChangeListener);
    }

    /**
     * Field initializers run after super(...) returns and before the constructor body, so this
     * listener exists by the time the constructors register it.
     */
    private final ChangeListener<? super String> editorChangeListener = new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            text.setValue(newValue);
        }
    };

    ChangeListener<String> textChangeListener = new ChangeListener<String>() {
        @Override
        public void changed(final ObservableValue<? extends String> obs, final String oldValue, final String newValue) {

            // Only digits with an optional leading minus sign are allowed. The empty string matches but
            // then fails parseInt, so the field cannot be cleared.
            if (!newValue.matches("-?\\d*")) {
                getEditor().setText(oldValue);
                return;
            }
            int val = 0;
            try {
                // parseInt also rejects a lone "-" and values past the int range, such as
                // "2147483648", even though the pattern accepts them.
                val = Integer.parseInt(newValue);
            }
            catch (Exception e)
            {
                getEditor().setText(oldValue);
                return;
            }


            // Only the editor text is checked against the factory's range: with min 1 and max 10,
            // typing "11" after "1" brings back "1".
            if (val < ((SpinnerValueFactory.IntegerSpinnerValueFactory) getValueFactory()).getMin() ||
                        val > ((SpinnerValueFactory.IntegerSpinnerValueFactory) getValueFactory()).getMax()) {
                getEditor().setText(oldValue);
            }
        }
    };

    /**
     * Starts at 0 with a step of 1, whatever min and max are given.
     */
    public IntegerSpinner( @NamedArg("min") int min, @NamedArg("max") int max) {
        super(new SpinnerValueFactory.IntegerSpinnerValueFactory(min, max, 0, 1));
        getEditor().textProperty().addListener(editorChangeListener);
        text = new SimpleStringProperty(getEditor().getText());
        text.addListener(textChangeListener);
    }

    public IntegerSpinner( @NamedArg("min") int min, @NamedArg("max") int max, @NamedArg("initialValue") int initialValue) {
        super(new SpinnerValueFactory.IntegerSpinnerValueFactory(min, max, initialValue, 1));
        getEditor().textProperty().addListener(editorChangeListener);
        text = new SimpleStringProperty(getEditor().getText());
        text.addListener(textChangeListener);
    }

    /**
     * Every constructor wires the listeners in the same order: editor listener, then text
     * property, then validator.
     */
    public IntegerSpinner( @NamedArg("min") int min, @NamedArg("max") int max, @NamedArg("initialValue") int initialValue, @NamedArg("amountToStepBy") int amountToStepBy) {
        super(new SpinnerValueFactory.IntegerSpinnerValueFactory(min, max, initialValue, amountToStepBy));
        getEditor().textProperty().addListener(editorChangeListener);
        text = new SimpleStringProperty(getEditor().getText());
        text.addListener(textChangeListener);
    }
}
