package com.ralderia.wms.common.model.validation;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Errors found by a model's validate(): the message key for each field that failed, in the order
 * found.
 */
public class ValidationResult {

    private final Map<Field, String> fields = new LinkedHashMap<>();

    public void addField(Field field, String messageKey) {
        fields.put(field, messageKey);
    }
}
