/*
 * Drives a JavaFX tab that lists vehicles, filters them by brand, state number and chosen carrier,
 * and offers add, edit, delete, Excel export and column-settings actions. A search builds a filter
 * map and sends a list request with this controller as the callback. Replies come back through
 * responseDone and responseError, matched by request key, and all UI work is handed to the FX
 * thread with Platform.runLater. A confirmed delete sends a "vehicle" message through the
 * session's update endpoint, and refreshContent reloads the list only after a search has run. The
 * add button's visibility comes from the employee's WRITE permission, read once in the
 * constructor, and init must run before any handler that opens a dialog, since dialogs use the tab
 * holder's window.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Vehicle;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteVehicleRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostVehicleListRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.VehicleEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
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

public class VehicleListController implements ContentTabController, //
        NetworkCallback<Object>, ModelTableController<Vehicle> {
    /**
     * Request keys passed with each network request and compared in responseDone and responseError
     * to tell the replies apart.
     */
    private static final String REQ_VEHICLE_LIST = "vehicle_list";
    private static final String REQ_VEHICLE_DELETE = "vehicle_delete";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";


    /**
     * Metadata for the "vehicle" model, taken from the cache at construction; the constructor
     * dereferences it at once, so it must already be cached.
     */
    private final ModelMetaData modelMetaData;

    @FXML
    BorderPane tablePane;
    @FXML
    Button bnAdd;
    @FXML
    Button bnExport;
    @FXML
    Label lCountRows;
    @FXML
    public TextField tfBrand;
    @FXML
    public TextField tfStateNumber;
    @FXML
    public TextField tfCarrier;
    @FXML
    public Button bnCarrier;
    /**
     * Carrier chosen in the counterparty dialog; null means no carrier filter is sent.
     */
    private Counterparty carrier;

    @FXML
    ModelTable<Vehicle> vehicleListTable;
    /**
     * Wraps the last loaded rows without a predicate, so its size equals the number of rows the
     * server returned; only the row-count label reads it.
     */
    private FilteredList<Vehicle> filteredRows;

    private TabHolder tabHolder;
    private ContentTab contentTab;

    private Employee currEmployee;
    private boolean permissionToEdit;
    private boolean permissionToAdd;

    /**
     * Set by the first search; until then refreshContent ignores change notifications, so an empty
     * tab is not filled with an unfiltered list.
     */
    private boolean searchDown = false;

    public VehicleListController() {
        super();
        modelMetaData = ModelMetaDataCache.getInstance().get("vehicle");
        currEmployee = Session.getInstance().getEmployee();
        permissionToEdit = false;
        // Both flags test WRITE on the vehicle model; only permissionToAdd is read in this class,
        // to hide the add button in init.
        if (currEmployee.havePermission(modelMetaData.getModelName(),
                EmployeePermissions.Permission.WRITE))
            permissionToEdit = true;
        permissionToAdd = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(),
                EmployeePermissions.Permission.WRITE))
            permissionToAdd = true;

    }

    public void refreshContent(List<String> changedObjectNames) {
        if (searchDown) {
            getVehicleList();
        }

    }

    public void getVehicleList() {
        getList(vehicleListTable.getSort());
    }

    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        if (!permissionToAdd)
            bnAdd.setVisible(false);

        vehicleListTable.init(modelMetaData, this);
        vehicleListTable.setCursor(Cursor.DEFAULT);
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
     * Runs later on the FX thread and selects the first row whose id matches; if no row matches,
     * nothing is selected.
     */
    private void selectObjectById(UUID id) {
        Platform.runLater(() -> {
            ObservableList<Vehicle> rows = vehicleListTable.getItems();
            for (Vehicle vehicle : rows) {
                if (vehicle.getId().equals(id)) {
                    vehicleListTable.getSelectionModel().select(vehicle);
                    return;
                }
            }

        });
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {
        if (REQ_VEHICLE_LIST.equals(reqKey)) {
            // The list reply is cast to a vehicle table response; the rows are copied into a new
            // observable list before any UI change.
            FilteredTableResponse<Vehicle> resp = (FilteredTableResponse<Vehicle>) responseValue;
            ObservableList<Vehicle> rows = FXCollections.observableArrayList(resp.getRows());
            filteredRows = new FilteredList<>(rows);

            Platform.runLater(() -> {
                // Read the selection before the rows are replaced, because setItems drops it.
                // selectObjectById queues its own runLater, so it runs once the new rows are in
                // place.
                Vehicle vehicle = vehicleListTable.getSelectionModel().getSelectedItem();
                ObservableList<Vehicle> orderedList = rows;
                vehicleListTable.setItems(orderedList);
                // Builds the label as translated "browsing", then " 1" or " 0", a dash, the row
                // count, translated "from" and the count again, e.g. 5 rows give "... 1 - 5 ... 5"
                // and none give "... 0 - 0 ... 0".
                lCountRows.setText(Translation.translate("common.browsing")
                        + (filteredRows.size() > 0 ? " 1" : " 0") + " - " + filteredRows.size()
                        + " " + Translation.translate("common.from") + " " + filteredRows.size());
                vehicleListTable.refresh();
                vehicleListTable.setCursor(Cursor.DEFAULT);

                // restore the previous selection in the reloaded rows
                if (vehicle != null)
                    selectObjectById(vehicle.getId());
            });
        }
        // The delete reply only triggers a "vehicle" change message; a successful metadata save
        // has no branch here and does nothing.
        if (REQ_VEHICLE_DELETE.equals(reqKey)) {
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("vehicle");
            });

        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // The error message is first read as a JSON ServerResponse so a server-side message key
        // can be translated.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        if (error.getMessage() != null) {
            try {
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            } catch (JsonProcessingException e) {
                // not a server response; fall back to the raw error message
                resp = null;
            }
        }

        String msg;
        if (resp != null) {
            // When the response carries data, the translated text is used as a format string with
            // that data; if formatting throws, the plain translation is shown instead.
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else
                msg = Translation.translate(resp.getMessageKey());
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null)
            msg = Translation.translate("error.server.unknown");
        else
            msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();

        final String finalMsg = msg;

        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedVehicle();
        }
    }

    @FXML
    public void handleTableClick(MouseEvent ev) {
        // A single click returns at once, so only a double or later click opens the editor, and
        // clicks on the header are ignored.
        if (ev.getClickCount() == 1)
            return;
        if (vehicleListTable.checkMouseEventOnHeader(ev))
            return;
        editSelectedVehicle();
    }

    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            // Exports to a new temporary .xlsx file and opens it with the desktop's default
            // program; any IO failure is rethrown unchecked.
            file = File.createTempFile("VehicleList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, vehicleListTable);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * The dialog is shown with listViewOnly forced true and selectable false; the saved values are
     * put back on both the OK and the cancel path.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = vehicleListTable.getMetaData();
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
            // Each row is copied, with its change time set from the original, before the table is
            // emptied and set up again with the edited metadata.
            List<Vehicle> vehicleList = new ArrayList<>();
            for (Vehicle vehicle : vehicleListTable.getItems()) {
                vehicleList.add(new Vehicle(vehicle));
                vehicleList.get(vehicleList.size() - 1).setChangeTime(vehicle.getChangeTime());
            }
            // Items are cleared before init so the table is rebuilt with no rows, then the copies
            // are added back and the width is recalculated for the new columns.
            vehicleListTable.setItems(FXCollections.observableArrayList());
            vehicleListTable.init(md, this);
            vehicleListTable.getItems().addAll(vehicleList);
            vehicleListTable.refresh();
            vehicleListTable.updateWidth(vehicleListTable.getWidth());
            vehicleListTable.setCursor(Cursor.DEFAULT);

            // The edited metadata is sent to the server; its reply key has no handling in
            // responseDone.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }


    /**
     * A null vehicle is ignored; otherwise the edit dialog opens modally.
     */
    @Override
    public void editObject(Vehicle vehicle) {
        if (vehicle == null)
            return;
        VehicleEditDialog dlg = new VehicleEditDialog(tabHolder.getOwnerWindow(), vehicle);
        dlg.showAndWait();
    }

    @Override
    public void removeObject(Vehicle vehicle) {
        if (vehicle == null)
            return;
        // Asks for confirmation with the vehicle's name in the translated text; only YES sends the
        // delete request.
        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), vehicle.getName()), new ButtonType[]{ButtonType.YES, ButtonType.NO});
        alert.showAndWait();
        if (ButtonType.YES.equals(alert.getResult())) {
            DeleteVehicleRequest req = new DeleteVehicleRequest(vehicle.getId(), this, REQ_VEHICLE_DELETE);
            req.makeRequest();
        }
    }

    /**
     * Blank text fields add no filter key, e.g. a brand of "  " sends no "brand"; the carrier
     * filter is sent as its id. The order argument is not put into the request.
     */
    public void getList(List<String> order) {
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        if (!tfBrand.getText().isBlank())
            filterMap.put("brand", tfBrand.getText());
        if (!tfStateNumber.getText().isBlank())
            filterMap.put("state_number", tfStateNumber.getText());
        if (carrier != null)
            filterMap.put("carrier_id", carrier.getId());
        params.setFilterMap(filterMap);
        PostVehicleListRequest req = new PostVehicleListRequest(params, this, REQ_VEHICLE_LIST);
        req.makeRequest();
    }


    /**
     * Shared by the Enter key and the double click; does nothing when no row is selected.
     */
    private void editSelectedVehicle() {
        Vehicle vehicle = vehicleListTable.getSelectionModel().getSelectedItem();
        if (vehicle != null)
            editObject(vehicle);
    }


    @FXML
    public void handleSearchButton(ActionEvent actionEvent) {
        // Marks that a search has run so later change notifications reload the list.
        searchDown = true;
        getList(vehicleListTable.getSort());
    }

    @FXML
    public void handleAddButton(ActionEvent actionEvent) {
        // Opens the edit dialog with null, so it creates a new vehicle instead of editing one.
        VehicleEditDialog dlg = new VehicleEditDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
    }

    @FXML
    public void handleCarrier(ActionEvent actionEvent) {
        CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(tabHolder.getOwnerWindow(), carrier);
        dlg.showAndWait();
        // The carrier and its text are replaced only when the dialog closes with OK; the new
        // filter applies at the next search.
        if (ButtonType.OK.equals(dlg.getResult())) {
            carrier = dlg.getSelectedCounterparty();
            tfCarrier.setText(carrier.getName());
        }
    }

    @FXML
    public void handleClearCarrier(ActionEvent actionEvent) {
        carrier = null;
        tfCarrier.setText("");
    }

    /**
     * Clears every filter field and the carrier but does not search again, so the current rows
     * stay until the next search.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        tfBrand.setText("");
        tfStateNumber.setText("");
        carrier = null;
        tfCarrier.setText("");
    }
}
