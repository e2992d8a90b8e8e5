/*
 * Shows a paged table of finished income order invoices with filters, plus export to a spreadsheet
 * and lookup of a single order by scanned barcode. refreshContent saves the current filter choices
 * and requests the lookup lists (affiliates, warehouses, order types, tare types) plus fresh
 * copies of the chosen counterparty and retail warehouse, counting them in the requestsToSent
 * latch. responseDone fills the widgets on the FX thread, re-applies the saved choices and counts
 * down the latch; the reply that empties it reloads the table if listRequest is set. getList and
 * handleExportButton build the same filter map from the widgets. Rows are only loaded after Search
 * has been pressed once (searchDown).
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.RetailWarehouse;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.TareType;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetCounterpartyRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderTypeListForOperationTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetRetailWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.GetTareTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceByOrderBarcodeRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceListExportRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.PlacementHistoryViewDialog;
import com.ralderia.wms.wmsclient.stage.RetailWarehouseChoiceDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All network replies come back through responseDone or responseError, told apart by the REQ_*
 * keys below; the paging fields startRow, rowsCount, totalRows, loadedRows and lastScrollIndex
 * belong to DataScrollableController.
 */
public class PlacementHistoryListController extends DataScrollableController<DocOrderInvoice> implements ContentTabController, NetworkCallback, TableSortListener, ModelTableController<DocOrderInvoice> {
    /**
     * Each key is passed with its request and handed back with the reply, so every key must be
     * distinct for the dispatch in responseDone to pick the right branch.
     */
    private static final String REQ_DOC_ORDER_INVOICE_LIST = "docorder_invoice_list";
    private static final String REQ_DOC_ORDER_ORDERBARCODE_LIST = "docorder_invoice_orderbarcode";
    private static final String REQ_DOC_ORDER_INVOICE_LIST_EXPORT = "docorder_invoice_list_export";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_DOCORDER_TYPE_LIST = "docorder_type_list";
    private static final String REQ_TARE_TYPE_LIST = "tare_type_list";
    private static final String REQ_COUNTERPARTY_CHECK = "counterparty_check";
    private static final String REQ_RETAILWAREHOUSE_CHECK = "retailwarehouse_check";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";
    private final Logger logger = LoggerFactory.getLogger(PlacementHistoryListController.class);
    /**
     * Column layout of the docorder_invoice_view_income model, taken from the cache in init; it
     * also names the model for the WRITE permission check and shapes the temporary export table.
     */
    private ModelMetaData modelMetaData;
    @FXML
    private BorderPane tablePane;
    @FXML
    private ModelTable<DocOrderInvoice> docOrderInvoiceListTable;
    @FXML
    private Button bnExport;
    @FXML
    private ComboBox<DocOrderType> cbType;
    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;
    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;
    @FXML
    private ComboBox<TareType> cbTareType;
    @FXML
    private TextField tfOrderCode;
    @FXML
    private TextField tfProductArticleNumber;
    @FXML
    private TextField tfProductName;
    @FXML
    private CheckBox cbProductExists;
    @FXML
    private CheckBox cbTareExists;
    @FXML
    private TextField tfCounterparty;
    @FXML
    private TextField tfRetailWarehouse;
    @FXML
    private TextField tfEntityCodeFrom;
    @FXML
    private TextField tfEntityCodeTo;
    @FXML
    private DatePicker dpdateFrom;
    @FXML
    private DatePicker dpdateTo;
    @FXML
    private Label lCountRows;
    /**
     * Chosen in CounterpartyChoiceDialog and replaced by the server's copy on refresh; null means
     * no counterparty filter.
     */
    private Counterparty counterparty;
    private RetailWarehouse retailWarehouse;
    private TabHolder tabHolder;
    private ContentTab contentTab;
    private Employee currEmployee;
    private boolean permissionToEdit;
    /**
     * Number of refresh replies still expected. refreshContent recreates it with the count of
     * requests it sends, and onBarcodeScanned recreates it one higher. responseDone runs the
     * deferred list reload only once it reaches zero.
     */
    private CountDownLatch requestsToSent;
    /**
     * Set when a refresh must reload the table after its lookups finish; whichever path calls
     * getList first clears it, so the page is requested once.
     */
    private boolean listRequest = false;
    /**
     * False until the first Search press; until then refreshContent and handleSortChanged load no
     * rows.
     */
    private boolean searchDown = false;
    /**
     * These four hold the filter choices from the start of a refresh, because the responses
     * replace the combo items and must re-apply the choices afterwards.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String typeSearchId;
    private UUID tareTypeSearchId;
    /**
     * True while a PlacementHistoryViewDialog is open, so onBarcodeScanned ignores scans in the
     * meantime.
     */
    private boolean dialogVisible = false;

