/*
 * Runs a JavaFX tab that lists delivery types, fetches rows from the server filtered by the code
 * and name fields, and lets the user edit, add, remove and export them. Each server call is sent
 * with one of the REQ_* keys and this object as callback, and responseDone or responseError later
 * branches on that key. Any change to the table or dialogs from those callbacks is posted with
 * Platform.runLater. init must run after the FXML fields are injected, since it sets up the table
 * and asks for the saved filter, whose reply prefills the search fields. The savedFilter,
 * searchDown and filteredRows fields carry state between the handlers and the callbacks.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.DeliveryType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.config.SavedFilter;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteDeliveryTypeRequest;
import com.ralderia.wms.wmsclient.net.request.DeleteSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.PostDeliveryTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostSavedFilterRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.DeliveryTypeEditDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class DeliveryTypeListController implements ContentTabController, NetworkCallback, ModelTableController<DeliveryType> {
    /**
     * Request keys that route each asynchronous reply to its branch in responseDone; each must be
     * unique among the six.
     */
    private static final String REQ_DELIVERYTYPE_LIST = "deliverytype_list";
    private static final String REQ_DELIVERYTYPE_DELETE = "deliverytype_delete";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_SAVEDFILTER = "savedfilter";
    private static final String REQ_SAVE_SAVEDFILTER = "savedfilter_save";
    private static final String REQ_DELETE_SAVEDFILTER = "savedfilter_delete";

    private final ModelMetaData modelMetaData;

    @FXML
    private BorderPane tablePane;
    @FXML
    Button bnAdd;
    @FXML
    private Button bnSaveFilter;
    @FXML
    private Button bnDeleteSaveFilter;
    @FXML
    private Button bnSearch;
    @FXML
    private Button bnExport;
    @FXML
    private Label lCountRows;

    @FXML
    private ModelTable<DeliveryType> deliveryTypeModelTable;
    @FXML
    private TextField tfCode;
    @FXML
    private TextField tfName;

    private FilteredList<DeliveryType> filteredRows;
    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee;
    private boolean permissionToEdit;
    private boolean permissionToAdd;

    /**
     * Owner window for error alerts in responseError; it is also what getStage returns.
     */
    private AbstractEditDialog stage;

    public Stage getStage() {
        return stage;
    }

    /**
     * Set by the first search, so that refreshContent reloads only a list the user has already
     * asked for.
     */
    private boolean searchDown = false;
    /**
     * Filter loaded from or saved to the server for this model; null means none exists yet, and
     * saving then creates one with a fresh id.
     */
    private SavedFilter savedFilter;

    /**
     * Reads the "deliverytype" metadata from the cache and the session's employee, so both must
     * already be loaded. Both permission flags are set from the same WRITE permission.
     */
    public DeliveryTypeListController() {

        modelMetaData = ModelMetaDataCache.getInstance().get("deliverytype");

        currEmployee = Session.getInstance().getEmployee();
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE))
            permissionToEdit = true;

        permissionToAdd = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE))
            permissionToAdd = true;
    }

    /**
     * The names of changed objects are not checked; any refresh re-runs the current search with
     * the table's present sort, and does nothing before the first search.
     */
    public void refreshContent(List<String> changedObjectNames) {

        if (searchDown)
            getList(deliveryTypeModelTable.getSort());
    }

    /**
     * A null or empty order falls back to the table's sort. Blank fields are left out of the
     * filter map, so with both fields empty every delivery type is requested. The rows arrive
     * later in responseDone under REQ_DELIVERYTYPE_LIST.
     */
    public void getList(List<String> order) {

        if (order == null || order.size() == 0)
            order = deliveryTypeModelTable.getSort();

        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        if (!tfCode.getText().isBlank())
            filterMap.put("code", tfCode.getText());
        if (!tfName.getText().isBlank())
            filterMap.put("name", tfName.getText());
        params.setFilterMap(filterMap);
        params.setOrder(order);

        PostDeliveryTypeListRequest request = new PostDeliveryTypeListRequest(params, this, REQ_DELIVERYTYPE_LIST);
        request.makeRequest();
    }

    /**
     * Hides the add button for employees without write permission. The saved-filter request
     * answers under REQ_SAVEDFILTER.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {

        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        if (!permissionToAdd) {
            bnAdd.setVisible(false);
        }

        deliveryTypeModelTable.init(modelMetaData, this);
        deliveryTypeModelTable.setCursor(Cursor.DEFAULT);

        GetSavedFilterRequest req = new GetSavedFilterRequest(modelMetaData.getId(), this, REQ_SAVEDFILTER);
        req.makeRequest();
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
     * Matches by id rather than by reference, because each list reply holds new row objects; if no
     * row has the id, the selection is left as it is.
     */
    private void selectObjectById(UUID id) {
        ObservableList<DeliveryType> rows = deliveryTypeModelTable.getItems();
        for (DeliveryType dt : rows) {
            if (dt.getId().equals(id)) {
                deliveryTypeModelTable.getSelectionModel().select(dt);
                return;
            }
        }
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {

        // The name field is read back from the "product_name" key, which is the key
        // handleSaveFilterButton writes it under.
        if (reqKey.equals(REQ_SAVEDFILTER)) {
            savedFilter = (SavedFilter) responseValue;
            if (savedFilter != null) {
                Map<String, Object> filterMap = savedFilter.getFilterMap();
                Platform.runLater(() -> {
                    if (filterMap.get("code") != null)
                        tfCode.setText(filterMap.get("code").toString());

                    if (filterMap.get("product_name") != null)
                        tfName.setText(filterMap.get("product_name").toString());
                });
            }
        }
        if (reqKey.equals(REQ_SAVE_SAVEDFILTER)) {

            Platform.runLater(() -> {

                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, Translation.translate("common.savefilter.success"), ButtonType.OK);
                info.showAndWait();
            });

        }
        if (reqKey.equals(REQ_DELETE_SAVEDFILTER)) {
            Platform.runLater(() -> {

                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, Translation.translate("common.deletesavefilter.success"), ButtonType.OK);
                info.showAndWait();
            });
        }
        if (reqKey.equals(REQ_DELIVERYTYPE_LIST)) {

            // Rows are wrapped in a FilteredList inside a SortedList, and the SortedList's
            // comparator is bound to the table's, so clicking a column header re-sorts the rows on
            // the client without a new request.
            FilteredTableResponse<DeliveryType> resp = (FilteredTableResponse<DeliveryType>) responseValue;
            ObservableList<DeliveryType> rows = FXCollections.observableArrayList(resp.getRows());
            filteredRows = new FilteredList(rows);
            SortedList<DeliveryType> sortedRows = new SortedList<>(filteredRows);

            Platform.runLater(() -> {
                // The selection is read before setItems replaces the rows, so the same delivery
                // type can be selected again by id afterwards.
                DeliveryType dt = deliveryTypeModelTable.getSelectionModel().getSelectedItem();
                deliveryTypeModelTable.setItems(sortedRows);
                if (dt != null) {
                    selectObjectById(dt.getId());
                }

                // Shows all rows as one range: 7 rows give "<browsing> 1 - 7 <from> 7", and 0 rows
                // give " 0 - 0 ... 0".
                lCountRows.setText(Translation.translate("common.browsing") + (filteredRows.size() > 0 ? " 1" : " 0") + " - " + filteredRows.size() + " " + Translation.translate("common.from") + " " + filteredRows.size());
                deliveryTypeModelTable.refresh();
                sortedRows.comparatorProperty().bind(deliveryTypeModelTable.comparatorProperty());
                deliveryTypeModelTable.setCursor(Cursor.DEFAULT);
            });
        }

        if (REQ_DELIVERYTYPE_DELETE.equals(reqKey)) {
            Platform.runLater(() -> {
                // After a delete, the change is announced only as the model name "deliverytype"
                // through the session's update endpoint; the table is not reloaded here.
                Session.getInstance().getUpdateClientEndpoint().sendMessage("deliverytype");
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {

        // Servers may put a JSON ServerResponse in the exception message; if the message is null
        // or cannot be parsed, resp stays null and the plain exception text is used.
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
        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // The translated text is used as a format pattern with the response data as
                    // its single argument; if formatting throws, the unformatted translation is
                    // shown instead.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }

            } else {
                msg = Translation.translate(resp.getMessageKey());
            }

        } else {
            // Prefers the localized message, then the raw message, and uses a generic translated
            // error only when both are null.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }

        }

        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });

    }

    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedDeliveryType();
        }
    }

    @FXML
    public void handleTableClick(MouseEvent ev) {
        // Single clicks only select a row; a double click opens the editor, except on the column
        // header, where it is ignored.
        if (ev.getClickCount() == 1) {
            return;
        }

        if (deliveryTypeModelTable.checkMouseEventOnHeader(ev)) {
            return;
        }
        editSelectedDeliveryType();
    }

    /**
     * Writes the table's current contents to a new temporary .xlsx file and opens it with the
     * desktop's default application; an IOException from creating or opening the file is rethrown
     * unchecked.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("DeliveryType", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, deliveryTypeModelTable);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * For the settings dialog, the metadata is shown as list-view-only and not selectable. The
     * original two flags are put back whether the dialog is confirmed or cancelled.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = deliveryTypeModelTable.getMetaData();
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

            // Each row is copied and its change time is set from the source row, so the rows can
            // be put back into the table after init rebuilds it with the new metadata.
            List<DeliveryType> deliveryTypes = new ArrayList<>();
            for (DeliveryType deliveryType : deliveryTypeModelTable.getItems()) {
                deliveryTypes.add(new DeliveryType(deliveryType));
                deliveryTypes.get(deliveryTypes.size() - 1).setChangeTime(deliveryType.getChangeTime());
            }

            // Replacing the items with a plain list drops the sorted and filtered wrapper;
            // filteredRows no longer backs the table until the next list reply.
            deliveryTypeModelTable.setItems(FXCollections.observableArrayList());
            deliveryTypeModelTable.init(md, this);
            deliveryTypeModelTable.getItems().addAll(deliveryTypes);
            deliveryTypeModelTable.refresh();
            deliveryTypeModelTable.updateWidth(deliveryTypeModelTable.getWidth());
            deliveryTypeModelTable.setCursor(Cursor.DEFAULT);

            // The new column settings are saved to the server only after the table has been
            // rebuilt locally.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();

        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        getList(deliveryTypeModelTable.getSort());

    }

    /**
     * Reuses the id of a loaded filter, or makes a random one the first time. Only non-blank
     * fields are stored, so with both fields empty the saved filter map is empty.
     */
    public void handleSaveFilterButton(ActionEvent actionEvent) {

        if (savedFilter == null) {
            savedFilter = new SavedFilter();
            savedFilter.setId(UUID.randomUUID());
        }
        Map<String, Object> filterMap = new HashMap<>();
        if (!tfCode.getText().isBlank())
            filterMap.put("code", tfCode.getText());
        if (!tfName.getText().isBlank())
            filterMap.put("product_name", tfName.getText());

        savedFilter.setModelMetaDataId(modelMetaData.getId());
        savedFilter.setFilterMap(filterMap);

        PostSavedFilterRequest req = new PostSavedFilterRequest(savedFilter, this, REQ_SAVE_SAVEDFILTER);
        req.makeRequest();

    }

    /**
     * Does nothing when no filter is loaded. The field is cleared before the request is sent, so a
     * later save creates a filter with a new id.
     */
    public void handleDeleteFilterButton(ActionEvent actionEvent) {

        if (savedFilter == null)
            return;
        DeleteSavedFilterRequest req = new DeleteSavedFilterRequest(savedFilter.getId(), this, REQ_DELETE_SAVEDFILTER);
        savedFilter = null;
        req.makeRequest();
    }

    /**
     * Opens a modal edit dialog for the row and blocks until it closes; a null row is ignored.
     */
    @Override
    public void editObject(DeliveryType dt) {
        if (dt == null) {
            return;
        }

        DeliveryTypeEditDialog dlg = new DeliveryTypeEditDialog(tabHolder.getOwnerWindow(), dt);
        dlg.showAndWait();
    }

    @Override
    public void removeObject(DeliveryType dt) {
        if (dt == null) {
            return;
        }

        // The confirmation text is the translated pattern formatted with the row's name; only an
        // explicit YES sends the delete request, and its reply is handled under
        // REQ_DELIVERYTYPE_DELETE.
        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, String.format(Translation.translate("confirm.delete"), dt.getName()), ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (ButtonType.YES.equals(alert.getResult())) {
            DeleteDeliveryTypeRequest req = new DeleteDeliveryTypeRequest(dt.getId(), this, REQ_DELIVERYTYPE_DELETE);
            req.makeRequest();
        }
    }

    private void editSelectedDeliveryType() {
        DeliveryType dt = deliveryTypeModelTable.getSelectionModel().getSelectedItem();
        if (dt != null) {
            editObject(dt);
        }
    }

    public void handleAddButton(ActionEvent actionEvent) {
        // Passing null opens the edit dialog for a new delivery type rather than an existing one.
        DeliveryTypeEditDialog dlg = new DeliveryTypeEditDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
    }

    /**
     * Clears only the fields; the table keeps its rows until the next search or refresh runs
     * without filters.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        tfCode.setText("");
        tfName.setText("");
    }
}
