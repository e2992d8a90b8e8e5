package com.ralderia.wms.wmsclient.scene.widgets;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.BorderPane;

/**
 *
 * @param <T> the type of the items contained within the table
 * @param <S> the type of the cell values
 */
public class AutoWidthTableColumn<T, S> extends TableColumn<T, S> {

    /**
     * Only stored here. It has meaning only relative to the percentages of the other columns.
     */
    private SimpleDoubleProperty percentWidth = new SimpleDoubleProperty();
    private final String objectField;
    private Label label;
    private BorderPane header;

    /**
     * @param columnName The label that will be displayed at the top of the column.
     * @param objectField The object field name.
     */
    public AutoWidthTableColumn(final String columnName, final String objectField) {
        // The column text stays null. A non-empty name is shown through a graphic instead, so it
        // can be laid out in a BorderPane.
        super(null);
        // With a null or empty name no header is built, so getLabel and getHeader return null.
        if (columnName != null && !columnName.equals(""))
        {
            header = new BorderPane();
            label = new Label(columnName);
            header.setCenter(label);
            setGraphic(header);
        }


        // May be null, as for button columns that have no backing field.
        this.objectField = objectField;
    }

    /**
     * Property for the percentage width of this column.
     *
     * @return this columns percentage width value.
     */
    public SimpleDoubleProperty percentWidth() {
        return percentWidth;
    }

    /**
     * @return percentage width value.
     */
    public double getPercentWidth() {
        return percentWidth.get();
    }

    /**
     * @param percentWidth Width percentage of this column in relation to other column percentages.
     */
    public void setPercentWidth(double percentWidth) {
        this.percentWidth.set(percentWidth);
    }

    /**
     * @return The object field name.
     */
    public String getObjectField() {
        return objectField;
    }

    public Label getLabel() {
        return label;
    }

    public BorderPane getHeader() {
        return header;
    }
}