    /**
     * Joins the ids of the checked affiliates with commas, e.g. two checked give "idA,idB". It
     * returns null rather than an empty string when nothing is checked, and callers treat null as
     * no affiliate filter.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate a : affiliates) {
            if (!sb.toString().equals("")) {
                sb.append(",");
            }
            sb.append(a.getId().toString());
        }
        if (!sb.toString().equals("")) {
            return sb.toString();
        }
        return null;
    }

    /**
     * Same comma-joined form for the checked warehouses, with null for none checked.
     */
    private String getWarehouseIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Warehouse> warehouses = cbWarehouse.getCheckModel().getCheckedItems();
        for (Warehouse wh : warehouses) {
            if (!sb.toString().equals("")) {
                sb.append(",");
            }
            sb.append(wh.getId().toString());
        }

        if (!sb.toString().equals("")) {
            return sb.toString();
        }
        return null;
    }

    /**
     * changedObjectNames lists the kinds of object that changed; an empty list means reload
     * everything. It saves the current choices, builds only the requests that are needed, and
     * sizes the latch before sending any of them, so an early reply cannot bring it to zero too
     * soon. It then either defers the list reload to the replies or loads the list directly.
     */
    public void refreshContent(List<String> changedObjectNames) {
        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();
        // The type keeps its String id and the tare type its UUID, so the responses can re-select
        // them by equality.
        typeSearchId = cbType.getValue() == null ? null : cbType.getValue().getId();
        tareTypeSearchId = cbTareType.getValue() == null ? null : cbTareType.getValue().getId();
        int requestCount = 0;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetCounterpartyRequest counterpartyRequest = null;
        GetRetailWarehouseRequest retailWarehouseRequest = null;
        GetDocOrderTypeListForOperationTypeRequest typeListRequest = null;
        GetTareTypeListRequest tareTypeListRequest = null;
        //Список организаций
        boolean affiliateChange = changedObjectNames.size() == 0 || changedObjectNames.contains("affiliate")
                || changedObjectNames.contains("warehouse") || changedObjectNames.contains("storagearea");
        if (affiliateChange) {
            requestCount += 1;
            // Admins use the full-list request, other users the request keyed by their employee
            // id; both replies are handled by the same branch of responseDone.
            if (currEmployee.getUser().isAdmin()) {
                affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
            } else {
                affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
            }
        }
        //Список типов документов заказов
        boolean typeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("docordertype");
        if (typeChange) {
            requestCount += 1;
            // Only order types of the income operation are offered, matching the operationType
            // filter that getList always sends.
            typeListRequest = new GetDocOrderTypeListForOperationTypeRequest(String.valueOf(DocOrderType.OPERATION_TYPE_INCOME), this, REQ_DOCORDER_TYPE_LIST);
        }
        //Список типов тары
        boolean tareTypeChange = changedObjectNames.size() == 0 || changedObjectNames.contains("taretype");
        if (tareTypeChange) {
            requestCount += 1;
            tareTypeListRequest = new GetTareTypeListRequest(this, REQ_TARE_TYPE_LIST);
        }
        //Список складов зависит от списка организаций
        if (affiliateChange && affiliateSearchIds != null) {
            // Nothing is sent here: the affiliate reply requests the warehouses through
            // loadWarehouses. Counting that later request now makes the latch wait for it as well.
            requestCount += 1;
        }
        //Контрагент
        boolean counterpartyChange = changedObjectNames.size() == 0 || changedObjectNames.contains("counterparty");
        if (counterpartyChange && counterparty != null) {
            counterpartyRequest = new GetCounterpartyRequest(counterparty.getId(), this, REQ_COUNTERPARTY_CHECK);
            requestCount += 1;
        }
        //Розничный склад
        boolean retailWarehouseChange = changedObjectNames.size() == 0 || changedObjectNames.contains("retailwarehouse");
        if (retailWarehouseChange && retailWarehouse != null) {
            retailWarehouseRequest = new GetRetailWarehouseRequest(retailWarehouse.getId(), this, REQ_RETAILWAREHOUSE_CHECK);
            requestCount += 1;
        }

        // For example, a full refresh with affiliates checked and a counterparty chosen but no
        // retail warehouse counts affiliates, types, tare types, warehouses and counterparty,
        // giving a latch of 5.
        requestsToSent = new CountDownLatch(requestCount);
        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }
        if (typeListRequest != null) {
            typeListRequest.makeRequest();
        }
        if (tareTypeListRequest != null) {
            tareTypeListRequest.makeRequest();
        }
        // This is the same condition that built counterpartyRequest, so the request is non-null
        // here; the same holds for the retail warehouse below.
        if (counterpartyChange && counterparty != null) {
            counterpartyRequest.makeRequest();
        }
        if (retailWarehouseChange && retailWarehouse != null) {
            retailWarehouseRequest.makeRequest();
        }
        // With lookups pending, the reload is left to the replies through listRequest. With none
        // pending, a one-count latch is set so the list reply's own countdown brings it to zero
        // and responseDone does not stop early.
        if (searchDown) {
            if (requestCount != 0) {
                listRequest = true;
            } else {
                this.requestsToSent = new CountDownLatch(1);
                getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
            }
        }
    }

    /**
     * Synchronized on the controller, the same lock onBarcodeScanned holds while replacing the
     * latch, so a countdown never hits a latch that is being swapped.
     */
    private synchronized void countDownRequests() {
        requestsToSent.countDown();
    }

    /**
     * Clears the warehouse checks and items before requesting the warehouses of the given
     * comma-separated affiliate ids; the REQ_WAREHOUSE_LIST reply refills the box.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Must run before the other methods, since they rely on modelMetaData, currEmployee, tabHolder
     * and the table being set up here.
     */
    @Override
    public void init(TabHolder tabHolder, ContentTab contentTab) {
        this.tabHolder = tabHolder;
        this.contentTab = contentTab;
        setTable(docOrderInvoiceListTable);
        modelMetaData = ModelMetaDataCache.getInstance().get("docorder_invoice_view_income");
        currEmployee = Session.getInstance().getEmployee();
        permissionToEdit = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }

        // When the affiliate dropdown closes, the warehouse list is rebuilt for the affiliates now
        // checked, or emptied if none are. warehouseSearchIds is saved first so the warehouse
        // reply can re-check the warehouses that are still offered.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, event -> {
            String afiliateIds = getAffiliateIds();
            warehouseSearchIds = getWarehouseIds();
            if (afiliateIds != null) {
                loadWarehouses(afiliateIds);
            } else {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
            }
        });

        // Clicks on column headers for sorting reach handleSortChanged through this listener.
        docOrderInvoiceListTable.setSortListener(this);
        docOrderInvoiceListTable.init(modelMetaData, this);
        docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);
    }

    /**
     * Reads the filters from the widgets as they are now, not from the saved search fields, and
     * posts one page request; the reply comes back under REQ_DOC_ORDER_INVOICE_LIST. A null or
     * empty order falls back to the table's current sort.
     */
    @Override
    public void getList(List<String> order, int start, int count) {
        if (order == null || order.size() == 0) {
            order = docOrderInvoiceListTable.getSort();
        }

        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();

        // Every request is limited to income orders whose status is FINISH or FINISH_ERROR; both
        // statuses go as one comma-joined value.
        filterMap.put("operationType", DocOrderType.OPERATION_TYPE_INCOME);
        if (cbType.getSelectionModel().getSelectedItem() != null)
            filterMap.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
        StringBuilder sb = new StringBuilder();
        sb.append("FINISH");
        sb.append(",").append("FINISH_ERROR");
        filterMap.put("statusId", sb.toString());

        if (afiliateIds != null)
            filterMap.put("affiliateIds", afiliateIds);
        if (warehouseIds != null)
            filterMap.put("warehouseIds", warehouseIds);
        // Blank text fields are left out of the map rather than sent as empty values.
        if (tfOrderCode.getText() != null && !tfOrderCode.getText().equals(""))
            filterMap.put("code", tfOrderCode.getText());
        if (tfProductArticleNumber.getText() != null && !tfProductArticleNumber.getText().equals(""))
            filterMap.put("productArticle", tfProductArticleNumber.getText());
        if (tfProductName.getText() != null && !tfProductName.getText().equals(""))
            filterMap.put("productName", tfProductName.getText());
        if (tfEntityCodeFrom.getText() != null && !tfEntityCodeFrom.getText().equals(""))
            filterMap.put("entityCode", tfEntityCodeFrom.getText());
        if (tfEntityCodeTo.getText() != null && !tfEntityCodeTo.getText().equals(""))
            filterMap.put("entityCodeTo", tfEntityCodeTo.getText());
        if (cbTareType.getSelectionModel().getSelectedItem() != null)
            filterMap.put("tareTypeId", cbTareType.getSelectionModel().getSelectedItem().getId());
        filterMap.put("includeControl", true);
        if (counterparty != null) {
            filterMap.put("counterpartyId", counterparty.getId());
        }
        if (retailWarehouse != null) {
            filterMap.put("retailWarehouseId", retailWarehouse.getId());
        }

        // Dates are sent as yyyy-MM-dd text under fromFinishDate and toFinishDate.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateFrom.getValue() != null)
            filterMap.put("fromFinishDate", dpdateFrom.getValue().format(df));
        if (dpdateTo.getValue() != null)
            filterMap.put("toFinishDate", dpdateTo.getValue().format(df));

        // An unchecked box adds no key at all, so it does not filter, rather than asking for rows
        // without a product.
        if (cbProductExists.isSelected()) {
            filterMap.put("productExists", true);
        }

        if (cbTareExists.isSelected()) {
            filterMap.put("tareExists", true);
        }

        // start and count set the page window; the reply's start and full count update the paging
        // fields in responseDone.
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);
        PostDocOrderInvoiceListRequest req = new PostDocOrderInvoiceListRequest(params, this, REQ_DOC_ORDER_INVOICE_LIST);
        logger.debug("[" + LocalDateTime.now().toString() + "] getList...PlacementHistoryListController");
        req.makeRequest();
    }

    /**
     * Only double (or more) clicks on a row open the viewer; single clicks and clicks on the
     * header are ignored.
     */
    @FXML
    private void handleTableClick(final MouseEvent ev) {
        if (ev.getClickCount() == 1) {
            return;
        }
        if (docOrderInvoiceListTable.checkMouseEventOnHeader(ev)) {
            return;
        }
        editSelectedDocOrderInvoice();
    }

    /**
     * Builds the same filter map as getList but sets no order, start or count; any filter added to
     * getList has to be added here as well. The reply is written to a spreadsheet in responseDone.
     */
    public void handleExportButton(ActionEvent actionEvent) {
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();

        filterMap.put("operationType", DocOrderType.OPERATION_TYPE_INCOME);
        if (cbType.getSelectionModel().getSelectedItem() != null)
            filterMap.put("typeId", cbType.getSelectionModel().getSelectedItem().getId());
        StringBuilder sb = new StringBuilder();
        sb.append("FINISH");
        sb.append(",").append("FINISH_ERROR");
        filterMap.put("statusId", sb.toString());

        if (afiliateIds != null)
            filterMap.put("affiliateIds", afiliateIds);
        if (warehouseIds != null)
            filterMap.put("warehouseIds", warehouseIds);
        if (tfOrderCode.getText() != null && !tfOrderCode.getText().equals(""))
            filterMap.put("code", tfOrderCode.getText());
        if (tfProductArticleNumber.getText() != null && !tfProductArticleNumber.getText().equals(""))
            filterMap.put("productArticle", tfProductArticleNumber.getText());
        if (tfProductName.getText() != null && !tfProductName.getText().equals(""))
            filterMap.put("productName", tfProductName.getText());
        if (tfEntityCodeFrom.getText() != null && !tfEntityCodeFrom.getText().equals(""))
            filterMap.put("entityCode", tfEntityCodeFrom.getText());
        if (tfEntityCodeTo.getText() != null && !tfEntityCodeTo.getText().equals(""))
            filterMap.put("entityCodeTo", tfEntityCodeTo.getText());
        if (cbTareType.getSelectionModel().getSelectedItem() != null)
            filterMap.put("tareTypeId", cbTareType.getSelectionModel().getSelectedItem().getId());
        filterMap.put("includeControl", true);
        if (counterparty != null) {
            filterMap.put("counterpartyId", counterparty.getId());
        }
        if (retailWarehouse != null) {
            filterMap.put("retailWarehouseId", retailWarehouse.getId());
        }

        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (dpdateFrom.getValue() != null)
            filterMap.put("fromFinishDate", dpdateFrom.getValue().format(df));
        if (dpdateTo.getValue() != null)
            filterMap.put("toFinishDate", dpdateTo.getValue().format(df));

        if (cbProductExists.isSelected()) {
            filterMap.put("productExists", true);
        }

        if (cbTareExists.isSelected()) {
            filterMap.put("tareExists", true);
        }

        PostDocOrderInvoiceListExportRequest req = new PostDocOrderInvoiceListExportRequest(params, this, REQ_DOC_ORDER_INVOICE_LIST_EXPORT);
        req.makeRequest();
    }


    /**
     * The settings dialog gets the metadata with listViewOnly on and selectable off. The original
     * flags are put back on both OK and Cancel, so only the column settings change. On OK the
     * current rows are copied before init rebuilds the table and added back after it, and the new
     * layout is posted under REQ_SAVE_MODELMETADATA.
     */
    public void handleListSettingsButton(ActionEvent actionEvent) {
        ModelMetaData md = docOrderInvoiceListTable.getMetaData();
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
            List<DocOrderInvoice> items = new ArrayList<>();
            for (DocOrderInvoice item: docOrderInvoiceListTable.getItems()) {
                items.add(new DocOrderInvoice(item));
                // The copy gets its changeTime set explicitly from the source row.
                items.get(items.size() - 1).setChangeTime(item.getChangeTime());
            }
            docOrderInvoiceListTable.init(md, this);
            docOrderInvoiceListTable.getItems().addAll(items);
            docOrderInvoiceListTable.refresh();
            docOrderInvoiceListTable.updateWidth(docOrderInvoiceListTable.getWidth());
            docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }

    }

    /**
     * Enter opens the selected row; the arrow and page keys can move the position in the table, so
     * handleScroll in the paging base is asked to react.
     */
    @FXML
    private void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
            editSelectedDocOrderInvoice();
            return;
        }

        if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP ||
                ev.getCode() == KeyCode.PAGE_UP || ev.getCode() == KeyCode.DOWN ||
                ev.getCode() == KeyCode.KP_DOWN || ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    /**
     * A null invoice is ignored. dialogVisible stays true for the whole modal showAndWait, which
     * blocks barcode lookups while the dialog is open.
     */
    @Override
    public void editObject(DocOrderInvoice invoice) {
        if (invoice == null) {
            return;
        }
        dialogVisible = true;
        PlacementHistoryViewDialog dlg = new PlacementHistoryViewDialog(tabHolder.getOwnerWindow(), invoice);
        dlg.showAndWait();
        dialogVisible = false;
    }

    /**
     * Has no effect.
     */
    @Override
    public void removeObject(DocOrderInvoice object) {

    }

    private void editSelectedDocOrderInvoice() {
        DocOrderInvoice invoice = docOrderInvoiceListTable.getSelectionModel().getSelectedItem();
        if (invoice != null) {
            editObject(invoice);
        }
    }

    /**
     * Re-selects a row by id after the rows have been replaced, since the new rows are different
     * objects. Nothing is selected if the id is no longer on the page.
     */
    private void selectObjectById(UUID id) {
        ObservableList<DocOrderInvoice> rows = docOrderInvoiceListTable.getItems();
        for (DocOrderInvoice invoice : rows) {
            if (invoice.getId().equals(id)) {
                docOrderInvoiceListTable.getSelectionModel().select(invoice);
                return;
            }
        }
    }

    /**
     * Each branch handles one request key, and widget changes go through Platform.runLater. After
     * the branch, a reply that leaves requests pending returns. The reply that empties the latch
     * queues the deferred getList if listRequest is still set.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            // The countdown happens before the queued block runs, but the final reload is queued
            // later on the same FX thread, so it still sees the refilled and re-checked boxes.
            countDownRequests();
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                // A lone affiliate is checked automatically. Otherwise each affiliate whose id
                // occurs as a substring of the saved comma-joined affiliateSearchIds is checked
                // again.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else {
                    if (affiliateSearchIds != null) {
                        for (int i = 0; i < affiliateList.size(); i++) {
                            if (affiliateSearchIds != null && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                                cbAffiliate.getCheckModel().check(i);
                            }
                        }
                    }
                }

                // The checks are read back here instead of using affiliateSearchIds, so warehouses
                // are requested only for affiliates that are still offered.
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    loadWarehouses(affiliateIds);
                }

                // The list is reloaded here only when no affiliate stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && affiliateIds == null && affiliateSearchIds != null) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Affiliates loaded...PlacementHistoryListController");
        }
        // Uses the same re-check scheme as the affiliates, with warehouseSearchIds saved either at
        // refresh or when the affiliate dropdown closed.
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            countDownRequests();
            Platform.runLater(() -> {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbWarehouse.getItems().addAll(rows);
                if (warehouseList.size() == 1) {
                    cbWarehouse.getCheckModel().check(0);
                } else {
                    if (warehouseSearchIds != null) {
                        for (int i = 0; i < warehouseList.size(); i++) {
                            if (warehouseSearchIds != null && warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0) {
                                cbWarehouse.getCheckModel().check(i);
                            }
                        }
                    }
                }
                String warehouseIds = getWarehouseIds();
                // The list is reloaded here only when no warehouse stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Warehouses loaded...PlacementHistoryListController");
        }
        // The saved type is re-selected by id; if it is no longer offered the box stays empty and
        // the type filter drops out of the next getList.
        if (REQ_DOCORDER_TYPE_LIST.equals(reqKey)) {
            countDownRequests();
            List<DocOrderType> typeList = (List<DocOrderType>) resultInstance;
            Platform.runLater(() -> {
                cbType.getItems().clear();
                for (int i = 0; i < typeList.size(); i++) {
                    cbType.getItems().add(typeList.get(i));
                    if (typeList.get(i).getId().equals(typeSearchId)) {
                        cbType.getSelectionModel().select(typeList.get(i));
                    }
                }
            });
            logger.debug("Order types loaded...PlacementHistoryListController");
        }
        if (reqKey.equals(REQ_TARE_TYPE_LIST)) {
            // Unlike the substring test for affiliates and warehouses, tare types are matched by
            // UUID equality.
            List<TareType> tareTypeList = (List<TareType>) resultInstance;
            countDownRequests();
            Platform.runLater(() -> {
                cbTareType.getItems().clear();
                cbTareType.getItems().addAll(tareTypeList);
                if (this.tareTypeSearchId != null) {
                    for (int i = 0; i < tareTypeList.size(); i++) {
                        if (tareTypeList.get(i).getId().equals(this.tareTypeSearchId)) {
                            cbTareType.getSelectionModel().select(tareTypeList.get(i));
                        }
                    }
                }
                // The list is reloaded early only if the restored
                // selection's id differs from the saved one, or exactly one of them is null.
                if (listRequest && (cbTareType.getValue() != null || this.tareTypeSearchId != null)
                && (cbTareType.getValue() == null || !cbTareType.getValue().getId().equals(this.tareTypeSearchId))) {
                    listRequest = false;
                    getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("[" + LocalDateTime.now().toString() + "] TareType loaded...PlacementHistoryListController");
        }
        if (reqKey.equals(REQ_COUNTERPARTY_CHECK)) {
            // The field now holds the server's current copy. A null reply clears both the text and
            // the filter, so getList stops sending counterpartyId.
            counterparty = (Counterparty) resultInstance;
            countDownRequests();
            if (counterparty == null) {
                Platform.runLater(() -> tfCounterparty.setText(""));
            } else {
                // The name is taken now, so the queued lambda does not read the field, which a
                // later reply or a cleared filter can change.
                String counterpartyName = counterparty.getName();
                Platform.runLater(() -> tfCounterparty.setText(counterpartyName));
            }
        }
        if (reqKey.equals(REQ_RETAILWAREHOUSE_CHECK)) {
            // Same as the counterparty branch: a null reply removes the retail warehouse filter.
            retailWarehouse = (RetailWarehouse) resultInstance;
            countDownRequests();
            if (retailWarehouse == null) {
                Platform.runLater(() -> tfRetailWarehouse.setText(""));
            } else {
                String retailWarehouseName = retailWarehouse.getName();
                Platform.runLater(() -> tfRetailWarehouse.setText(retailWarehouseName));
            }
        }
        // The selected row and first visible index are saved before the rows are replaced, and the
        // selection is restored by id afterwards. The label shows a 1-based range, e.g. start 50
        // with 25 rows of 120 gives "51 - 75 ... 120"; with no rows it shows "0 - 0".
        if (REQ_DOC_ORDER_INVOICE_LIST.equals(reqKey)) {
            FilteredTableResponse<DocOrderInvoice> resp = (FilteredTableResponse<DocOrderInvoice>) resultInstance;
            ObservableList<DocOrderInvoice> rows = FXCollections.observableArrayList(resp.getRows());
            int rowCount = resp.getFullCount();
            // Cleared before the countdown below, so the end of this method does not request the
            // same page again.
            listRequest = false;
            Platform.runLater(() -> {
                totalRows = rowCount;
                startRow = resp.getStart();
                DocOrderInvoice invoice = docOrderInvoiceListTable.getSelectionModel().getSelectedItem();
                lastScrollIndex = docOrderInvoiceListTable.getFirstVisibleIndex();
                docOrderInvoiceListTable.getItems().clear();
                docOrderInvoiceListTable.setItems(rows);
                docOrderInvoiceListTable.refresh();
                docOrderInvoiceListTable.setCursor(Cursor.DEFAULT);
                loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d", loadedRows, startRow));
                lCountRows.setText(Translation.translate("common.browsing") + " " +
                        (totalRows > 0 ? (startRow + 1) : 0) + " - " + (startRow + loadedRows) + " " + Translation.translate("common.from") + " " + totalRows);
                if (invoice != null) {
                    selectObjectById(invoice.getId());
                }
                addScrollBarListener();
            });
            // This countdown balances the one-count latch that refreshContent sets before calling
            // getList directly.
            countDownRequests();
            logger.debug("List loaded...PlacementHistoryListController");
        }
        // Zero or several matches show an error. Exactly one match opens the view dialog, with
        // dialogVisible set as in editObject.
        if (REQ_DOC_ORDER_ORDERBARCODE_LIST.equals(reqKey)) {
            List<DocOrderInvoice> resp = (List<DocOrderInvoice>) resultInstance;
            countDownRequests();
            Platform.runLater(() -> {
                if (resp.size() == 0) {
                    AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.docorder.barcode.notfound"), ButtonType.OK);
                    alert.showAndWait();
                    return;
                }
                if (resp.size() > 1) {
                    AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR, Translation.translate("error.docorder.barcode.manyfound"), ButtonType.OK);
                    alert.showAndWait();
                    return;
                }
                if (resp.size() == 1) {
                    dialogVisible = true;
                    PlacementHistoryViewDialog dlg = new PlacementHistoryViewDialog(tabHolder.getOwnerWindow(), resp.get(0));
                    dlg.showAndWait();
                    dialogVisible = false;
                }
            });
        }
        // Fills an off-screen ModelTable with the exported rows, using the metadata loaded in
        // init, writes it to a new temporary .xlsx file and opens that file with the desktop's
        // default application. IO failures are rethrown unchecked.
        if (REQ_DOC_ORDER_INVOICE_LIST_EXPORT.equals(reqKey)) {
            FilteredTableResponse<DocOrderInvoice> resp = (FilteredTableResponse<DocOrderInvoice>) resultInstance;
            ObservableList<DocOrderInvoice> rows = FXCollections.observableArrayList(resp.getRows());

            ModelTable<DocOrderInvoice> tblExport = new ModelTable<>();
            tblExport.init(modelMetaData, this);
            tblExport.getItems().clear();
            tblExport.setItems(rows);

            File file = null;
            try {
                file = File.createTempFile("PlacementHistoryList", ".xlsx");
            } catch (IOException e) {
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
        // Any reply that leaves requests pending stops here, so only the reply that empties the
        // latch goes on.
        if (requestsToSent.getCount() > 0) {
            return;
        }
        try {
            // The count is already zero at this point, so the wait returns at once.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // This is queued behind the widget updates posted above, so getList reads the refilled
        // boxes.
        Platform.runLater(() -> {
            if (listRequest) {
                getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
            }
        });
    }

    /**
     * Failures of lookup and barcode requests count down the latch as a successful reply would, so
     * one failed lookup does not hold back the deferred reload. Failures of the list, export and
     * metadata-save requests only show the alert.
     */
    @Override
    public void responseError(int status, Exception error, String requestKey) {
        if (REQ_AFFIIATE_LIST.equals(requestKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(requestKey) || REQ_WAREHOUSE_LIST.equals(requestKey)
                || REQ_DOCORDER_TYPE_LIST.equals(requestKey) || REQ_TARE_TYPE_LIST.equals(requestKey) || REQ_COUNTERPARTY_CHECK.equals(requestKey)
                || REQ_RETAILWAREHOUSE_CHECK.equals(requestKey) || REQ_DOC_ORDER_ORDERBARCODE_LIST.equals(requestKey)) {
            countDownRequests();
            // A failed affiliate list also stands for the warehouse list it would have requested.
            if ((REQ_AFFIIATE_LIST.equals(requestKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(requestKey)) && affiliateSearchIds != null) {
                countDownRequests();
            }
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(docOrderInvoiceListTable.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        // The error text is first parsed as a JSON ServerResponse, whose messageKey is translated.
        // If data is present it is used as a format argument, falling back to the plain
        // translation if formatting throws. Otherwise the exception's own text is shown, or a
        // generic unknown-error text when it has none.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            // Сообщение не является ответом сервера - показываем текст ошибки
            resp = null;
        }
        String msg = "";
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
            AlertDialog alert = new AlertDialog(tabHolder.getOwnerWindow(), Alert.AlertType.ERROR,
                    finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Before the first search this does nothing. After it, paging goes back to the first
     * ROWS_PER_PAGE rows, the old window is reset to match, and the list is reloaded with the new
     * sort.
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        if (!searchDown) {
            return;
        }
        startRow = 0;
        rowsCount = ROWS_PER_PAGE;
        oldStartRow = startRow;
        oldRowsCount = rowsCount;
        loadedRows = 0;
        getList(sortFields, startRow, rowsCount);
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
     * Turns loading on for good and reloads from the first page with the table's current sort.
     */
    public void handleSearchButton(ActionEvent actionEvent) {
        searchDown = true;
        handleSortChanged(docOrderInvoiceListTable.getSort());
    }

    /**
     * The field and the filter change only on OK; Cancel keeps the previous counterparty.
     */
    public void handleCounterpartyChoice() {
        CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(tabHolder.getOwnerWindow());
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            this.counterparty = dlg.getSelectedCounterparty();
            this.tfCounterparty.setText(this.counterparty.getName());
        }
    }

    /**
     * As with the counterparty, only OK replaces the retail warehouse filter and its text.
     */
    public void handleRetailWarehouseChoice() {
        RetailWarehouseChoiceDialog dlg = new RetailWarehouseChoiceDialog(tabHolder.getOwnerWindow(), null);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            this.retailWarehouse = dlg.getSelectedRetailWarehouse();
            this.tfRetailWarehouse.setText(this.retailWarehouse.getName());
        }
    }

    /**
     * Resets every filter widget, but keeps the affiliate and warehouse checks when only one of
     * each is offered, since the replies check a lone entry automatically. Warehouse items are
     * dropped only when several affiliates exist, because they depend on which affiliates are
     * checked. The saved search fields are reset so the next refresh restores nothing. The table
     * itself is not reloaded.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        cbType.getSelectionModel().select(null);
        if (cbAffiliate.getItems().size() > 1) {
            cbAffiliate.getCheckModel().clearChecks();
        }
        if (cbAffiliate.getItems().size() > 1 || cbWarehouse.getItems().size() > 1) {
            cbWarehouse.getCheckModel().clearChecks();
        }
        if (cbAffiliate.getItems().size() > 1) {
            cbWarehouse.getItems().clear();
        }
        tfOrderCode.setText("");
        tfProductArticleNumber.setText("");
        tfProductName.setText("");
        tfEntityCodeFrom.setText("");
        tfEntityCodeTo.setText("");
        tfCounterparty.setText("");
        this.counterparty = null;
        tfRetailWarehouse.setText("");
        this.retailWarehouse = null;
        cbTareType.setValue(null);
        dpdateFrom.setValue(null);
        dpdateTo.setValue(null);
        cbProductExists.setSelected(false);
        cbTareExists.setSelected(false);

        affiliateSearchIds = null;
        warehouseSearchIds = null;
        typeSearchId = null;
        tareTypeSearchId = null;
    }

    /**
     * Looks up finished income orders by the scanned barcode alone, ignoring the filter widgets.
     * Scans are dropped while a view dialog is open.
     */
    public void onBarcodeScanned(String barcode) {
        logger.debug("PlacementHistoryListController barcode=" + barcode);
        if (dialogVisible) {
            return;
        }
        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        filterMap.put("operationType", DocOrderType.OPERATION_TYPE_INCOME);
        StringBuilder sb = new StringBuilder();
        sb.append("FINISH");
        sb.append(",").append("FINISH_ERROR");
        filterMap.put("statusId", sb.toString());
        filterMap.put("barcode", barcode);
        PostDocOrderInvoiceByOrderBarcodeRequest req = new PostDocOrderInvoiceByOrderBarcodeRequest(params, this, REQ_DOC_ORDER_ORDERBARCODE_LIST);
        synchronized (this) {
            // The latch is replaced with the current pending count plus one, under the same lock
            // as countDownRequests, so the barcode reply's countdown does not use up a count that
            // a running refresh still needs.
            requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 1);
        }
        req.makeRequest();
    }
}
