/*
 * Drives the tab that lists nomenclature groups. It requests the list from the server and shows it
 * in a ModelTable through a FilteredList wrapped in a SortedList. It also opens the edit, add,
 * import, export and column-settings dialogs. Each request is made with this controller as
 * callback and with one of the key constants, and responseDone and responseError branch on that
 * key, moving all control updates onto the JavaFX thread with Platform.runLater. The filter field
 * listener and each list reload share filteredRows, so the predicate built by applyFilter is
 * applied to whichever row list is current. Permission flags are computed once at construction
 * from the session employee and only decide which buttons init hides.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.NomenclatureGroup;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteNomenclatureGroupRequest;
import com.ralderia.wms.wmsclient.net.request.GetNomenclatureGroupAllListRequest;
import com.ralderia.wms.wmsclient.net.request.GetNomenclatureGroupListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ImportNomenclatureGroupsDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.NomenclatureGroupEditDialog;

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

public class NomenclatureGroupListController implements ContentTabController, NetworkCallback<Object>, ModelTableController<NomenclatureGroup> {

    /**
     * Keys passed with each request and compared in responseDone to tell the replies apart; the
     * metadata-save key has no branch there, so its success reply changes nothing on screen.
     */
    private final static String REQ_NOMENCLATURE_GROUP_LIST = "nomenclature_group_list";
    private final static String REQ_NOMENCLATURE_GROUP_ALL_LIST = "nomenclature_group_all_list";
    private final static String REQ_NOMENCLATURE_GROUP_DELETE = "nomenclature_group_delete";
    private final static String REQ_SAVE_MODELMETADATA = "modelmetadata_save";

    /**
     * Column metadata for this list, read once from the shared cache when the controller is
     * created; its model name is also the key used for every permission check.
     */
    private final ModelMetaData modelMetaData = ModelMetaDataCache.getInstance().get("nomenclaturegroup");

    @FXML
    BorderPane tablePane;

    @FXML
    Button bnAdd;

    @FXML
    Button bnImport;

    @FXML
    private Button bnExport;

    @FXML
    Label lCountRows;

    @FXML
    public TextField tfFilter;

    @FXML
    ModelTable<NomenclatureGroup> nomenclatureGroupListTable;

    /**
     * Current filtered view of the last loaded rows; it is null until the first list reply or
     * settings change, which is why the filter listener returns early while it is null.
     */
    private FilteredList<NomenclatureGroup> filteredRows;

    private TabHolder tabHolder;
    private ContentTab contentTab;

    /**
     * Read from the session while the object is built, so a session employee must exist before
     * this controller is constructed.
     */
    private Employee currEmployee = Session.getInstance().getEmployee();
    private boolean permissionToEdit = false;
    private boolean permissionToAdd;
    private boolean permissionToDelete;

    /**
     * Add and edit both require WRITE on the model and delete requires DELETE; each flag is set
     * only here.
     */
    public NomenclatureGroupListController() {

        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            this.permissionToEdit = true;
        }

        this.permissionToAdd = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            this.permissionToAdd = true;
        }

        this.permissionToDelete = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.DELETE)) {
            this.permissionToDelete = true;
        }

    }

    /**
     * Ignores which object names changed and always reloads the ordinary group list, never the
     * all-groups list.
     */
    public void refreshContent(List<String> changedObjectNames) {
        getNomenclatureGroupList();
    }

    public void getNomenclatureGroupAllList() {
        GetNomenclatureGroupAllListRequest req = new GetNomenclatureGroupAllListRequest(this, REQ_NOMENCLATURE_GROUP_ALL_LIST);
        req.makeRequest();
    }

    public void getNomenclatureGroupList() {
        GetNomenclatureGroupListRequest req = new GetNomenclatureGroupListRequest(this, REQ_NOMENCLATURE_GROUP_LIST);
        req.makeRequest();
    }

    /**
     * Stores the tab holder whose owner window parents every dialog, wires the filter field, hides
     * buttons the employee may not use and hands the table its metadata with this controller as
     * its handler.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        // ChangeListener добавляем к полю фильтра
        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Text typed before the first list reply only changes the field; the reply builds
                // filteredRows from whatever text is current at that moment.
                if (filteredRows == null) {
                    return;
                }
                // A fresh predicate is needed on each change because applyFilter reads the field
                // text when it builds it. The label uses the filtered size for both range and
                // total: with 7 matching rows it reads browsing 1 - 7 from 7, and with none
                // browsing 0 - 0 from 0.
                filteredRows.setPredicate(applyFilter());
                lCountRows.setText(Translation.translate("common.browsing") +
                        (filteredRows.size() > 0 ? " 1" : " 0")
                        + " - "
                        + filteredRows.size()
                        + " "
                        + Translation.translate("common.from")
                        + " "
                        + filteredRows.size());
            }
        });

        if (!permissionToAdd) {
            bnAdd.setVisible(false);
        }

        // Import stays visible only when the employee may both write and delete.
        if (!permissionToEdit || !permissionToDelete) {
            bnImport.setVisible(false);
        }

        nomenclatureGroupListTable.init(modelMetaData, this);

        // ChangeListener добавляем к списку
        nomenclatureGroupListTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
        });

    }

    @Override
    public boolean canBeClosed() {
        return true;
    }

    @Override
    public String getModelMetadataName() {
        return this.modelMetaData.getModelName();
    }

    /**
     * Selects the first row whose id equals the given id, found by linear scan; ids are compared
     * because a reload replaces every row object with a new one.
     */
    private void selectObjectById(UUID id) {
        ObservableList<NomenclatureGroup> rows = nomenclatureGroupListTable.getItems();
        for (NomenclatureGroup ng : rows) {
            if (ng.getId().equals(id)) {
                nomenclatureGroupListTable.getSelectionModel().select(ng);
                return;
            }
        }
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {

        // Both list replies take the same path: the rows are wrapped in a FilteredList using the
        // current filter text and then in a SortedList on the calling thread, and only attached to
        // the table on the JavaFX thread.
        if (REQ_NOMENCLATURE_GROUP_LIST.equals(reqKey) || REQ_NOMENCLATURE_GROUP_ALL_LIST.equals(reqKey)) {
            List<NomenclatureGroup> nomenclatureGroups = (List<NomenclatureGroup>) responseValue;
            ObservableList<NomenclatureGroup> rows = FXCollections.observableArrayList(nomenclatureGroups);
            this.filteredRows = new FilteredList<NomenclatureGroup>(rows, applyFilter());

            SortedList<NomenclatureGroup> sortedRows = new SortedList<>(filteredRows);

            // Заполнение таблицы выполняется в потоке JavaFX
            Platform.runLater(() -> {
                // The old selection is read before setItems replaces the rows and restored by id
                // afterwards, so a reload keeps the user's place in the list.
                NomenclatureGroup ng = nomenclatureGroupListTable.getSelectionModel().getSelectedItem();
                nomenclatureGroupListTable.setItems(sortedRows);
                if (ng != null) {
                    selectObjectById(ng.getId());
                }

                lCountRows.setText(Translation.translate("common.browsing") +
                        (filteredRows.size() > 0 ? " 1" : " 0")
                        + " - "
                        + filteredRows.size()
                        + " "
                        + Translation.translate("common.from")
                        + " "
                        + filteredRows.size());

                nomenclatureGroupListTable.refresh();

                // Binding the sorted view to the table comparator makes column-header sorting
                // apply to the new rows; each reload builds a new SortedList, so the bind has to
                // be repeated every time.
                sortedRows.comparatorProperty().bind(nomenclatureGroupListTable.comparatorProperty());

                nomenclatureGroupListTable.setCursor(Cursor.DEFAULT);
            });
        }

        // After a delete the table is not edited locally; a nomenclaturegroup message is sent
        // through the update endpoint on the JavaFX thread instead.
        if (REQ_NOMENCLATURE_GROUP_DELETE.equals(reqKey)) {
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("nomenclaturegroup");
            });
            return;
        }

    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {

        // Expects the exception message to be a JSON ServerResponse. A message that is not valid
        // JSON is shown as it is.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }

        // A parsed response uses its translated message key, formatted with its data when there is
        // any, and falls back to the bare template if formatting throws. An unparsed error uses
        // its localized message, then its plain message, then a generic unknown-error text when
        // both are null.
        String msg;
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
        } else if ((error.getLocalizedMessage() == null) && (error.getMessage() == null)) {
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = (error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage());
        }

        String finalMsg = msg;
        Platform.runLater(() -> {
            //Нужно, чтобы выполнялось в потоке контроллера
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });

    }


    /**
     * Enter opens the selected group for editing, the same as a double click.
     */
    @FXML
    public void handleTableKeyPress(KeyEvent ev) {

        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedNomenclatureGroup();
        }

    }

    @FXML
    public void handleTableClick(MouseEvent ev) {

        // Only clicks with a count of two or more open the editor, and never when they land on the
        // column header.
        if (ev.getClickCount() == 1) {
            return;
        }

        if (nomenclatureGroupListTable.checkMouseEventOnHeader(ev)) {
            return;
        }

        editSelectedNomenclatureGroup();
    }

    /**
     * Writes the table to a new temporary .xlsx file and opens it with the desktop's default
     * application; a failure to create or open the file is rethrown unchecked.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("NomenclatureGroupList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, nomenclatureGroupListTable);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The settings dialog is shown with listViewOnly forced on and selectable off. The two
     * original flags are saved first and put back on both the OK and the cancel path, so the
     * dialog leaves the table's own behaviour unchanged.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {

        ModelMetaData md = this.nomenclatureGroupListTable.getMetaData();

        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();

        md.setListViewOnly(true);
        md.setSelectable(false);

        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);

            // On OK the rows are copied from the unfiltered source list when one exists, so rows
            // hidden by the filter are kept; each copy gets its change time set from its source
            // row.
            List<NomenclatureGroup> nomenclatureGroups = new ArrayList<>();
            for (NomenclatureGroup nomenclatureGroup : this.filteredRows != null ? this.filteredRows.getSource() : this.nomenclatureGroupListTable.getItems()) {
                nomenclatureGroups.add(new NomenclatureGroup(nomenclatureGroup));
                nomenclatureGroups.get(nomenclatureGroups.size() - 1).setChangeTime(nomenclatureGroup.getChangeTime());
            }

            // The copies are then filtered and sorted as before.
            nomenclatureGroupListTable.setItems(FXCollections.observableArrayList());
            // A plain observable list is installed first because a SortedList cannot be added to,
            // and the table is re-initialised with the edited metadata before the copied rows are
            // added back.
            nomenclatureGroupListTable.init(md, this);
            nomenclatureGroupListTable.getItems().addAll(nomenclatureGroups);
            this.filteredRows = new FilteredList<>(this.nomenclatureGroupListTable.getItems(), applyFilter());
            SortedList<NomenclatureGroup> sortedRows = new SortedList<>(this.filteredRows);
            this.nomenclatureGroupListTable.setItems(sortedRows);
            sortedRows.comparatorProperty().bind(this.nomenclatureGroupListTable.comparatorProperty());
            nomenclatureGroupListTable.refresh();
            nomenclatureGroupListTable.updateWidth(nomenclatureGroupListTable.getWidth());
            nomenclatureGroupListTable.setCursor(Cursor.DEFAULT);

            //отправляем серверу на обработку
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();

        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }

    }

    /**
     * Opens the edit dialog for the given group and blocks until it closes; a null group does
     * nothing, and this controller does not reload the list itself afterwards.
     */
    @Override
    public void editObject(NomenclatureGroup ng) {
        if (ng == null) {
            return;
        }
        NomenclatureGroupEditDialog dlg = new NomenclatureGroupEditDialog(tabHolder.getOwnerWindow(), ng);
        dlg.showAndWait();
    }

    /**
     * Asks for confirmation with the group's name in the translated delete template; only an
     * explicit Yes sends the delete request by id, and any other way of closing the dialog sends
     * nothing.
     */
    @Override
    public void removeObject(NomenclatureGroup ng) {
        if (ng == null) {
            return;
        }

        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), ng.getName()),
                ButtonType.YES, ButtonType.NO
        );
        alert.showAndWait();
        if (ButtonType.YES.equals(alert.getResult())) {
            DeleteNomenclatureGroupRequest req = new DeleteNomenclatureGroupRequest(ng.getId(), this, REQ_NOMENCLATURE_GROUP_DELETE);
            req.makeRequest();
        }

    }

    private void editSelectedNomenclatureGroup() {
        NomenclatureGroup ng = nomenclatureGroupListTable.getSelectionModel().getSelectedItem();
        if (ng != null) {
            editObject(ng);
        }
    }

    /**
     * Opens the edit dialog with no group and blocks until it closes.
     */
    public void handleAddButton(ActionEvent actionEvent) {
        NomenclatureGroupEditDialog dlg = new NomenclatureGroupEditDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
    }

    /**
     * Builds the row filter from the current field text, and empty text accepts every row.
     * Otherwise the text is lowercased and each % becomes .* so that it acts as a wildcard. The
     * pattern must match the whole lowercased code or the whole lowercased name: ab matches only
     * ab, while ab% matches anything starting with ab. If the result is not a valid regex, the raw
     * text is quoted with each % split out as a wildcard, so a(% becomes \Qa(\E.*\Q\E and matches
     * values starting with a(.
     */
    private Predicate applyFilter() {
        Predicate predicate = null;

        // Create a predicate based on searchText
        String searchStr = tfFilter.getText();

        if ("".equals(searchStr)) {
            predicate = new Predicate<NomenclatureGroup>() {
                @Override
                public boolean test(NomenclatureGroup nomenclatureGroup) {

                    return true;
                }
            };
        } else {

            searchStr = searchStr.toLowerCase();
            searchStr = searchStr.replaceAll("%", ".*");

            try {
                Pattern.compile(searchStr);
            } catch (PatternSyntaxException e) {
                searchStr = Pattern.quote(tfFilter.getText().toLowerCase()).replace("%", "\\E.*\\Q");
            }
            String finalSearchStr = searchStr;
            predicate = new Predicate<NomenclatureGroup>() {
                @Override
                public boolean test(NomenclatureGroup nomenclatureGroup) {

                    // The pattern is compiled again for every row tested.
                    Pattern p = Pattern.compile(finalSearchStr);

                    Matcher m = p.matcher(nomenclatureGroup.getCode().toLowerCase());
                    boolean res = m.matches();

                    m = p.matcher(nomenclatureGroup.getName().toLowerCase());
                    res |= m.matches();

                    return res;
                }
            };
        }

        return predicate;
    }

    public void handleImportButton(ActionEvent actionEvent) {
        ImportNomenclatureGroupsDialog dlg = new ImportNomenclatureGroupsDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
    }

    /**
     * Clearing the text fires the filter listener, which resets the predicate so that all rows are
     * accepted.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        this.tfFilter.setText("");
    }
}
