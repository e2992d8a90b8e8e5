/*
 * Shows the document-order-type to storage-area links in a content tab as a filtered, sorted,
 * paged table, and lets the user add, edit, delete and export them. Filter typing, sort changes,
 * dialogs and refreshes all end in getList, which sends an asynchronous list request. responseDone
 * receives each reply by its request key and, on the FX thread, swaps in the rows, restores the
 * selection and updates the row-count label. The paging fields startRow, rowsCount, loadedRows and
 * totalRows come from DataScrollableController and are shared between the request side and the
 * response side. init binds the injected table and the filter listener.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.DocOrderTypeStorageArea;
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
import com.ralderia.wms.wmsclient.net.request.DeleteDocOrderTypeStorageAreaRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderTypeStorageAreaListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderTypeStorageAreaListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.DocOrderTypeStorageAreaEditDialog;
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

/**
 * Acts as its own network callback for every request it sends, and as the sort listener and row
 * controller of the table it owns.
 */
public class DocOrderTypeStorageAreaListController extends DataScrollableController<DocOrderTypeStorageArea> implements ContentTabController, NetworkCallback<Object>, TableSortListener, ModelTableController<DocOrderTypeStorageArea> {

    /**
     * These request keys travel with each request and come back in responseDone or responseError,
     * where they select how the reply is handled.
     */
    private final static String REQ_POST_DOCORDERTYPE_STORAGEAREA_LIST = "post_docordertype_storearea_list";
    private final static String REQ_POST_DOCORDERTYPE_STORAGEAREA_LIST_EXPORT = "post_docordertype_storearea_list_export";
    private final static String REQ_DOCORDERTYPE_STOREGEAREA_DELETE = "docordertype_storearea_delete";
    private final static String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private final Logger logger = LoggerFactory.getLogger(DocOrderTypeStorageAreaListController.class);
    /**
     * Loaded once from the cache under the key "docordertypestoragearea"; it defines the table
     * columns and names the model used in permission checks.
     */
    private final ModelMetaData modelMetaData;
    @FXML
    BorderPane tablePane;
    @FXML
    Button bnAdd;
    @FXML
    private Button bnExport;
    @FXML
    Label lCountRows;
    @FXML
    ModelTable<DocOrderTypeStorageArea> docOrderTypeStorageAreaListTable;
    @FXML
    private TextField tfFilter;
    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee;
    /**
     * Both permission flags are set in the constructor from the employee's WRITE permission on
     * this model.
     */
    private boolean permissionToEdit;
    private boolean permissionToAdd;
    /**
     * The timer, its pending task and the sync object are shared between the FX thread and the
     * timer thread, so changes to the timer and task go through timerSync.
     */
    private Timer filterChangeTimer;
    private TimerTask timerTask = null;
    private Object timerSync = new Object();
    /**
     * Starts as null, so the first filter change never equals it and always schedules a reload.
     */
    private String oldFilterText = null;

