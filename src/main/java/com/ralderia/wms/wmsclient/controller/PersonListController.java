/*
 * Drives a tab that lists persons one page at a time, filtered by free text and checked positions,
 * and lets the user add, edit, delete and export them. Every server call carries a string key, and
 * every reply comes back through responseDone or responseError, which branch on that key and post
 * UI changes with Platform.runLater. At init the saved filter is fetched; its reply restores the
 * filter text and triggers loading the positions. No rows are loaded until the search button sets
 * searchDown. After that, refreshContent and sort changes reload the current or first page. When
 * positions must arrive first, the requestsToSent latch and the listRequest flag hold back the
 * list load.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Person;
import com.ralderia.wms.common.model.Position;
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
import com.ralderia.wms.wmsclient.net.request.DeletePersonRequest;
import com.ralderia.wms.wmsclient.net.request.DeleteSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.GetPositionsRequest;
import com.ralderia.wms.wmsclient.net.request.GetSavedFilterRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostPersonFilteredListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostPersonFilteredListRequest;
import com.ralderia.wms.wmsclient.net.request.PostSavedFilterRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.PersonEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersonListController extends DataScrollableController<Person> implements ContentTabController, NetworkCallback<Object>, TableSortListener, ModelTableController<Person> {

    /**
     * Keys passed with each request and compared in responseDone and responseError to tell replies
     * apart, so each must be distinct.
     */
    private static final String REQ_POSITIONS = "positions";
    private static final String REQ_DELETE_PERSON = "person_delete";
    private static final String REQ_PERSON_LIST = "person_list";
    private static final String REQ_PERSON_LIST_EXPORT = "person_list_export";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_SAVEDFILTER = "savedfilter";
    private static final String REQ_SAVE_SAVEDFILTER = "savedfilter_save";
    private static final String REQ_DELETE_SAVEDFILTER = "savedfilter_delete";

    private final Logger logger = LoggerFactory.getLogger(PersonListController.class);

    /**
     * Metadata for "person" taken from the cache when the controller is built; its model name
     * drives the permission checks and its id keys the saved filter.
     */
    private final ModelMetaData modelMetaData;

    private String oldFilterText = null;

    @FXML
    BorderPane tablePane;
    @FXML
    Button bnAdd;
    @FXML
    private Button bnSaveFilter;
    @FXML
    private Button bnDeleteSaveFilter;
    @FXML
    private Button bnExport;
    @FXML
    Label lCountRows;
    @FXML
    TextField tfFilter;
    /**
     * Checked positions narrow the list; their ids are joined by getPositionIds.
     */
    @FXML
    CheckComboBox<Position> cbPosition;
    @FXML
    ModelTable<Person> personListTable;

    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee;
    private boolean permissionToEdit;
    /**
     * Only this flag is read, in init, where it hides the add button.
     */
    private boolean permissionToAdd;
    /**
     * Counts outstanding position replies that a deferred list load waits for. It starts at zero,
     * and refreshContent and the saved-filter reply replace it with a new latch rather than
     * resetting it.
     */
    private CountDownLatch requestsToSent = new CountDownLatch(0);
    /**
     * Set when a list load must wait for the positions reply; cleared by every list reply.
     */
    private boolean listRequest = false;
    /**
     * Stays false until the search button is pressed; until then refreshContent and
     * handleSortChanged load no rows.
     */
    private boolean searchDown = false;
    /**
     * Comma-separated position ids kept across a positions reload, so the positions reply can
     * check them again.
     */
    private String positionSearchIds;
    /**
     * The filter stored for this model, or null when none was loaded or it was just deleted.
     */
    private SavedFilter savedFilter;

    /**
     * Reads the cached person metadata and the session employee. Both are dereferenced straight
     * away, so they must be present before this controller is created.
     */
    public PersonListController() {
        modelMetaData = ModelMetaDataCache.getInstance().get("person");
        currEmployee = Session.getInstance().getEmployee();
        permissionToEdit = false;
        if(currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)){
            permissionToEdit = true;
        }
        permissionToAdd = false;
        if(currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)){
            permissionToAdd = true;
        }
    }

    /**
     * Joins the ids of checked positions with commas, so two checked ids a and b give "a,b". It
     * returns null rather than an empty string when nothing is checked, so callers can leave the
     * "positionIds" entry out.
     */
    private String getPositionIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Position> positions = cbPosition.getCheckModel().getCheckedItems();
        for (Position p : positions) {
            if (!sb.toString().equals("")) {
                sb.append(",");
            }
            sb.append(p.getId().toString());
        }
        if (!sb.toString().equals("")) {
            return sb.toString();
        }
        return null;
    }

    /**
     * Reloads after objects change elsewhere. The current checks are captured first so the
     * positions reply can restore them. If rows were already searched, the list is either loaded
     * now or deferred until positions arrive.
     */
    public void refreshContent(List<String> changedObjectNames) {
        positionSearchIds = getPositionIds();
        int requestCount = 0;
        GetPositionsRequest posreq = null;
        // An empty list of changed names is treated as a full refresh, which also reloads the
        // positions.
        boolean positionChange = changedObjectNames.size() == 0;
        if(positionChange) {
            requestCount++;
            posreq = new GetPositionsRequest(this,REQ_POSITIONS);
        }
        // The latch is created before the request goes out, so even a quick reply counts down this
        // latch and not an old one.
        requestsToSent = new CountDownLatch(requestCount);
        if(posreq != null) {
            posreq.makeRequest();
        }
        if(searchDown) {
            if (requestCount != 0) {
                // Positions are being reloaded, so the list load waits; the positions reply
                // reaches the deferred step at the end of responseDone.
                listRequest = true;
            } else {
                // With this latch at one, the list reply returns early from responseDone and skips
                // the deferred-load step.
                requestsToSent = new CountDownLatch(1);
                getList(personListTable.getSort(), startRow, rowsCount);
            }
        }
    }

    /**
     * Builds the request from the text field, the checked positions, the order and the page
     * window, and falls back to the table's own sort when no order is given. The reply arrives
     * under REQ_PERSON_LIST.
     */
    @Override
    public void getList(List<String> order, int start, int count) {
        if(order == null || order.size() == 0) {
            // use default sort
            order = personListTable.getSort();
        }
        FilteredTableRequest params = new FilteredTableRequest();
        // The request's own map is filled and then set back, so any entries it already holds are
        // kept.
        Map<String, Object> filterMap = params.getFilterMap();
        params.setFilter(tfFilter.getText());
        String positionIds = getPositionIds();
        if(positionIds != null) {
            filterMap.put("positionIds", positionIds);
        }
        params.setFilterMap(filterMap);
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);
        PostPersonFilteredListRequest req = new PostPersonFilteredListRequest(params, this, REQ_PERSON_LIST);
        req.makeRequest();
    }

    /**
     * Wires the table to this controller and hides the add button without permission. It then asks
     * for the saved filter, whose reply goes on to load positions; no rows are requested here.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        setTable(personListTable);
        if(!permissionToAdd) {
            bnAdd.setVisible(false);
        }

        personListTable.setSortListener(this);
        personListTable.init(modelMetaData, this);
        personListTable.setCursor(Cursor.DEFAULT);
        GetSavedFilterRequest req = new GetSavedFilterRequest(modelMetaData.getId(), this, REQ_SAVEDFILTER);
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
     * Restores the selection after a reload by matching ids rather than the old instance. It
     * selects the first match and stops, and selects nothing when the id is not on the new page.
     */
    private void selectObjectById(UUID id) {
        ObservableList<Person> rows = personListTable.getItems();
        for (Person p : rows) {
            if (p.getId().equals(id)) {
                personListTable.getSelectionModel().select(p);
                return;
            }
        }
    }

    /**
     * Each branch handles one reply kind. After the branches, if no position replies are still
     * counted, a list load that was deferred by listRequest runs on the FX thread.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_SAVEDFILTER)) {
            // Counting down a latch that is already at zero has no effect.
            requestsToSent.countDown();
            savedFilter = (SavedFilter)resultInstance;
            if(savedFilter != null) {
                Map<String, Object> filterMap = savedFilter.getFilterMap();
                if (filterMap.get("filter") != null) {
                    String filterText = (String) filterMap.get("filter");
                    Platform.runLater(() -> tfFilter.setText(filterText));
                }
                if(filterMap.get("positionIds") != null) {
                    // Stored ids are held until the positions arrive, because they can only be
                    // checked once the combo box has items.
                    positionSearchIds = (String) filterMap.get("positionIds");
                }
                int requestCount = 0;
                GetPositionsRequest positionsRequest = null;
                // Positions are fetched here only when the saved filter names some.
                if(positionSearchIds != null) {
                    positionsRequest = new GetPositionsRequest(this, REQ_POSITIONS);
                }
                requestsToSent = new CountDownLatch(requestCount);
                if (positionsRequest != null) {
                    positionsRequest.makeRequest();
                }
            }
        }
        if (reqKey.equals(REQ_SAVE_SAVEDFILTER)) {
            Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, Translation.translate("common.savefilter.success"),
                        ButtonType.OK);
                info.showAndWait();
            });
        }
        if (reqKey.equals(REQ_DELETE_SAVEDFILTER)) {
            Platform.runLater(() -> {
                AlertDialog info = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, Translation.translate("common.deletesavefilter.success"),
                        ButtonType.OK);
                info.showAndWait();
            });
        }
        // Replaces the combo items and checks every position whose id occurs in positionSearchIds.
        // Check uses index i because the items are added in the same order as posList; the match
        // is a substring test on the joined string.
        if (reqKey.equals(REQ_POSITIONS)) {
            List<Position> posList = (List<Position>) resultInstance;
            ObservableList<Position> rows = FXCollections.observableArrayList(posList);
            Platform.runLater(() -> {
                cbPosition.getCheckModel().clearChecks();
                cbPosition.getItems().clear();
                cbPosition.getItems().addAll(rows);
                for (int i = 0; i < posList.size(); i++) {
                    if (positionSearchIds != null && positionSearchIds.indexOf(posList.get(i).getId().toString()) >= 0) {
                        cbPosition.getCheckModel().check(i);
                    }
                }
            });
            // The re-check runnable is posted before this count-down. Platform.runLater runs
            // runnables in the order they are posted, so a deferred getList sees the restored
            // checks.
            requestsToSent.countDown();
        }
        if (reqKey.equals(REQ_PERSON_LIST)) {
            FilteredTableResponse<Person> resp = (FilteredTableResponse<Person>) resultInstance;
            ObservableList<Person> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();

            // Cleared so that no later reply loads the list again.
            listRequest = false;
            Platform.runLater(() -> {
                totalRows = rowCount;
                startRow = resp.getStart();
                Person p = personListTable.getSelectionModel().getSelectedItem();
                // Scroll position and selection are captured before the items are replaced, so
                // both can be restored afterwards.
                lastScrollIndex = personListTable.getFirstVisibleIndex();
                personListTable.getItems().clear();
                personListTable.setItems(rows);
                personListTable.refresh();
                personListTable.setCursor(Cursor.DEFAULT);
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                // With 250 matches, startRow 100 and 50 rows loaded, the label reads 101 - 150
                // from 250. With no matches it reads 0 - 0 from 0.
                lCountRows.setText(Translation.translate("common.browsing") + " " + (totalRows > 0 ? startRow + 1 : 0) + " - " + (startRow + loadedRows) + " " +
                        Translation.translate("common.from") + " " + totalRows);
                if (p != null) {
                    selectObjectById(p.getId());
                }
                addScrollBarListener();
            });
        }
        if (reqKey.equals(REQ_DELETE_PERSON)) {
            Platform.runLater(() -> {
                // The row is not removed locally; instead an update message naming "person" is
                // sent through the session endpoint.
                Session.getInstance().getUpdateClientEndpoint().sendMessage("person");
            });
        }
        // Puts every returned row into an off-screen table built with the same metadata, writes it
        // to a temporary .xlsx file and opens it with the desktop's default application. I/O
        // failures are rethrown unchecked.
        if (reqKey.equals(REQ_PERSON_LIST_EXPORT)) {
            FilteredTableResponse<Person> resp = (FilteredTableResponse<Person>) resultInstance;
            ObservableList<Person> rows = FXCollections.observableArrayList(resp.getRows());

            ModelTable<Person> tblExport = new ModelTable<>();
            tblExport.init(modelMetaData, this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);

            File file = null;
            try {
                file = File.createTempFile("PersonList", ".xlsx");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            if(file != null) {
                ExcelExporter.exportToExcel(file, tblExport);
                Desktop desktop = Desktop.getDesktop();
                try {
                    desktop.open(file);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Other replies are still pending; the one that brings the count to zero runs the deferred
        // step.
        if( requestsToSent.getCount() > 0) {
            return;
        }
        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Uses the table's current sort and the current page window, so a deferred reload shows
        // the same page.
        Platform.runLater(() -> {
            if (listRequest) {
                getList(personListTable.getSort(), startRow, rowsCount);
            }
        });
    }

    /**
     * A failed positions request still counts down, so a deferred list load is not left waiting.
     * The reply is then turned into an error dialog.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        if (reqKey.equals(REQ_POSITIONS)) {
            requestsToSent.countDown();
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(personListTable.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        // The error message should be a JSON ServerResponse; any text that fails to parse is
        // shown as it is.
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
                    // The translated message is used as a format string with the data; if
                    // formatting throws, the plain translation is shown.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // Without a parsable response, the localized message is preferred, then the raw
            // message, then a generic translated text.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        final String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }


    /**
     * Enter opens the selected person. Arrow and page keys also go through handleScroll, so paging
     * can follow keyboard moves.
     */
    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedPerson();
        }
        if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP ||
                ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    /**
     * Only double or later clicks outside the header open the editor; single clicks are left to
     * selection and header clicks to sorting.
     */
    @FXML
    public void handleTableClick(MouseEvent ev) {
        if(ev.getClickCount() == 1) {
            return;
        }
        if(personListTable.checkMouseEventOnHeader(ev)) {
            return;
        }
        editSelectedPerson();
    }

    /**
     * The first save creates a filter with a random id; later saves reuse the loaded or created
     * one and keep its id. The map is rebuilt each time, so a cleared criterion is dropped.
     */
    public void handleSaveFilterButton(ActionEvent actionEvent) {
        if(savedFilter == null) {
            savedFilter = new SavedFilter();
            savedFilter.setId(UUID.randomUUID());
        }
        Map<String, Object> filterMap = new HashMap<>();
        savedFilter.setModelMetaDataId(modelMetaData.getId());
        if (tfFilter.getText() != null) {
            filterMap.put("filter", tfFilter.getText());
        }
        String positionIds = getPositionIds();
        if (positionIds != null) {
            filterMap.put("positionIds", positionIds);
        }
        savedFilter.setFilterMap(filterMap);
        PostSavedFilterRequest req = new PostSavedFilterRequest(savedFilter, this, REQ_SAVE_SAVEDFILTER);
        req.makeRequest();
    }

    public void handleDeleteFilterButton(ActionEvent actionEvent) {
        if (savedFilter == null) {
            return;
        }
        // Does nothing when no filter is saved. It is cleared before sending, so the next save creates
        // a filter with a new id.
        DeleteSavedFilterRequest req = new DeleteSavedFilterRequest(savedFilter.getId(), this, REQ_DELETE_SAVEDFILTER);
        savedFilter = null;
        req.makeRequest();
    }

    /**
     * Uses the same filter criteria as getList but sets no start or count, and sends them under
     * the export key.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        List<String> order = personListTable.getSort();
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        params.setFilter(tfFilter.getText());
        String positionIds = getPositionIds();
        if (positionIds != null) {
            filterMap.put("positionIds", positionIds);
        }
        params.setFilterMap(filterMap);
        params.setOrder(order);
        PostPersonFilteredListExportRequest req = new PostPersonFilteredListExportRequest(params, this, REQ_PERSON_LIST_EXPORT);
        req.makeRequest();
    }

    /**
     * Forces list-view-only and non-selectable while the dialog is open, then restores the
     * original flags on either outcome. On OK, the table is re-initialised with the edited
     * metadata, copies of the current rows are put back with their change times, and the metadata
     * is sent to the server.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = personListTable.getMetaData();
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
            List<Person> persons = new ArrayList<>();
            for (Person person: personListTable.getItems()) {
                persons.add(new Person(person));
                persons.get(persons.size() - 1).setChangeTime(person.getChangeTime());
            }
            personListTable.init(md, this);
            personListTable.getItems().addAll(persons);
            personListTable.refresh();
            personListTable.updateWidth(personListTable.getWidth());
            personListTable.setCursor(Cursor.DEFAULT);
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }

    }


    /**
     * Null is ignored. The dialog is modal and nothing is reloaded here.
     */
    @Override
    public void editObject(Person p) {
        if(p == null) {
            return;
        }
        PersonEditDialog dlg = new PersonEditDialog(tabHolder.getOwnerWindow(), p);
        dlg.showAndWait();
    }

    /**
     * The delete request is sent only when the user answers Yes; the prompt fills the translated
     * template with the person's toString.
     */
    @Override
    public void removeObject(Person p) {
        if(p == null) {
            return;
        }
        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, String.format(Translation.translate("confirm.delete"), p.toString()), ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            DeletePersonRequest req = new DeletePersonRequest(p.getId(), this, REQ_DELETE_PERSON);
            req.makeRequest();
        }
    }

    private void editSelectedPerson() {
        Person p = personListTable.getSelectionModel().getSelectedItem();
        if(p != null) {
            editObject(p);
        }
    }

    /**
     * Opens the same edit dialog with no person.
     */
    public void handleAddButton(ActionEvent actionEvent) {
        PersonEditDialog dlg = new PersonEditDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
    }

    /**
     * Ignored until a search has been made. Otherwise it resets the page window, and its saved
     * copies, to the first ROWS_PER_PAGE rows before requesting the list.
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        if(!searchDown) {
            return;
        }
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;
        getList(sortFields, startRow, rowsCount);
    }

    /**
     * Enables loading, then loads the first page with the table's current sort.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        handleSortChanged(personListTable.getSort());
    }

    /**
     * Only clears the controls; no request is sent until the next search.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        tfFilter.setText("");
        cbPosition.getCheckModel().clearChecks();
    }
}
