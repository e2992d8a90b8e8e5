/*
 * Shows nomenclature types in a filterable, sortable table inside a content tab, and lets the user
 * add, edit and delete them through dialogs. Loads are asynchronous: a request is sent with one of
 * the string keys below, and responseDone or responseError dispatches on that key. Each list
 * response rebuilds a FilteredList wrapped in a SortedList, and the filter field and the
 * column-settings handler both reuse that shared filteredRows. init must run before anything that
 * opens a dialog, because the dialogs take their owner window from tabHolder.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.NomenclatureType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteNomenclatureTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetNomenclatureTypeAllListRequest;
import com.ralderia.wms.wmsclient.net.request.GetNomenclatureTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.NomenclatureTypeEditDialog;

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

public class NomenclatureTypeListController implements ContentTabController, NetworkCallback<Object>, ModelTableController<NomenclatureType> {
    /**
     * Keys tie each request to its branch in responseDone; the metadata-save key matches no branch
     * there, so a successful save changes nothing on screen, while a failure still reaches
     * responseError.
     */
    private static final String REQ_NOMENCLATURE_TYPE_LIST = "nomenclature_type_list";
    private static final String REQ_NOMENCLATURE_TYPE_ALL_LIST = "nomenclature_type_all_list";
    private static final String REQ_NOMENCLATURE_TYPE_DELETE = "nomenclature_type_delete";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";

    private final ModelMetaData modelMetaData;

    {
        // Runs before the constructor body, so the permission checks there can already use the
        // model name.
        modelMetaData = ModelMetaDataCache.getInstance().get("nomenclaturetype");
    }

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
    ModelTable<NomenclatureType> nomenclatureTypeListTable;
    /**
     * Stays null until the first list response arrives; the filter listener and
     * handleListSettingsButton both check for that.
     */
    private FilteredList<NomenclatureType> filteredRows;
    private TabHolder tabHolder;
    private ContentTab contentTab;

    private Employee currEmployee = Session.getInstance().getEmployee();
    private boolean permissionToEdit = false;
    private boolean permissionToAdd;
    /**
     * Both flags come from the same WRITE permission on this model; init reads permissionToAdd to
     * hide the add button.
     */
    public NomenclatureTypeListController() {
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        permissionToAdd = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToAdd = true;
        }
    }

    /**
     * Reloads the whole list whatever names are passed in.
     */
    public void refreshContent(List<String> changedObjectNames) {
        getNomenclatureTypeList();
    }


    /**
     * Uses the all-list key, but responseDone handles it exactly like the plain list.
     */
    public void getNomenclatureTypeAllList() {
        GetNomenclatureTypeAllListRequest req = new GetNomenclatureTypeAllListRequest(this, REQ_NOMENCLATURE_TYPE_ALL_LIST);
        req.makeRequest();
    }

    public void getNomenclatureTypeList() {
        GetNomenclatureTypeListRequest req = new GetNomenclatureTypeListRequest(this, REQ_NOMENCLATURE_TYPE_LIST);
        req.makeRequest();
    }

    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        // Until the first load there is nothing to filter, so early edits to the text only take
        // effect when the response builds filteredRows with the current text.
        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (filteredRows == null) {
                    return;
                }
                filteredRows.setPredicate(applyFilter());
                // Both counts are the filtered size, so 3 matches give "… 1 - 3 … 3" and no
                // matches give "… 0 - 0 … 0".
                lCountRows.setText(Translation.translate("common.browsing") + (filteredRows.size() > 0 ? " 1" : " 0") + " - " + filteredRows.size() + " " + Translation.translate("common.from") + " " + filteredRows.size());
            }
        });
        if (!permissionToAdd) {
            bnAdd.setVisible(false);
        }

        // Passes this controller so the table can call back into editObject and removeObject.
        nomenclatureTypeListTable.init(modelMetaData, this);

        nomenclatureTypeListTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // на случай, если когда-то понадобится какие-то действия делать при выборе записи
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
     * Matches by id rather than by reference, so a selection made in an older list is found again
     * among new objects carrying the same id.
     */
    private void selectObjectById(UUID id) {
        ObservableList<NomenclatureType> rows = nomenclatureTypeListTable.getItems();
        for (NomenclatureType nt: rows) {
            if (nt.getId().equals(id)) {
                nomenclatureTypeListTable.getSelectionModel().select(nt);
                return;
            }
        }
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {
        if (REQ_NOMENCLATURE_TYPE_LIST.equals(reqKey) || REQ_NOMENCLATURE_TYPE_ALL_LIST.equals(reqKey)) {
            // The list requests are expected to deliver a List of NomenclatureType; the cast is
            // unchecked.
            List<NomenclatureType> nomenclatureTypes = (List<NomenclatureType>)responseValue;
            ObservableList<NomenclatureType> rows = FXCollections.observableArrayList(nomenclatureTypes);
            // The predicate is rebuilt from the current filter text, so a reload keeps whatever
            // filter the user typed.
            filteredRows = new FilteredList<NomenclatureType>(rows, applyFilter());
            SortedList<NomenclatureType> sortedRows = new SortedList<NomenclatureType>(filteredRows);

            Platform.runLater(() ->{
                // The selection is read before setItems, since replacing the items resets it.
                NomenclatureType nt = nomenclatureTypeListTable.getSelectionModel().getSelectedItem();
                nomenclatureTypeListTable.setItems(sortedRows);
                lCountRows.setText(Translation.translate("common.browsing") + (filteredRows.size() > 0 ? " 1" : " 0") + " - " + filteredRows.size() + " " + Translation.translate("common.from") + " " + filteredRows.size());
                if (nt!=null) {
                    selectObjectById(nt.getId());
                }
                nomenclatureTypeListTable.refresh();

                // Binding after setItems lets header clicks sort the new list; without it the
                // SortedList would stay in load order.
                sortedRows.comparatorProperty().bind(nomenclatureTypeListTable.comparatorProperty());
                nomenclatureTypeListTable.setCursor(Cursor.DEFAULT);
            });
        }
        if (REQ_NOMENCLATURE_TYPE_DELETE.equals(reqKey)) {
            Platform.runLater(() ->{
                // The list is not reloaded here; the deletion is only announced through the
                // session's update endpoint under the model name.
                Session.getInstance().getUpdateClientEndpoint().sendMessage("nomenclaturetype");
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // Server errors carry a JSON ServerResponse in the exception message; any other
            // message fails to parse and falls through to the plain-text branches.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            // not a server response, fall back to the exception message
            resp = null;
        }
        String msg;
        if (resp != null) {
            if (resp.getData()!=null) {
                try {
                    // The translated message key is used as a format string with the response
                    // data; if formatting throws, the unformatted translation is shown instead.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else  if (error.getLocalizedMessage()==null && error.getMessage()==null) {
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = error.getLocalizedMessage()!=null? error.getLocalizedMessage() : error.getMessage();
        }
        String finalMsg = msg;
        // The alert is opened on the FX thread because this callback may arrive from elsewhere.
        Platform.runLater(() ->{
            AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }


    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedNomenclatureType();
        }
    }

    @FXML
    public void handleTableClick(MouseEvent ev) {
        // Single clicks only select; a double click on a row opens the editor, but not one on the
        // column header.
        if (ev.getClickCount()==1) {
            return;
        }
        if (nomenclatureTypeListTable.checkMouseEventOnHeader(ev)) {
            return;
        }
        editSelectedNomenclatureType();
    }

    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            // The .xlsx suffix lets the desktop open the export in a spreadsheet program; I/O
            // failures are rethrown unchecked.
            file = File.createTempFile("CounterpartyList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file!=null) {
            ExcelExporter.exportToExcel(file, nomenclatureTypeListTable);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The dialog is shown with listViewOnly true and selectable false, and both original values
     * are put back on the OK path and the cancel path.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = nomenclatureTypeListTable.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);

        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult()==ButtonType.OK) {
            md = dlg.getModelMetaData();

            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);

            List<NomenclatureType> items = new ArrayList<NomenclatureType>();
            // Copies the unfiltered source rows, so rows hidden by the filter survive the table
            // rebuild; changeTime is set again from each original.
            for (NomenclatureType item: filteredRows != null ? filteredRows.getSource() : nomenclatureTypeListTable.getItems()) {
                items.add(new NomenclatureType(item));
                items.get(items.size()-1).setChangeTime(item.getChangeTime());
            }
            // Emptying the table before init rebuilds the columns without rows; the copies are
            // added back afterwards.
            nomenclatureTypeListTable.setItems(FXCollections.observableArrayList());

            nomenclatureTypeListTable.init(md, this);

            nomenclatureTypeListTable.getItems().addAll(items);
            // The chain is rebuilt over the table's new plain list and then set back as the items,
            // so the filter and the header sorting keep working after the columns change.
            filteredRows = new FilteredList<>(nomenclatureTypeListTable.getItems(), applyFilter());
            SortedList<NomenclatureType> sortedRows = new SortedList<>(filteredRows);
            nomenclatureTypeListTable.setItems(sortedRows);
            sortedRows.comparatorProperty().bind(nomenclatureTypeListTable.comparatorProperty());
            nomenclatureTypeListTable.refresh();

            // Recomputes column widths for the new column set at the table's current width.
            nomenclatureTypeListTable.updateWidth(nomenclatureTypeListTable.getWidth());

            nomenclatureTypeListTable.setCursor(Cursor.DEFAULT);

            // Saves the edited settings to the server so they persist.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();

        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    @Override
    public void editObject(NomenclatureType nt) {
        if (nt == null) {
            return;
        }
        NomenclatureTypeEditDialog dlg = new NomenclatureTypeEditDialog(tabHolder.getOwnerWindow(), nt);
        dlg.showAndWait();
    }

    @Override
    public void removeObject(NomenclatureType nt) {
        if (nt==null) {
            return;
        }
        // The translated confirmation text is formatted with the type's name.
        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, String.format(Translation.translate("confirm.delete"), nt.getName()), ButtonType.YES, ButtonType.NO);
        alert.showAndWait();

        if (ButtonType.YES.equals(alert.getResult())) {
            // Only an explicit YES sends the delete; NO or closing the dialog does nothing.
            DeleteNomenclatureTypeRequest req = new DeleteNomenclatureTypeRequest(nt.getId(), this, REQ_NOMENCLATURE_TYPE_DELETE);
            req.makeRequest();
        }
    }
    private void editSelectedNomenclatureType() {
        NomenclatureType nt = nomenclatureTypeListTable.getSelectionModel().getSelectedItem();
        if (nt != null) {
            editObject(nt);
        }
    }

    public void handleAddButton(ActionEvent actionEvent) {
        // A null object opens the dialog for creating a new type.
        NomenclatureTypeEditDialog dlg = new NomenclatureTypeEditDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
    }

    /**
     * With empty text every row passes; otherwise the name is lowercased and must match the whole
     * pattern, so "ab" does not match "abc" but "ab%" does.
     */
    private Predicate applyFilter() {
        Predicate predicate = null;
        String searchStr = tfFilter.getText();
        if ("".equals(searchStr)) {
            predicate = new Predicate<NomenclatureType>() {
                @Override
                public boolean test(NomenclatureType nomenclatureType) {
                    return true;
                }
            };
        } else {
            searchStr = searchStr.toLowerCase();
            // % becomes a wildcard and parentheses are escaped, while other regex characters keep
            // their meaning: "ab%(c" becomes "ab.*\(c".
            searchStr = searchStr.replaceAll("%", ".*");
            searchStr = searchStr.replace("(", "\\(");
            searchStr = searchStr.replace(")", "\\)");
            try {
                Pattern.compile(searchStr);
            } catch (PatternSyntaxException e) {
                // If the result is not a valid regex, the raw text is quoted and each % breaks the
                // quote into a wildcard: "a[%" fails as "a[.*" and becomes "\Qa[\E.*\Q\E".
                searchStr = Pattern.quote(tfFilter.getText().toLowerCase()).replace("%", "\\E.*\\Q");
            }
            String finalSearchStr = searchStr;
            predicate = new Predicate<NomenclatureType>() {
                @Override
                public boolean test(NomenclatureType nomenclatureType) {
                    // The pattern is compiled again for every row tested.
                    Pattern p = Pattern.compile(finalSearchStr);
                    Matcher m = p.matcher(nomenclatureType.getName().toLowerCase());
                    return m.matches();
                }
            };
        }
        return predicate;
    }

    public void handleClearFilter(ActionEvent actionEvent) {
        // Clearing the text fires the filter listener, which restores the pass-all predicate and
        // updates the counter.
        tfFilter.setText("");
    }
}
