/*
 * Builds a JavaFX table from model metadata. init clears the table and reads the employee's
 * permissions. It then adds an optional checkbox column, one column per meta field, and optional
 * edit and remove button columns whose buttons call the controller. Column widths follow each
 * field's weight as a percent of the table width, and a width listener keeps them current. Sorting
 * either runs locally through TableView's sort order or, when a TableSortListener is set, becomes
 * a list of field names ("-" for descending) that header clicks edit and hand to the listener.
 * Rows get CSS ids from an item color and a right-click menu, and public helpers report which item
 * indexes are on screen.
 */
package com.ralderia.wms.wmsclient.scene.widgets;

import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.OrderItem;
import com.ralderia.wms.common.model.PickListItemExpense;
import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.common.model.Selectable;
import com.ralderia.wms.common.model.TaskOrderItem;
import com.ralderia.wms.common.model.TaskOrderItemExpense;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.config.ModelMetaField;
import com.ralderia.wms.wmsclient.config.DesignParams;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.ModelTableController;
import com.ralderia.wms.wmsclient.net.request.ProductEditDialogRequestHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SortEvent;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Callback;

/**
 * The item type is left open, but the built-in columns rely on the item's shape: selectable tables
 * cast each item to Selectable, and rows and the remove button look up public no-argument methods
 * by name at run time.
 */
public class ModelTable<T> extends TableView<T> {

    /**
     * Set by init and read later by updateWidth, the header setup and the remove column, so
     * updateWidth must not run before init.
     */
    private ModelMetaData metaData;

    /**
     * Fixed width of the checkbox column; updateWidth subtracts it before sharing out the percent
     * widths.
     */
    private static final double COL_SELECT_WIDTH = 30;

    /**
     * A JavaFX node has only one parent, so only one header can show this view at a time; click
     * handling therefore wraps the shared Image in new ImageViews.
     */
    private final ImageView arrowUpImage = new ImageView("/images/arrow-up-16-2.png");
    private final ImageView arrowDownImage = new ImageView("/images/arrow-down-16-2.png");

    private List<String> sort = new ArrayList<>(); // sort fieldName , "-" means desc sorting
    /**
     * When set, the listener does the sorting: columns are made unsortable, the first field can
     * become the default sort, and each single header click passes the whole sort list to it. When
     * null, the built-in TableView sort order is used.
     */
    private TableSortListener sortListener;

    /**
     * Comma-terminated list of meta-field positions, matched by looking for ",i," with a comma put
     * in front of the list. For example,
     * "0,2," makes the first and third field columns editable. The checkbox column is not counted,
     * and the last index also needs its trailing comma.
     */
    private String editableColumnIndexes;

    private List<TableRow<T>> rows = new ArrayList<>();
    /**
     * Item indexes of the first and last mostly visible rows, refilled by recomputeVisibleIndexes;
     * -1 means no filled row is on screen.
     */
    private int firstIndex = -1;
    private int lastIndex = -1;

    /**
     * Derived from the session employee by createPermissionToSelect on each init. The edit flag
     * picks the edit or view icon, the delete flag gates the remove column, and the select flag
     * enables the checkboxes.
     */
    private boolean permissionToEdit;
    private boolean permissionToDelete;
    private boolean permissionToSelect;
    /**
     * Whether init added the edit and remove button columns, so updateWidth knows how much fixed
     * width to take off.
     */
    private boolean colEditShown;
    private boolean colRemoveShown;

    /**
     * Kept so a later init can detach it from the sort order before building new columns.
     */
    private ListChangeListener<TableColumn<T, ?>> sortOrderListener;
    /**
     * A single listener instance, so init can remove and re-add it without stacking duplicates
     * across repeated inits.
     */
    private final ChangeListener<Number> widthListener = (observable, oldValue, newValue) -> updateWidth((Double) newValue);

    /**
     * Returns the live list that header clicks clear and append to, not a copy.
     */
    public List<String> getSort() {
        return sort;
    }

    /**
     * The given list is used as is and later cleared and appended to by header clicks, so it must
     * be modifiable.
     */
    public void setSort(List<String> sort) {
        this.sort = sort;
    }

    public void setSortListener(TableSortListener sortListener) {
        this.sortListener = sortListener;
    }

    /**
     * Must be set before init, which reads it while building columns; a non-empty value also turns
     * on table editing.
     */
    public void setEditableColumnIndexes(String editableColumnIndexes) {
        this.editableColumnIndexes = editableColumnIndexes;
    }

    public ModelMetaData getMetaData() {
        return metaData;
    }

    /**
     * Read each time the row factory builds a row; rows built while it is false get no
     * product-edit menu item.
     */
    private boolean editProduct = false;
    private Stage stage = null;

