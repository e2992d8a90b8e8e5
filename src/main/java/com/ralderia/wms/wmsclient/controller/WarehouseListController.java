/*
 * Shows the warehouse list in a content tab, with filtering, a row count, Excel export, column
 * settings and add, edit and delete actions. The constructor reads the session employee's write
 * permission, and init wires the filter and table and hides Add without that permission.
 * refreshContent reloads the list through the network callback, and responseDone turns each list
 * reply into a filtered and sorted view and restores the previous selection. A delete reply sends
 * a "warehouse" message through the session's update endpoint. Errors from any request end in
 * responseError, which shows a translated alert.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseAllListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.WarehouseEditDialog;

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

public class WarehouseListController implements ContentTabController, NetworkCallback<Object>,
        ModelTableController<Warehouse> {

    /**
     * Reply keys. Both list keys are handled the same way in responseDone, and the save key has no
     * branch there, so a saved setting only shows up when it fails.
     */
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_WAREHOUSE_ALL_LIST = "warehouse_all_list";
    private static final String REQ_WAREHOUSE_DELETE = "warehouse_delete";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";

    private final ModelMetaData modelMetaData = ModelMetaDataCache.getInstance().get("warehouse");
    @FXML
    BorderPane tablePane;
    @FXML
    Button bnAdd;

    @FXML
    private Button     bnExport;

    @FXML
    TextField tfFilter;
    @FXML
    Label lCountRows;
    @FXML
    ModelTable<Warehouse> warehouseListTable;

    /**
     * Null until the first list reply or settings change; the filter listener and
     * handleListSettingsButton both check it.
     */
    private FilteredList<Warehouse> filteredRows;


    private TabHolder tabHolder;
    private ContentTab contentTab;
    /**
     * Read from the session when the controller is created, so the constructor can check
     * permissions.
     */
    private Employee currEmployee = Session.getInstance().getEmployee();
    private boolean permissionToEdit = false;
    private boolean permissionToAdd;


    /**
     * Both flags come from the same WRITE permission on this model; permissionToAdd decides
     * whether init hides the Add button.
     */
    public WarehouseListController() {
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        permissionToAdd = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToAdd = true;
        }
    }

    /**
     * The changed names are ignored; any change reloads the whole list.
     */
    public void refreshContent(List<String> changedObjectNames) {
        getWarehouseList();
    }

    public void getWarehouseAllList() {
        // Uses its own key, yet responseDone treats its reply like the normal list reply.
        GetWarehouseAllListRequest req = new GetWarehouseAllListRequest(this, REQ_WAREHOUSE_ALL_LIST);
        req.makeRequest();
    }

    public void getWarehouseList() {
        GetWarehouseListRequest req = new GetWarehouseListRequest(this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        // Each text change rebuilds the predicate and the count label. The label reads "browsing 1
        // - N from N", where N is the number of rows passing the filter, in both places; 4 matches
        // give "1 - 4 … 4" and no match gives "0 - 0 … 0".
        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (filteredRows == null) {
                    return;
                }
                filteredRows.setPredicate(applyFilter());
                lCountRows.setText(Translation.translate("common.browsing") + (filteredRows.size() > 0 ? " 1" : " 0")
                        + " - " + filteredRows.size() + " "
                        + Translation.translate("common.from") + " " + filteredRows.size());
            }
        });

        if (!permissionToAdd) {
            bnAdd.setVisible(false);
        }
        // The table is set up here, but no list is requested; loading waits for refreshContent.
        warehouseListTable.init(modelMetaData, this);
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
     * Rows are new objects after each reload, so selection is restored by id. The items are read
     * inside the posted task, after setItems has run.
     */
    private void selectObjectById(UUID id) {
        Platform.runLater(() -> {
            ObservableList<Warehouse> rows = warehouseListTable.getItems();
            for (Warehouse wh : rows) {
                if (wh.getId().equals(id)) {
                    warehouseListTable.getSelectionModel().select(wh);
                    break;
                }
            }
        });
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {
        if ((REQ_WAREHOUSE_LIST.equals(reqKey) ||
                (REQ_WAREHOUSE_ALL_LIST.equals(reqKey)))) {
            List<Warehouse> warehouseList = (List<Warehouse>) responseValue;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            filteredRows = new FilteredList<>(rows, applyFilter());
            SortedList<Warehouse> sortedRows = new SortedList<>(filteredRows);

            Platform.runLater(() -> {
                // Read before setItems replaces the rows, so the selection can be restored below.
                Warehouse wh = warehouseListTable.getSelectionModel().getSelectedItem();
                warehouseListTable.setItems(sortedRows);
                lCountRows.setText(Translation.translate("common.browsing") + (filteredRows.size() > 0 ? " 1" : " 0")
                        + " - " + filteredRows.size() + " "
                        + Translation.translate("common.from") + " " + filteredRows.size());
                warehouseListTable.refresh();

                // Bound after the items are set, so header sorting reorders the sorted view and
                // leaves the reply list in its order.
                sortedRows.comparatorProperty().bind(warehouseListTable.comparatorProperty());
                warehouseListTable.setCursor(Cursor.DEFAULT);
                if (wh != null)
                    selectObjectById(wh.getId());
            });
        }

        // After a delete, the change is announced under the name "warehouse" on the FX thread; no
        // reload is started here.
        if (REQ_WAREHOUSE_DELETE.equals(reqKey)) {
            Platform.runLater(() -> Session.getInstance().getUpdateClientEndpoint().sendMessage("warehouse"));
        }
    }

    /**
     * Expects the error message to be a JSON ServerResponse. A message that does not parse is
     * shown as it is.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // Any parse failure leaves resp null, and the raw exception text is shown instead.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // The translation is used as a format string with the data; if that throws,
                    // the plain translation is shown.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // The localized message wins over the plain one; with both null, a translated generic
            // text is used.
            if (error.getLocalizedMessage() == null && error.getMessage() == null)
                msg = Translation.translate("error.server.unknown");
            else
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }

        String finalMsg = msg;
        Platform.runLater(() -> {
            // The alert is owned by the tab holder's window and shown on the FX thread.
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg,
                    ButtonType.OK);
            alert.showAndWait();
        });
    }

    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        // Enter edits the selected row, the same as a double click.
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedWarehouse();
        }
    }

    @FXML
    public void handleTableClick(MouseEvent ev) {
        // Single clicks only select; a double click on a row, not on the header, opens the editor.
        if (ev.getClickCount() == 1)
            return;

        if (warehouseListTable.checkMouseEventOnHeader(ev))
            return;

        editSelectedWarehouse();
    }

    /**
     * Writes the table to a new temporary .xlsx file and opens it with the desktop's default
     * application. Failures to create or open the file are rethrown as unchecked exceptions.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("WarehouseList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // createTempFile either returns a file or throws, so this check always passes.
        if (file != null) {
            ExcelExporter.exportToExcel(file, warehouseListTable);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = warehouseListTable.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        // While the settings dialog edits the metadata, the table is forced to list view and not
        // selectable. The saved flags are put back whichever button closes it.
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            List<Warehouse> warehouses = new ArrayList<>();
            // Copies come from the unfiltered source, so rows hidden by the filter survive. The
            // change time is set on each copy explicitly after copying.
            for (Warehouse warehouse : filteredRows != null ? filteredRows.getSource() : warehouseListTable.getItems()) {
                warehouses.add(new Warehouse(warehouse));
                warehouses.get(warehouses.size()-1).setChangeTime(warehouse.getChangeTime());
            }
            // The items are emptied before init runs with the new metadata. The copies then go
            // into that new backing list, which becomes the filter source.
            warehouseListTable.setItems(FXCollections.observableArrayList());
            warehouseListTable.init(md, this);
            warehouseListTable.getItems().addAll(warehouses);
            // The current filter text is applied again and the comparator rebound, in the same way
            // as in responseDone.
            filteredRows = new FilteredList<>(warehouseListTable.getItems(), applyFilter());
            SortedList<Warehouse> sortedRows = new SortedList<>(filteredRows);
            warehouseListTable.setItems(sortedRows);
            sortedRows.comparatorProperty().bind(warehouseListTable.comparatorProperty());
            warehouseListTable.refresh();
            warehouseListTable.updateWidth(warehouseListTable.getWidth());
            warehouseListTable.setCursor(Cursor.DEFAULT);

            // Save new ModelMetaData settings on server
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            // responseDone has no branch for this key, so only a failure shows, as an alert.
            req.makeRequest();
        } else {
            // On cancel, only the two flags on the original metadata are restored.
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    @Override
    public void editObject(Warehouse wh) {
        // A null warehouse is ignored. The list is not reloaded here after the dialog closes.
        if (wh == null)
            return;

        WarehouseEditDialog dlg = new WarehouseEditDialog(tabHolder.getOwnerWindow(), wh);
        dlg.showAndWait();
    }

    @Override
    public void removeObject(Warehouse wh) {
        if (wh == null)
            return;

        // The warehouse name is formatted into the translated confirmation, and only YES sends the
        // delete request.
        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), wh.getName()),
                ButtonType.YES, ButtonType.NO);
        alert.showAndWait();

        if (ButtonType.YES.equals(alert.getResult())) {
            DeleteWarehouseRequest req = new DeleteWarehouseRequest(wh.getId(), this, REQ_WAREHOUSE_DELETE);
            req.makeRequest();
        }
    }

    private void editSelectedWarehouse() {
        // Does nothing when no row is selected.
        Warehouse wh = warehouseListTable.getSelectionModel().getSelectedItem();
        if (wh != null) {
            editObject(wh);
        }
    }

    public void handleAddButton(ActionEvent actionEvent) {
        // Opens the edit dialog with no warehouse as the Add action; nothing is reloaded here.
        WarehouseEditDialog dlg = new WarehouseEditDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
    }

    /**
     * Returns an accept-all test for empty text. Otherwise the lowercased text, with "%" turned
     * into ".*" and parentheses escaped, must fully match the code, name or affiliate name. For
     * example, "a%1" becomes "a.*1", which matches "a-01" but not "a-10". Text that still fails to
     * compile is quoted literally, and only its "%" signs stay wildcards.
     */
    private Predicate applyFilter() {
        Predicate predicate = null;
        String searchStr = tfFilter.getText();
        if ("".equals(searchStr)) {
            predicate = new Predicate<Warehouse>() {
                @Override
                public boolean test(Warehouse wh) {
                    return true;
                }
            };
        } else {
            searchStr = searchStr.toLowerCase();
            searchStr = searchStr.replaceAll("%", ".*");
            searchStr = searchStr.replace("(", "\\(");
            searchStr = searchStr.replace(")", "\\)");
            try {
                Pattern.compile(searchStr);
            } catch (PatternSyntaxException e) {
                searchStr = Pattern.quote(tfFilter.getText().toLowerCase()).replace("%", "\\E.*\\Q");
            }
            final String finalSearchStr = searchStr;
            predicate = new Predicate<Warehouse>() {
                @Override
                public boolean test(Warehouse wh) {
                    Pattern p = Pattern.compile(finalSearchStr);
                    Matcher m = p.matcher(wh.getCode().toLowerCase());
                    boolean res = m.matches();
                    m = p.matcher(wh.getName().toLowerCase());
                    res |= m.matches();
                    if (wh.getAffiliate() != null) {
                        m = p.matcher(wh.getAffiliate().getName().toLowerCase());
                        res |= m.matches();
                    }
                    return res;
                }
            };
        }

        return predicate;
    }

    public void handleClearFilter(ActionEvent actionEvent) {
        // Setting empty text fires the filter listener, which shows every row and updates the
        // count label.
        tfFilter.setText("");
    }
}
