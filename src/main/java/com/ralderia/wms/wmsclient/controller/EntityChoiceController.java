/*
 * Backs a dialog for choosing one entity from a table. init wires the filter field and the table.
 * getList posts the filter text and sort order to the server. responseDone then wraps the returned
 * rows in a filtered, sorted view on the JavaFX thread and restores the earlier selection by id. A
 * double click or handleSave stores the selected row, sets OK on the dialog and closes it, while
 * handleClose sets CANCEL. Typing in the filter before the first response changes nothing, because
 * filteredRows is still null then.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostEntitiesListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ResultableDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class EntityChoiceController implements EditController, NetworkCallback<Object>, TableSortListener, ModelTableController<Entity> {
    private Stage stage;

    /**
     * Key passed with the list request; responseDone ignores replies that carry any other key.
     */
    private static final String REQ_ENTITY_LiST = "entity_list";
    /**
     * Looked up once under "entities_choice" and handed to the table in init.
     */
    private final ModelMetaData modelMetaData;
    /**
     * Stays null when the dialog is cancelled or when no row was selected at save time.
     */
    private Entity selectedEntity = null;
    @FXML
    public TextField tfFilter;

    public Entity getSelectedEntity() {
        return selectedEntity;
    }

    @FXML
    public ModelTable<Entity> tblEntity;
    /**
     * Null until the first successful list response; the filter listener checks this before
     * setting a predicate.
     */
    private FilteredList<Entity> filteredRows;
    @FXML
    public Button bnChoice;
    @FXML
    public Button bnClose;


    public EntityChoiceController() {
        modelMetaData = ModelMetaDataCache.getInstance().get("entities_choice");
    }

    public void init(Stage stage) {
        this.stage = stage;

        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (filteredRows == null) {
                    return;
                }
                filteredRows.setPredicate(applyFilter());
            }
        });
        // The sort listener is set before init hands the metadata to the table.
        tblEntity.setSortListener(this);

        tblEntity.init(modelMetaData, this);

    }

    /**
     * Returns an accept-all predicate for empty text. Otherwise it lowercases the text, turns each
     * % into .* and escapes parentheses. For example "ab%c" becomes "ab.*c", which matches the
     * code "abxyc" but not "xabc", because matches() needs the whole code to fit. If the result is
     * still not a valid regex, as with "[", the raw lowercased text is quoted and each % is turned
     * into a .* wildcard outside the quoted parts.
     */
    private Predicate applyFilter() {
        Predicate predicate = null;
        String searchStr = tfFilter.getText();
        if ("".equals(searchStr)) {
            predicate = new Predicate<Entity>() {
                @Override
                public boolean test(Entity entity) {
                    return true;
                }
            };
        } else {
            searchStr = searchStr.toLowerCase();
            searchStr = searchStr.replaceAll("%", ".*");
            searchStr = searchStr.replace("(","\\(");
            searchStr = searchStr.replace(")","\\)");
            try {
                Pattern.compile(searchStr);
            } catch (PatternSyntaxException e) {
                searchStr = Pattern.quote(tfFilter.getText().toLowerCase()).replace("%", "\\E.*\\Q");
            }
            String finalSearchStr = searchStr;
            predicate = new Predicate<Entity>() {
                @Override
                public boolean test(Entity entity) {
                    // The pattern is compiled again on every test call, once per row each time the
                    // filter is applied.
                    Pattern p = Pattern.compile(finalSearchStr);
                    Matcher m = p.matcher(entity.getCode().toLowerCase());
                    boolean res = m.matches();
                    m = p.matcher(entity.getCode().toLowerCase());
                    res |= m.matches();

                    return res;
                }
            };
        }
        return predicate;
    }

    /**
     * Linear scan that selects the first row whose id equals id. Nothing is selected if no row
     * matches.
     */
    private void selectObjectById(UUID id) {
        ObservableList<Entity> rows = tblEntity.getItems();
        for (Entity entity : rows)
            if (entity.getId().equals(id)) {
                tblEntity.getSelectionModel().select(entity);
                return;
            }
    }

    public boolean canBeClosed() {
        return true;
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        // With no row selected the dialog stays open and the result is left unset.
        selectedEntity = this.tblEntity.getSelectionModel().getSelectedItem();
        if (selectedEntity != null) {
            ((ResultableDialog) stage).setResult(ButtonType.OK);
            stage.close();
        }
    }

    @Override
    public void handleClose() {
        ((ResultableDialog) stage).setResult(ButtonType.CANCEL);
        stage.close();
    }

    @FXML
    public void handleTableClick(MouseEvent ev) throws JsonProcessingException {
        if (ev.getClickCount()==1)
            return; // Первый клик выбирает нужную строку, второй - запускает обработчик

        // Double clicks on the column header do not count as a choice.
        if (tblEntity.checkMouseEventOnHeader(ev))
            return;

        handleSave();

    }

    /**
     * A null or empty order falls back to the table's current sort. The filter text is also sent,
     * so rows are narrowed on the server and again by the local predicate.
     */
    public void getList(List<String> order) {
        if (order == null || order.size() == 0) {
            order = this.tblEntity.getSort();
        }


        FilteredTableRequest params = new FilteredTableRequest();
        params.setFilter(tfFilter.getText());
        params.setOrder(order);
        PostEntitiesListRequest req = new PostEntitiesListRequest(params, this, REQ_ENTITY_LiST);

        req.makeRequest();
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    @Override
    public void setAllowEdition(boolean allow) {

    }

    @Override
    public void editObject(Entity object) {}

    @Override
    public void removeObject(Entity object) {

    }

    /**
     * Reloads the rows with the table's current sort order.
     */
    public void refreshContent() {
        getList(this.tblEntity.getSort());
    }

    public void handleClearFilter(ActionEvent actionEvent) {
        // Clearing the text fires the text listener, which resets the predicate so every loaded
        // row is shown.
        tfFilter.setText("");
    }

    @Override
    public void handleSortChanged(List<String> sortFields) {}

    @Override
    public void responseDone(Object responseValue, String reqKey) {
        if (REQ_ENTITY_LiST.equals(reqKey)) {
            FilteredTableResponse<Entity> entityList = (FilteredTableResponse<Entity>)responseValue;
            // The response rows are wrapped in an observable list so the filtered view can track
            // them.
            ObservableList<Entity> rows = FXCollections.observableArrayList(entityList.getRows());
            filteredRows = new FilteredList<>(rows, applyFilter());

            SortedList<Entity> sortedRows = new SortedList<>(filteredRows);

            // The selection is read before the items are replaced, so it can be restored by
            // matching id rather than by instance.
            Entity entity = tblEntity.getSelectionModel().getSelectedItem();

            Platform.runLater(() -> {
                tblEntity.setItems(sortedRows);
                tblEntity.refresh();
                tblEntity.updateWidth(tblEntity.getWidth());

                // Binding the comparator makes header clicks reorder the sorted view.
                sortedRows.comparatorProperty().bind(tblEntity.comparatorProperty());

                tblEntity.setCursor(Cursor.DEFAULT);

                if (entity != null) {
                    selectObjectById(entity.getId());
                }
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();

        ServerResponse<LinkedHashMap> resp = null;
        try {
            // The exception message is tried as a JSON ServerResponse. Any parse failure leaves
            // resp null so the plain message is used instead.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }

        String msg;
        if (resp != null) {
            if (resp.getData()!=null) {
                try {
                    // The translated text is used as a format string with the response data. If
                    // formatting throws, the bare translation is shown.
                    msg = String.format(Translation.translate(resp.getMessageKey()),resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            }
            else
                msg = Translation.translate(resp.getMessageKey());
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null) {
            // A generic translated message is used only when both the localized and the plain
            // message are null.
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = (error.getLocalizedMessage() != null) ? error.getLocalizedMessage() : error.getMessage();
        }

        String finalMsg = msg;
        // The alert is built and shown on the JavaFX application thread.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });

    }

}
