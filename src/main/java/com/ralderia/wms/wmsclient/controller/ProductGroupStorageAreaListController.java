/*
 * Shows one page at a time of product-group-to-storage-area links in a table inside a tab, and
 * lets the user filter, sort, export, edit, add and delete entries. Each server call is sent with
 * a request key and this controller as its callback, and responseDone or responseError route the
 * reply by that key. Paging state (startRow, rowsCount, loadedRows, totalRows) is shared with the
 * DataScrollableController base class. Sort changes and filter edits reset that state to the first
 * page before asking for data. A list reply replaces the table rows and then restores the previous
 * selection.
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
import com.ralderia.wms.wmsclient.model.ClientProductGroupStorageArea;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteProductGroupStorageAreaRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostProductGroupStorageAreaListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostProductGroupStorageAreaListRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.ProductGroupStorageAreaEditDialog;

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

public class ProductGroupStorageAreaListController extends DataScrollableController<ClientProductGroupStorageArea> implements ContentTabController, NetworkCallback<Object>, TableSortListener, ModelTableController<ClientProductGroupStorageArea> {

    /**
     * Request keys tag each outgoing request so that responseDone can tell the replies apart; a
     * reply whose key matches none of the branches, such as the metadata save, is ignored there.
     */
    private static final String REQ_POST_PRODUCTGROUP_STORAGEAREA_LIST = "post_productgroup_storearea_list";
    private static final String REQ_POST_PRODUCTGROUP_STORAGEAREA_LIST_EXPORT = "post_productgroup_storearea_list_export";
    private static final String REQ_PRODUCTGROUP_STOREGEAREA_DELETE = "productgroup_storearea_delete";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";

    private final Logger logger = LoggerFactory.getLogger(ProductGroupStorageAreaListController.class);

    @FXML
    BorderPane tablePane;

    @FXML
    Button bnAdd;

    @FXML
    private Button bnExport;

    @FXML
    Label lCountRows;

    @FXML
    ModelTable<ClientProductGroupStorageArea> productGroupStorageAreaListTable;
    @FXML
    private TextField tfFilter;
    /**
     * Taken from the client-side cache when the controller is built; it drives both the visible
     * table and the temporary table built for export.
     */
    private final ModelMetaData modelMetaData;
    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee;
    private boolean permissionToEdit;
    private boolean permissionToAdd;
    /**
     * Debounce timer for filter typing, replaced on every accepted change; both it and timerTask
     * are read and written only while holding timerSync.
     */
    private Timer filterChangeTimer;
    private TimerTask timerTask = null;

    private Object timerSync = new Object();
    /**
     * Starts as null, so the first filter call never matches it and always schedules a load.
     */
    private String oldFilterText = null;

    /**
     * Runs before FXML injection, so it reads only the metadata cache and the session and touches
     * no widgets; the session must already hold an employee.
     */
    public ProductGroupStorageAreaListController() {
        modelMetaData = ModelMetaDataCache.getInstance().get("productgroupstoragearea");
        currEmployee = Session.getInstance().getEmployee();
        permissionToEdit = false;
        // Both flags come from the same WRITE permission check, so the add button is hidden
        // exactly when edit rights are missing.
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        permissionToAdd = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToAdd = true;
        }
    }

    /**
     * The changed names are not inspected; any notification reloads the current window with the
     * table's current sort and the paging values already held.
     */
    public void refreshContent(List<String> changedObjectNames) {
        getList(productGroupStorageAreaListTable.getSort(), startRow, rowsCount);
    }

    /**
     * Запрашивает у сервера страницу списка с учётом фильтра; данные
     * попадают в таблицу в responseDone.
     *
     * @param order список с содержимым: сначала имя поля, потом флаг asc или
     * desc.
     * @param start номер первой строки.
     * @param count количество строк.
     */
    @Override
    public void getList(List<String> order, int start, int count) {
        // Callers such as refreshContent and the filter timer may pass the table sort, which can
        // be empty; in that case the current table sort is used again.
        if (order == null || order.size() == 0) {
            order = productGroupStorageAreaListTable.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        // The filter text is read when the request is built, so a delayed call from the filter
        // timer sends whatever the field holds at that moment.
        params.setFilter(tfFilter.getText());
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);
        PostProductGroupStorageAreaListRequest req = new PostProductGroupStorageAreaListRequest(params, this, REQ_POST_PRODUCTGROUP_STORAGEAREA_LIST);
        req.makeRequest();
    }

    /**
     * Вызывается после загрузки FXML. Настраивает таблицу по метаданным,
     * фильтр и видимость кнопки добавления.
     *
     * @param th контейнер со вкладками для связи с формой.
     * @param ct вкладка, в которой показан список.
     */
    @Override
    public void init(TabHolder th, ContentTab ct) {
        tabHolder = th;
        contentTab = ct;
        // Hands the table to the scrolling base class before the filter listener or sort callbacks
        // can trigger a load that depends on it.
        setTable(productGroupStorageAreaListTable);
        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable,
                                String oldValue, String newValue) {
                applyFilter();
            }
        });
        if (!permissionToAdd) {
            bnAdd.setVisible(false);
        }
        productGroupStorageAreaListTable.setSortListener(this);
        // The table is initialised last, after the sort listener has been set.
        productGroupStorageAreaListTable.init(modelMetaData, this);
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
     * A row is identified by its product group id together with the warehouse id of its storage
     * area; the first row matching both is selected and the search stops. If nothing matches, the
     * selection is left unchanged.
     */
    private void selectObjectById(UUID pgid, UUID whid) {
        ObservableList<ClientProductGroupStorageArea> rows = productGroupStorageAreaListTable.getItems();
        for (int i = 0; i < rows.size(); ++i) {
            ClientProductGroupStorageArea pgsa = rows.get(i);
            if (pgsa.getProductGroup().getId().equals(pgid)
                    && pgsa.getStorageArea().getWh().getId().equals(whid)) {
                productGroupStorageAreaListTable.getSelectionModel().select(i);
                return;
            }
        }
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {
        if (REQ_POST_PRODUCTGROUP_STORAGEAREA_LIST.equals(reqKey)) {
            FilteredTableResponse<ClientProductGroupStorageArea> resp = (FilteredTableResponse<ClientProductGroupStorageArea>) responseValue;
            ObservableList<ClientProductGroupStorageArea> rows = FXCollections
                    .observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();
            // totalRows and startRow come from the server response, not from the values requested.
            // The table and the label are only changed inside runLater, so those changes run on
            // the JavaFX application thread.
            Platform.runLater(() -> {
                totalRows = rowCount;
                startRow = resp.getStart();
                // The selected item and the first visible index are captured before the rows are
                // replaced; clearing the items would otherwise lose both.
                ClientProductGroupStorageArea pgsa = productGroupStorageAreaListTable.getSelectionModel().getSelectedItem();
                lastScrollIndex = productGroupStorageAreaListTable.getFirstVisibleIndex();
                productGroupStorageAreaListTable.getItems().clear();
                productGroupStorageAreaListTable.setItems(rows);
                productGroupStorageAreaListTable.refresh();
                productGroupStorageAreaListTable.setCursor(Cursor.DEFAULT);
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                // Example: with startRow 0, 50 loaded rows and a full count of 120, the label
                // reads "1 - 50" of 120. With an empty result the range starts at 0 rather than 1.
                lCountRows.setText(Translation.translate("common.browsing") + " "
                        + (totalRows > 0 ? startRow + 1 : 0) +
                        " - " + (startRow + loadedRows) + " " +
                        Translation.translate("common.from") + " " + totalRows);
                // The selection is matched by ids rather than by object identity, because the new
                // page holds new instances.
                if (pgsa != null) {
                    selectObjectById(pgsa.getProductGroup().getId(), pgsa.getStorageArea().getWh().getId());
                }
                addScrollBarListener();
            });
        }

        // A successful delete does not change the table directly; it only sends the model name
        // through the session's update endpoint.
        if (REQ_PRODUCTGROUP_STOREGEAREA_DELETE.equals(reqKey)) {
            Platform.runLater(() -> {
                Session.getInstance()
                        .getUpdateClientEndpoint()
                        .sendMessage("productgroupstoragearea");
            });
        }
        // Unlike the list branch, this path does not use runLater. It builds a detached ModelTable
        // from the same metadata only so that ExcelExporter can write the rows, then opens the
        // temporary .xlsx file with the desktop's default application.
        if (reqKey.equals(REQ_POST_PRODUCTGROUP_STORAGEAREA_LIST_EXPORT)) {
            FilteredTableResponse<ClientProductGroupStorageArea> resp = (FilteredTableResponse<ClientProductGroupStorageArea>) responseValue;
            ObservableList<ClientProductGroupStorageArea> rows = FXCollections
                    .observableArrayList(resp.getRows());

            ModelTable<ClientProductGroupStorageArea> tblExport = new ModelTable<>();
            tblExport.init(modelMetaData, this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);
            File file = null;
            try {
                // Any failure to create or open the file is rethrown unchecked, so no error dialog
                // is shown for it.
                file = File.createTempFile("ProductGroupStorageAreaList", ".xlsx");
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

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // Every failed request, whatever its key, ends in the same modal error alert.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // The error message is expected to hold a ServerResponse as JSON. If parsing fails,
            // the message is shown as it is.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // The translated text is used as a format pattern with the response data as
                    // its one argument. If formatting throws, the plain translated text is shown
                    // instead.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // If parsing fails or yields null, the exception's own message is shown. If it has
            // none, the unknown-error text is shown.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                // The localized message is preferred; the raw message is used only when the
                // localized one is null.
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR,
                    finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        // Enter opens the editor for the selected row. Arrow and page keys, on both the main block
        // and the keypad, go to the base class scroll handling, which can load a neighbouring
        // window.
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedProductGroupStorageArea();
            return;
        } else if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP
                || ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    @FXML
    public void handleTableClick(MouseEvent ev) {
        // Only clicks with a count other than one go on; a double click on a column header is also
        // ignored, so resizing or sorting does not open the editor.
        if (ev.getClickCount() == 1) {
            return;
        }
        if (productGroupStorageAreaListTable.checkMouseEventOnHeader(ev)) {
            return;
        }
        editSelectedProductGroupStorageArea();
    }

    public void handleExportButton(ActionEvent actionEvent) {
        // Only the filter is set; order, start and count are left at the defaults of
        // FilteredTableRequest.
        FilteredTableRequest params = new FilteredTableRequest();
        params.setFilter(tfFilter.getText());
        PostProductGroupStorageAreaListExportRequest req = new PostProductGroupStorageAreaListExportRequest(params, this, REQ_POST_PRODUCTGROUP_STORAGEAREA_LIST_EXPORT);
        req.makeRequest();
    }

    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = productGroupStorageAreaListTable.getMetaData();
        // The dialog is shown with list-view-only on and selection off. The previous values are
        // saved here and put back on both the OK and the cancel path, so the flags the table uses
        // are not changed by the dialog.
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg
                = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            // Copies are made through the copy constructor before the table is re-initialised.
            // changeTime is set again on each copy explicitly, and the copies are appended
            // afterwards so the current page stays visible without a new request.
            List<ClientProductGroupStorageArea> productGroupStorageAreas = new ArrayList<>();
            for (ClientProductGroupStorageArea productGroupStorageArea : productGroupStorageAreaListTable.getItems()) {
                productGroupStorageAreas.add(new ClientProductGroupStorageArea(productGroupStorageArea));
                productGroupStorageAreas.get(productGroupStorageAreas.size() - 1).setChangeTime(productGroupStorageArea.getChangeTime());
            }
            productGroupStorageAreaListTable.init(md, this);
            productGroupStorageAreaListTable.getItems().addAll(productGroupStorageAreas);
            productGroupStorageAreaListTable.refresh();
            // Column widths are recomputed for the current table width, because init may have
            // changed the column set.
            productGroupStorageAreaListTable.updateWidth(productGroupStorageAreaListTable.getWidth());
            productGroupStorageAreaListTable.setCursor(Cursor.DEFAULT);
            // The edited layout is also sent to the server; its reply key has no branch in
            // responseDone.
            PostModelMetaDataRequest req
                    = new PostModelMetaDataRequest(md, this,
                    REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    @Override
    public void editObject(ClientProductGroupStorageArea pgsa) {
        // A null object is ignored, so callers need not check the selection first.
        if (pgsa == null) {
            return;
        }
        ProductGroupStorageAreaEditDialog dlg
                = new ProductGroupStorageAreaEditDialog(tabHolder.getOwnerWindow(), pgsa);
        dlg.showAndWait();
    }

    @Override
    public void removeObject(ClientProductGroupStorageArea pgsa) {
        if (pgsa == null) {
            return;
        }
        // Deletion needs explicit confirmation. Any result other than YES, including closing the
        // dialog, sends nothing.
        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                Translation.translate("confirm.deleteobject"), ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (ButtonType.YES.equals(alert.getResult())) {
            // The delete request is keyed by the product group id and the warehouse id of the
            // storage area, the same pair used by selectObjectById.
            DeleteProductGroupStorageAreaRequest req = new DeleteProductGroupStorageAreaRequest(pgsa.getProductGroup().getId(), pgsa.getStorageArea().getWh().getId(), this, REQ_PRODUCTGROUP_STOREGEAREA_DELETE);
            req.makeRequest();
        }
    }

    private void editSelectedProductGroupStorageArea() {
        ClientProductGroupStorageArea pgsa = productGroupStorageAreaListTable.getSelectionModel().getSelectedItem();
        if (pgsa != null) {
            editObject(pgsa);
        }
    }

    public void handleAddButton(ActionEvent actionEvent) {
        ProductGroupStorageAreaEditDialog dlg =
                new ProductGroupStorageAreaEditDialog( tabHolder.getOwnerWindow(),  null);
        dlg.showAndWait();
    }

    @Override
    public void handleSortChanged(List<String> sortFields) {
        // A new sort order invalidates the current window, so paging goes back to the first page
        // and the old* copies match it, so the base class sees no scroll movement.
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;
        getList(sortFields, startRow, rowsCount);
    }

    private void applyFilter() {
        String filterText = tfFilter.getText();
        // Repeated notifications with unchanged text, for example clearing an already empty field,
        // do not restart the timer.
        if (filterText.equals(oldFilterText)) {
            return;
        }
        oldFilterText = filterText;
        // Each accepted change cancels the pending timer and task and schedules a new one. Only
        // text that stays unchanged for 500 ms triggers a load, so typing "abc" quickly sends one
        // request for "abc".
        synchronized (timerSync) {
            if (filterChangeTimer != null) {
                filterChangeTimer.cancel();
                filterChangeTimer.purge();
                filterChangeTimer = null;
            }
            filterChangeTimer = new Timer();
            if (timerTask != null) timerTask.cancel();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread, not the JavaFX thread. It resets paging to the
                    // first page and then requests data with the table's current sort.
                    loadedRows = 0;
                    startRow = 0;
                    rowsCount = ROWS_PER_PAGE;
                    oldStartRow = startRow;
                    oldRowsCount = rowsCount;
                    getList(productGroupStorageAreaListTable.getSort(), startRow, rowsCount);
                    synchronized (timerSync) {
                        // The timer is shut down only if this task is still the current one; if a
                        // newer change has already replaced it, the newer timer is left running.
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
        // Clearing goes through the text listener, so the reload is also delayed by 500 ms, and
        // nothing is sent if the field was already empty.
        tfFilter.setText("");
    }
}
