package com.ralderia.wms.wmsclient.scene.widgets;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.CheckBox;

/**
 * Column showing a boolean bean property of each row as a check box. Ticking the box writes the
 * new value straight back to the row item through the property's setter.
 */
public class CheckBoxColumn<T> extends AutoWidthTableColumn<T, CheckBox> {

    public CheckBoxColumn(String columnName, String objectField) {
        super(columnName, objectField);
        setCellValueFactory(cellData -> {
            T item = cellData.getValue();
            try {
                PropertyDescriptor property = new PropertyDescriptor(objectField, item.getClass());
                CheckBox checkBox = new CheckBox();
                checkBox.setSelected((Boolean) property.getReadMethod().invoke(item));
                checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
                    try {
                        property.getWriteMethod().invoke(item, newValue);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                });
                return new SimpleObjectProperty<>(checkBox);
            } catch (ReflectiveOperationException | IntrospectionException e) {
                throw new RuntimeException(e);
            }
        });
    }
}
