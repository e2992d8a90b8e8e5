/*
 * A dialog controller that loads the delivery zones from the server into a table, lets the user
 * narrow them with a text filter and returns the chosen zone. getDeliveryZoneList sends an
 * asynchronous request tagged with REQ_DELIVERY_ZONE_LIST. responseDone wraps the result in a
 * filtered list, then a sorted list, installs it in the table on the FX thread and restores the
 * previous selection by id. Each change to tfFilter swaps the predicate of filteredRows through
 * applyFilter. handleSave and handleClose cast the stage given to init to ResultableDialog, set OK
 * or CANCEL and close it.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.DeliveryZone;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetDeliveryZoneListRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ResultableDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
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
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class DeliveryZoneChoiceController implements EditController, NetworkCallback<Object>, TableSortListener,
        ModelTableController<DeliveryZone> {
    private Stage stage;

    /**
     * Request key; responseDone and responseError receive it back and use it to tell this response
     * apart from others.
     */
    private static final String REQ_DELIVERY_ZONE_LIST = "delivery_zone_list";

    /**
     * Looked up once, under "delivery_zone_choice", when the controller is built, and handed to
     * the table in init.
     */
    private final ModelMetaData modelMetaData;

    /**
     * Stays null until handleSave runs; handleSave assigns whatever the table has selected at that
     * moment.
     */
    private DeliveryZone selectedDeliveryZone = null;

    @FXML
    BorderPane tablePane;

    @FXML
    public TextField tfFilter;

    @FXML
    ModelTable<DeliveryZone> deliveryZoneListTable;

    /**
     * Null until the first responseDone, and each response replaces it, so the filter listener
     * always updates the list currently in the table.
     */
    private FilteredList<DeliveryZone> filteredRows;

    @FXML
    public Button bnChoice;
    @FXML
    public Button bnClose;

    private TabHolder tabHolder;
    private ContentTab contentTab;

    private Employee currEmployee;

    /**
     * Returns null if the dialog was closed through handleClose before any save.
     */
    public DeliveryZone getSelectedDeliveryZone() {
        return selectedDeliveryZone;
    }

    public DeliveryZoneChoiceController() {
        modelMetaData = ModelMetaDataCache.getInstance().get("delivery_zone_choice");
    }

    public void refreshContent() {
        getDeliveryZoneList();
    }

    /**
     * The result comes back asynchronously through responseDone or responseError with the request
     * key.
     */
    public void getDeliveryZoneList() {
        GetDeliveryZoneListRequest request = new GetDeliveryZoneListRequest(this, REQ_DELIVERY_ZONE_LIST);
        request.makeRequest();
    }

    public void init(Stage stage) {
        this.stage = stage;

        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Each text change builds a new predicate and applies it to the list that
                // responseDone created, once it exists.
                if (filteredRows != null) {
                    filteredRows.setPredicate(applyFilter());
                }
            }
        });

        deliveryZoneListTable.init(modelMetaData, this);

        deliveryZoneListTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->{
            });
    }

    public boolean canBeClosed() {
        return true;
    }

    /**
     * Queued with runLater after the runLater in responseDone that installs the new items, so the
     * FX thread runs this search on the new rows. The first row with an equal id is selected; if
     * the zone is no longer in the list, nothing is selected.
     */
    private void selectObjectById(UUID id) {
        Platform.runLater(() -> {
                ObservableList<DeliveryZone> rows = deliveryZoneListTable.getItems();
                for (DeliveryZone deliveryZone : rows) {
                    if (deliveryZone.getId().equals(id)) {
                        deliveryZoneListTable.getSelectionModel().select(deliveryZone);
                        return;
                    }
                }
            });
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        // With nothing selected the dialog stays open and no result is set.
        selectedDeliveryZone = deliveryZoneListTable.getSelectionModel().getSelectedItem();
        if (selectedDeliveryZone != null) {
            ((ResultableDialog) stage).setResult(ButtonType.OK);
            stage.close();
        }
    }

    @Override
    public void handleClose() {
        ((ResultableDialog) stage).setResult(ButtonType.CANCEL);
        stage.close();
    }

    @Override
    public Stage getStage() { return null; }

    @Override
    public void responseDone(Object responseValue, String reqKey) {
        if (REQ_DELIVERY_ZONE_LIST.equals(reqKey)) {
            // Unchecked cast; the list request is expected to deliver a list of DeliveryZone.
            List<DeliveryZone> deliveryZones = (List<DeliveryZone>) responseValue;

            ObservableList<DeliveryZone> rows = FXCollections.observableArrayList(deliveryZones);
            // Built with the current filter text, so a refresh keeps the rows the user has already
            // narrowed down.
            filteredRows = new FilteredList<>(rows, applyFilter());
            // Its comparator is bound to the table's comparator below, so clicking a column header
            // sorts the filtered rows.
            SortedList<DeliveryZone> sortedRows = new SortedList<>(filteredRows);

            // Read before the items are replaced, so the selection can be restored by id
            // afterwards.
            DeliveryZone dz = deliveryZoneListTable.getSelectionModel().getSelectedItem();

            // Table changes run on the FX thread, because the response may arrive on another
            // thread.
            Platform.runLater(() -> {
                    deliveryZoneListTable.setItems(sortedRows);
                    deliveryZoneListTable.refresh();
                    sortedRows.comparatorProperty().bind(deliveryZoneListTable.comparatorProperty());
                    deliveryZoneListTable.updateWidth(deliveryZoneListTable.getWidth());
                    deliveryZoneListTable.setCursor(Cursor.DEFAULT);
                });

            if (dz != null) {
                selectObjectById(dz.getId());
            }
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // The error message is parsed as a JSON ServerResponse, and text that does not parse
        // falls back to the exception's own message. A translated message key is formatted with the response
        // data. If formatting throws, the unformatted translation is shown instead.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // With a null message no parsing is attempted, so resp stays null and the fallback
            // branches choose the text.
            if (error.getMessage() != null) {
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            }
        } catch (JsonProcessingException e) {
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
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null) {
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }

        // An effectively final copy, so the lambda can capture it.
        String finalMsg = msg;
        Platform.runLater(() -> {
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
                alert.showAndWait();
            });
    }

    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            // The temp file gets a generated name part and the .xlsx suffix. After export it is
            // opened with the desktop's default application, and I/O failures are rethrown
            // unchecked.
            file = File.createTempFile("DeliveryZoneList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, deliveryZoneListTable);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void editObject(DeliveryZone deliveryZone) {
        // not used
    }

    @Override
    public void removeObject(DeliveryZone deliveryZone) {
        // not used
    }

    /**
     * Builds the predicate that filteredRows uses. Empty text accepts every row. Otherwise the
     * text is lower-cased, split on '%' and each piece is quoted literally, with ".*" placed
     * between pieces. The whole code or the whole name must match. Example: "a%b" gives
     * \Qa\E.*\Qb\E, which matches "axyb" but not "axybz". Text without '%' must equal the field
     * exactly. Splitting with -1 keeps trailing empty pieces, so "ab%" becomes a prefix match.
     */
    private Predicate applyFilter() {
        Predicate predicate = null;
        String searchStr = tfFilter.getText();
        if ("".equals(searchStr)) {
            predicate = new Predicate<DeliveryZone>() {
                public boolean test(DeliveryZone deliveryZone) {
                    return true;
                }
            };
        } else {
            searchStr = searchStr.toLowerCase();
            // '%' is a wildcard, everything else is matched literally
            String[] parts = searchStr.split("%", -1);
            StringBuilder patternBuilder = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    patternBuilder.append(".*");
                }
                patternBuilder.append(Pattern.quote(parts[i]));
            }
            searchStr = patternBuilder.toString();
            String finalSearchStr = searchStr;
            predicate = new Predicate<DeliveryZone>() {
                public boolean test(DeliveryZone deliveryZone) {
                    // Match code and name in lower case against the pattern
                    Pattern p = Pattern.compile(finalSearchStr);
                    Matcher m = p.matcher(deliveryZone.getCode().toLowerCase());
                    boolean res = m.matches();
                    m = p.matcher(deliveryZone.getName().toLowerCase());
                    // OR-ing the two results keeps the row if either the code or the name matches.
                    res |= m.matches();
                    return res;
                }
            };
        }

        return predicate;
    }

    public void handleClearFilter(ActionEvent actionEvent) {
        // Setting the text fires the tfFilter listener, which resets the predicate to accept every
        // row.
        tfFilter.setText("");
    }

    @Override public void setAllowEdition(boolean allow) {
        // not used
    }

    @Override public void handleSortChanged(List<String> sortFields) {
        // not used
    }
}
