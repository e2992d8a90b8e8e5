/*
 * A Double spinner whose editor text is checked on every change. Each editor edit is copied into
 * the private text property, and that property's listener rejects malformed or out-of-range input
 * by putting back the previous text. It cuts digits past precisionPositions and swaps the decimal
 * separator for the locale's. A separate converter set on the value factory formats and parses
 * with dformat. Any editor text written from the listener goes back through the same chain.
 */
package com.ralderia.wms.wmsclient.scene.widgets;

import com.ralderia.wms.common.model.DoubleFormat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

import javafx.beans.NamedArg;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.util.StringConverter;

public class DoubleSpinner extends Spinner<Double> {

    private final StringProperty text;
    /**
     * Default display pattern: three decimals and no grouping, using the default locale's
     * separator.
     */
    private DecimalFormat dformat = new DecimalFormat("###0.000");
    /**
     * Decimals kept while typing; this is separate from the number of decimals in dformat.
     */
    private Double precisionPositions = DoubleFormat.PrecisionPositions;

    public void setDecimalFormat(DecimalFormat format) {
        dformat = format;
        // Rewrites the editor at once, so the current value shows in the new format without
        // waiting for the next commit.
        getEditor().setText(dformat.format(getValue()));
    }

    public void setPrecisionPositions(double precisionPositions)
    {
        // Applies only from the next edit; text already in the editor is left as it is.
        this.precisionPositions = precisionPositions;
    }

    private final ChangeListener<? super String> editorChangeListener = new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            text.setValue(newValue);
        }
    };


    ChangeListener<String> textChangeListener = new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

            // Accepts an optional minus sign, an integer part with no leading zero, and an
            // optional '.' or ',' fraction: "12.5", "-0,25" and "3." pass, while "012", "-", ""
            // and "1.2.3" put back the old text.
            if (!newValue.matches("^(-?)(0|([1-9][0-9]*))(\\.[0-9]*)?$") &&
                    !newValue.matches("^(-?)(0|([1-9][0-9]*))(\\,[0-9]*)?$") ) {
                getEditor().setText(oldValue);
                return;
            }

            double val = 0;
            boolean exception = false;
            // Default locale symbols serve both the fallback parse and the separator rewrite
            // further down.
            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            DecimalFormat df = new DecimalFormat();
            df.setDecimalFormatSymbols(dfs);
            try {
                // Double.valueOf reads only '.', so "12,5" fails here and goes to the locale-aware
                // DecimalFormat parse.
                val = Double.valueOf(newValue);
            }
            catch  (Exception ex)
            {
                exception = true;
            }

            if (exception)
            {
                try {
                    Object obj = df.parse(newValue);
                    // DecimalFormat.parse returns a Long for whole numbers and a Double otherwise,
                    // so both types are converted.
                    if (obj instanceof Long)// long parsing error
                        val = ((Long)obj).doubleValue();
                    else
                        val = ((Double)obj).doubleValue();
                }
                catch (Exception e)
                {
                    getEditor().setText(oldValue);
                    return;
                }
            }

            // The DoubleFormat.e tolerance lets values at the bounds pass despite rounding.
            if (val < ((SpinnerValueFactory.DoubleSpinnerValueFactory) getValueFactory()).getMin() - DoubleFormat.e ||
                    val > ((SpinnerValueFactory.DoubleSpinnerValueFactory) getValueFactory()).getMax() + DoubleFormat.e ) {
                getEditor().setText(oldValue);
                return;
            }

            // Truncates toward zero at precisionPositions decimals, adding a tenth of the last
            // unit so binary rounding does not drop a digit. With 3 positions, 1.23456 gives
            // (1.23456 + 0.0001) * 1000 = 1234.66, so ival is 1234 and dval is 1.234; since
            // 1.23456 > 1.234, the text becomes dformat's "1.234".
            double multiplier = java.lang.Math.pow(10, precisionPositions);
            double e =  java.lang.Math.pow(10, - (precisionPositions + 1) );

            long ival = (long)((Math.abs(val) + e) * multiplier);
            double dval = Math.copySign(ival / ( multiplier ), val);
            if (Math.abs(val) > Math.abs(dval))
                newValue = dformat.format(dval);


            // If both characters occur, ',' wins because it is checked last; the one found is then
            // replaced with the locale's decimal separator.
            char separator = ' ';
            int i = newValue.indexOf('.');
            if (i >= 0 )
                separator = '.';
            i = newValue.indexOf(',');
            if (i >=0)
                separator = ',';

            if (separator != ' ' && separator != dfs.getDecimalSeparator())
                newValue = newValue.replace(separator, dfs.getDecimalSeparator());
             // The new text goes back through editorChangeListener into this listener; text equal
             // to the current value fires no change, so the loop ends.
             getEditor().setText(newValue);


        }
    };
    private void setConverter()
    {
         // The converter formats and parses the committed value with dformat, so setDecimalFormat
         // changes both directions.
         getValueFactory().
                setConverter(new StringConverter<Double>() {
                    @Override
                    public String toString(Double value) {
                        // If the specified value is null, return a zero-length String
                        if (value == null)
                            return "";

                        return dformat.format(value);
                    }

                    @Override
                    public Double fromString(String value) {
                        try {
                            // If the specified value is null or zero-length, return null
                            if (value == null)
                                return null;

                            value = value.trim();

                            // Blank or whitespace-only text is read as null.
                            if (value.length() < 1)
                                return null;

                            // Perform the requested parsing
                            return dformat.parse(value).doubleValue();
                        } catch (ParseException ex) {
                            // Unparsable text surfaces as an unchecked RuntimeException that wraps
                            // the ParseException.
                            throw new RuntimeException(ex);
                        }
                    }});
    }

    public DoubleSpinner() {
        // Default range is the full finite double range, starting at 0.0 with a step of 1.0.
        super(new SpinnerValueFactory.DoubleSpinnerValueFactory(-Double.MAX_VALUE, Double.MAX_VALUE, 0.0, 1.0));
        getEditor().textProperty().addListener(editorChangeListener);
        // text starts from the current editor text, and its validator is attached afterwards, so
        // only later edits are checked.
        text = new SimpleStringProperty(getEditor().getText());
        text.addListener(textChangeListener);


        setConverter();

    }

    public DoubleSpinner(@NamedArg("min") double min, @NamedArg("max") double max) {
        super(new SpinnerValueFactory.DoubleSpinnerValueFactory(min, max, 0.0, 1.0));
        getEditor().textProperty().addListener(editorChangeListener);
        text = new SimpleStringProperty(getEditor().getText());
        text.addListener(textChangeListener);

        setConverter();
    }

    public DoubleSpinner(@NamedArg("min") double min, @NamedArg("max") double max, @NamedArg("initialValue") double initialValue) {
        super(new SpinnerValueFactory.DoubleSpinnerValueFactory(min, max, initialValue, 1.0));
        getEditor().textProperty().addListener(editorChangeListener);
        text = new SimpleStringProperty(getEditor().getText());
        text.addListener(textChangeListener);

        setConverter();
    }

    public DoubleSpinner(@NamedArg("min") double min, @NamedArg("max") double max, @NamedArg("initialValue") double initialValue, @NamedArg("amountToStepBy") double amountToStepBy) {
        super(new SpinnerValueFactory.DoubleSpinnerValueFactory(min, max, initialValue, amountToStepBy));
        getEditor().textProperty().addListener(editorChangeListener);
        text = new SimpleStringProperty(getEditor().getText());
        text.addListener(textChangeListener);

        setConverter();
    }
}
