/*
 * Backs a tab that lists packing kinds in a ModelTable, filters them from a text field, and opens
 * dialogs to add, edit or delete them. The table is filled asynchronously: getPackingKindList or
 * refreshContent sends a request, and responseDone wraps the returned list in a FilteredList and a
 * SortedList bound to the table's sort order, then swaps that list in on the JavaFX thread.
 * filteredRows is shared by that callback, the filter listener and the settings dialog, and it
 * stays null until the first list reply arrives. init uses the injected controls, so it must run
 * after FXML injection.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.PackingKind;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeletePackingKindRequest;
import com.ralderia.wms.wmsclient.net.request.GetPackingKindAllListRequest;
import com.ralderia.wms.wmsclient.net.request.GetPackingKindListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.PackingKindEditDialog;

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

public class PackingKindListController implements ContentTabController, NetworkCallback<Object>, ModelTableController<PackingKind> {
    /**
     * Request keys are passed with each request and echoed back to responseDone and responseError,
     * so one callback can tell the replies apart.
     */
    private static final String REQ_PACKING_KIND_LIST = "packing_kind_list";
    private static final String REQ_PACKING_KIND_ALL_LIST = "packing_kind_all_list";
    private static final String REQ_PACKING_KIND_DELETE = "packing_kind_delete";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";

    /**
     * Metadata for the "packingkind" model is taken from the shared cache when the controller is
     * created; it names the model for permission checks and is handed to the table in init.
     */
    private final ModelMetaData modelMetaData = ModelMetaDataCache.getInstance().get("packingkind");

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
    ModelTable<PackingKind> packingKindListTable;

    private FilteredList<PackingKind> filteredRows;
    private TabHolder tabHolder;
    private ContentTab contentTab;

    /**
     * Read from the session once, when the controller is built, so a later change of logged-in
     * employee is not seen by this instance.
     */
    private Employee currEmployee = Session.getInstance().getEmployee();

    private boolean permissionToEdit = false;
    private boolean permissionToAdd;

    /**
     * Field initializers run before this body, so modelMetaData and currEmployee are already set
     * here. Both flags depend on WRITE permission for the model, and init reads permissionToAdd to
     * hide the add button.
     */
    public PackingKindListController() {
        if(currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        permissionToAdd = false;
        if(currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToAdd = true;
        }

    }

    public void getPackingKindAllList() {
        GetPackingKindAllListRequest req = new GetPackingKindAllListRequest(this, REQ_PACKING_KIND_ALL_LIST);
        req.makeRequest();
    }

    public void getPackingKindList() {
        GetPackingKindListRequest req = new GetPackingKindListRequest(this, REQ_PACKING_KIND_LIST);
        req.makeRequest();
    }

    /**
     * Any change notice reloads the whole list; the names in changedObjectNames are not inspected.
     */
    public void refreshContent(List<String> changedObjectNames) {
        getPackingKindList();
    }

    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        // The list is filtered again on every text change. Before the first list reply,
        // filteredRows is null and the change is ignored; the typed text still takes effect
        // because responseDone builds its FilteredList with applyFilter.
        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue,
                                String newValue) {
                if (filteredRows == null) {
                    return;
                }
                filteredRows.setPredicate(applyFilter());
                // For 4 matching rows the label reads the translated "browsing" text, then " 1 -
                // 4", then the translated "from" text and 4; with no match it starts with " 0".
                lCountRows.setText((Translation.translate("common.browsing"))
                        + (filteredRows.size() > 0 ? " 1" : " 0") + " - "
                        + filteredRows.size() + " " + Translation.translate("common.from") + " " + filteredRows.size());
            }
        });

        if (!permissionToAdd) {
            bnAdd.setVisible(false);
        }

        // Configures the table from the packingkind metadata, with this controller as its
        // ModelTableController.
        packingKindListTable.init(modelMetaData, this);

        packingKindListTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
        });
    }

    public boolean canBeClosed() {
        return true;
    }

    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    /**
     * Selects the first row whose id equals the given one. Rows from a new reply are new objects,
     * so the selection has to be restored by id rather than by reference.
     */
    private void selectObjectById(UUID id) {
        ObservableList<PackingKind> rows = packingKindListTable.getItems();
        for(PackingKind pk : rows) {
            if(pk.getId().equals(id)) {
                packingKindListTable.getSelectionModel().select(pk);
                break;
            }
        }
    }

    /**
     * A list reply replaces the table's whole data source. The FilteredList uses the current
     * filter text, and binding the SortedList comparator to the table keeps header sorting working
     * on the new rows.
     */
    public void responseDone(Object responseValue, String reqKey) {
        if(REQ_PACKING_KIND_LIST.equals(reqKey)) {
            List<PackingKind> packingKinds = (List<PackingKind>)responseValue;
            ObservableList<PackingKind> rows = FXCollections.observableArrayList(packingKinds);
            filteredRows = new FilteredList<PackingKind>(rows, applyFilter());
            SortedList<PackingKind> sortedRows = new SortedList<PackingKind>(filteredRows);
            sortedRows.comparatorProperty().bind(packingKindListTable.comparatorProperty());

            // UI changes are made on the JavaFX thread. The selected item is read before setItems
            // replaces the list and is then re-selected by id, so a refresh keeps the user's row
            // selected if it still exists.
            Platform.runLater(() -> {
                PackingKind pk = packingKindListTable.getSelectionModel().getSelectedItem();
                packingKindListTable.setItems(sortedRows);
                lCountRows.setText((Translation.translate("common.browsing"))
                        + (filteredRows.size() > 0 ? " 1" : " 0") + " - "
                        + filteredRows.size() + " " + Translation.translate("common.from") + " " + filteredRows.size());
                if(pk != null) {
                    selectObjectById(pk.getId());
                }
                packingKindListTable.refresh();
                packingKindListTable.setCursor(Cursor.DEFAULT);
            });
        }
        // A successful delete only announces a "packingkind" change through the update endpoint;
        // this branch does not reload the list itself.
        if(REQ_PACKING_KIND_DELETE.equals(reqKey)) {
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("packingkind");
            });
        }
    }

    /**
     * The error message is read as a JSON ServerResponse; one that does not parse is shown as it
     * is. The message key is translated and the data is used as format arguments. If
     * formatting throws, the plain translation is shown instead.
     */
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg;
        if(resp != null) {
            if(resp.getData() != null) {
                try {
                    msg = String.format(
                            Translation.translate(resp.getMessageKey()),
                            resp.getData());
                } catch(Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else if(error.getLocalizedMessage() == null && error.getMessage() == null) {
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }
        String finalMsg = msg;
        // runLater creates the alert on the JavaFX thread, whatever thread delivers the error.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * ENTER on the table opens the edit dialog for the selected row; nothing happens if no row is
     * selected.
     */
    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        if(ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedPackingKind();
        }
    }

    @FXML
    public void handleTableClick(MouseEvent ev) {
        // Only a double (or longer) click counts, and clicks on a column header are skipped, so
        // they never open the editor.
        if(ev.getClickCount() == 1) { // one click
            return;
        }
        if(packingKindListTable.checkMouseEventOnHeader(ev)) {
            return;
        }
        editSelectedPackingKind();
    }

    /**
     * Writes the table through ExcelExporter to a new temporary .xlsx file and opens it with the
     * desktop's default application; a failure to create or open the file is rethrown unchecked.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("PackingKindList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if(file != null) {
            ExcelExporter.exportToExcel(file, packingKindListTable);

            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file); // opens with default app
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * While the settings dialog is open, the metadata is forced to list-view-only and
     * non-selectable. The two original flags are restored after both OK and cancel, so the saved
     * settings keep them unchanged.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = packingKindListTable.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if(dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);

            // Rows are copied before the table is set up again, and the change time is set
            // explicitly on each copy. The FilteredList's source is used so that rows hidden by
            // the filter are kept: with 10 rows and 3 visible, all 10 are copied.
            List<PackingKind> packingKinds = new ArrayList<PackingKind>();
            for(PackingKind packingKind : filteredRows != null ? filteredRows.getSource() : packingKindListTable.getItems()) {
                packingKinds.add(new PackingKind(packingKind));
                packingKinds.get(packingKinds.size()-1).setChangeTime(packingKind.getChangeTime());
            }
            // Setting a plain observable list first makes getItems() modifiable for the addAll
            // below, because a SortedList from an earlier reply rejects additions. The refilled
            // list is then wrapped again in filter and sort layers bound to the newly set-up
            // table.
            packingKindListTable.setItems(FXCollections.observableArrayList());
            packingKindListTable.init(md, this);
            packingKindListTable.getItems().addAll(packingKinds);
            filteredRows = new FilteredList<>(packingKindListTable.getItems(), applyFilter());
            SortedList<PackingKind> sortedRows = new SortedList<>(filteredRows);
            packingKindListTable.setItems(sortedRows);
            sortedRows.comparatorProperty().bind(packingKindListTable.comparatorProperty());
            packingKindListTable.refresh();
            packingKindListTable.updateWidth(packingKindListTable.getWidth());
            packingKindListTable.setCursor(Cursor.DEFAULT);
            // The new settings are posted to the server; responseDone has no branch for this key,
            // so a successful save has no further effect here.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(
                                                    (md),
                                                    this,
                                                    REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Opens the edit dialog modally for the given row; a null row is ignored.
     */
    public void editObject(PackingKind pk) {
        if(pk == null) {
            return;
        }
        PackingKindEditDialog dlg = new PackingKindEditDialog(tabHolder.getOwnerWindow(), pk);
        dlg.showAndWait();
    }

    /**
     * Asks for confirmation with the kind's name placed into the translated "confirm.delete"
     * format; only YES sends the delete request, whose reply is handled in responseDone.
     */
    public void removeObject(PackingKind pk) {
        if(pk == null) {
            return;
        }

        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                                    String.format(Translation.translate("confirm.delete"), pk.getName()),
                                    ButtonType.YES,
                                    ButtonType.NO);
        alert.showAndWait();
        if (ButtonType.YES.equals(alert.getResult())) {
            DeletePackingKindRequest req = new DeletePackingKindRequest(pk.getId(), this, REQ_PACKING_KIND_DELETE);
            req.makeRequest();
        }
    }

    private void editSelectedPackingKind() {
        PackingKind pk = packingKindListTable.getSelectionModel().getSelectedItem();
        if(pk != null) {
            editObject(pk);
        }
    }

    /**
     * Passes null to the edit dialog instead of an existing packing kind, unlike editObject, which
     * passes the chosen row.
     */
    public void handleAddButton(ActionEvent actionEvent) {
        PackingKindEditDialog dlg = new PackingKindEditDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
    }

    /**
     * Builds the row filter from the text field, and empty text accepts every row. Otherwise the
     * text is lower-cased and each % becomes the regex wildcard .*, and a row passes when its
     * lower-cased name or code matches the whole pattern: "pal%" matches "pallet", but "pal"
     * matches only "pal". If the converted text is not a valid regex, as with "a[%", the text is
     * quoted literally with each % still turned into .*, so "a[%" matches anything starting with
     * "a[".
     */
    private Predicate applyFilter() {
        Predicate predicate = null;
        String searchStr = tfFilter.getText();
        if("".equals(searchStr)) {
            predicate = new Predicate<PackingKind>() {
                public boolean test(PackingKind packingKind) {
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
            predicate = new Predicate<PackingKind>() {
                public boolean test(PackingKind packingKind) {
                    // The pattern is compiled again for each row tested; name and code are both
                    // checked, and a match on either is enough.
                    Pattern p = Pattern.compile(finalSearchStr);
                    Matcher m = p.matcher(packingKind.getName().toLowerCase());
                    boolean res = m.matches();
                    m = p.matcher(packingKind.getCode().toLowerCase());
                    res |= m.matches();
                    return res;
                 }
            };
        }
        return predicate;
    }

    /**
     * Clearing the text fires the filter listener, which resets the predicate so that every row is
     * accepted.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        tfFilter.setText("");
    }
}
