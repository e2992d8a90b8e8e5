/*
 * Shows product statuses in a JavaFX tab and handles searching, Excel export, column settings, a
 * saved search filter and add, edit and delete dialogs. The constructor reads the model metadata
 * and the employee's permissions. init prepares the table and asks the server for the saved
 * filter. The search button sets searchDown and calls getList, which posts the filter criteria.
 * Each server reply comes back through responseDone or responseError, keyed by one of the REQ_
 * constants, and its UI work is posted with Platform.runLater. The savedFilter, filteredRows and
 * searchDown fields carry state between these calls.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ProductStatus;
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
import com.ralderia.wms.wmsclient.net.request.DeleteProductStatusRequest;
import com.ralderia.wms.wmsclient.net.request.DeleteSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostProductStatusListRequest;
import com.ralderia.wms.wmsclient.net.request.PostSavedFilterRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.ProductStatusEditDialog;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductStatusListController implements ContentTabController, NetworkCallback, ModelTableController<ProductStatus> {
    /**
     * Request keys passed to every network request; responseDone and responseError compare against
     * them to decide which reply arrived.
     */
    private static final String REQ_PRODUCTSTATUS_LIST = "productstatus";
    private static final String REQ_PRODUCTSTATUD_DELETE = "productstatus_delete";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_SAVEDFILTER = "savedfilter";
    private static final String REQ_SAVE_SAVEDFILTER = "savedfilter_save";
    private static final String REQ_DELETE_SAVEDFILTER = "savedfilter_delete";
    private final Logger logger = LoggerFactory.getLogger(ProductStatusListController.class);
    /**
     * Metadata cached under "productstatus"; it sets up the table columns and supplies the id
     * under which the saved filter is stored and loaded.
     */
    private final ModelMetaData modelMetaData;

    public Stage getStage() {
        return stage;
    }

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
    private ModelTable<ProductStatus> productStatusModelTable;
    @FXML
    private TextField tfCode;

    @FXML
    private TextField tfName;

    /**
     * Rebuilt on every list reply; its size feeds the row-count label.
     */
    private FilteredList<ProductStatus> filteredRows;

    private TabHolder tabHolder;
    private ContentTab contentTab;

    private Employee currEmployee;
    private boolean permissionToEdit;
    private boolean permissionToAdd;
    private AbstractEditDialog stage;
    /**
     * Stays false until the search button is first pressed, so refreshContent does not load rows
     * the user never asked for.
     */
    private boolean searchDown = false;
    /**
     * Current saved filter, or null when none exists: set from the server reply in responseDone,
     * created on the first save and cleared on delete.
     */
    private SavedFilter savedFilter;




    /**
     * Session must already hold an employee and the metadata cache must contain "productstatus",
     * otherwise these calls fail with a NullPointerException. Both flags are granted by the same
     * WRITE permission.
     */
    public ProductStatusListController(){
        modelMetaData = ModelMetaDataCache.getInstance().get("productstatus");
        currEmployee = Session.getInstance().getEmployee();
        permissionToEdit = false;
        if(currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)){
            permissionToEdit = true;
        }
        permissionToAdd = false;
        if(currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)){
            permissionToAdd = true;
        }
    }
    /**
     * The changed names are not examined; a reload happens only after a search, and it reuses the
     * table's current sort.
     */
    public void refreshContent(List<String> changedObjectNames){
        if(searchDown)
            getList(productStatusModelTable.getSort());
    }

    /**
     * A null or empty order falls back to the table's sort. Blank text fields add no entry, so
     * with both fields empty the request carries no criteria. The rows arrive later in
     * responseDone under REQ_PRODUCTSTATUS_LIST.
     */
    public void getList(List<String> order){
        if(order == null || order.size()==0)
            order = productStatusModelTable.getSort();
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object>  filterMap = params.getFilterMap();
        if( !tfCode.getText().isBlank()){
            filterMap.put("code", tfCode.getText());
        }
        if( !tfName.getText().isBlank())
            filterMap.put("name", tfName.getText());
        params.setFilterMap(filterMap);
        params.setOrder(order);
        PostProductStatusListRequest req = new PostProductStatusListRequest(params,this, REQ_PRODUCTSTATUS_LIST);
        req.makeRequest();
    }

    /**
     * Runs after FXML injection, because it uses the injected button and table. The saved-filter
     * reply only fills the text fields; no search is started from here.
     */
    @Override
    public  void init(TabHolder tabHolder, ContentTab contentTab){
        this.tabHolder= tabHolder;
        this.contentTab = contentTab;
        if(!permissionToAdd)
            bnAdd.setVisible(false);
        productStatusModelTable.init(modelMetaData, this);
        productStatusModelTable.setCursor(Cursor.DEFAULT);

        GetSavedFilterRequest req = new GetSavedFilterRequest(modelMetaData.getId(),this, REQ_SAVEDFILTER);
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
     * Linear scan that selects the first row with a matching id; if none matches, the selection is
     * left as it is.
     */
    private void selectObjectById(UUID id){
        ObservableList<ProductStatus> rows = productStatusModelTable.getItems();
        for(ProductStatus ps:rows){
            if(ps.getId().equals(id)) {
                productStatusModelTable.getSelectionModel().select(ps);
                return;
            }
        }
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {
        if(reqKey.equals(REQ_SAVEDFILTER)){
            savedFilter = (SavedFilter) responseValue;
            if(savedFilter != null){
                // The saved map uses the keys "code" and "product_name", which fill tfCode and
                // tfName respectively.
                Map<String, Object>  filterMap = savedFilter.getFilterMap();
                Platform.runLater(() -> {
                    if(filterMap.get("code")!=null){
                        tfCode.setText(filterMap.get("code").toString());
                    }
                    if(filterMap.get("product_name")!=null){
                        tfName.setText(filterMap.get("product_name").toString());
                    }
                });
            }
        }
        // The save and delete branches only confirm success; the local savedFilter has already
        // been set or cleared by the button handlers.
        if(reqKey.equals(REQ_SAVE_SAVEDFILTER )) {
            Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                        Translation.translate("common.savefilter.success"), ButtonType.OK);
                info.showAndWait();
            });
        }
        if(reqKey.equals(REQ_DELETE_SAVEDFILTER)) {
            Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                        Translation.translate("common.deletesavefilter.success"), ButtonType.OK);
                info.showAndWait();
            });
        }
        if(reqKey.equals(REQ_PRODUCTSTATUS_LIST)){
            logger.debug("response work");
            FilteredTableResponse<ProductStatus> resp = ((FilteredTableResponse<ProductStatus>) responseValue);
            // The rows are wrapped in a FilteredList with no predicate, so every row shows, and
            // then in a SortedList so the table can sort them on the client.
            final ObservableList<ProductStatus> rows = FXCollections.observableArrayList(resp.getRows());

            filteredRows= new FilteredList<ProductStatus>(rows);
            final SortedList<ProductStatus> sortedRows = new SortedList<ProductStatus>(filteredRows);
            logger.debug(filteredRows.size()+"");
            Platform.runLater(() -> {
                // Read before the items are replaced, so the same status can be reselected by id
                // among the newly received objects.
                ProductStatus ps = productStatusModelTable.getSelectionModel().getSelectedItem();
                productStatusModelTable.setItems(sortedRows);
                // Produces "<browsing> 1 - n <from> n" for n rows, for example "1 - 5 … 5" for
                // five rows; an empty result gives " 0 - 0 … 0".
                lCountRows.setText( Translation.translate("common.browsing")+(filteredRows.size()>0?" 1":" 0")+" - "+filteredRows.size()+" "+Translation.translate("common.from")+" "+filteredRows.size());
                if(ps!=null){
                    selectObjectById(ps.getId());
                }
                productStatusModelTable.refresh();
                // Binding the comparator to the table makes clicks on column headers re-sort the
                // received rows locally.
                sortedRows.comparatorProperty().bind(productStatusModelTable.comparatorProperty());
                productStatusModelTable.setCursor(Cursor.DEFAULT);
            });


        }
        // A successful delete does not reload the list here; it only sends "productstatus" over
        // the session's update endpoint.
        if(REQ_PRODUCTSTATUD_DELETE.equals(reqKey)){
            Platform.runLater(()->{Session.getInstance().getUpdateClientEndpoint().sendMessage("productstatus");});

        }

    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // Tries to read the error message as a JSON ServerResponse. A non-JSON or null message
        // lands in the catch and leaves resp null.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            // not a server response body, fall back to the exception message
            resp = null;
        }
        String msg;
        if(resp!=null){
            if(resp.getData()!=null){
                try {
                    // The translated message key serves as a format template filled with the
                    // response data; if formatting throws, the plain translation is used.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                }
                catch (Exception e){
                 msg = Translation.translate(resp.getMessageKey());
                }
            }
            else
                msg = Translation.translate(resp.getMessageKey());
        }else{
            // Falls back to the exception's own text, preferring the localized form, and uses the
            // generic unknown-error key only when both are null.
            if(error.getLocalizedMessage()!=null || error.getMessage()!=null) {
                msg = error.getLocalizedMessage() != null ?
                        error.getLocalizedMessage() : error.getMessage();
            } else {
                msg = Translation.translate("error.server.unknown");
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
        // Enter opens the editor for the selected row, the same as a double click.
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedProductStatus();
        }
    }

    @FXML
    public void handleTableClick(MouseEvent ev) {

        // Single clicks only select. Clicks counted as two or more that land outside the header
        // open the selected status.
        if (ev.getClickCount() == 1) {
            return;
        }
        if (productStatusModelTable.checkMouseEventOnHeader(ev)) {
            return;
        }

        editSelectedProductStatus();
    }

    /**
     * Writes the table's current contents to a new temporary .xlsx file and opens it with the
     * desktop's default application. Failures to create or open the file are rethrown unchecked.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("ProductStatusList", ".xlsx");;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if(file != null) {
            ExcelExporter.exportToExcel(file, productStatusModelTable);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = productStatusModelTable.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        // The settings dialog always sees list-view-only on and selection off. The two original
        // flags are restored on both the OK and cancel paths.
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(),md);
        dlg.showAndWait();
        if(dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            // Copies of the current rows, with their change times, are kept so the table can be
            // re-initialised with the edited metadata and refilled without another list request.
            List<ProductStatus> productStatuses = new ArrayList<>();
            for (ProductStatus productStatus : productStatusModelTable.getItems()) {
                productStatuses.add(new ProductStatus(productStatus));
                productStatuses.get(productStatuses.size() - 1).setChangeTime(productStatus.getChangeTime());
            }

            productStatusModelTable.setItems(FXCollections.observableArrayList());
            productStatusModelTable.init(md, this);
            productStatusModelTable.getItems().addAll(productStatuses);
            productStatusModelTable.refresh();
            productStatusModelTable.updateWidth(productStatusModelTable.getWidth());
            productStatusModelTable.setCursor(Cursor.DEFAULT);

            // The edited column settings are sent to the server; no reply branch in responseDone
            // handles this key.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        }
        else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    public void handleSearchButton(ActionEvent actionEvent) {
        // Marks that a search has happened, which lets later refreshContent calls reload the list.
        searchDown= true;
        getList(productStatusModelTable.getSort());
    }

    public void handleSaveFilterButton(ActionEvent actionEvent) {
        // The first save creates the filter with a random id, and later saves send the same id
        // again. Only non-blank fields are stored, so an empty map is saved when both are blank.
        if(savedFilter == null) {
            savedFilter = new SavedFilter();
            savedFilter.setId(UUID.randomUUID());
        }
        Map<String, Object> filterMap = new HashMap<>();
        if( !tfCode.getText().isBlank()){
            filterMap.put("code", tfCode.getText());
        }
        if( !tfName.getText().isBlank())
            filterMap.put("product_name", tfName.getText());
        savedFilter.setModelMetaDataId(modelMetaData.getId());
        savedFilter.setFilterMap(filterMap);
        PostSavedFilterRequest req = new PostSavedFilterRequest(savedFilter, this, REQ_SAVE_SAVEDFILTER);
        req.makeRequest();
    }

    /**
     * Nothing happens when there is no saved filter. The field is cleared before the request, so
     * the next save creates a new filter with a fresh id; the text fields keep their values.
     */
    public void handleDeleteFilterButton(ActionEvent actionEvent) {
        if(savedFilter == null)
            return;
        DeleteSavedFilterRequest req = new DeleteSavedFilterRequest(savedFilter.getId(), this, REQ_DELETE_SAVEDFILTER);
        savedFilter = null;
        req.makeRequest();
    }

    @Override
    public void editObject(ProductStatus ps) {
        // Null is ignored. The dialog is modal, and the list is not reloaded here after it closes.
        if(ps == null)
            return;
        ProductStatusEditDialog dlg = new ProductStatusEditDialog(tabHolder.getOwnerWindow(), ps);
        dlg.showAndWait();
    }

    @Override
    public void removeObject(ProductStatus ps) {
        if(ps == null)
            return;
        // The status name is formatted into the translated confirmation text, and only a YES
        // answer sends the delete request.
        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), ps.getName()), ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if(ButtonType.YES.equals(alert.getResult())) {
            DeleteProductStatusRequest req = new DeleteProductStatusRequest(ps.getId(), this,REQ_PRODUCTSTATUD_DELETE);
            req.makeRequest();
        }
    }

    private void editSelectedProductStatus() {
        // Without a selected row, Enter or a double click does nothing.
        ProductStatus ps = productStatusModelTable.getSelectionModel().getSelectedItem();
        if(ps != null) {
            editObject(ps);
        }
    }

    public void handleAddButton(ActionEvent actionEvent) {
        // Opens the edit dialog with no existing status, which is how a new one is entered.
        ProductStatusEditDialog dlg = new ProductStatusEditDialog(tabHolder.getOwnerWindow(),null);
        dlg.showAndWait();
    }

    /**
     * Only empties the two fields; it neither runs a new search nor deletes the saved filter.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        tfCode.setText("");
        tfName.setText("");
    }
}
