/*
 * Drives a JavaFX tab that lists partners page by page, filtered by the code and name text fields
 * and the supplier and customer check boxes. Button, table and key handlers build request objects
 * with this controller as callback, and each reply comes back to responseDone or responseError
 * tagged with one of the request-key constants. The paging counters inherited from
 * DataScrollableController, the latch requestsToSent, the searchDown flag and the current
 * savedFilter are shared between the handlers and the callbacks. init must run first: it wires the
 * table and fetches the saved filter, but rows are loaded only through getList, which
 * handleSearchButton first reaches by setting searchDown.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Partner;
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
import com.ralderia.wms.wmsclient.net.request.DeletePartnerRequest;
import com.ralderia.wms.wmsclient.net.request.DeleteSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostPartnerListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostPartnerListRequest;
import com.ralderia.wms.wmsclient.net.request.PostSavedFilterRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.PartnerEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Partner list window controller
 */
public class PartnerListController extends DataScrollableController<Partner> implements ContentTabController, NetworkCallback<Object>, TableSortListener, ModelTableController<Partner> {
    /**
     * Each request carries one of these keys, and responseDone runs the block whose key matches,
     * so every key must be unique.
     */
    private static final String REQ_PARTNER_LIST = "partner_list";
    private static final String REQ_PARTNER_LIST_EXPORT = "partner_list_export";
    private static final String REQ_DELETE_PARTNER = "partner_delete";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_SAVEDFILTER = "savedfilter";
    private static final String REQ_SAVE_SAVEDFILTER = "savedfilter_save";
    private static final String REQ_DELETE_SAVEDFILTER = "savedfilter_delete";

    private final Logger logger = LoggerFactory.getLogger(PartnerListController.class);

    private Timer filterChangeTimer;
    private TimerTask timerTask = null;
    private Object timerSync = new Object();
    private String oldFilterTextByCode = null;
    private String oldFilterTextByName = null;

    @FXML
    private Button bnAdd;
    @FXML
    private Button bnSaveFilter;
    @FXML
    private Button bnDeleteSaveFilter;
    @FXML
    TextField tfFilterByCode;
    @FXML
    TextField tfFilterByName;
    @FXML
    ModelTable<Partner> tblPartner;
    @FXML
    private Button bnExport;
    @FXML
    private Label lCountRows;
    @FXML
    public CheckBox cbSupplier;
    @FXML
    public CheckBox cbCustomer;


    private TabHolder tabHolder;
    private ContentTab contentTab;
    /**
     * Final and read once in the constructor; the permission checks, the saved-filter requests and
     * the export table all use this instance, while the visible table may be re-initialised with
     * edited metadata.
     */
    private final ModelMetaData modelMetaData;
    private boolean permissionToEdit;
    private boolean permissionToAdd;
    /**
     * Recreated with a count of one before the saved-filter request and before every list request,
     * and counted down when their replies arrive; responseDone stops early while the count is
     * above zero.
     */
    private CountDownLatch requestsToSent;
    private boolean listRequest = false;
    /**
     * Stays false until the Search button is pressed, so sort changes and content refreshes do not
     * load rows before the user has started a search.
     */
    private boolean searchDown = false;
    /**
     * Holds the filter loaded from the server, or the one created on the first save; keeping it
     * means later saves post the same id, and null means there is nothing to delete.
     */
    private SavedFilter savedFilter;

    /**
     * Constructor
     */
    public PartnerListController() {
        // Both flags below are set from the WRITE permission on the model named by this metadata,
        // so they always hold the same value.
        modelMetaData = ModelMetaDataCache.getInstance().get("partner");
        Employee currEmployee = Session.getInstance().getEmployee();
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
     * Returns whether the tab can be closed
     *
     * @return return true
     */
    @Override
    public boolean canBeClosed() {
        return true;
    }

    /**
     * Names the model whose list this tab shows, taken from the metadata loaded in the
     * constructor.
     */
    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }


    /**
     * The list of changed names is not inspected; once a search has run, any refresh reloads the
     * current page window with the table's current sort.
     */
    public void refreshContent(List<String> changedObjectNames) {
        if (searchDown) {
            getList(tblPartner.getSort(), startRow, rowsCount);
        }
    }

