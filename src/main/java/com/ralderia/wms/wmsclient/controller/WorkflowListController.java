/*
 * Drives a two-table tab where the upper table lists workflows and the lower one lists the steps
 * of the chosen workflow. init must run first: it binds both tables to their metadata and adds a
 * single-click handler. getWorkflowList sends a request whose reply comes back to responseDone,
 * tagged with a request key. A non-empty workflow reply fills the table on the FX thread, selects
 * the first row and sends the step request for it, so a reload cascades into a step reload. Double
 * click or Enter on a step opens a modal editor, and the export button writes the workflow table
 * to a temporary spreadsheet.
 */
package com.ralderia.wms.wmsclient.controller;

import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Step;
import com.ralderia.wms.common.model.Workflow;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetStepListWorkflowRequest;
import com.ralderia.wms.wmsclient.net.request.GetWorkflowListRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.StepEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

public class WorkflowListController implements ContentTabController, NetworkCallback<Object>, ModelTableController<Step> {

    /**
     * Request keys passed with each request and echoed back, letting responseDone tell the two
     * replies apart, since both requests report to this one callback.
     */
    private static final String REQ_WORKFLOW_LIST = "workflow_list";
    private static final String REQ_STEP_LIST_FOR_WORKFLOW = "step_list_for_workflow";

    private final ModelMetaData modelMetaDataWorkflow;
    private final ModelMetaData modelMetaDataStep;

    @FXML
    BorderPane tablePane;

    @FXML
    private Button bnExport;

    @FXML
    ModelTable<Workflow> workflowModelTable;
    private FilteredList<Workflow> workflowFilteredRows;

    @FXML
    ModelTable<Step> stepModelTable;
    private FilteredList<Step> stepFilteredRows;

    private TabHolder tabHolder;
    private ContentTab contentTab;

    private Employee currEmployee;
    private boolean permissionToEdit = false;
    private boolean permissionToAdd;

    /**
     * Reads both metadata entries from the shared cache and the logged-in employee from the
     * session, so a session employee must exist before construction. Both flags come from WRITE
     * permission on the step model.
     */
    public WorkflowListController() {
        modelMetaDataWorkflow = ModelMetaDataCache.getInstance().get("workflow");
        modelMetaDataStep = ModelMetaDataCache.getInstance().get("step_for_workflow");
        currEmployee = Session.getInstance().getEmployee();
        if(currEmployee.havePermission(modelMetaDataStep.getModelName(), EmployeePermissions.Permission.WRITE)){
            permissionToEdit = true;
        }
        permissionToAdd = false;
        if(currEmployee.havePermission(modelMetaDataStep.getModelName(), EmployeePermissions.Permission.WRITE)){
            permissionToAdd = true;
        }
    }

    public void refreshContent(List<String> changedObjectNames) {
        getWorkflowList();
    }

    public void getWorkflowList() {
        // Clears the rows before sending, so the table shows empty while the reply is pending. The
        // reply installs a fresh list rather than adding to this one.
        workflowModelTable.getItems().clear();
        GetWorkflowListRequest req = new GetWorkflowListRequest(this, REQ_WORKFLOW_LIST);
        req.makeRequest();
    }

    public void getStepList(UUID workflowId) {
        GetStepListWorkflowRequest req = new GetStepListWorkflowRequest(workflowId, this, REQ_STEP_LIST_FOR_WORKFLOW);
        req.makeRequest();
    }

    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        workflowModelTable.init(modelMetaDataWorkflow, this);
        stepModelTable.init(modelMetaDataStep, this);

