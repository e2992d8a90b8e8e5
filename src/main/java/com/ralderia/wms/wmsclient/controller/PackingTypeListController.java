/*
 * Shows the packing types in a table tab with a local text filter, and opens edit, delete and
 * list-settings dialogs for them. Each server call is a request object built with this controller
 * and a key, and the result comes back in responseDone or responseError with that key. A loaded
 * list is wrapped in a FilteredList and then in a SortedList, so the filter field and the table's
 * column sorting both act on one shared source list. A successful delete does not reload the table
 * here; it only sends a "packingtype" message over the session's update endpoint. The constructor
 * needs the metadata cache entry and a logged-in session employee, and init must run after FXML
 * injection.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.PackingType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeletePackingTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetPackingTypeAllListRequest;
import com.ralderia.wms.wmsclient.net.request.GetPackingTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.PackingTypeEditDialog;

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

public class PackingTypeListController implements ContentTabController, NetworkCallback<Object>, ModelTableController<PackingType>
{
    /**
     * Each request gets one of these keys, and the key comes back to responseDone and
     * responseError to say which call finished; responseDone acts only on the list and delete
     * keys.
     */
    private final static String REQ_PACKING_TYPE_LIST = "packing_type_list";
    private final static String REQ_PACKING_TYPE_ALL_LIST = "packing_type_all_list";
    private final static String REQ_PACKING_TYPE_DELETE = "packing_type_delete";
    private final static String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private final ModelMetaData modelMetaData;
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
    ModelTable<PackingType> packingTypeListTable;

    /**
     * Stays null until the first list response or a confirmed settings change. Its source is the
     * full unfiltered row list, which is what the settings rebuild copies from.
     */
    private FilteredList<PackingType> filteredRows;
    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee;
    private boolean permissionToAdd;
    private boolean permissionToEdit = false;

    /**
     * Both flags come from the same WRITE permission on the model name, so one employee either
     * gets both or neither.
     */
    public PackingTypeListController()
    {
        modelMetaData = ModelMetaDataCache.getInstance().get("packingtype");
        currEmployee = Session.getInstance().getEmployee();
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE))
        {
            permissionToEdit = true;
        }
        permissionToAdd = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE))
            permissionToAdd = true;
    }

    public void getPackingTypeAllList()
    {
        GetPackingTypeAllListRequest req = new GetPackingTypeAllListRequest(this, REQ_PACKING_TYPE_ALL_LIST);
        req.makeRequest();
    }

    public void getPackingTypeList()
    {
        GetPackingTypeListRequest req = new GetPackingTypeListRequest(this, REQ_PACKING_TYPE_LIST);
        req.makeRequest();
    }
    /**
     * The list of changed names is ignored, and the whole list is fetched again every time.
     */
    public void refreshContent(List<String> changedObjectNames)
    {
        getPackingTypeList();
    }

    public void init(TabHolder tabHolder, ContentTab contentTab)
    {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        // filter
        tfFilter.textProperty().addListener(new ChangeListener<String>()
        {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
            {
                // Text typed before the first list arrives changes nothing; the list is built
                // later with whatever filter text is current then.
                if (filteredRows == null) {
                    return;
                }
                filteredRows.setPredicate(applyFilter());
                // Both numbers come from the filtered size, so 5 matching rows read as browsing 1
                // - 5 from 5, and no match reads as browsing 0 - 0 from 0.
                lCountRows.setText(Translation.translate("common.browsing") + (filteredRows.size() > 0? " 1":" 0") + " - "
                        + filteredRows.size() + " " + Translation.translate("common.from") + " "
                        + filteredRows.size());
            }
        });
        if (!permissionToAdd)
            bnAdd.setVisible(false);
        // init also runs again from the settings handler with new metadata, so it is not a
        // one-time setup step.
        packingTypeListTable.init(modelMetaData, this);
        packingTypeListTable.getSelectionModel().selectedItemProperty()
                .addListener((observable, oldValue, newValue) -> {
                });
    }

    public boolean canBeClosed()
    {
        return true;
    }

    public String getModelMetadataName()
    {
        return modelMetaData.getModelName();
    }

    /**
     * Scans the rows shown by the table, which is the sorted view, and selects the first row with
     * an equal id; if no row matches, the selection is left alone.
     */
    private void selectObjectById(UUID id)
    {
        ObservableList<PackingType> rows = packingTypeListTable.getItems();
        for (PackingType pt : rows)
        {
            if (pt.getId().equals(id))
            {
                packingTypeListTable.getSelectionModel().select(pt);
                break;
            }
        }
    }

    @Override
    public void responseDone(Object responseValue, String reqKey)
    {
        if (REQ_PACKING_TYPE_LIST.equals(reqKey))
        { // update packing type list
            // The list is built off the UI thread, and only the table changes are posted to the
            // JavaFX thread.
            List<PackingType> packingTypes = (List<PackingType>) responseValue;
            ObservableList<PackingType> rows = FXCollections.observableArrayList(packingTypes);
            // The new list takes the current filter text, so a reload keeps the rows the user had
            // filtered.
            filteredRows = new FilteredList<>(rows, applyFilter());
            SortedList<PackingType> sortedRows = new SortedList<>(filteredRows);
            // Binding to the table's comparator lets a click on a column header reorder the view
            // without a new request.
            sortedRows.comparatorProperty().bind(packingTypeListTable.comparatorProperty());
            Platform.runLater(() -> {
                // The selection is read before the items are replaced, because the reloaded rows
                // are new objects. It is found again by id afterwards.
                PackingType pt = packingTypeListTable.getSelectionModel().getSelectedItem();
                packingTypeListTable.setItems(sortedRows);
                lCountRows.setText(Translation.translate("common.browsing") + (filteredRows.size() > 0? " 1":" 0") + " - "
                        + filteredRows.size() + " " + Translation.translate("common.from") + " "
                        + filteredRows.size());
                if (pt != null) // try to set current selection
                    selectObjectById(pt.getId());
                packingTypeListTable.refresh();
                packingTypeListTable.setCursor(Cursor.DEFAULT);
            });
        }
        if (REQ_PACKING_TYPE_DELETE.equals(reqKey))
        { // notify clients that packing types changed
            Platform.runLater(() ->
            {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("packingtype");
            });
        }
    }

    /**
     * The exception message is expected to hold a JSON ServerResponse. If it is not valid JSON,
     * the message is shown as it is.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey)
    {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try
        {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        }
        catch (JsonProcessingException | IllegalArgumentException e)
        {
            resp = null;
        }

        String msg;
        if (resp != null)
        {
            if (resp.getData() != null)
            {
                try
                {
                    // When the response carries data, the translated message key is used as a
                    // format pattern with the data as its only argument. If formatting throws, the
                    // plain translated text is shown instead.
                    msg = String.format(Translation.translate(((ServerResponse<?>) resp).getMessageKey()), resp.getData());
                }
                catch (Exception e)
                {
                    msg = Translation.translate(((ServerResponse<?>) resp).getMessageKey());
                }
            }
            else
            {
                msg = Translation.translate(((ServerResponse<?>) resp).getMessageKey());
            }
        }
        else
        {
            // Reached when the message is not JSON or parses to null. It then falls back to the
            // exception's own text, or to a generic unknown-error text if there is none.
            if ((error.getLocalizedMessage() == null) && (error.getMessage() == null))
                msg = Translation.translate("error.server.unknown");
            else
            {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }

        String finalMsg = msg;
        // The message is copied into a final local so the lambda can capture it, and the alert is
        // built on the JavaFX thread.
        Platform.runLater(() ->
        {
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @FXML
    public void handleTableKeyPress(KeyEvent ev)
    {
        if (ev.getCode().equals(KeyCode.ENTER))
        {
            editSelectedPackingType();
        }
    }

    @FXML
    public void handleTableClick(MouseEvent ev)
    {
        // Single clicks only select a row. Double clicks open the editor, unless they land on the
        // column header.
        if (ev.getClickCount() == 1)
            return;
        if (packingTypeListTable.checkMouseEventOnHeader(ev))
            return;
        editSelectedPackingType();
    }

    /**
     * Writes the table as it is shown to a new temporary .xlsx file, then opens that file with the
     * desktop's default program. Failing to create or open the file is rethrown unchecked.
     */
    public void handleExportButton(ActionEvent actionEvent)
    {
        File file = null;
        try
        {
            file = File.createTempFile("PackingTypeList", ".xlsx");
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        if (file != null)
        {
            ExcelExporter.exportToExcel(file, packingTypeListTable);
            Desktop desktop = Desktop.getDesktop();
            try
            {
                desktop.open(file);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    public void handleListSettingsButton(ActionEvent actionEvent)
    {
        // The table's metadata is changed in place. It is forced to list-only and non-selectable
        // while the dialog is open, and both original flags are put back on OK and on cancel.
        ModelMetaData md = packingTypeListTable.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(tabHolder.getOwnerWindow(), md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK)
        {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            List<PackingType> packingTypes = new ArrayList<>();
            // Rows are taken from the filter's source, so rows the filter hides are kept too. The
            // table's own items are used only if no list has loaded yet.
            for (PackingType packingType : filteredRows != null ? filteredRows.getSource() : packingTypeListTable.getItems())
            {
                // Each row is rebuilt with the copy constructor, and its change time is copied
                // from the original onto the new object.
                packingTypes.add(new PackingType(packingType));
                packingTypes.get(packingTypes.size()-1).setChangeTime(packingType.getChangeTime());
            }

            // The table is emptied and then re-initialised with the edited metadata. The copies go
            // into its fresh item list, which then becomes the source of a new filter and sort
            // chain, the same as a normal load.
            packingTypeListTable.setItems(FXCollections.observableArrayList());
            packingTypeListTable.init(md, this);
            packingTypeListTable.getItems().addAll(packingTypes);
            filteredRows = new FilteredList<>(packingTypeListTable.getItems(), applyFilter());
            SortedList<PackingType> sortedRows = new SortedList<>(filteredRows);
            packingTypeListTable.setItems(sortedRows);
            sortedRows.comparatorProperty().bind(packingTypeListTable.comparatorProperty());
            packingTypeListTable.refresh();
            packingTypeListTable.updateWidth(packingTypeListTable.getWidth());
            packingTypeListTable.setCursor(Cursor.DEFAULT);

            // The edited metadata is posted to the server under the save key; responseDone does
            // nothing special for that key.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        }
        else
        {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Opens the modal edit dialog and waits for it to close; the list is not reloaded from here.
     */
    public void editObject(PackingType pt)
    {
        if (pt == null)
            return;
        PackingTypeEditDialog dlg = new PackingTypeEditDialog(tabHolder.getOwnerWindow(), pt);
        dlg.showAndWait();
    }

    public void removeObject(PackingType pt)
    {
        if (pt == null)
            return;
        // The packing type's name is put into the translated confirm text, and only a YES answer
        // sends the delete request.
        AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(),
                Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), pt.getName()),
                ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (ButtonType.YES.equals(alert.getResult()))
        {
            DeletePackingTypeRequest req =
                    new DeletePackingTypeRequest(pt.getId(), this, REQ_PACKING_TYPE_DELETE);
            req.makeRequest();
        }
    }
    /**
     * Edit currently selected packing_type
     */
    private void editSelectedPackingType()
    {
        PackingType pt = packingTypeListTable.getSelectionModel().getSelectedItem();
        if (pt != null)
        {
            editObject(pt);
        }
    }

    public void handleAddButton(ActionEvent actionEvent)
    {
        PackingTypeEditDialog dlg = new PackingTypeEditDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
    }
    /**
     * Builds the row test from the filter text. Empty text matches every row. Otherwise the text
     * is lowercased and each % becomes .* as a wildcard. A row passes when the whole pattern
     * matches either the lowercased name or the number as text. For example, box% matches the name
     * Box 10, while 12 matches only the number 12 exactly.
     */
    private Predicate applyFilter()
    {
        Predicate predicate = null;
        String searchStr = tfFilter.getText();
        if ("".equals(searchStr))
            predicate = new Predicate<PackingType>()
            {
                @Override
                public boolean test(PackingType type)
                {
                    return true;
                }
            };
        else
        {
            searchStr = searchStr.toLowerCase();
            searchStr = searchStr.replaceAll("%", ".*");
            // Parentheses are escaped so they match as plain characters and not as regex groups.
            searchStr = searchStr.replace("(", "\\(");
            searchStr = searchStr.replace(")", "\\)");
            try {
                Pattern.compile(searchStr);
            } catch (PatternSyntaxException e) {
                // If the text is still not a valid regex, it is matched literally, and only %
                // stays a wildcard. For example, a[% fails as a[.* (an unclosed class), becomes
                // \Qa[\E.*\Q\E, and matches anything that starts with a[.
                searchStr = Pattern.quote(tfFilter.getText().toLowerCase()).replace("%", "\\E.*\\Q");
            }
            String finalSearchStr = searchStr;
            predicate = new Predicate<PackingType>()
            {
                @Override
                public boolean test(PackingType type)
                {
                    Pattern p = Pattern.compile(finalSearchStr);
                    Matcher m = p.matcher(type.getName().toLowerCase());
                    boolean res = m.matches();
                    m = p.matcher(String.valueOf(type.getNumber()));
                    res |= m.matches();
                    return res;
                }
            };
        }
        return predicate;
    }

    public void handleClearFilter(ActionEvent actionEvent)
    {
        // Setting the text fires the filter listener, which puts back the match-all test and
        // updates the row count.
        tfFilter.setText("");
    }
}