    /**
     * An empty or null order falls back to the table's own sort. Blank text fields and unchecked
     * boxes add no key, so they do not restrict the result, while a checked box adds the value
     * true. The reply is handled in responseDone under REQ_PARTNER_LIST.
     */
    @Override
    public void getList(List<String> order, int start, int count) {
        if (order == null || order.size() == 0) {
            order = tblPartner.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        if (!tfFilterByCode.getText().isBlank()) {
            filterMap.put("code", tfFilterByCode.getText());
        }
        if (!tfFilterByName.getText().isBlank()) {
            filterMap.put("name", tfFilterByName.getText());
        }
        if (cbSupplier.isSelected()) {
            filterMap.put("supplier", true);
        }
        if (cbCustomer.isSelected()) {
            filterMap.put("customer", true);
        }
        params.setFilterMap(filterMap);

        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);
        PostPartnerListRequest req = new PostPartnerListRequest(params, this, REQ_PARTNER_LIST);
        // Armed before the request goes out, so a reply cannot count down a latch that does not
        // exist yet.
        requestsToSent = new CountDownLatch(1);
        req.makeRequest();
    }


    /**
     * Initialize the controller
     *
     * @param tabHolder Tab holder
     * @param contentTab Content tab
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        // The table is registered with the inherited scrolling code before it is initialised with
        // the metadata and this controller.
        setTable(tblPartner);
        if (!permissionToAdd) {
            bnAdd.setVisible(false);
        }
        tblPartner.setSortListener(this);
        tblPartner.init(modelMetaData, this);
        tblPartner.setCursor(Cursor.DEFAULT);

        // The saved-filter reply only fills the filter controls and counts down this latch; it
        // does not start a search.
        requestsToSent = new CountDownLatch(1);
        GetSavedFilterRequest req = new GetSavedFilterRequest(modelMetaData.getId(), this, REQ_SAVEDFILTER);
        req.makeRequest();
    }

    @Override
    public void handleSortChanged(List<String> sortFields) {
        // Before the first search a header click only changes the table's sort indicator, and no
        // request is sent.
        if (!searchDown) {
            return;
        }
        // When sort ordering is changed start point is reset to the first row
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;

        getList(sortFields, startRow, rowsCount);
    }

    /**
     * Does a linear search of the loaded rows by id and selects the first match; if the partner is
     * no longer in the page, the selection is left empty. Reloaded rows are new objects, so
     * matching is by id and not by reference.
     */
    private void selectObjectById(UUID id) {
        ObservableList<Partner> rows = tblPartner.getItems();
        for (Partner p : rows) {
            if (p.getId().equals(id)) {
                tblPartner.getSelectionModel().select(p);
                return;
            }
        }
    }


