/*
 * Drives a tab that lists affiliate types in a ModelTable. A list request's reply is wrapped in a
 * FilteredList driven by the filter field and a SortedList bound to the table's column sorting,
 * and the previous selection is restored by id. Enter or a double-click opens the edit dialog, and
 * the add button opens it with no record. Deletion asks for confirmation, then sends a delete
 * request whose reply broadcasts an "affiliatetype" update. The list settings dialog can rebuild
 * the table with new column metadata, which is then posted to the server.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.AffiliateType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteAffiliateTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateTypeAllListRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AffiliateTypeEditDialog;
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

public class AffiliateTypeListController implements ContentTabController, NetworkCallback<Object>, ModelTableController<AffiliateType> {
    /**
     * Request keys sent with each request so that the shared callbacks can tell which request a
     * reply belongs to.
     */
    private static final String REQ_AFFILIATE_TYPE_LIST = "affiliate_type_list";
    private static final String REQ_AFFILIATE_TYPE_ALL_LIST = "affiliate_type_all_list";
    private static final String REQ_AFFILIATE_TYPE_DELETE = "affiliate_type_delete";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";

    /**
     * Metadata cached under "affiliatetype", read at construction; its model name is used for
     * permission checks and it configures the table columns.
     */
    private final ModelMetaData modelMetaData = ModelMetaDataCache.getInstance().get("affiliatetype");

    @FXML
    BorderPane tablePane;
    @FXML
    Button bnAdd;
    @FXML
    private Button bnExport;
    @FXML
    Label lCountRows;
    @FXML
    public TextField tfFilter;

    @FXML
    ModelTable<AffiliateType> affiliateTypeListTable;

    /**
     * Stays null until the first list reply arrives; the filter listener does nothing before then,
     * and the settings handler falls back to the table's items.
     */
    private FilteredList<AffiliateType> filteredRows;

    private TabHolder tabHolder;
    private ContentTab contentTab;

    /**
     * Read from the session when the controller is constructed, so an employee must already be
     * logged in.
     */
    private Employee currEmployee = Session.getInstance().getEmployee();
    private boolean permissionToEdit = false;
    private boolean permissionToAdd;


    /**
     * Both flags are set only when the employee has WRITE permission on the model; permissionToAdd
     * decides in init whether the add button is visible.
     */
    public AffiliateTypeListController() {

        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            this.permissionToEdit = true;
        }

        this.permissionToAdd = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            this.permissionToAdd = true;
        }
    }

    public void getAffiliateTypeAllList() {
        GetAffiliateTypeAllListRequest req = new GetAffiliateTypeAllListRequest(this, REQ_AFFILIATE_TYPE_ALL_LIST);
        req.makeRequest();
    }

    public void getAffiliateTypeList() {
        GetAffiliateTypeListRequest req = new GetAffiliateTypeListRequest(this, REQ_AFFILIATE_TYPE_LIST);
        req.makeRequest();
    }

    /**
     * The names of the changed objects are ignored; every call reloads the whole list.
     */
    public void refreshContent(List<String> changedObjectNames) {
        this.getAffiliateTypeList();
    }

    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        // Each text change builds a new predicate and rewrites the count label, which uses the
        // filtered size for both the range end and the total; for example, 3 matching rows give "
        // 1 - 3 ... 3" and no matches give " 0 - 0 ... 0".
        this.tfFilter.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

                if (AffiliateTypeListController.this.filteredRows == null) {
                    return;
                }
                AffiliateTypeListController.this.filteredRows.setPredicate(applyFilter());
                AffiliateTypeListController.this.lCountRows.setText(Translation.translate("common.browsing") +
                        (AffiliateTypeListController.this.filteredRows.size() > 0 ? " 1" : " 0") + " - " +
                        AffiliateTypeListController.this.filteredRows.size() + " " +
                        Translation.translate("common.from") + " " +
                        AffiliateTypeListController.this.filteredRows.size());
            }
        });

        if (!this.permissionToAdd) {
            this.bnAdd.setVisible(false);
        }

        // The table is set up from the metadata, with this controller as its ModelTableController.
        affiliateTypeListTable.init(modelMetaData, this);
        affiliateTypeListTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {});

    }

    @Override
    public String getModelMetadataName() {
        return this.modelMetaData.getModelName();
    }

    @Override
    public boolean canBeClosed() {
        return true;
    }

    /**
     * Searches the current rows linearly and selects the first row whose id matches; if no row
     * matches, for example because it was deleted, nothing is selected.
     */
    private void selectObjectById(UUID id) {
        ObservableList<AffiliateType> rows = this.affiliateTypeListTable.getItems();
        for (AffiliateType at : rows) {
            if (at.getId().equals(id)) {
                this.affiliateTypeListTable.getSelectionModel().select(at);
                return;
            }
        }
    }

    @Override
    public void responseDone(Object responseValue, String reqKey) {
        if (REQ_AFFILIATE_TYPE_LIST.equals(reqKey)) {
            List<AffiliateType> affiliateTypes = (List<AffiliateType>) responseValue;
            ObservableList<AffiliateType> rows = FXCollections.observableArrayList(affiliateTypes);

            // The current filter text is applied to the new rows, so a typed filter survives a
            // reload.
            this.filteredRows = new FilteredList<>(rows, applyFilter());

            SortedList<AffiliateType> sortedRows = new SortedList<>(filteredRows);

            // The selection is read before the items are replaced, so it can be restored by id
            // rather than by object identity.
            // Replacing the items and updating the label run on the FX thread, because this
            // callback may arrive on another thread.
            Platform.runLater(() -> {
                AffiliateType at = this.affiliateTypeListTable.getSelectionModel().getSelectedItem();
                this.affiliateTypeListTable.setItems(sortedRows);
                // Binding to the table's comparator lets clicks on column headers reorder the
                // sorted view.
                sortedRows.comparatorProperty().bind(this.affiliateTypeListTable.comparatorProperty());
                this.lCountRows.setText(Translation.translate("common.browsing") +
                        (this.filteredRows.size() > 0 ? " 1" : " 0") + " - " + this.filteredRows.size() + " " +
                        Translation.translate("common.from") + " " + this.filteredRows.size());

                this.affiliateTypeListTable.refresh();
                this.affiliateTypeListTable.setCursor(Cursor.DEFAULT);

                if (at != null)
                    this.selectObjectById(at.getId());
            });

        }
        // A successful delete only broadcasts the change and does not reload the list here.
        if (REQ_AFFILIATE_TYPE_DELETE.equals(reqKey)) {
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("affiliatetype");
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        String msg;
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }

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
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null) {
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = (error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage());
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @FXML
    public void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            // edit selected row
            editSelectedAffiliateType();
        }
    }

    @FXML
    public void handleTableClick(MouseEvent ev) {
        // Single clicks and clicks on the header are ignored, so only a double-click or more on a
        // row opens the editor.
        if (ev.getClickCount() == 1) {
            return;
        }

        if (this.affiliateTypeListTable.checkMouseEventOnHeader(ev)) {
            return;
        }

        // edit selected row
        editSelectedAffiliateType();
    }

    /**
     * Writes the table to a new temporary .xlsx file and opens it with the desktop's default
     * application; I/O failures are rethrown unchecked.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("AffiliateTypeList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, this.affiliateTypeListTable);

            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = this.affiliateTypeListTable.getMetaData();

        // The two flags are saved, then forced while the settings dialog is open, and restored on
        // both OK and cancel, so the dialog never changes them.
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(this.tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();

        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);

            // The rows are copied before the table is re-initialised with the new metadata and
            // then added back, filtered and sorted as before.
            List<AffiliateType> affiliateTypes = new ArrayList<>();
            // Copies every loaded row from the filter's source, not only the visible ones, so rows
            // hidden by the filter are not lost.
            for (AffiliateType affiliateType : this.filteredRows != null ? this.filteredRows.getSource() : this.affiliateTypeListTable.getItems()) {
                affiliateTypes.add(new AffiliateType(affiliateType));
            }

            this.affiliateTypeListTable.setItems(FXCollections.observableArrayList());
            this.affiliateTypeListTable.init(md, this);
            this.affiliateTypeListTable.getItems().addAll(affiliateTypes);
            // The filtered and sorted wrappers are rebuilt over the refilled items, with the
            // current filter and the same comparator binding as after a reload.
            this.filteredRows = new FilteredList<>(this.affiliateTypeListTable.getItems(), applyFilter());
            SortedList<AffiliateType> sortedRows = new SortedList<>(this.filteredRows);
            this.affiliateTypeListTable.setItems(sortedRows);
            sortedRows.comparatorProperty().bind(this.affiliateTypeListTable.comparatorProperty());
            this.affiliateTypeListTable.refresh();
            // Column widths are recalculated for the table's current width after the new columns
            // are created.
            this.affiliateTypeListTable.updateWidth(this.affiliateTypeListTable.getWidth());
            this.affiliateTypeListTable.setCursor(Cursor.DEFAULT);
            // The changed layout is posted to the server.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    @Override
    public void editObject(AffiliateType at) {
        if (at == null) {
            return;
        } else {
            AffiliateTypeEditDialog dlg = new AffiliateTypeEditDialog(tabHolder.getOwnerWindow(), at);
            dlg.showAndWait();
        }
    }

    @Override
    public void removeObject(AffiliateType at) {
        if (at == null) {
            return;
        }
        AlertDialog alert = new AlertDialog(this.tabHolder.getOwnerWindow(), Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"),
                        at.getName()),
                ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (ButtonType.YES.equals(alert.getResult())) {
            DeleteAffiliateTypeRequest req = new DeleteAffiliateTypeRequest(at.getId(), this, REQ_AFFILIATE_TYPE_DELETE);
            req.makeRequest();
        }
    }

    private void editSelectedAffiliateType() {
        AffiliateType at = this.affiliateTypeListTable.getSelectionModel().getSelectedItem();
        if (at != null) {
            editObject(at);
        }
    }
    public void handleAddButton(ActionEvent actionEvent) {
        // Passing null opens the dialog without a record, for creating a new affiliate type.
        AffiliateTypeEditDialog dlg = new AffiliateTypeEditDialog(this.tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
    }

    /**
     * Empty text matches every row. Otherwise the text is lower-cased, each % becomes ".*", and
     * the whole lower-cased name must match, so "ab%" matches "Abc" but not "xAbc", and "a.c"
     * matches "abc" because other regex characters keep their meaning. If the text is not a valid
     * regex, it is quoted literally with % still acting as a wildcard; for example, "a(%" becomes
     * \Qa(\E.*\Q\E. The pattern is compiled again for every row tested.
     */
    private Predicate applyFilter() {
        Predicate predicate = null;
        String searchStr = this.tfFilter.getText();
        if ("".equals(searchStr)) {
            predicate = new Predicate<AffiliateType>() {
                @Override
                public boolean test(AffiliateType type) {
                    return true;
                }
            };
        } else {
            searchStr = searchStr.toLowerCase();
            searchStr = searchStr.replaceAll("%", ".*");
            try {
                Pattern.compile(searchStr);
            } catch (PatternSyntaxException e) {
                searchStr = Pattern.quote(this.tfFilter.getText().toLowerCase()).replace("%", "\\E.*\\Q");
            }
            String finalSearchStr = searchStr;
            predicate = new Predicate<AffiliateType>() {
                @Override
                public boolean test(AffiliateType type) {
                    Pattern p = Pattern.compile(finalSearchStr);
                    Matcher m = p.matcher(type.getName().toLowerCase());
                    return m.matches();
                }
            };
        }
        return predicate;
    }
    public void handleClearFilter(ActionEvent actionEvent) {
        // Setting empty text fires the filter listener, which resets the predicate to match all
        // rows.
        this.tfFilter.setText("");
    }
}
