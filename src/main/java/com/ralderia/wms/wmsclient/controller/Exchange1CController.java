/*
 * Shows 1C exchange reports in a paged, sortable table inside a content tab, filtered by status,
 * order code and a time range. getList turns the filter controls into a FilteredTableRequest and
 * sends it, and the reply comes back through responseDone, which posts the table and row-count
 * update to the FX thread. Nothing loads until the user first searches, because searchDown gates
 * both sort changes and refreshes. Export sends the same filters without paging and opens the rows
 * as a temporary spreadsheet. The column settings dialog edits the table metadata, rebuilds the
 * table and sends the metadata to the server.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Exchange1CReport;
import com.ralderia.wms.common.model.Exchange1CReportStatus;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostExchange1CReportRequest;
import com.ralderia.wms.wmsclient.net.request.PostExportExchange1CReportRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostResend1CReportRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.DateTimePicker;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.Exchange1cModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the network callback for every request it sends, and responseDone and responseError
 * tell the replies apart by the key string given when each request is built.
 */
public class Exchange1CController extends DataScrollableController<Exchange1CReport> implements ContentTabController,
        NetworkCallback<FilteredTableResponse<Exchange1CReport>>,
        TableSortListener, ModelTableController<Exchange1CReport> {

    private final static Logger log = LoggerFactory.getLogger(Exchange1CController.class);

    /**
     * Only the list and export keys are handled in responseDone, so successful replies to the
     * resend and metadata-save requests make no UI change.
     */
    private static final String REQ_EXCHANGE1CREPORT_LIST = "exchange1creport_list";
    private static final String REQ_RESEND_REQUEST = "exchange1creport_resend";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_EXCHANGE1CREPORT_EXPORT = "exchange1creport_export";

    private final Logger logger = LoggerFactory.getLogger(Exchange1CController.class);

    /**
     * Taken from the cache at construction; it supplies the table columns, the model name for the
     * permission check and the columns of the export table.
     */
    private ModelMetaData modelMetaData;
    /**
     * True only when the current employee holds WRITE permission on this model.
     */
    private boolean permissionToEdit;
    private TabHolder tabHolder;
    private ContentTab contentTab;

    @FXML
    private Exchange1cModelTable<Exchange1CReport> tblReport;
    @FXML
    private Label lblRowCount;
    @FXML
    private ComboBox cbStatus;
    @FXML
    public TextField tfOrderCode;
    @FXML
    public DateTimePicker dtpTimeFrom;
    @FXML
    public DateTimePicker dtpTimeTo;

    /**
     * Stays false until the first search, and while false, sort changes and refreshes send no list
     * request, so the table starts empty.
     */
    private boolean searchDown = false;

    /**
     * The metadata cache and the session must already be filled, because both results are
     * dereferenced here.
     */
    public Exchange1CController() {
        modelMetaData = ModelMetaDataCache.getInstance().get("exchange_1c_report");
        Employee currEmployee = Session.getInstance().getEmployee();
        permissionToEdit = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }

    }

    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        setTable(tblReport);
        tblReport.setSortListener(this);
        tblReport.init(modelMetaData, this);
        tblReport.setCursor(Cursor.DEFAULT);

        cbStatus.getItems().add("");
        cbStatus.getItems().add(Exchange1CReportStatus.OK);
        cbStatus.getItems().add(Exchange1CReportStatus.ERROR);
    }

    /**
     * Only filled-in controls go into the filter map, with dates sent as text in the yyyy-MM-dd
     * HH:mm:ss pattern. An empty order falls back to the table's current sort. The request is
     * asynchronous, and its rows arrive in responseDone under the list key.
     */
    @Override
    protected void getList(List<String> order, int start, int count) {
        if (order == null || order.size() == 0) {
            order = tblReport.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        if (cbStatus.getValue() != null && !"".equals(cbStatus.getValue())) {
            // The status is sent in its string form, not as the enum object.
            filterMap.put("status", cbStatus.getValue().toString());
        }
        if (tfOrderCode.getText() != null && !"".equals(tfOrderCode.getText())) {
            filterMap.put("order_code", tfOrderCode.getText());
        }
        if (dtpTimeFrom.getDateTimeValue() != null) {
            filterMap.put("dtfrom", dtpTimeFrom.getDateTimeValue().format(df));
        }
        if (dtpTimeTo.getDateTimeValue() != null) {
            filterMap.put("dtto", dtpTimeTo.getDateTimeValue().format(df));
        }
        params.setFilterMap(filterMap);
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);
        PostExchange1CReportRequest req = new PostExchange1CReportRequest(params, this, REQ_EXCHANGE1CREPORT_LIST);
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
     * Reloads the current page with the current sort, but only after a search has been made.
     */
    public void refreshContent(List<String> changedObjectNames) {
        if (searchDown) {
            getList(tblReport.getSort(), startRow, rowsCount);
        }
    }

    @Override
    public void editObject(Exchange1CReport object) {

    }

    @Override
    public void removeObject(Exchange1CReport object) {

    }

    /**
     * A success ends in responseDone without touching the table, while a failure is shown by
     * responseError.
     */
    public void resendRequest(Exchange1CReport report){
        PostResend1CReportRequest req = new PostResend1CReportRequest(report, this, REQ_RESEND_REQUEST);
        req.makeRequest();
    }

    @Override
    public void responseDone(FilteredTableResponse<Exchange1CReport> resp, String reqKey) {
        if (reqKey.equals(REQ_EXCHANGE1CREPORT_LIST)) {
            // The rows and the full count are read out of the response before the lambda, so that
            // the lambda only captures final values.
            final ObservableList<Exchange1CReport> rows = FXCollections.observableArrayList(resp.getRows());
            final int rowCount = resp.getFullCount();
            Platform.runLater(() -> {
                totalRows = rowCount;
                /* preserve selected row */
                Exchange1CReport e1 = tblReport.getSelectionModel().getSelectedItem();
                /* preserve position in table */
                lastScrollIndex = tblReport.getFirstVisibleIndex();

                tblReport.getItems().clear();
                tblReport.setItems(rows);
                tblReport.refresh();
                tblReport.setCursor(Cursor.DEFAULT);
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                // For example, startRow 50, 25 loaded rows and a total of 120 give "50+1 = 51 - 75
                // from 120", and an empty result at startRow 0 gives "0 - 0 from 0".
                lblRowCount.setText(Translation.translate("common.browsing") + " " + (totalRows > 0 ? startRow + 1 : 0) + " - " + (startRow + loadedRows) + " " + Translation.translate("common.from") + " " + totalRows);
                /* restore selected row */
                if (e1 != null) {
                    // Matched by id because the reloaded rows are new objects. If that id is not
                    // on the new page, nothing is selected.
                    selectObjectById(e1.getId());
                }
                addScrollBarListener();
            });
            return;
        }
        // Builds an off-screen ModelTable with the same metadata so that ExcelExporter can write
        // it to a new temporary .xlsx file, which is then opened with the desktop's default
        // application. IO failures are rethrown unchecked.
        if (REQ_EXCHANGE1CREPORT_EXPORT.equals(reqKey)) {
            final ObservableList<Exchange1CReport> rows = FXCollections.observableArrayList(resp.getRows());

            File file = null;
            ModelTable<Exchange1CReport> tblExport = new ModelTable<>();
            tblExport.init(modelMetaData, this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);

            try {
                file = File.createTempFile("ProductList", ".xlsx");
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
     * Linear scan that selects the first row with a matching id and then stops.
     */
    private void selectObjectById(int id) {
        final ObservableList<Exchange1CReport> rows = tblReport.getItems();
        for (Exchange1CReport cp : rows) {
            if (cp.getId() == id) {
                tblReport.getSelectionModel().select(cp);
                return;
            }
        }
    }

    /**
     * The error message may hold a JSON ServerResponse. Text that is not JSON is shown as it
     * is. The message key is translated, with data as the format argument when
     * present. If formatting throws, the plain translation is used.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // A message that is not JSON, or that cannot be read at all, leaves resp null, so the
            // plain-text branch is used.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // For example, a translation with a %s placeholder is filled from data. If the
                    // format does not fit the data, the catch falls back to the unformatted text.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                // The localized message is preferred and the raw message is the fallback.
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            // The alert is owned by the tab holder's window and shown on the FX thread.
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * The dialog is shown with the metadata forced to list-view-only and not selectable, and the
     * original two flags are put back whether the user confirms or cancels.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = this.tblReport.getMetaData();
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

            // Copies of the current rows are kept so they can be put back once the table has been
            // rebuilt with the edited columns.
            List<Exchange1CReport> items = new ArrayList<>();
            for (Exchange1CReport item : tblReport.getItems()) {
                items.add(new Exchange1CReport(item));
            }
            // The table is emptied before init so that the rebuild does not work on the old rows.
            tblReport.setItems(FXCollections.observableArrayList());

            tblReport.init(md, this);
            tblReport.getItems().addAll(items);

            tblReport.refresh();
            tblReport.updateWidth(tblReport.getWidth());
            tblReport.setCursor(Cursor.DEFAULT);

            // The edited metadata is sent to the server under the save key, and a failure is
            // reported by responseError.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    @Override
    public void handleSortChanged(List<String> sortFields) {
        // Sorting before the first search only changes the table header and does not reload.
        if (!searchDown) {
            return;
        }
        // Resets the inherited paging state to the first page of ROWS_PER_PAGE rows, with the old
        // values kept equal to the new ones, before loading with the given sort.
        this.startRow = 0;
        this.rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;
        getList(sortFields, startRow, rowsCount);
    }

    /**
     * A search restarts from the first page, since the filters may have changed the result set.
     */
    public void handleSearch(ActionEvent actionEvent) {
        // The flag is set first so that handleSortChanged does not return early.
        searchDown = true;
        handleSortChanged(tblReport.getSort());
    }

    /**
     * Only clears the filter controls, and the table keeps its rows until the next search.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        cbStatus.getSelectionModel().clearSelection();
        tfOrderCode.setText(null);
        dtpTimeFrom.setDateTimeValue(null);
        dtpTimeTo.setDateTimeValue(null);
    }

    /**
     * Uses the same filters as getList but sets no start or count, so the export is not limited to
     * the visible page. The reply is handled in the export branch of responseDone.
     */
    public void handleExportListButton(ActionEvent actionEvent) {
        List<String> order = tblReport.getSort();
        if (order == null || order.size() == 0) {
            order = tblReport.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        if (cbStatus.getValue() != null && !"".equals(cbStatus.getValue())) {
            filterMap.put("status", cbStatus.getValue().toString());
        }
        if (tfOrderCode.getText() != null && !"".equals(tfOrderCode.getText())) {
            filterMap.put("order_code", tfOrderCode.getText());
        }
        if (dtpTimeFrom.getDateTimeValue() != null) {
            filterMap.put("dtfrom", dtpTimeFrom.getDateTimeValue().format(df));
        }
        if (dtpTimeTo.getDateTimeValue() != null) {
            filterMap.put("dtto", dtpTimeTo.getDateTimeValue().format(df));
        }
        params.setFilterMap(filterMap);
        params.setOrder(order);
        PostExportExchange1CReportRequest req = new PostExportExchange1CReportRequest(params, this, REQ_EXCHANGE1CREPORT_EXPORT);
        req.makeRequest();
    }
}
