package com.ralderia.wms.wmsclient.scene.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.function.UnaryOperator;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.util.converter.DefaultStringConverter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

class TextFiltersTest {

    @BeforeAll
    static void startToolkit() throws Exception {
        FxToolkit.registerPrimaryStage();
    }

    /**
     * A field set up the way the edit controllers do it.
     */
    private static TextField field(UnaryOperator<TextFormatter.Change> filter) {
        TextField field = new TextField();
        field.setTextFormatter(new TextFormatter<>(new DefaultStringConverter(), "", filter));
        return field;
    }

    @Test
    void numericFieldKeepsOnlyANonNegativeDecimal() {
        TextField field = field(new NumericTextFilter());
        field.setText("12.5");
        field.appendText(".3");
        field.appendText("x");
        field.insertText(0, "-");
        assertEquals("12.5", field.getText());
        field.deleteText(2, 3);
        assertEquals("125", field.getText());
    }

    @Test
    void phoneFieldTakesDigitsAndFormattingOnly() {
        TextField field = field(new PhoneTextFilter());
        field.setText("+38 (044) 123-45-67");
        field.appendText("ext");
        assertEquals("+38 (044) 123-45-67", field.getText());
    }

    /**
     * The quantity and weight spinners of the edit views are built with no arguments: a value
     * stepped below zero is shown as it is kept, and an untouched one is kept as zero.
     */
    @Test
    void spinnersShowAndKeepZeroAndNegativeValues() {
        IntegerSpinner integerSpinner = new IntegerSpinner();
        integerSpinner.decrement();
        assertEquals(-1, integerSpinner.getValue());
        assertEquals("-1", integerSpinner.getEditor().getText());
        DoubleSpinner doubleSpinner = new DoubleSpinner();
        assertEquals(0.0, doubleSpinner.getValue());
        doubleSpinner.decrement();
        assertEquals(-1.0, doubleSpinner.getValue());
    }
}
