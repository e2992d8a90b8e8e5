/*
 * Shows product groups in a JavaFX table tab, filters them by text, and opens dialogs to add, edit
 * or delete them. A list request answers in responseDone, which wraps the rows in a FilteredList
 * and a SortedList bound to the table's comparator; the filter field later swaps only the
 * predicate on that FilteredList. A finished delete is not reloaded here but announced through the
 * session's update endpoint, and refreshContent fetches the whole list again. Any failed request
 * is shown in an alert, using a JSON ServerResponse when the error message holds one. init must
 * run first, because it stores the tab holder whose window owns every dialog.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ProductGroup;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteProductGroupRequest;
import com.ralderia.wms.wmsclient.net.request.GetProductGroupAllListRequest;
import com.ralderia.wms.wmsclient.net.request.GetProductGroupListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.ProductGroupEditDialog;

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

public class ProductGroupListController implements ContentTabController, NetworkCallback<Object>, ModelTableController<ProductGroup> {

    /**
     * Keys passed with each request and compared in responseDone to tell which call finished; only
     * the two list keys and the delete key get a branch there.
     */
    private static final String REQ_PRODUCTGROUP_LIST = "productgroup_list";
    private static final String REQ_PRODUCTGROUP_ALL_LIST = "productgroup_all_list";
    private static final String REQ_PRODUCTGROUP_DELETE = "productgroup_delete";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";

    /**
     * Looked up once per controller; its model name drives both permission checks and
     * getModelMetadataName.
     */
    private final ModelMetaData modelMetaData = ModelMetaDataCache.getInstance().get("productgroup");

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
    ModelTable<ProductGroup> productGroupListTable;

    /**
     * Stays null until the first list response arrives, which is why the filter listener and the
     * settings handler check for null.
     */
    private FilteredList<ProductGroup> filteredRows;
    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee;
    private boolean permissionToEdit;
    private boolean permissionToAdd;

    /**
     * Needs an employee in the session at construction time; both flags come from the same WRITE
     * check on the model name.
     */
    public ProductGroupListController() {
        currEmployee = Session.getInstance().getEmployee();
        permissionToEdit = false;
        if(currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE))
            permissionToEdit = true;
        permissionToAdd = false;
        if(currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE))
            permissionToAdd = true;
    }

    /**
     * The changed names are ignored and the full list is requested again.
     */
    public void refreshContent(List<String> changedObjectNames) {
        getProductGroupList();
    }

    /**
     * Uses its own key, but responseDone treats both list keys the same way.
     */
    public void getProductGroupAllList() {
        GetProductGroupAllListRequest req = new GetProductGroupAllListRequest(this, REQ_PRODUCTGROUP_ALL_LIST);
        req.makeRequest();
    }

    public void getProductGroupList() {
        GetProductGroupListRequest req = new GetProductGroupListRequest(this, REQ_PRODUCTGROUP_LIST);
        req.makeRequest();
    }

    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        // A fresh predicate is built from the current text on every change; the counter uses the
        // filtered size three times, so 3 matches read "browsing 1 - 3 from 3" and none reads " 0
        // - 0 from 0".
        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (filteredRows == null) {
                    return;
                }
                filteredRows.setPredicate(applyFilter());
                lCountRows.setText(Translation.translate("common.browsing") +
                        (filteredRows.size() > 0 ? " 1" : " 0") + " - " + filteredRows.size() + " " +
                        Translation.translate("common.from") + " " + filteredRows.size());
            }
        });
        // Without WRITE permission the Add button is hidden.
        if(permissionToAdd == false)
            bnAdd.setVisible(false);

        productGroupListTable.init(modelMetaData, this);
        productGroupListTable.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> {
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
     * Reloads create new row objects, so a selection is restored by comparing ids with a linear
     * scan, stopping at the first match.
     */
    private void selectObjectById(UUID id) {
        ObservableList<ProductGroup> rows = productGroupListTable.getItems();
        for(ProductGroup pg:rows) {
            if(pg.getId().equals(id)) {
                productGroupListTable.getSelectionModel().select(pg);
                break;
            }
        }
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {
        if (REQ_PRODUCTGROUP_LIST.equals(reqKey) || REQ_PRODUCTGROUP_ALL_LIST.equals(reqKey)) {
            // Unchecked cast; the list requests are expected to deliver a List of ProductGroup.
            List<ProductGroup> groups = (List<ProductGroup>) responseValue;
            ObservableList<ProductGroup> rows = FXCollections.observableArrayList(groups);
            filteredRows = new FilteredList<>(rows, applyFilter());
            SortedList<ProductGroup> sortedRows = new SortedList<>(filteredRows);

            // The outer block reads the current selection before the nested block replaces the
            // items; the nested block is queued behind the rest of the outer one, so the refresh
            // and the comparator binding happen before the sorted list reaches the table.
            Platform.runLater(() -> {
                ProductGroup pg = productGroupListTable.getSelectionModel().getSelectedItem();
                Platform.runLater(() -> {
                    productGroupListTable.setItems(sortedRows);
                    lCountRows.setText(Translation.translate("common.browsing") +
                            (filteredRows.size() > 0 ? " 1" : " 0") + " - " + filteredRows.size() + " " +
                            Translation.translate("common.from") + " " + filteredRows.size());
                    if(pg != null) {
                        selectObjectById(pg.getId());
                    }
                });
                productGroupListTable.refresh();

                sortedRows.comparatorProperty().bind(productGroupListTable.comparatorProperty());
                productGroupListTable.setCursor(Cursor.DEFAULT);
            });
        }
        // After a delete the tab does not reload itself; it sends the model name through the
        // session's update endpoint.
        if (REQ_PRODUCTGROUP_DELETE.equals(reqKey)) {
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("productgroup");
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        // A null or non-JSON message ends up in the catch and is shown as plain text below.
        try {
            // The error message is expected to hold a JSON ServerResponse; if it does not parse,
            // it is shown as it is.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }

        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // The translated message key is used as a format string with the response data
                    // as its single argument; if formatting throws, the bare translation is shown.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // Falls back from localized message to plain message, and to a translated
            // unknown-server-error text when both are null.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        // Effectively final copy so the FX-thread lambda can capture it.
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                    Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @FXML
    public void handleTableKeyPress(final KeyEvent ev) {
        // Enter opens the selected row in the edit dialog.
        if(ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedProductGroup();
        }
    }

    @FXML
    public void handleTableClick(MouseEvent ev) {
        // Single clicks only select; a double click opens the editor unless it landed on the
        // header, where clicks sort columns.
        if(ev.getClickCount() == 1) {
            return;
        }
        if(productGroupListTable.checkMouseEventOnHeader(ev)){
            return;
        }
        editSelectedProductGroup();
    }

    /**
     * The list-view and selectable flags are forced for the settings dialog and restored on both
     * OK and cancel. On OK the rows are copied, the table is re-initialised with the new metadata,
     * the filter and sort chain is rebuilt, and the metadata is saved to the server.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = productGroupListTable.getMetaData();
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
            List<ProductGroup> productGroupList = new ArrayList<>();
            // The FilteredList's source holds every row, so rows hidden by the current filter
            // survive the rebuild; before any load the table items are used instead.
            for(ProductGroup productGroup : filteredRows != null ? filteredRows.getSource() : productGroupListTable.getItems()) {
                productGroupList.add(new ProductGroup(productGroup));
                // The change time is set on each copy from its source row.
                productGroupList.get(productGroupList.size() - 1).setChangeTime(productGroup.getChangeTime());
            }
            // The table is emptied before init and refilled after it; its own items list then
            // becomes the source of the new FilteredList.
            productGroupListTable.setItems(FXCollections.observableArrayList());
            productGroupListTable.init(md, this);
            productGroupListTable.getItems().addAll(productGroupList);
            filteredRows = new FilteredList<>(productGroupListTable.getItems(), applyFilter());
            SortedList<ProductGroup> sortedRows = new SortedList<>(filteredRows);
            productGroupListTable.setItems(sortedRows);
            sortedRows.comparatorProperty().bind(productGroupListTable.comparatorProperty());
            productGroupListTable.refresh();
            productGroupListTable.updateWidth(productGroupListTable.getWidth());
            productGroupListTable.setCursor(Cursor.DEFAULT);
            // Success has no branch in responseDone and passes silently; a failure reaches
            // responseError.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            // A new temporary .xlsx file is created per export and opened in the desktop's default
            // application; I/O failures are rethrown unchecked.
            file = File.createTempFile("ProductGroupList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, productGroupListTable);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void editObject(ProductGroup pg) {
        // A null row is ignored; the dialog is modal.
        if(pg==null) {
            return;
        }
        ProductGroupEditDialog dlg = new ProductGroupEditDialog(tabHolder.getOwnerWindow(), pg);
        dlg.showAndWait();
    }

    @Override
    public void removeObject(ProductGroup pg) {
        if(pg == null) {
            return;
        }

        // The group's name is formatted into the translated confirmation text, and only YES sends
        // the delete request by id.
        final AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), pg.getName()),
                ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if(ButtonType.YES.equals(alert.getResult())) {
            final DeleteProductGroupRequest req = new DeleteProductGroupRequest(pg.getId(), this, REQ_PRODUCTGROUP_DELETE);
            req.makeRequest();
        }
    }


    private void editSelectedProductGroup() {
        // Does nothing when no row is selected.
        ProductGroup pg = productGroupListTable.getSelectionModel().getSelectedItem();
        if(pg != null) {
            editObject(pg);
        }
    }

    public void handleAddButton(ActionEvent actionEvent) {
        // A null group opens the dialog for a new product group.
        ProductGroupEditDialog dlg = new ProductGroupEditDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
    }

    private Predicate applyFilter() {
        Predicate predicate = null;
        String searchStr = tfFilter.getText();
        // Empty text yields a predicate that keeps every row.
        if("".equals(searchStr)) {
            predicate = new Predicate<ProductGroup>() {
                @Override
                public boolean test(ProductGroup group) {
                    return true;
                }
            };
        } else {
            searchStr = searchStr.toLowerCase();
            // match the text literally, '%' acts as a wildcard
            searchStr = Pattern.quote(searchStr).replace("%", "\\E.*\\Q");
            final String finalSearchStr = searchStr;
            predicate = new Predicate<ProductGroup>() {
                @Override
                public boolean test(ProductGroup group) {
                    // The pattern is compiled again for every row tested.
                    Pattern p = Pattern.compile(finalSearchStr);
                    Matcher m = p.matcher(group.getCode().toLowerCase());
                    boolean res = m.matches();
                    m = p.matcher(group.getName().toLowerCase());
                    // A row is kept when either its code or its name matches in full.
                    res |= m.matches();
                    return res;
                }
            };
        }
        return predicate;
    }

    public void handleClearFilter(ActionEvent actionEvent) {
        // Setting empty text fires the filter listener, which shows all rows again.
        tfFilter.setText("");
    }
}
