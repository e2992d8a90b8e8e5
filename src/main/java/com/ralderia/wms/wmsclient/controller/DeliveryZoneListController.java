/*
 * JavaFX controller for the delivery zone list tab: it loads the zones through an asynchronous
 * request, shows them in a ModelTable, filters them by the tfFilter text and opens dialogs to add,
 * edit or delete a zone. Each request passes this controller and a request key, and responseDone
 * or responseError branches on that key when the answer arrives. The loaded rows sit in a
 * FilteredList wrapped in a SortedList whose comparator is bound to the table's, so the filter and
 * column sorting work on the same rows. filteredRows is null until the first list response, and UI
 * changes made from callbacks are posted with Platform.runLater.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.DeliveryZone;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteDeliveryZoneRequest;
import com.ralderia.wms.wmsclient.net.request.GetDeliveryZoneListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.DeliveryZoneEditDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;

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

public class DeliveryZoneListController implements ContentTabController, NetworkCallback<Object>, ModelTableController<DeliveryZone> {
    /**
     * Request keys passed with each request; responseDone and responseError compare against them
     * to tell which request finished.
     */
    private final static String REQ_DELIVERY_ZONE_LIST = "delivery_zone_list";
    private final static String REQ_DELIVERY_ZONE_DELETE = "delivery_zone_delete";
    private final static String REQ_SAVE_MODELMETADATA = "modelmetadata_save";

    /**
     * Read from the cache when the controller is constructed, and the constructor immediately uses
     * its model name, so the cache must already hold "delivery_zone" by then.
     */
    private final ModelMetaData modelMetaData = ModelMetaDataCache.getInstance().get("delivery_zone");
    @FXML
    BorderPane tablePane;
    @FXML
    Button bnAdd;
    @FXML
    Button bnExport;
    @FXML
    Label lCountRows;
    @FXML
    public TextField tfFilter;
    @FXML
    ModelTable<DeliveryZone> deliveryZoneListTable;
    /**
     * Stays null until the first list response or a settings change builds it; the filter listener
     * returns early while it is null.
     */
    private FilteredList<DeliveryZone> filteredRows;
    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee = Session.getInstance().getEmployee();
    private boolean permissionToEdit = false;
    private boolean permissionToAdd;


    public DeliveryZoneListController() {
        // Both flags come from the same WRITE permission on this model's name.
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        permissionToAdd = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToAdd = true;
        }

    }

    /**
     * changedObjectNames is ignored; every refresh requests the whole list again.
     */
    public void refreshContent(List<String> changedObjectNames) {
        getDeliveryZoneList();
    }

    public void getDeliveryZoneList() {
        // The answer arrives later in responseDone under REQ_DELIVERY_ZONE_LIST.
        GetDeliveryZoneListRequest request = new GetDeliveryZoneListRequest(this, REQ_DELIVERY_ZONE_LIST);
        request.makeRequest();
    }

    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        // Relies on the FXML fields being injected already, since it attaches listeners to
        // tfFilter and the table.
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (filteredRows == null) {
                    return;
                }
                filteredRows.setPredicate(applyFilter());
                // Both the upper bound and the total are the filtered size, so five matching rows
                // show "1 - 5 from 5" and no match shows "0 - 0 from 0".
                lCountRows.setText(Translation.translate("common.browsing") + (filteredRows.size() > 0 ? " " + 1 : " " + 0) +
                        " - " + filteredRows.size() +
                        " " + Translation.translate("common.from") + " " + filteredRows.size());

            }
        });

        if (!permissionToAdd) {
            bnAdd.setVisible(false);
        }

        // Passes this controller as the ModelTableController, so the table can call editObject and
        // removeObject.
        deliveryZoneListTable.init(modelMetaData, this);
        deliveryZoneListTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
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


    private void selectObjectById(UUID id) {
        // Deferred to the FX thread so it runs after setItems; matching is by id because the
        // reloaded list holds new objects, not the previously selected instance.
        Platform.runLater(() -> {
            ObservableList<DeliveryZone> rows = deliveryZoneListTable.getItems();
            for (DeliveryZone deliveryZone : rows) {
                if (deliveryZone.getId().equals(id)) {
                    deliveryZoneListTable.getSelectionModel().select(deliveryZone);
                    break;
                }
            }
        });
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {
        if (REQ_DELIVERY_ZONE_LIST.equals(reqKey)) {
            // The response value is cast unchecked to a list of zones.
            List<DeliveryZone> deliveryZones = (List<DeliveryZone>) responseValue;
            ObservableList<DeliveryZone> rows = FXCollections.observableArrayList(deliveryZones);
            // The filter is built from the current tfFilter text, so a reload keeps whatever the
            // user has typed.
            filteredRows = new FilteredList<>(rows, applyFilter());
            SortedList<DeliveryZone> sortedRows = new SortedList<>(filteredRows);
            Platform.runLater(() -> {
                // The selection is captured before setItems swaps the rows, so it can be restored
                // by id afterwards.
                DeliveryZone dz = deliveryZoneListTable.getSelectionModel().getSelectedItem();
                deliveryZoneListTable.setItems(sortedRows);
                lCountRows.setText(Translation.translate("common.browsing") + (filteredRows.size() > 0 ? " " + 1 : " " + 0) +
                        " - " + filteredRows.size() +
                        " " + Translation.translate("common.from") + " " + filteredRows.size());

                deliveryZoneListTable.refresh();
                // Binding the comparator makes column-header sorting apply to the new SortedList.
                sortedRows.comparatorProperty().bind(deliveryZoneListTable.comparatorProperty());
                deliveryZoneListTable.setCursor(Cursor.DEFAULT);
                if (dz != null) {
                    selectObjectById(dz.getId());
                }
            });
        }
        if (REQ_DELIVERY_ZONE_DELETE.equals(reqKey)) {
            // The row is not removed locally; the model name is sent over the session's update
            // endpoint instead.
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("delivery_zone");
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // The error message is first parsed as a JSON ServerResponse; a JsonProcessingException
        // leaves resp null.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;

        try {
            // a message that is not a server response falls back to the plain error text below
            if (error.getMessage() != null) {
                resp = (ServerResponse<LinkedHashMap>) om.readValue(error.getMessage(),
                        ServerResponse.class);
            }

        } catch (JsonProcessingException e) {
            resp = null;
        }
        String msg;
        // Message order: the server's translated messageKey formatted with its data, or
        // unformatted if there is no data or formatting throws; otherwise the localized message,
        // then the raw message, then the generic unknown-error key.
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else
                msg = Translation.translate(resp.getMessageKey());
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null) {
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }

        String finalMsg = msg;
        // Shown with runLater because the callback may run off the FX thread.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg,
                    ButtonType.OK);
            alert.showAndWait();
        });
    }

    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedDeliveryZone();
        }
    }

    @FXML
    public void handleTableClick(MouseEvent ev) {
        // A single click only selects; a double click edits the selection unless it landed on the
        // header.
        if (ev.getClickCount() == 1) {
            return;
        }

        if (deliveryZoneListTable.checkMouseEventOnHeader(ev)) {
            return;
        }

        editSelectedDeliveryZone();
    }

    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            // Exports to a new temporary .xlsx file and opens it with the desktop's default
            // application; I/O failures are rethrown unchecked.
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

    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = deliveryZoneListTable.getMetaData();

        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        // The dialog always sees listViewOnly true and selectable false; both original values are
        // restored whether the user confirms or cancels.
        md.setListViewOnly(true);
        md.setSelectable(false);

        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();

        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            List<DeliveryZone> deliveryZoneList = new ArrayList<>();
            // Copies the unfiltered source rows, so rows hidden by the filter survive the rebuild;
            // the change time is set again on each copy from its source.
            for (DeliveryZone deliveryZone : filteredRows != null ? filteredRows.getSource() : deliveryZoneListTable.getItems()) {
                deliveryZoneList.add(new DeliveryZone(deliveryZone));
                deliveryZoneList.get(deliveryZoneList.size() - 1).setChangeTime(deliveryZone.getChangeTime());
            }
            // The table is emptied before re-init, and the copies are then added to the table's
            // own list, which becomes the new FilteredList source.
            deliveryZoneListTable.setItems(FXCollections.observableArrayList());
            deliveryZoneListTable.init(md, this);
            deliveryZoneListTable.getItems().addAll(deliveryZoneList);
            filteredRows = new FilteredList<>(deliveryZoneListTable.getItems(), applyFilter());
            SortedList<DeliveryZone> sortedRows = new SortedList<>(filteredRows);
            deliveryZoneListTable.setItems(sortedRows);
            sortedRows.comparatorProperty().bind(deliveryZoneListTable.comparatorProperty());
            deliveryZoneListTable.refresh();
            deliveryZoneListTable.updateWidth(deliveryZoneListTable.getWidth());
            deliveryZoneListTable.setCursor(Cursor.DEFAULT);

            // responseDone has no branch for this key, so a successful save does nothing further,
            // while a failure shows the error dialog.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    @Override
    public void editObject(DeliveryZone deliveryZone) {
        // The edit dialog is modal; nothing here reloads the list after it closes.
        if (deliveryZone == null) return;
        DeliveryZoneEditDialog dlg = new DeliveryZoneEditDialog(tabHolder.getOwnerWindow(), deliveryZone);
        dlg.showAndWait();
    }

    @Override
    public void removeObject(DeliveryZone deliveryZone) {
        if (deliveryZone == null) return;
        // The delete request is sent only if the user answers YES.
        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, String.format(Translation.translate("confirm.delete"), deliveryZone.getName()), ButtonType.YES, ButtonType.NO);
        alert.showAndWait();

        if (ButtonType.YES.equals(alert.getResult())) {
            DeleteDeliveryZoneRequest req = new DeleteDeliveryZoneRequest(deliveryZone.getId(), this, REQ_DELIVERY_ZONE_DELETE);
            req.makeRequest();
        }
    }

    private void editSelectedDeliveryZone() {
        DeliveryZone deliveryZone = deliveryZoneListTable.getSelectionModel().getSelectedItem();
        if (deliveryZone != null) {
            editObject(deliveryZone);
        }
    }

    public void handleAddButton(ActionEvent actionEvent) {
        // A null zone opens the dialog for creating a new one.
        DeliveryZoneEditDialog dlg = new DeliveryZoneEditDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
    }

    /**
     * Empty text matches every row; otherwise the text is lowercased, % becomes .* and parentheses
     * are escaped, so "ab%" turns into "ab.*" and matches "abc". If the result is still an invalid
     * regex, the raw text is quoted and each % becomes \E.*\Q, so "a[%" becomes "\Qa[\E.*\Q\E".
     * matches() needs the whole code or name to match, so "ab" without % does not match "abc".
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
            searchStr = searchStr.replaceAll("%", ".*");

            searchStr = searchStr.replace("(", "\\(");
            searchStr = searchStr.replace(")", "\\)");
            try {
                Pattern.compile(searchStr);
            } catch (PatternSyntaxException e) {
                searchStr = Pattern.quote(tfFilter.getText().toLowerCase()).replace("%", "\\E.*\\Q");
            }
            String finalSearchStr = searchStr;
            predicate = new Predicate<DeliveryZone>() {
                public boolean test(DeliveryZone deliveryZone) {
                    // The pattern is compiled again for each row the filter tests.
                    Pattern p = Pattern.compile(finalSearchStr);
                    Matcher m = p.matcher(deliveryZone.getCode().toLowerCase());
                    boolean res = m.matches();
                    m = p.matcher(deliveryZone.getName().toLowerCase());
                    res |= m.matches();
                    return res;
                }
            };
        }
        return predicate;
    }

    public void handleClearFilter(ActionEvent actionEvent) {
        // Setting empty text fires the tfFilter listener, which resets the predicate to match all
        // rows and updates the count label.
        tfFilter.setText("");
    }
}