    /**
     * Shares the remaining width among columns with a positive percent width. Fixed-width columns
     * come off first, each such column except the list's last gets its rounded percent, and if the
     * very last column has a positive percent it takes whatever is left. Example: a selectable
     * table 830 wide with weights 25, 25, 50 leaves 800; the first two get 200 each and the last
     * gets 800 - 400 = 400.
     */
    public void updateWidth(Double newValue) {
        if (metaData.isSelectable()) {
            newValue -= COL_SELECT_WIDTH;
        }
        // ButtonCell.ButtonCellWidth is the fixed width of the edit and remove columns set in init.
        if (colEditShown) {
            newValue -= ButtonCell.ButtonCellWidth;
        }
        if (colRemoveShown) {
            newValue -= ButtonCell.ButtonCellWidth;
        }
        ObservableList<TableColumn<T, ?>> lst = this.getColumns();
        // Sums the rounded widths given so far, so the last column absorbs rounding. Example: with
        // 800 left and weights 33.3, 33.3, 33.4, the first two get rint(266.4) = 266 each and the
        // last gets 800 - 532 = 268.
        int totalWidth = 0;
        for (int i = 0; i < lst.size(); i++) {
            TableColumn<T, ?> col = lst.get(i);
            // Every column init adds is an AutoWidthTableColumn; a column of another class added
            // from outside would make this cast throw ClassCastException.
            AutoWidthTableColumn ccol = (AutoWidthTableColumn) col;
            if (ccol.getPercentWidth() > 0) {
                if (i < (lst.size() - 1)) {
                    int width = (int) Math.rint(newValue / 100 * ccol.getPercentWidth());
                    col.setPrefWidth(width);
                    totalWidth += width;
                } else {
                    col.setPrefWidth(newValue - totalWidth);
                }
            }
        }
    }

    /**
     * Same as the three-argument init with the table enabled.
     */
    public void init(ModelMetaData metaData, ModelTableController controller) {
        this.init(metaData, controller, false);
    }

