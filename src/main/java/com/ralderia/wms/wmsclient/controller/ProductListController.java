/*
 * Runs one product list tab. Search fields and combo boxes are turned into a filter map, and that
 * map goes out with a paged list request or an export request. Every server reply comes back
 * through responseDone or responseError and is routed by its request key. Table and label changes
 * are posted to the JavaFX thread, while the two Excel exports build an off-screen table, write it
 * to a temporary file and open it. Nothing is loaded until a search sets searchDown, and from then
 * on sort changes and refreshContent reload the current page. The constructor reads permissions
 * from the session, and setProductType must be called before init.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.ActiveType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.common.model.ProductGroup;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Unit;
import com.ralderia.wms.common.model.WeightEANExport;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteProductRequest;
import com.ralderia.wms.wmsclient.net.request.GetMeterUnitListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWeightEanListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostProductListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostProductListRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.AutoWidthTableColumn;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ImportProductsDialog;
import com.ralderia.wms.wmsclient.stage.ImportProductsPackingDialog;
import com.ralderia.wms.wmsclient.stage.ImportProductsWeightEanDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.ProductEditDialog;
import com.ralderia.wms.wmsclient.stage.ProductGroupChoiceDialog;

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

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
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
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paging state (startRow, rowsCount, totalRows, loadedRows, lastScrollIndex and ROWS_PER_PAGE) and
 * the scroll helpers are inherited from DataScrollableController. This class only writes that
 * state when a list reply arrives or a search restarts paging.
 */
