/*
 * Backs a dialog that edits how a model's table shows its fields: which fields are visible, their
 * width weights and their order. modelTable lists each field with a visibility checkbox, its
 * translated name and its weight, and viewModelTable shows a live preview built from the same
 * ModelMetaData. Changes flow both ways: edits in the list rebuild the preview, and column resizes
 * in the preview are read back into the weights as whole percents. setModelMetaData must run
 * before init, because init reads and snapshots md. Saving requires the visible weights to sum to
 * exactly 100; cancelling restores the snapshot.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ralderia.wms.common.model.DoubleFormat;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.config.ModelMetaField;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

/**
 * Also acts as the ModelTableController handed to the preview table, so the edit and remove
 * callbacks it would send are ignored.
 */
public class ModelTableSettingsController implements EditController, ModelTableController<Object> {

    private AbstractEditDialog stage;
    private TabHolder tabHolder;
    private ModelMetaData md;
    /**
     * Copy taken in setModelMetaData; handleClose swaps it back into md on cancel, and canBeClosed
     * compares against its fields to detect changes.
     */
    private ModelMetaData oldmd;

    /**
     * Per-field visibility and weight captured by position in init, restored by position when the
     * user discards changes.
     */
    private List<Boolean> oldMdVisible  = new ArrayList<>();
    private List<Double> oldMdWidth = new ArrayList<>();
    /**
     * init overrides these two flags on md for the preview, so the originals are kept here and put
     * back on both save and close.
     */
    private boolean oldListViewOnly;
    private boolean oldSelectable;

    @FXML
    private Button bnUp;
    @FXML
    private Button bnDown;
    @FXML
    private IntegerSpinner spWidth;
    @FXML
    private TextField tfTotalWidth;
    @FXML
    private ModelTable<ModelMetaField> modelTable;
    @FXML
    private ModelTable<ModelMetaField> viewModelTable;

    /**
     * Always this instance, passed to viewModelTable.init when the preview is rebuilt.
     */
    private ModelTableController controller;

    @Override
    public Stage getStage() {
        return stage;
    }

    public void setModelMetaData(ModelMetaData md) {
        this.md = md;
        oldmd = new ModelMetaData(md);
    }

    public ModelMetaData getModelMetaData() {
        return md;
    }

    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        controller = this;
        oldListViewOnly = md.isListViewOnly();
        oldSelectable = md.isSelectable();
        // The preview is forced to list-only, non-selectable mode while editing; doSave and
        // handleClose undo this.
        md.setSelectable(false);
        md.setListViewOnly(true);
        viewModelTable.init(md, this);
        viewModelTable.updateWidth(viewModelTable.getLayoutBounds().getWidth());
        viewModelTable.setCursor(Cursor.DEFAULT);
        for(int i=0; i<md.getFields().size(); i++) {
            ModelMetaField field=md.getFields().get(i);
            oldMdVisible.add(field.isVisible());
            oldMdWidth.add(field.getWeight());
        }

        TableColumn<ModelMetaField,Boolean> selectColumn = new TableColumn<>("");
        // The property writes straight through to the field, so a checkbox toggle changes the
        // ModelMetaField itself, not a copy.
        selectColumn.setCellValueFactory(cellData -> new SimpleBooleanProperty(cellData.getValue().isVisible()) {
            @Override
            public void set(boolean newValue) {
                super.set(newValue);
                cellData.getValue().setVisible(newValue);
            }
        });
        selectColumn.setCellFactory(column -> {

            // The per-index callback is what the checkbox binds to; its set also rebuilds the
            // preview and recomputes the percents, so hiding a field resizes the remaining
            // columns.
            CheckBoxTableCell<ModelMetaField, Boolean> cell = new CheckBoxTableCell<ModelMetaField, Boolean>(index -> {
                ModelMetaField item = column.getTableView().getItems().get(index);
                return new SimpleBooleanProperty(item.isVisible()) {
                    @Override
                    public void set(boolean newValue) {
                        super.set(newValue);
                        item.setVisible(newValue);
                        refreshViewModelTable();
                        updateWidthPercents();
                    }
                };
            });

            return cell;
        });
        selectColumn.setEditable(true);

