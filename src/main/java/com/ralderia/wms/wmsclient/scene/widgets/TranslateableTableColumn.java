package com.ralderia.wms.wmsclient.scene.widgets;

import com.ralderia.wms.wmsclient.config.Translation;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

import javafx.beans.property.ReadOnlyStringWrapper;

/**
 * Column showing a bean property of each row as translated text: the value is looked up in the
 * bundle under prefix + value, so "product" with the prefix "metadataname." shows the text of
 * "metadataname.product". A null value shows nothing.
 */
public class TranslateableTableColumn<T> extends AutoWidthTableColumn<T, String> {

    public TranslateableTableColumn(String columnName, String objectField, String prefix) {
        super(columnName, objectField);
        setCellValueFactory(cellData -> {
            try {
                Object value = new PropertyDescriptor(objectField, cellData.getValue().getClass())
                        .getReadMethod().invoke(cellData.getValue());
                return new ReadOnlyStringWrapper(value == null ? "" : Translation.translate(prefix + value));
            } catch (ReflectiveOperationException | IntrospectionException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