    @FXML
    public void handleTableClick(MouseEvent ev) {
        // Only multi-clicks edit; a click count of two or more on a column header is left to the
        // table for sorting.
        if (ev.getClickCount() == 1) {
            return;
        }
        if (tblPartner.checkMouseEventOnHeader(ev)) {
            return;
        }
        editSelectedPartner();
    }

    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedPartner();
        } else if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP ||
                ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            // Arrow and page keys may move the selection past the loaded rows, so the inherited
            // scroll handling decides whether another page must be fetched.
            handleScroll();
        }
    }

    private void editSelectedPartner() {
        Partner p = tblPartner.getSelectionModel().getSelectedItem();
        if (p != null) {
            editObject(p);
        }
    }


    /**
     * Edit partner
     *
     * @param p Partner object
     */
    @Override
    public void editObject(Partner p) {
        if (p == null) {
            return;
        }
        PartnerEditDialog dlg = new PartnerEditDialog(tabHolder.getOwnerWindow(), p);
        dlg.showAndWait();
    }

    /**
     * Add button has been pressed
     *
     * @param actionEvent Action event
     */
    public void handleAddButton(ActionEvent actionEvent) {
        // Passing null instead of a partner opens the edit dialog for a new partner.
        PartnerEditDialog dlg = new PartnerEditDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
    }

    /**
     * List settings are to be edited and displayed order is to be saved
     *
     * @param actionEvent Action event
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        // The list-view-only and selectable flags are forced for the duration of the settings
        // dialog and restored on both the OK and the cancel path, so callers see their original
        // values afterwards.
        ModelMetaData md = tblPartner.getMetaData();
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
            // Each row is copied and its change time carried over explicitly, because the table is
            // emptied and re-initialised below and the loaded page must survive that reset.
            List<Partner> partners = new ArrayList<>();
            for (Partner partner : tblPartner.getItems()) {
                partners.add(new Partner(partner));
                partners.get(partners.size() - 1).setChangeTime(partner.getChangeTime());
            }

            tblPartner.setItems(FXCollections.observableArrayList());
            // Re-initialising with the edited metadata rebuilds the columns; the copied rows are
            // added back after the new columns exist.
            tblPartner.init(md, this);
            tblPartner.getItems().addAll(partners);
            tblPartner.refresh();
            tblPartner.updateWidth(tblPartner.getWidth());
            tblPartner.setCursor(Cursor.DEFAULT);

            //Send saved data to server if new settings are accepted
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();

        } else {
            // Settings are not accepted
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            return;
        }
    }

    public void handleSearchButton(ActionEvent actionEvent) {
        // Setting the flag first lets handleSortChanged pass its guard, so every search starts
        // again at the first page with the current sort.
        searchDown = true;
        handleSortChanged(tblPartner.getSort());
    }

    public void handleSaveFilterButton(ActionEvent actionEvent) {

        // Creates the filter with a random id only on the first save; later saves overwrite the
        // same server-side entry.
        if (savedFilter == null) {
            savedFilter = new SavedFilter();
            savedFilter.setId(UUID.randomUUID());
        }

        // A fresh map replaces the stored one, so cleared fields and unchecked boxes drop out of
        // the saved filter; the keys match the ones getList sends.
        Map<String, Object> filterMap = new HashMap<>();
        savedFilter.setModelMetaDataId(modelMetaData.getId());
        if (!tfFilterByCode.getText().isBlank()) {
            filterMap.put("code", tfFilterByCode.getText());
        }
        if (!tfFilterByName.getText().isBlank()) {
            filterMap.put("name", tfFilterByName.getText());
        }
        if (cbSupplier.isSelected()) {
            filterMap.put("supplier", true);
        }
        if (cbCustomer.isSelected()) {
            filterMap.put("customer", true);
        }
        savedFilter.setFilterMap(filterMap);

        PostSavedFilterRequest req = new PostSavedFilterRequest(savedFilter, this, REQ_SAVE_SAVEDFILTER);
        req.makeRequest();

    }

    public void handleDeleteFilterButton(ActionEvent actionEvent) {
        // Nothing to delete if no filter has been saved
        if (savedFilter == null) {
            return;
        }
        DeleteSavedFilterRequest req = new DeleteSavedFilterRequest(savedFilter.getId(), this, REQ_DELETE_SAVEDFILTER);
        // The reference is cleared before the request is sent, so a later save creates a new
        // filter id; the filter controls keep their current values.
        savedFilter = null;
        req.makeRequest();
    }

    public void handleExportButton(ActionEvent actionEvent) {
        // Uses the same filter keys and sort as the list request but sets no start or count, so
        // the export is not tied to the page on screen.
        List<String> order = tblPartner.getSort();
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        if (!tfFilterByCode.getText().isBlank()) {
            filterMap.put("code", tfFilterByCode.getText());
        }
        if (!tfFilterByName.getText().isBlank()) {
            filterMap.put("name", tfFilterByName.getText());
        }
        if (cbSupplier.isSelected()) {
            filterMap.put("supplier", true);
        }
        if (cbCustomer.isSelected()) {
            filterMap.put("customer", true);
        }
        params.setFilterMap(filterMap);
        params.setOrder(order);

        PostPartnerListExportRequest req = new PostPartnerListExportRequest(params, this, REQ_PARTNER_LIST_EXPORT);
        req.makeRequest();
    }

    /**
     * Partner deletion has been requested
     *
     * @param p Partner to be deleted
     */
    @Override
    public void removeObject(Partner p) {
        if (p == null) {
            return;
        }
        // The translated confirmation text is formatted with the partner's name; only an explicit
        // YES sends the delete request.
        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), p.getName()),
                ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            DeletePartnerRequest req = new DeletePartnerRequest(p.getId(), this, REQ_DELETE_PARTNER);
            req.makeRequest();
        }
    }

    /**
     * Request done
     *
     * @param resultInstance Request data
     * @param reqKey         Request key
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {

        if (reqKey.equals(REQ_SAVEDFILTER)) {
            requestsToSent.countDown();
            // A null result means no filter is stored for this model. Present keys fill the
            // controls, and a supplier or customer key ticks its box whatever its value, while
            // absent keys leave the current control state unchanged.
            savedFilter = (SavedFilter) resultInstance;
            if (savedFilter != null) {
                Map<String, Object> filterMap = savedFilter.getFilterMap();
                Platform.runLater(() -> {
                    if (filterMap.get("code") != null) {
                        tfFilterByCode.setText((String) filterMap.get("code"));
                    }
                    if (filterMap.get("name") != null) {
                        tfFilterByName.setText((String) filterMap.get("name"));
                    }
                    if (filterMap.get("supplier") != null) {
                        cbSupplier.setSelected(true);
                    }
                    if (filterMap.get("customer") != null) {
                        cbCustomer.setSelected(true);
                    }
                });
            }
        }

        if (reqKey.equals(REQ_SAVE_SAVEDFILTER)) {
            Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                        Translation.translate("common.savefilter.success"),
                        ButtonType.OK);
                info.showAndWait();
            });
        }

        if (reqKey.equals(REQ_DELETE_SAVEDFILTER)) {
            Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                        Translation.translate("common.deletesavefilter.success"),
                        ButtonType.OK);
                info.showAndWait();
            });
        }

        if (reqKey.equals(REQ_PARTNER_LIST)) {
            FilteredTableResponse<Partner> resp = (FilteredTableResponse<Partner>) resultInstance;
            ObservableList<Partner> rows = FXCollections.observableArrayList(resp.getRows());
            // The full count is the number of matching rows on the server, not the page size;
            // startRow is taken from the response rather than from the request.
            int rowCount = resp.getFullCount();
            requestsToSent.countDown();
            listRequest = false;
            totalRows = rowCount;

            startRow = resp.getStart();
            Platform.runLater(() -> {
                // The selected partner and the first visible index are captured before the items
                // are replaced, so the selection can be restored by id and the inherited scroll
                // code knows where the view was.
                Partner p = tblPartner.getSelectionModel().getSelectedItem();
                lastScrollIndex = tblPartner.getFirstVisibleIndex();
                tblPartner.getItems().clear();
                tblPartner.setItems(rows);
                tblPartner.refresh();
                tblPartner.setCursor(Cursor.DEFAULT);

                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                // For example, with startRow 0, 50 loaded rows and 120 in total, the label reads 1
                // - 50 from 120; with no matches it shows 0 - 0 from 0.
                lCountRows.setText(Translation.translate("common.browsing") + " " + (totalRows > 0 ? startRow + 1 : 0) +
                        " - " + (startRow + loadedRows) + " " + Translation.translate("common.from") + " " + totalRows);

                if (p != null) {
                    selectObjectById(p.getId());
                }
                addScrollBarListener();
            });
        }

        if (reqKey.equals(REQ_DELETE_PARTNER)) {
            Platform.runLater(() -> {
                // After a successful delete the model name "partner" is sent over the session's
                // update endpoint instead of reloading this tab directly.
                Session.getInstance().getUpdateClientEndpoint().sendMessage("partner");
            });
        }

        if (reqKey.equals(REQ_PARTNER_LIST_EXPORT)) {
            File file = null;
            FilteredTableResponse<Partner> resp = (FilteredTableResponse<Partner>) resultInstance;
            ObservableList<Partner> rows = FXCollections.observableArrayList(resp.getRows());

            // An off-screen table is built with the same metadata so the exporter produces the
            // configured columns for all exported rows.
            ModelTable<Partner> tblExport = new ModelTable<>();
            tblExport.init(modelMetaData, this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);

            try {
                // The spreadsheet goes into a temporary .xlsx file and is opened with the
                // desktop's default application; I/O failures are rethrown unchecked.
                file = File.createTempFile("PartnerList", ".xlsx");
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

        // While a tracked request is still pending nothing more happens; once the count is zero
        // the await below returns at once.
        if (requestsToSent.getCount() > 0) {
            return;
        }

        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        Platform.runLater(() -> {
            // The list is fetched again only when listRequest is true; the rest of this file only
            // ever sets it to false.
            if (listRequest) {
                getList(tblPartner.getSort(), startRow, rowsCount);
            }
        });

    }

    /**
     * Error in request
     *
     * @param status Status
     * @param error  Error object
     * @param reqKey Request key
     */
    @Override
    public void responseError(int status, java.lang.Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();

        ServerResponse<LinkedHashMap> resp = null;
        // Messages that are not a server response fall back to the raw error text
        if (error.getMessage() != null) {
            try {
                // The error text is first read as a JSON server response, so that its message key
                // can be translated.
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            } catch (JsonProcessingException e) {
                resp = null;
            }
        }

        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // When the response carries data, the translated message is used as a format
                    // pattern for it; if formatting throws, the plain translation is shown
                    // instead.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // Without a server response the localized message is preferred, then the raw message,
            // then a generic translated unknown-error text.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR,
                    finalMsg,
                    ButtonType.OK);
            alert.showAndWait();
        });
    }

    public void handleClearFilter(ActionEvent actionEvent) {
        // Resets only the controls: no request is sent, the shown rows stay until the next search,
        // and the filter saved on the server is not changed.
        tfFilterByCode.setText("");
        tfFilterByName.setText("");
        cbSupplier.setSelected(false);
        cbCustomer.setSelected(false);

    }
}
