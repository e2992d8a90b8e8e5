/*
 * Parses a JSON string into a LocalDateTime as year-month-day, a space, then hour:minute:second on
 * a 24-hour clock.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Десериализатор даты/времени
 */
public class LocalDateTimeDeserializer extends JsonDeserializer<LocalDateTime> {
    @Override
    public LocalDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, DateTimeParseException  {
        // The pattern has no fractional seconds and uses a space rather than the ISO 'T'
        // separator, so text with either fails with DateTimeParseException.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return LocalDateTime.parse(p.getText(), df);
    }
}
