/*
 * Drives a JavaFX tab that pages through entities fetched from the server and shows the items of
 * the selected entity in a second table, with filtering, sorting, editing, deletion, Excel export,
 * column settings and barcode printing. Each server call carries a request key and this controller
 * as its callback, and responseDone or responseError branch on that key to update the UI, mostly
 * through Platform.runLater. The paging fields startRow, rowsCount, loadedRows and totalRows are
 * inherited from DataScrollableController; filter and sort changes reset them before getList
 * fetches the first page again. init must run after the FXML fields are injected, and it switches
 * modelMetaData from the entities metadata to the item-view metadata. Printing has two steps: a
 * checkbox column collects entities, then one new code per collected entry is requested and the
 * codes are sent to print.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.barcodeprint.PrintEntity;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteEntityRequest;
import com.ralderia.wms.wmsclient.net.request.GetEntityItemListForEntityRequest;
import com.ralderia.wms.wmsclient.net.request.GetNextEntityCodeListRequest;
import com.ralderia.wms.wmsclient.net.request.PostEntitiesListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostEntitiesListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PrintEntitiesRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.EntityEditDialog;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntitiesListController extends DataScrollableController<Entity> implements ContentTabController, NetworkCallback<Object>, TableSortListener, ModelTableController<Entity> {
    /**
     * Request keys passed with every request and matched in responseDone, so each must stay
     * distinct.
     */
    private static final String REQ_ENTITIES_LIST = "entities_list";
    private static final String REQ_ENTITIES_LIST_EXPORT = "entities_list_export";
    private static final String REQ_DELETE_ENTITY = "entities_delete";
    private static final String REQ_ENTITYITEM_ENTITY_LIST = "entityitem_entity_list";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private static final String REQ_PRINT_ENTITY = "print_entity";
    private static final String REQ_NEXT_ENTITY_CODE_LIST = "next_entity_code_list";
    private static final Logger logger = LoggerFactory.getLogger(EntitiesListController.class);
    private ModelMetaData modelMetaData;
    /**
     * Debounce state for the filter field; timerSync guards both filterChangeTimer and timerTask,
     * because they are touched from the FX thread and from the timer thread.
     */
    private Timer filterChangeTimer;
    private TimerTask timerTask = null;
    private Object timerSync = new Object();
    /**
     * Starts as null, so the first filter text never equals it and is always applied.
     */
    private String oldFilterText = null;
    @FXML
    public ModelTable<Entity> tblEntities;
    @FXML
    public ModelTable<EntityItem> tblEntityItems;
    @FXML
    public Button bnAdd;
    @FXML
    private Button bnExport;
    @FXML
    private Button bnPrint;
    @FXML
    private Button bnSubmitPrint;
    @FXML
    Label lCountRows;
    @FXML
    Label lCountRowsItems;
    @FXML
    public TextField tfFilter;
    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee;
    private boolean permissionToEdit, permissionToAdd;

    /**
     * True while the checkbox column is shown at index 0 of the entities table; both print
     * handlers rely on that index.
     */
    private boolean printing=false;

    /**
     * Entities ticked for printing, in tick order; the position of each entry later pairs it with
     * the code at the same index in the server's code list.
     */
    private List<Entity> printList = new ArrayList<>();

    public EntitiesListController() {
        // Both permission flags need WRITE on the entities model; of the two, only permissionToAdd
        // is read in the shown code, where init uses it to hide the add button.
        modelMetaData = ModelMetaDataCache.getInstance().get("entities");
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

    @FXML
    public void handleAddButton(ActionEvent actionEvent) {
        // A null entity tells the edit dialog to create a new entity rather than edit one.
        editObject(null);
    }

    @FXML
    public void handleTableClick(MouseEvent ev) {
        // A single click only selects the row; an edit needs a double click, and clicks on the
        // column header are ignored so that sorting does not open the dialog.
        if (ev.getClickCount() == 1)
            return;
        if (tblEntities.checkMouseEventOnHeader(ev))
            return;
        Entity e = tblEntities.getSelectionModel().getSelectedItem();
        if (e != null) {
            editObject(e);
        }
    }

    /**
     * The changed names are ignored; the page currently in view is reloaded with the current sort,
     * start and size.
     */
    public void refreshContent(List<String> changedObjectNames) {
        getList(tblEntities.getSort(), startRow, rowsCount);
    }

    @Override
    public void getList(List<String> order, int start, int count) {
        // An empty or null order falls back to the table's own sort, so callers may pass either.
        // The reply comes back in responseDone under REQ_ENTITIES_LIST.
        if (order == null || order.size() == 0)
            order = tblEntities.getSort();
        FilteredTableRequest params = new FilteredTableRequest();
        params.setFilter(tfFilter.getText());
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);
        PostEntitiesListRequest req = new PostEntitiesListRequest(params, this, REQ_ENTITIES_LIST);
        req.makeRequest();
    }

    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        // Registers the entities table with the scrolling base class, which then loads further
        // pages as the user scrolls.
        setTable(tblEntities);
        // Every text change goes through applyFilter, which debounces it instead of sending a
        // request per keystroke.
        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                applyFilter();
            }
        });

        if (!permissionToAdd)
            bnAdd.setVisible(false);
        tblEntities.setSortListener(this);
        tblEntities.init(modelMetaData, this);
        // From here on modelMetaData holds the item-view metadata. getModelMetadataName reads this
        // field afterwards.
        modelMetaData = ModelMetaDataCache.getInstance().get("entityitem_entity_view");
        tblEntityItems.init(modelMetaData, this);
        tblEntityItems.setCursor(Cursor.DEFAULT);

        // Each selection change fetches the items of the newly selected entity; a null selection,
        // for example while rows are being replaced, just empties the items table.
        tblEntities.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> {
                    if (newValue == null) {
                        tblEntityItems.getItems().clear();
                        return;
                    }
                    GetEntityItemListForEntityRequest req = new GetEntityItemListForEntityRequest(newValue.getId(), this, REQ_ENTITYITEM_ENTITY_LIST);
                    req.makeRequest();
                }
        );

    }

    /**
     * Debounces filter input by 500 ms. For example, typing "a" and then "b" within 500 ms cancels
     * the first task, so only one request is sent, with "ab", 500 ms after the last key. Text
     * equal to the last applied text returns at once.
     */
    private void applyFilter() {
        String filterText = tfFilter.getText();
        if (filterText.equals(oldFilterText))
            return;
        oldFilterText = filterText;

        synchronized (timerSync) {
            // A fresh Timer is created for each change; cancelling the old one also discards any
            // task it still had pending.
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
                    // A new filter invalidates the old row positions, so paging restarts at the
                    // first page with an empty selection, cleared on the FX thread.
                    Platform.runLater(() -> tblEntities.getSelectionModel().select(null));
                    loadedRows = 0;
                    startRow = 0;
                    rowsCount = ROWS_PER_PAGE;
                    oldStartRow = startRow;
                    oldRowsCount = rowsCount;
                    getList(tblEntities.getSort(), startRow, rowsCount);
                    // Once the task has run, it stops its own timer so that the timer thread ends,
                    // but only if no newer change has replaced it in the meantime.
                    synchronized (timerSync) {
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
    public boolean canBeClosed() {
        return true;
    }

    @Override
    public String getModelMetadataName() {
        // Before init this returns the entities model name, and after init the item-view model
        // name.
        return modelMetaData.getModelName();
    }

    @Override
    public void editObject(Entity entity) {
        EntityEditDialog dlg;
        // The dialog is modal and blocks until closed; the list is not reloaded by this method.
        dlg = new EntityEditDialog(tabHolder.getOwnerWindow(), entity);
        dlg.showAndWait();
    }

    @Override
    public void removeObject(Entity e) {
        // The translated text is a format string that receives the entity's code. Only an explicit
        // YES sends the delete request.
        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, String.format(Translation.translate("confirm.delete"), e.getCode()), ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            DeleteEntityRequest req = new DeleteEntityRequest(e.getId(), this, REQ_DELETE_ENTITY);
            req.makeRequest();
        }

    }

    @Override
    public void handleSortChanged(List<String> sortFields) {
        // A new sort invalidates the loaded rows, so paging restarts at the first page with the
        // default page size.
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;
        getList(sortFields, startRow, rowsCount);
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // The keys are checked in sequence, so a response matches at most one of these branches.
        if (REQ_ENTITIES_LIST.equals(reqKey)) {
            FilteredTableResponse<Entity> resp = (FilteredTableResponse<Entity>) resultInstance;
            // The rows are wrapped here, and all table changes happen inside runLater on the FX
            // thread.
            ObservableList<Entity> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();
            Platform.runLater(() -> {
                totalRows = rowCount;
                startRow = resp.getStart();
                // The current selection is read before the items are replaced, so it can be
                // restored by id afterwards.
                Entity e1 = tblEntities.getSelectionModel().getSelectedItem();
                lastScrollIndex = tblEntities.getFirstVisibleIndex();
                tblEntities.getItems().clear();
                tblEntities.setItems(rows);
                tblEntities.refresh();
                tblEntities.setCursor(Cursor.DEFAULT);
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                // Shows the first and last row number of the page and the total. For example,
                // start 40 with 20 rows of 95 gives "41 - 60 from 95"; an empty result gives "0 -
                // 0 from 0".
                lCountRows.setText(Translation.translate("common.browsing") + " " + (totalRows > 0 ? startRow + 1 : 0) + " - " + (startRow + loadedRows) + " " + Translation.translate("common.from") + " " + totalRows);
                if (e1 != null) {
                    selectObjectById(e1.getId());
                } else if (rows.size() > 0) {
                    tblEntities.getSelectionModel().select(rows.get(0));
                }
                addScrollBarListener();
            });
        }
        if (reqKey.equals(REQ_DELETE_ENTITY)) {
            Platform.runLater(() -> {
                // Sends the model name "entities" on the session's update endpoint; the deleted
                // row is not removed from the table here.
                Session.getInstance().getUpdateClientEndpoint().sendMessage("entities");
            });
        }

        if (reqKey.equals(REQ_ENTITYITEM_ENTITY_LIST)){
            List<EntityItem> resp = (List<EntityItem>) resultInstance;
            ObservableList<EntityItem> rows = FXCollections.observableArrayList(resp);
            Platform.runLater(() -> {
                tblEntityItems.getItems().clear();
                tblEntityItems.setItems(rows);
                tblEntityItems.refresh();
                // The items list is not paged, so the label always reads from 1 to the row count,
                // for example "1 - 7 from 7", or "0 - 0 from 0" when there are no items.
                lCountRowsItems.setText(Translation.translate("common.browsing") + (rows.size() > 0 ? " 1" : " 0") + " - " + rows.size() + " " + Translation.translate("common.from") + " " + rows.size());
            });
        }

        if (reqKey.equals(REQ_ENTITIES_LIST_EXPORT)) {


            // Export rows go into a table that is never shown, built from the entities table's
            // metadata. The file therefore reflects the server's export result, not the
            // visible page.
            FilteredTableResponse<Entity> resp = (FilteredTableResponse<Entity>) resultInstance;
            ObservableList<Entity> rows = FXCollections.observableArrayList(resp.getRows());
            ModelTable<Entity> tblExport = new ModelTable<>();
            tblExport.init(tblEntities.getMetaData(), this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);

            File file = null;
            try {
                file = File.createTempFile("EntitiesList", ".xlsx");
            } catch (IOException e) {
                // A failure to create the temp file or to open it is rethrown unchecked; otherwise
                // the file is opened with the desktop's default application for .xlsx.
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
        if (reqKey.equals(REQ_NEXT_ENTITY_CODE_LIST)) {
            // Codes are paired with printList by index, so the list must hold at least as many
            // codes as printList has entries. A null entry is skipped but still takes up its
            // index.
            List<String> codeList = (List<String>) resultInstance;
            List<PrintEntity> entitieList = new ArrayList<>();
            for (int i = 0; i < printList.size(); i++) {
                if (printList.get(i) != null) {
                    // Only the code is set on each print entity; nothing else from the ticked
                    // entity is passed on.
                    PrintEntity pe = new PrintEntity();
                    pe.setCode(codeList.get(i));
                    entitieList.add(pe);
                }
            }
            PrintEntitiesRequest req = new PrintEntitiesRequest(entitieList, this, REQ_PRINT_ENTITY);
            req.makeRequest();
            // Cleared only after the print request is issued, because the code pairing above reads
            // printList.
            printList.clear();


        }
        if (reqKey.equals(REQ_PRINT_ENTITY)) {

        }

    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // The error message is parsed as a JSON ServerResponse; a parse failure leaves resp
        // null. When data is present the translated text is used as a format with it. If
        // formatting fails, the plain translation is used instead.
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
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else
                msg = Translation.translate(resp.getMessageKey());
        } else {
            // Without a parsable server response, the exception's localized message is preferred,
            // then its plain message, then a generic translated error.
            if (error.getLocalizedMessage() == null && error.getMessage() == null)
                msg = Translation.translate("error.server.unknown");
            else
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }
        // Copied into an effectively final variable so the runLater lambda can use it.
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    public void handleTableKeyPress(KeyEvent ev) {
        // Enter opens the selected entity for editing, just as a double click does.
        if (ev.getCode().equals(KeyCode.ENTER)) {
            Entity e = tblEntities.getSelectionModel().getSelectedItem();
            if (e != null) {
                editObject(e);
            }
        }
        // Navigation keys may move past the loaded page, so handleScroll is given the chance to
        // fetch more rows.
        if ((ev.getCode() == KeyCode.UP) ||
                (ev.getCode() == KeyCode.KP_UP) ||
                (ev.getCode() == KeyCode.PAGE_UP) ||
                (ev.getCode() == KeyCode.DOWN) ||
                (ev.getCode() == KeyCode.KP_DOWN) ||
                (ev.getCode() == KeyCode.PAGE_DOWN)) {
            handleScroll();
        }
    }

    /**
     * Linear search by id over the current page; when the id is not on the page, nothing is
     * selected here.
     */
    private void selectObjectById(UUID id) {
        ObservableList<Entity> rows = tblEntities.getItems();
        for (Entity e : rows) {
            if (e.getId().equals(id)) {
                tblEntities.getSelectionModel().select(e);
                return;
            }
        }
    }

    public void handleExportButton(ActionEvent actionEvent) {

        // Only the filter text is sent; order, start and count are left unset in the request, and
        // the result is written out in responseDone.
        FilteredTableRequest params = new FilteredTableRequest();
        params.setFilter(tfFilter.getText());
        PostEntitiesListExportRequest req = new PostEntitiesListExportRequest(params, this, REQ_ENTITIES_LIST_EXPORT);
        req.makeRequest();

    }

    /**
     * Writes the items table as currently shown straight to a temp .xlsx file and opens it, with
     * no server request.
     */
    public void handleExportItemsButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("EntityItemsList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblEntityItems);

            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = tblEntities.getMetaData();
        // The dialog is shown list-only and non-selectable; the original flags are saved first and
        // put back on both the OK and the cancel path.
        boolean listViewOnly = md.isListViewOnly(), selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            // The rows are copied, with their change times, before the table is re-initialised
            // with the new metadata, and are added back afterwards so the page stays visible
            // without a reload.
            List<Entity> entities = new ArrayList<>();
            for (Entity entity : tblEntities.getItems()) {
                entities.add(new Entity(entity));
                entities.get(entities.size() - 1).setChangeTime(entity.getChangeTime());
            }
            tblEntities.init(md, this);
            tblEntities.getItems().addAll(entities);
            tblEntities.refresh();
            tblEntities.updateWidth(tblEntities.getWidth());
            tblEntities.setCursor(Cursor.DEFAULT);
            // The edited metadata is posted to the server under REQ_SAVE_MODELMETADATA; success
            // needs no handling in responseDone.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
            return;
        }

        md.setListViewOnly(listViewOnly);
        md.setSelectable(selectable);
    }

    public void handleItemsListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = tblEntityItems.getMetaData();
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        // Unlike the entities table, the steps below run whatever the dialog result is; on cancel
        // md is still the table's current metadata, which is then re-applied and posted again.
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
        }
        List<EntityItem> items = new ArrayList<>();
        for (EntityItem item : tblEntityItems.getItems()) {
            items.add(new EntityItem(item));
            items.get(items.size() - 1).setChangeTime(item.getChangeTime());
        }
        tblEntityItems.init(md, this);
        tblEntityItems.getItems().addAll(items);
        tblEntityItems.refresh();
        tblEntityItems.updateWidth(tblEntityItems.getWidth());
        tblEntityItems.setCursor(Cursor.DEFAULT);
        PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
        req.makeRequest();
    }

    public void handleSubmitPrintButton(ActionEvent actionEvent) {
        printList.forEach(System.out::println);
        // Leaves print mode and removes the checkbox column, which is at index 0, but keeps
        // printList until the codes arrive.
        printing=false;
        tblEntities.getColumns().remove(0);
        bnSubmitPrint.setVisible(false);
        bnSubmitPrint.setDisable(true);
        bnPrint.setText(Translation.translate("common.print"));

        // Asks for as many new codes as entries in printList; responseDone pairs them by index and
        // then sends the print request.
        GetNextEntityCodeListRequest req = new GetNextEntityCodeListRequest(printList.size(), this, REQ_NEXT_ENTITY_CODE_LIST);
        req.makeRequest();
    }

    public void handlePrintButton(ActionEvent actionEvent) {
        // Cancelling print mode drops the checkbox column and forgets every ticked entity.
        if (printing) {
            printing = false;
            tblEntities.getColumns().remove(0);
            printList.clear();
            bnSubmitPrint.setVisible(false);
            bnSubmitPrint.setDisable(true);
            bnPrint.setText(Translation.translate("common.print"));
        } else {
            printing = true;
            bnSubmitPrint.setVisible(true);
            bnSubmitPrint.setDisable(false);
            bnPrint.setText((Translation.translate("common.cancel")));


            TableColumn<Entity, Boolean> checkCol = new TableColumn<>("Selected");
            // No cell value factory is set on this column; each box shows whether the row's
            // entity is in printList.
            checkCol.setCellFactory(col -> new TableCell<>() {
                private final CheckBox checkBox = new CheckBox();

                {
                    // Ticking toggles the row's entity in printList; membership is tested with the
                    // entity's equals.
                    checkBox.setOnAction(e -> {
                        Entity entity = getTableView().getItems().get(getIndex());
                        if (printList.contains(entity)) {
                            printList.remove(entity);
                        } else {
                            printList.add(entity);
                        }
                    });
                }

                @Override
                protected void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty) {
                        setGraphic(null);
                    } else {
                        // Cells are reused as the table scrolls, so the box state is re-read from
                        // printList for each row instead of being kept in the cell.
                        checkBox.setSelected(printList.contains(getTableView().getItems().get(getIndex())));
                        setGraphic(checkBox);
                    }
                }
            });
            // Inserted at index 0 so that both print handlers can later remove it by that
            // position.
            tblEntities.getColumns().add(0, checkCol);

        }

    }

    public void handleClearFilter(ActionEvent actionEvent) {
        // Setting empty text fires the filter listener, so clearing goes through the same 500 ms
        // debounce and reload.
        tfFilter.setText("");
    }
}
