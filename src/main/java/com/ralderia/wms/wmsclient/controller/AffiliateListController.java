/*
 * Runs the affiliate list tab: a ModelTable fed through a FilteredList and SortedList pipeline,
 * with a text filter, Excel export, column settings, and edit, add and delete actions. Server
 * lists arrive in responseDone, which rebuilds the pipeline, updates the row count label and
 * restores the previous selection by id; refreshContent reloads the list. Edit and add open
 * AffiliateEditDialog modally. A delete is confirmed, then sent as a request whose reply
 * broadcasts an "affiliate" update message. Add and edit rights come from the employee's WRITE
 * permission on the metadata's model name, read once at construction.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteAffiliateRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateAllListRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AffiliateEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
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
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

public class AffiliateListController implements ContentTabController, NetworkCallback<Object>, ModelTableController<Affiliate> {

    private static final String REQ_AFFILIATE_LIST = "affiliate_list";
    private static final String REQ_AFFILIATE_ALL_LIST = "affiliate_all_list";
    private static final String REQ_AFFILIATE_DELETE = "affiliate_delete";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    /**
     * Metadata for "affiliate" from the shared cache. Its model name drives the permission checks
     * and getModelMetadataName, and init uses it to build the table columns.
     */
    private final ModelMetaData modelMetaData = ModelMetaDataCache.getInstance().get("affiliate");
    @FXML
    BorderPane tablePane;
    @FXML
    Button        bnAdd;
    @FXML
    private Button              bnExport;
    @FXML
    Label                           lCountRows;
    @FXML
    public TextField                tfFilter;
    @FXML
    ModelTable<Affiliate> affiliateListTable;

    /**
     * Filtered view over the latest rows; it stays null until the first list reply, so the filter
     * listener does nothing before then.
     */
    private FilteredList<Affiliate> filteredRows;


    private TabHolder tabHolder;
    private ContentTab contentTab;
    /**
     * Read when the controller is constructed, so the session must already hold an employee.
     */
    private Employee currEmployee = Session.getInstance().getEmployee();

    private boolean permissionToEdit = false;
    private boolean permissionToAdd;

    /**
     * Both flags come from the same WRITE check; permissionToAdd decides whether init hides the
     * Add button.
     */
    public AffiliateListController() {
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        permissionToAdd = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToAdd = true;
        }
    }

    public void refreshContent(List<String> changedObjectNames) {
        getAffiliateList();
    }

    public void getAffiliateAllList() {
        GetAffiliateAllListRequest req = new GetAffiliateAllListRequest(this, REQ_AFFILIATE_ALL_LIST);
        req.makeRequest();
    }

    /**
     * Sends two list requests under the same key; each reply goes through responseDone and
     * replaces the table rows.
     */
    public void getAffiliateList() {
        GetAffiliateListRequest req = new GetAffiliateListRequest(this, REQ_AFFILIATE_LIST);
        GetAffiliateListRequest req2 = new GetAffiliateListRequest(this, REQ_AFFILIATE_LIST);
        req.makeRequest();
        req2.makeRequest();
    }

    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {

        this.tabHolder = tabHolder;
        this.contentTab = contentTab;


        // Reapplies the predicate on every change of the filter text. The label shows "1 - n from
        // n", where n is the filtered count: 3 matches give " 1 - 3 … 3" and none give " 0 - 0 …
        // 0".
        tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (filteredRows == null) {
                    return;
                }
                filteredRows.setPredicate(applyFilter());
                lCountRows.setText(Translation.translate("common.browsing") + (filteredRows.size() > 0 ? " 1" : " 0") + " - " + filteredRows.size() + " " + Translation.translate("common.from") + " " + filteredRows.size());
            }
        });

        if (!permissionToAdd) {
            bnAdd.setVisible(false);
        }

        // Columns come from modelMetaData; this controller is passed in as the table's
        // ModelTableController.
        affiliateListTable.init(modelMetaData, this);

        affiliateListTable.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> {

                });

    }

    @Override
    public boolean canBeClosed() {
        // The list holds no unsaved state, so the tab can always close.
        return true;
    }

    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    /**
     * Selection is deferred to the FX thread and picks the first row whose id equals id; if no row
     * matches, the selection is left unchanged.
     */
    private void selectObjectById(UUID id) {

        Platform.runLater(() -> {
            ObservableList<Affiliate> rows = affiliateListTable.getItems();

            for (Affiliate a: rows) {
                if (a.getId().equals(id)) {
                    affiliateListTable.getSelectionModel().select(a);
                    return;
                }
            }
        });
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {
        // The pipeline is built off the FX thread and only attached inside runLater. The selected
        // row is read before setItems replaces the list, then found again by id among the new
        // rows.
        if (REQ_AFFILIATE_LIST.equals(reqKey) || REQ_AFFILIATE_ALL_LIST.equals(reqKey)) {

            List<Affiliate> affiliates = (List<Affiliate>)responseValue;

            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliates);

            filteredRows = new FilteredList(rows, applyFilter());

            SortedList<Affiliate> sortedRows = new SortedList<>(filteredRows);

            Platform.runLater(() -> {
                Affiliate a = affiliateListTable.getSelectionModel().getSelectedItem();

                affiliateListTable.setItems(sortedRows);

                lCountRows.setText(Translation.translate("common.browsing") + (filteredRows.size() > 0 ? " 1" : " 0") + " - " + filteredRows.size() + " " + Translation.translate("common.from") + " " + filteredRows.size());

                affiliateListTable.refresh();

                // Binding the sorted list's comparator to the table keeps column-header sorting
                // working on the new list.
                sortedRows.comparatorProperty().bind(affiliateListTable.comparatorProperty());

                affiliateListTable.setCursor(Cursor.DEFAULT);

                if (a != null) {
                    selectObjectById(a.getId());
                }
            });
        }

        // A delete reply only broadcasts the "affiliate" update message; the list is not reloaded
        // here.
        if (REQ_AFFILIATE_DELETE.equals(reqKey)) {
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("affiliate");
            });
        }

    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // Builds the alert text the same way as the edit dialog, from a parsed ServerResponse or
        // the exception's own message, and shows it over the tab holder's window.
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
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }

        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });

    }

    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedAffiliate();
        }
    }

    /**
     * A single click only selects. A double or higher click outside the header opens the selected
     * row.
     */
    @FXML
    public void handleTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) {

            return;
        }

        if (affiliateListTable.checkMouseEventOnHeader(ev))
            return;

        editSelectedAffiliate();
    }

    /**
     * Writes the table to a new temporary .xlsx file and opens it with the desktop's default
     * application; I/O failures are rethrown unchecked.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("AffiliateList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, affiliateListTable);

            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * The dialog sees the metadata with listViewOnly forced on and selectable forced off. Both
     * original flags are restored on either outcome, and on OK this happens before the metadata is
     * posted.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = affiliateListTable.getMetaData();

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

            // Rows are copied from the unfiltered source, or from the current items if no list has
            // loaded yet, with changeTime set explicitly from each original. The table is then
            // re-initialized with the new metadata, and the filter and sort pipeline is rebuilt
            // around the copies.
            List<Affiliate> affiliates = new ArrayList<Affiliate>();
            for (Affiliate affiliate: filteredRows != null ? filteredRows.getSource() : affiliateListTable.getItems()) {
                affiliates.add(new Affiliate(affiliate));
                affiliates.get(affiliates.size() - 1).setChangeTime(affiliate.getChangeTime());
            }
            affiliateListTable.setItems(FXCollections.observableArrayList());
            affiliateListTable.init(md, this);
            affiliateListTable.getItems().addAll(affiliates);
            filteredRows = new FilteredList(affiliateListTable.getItems(), applyFilter());
            SortedList<Affiliate> sortedRows = new SortedList<>(filteredRows);
            affiliateListTable.setItems(sortedRows);
            sortedRows.comparatorProperty().bind(affiliateListTable.comparatorProperty());
            affiliateListTable.refresh();

            affiliateListTable.updateWidth(affiliateListTable.getWidth());

            affiliateListTable.setCursor(Cursor.DEFAULT);

            // Saves the changed column settings; responseDone has no branch for this reply key.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    @Override
    public void editObject(Affiliate a) {
        if (a == null) {
            return;
        }

        AffiliateEditDialog dlg = new AffiliateEditDialog(tabHolder.getOwnerWindow(), a);

        dlg.showAndWait();
    }

    @Override
    public void removeObject(Affiliate a) {
        if (a == null) {
            return;
        }

        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION, String.format(Translation.translate("confirm.delete"), a.getName()), ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (ButtonType.YES.equals(alert.getResult())) {
            DeleteAffiliateRequest req = new DeleteAffiliateRequest(a.getId(), this, REQ_AFFILIATE_DELETE);
            req.makeRequest();
        }
    }

    private void editSelectedAffiliate() {

        Affiliate a = affiliateListTable.getSelectionModel().getSelectedItem();

        if (a != null) {
            editObject(a);
        }
    }

    /**
     * Opens the edit dialog with no affiliate, for a new record.
     */
    public void handleAddButton(ActionEvent actionEvent) {
        AffiliateEditDialog dlg = new AffiliateEditDialog(tabHolder.getOwnerWindow(), null);

        dlg.showAndWait();
    }

    /**
     * Empty filter text accepts every row. Otherwise the lowercased text is a regex, with % as a
     * wildcard, that must match the whole lowercased code, name or type name. For example, "ab%"
     * becomes "ab.*" and keeps rows with any of these fields starting with "ab", while plain "ab"
     * keeps only exact matches.
     */
    private Predicate applyFilter() {
        Predicate predicate = null;
        String searchStr = tfFilter.getText();
        if ("".equals(searchStr)) {
            predicate = new Predicate<Affiliate>() {
                @Override
                public boolean test(Affiliate affiliate) {
                    return true;
                }
            };
        } else {
            searchStr = searchStr.toLowerCase();
            // "%" in the filter text acts as a wildcard
            searchStr = searchStr.replaceAll("%",".*");
            try {
                Pattern.compile(searchStr);
            } catch (PatternSyntaxException e) {
                // Text that is not a valid regex is matched literally except for %. For example,
                // "a(%" fails as "a(.*" and becomes "\Qa(\E.*\Q\E", which matches "a(" followed by
                // anything.
                searchStr = Pattern.quote(tfFilter.getText().toLowerCase()).replace("%", "\\E.*\\Q");
            }
            String finalSearchStr = searchStr;
            predicate = new Predicate<Affiliate>() {
                @Override
                public boolean test(Affiliate affiliate) {
                    // The pattern is compiled again for each row tested. A missing type is
                    // skipped, and a match on any of the three fields keeps the row.
                    Pattern p = Pattern.compile(finalSearchStr);
                    Matcher m = p.matcher(affiliate.getCode().toLowerCase());
                    boolean res = m.matches();
                    m = p.matcher(affiliate.getName().toLowerCase());
                    res |= m.matches();
                    if (affiliate.getAffiliateType() != null) {
                        m = p.matcher(affiliate.getAffiliateType().getName().toLowerCase());
                        res |= m.matches();
                    }
                    return res;
                }
            };
        }

        return predicate;
    }

    /**
     * Setting the text fires the filter listener, which resets the predicate to accept every row.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        tfFilter.setText("");
    }
}