        // Only single clicks reload steps. A click on empty space with nothing selected returns
        // early, so no request is sent.
        workflowModelTable.setOnMouseClicked(event -> {
            if (event.getClickCount() == 1) {
                Workflow wf = workflowModelTable.getSelectionModel().getSelectedItem();
                if (wf == null)
                    return;
                selectWorkflow();
            }
        });
    }

    @Override
    public boolean canBeClosed() {
        return true;
    }

    @Override
    public String getModelMetadataName() {
        return modelMetaDataWorkflow.getModelName();
    }

    private void selectObjectById(UUID id) {

    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {
        // The cast is unchecked; the request key alone determines whether the payload is a
        // workflow list or a step list.
        if (REQ_WORKFLOW_LIST.equals(reqKey)) {
            @SuppressWarnings("unchecked")
            List<Workflow> resp = (List<Workflow>) responseValue;
            ObservableList<Workflow> rows = FXCollections.observableArrayList(resp);
            // The filtered list is stored in a field because the FX-thread block below reads its
            // first element after this method has returned.
            workflowFilteredRows = new FilteredList<>(rows);
            SortedList<Workflow> sortedRows = new SortedList<>(workflowFilteredRows);

            // The rows, refresh, binding and selection are set on the FX thread.
            Platform.runLater(() -> {
                // The current selection is read before setItems replaces the list that the
                // selection points into.
                Workflow wf = workflowModelTable.getSelectionModel().getSelectedItem();
                workflowModelTable.setItems(sortedRows);
                workflowModelTable.refresh();

                // Binding the sorted list's comparator to the table's makes header clicks reorder
                // the rows; without it the SortedList would keep its source order.
                sortedRows.comparatorProperty().bind(workflowModelTable.comparatorProperty());

                workflowModelTable.setCursor(Cursor.DEFAULT);

                if (wf != null) {
                    selectObjectById(wf.getId());
                }

                // An empty reply leaves the step table showing whatever it held before. Otherwise
                // row 0 is selected and its steps are requested.
                if (workflowFilteredRows.size() > 0) {
                    workflowModelTable.getSelectionModel().select(0);
                    getStepList(workflowFilteredRows.get(0).getId());
                }
            });
        }
        if (REQ_STEP_LIST_FOR_WORKFLOW.equals(reqKey)) {
            @SuppressWarnings("unchecked")
            List<Step> resp = (List<Step>) responseValue;
            ObservableList<Step> rows = FXCollections.observableArrayList(resp);
            // Same pattern as the workflow branch: filtered list wraps the raw rows, sorted list
            // wraps that, and the sorted list is what the table displays.
            stepFilteredRows = new FilteredList<>(rows);
            SortedList<Step> sortedRows = new SortedList<>(stepFilteredRows);

            Platform.runLater(() -> {
                Step step = stepModelTable.getSelectionModel().getSelectedItem();
                stepModelTable.setItems(sortedRows);
                stepModelTable.refresh();

                sortedRows.comparatorProperty().bind(stepModelTable.comparatorProperty());

                stepModelTable.setCursor(Cursor.DEFAULT);

                if (step != null) {
                    selectObjectById(step.getId());
                }
            });
        }
    }

    @Override
    public void responseError(int status, String errorMessage, String reqKey) {
        // Runs for either request key but resets only the workflow table's cursor; the error
        // status and message are not shown.
        workflowModelTable.setCursor(Cursor.DEFAULT);
    }

    /**
     * Reads the selection again rather than receiving it, so it always loads steps for whatever
     * row is selected at call time.
     */
    private void selectWorkflow() {
        Workflow wf = workflowModelTable.getSelectionModel().getSelectedItem();
        if (wf != null) {
            getStepList(wf.getId());
        }
    }

    @FXML
    public void handleTableStepKeyPress(KeyEvent ev) {
        // Enter on the step table opens the same editor as a double click.
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedStep();
        }
    }

    @FXML
    public void handleTableStepClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) {
            // Ha tablén egyszeres kattintas... ne csináljon semmit
            return;
        }
        // Clicks on the header are ignored so that sorting by a column does not open the editor.
        if (workflowModelTable.checkMouseEventOnHeader(ev))
            return;
        editSelectedStep();
    }

    private void editSelectedStep() {
        Step s = stepModelTable.getSelectionModel().getSelectedItem();
        if (s != null) {
            editObject(s);
        }
    }

    /**
     * Creates a uniquely named file in the system temp directory, fills it from the workflow
     * table's current rows and opens it with the desktop's default handler for .xlsx. Any
     * IOException is rethrown unchecked.
     */
    public void handleExportWorkflowButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("WorkflowList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if(file != null){
            ExcelExporter.exportToExcel(file, workflowModelTable);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void editObject(Step step){
        if(step == null)
            return;
        // The dialog is owned by the tab holder's window; showAndWait blocks until it closes, and
        // the step list is not reloaded afterwards.
        StepEditDialog dlg = new StepEditDialog(tabHolder.getOwnerWindow(),step);
        dlg.showAndWait();
    }

    @Override
    public void removeObject(Step o) {

    }
}
