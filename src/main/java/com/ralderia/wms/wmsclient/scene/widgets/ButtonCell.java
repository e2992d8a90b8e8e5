/*
 * A table cell that shows one button, with an optional tooltip and icon, in each non-empty row.
 * Whether the button appears can depend on the row item: a named public no-argument method is
 * called on it by reflection each time the cell is updated. Exchange1cModelTable builds these
 * cells with "isCanTryAgain" and wires the button's action itself through getCellButton.
 */
package com.ralderia.wms.wmsclient.scene.widgets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class ButtonCell<T, S> extends TableCell<T, S> {

    /**
     * Fixed column width used by Exchange1cModelTable for the column's min and max and taken off
     * the width passed to updateWidth.
     */
    public static final double ButtonCellWidth = 45;
    private String checkVisibleMethod;
    private String text;
    private String tooltipText;
    private String imageResource;
    private Button cellButton;

    /**
     * text and tooltipText are trimmed at once, so both must be non-null; checkVisibleMethod may
     * be null or empty to show the button in every non-empty row.
     */
    public ButtonCell(String text, String tooltipText, String imageResource, String checkVisibleMethod) {
        this.checkVisibleMethod = checkVisibleMethod;
        this.text = text.trim();
        this.tooltipText = tooltipText.trim();
        this.imageResource = imageResource;

        cellButton = new Button(text);
        // The 30 cap keeps the button inside the 45-wide column set up by Exchange1cModelTable.
        cellButton.setMaxWidth(30);

        // Tooltip
        if (this.tooltipText != null && !this.tooltipText.equals(""))
        {
            StringBuilder sb = new StringBuilder();

            // Light yellow background with black text; ComboBoxWithTooltip uses the same colours
            // and adds font settings.
            sb.append("-fx-background-color: ").append("rgb(255, 250, 227, 1)").append(" ; -fx-text-fill: ").
                    append("black").append("; ");

            String tooltipStyle = sb.toString();

            Tooltip tooltip = new Tooltip(this.tooltipText);
            tooltip.setStyle(tooltipStyle);
            cellButton.setTooltip(tooltip);
        }

        // Image
        if (this.imageResource != null && !this.imageResource.equals(""))
        {
            // A path with no scheme, such as "/images/reload.png", is looked up on the classpath.
            Image icon = new Image(this.imageResource);
            ImageView iconView = new ImageView();
            iconView.setPreserveRatio(true);
            iconView.setImage(icon);
            cellButton.setGraphic(iconView);
        }
    }

    @Override
    protected void updateItem(S item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty) {
            if (checkVisibleMethod != null && !checkVisibleMethod.equals(""))
            {
                // The decision comes from the whole row item, not from this cell's own value.
                T object = getTableRow().getItem();
                Class cls = object.getClass();

                boolean safeToDelete = true;
                try {
                    // If the method is missing, not accessible or throws, the exception is dropped
                    // and safeToDelete stays true, so the button is shown.
                    Method method = cls.getMethod(checkVisibleMethod );
                    safeToDelete = (boolean)method.invoke(object);
                }
                catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                }

                if (safeToDelete)
                {
                    setGraphic(cellButton);
                }
                else
                {
                    // Table cells are reused across rows, so the graphic must be cleared or a
                    // hidden row would keep the button from an earlier row.
                    setGraphic(null);
                }
            }
            else
            {
                setGraphic(cellButton);
            }
        } else {
            setGraphic(null);
        }
    }

    public Button getCellButton() {
        return cellButton;
    }

    /**
     * Only the reference changes: the new button has no tooltip or icon from the constructor and
     * appears at the next updateItem.
     */
    public void setCellButton(Button cellButton) {
        this.cellButton = cellButton;
    }
}
