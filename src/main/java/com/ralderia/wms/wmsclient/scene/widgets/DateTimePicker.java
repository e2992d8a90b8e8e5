package com.ralderia.wms.wmsclient.scene.widgets;

import com.ralderia.wms.wmsclient.config.Translation;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.DatePicker;
import javafx.util.StringConverter;

/**
 * Date picker that holds a date and a time. The editor shows and reads the value in the
 * "datetime.format" pattern; picking a day in the calendar keeps the time already held, or
 * midnight when there was none.
 */
public class DateTimePicker extends DatePicker {

    /**
     * Read once when the class loads.
     */
    public static final String DefaultFormat = Translation.translate("datetime.format");

    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DefaultFormat);

    private final ObjectProperty<LocalDateTime> dateTimeValue = new SimpleObjectProperty<>();

    public DateTimePicker() {
        super();
        getStyleClass().add("date-picker");
        setConverter(new InternalConverter());

        // A day picked in the calendar (or typed) keeps the time part of the held value.
        valueProperty().addListener((observable, oldDate, newDate) -> {
            if (newDate == null) {
                dateTimeValue.set(null);
            } else {
                dateTimeValue.set(newDate.atTime(getTime()));
            }
        });
        // A value set from code moves the calendar day, and the editor text is rewritten even
        // when only the time changed.
        dateTimeValue.addListener((observable, oldValue, newValue) -> {
            setValue(newValue == null ? null : newValue.toLocalDate());
            getEditor().setText(newValue == null ? "" : newValue.format(formatter));
        });
    }

    public LocalDateTime getDateTimeValue() {
        return dateTimeValue.get();
    }

    public void setDateTimeValue(LocalDateTime dateTimeValue) {
        this.dateTimeValue.set(dateTimeValue);
    }

    private LocalTime getTime() {
        return dateTimeValue.get() == null ? LocalTime.MIDNIGHT : dateTimeValue.get().toLocalTime();
    }

    /**
     * Converts between the editor text and the calendar day. Parsing sets the whole date and
     * time; text that does not parse keeps the current value.
     */
    class InternalConverter extends StringConverter<LocalDate> {
        @Override
        public String toString(LocalDate value) {
            return (value != null) ? value.atTime(getTime()).format(formatter) : "";
        }

        @Override
        public LocalDate fromString(String value) {
            // Empty text clears the value.
            if (value == null || value.trim().equals("")) {
                dateTimeValue.set(null);
                return null;
            }
            try {
                dateTimeValue.set(LocalDateTime.parse(value.trim(), formatter));
            } catch (Exception ex) {
                // Invalid input keeps the current value
                getEditor().setText(dateTimeValue.get() == null ? "" : dateTimeValue.get().format(formatter));
            }
            return dateTimeValue.get() == null ? null : dateTimeValue.get().toLocalDate();
        }
    }
}
