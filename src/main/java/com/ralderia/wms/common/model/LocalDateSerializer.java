/*
 * Writes a LocalDate as a JSON string in year-month-day form, the same pattern
 * LocalDateDeserializer reads.
 */
package com.ralderia.wms.common.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Сериализатор даты
 */
public class LocalDateSerializer  extends JsonSerializer<LocalDate> {
    @Override
    public void serialize(LocalDate value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // Month and day are zero-padded to two digits, so the third month's fifth day is written
        // as 03-05 after the year.
        String s=value.format(df);
        gen.writeString(s);
    }
}
