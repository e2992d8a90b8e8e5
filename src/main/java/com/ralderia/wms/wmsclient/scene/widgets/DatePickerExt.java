package com.ralderia.wms.wmsclient.scene.widgets;

import com.ralderia.wms.wmsclient.config.Translation;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.DatePicker;
import javafx.util.StringConverter;

/**
 * <p>Date picker extension with the ability to customize the format.</p>
 *
 * <p>How it works:<br/>
 * A converter is bound to the datepicker and uses the configured format
 * to convert {@link String} to {@link LocalDate} or vice versa</p>
 *
 *
 *
 */
public class DatePickerExt extends DatePicker
{
    /**
     * Read once when the class loads.
     */
    public static final String DefaultFormat =  Translation.translate("date.format");


    private DateTimeFormatter formatter;

    public DatePickerExt()
    {
        super();
        getStyleClass().add("date-picker");
        // The format field initializer has already run at this point. Setting the format also
        // builds the formatter that the converter uses.
        setFormat(DefaultFormat);
        setConverter(new InternalConverter());

        }


    /**
     * <p>A valid date pattern</p>
     *
     *
     * @defaultValue DatePickerExt.DefaultFormat
     */
    private ObjectProperty<String> format = new SimpleObjectProperty<String>() {
        @Override
        public void set(String newValue)
        {
            super.set(newValue);
            // Every format change must go through set to keep formatter in step with the pattern.
            formatter = DateTimeFormatter.ofPattern(newValue);
        }
    };

    public String getFormat()
    {
        return format.get();
    }
    public ObjectProperty<String> formatProperty()
    {
        return format;
    }
    public void setFormat(final String format)
    {
        this.format.set(format);
    }



    /**
     * {@link StringConverter} class used to ensure date format of the {@link DatePickerExt}'s text.
     */
    class InternalConverter extends StringConverter<LocalDate>
    {
        @Override
        public String toString(LocalDate value)
        {
            return (value != null) ? value.format(formatter) : "";
        }

        @Override
        public LocalDate fromString(String value)
        {
            // Empty text clears the date.
            if (value == null || value.equals(""))
                return null;

            // Unparseable text falls back to the current value instead of failing.
            LocalDate newValue = getValue();

            try {
                newValue = LocalDate.parse(value, formatter);
            }
            catch (Exception ex) {
                // Invalid input keeps the current value
            }

            // Rewrites the editor with the normalized text, so a parsed date is shown again in the
            // configured pattern.
            if (newValue != null)
                getEditor().setText(newValue.format(formatter));
            else
                getEditor().setText("");

            return newValue;
        }
    }
}
