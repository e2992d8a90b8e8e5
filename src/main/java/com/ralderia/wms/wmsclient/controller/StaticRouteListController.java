/*
 * Drives a JavaFX tab that lists static routes. It asks the server for the list, wraps the reply
 * in filtered and sorted views bound to the table, and handles the edit, delete, export and
 * column-settings actions. Replies come back through responseDone and responseError with the
 * request key they were built with, and that key decides which branch handles them. filteredRows
 * is shared by the reply handler, the filter listener and the settings handler, and it stays null
 * until the first list reply arrives. The dialogs use tabHolder, which init sets.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteStaticRouteRequest;
import com.ralderia.wms.wmsclient.net.request.GetStaticRouteListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.StaticRouteEditDialog;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticRouteListController implements ContentTabController,
        NetworkCallback<Object>, ModelTableController<StaticRoute> {

    /**
     * Key passed to the list request and echoed back to responseDone, where it selects the branch
     * that rebuilds the table rows.
     */
    private final static String REQ_STATICROUTE_LIST = "staticroute_list";

    /**
     * Key for delete replies; a successful delete sends an update message instead of changing the
     * table directly.
     */
    private final static String REQ_STATICROUTE_DELETE = "staticroute_delete";

    /**
     * Key for saving column settings; responseDone has no branch for it, so only a failure reaches
     * the user, through responseError.
     */
    private final static String REQ_SAVE_MODELMETADATA = "modelmetadata_save";

    private final Logger logger = LoggerFactory.getLogger(StaticRouteListController.class);

    /**
     * Read once when the controller is created; its model name is used for the permission checks
     * and by getModelMetadataName.
     */
    private final ModelMetaData modelMetaData = ModelMetaDataCache.getInstance().get("staticroute");

    @FXML
    BorderPane tablePane;

    @FXML
    Button bnAdd;

    @FXML
    private Button bnExport;

    @FXML
    TextField tfFilter;

    @FXML
    Label lCountRows;

    @FXML
    ModelTable<StaticRoute> staticRouteListTable;

    /**
     * Null until the first list reply, which is why the filter listener and the settings handler
     * check it before use.
     */
    private FilteredList<StaticRoute> filteredRows;

    private TabHolder tabHolder;

    private ContentTab contentTab;

    private Employee currEmployee = Session.getInstance().getEmployee();

    private boolean permissionToEdit = false;

    private boolean permissionToAdd;

    /**
     * Both flags are set from the same WRITE permission on this model's name, taken from the
     * employee captured from the session.
     */
    public StaticRouteListController() {
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        permissionToAdd = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToAdd = true;
        }
    }

    /**
     * The name list is ignored; any refresh reloads the whole route list.
     */
    public void refreshContent(List<String> nameList) {
        getStaticRouteList();
    }

    public void getStaticRouteList() {
        // This controller is the callback, so the reply arrives in responseDone under
        // REQ_STATICROUTE_LIST.
        GetStaticRouteListRequest req = new GetStaticRouteListRequest(this, REQ_STATICROUTE_LIST);
        req.makeRequest();
    }

    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        // Every change to the filter text rebuilds the predicate, so rows narrow as the user
        // types.
        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (filteredRows == null) {
                    return;
                }
                filteredRows.setPredicate(applyFilter());
                // All three numbers come from the filtered size. For example, 12 matching rows
                // show "1 - 12 from 12", and no matches show "0 - 0 from 0".
                lCountRows.setText(Translation.translate("common.browsing")
                        + ((filteredRows.size() > 0) ? " 1" : " 0") + " - " + filteredRows.size()
                        + " " + Translation.translate("common.from") + " " + filteredRows.size());
            }
        });

        if (!permissionToAdd) {
            bnAdd.setVisible(false);
        }

        // Passing this controller lets the table call back into editObject and removeObject.
        staticRouteListTable.init(modelMetaData, this);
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
     * Searches by id rather than by object, because a reload replaces every row with a new
     * instance. If no row has that id, nothing is selected.
     */
    private void selectObjectById(UUID id) {
        ObservableList<StaticRoute> rows = staticRouteListTable.getItems();
        for (StaticRoute sr : rows) {
            if (sr.getId().equals(id)) {
                staticRouteListTable.getSelectionModel().select(sr);
                return;
            }
        }
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {

        if (REQ_STATICROUTE_LIST.equals(reqKey)) {
            // Unchecked cast: the list request is expected to deliver a List of StaticRoute.
            @SuppressWarnings("unchecked")
            java.util.List<StaticRoute> staticRoutes = (java.util.List<StaticRoute>) responseValue;

            ObservableList<StaticRoute> rows = FXCollections.observableArrayList(staticRoutes);

            // The new filter is built from the current text, so a reload keeps the user's filter
            // in effect.
            filteredRows = new FilteredList<>(rows, applyFilter());
            SortedList<StaticRoute> sortedRows = new SortedList<>(filteredRows);

            // The selection is read before the items are swapped, so the same route can be
            // reselected by id afterwards.
            StaticRoute sr = staticRouteListTable.getSelectionModel().getSelectedItem();

            logger.debug(String.valueOf(filteredRows.size()));

            // Table and label updates are posted to the FX application thread, because the network
            // callback may run on another thread.
            Platform.runLater(() -> {
                staticRouteListTable.setItems(sortedRows);
                staticRouteListTable.refresh();

                staticRouteListTable.updateWidth(staticRouteListTable.getWidth());

                // Binding the sorted view's comparator to the table's keeps column-header sorting
                // working on the new list.
                sortedRows.comparatorProperty().bind(staticRouteListTable.comparatorProperty());
                staticRouteListTable.setCursor(Cursor.DEFAULT);

                if (sr != null) {
                    selectObjectById(sr.getId());
                }

                lCountRows.setText(Translation.translate("common.browsing")
                        + ((filteredRows.size() > 0) ? " 1" : " 0") + " - " + filteredRows.size()
                        + " " + Translation.translate("common.from") + " " + filteredRows.size());
            });
        }

        // The deleted row is not removed here. The change is announced as a "staticroute" message
        // on the session's update endpoint.
        if (REQ_STATICROUTE_DELETE.equals(reqKey)) {
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("staticroute");
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {

        // The error message is first tried as a JSON ServerResponse, so the server's message key
        // and data can be shown translated.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        // a message that is not a server response falls back to the plain error text below
        if (error.getMessage() != null) {
            try {
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            } catch (JsonProcessingException e) {
                resp = null;
            }
        }

        String msg = "";

        // Fallback order is the localized message, then the plain message, then the translated
        // unknown-server-error text.
        if (resp == null) {
            if (error.getLocalizedMessage() != null || error.getMessage() != null) {
                msg = (error.getLocalizedMessage() != null) ? error.getLocalizedMessage()
                        : error.getMessage();
            } else {
                msg = Translation.translate("error.server.unknown");
            }

        } else {
            if (resp.getData() != null) {
                try {
                    // The translated key is used as a format string filled with the response data.
                    // If formatting throws, the bare translation is shown instead.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        }

        final String finalMsg = msg;

        // The alert is shown on the FX thread, owned by the tab holder's window.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR,
                    finalMsg, ButtonType.OK);
            alert.showAndWait();
        });

    }

    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedStaticRoute();
        }
    }

    @FXML
    public void handleTableClick(MouseEvent ev) {

        // Single clicks only select; a second click in the same gesture opens the editor.
        if (ev.getClickCount() == 1) {
            return;
        }

        // Double clicks on the column header, for example when resizing or sorting, must not open
        // the editor.
        if (staticRouteListTable.checkMouseEventOnHeader(ev)) {
            return;
        }

        editSelectedStaticRoute();
    }

    public void handleExportButton(ActionEvent actionEvent) {

        File file = null;
        try {
            // The export goes to a new temporary .xlsx file each time, and a creation failure is
            // rethrown unchecked.
            file = File.createTempFile("StaticRouteList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (file != null) {

            // The exporter receives the table itself, so the sheet follows what the table shows.
            ExcelExporter.exportToExcel(file, staticRouteListTable);

            Desktop desktop = Desktop.getDesktop();
            try {
                // Opens the file with the desktop's default application for its type.
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = staticRouteListTable.getMetaData();
        // The original flags are saved so the settings dialog can work on a list-only,
        // non-selectable view, and they are restored whether or not the user confirms.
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

            List<StaticRoute> staticRoutes = new ArrayList<>();
            // Copies the unfiltered source rows when they exist, otherwise the table items. Each
            // copy gets its source's change time set explicitly.
            for (StaticRoute staticRoute : filteredRows != null ? filteredRows.getSource() : staticRouteListTable.getItems()) {
                staticRoutes.add(new StaticRoute(staticRoute));
                staticRoutes.get(staticRoutes.size() - 1)
                        .setChangeTime(staticRoute.getChangeTime());
            }

            // The table is emptied before init with the new metadata, then refilled with the
            // copies.
            staticRouteListTable.setItems(FXCollections.observableArrayList());
            staticRouteListTable.init(md, this);
            staticRouteListTable.getItems().addAll(staticRoutes);
            // The filter and sort chain is rebuilt over the refilled items in the same way as
            // after a list reply.
            filteredRows = new FilteredList<>(staticRouteListTable.getItems(), applyFilter());
            SortedList<StaticRoute> sortedRows = new SortedList<>(filteredRows);
            staticRouteListTable.setItems(sortedRows);
            sortedRows.comparatorProperty().bind(staticRouteListTable.comparatorProperty());

            staticRouteListTable.refresh();
            staticRouteListTable.updateWidth(staticRouteListTable.getWidth());
            staticRouteListTable.setCursor(Cursor.DEFAULT);

            // Sends the edited settings to the server so they persist.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this,
                    REQ_SAVE_MODELMETADATA);
            req.makeRequest();

        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    @Override
    public void editObject(StaticRoute sr) {
        // A null route, such as when nothing is selected, is ignored.
        if (sr == null)
            return;
        StaticRouteEditDialog dlg = new StaticRouteEditDialog(tabHolder.getOwnerWindow(), sr);
        dlg.showAndWait();
    }

    @Override
    public void removeObject(StaticRoute sr) {
        if (sr == null)
            return;
        // The confirmation text includes the route name, and only YES sends the delete request.
        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), sr.getName()), ButtonType.YES,
                ButtonType.NO);
        alert.showAndWait();
        if (ButtonType.YES.equals(alert.getResult())) {
            DeleteStaticRouteRequest req = new DeleteStaticRouteRequest(sr.getId(), this,
                    REQ_STATICROUTE_DELETE);
            req.makeRequest();
        }
    }

    private void editSelectedStaticRoute() {
        StaticRoute sr = staticRouteListTable.getSelectionModel().getSelectedItem();
        if (sr != null) {
            editObject(sr);
        }
    }

    public void handleAddButton(ActionEvent actionEvent) {
        // Passing null opens the dialog for a new route.
        StaticRouteEditDialog dlg = new StaticRouteEditDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
    }

    /**
     * Returns a raw Predicate. Empty text yields one that accepts every route.
     */
    private Predicate applyFilter() {
        Predicate predicate = null;

        String searchStr = tfFilter.getText();
        if ("".equals(searchStr)) {
            predicate = new Predicate<StaticRoute>() {
                @Override
                public boolean test(StaticRoute staticRoute) {
                    return true;
                }
            };
        } else {
            // The query and both matched fields are lowercased, so matching ignores case.
            searchStr = searchStr.toLowerCase();
            // "%" is a wildcard, everything else is matched literally
            searchStr = Pattern.quote(searchStr).replace("%", "\\E.*\\Q");

            final String finalSearchStr = searchStr;
            predicate = new Predicate<StaticRoute>() {
                @Override
                public boolean test(StaticRoute staticRoute) {
                    Pattern p = Pattern.compile(finalSearchStr);
                    Matcher m = p.matcher(staticRoute.getCode().toLowerCase());
                    // matches() needs the whole code or name to fit, so a query without "%" only
                    // keeps exact matches. A route passes if either field matches.
                    boolean res = m.matches();
                    m = p.matcher(staticRoute.getName().toLowerCase());
                    res |= m.matches();
                    return res;
                }
            };
        }
        return predicate;
    }

    public void handleClearFilter(ActionEvent actionEvent) {
        // Setting empty text fires the filter listener, which resets the predicate to accept every
        // row.
        tfFilter.setText("");
    }
}
