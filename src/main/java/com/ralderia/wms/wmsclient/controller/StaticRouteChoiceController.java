/*
 * Lets the user pick one static route from a list fetched from the server, narrowed by a text
 * filter. The host calls init with the dialog stage, then refreshContent or getStaticRouteList
 * sends the request with this controller as callback. responseDone wraps the rows in a filtered
 * and a sorted list, installs them on the table on the JavaFX thread and restores the previous
 * selection. A double click or handleSave stores the chosen route, sets an OK result and closes
 * the stage. responseError shows the failure as an alert.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ResultableDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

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
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class StaticRouteChoiceController implements EditController, NetworkCallback<Object>, TableSortListener, ModelTableController<StaticRoute> {
    private Stage stage;

    /**
     * Request key sent with the list request; responseDone acts only on responses that carry it.
     */
    private static final String REQ_STATICROUTE_LIST = "staticroute_list";
    /**
     * Read once from the cache under "staticroute_choice" and handed to the table in init.
     */
    private final ModelMetaData modelMetaData;

    /**
     * Set only by handleSave, so the caller can read it after the dialog closes with OK; stays
     * null if nothing was confirmed.
     */
    private com.ralderia.wms.common.model.StaticRoute selectedStaticRoute = null;
    public StaticRoute getSelectedStaticRoute() { return selectedStaticRoute; }

    /*
     * Helpers for all methods
     */
    @FXML
    public TextField tfFilter;

    @FXML
    public ModelTable<StaticRoute> tblStaticRoute;
    /**
     * Null until the first list response arrives, so filter edits before then do nothing.
     */
    private FilteredList<StaticRoute> filteredRows;

    @FXML
    public Button bnChoice;

    @FXML
    public Button bnClose;

    public StaticRouteChoiceController() {
        modelMetaData =  ModelMetaDataCache.getInstance().get("staticroute_choice");
    }

    /**
     * Make requests to server
     */
    public void getStaticRouteList() {
        // The response comes back through responseDone or responseError with REQ_STATICROUTE_LIST
        // as the key.
        com.ralderia.wms.wmsclient.net.request.GetStaticRouteListRequest req = new com.ralderia.wms.wmsclient.net.request.GetStaticRouteListRequest(this, REQ_STATICROUTE_LIST);
        req.makeRequest();
    }

    /**
     * Dialog initializators
     */

    public void init(Stage stage) {
        // Kept for the result and close calls, which cast it to ResultableDialog, and as the owner
        // of error alerts.
        this.stage = stage;

        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (filteredRows == null) {
                    return;
                }
                // A new predicate is built on each keystroke so the filtered list is evaluated
                // again.
                filteredRows.setPredicate(applyFilter());
            }
        });

        tblStaticRoute.init(modelMetaData, this);

    }

    /**
     * Empty text accepts every row. Otherwise the text is lowercased, each % becomes the regex .*
     * and parentheses are escaped. For example "ab%" becomes "ab.*", which matches the code
     * "ABC1". Because matches() needs the whole string, "ab" alone would not match "abc1". If the
     * result is still not a valid regex, as with "[x", the raw lowercased text is quoted and each
     * % becomes \E.*\Q, so % is the only wildcard left.
     */
    private Predicate applyFilter() {
        Predicate predicate = null;
        String searchStr = tfFilter.getText();
        if ("".equals(searchStr)) {
            predicate = new Predicate<StaticRoute>() {
                @Override
                public boolean test(StaticRoute staticRoute) {
                    return true;
                }
            };
        } else {
            searchStr = searchStr.toLowerCase();
            searchStr = searchStr.replaceAll("%", ".*");
            searchStr = searchStr.replace("(", "\\(");
            searchStr = searchStr.replace(")", "\\)");
            try {
                java.util.regex.Pattern.compile(searchStr);
            } catch (java.util.regex.PatternSyntaxException e) {
                searchStr = java.util.regex.Pattern.quote(tfFilter.getText().toLowerCase()).replace("%", "\\E.*\\Q");
            }
            String finalSearchStr = searchStr;
            predicate = new Predicate<StaticRoute>() {
                @Override
                public boolean test(StaticRoute staticRoute) {
                    // The pattern is compiled again for every row. A row passes if its lowercased
                    // code or its lowercased name fully matches.
                    java.util.regex.Pattern p = java.util.regex.Pattern.compile(finalSearchStr);
                    java.util.regex.Matcher m = p.matcher(staticRoute.getCode().toLowerCase());
                    boolean res = m.matches();
                    m = p.matcher(staticRoute.getName().toLowerCase());
                    res |= m.matches();
                    return res;
                }
            };
        }

        return predicate;
    }

    /**
     * Matches on id rather than on the object, because a reload puts new StaticRoute instances on
     * the table.
     */
    private void selectObjectById(UUID id) {
        ObservableList<com.ralderia.wms.common.model.StaticRoute> rows = tblStaticRoute.getItems();
        for (com.ralderia.wms.common.model.StaticRoute sr : rows) {
            if (sr.getId().equals(id)) {
                tblStaticRoute.getSelectionModel().select(sr);
                return;
            }
        }
    }

    /**
     * Edition methods
     */

    @Override
    public void setAllowEdition(boolean allow) {

    }

    public boolean canBeClosed() {
        return true;
    }

    /**
     * Save methods
     */
    @Override
    public void handleSave() throws JsonProcessingException {
        // With no selection the method returns without closing, so the dialog stays open.
        selectedStaticRoute = tblStaticRoute.getSelectionModel().getSelectedItem();
        if (selectedStaticRoute != null) {
            ((ResultableDialog)stage).setResult(ButtonType.OK);
            stage.close();
        }
    }

    @Override
    public void handleClose() {
        ((ResultableDialog)stage).setResult(ButtonType.CANCEL);
        stage.close();
    }

    @FXML
    public void handleTableClick(MouseEvent ev) throws JsonProcessingException {
        // Single clicks only select a row. A double click that is not on the header confirms in
        // the same way as handleSave.
        if (ev.getClickCount() == 1)
            return;
        if (tblStaticRoute.checkMouseEventOnHeader(ev))
            return;

        handleSave();
    }

    @Override
    public Stage getStage() {
        // Returns null, not the stage stored by init.
        return null;
    }

    public void refreshContent() {
        // Refreshing sends the list request again; the current selection is restored when the
        // response arrives.
        getStaticRouteList();
    }

    @Override
    public void editObject(StaticRoute object) {

    }

    @Override
    public void removeObject(StaticRoute object) {

    }

    @Override
    public void handleSortChanged(List<String> sortFields) {

    }

    public void handleClearFilter(ActionEvent actionEvent) {
        // Clearing the text fires the filter listener, which shows every row again.
        tfFilter.setText("");
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {
        if (REQ_STATICROUTE_LIST.equals(reqKey)) {
            List<com.ralderia.wms.common.model.StaticRoute> staticRoutes = (List<com.ralderia.wms.common.model.StaticRoute>)responseValue;
            ObservableList<com.ralderia.wms.common.model.StaticRoute> rows = FXCollections.observableArrayList(staticRoutes);
            // The filter is built from the current text, so anything typed before the response
            // still applies.
            filteredRows = new FilteredList<StaticRoute>(rows, applyFilter());
            SortedList<com.ralderia.wms.common.model.StaticRoute> sortedRows = new SortedList<>(filteredRows);
            // The selection is read before the items are replaced, so it can be selected again by
            // id afterwards.
            com.ralderia.wms.common.model.StaticRoute sr = tblStaticRoute.getSelectionModel().getSelectedItem();
            // The table changes are posted to the JavaFX application thread.
            Platform.runLater(() -> {
                tblStaticRoute.setItems(sortedRows);
                tblStaticRoute.refresh();
                tblStaticRoute.updateWidth(tblStaticRoute.getWidth());
                // Binding to the table comparator makes a header click re-sort the rows.
                sortedRows.comparatorProperty().bind(tblStaticRoute.comparatorProperty());
                tblStaticRoute.setCursor(Cursor.DEFAULT);
                if (sr != null)
                    selectObjectById(sr.getId());
            });
        }

    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // The error message is parsed first. If it parses and has data, the translated message key
        // is formatted with that data, and the plain translation is used if formatting throws. If
        // it does not parse, the localized message or else the raw message is shown. When both are
        // null, the translated "error.server.unknown" text is shown.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // The error message is parsed as a JSON ServerResponse. If it cannot be parsed, it is
            // shown as it is.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg = null;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else
                msg = Translation.translate(resp.getMessageKey());
        } else
        if ((error.getLocalizedMessage() == null) && (error.getMessage() == null))
            msg = Translation.translate("error.server.unknown");
        else
            msg = (error.getLocalizedMessage() != null)?error.getLocalizedMessage():error.getMessage();
        final String finalMsg = msg;
        Platform.runLater(()-> {
            // The alert is owned by the dialog stage and blocks until the user dismisses it.
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });

    }

}
