/*
 * Drives a JavaFX tab that lists quality records in a table. The tab holder calls init to bind the
 * table to the "quality" metadata, and refreshContent fetches the list asynchronously. Network
 * replies arrive in responseDone and are told apart by their request key. List results are pushed
 * to the table and the row-count label on the FX thread, while a finished delete sends a "quality"
 * change message through the session endpoint. Edits and deletions go through modal dialogs, and
 * export writes the table to a temporary spreadsheet that the desktop's default application opens.
 */
package com.ralderia.wms.wmsclient.controller;

import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Quality;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteQualityRequest;
import com.ralderia.wms.wmsclient.net.request.GetQualitiesListRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.QualityEditDiallog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

public class QualityListController implements ContentTabController,
        NetworkCallback<Object>, ModelTableController<Quality> {

    /**
     * Each outgoing request is tagged with one of these keys so that responseDone can tell which
     * reply it is handling.
     */
    private static final String REQ_QUALITY_LIST = "quality_list";
    private static final String REQ_QUALITY_DELETE = "quality_delete";
    private final ModelMetaData modelMetaData = ModelMetaDataCache.getInstance().get("quality");

    @FXML
    private Button bnExport;

    @FXML
    private Label lCountRows;

    @FXML
    public ModelTable<Quality> tblQualityList;

    private TabHolder tabHolder;
    private ContentTab contentTab;

    private Employee currEmployee;
    private boolean permissionToEdit = false;
    private boolean permissionToAdd;

    /**
     * The edit permission is fixed once, from the session employee at construction time; if the
     * session has no employee, the call below throws a NullPointerException.
     */
    public QualityListController() {
        currEmployee = Session.getInstance().getEmployee();
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)){
            permissionToEdit = true;
        }
    }

    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        // tblQualityList is injected by FXML, so init must run after the view is loaded; the table
        // receives this controller as its edit and remove callback.
        tblQualityList.init(modelMetaData, this);
    }

    /**
     * The changed names are ignored, so every refresh reloads the whole list.
     */
    public void refreshContent(List<String> changedObjectNames) {
        getQualityList();
    }

    private void getQualityList() {
        GetQualitiesListRequest req = new GetQualitiesListRequest(this, REQ_QUALITY_LIST);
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

    @Override
    public void editObject(Quality q) {
        QualityEditDiallog dlg = new QualityEditDiallog(tabHolder.getOwnerWindow(), q);
        dlg.showAndWait();
    }

    @Override
    public void removeObject(Quality q) {
        if (q == null){
            return;
        }
        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, String.format(Translation.translate("confirm.delete"), q.getName()), ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        // Only an explicit YES sends the delete; any other dialog result leaves the record
        // untouched.
        if (ButtonType.YES.equals(alert.getResult())) {
            DeleteQualityRequest req = new DeleteQualityRequest(q.getId(), this, REQ_QUALITY_DELETE);
            req.makeRequest();
        }
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {
        if (REQ_QUALITY_LIST.equals(reqKey)) {
            List<Quality> qualities = (List<Quality>) responseValue;
            // Table and label changes are queued with Platform.runLater so they run on the FX
            // thread rather than the thread delivering the reply.
            ObservableList<Quality> rows = FXCollections.observableArrayList(qualities);

            Platform.runLater(()->{
                tblQualityList.setItems(rows);
                // For 12 rows the label reads browsing, " 1 - 12", then from, then 12; for an
                // empty list it reads " 0 - 0" followed by from and 0.
                this.lCountRows.setText(Translation.translate("common.browsing") +
                        ((rows.size()>0)? " 1" : " 0") +
                        " - "+rows.size() + " " + Translation.translate("common.from") + " " + rows.size() );
                tblQualityList.refresh();
                tblQualityList.setCursor(Cursor.DEFAULT);
            });
            // Returning here keeps a list reply from also being checked against the delete key.
            return;
        }
        if (REQ_QUALITY_DELETE.equals(reqKey)){
            Platform.runLater( ()->{
                Session.getInstance().getUpdateClientEndpoint().sendMessage("quality");
            });
        }
    }

    @Override
    public void responseError(int status, String errorMessage, String reqKey) {
        // Any failed request only restores the cursor; no message is shown and the table keeps its
        // previous rows.
        Platform.runLater(() -> tblQualityList.setCursor(Cursor.DEFAULT));
    }

    public void handleAddButton(ActionEvent actionEvent) {
        // Passes null to editObject instead of a selected row.
        editObject(null);
    }

    public void handleTableKeyPress(KeyEvent ev) {
        // Enter on a selected row opens the same editor as a double click; with no selection it
        // does nothing.
        if (ev.getCode().equals(KeyCode.ENTER)){
            Quality q = tblQualityList.getSelectionModel().getSelectedItem();
            if (q!=null){
                editObject(q);
            }
        }
    }

    public void handleTableClick(MouseEvent ev) {
        // Single clicks are ignored, so only a double click opens the editor.
        if (ev.getClickCount() == 1) {
            return;
        }
        // Clicks on the column header are filtered out so that they never open the editor.
        if (tblQualityList.checkMouseEventOnHeader(ev)) {
            return;
        }
        Quality q = tblQualityList.getSelectionModel().getSelectedItem();
        if (q!=null){
            editObject(q);
        }
    }

    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            // createTempFile picks a unique name; an IOException is rethrown unchecked and escapes
            // the button handler.
            file = File.createTempFile("QualityList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null)
        {
            ExcelExporter.exportToExcel(file, tblQualityList);

            Desktop desktop = Desktop.getDesktop();

            try {
                // Desktop.open hands the .xlsx file to whatever application the system associates
                // with it.
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

        }
    }
}