    /**
     * Rebuilds the whole table from metaData. Clearing the columns, the items and the old
     * sort-order listener first lets it be called again on the same table. Because items are
     * cleared, callers fill the table after init. disabled leaves out the edit and remove columns
     * and disables the checkboxes.
     */
    public void init(ModelMetaData metaData, ModelTableController controller, boolean disabled) {
        this.metaData = metaData;
        // Position of the current meta field, compared against editableColumnIndexes and
        // incremented once per field.
        int i = 0;//iterator in the table

        ResourceBundle resourceBundle = Translation.getBundle();

        this.getColumns().clear();
        this.getItems().clear();
        if (sortOrderListener != null) {
            this.getSortOrder().removeListener(sortOrderListener);
            sortOrderListener = null;
        }

        this.setCursor(Cursor.WAIT);
        this.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        AutoWidthTableColumn<T, String> tableColumn;

        this.setPlaceholder(new Label(Translation.translate("common.table.nocontent")));

        // Must run after metaData is set, because it looks permissions up by model name, and
        // before the button columns, which read the resulting flags.
        createPermissionToSelect();

        String tooltipStyle = getTooltipStyle();

        if (metaData.isSelectable()) {
            this.getColumns().add(getColSelect(disabled));
        }

        // Any non-empty index list makes the whole table editable; only columns given the editable
        // cell factory actually show a text field.
        if (this.editableColumnIndexes != null && !this.editableColumnIndexes.equals("")) {
            this.setEditable(true);
        }

        // Fields are read through metaData's own hasNext/next cursor in the order it gives them,
        // which is also the column order.
        while (metaData.hasNext()) {
            ModelMetaField metaField = metaData.next();

            //build the column
            tableColumn = createTableColumn(metaField, getDisplayName(metaField, resourceBundle));

            // The leading comma added here and the trailing comma in the list make the match
            // whole-number only. With "0,12," the text becomes ",0,12,", which contains ",12," for
            // i = 12 but not ",2," for i = 2.
            if(this.editableColumnIndexes != null &&
                    ("," + this.editableColumnIndexes).indexOf("," + i + ",") >= 0) {
                addEditableCellFactory(tableColumn, tooltipStyle);
            } else {
                addCellFactory(tableColumn, tooltipStyle);
            }

            // Keeps the header tooltip and the cell tooltips in step with this column's width.
            addListener(tableColumn, tooltipStyle);

            this.getColumns().add(tableColumn);

            if (sortListener != null) {
                // sorting will be server-side based
                tableColumn.setSortable(false);
            }

            createHeaderPane(tableColumn, metaField);

            i++;

            // Installed once per init, on the first field, and only for local sorting. When the
            // sort order loses a single column, gains nothing and ends up empty, the removed
            // column is added back and set to ascending, so the table stays sorted by some column.
            if (sortListener == null && sortOrderListener == null) {
                sortOrderListener = new ListChangeListener<TableColumn<T, ?>>() {
                    @Override
                    public void onChanged(Change<? extends TableColumn<T, ?>> c) {
                        while (c.next()) {
                            if (c.wasRemoved() && c.getRemovedSize() == 1 && !c.wasAdded()) {
                                TableColumn<T, ?> removedColumn = c.getRemoved().get(0);
                                if (ModelTable.this.getSortOrder().size() == 0) {
                                    // A column already taken out of its table has no table view,
                                    // so only its sort type is reset.
                                    if (removedColumn.getTableView() != null) {
                                        removedColumn.getTableView().getSortOrder().add(removedColumn);
                                    }
                                    removedColumn.setSortType(TableColumn.SortType.ASCENDING);
                                }
                            }

                        }
                    }
                };
                this.getSortOrder().addListener(sortOrderListener);
            }
        }

        // The edit column is left out for list-only views, object sets, disabled tables and models
        // that forbid editing. Without write permission it still appears, but with the view icon.
        colEditShown = !metaData.isListViewOnly() && !metaData.isObjectsSet() && !disabled && !metaData.isForbidEdit();
        if (colEditShown) {
            AutoWidthTableColumn<T, String> colEdit = new AutoWidthTableColumn("", null);
            colEdit.setCellValueFactory(
                    new PropertyValueFactory<>(null)
            );

            colEdit.setCellFactory(
                    new Callback<TableColumn<T, String>, TableCell<T, String>>() {

                        @Override
                        public TableCell<T, String> call(TableColumn<T, String> param) {
                            ButtonCell<T, String> btnCell = null;

                            // Chosen each time a cell is created, from the permission read at
                            // init.
                            if (permissionToEdit) {
                                btnCell = new ButtonCell<>("", Translation.translate("common.edit"), "/images/edit.png", "isSafeToEdit");
                            } else {
                                btnCell = new ButtonCell<>("", Translation.translate("common.edit"), "/images/view.png", null);
                            }

                            ButtonCell<T, String> finalBtnCell = btnCell;
                            finalBtnCell.getCellButton().setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent actionEvent) {
                                    // With no controller the button does nothing.
                                    if (controller == null) {
                                        return;
                                    }
                                    // The item is read from the button's row at click time,
                                    // because cells are reused for different items as the table
                                    // scrolls.
                                    T object = finalBtnCell.getTableRow().getItem();
                                    controller.editObject(object);
                                }
                            });

                            return btnCell;
                        }
                    }
            );


            // Min and max width are both pinned, so the constrained resize policy cannot widen the
            // button column.
            colEdit.setMaxWidth(ButtonCell.ButtonCellWidth);
            colEdit.setMinWidth(ButtonCell.ButtonCellWidth);
            colEdit.setSortable(false);

            this.getColumns().add(colEdit);
        }

        // Unlike the edit column this does not test list-view-only itself, but permissionToDelete
        // is already false for list-only views.
        colRemoveShown = permissionToDelete && !metaData.isForbidDelete() && !disabled;
        if (colRemoveShown) {
            AutoWidthTableColumn<T, String> colRemove = getStringAutoWidthTableColumnRemove(metaData, controller);
            this.getColumns().add(colRemove);
        }

        this.widthProperty().removeListener(widthListener);
        this.widthProperty().addListener(widthListener);

        this.refresh();
        this.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        if (sortListener != null) {
            // With a listener, TableView sort requests go through handleSort and become a field
            // list instead of a local sort.
            this.setOnSort(handleSort);
        }

        // Copied into an ArrayList because Arrays.asList is fixed-size and header clicks clear and
        // append to the sort list. createHeaderPane only seeds the list when no default sort
        // exists, so this does not override a seeded field.
        if (metaData.getDefaultSort() != null && metaData.getDefaultSort().length > 0) {
            ArrayList<String> sortList = new ArrayList<>(Arrays.asList(metaData.getDefaultSort()));
            this.setSort(sortList);
        }

        // Installed last, so rows read editProduct and the permissions as they stand after init.
        this.setRowFactory();
    }

    /**
     * A display name written wholly as {#key}, such as "{#order.number}", is replaced by that
     * bundle entry unless the entry is blank; any other text is used as written. A key missing
     * from the bundle makes ResourceBundle.getString throw MissingResourceException.
     */
    private String getDisplayName(ModelMetaField metaField, ResourceBundle resourceBundle)
    {
        String displayName = metaField.getDisplayName();
        Pattern pattern = Pattern.compile("\\{#([A-Za-z0-9_\\.]+)\\}");
        Matcher matcher = pattern.matcher(displayName);

        if (matcher.matches()) {
            // localized string exists
            String template = resourceBundle.getString(matcher.group(1));
            if (!template.isBlank()) {
                displayName = template;
            }
        }

        return displayName;
    }

    /**
     * The field's weight becomes the column's percent width, which updateWidth uses. Cell values
     * come from the item property named by the field's object field, built with the field's type.
     */
    private AutoWidthTableColumn<T, String> createTableColumn(ModelMetaField metaField, String displayName) {
        AutoWidthTableColumn<T, String> tableColumn = new AutoWidthTableColumn<>(
                displayName,
                metaField.getObjectField()

        );

        if (metaField.getWeight() != null) {
            tableColumn.setPercentWidth(metaField.getWeight());
        }

        tableColumn.setCellValueFactory(
                new ModelPropertyValueFactory<>(metaField.getObjectField(), metaField.getType())
        );

        return tableColumn;
    }

    /**
     * Read-only cells show the value as text and add a tooltip only when the text would not fit.
     */
    private void addCellFactory(AutoWidthTableColumn<T, String> tableColumn, final String tooltipStyle) {
        tableColumn.setCellFactory(column -> new TableCell<T, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                // Set the cell value
                setText(item);

                if (item != null) {
                    // Measures the text in Verdana at the row font size and adds 5.6 of padding on
                    // each side. Example: text 90 wide needs 101.2, so a column 100 wide gets a
                    // tooltip and one 110 wide does not.
                    Text text = new Text(item);
                    Font font = Font.font("Verdana", DesignParams.TableRowFontSize);
                    text.setFont(font);
                    double padding = 5.6;
                    double width = text.getLayoutBounds().getWidth() + padding + padding;

                    if (tableColumn.getWidth() < width) {
                        setTooltip(createTooltip(item, tooltipStyle));
                    } else {
                        setTooltip(null);
                    }
                } else {
                    setTooltip(null);
                }
            }
        });
    }

    /**
     * Editable cells show a TextField while editing and plain text otherwise. Enter commits the
     * typed text; losing focus cancels, so text typed before clicking elsewhere is dropped.
     */
    private void addEditableCellFactory(AutoWidthTableColumn<T, String> tableColumn, final String tooltipStyle) {
        tableColumn.setCellFactory(column -> new TableCell<T, String>() {

            private TextField textField = new TextField();


            {
                textField.setOnAction(e -> commitEdit(textField.getText()));

                textField.focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
                    if (!isNowFocused) {
                        cancelEdit();
                    }
                });
            }

            @Override
            public void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                // Cells are reused, so each update has to restore whichever display matches the
                // current editing state.
                if (isEditing()) {
                    // cell is in editing mode
                    updateEditor();
                } else {
                    // cell is in view mode
                    updateText();
                }
            }

            @Override
            public void startEdit() {
                super.startEdit();
                updateEditor();
            }

            @Override
            public void cancelEdit() {
                super.cancelEdit();
                updateText();
            }

            @Override
            public void commitEdit(String item) {
                super.commitEdit(item);
                updateText();
            }

            private void updateEditor() {
                // GRAPHIC_ONLY hides the cell text so only the field shows; updateText switches
                // back with TEXT_ONLY.
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                getIndex();
                textField.setText(getItem());
                setGraphic(textField);
            }

            private void updateText() {
                setContentDisplay(ContentDisplay.TEXT_ONLY);
                if (isEmpty()) {
                    setText(null);
                } else {
                    setText(getItem());
                }
            }
        });
    }

    /**
     * Header labels get a tooltip once the column is narrower than the label text in Verdana 12
     * plus padding. The refresh then reruns updateItem on all cells, so the body tooltips follow
     * the new width too.
     */
    private void addListener(AutoWidthTableColumn<T, String> tableColumn, final String tooltipStyle) {
        tableColumn.widthProperty().addListener((observable, oldValue, newValue) -> {

            Label label = tableColumn.getLabel();
            if (label != null) {

                Text text = new Text(label.getText());
                Font font = Font.font("Verdana", 12);
                text.setFont(font);
                double padding = 5.6;
                double width = text.getLayoutBounds().getWidth() + padding + padding;
                if ((double) newValue < width) {
                    label.setTooltip(createTooltip(label.getText(), tooltipStyle));
                } else {
                    label.setTooltip(null);
                }
            }

            this.refresh();
        });
    }

    /**
     * Puts the header pane in as the column graphic so that clicks reach handleColHeaderClick. The
     * pane stores its field name and a starting ASCENDING marker, which the click handler reads
     * and flips. In listener mode, while the sort list is empty and the metadata has no default
     * sort, the first field processed is added ascending and shows the up arrow.
     */
    private void createHeaderPane(AutoWidthTableColumn<T, String> tableColumn, ModelMetaField metaField) {
        BorderPane headerPane = tableColumn.getHeader();
        if (sortListener != null && sort.size() == 0 && (metaData.getDefaultSort() == null || metaData.getDefaultSort().length == 0)) {
            sort.add(metaField.getObjectField());
            headerPane.setRight(arrowUpImage);
        }
        tableColumn.setText("");
        tableColumn.setGraphic(headerPane);
        headerPane.getProperties().put("sortField", metaField.getObjectField());
        headerPane.getProperties().put("sortDirection", TableColumn.SortType.ASCENDING);
        headerPane.setOnMouseClicked(handleColHeaderClick);
    }

    /**
     * Requires an employee in the session. List-only views get neither edit nor delete; object
     * sets lose edit but keep the delete check; select permission is checked on its own for every
     * model.
     */
    private void createPermissionToSelect() {
        Employee emp = Session.getInstance().getEmployee();

        if (!metaData.isListViewOnly()) {
            if (!metaData.isObjectsSet()) {
                permissionToEdit = emp.havePermission(metaData.getModelName(), EmployeePermissions.Permission.WRITE);
            } else {
                permissionToEdit = false;
            }
            permissionToDelete = emp.havePermission(metaData.getModelName(), EmployeePermissions.Permission.DELETE);
        } else {
            permissionToEdit = false;
            permissionToDelete = false;
        }

        permissionToSelect = emp.havePermission(metaData.getModelName(), EmployeePermissions.Permission.SELECT);
    }

    /**
     * Inline CSS shared by all tooltips: a pale background, black normal-weight text and the
     * configured tooltip font size.
     */
    public String getTooltipStyle() {
        StringBuilder sb = new StringBuilder();
        sb.append("-fx-background-color: ").append("rgb(255, 250, 227, 1)").append(" ; -fx-text-fill: ").append("black").
                append("; -fx-font-weight: ").append("normal").
                append("; -fx-font-size: ").append(DesignParams.TooltipFontSize).append("; ");
        return sb.toString();
    }

    /**
     * Each request for a cell value builds a fresh CheckBox from the item's Selectable state and
     * writes toggles back into the item, so items must implement Selectable. The box is disabled
     * when the employee may not select or the table is disabled.
     */
    private AutoWidthTableColumn getColSelect(final boolean disabled) {
        AutoWidthTableColumn colSelect = new AutoWidthTableColumn<>("", "selected");
        colSelect.setMinWidth(COL_SELECT_WIDTH);
        colSelect.setMaxWidth(COL_SELECT_WIDTH);
        colSelect.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures<T, CheckBox>, ObservableValue<CheckBox>>() {

                    @Override
                    public ObservableValue<CheckBox> call(TableColumn.CellDataFeatures<T, CheckBox> arg) {
                        final T value = arg.getValue();

                        CheckBox checkBox = new CheckBox();
                        // Set before the listener is attached, so the initial value is not written
                        // back to the item.
                        checkBox.selectedProperty().setValue(((Selectable) value).isSelected());
                        if (!permissionToSelect || disabled) {
                            checkBox.setDisable(true);
                        }

                        checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
                            @Override
                            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                                ((Selectable) value).setSelected(newValue);
                            }
                        });

                        return new SimpleObjectProperty<CheckBox>(checkBox);
                    }
                }
        );
        return colSelect;
    }

    /**
     * Builds the same edit-button column that init creates inline: the edit icon with write
     * permission, the view icon otherwise, and a click sends the row's item to the controller's
     * editObject.
     */
    private AutoWidthTableColumn<T, String> getStringAutoWidthTableColumnEdit(ModelTableController controller) {
        AutoWidthTableColumn<T, String> colEdit = new AutoWidthTableColumn("", null);
        colEdit.setCellValueFactory(
                new PropertyValueFactory<>(null)
        );

        colEdit.setCellFactory(
                new Callback<TableColumn<T, String>, TableCell<T, String>>() {

                    @Override
                    public TableCell<T, String> call(TableColumn<T, String> param) {
                        ButtonCell<T, String> btnCell = null;
                        if (permissionToEdit) {
                            btnCell = new ButtonCell<>("", Translation.translate("common.edit"), "/images/edit.png", "isSafeToEdit");
                        } else {
                            btnCell = new ButtonCell<>("", Translation.translate("common.edit"), "/images/view.png", null);
                        }

                        ButtonCell<T, String> finalBtnCell = btnCell;
                        finalBtnCell.getCellButton().setOnAction(new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(ActionEvent actionEvent) {
                                if (controller == null) {
                                    return;
                                }
                                T object = finalBtnCell.getTableRow().getItem();
                                controller.editObject(object);
                            }
                        });

                        return btnCell;
                    }
                }
        );


        colEdit.setMaxWidth(ButtonCell.ButtonCellWidth);
        colEdit.setMinWidth(ButtonCell.ButtonCellWidth);
        colEdit.setSortable(false);
        return colEdit;
    }

    /**
     * Remove buttons send the row item to the controller's removeObject. For ordinary models the
     * item is first checked through a public isSafeToDelete found by reflection. A false result
     * cancels the removal, while a missing or failing method lets it go ahead. Object sets skip
     * the check.
     */
    private AutoWidthTableColumn<T, String> getStringAutoWidthTableColumnRemove(final ModelMetaData metaData, final ModelTableController controller) {
        AutoWidthTableColumn<T, String> colRemove = new AutoWidthTableColumn("", null);
        colRemove.setCellValueFactory(
                new PropertyValueFactory<>(null)
        );

        colRemove.setCellFactory(
                new Callback<TableColumn<T, String>, TableCell<T, String>>() {

                    @Override
                    public TableCell<T, String> call(TableColumn<T, String> param) {
                        ButtonCell<T, String> btnCell;
                        if (!metaData.isObjectsSet()) {
                            btnCell = new ButtonCell<>("", Translation.translate("common.remove"), "/images/remove.png", "isSafeToDelete");
                        } else {
                            btnCell = new ButtonCell<>("", Translation.translate("common.remove"), "/images/remove.png", null);
                        }
                        btnCell.getCellButton().setOnAction(new EventHandler<ActionEvent>() {
                            @Override
                            public void handle(ActionEvent actionEvent) {
                                if (controller == null) {
                                    return;
                                }

                                T object = btnCell.getTableRow().getItem();
                                boolean safeToDelete = true;
                                if (!metaData.isObjectsSet()) {
                                    try {
                                        // getMethod finds public methods only, so a non-public
                                        // isSafeToDelete counts as missing.
                                        Method method = object.getClass().getMethod("isSafeToDelete");
                                        safeToDelete = (boolean) method.invoke(object, (Object[]) null);
                                    } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                                        // objects without the check are always removable
                                    }
                                }
                                if (safeToDelete) {
                                    controller.removeObject(object);
                                }
                            }
                        });

                        return btnCell;
                    }
                }
        );


        colRemove.setMaxWidth(ButtonCell.ButtonCellWidth);
        colRemove.setMinWidth(ButtonCell.ButtonCellWidth);
        colRemove.setSortable(false);
        return colRemove;
    }

    /**
     * Tooltips wrap at 200 wide, so long values become several lines.
     */
    public Tooltip createTooltip(String text, String tooltipStyle) {
        Tooltip tooltip = new Tooltip(text);
        tooltip.setWrapText(true);
        tooltip.setMaxWidth(200);
        tooltip.setStyle(tooltipStyle);
        return tooltip;
    }

    //---------------------- sort event handling functions ----------------------
    private EventHandler<? super MouseEvent> handleColHeaderClick = new EventHandler<MouseEvent>() {
        // Turns a single click on a header pane into an edit of the sort list. A click flips the
        // pane's stored direction: a stored ASCENDING gives the descending "-field", otherwise
        // plain "field". Without shift the list becomes just that entry; with shift the field's
        // opposite-direction entry is dropped and the new one appended. Example: sort is ["name"];
        // shift-clicking qty (stored ASCENDING) gives ["name", "-qty"], and then shift-clicking
        // name gives ["-qty", "-name"].
        public void handle(MouseEvent event) {

            // Consumed first so the click does not bubble up to the column header around the pane.
            event.consume();

            // Double clicks are ignored, so the second click of a pair does not flip the direction
            // back.
            if (event.getClickCount() > 1) {
                return;
            }

            if (sortListener == null) {
                return;
            }

            Node n = (Node) event.getSource();
            String fieldName = (String) n.getProperties().get("sortField");
            TableColumn.SortType dir = (TableColumn.SortType) n.getProperties().get("sortDirection");

            if (TableColumn.SortType.ASCENDING.equals(dir)) {
                n.getProperties().put("sortDirection", TableColumn.SortType.DESCENDING);
                fieldName = "-" + fieldName;
                ((BorderPane) n).setRight(new ImageView(arrowUpImage.getImage()));

            } else {
                n.getProperties().put("sortDirection", TableColumn.SortType.ASCENDING);
                ((BorderPane) n).setRight(new ImageView(arrowDownImage.getImage()));
            }


            if (event.isShiftDown() == false) {
                sort.clear();
            } else {
                // hold shift key , remove previous sorting of this field
                int foundIdx = -1;
                if (fieldName.startsWith("-")) {
                    foundIdx = sort.indexOf(fieldName.substring(1));
                } else {
                    foundIdx = sort.indexOf("-" + fieldName);
                }

                if (foundIdx >= 0) {
                    sort.remove(foundIdx);
                }
            }

            sort.add(fieldName);

            // compute sorted list
            Collection<TableColumn<T, String>> sortColumnList = new ArrayList<>();
            // Redraws every header: each column's arrow and sort type follow its entry in the sort
            // list, and columns not in the list lose their arrow. Columns whose getHeader is null
            // are skipped.
            for (int i = 0; i < getColumns().size(); i++) {
                AutoWidthTableColumn<T, String> col = (AutoWidthTableColumn<T, String>) getColumns().get(i);
                BorderPane header = col.getHeader();
                if (header == null) {
                    continue;
                }
                String headerFieldName = (String) header.getProperties().get("sortField");

                if (headerFieldName == null) {
                    // no sort header
                    header.setRight(null);
                } else {
                    boolean found = false;
                    // Only the first entry naming this field counts; the leading "-" is stripped
                    // before comparing.
                    for (int j = 0; j < sort.size(); j++) {
                        String fname = sort.get(j);
                        boolean desc = false;
                        if (fname.startsWith("-")) {
                            desc = true;
                            fname = fname.substring(1);

                        }
                        if (!fname.equals(headerFieldName)) {
                            continue;
                        } else {
                            found = true;
                        }

                        if (desc) {
                            header.setRight(new ImageView(arrowDownImage.getImage()));
                            col.setSortType(TableColumn.SortType.DESCENDING);
                            sortColumnList.add(col);
                        } else {
                            header.setRight(new ImageView(arrowUpImage.getImage()));
                            col.setSortType(TableColumn.SortType.ASCENDING);
                            sortColumnList.add(col);
                        }
                        break;
                    }

                    if (!found) {
                        header.setRight(null);
                    }
                }

            }


            // The listener gets the whole list each time, so it can reload the data in that order.
            if (sortListener != null) {
                sortListener.handleSortChanged(sort);
            } else {
                ModelTable.this.getSortOrder().clear();
                ModelTable.this.getSortOrder().addAll(sortColumnList);
                ModelTable.this.refresh();
            }


        }
    };

    /**
     * Handles TableView sort requests in listener mode. Instead of sorting items locally, it
     * rebuilds the sort list from the table's sort order, prefixing "-" for descending columns,
     * and hands it to sortListener. Example: a sort order of [qty DESCENDING, name ASCENDING]
     * becomes ["-qty", "name"].
     */
    private EventHandler<SortEvent<TableView<T>>> handleSort = new EventHandler<SortEvent<TableView<T>>>() {
        @Override
        public void handle(SortEvent<TableView<T>> event) {

            if (sortListener == null) {
                return;
            }

            if (event.getSource().getSortOrder().size() == 0) {
                // ignore empty sort
                event.consume();
                return;
            }

            // Consuming the event keeps TableView from reordering the items itself.
            event.consume();


            sort.clear();

            for (int i = 0; i < event.getSource().getSortOrder().size(); i++) {
                AutoWidthTableColumn<T, ?> col = (AutoWidthTableColumn<T, ?>) event.getSource().getSortOrder().get(i);
                String s = col.getObjectField();
                if (TableColumn.SortType.DESCENDING == col.getSortType()) {
                    s = "-" + s;

                } else if (TableColumn.SortType.ASCENDING == col.getSortType()) {
                    // already ascending
                } else {
                    // A column with no sort type is treated as ascending and set so, which keeps
                    // the column and the list in step.
                    col.setSortType(TableColumn.SortType.ASCENDING);
                }
                sort.add(s);
            }

            sortListener.handleSortChanged(sort);
        }
    };

    /**
     * Every row colors itself through a CSS id and offers a right-click menu with copy, close and,
     * when editProduct is set, product editing.
     */
    private void setRowFactory() {
        this.setRowFactory(t -> {
            TableRow<T> row = new TableRow<T>() {

                @Override
                public void updateItem(T item, boolean empty) {
                    super.updateItem(item, empty);
                    // The id comes from a public getColor on the item, found by reflection; an
                    // item without it gets the empty id. Selected rows get the color with
                    // "-selected" appended, so a color "red" becomes "red-selected", while a
                    // selected row without a color also gets the empty id.
                    if (item != null && !empty) {
                        String color = null;
                        try {
                            Class cls = item.getClass();
                            Method method = cls.getMethod("getColor");
                            color = (String) method.invoke(item, (Object[]) null);
                        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                            // item has no color
                        }

                        if (this.getTableView().getSelectionModel().getSelectedItems().contains(item)) {
                            if (color != null) {
                                setId(color + "-selected");
                            } else {
                                setId("");
                            }
                        } else {
                            if (color != null) {
                                setId(color);
                            } else {
                                setId("");
                            }
                        }

                    } else {
                        // Empty rows drop any id and inline style left from an item the row showed
                        // before it was reused.
                        this.setStyle("");
                        setId("");
                    }
                }

                @Override
                public void updateSelected(boolean selected) {
                    // Rerunning updateItem here lets the id follow selection changes between the
                    // plain and "-selected" forms.
                    super.updateSelected(selected);
                    updateItem(getItem(), isEmpty());
                }
            };

            ContextMenu contextMenu = new ContextMenu();

            MenuItem copyItem = new MenuItem(Translation.translate("buttontype.copy"));
            MenuItem closeItem = new MenuItem(Translation.translate("buttontype.close"));

            // Copies the first selected cell's value as text to the system clipboard, using an
            // empty string for null, then clears the selection. A position whose column is below 0
            // carries no cell, so nothing is copied then.
            copyItem.setOnAction(event -> {
                if (!row.isEmpty()) {
                    TableView<T> tv = row.getTableView();
                    if (!tv.getSelectionModel().getSelectedCells().isEmpty()) {
                        TablePosition<?, ?> position = tv.getSelectionModel().getSelectedCells().get(0);
                        if (position.getColumn() >= 0) {
                            // The position's column is an index among the visible leaf columns, so
                            // the column is fetched the same way.
                            TableColumn<T, ?> column = tv.getVisibleLeafColumn(position.getColumn());
                            Object cellData = column.getCellData(position.getRow());
                            String cellText = cellData == null ? "" : cellData.toString();

                            final Clipboard clipboard = Clipboard.getSystemClipboard();
                            final ClipboardContent content = new ClipboardContent();
                            content.putString(cellText);
                            clipboard.setContent(content);
                        }
                    }
                    tv.getSelectionModel().clearSelection();
                }
                contextMenu.hide();
            });

            closeItem.setOnAction(event -> {
                        contextMenu.hide();
                    }
            );

            // Added only to rows created while editProduct is true.
            if (editProduct) {
                MenuItem editProductItem = new MenuItem(Translation.translate("buttontype.editproduct"));
                editProductItem.setOnAction(event -> {
                            if (!row.isEmpty()) {
                                TableView<T> tv = row.getTableView();
                                if (!tv.getSelectionModel().isEmpty()) {
                                    Product p = null;
                                    // The product comes from whichever of the four item types is
                                    // selected; the dialog handler gets the stage, the product id
                                    // and "P".
                                    if (tv.getSelectionModel().getSelectedItem() instanceof OrderItem) {
                                        p = ((OrderItem) tv.getSelectionModel().getSelectedItem()).getProduct();
                                    } else if (tv.getSelectionModel().getSelectedItem() instanceof TaskOrderItem) {
                                        p = ((TaskOrderItem) tv.getSelectionModel().getSelectedItem()).getProduct();
                                    } else if (tv.getSelectionModel().getSelectedItem() instanceof PickListItemExpense) {
                                        p = ((PickListItemExpense) tv.getSelectionModel().getSelectedItem()).getProduct();
                                    } else if (tv.getSelectionModel().getSelectedItem() instanceof TaskOrderItemExpense) {
                                        p = ((TaskOrderItemExpense) tv.getSelectionModel().getSelectedItem()).getProduct();
                                    }
                                    ProductEditDialogRequestHandler rh = new ProductEditDialogRequestHandler(stage, p.getId(), "P");
                                }
                            }
                            contextMenu.hide();
                        }
                );
                contextMenu.getItems().add(editProductItem);
            }

            contextMenu.getItems().addAll(copyItem, closeItem);


            // The menu opens only on right-clicks over filled rows.
            row.setOnMouseClicked(event -> {
                if (!row.isEmpty() && event.getButton() == MouseButton.SECONDARY) {
                    contextMenu.show(row, event.getScreenX(), event.getScreenY());
                }
            });

            return row;
        });
    }

    //  =====================  VIRTUALIZATION RELATED ================================================
    private void recomputeVisibleIndexes() {
        // Scans the rendered row cells for the lowest and highest item index that is mostly inside
        // the viewport. Both stay -1 when no filled row is visible. A page can come back before
        // the first layout pass has built the skin that the header lookup reads: it is built here.
        firstIndex = -1;
        lastIndex = -1;
        if (getSkin() == null) {
            applyCss();
        }

        // The viewport is the table height less the header height, and row bounds are compared
        // against 0 and that height.
        double tblViewHeight = this.getHeight();
        double headerHeight = this.lookup(".column-header-background").getBoundsInLocal().getHeight();

        double viewPortHeight = tblViewHeight - headerHeight;

        Set<Node> tableRowCell = this.lookupAll(".table-row-cell");

        for (Node n : tableRowCell) {
            if (n instanceof TableRow) {
                TableRow r = (TableRow) n;
                double minY = r.getBoundsInParent().getMinY();
                double maxY = r.getBoundsInParent().getMaxY();

                // Example: a row 24 high with minY -3 is 12.5% above the top and counts as hidden;
                // with minY -2 it is 8.3% out and still counts as visible.
                double height = maxY - minY;

                // a row counts as hidden when more than 10% of it is outside the viewport
                boolean hidden = (minY < 0 && (Math.abs(minY) / height > 0.10)) || (maxY > viewPortHeight && ((maxY - viewPortHeight) / height > 0.10));

                // Empty rows kept by the virtual flow have no item and are skipped.
                if (hidden == false && r.getItem() != null) {
                    if (firstIndex < 0 || r.getIndex() < firstIndex) {
                        firstIndex = r.getIndex();
                    }
                    if (lastIndex < 0 || r.getIndex() > lastIndex) {
                        lastIndex = r.getIndex();
                    }
                }
            }
        }
    }

    // returns the index of the first visible row,
    public int getFirstVisibleIndex() {
        // Rescans the rows on every call, so calling both getters scans twice; the result reflects
        // the last layout.
        recomputeVisibleIndexes();
        return firstIndex;
    }

    // returns the index of the last visible row,
    public int getLastVisibleIndex() {
        recomputeVisibleIndexes();
        return lastIndex;
    }

    /**
     * Returns the vertical scroll bar, building the skin that holds it when no layout pass has
     * yet; null while the table is in no scene.
     */
    public ScrollBar getScrollBar() {
        ScrollBar sb = null;
        if (getSkin() == null) {
            applyCss();
        }
        // The first vertical scroll bar found is returned; horizontal ones are passed over.
        Set<Node> nodes = this.lookupAll(".scroll-bar");
        for (Node node : nodes) {
            if (node instanceof ScrollBar) {
                if (((ScrollBar) node).getOrientation().equals(Orientation.VERTICAL)) {
                    sb = (ScrollBar) node;
                    break;
                }
            }
        }
        return sb;
    }


    /**
     * Tells whether the event's y lies within the column header strip. The y is used as the event
     * gives it, so this fits events whose source is this table; single and multiple clicks both
     * return true there.
     */
    public boolean checkMouseEventOnHeader(MouseEvent ev) {
        double headerHeight = this.lookup(".column-header-background").getBoundsInLocal().getHeight();
        if (ev.getY() <= headerHeight) {
            if (ev.getClickCount() > 1) {
            }
            return true;
        }
        return false;
    }

    /**
     * Affects only rows created afterwards, since each row reads the flag when it is built.
     */
    public void setEditProduct(boolean editProduct) {
        this.editProduct = editProduct;
    }

}
