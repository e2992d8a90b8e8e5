package com.ralderia.wms.common.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Сериализатор даты/времени
 */
public class LocalDateTimeSerializer extends JsonSerializer<LocalDateTime> {
    /**
     * Writes yyyy-MM-dd HH:mm:ss, the layout LocalDateTimeDeserializer parses, so values survive a
     * round trip to whole seconds.
     */
    @Override
    public void serialize(LocalDateTime value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String s = value.format(df);
        gen.writeString(s);
    }
}
