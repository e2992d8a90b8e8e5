/*
 * Controls a dialog for picking one employee from a server-side list that is filtered, sorted and
 * paged. Typing in the filter field is debounced by a timer, while sort changes go straight
 * through. Both reset paging to the first page and call getList, which posts the filter, order and
 * row range. responseDone replaces the table rows on the JavaFX thread, restores the previous
 * selection by id and updates the paging counters shared with the DataScrollableController base
 * class. Choosing closes with OK and leaves the employee in selectedEmployee; closing sets CANCEL.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostEmployeeListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ResultableDialog;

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
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmployeeChoiceController extends DataScrollableController<Employee> implements EditController, NetworkCallback<Object>,
        TableSortListener, ModelTableController<Employee> {
    private Stage stage;
    private static final String REQ_EMPLOYEE_LIST = "employee_list";

    private final Logger logger = LoggerFactory.getLogger(EmployeeChoiceController.class);

    /**
     * Debounce state for the filter field, guarded by timerSync because the timer task also clears
     * it from the timer's own thread.
     */
    private Timer filterChangeTimer;
    private TimerTask timerTask = null;
    private Object timerSync = new Object();
    /**
     * Last filter text acted on; starts null so the first change always triggers a reload.
     */
    private String oldFilterText = null;

    private final ModelMetaData modelMetaData;

    /**
     * Set by handleSave and read by the caller after the dialog closes with OK.
     */
    private Employee selectedEmployee = null;

    public Employee getSelectedEmployee() {
        return selectedEmployee;
    }

    @FXML
    public TextField tfFilter;
    @FXML
    public ModelTable<Employee> tblEmployee;
    @FXML
    public Button bnChoice;
    @FXML
    public Button bnClose;

    public EmployeeChoiceController() {
        // Column metadata comes from a shared cache under a fixed key and is handed to the table
        // in init.
        modelMetaData = ModelMetaDataCache.getInstance().get("employee_list_for_copy_permissions");
    }

    /**
     * Must run after FXML injection; stage must be a ResultableDialog because handleSave and
     * handleClose cast it.
     */
    public void init(Stage stage) {
        this.stage = stage;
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
                // Vertical navigation keys, including keypad and page keys, are passed to the
                // inherited handleScroll so moving through rows by keyboard is handled like
                // scrolling.
                if (event.getCode() == KeyCode.UP || event.getCode() == KeyCode.KP_UP || event.getCode() == KeyCode.PAGE_UP ||
                    event.getCode() == KeyCode.DOWN || event.getCode() == KeyCode.KP_DOWN || event.getCode() == KeyCode.PAGE_DOWN) {
                    EmployeeChoiceController.this.handleScroll();
                }
            }
        });
    }

    /**
     * Each text change restarts a 500 ms timer, so only the last change in a burst reaches the
     * server; e.g. typing abc quickly cancels the tasks for a and ab, and one request for abc goes
     * out 500 ms after the last key.
     */
    private void applyFilter() {
        String filterText = tfFilter.getText();
        if (filterText.equals(oldFilterText)) {
            return;
        }
        oldFilterText = filterText;

        // The old timer and task are cancelled before new ones are created, so at most one reload
        // is pending.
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
                    // A new filter changes the result set, so paging restarts at row 0 with one
                    // page of ROWS_PER_PAGE rows and the old-position fields are reset to match.
                    EmployeeChoiceController.this.loadedRows = 0;
                    EmployeeChoiceController.this.startRow = 0;
                    EmployeeChoiceController.this.rowsCount = ROWS_PER_PAGE;
                    EmployeeChoiceController.this.oldStartRow = EmployeeChoiceController.this.startRow;
                    EmployeeChoiceController.this.oldRowsCount = EmployeeChoiceController.this.rowsCount;
                    getList(tblEmployee.getSort(), startRow, rowsCount);

                    synchronized (timerSync) {
                        // Only the task that is still current tears the timer down; if a newer
                        // change has replaced it, that newer timer is left running.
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
        // Same reset as a filter change: a new sort order restarts at the first page.
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;
        getList(sortFields, startRow, rowsCount);
    }

    /**
     * Linear search of the currently loaded rows; if the id is not among them, nothing is
     * selected.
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
     * Reloads the current row range with the table's current sort.
     */
    public void refreshContent() {
        getList(tblEmployee.getSort(), startRow, rowsCount);
    }

    @Override
    public void getList(List<String> order, int start, int count) {
        // A null or empty order falls back to the table's current sort.
        if (order == null || order.size() == 0) {
            order = tblEmployee.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        params.setFilter(tfFilter.getText());
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);

        // The response comes back to responseDone or responseError under REQ_EMPLOYEE_LIST.
        PostEmployeeListRequest req = new PostEmployeeListRequest(params, this, REQ_EMPLOYEE_LIST);
        req.makeRequest();
    }

    public boolean canBeClosed() {
        return true;
    }

    @Override
    public void setAllowEdition(boolean allow) {

    }

    @Override
    public void handleSave() throws JsonProcessingException {
        // Without a selected row nothing happens and the dialog stays open.
        selectedEmployee = tblEmployee.getSelectionModel().getSelectedItem();
        if (selectedEmployee != null) {
            ((ResultableDialog)stage).setResult(ButtonType.OK);
            stage.close();
        }
    }

    @Override
    public void handleClose() {
        ((ResultableDialog)stage).setResult(ButtonType.CANCEL);
        stage.close();
    }

    @Override
    public Stage getStage() {
        return null;
    }

    @Override
    public void editObject(Employee object) {

    }

    @Override
    public void removeObject(Employee object) {

    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_EMPLOYEE_LIST)) {
            FilteredTableResponse<Employee> resp = (FilteredTableResponse<Employee>) resultInstance;
            ObservableList<Employee> rows = FXCollections.observableArrayList(resp.getRows());
            // The full count is the number of matching rows on the server, not the size of this
            // page, and becomes totalRows for paging.
            int rowCount = resp.getFullCount();
            Platform.runLater(() -> {
                totalRows = rowCount;
                // Selection and first visible index are captured before the items are replaced;
                // the selection is then restored by matching ids rather than object identity.
                Employee e = tblEmployee.getSelectionModel().getSelectedItem();
                lastScrollIndex = tblEmployee.getFirstVisibleIndex();

                tblEmployee.getItems().clear();
                tblEmployee.setItems(rows);
                tblEmployee.refresh();
                tblEmployee.setCursor(Cursor.DEFAULT);
                tblEmployee.updateWidth(tblEmployee.getWidth());
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                if (e != null) {
                    selectObjectById(e.getId());
                }
                addScrollBarListener();
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // Same handling as the EAN dialog: the message is parsed as a JSON ServerResponse, falling
        // back to the raw text or a generic server error, and always shown in an alert on the
        // JavaFX thread.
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
                    // If the translated message cannot be formatted with the data, it is shown
                    // unformatted.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            }
            else {
                msg = Translation.translate(resp.getMessageKey());
            }
        }
        else if (error.getLocalizedMessage() == null && error.getMessage() == null) {
            msg = Translation.translate("error.server.unknown");
        }
        else {
            msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }

        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }
}
