package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.ActiveType;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Partner;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteCounterpartyRequest;
import com.ralderia.wms.wmsclient.net.request.GetCounterpartyRequest;
import com.ralderia.wms.wmsclient.net.request.GetStaticRouteRequest;
import com.ralderia.wms.wmsclient.net.request.PostCounterpartyListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostCounterpartyListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyEditDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.PartnerChoiceDialog;
import com.ralderia.wms.wmsclient.stage.StaticRouteChoiceDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CounterpartyListController extends DataScrollableController<Counterparty> implements ContentTabController, NetworkCallback<Object>, TableSortListener,
                                                                                                 ModelTableController<Counterparty> {

    private static final Logger                 log       = LoggerFactory.getLogger(CounterpartyListController.class);
    /**
     * These request keys route each response to its branch in responseDone and responseError.
     */
    private static final String                 REQ_COUNTERPARTY_LIST         = "counterparty_list";
    private static final String                 REQ_COUNTERPARTY_LIST_EXPORT  = "counterparty_list_export";
    private static final String                 REQ_DELETE_COUNTERPARTY       = "counterparty_delete";
    private static final String                 REQ_SAVE_MODELMETADATA        = "modelmetadata_save";
    private static final String                 REQ_STATICROUTE_CHECK         = "staticroute_check";
    private static final String                 REQ_COUNTERPARTY_CHECK        = "counterparty_check";

    private final       Logger                  logger    = LoggerFactory.getLogger(CounterpartyListController.class);
    private Timer                               filterChangeTimer;
    private TimerTask                           timerTask = null;
    private Object                              timerSync = new Object();
    /**
     * The last text seen in each filter field, compared in applyFilter. Null until the first
     * change.
     */
    private String                              oldFilterTextByCode = null;
    private String                              oldFilterTextByName = null;

    @FXML
    private Button                              bnAdd;
    @FXML
    TextField                                   tfFilterByCode;
    @FXML
    TextField                                   tfFilterByName;
    @FXML
    ComboBox<ActiveType>                        cbActive;
    @FXML
    ModelTable<Counterparty>                    tblCounterparty;
    @FXML
    private Button                              bnExport;
    @FXML
    private Label                               lCountRows;

    @FXML
    public  TextField                           tfStaticRoute;
    @FXML
    public  Button                              bnStaticRoute;
    @FXML
    public  TextField                           tfMainCounterparty;
    @FXML
    public  Button                              bnMainCounterparty;
    @FXML
    public  TextField                           tfPartner;
    @FXML
    public  Button                              bnPartner;
    @FXML
    public  CheckBox                            cbOwner;
    @FXML
    public  CheckBox                            cbSupplier;
    @FXML
    public  CheckBox                            cbCustomer;
    @FXML
    public  CheckBox                            cbProducer;
    @FXML
    public  CheckBox                            cbCarrier;
    @FXML
    public  CheckBox                            cbEmployee;

    private StaticRoute                         staticRoute;
    private Counterparty                        mainCounterparty;
    private Partner                             partner;
    private TabHolder                           tabHolder;
    private ContentTab                          contentTab;
    private final ModelMetaData                 modelMetaData;
    private boolean                             permissionToEdit;
    private boolean                             permissionToAdd;
    /**
     * Counts check responses still pending in refreshContent; replaced on every refresh.
     */
    private CountDownLatch                      requestsToSent;
    /**
     * Set when a list reload waits for check responses to finish.
     */
    private boolean                             listRequest        = false;
    private boolean                             searchDown         = false;

    /**
     * loading model metadata and determine permissions
     */
    public CounterpartyListController() {
        // Metadata for the "counterparty" model is needed before the permission checks, which use
        // its model name.
        modelMetaData = ModelMetaDataCache.getInstance().get("counterparty");

        Employee currEmployee = Session.getInstance().getEmployee();
        permissionToEdit      = false;
        // Both edit and add depend on the same WRITE permission on this model.
        if(currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) permissionToEdit = true;
        permissionToAdd       = false;
        if(currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) permissionToAdd = true;
    }

    /**
     * @return true if this tab can be closed
     */
    @Override
    public boolean canBeClosed() {
        // This tab never blocks closing.
        return true;
    }


    /**

     * @return name of model in system, witch metadata are using
     */
    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }


    /**
     * Refreshes the content of the controller and updates dependent objects (static route, main contractor)
     * @param changedObjectNames list of changed objects
     */
    public void refreshContent(List<String> changedObjectNames) {
        int                               requestCount = 0;
        GetStaticRouteRequest             staticRouteRequest = null;
        GetCounterpartyRequest            counterpartyRequest = null;
        // An empty list means "everything may have changed", so both the static route and the main
        // counterparty are re-checked.
        boolean                           staticRouteChange = changedObjectNames.size() == 0 ||  changedObjectNames.contains("staticroute");
        boolean                           counterpartyChange = changedObjectNames.size() == 0 ||  changedObjectNames.contains("counterparty");

        // If object is "staticroute" and field static route is not empty
        if(staticRouteChange) {
            if(staticRoute != null) {
                // This is the first request that can be counted, so assigning 1 is the same as
                // incrementing from 0.
                requestCount  = 1;
                staticRouteRequest = new GetStaticRouteRequest(staticRoute.getId(), this, REQ_STATICROUTE_CHECK);
            }
        }

        // If object is "counterparty" and field counterparty is not empty
        if(counterpartyChange) {
            if (mainCounterparty != null) {
                requestCount++;
                counterpartyRequest = new GetCounterpartyRequest(mainCounterparty.getId(), this, REQ_COUNTERPARTY_CHECK);
            }
        }

        // Send needed requests to server
        requestsToSent = new CountDownLatch(requestCount);
        // The same conditions as above, so a request object is never null when it is sent.
        if(staticRouteChange && staticRoute != null)        staticRouteRequest.makeRequest();
        if(counterpartyChange && mainCounterparty != null)  counterpartyRequest.makeRequest();

        // The list is only reloaded once the user has pressed Search at least once; before that
        // the table stays empty.
        if(searchDown) {
            // If actual table data requested
            if (requestCount != 0) {
                // getList reads staticRoute and mainCounterparty, so the reload waits until the
                // check responses have replaced or cleared them. The last check response then
                // sends the list request from responseDone.
                listRequest = true;
            } else {
                // Otherwise send request immediately
                requestsToSent = new CountDownLatch(1);
                getList(tblCounterparty.getSort(), startRow, rowsCount);
            }
        }
    }


    /**
     * Creates request object with current filters and sorting and send it to server
     * @param sortOrder fields of order by sequence
     * @param start index of first fetching row
     * @param count count of fetching rows
     */
    @Override
    public void getList(List<String> sortOrder, int start, int count) {
        //If sort order arrived empty or null - using order from table
        if(sortOrder == null || sortOrder.size() == 0) sortOrder = tblCounterparty.getSort();

        // Building filters
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        // Blank text fields are left out of the map, so they don't restrict the result.
        if(!tfFilterByCode.getText().isBlank()) filterMap.put("code", tfFilterByCode.getText());
        if(!tfFilterByName.getText().isBlank()) filterMap.put("name", tfFilterByName.getText());
        // No selection in the active dropdown means no filter; otherwise the ActiveType is sent as
        // a boolean.
        if(cbActive.getSelectionModel().getSelectedItem() != null) filterMap.put("active", cbActive.getSelectionModel().getSelectedItem().asBoolean());
        if(staticRoute != null)                                    filterMap.put("static_route", staticRoute.getId());
        if(mainCounterparty != null)                               filterMap.put("parent_id", mainCounterparty.getId());
        if(partner != null)                                        filterMap.put("partner_id", partner.getId());
        // Only checked role boxes are sent, as true; an unchecked box means no restriction, not
        // "false".
        if(cbOwner.isSelected())                                   filterMap.put("owner", true);
        if(cbSupplier.isSelected())                                filterMap.put("supplier", true);
        if(cbCustomer.isSelected())                                filterMap.put("customer", true);
        if(cbProducer.isSelected())                                filterMap.put("producer", true);
        if(cbCarrier.isSelected())                                 filterMap.put("carrier", true);
        if(cbEmployee.isSelected())                                filterMap.put("employee", true);
        params.setFilterMap(filterMap);

        params.setOrder(sortOrder);
        params.setStart(start);
        params.setCount(count);

        // Send request
        PostCounterpartyListRequest req = new PostCounterpartyListRequest(params, this, REQ_COUNTERPARTY_LIST);
        req.makeRequest();
    }

    /**
     * Initialize controller with input parameters
     * @param tabHolder
     * @param contentTab
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder   = tabHolder;
        this.contentTab  = contentTab;

        // Set table
        setTable(tblCounterparty);

        // Init active type dropdawn
        cbActive.getItems().addAll(ActiveType.values());
        // Change visibility of add button by permission
        if(!permissionToAdd) {
            bnAdd.setVisible(false);
        }

        // Set sort listener
        tblCounterparty.setSortListener(this);
        // Init table with current table metadata
        tblCounterparty.init(modelMetaData, this);
        // The cursor is reset to the default after init; the same reset follows each later table
        // rebuild or reload.
        tblCounterparty.setCursor(Cursor.DEFAULT);
    }

    /**
     * Обрабатывает изменения в полях фильтрации
     * @param isCode true для поля кода, false для поля наименования
     */
    private void applyFilter(boolean isCode) {
        if(isCode) {
            String filterText = tfFilterByCode.getText();
            // Unchanged text is ignored, so repeated events don't reschedule the reload. The first
            // call always goes on, because the stored value starts as null.
            if (filterText.equals(oldFilterTextByCode)) return;
            oldFilterTextByCode = filterText;
        } else {
            String filterText = tfFilterByName.getText();
            if (filterText.equals(oldFilterTextByName)) return;
            oldFilterTextByName = filterText;
        }

        // Each change cancels the pending timer and task, so only the last change within 500 ms
        // triggers a reload.
        synchronized (timerSync) {
            if(filterChangeTimer != null) {
                filterChangeTimer.cancel();
                filterChangeTimer.purge();
                filterChangeTimer = null;
            }
            filterChangeTimer = new Timer();

            if(timerTask != null) {
                timerTask.cancel();
            }
            // Timed task which calls a list update. It is needed for 2 reason:
            // - prevents the frequent calling of the requests, on button press
            // - ensures the sending of request for filter fields which updates only on focus lost (such as text fields), because simple events (key of button releasing for example)
            //   not calls if mouse button releases outside the control.
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // A filter change always starts again from the first page of ROWS_PER_PAGE
                    // rows.
                    loadedRows  = 0;
                    startRow    = 0;
                    rowsCount   = ROWS_PER_PAGE;
                    oldStartRow = startRow;
                    oldRowsCount= rowsCount;
                    getList(tblCounterparty.getSort(), startRow, rowsCount);
                    // The timer is a one-shot: it cancels itself after running, and the next
                    // change creates a new one.
                    synchronized (timerSync) {
                        if (timerTask == this && filterChangeTimer != null) {
                            filterChangeTimer.cancel();
                            filterChangeTimer.purge();
                            filterChangeTimer = null;
                        }
                    }
                }
            };
            // The delay is 500 ms; run() executes on the Timer's own thread, not the FX thread.
            filterChangeTimer.schedule(timerTask,500);
        }
    }

    /**
     * Listens for sort order has changed + using the preceding sort order for change order direction
     * @param sortFields
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        // Sort changes are ignored until Search has been pressed. After that they reset paging to
        // the first page and reload with the new order.
        if(!searchDown) return;
        startRow = 0;
        rowsCount   = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows  = 0;
        getList(sortFields, startRow, rowsCount);
    }

    /**
     * Selects in table control the object with passed id
     * @param id
     */
    private void selectObjectById(UUID id) {
        ObservableList<Counterparty> rows = tblCounterparty.getItems();
        for(Counterparty cp : rows) {
            if(cp.getId().equals(id)) {
                tblCounterparty.getSelectionModel().select(cp);
                return;
            }
        }
    }


    /**
     * Handles double click and it is a main way to edit a chosen object
     * @param ev MouseEvent
     */
    @FXML
    public void handleTableClick(MouseEvent ev) {
        // Only double (or more) clicks edit; a single click just selects the row.
        if(ev.getClickCount() == 1) return;
        // If event fired from table header -> pass it to table logic
        if(tblCounterparty.checkMouseEventOnHeader(ev)) return;
        // Double click on a row
        editSelectedCounterparty();
    }

    /**
     * Handles enter press and it is a main way to edit a chosen object by keyboard
     * @param ev KeyEvent
     */
    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        if(ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedCounterparty();
            return;
        }
        // Keyboard navigation goes to the parent's scroll handling, the same path as scrolling, so
        // more rows can be fetched.
        if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP|| ev.getCode() == KeyCode.PAGE_UP
                || ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
            return;
        }
    }

    private void editSelectedCounterparty() {
        Counterparty cp = tblCounterparty.getSelectionModel().getSelectedItem();
        if(cp != null) editObject(cp);
    }

    @Override
    public void editObject(Counterparty cp) {
        if(cp == null) return;
        CounterpartyEditDialog dlg = new CounterpartyEditDialog(tabHolder.getOwnerWindow(), cp);
        dlg.showAndWait();
    }

    /**
     * Обрабатывает нажатие кнопки «Добавить»
     * @param actionEvent
     */
    public void handleAddButton(ActionEvent actionEvent) {
        CounterpartyEditDialog dlg = new CounterpartyEditDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
    }

    /**
     * Обрабатывает нажатие кнопки «Настройить список»
     * @param actionEvent
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = tblCounterparty.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable   = md.isSelectable();
        // These flags are forced for the settings dialog and restored afterwards in both branches,
        // so the table keeps its own values.
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if(dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);

            // Save current table state
            List<Counterparty> counterparties = new ArrayList<>();
            // The rows are copied before the table is rebuilt. The change time is set explicitly
            // on each copy.
            for(Counterparty counterparty : tblCounterparty.getItems()){
                counterparties.add(new Counterparty(counterparty));
                counterparties.get(counterparties.size() - 1).setChangeTime(counterparty.getChangeTime());
            }

            // Now we need to drop the table completely to perform the rebuild with updated metadata
            tblCounterparty.setItems(FXCollections.observableArrayList());
            // Fill back the table
            tblCounterparty.init(md, this);
            tblCounterparty.getItems().addAll(counterparties);
            tblCounterparty.refresh();
            tblCounterparty.updateWidth(tblCounterparty.getWidth());
            tblCounterparty.setCursor(Cursor.DEFAULT);
            // The edited metadata is also sent to the server.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Обрабатывает нажатие кнопки «Поиск»
     * @param actionEvent
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        // This flag makes later refreshes and sort changes reload the list.
        searchDown = true;
        // Выполняем запрос на получение списка контрагентов (асинхронно)
        handleSortChanged(tblCounterparty.getSort());
    }

   /**
     * Обрабатывает нажатие кнопки «Экспорт»
     * @param actionEvent
     */
    public void handleExportButton(ActionEvent actionEvent) {
        //Building filters
        FilteredTableRequest params = new FilteredTableRequest();
        // The same filter set as getList, but with no order, start or count, so paging is not
        // applied to the export.
        Map<String, Object> filterMap = params.getFilterMap();
        if(!tfFilterByCode.getText().isBlank()) filterMap.put("code", tfFilterByCode.getText());
        if(!tfFilterByName.getText().isBlank()) filterMap.put("name", tfFilterByName.getText());
        if(cbActive.getSelectionModel().getSelectedItem() != null) filterMap.put("active", cbActive.getSelectionModel().getSelectedItem().asBoolean());
        if(staticRoute != null)                                    filterMap.put("static_route", staticRoute.getId());
        if(mainCounterparty != null)                               filterMap.put("parent_id", mainCounterparty.getId());
        if(partner != null)                                        filterMap.put("partner_id", partner.getId());
        if(cbOwner.isSelected())                                   filterMap.put("owner", true);
        if(cbSupplier.isSelected())                                filterMap.put("supplier", true);
        if(cbCustomer.isSelected())                                filterMap.put("customer", true);
        if(cbProducer.isSelected())                                filterMap.put("producer", true);
        if(cbCarrier.isSelected())                                 filterMap.put("carrier", true);
        if(cbEmployee.isSelected())                                filterMap.put("employee", true);
        params.setFilterMap(filterMap);

        // Send request
        PostCounterpartyListExportRequest req = new PostCounterpartyListExportRequest(params, this, REQ_COUNTERPARTY_LIST_EXPORT);
        req.makeRequest();
    }

    /**
     * Обрабатывает нажатие кнопки «Static Route»
     */
    @FXML
    public void handleStaticRoute() {
        StaticRouteChoiceDialog dlg = new StaticRouteChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if(ButtonType.OK.equals(dlg.getResult())) {
            staticRoute = dlg.getSelectedStaticRoute();
            // Text and field are set only on OK; cancelling keeps the previous route.
            tfStaticRoute.setText(staticRoute.getName());
        }
    }

    /**
     * Обрабатывает нажатие кнопки «Очистить Static Route»
     * @param actionEvent
     */
    public void handleClearStaticRoute(ActionEvent actionEvent) {
        staticRoute = null;
        tfStaticRoute.setText("");
    }

    /**
     * Обрабатывает нажатие кнопки «Main Counterparty»
     * @param actionEvent
     */
    @FXML
    public void handleMainCounterparty(ActionEvent actionEvent) {
        CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(tabHolder.getOwnerWindow(), mainCounterparty);
        dlg.showAndWait();
        if(ButtonType.OK.equals(dlg.getResult())) {
            mainCounterparty = dlg.getSelectedCounterparty();
            // Text and field are set only on OK; cancelling keeps the previous main counterparty.
            tfMainCounterparty.setText(mainCounterparty.getName());
        }
    }

    /**
     * Обрабатывает нажатие кнопки «Очистить Main Counterparty»
     * @param actionEvent
     */
    @FXML
    public void handleClearMainCounterparty(ActionEvent actionEvent) {
        mainCounterparty = null;
        tfMainCounterparty.setText("");
    }

    /**
     * Обрабатывает нажатие кнопки «Partner»
     * @param actionEvent
     */
    @FXML
    public void handlePartner(ActionEvent actionEvent) {
        PartnerChoiceDialog dlg = new PartnerChoiceDialog(tabHolder.getOwnerWindow(), partner);
        dlg.showAndWait();
        if(ButtonType.OK.equals(dlg.getResult())) {
            partner = dlg.getSelectedPartner();
            // Text and field are set only on OK; cancelling keeps the previous partner.
            tfPartner.setText(partner.getName());
        }
    }

    /**
     * Обрабатывает нажатие кнопки «Очистить Partner»
     * @param actionEvent
     */
    @FXML
    public void handleClearPartner(ActionEvent actionEvent) {
        partner = null;
        tfPartner.setText("");
    }

    /**
     * Проверяет что пользователь подтвердил удаление и посылает уведомление серверу
     * об удалении
     * @param cp контрагент для удаления
     */
    @Override
    public void removeObject(Counterparty cp) {
        if(cp == null) return;
        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, String.format(Translation.translate("confirm.delete"), cp.getName()), ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        // Deletion happens only on an explicit YES.
        if(alert.getResult().equals(ButtonType.YES)) {
            // YES
            DeleteCounterpartyRequest req = new DeleteCounterpartyRequest(cp.getId(), this, REQ_DELETE_COUNTERPARTY);
            req.makeRequest();
        }
    }

    /**
     * Called up in case of request has done successfully and processes data
     * @param resultInstance
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // Proccessing a counterparty table list called after request with REQ_COUNTERPARTY_LIST key and filled table with it
        if(reqKey.equals(REQ_COUNTERPARTY_LIST)) {
            // The request key tells which payload type arrived, so the unchecked casts in this
            // method rely on each key being used with one request class.
            FilteredTableResponse<Counterparty> resp = (FilteredTableResponse<Counterparty>)resultInstance;
            // Отобразим контрагентов в таблице tblCounterparty
            ObservableList<Counterparty> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();
            // The list response also counts down. With a count of 1, as set for a direct reload,
            // this brings it to zero.
            requestsToSent.countDown();
            listRequest = false;
            // Вызывает обновление данных в основном потоке
            Platform.runLater( () -> {
                totalRows = rowCount;
                startRow  = resp.getStart();
                // Save current selection for further selection keeping
                Counterparty selectedCounterparty = tblCounterparty.getSelectionModel().getSelectedItem();
                lastScrollIndex = tblCounterparty.getFirstVisibleIndex();
                tblCounterparty.getItems().clear();
                tblCounterparty.setItems(rows);
                tblCounterparty.refresh();
                tblCounterparty.setCursor(Cursor.DEFAULT);
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                // Example: totalRows 120, startRow 40, loadedRows 40 gives "41 - 80 from 120".
                // With no rows the first number is 0, not startRow + 1.
                lCountRows.setText(Translation.translate("common.browsing") + " " + (totalRows > 0 ? startRow + 1 : 0) + " - " + (startRow + loadedRows) + " " + Translation.translate("common.from") + " " + totalRows );
                // Restore current selection if it exists
                if(selectedCounterparty != null) selectObjectById(selectedCounterparty.getId());
                addScrollBarListener();
            });
        }

        // Proccessing a static route check result
        if(reqKey.equals(REQ_STATICROUTE_CHECK)) {
            staticRoute = (StaticRoute)resultInstance;
            requestsToSent.countDown();
            // A deleted route counts as missing, so the field and the route filter are both
            // cleared.
            if(staticRoute != null && !staticRoute.isDeleted()) {
                String routeName = staticRoute.getName();
                Platform.runLater(() -> tfStaticRoute.setText(routeName));
            } else {
                // The static route was not found or has been deleted
                Platform.runLater(() -> tfStaticRoute.setText(""));
                staticRoute = null;
            }
        }

        // Proccessing a main counterparty check result
        if(reqKey.equals(REQ_COUNTERPARTY_CHECK)) {
            mainCounterparty = (Counterparty) resultInstance;
            requestsToSent.countDown();
            // A null result clears the field. mainCounterparty is already null from the assignment
            // above, so the parent filter is dropped too.
            if(mainCounterparty == null) {
                Platform.runLater(() -> tfMainCounterparty.setText(""));
            } else {
                String counterpartyName = mainCounterparty.getName();
                Platform.runLater(() -> tfMainCounterparty.setText(counterpartyName));
            }
        }


        // Proccessing of counterparty deletion, after request with REQ_DELETE_COUNTERPARTY key
        if(reqKey.equals(REQ_DELETE_COUNTERPARTY)) {
            // Вызывает обновление данных в основном потоке
            Platform.runLater( () -> {
                // Передаём сообщение об изменении контрагентов всем клиентам
                Session.getInstance().getUpdateClientEndpoint().sendMessage("counterparty");
            });
        }

        // Export a counterparty info into xlsx
        if(reqKey.equals(REQ_COUNTERPARTY_LIST_EXPORT)) {
            // Получили текущие данные с сервера, сохраним их в таблице ModelTable, затем в xlsx
            File file = null;
            FilteredTableResponse<Counterparty> resp = (FilteredTableResponse<Counterparty>)resultInstance;
            // Отобразим данные в таблице tblExport
            ObservableList<Counterparty> rows = FXCollections.observableArrayList(resp.getRows());
            // The export table is built off-screen with the metadata loaded in the constructor,
            // not the table's current metadata.
            ModelTable<Counterparty> tblExport = new ModelTable<Counterparty>();
            tblExport.init(modelMetaData, this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);

            // Сохраним таблицу tblExport во временном файле xlsx
            try {
                // The file goes to the temp directory and is opened with the system's default
                // application for .xlsx.
                file = File.createTempFile("CounterpartyList", ".xlsx");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            if (file != null) {
                ExcelExporter.exportToExcel(file, tblExport);
                // Открываем файл в приложении по умолчанию
                Desktop desktop = Desktop.getDesktop();
                try {
                    desktop.open(file);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // We should wait until all requests complete
        if(requestsToSent.getCount() > 0) return;
        try {
            // after waiting we need detect whether our new request needed (if we type quickly, the previous request can already done)
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // TODO: Нужна обработка исключений!
            e.printStackTrace();
        }
        // Runs on the FX thread because getList reads the filter controls. A list request is sent
        // only if refreshContent deferred one, and listRequest is cleared when the list response
        // arrives.
        Platform.runLater( () -> {
            if(listRequest) getList(tblCounterparty.getSort(), startRow, rowsCount);
        });
    }

    /**
     * Called up in case of request finished with error and shows the error message to the user.
     * @param status
     * @param error
     * @param reqKey
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // A failed check counts as answered, so a deferred list load still runs.
        if(reqKey.equals(REQ_STATICROUTE_CHECK) || reqKey.equals(REQ_COUNTERPARTY_CHECK)) {
            requestsToSent.countDown();
            if(requestsToSent.getCount() == 0) Platform.runLater( () -> {
                if(listRequest) getList(tblCounterparty.getSort(), startRow, rowsCount);
            });
        }
        // Server response convert using ObjectMapper
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        if (error.getMessage() != null) {
            try {
                // The error message may hold a JSON ServerResponse; if it doesn't parse, the
                // exception text is used below.
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            } catch (JsonProcessingException e) {
                // Not a server response - the exception message is shown instead
                resp = null;
            }
        }

        // Getting the localized message from server response, and if it fails (issues on server side are most possible), that set a common message
        String msg;

        if(resp != null) {
            if(resp.getData() != null) {
                try {
                    // If formatting with the data fails, the untranslated arguments are dropped
                    // and the plain translated message is shown.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // The generic message is used only when the exception carries no text at all;
            // otherwise the localized message is preferred.
            if(error.getLocalizedMessage() == null && error.getMessage() == null) msg = Translation.translate("error.server.unknown");
            else msg = (error.getLocalizedMessage() != null) ? error.getLocalizedMessage() : error.getMessage();
        }

        // This effectively final copy is what the lambda captures.
        String finalMsg = msg;
        // The dialog is shown on the FX thread because this callback may arrive on another thread.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Resets filter settings
     * @param actionEvent
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        // This only resets the controls and selected objects; it does not request the list itself.
        tfFilterByCode.setText("");
        tfFilterByName.setText("");
        cbActive.setValue(null);
        handleClearMainCounterparty(actionEvent);
        handleClearStaticRoute(actionEvent);
        handleClearPartner(actionEvent);
        cbOwner.setSelected(false);
        cbSupplier.setSelected(false);
        cbCustomer.setSelected(false);
        cbProducer.setSelected(false);
        cbCarrier.setSelected(false);
        cbEmployee.setSelected(false);
    }
}
