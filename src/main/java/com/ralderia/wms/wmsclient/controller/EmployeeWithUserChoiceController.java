/*
 * Runs a dialog for choosing one employee from a paged, filterable and sortable list and hands the
 * choice back to the caller. init wires the filter field, sort listener and arrow-key scrolling
 * but requests no data. The first load comes from refreshContent or from a filter or sort change.
 * Each load posts the filter, order and window through getList, and responseDone swaps the
 * returned page into the table on the FX thread. handleSave and handleClose set an OK or CANCEL
 * result on the owning ResultableDialog before closing it, and getSelectedEmployee then returns
 * the chosen row.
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
import com.ralderia.wms.wmsclient.net.request.PostEmployeeWithUserListRequest;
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

public class EmployeeWithUserChoiceController extends DataScrollableController<Employee> implements EditController, NetworkCallback<Object>, TableSortListener, ModelTableController<Employee> {
    private              Stage           stage;
    private static final String          REQ_EMPLOYEE_WITH_USER_LIST     = "employee_with_user_list";

    /**
     * Holds at most one pending delayed reload; replaced and cancelled under timerSync whenever
     * the filter text changes.
     */
    private              Timer           filterChangeTimer;
    private              TimerTask       timerTask   = null;
    private              Object          timerSync   = new Object();
    /**
     * Starts null so the first filter edit always triggers a reload; an unchanged text returns
     * early.
     */
    private              String          oldFilterText = null;

    private final Logger logger = LoggerFactory.getLogger(EmployeeWithUserChoiceController.class);
    private final ModelMetaData modelMetaData;
    /**
     * Stays null until handleSave runs with a row selected, so a cancelled dialog leaves it null.
     */
    private Employee selectedEmployee = null;

    public Employee getSelectedEmployee() {
        return selectedEmployee;
    }

    @FXML
    public TextField                  tfFilter;

    @FXML
    public ModelTable<Employee> tblEmployee;

    @FXML
    public Button bnChoice;

    @FXML
    public Button bnClose;

    public EmployeeWithUserChoiceController() {
        // Uses the same metadata key as the permissions employee list, so both dialogs share one
        // column layout.
        modelMetaData   = ModelMetaDataCache.getInstance().get("employee_list_for_copy_permissions");
    }

    /**
     * Needs the FXML fields injected first; unlike the list loaders, it does not call
     * refreshContent, so the table stays empty until something requests a page.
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
                // Only arrow, keypad arrow and page up or down keys reach handleScroll.
                if (event.getCode() == KeyCode.UP  ||  event.getCode() == KeyCode.KP_UP  ||  event.getCode() == KeyCode.PAGE_UP
                        ||  event.getCode() == KeyCode.DOWN  ||  event.getCode() == KeyCode.KP_DOWN  ||  event.getCode() == KeyCode.PAGE_DOWN) {
                    handleScroll();
                }
            }
        });
    }

    /**
     * Waits for a 500 ms pause in typing: every edit cancels the previous timer and task, so edits
     * at 0, 200 and 400 ms produce one request at about 900 ms.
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

            // A fresh Timer each time, because a cancelled java.util.Timer rejects new tasks.
            filterChangeTimer = new Timer();
            if (timerTask != null) {
                timerTask.cancel();
            }
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Filtering restarts paging at row 0 with a single page of ROWS_PER_PAGE rows.
                    loadedRows = 0;
                    startRow = 0;
                    rowsCount = ROWS_PER_PAGE;
                    oldStartRow = startRow;
                    oldRowsCount = rowsCount;
                    getList(tblEmployee.getSort(), startRow, rowsCount);
                    synchronized (timerSync) {
                        // Cancels the timer only while this task is still the current one, so a
                        // timer created by a newer keystroke is not stopped.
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

    @Override
    public void handleSortChanged(List<String> sortFields) {
        // Resets to the first page for the new order and passes the sort fields straight to
        // getList.
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;
        getList(sortFields, startRow, rowsCount);
    }

    /**
     * Searches the loaded page only; the first row with a matching id is selected and later
     * matches are skipped.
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
     * Re-requests the current window with the table's sort, keeping the paging position.
     */
    public void refreshContent() {
        getList(tblEmployee.getSort(), startRow, rowsCount);
    }

    @Override
    public void getList(List<String> order, int start, int count) {
        // Null or empty order means the table's current sort is sent.
        if (order == null  ||  order.size() == 0) {
            order = tblEmployee.getSort();
        }

        FilteredTableRequest params = new FilteredTableRequest();
        params.setFilter(tfFilter.getText());
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);

        // Replies carry REQ_EMPLOYEE_WITH_USER_LIST, the only key responseDone acts on.
        PostEmployeeWithUserListRequest req = new PostEmployeeWithUserListRequest(params, this, REQ_EMPLOYEE_WITH_USER_LIST);
        req.makeRequest();
    }

    public boolean canBeClosed() {
        return true;
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        // Requires the stage given to init to be a ResultableDialog; with nothing selected the
        // dialog stays open and no result is set.
        selectedEmployee = tblEmployee.getSelectionModel().getSelectedItem();

        if (selectedEmployee != null) {
            ((ResultableDialog)stage).setResult(ButtonType.OK);
            stage.close();
        }
    }

    /**
     * Marks the dialog as cancelled before closing, so callers can tell it apart from a confirmed
     * choice.
     */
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
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_EMPLOYEE_WITH_USER_LIST)) {
            // Rows and count are extracted on the callback thread; only the table updates are
            // posted with runLater.
            FilteredTableResponse<Employee> resp = (FilteredTableResponse<Employee>) resultInstance;
            ObservableList<Employee> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();

            Platform.runLater(() -> {
                totalRows = rowCount;
                // изъять для надежности текущей строки
                Employee e = tblEmployee.getSelectionModel().getSelectedItem();

                // Saved before the items are cleared, while the old rows still decide the first
                // visible index.
                lastScrollIndex = tblEmployee.getFirstVisibleIndex();

                tblEmployee.getItems().clear();
                tblEmployee.setItems(rows);
                tblEmployee.refresh();
                tblEmployee.setCursor(Cursor.DEFAULT);
                // Column widths are recalculated after every load against the table's current
                // width.
                tblEmployee.updateWidth(tblEmployee.getWidth());
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));

                // The page holds new objects, so the previous selection is matched again by id; if
                // the employee is gone, the selection is empty.
                if (e != null) {
                    selectObjectById(e.getId());
                }
                addScrollBarListener();
            });
        }
    }

    /**
     * Parses the exception message as a JSON ServerResponse; on success the message key is
     * translated and formatted with the data, and if formatting throws, the unformatted
     * translation is used. Anything that does not parse falls through to the exception's own text.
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
            // Prefers the localized message, then the raw message, and shows the translated
            // "error.server.unknown" only when both are null.
            msg = ((error.getLocalizedMessage() == null  &&  error.getMessage() == null) ? Translation.translate("error.server.unknown") :
                    (error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage()));
        }
        String finalMsg = msg;
        // The alert is built and shown on the FX thread, owned by this dialog's stage.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * The table is only used for choosing, so edit and remove requests do nothing.
     */
    @Override
    public void editObject(Employee object) {

    }

    @Override
    public void removeObject(Employee object) {

    }

    @Override
    public void setAllowEdition(boolean allow) {

    }
}
