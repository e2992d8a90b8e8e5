/*
 * Shows entity types in a table tab: it requests the list from the server, wraps the rows in a
 * filtered list and then a sorted list tied to the table's sort order, and re-applies the text
 * filter as the user types. Server replies come back through responseDone and responseError, told
 * apart by the request-key constants. A list reply replaces the table contents on the FX thread
 * and keeps the current selection. A delete reply sends a change notice for "entitytype". Edit,
 * add and delete open dialogs, and the settings dialog rebuilds the table from edited metadata and
 * posts that metadata to the server.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.EntityType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteEntityTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetEntityTypeAllListRequest;
import com.ralderia.wms.wmsclient.net.request.GetEntityTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.EntityTypeEditDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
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
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

public class EntityTypeListController implements ContentTabController, NetworkCallback<Object>, ModelTableController<EntityType> {

    /**
     * Keys sent with each request and compared in responseDone to tell replies apart; only the
     * list and delete keys have a branch there, so a successful reply to the all-list or
     * metadata-save request causes no action.
     */
    private static final String REQ_ENTITY_TYPE_LIST = "entity_type_list";
    private static final String REQ_ENTITY_TYPE_ALL_LIST = "entity_type_all_list";
    private static final String REQ_ENTITY_TYPE_DELETE = "entity_type_delete";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    /**
     * Field initializers run before the constructor body, so this metadata is already set when the
     * constructor checks permissions against its model name; init also passes it to the table for
     * its columns.
     */
    private final ModelMetaData modelMetaData = ModelMetaDataCache.getInstance().get("entitytype");

    @FXML
    BorderPane tablePane;
    @FXML
    Button bnAdd;
    @FXML
    private Button bnExport;
    @FXML
    Label lCountRows;
    @FXML
    public TextField tfFilter;
    @FXML
    ModelTable<EntityType> entityTypeListTable;

    /**
     * Stays null until the first list reply or a settings rebuild, which is why the filter
     * listener and the settings handler check it first.
     */
    private FilteredList<EntityType> filteredRows;
    private TabHolder tabHolder;
    private ContentTab contentTab;

    private Employee currEmployee;
    private boolean permissionToEdit = false;
    private boolean permissionToAdd;

    /**
     * Both flags come from the same WRITE check, so adding and editing are allowed together or not
     * at all. Only permissionToAdd is read afterwards, to hide the add button in init. The session
     * must already hold an employee when the controller is built.
     */
    public EntityTypeListController() {
        currEmployee = Session.getInstance().getEmployee();
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        this.permissionToAdd = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            this.permissionToAdd = true;
        }
    }

    public void getEntityTypeAllList() {
        GetEntityTypeAllListRequest req = new GetEntityTypeAllListRequest(this, REQ_ENTITY_TYPE_ALL_LIST);
        req.makeRequest();
    }

    /**
     * The list reply is handled in responseDone, which swaps in a fresh row set each time.
     */
    public void getEntityTypeList() {
        GetEntityTypeListRequest req = new GetEntityTypeListRequest(this, REQ_ENTITY_TYPE_LIST);
        req.makeRequest();
    }

    /**
     * The changed names are not looked at; any notice reloads the whole list.
     */
    public void refreshContent(List<String> changedObjectNames) {
        getEntityTypeList();
    }

    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        // Each text change builds a new predicate from the current text. The count label uses the
        // filtered size in all three places, so 3 matches read "1 - 3 from 3" and none read "0 - 0
        // from 0".
        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (filteredRows == null) {
                    return;
                }
                filteredRows.setPredicate(applyFilter());
                lCountRows.setText(Translation.translate("common.browsing") + (filteredRows.size() > 0 ? " 1" : " 0") + " - " + filteredRows.size() +
                        " " + Translation.translate("common.from") + " " + filteredRows.size());
            }
        });
        // Only the add button depends on permission here; edit and delete are reachable however
        // the flags are set.
        if (!permissionToAdd) {
            bnAdd.setVisible(false);
        }
        entityTypeListTable.init(modelMetaData, this);
        entityTypeListTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
        });
    }


    @Override
    public boolean canBeClosed() {
        return true;
    }

    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    /**
     * A linear search by id, not by instance: a reloaded list holds new objects, so the old
     * selected object is not among them. If no row has the id, this method selects nothing.
     */
    private void selectObjectById(UUID id) {
        ObservableList<EntityType> rows = entityTypeListTable.getItems();
        for (EntityType et : rows) {
            if (et.getId().equals(id)) {
                entityTypeListTable.getSelectionModel().select(et);
                return;
            }
        }
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {
        // The unchecked cast expects the reply to be a List of EntityType. The chain is source,
        // then filter (using the current filter text), then sort. Binding the sort to the table's
        // comparator lets header clicks reorder the view without changing the source list.
        if (REQ_ENTITY_TYPE_LIST.equals(reqKey)) {
            List<EntityType> entityTypes = (List<EntityType>) responseValue;
            ObservableList<EntityType> rows = FXCollections.observableArrayList(entityTypes);
            filteredRows = new FilteredList<>(rows, applyFilter());
            SortedList<EntityType> sortedRows = new SortedList<>(filteredRows);
            sortedRows.comparatorProperty().bind(entityTypeListTable.comparatorProperty());

            // The selected item is read before setItems, because replacing the items drops it; it
            // is then found again by id in the new rows.
            Platform.runLater(() -> {
                EntityType et = entityTypeListTable.getSelectionModel().getSelectedItem();
                entityTypeListTable.setItems(sortedRows);
                if (et != null) {
                    selectObjectById(et.getId());
                }
                lCountRows.setText(Translation.translate("common.browsing") + (filteredRows.size() > 0 ? " 1" : " 0") + " - " + filteredRows.size() +
                        " " + Translation.translate("common.from") + " " + filteredRows.size());
                entityTypeListTable.refresh();
                entityTypeListTable.setCursor(Cursor.DEFAULT);
            });
        }
        // The deleted row is not removed locally; the table only changes when the list is fetched
        // again.
        if (REQ_ENTITY_TYPE_DELETE.equals(reqKey)) {
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("entitytype");
            });
        }
    }

    /**
     * The server's error text is parsed as JSON into a ServerResponse.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // The error message is parsed as ServerResponse JSON. Text that does not parse leaves
            // resp null, and the raw message is shown.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg;
        // With data present, the translated text is used as a format string with the whole data
        // map as its single argument. If formatting throws, the plain translation is shown
        // instead.
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // A generic translated message is used only when the exception has no message at all;
            // the localized message wins over the plain one.
            if ((error.getLocalizedMessage() == null) && (error.getMessage() == null)) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = (error.getLocalizedMessage() != null) ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        String finalMsg = msg;
        // The dialog is built inside runLater, so it runs on the FX application thread whichever
        // thread reported the error.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) editSelectedEntityType();
    }

    @FXML
    public void handleTableClick(MouseEvent ev) {
        // A single click only selects; two or more clicks open the editor for the selected row.
        if (ev.getClickCount() == 1) {
            return;
        }
        // Double clicks on the column header, for example for sorting, must not open the editor.
        if (entityTypeListTable.checkMouseEventOnHeader(ev)) {
            return;
        }
        editSelectedEntityType();
    }

    /**
     * Each export writes a new temporary .xlsx file and opens it with the desktop's default
     * application for that type. Input/output failures are rethrown unchecked.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("EntityTypeList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, entityTypeListTable);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void handleListSettingsButton(ActionEvent actionEvent) {
        // Редактор настроек таблицы
        ModelMetaData md = entityTypeListTable.getMetaData();
        // Отключить функции списка
        boolean listViewOnly = md.isListViewOnly();
        // Both flags are saved so they can be put back whether the dialog ends with OK or not.
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);

        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            // Восстановить функции списка
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);

            List<EntityType> entityTypes = new ArrayList<>();
            // Rows are taken from the unfiltered source, so rows hidden by the current filter
            // survive the rebuild. Before any list reply, the table's own items are used instead.
            for (EntityType type : filteredRows != null ? filteredRows.getSource() : entityTypeListTable.getItems()) {
                entityTypes.add(new EntityType(type));
                // The change time is set explicitly on each copy from the row it was made from.
                entityTypes.get(entityTypes.size() - 1).setChangeTime(type.getChangeTime());
            }

            // The table is emptied, rebuilt from the new metadata, then given the copied rows,
            // filtered and sorted as before.
            entityTypeListTable.setItems(FXCollections.observableArrayList());
            entityTypeListTable.init(md, this);
            entityTypeListTable.getItems().addAll(entityTypes);
            // filteredRows now wraps the table's new item list, and the sorted view is bound to
            // the rebuilt table's comparator.
            filteredRows = new FilteredList<>(entityTypeListTable.getItems(), applyFilter());
            SortedList<EntityType> sortedRows = new SortedList<>(filteredRows);
            entityTypeListTable.setItems(sortedRows);
            sortedRows.comparatorProperty().bind(entityTypeListTable.comparatorProperty());
            entityTypeListTable.refresh();
            entityTypeListTable.updateWidth(entityTypeListTable.getWidth());
            entityTypeListTable.setCursor(Cursor.DEFAULT);


            // The edited metadata is sent to the server after the table has already been rebuilt
            // locally.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            // Восстановить функции списка
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * The modal dialog blocks until closed; this method does not reload the list.
     */
    @Override
    public void editObject(EntityType et) {
        if (et == null) return;
        EntityTypeEditDialog dlg = new EntityTypeEditDialog(tabHolder.getOwnerWindow(), et);
        dlg.showAndWait();
    }

    @Override
    public void removeObject(EntityType et) {
        if (et == null) return;
        // The confirmation names the entity type, and only a YES answer sends the delete request.
        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), et.getName()), ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (ButtonType.YES.equals(alert.getResult())) {
            DeleteEntityTypeRequest req = new DeleteEntityTypeRequest(et.getId(), this, REQ_ENTITY_TYPE_DELETE);
            req.makeRequest();
        }
    }

    private void editSelectedEntityType() {
        EntityType et = entityTypeListTable.getSelectionModel().getSelectedItem();
        if (et != null) {
            editObject(et);
        }
    }

    public void handleAddButton(ActionEvent actionEvent) {
        EntityTypeEditDialog dlg = new EntityTypeEditDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
    }

    /**
     * Returns a predicate built from the filter text at the time of the call; the listener calls
     * it again on every change.
     */
    private Predicate applyFilter() {
        Predicate predicate = null;
        String searchStr = tfFilter.getText();
        // Empty text keeps every row.
        if ("".equals(searchStr)) {
            predicate = new Predicate<EntityType>() {
                @Override
                public boolean test(EntityType type) {
                    return true;
                }
            };
        } else {
            searchStr = searchStr.toLowerCase();
            // The percent sign is the only wildcard the filter adds: "pal%" becomes "pal.*". Every
            // other character is used as regex syntax, or taken literally when the text is not a
            // valid pattern.
            searchStr = searchStr.replaceAll("%", ".*");
            // Text that is not a valid pattern is quoted, and each % is turned into an end-quote,
            // .* and start-quote. For example "a(%" becomes \Qa(\E.*\Q\E, which matches "a("
            // followed by anything.
            try {
                Pattern.compile(searchStr);
            } catch (PatternSyntaxException e) {
                searchStr = Pattern.quote(tfFilter.getText().toLowerCase()).replace("%", "\\E.*\\Q");
            }
            String finalSearchStr = searchStr;
            // matches() needs the whole string to match, so "pal" keeps only rows whose code, name
            // or tare type name is exactly "pal", while "pal%" matches by prefix. Both sides are
            // lowercased, so the test ignores case. A row passes if any one of these fields
            // matches. The pattern is compiled again for every row tested.
            predicate = new Predicate<EntityType>() {
                @Override
                public boolean test(EntityType type) {
                    Pattern p = Pattern.compile(finalSearchStr);
                    Matcher m = p.matcher(type.getCode().toLowerCase());
                    boolean res = m.matches();
                    m = p.matcher(type.getName().toLowerCase());
                    res |= m.matches();
                    // The tare type name is only checked when a tare type is set.
                    if (type.getTareType() != null) {
                        m = p.matcher(type.getTareType().getName().toLowerCase());
                        res |= m.matches();
                    }
                    return res;
                }
            };
        }
        return predicate;
    }

    public void handleClearFilter(ActionEvent actionEvent) {
        // Setting empty text fires the filter listener, which resets the predicate to accept all
        // rows.
        tfFilter.setText("");
    }
}