        TableColumn<ModelMetaField,String> nameColumn = new TableColumn<>(Translation.translate("modeltablesettings.displayname"));
        nameColumn.setCellFactory(column -> new TableCell<ModelMetaField, String>(){
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    // Display names may be wrapped as a translation key, e.g. "{#some.key}"
                    // becomes "some.key" before lookup.
                    setText(Translation.translate(item.replace("{#","").replace("}","")));
                }
            }
        });
        selectColumn.setPrefWidth(15);
        selectColumn.setMaxWidth(500);

        nameColumn.setCellValueFactory(new PropertyValueFactory<>("displayName"));

        TableColumn<ModelMetaField,String> widthColumn = new TableColumn<>(Translation.translate("modeltablesettings.width"));
        widthColumn.setCellValueFactory(new PropertyValueFactory<>("weight"));
        widthColumn.setPrefWidth(30);

        modelTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        modelTable.getColumns().addAll(selectColumn, nameColumn, widthColumn);
        modelTable.setEditable(true);

        modelTable.setItems(FXCollections.observableArrayList(md.getFields()));
        tfTotalWidth.setText(String.format("%,.3f", getTotalWidth(modelTable.getItems())));
        modelTable.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
            if(newSelection!=null) {
                // Shows the weight rounded to an int; the resulting editor text change hits the
                // listener below, which returns early because the weight already matches.
                spWidth.getValueFactory().setValue((int)Math.rint(newSelection.getWeight()));
            }
        });
        // Reacts to every text change of the spinner editor, using the previous text to get the
        // size of the step; empty text counts as 0.
        spWidth.getEditor().textProperty().addListener((obs, oldText, newText) -> {
            int newValue = 0;
            int oldValue = 0;
            if(newText!=null && !newText.equals("")) {
                newValue = Integer.valueOf(newText);
            }
            if(oldText!=null && !oldText.equals("")) {
                oldValue = Integer.valueOf(oldText);
            }
            ModelMetaField selectedField = modelTable.getSelectionModel().getSelectedItem();
            if(selectedField!=null) {
                // Stops feedback loops: when code sets the spinner to the field's current weight,
                // nothing is recomputed.
                if(Math.abs(selectedField.getWeight() - newValue) < DoubleFormat.e) {
                    return;
                }
                // A hidden field takes no share of the 100, so its weight is stored without
                // touching the others or the preview.
                if(!selectedField.isVisible()) {
                    selectedField.setWeight((double) newValue);
                    modelTable.refresh();
                    md.setFields(modelTable.getItems());
                    return;
                }
                ModelMetaField lastField = null;
                // Searches from the end down to the second item for the last visible field.
                for(int index=modelTable.getItems().size()-1; index>0; index--) {
                    if(modelTable.getItems().get(index).isVisible()) {
                        lastField = modelTable.getItems().get(index);
                        break;
                    }
                }
                // When the last visible column grows, the growth is taken from the visible fields
                // in order. Example: weights 5, 30, 65 and the last goes 65 to 75, so delta is 10;
                // the first field drops to 1 (delta becomes 6) and the second goes 30 to 24,
                // giving 1+24+75=100.
                if(lastField!=null && selectedField.getObjectField().equals(lastField.getObjectField())) {
                    double delta = newValue - oldValue;
                    for(ModelMetaField field:modelTable.getItems()) {
                        if(!field.isVisible()) {
                            continue;
                        }
                        if(field.getWeight() > delta) {
                            field.setWeight(field.getWeight() - delta);
                            break;
                        } else {
                            delta -= (field.getWeight() - 1);
                            field.setWeight(1.0);
                        }
                    }
                }
                selectedField.setWeight((double) newValue);
                modelTable.refresh();
                md.setFields(modelTable.getItems());
                // Rebuilding the preview and then reading its column widths back normalises all
                // visible weights to whole percents.
                refreshViewModelTable();
                updateWidthPercents();
                tfTotalWidth.setText(String.format("%,.3f", getTotalWidth(modelTable.getItems())));
            }
        });
        ObservableList<TableColumn<ModelMetaField,?>> lst = viewModelTable.getColumns();
        for(int i=0; i<lst.size(); i++) {
            TableColumn<ModelMetaField,?> col = lst.get(i);
            addListener(col);
        }

    }

    /**
     * Pairs the preview columns in order with the visible fields in list order and sets each
     * weight to its column's share of the table width, rounded. The last column takes the
     * remainder so the total is exactly 100. Example: width 400, columns 100, 150, 150 give 25, 38
     * (rint of 37.5) and 100-25-38=37.
     */
    private void updateWidthPercents() {
        double totalWidth = viewModelTable.getWidth();
        int totalPercents = 100;
        ObservableList<TableColumn<ModelMetaField,?>> lst = viewModelTable.getColumns();
        int j = 0;
        for(int i=0; i<lst.size(); i++) {
            TableColumn<ModelMetaField,?> col = lst.get(i);
            ModelMetaField field=null;
            for(; j<modelTable.getItems().size(); j++) {
                if(modelTable.getItems().get(j).isVisible()) {
                    break;
                }
            }
            // Fewer visible fields than columns ends the mapping early; the later columns leave no
            // weight.
            if(j==modelTable.getItems().size())
                break;
            field = modelTable.getItems().get(j);
            j++;
            if(i<lst.size() - 1) {
                int width = (int)Math.rint(col.getWidth() / totalWidth * 100);
                field.setWeight((double) width);
                totalPercents -= width;
            } else {
                field.setWeight((double) totalPercents);
            }
        }
        modelTable.refresh();
        ModelMetaField field = modelTable.getSelectionModel().getSelectedItem();
        if(field!=null) {
            // Keeps the spinner in step with the recomputed weight of the selected field.
            spWidth.getValueFactory().setValue((int)Math.rint(field.getWeight()));
        }
    }
    
    private void refreshViewModelTable() {
        viewModelTable.init(md, controller);
        // Re-init produces the preview's current columns, so width listeners are attached to them
        // afresh below.
        viewModelTable.updateWidth(viewModelTable.getLayoutBounds().getWidth() - 2);
        viewModelTable.setCursor(Cursor.DEFAULT);
        ObservableList<TableColumn<ModelMetaField,?>> lst = viewModelTable.getColumns();
        for(int i=0; i<lst.size(); i++) {
            TableColumn<ModelMetaField,?> col = lst.get(i);
            addListener(col);
        }
    }

    /**
     * Any width change of a preview column, including a user drag, rewrites the weights through
     * updateWidthPercents.
     */
    private void addListener(TableColumn<ModelMetaField, ?> tableColumn) {
        tableColumn.widthProperty().addListener((observable, oldValue, newValue) -> {
            updateWidthPercents();
        });
    }

    @Override
    public void setAllowEdition(boolean allow) {
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        // Validation failure shows an error and keeps the dialog open with nothing written to md.
        if(!doPresaveModelMetaDate(modelTable.getItems())) {
            return;
        }
        doSave();
        stage.setResult(ButtonType.OK);
        // Closing is deferred to a later pulse of the FX thread instead of happening inside the
        // save handler.
        Platform.runLater(() -> stage.close());
    }

    /**
     * Only visible fields count toward the total; hidden fields keep their weight but add nothing.
     */
    private double getTotalWidth(ObservableList<ModelMetaField> items) {
        return items.stream()
                .filter(item -> item.isVisible())
                .mapToDouble(ModelMetaField::getWeight).sum();
    }

    private boolean doPresaveModelMetaDate(ObservableList<ModelMetaField> items) {
        double sum = getTotalWidth(items);
        // Exact comparison: weights from updateWidthPercents are whole numbers summing to 100,
        // while a total made from other values fails and the message shows it.
        if(sum!=100.0) {
            String msg = String.format(Translation.translate("error.modeldatafiels.notequals"), sum);
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return false;
        }
        return true;
    }

    /**
     * Writes the current order and weights into md and restores the two flags that init overrode.
     */
    public void doSave() {
        md.setFields(modelTable.getItems());
        md.setListViewOnly(oldListViewOnly);
        md.setSelectable(oldSelectable);
    }

    @Override
    public void handleClose() {
        if(canBeClosed()) {
            md.setListViewOnly(oldListViewOnly);
            md.setSelectable(oldSelectable);
            // md is replaced by the copy from setModelMetaData, so getModelMetaData returns the
            // unedited data after a cancel.
            md = oldmd;

            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    public boolean canBeClosed() {
        // Any difference in order, visibility or weight, as judged by ModelMetaField.equals,
        // triggers the confirmation.
        if(checkEquals(oldmd.getFields(), modelTable.getItems())) {
            return true;
        }
        String msg = String.format(Translation.translate("confirm.closeunsaved"), "");
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if(alert.getResult().equals(ButtonType.YES)) {
            // Discarding restores visibility and weight by list position from the snapshot taken
            // in init.
            for(int i=0; i<md.getFields().size(); i++) {
                ModelMetaField field=md.getFields().get(i);
                field.setVisible(oldMdVisible.get(i));
                field.setWeight(oldMdWidth.get(i));
            }
            return true;
        }
        return false;
    }

    /**
     * Compares element by element in order, so a pure reordering also counts as a change.
     */
    private boolean checkEquals(List<ModelMetaField> list1, List<ModelMetaField> list2) {
        if(list1.size() != list2.size())
            return false;
        for(int i=0; i<list1.size(); i++) {
            if(!list1.get(i).equals(list2.get(i)))
                return false;
        }
        return true;
    }

    @Override
    public void editObject(Object object) {
        // ignored cause of ModelTableController mapping
    }

    @Override
    public void removeObject(Object object) {
        // ignored cause of ModelTableController mapping
    }

    /**
     * Moves the selected field one place up and keeps it selected; does nothing when nothing is
     * selected (index -1) or the first row is selected. The new order goes to md and the preview
     * is rebuilt to match.
     */
    public void handleUp(ActionEvent actionEvent) {

        ObservableList<ModelMetaField> items = modelTable.getItems();
        int selectedIndex = modelTable.getSelectionModel().getSelectedIndex();
        if(selectedIndex > 0) {
            ModelMetaField selectedItem = items.get(selectedIndex);
            items.remove(selectedIndex);
            items.add(selectedIndex-1, selectedItem);
            modelTable.getSelectionModel().select(selectedIndex-1);
            md.setFields(items);
            refreshViewModelTable();
        }
    }

    public void handleDown(ActionEvent actionEvent) {
        ObservableList<ModelMetaField> items = modelTable.getItems();
        int selectedIndex = modelTable.getSelectionModel().getSelectedIndex();
        // Does nothing with no selection or with the last row selected.
        if(selectedIndex >= 0 && selectedIndex < items.size() - 1) {
            ModelMetaField selectedItem = items.get(selectedIndex);
            items.remove(selectedIndex);
            items.add(selectedIndex+1, selectedItem);
            modelTable.getSelectionModel().select(selectedIndex+1);
            md.setFields(items);
            refreshViewModelTable();
        }
    }
}
