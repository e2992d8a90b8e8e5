/*
 * Shows a paged, filterable and sortable employee list so the user can pick one employee and post
 * a prepared permission list onto them. init wires the filter field, sort listener and key
 * handler, then loads the first page. Every load goes through getList, which posts the filter,
 * order and paging window with this controller as callback and a request key. responseDone and
 * responseError tell the list reply from the save reply by that key. The paging counters
 * (startRow, rowsCount, loadedRows, totalRows) are shared between the timer thread, the network
 * callbacks and the FX thread.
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
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostEmployeeListRequest;
import com.ralderia.wms.wmsclient.net.request.PostEmployeePermissionsRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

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
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmployeeListForPermissionsController extends DataScrollableController<Employee> implements NetworkCallback<Object>, TableSortListener, ModelTableController<Employee> {
    private static final String          REQ_EMPLOYEE_LIST = "employee_list";
    private static final String          REQ_SAVE_PERMISSIONS = "save_employee_permissions";
    /**
     * Recreated on every filter change and dropped once replaced or once its task has run, so one
     * delayed reload is pending at a time; guarded by timerSync together with timerTask.
     */
    private              Timer           filterChangeTimer;
    private              TimerTask       timerTask   = null;
    private              Object          timerSync   = new Object();
    /**
     * Last filter text acted on; it starts null so the first change always schedules a reload,
     * while setting the same text again is ignored.
     */
    private              String          oldFilterText = null;
    private final Logger logger = LoggerFactory.getLogger(EmployeeListForPermissionsController.class);
    @FXML
    public TextField                  tfFilter;

    @FXML
    public ModelTable<Employee> tblEmployee;

    private        FilteredList<Employee> filteredRows;
    private        Stage                  stage;
    /**
     * Resolved once from the shared metadata cache under a fixed key when the controller is
     * constructed, before init runs.
     */
    private final  ModelMetaData          modelMetaData   = ModelMetaDataCache.getInstance().get("employee_list_for_copy_permissions");
    /**
     * Caller's permission list; handleSave attaches this exact list to whichever employee is
     * selected.
     */
    private        List<EmployeePermissions> permissions;

    /**
     * Needs the FXML fields injected first, since it uses tfFilter and tblEmployee; it ends by
     * requesting the current page with the table's sort.
     */
    public void init(Stage stage, List<EmployeePermissions> permissions) {
        this.stage = stage;
        this.permissions = permissions;
        setTable(tblEmployee);

        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                applyFilter();
            }
        });

        tblEmployee.setSortListener(this);
        tblEmployee.init(modelMetaData, this);

        tblEmployee.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                // Only the vertical navigation keys (arrows, keypad arrows, page up and page down)
                // go to handleScroll; every other key is left to the table.
                if (event.getCode() == KeyCode.UP  ||  event.getCode() == KeyCode.KP_UP  ||  event.getCode() == KeyCode.PAGE_UP
                        ||  event.getCode() == KeyCode.DOWN  ||  event.getCode() == KeyCode.KP_DOWN  ||  event.getCode() == KeyCode.PAGE_DOWN) {
                    handleScroll();
                }
            }
        });

        tblEmployee.updateWidth(tblEmployee.getWidth());
        refreshContent();
    }

    @Override
    public void editObject(Employee object) {
    }

    @Override
    public void removeObject(Employee object) {
    }

    public void refreshContent() {
        // Reloads the current window rather than returning to row 0, so a refresh keeps the user's
        // place.
        getList(tblEmployee.getSort(), startRow, rowsCount);
    }

    @Override
    public void getList(List<String> order, int start, int count) {
        // Callers may pass null or an empty list; the table's own sort is used instead.
        if (order == null  ||  order.size() == 0) {
            order = tblEmployee.getSort();
        }

        FilteredTableRequest params = new FilteredTableRequest();
        // The filter is read when the request is built, so a delayed filter task sends whatever
        // text is in the field when it fires.
        params.setFilter(tfFilter.getText());
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);

        // The reply comes back to responseDone or responseError tagged with REQ_EMPLOYEE_LIST,
        // which separates it from the save reply.
        PostEmployeeListRequest req = new PostEmployeeListRequest(params, this, REQ_EMPLOYEE_LIST);
        req.makeRequest();
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_EMPLOYEE_LIST)) {
            FilteredTableResponse<Employee> resp = (FilteredTableResponse<Employee>) resultInstance;
            ObservableList<Employee> rows = FXCollections.observableArrayList(resp.getRows());
            // Full count of matching rows on the server, unlike loadedRows, which is only this
            // page's size.
            int rowCount = resp.getFullCount();

            Platform.runLater(() -> {
                totalRows = rowCount;
                // изъять для надежности текущей строки
                Employee e = tblEmployee.getSelectionModel().getSelectedItem();

                // Captured before clear(), while the old rows still decide which index is first
                // visible.
                lastScrollIndex = tblEmployee.getFirstVisibleIndex();

                tblEmployee.getItems().clear();
                tblEmployee.setItems(rows);
                tblEmployee.refresh();
                tblEmployee.setCursor(Cursor.DEFAULT);
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));

                // Reselects by id because the reloaded rows are new objects; if that employee is
                // not in the new page, nothing ends up selected.
                if (e != null) {
                    selectObjectById(e.getId());
                }
                addScrollBarListener();
            });
        }

        // On a successful save an "employee" message goes out over the session's update endpoint
        // and the dialog closes; the reply body is not read.
        if (reqKey.equals(REQ_SAVE_PERMISSIONS)) {
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("employee");
                stage.close();
            });
        }
    }

    /**
     * Tries to parse the exception message as a JSON ServerResponse; if that works, the message
     * key is translated and, when data is present, formatted with the data as the single argument,
     * so a translation "Employee %s not found" yields that text with the data's string form. A
     * formatting failure falls back to the plain translation.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        String msg;

        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            if (error.getMessage() != null) {
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            }
        } catch (JsonProcessingException e) {
            // not a server response, fall back to the exception message
            resp = null;
        }

        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            }
            else {
                msg = Translation.translate(resp.getMessageKey());
            }
        }
        else {
            // Plain exceptions show their localized message, then their raw message, and the
            // translated "error.server.unknown" only when both are null.
            msg = ((error.getLocalizedMessage() == null  &&  error.getMessage() == null) ? Translation.translate("error.server.unknown") :
                    (error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage()));
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Scans only the rows currently loaded and selects the first id match.
     */
    private void selectObjectById(UUID id) {
        ObservableList<Employee> rows = tblEmployee.getItems();
        for (Employee e : rows) {
            if (e.getId().equals(id)) {
                tblEmployee.getSelectionModel().select(e);
                return;
            }
        }
    }

    /**
     * Debounces typing: each change cancels the pending timer and task and schedules a new task
     * 500 ms later, so typing "ann" within half a second sends one request for "ann".
     */
    private void applyFilter() {
        String filterText = tfFilter.getText();
        if (filterText.equals(oldFilterText)) {
            return; // ничего не изменилось
        }
        oldFilterText = filterText;

        synchronized (timerSync) {
            if (filterChangeTimer != null) {
                filterChangeTimer.cancel();
                filterChangeTimer.purge();
                filterChangeTimer = null;
            }

            // A cancelled java.util.Timer cannot schedule again, so a new one is created each
            // time.
            filterChangeTimer = new Timer();
            if (timerTask != null) {
                timerTask.cancel();
            }
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // A new filter changes the result set, so paging restarts at row 0 with one
                    // page of ROWS_PER_PAGE rows.
                    loadedRows = 0;
                    startRow = 0;
                    rowsCount = ROWS_PER_PAGE;
                    oldStartRow = startRow;
                    oldRowsCount = rowsCount;
                    getList(tblEmployee.getSort(), startRow, rowsCount);
                    synchronized (timerSync) {
                        // The task releases its timer only if it is still the current task, so a
                        // timer started by a later keystroke keeps running.
                        if (timerTask == this && filterChangeTimer != null) {
                            filterChangeTimer.cancel();
                            filterChangeTimer.purge();
                            filterChangeTimer = null;
                        }
                    }
                }
            };
            filterChangeTimer.schedule(timerTask, 500L);
        }
    }

    public void handleClearFilter(ActionEvent actionEvent) {
        // The empty text fires the text listener, so clearing goes through the same delayed reload
        // as typing.
        tfFilter.setText("");
    }

    /**
     * Does nothing without a selection; otherwise it replaces the selected employee's permissions
     * with the caller's list and posts that employee, and responseDone closes the dialog.
     */
    public void handleSave(ActionEvent actionEvent) {
        Employee e = tblEmployee.getSelectionModel().getSelectedItem();
        if (e == null) {
            return;
        }
        e.setPermissions(permissions);

        PostEmployeePermissionsRequest req = new PostEmployeePermissionsRequest(e, this, REQ_SAVE_PERMISSIONS);
        req.makeRequest();
    }

    public void handleClose(ActionEvent actionEvent) {
        stage.close();
    }

    @Override
    public void handleSortChanged(List<String> sortFields) {
        // A new sort restarts paging at the first page, as a filter change does, and sends the new
        // fields directly.
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;
        getList(sortFields, startRow, rowsCount);
    }
}
