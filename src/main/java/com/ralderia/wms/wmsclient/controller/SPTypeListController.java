/*
 * Shows SPType records in a ModelTable, where they can be filtered with the text field, sorted
 * from the column headers, exported, edited and deleted. Each server request carries a request
 * key, and responseDone and responseError branch on that key. A list response builds a
 * FilteredList over the rows, then a SortedList bound to the table's comparator. filteredRows is
 * the state shared by the filter listener, the list response and the column settings handler, and
 * each of them rebuilds or re-filters it. A successful delete only sends the model name over the
 * session's update endpoint, and refreshContent reloads the whole list.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.SPType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteSPTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetSPTypeAllListRequest;
import com.ralderia.wms.wmsclient.net.request.GetSPTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.SPTypeEditDialog;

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

public class SPTypeListController implements ContentTabController, NetworkCallback<Object>,
                                             ModelTableController<SPType> {
    /**
     * Request keys are passed with each request and handed back to responseDone and responseError,
     * which branch on them. Both list keys lead to the same table reload.
     */
    private final static String REQ_SPTYPE_LIST = "sptype_list";
    private final static String REQ_SPTYPE_ALL_LIST = "sptype_all_list";
    private final static String REQ_SPTYPE_DELETE = "sptype_delete";
    private final static String REQ_SAVE_MODELMETADATA = "modelmetadata_save";

    /**
     * Field initializers run before the constructor body, so the permission checks there can
     * already use this metadata's model name.
     */
    private final ModelMetaData modelMetaData = ModelMetaDataCache.getInstance().get("sptype");

    @FXML
    BorderPane tablePane;
    @FXML
    Button bnAdd;
    @FXML
    private Button bnExport;
    @FXML
    Label lCountRows;
    @FXML
    TextField tfFilter;
    @FXML
    ModelTable<SPType> sptypeListTable;
    /**
     * Filter layer over the current rows. It stays null until the first list response or settings
     * change, and the filter listener does nothing while it is null.
     */
    private FilteredList<SPType> filteredRows;
    private TabHolder tabHolder;
    private ContentTab contentTab;
    /**
     * Taken from the session once, when the controller is created. Permissions are not read again
     * afterwards.
     */
    private Employee currEmployee = Session.getInstance().getEmployee();
    private boolean permissionToEdit = false;
    private boolean permissionToAdd;

    /**
     * Both flags come from the employee's WRITE permission on this model. permissionToAdd decides
     * in init whether the add button is shown.
     */
    public SPTypeListController() {
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        permissionToAdd = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToAdd = true;
        }
    }

    /**
     * The list of changed names is not consulted: any refresh reloads the whole list.
     */
    public void refreshContent(List<String> changedObjectNames)
    {
        getSPTypeList();
    }

    public void getSPTypeAllList() {
        GetSPTypeAllListRequest req = new GetSPTypeAllListRequest(this, REQ_SPTYPE_ALL_LIST);
        req.makeRequest();
    }

    public void getSPTypeList() {
        GetSPTypeListRequest req = new GetSPTypeListRequest(this, REQ_SPTYPE_LIST);
        req.makeRequest();
    }

    /**
     * Needs the injected controls, so it runs after FXML loading. The tabHolder stored here
     * supplies the owner window for every dialog and alert this controller opens.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Typing before the first list arrives only changes the text. The predicate is
                // built from that text when the response creates filteredRows.
                if (filteredRows == null) {
                    return;
                }
                filteredRows.setPredicate(applyFilter());
                // The counter uses the filtered size twice, with translated words around it. For
                // example, it reads browsing 1 - 5 from 5 when five rows match, and browsing 0 - 0
                // from 0 when none do.
                lCountRows.setText(Translation.translate("common.browsing") +
                        (filteredRows.size() > 0 ? " 1" : " 0") + " - " +
                        filteredRows.size() + " " +
                        Translation.translate("common.from") + " " + filteredRows.size());

            }
        });

        if (!permissionToAdd)
            bnAdd.setVisible(false);

        sptypeListTable.init(modelMetaData, this);

        sptypeListTable.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> {
                });
    }

    @Override
    public boolean canBeClosed() {
        return true;
    }

    @Override
    public String getModelMetadataName()
    {
        return modelMetaData.getModelName();
    }

    /**
     * Queued on the FX thread after the setItems task that responseDone queued first, so the
     * search runs over the new rows. Rows are matched by id rather than by identity, because the
     * reloaded rows need not be the same objects.
     */
    private void selectObjectById(UUID id) {
        Platform.runLater(() -> {
            ObservableList<SPType> rows = sptypeListTable.getItems();
            for (SPType spt : rows) {
                if (spt.getId().equals(id)) {
                    sptypeListTable.getSelectionModel().select(spt);
                    return;
                }
            }
        });

    }

    /**
     * Both list keys rebuild the view chain. The rows are wrapped in a FilteredList using the
     * current filter text, then in a SortedList whose comparator is bound to the table's, so
     * header clicks sort the view without reordering the source.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void responseDone(Object responseValue, String reqKey) {
        if (REQ_SPTYPE_LIST.equals(reqKey) || REQ_SPTYPE_ALL_LIST.equals(reqKey)) {
            List<SPType> spTypes = (List<SPType>) responseValue;

            ObservableList<SPType> rows = FXCollections.observableArrayList(spTypes);
            filteredRows = new FilteredList<SPType>(rows, applyFilter());
            final SortedList<SPType> sortedRows = new SortedList<SPType>(filteredRows);

            // Read now, while the old items are still shown, so the same row can be found again
            // after the reload. It is null when nothing was selected.
            SPType sp = sptypeListTable.getSelectionModel().getSelectedItem();

            Platform.runLater(() -> {
                sptypeListTable.setItems(sortedRows);
                lCountRows.setText(Translation.translate("common.browsing") +
                        (filteredRows.size() > 0 ? " 1" : " 0") + " - " +
                        filteredRows.size() + " " +
                        Translation.translate("common.from") + " " + filteredRows.size()
                );
                sptypeListTable.refresh();

                sortedRows.comparatorProperty().bind(sptypeListTable.comparatorProperty());
                sptypeListTable.setCursor(Cursor.DEFAULT);
            });

            if (sp != null)
                selectObjectById(sp.getId());
        }

        // A successful delete does not touch the table here. It only sends the model name over the
        // session's update endpoint.
        if (REQ_SPTYPE_DELETE.equals(reqKey)) {
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("sptype");
            });
        }
    }

    /**
     * Builds one alert text. A parsed ServerResponse gives a translated message key, formatted
     * with its data when present, and a formatting failure falls back to the bare translation.
     * Without a response, the localized message is used, then the plain message, then
     * error.server.unknown.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void responseError(int status, Exception error, String reqKey) {
        // The error message is expected to hold a JSON ServerResponse. If it does not parse, it
        // is shown as it is.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception ex) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else
                msg = Translation.translate(resp.getMessageKey());
        } else {
            // Reached when parsing fails or yields null.
            if (error.getLocalizedMessage() == null &&
                    error.getMessage() == null)
                msg = Translation.translate("error.server.unknown");
            else msg = (error.getLocalizedMessage() != null ?
                    error.getLocalizedMessage()
                    : error.getMessage());
        }

        String finalMsg = msg;
        // The alert is built on the FX application thread, since JavaFX windows must be created
        // there.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                    Alert.AlertType.ERROR,
                    finalMsg,
                    ButtonType.OK);
            alert.showAndWait();
        });

    }

    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedSPType();
        }
    }

    @FXML
    public void handleTableClick(MouseEvent ev) {
        // A single click only selects. A double click on a row opens the editor, while clicks on
        // the column header are ignored here.
        if (ev.getClickCount() == 1) return;
        if (sptypeListTable.checkMouseEventOnHeader(ev)) return;
        editSelectedSPType();
    }

    /**
     * Writes the table to a new temporary .xlsx file and opens it with the system's default
     * application. An I/O failure in either step is rethrown unchecked.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        File file=null;
        try {
            file = File.createTempFile("SPTypeList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (file != null) {
            ExcelExporter.exportToExcel(file, sptypeListTable);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The dialog is shown with listViewOnly forced on and selectable off. The saved values are put
     * back on whichever metadata is kept, whether the user confirms or cancels.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = sptypeListTable.getMetaData();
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
            // Rows are taken from the filter's source, not the filtered view, so rows hidden by
            // the current filter survive the rebuild. Each new SPType has its change time set
            // explicitly from the old row.
            List<SPType> spTypes = new ArrayList<>();
            for (SPType spType : filteredRows != null ? filteredRows.getSource() : sptypeListTable.getItems())
            {
                spTypes.add(new SPType(spType));
                spTypes.get(spTypes.size()-1).setChangeTime(spType.getChangeTime());
            }
            // The table is emptied before it is initialised with the new metadata, and the copied
            // rows are added back right after.
            sptypeListTable.setItems(FXCollections.observableArrayList());
            sptypeListTable.init(md, this);

            //Чтобы перерисовать
            sptypeListTable.getItems().addAll(spTypes);
            // The filter and sort chain is rebuilt over the table's new list, so filteredRows
            // again refers to the shown rows and the text filter keeps working.
            filteredRows = new FilteredList<>(sptypeListTable.getItems(), applyFilter());
            SortedList<SPType> sortedRows = new SortedList<>(filteredRows);
            sptypeListTable.setItems(sortedRows);
            sortedRows.comparatorProperty().bind(sptypeListTable.comparatorProperty());
            sptypeListTable.refresh();
            sptypeListTable.updateWidth(sptypeListTable.getWidth());
            sptypeListTable.setCursor(Cursor.DEFAULT);

            // The edited metadata is sent to the server only after the table shows it.
            // responseDone has no branch for this key, so success shows nothing.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        }
        else
        {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }

    }

    /**
     * A null object is ignored. The dialog is modal, and nothing is reloaded here once it closes.
     */
    @Override
    public void editObject(SPType obj) {
        if (obj == null) return;

        SPTypeEditDialog dlg = new SPTypeEditDialog(tabHolder.getOwnerWindow(), obj);
        dlg.showAndWait();
    }

    @Override
    public void removeObject(SPType obj) {
        SPType aSPType = obj;
        if (aSPType == null) return;
        // Asks for confirmation with the object's name. Only YES sends the delete, and its outcome
        // arrives in responseDone or responseError under REQ_SPTYPE_DELETE.
        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), aSPType.getName()),
                ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (ButtonType.YES.equals(alert.getResult())) {
            DeleteSPTypeRequest req = new DeleteSPTypeRequest(aSPType.getId(), this, REQ_SPTYPE_DELETE);
            req.makeRequest();
        }
    }

    private void editSelectedSPType() {
        SPType spt = sptypeListTable.getSelectionModel().getSelectedItem();
        if (spt != null) {
            editObject(spt);
        }
    }

    /**
     * Empty text accepts every row. Otherwise the text is lowercased and each % becomes .*, and a
     * row passes when its lowercased code, name or type name matches the whole pattern. For
     * example, ab%c becomes ab.*c, which accepts abxc but not abxcd, and plain ab accepts only an
     * exact ab.
     */
    private Predicate applyFilter() {
        Predicate predicate = null;

        String searchStr = tfFilter.getText();
        if ("".equals(searchStr)) {
            predicate = new Predicate<SPType>() {
                @Override
                public boolean test(SPType type) {
                    return true;
                }
            };
        } else {
            searchStr = searchStr.toLowerCase();
            // '%' acts as a wildcard
            searchStr = searchStr.replaceAll("%", ".*");
            try {
                Pattern.compile(searchStr);
            } catch (PatternSyntaxException e) {
                // Invalid regex text is quoted literally, and each % closes and reopens the quote
                // around a .* wildcard. For example, a(% yields \Qa(\E.*\Q\E, which accepts a(
                // followed by anything.
                searchStr = Pattern.quote(tfFilter.getText().toLowerCase()).replace("%", "\\E.*\\Q");
            }
            String finalSearchStr = searchStr;
            predicate = new Predicate<SPType>() {
                @Override
                public boolean test(SPType type) {
                    Pattern p = Pattern.compile(finalSearchStr);
                    Matcher m = p.matcher(type.getCode().toLowerCase());
                    boolean res = m.matches();
                    m = p.matcher(type.getName().toLowerCase());
                    res |= m.matches();
                    m = p.matcher(type.getType().getName().toLowerCase());
                    res |= m.matches();
                    return res;
                }
            };
        }
        return predicate;
    }

    /**
     * Clearing the text fires the filter listener, which installs the accept-all predicate and
     * updates the counter.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        tfFilter.setText("");
    }

    /**
     * Opens the edit dialog with no object for the add path. Nothing is reloaded here when it
     * closes.
     */
    public void handleAddButton(ActionEvent actionEvent) {
        SPTypeEditDialog dlg = new SPTypeEditDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
    }
}
