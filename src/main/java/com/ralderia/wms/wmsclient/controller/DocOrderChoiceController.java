/*
 * Drives a dialog in which the user filters a paged table of document orders and picks one row,
 * setting the dialog result to OK or CANCEL, while getDocOrder exposes the selected row. init
 * stores the dialog, sets up the table and queues refreshContent. refreshContent saves the current
 * filter choices and asks the server for affiliates, order types and tare types, and the affiliate
 * answer goes on to request warehouses for the checked affiliates. Each answer reaches
 * responseDone or responseError under its request key, fills its combo box on the JavaFX thread
 * and counts down requestsToSent. When that latch reaches zero and listRequest still holds,
 * getList posts the filtered, sorted page request, and its answer replaces the table rows.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.TareType;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetCounterpartyRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderTypeListForOperationTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetTareTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseWmsListForAffiliatesRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TableSortListener;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.time.format.DateTimeFormatter;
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
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The paging fields startRow, rowsCount, totalRows, loadedRows and lastScrollIndex come from
 * DataScrollableController and are read and written here; the DocOrderInvoice edit and remove
 * hooks, setAllowEdition and handleSave have empty bodies.
 */
public class DocOrderChoiceController extends DataScrollableController<DocOrder> implements
        EditController,
        NetworkCallback,
        TableSortListener,
        ModelTableController<DocOrderInvoice> {

    /**
     * Request keys are passed with every server request and matched in responseDone and
     * responseError to route each answer to its combo box or to the table.
     */
    private static final String REQ_DOC_ORDER_LIST = "docorder_list";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_DOCORDER_TYPE_LIST = "docorder_type_list";
    private static final String REQ_TARE_TYPE_LIST = "tare_type_list";


    private final Logger logger = LoggerFactory.getLogger(DocOrderChoiceController.class);

    /**
     * Column metadata looked up under the key docorder_view in init and handed to the table.
     */
    private ModelMetaData modelMetaData;

    @FXML
    private ModelTable<DocOrder> docOrderListTable;
    @FXML
    private ComboBox<DocOrderType> cbType;

    @FXML
    private CheckComboBox<Affiliate> cbAffiliate;
    @FXML
    private CheckComboBox<Warehouse> cbWarehouse;
    @FXML
    private ComboBox<TareType> cbTareType;

    @FXML
    private TextField tfCode;
    @FXML
    private TextField tfArticle;
    @FXML
    private TextField tfProductName;
    @FXML
    private CheckBox cbProductExists;
    @FXML
    private CheckBox cbTareExists;
    @FXML
    private DatePicker dpdateCreateFrom;
    @FXML
    private DatePicker dpdateCreateTo;
    @FXML
    private Button bnChoice;


    /**
     * Logged-in employee from the session; refreshContent reads its admin flag to choose which
     * affiliate list to request, so init must set it before refreshContent runs.
     */
    private Employee currEmployee;
    /**
     * Counts the outstanding answers of one refresh round and is created anew in refreshContent;
     * answers that arrive after it reaches zero count down a latch that stays at zero.
     */
    private CountDownLatch requestsToSent;

    /**
     * Optional operation type; when set, only order types for it are requested, and every list
     * request carries it as operationType.
     */
    private Integer operationType;

    private AbstractEditDialog stage;
    /**
     * True while the current refresh round still owes one table load; each response handler clears
     * it before calling getList, and the arrival of the list clears it too.
     */
    private boolean listRequest = true;
    /**
     * Filter choices saved by refreshContent before the combo boxes are emptied, so the lookup
     * answers can re-check or reselect the same entries; handleClearFilter resets all four to
     * null.
     */
    private String affiliateSearchIds;
    private String warehouseSearchIds;
    private String typeSearchId;
    private UUID tareTypeId;

    /**
     * Joins the ids of the checked affiliates with commas in check order, e.g. checked ids A and B
     * give "A,B"; it returns null rather than empty text when nothing is checked, and callers
     * treat null as no affiliate filter.
     */
    private String getAffiliateIds() {
        StringBuilder sb = new StringBuilder();
        ObservableList<Affiliate> affiliates = cbAffiliate.getCheckModel().getCheckedItems();
        for (Affiliate a : affiliates) {
            // A comma goes before every id but the first.
            if (!sb.toString().equals("")) {
                sb.append(",");
            }
            sb.append(a.getId().toString());
        }
        String m = sb.toString();
        if (!m.equals("")) {
            return sb.toString();
        }
        return null;
    }

    /**
     * Same joining as getAffiliateIds, for the checked warehouses.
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
        String m = sb.toString();
        if (!m.equals("")) {
            return sb.toString();
        }
        return null;
    }

    /**
     * Read by refreshContent and getList, so the order type list is narrowed only if this is set
     * before refreshContent runs.
     */
    public void setOperationType(Integer operationType) {
        this.operationType = operationType;
    }

    /**
     * Reads the table selection; handleChoice closes with OK only when this is non-null.
     */
    public DocOrder getDocOrder() {
        return docOrderListTable.getSelectionModel().getSelectedItem();
    }

    @Override
    public void setAllowEdition(boolean allow) {
    }

    @Override
    public void handleSave() throws JsonProcessingException {
    }

    /**
     * Closing this way reports CANCEL as the dialog result.
     */
    @Override
    public void handleClose() {
        stage.setResult(ButtonType.CANCEL);
        stage.close();
    }

    @Override
    public AbstractEditDialog getStage() {
        return stage;
    }


    /**
     * Starts one refresh round: saves the current filter choices, empties the affiliate box and
     * sends the lookup requests, sizing requestsToSent to the answers expected.
     */
    public void refreshContent() {

        affiliateSearchIds = getAffiliateIds();
        warehouseSearchIds = getWarehouseIds();


        typeSearchId = cbType.getValue() == null ? null : cbType.getValue().getId();

        tareTypeId = cbTareType.getValue() == null ? null : cbTareType.getValue().getId();


        // The affiliate box is emptied now; the affiliate answer refills it and restores the saved
        // checks.
        cbAffiliate.getCheckModel().clearChecks();
        cbAffiliate.getItems().clear();

        // Three answers are expected: affiliates, order types and tare types. A fourth, the
        // warehouse list, is counted when affiliates were checked, because the affiliate answer
        // then re-checks them and requests warehouses; e.g. two saved affiliates give a latch of
        // 4.
        int requestCount = 3;
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        GetCounterpartyRequest counterpartyRequest = null;
        // Administrators get every affiliate, other users only the affiliates for their employee
        // id.
        if (currEmployee.getUser().isAdmin()) {
            affiliateListRequest = new GetAffiliateListRequest(this,
                    REQ_AFFIIATE_LIST);
        } else {
            affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this,
                    REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        }
        GetDocOrderTypeListForOperationTypeRequest typeOperationTypeListRequest = null;
        GetDocOrderTypeListRequest typeListRequest = null;
        // With an operation type, e.g. 2, its text form "2" is sent to request only the order
        // types for it.
        if (operationType != null) {
            StringBuilder sb = new StringBuilder(String.valueOf(operationType));
            typeOperationTypeListRequest = new GetDocOrderTypeListForOperationTypeRequest(sb.toString(), this, REQ_DOCORDER_TYPE_LIST);
        } else {
            typeListRequest = new GetDocOrderTypeListRequest(this, REQ_DOCORDER_TYPE_LIST);
        }

        GetTareTypeListRequest tareTypeRequest = new GetTareTypeListRequest(this, REQ_TARE_TYPE_LIST);
        if (affiliateSearchIds != null) {
            requestCount++;
        }

        // The latch is built before any request is sent, so no answer to this round can count down
        // an older latch.
        requestsToSent = new CountDownLatch(requestCount);

        if (affiliateListRequest != null) affiliateListRequest.makeRequest();
        if (affiliateListForEmployeeRequest != null) affiliateListForEmployeeRequest.makeRequest();
        if (typeOperationTypeListRequest != null) typeOperationTypeListRequest.makeRequest();
        if (typeListRequest != null) typeListRequest.makeRequest();
        tareTypeRequest.makeRequest();
        // Re-arms the single table load for this round.
        listRequest = true;

    }

    /**
     * Empties the warehouse box and requests warehouses for the given comma-joined affiliate ids;
     * responseDone refills the box from the answer.
     */
    private void loadWarehouses(String affiliateIds) {
        cbWarehouse.getCheckModel().clearChecks();
        cbWarehouse.getItems().clear();
        GetWarehouseWmsListForAffiliatesRequest req = new GetWarehouseWmsListForAffiliatesRequest(affiliateIds, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();

    }

    /**
     * Must run once, after the FXML fields are injected, since it wires the table and handlers;
     * the lookups start later on the JavaFX thread through Platform.runLater.
     */
    public void init(AbstractEditDialog stage) {

        this.stage = stage;
        setTable(this.docOrderListTable);
        this.modelMetaData = ModelMetaDataCache.getInstance().get("docorder_view");
        // Each time the affiliate popup closes, the warehouse list is rebuilt for the checked
        // affiliates, or emptied when none are checked.
        cbAffiliate.addEventHandler(ComboBox.ON_HIDDEN, new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                String afiliateIds = getAffiliateIds();
                // The warehouse checks are saved before loadWarehouses clears them, so the
                // warehouse answer can re-check those that are still offered.
                warehouseSearchIds = getWarehouseIds();
                if (afiliateIds != null) {
                    loadWarehouses(afiliateIds);
                } else {
                    cbWarehouse.getCheckModel().clearChecks();
                    cbWarehouse.getItems().clear();
                }
            }
        });

        this.currEmployee = Session.getInstance().getEmployee();


        // Sort changes on the table come back through handleSortChanged.
        this.docOrderListTable.setSortListener(this);
        this.docOrderListTable.init(this.modelMetaData, this);

        Platform.runLater(() -> {

            refreshContent();
        });

    }


    /**
     * Builds a FilteredTableRequest from the current widgets, not from the saved search fields,
     * and posts it; empty filters are left out of the map, and the rows arrive in responseDone
     * under the list key.
     */
    @Override
    public void getList(List<String> order, int start, int count) {

        // A null or empty order falls back to the current sort of the table.
        if (order == null || order.size() == 0) {
            order = this.docOrderListTable.getSort();
        }

        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();

        String afiliateIds = getAffiliateIds();
        String warehouseIds = getWarehouseIds();

        if (operationType != null) {
            filterMap.put("operationType", operationType);
        }
        if (this.cbType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("typeId", this.cbType.getSelectionModel().getSelectedItem().getId());
        }
        if (afiliateIds != null) {
            filterMap.put("affiliateIds", afiliateIds);
        }
        if (warehouseIds != null) {
            filterMap.put("warehouseIds", warehouseIds);
        }

        // The chosen tare type id is sent as text.
        if (this.cbTareType.getSelectionModel().getSelectedItem() != null) {
            filterMap.put("tareTypeIds", this.cbTareType.getSelectionModel().getSelectedItem().getId().toString());
        }


        // Blank text fields add no filter; non-blank text is sent as typed, without trimming.
        if (this.tfCode.getText() != null && !this.tfCode.getText().equals("")) filterMap.put("code", this.tfCode.getText());
        if (this.tfArticle.getText() != null && !this.tfArticle.getText().equals("")) filterMap.put("productArticle", this.tfArticle.getText());
        if (this.tfProductName.getText() != null && !this.tfProductName.getText().equals("")) filterMap.put("productName", this.tfProductName.getText());

        // Dates go out as a four-digit year, a two-digit month and a two-digit day joined by
        // hyphens.
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if (this.dpdateCreateFrom.getValue() != null) filterMap.put("fromCreateDate", this.dpdateCreateFrom.getValue().format(df));
        if (this.dpdateCreateTo.getValue() != null) filterMap.put("toCreateDate", this.dpdateCreateTo.getValue().format(df));

        // Unchecked boxes add no key at all rather than false.
        if (this.cbProductExists.isSelected()) {
            filterMap.put("productExists", true);
        }
        if (this.cbTareExists.isSelected()) {
            filterMap.put("tareExists", true);
        }

        // Start and count come from the caller, e.g. handleSortChanged passes 0 and ROWS_PER_PAGE
        // for the first page.
        params.setOrder(order);
        params.setStart(start);
        params.setCount(count);
        PostDocOrderListRequest req = new PostDocOrderListRequest(params, this, REQ_DOC_ORDER_LIST);
        req.makeRequest();
    }

    /**
     * Enter is ignored; arrow keys, keypad arrows and page keys go to the inherited handleScroll.
     */
    @FXML
    private void handleTableKeyPress(KeyEvent ev) {
        if (ev.getCode().equals(KeyCode.ENTER)) {
        } else if (ev.getCode() == KeyCode.UP || ev.getCode() == KeyCode.KP_UP ||
                ev.getCode() == KeyCode.PAGE_UP ||
                ev.getCode() == KeyCode.DOWN || ev.getCode() == KeyCode.KP_DOWN ||
                ev.getCode() == KeyCode.PAGE_DOWN) {
            handleScroll();
        }
    }

    @Override
    public void editObject(DocOrderInvoice docOrderInvoice) {
    }

    @Override
    public void removeObject(DocOrderInvoice docOrderInvoice) {
    }


    /**
     * Stops at the first row whose id matches; if no row matches, the selection is left as it is.
     */
    private void selectObjectById(UUID docOrderId) {
        ObservableList<DocOrder> rows = this.docOrderListTable.getItems();
        for (DocOrder docOrder : rows) {
            if (docOrder.getId().equals(docOrderId)) {
                docOrderListTable.getSelectionModel().select(docOrder);
                break;
            }
        }
    }


    /**
     * Handles each answer by its key: it counts down requestsToSent at once, then posts the widget
     * update to the JavaFX thread, and at the end it queues the table load if the round is
     * complete.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {

        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            ObservableList<Affiliate> rows = FXCollections.observableArrayList(affiliateList);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbAffiliate.getCheckModel().clearChecks();
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(rows);
                // A single affiliate is checked on its own; otherwise each affiliate whose id
                // occurs as text in the saved comma-joined ids is re-checked, e.g. saved "A,B"
                // re-checks A and B if they are still offered.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getCheckModel().check(0);
                } else if (affiliateSearchIds != null) {
                    for (int i = 0; i < affiliateList.size(); i++) {
                        if (affiliateSearchIds != null && affiliateSearchIds.indexOf(affiliateList.get(i).getId().toString()) >= 0) {
                            cbAffiliate.getCheckModel().check(i);
                        }
                    }
                }
                String affiliateIds = getAffiliateIds();
                if (affiliateIds != null) {
                    // Any checked affiliate leads on to the warehouse request; when affiliates
                    // were saved, its answer fills the fourth count that refreshContent reserved.
                    loadWarehouses(affiliateIds);
                }
                // The list is reloaded here only when no affiliate stays checked although some were
                // saved before the refresh. Otherwise the next level restores its checks first, or
                // the end of responseDone reloads.
                if (listRequest && affiliateIds == null && affiliateSearchIds != null) {
                    listRequest = false;
                    getList(docOrderListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Affiliates loaded...DocOrderInvoiceChoiceController");
        }
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            ObservableList<Warehouse> rows = FXCollections.observableArrayList(warehouseList);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbWarehouse.getCheckModel().clearChecks();
                cbWarehouse.getItems().clear();
                cbWarehouse.getItems().addAll(rows);
                // Warehouse checks are restored the same way as affiliate checks: a single
                // warehouse is checked on its own, otherwise saved ids found in warehouseSearchIds
                // are re-checked.
                if (warehouseList.size() == 1) {
                    cbWarehouse.getCheckModel().check(0);
                } else if (warehouseSearchIds != null) {
                    for (int i = 0; i < warehouseList.size(); i++) {
                        if (warehouseSearchIds != null && warehouseSearchIds.indexOf(warehouseList.get(i).getId().toString()) >= 0) {
                            cbWarehouse.getCheckModel().check(i);
                        }
                    }
                }
                String warehouseIds = getWarehouseIds();
                // If warehouses were saved but none could be re-checked, the list is loaded at
                // once, and listRequest is cleared so this round does not load it again.
                if (listRequest && warehouseIds == null && warehouseSearchIds != null) {
                    listRequest = false;
                    getList(docOrderListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("Warehouses loaded...DocOrderInvoiceChoiceController");
        }
        if (reqKey.equals(REQ_TARE_TYPE_LIST)) {
            List<TareType> tareTypeList = (List<TareType>) resultInstance;
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbTareType.getItems().clear();
                cbTareType.getItems().addAll(tareTypeList);
                // The saved tare type is reselected by exact id.
                if (tareTypeId != null) {
                    for (int i = 0; i < tareTypeList.size(); i++) {
                        if (tareTypeList.get(i).getId().equals(tareTypeId)) {
                            cbTareType.getSelectionModel().select(tareTypeList.get(i));
                        }
                    }
                }
                // Loads now when the selection does not carry the saved id, e.g. a saved id
                // missing from this answer leaves no matching selection, so the condition holds
                // and the list is requested.
                if (listRequest && (cbTareType.getValue() != null || tareTypeId != null) &&
                        (cbTareType.getValue() == null || !cbTareType.getValue().getId().equals(tareTypeId))) {
                    listRequest = false;
                    getList(docOrderListTable.getSort(), startRow, rowsCount);
                }
            });
            logger.debug("TareType loaded...DocOrderInvoiceChoiceController");
        }
        // The order type answer refills the box and reselects the saved type id by equals; this
        // block starts no table load of its own.
        if (REQ_DOCORDER_TYPE_LIST.equals(reqKey)) {
            requestsToSent.countDown();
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

            logger.debug("Order types loaded...DocOrderInvoiceChoiceController");
        }

        if (REQ_DOC_ORDER_LIST.equals(reqKey)) {
            FilteredTableResponse<DocOrder> resp = (FilteredTableResponse<DocOrder>) resultInstance;
            ObservableList<DocOrder> rows = FXCollections.observableArrayList(resp.getRows());
            requestsToSent.countDown();
            int rowCount = resp.getFullCount();
            Platform.runLater(() -> {
                // The list has arrived, so this round needs no further load.
                listRequest = false;
                this.totalRows = rowCount;
                // The start row is taken from the answer, not from the request.
                this.startRow = resp.getStart();
                // The selection is read before the rows are replaced, so it can be restored by id
                // afterwards.
                DocOrder docOrder = this.docOrderListTable.getSelectionModel().getSelectedItem();
                this.lastScrollIndex = this.docOrderListTable.getFirstVisibleIndex();
                this.docOrderListTable.getItems().clear();
                this.docOrderListTable.setItems(rows);
                this.docOrderListTable.updateWidth(this.docOrderListTable.getWidth());
                this.docOrderListTable.refresh();
                this.docOrderListTable.setCursor(Cursor.DEFAULT);
                this.loadedRows = rows.size();
                logger.debug(String.format("Loaded %d rows from %d total %d", this.loadedRows, this.startRow, this.totalRows));
                if (docOrder != null) {
                    selectObjectById(docOrder.getId());
                }
                // The scroll bar listener is attached only after the new rows are in place.
                addScrollBarListener();
            });
            logger.debug("List loaded DocOrderInvoiceChoiceController");
        }

        // Load the list once all pending lookup requests have answered
        if(requestsToSent.getCount()>0) return;
        // This point is reached only when the count is zero, so the await returns at once.
        try {

            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Runs after the widget update posted above, because Platform.runLater runs tasks in
        // posting order, so a load already started by that update has cleared listRequest by then.
        Platform.runLater(() -> {
            if (listRequest) {
                getList(docOrderListTable.getSort(), startRow, rowsCount);
            }
        });

    }
    /**
     * Counts a failed lookup as answered, then shows the server's translated message, or else the
     * exception text, in an error dialog.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // A failed lookup counts as answered, with the warehouse list a failed affiliate list
        // would have requested, so the list still loads.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey) || REQ_WAREHOUSE_LIST.equals(reqKey)
                || REQ_DOCORDER_TYPE_LIST.equals(reqKey) || REQ_TARE_TYPE_LIST.equals(reqKey)) {
            requestsToSent.countDown();
            if ((REQ_AFFIIATE_LIST.equals(reqKey) || REQ_AFFIIATE_LIST_FOR_EMPLOYEE.equals(reqKey)) && affiliateSearchIds != null) {
                requestsToSent.countDown();
            }
            // Once every expected answer is in, the list load is posted, still guarded by
            // listRequest.
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    if (listRequest) {
                        getList(docOrderListTable.getSort(), startRow, rowsCount);
                    }
                });
            }
        }
        String msg;
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap<String, String>> resp = null;
        // The exception message may hold a JSON ServerResponse body; parsing it yields the message
        // key and the data.
        if (error.getMessage() != null) {
            try {
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            } catch (JsonProcessingException e) {
                // Not a server response body; fall back to the exception message
                resp = null;
            }
        }
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // The translated key is used as a format pattern for the data; if formatting
                    // throws, the plain translation is shown instead.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception ex) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null) {
            msg = Translation.translate("error.server.unknown");
        } else {
            // The localized message is preferred over the plain one.
            msg = (error.getLocalizedMessage() != null) ? error.getLocalizedMessage() : error.getMessage();
        }
        String finalMsg = msg;
        // The alert opens on the JavaFX thread, owned by this dialog.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Resets paging to the first page with ROWS_PER_PAGE rows, sets oldStartRow and oldRowsCount
     * to the same values, and reloads with the given sort.
     */
    @Override
    public void handleSortChanged(List<String> sortFields) {
        this.startRow = 0;
        this.rowsCount = ROWS_PER_PAGE;
        this.oldStartRow = this.startRow;
        this.oldRowsCount = this.rowsCount;
        this.loadedRows = 0;
        getList(sortFields, this.startRow, this.rowsCount);
    }

    /**
     * Searching is a reload from the first page with the current table sort.
     */
    public void handleSearchButton(ActionEvent actionEvent) {

        handleSortChanged(docOrderListTable.getSort());
    }

    /**
     * Does nothing without a selected row; otherwise it sets OK and closes later on the JavaFX
     * thread, and the selection stays readable through getDocOrder.
     */
    public void handleChoice(ActionEvent actionEvent) {
        DocOrder docOrder = docOrderListTable.getSelectionModel().getSelectedItem();
        if (docOrder == null) return;

        stage.setResult(ButtonType.OK);
        Platform.runLater(() -> {
            stage.close();
        });
    }

    /**
     * Resets every filter and reloads from the first page, but keeps checks that the answers make
     * on their own: with a single affiliate, its check and the warehouse items stay.
     */
    public void handleClearFilter(ActionEvent actionEvent) {
        this.cbType.getSelectionModel().select(null);
        if (this.cbAffiliate.getItems().size() > 1) {
            this.cbAffiliate.getCheckModel().clearChecks();
        }
        // Warehouse checks are kept only when both boxes offer at most one entry.
        if (this.cbAffiliate.getItems().size() > 1 || this.cbWarehouse.getItems().size() > 1) {
            this.cbWarehouse.getCheckModel().clearChecks();
        }
        if (this.cbAffiliate.getItems().size() > 1) {
            // With the affiliate checks gone, the warehouse items belong to no checked affiliate
            // and are removed.
            this.cbWarehouse.getItems().clear();
        }

        this.tfCode.setText("");
        this.tfArticle.setText("");
        this.tfProductName.setText("");
        this.cbTareType.setValue(null);
        this.dpdateCreateFrom.setValue(null);
        this.dpdateCreateTo.setValue(null);
        // The saved search fields are dropped, so a later refresh restores nothing.
        affiliateSearchIds = null;
        warehouseSearchIds = null;
        typeSearchId = null;
        tareTypeId = null;

        cbProductExists.setSelected(false);
        cbTareExists.setSelected(false);
        handleSortChanged(docOrderListTable.getSort());
    }
}
