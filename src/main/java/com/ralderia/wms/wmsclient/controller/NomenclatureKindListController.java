/*
 * Shows nomenclature kinds in a sortable, filterable table inside a content tab, and opens dialogs
 * to add, edit, import and delete them. Each list request carries a request key. responseDone
 * builds an observable list, wraps it in a FilteredList driven by the filter box and a SortedList
 * bound to the table's column sort, and installs it on the FX thread. The filteredRows field links
 * these parts: the filter listener, the row-count label and the column-settings reload all go
 * through it, and it stays null until the first list response. refreshContent re-requests the
 * list, and server errors are decoded and shown in an alert.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.NomenclatureKind;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteNomenclatureKindRequest;
import com.ralderia.wms.wmsclient.net.request.GetNomenclatureKindAllListRequest;
import com.ralderia.wms.wmsclient.net.request.GetNomenclatureKindListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ImportNomenclatureKindsDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.NomenclatureKindEditDialog;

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

public class NomenclatureKindListController implements ContentTabController, NetworkCallback<Object>, ModelTableController<NomenclatureKind> {
    /**
     * Request keys handed to each request object and matched in responseDone to tell the replies
     * apart.
     */
    private static final String REQ_NOMENCLATURE_KIND_LIST = "nomenclature_kind_list";
    private static final String REQ_NOMENCLATURE_KIND_ALL_LIST = "nomenclature_kind_all_list";
    private static final String REQ_NOMENCLATURE_KIND_DELETE = "nomenclature_kind_delete";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";

    /**
     * Column and model metadata for this table, looked up once per controller from the shared
     * cache; its model name is also the key for the permission checks in the constructor.
     */
    private final ModelMetaData modelMetaData = ModelMetaDataCache.getInstance().get("nomenclaturekind");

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
    ModelTable<NomenclatureKind> nomenclatureKindListTable;

    private FilteredList<NomenclatureKind> filteredRows;

    private TabHolder tabHolder;
    private ContentTab contentTab;
    /**
     * Taken from the session when the controller is constructed, so permissions reflect the
     * employee logged in when the tab was created.
     */
    private Employee currEmployee = Session.getInstance().getEmployee();
    private boolean permissionToEdit = false;
    private boolean permissionToAdd ;
    private boolean permissionToDelete ;

    /**
     * Derives the three flags from the current employee: adding and editing both need WRITE on
     * this model, and deleting needs DELETE. init later hides buttons based on them, so a
     * logged-in session must exist before construction.
     */
    public NomenclatureKindListController() {
        if(currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }

        permissionToAdd = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToAdd = true;
        }

        permissionToDelete = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.DELETE)) {
            permissionToDelete = true;
        }
    }

    /**
     * Any change notification reloads the whole list, whatever object names changed.
     */
    public void refreshContent(List<String> changedObjectNames) {
        getNomenclatureKindList();
    }

    /**
     * Uses its own request key, but responseDone handles its reply exactly like the normal list.
     */
    public void getNomenclatureKindAllList(){
        GetNomenclatureKindAllListRequest req = new GetNomenclatureKindAllListRequest(this, REQ_NOMENCLATURE_KIND_ALL_LIST);
        req.makeRequest();
    }

    public void getNomenclatureKindList(){
        GetNomenclatureKindListRequest req = new GetNomenclatureKindListRequest(this, REQ_NOMENCLATURE_KIND_LIST);
        req.makeRequest();
    }

    /**
     * Must run after FXML injection because it adds listeners to tfFilter and the table; the
     * tabHolder saved here supplies the owner window for every dialog this controller opens.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        // filteredRows is assigned only in responseDone; text typed before the first list response
        // is applied when that response builds it.
        tfFilter.textProperty().addListener(new ChangeListener<>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (filteredRows == null) {
                    return;
                }
                // Setting a new predicate refilters in place, and the SortedList and the table
                // follow. The label shows first row, last row and total, all taken from the
                // filtered size: 3 matches give " 1 - 3 … 3" and none give " 0 - 0 … 0".
                filteredRows.setPredicate(applyFilter());
                lCountRows.setText(Translation.translate("common.browsing") +
                        (filteredRows.size() > 0?" 1":" 0") + " - " + filteredRows.size() + " " +
                        Translation.translate("common.from") + " " + filteredRows.size());
            }
        });

        if(!permissionToAdd){
            bnAdd.setVisible(false);
        }

        // Import is offered only to employees who may both edit and delete.
        if(!permissionToEdit || !permissionToDelete){
            bnImport.setVisible(false);
        }

        nomenclatureKindListTable.init(modelMetaData, this);
        nomenclatureKindListTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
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
     * Reselects by id rather than by reference because a reload replaces every row with a new
     * instance; the first row with an equal id is selected, and nothing is selected if none match.
     */
    private void selectObjectById(UUID id) {
        ObservableList<NomenclatureKind> rows = nomenclatureKindListTable.getItems();
        for (NomenclatureKind nk : rows) {
            if (nk.getId().equals(id)) {
                nomenclatureKindListTable.getSelectionModel().select(nk);
                return;
            }
        }
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {
        // A list reply rebuilds the whole chain rows, then filtered, then sorted, applying the
        // filter text current at that moment.
        if(REQ_NOMENCLATURE_KIND_LIST.equals(reqKey)||
                REQ_NOMENCLATURE_KIND_ALL_LIST.equals(reqKey)){
            List<NomenclatureKind> nomenclatureKinds = (List<NomenclatureKind>) responseValue;
            ObservableList<NomenclatureKind> rows = FXCollections.observableArrayList(nomenclatureKinds);
            filteredRows = new FilteredList<NomenclatureKind>(rows, applyFilter());
            SortedList<NomenclatureKind> sortedRows = new SortedList<>(filteredRows);
            // Table changes go through Platform.runLater so they run on the FX thread; the
            // previous selection is read before setItems replaces the rows and is restored
            // afterwards by id.
            Platform.runLater(() -> {
                NomenclatureKind nk = nomenclatureKindListTable.getSelectionModel().getSelectedItem();
                nomenclatureKindListTable.setItems(sortedRows);
                if(nk != null){
                    selectObjectById(nk.getId());
                }
                lCountRows.setText(Translation.translate("common.browsing") +
                        (filteredRows.size() > 0?" 1":" 0") + " - " + filteredRows.size() + " " +
                        Translation.translate("common.from") + " " + filteredRows.size());
                nomenclatureKindListTable.refresh();
                // Binding the comparator to the table's sort order makes column header sorting
                // reorder the SortedList; each new list is bound again.
                sortedRows.comparatorProperty().bind(nomenclatureKindListTable.comparatorProperty());
                nomenclatureKindListTable.setCursor(Cursor.DEFAULT);
            });
        }

        // A delete reply only sends the model name over the session's update endpoint; the rows
        // shown stay as they are until the list is fetched again.
        if(REQ_NOMENCLATURE_KIND_DELETE.equals(reqKey)){
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("nomenclaturekind");
            });
        }
    }

    @Override
    public void responseError(final int status, final Exception error, final String reqKey) {
        // The exception message is first parsed as a JSON ServerResponse. If that works, its
        // message key is translated and, when data is present, used as a format string with that
        // data, falling back to the bare translation if formatting throws. Otherwise the localized
        // message, then the raw message, then a generic unknown-error text is shown.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (Exception e) {
            // not a server response body; fall back to the exception message
            resp = null;
        }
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
        } else {
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        final String finalMsg = msg;
        // The alert is built and shown through Platform.runLater so it runs on the FX thread.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });

    }

    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        // Enter opens the selected row's edit dialog; nothing happens when no row is selected.
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedNomenclatureKind();
        }
    }

    @FXML
    public void handleTableClick(MouseEvent ev) {
        // Single clicks only select, and double clicks on the column header are ignored so they
        // don't open the edit dialog.
        if (ev.getClickCount() == 1) {
            return;
        }
        if (nomenclatureKindListTable.checkMouseEventOnHeader(ev)) {
            return;
        }
        editSelectedNomenclatureKind();
    }

    /**
     * Writes the table to a new temporary .xlsx file and opens it with the desktop's default
     * application; any I/O failure is rethrown as an unchecked exception.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("NomenclatureKindList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if(file != null) {
            ExcelExporter.exportToExcel(file, nomenclatureKindListTable);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = nomenclatureKindListTable.getMetaData();
        // The settings dialog is shown with listViewOnly forced on and selectable forced off; the
        // original two flags are put back on the metadata whether the user confirms or cancels.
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
            // The unfiltered source list is copied so rows hidden by the filter are kept, and each
            // copy gets the original's change time set explicitly. Before any list response the
            // table's own items are used instead.
            List<NomenclatureKind> items = new ArrayList<>();
            for (NomenclatureKind item : filteredRows != null ? filteredRows.getSource() : nomenclatureKindListTable.getItems()) {
                items.add(new NomenclatureKind(item));
                items.get(items.size() - 1).setChangeTime(item.getChangeTime());
            }

            // The table is emptied before init with the new metadata, then refilled and wrapped in
            // a fresh filtered and sorted chain as in responseDone; afterwards the new settings
            // are posted to the server under REQ_SAVE_MODELMETADATA.
            nomenclatureKindListTable.setItems(FXCollections.observableArrayList());
            nomenclatureKindListTable.init(md, this);
            nomenclatureKindListTable.getItems().addAll(items);
            filteredRows = new FilteredList<>(nomenclatureKindListTable.getItems(), applyFilter());
            SortedList<NomenclatureKind> sortedRows = new SortedList<>(filteredRows);
            nomenclatureKindListTable.setItems(sortedRows);
            sortedRows.comparatorProperty().bind(nomenclatureKindListTable.comparatorProperty());
            nomenclatureKindListTable.refresh();
            nomenclatureKindListTable.updateWidth(nomenclatureKindListTable.getWidth());
            nomenclatureKindListTable.setCursor(Cursor.DEFAULT);
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }

    }

    @Override
    public void editObject(NomenclatureKind nk) {
        // A null argument is ignored; the dialog is modal, and this method does not reload the
        // list afterwards.
        if(nk == null) {
            return;
        }
        NomenclatureKindEditDialog dlg = new NomenclatureKindEditDialog(tabHolder.getOwnerWindow(), nk);
        dlg.showAndWait();
    }

    @Override
    public void removeObject(NomenclatureKind nk) {
        // Asks for confirmation showing the kind's name; only YES sends the delete request, whose
        // reply is handled in responseDone.
        if(nk == null) {
            return;
        }
        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), nk.getName()), ButtonType.YES, ButtonType.NO);
        alert.showAndWait();

        if (ButtonType.YES.equals(alert.getResult())){
            DeleteNomenclatureKindRequest req = new DeleteNomenclatureKindRequest(nk.getId(), this, REQ_NOMENCLATURE_KIND_DELETE);
            req.makeRequest();
        }

    }

    private void editSelectedNomenclatureKind() {
        NomenclatureKind nk = nomenclatureKindListTable.getSelectionModel().getSelectedItem();
        if (nk != null) {
            editObject(nk);
        }
    }

    public void handleAddButton(ActionEvent actionEvent) {
        // Opens the same edit dialog used for editing, passing null instead of an existing kind.
        NomenclatureKindEditDialog dlg = new NomenclatureKindEditDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
    }

    /**
     * Builds the row filter from the filter text. Empty text yields a predicate that keeps every
     * row. Otherwise the text is lowercased and each % becomes .*, so "ab%c" matches "abxc" as a
     * whole string, and a row passes if its code, name or type name matches entirely. If that
     * isn't a valid regex, the text is quoted literally with % still acting as a wildcard: "a(%"
     * becomes \Qa(\E.*\Q\E and matches "a(xyz".
     */
    private Predicate applyFilter() {
        Predicate predicate = null;
        String searchStr = tfFilter.getText();
        if ("".equals(searchStr)) {
            predicate = new Predicate<NomenclatureKind>() {
                @Override
                public boolean test(NomenclatureKind nomenclatureKind) {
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
            predicate = new Predicate<NomenclatureKind>() {
                @Override
                public boolean test(NomenclatureKind nomenclatureKind) {
                    Pattern p = Pattern.compile(finalSearchStr);
                    Matcher m = p.matcher(nomenclatureKind.getCode().toLowerCase());
                    boolean res = m.matches();
                    m = p.matcher(nomenclatureKind.getName().toLowerCase());
                    res |= m.matches();
                    m = p.matcher(nomenclatureKind.getType().getName().toLowerCase());
                    res |= m.matches();

                    return res;
                }
            };
        }
        return predicate;
    }

    public void handleImportButton(ActionEvent actionEvent) {
        ImportNomenclatureKindsDialog dlg = new ImportNomenclatureKindsDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
    }

    public void handleClearFilter(ActionEvent actionEvent) {
        // Clearing the text fires the tfFilter listener, which resets the predicate to keep all
        // rows.
        tfFilter.setText("");
    }


}
