/*
 * Runs a modal picker that lists counterparties from the server one window of rows at a time and
 * returns the row the user chooses. Code and name text, the active combo, the static route, main
 * counterparty and partner choosers, and the role checkboxes all feed one filter map that getList
 * builds and posts asynchronously with this controller as the callback. responseDone swaps the
 * rows in on the FX thread, restores the selection and re-attaches the inherited scroll paging,
 * which shares startRow, rowsCount, loadedRows and totalRows with DataScrollableController. init
 * must run after FXML injection, and the stage must be a ResultableDialog, because OK or CANCEL is
 * written to it before it closes.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.Partner;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.PostCounterpartyListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.PartnerChoiceDialog;
import com.ralderia.wms.wmsclient.stage.ResultableDialog;
import com.ralderia.wms.wmsclient.stage.StaticRouteChoiceDialog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CounterpartyChoiceController extends DataScrollableController<Counterparty> implements EditController,
        NetworkCallback<Object>, TableSortListener, ModelTableController<Counterparty> {

    private Stage stage;

    /**
     * Tag passed with every list request; responseDone ignores responses carrying any other key.
     */
    private static final String REQ_COUNTERPARTY_LIST = "counterparty_list";

    /**
     * Debounce timer for text filters, rebuilt on each accepted change; it and timerTask are only
     * touched while holding timerSync, since the task itself runs on the timer's own thread.
     */
    private Timer filterChangeTimer;
    private TimerTask timerTask = null;
    private Object timerSync = new Object();

    /**
     * Last filter texts seen; starting as null means the first call always passes, because
     * equals(null) is false.
     */
    private String oldCode = null;
    private String oldName = null;

    private final Logger logger = LoggerFactory.getLogger(CounterpartyChoiceController.class);

    protected ModelMetaData modelMetaData;

    /**
     * Set only by handleSave, and only to a non-null row; the opener reads it after the dialog
     * returns OK.
     */
    private Counterparty selectedCounterparty = null;

    public Counterparty getSelectedCounterparty() {
        return selectedCounterparty;
    }

    /**
     * Call before init, so the text field shows the preset name; the value is also sent as the
     * parent_id filter.
     */
    public void setMainCounterparty(Counterparty mainCounterparty) {
        this.mainCounterparty = mainCounterparty;
    }

    @FXML
    public TextField tfFilterByCode;

    @FXML
    public TextField tfFilterByName;
    @FXML
    ComboBox<String> cbActive;
    /**
     * Maps true and false to their translated labels; getList finds the key back from the combo's
     * displayed text.
     */
    private final Map<Boolean, String> statusMap = new HashMap<>();

    @FXML
    public TextField tfStaticRoute;
    @FXML
    public Button bnStaticRoute;

    @FXML
    public TextField tfMainCounterparty;
    @FXML
    public Button bnMainCounterparty;

    @FXML
    public CheckBox cbOwner;
    @FXML
    public CheckBox cbSupplier;
    @FXML
    public CheckBox cbCustomer;
    @FXML
    public CheckBox cbProducer;
    @FXML
    public CheckBox cbCarrier;
    @FXML
    public CheckBox cbEmployee;

    /**
     * A null staticRoute, mainCounterparty or partner means that criterion is left out of the
     * request.
     */
    private StaticRoute staticRoute;

    private Counterparty mainCounterparty;

    private Partner partner;
    @FXML
    public TextField tfPartner;
    @FXML
    public Button bnPartner;

    @FXML
    public ModelTable<Counterparty> tblCounterparty;

    @FXML
    public Button bnChoice;

    @FXML
    public Button bnClose;

    public CounterpartyChoiceController() {
        // Metadata is fetched in the constructor, before FXML fields exist, so it is ready when
        // init configures the table.
        modelMetaData = ModelMetaDataCache.getInstance().get("counterparty_choice");
    }

    public void init(Stage stage) {
        this.stage = stage;

        // Registers the table with the base class so handleScroll and addScrollBarListener can
        // reach its scrollbar and sort.
        setTable(tblCounterparty);

        tfMainCounterparty.setText(mainCounterparty != null? mainCounterparty.getName() : "");

        tblCounterparty.setSortListener(this);
        tblCounterparty.init(modelMetaData, this);
        tblCounterparty.setCursor(Cursor.DEFAULT);

        statusMap.put(true, Translation.translate("common.active.true"));
        statusMap.put(false, Translation.translate("common.active.false"));
        // The combo starts with no value, which getList reads as no active filter.
        ObservableList<String> options = FXCollections.observableArrayList(statusMap.get(true), statusMap.get(false));
        cbActive.setItems(options);

        // Arrow and page keys can move the view without a mouse drag, so they also run the paging
        // check.
        tblCounterparty.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (event.getCode() == KeyCode.UP
                        || event.getCode() == KeyCode.KP_UP
                        || event.getCode() == KeyCode.PAGE_UP
                        || event.getCode() == KeyCode.DOWN
                        || event.getCode() == KeyCode.KP_DOWN
                        || event.getCode() == KeyCode.PAGE_DOWN) {
                    handleScroll();
                }
            }
        });
    }

    /**
     * Reloads the list from the first page shortly after the code or name filter text changes
     */
    private void applyFilter(boolean isCode) {
        if (isCode) {
            String filterText = tfFilterByCode.getText();
            // Unchanged text returns early, so re-applying the same filter sends no request.
            if (filterText.equals(oldCode)) {
                return;
            } else {
                oldCode = filterText;
            }
        } else {
            String filterText = tfFilterByName.getText();
            if (filterText.equals(oldName)) {
                return;
            } else {
                oldName = filterText;
            }
        }
        // Replacing the timer under the lock means only the last change within 500 ms fires;
        // typing three characters quickly yields one request.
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
            // Runs on the timer thread and restarts paging at the first page, with old values
            // equal to new so the scroll position is restored rather than shifted.
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    loadedRows = 0;
                    startRow = 0;
                    rowsCount = ROWS_PER_PAGE;
                    oldStartRow = startRow;
                    oldRowsCount = rowsCount;
                    getList(tblCounterparty.getSort(), startRow, rowsCount);
                    synchronized (timerSync) {
                        // Only the task that is still current tears the timer down, so a newer
                        // timer created meanwhile is not cancelled.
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
        // A new order invalidates the loaded window, so paging restarts at row 0 with one page of
        // ROWS_PER_PAGE rows.
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;
        getList(sortFields, startRow, rowsCount);
    }

    /**
     * Linear search by id over the loaded rows; if the row fell outside the new window, nothing is
     * selected.
     */
    private void selectObjectById(UUID id) {
        ObservableList<Counterparty> rows = tblCounterparty.getItems();
        for (Counterparty cp : rows) {
            if (cp.getId().equals(id)) {
                tblCounterparty.getSelectionModel().select(cp);
                return;
            }
        }
    }

    /**
     * Reloads the same window and sort, keeping the current position.
     */
    public void refreshContent() {
        getList(tblCounterparty.getSort(), startRow, rowsCount);
    }

    @Override
    public void getList(List<String> order, int start, int count) {
        // An empty or null order falls back to the table's current sort.
        if (order == null || order.size() == 0) {
            order = tblCounterparty.getSort();
        }

        FilteredTableRequest params = new FilteredTableRequest();

        Map<String, Object> filterMap = params.getFilterMap();
        // Blank text, including whitespace only, adds no criterion.
        if (!tfFilterByCode.getText().isBlank()) {
            filterMap.put("code", tfFilterByCode.getText());
        }
        if (!tfFilterByName.getText().isBlank()) {
            filterMap.put("name", tfFilterByName.getText());
        }
        // Reverse lookup from the displayed label to Boolean; a null combo value matches no label,
        // so selectedOption stays null.
        Boolean selectedOption = statusMap.keySet().stream()
                .filter(key -> statusMap.get(key).equals(cbActive.getValue()))
                .findFirst()
                .orElse(null);
        if (selectedOption != null) {
            filterMap.put("active", selectedOption);
        }

        if (staticRoute != null) {
            filterMap.put("static_route", staticRoute.getId());
        }

        if (mainCounterparty != null) {
            filterMap.put("parent_id", mainCounterparty.getId());
        }

        if (partner != null) {
            filterMap.put("partner_id", partner.getId());
        }

        // Checked roles are sent as true; unchecked roles add nothing, so no false criterion is
        // ever sent.
        if (cbOwner.isSelected()) {
            filterMap.put("owner", true);
        }

        if (cbSupplier.isSelected()) {
            filterMap.put("supplier", true);
        }

        if (cbCustomer.isSelected()) {
            filterMap.put("customer", true);
        }

        if (cbProducer.isSelected()) {
            filterMap.put("producer", true);
        }

        if (cbCarrier.isSelected()) {
            filterMap.put("carrier", true);
        }

        if (cbEmployee.isSelected()) {
            filterMap.put("employee", true);
        }

        params.setFilterMap(filterMap);
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);

        // The call returns before the response; results arrive through responseDone or
        // responseError with REQ_COUNTERPARTY_LIST.
        PostCounterpartyListRequest req = new PostCounterpartyListRequest(params, this, REQ_COUNTERPARTY_LIST);
        req.makeRequest();
    }

    public boolean canBeClosed() {
        return true;
    }

    @Override
    public void setAllowEdition(boolean allow) {
    }

    @Override
    public void editObject(Counterparty object) {
    }

    @Override
    public void removeObject(Counterparty object) {
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        // With no selected row, nothing happens and the dialog stays open.
        selectedCounterparty = tblCounterparty.getSelectionModel().getSelectedItem();
        if (selectedCounterparty != null) {
            ((ResultableDialog) stage).setResult(ButtonType.OK);
            stage.close();
        }
    }

    @Override
    public void handleClose() {
        ((ResultableDialog) stage).setResult(ButtonType.CANCEL);
        stage.close();
    }

    @FXML
    public void handleTableClick(MouseEvent ev) throws JsonProcessingException {
        // only a double click outside the header selects the row
        if (ev.getClickCount() == 1) {
            // A single click only selects the row; a count of two or more goes on to choose it.
            return;
        }
        // Double clicks on the header are for sorting or resizing, so they do not choose a row.
        if (tblCounterparty.checkMouseEventOnHeader(ev)) {
            return;
        }
        handleSave();
    }

    public void handleSearchButton(ActionEvent actionEvent) {
        // Search restarts at the first page with the current sort.
        handleSortChanged(tblCounterparty.getSort());
    }

    @FXML
    public void handleStaticRoute() {
        StaticRouteChoiceDialog dlg = new StaticRouteChoiceDialog(stage);
        dlg.showAndWait();
        // Only OK replaces the route. The list is not reloaded here, so the new filter applies at
        // the next search.
        if (ButtonType.OK.equals(dlg.getResult())) {
            staticRoute = dlg.getSelectedStaticRoute();
            tfStaticRoute.setText(staticRoute.getName());
        }
    }

    public void handleClearStaticRoute(ActionEvent actionEvent) {
        staticRoute = null;
        tfStaticRoute.setText("");
    }

    /**
     * Choice of mainCounterparty
     */
    @FXML
    public void handleMainCounterparty(ActionEvent actionEvent) {
        // Opens a nested dialog of the same kind, preset with the current main counterparty.
        CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(stage, mainCounterparty);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            mainCounterparty = dlg.getSelectedCounterparty();
            tfMainCounterparty.setText(mainCounterparty.getName());
        }
    }

    /**
     * Clear mainCounterparty
     */
    @FXML
    public void handleClearMainCounterparty(ActionEvent actionEvent) {
        mainCounterparty = null;
        tfMainCounterparty.setText("");
    }

    /**
     * Choice of partner
     */
    @FXML
    public void handlePartner(ActionEvent actionEvent) {
        // Like the route chooser, a confirmed partner is stored and shown but not applied until
        // the next load.
        PartnerChoiceDialog dlg = new PartnerChoiceDialog(stage, partner);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            partner = dlg.getSelectedPartner();
            tfPartner.setText(partner.getName());
        }
    }

    /**
     * Clear partner
     */
    @FXML
    public void handleClearPartner(ActionEvent actionEvent) {
        partner = null;
        tfPartner.setText("");
    }

    /**
     * Clear all filters
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        // The clear handlers only reset state; the single reload at the end restarts at the first
        // page.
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

        handleSortChanged(tblCounterparty.getSort());
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // Responses with other keys are ignored.
        if (reqKey.equals(REQ_COUNTERPARTY_LIST)) {
            FilteredTableResponse<Counterparty> resp = (FilteredTableResponse<Counterparty>) resultInstance;

            // fullCount is the server-side total for the filter; handleScroll compares it with
            // loadedRows to decide whether more pages exist.
            ObservableList<Counterparty> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();

            // Table changes must run on the FX application thread, while this callback may arrive
            // on another thread.
            Platform.runLater(() -> {
                totalRows = rowCount;
                // точка текущего скролинга
                Counterparty e = tblCounterparty.getSelectionModel().getSelectedItem();
                // The first visible index is captured before the items are replaced, so
                // setScrollBarValue can scroll back to it when the window is unchanged.
                lastScrollIndex = tblCounterparty.getFirstVisibleIndex();

                // make refresh
                tblCounterparty.getItems().clear();
                tblCounterparty.setItems(rows);
                tblCounterparty.refresh();
                tblCounterparty.setCursor(Cursor.DEFAULT);
                tblCounterparty.updateWidth(tblCounterparty.getWidth());

                // Number of rows now in the window, for example 100 after the first page;
                // handleScroll divides by this to size one row's scrollbar fraction.
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                // The rows are new objects, so the selection is restored by matching id rather
                // than by reference.
                if (e != null) {
                    // восстанавливаем выделение ранее выбранной строки
                    selectObjectById(e.getId());

                }

                // ставим слушатель на скроллбар в основную грид
                addScrollBarListener();
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // The error message is first read as a JSON ServerResponse; anything unparsable falls back
        // to the raw exception text.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            // not a server response; fall back to the exception message below
            resp = null;
        }
        String msg;
        if (resp != null) {
            // Formatting with the data can fail if the translation and the data do not match, so
            // any exception falls back to the plain translated key.
            if (resp.getData() != null) {//если для трансляции нужны данные
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // With neither message present, a generic translated server error is shown; otherwise
            // the localized message is preferred.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }

        // The lambda needs an effectively final copy of msg.
        String finalMsg = msg;
        // The alert is built and shown on the FX thread, owned by this dialog's stage.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }
}
