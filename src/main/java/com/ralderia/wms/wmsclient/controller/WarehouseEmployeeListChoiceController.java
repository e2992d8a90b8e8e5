/*
 * Lets a user pick warehouses for an employee in a dialog. init stores the dialog, affiliates and
 * employee, wires the filter field and starts a load. getList asks the server for every warehouse
 * when the employee's user is an admin, otherwise only for the given affiliates, and both replies
 * reach responseDone under one key. responseDone wraps the rows in a filtered and sorted list,
 * shows them and marks rows whose id the employee already holds. handleChoice, reached by the
 * choice action or a double click, gathers marked rows into warehouses and closes with OK, while
 * handleClose closes with CANCEL.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;

public class WarehouseEmployeeListChoiceController implements EditController, NetworkCallback<Object>,
        ModelTableController<Warehouse> {

    /**
     * Request key shared by both list requests, so responseDone handles the admin reply and the
     * affiliate reply alike.
     */
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";

    @FXML
    private ModelTable<Warehouse> warehouseListTable;

    /**
     * Stays null until the first list reply; the filter listener and handleChoice both check for
     * that.
     */
    private FilteredList<Warehouse> filteredRows;


    private AbstractEditDialog stage;
    private final ModelMetaData modelMetaData = ModelMetaDataCache.getInstance().get("warehouse_choice");
    private List<Affiliate> affiliates;
    /**
     * Its user decides which request getList sends, and its warehouses decide which rows start
     * marked.
     */
    private Employee employee;

    /**
     * Stays null until handleChoice runs; it then holds only the rows that were marked.
     */
    private List<Warehouse> warehouses;
    @FXML
    TextField tfFilter;

    @Override
    public AbstractEditDialog getStage() {
        return stage;
    }

    public void refreshContent() {
        getList();
    }

    public List<Warehouse> getWarehouses() {
        return warehouses;
    }

    public boolean canBeClosed() {
        return true;
    }

    public void init(AbstractEditDialog stage, List<Affiliate> affiliates, Employee employee) {
        this.stage = stage;
        this.affiliates = affiliates;
        this.employee = employee;

        // Each text change builds a fresh predicate from the whole field text. Before the first
        // reply there is nothing to filter, so the change is ignored, and the reply picks up the
        // current text itself through applyFilter.
        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (filteredRows == null) {
                    return;
                }
                filteredRows.setPredicate(applyFilter());
            }
        });

        // The table gets its metadata before refreshContent starts the load whose reply replaces
        // its items.
        warehouseListTable.init(modelMetaData, this);
        this.refreshContent();
    }

    public void getList() {
        // For a non-admin with an empty affiliate list no request is sent, so the table keeps what
        // it showed.
        if (employee.getUser().isAdmin()) {
            GetWarehouseListRequest req = new GetWarehouseListRequest(this, REQ_WAREHOUSE_LIST);
            req.makeRequest();
        } else {
            if (affiliates.size() > 0) {
                // Affiliate ids are joined by commas with no trailing separator; for example, two
                // affiliates give "id1,id2".
                StringBuilder sb = new StringBuilder("");
                for (Affiliate a : affiliates) {
                    if (sb.length() > 0) sb.append(",");
                    sb.append(a.getId().toString());
                }
                GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(sb.toString(), this, REQ_WAREHOUSE_LIST);
                req.makeRequest();
            }
        }
    }

    /**
     * Rows are new objects after each reply, so a selection is restored by matching id. The list
     * is read at call time, which from responseDone is after setItems, and the scan is posted to
     * the FX thread.
     */
    private void selectObjectById(UUID id) {
        ObservableList<Warehouse> rows = warehouseListTable.getItems();
        Platform.runLater(() -> {
            for (Warehouse wh : rows) {
                if (wh.getId().equals(id)) {
                    warehouseListTable.getSelectionModel().select(wh);
                    break;
                }
            }
        });
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {
        if ((REQ_WAREHOUSE_LIST.equals(reqKey))) {
            List<Warehouse> warehouseList = (List<Warehouse>) responseValue;
            // The new filtered list takes the current filter text at once, so a reload keeps what
            // the user typed.
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            filteredRows = new FilteredList<>(rows, applyFilter());
            SortedList<Warehouse> sortedRows = new SortedList<>(filteredRows);

            Platform.runLater(() -> {
                // Selection is read before setItems replaces the rows, so it can be restored
                // afterwards.
                Warehouse wh = warehouseListTable.getSelectionModel().getSelectedItem();
                // Binding the comparator lets header clicks reorder the shown rows without
                // touching the reply list.
                sortedRows.comparatorProperty().bind(warehouseListTable.comparatorProperty());
                warehouseListTable.setItems(sortedRows);
                warehouseListTable.setCursor(Cursor.DEFAULT);
                warehouseListTable.updateWidth(warehouseListTable.getWidth());
                if (wh != null)
                    selectObjectById(wh.getId());

                // Marks each row whose id appears among the employee's warehouses. Matching is by
                // id because the employee's objects are not the loaded ones. Marks are only set
                // here, never cleared.
                for (Warehouse warehouse : rows) {
                    boolean find = false;
                    for (Warehouse warehouseEmployee : employee.getWarehouses()) {
                        if (warehouse.getId().equals(warehouseEmployee.getId())) {
                            find = true;
                            break;
                        }
                    }
                    if (find) {
                        warehouse.setSelected(true);
                    }
                    // Redraws the table so new marks show; it runs once for each row.
                    warehouseListTable.refresh();
                }
            });
        }
    }

    /**
     * The error message is expected to be a JSON ServerResponse. If parsing fails, the message
     * is shown as it is.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {

        // Any parse failure leaves resp null, and the raw exception text is used instead.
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
                    // The translated text serves as a format string with the data as its argument;
                    // if formatting throws, the plain translation is shown.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // The localized message is preferred over the plain one; with both null, a translated
            // generic text is shown.
            if (error.getLocalizedMessage() == null && error.getMessage() == null)
                msg = Translation.translate("error.server.unknown");
            else
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }

        String finalMsg = msg;
        Platform.runLater(() -> {
            // The alert is shown on the FX thread and owned by this dialog.
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg,
                    ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Builds the row test from the filter field. Empty text accepts every row. Otherwise the text
     * is lowercased, each "%" becomes ".*" and parentheses are escaped. A row then passes when its
     * code, name or affiliate name fully matches. For example, "st%" becomes "st.*", which matches
     * the code "store-2" but not "main store", because matches needs the whole string.
     */
    private Predicate applyFilter() {
        Predicate predicate = null;
        String searchStr = tfFilter.getText();
        if ("".equals(searchStr)) {
            predicate = new Predicate<Warehouse>() {
                @Override
                public boolean test(Warehouse wh) {
                    return true;
                }
            };
        } else {
            searchStr = searchStr.toLowerCase();
            searchStr = searchStr.replaceAll("%", ".*");
            searchStr = searchStr.replace("(", "\\(");
            searchStr = searchStr.replace(")", "\\)");
            try {
                Pattern.compile(searchStr);
            } catch (PatternSyntaxException e) {
                // If the text is still not a valid pattern, it is quoted literally and each "%"
                // closes the quote, inserts ".*" and reopens it. For example, "[a%" becomes
                // "\Q[a\E.*\Q\E", which matches anything starting with "[a".
                searchStr = Pattern.quote(tfFilter.getText().toLowerCase()).replace("%", "\\E.*\\Q");
            }
            final String finalSearchStr = searchStr;
            predicate = new Predicate<Warehouse>() {
                @Override
                public boolean test(Warehouse wh) {
                    Pattern p = Pattern.compile(finalSearchStr);
                    // Both the pattern and each field are lowercased, so the search ignores case.
                    Matcher m = p.matcher(wh.getCode().toLowerCase());
                    boolean res = m.matches();
                    m = p.matcher(wh.getName().toLowerCase());
                    res |= m.matches();
                    // The affiliate name is tested only when the warehouse has an affiliate.
                    if (wh.getAffiliate() != null) {
                        m = p.matcher(wh.getAffiliate().getName().toLowerCase());
                        res |= m.matches();
                    }
                    return res;
                }
            };
        }

        return predicate;
    }

    /**
     * Clearing the text fires the listener, which resets the predicate to accept every row.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        tfFilter.setText("");
    }

    @Override
    public void setAllowEdition(boolean allow) {

    }

    @Override
    public void handleSave() throws JsonProcessingException {

    }

    @Override
    public void handleClose() {
        // Leaves warehouses untouched, so it stays null unless a choice ran earlier.
        stage.setResult(ButtonType.CANCEL);
        stage.close();
    }

    /**
     * Row edit and remove do nothing in this dialog; rows are only marked and chosen.
     */
    @Override
    public void editObject(Warehouse object) {

    }

    @Override
    public void removeObject(Warehouse object) {

    }

    /**
     * Collects marked rows from all loaded rows, including rows hidden by the filter. The dialog
     * then closes later on the FX thread with result OK.
     */
    public void handleChoice(ActionEvent actionEvent) {
        warehouses = new ArrayList<>();
        // getSource returns the unfiltered reply list; before any reply the table's own items are
        // scanned.
        List<? extends Warehouse> allRows = filteredRows != null ? filteredRows.getSource() : warehouseListTable.getItems();
        for (int i = 0; i < allRows.size(); i++) {
            Warehouse warehouse = allRows.get(i);
            if (warehouse.isSelected()) {
                warehouses.add(warehouse);
            }
        }

        stage.setResult(ButtonType.OK);
        Platform.runLater(()-> stage.close());
    }

    @FXML
    public void handleTableClick(MouseEvent ev) {
        // Single clicks only select. A double click outside the header acts as the choice action.
        if (ev.getClickCount() == 1)
            return;

        if (warehouseListTable.checkMouseEventOnHeader(ev))
            return;

        handleChoice(null);
    }
}
