/*
 * Lets the user filter the vehicle list and pick one vehicle. getList turns the brand, state
 * number and chosen carrier into a filter map and posts it with this controller as callback.
 * responseDone wraps the returned rows in filtered and sorted lists, installs them on the table on
 * the FX thread and restores the earlier selection by id. handleSave records the selected row and
 * closes the stage with OK, and handleClose closes it with CANCEL. init must run first: the stage
 * it stores is cast to ResultableDialog when closing and owns the error alerts.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Vehicle;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostVehicleListRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.ResultableDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javafx.application.Platform;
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
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class VehicleChoiceController implements EditController, NetworkCallback<Object>, TableSortListener,
        ModelTableController<Vehicle> {
    private Stage stage;
    /**
     * Request key sent with the list request and checked in responseDone, so only the response to
     * that request rebuilds the table.
     */
    private static final String REQ_VEHICLE_LIST = "vehicle_list";

    /**
     * Looked up from the cache under "vehicle_choice" at construction; init passes it to the
     * table.
     */
    private final ModelMetaData modelMetaData;
    /**
     * Stays null until handleSave finds a selected row, so a cancelled dialog leaves it null.
     */
    private Vehicle selectedVehicle = null;
    public Vehicle getSelectedVehicle() { return selectedVehicle; }
    @FXML
    BorderPane tablePane;
    @FXML
    public TextField tfBrand;
    @FXML
    public TextField tfStateNumber;
    @FXML
    public TextField tfCarrier;
    @FXML
    public Button bnCarrier;
    /**
     * Carrier filter; null means no carrier filter. It is set by handleCarrier and cleared by
     * handleClearCarrier and handleClearFilter.
     */
    private Counterparty carrier;
    @FXML
    ModelTable<Vehicle> vehicleListTable;
    /**
     * Rebuilt on every list response without a predicate, so every returned row is shown.
     */
    private FilteredList<Vehicle> filteredRows;
    @FXML
    public Button bnChoice;
    @FXML
    public Button bnClose;
    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee;

    public VehicleChoiceController() {

        modelMetaData = ModelMetaDataCache.getInstance().get("vehicle_choice");
    }

    public void refreshContent() {
        getList();
    }

    /**
     * Blank fields are left out of the filter map. For example, brand "  " with state number "A1"
     * sends only state_number=A1. The rows arrive later through responseDone, or failures through
     * responseError.
     */
    public void getList () {
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        if (!tfBrand.getText().isBlank()) {
            filterMap.put("brand", tfBrand.getText());
        }
        if (!tfStateNumber.getText().isBlank()) {
            filterMap.put("state_number", tfStateNumber.getText());
        }
        if (carrier != null) {
            filterMap.put("carrier_id", carrier.getId());
        }

        params.setFilterMap(filterMap);
        PostVehicleListRequest req = new PostVehicleListRequest(params, this, REQ_VEHICLE_LIST);
        req.makeRequest();
    }

    public void init(Stage stage) {
        this.stage = stage;
        vehicleListTable.init(modelMetaData, this);
    }

    public boolean canBeClosed(){
        return true;
    }

    /**
     * The previously selected object belonged to the replaced item list, so rows are matched by
     * id. Only the first match is selected, and the work is queued on the FX thread.
     */
    private void selectObjectById(UUID id) {
        Platform.runLater(() -> {
            ObservableList<Vehicle> rows = vehicleListTable.getItems();
            for (Vehicle vehicle : rows) {
                if (vehicle.getId().equals(id)) {
                    vehicleListTable.getSelectionModel().select(vehicle);
                    break;
                }
            }
        });
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        // With no row selected the dialog stays open and no result is set.
        selectedVehicle = vehicleListTable.getSelectionModel().getSelectedItem();
        if (selectedVehicle != null) {
            ((ResultableDialog) stage).setResult(ButtonType.OK);
            stage.close();
        }
    }

    public void handleClose() {
        ((ResultableDialog) stage).setResult(ButtonType.CANCEL);
        stage.close();
    }

    @Override
    public Stage getStage() {
        return null;
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {
        if (REQ_VEHICLE_LIST.equals(reqKey)) {
            FilteredTableResponse<Vehicle> resp = (FilteredTableResponse<Vehicle>) responseValue;
            ObservableList<Vehicle> rows = FXCollections.observableArrayList(resp.getRows());
            filteredRows = new FilteredList<>(rows);
            SortedList<Vehicle> sortedRows = new SortedList<>(filteredRows);
            Platform.runLater(() -> {
                // The selection is read before setItems replaces the items, so it can be restored
                // by id afterwards.
                Vehicle vehicle = vehicleListTable.getSelectionModel().getSelectedItem();
                vehicleListTable.setItems(sortedRows);
                vehicleListTable.updateWidth(vehicleListTable.getWidth());
                vehicleListTable.refresh();
                // Binding the table's comparator makes column-header sorting reorder the
                // SortedList locally, without a new request.
                sortedRows.comparatorProperty().bind(vehicleListTable.comparatorProperty());
                vehicleListTable.setCursor(Cursor.DEFAULT);
                if (vehicle != null) {
                    selectObjectById(vehicle.getId());
                }
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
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
        String finalMsg = msg;
        // The alert must be built and shown on the FX thread, because this callback may arrive on
        // another thread.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,
                    finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Writes the current table to a new temporary file named VehicleList…xlsx and opens it with
     * the desktop's default application. Any IOException is rethrown unchecked.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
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

    @Override
    public void editObject(Vehicle vehicle) {

    }

    @Override
    public void removeObject(Vehicle vehicle) {

    }

    @FXML
    public void handleCarrier(ActionEvent actionEvent) {
        // The dialog opens with the current carrier preselected. On OK the carrier filter is
        // replaced, but the list reloads only on the next search.
        CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(stage, carrier);
        dlg.showAndWait();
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

    @FXML
    public void handleSearchButton(ActionEvent actionEvent) {
        getList();
    }

    @Override
    public void setAllowEdition(boolean allow) {

    }

    /**
     * Resets every filter, including the carrier, and reloads the unfiltered list.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        tfBrand.setText("");
        tfStateNumber.setText("");
        carrier = null;
        tfCarrier.setText("");
        getList();
    }

    @Override
    public void handleSortChanged(List<String> sf) {
    }

}
