/*
 * Drives an employee list tab: it sends filtered, sorted and paged list requests to the server and
 * fills a model table from the replies. After init wires the tab, filter edits, sort changes and
 * edit dialogs all end in getList. Its reply comes back through responseDone, which tells requests
 * apart only by key, updates the paging state of DataScrollableController on the FX thread and
 * restores the selection by id. Export, delete and column settings use the same callback, and any
 * failed request goes to responseError, which shows an alert.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.PostEmployeeListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostEmployeeListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.EmployeeEditDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmployeeListController extends DataScrollableController<Employee> implements
        ContentTabController, NetworkCallback<Object>, TableSortListener, ModelTableController<Employee> {
    /**
     * Each request carries one of these keys and responseDone compares against them;
     * REQ_SAVE_MODELMETADATA has no branch there, so a successful settings save triggers nothing
     * further.
     */
    private static final String REQ_DELETE_EMPLOYEE = "employee_delete";
    private static final String REQ_EMPLOYEE_LIST = "employee_list";
    private static final String REQ_EMPLOYEE_LIST_EXPORT = "employee_list_export";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";

    private final Logger logger = LoggerFactory.getLogger(EmployeeListController.class);

    /**
     * Taken once from ModelMetaDataCache under "employee"; its model name drives the permission
     * checks and getModelMetadataName.
     */
    private final ModelMetaData modelMetaData;

    /**
     * Debounce state for applyFilter, guarded by timerSync because the scheduled task also clears
     * it from the timer thread.
     */
    private Timer filterChangeTimer;
    private TimerTask timerTask = null;
    private Object timerSync = new Object();
    /**
     * Starts null, so the first text change always passes the equality check in applyFilter and
     * schedules a reload.
     */
    private String oldFilterText = null;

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
    ModelTable<Employee> employeeListTable;

    private TabHolder tabHolder;
    private ContentTab contentTab;

    /**
     * Read from Session at construction and dereferenced without a null check, so a logged-in
     * session must exist before this controller is built.
     */
    private Employee currEmployee;

    private boolean permissionToEdit;
    private boolean permissionToAdd;


    /**
     * Both flags start false and become true only when the current employee has WRITE permission
     * on the employee model; only permissionToAdd is read later, in init.
     */
    public EmployeeListController() {
        this.modelMetaData = ModelMetaDataCache.getInstance().get("employee");
        this.currEmployee = Session.getInstance().getEmployee();
        permissionToEdit = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        permissionToAdd = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToAdd = true;
        }
    }


    /**
     * Reloads the current window at the same startRow and rowsCount with the table's current sort;
     * changedObjectNames is not read.
     */
    public void refreshContent(List<String> changedObjectNames) {
//TODO Зачем передан список измененных объектов
        getList(employeeListTable.getSort(), startRow, rowsCount);
    }


    @Override
    public void getList(List<String> order, int start, int count) {
        if (order == null || order.size() == 0) {
            order = employeeListTable.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        // The filter text is read at send time, so every reload, including paging and sort
        // changes, keeps the current filter.
        params.setFilter(tfFilter.getText());
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);
        PostEmployeeListRequest req = new PostEmployeeListRequest(params, this, REQ_EMPLOYEE_LIST);
        req.makeRequest();
    }


    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        super.setTable(employeeListTable);

        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                applyFilter();
            }
        });
        if (!permissionToAdd) {
            bnAdd.setVisible(false);
        }
        employeeListTable.setSortListener(this);
        // The table receives this controller, which as ModelTableController supplies editObject
        // and removeObject.
        employeeListTable.init(modelMetaData, this);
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
     * Linear search by id over the rows now loaded; if the employee is not in the new window,
     * nothing is selected by this method.
     */
    private void selectObjectById(UUID id) {
        ObservableList<Employee> rows = employeeListTable.getItems();
        for (Employee e : rows) {
            if (e.getId().equals(id)) {
                employeeListTable.getSelectionModel().select(e);
                return;
            }
        }
    }

    @Override
    public void responseDone(Object result, String reqKey) {
        if (reqKey.equals(REQ_EMPLOYEE_LIST)) {
            FilteredTableResponse<Employee> resp = (FilteredTableResponse<Employee>) result;
            ObservableList<Employee> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();
            // totalRows and startRow are set with the table and label changes on the FX thread.
            // Example: startRow 0, 50 rows loaded, 120 in total shows "1 - 50 from 120". An empty
            // result shows "0 - 0 from 0".
            Platform.runLater(() -> {
                totalRows = rowCount;
                startRow = resp.getStart();
                // The selection is captured before the items are replaced and restored by id
                // afterwards, because the old Employee object is not among the new rows.
                Employee e1 = employeeListTable.getSelectionModel().getSelectedItem();
                // The first visible index is saved for the scrolling base class before the rows
                // change.
                lastScrollIndex = employeeListTable.getFirstVisibleIndex();
                employeeListTable.getItems().clear();
                employeeListTable.setItems(rows);
                employeeListTable.refresh();
                employeeListTable.setCursor(Cursor.DEFAULT);

                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                lCountRows.setText(Translation.translate("common.browsing") + " "
                        + (totalRows > 0 ? startRow + 1 : 0) + " - "
                        + (startRow + loadedRows) + " "
                        + Translation.translate("common.from") + " " + totalRows);

                if (e1 != null) {
                    selectObjectById(e1.getId());
                }
                // Called after every list load, so the base class can react to scrolling over the
                // new window.
                addScrollBarListener();
            });
        }

        // A delete does not reload the list in this branch; it only sends the "employee" message
        // through the session's update endpoint.
        if (reqKey.equals(REQ_DELETE_EMPLOYEE)) {
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("employee");
            });
        }

        // The export builds a separate ModelTable with the same metadata so ExcelExporter writes
        // the same columns, writes it to a temporary .xlsx file and opens it with the desktop's
        // default application; I/O failures are rethrown unchecked.
        if (reqKey.equals(REQ_EMPLOYEE_LIST_EXPORT)) {
            FilteredTableResponse<Employee> resp = (FilteredTableResponse<Employee>) result;
            ObservableList<Employee> rows = FXCollections.observableArrayList(resp.getRows());
            ModelTable<Employee> tblExport = new ModelTable<>();
            tblExport.init(modelMetaData, this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);
            File file = null;
            try {
                file = File.createTempFile("EmployeeList", ".xlsx");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            if (file != null) {
                ExcelExporter.exportToExcel(file, tblExport);
                Desktop desktop = Desktop.getDesktop();
                try {
                    desktop.open(file);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * statusCode and reqKey are not read, so every failed request produces the same kind of alert.
     */
    @Override
    public void responseError(int statusCode, Exception e, String reqKey) {
        // e.getMessage() is expected to hold a JSON ServerResponse. A message that does not parse
        // is shown as it is.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(e.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException jsonEx) {
            resp = null;
        }
        String msg;

        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // The translated key is used as a format pattern with the data map as its
                    // single argument; for example a pattern "%s" with data {name=x} gives
                    // "{name=x}". If formatting throws, the bare translation is shown.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception ex) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // This branch runs when the message does not parse or parses to JSON null.
            if (e.getLocalizedMessage() == null && e.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                // The localized message is preferred, with the plain message as fallback.
                msg = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getMessage();
            }
        }
        String finalMsg = msg;
        // The alert is shown through runLater because the callback may arrive off the FX thread;
        // showAndWait blocks until it is dismissed.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }


    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedEmployee();
        }
        if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP ||
            ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }


    @FXML
    public void handleTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) {
            return;
        }
        if (employeeListTable.checkMouseEventOnHeader(ev)) {
            return;
        }
        editSelectedEmployee();
    }


    /**
     * Only the filter is set, with no order, start or count, so the export relies on
     * FilteredTableRequest defaults for those fields.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        FilteredTableRequest params = new FilteredTableRequest();
        params.setFilter(tfFilter.getText());
        PostEmployeeListExportRequest req = new PostEmployeeListExportRequest(params, this, REQ_EMPLOYEE_LIST_EXPORT);
        req.makeRequest();
    }


    /**
     * The dialog edits the table's own metadata object; listViewOnly and selectable are forced to
     * true and false while it is open and restored on both the OK and cancel paths, so the dialog
     * cannot change them.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = employeeListTable.getMetaData();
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
            // The rows are copied before init rebuilds the table and are added back afterwards;
            // each copy gets the original's change time set explicitly after the copy constructor.
            List<Employee> employees = new ArrayList<>();
            for (Employee employee : employeeListTable.getItems()) {
                employees.add(new Employee(employee));
                employees.get(employees.size() - 1).setChangeTime(employee.getChangeTime());
            }
            employeeListTable.init(md, this);
            employeeListTable.getItems().addAll(employees);
            employeeListTable.refresh();
            employeeListTable.updateWidth(employeeListTable.getWidth());

            employeeListTable.setCursor(Cursor.DEFAULT);
            // The new column settings are saved on the server only after OK; the reply has no
            // handler in responseDone.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }


    @Override
    public void editObject(Employee e) {
        if (e == null) {
            return;
        }
        EmployeeEditDialog dlg = new EmployeeEditDialog(tabHolder.getOwnerWindow(), e);
        dlg.showAndWait();
        if (dlg.getResult().getButtonData().getTypeCode().equals("O")) { //если нажата кнопка OK
            getList(employeeListTable.getSort(), startRow, rowsCount);
        }
    }


    @Override
    public void removeObject(Employee e) {
        if (e == null) {
            return;
        }
        AlertDialog alert;
        alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), e.getShortName()),
                                ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            DeleteEmployeeRequest req = new DeleteEmployeeRequest(e.getId(), this, REQ_DELETE_EMPLOYEE);
            req.makeRequest();
        }
    }


    private void editSelectedEmployee() {
        Employee e = employeeListTable.getSelectionModel().getSelectedItem();
        if (e != null) {
            editObject(e);
        }
    }


    /**
     * Opens the dialog for a new employee; no reload follows here, whatever the result.
     */
    public void handleAddButton(ActionEvent actionEvent) {
        EmployeeEditDialog dlg = new EmployeeEditDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
    }


    // Отложенный перезапрос списка с начала после изменения текста фильтра.
    private void applyFilter() {
        // The listener fires on every text change; an unchanged text, for example setText with the
        // same value, returns without scheduling anything.
        String filterText = tfFilter.getText();
        if (filterText.equals(oldFilterText)) {
            return;
        }
        oldFilterText = filterText;

        // Each change cancels the previous timer and task and schedules a new one for 500 ms, so
        // typing "abc" quickly sends one request for "abc" about 500 ms after the last keystroke.
        synchronized (timerSync) {
            if (filterChangeTimer != null) {
                filterChangeTimer.cancel();
                filterChangeTimer.purge();
                filterChangeTimer = null;
            }
            filterChangeTimer = new Timer();
            if (timerTask != null) {
                timerTask.cancel();
            }
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Paging resets to the first window of ROWS_PER_PAGE rows; this body runs on
                    // the timer thread, not the FX thread.
                    loadedRows = 0;
                    startRow = 0;
                    rowsCount = ROWS_PER_PAGE;
                    oldStartRow = startRow;
                    oldRowsCount = rowsCount;
                    getList(employeeListTable.getSort(), startRow, rowsCount);
                    synchronized (timerSync) {
                        // Only the newest task disposes of the timer, so a task superseded by a
                        // later change cannot cancel the timer that change created.
                        if (timerTask == this && filterChangeTimer != null) {
                            filterChangeTimer.cancel();
                            filterChangeTimer.purge();
                            filterChangeTimer = null;
                        }
                    }
                }
            };
            filterChangeTimer.schedule(timerTask, 500);
        }
    }

    @Override
    public void handleSortChanged(List<String> sortFields) {
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;
        getList(sortFields, startRow, rowsCount);
    }


    public void handleClearFilter(ActionEvent actionEvent) {
        // Setting the text fires the filter listener, so a non-empty filter schedules a reload
        // from the first row through applyFilter.
        tfFilter.setText("");
    }
}
