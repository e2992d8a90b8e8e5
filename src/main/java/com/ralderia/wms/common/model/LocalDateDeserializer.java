/*
 * Turns the text of a JSON token into a LocalDate with a fixed year-month-day pattern, the same
 * pattern LocalDateSerializer writes, so a written value reads back unchanged.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Десериализатор даты
 */
public class LocalDateDeserializer extends JsonDeserializer<LocalDate> {
    @Override
    public LocalDate deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, DateTimeParseException  {
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // Text that does not match the pattern, such as a single-digit month, throws an unchecked
        // DateTimeParseException out to the caller.
        return LocalDate.parse(p.getText(), df);
    }
}