    /**
     * Relies on the cache holding this model and on a logged-in employee in the session, because
     * both results are dereferenced without checks.
     */
    public DocOrderTypeStorageAreaListController() {
        modelMetaData = ModelMetaDataCache.getInstance().get("docordertypestoragearea");
        currEmployee = Session.getInstance().getEmployee();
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
     * Reloads the current page with the table's current sort, whichever object names are passed
     * in.
     */
    public void refreshContent(List<String> changedObjectNames) {
        getList(this.docOrderTypeStorageAreaListTable.getSort(), this.startRow, this.rowsCount);
    }

    @Override
    public void getList(List<String> order, int start, int count) {
        if (order == null || order.size() == 0) {
            order = this.docOrderTypeStorageAreaListTable.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        params.setFilter(this.tfFilter.getText());
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);

        PostDocOrderTypeStorageAreaListRequest req = new PostDocOrderTypeStorageAreaListRequest(params, this, REQ_POST_DOCORDERTYPE_STORAGEAREA_LIST);
        req.makeRequest();
    }

    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        setTable(this.docOrderTypeStorageAreaListTable);

        this.tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                applyFilter();
            }
        });

        if (!permissionToAdd) {
            this.bnAdd.setVisible(false);
        }

        this.docOrderTypeStorageAreaListTable.setSortListener(this);
        // The table is built from the model metadata with this controller as its row handler.
        this.docOrderTypeStorageAreaListTable.init(this.modelMetaData, this);
    }

    @Override
    public boolean canBeClosed() {
        return true;
    }

    @Override
    public String getModelMetadataName() {
        return this.modelMetaData.getModelName();
    }

    /**
     * Rows are matched on the document order type id and the storage area's warehouse id, and the
     * first match is selected; if two rows share both ids, only the first is selected, and when
     * nothing matches the selection is left unchanged.
     */
    private void selectObjectById(String dotid, UUID whid) {
        ObservableList<DocOrderTypeStorageArea> rows = this.docOrderTypeStorageAreaListTable.getItems();
        for (int i = 0; i < rows.size(); i++) {
            DocOrderTypeStorageArea dotsa = rows.get(i);
            if (dotsa.getDocOrderType().getId().equals(dotid) && dotsa.getStorageArea().getWh().getId().equals(whid)) {
                this.docOrderTypeStorageAreaListTable.getSelectionModel().select(i);
                return;
            }
        }
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {
        if (REQ_POST_DOCORDERTYPE_STORAGEAREA_LIST.equals(reqKey)) {
            FilteredTableResponse<DocOrderTypeStorageArea> resp = (FilteredTableResponse<DocOrderTypeStorageArea>) responseValue;
            ObservableList<DocOrderTypeStorageArea> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();
            // Network callbacks may arrive off the FX thread, so every table and label change here
            // is posted through Platform.runLater, together with the paging fields.
            Platform.runLater(() -> {
                this.totalRows = rowCount;
                this.startRow = resp.getStart();
                // The selection is captured before the rows are replaced, so it can be found again
                // by key in the new rows.
                DocOrderTypeStorageArea dotsa = this.docOrderTypeStorageAreaListTable.getSelectionModel().getSelectedItem();
                // The first visible index is stored before the items are cleared, so it reflects
                // the view the user was looking at.
                this.lastScrollIndex = this.docOrderTypeStorageAreaListTable.getFirstVisibleIndex();
                this.docOrderTypeStorageAreaListTable.getItems().clear();
                this.docOrderTypeStorageAreaListTable.setItems(rows);
                this.docOrderTypeStorageAreaListTable.refresh();
                this.docOrderTypeStorageAreaListTable.setCursor(Cursor.DEFAULT);
                this.loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", this.loadedRows, this.startRow));
                // Label example: startRow 0, 50 loaded, 120 total gives "1 - 50" then "from 120"
                // in translated words; with 0 total it shows "0 - 0", since the lower bound is
                // forced to 0.
                this.lCountRows.setText(Translation.translate("common.browsing")
                        + " " + (this.totalRows > 0 ? (this.startRow + 1) : 0) + " - "
                        + (this.startRow + this.loadedRows) + " " + Translation.translate("common.from")
                        + " " + this.totalRows);

                if (dotsa != null) {
                    selectObjectById(dotsa.getDocOrderType().getId(), dotsa.getStorageArea().getWh().getId());
                }
                // Re-attached after each load, once the new rows are in place.
                addScrollBarListener();
            });
        }
        if (REQ_DOCORDERTYPE_STOREGEAREA_DELETE.equals(reqKey)) {
            Platform.runLater(() -> {
                // On a successful delete the model name is sent through the session's update
                // endpoint; this branch issues no reload itself.
                Session.getInstance().getUpdateClientEndpoint().sendMessage("docordertypestoragearea");

            });
        }
        // The export uses a separate ModelTable built from the same metadata, so the exporter
        // writes the same columns without touching the visible table.
        if (reqKey.equals(REQ_POST_DOCORDERTYPE_STORAGEAREA_LIST_EXPORT)) {
            FilteredTableResponse<DocOrderTypeStorageArea> resp = (FilteredTableResponse<DocOrderTypeStorageArea>) responseValue;
            ObservableList<DocOrderTypeStorageArea> rows = FXCollections.observableArrayList(resp.getRows());
            ModelTable<DocOrderTypeStorageArea> tblExport = new ModelTable<>();
            tblExport.init(this.modelMetaData, this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);
            File file = null;
            try {
                // A failure to create the temp file is rethrown unchecked, so no export or open is
                // attempted.
                file = File.createTempFile("DocOrderStorageAreaList", ".xlsx");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            if (file != null) {
                ExcelExporter.exportToExcel(file, tblExport);
                // The finished workbook is opened with the desktop's default handler for .xlsx
                // files.
                Desktop desktop = Desktop.getDesktop();
                try {
                    desktop.open(file);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        // Errors that are not a JSON server response fall back to the raw exception message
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
                    // The translated text is used as a format string with the response data as its
                    // single argument; if formatting throws, the unformatted translation is shown
                    // instead.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null) {
            msg = Translation.translate("error.server.unknown");
        } else {
            // The localized message takes priority over the plain message.
            msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }
        String finalMsg = msg;
        // The alert is shown on the FX thread, since the error callback may arrive on another
        // thread.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(),
                    Alert.AlertType.ERROR,
                    finalMsg,
                    ButtonType.OK
            );
            alert.showAndWait();
        });
    }

    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        // Enter opens the editor for the selected row, and the arrow and page keys hand over to
        // the base class's scroll handling.
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedDocOrderTypeStorageArea();
        } else if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP ||
                ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    @FXML
    public void handleTableClick(MouseEvent ev) {
        // Only double or higher click counts continue, and clicks on the column header are
        // ignored, so header clicks can sort without opening the editor.
        if (ev.getClickCount() == 1)
            return;
        if (this.docOrderTypeStorageAreaListTable.checkMouseEventOnHeader(ev))
            return;
        editSelectedDocOrderTypeStorageArea();
    }

    public void handleExportButton(ActionEvent actionEvent) {
        // Only the filter is set, so order, start and count keep FilteredTableRequest's defaults,
        // and the export is not limited to the page on screen.
        FilteredTableRequest params = new FilteredTableRequest();
        params.setFilter(this.tfFilter.getText());

        PostDocOrderTypeStorageAreaListExportRequest req = new PostDocOrderTypeStorageAreaListExportRequest(params, this, REQ_POST_DOCORDERTYPE_STORAGEAREA_LIST_EXPORT);
        req.makeRequest();
    }

    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = this.docOrderTypeStorageAreaListTable.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        // The dialog is shown with listViewOnly forced on and selectable forced off; the saved
        // originals are put back on both the OK and cancel paths, so the table's own flags
        // survive.
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
                dlg.showAndWait();
                if (dlg.getResult() == ButtonType.OK) {
                    md = dlg.getModelMetaData();
                    md.setListViewOnly(listViewOnly);
                    md.setSelectable(selectable);
                    List<DocOrderTypeStorageArea> docOrderTypeStorageAreas = new ArrayList<>();
                    // Rows are copied out before init rebuilds the table, then added back, so the
                    // current page stays visible under the new column layout; the change time is
                    // set on each copy explicitly.
                    for (DocOrderTypeStorageArea docOrderTypeStorageArea : this.docOrderTypeStorageAreaListTable.getItems()) {
                        docOrderTypeStorageAreas.add(new DocOrderTypeStorageArea(docOrderTypeStorageArea));
                        docOrderTypeStorageAreas.get(docOrderTypeStorageAreas.size() - 1)
                                .setChangeTime(docOrderTypeStorageArea.getChangeTime());
                    }
                    this.docOrderTypeStorageAreaListTable.init(md, this);
                    this.docOrderTypeStorageAreaListTable.getItems().addAll(docOrderTypeStorageAreas);
                    this.docOrderTypeStorageAreaListTable.refresh();
                    this.docOrderTypeStorageAreaListTable.updateWidth(this.docOrderTypeStorageAreaListTable.getWidth());
                    this.docOrderTypeStorageAreaListTable.setCursor(Cursor.DEFAULT);
                        // The edited metadata is then sent to the server under the save key.
                        PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
                        req.makeRequest();
                } else {
                    md.setListViewOnly(listViewOnly);
                    md.setSelectable(selectable);
                }
    }

    @Override
    public void editObject(DocOrderTypeStorageArea dotsa) {
        if (dotsa == null)
            return;
        DocOrderTypeStorageAreaEditDialog dlg = new DocOrderTypeStorageAreaEditDialog(tabHolder.getOwnerWindow(), dotsa);
        dlg.showAndWait();
        getList(this.docOrderTypeStorageAreaListTable.getSort(), this.startRow, this.rowsCount);
    }

    private void editSelectedDocOrderTypeStorageArea() {
        DocOrderTypeStorageArea dotsa = this.docOrderTypeStorageAreaListTable.getSelectionModel().getSelectedItem();
        if (dotsa != null)
            editObject(dotsa);
    }

    public void handleAddButton(ActionEvent actionEvent) {
        // A null object opens the dialog for a new record; the current page is reloaded
        // afterwards.
        DocOrderTypeStorageAreaEditDialog dlg = new DocOrderTypeStorageAreaEditDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
        getList(this.docOrderTypeStorageAreaListTable.getSort(), this.startRow, this.rowsCount);
    }

    @Override
    public void removeObject(DocOrderTypeStorageArea dotsa) {
        if (dotsa == null)
            return;
        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                Alert.AlertType.CONFIRMATION,
                Translation.translate("confirm.deleteobject"),
                ButtonType.YES,
                ButtonType.NO
        );
        alert.showAndWait();

        // Only an explicit YES sends the delete, identified by the document order type id and the
        // storage area's warehouse id.
        if (ButtonType.YES.equals(alert.getResult())) {
            DeleteDocOrderTypeStorageAreaRequest req = new DeleteDocOrderTypeStorageAreaRequest(dotsa.getDocOrderType().getId(), dotsa.getStorageArea().getWh().getId(), this, REQ_DOCORDERTYPE_STOREGEAREA_DELETE);
            req.makeRequest();
        }
    }

    @Override
    public void handleSortChanged(List<String> sortFields) {
        // A new sort invalidates the loaded window, so paging restarts at row 0 with one page of
        // ROWS_PER_PAGE before fetching.
        this.startRow = 0;
        this.rowsCount = ROWS_PER_PAGE;
        this.oldStartRow = this.startRow;
        this.oldRowsCount = this.rowsCount;
        this.loadedRows = 0;
        getList(sortFields, this.startRow, this.rowsCount);
    }

    // Debounces filter input: the list is reloaded 500 ms after the last change
    private void applyFilter() {
        String filterText = this.tfFilter.getText();
        // A repeated notification with unchanged text does not restart the delay.
        if (filterText.equals(oldFilterText))
            return;
        this.oldFilterText = filterText;
        // Any pending timer is cancelled and replaced, so only the last change within 500 ms
        // triggers a request; typing "a" and then "ab" 200 ms later sends one request for "ab"
        // about 700 ms after the first key.
        synchronized (this.timerSync) {
            if (this.filterChangeTimer != null) {
                this.filterChangeTimer.cancel();
                this.filterChangeTimer.purge();
                this.filterChangeTimer = null;
            }
            this.filterChangeTimer = new Timer();
            if (timerTask != null)
                timerTask.cancel();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // A new filter changes the result set, so paging is reset to the first page,
                    // as in handleSortChanged.
                    loadedRows = 0;
                    startRow = 0;
                    rowsCount = ROWS_PER_PAGE;
                    oldStartRow = startRow;
                    oldRowsCount = rowsCount;
                    getList(docOrderTypeStorageAreaListTable.getSort(), startRow, rowsCount);
                    synchronized (timerSync) {
                        // The timer disposes of itself only if this task is still the current one,
                        // so a task that has already been replaced cannot cancel the newer timer.
                        if (timerTask == this && filterChangeTimer != null) {
                            filterChangeTimer.cancel();
                            filterChangeTimer.purge();
                            filterChangeTimer = null;
                        }
                    }
                }
            };
            this.filterChangeTimer.schedule(timerTask, 500);
        }
    }

    public void handleClearFilter(ActionEvent actionEvent) {
        // Clearing the text goes through the same listener and debounce, so the unfiltered list
        // reloads after the 500 ms delay.
        this.tfFilter.setText("");
    }

}