public class ProductListController extends DataScrollableController<Product>
        implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<Product> {
    /**
     * Each request carries one of these keys, and responseDone and responseError use the key to
     * decide what the reply is for.
     */
    private static final String REQ_PRODUCT_LIST        = "product_list";
    private static final String REQ_PRODUCT_LIST_EXPORT        = "product_list_export";
    private static final String REQ_PRODUCT_DELETE        = "product_delete";
    private static final String REQ_METER_UNITS         = "meterunits";
    private static final String REQ_SAVE_MODELMETADATA  = "modelmetadata";
    private static final String REQ_WEIGHT_EAN_LIST_EXPORT  = "weight_ean_list_export";

    private final Logger logger = LoggerFactory.getLogger(ProductListController.class);

    /**
     * The "product" metadata is taken from the cache once, in the constructor. It drives the
     * permission checks, the columns of the on-screen table and the columns of the product export
     * table.
     */
    private final ModelMetaData modelMetaData;

    private CountDownLatch requestsToSent;

    @FXML
    private BorderPane tablePane;

    @FXML
    Button bnAdd;
    @FXML
    Button bnImport;

    @FXML
    Button bnImportPacking;

    @FXML
    private Button bnExport;

    @FXML
    private Button bnSearch;
    @FXML
    private Label lCountRows;

    @FXML
    private ModelTable<Product> productListTable;
    @FXML
    private TextField tfCode;
    @FXML
    private TextField tfArticleNumber;
    @FXML
    private TextField tfName;
    @FXML
    private ComboBox<ActiveType> cbActive;

    @FXML
    private ComboBox cbPartyAccounting;
    /**
     * Maps each boolean to its translated label. The party-accounting combo only holds the label
     * strings, so getList and handleExportButton find the boolean again by comparing the selected
     * text with the map values.
     */
    private final Map<Boolean, String> partyAccountingMap = new HashMap<>();
    @FXML
    private CheckComboBox<Unit> cbUnit;

    @FXML
    private TextField tfGroup;

    @FXML
    private TextField tfEan;

    @FXML
    private CheckBox cbWithoutSelectionSite;

    @FXML
    private CheckBox cbWithoutVGHUnits;

    @FXML
    private CheckBox cbWithDynamicWeight;

    private TabHolder tabHolder;
    private ContentTab contentTab;

    private Employee currEmployee;
    private boolean permissionToEdit;
    private boolean permissionToAdd;
    private boolean permissionToDelete;



    private Timer filterChangeTimer;
    private TimerTask timerTask = null;
    private Object timerSync = new Object();

    private String oldArticleNumberText = null;
    private String oldNameText = null;
    private String productType;

    /**
     * Set together with tfGroup by handleProductGroupChoice and cleared together with it by
     * handleClearFilter. The filter code reads its id whenever tfGroup is not blank, so the field
     * and the text must stay in step.
     */
    private ProductGroup productGroup;

    /**
     * Used as the owner window for error alerts and for the product group choice dialog.
     */
    private AbstractEditDialog stage;

    public Stage getStage() {
        return stage;
    }

    /**
     * Stays false until the search button is pressed. While false, refreshContent and
     * handleSortChanged send no request, so the tab opens with an empty table.
     */
    private boolean searchDown = false;

    /**
     * Metadata and the current employee come from singletons, so a session with a logged-in
     * employee must exist before the controller is built. WRITE sets both the edit and the add
     * flag, and DELETE sets the delete flag.
     */
    public ProductListController() {
        modelMetaData = ModelMetaDataCache.getInstance().get("product");
        currEmployee = Session.getInstance().getEmployee();

        permissionToEdit = false;
        if(currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }


        permissionToAdd = false;
        if(currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToAdd = true;
        }

        permissionToDelete = false;
        if(currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.DELETE)) {
            permissionToDelete = true;
        }
    }

    /**
     * The changed object names are ignored. Once a search has run, the page already shown is
     * fetched again with the table's current sort.
     */
    public void refreshContent(List<String> changedObjectNames) {
        if(searchDown) {
            getList(productListTable.getSort(), startRow, rowsCount);
        }
    }

    public void setProductType(String type){
        this.productType = type;
    }

    /**
     * Joins the ids of the checked units with commas, adding a comma before every id except the
     * first, so two checked units give "id1,id2". With nothing checked the builder stays empty and
     * null is returned, which leaves unit_ids out of the filter.
     */
    private String getUnitIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Unit> units = cbUnit.getCheckModel().getCheckedItems();
        for(Unit u : units) {
            if(!sb.toString().equals("")){
                sb.append(",");
            }
            sb.append(u.getId().toString());
        }
        if(!sb.toString().equals("")){
            return sb.toString();
        }
        return null;
    }

    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;

        setTable(productListTable);

        cbActive.getItems().addAll(ActiveType.values());

        partyAccountingMap.put(true, Translation.translate("product.partyaccounting.true"));
        partyAccountingMap.put(false, Translation.translate("product.partyaccounting.false"));

        ObservableList<String> optionsPartyAccounting = FXCollections.observableArrayList(
                partyAccountingMap.get(true), partyAccountingMap.get(false));

        cbPartyAccounting.setItems(optionsPartyAccounting);

        GetMeterUnitListRequest munitListRequest = new GetMeterUnitListRequest(this, REQ_METER_UNITS);
        munitListRequest.makeRequest();

        if(!permissionToAdd){
            bnAdd.setVisible(false);
        }

        // Both import buttons stay visible only when the employee may both edit and delete, and
        // the product type is not "S".
        if(!permissionToEdit || !permissionToDelete || productType.equals("S")){
            bnImport.setVisible(false);
            bnImportPacking.setVisible(false);
        }

        // The sort listener is attached before productListTable.init, so sort changes from the
        // table reach handleSortChanged, which does nothing until a search has run.
        productListTable.setSortListener(this);
        productListTable.init(modelMetaData, this);
        productListTable.setCursor(Cursor.DEFAULT);
    }

    /**
     * Builds the filter from the current form state and requests rows start to start+count. A null
     * or empty order falls back to the table's own sort. Blank text fields and unset combos add no
     * key, so an empty form sends an empty filter.
     */
    @Override
    public void getList(List<String> order, int start, int count) {
        if (order == null || order.size() == 0) {
            order = productListTable.getSort();
        }

        FilteredTableRequest params = new FilteredTableRequest();

        Map<String, Object> filterMap = params.getFilterMap();


        String unitIds = getUnitIds();

        if (!tfCode.getText().isBlank()) {
            filterMap.put("code", tfCode.getText());
        }
        if (!tfArticleNumber.getText().isBlank()) {
            filterMap.put("article_number", tfArticleNumber.getText());
        }

        if (!tfName.getText().isBlank()) {
            filterMap.put("product_name", tfName.getText());
        }

        // Only productGroup's id is sent, never the typed text. This depends on productGroup
        // having been set whenever tfGroup holds text.
        if (!tfGroup.getText().isBlank()) {
            filterMap.put("product_group", productGroup.getId());
        }

        if(unitIds != null) {
            filterMap.put("unit_ids", unitIds);
        }

        // The EAN is trimmed, so "  123 " is sent as "123" and a field holding only spaces adds no
        // key.
        if(tfEan.getText().trim() != null && !tfEan.getText().trim().equals("")){
            filterMap.put("ean",tfEan.getText().trim());
        }

        if(cbWithoutSelectionSite.isSelected()){
            filterMap.put("withoutSelectionSite",true);
        }

        if(cbWithoutVGHUnits.isSelected()){
            filterMap.put("withoutVGHUnits",true);
        }

        if(cbWithDynamicWeight.isSelected()){
            filterMap.put("withDynamicWeight",true);
        }

        // The ActiveType choice becomes a boolean through asBoolean, and with no selection the key
        // is left out.
        if(cbActive.getSelectionModel().getSelectedItem() != null){
            filterMap.put("active", cbActive.getSelectionModel().getSelectedItem().asBoolean());
        }

        // Reverse lookup of the selected label. Picking the label stored under true gives
        // party_accounting=true. A null combo value equals no label, so selectedOption stays null
        // and no key is added.
        Boolean selectedOption = partyAccountingMap.keySet().stream()
                .filter(key -> partyAccountingMap.get(key).equals(cbPartyAccounting.getValue()))
                .findFirst()
                .orElse(null);
        if(selectedOption != null) {
            filterMap.put("party_accounting", selectedOption);
        }

        params.setFilterMap(filterMap);

        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);

        // The product type goes with every list request. The reply comes back to responseDone
        // under REQ_PRODUCT_LIST.
        PostProductListRequest req = new PostProductListRequest(params, this.productType, this, REQ_PRODUCT_LIST);
        req.makeRequest();
    }

    @FXML
    private void handleTableClick(MouseEvent ev) {
        // A single click only moves the selection. A double click opens the editor unless it
        // landed on the column header.
        if (ev.getClickCount() == 1) {
            return;
        }

        if (productListTable.checkMouseEventOnHeader(ev)) {
            return;
        }

        this.editSelectedProduct();
    }

    @FXML
    private void handleTableKeyPress(KeyEvent ev) {

        // Enter edits the selected row. Arrow and page keys call the inherited handleScroll, which
        // moves through the data by pages.
        if(ev.getCode().equals(KeyCode.ENTER)){
            editSelectedProduct();
        } else if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP || ev.getCode() == KeyCode.PAGE_UP ||
                ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }

    }

    /**
     * Modal dialog to edit Product instance
     *
     * @param p product to edit
     */
    @Override
    public void editObject(Product p) {
        // showAndWait blocks until the modal editor closes. Nothing is reloaded here afterwards.
        if(p == null) return;
        ProductEditDialog dlg = new ProductEditDialog(tabHolder.getOwnerWindow(), p , this.productType);
        dlg.showAndWait();
    }

    /**
     * Modal dialog for delete Product instance
     *
     * @param p product to delete
     */
    @Override
    public void removeObject(Product p) {
        if (p == null) return;

        AlertDialog dlg = new AlertDialog(tabHolder.getOwnerWindow(),
                Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), p.getProductName()),
                ButtonType.YES,
                ButtonType.NO);
        dlg.showAndWait();
        // Only an explicit YES sends the delete. NO or closing the dialog leaves the product
        // alone.
        if (dlg.getResult().equals(ButtonType.YES)) {
            DeleteProductRequest req = new DeleteProductRequest(p.getId(), this, REQ_PRODUCT_DELETE);
            req.makeRequest();
        }
    }

    @FXML
    public void handleAddButton(ActionEvent actionEvent) {
        // Same editor as editObject, but given no product.
        ProductEditDialog dlg = new ProductEditDialog(tabHolder.getOwnerWindow(), null, this.productType);
        dlg.showAndWait();
    }

    private void editSelectedProduct() {
        Product p = productListTable.getSelectionModel().getSelectedItem();
        if (p != null) {
            this.editObject(p);
        }
    }

    /**
     * Matches by id because a reload replaces every row object, so the previously selected
     * instance is no longer in the list. The first match is selected, and nothing happens if the
     * id is gone.
     */
    private void selectObjectById(UUID id) {
        ObservableList<Product> rows = productListTable.getItems();
        for (Product p : rows) {
            if (p.getId().equals(id)) {
                productListTable.getSelectionModel().select(p);
                return;
            }
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {

        // Any checks are cleared before the items are replaced, so no check can refer to a unit
        // that is no longer listed.
        if(REQ_METER_UNITS.equals(reqKey)) {
            List<Unit> unitList = (List<Unit>) resultInstance;

            Platform.runLater(() -> {
                cbUnit.getCheckModel().clearChecks();
                cbUnit.getItems().clear();
                for(int i=0; i<unitList.size(); i++) {
                    cbUnit.getItems().add(unitList.get(i));
                }
                logger.debug("Meter units loaded");
            });

        }

        // The totals and start row are stored on the calling thread before the UI update is
        // posted. The label text and the selection restore inside runLater read these values.
        if (REQ_PRODUCT_LIST.equals(reqKey)) {
            FilteredTableResponse<Product> resp = (FilteredTableResponse<Product>) resultInstance;

            ObservableList<Product> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();
            totalRows = rowCount;
            startRow = resp.getStart();
            Platform.runLater(() -> {
                // The selection is read before the items are replaced, so it can be restored by id
                // once the new rows are in place.
                Product p = productListTable.getSelectionModel().getSelectedItem();

                // Records the first visible row before the items change, for the inherited scroll
                // logic.
                lastScrollIndex = productListTable.getFirstVisibleIndex();
                productListTable.getItems().clear();

                productListTable.setItems(rows);
                productListTable.refresh();
                productListTable.setCursor(Cursor.DEFAULT);

                loadedRows = rows.size();

                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));

                // With start 0, 50 loaded rows and a total of 120, the label reads browsing 1 - 50
                // from 120. With a total of 0 it reads 0 - 0 from 0, because the first number is
                // only start+1 when there are rows.
                lCountRows.setText(Translation.translate("common.browsing") + " " + (totalRows > 0 ? startRow + 1 : 0) +
                        " - " + (startRow + loadedRows) + " " + Translation.translate("common.from") + " " + totalRows);

                if (p != null) {
                    selectObjectById(p.getId());
                }

                // The scroll bar listener is added again after every load.
                addScrollBarListener();
            });

        }

        // A successful delete does not reload the table. It posts the model name "product" to the
        // session's update endpoint.
        if (REQ_PRODUCT_DELETE.equals(reqKey)) {
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("product");
            });
        }

        // Runs directly in the callback, not through Platform.runLater. The rows go into a new
        // table that is never shown, set up with the same product metadata, so the file gets the
        // configured columns.
        if (reqKey.equals(REQ_PRODUCT_LIST_EXPORT)) {
            FilteredTableResponse<Product> resp = (FilteredTableResponse<Product>) resultInstance;

            ObservableList<Product> rows = FXCollections.observableArrayList(resp.getRows());

            File file = null;

            ModelTable<Product> tblExport = new ModelTable<>();

            tblExport.init(modelMetaData,this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);
            AutoWidthTableColumn<Product, String> activeColumn = new AutoWidthTableColumn<>(Translation.translate("common.active"), Translation.translate("common.active"));
            activeColumn.setCellValueFactory(cellData -> {
                Boolean isActive = cellData.getValue().isActiveBoolean();

                // Only an explicit false gives the inactive label. Both true and null show as
                // active.
                String status = (isActive != null && !isActive) ? Translation.translate("common.active.false") : Translation.translate("common.active.true");;

                return new SimpleStringProperty(status);
            });
            // Replaces the column at index 6 with the text column, so the metadata must give at
            // least seven columns or set throws IndexOutOfBoundsException.
            tblExport.getColumns().set(6,activeColumn);

            try {
                // A new temporary file is created for each export. A failure to create it is
                // rethrown unchecked and the export stops.
                file = File.createTempFile("ProductList", ".xlsx");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }


            if(file != null) {
                ExcelExporter.exportToExcel(file, tblExport);


                // The finished workbook is opened with the desktop's default application for .xlsx
                // files, and a failure to open it is rethrown unchecked.
                Desktop desktop = Desktop.getDesktop();
                try {
                    desktop.open(file);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // Uses the same temp-file and open steps as the product export, but with its own
        // "weight_ean_export" metadata, a plain list reply and no column replacement.
        if (reqKey.equals(REQ_WEIGHT_EAN_LIST_EXPORT)) {
            List<WeightEANExport> resp = (List<WeightEANExport>) resultInstance;

            ObservableList<WeightEANExport> rows = FXCollections.observableArrayList(resp);

            File file = null;

            ModelTable<WeightEANExport> tblExport = new ModelTable<>();

            ModelMetaData modelMetaDataExport = ModelMetaDataCache.getInstance().get("weight_ean_export");

            tblExport.init(modelMetaDataExport,this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);


            try {
                file = File.createTempFile("WeightEAN", ".xlsx");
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
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {

        ObjectMapper om = new ObjectMapper();

        ServerResponse<LinkedHashMap> resp = null;
        try {
            if (error.getMessage() != null) {
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            }
        } catch (JsonProcessingException e) {
            // not a server response, fall back to the plain error message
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
        } else  if (error.getLocalizedMessage() == null && error.getMessage() == null) {
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = (error.getLocalizedMessage() != null) ? error.getLocalizedMessage() : error.getMessage();
        }


        // The lambda below needs an effectively final copy of msg.
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage,
                    Alert.AlertType.ERROR, finalMsg,
                    ButtonType.OK);

            alert.showAndWait();
        });
    }

    public void handleSearchButton(ActionEvent actionEvent) {
        // Marks that a search has been run, which turns on reloads from refreshContent and
        // handleSortChanged. Paging restarts at row 0 with a full page.
        searchDown = true;
        handleSortChanged(productListTable.getSort());
    }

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

    public void handleProductGroupChoice() {
        // Only OK updates the group. Cancelling keeps the previous productGroup and its text.
        final ProductGroupChoiceDialog choiceDialog = new ProductGroupChoiceDialog(stage,null);
        choiceDialog.showAndWait();
        if (ButtonType.OK.equals(choiceDialog.getResult())) {
            productGroup = choiceDialog.getProductGroup();
            tfGroup.setText(productGroup.getName());
        }
    }

    /**
     * Always return true to allow close tab
     * @return true to close tab
     */
    @Override
    public boolean canBeClosed() {
        return true;
    }

    @Override
    public String getModelMetadataName() {
        return modelMetaData.getModelName();
    }

    public void handleImportButton(ActionEvent actionEvent) {
        // The three import dialogs are modal and are given only the owner window. The list is not
        // reloaded after any of them.
        ImportProductsDialog dlg = new ImportProductsDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
    }

    public void handleImportPackingButton(ActionEvent actionEvent) {
        ImportProductsPackingDialog dlg = new ImportProductsPackingDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
    }
    public void handleImportEANButton(ActionEvent actionEvent) {
        ImportProductsWeightEanDialog dlg = new ImportProductsWeightEanDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
    }

    public void handleExportButton(ActionEvent actionEvent) {
        // Builds the same filter as getList, so any change to one filter must be made in the other
        // as well. No order, start or count is set here. The reply arrives under
        // REQ_PRODUCT_LIST_EXPORT.
        FilteredTableRequest params = new FilteredTableRequest();

        Map<String, Object> filterMap = params.getFilterMap();


        String unitIds = getUnitIds();

        if (!tfCode.getText().isBlank()) {
            filterMap.put("code", tfCode.getText());
        }
        if (!tfArticleNumber.getText().isBlank()) {
            filterMap.put("article_number", tfArticleNumber.getText());
        }

        if (!tfName.getText().isBlank()) {
            filterMap.put("product_name", tfName.getText());
        }

        if (!tfGroup.getText().isBlank()) {
            filterMap.put("product_group", productGroup.getId());
        }

        if(unitIds != null) {
            filterMap.put("unit_ids", unitIds);
        }

        if(tfEan.getText().trim() != null && !tfEan.getText().trim().equals("")){
            filterMap.put("ean",tfEan.getText().trim());
        }

        if(cbWithoutSelectionSite.isSelected()){
            filterMap.put("withoutSelectionSite",true);
        }

        if(cbWithoutVGHUnits.isSelected()){
            filterMap.put("withoutVGHUnits",true);
        }

        if(cbWithDynamicWeight.isSelected()){
            filterMap.put("withDynamicWeight",true);
        }

        if(cbActive.getSelectionModel().getSelectedItem() != null){
            filterMap.put("active", cbActive.getSelectionModel().getSelectedItem().asBoolean());
        }

        Boolean selectedOption = partyAccountingMap.keySet().stream()
                .filter(key -> partyAccountingMap.get(key).equals(cbPartyAccounting.getValue()))
                .findFirst()
                .orElse(null);
        if(selectedOption != null) {
            filterMap.put("party_accounting", selectedOption);
        }

        params.setFilterMap(filterMap);

        PostProductListExportRequest req = new PostProductListExportRequest(params, this.productType, this, REQ_PRODUCT_LIST_EXPORT);
        req.makeRequest();
    }
    public void handleExportEANButton(ActionEvent actionEvent) {
        // The weight EAN export sends none of the form's filters.
        GetWeightEanListExportRequest req = new GetWeightEanListExportRequest(this, REQ_WEIGHT_EAN_LIST_EXPORT);
        req.makeRequest();
    }

    public void handleListSettingsButton(ActionEvent actionEvent) {
        // The metadata is temporarily marked list-view-only and not selectable while the settings
        // dialog is open. Both original flags are put back on the OK path and on the cancel path.
        ModelMetaData md = productListTable.getMetaData();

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

            // Copies each row, setting the change time on the copy explicitly, before
            // re-initializing the table. The copies are then added back, so the rows on screen
            // stay while the columns change.
            List<Product> products = new ArrayList<>();
            for (Product product : productListTable.getItems()) {
                products.add(new Product(product));
                products.get(products.size() - 1).setChangeTime(product.getChangeTime());
            }


            // init runs before the copied rows are added.
            productListTable.init(md, this);
            productListTable.getItems().addAll(products);

            productListTable.refresh();
            productListTable.updateWidth(productListTable.getWidth());
            productListTable.setCursor(Cursor.DEFAULT);

            // The new settings are saved on the server. responseDone has no branch for this key,
            // so a successful save shows nothing and only an error is reported.
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }

    }

    /**
     * Resets every filter control, including productGroup along with its text, but sends no
     * request. The next search or sort change runs with the empty filter.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        tfCode.setText("");
        tfArticleNumber.setText("");
        tfName.setText("");
        tfGroup.setText("");
        productGroup = null;
        cbUnit.getCheckModel().clearChecks();
        cbActive.setValue(null);
        cbPartyAccounting.setValue(null);
        cbWithoutSelectionSite.setSelected(false);
        cbWithoutVGHUnits.setSelected(false);
        cbWithDynamicWeight.setSelected(false);
        tfEan.setText("");
    }
}
