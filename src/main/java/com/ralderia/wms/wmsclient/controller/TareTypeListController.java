/*
 * Shows the tare types in a filterable, sortable table inside a content tab. A list response wraps
 * the rows in a FilteredList, whose predicate comes from the filter text, and a SortedList bound
 * to the table's comparator. The list also restores the previous selection by id and updates the
 * row-count label. Typing in the filter field swaps the predicate on the same FilteredList, so the
 * filter does nothing until the first list has arrived. Add and edit open a modal dialog, and
 * delete asks for confirmation and sends a request whose success broadcasts a "taretype" update.
 * The list-settings dialog rebuilds the table with new metadata and posts it to the server. The
 * Add button is shown only with WRITE permission on the model.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.TareType;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteTareTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetTareTypeAllListRequest;
import com.ralderia.wms.wmsclient.net.request.GetTareTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.TareTypeEditDialog;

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

public class TareTypeListController implements ContentTabController, NetworkCallback<Object>, ModelTableController<TareType> {

    private static final String REQ_TARE_TYPE_LIST = "tare_type_list";
    private static final String REQ_TARE_TYPE_ALL_LIST = "tare_type_all_list";
    private static final String REQ_TARE_TYPE_DELETE = "tare_type_delete";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    /**
     * Metadata for the "taretype" model is read from the cache once, when the controller is built;
     * it supplies the model name for permission checks and the table's column setup.
     */
    private final ModelMetaData modelMetaData = ModelMetaDataCache.getInstance().get("taretype");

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
    ModelTable<TareType> tareTypeListTable;

    /**
     * Null until the first list response; the filter listener and the settings handler both check
     * for that.
     */
    private FilteredList<TareType> filteredRows;

    private TabHolder tabHolder;
    private ContentTab contentTab;

    /**
     * The employee is captured once at construction, so permission changes later in the session
     * are not picked up by this controller.
     */
    private Employee currEmployee = Session.getInstance().getEmployee();


    private boolean permissionToEdit = false;
    private boolean permissionToAdd;

    /**
     * Both flags become true only when the employee has WRITE permission on the model name.
     */
    public TareTypeListController() {
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE))
            permissionToEdit = true;

        this.permissionToAdd = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE))
            permissionToAdd = true;
    }

    public void getTareTypeAllList(){
        GetTareTypeAllListRequest req = new GetTareTypeAllListRequest(this, REQ_TARE_TYPE_ALL_LIST);
        req.makeRequest();
    }
    public void getTareTypeList(){
        GetTareTypeListRequest req = new GetTareTypeListRequest(this, REQ_TARE_TYPE_LIST);
        req.makeRequest();
    }

    /**
     * The changed names are ignored; any change reloads the whole list.
     */
    public void refreshContent(List<String> changedObjectNames) {
        getTareTypeList();
    }

    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Before any list response there is nothing to filter, so typing is ignored.
                if (filteredRows == null) {
                    return;
                }
                filteredRows.setPredicate(applyFilter());
                // The label shows the first and last visible row and the total, all from the
                // filtered size: 5 matches give "<browsing> 1 - 5 <from> 5", none gives " 0 - 0
                // ... 0".
                lCountRows.setText(Translation.translate("common.browsing")
                        + (filteredRows.size() > 0 ? " 1" : " 0")
                        + " - " + filteredRows.size()
                        + " " + Translation.translate("common.from")
                        + " " + filteredRows.size()
                );
            }
        });

        if(!permissionToAdd){
            bnAdd.setVisible(false);
        }

        // Passes the cached metadata and this controller to the table before any rows are loaded.
        tareTypeListTable.init(modelMetaData, this);
        tareTypeListTable.getSelectionModel().selectedItemProperty().addListener( (observable, oldValue, newValue) -> {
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
     * Linear search of the table's current rows by id; the first match is selected, and with no
     * match the selection is left as it is.
     */
    private void selectObjectById(UUID id) {
        ObservableList<TareType> rows = tareTypeListTable.getItems();
        for (TareType tt : rows) {
            if (tt.getId().equals(id)) {
                tareTypeListTable.getSelectionModel().select(tt);
                return;
            }
        }
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {
        if (REQ_TARE_TYPE_LIST.equals(reqKey)) {
            // Unchecked cast: the list request is expected to deliver a List of TareType.
            List<TareType> tareTypes = (List<TareType>)responseValue;

            ObservableList<TareType> rows = FXCollections.observableArrayList(tareTypes);
            // The predicate is rebuilt from the current filter text, so a reload keeps the user's
            // filter.
            filteredRows = new FilteredList<>(rows, applyFilter());
            SortedList<TareType> sortedRows = new SortedList<>(filteredRows);
            // Binding to the table's comparator lets header clicks sort the view while the backing
            // list keeps its order.
            sortedRows.comparatorProperty().bind(tareTypeListTable.comparatorProperty());

            Platform.runLater(() -> {
                // The old selection is read before the items are replaced and is restored by id
                // rather than by object reference.
                TareType tt = tareTypeListTable.getSelectionModel().getSelectedItem();
                tareTypeListTable.setItems(sortedRows);
                lCountRows.setText(Translation.translate("common.browsing")
                        + (filteredRows.size() > 0 ? " 1" : " 0")
                        + " - " + filteredRows.size()
                        + " " + Translation.translate("common.from")
                        + " " + filteredRows.size()
                );
                if(tt != null) {
                    selectObjectById(tt.getId());
                }
                tareTypeListTable.refresh();
                tareTypeListTable.setCursor(Cursor.DEFAULT);
            });
        }

        // A successful delete only sends the "taretype" update message; the list is not reloaded
        // here.
        if (REQ_TARE_TYPE_DELETE.equals(reqKey)) {
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("taretype");
            });
        }



    }

    @Override
    public void responseError(int statusCode, Exception e, String requestKey) {
        // Decodes the error like the edit dialog: a parsed ServerResponse gives a translated
        // message key, otherwise the exception text is shown. The alert is owned by the tab
        // holder's window.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(e.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException ex) {
            resp = null;
        }
        String msg;
        if(resp != null){
            if(resp.getData() != null) {
                try {
                    msg = String.format(
                            Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception ex) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else if(e.getLocalizedMessage() == null && e.getMessage() == null) {
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = (e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getMessage());
        }

        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                    Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }


    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedTareType();
        }
    }

    @FXML
    public void handleTableClick(MouseEvent ev) {
        // Single clicks only select; a click count of two or more outside the header opens the
        // selected row.
        if (ev.getClickCount() == 1) {
            return;
        }
        if (tareTypeListTable.checkMouseEventOnHeader(ev))
            return;
        editSelectedTareType();
    }

    /**
     * Writes the table to a new temporary .xlsx file and opens it with the desktop's default
     * application; I/O failures are rethrown unchecked.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("TareTypeList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file == null) {
            return;
        }

        ExcelExporter.exportToExcel(file, tareTypeListTable);
        Desktop desktop = Desktop.getDesktop();
        try {
            desktop.open(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = this.tareTypeListTable.getMetaData();
        // The original list-view and selectable flags are saved so the dialog can edit with
        // list-view on and selection off. Both flags are restored whether or not the user
        // confirms.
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

            List<TareType> tareTypeList = new ArrayList<TareType>();
            // Rows are copied from the unfiltered source when a list exists, so rows hidden by the
            // filter are kept. Each copy then gets the original's change time.
            for (TareType tareType : this.filteredRows != null ? this.filteredRows.getSource() : this.tareTypeListTable.getItems()) {
                tareTypeList.add(new TareType(tareType));
                tareTypeList.get(tareTypeList.size() - 1).setChangeTime(tareType.getChangeTime());
            }
            // The table is emptied before it is re-initialised with the new metadata, then
            // refilled and wrapped in a new filter and sort, as in responseDone.
            this.tareTypeListTable.setItems(FXCollections.observableArrayList());
            this.tareTypeListTable.init(md, this);
            this.tareTypeListTable.getItems().addAll(tareTypeList);
            this.filteredRows = new FilteredList<>(this.tareTypeListTable.getItems(), applyFilter());
            SortedList<TareType> sortedRows = new SortedList<>(this.filteredRows);
            this.tareTypeListTable.setItems(sortedRows);
            sortedRows.comparatorProperty().bind(this.tareTypeListTable.comparatorProperty());
            this.tareTypeListTable.refresh();
            this.tareTypeListTable.updateWidth(this.tareTypeListTable.getWidth());
            this.tareTypeListTable.setCursor(Cursor.DEFAULT);


            // The changed metadata is posted only after the table has been rebuilt locally.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    @Override
    public void editObject(TareType tt) {
        if (tt == null) {
            return;
        }
        // Opens the edit dialog modally; the table is not refreshed from here when it closes.
        TareTypeEditDialog dlg = new TareTypeEditDialog(tabHolder.getOwnerWindow(), tt);
        dlg.showAndWait();
    }

    @Override
    public void removeObject(TareType tt) {
        if (tt == null) {
            return;
        }

        // Deletion needs a YES answer; the prompt names the row by its name.
        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), tt.getName()),
                ButtonType.YES, ButtonType.NO);

        alert.showAndWait();
        if(ButtonType.YES.equals( alert.getResult() )){
            DeleteTareTypeRequest req = new DeleteTareTypeRequest(tt.getId(), this, REQ_TARE_TYPE_DELETE);
            req.makeRequest();
        }

    }

    private void editSelectedTareType() {
        TareType tt = tareTypeListTable.getSelectionModel().getSelectedItem();
        if (tt != null) {
            editObject(tt);
        }
    }

    /**
     * A null record makes the edit dialog start a new tare type.
     */
    public void handleAddButton(ActionEvent actionEvent) {
        TareTypeEditDialog dlg = new TareTypeEditDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
    }

    /**
     * Creates the predicate by which rows are filtered: the filter text, with '%' as a wildcard,
     * must match the whole code or the whole name of the row.
     *
     * @return predicate
     */
    private Predicate applyFilter() {
        Predicate predicate = null;

        String searchStr = tfFilter.getText();
        // Empty filter text gives a predicate that accepts every row.
        if ("".equals(searchStr)) {
            predicate = new Predicate<TareType>() {
                @Override
                public boolean test(TareType type) {
                    return true;
                }
            };
        } else {
            searchStr = searchStr.toLowerCase();
            // Text is lowercased and each '%' becomes ".*"; other regex characters stay active, so
            // "pal%" matches a code "PALLET" and "p.l" matches "pal".
            searchStr = searchStr.replaceAll("%", ".*");
            try {
                Pattern.compile(searchStr);
            } catch (PatternSyntaxException e) {
                // If the text is not a valid regex, it is quoted literally with each '%' closing
                // and reopening the quote: "[a%" becomes "\Q[a\E.*\Q\E".
                searchStr = Pattern.quote(tfFilter.getText().toLowerCase()).replace("%", "\\E.*\\Q");
            }
            String finalSearchStr = searchStr;
            predicate = new Predicate<TareType>() {
                @Override
                public boolean test(TareType type) {

                    // The pattern is compiled again on each row test. The row passes if either the
                    // whole lowercased code or the whole lowercased name matches.
                    Pattern p = Pattern.compile(finalSearchStr, Pattern.CASE_INSENSITIVE);
                    Matcher m = p.matcher(type.getCode().toLowerCase());
                    boolean res = m.matches();

                    m = p.matcher(type.getName().toLowerCase());
                    res |= m.matches();
                    return res;
                }
            };
        }

        return predicate;
    }

    public void handleClearFilter(ActionEvent actionEvent) {
        // Setting empty text fires the filter listener, which installs the accept-all predicate
        // again.
        tfFilter.setText("");
    }
}
