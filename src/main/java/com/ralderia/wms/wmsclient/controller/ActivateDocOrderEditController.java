/*
 * Drives a JavaFX dialog that shows one warehouse order and either saves edits to it or activates
 * it by posting a new invoice. init picks the income or expense layout, sets up the tables and
 * sends eight lookup requests. responseDone fills the combo boxes as replies arrive and counts
 * down requestsToSent; when the count reaches zero it builds docOrderInvoice on the FX thread,
 * installs the type listener, copies docOrder into the fields and snapshots oldDocOrder and
 * oldDocOrderInvoice. handleActivate runs a chain of checks before posting the invoice, and
 * handleSave posts a copy of the order. setDocOrder and setOperationType must be called before
 * init, because init reads both right away.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.CounterpartyContract;
import com.ralderia.wms.common.model.DeliveryType;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderOperation;
import com.ralderia.wms.common.model.DocOrderStatus;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.DocOrderTypeStorageArea;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.common.model.OrderItem;
import com.ralderia.wms.common.model.OrderItemExpense;
import com.ralderia.wms.common.model.OrderTare;
import com.ralderia.wms.common.model.OrderTareExpense;
import com.ralderia.wms.common.model.Partner;
import com.ralderia.wms.common.model.Quality;
import com.ralderia.wms.common.model.RegionType;
import com.ralderia.wms.common.model.RetailWarehouse;
import com.ralderia.wms.common.model.SalePoint;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.Workflow;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.config.VersionParams;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetCounterpartyContractsListForCounterpartyRequest;
import com.ralderia.wms.wmsclient.net.request.GetCounterpartyEmployeesRequest;
import com.ralderia.wms.wmsclient.net.request.GetDeliveryTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderTypeListForOperationTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderTypeStorageAreaListRequest;
import com.ralderia.wms.wmsclient.net.request.GetOrderItemListForDocOrderWithEntityItemsRequest;
import com.ralderia.wms.wmsclient.net.request.GetOrderTareListForDocOrderWithTarePlacesRequest;
import com.ralderia.wms.wmsclient.net.request.GetQualitiesListRequest;
import com.ralderia.wms.wmsclient.net.request.GetSalePointsListForPartnerRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWorkflowListForDocOrderTypeRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DateTimePicker;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.PartnerChoiceDialog;
import com.ralderia.wms.wmsclient.stage.RetailWarehouseChoiceDialog;
import com.ralderia.wms.wmsclient.stage.StaticRouteChoiceDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves as the FXML controller, the network callback for every request it sends, and
 * the table callback for all four ModelTables. Replies are told apart only by the string key
 * passed when each request is built.
 */
public class ActivateDocOrderEditController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {

    /**
     * Each key is handed to a request and comes back unchanged in responseDone or responseError,
     * where it is compared with equals. The keys must stay distinct, or one reply would run the
     * branch meant for another.
     */
    private static final String REQ_GET_DOCORDER = "get_docorder";
    private static final String REQ_SAVE_DOCORDER_INVOICE = "docorder_invoice_save";
    private static final String REQ_SAVE_DOCORDER = "docorder_save";
    private static final String REQ_INNERWAREHOUSE_LIST = "inner_warehouse_list";
    private static final String REQ_DOCORDER_TYPE_LIST = "docorder_type_list";
    private static final String REQ_QUALITY_LIST = "quality_list";
    private static final String REQ_DELIVERYTYPE_LIST = "deliverytype_list";
    private static final String REQ_STORAGEAREA_WAREHOUSE_LIST = "storearea_warehouse_list";
    private static final String REQ_WORKFLOW_LIST = "workflow_list";
    private static final String REQ_ORDERITEM_EXPENSE_ORDER_LIST = "orderitem_expense_order_list";
    private static final String REQ_ORDERTARE_EXPENSE_ORDER_LIST = "ordertare_expense_order_list";
    private static final String REQ_COUNTERPARTY_CONTRACT_COUNTERPARTY_LIST = "counterpartycontractcounterparty_list";
    private static final String REQ_COUNTERPARTY_EMPLOYEES = "counterparty_employees";
    private static final String REQ_PARTNER_SALEPOINT_LIST = "partner_salepoint_list";
    private static final String REQ_DOCORDERTYPE_STORAGEAREA_LIST = "docordertype_storagearea_list";

    private final Logger logger = LoggerFactory.getLogger(ActivateDocOrderEditController.class);

    /**
     * Chosen in init from the cache by operation type ("docorder_income" or "docorder_expense").
     * Its model name is what the WRITE permission check runs against, so it decides whether the
     * dialog is editable.
     */
    private ModelMetaData modelMetaData;

    /**
     * Public, unlike most fields here; init caps its length at DocOrder.CODE_MAX_LENGTH before any
     * text is set.
     */
    @FXML
    public TextFieldLimited tfCode;

    @FXML
    private ComboBox<DocOrderType> cbType;

    @FXML
    private ComboBox<Warehouse> cbInnerWarehouse;

    @FXML
    private TextField tfAffiliate;

    @FXML
    private TextField tfWarehouse;

    @FXML
    private TextField tfArea;

    @FXML
    private Label lStorageArea;

    /**
     * Filled from the warehouse's storage areas. Income orders cannot be activated while it is
     * empty, and its selection becomes the invoice's storage area.
     */
    @FXML
    private ComboBox<ClientStorageArea> cbStorageArea;

    @FXML
    private Label lPlannedDate;

    @FXML
    private Label lNextPlannedDate;

    @FXML
    private DateTimePicker dtpCreateDate;

    /**
     * Planned date. Activation and saving both reject an empty value unless the selected type id
     * is "10".
     */
    @FXML
    private DateTimePicker dtpPlannedDate;

    /**
     * Hidden for expense orders. setDocOrderValues writes it into the order only in income mode.
     */
    @FXML
    private DateTimePicker dtpNextPlannedDate;

    @FXML
    private Label lOwner;

    @FXML
    private TextField tfOwner;

    @FXML
    private Label lSupplier;

    /**
     * Shared display field: it shows the retail warehouse name, the consignee for type "3", or the
     * supplier. The backing object lives in the matching field, not in this text.
     */
    @FXML
    private TextField tfSupplier;

    @FXML
    private TextField tfCustomer;

    @FXML
    private TextField tfPartner;

    @FXML
    private Label lRecipient;

    /**
     * Shows either the retail warehouse name (type "6") or the consignee's short name. The chosen
     * object itself is kept in retailWarehouse or consignee.
     */
    @FXML
    private TextField tfRecipient;

    @FXML
    private Label lRoute;

    @FXML
    private TextField tfRoute;

    /**
     * Shown for expense orders only when VersionParams reports sale points. Its items are reloaded
     * per partner by loadSalePoints, and a selection listener from init copies an address into
     * tfShipAddress.
     */
    @FXML
    private ComboBox<SalePoint> cbSalePoint;

    @FXML
    private ComboBox<DeliveryType> cbDeliveryType;

    @FXML
    private ComboBox<Quality> cbQuality;

    @FXML
    private ComboBox<CounterpartyContract> cbContract;

    @FXML
    private TextArea taComment;

    @FXML
    private ComboBox<Workflow> cbWorkflow;

    @FXML
    private TextField tfWeightWeightProduct;

    @FXML
    private TextField tfWeightOtherProduct;

    @FXML
    private TextField tfWeight;

    @FXML
    private TextField tfQuantity;

    @FXML
    private Label lShipAddress;

    @FXML
    private Label lRegionType;

    @FXML
    private Label lDocOrderOperation;

    @FXML
    private TextField tfShipAddress;

    @FXML
    private ComboBox<RegionType> cbRegionType;

    @FXML
    private ComboBox<DocOrderOperation> cbDocOrderOperation;

    @FXML
    private Label lDocOrderExpenseCode;

    @FXML
    private TextFieldLimited tfDocOrderExpenseCode;

    @FXML
    private Label lDocOrderExpenseCreateDate;

    @FXML
    private DateTimePicker dtpDocOrderExpenseCreateDate;

    /**
     * Container for the fictitious-gathering check box. Hidden in income mode, yet
     * setDocOrderValues still copies the check box state in both modes.
     */
    @FXML
    private HBox hbFictitiousGathering;

    @FXML
    private CheckBox cbFictitiousGathering;

    /**
     * Party objects picked through the choice dialogs or read from docOrder during initialization.
     * The text fields only show their names; setDocOrderValues copies these fields, not the text,
     * into the order.
     */
    private Counterparty owner;
    private Counterparty supplier;
    private Counterparty customer;
    /**
     * Set from the counterparty-employees reply only when that reply holds exactly one entry,
     * otherwise null. Picking type "10" copies it into customer when it is non-null.
     */
    private Counterparty employee;
    /**
     * Filled by the recipient chooser, or by the supplier chooser when the type is "3"; cleared
     * when the type changes away from "3" and on most expense type changes.
     */
    private Counterparty consignee;
    private Partner partner;
    /**
     * Set by the retail warehouse choosers for types "5" and "6" and cleared when the type leaves
     * them. Validation requires it for those types when VersionParams reports retail warehouses.
     */
    private RetailWarehouse retailWarehouse;
    private StaticRoute staticRoute;
    /**
     * The delivery type whose isPickup is true, taken from the delivery type reply. If several
     * qualify, the last one in the list wins. The type listener selects it when type "11" is
     * chosen.
     */
    private DeliveryType pickupDeliveryType;

    @FXML
    Button bnOwnerChoice;

    @FXML
    Button bnCustomerChoice;

    @FXML
    Button bnSupplierChoice;

    @FXML
    Button bnPartnerChoice;

    @FXML
    Button bnRecipientChoice;
    @FXML
    Button bnRouteChoice;

    /**
     * Not FXML-injected. init looks them up in the scene by the id "#tblItems", so only the pair
     * matching the operation type is ever assigned and the other stays null.
     */
    private ModelTable<OrderItem> tblItemsIncome;
    private ModelTable<OrderItemExpense> tblItemsExpense;
    /**
     * Only the income table is populated from docOrder.getTare(); the expense table gets its rows
     * from the chained tare request.
     */
    @FXML
    private ModelTable<OrderTare> tblTareIncome;
    @FXML
    private ModelTable<OrderTareExpense> tblTareExpense;
    /**
     * Shown on tabEntities. That tab is removed in expense mode, but the table is still
     * initialized and filled in both modes.
     */
    @FXML
    private ModelTable<Entity> tblEntities;

    @FXML
    private Tab tabEntities;
    @FXML
    private Tab tabItems;
    @FXML
    private TabPane tabPane;

    @FXML
    public Button bnHideFilter;
    @FXML
    public GridPane gpFilter;
    /**
     * Tracks whether gpFilter is collapsed; handleHideFiler flips it and moves the tab pane to
     * match.
     */
    private boolean filterClosed = false;

    @FXML
    public Button bnSave;
    @FXML
    public Button bnActivate;

    /**
     * The dialog window. It is the owner of every alert and chooser opened here, and gets
     * setResult before it closes.
     */
    private AbstractEditDialog stage;

    /**
     * Starts as the object passed to setDocOrder and is replaced by the server's copy when
     * REQ_GET_DOCORDER arrives. Initialization and the activation checks read the replaced copy.
     */
    private DocOrder docOrder;
    /**
     * Snapshot taken after the fields are filled. canBeClosed compares a freshly filled copy
     * against it to detect unsaved edits.
     */
    private DocOrder oldDocOrder;
    /**
     * Null until initialization finishes, and canBeClosed lets the dialog close freely while it is
     * null. The workflow reply writes into it, which it can do because workflows are only
     * requested by the listener installed after this is set.
     */
    private DocOrderInvoice docOrderInvoice;
    /**
     * Invoice snapshot paired with oldDocOrder for the unsaved-change check. The single-workflow
     * auto-selection updates it too, so that choice is not reported as an edit.
     */
    private DocOrderInvoice oldDocOrderInvoice;
    /**
     * Compared against DocOrderType.OPERATION_TYPE_INCOME and OPERATION_TYPE_EXPENSE throughout,
     * and sent as a string to the type list request.
     */
    private int operationType; //0 - Expense, 1 - Income

    /**
     * Filled only in expense mode, by the requests chained after the workflow list arrives.
     * handleActivate quietly does nothing while either list is still null.
     */
    private List<OrderItemExpense> itemsExpense;
    private List<OrderTareExpense> tareExpense;

    /**
     * Mapping of order types to storage areas per warehouse. handleActivate scans it to decide
     * whether the order's storage area is a return area.
     */
    private List<DocOrderTypeStorageArea> docOrderTypeStorageAreaList;

    /**
     * Counts replies still missing before initialization may run. A CountDownLatch cannot be
     * raised, so the load methods swap in a new one instead. The swap and countDownRequests lock
     * on this, so a countdown cannot land on a latch that is about to be discarded.
     */
    private CountDownLatch requestsToSent;
    private Employee currEmployee;
    /**
     * Computed in init from the current employee's WRITE permission on modelMetaData's model. It
     * decides which choice buttons the type listener may show again.
     */
    private boolean permissionToEdit;

    /**
     * Set once on the FX thread by the initialization block. It stops later replies from running
     * that block again and changes how the inner warehouse reply picks its default.
     */
    private boolean initialized = false;

    /**
     * EditController hook; it returns the AbstractEditDialog passed to init, and before init this
     * is null.
     */
    @Override
    public Stage getStage() {
        return this.stage;
    }

    /**
     * Must be called before init, which immediately reads the type, warehouse and id from this
     * object.
     */
    public void setDocOrder(DocOrder docOrder) {
        this.docOrder = docOrder;
    }

    /**
     * Must be called before init; every layout and validation branch reads it.
     */
    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * Requests the workflows for a type at the order's own warehouse. The reply clears and refills
     * cbWorkflow and, in expense mode, chains the item and tare requests. It is called only by the
     * type listener, which runs on every selection change.
     */
    private void loadWorkflows(String docOrderTypeId) {
        GetWorkflowListForDocOrderTypeRequest req = new GetWorkflowListForDocOrderTypeRequest(docOrderTypeId, docOrder.getWarehouse().getId(), this, REQ_WORKFLOW_LIST);
        // CountDownLatch cannot be incremented, so a new latch is created with one more than the
        // remaining count. For example, 3 outstanding requests become a new latch of 4. The swap
        // holds the same lock as countDownRequests, so no countdown falls between reading and
        // replacing.
        synchronized (this) {
            requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 1);
        }
        req.makeRequest();
    }

    /**
     * Clears the contract list before the request, so the previous counterparty's contracts do not
     * linger while the reply is pending. The reply refills the list and reselects the order's own
     * contract by id.
     */
    private void loadContracts(UUID counterpartyId) {
        cbContract.getItems().clear();
        GetCounterpartyContractsListForCounterpartyRequest req = new GetCounterpartyContractsListForCounterpartyRequest(counterpartyId, this, REQ_COUNTERPARTY_CONTRACT_COUNTERPARTY_LIST);
        synchronized (this) {
            requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 1);
        }
        req.makeRequest();
    }

    /**
     * Same pattern as loadContracts. Selecting the order's sale point in the reply fires the
     * listener from init, which keeps the saved ship address instead of the point's address.
     */
    private void loadSalePoints(UUID partnerId) {
        cbSalePoint.getItems().clear();
        GetSalePointsListForPartnerRequest req = new GetSalePointsListForPartnerRequest(partnerId, this, REQ_PARTNER_SALEPOINT_LIST);
        synchronized (this) {
            requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 1);
        }
        req.makeRequest();
    }

    /**
     * Sets up the labels, controls and tables for the operation type, then sends the eight startup
     * requests. Nothing from the server is shown yet; responseDone fills the dialog once every
     * reply has been counted.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        // Applied before any text is set, so the limit also covers the code that initialization
        // copies from docOrder.
        tfCode.setMaxlength(DocOrder.CODE_MAX_LENGTH);
        // The income layout keeps owner and supplier. The expense layout swaps them for the
        // recipient and route fields.
        if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
            modelMetaData = ModelMetaDataCache.getInstance().get("docorder_income");
            lStorageArea.setText(Translation.translate("docorder.storagearea.income"));
            lPlannedDate.setText(Translation.translate("docorder.planneddate.income"));
            lNextPlannedDate.setText(Translation.translate("docorder.nextplanneddate.income"));
        } else {
            modelMetaData = ModelMetaDataCache.getInstance().get("docorder_expense");
            lStorageArea.setText(Translation.translate("docorder.storagearea.expense"));
            lPlannedDate.setText(Translation.translate("docorder.planneddate.expense"));
            lNextPlannedDate.setText(Translation.translate("docorder.nextplanneddate.expense"));
            lOwner.setVisible(false);
            tfOwner.setVisible(false);
            bnOwnerChoice.setVisible(false);
            lSupplier.setVisible(false);
            tfSupplier.setVisible(false);
            bnSupplierChoice.setVisible(false);
            lRecipient.setVisible(true);
            // getSalePointsExists returns a Boolean that may be null; null counts as false here
            // and everywhere else in the class. With sale points the recipient is picked from
            // cbSalePoint, otherwise from tfRecipient and its chooser.
            if ((VersionParams.getInstance().getSalePointsExists() != null) && VersionParams.getInstance().getSalePointsExists()) {
                cbSalePoint.setVisible(true);
            } else {
                tfRecipient.setVisible(true);
                bnRecipientChoice.setVisible(true);
            }
            lRoute.setVisible(true);
            tfRoute.setVisible(true);
        }
        // Region type, operation and ship address apply to expense orders only. Income orders keep
        // the entities tab and the next planned date, which expense orders drop.
        if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
            cbRegionType.setVisible(false);
            lRegionType.setVisible(false);
            cbDocOrderOperation.setVisible(false);
            lDocOrderOperation.setVisible(false);
            lShipAddress.setVisible(false);
            tfShipAddress.setVisible(false);
            hbFictitiousGathering.setVisible(false);
        } else {
            // Removing the tab hides the entities table in expense mode; tblEntities is still
            // initialized and filled below.
            tabPane.getTabs().remove(tabEntities);
            lNextPlannedDate.setVisible(false);
            dtpNextPlannedDate.setVisible(false);
            // Both combos list every enum constant. Their cells show Translation.translate of
            // getDisplay rather than the enum's toString.
            cbRegionType.getItems().addAll(RegionType.values());
            // The cell factory renders the drop-down rows and the button cell renders the closed
            // combo. Both are set so the selected value is translated too; empty or null cells get
            // null text.
            cbRegionType.setCellFactory(param -> new ListCell<>() {
                @Override
                protected void updateItem(RegionType item, boolean empty) {
                    super.updateItem(item, empty);

                    if (empty || item == null) {
                        setText(null);
                    } else {
                        setText(Translation.translate(item.getDisplay()));
                    }
                }
            });
            // Without this button cell the closed combo would fall back to the enum's default text
            // while the open list shows translations.
            cbRegionType.setButtonCell(new ListCell<>() {
                @Override
                protected void updateItem(RegionType item, boolean empty) {
                    super.updateItem(item, empty);

                    if (empty || item == null) {
                        setText(null);
                    } else {
                        setText(Translation.translate(item.getDisplay()));
                    }
                }
            });
            // Same translated rendering as cbRegionType, applied to the operation enum.
            cbDocOrderOperation.getItems().addAll(DocOrderOperation.values());
            cbDocOrderOperation.setCellFactory(param -> new ListCell<>() {
                @Override
                protected void updateItem(DocOrderOperation item, boolean empty) {
                    super.updateItem(item, empty);

                    if (empty || item == null) {
                        setText(null);
                    } else {
                        setText(Translation.translate(item.getDisplay()));
                    }
                }
            });
            cbDocOrderOperation.setButtonCell(new ListCell<>() {
                @Override
                protected void updateItem(DocOrderOperation item, boolean empty) {
                    super.updateItem(item, empty);

                    if (empty || item == null) {
                        setText(null);
                    } else {
                        setText(Translation.translate(item.getDisplay()));
                    }
                }
            });
        }
        // Fills tfShipAddress when a sale point is picked. Reselecting the order's own sale point
        // (matched by id) restores the order's saved address, while any other point supplies its
        // own address, or "" if it has none. A null selection, as when the list is cleared, leaves
        // the text alone.
        cbSalePoint.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            if (newValue != null) {
                if ((docOrder != null) && (docOrder.getSalePoint() != null) && newValue.getId().equals(docOrder.getSalePoint().getId())) {
                    tfShipAddress.setText(docOrder.getShipAddress() != null ? docOrder.getShipAddress() : "");
                } else {
                    tfShipAddress.setText(newValue.getAddress() != null ? newValue.getAddress() : "");
                }
            }
        });
        // Reads the passed-in order's type before the server copy arrives; the type listener
        // recomputes these four visibilities once the type is selected.
        if (docOrder.getType().getId().equals("7")) {
            lDocOrderExpenseCode.setVisible(true);
            tfDocOrderExpenseCode.setVisible(true);
            lDocOrderExpenseCreateDate.setVisible(true);
            dtpDocOrderExpenseCreateDate.setVisible(true);
        }
        // Takes the employee from the Session; permissionToEdit stays false unless that employee
        // holds WRITE on this model.
        currEmployee = Session.getInstance().getEmployee();
        permissionToEdit = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        // Each branch casts the scene lookup of "#tblItems" and "#tblTare" to the table type for
        // its mode. The casts are unchecked, so both ids must exist in the loaded scene.
        ModelMetaData metaData;
        if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
            ModelMetaData itemMetaData = ModelMetaDataCache.getInstance().get("orderitem_income_view");
            tblItemsIncome = (ModelTable<OrderItem>) stage.getScene().lookup("#tblItems");
            tblItemsIncome.setEditProduct(true);
            tblItemsIncome.init(itemMetaData, this);
            itemMetaData = ModelMetaDataCache.getInstance().get("ordertare_view");
            tblTareIncome = (ModelTable<OrderTare>) stage.getScene().lookup("#tblTare");
            tblTareIncome.init(itemMetaData, this);
        } else {
            metaData = ModelMetaDataCache.getInstance().get("orderitem_expense_view");
            tblItemsExpense = (ModelTable<OrderItemExpense>) stage.getScene().lookup("#tblItems");
            tblItemsExpense.setEditProduct(true);
            tblItemsExpense.init(metaData, this);
            metaData = ModelMetaDataCache.getInstance().get("ordertare_expense_view");
            tblTareExpense = (ModelTable<OrderTareExpense>) stage.getScene().lookup("#tblTare");
            tblTareExpense.init(metaData, this);
        }
        // Entities use the same metadata in both modes; in expense mode the table sits on a
        // removed tab.
        metaData = ModelMetaDataCache.getInstance().get("docorder_entities_view");
        tblEntities.init(metaData, this);
        // Built now but sent below. The storage area and workflow requests use the warehouse id of
        // the passed-in order, and the order request asks the server for the full copy by id.
        GetDocOrderTypeListForOperationTypeRequest typeListRequest = new GetDocOrderTypeListForOperationTypeRequest(String.valueOf(operationType), this, REQ_DOCORDER_TYPE_LIST);
        GetQualitiesListRequest qreq = new GetQualitiesListRequest(this, REQ_QUALITY_LIST);
        GetDeliveryTypeListRequest deliveryTypeListRequest = new GetDeliveryTypeListRequest(this, REQ_DELIVERYTYPE_LIST);
        GetStorageAreaListForWarehouseRequest storageAreaList = new GetStorageAreaListForWarehouseRequest(docOrder.getWarehouse().getId(), this, REQ_STORAGEAREA_WAREHOUSE_LIST);
        GetCounterpartyEmployeesRequest counterpartyEmployeeRequest = new GetCounterpartyEmployeesRequest(this, REQ_COUNTERPARTY_EMPLOYEES);
        GetDocOrderRequest docOrderRequest = new GetDocOrderRequest(docOrder.getId(), this, REQ_GET_DOCORDER);
        GetWarehouseListRequest warehouseListRequest = new GetWarehouseListRequest(this, REQ_INNERWAREHOUSE_LIST);
        GetDocOrderTypeStorageAreaListRequest docOrderTypeStorageAreaListRequest = new GetDocOrderTypeStorageAreaListRequest(this, REQ_DOCORDERTYPE_STORAGEAREA_LIST);

        // Must equal the number of makeRequest calls below, since each of those eight replies
        // counts down once. If it is too high the dialog never initializes; if it is too low
        // initialization runs before some lists have arrived.
        int reqCount = 8;
        this.requestsToSent = new CountDownLatch(reqCount); //GetWorkflowListForDocOrderTypeRequest добавляется при выборе типа заказа
        //Send request to server
        typeListRequest.makeRequest();
        qreq.makeRequest();
        deliveryTypeListRequest.makeRequest();
        storageAreaList.makeRequest();
        counterpartyEmployeeRequest.makeRequest();
        docOrderRequest.makeRequest();
        warehouseListRequest.makeRequest();
        docOrderTypeStorageAreaListRequest.makeRequest();
        // Queued on the FX thread so the control states are applied through the JavaFX event
        // queue.
        Platform.runLater(() -> {
            setAllowEdition(permissionToEdit);
        });
    }

    /**
     * Returns true with no prompt when nothing differs from the snapshots. It builds copies of the
     * current invoice and order, fills them from the controls exactly as a save would, and
     * compares them with oldDocOrderInvoice and oldDocOrder using equals. Otherwise it asks for
     * confirmation, and only YES allows closing.
     */
    public boolean canBeClosed() {
        // Before initialization there is no snapshot to compare against, so an early close never
        // prompts.
        if (docOrderInvoice == null) return true;
        DocOrderInvoice invoice = new DocOrderInvoice(docOrderInvoice);
        setDocOrderInvoiceValues(invoice);
        DocOrder order = new DocOrder(docOrder);
        setDocOrderValues(order);
        // Both must match. For example, editing only the comment changes the filled order, so the
        // dialog asks even though the invoice copy still equals its snapshot.
        if (invoice.equals(oldDocOrderInvoice) && order.equals(oldDocOrder)) {
            return true;
        }

        // The confirmation text is the translated template formatted with the invoice's toString.
        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, invoice.toString());
        AlertDialog alert = new AlertDialog(stage, AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }

    /**
     * Returns false at the first active item whose free quantity is below the requested quantity,
     * and true for an empty list. Items whose product reports isActiveBoolean false are skipped,
     * while null counts as active. For unit type 2 the request is first reduced by
     * getValueMinusDelta: if that turns 10.0 into 9.7, a free quantity of 9.8 passes, but 9.6
     * fails.
     */
    private boolean checkRemaind(List<OrderItemExpense> items) {
        for (OrderItemExpense item : items) {
            if ((item.getProduct().isActiveBoolean() != null) && !item.getProduct().isActiveBoolean()) {
                continue;
            }
            Double productQuantity = item.getProductQuantity();
            // A product with no unit is compared at its full requested quantity.
            if ((item.getProduct().getUnit() != null) && (item.getProduct().getUnit().getUnitType() == 2)) {
                productQuantity = item.getProduct().getValueMinusDelta(productQuantity);
            }
            // The comparison unboxes getFreeQuantity and the possibly adjusted quantity, so both
            // are expected to be non-null here.
            if (item.getFreeQuantity() < productQuantity) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false as soon as one tare line's free quantity is below its quantity, with no
     * tolerance; an empty list gives true.
     */
    private boolean checkRemaindTare(List<OrderTareExpense> tare) {
        for (OrderTareExpense t : tare) {
            if (t.getFreeQuantity() < t.getQuantity()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the activation checks in a fixed order, then posts a new invoice. An ERROR alert ends
     * the attempt. A CONFIRMATION alert ends it unless the user answers YES. Blocking checks come
     * first: cross type "8", an existing active invoice, then blocked products, address and
     * packing, remainders and weight. The button stays disabled until the save reply or an error
     * re-enables it.
     */
    public void handleActivate() throws JsonProcessingException {
        // Type "8" can only activate once its linked income status exists and is FINISH or
        // FINISH_ERROR; a null status and any other id get separate messages.
        if (docOrder.getType().getId().equals("8")) {
            if (docOrder.getDocOrderIncomeStatus() == null) {
                String fmt = Translation.translate("docorder.activatecrossdoc.incomenotfound");
                String msg = String.format(fmt, docOrder.toString());
                AlertDialog alert = new AlertDialog(stage, AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                return;
            } else if (!docOrder.getDocOrderIncomeStatus().getId().equals("FINISH") && !docOrder.getDocOrderIncomeStatus().getId().equals("FINISH_ERROR")) {
                String fmt = Translation.translate("docorder.activatecrossdoc.incomenotfinish");
                String msg = String.format(fmt, docOrder.toString());
                AlertDialog alert = new AlertDialog(stage, AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                return;
            }
        }
        // No confirmation is offered here: an order that already has an active invoice cannot be
        // activated again.
        if (docOrder.isActiveInvoiceExists()) {
            String fmt = Translation.translate("docorder.activeinvoiceexists");
            String msg = String.format(fmt, docOrder.toString());
            AlertDialog alert = new AlertDialog(stage, AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return;
        }
        // Each blocked product raises its own prompt, so two blocked products mean two questions,
        // and the first NO stops activation.
        for (OrderItem item : docOrder.getItems()) {
            if ((item.getProduct().isActiveBoolean() != null) && !item.getProduct().isActiveBoolean()) {
                String fmt = Translation.translate("docorder.productblocked");
                String msg = String.format(fmt, item.getProductName());
                AlertDialog alert = new AlertDialog(stage, AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
                alert.showAndWait();
                if (!alert.getResult().equals(ButtonType.YES)) {
                    return;
                }
            }
        }
        
        // The storage area counts as underdelivery when its id equals either the warehouse's
        // underdelivery area or its underdeliveryAreaTo; a missing storage area leaves all three
        // flags false, unless the type sets the return flag.
        boolean inUnderdeliveryStoragearea = false;
        if ((docOrder.getStorageArea() != null) && (((docOrder.getWarehouse().getUnderdeliveryArea() != null) && docOrder.getStorageArea().getId().equals(docOrder.getWarehouse().getUnderdeliveryArea().getId())) || ((docOrder.getWarehouse().getUnderdeliveryAreaTo() != null) && docOrder.getStorageArea().getId().equals(docOrder.getWarehouse().getUnderdeliveryAreaTo().getId())))) {
            inUnderdeliveryStoragearea = true;
        }
        // Defect classification compares the order's storage area with the warehouse's defect area
        // by id.
        boolean inDefectStoragearea = false;
        if ((docOrder.getStorageArea() != null) && (docOrder.getWarehouse().getDefectArea() != null) && docOrder.getStorageArea().getId().equals(docOrder.getWarehouse().getDefectArea().getId())) {
            inDefectStoragearea = true;
        }
        // Types "4" and "3" are return orders outright. Otherwise a storage area counts as a
        // return area when the mapping list holds an entry for this warehouse, with type "4" or
        // "3", whose storage area or tare storage area has the same id. The scan is skipped for
        // underdelivery or defect areas and for types "8" and "7".
        boolean inReturnStoragearea = false;
        if (docOrder.getType().getId().equals("4") || docOrder.getType().getId().equals("3")) {
            inReturnStoragearea = true;
        } else if ((docOrder.getStorageArea() != null) && !inUnderdeliveryStoragearea && !inDefectStoragearea && !docOrder.getType().getId().equals("8") && !docOrder.getType().getId().equals("7")) {
            // Reads docOrderTypeStorageAreaList, which arrives with the startup replies and is
            // assumed non-null by the time activation is pressed.
            for (DocOrderTypeStorageArea docOrderTypeStorageArea : docOrderTypeStorageAreaList) {
                if (docOrderTypeStorageArea.getWh().getId().equals(docOrder.getWarehouse().getId())
                    && (docOrderTypeStorageArea.getDocOrderType().getId().equals("4") || docOrderTypeStorageArea.getDocOrderType().getId().equals("3"))
                    && (docOrder.getStorageArea().getId().equals(docOrderTypeStorageArea.getStorageArea().getId())
                        || ((docOrderTypeStorageArea.getTareStorageArea() != null) && docOrder.getStorageArea().getId().equals(docOrderTypeStorageArea.getTareStorageArea().getId())))) {
                    inReturnStoragearea = true;
                    break;
                }
            }
        }
        // Selection address and packing checks apply only to ordinary orders: not underdelivery,
        // return or defect areas, and not types "8" or "7". In each check, non-expense orders are
        // blocked outright while expense orders only need a YES.
        if (!inUnderdeliveryStoragearea && !inReturnStoragearea && !inDefectStoragearea && !docOrder.getType().getId().equals("8") && !docOrder.getType().getId().equals("7")) {
            // Collects the names of products lacking a selection address as a comma-separated
            // list; for products A and B the message receives "A, B".
            StringBuilder sb = new StringBuilder("");
            for (OrderItem item : docOrder.getItems()) {
                if (!item.isProductSelectionAddressExists()) {
                    if (!sb.toString().equals("")) {
                        sb.append(", ");
                    }
                    sb.append(item.getProduct().getProductName());
                }
            }
            if (!sb.toString().equals("")) {
                if (docOrder.getOperationType() != DocOrderType.OPERATION_TYPE_EXPENSE) {
                    String fmt = Translation.translate("error.docorder.activation.selectionaddress.notfound");
                    String msg = String.format(fmt, sb.toString());
                    AlertDialog alert = new AlertDialog(stage, AlertType.ERROR, msg, ButtonType.OK);
                    alert.showAndWait();
                    return;
                } else {
                    String fmt = Translation.translate("cofirmation.docorder.activation.selectionaddress.notfound");
                    String msg = String.format(fmt, sb.toString());
                    AlertDialog alert = new AlertDialog(stage, AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
                    alert.showAndWait();
                    if (!alert.getResult().equals(ButtonType.YES)) {
                        return;
                    }
                }
            }
            // The builder is reset so the packing message lists only products failing the packing
            // check.
            sb = new StringBuilder("");
            for (OrderItem item : docOrder.getItems()) {
                // A product is listed only when it requires a packing check, is not dynamic-weight
                // (null counts as not dynamic), and has no packing yet.
                if (item.isProductCheckPacking() && ((item.getProduct().getWithDynamicWeight() == null) || !item.getProduct().getWithDynamicWeight()) && !item.isProductPackingExists()) {
                    if (!sb.toString().equals("")) {
                        sb.append(", ");
                    }
                    sb.append(item.getProduct().getProductName());
                }
            }
            if (!sb.toString().equals("")) {
                if (docOrder.getOperationType() != DocOrderType.OPERATION_TYPE_EXPENSE) {
                    String fmt = Translation.translate("error.docorder.activation.packing.notfound");
                    String msg = String.format(fmt, sb.toString());
                    AlertDialog alert = new AlertDialog(stage, AlertType.ERROR, msg, ButtonType.OK);
                    alert.showAndWait();
                    return;
                } else {
                    String fmt = Translation.translate("cofirmation.docorder.activation.packing.notfound");
                    String msg = String.format(fmt, sb.toString());
                    AlertDialog alert = new AlertDialog(stage, AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
                    alert.showAndWait();
                    if (!alert.getResult().equals(ButtonType.YES)) {
                        return;
                    }
                }
            }
        }
        // Expense-only checks run on the lists from the chained requests, not on
        // docOrder.getItems().
        if (docOrder.getOperationType() == DocOrderType.OPERATION_TYPE_EXPENSE) {
            // A click before the item and tare replies arrive ends here with no message and no
            // request.
            if ((itemsExpense == null) || (tareExpense == null)) {
                return;
            }
            // A shortfall in items or in tare is a warning, not a block; YES continues with the
            // remaining checks.
            if (!checkRemaind(itemsExpense)) {
                String fmt = Translation.translate("docorder.active.lessremaind");
                String msg = String.format(fmt, docOrder.toString());
                AlertDialog alert = new AlertDialog(stage, AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
                alert.showAndWait();
                if (!alert.getResult().equals(ButtonType.YES)) {
                    return;
                }
            }
            // Tare is checked separately after items, so a short order can prompt twice.
            if (!checkRemaindTare(tareExpense)) {
                String fmt = Translation.translate("docorder.active.tare.lessremaind");
                String msg = String.format(fmt, docOrder.toString());
                AlertDialog alert = new AlertDialog(stage, AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
                alert.showAndWait();
                if (!alert.getResult().equals(ButtonType.YES)) {
                    return;
                }
            }
            // Only unit type 2 items get a weight check, and it is skipped when every entity item
            // is either a dynamic-weight product, has no place or area, or sits in an area that
            // allows unchecked weight.
            for (OrderItemExpense itemExpense : itemsExpense) {
                if ((itemExpense.getProduct().getUnit() != null) && (itemExpense.getProduct().getUnit().getUnitType() == 2)) {
                    // Any single entity item in a checked area with a fixed-weight product turns
                    // the check on for the whole line.
                    boolean allowNotCheckWeight = true;
                    for (EntityItem entityItem : itemExpense.getEntityItems()) {
                        if (((entityItem.getProduct().getWithDynamicWeight() == null) || !entityItem.getProduct().getWithDynamicWeight()) 
                            && (entityItem.getPlace() != null) && (entityItem.getPlace().getArea() != null) && !entityItem.getPlace().getArea().isAllowNotCheckWeight()) {
                            allowNotCheckWeight = false;
                            break;
                        }
                    }
                    // A product with no weight for one unit skips the comparison. Otherwise the
                    // minimum after getValueMinusDelta is compared with the line weight: if 1.0
                    // becomes 0.95, a line weight of 0.9 prompts and 0.97 passes.
                    if (!allowNotCheckWeight) {
                        Double minWeight = itemExpense.getProduct().getWeightForOneProduct();
                        if (minWeight != null) {
                            minWeight = itemExpense.getProduct().getValueMinusDelta(minWeight);
                            if (itemExpense.getWeight() < minWeight) {
                                String fmt = Translation.translate("docorder.active.product.weight.error");
                                String msg = String.format(fmt, itemExpense.getProduct().toString());
                                AlertDialog alert = new AlertDialog(stage, AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
                                alert.showAndWait();
                                if (!alert.getResult().equals(ButtonType.YES)) {
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Validation and filling run on a copy of docOrderInvoice. The posted invoice's status,
        // type, storage area, workflow and order fields all come from the current controls.
        DocOrderInvoice invoice = new DocOrderInvoice(docOrderInvoice);
        if (!doPresaveDocOrderInvoice(invoice)) {
            return;
        }
        // Disabled before sending so a second click cannot post twice; the success branch and
        // responseError both enable it again.
        bnActivate.setDisable(true);
        PostDocOrderInvoiceRequest req = new PostDocOrderInvoiceRequest(invoice, this, REQ_SAVE_DOCORDER_INVOICE);
        req.makeRequest();
    }

    /**
     * Writes the entities table to a temporary .xlsx file and opens it with the desktop's default
     * application. An IOException from creating or opening the file is rethrown as a
     * RuntimeException.
     */
    public void handleExportEntities(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("EntitiesList", ".xlsx"); //Создаем файл с указанным именем и расширением
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            // ExcelExporter receives the table itself, so the export contains the rows currently
            // in the table.
            ExcelExporter.exportToExcel(file, tblEntities);
            Desktop desktop;
            desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * Same temp-file export, taking the item table of the current mode; the other mode's table is
     * null.
     */
    public void handleExportItems(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("ItemsList", ".xlsx"); //Создаем файл с указанным именем и расширением
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            // The choice must follow operationType, because only that mode's table was looked up
            // in init.
            ExcelExporter.exportToExcel(file, (operationType == DocOrderType.OPERATION_TYPE_INCOME) ? tblItemsIncome : tblItemsExpense);
            Desktop desktop;
            desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same temp-file export for the tare table of the current mode.
     */
    public void handleExportTare(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("TareList", ".xlsx"); //Создаем файл с указанным именем и расширением
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, (operationType == DocOrderType.OPERATION_TYPE_INCOME) ? tblTareIncome : tblTareExpense);
            Desktop desktop;
            desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * Saves order edits without creating an invoice. The copy is validated and filled by
     * doPresaveDocOrder, and on success the REQ_SAVE_DOCORDER branch closes the dialog.
     */
    @Override
    public void handleSave() throws JsonProcessingException {
        // docOrder itself is not filled here; the copy carries the control values to the server.
        DocOrder order = new DocOrder(docOrder);
        if (!doPresaveDocOrder(order)) {
            return;
        }
        // Re-enabled by the success branch just before the dialog closes, or by responseError.
        bnSave.setDisable(true);
        PostDocOrderRequest req = new PostDocOrderRequest(order, this, REQ_SAVE_DOCORDER);
        req.makeRequest();
    }

    /**
     * Copies type, storage area and workflow from the combos into the invoice. Its status becomes
     * "ACTIV" for income and "FOR_SELECTION" for expense. Used both when activating and by
     * canBeClosed, so both compare or send identical values.
     */
    private void setDocOrderInvoiceValues(DocOrderInvoice invoice) {
        invoice.setType(cbType.getValue());
        invoice.setStorageArea(cbStorageArea.getValue());
        invoice.setWorkflow(cbWorkflow.getValue());
        // A new status object holding only the id; both branches set it, so the invoice never
        // keeps an older status.
        DocOrderStatus status = new DocOrderStatus();
        if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
            status.setId("ACTIV");
        } else {
            status.setId("FOR_SELECTION");
        }
        invoice.setStatus(status);
        // Only an order still in "NEW" is moved to the invoice's status; any other order status is
        // left as it is.
        if (invoice.getDocOrder().getStatus().getId().equals("NEW")) {
            invoice.getDocOrder().setStatus(status);
        }
    }

    /**
     * Copies the chosen parties, combos and dates into the order. Parties come from the fields set
     * by the choosers, not from the text fields. Expense orders take ship address, region and
     * operation, and income orders take the next planned date.
     */
    private void setDocOrderValues(DocOrder order) {
        order.setType(cbType.getValue());
        order.setPlannedDate(dtpPlannedDate.getDateTimeValue());
        order.setOwner(owner);
        order.setSupplier(supplier);
        order.setCustomer(customer);
        order.setConsignee(consignee);
        order.setPartner(partner);
        order.setInnerWarehouse(cbInnerWarehouse.getValue());
        order.setRetailWarehouse(retailWarehouse);
        order.setSalePoint(cbSalePoint.getValue());
        order.setStaticRoute(staticRoute);
        order.setContract(cbContract.getValue());
        order.setDeliveryType(cbDeliveryType.getValue());
        order.setQuality(cbQuality.getValue());
        if (operationType == DocOrderType.OPERATION_TYPE_EXPENSE) {
            // Text is trimmed, and blank text is stored as null: "  " becomes null and " Dock 3 "
            // becomes "Dock 3".
            if ((tfShipAddress.getText() != null) && !tfShipAddress.getText().trim().equals("")) {
                order.setShipAddress(tfShipAddress.getText().trim());
            } else {
                order.setShipAddress(null);
            }
            order.setRegionType(cbRegionType.getValue());
            order.setDocOrderOperation(cbDocOrderOperation.getValue());
        } else {
            order.setNextPlannedDate(dtpNextPlannedDate.getDateTimeValue());
        }
        // Same null-for-blank rule as the ship address, applied to the comment in both modes.
        if ((taComment.getText() != null) && !taComment.getText().trim().equals("")) {
            order.setComments(taComment.getText().trim());
        } else {
            order.setComments(null);
        }
        // Copied in both modes, though the check box is only visible for expense orders.
        order.setFictitiousGathering(cbFictitiousGathering.isSelected());
    }

    /**
     * Validates the controls in a fixed order and stops at the first failure with an ERROR alert.
     * Type, planned date, storage area and workflow failures also move focus to that control. On
     * success it fills the invoice and then its order. Only this path requires a workflow and, for
     * income, a storage area.
     */
    private boolean doPresaveDocOrderInvoice(DocOrderInvoice invoice) {
        if (cbType.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.type"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbType.requestFocus();
            return false;
        }
        // The type id read once here drives every later rule in this method.
        String typeId = cbType.getValue().getId();
        // Type "10" may have no planned date; every other type must have one.
        if (!typeId.equals("10") && (dtpPlannedDate.getDateTimeValue() == null)) {
            String msg = String.format(Translation.translate("error.notempty"), lPlannedDate.getText());
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            dtpPlannedDate.requestFocus();
            return false;
        }
        // Storage area is required for income only; expense invoices may carry none.
        if ((operationType == DocOrderType.OPERATION_TYPE_INCOME) && (cbStorageArea.getValue() == null)) {
            String msg = String.format(Translation.translate("error.notempty"), lStorageArea.getText());
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbStorageArea.requestFocus();
            return false;
        }
        // Required in both modes. The combo is filled from the type's workflows and auto-selected
        // only when exactly one exists.
        if (cbWorkflow.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.workflow"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbWorkflow.requestFocus();
            return false;
        }
        // A customer is required for every expense type except "6", and for type "3" in any mode.
        // For example, an income order of type "3" with no customer fails here.
        if (((operationType == DocOrderType.OPERATION_TYPE_EXPENSE) && !typeId.equals("6")) || typeId.equals("3")) {
            if (customer == null) {
                String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.customer"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                return false;
            } 
        }
        // Types "6" and "5" need a retail warehouse when VersionParams reports retail warehouses,
        // and an inner warehouse otherwise. Recipient wording is used for expense "6", supplier
        // wording for income "5".
        if (typeId.equals("6") || typeId.equals("5")) {
            // Inside this branch the same two rules repeat; only the object being checked changes.
            if ((VersionParams.getInstance().getRetailWarehousesExists() != null) && VersionParams.getInstance().getRetailWarehousesExists()) {
                if ((operationType == DocOrderType.OPERATION_TYPE_EXPENSE) && cbType.getValue().getId().equals("6")) {
                    if (retailWarehouse == null) {
                        String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.recipient"));
                        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                        alert.showAndWait();
                        return false;
                    }
                }
                if ((operationType == DocOrderType.OPERATION_TYPE_INCOME) && cbType.getValue().getId().equals("5")) {
                    if (retailWarehouse == null) {
                        String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.supplier"));
                        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                        alert.showAndWait();
                        return false;
                    }
                }
            } else {
                if ((operationType == DocOrderType.OPERATION_TYPE_EXPENSE) && typeId.equals("6")) {
                    if (cbInnerWarehouse.getValue() == null) {
                        String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.recipient"));
                        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                        alert.showAndWait();
                        return false;
                    }
                }
                if ((operationType == DocOrderType.OPERATION_TYPE_INCOME) && typeId.equals("5")) {
                    if (cbInnerWarehouse.getValue() == null) {
                        String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.supplier"));
                        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                        alert.showAndWait();
                        return false;
                    }
                }
            }
        } else if (((VersionParams.getInstance().getSalePointsExists() != null) && VersionParams.getInstance().getSalePointsExists()) && (operationType == DocOrderType.OPERATION_TYPE_EXPENSE) && typeId.equals("2")) {
            // Expense type "2" with sale points enabled requires a sale point; this branch is
            // reached only when the type is neither "6" nor "5".
            if (cbSalePoint.getValue() == null) {
                String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.recipient"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                return false;
            }
        } else if ((operationType == DocOrderType.OPERATION_TYPE_INCOME) && !typeId.equals("3")) {
            // Remaining income orders other than type "3" need a supplier; type "3" was covered by
            // the customer rule above.
            if (supplier == null) {
                String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.supplier"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                return false;
            }
        }
        // Order matters: the invoice's fields and status are set first, then its order receives
        // the control values.
        setDocOrderInvoiceValues(invoice);
        setDocOrderValues(invoice.getDocOrder());
        return true;
    }

    /**
     * Same party rules as doPresaveDocOrderInvoice but without the storage area and workflow
     * checks, since saving creates no invoice. On success it fills only the given order.
     */
    private boolean doPresaveDocOrder(DocOrder order) {
        if (cbType.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.type"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbType.requestFocus();
            return false;
        }
        if (!cbType.getValue().getId().equals("10") && (dtpPlannedDate.getDateTimeValue() == null)) {
            String msg = String.format(Translation.translate("error.notempty"), lPlannedDate.getText());
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            dtpPlannedDate.requestFocus();
            return false;
        }
        if (((operationType == DocOrderType.OPERATION_TYPE_EXPENSE) && !cbType.getValue().getId().equals("6")) || cbType.getValue().getId().equals("3")) {
            if (customer == null) {
                String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.customer"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                return false;
            } 
        }
        if (cbType.getValue().getId().equals("6") || cbType.getValue().getId().equals("5")) {
            if ((VersionParams.getInstance().getRetailWarehousesExists() != null) && VersionParams.getInstance().getRetailWarehousesExists()) {
                if ((operationType == DocOrderType.OPERATION_TYPE_EXPENSE) && cbType.getValue().getId().equals("6")) {
                    if (retailWarehouse == null) {
                        String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.recipient"));
                        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                        alert.showAndWait();
                        return false;
                    }
                }
                if ((operationType == DocOrderType.OPERATION_TYPE_INCOME) && cbType.getValue().getId().equals("5")) {
                    if (retailWarehouse == null) {
                        String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.supplier"));
                        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                        alert.showAndWait();
                        return false;
                    }
                }
            } else {
                if ((operationType == DocOrderType.OPERATION_TYPE_EXPENSE) && cbType.getValue().getId().equals("6")) {
                    if (cbInnerWarehouse.getValue() == null) {
                        String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.recipient"));
                        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                        alert.showAndWait();
                        return false;
                    }
                }
                if ((operationType == DocOrderType.OPERATION_TYPE_INCOME) && cbType.getValue().getId().equals("5")) {
                    if (cbInnerWarehouse.getValue() == null) {
                        String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.supplier"));
                        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                        alert.showAndWait();
                        return false;
                    }
                }
            }
        } else if (((VersionParams.getInstance().getSalePointsExists() != null) && VersionParams.getInstance().getSalePointsExists()) && (operationType == DocOrderType.OPERATION_TYPE_EXPENSE) && cbType.getValue().getId().equals("2")) {
            if (cbSalePoint.getValue() == null) {
                String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.recipient"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                return false;
            }
        } else if ((operationType == DocOrderType.OPERATION_TYPE_INCOME) && !cbType.getValue().getId().equals("3")) {
            if (supplier == null) {
                String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.supplier"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                return false;
            }
        }
        // Reached only when every rule passed; the caller posts this order.
        setDocOrderValues(order);
        return true;
    }

    /**
     * Closes with a CANCEL result only if canBeClosed agrees; a NO answer leaves the dialog open.
     */
    @Override
    public void handleClose() {
        if (this.canBeClosed()) {
            this.stage.setResult(ButtonType.CANCEL);
            this.stage.close();
        }
    }

    /**
     * Locks on this, the same lock the load methods hold while swapping in a larger latch.
     */
    private synchronized void countDownRequests() {
        requestsToSent.countDown();
    }

    /**
     * Dispatches each reply by key. UI work is wrapped in Platform.runLater so it runs on the FX
     * thread whatever thread delivers the reply. Each of the eight startup keys counts down once,
     * and the two save keys return early. Every other reply falls through to the check at the end
     * that starts initialization once the latch reaches zero.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // Types are appended in reply order. The type listener is not installed yet, so adding
        // items selects nothing and sends no workflow request.
        if (reqKey.equals(REQ_DOCORDER_TYPE_LIST)) {
            List<DocOrderType> typeList = (List<DocOrderType>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < typeList.size(); i++) {
                    cbType.getItems().add(typeList.get(i));
                }
            });
            logger.debug("Types loaded");
            countDownRequests();
        }
        if (reqKey.equals(REQ_QUALITY_LIST)) {
            List<Quality> qualityList = (List<Quality>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < qualityList.size(); i++) {
                    cbQuality.getItems().add(qualityList.get(i));
                }
            });
            logger.debug("Qualities loaded");
            countDownRequests();
        }
        if (reqKey.equals(REQ_COUNTERPARTY_EMPLOYEES)) {
            List<Counterparty> employees = (List<Counterparty>) resultInstance;
            // With zero or several employees no automatic customer is offered for type "10".
            if (employees.size() == 1) {
                employee = employees.get(0);
            } else {
                employee = null;
            }
            logger.debug("Counterparty employee loaded");
            countDownRequests();
        }
        // Contract and sale point replies do not count down; they follow their own load calls.
        if (reqKey.equals(REQ_COUNTERPARTY_CONTRACT_COUNTERPARTY_LIST)) {
            List<CounterpartyContract> contractList = (List<CounterpartyContract>) resultInstance;
            Platform.runLater(() -> {
                cbContract.getItems().clear();
                for (int j = 0; j < contractList.size(); j++) {
                    cbContract.getItems().add(contractList.get(j));
                    // Matched by id because the reply holds new instances; the matching contract
                    // is selected as it is added.
                    if ((docOrder.getContract() != null) && docOrder.getContract().getId().equals(contractList.get(j).getId())) {
                        cbContract.getSelectionModel().select(contractList.get(j));
                    }
                }
            });
            logger.debug("Contracts loaded");
        }
        // Same id-based reselection as contracts. Selecting the order's own sale point triggers
        // the address listener, which keeps the saved ship address.
        if (reqKey.equals(REQ_PARTNER_SALEPOINT_LIST)) {
            List<SalePoint> salePointList = (List<SalePoint>) resultInstance;
            Platform.runLater(() -> {
                cbSalePoint.getItems().clear();
                for (int j = 0; j < salePointList.size(); j++) {
                    cbSalePoint.getItems().add(salePointList.get(j));
                    // A point with a different id stays unselected, leaving cbSalePoint empty
                    // until the user picks one.
                    if ((docOrder.getSalePoint() != null) && docOrder.getSalePoint().getId().equals(salePointList.get(j).getId())) {
                        cbSalePoint.getSelectionModel().select(salePointList.get(j));
                    }
                }
            });
            logger.debug("SalePoints loaded...DocOrderEditController");
        }
        // Items are appended, not replaced, since this list is requested only once at startup.
        if (reqKey.equals(REQ_DELIVERYTYPE_LIST)) {
            List<DeliveryType> deliveryTypeList = (List<DeliveryType>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < deliveryTypeList.size(); i++) {
                    cbDeliveryType.getItems().add(deliveryTypeList.get(i));
                    // If several delivery types are pickups, the last one replaces the earlier
                    // ones.
                    if (deliveryTypeList.get(i).isPickup()) {
                        pickupDeliveryType = deliveryTypeList.get(i);
                    }
                }
            });
            logger.debug("Delivery types loaded");
            countDownRequests();
        }
        // Rebuilds the inner warehouse list from scratch; warehouses flagged isWms are left out.
        if (reqKey.equals(REQ_INNERWAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            Platform.runLater(() -> {
                cbInnerWarehouse.getItems().clear();
                for (int j = 0; j < warehouseList.size(); j++) {
                    // For example, a reply with three warehouses, one of them WMS, leaves two
                    // choices.
                    if (!warehouseList.get(j).isWms()) {
                        cbInnerWarehouse.getItems().add(warehouseList.get(j));
                    }
                }
                // Before initialization the order's own inner warehouse is selected. Otherwise a
                // single remaining choice is selected automatically.
                if (!initialized && (docOrder != null) && (docOrder.getInnerWarehouse() != null)) {
                    cbInnerWarehouse.getSelectionModel().select(docOrder.getInnerWarehouse());
                } else if (cbInnerWarehouse.getItems().size() == 1) {
                    cbInnerWarehouse.getSelectionModel().select(cbInnerWarehouse.getItems().get(0));
                }
            });
            logger.debug("Warehouses loaded...DocOrderEditController");
            countDownRequests();
        }
        // Storage areas are appended. A single area is always selected; with several, income mode
        // selects the areas flagged isIn, and the last one wins.
        if (reqKey.equals(REQ_STORAGEAREA_WAREHOUSE_LIST)) {
            List<ClientStorageArea> storageAreaList = (List<ClientStorageArea>) resultInstance;
            logger.debug("StorageAreas loaded");
            Platform.runLater(() -> {
                for (int i = 0; i < storageAreaList.size(); i++) {
                    cbStorageArea.getItems().add(storageAreaList.get(i));
                }
                if (storageAreaList.size() == 1) {
                    cbStorageArea.getSelectionModel().select(storageAreaList.get(0));
                } else if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
                    // The loop does not break, so among two isIn areas the second one ends up
                    // selected.
                    for (int j = 0; j < storageAreaList.size(); j++) {
                        if (storageAreaList.get(j).isIn()) {
                            cbStorageArea.getSelectionModel().select(storageAreaList.get(j));
                        }
                    }
                }
            });
            countDownRequests();
        }
        // Counts down before touching the UI. Workflow requests bump the latch, so this keeps the
        // count from growing.
        if (reqKey.equals(REQ_WORKFLOW_LIST)) {
            // After initialization this only lowers the swapped-in count; it cannot start
            // initialization again because initialized is already true.
            countDownRequests();
            Platform.runLater(() -> {
                cbWorkflow.getItems().clear();
                List<Workflow> workflowList = (List<Workflow>) resultInstance;
                logger.debug("Workflows loaded");
                for (int j = 0; j < workflowList.size(); j++) {
                    cbWorkflow.getItems().add(workflowList.get(j));
                }
                // One workflow is selected and also written into both the invoice and its
                // snapshot, so canBeClosed does not treat the automatic choice as an unsaved edit.
                if (workflowList.size() == 1) {
                    cbWorkflow.getSelectionModel().select(workflowList.get(0));
                    docOrderInvoice.setWorkflow(workflowList.get(0));
                    if (oldDocOrderInvoice != null) {
                        oldDocOrderInvoice.setWorkflow(workflowList.get(0));
                    }
                }
                // In expense mode each workflow reply chains the item request for the current
                // type, and the item reply chains the tare request; a type change therefore
                // reloads both tables.
                if ((operationType == DocOrderType.OPERATION_TYPE_EXPENSE) && (cbType.getValue() != null)) {
                    GetOrderItemListForDocOrderWithEntityItemsRequest orderItemListForDocOrderWithEntityItemsRequest = new GetOrderItemListForDocOrderWithEntityItemsRequest(docOrder.getId(), cbType.getValue().getId(), this, REQ_ORDERITEM_EXPENSE_ORDER_LIST);
                    orderItemListForDocOrderWithEntityItemsRequest.makeRequest();
                }
            });
        }
        // Stored for handleActivate's return-area scan; nothing is shown.
        if (reqKey.equals(REQ_DOCORDERTYPE_STORAGEAREA_LIST)) {
            docOrderTypeStorageAreaList = (List<DocOrderTypeStorageArea>) resultInstance;
            countDownRequests();
        }
        // From here on docOrder is the server's copy. Initialization and every later check read
        // this object, not the one given to setDocOrder.
        if (reqKey.equals(REQ_GET_DOCORDER)) {
            docOrder = (DocOrder) resultInstance;
            logger.debug("DocOrder loaded");
            countDownRequests();
        }
        // Stores the expense items, fills the expense table, then requests tare lines for the same
        // order and type.
        if (reqKey.equals(REQ_ORDERITEM_EXPENSE_ORDER_LIST)) {
            itemsExpense = (List<OrderItemExpense>) resultInstance;
            countDownRequests();
            Platform.runLater(() -> {
                ObservableList<OrderItemExpense> items = FXCollections.observableArrayList(itemsExpense);
                tblItemsExpense.setItems(items);
                // viewWeight sums docOrder.getItems(), not these expense lines.
                viewWeight();
                // cbType.getValue() must still be set here; the workflow branch only chains this
                // request when it was non-null.
                GetOrderTareListForDocOrderWithTarePlacesRequest orderTareListForDocOrderWithTarePlacesRequest = new GetOrderTareListForDocOrderWithTarePlacesRequest(docOrder.getId(), cbType.getValue().getId(), this, REQ_ORDERTARE_EXPENSE_ORDER_LIST);
                orderTareListForDocOrderWithTarePlacesRequest.makeRequest();
            });
        }
        // Completes the chain; handleActivate needs both this list and itemsExpense before it
        // checks remainders.
        if (reqKey.equals(REQ_ORDERTARE_EXPENSE_ORDER_LIST)) {
            tareExpense = (List<OrderTareExpense>) resultInstance;
            countDownRequests();
            Platform.runLater(() -> {
                ObservableList<OrderTareExpense> tare = FXCollections.observableArrayList(tareExpense);
                tblTareExpense.setItems(tare);
            });
        }
        // A successful order save snapshots the order, marks the dialog OK, notifies the update
        // endpoint with "task" and closes. The return keeps the reply out of the initialization
        // check below.
        if (REQ_SAVE_DOCORDER.equals(reqKey)) {
            // Refreshed so a close attempt during the pending runLater does not prompt.
            oldDocOrder = new DocOrder(docOrder);
            this.stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                bnSave.setDisable(false);
                Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                stage.close();
            });
            // Both save branches return here and skip the initialization check.
            return;
        }
        // A successful activation shows an information alert before closing, with the same
        // snapshot, result and notification steps as a save.
        if (REQ_SAVE_DOCORDER_INVOICE.equals(reqKey)) {
            oldDocOrder = new DocOrder(docOrder);
            this.stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                AlertDialog alert = new AlertDialog(stage, AlertType.INFORMATION, Translation.translate("docorder.activate.successfully"), ButtonType.OK);
                alert.showAndWait();
                bnActivate.setDisable(false);
                Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                stage.close();
            });
            return;
        }
        // Runs once the latch count is zero. For example, after the seventh startup reply the
        // count is 1 and nothing happens; the eighth brings it to 0. At zero, await returns at
        // once.
        if ((requestsToSent.getCount() <= 0) && !initialized) {
            try {
                // The wait is capped at 15 seconds; an interruption is printed and initialization
                // still proceeds.
                requestsToSent.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Several replies can each see a zero count and queue this block, so initialized is
            // checked again on the FX thread, and only the first queued run does the work.
            Platform.runLater(() -> {
                if (!initialized) {
                    initialized = true;
                    // The invoice gets a random id, the current time, the order's type and the
                    // current employee. It copies the order's code only when orderFlag is 0.
                    docOrderInvoice = new DocOrderInvoice();
                    docOrderInvoice.setId(UUID.randomUUID());
                    docOrderInvoice.setDocOrder(docOrder);
                    docOrderInvoice.setCreateDate(LocalDateTime.now());
                    docOrderInvoice.setType(docOrder.getType());
                    docOrderInvoice.setResponsibleEmployee(currEmployee);
                    if (docOrder.getOrderFlag() == 0) {
                        docOrderInvoice.setCode(docOrder.getCode());
                    }
                    // The default storage area mirrors the combo logic in the storage area reply:
                    // a single area, or in income mode the last area flagged isIn.
                    if (cbStorageArea.getItems().size() == 1) {
                        docOrderInvoice.setStorageArea(cbStorageArea.getValue());
                    }
                    if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
                        for (int j = 0; j < cbStorageArea.getItems().size(); j++) {
                            if (cbStorageArea.getItems().get(j).isIn()) {
                                docOrderInvoice.setStorageArea(cbStorageArea.getItems().get(j));
                            }
                        }
                    }

                    // Installed before the order's type is selected below, so that first selection
                    // fires it and sends the first workflow request. Moving it after the selection
                    // would leave cbWorkflow empty.
                    cbType.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
                        if (newValue != null) {
                            // Type "10" with a known employee makes that employee the customer,
                            // loads its contracts and, through its partner, its sale points.
                            // Leaving "10" clears customer, partner, contracts and sale points.
                            if (newValue.getId().equals("10") && (employee != null)) {
                                customer = employee;
                                tfCustomer.setText(customer.getShortName());
                                loadContracts(customer.getId());
                                if (customer.getPartner() != null) {
                                    partner = customer.getPartner();
                                    tfPartner.setText(partner.getShortName());
                                    if ((VersionParams.getInstance().getSalePointsExists() != null) && VersionParams.getInstance().getSalePointsExists()) {
                                        loadSalePoints(partner.getId());
                                    }
                                }
                            } else if ((oldValue != null) && oldValue.getId().equals("10")) {
                                // The clear runs only when the previous value was "10", so
                                // switching between two other types keeps the customer.
                                customer = null;
                                tfCustomer.setText("");
                                cbContract.getItems().clear();
                                partner = null;
                                tfPartner.setText("");
                                cbSalePoint.getItems().clear();
                            }
                            // Type "11" preselects the pickup delivery type when one exists;
                            // leaving "11" clears the delivery type.
                            if (newValue.getId().equals("11") && (pickupDeliveryType != null)) {
                                cbDeliveryType.setValue(pickupDeliveryType);
                            } else if ((oldValue != null) && oldValue.getId().equals("11")) {
                                cbDeliveryType.setValue(null);
                            }
                            // Types "5" and "6" hide and clear the sale points. Otherwise expense
                            // mode shows the sale point combo or the recipient field, and income
                            // mode shows the supplier field.
                            if (newValue.getId().equals("5") || newValue.getId().equals("6")) {
                                cbSalePoint.getItems().clear();
                                cbSalePoint.setVisible(false);
                            } else if (operationType == DocOrderType.OPERATION_TYPE_EXPENSE) {
                                // Choice buttons reappear only with edit permission; the text
                                // fields show in either case.
                                if ((VersionParams.getInstance().getSalePointsExists() != null) && VersionParams.getInstance().getSalePointsExists()) {
                                    cbSalePoint.setVisible(true);
                                } else {
                                    tfRecipient.setVisible(true);
                                    if (permissionToEdit) {
                                        bnRecipientChoice.setVisible(true);
                                    }
                                }
                            } else {
                                // Income mode always shows the supplier field for types other than
                                // "5" and "6".
                                tfSupplier.setVisible(true);
                                if (permissionToEdit) {
                                    bnSupplierChoice.setVisible(true);
                                }
                            }
                            // Type "5" clears the supplier and contracts. The supplier is then
                            // picked as a retail warehouse through tfSupplier when retail
                            // warehouses exist, or from cbInnerWarehouse otherwise. Leaving "5"
                            // clears the retail warehouse and the inner warehouse choice.
                            if (newValue.getId().equals("5")) {
                                supplier = null;
                                tfSupplier.setText("");
                                cbContract.getItems().clear();
                                if ((VersionParams.getInstance().getRetailWarehousesExists() != null) && VersionParams.getInstance().getRetailWarehousesExists()) {
                                    tfSupplier.setVisible(true);
                                    if (permissionToEdit) {
                                        bnSupplierChoice.setVisible(true);
                                    }
                                    cbInnerWarehouse.setVisible(false);
                                } else {
                                    tfSupplier.setVisible(false);
                                    bnSupplierChoice.setVisible(false);
                                    cbInnerWarehouse.setVisible(true);
                                }
                            } else if ((oldValue != null) && oldValue.getId().equals("5")) {
                                // After this reset setDocOrderValues would send a null retail
                                // warehouse and inner warehouse.
                                retailWarehouse = null;
                                tfSupplier.setText("");
                                cbInnerWarehouse.getSelectionModel().select(null);
                                cbInnerWarehouse.setVisible(false);
                            }
                            // Type "6" plays the same role on the recipient side: retail warehouse
                            // through tfRecipient, or cbInnerWarehouse when retail warehouses are
                            // off.
                            if (newValue.getId().equals("6")) {
                                retailWarehouse = null;
                                tfRecipient.setText("");
                                if ((VersionParams.getInstance().getRetailWarehousesExists() != null) && VersionParams.getInstance().getRetailWarehousesExists()) {
                                    tfRecipient.setVisible(true);
                                    if (permissionToEdit) {
                                        bnRecipientChoice.setVisible(true);
                                    }
                                    cbInnerWarehouse.setVisible(false);
                                } else {
                                    tfRecipient.setVisible(false);
                                    bnRecipientChoice.setVisible(false);
                                    cbInnerWarehouse.setVisible(true);
                                }
                            } else if ((oldValue != null) && oldValue.getId().equals("6")) {
                                // Leaving "6" clears the recipient side the same way leaving "5"
                                // clears the supplier side.
                                retailWarehouse = null;
                                tfRecipient.setText("");
                                cbInnerWarehouse.getSelectionModel().select(null);
                                cbInnerWarehouse.setVisible(false);
                            }
                            // The address filled from a type "6" retail warehouse is removed when
                            // the type moves away from "6".
                            if ((oldValue != null) && oldValue.getId().equals("6")) {
                                tfShipAddress.setText("");
                            }
                            // Type "3" shows the consignee in tfSupplier, so leaving it clears
                            // both.
                            if ((oldValue != null) && oldValue.getId().equals("3")) {
                                consignee = null;
                                tfSupplier.setText("");
                            }
                            // An editable, non-imported expense order loses recipient, consignee
                            // and route on every type change. The first selection during
                            // initialization fires before those fields are read from docOrder, so
                            // the loaded values survive it.
                            if (permissionToEdit && (operationType == DocOrderType.OPERATION_TYPE_EXPENSE) && ((docOrder == null) || !docOrder.isImported())) {
                                retailWarehouse = null;
                                consignee = null;
                                tfRecipient.setText("");
                                staticRoute = null;
                                tfRoute.setText("");
                            }
                            // The expense code and its date are shown only for type "7".
                            boolean visible = newValue.getId().equals("7");
                            lDocOrderExpenseCode.setVisible(visible);
                            tfDocOrderExpenseCode.setVisible(visible);
                            lDocOrderExpenseCreateDate.setVisible(visible);
                            dtpDocOrderExpenseCreateDate.setVisible(visible);
                        }
                        // Every non-null type reloads the workflows; a null type just empties the
                        // workflow list.
                        if (newValue != null) {
                            loadWorkflows(newValue.getId());
                        } else {
                            cbWorkflow.getItems().clear();
                        }
                    });
                    // Copies the loaded order into the controls and party fields. It runs after
                    // the listener is attached, so selecting the type below fires it.
                    if (docOrder != null) {
                        stage.setMainTitleText(docOrder.toString());
                        tfCode.setText(docOrder.getCode());
                        // This selection triggers the listener, resets type-dependent fields and
                        // requests the workflows.
                        cbType.getSelectionModel().select(docOrder.getType());
                        tfAffiliate.setText(docOrder.getWarehouse().getAffiliate().toString());
                        tfWarehouse.setText(docOrder.getWarehouse().toString());
                        cbInnerWarehouse.getSelectionModel().select(docOrder.getInnerWarehouse());
                        tfArea.setText(docOrder.getStorageArea() != null ? docOrder.getStorageArea().toString() : "");
                        dtpCreateDate.setDateTimeValue(docOrder.getCreateDate());
                        dtpPlannedDate.setDateTimeValue(docOrder.getPlannedDate());
                        taComment.setText(docOrder.getComments() != null ? docOrder.getComments() : "");
                        // Party fields are assigned after the type selection, so the listener's
                        // clears cannot erase them.
                        owner = docOrder.getOwner();
                        tfOwner.setText(owner != null ? owner.getShortName() : "");
                        supplier = docOrder.getSupplier();
                        customer = docOrder.getCustomer();
                        consignee = docOrder.getConsignee();
                        partner = docOrder.getPartner();
                        retailWarehouse = docOrder.getRetailWarehouse();
                        // tfSupplier shows the retail warehouse name first, then the consignee for
                        // type "3", then the supplier.
                        if (retailWarehouse != null) {
                            tfSupplier.setText(retailWarehouse.getName());
                        } else if (cbType.getValue().getId().equals("3")) {
                            tfSupplier.setText(consignee != null ? consignee.getShortName() : "");
                        } else {
                            tfSupplier.setText(supplier != null ? supplier.getShortName() : "");
                        }
                        // Contracts load for the supplier on income orders other than type "3",
                        // and for the customer on expense or type "3"; these two conditions never
                        // hold together.
                        if ((operationType == DocOrderType.OPERATION_TYPE_INCOME) && !docOrder.getType().getId().equals("3") && (supplier != null)) {
                            loadContracts(supplier.getId());
                        }
                        tfCustomer.setText(customer != null ? customer.getShortName() : "");
                        if (((operationType == DocOrderType.OPERATION_TYPE_EXPENSE) || docOrder.getType().getId().equals("3")) && (customer != null)) {
                            loadContracts(customer.getId());
                        }
                        tfPartner.setText(partner != null ? partner.getShortName() : "");
                        // Sale points are fetched for expense orders with a partner when sale
                        // points exist; the reply selects the order's own point.
                        if ((operationType == DocOrderType.OPERATION_TYPE_EXPENSE) && (partner != null) && ((VersionParams.getInstance().getSalePointsExists() != null) && VersionParams.getInstance().getSalePointsExists())) {
                            loadSalePoints(partner.getId());
                        }
                        // The recipient text comes from getRecipientName rather than from
                        // consignee or retailWarehouse.
                        tfRecipient.setText((docOrder.getRecipientName() != null) ? docOrder.getRecipientName() : "");
                        staticRoute = docOrder.getStaticRoute();
                        tfRoute.setText((docOrder.getStaticRoute() != null) ? docOrder.getStaticRoute().getName() : "");
                        // The contract selection here may run before the contract reply arrives;
                        // the reply's own id match reselects it.
                        cbContract.getSelectionModel().select(docOrder.getContract());
                        cbDeliveryType.getSelectionModel().select(docOrder.getDeliveryType());
                        cbQuality.getSelectionModel().select(docOrder.getQuality());
                        if (operationType == DocOrderType.OPERATION_TYPE_EXPENSE) {
                            cbRegionType.getSelectionModel().select(docOrder.getRegionType());
                            cbDocOrderOperation.getSelectionModel().select(docOrder.getDocOrderOperation());
                            tfShipAddress.setText((docOrder.getShipAddress() != null) ? docOrder.getShipAddress() : "");
                        } else {
                            dtpNextPlannedDate.setDateTimeValue(docOrder.getNextPlannedDate());
                        }
                        tfDocOrderExpenseCode.setText((docOrder.getDocOrderExpenseCode() != null) ? docOrder.getDocOrderExpenseCode() : "");
                        dtpDocOrderExpenseCreateDate.setDateTimeValue(docOrder.getDocOrderExpenseCreateDate());
                        cbFictitiousGathering.setSelected(docOrder.isFictitiousGathering());
                        // Entities are loaded from the order in both modes, even though the tab is
                        // removed in expense mode.
                        ObservableList<Entity> entities = FXCollections.observableArrayList(docOrder.getEntities());
                        tblEntities.setItems(entities);
                        // Income tables come straight from the order. Expense tables are only
                        // resized here, because their rows arrive later through the chained item
                        // and tare requests.
                        if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
                            ObservableList<OrderItem> items = FXCollections.observableArrayList(docOrder.getItems());
                            tblItemsIncome.setItems(items);
                            tblItemsIncome.updateWidth(tblItemsIncome.getWidth());
                            tblItemsIncome.setCursor(Cursor.DEFAULT);
                            viewWeight();
                            ObservableList<OrderTare> tare = FXCollections.observableArrayList(docOrder.getTare());
                            tblTareIncome.setItems(tare);
                            tblTareIncome.updateWidth(tblTareIncome.getWidth());
                            tblTareIncome.setCursor(Cursor.DEFAULT);
                        } else {
                            // Layout and cursor are set now; rows are added when the expense
                            // replies arrive.
                            tblItemsExpense.updateWidth(tblItemsExpense.getWidth());
                            tblItemsExpense.setCursor(Cursor.DEFAULT);
                            tblTareExpense.updateWidth(tblTareExpense.getWidth());
                            tblTareExpense.setCursor(Cursor.DEFAULT);
                        }
                    }
                    // The snapshots are taken after every control is filled, so an unchanged
                    // dialog compares equal in canBeClosed.
                    oldDocOrder = new DocOrder(docOrder);
                    oldDocOrderInvoice = new DocOrderInvoice(docOrderInvoice);
                    tblEntities.updateWidth(tblEntities.getWidth());
                    tblEntities.setCursor(Cursor.DEFAULT);
                }
            });
        }
    }

    /**
     * The tables offer no edit action in this dialog; the callback does nothing.
     */
    @Override
    public void editObject(Object object) {
    }

    /**
     * Row removal is likewise ignored.
     */
    @Override
    public void removeObject(Object object) {
    }

    /**
     * Sets the owner only on OK; cancelling keeps the previous owner and text.
     */
    public void handleOwnerChoice() {
        CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(stage);

        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            owner = dlg.getSelectedCounterparty();
            tfOwner.setText(owner.getShortName());
        }
    }

    /**
     * Sets the customer on OK. For expense orders or type "3" it also takes the customer's
     * partner, if any, reloads sale points when enabled, and reloads contracts for the customer.
     */
    public void handleCustomerChoice() {
        CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(stage);

        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            customer = dlg.getSelectedCounterparty();
            tfCustomer.setText(customer.getShortName());
            // Income orders of other types keep their partner and contracts, which follow the
            // supplier instead.
            if ((operationType == DocOrderType.OPERATION_TYPE_EXPENSE) || cbType.getValue().getId().equals("3")) {
                if (customer.getPartner() != null) {
                    partner = customer.getPartner();
                    tfPartner.setText(partner.getShortName());
                    if ((VersionParams.getInstance().getSalePointsExists() != null) && VersionParams.getInstance().getSalePointsExists()) {
                        loadSalePoints(partner.getId());
                    }
                }
                loadContracts(customer.getId());
            }
        }
    }

    /**
     * Does nothing without a type. Type "5" picks a retail warehouse and drops supplier and
     * contracts; type "3" picks a consignee, starting the chooser from the customer when one is
     * set; other types pick a supplier.
     */
    public void handleSupplierChoice() {
        if (cbType.getValue() == null) {
            return;
        }
        // Choosing a retail warehouse clears the supplier, so validation for type "5" sees only
        // retailWarehouse.
        if (cbType.getValue().getId().equals("5")) {
            RetailWarehouseChoiceDialog dlg = new RetailWarehouseChoiceDialog(stage);
            dlg.showAndWait();
            if (ButtonType.OK.equals(dlg.getResult())) {
                retailWarehouse = dlg.getSelectedRetailWarehouse();
                supplier = null;
                tfSupplier.setText(retailWarehouse.getName());
                cbContract.getItems().clear();
            }        
        } else if (cbType.getValue().getId().equals("3")) {
            // The chooser is handed the customer when one exists, letting it start from that
            // counterparty.
            CounterpartyChoiceDialog dlg = null;
            if (customer == null) {
                dlg = new CounterpartyChoiceDialog(stage);
            } else {
                dlg = new CounterpartyChoiceDialog(stage, customer);
            }
            dlg.showAndWait();
            if (ButtonType.OK.equals(dlg.getResult())) {
                retailWarehouse = null;
                consignee = dlg.getSelectedCounterparty();
                tfSupplier.setText(consignee.getShortName());
            }        
        } else {
            // A supplier on an income order also brings its partner, sale points when enabled, and
            // its contracts, replacing the customer-driven values.
            CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(stage);
            dlg.showAndWait();
            if (ButtonType.OK.equals(dlg.getResult())) {
                retailWarehouse = null;
                supplier = dlg.getSelectedCounterparty();
                tfSupplier.setText(supplier.getShortName());
                if ((operationType == DocOrderType.OPERATION_TYPE_INCOME) && !cbType.getValue().getId().equals("3")) {
                    if (supplier.getPartner() != null) {
                        partner = supplier.getPartner();
                        tfPartner.setText(partner.getShortName());
                        if ((VersionParams.getInstance().getSalePointsExists() != null) && VersionParams.getInstance().getSalePointsExists()) {
                            loadSalePoints(partner.getId());
                        }
                    }
                    loadContracts(supplier.getId());
                }
            }
        }
    }

    /**
     * Picks a partner starting from the current one; expense orders with sale points enabled
     * reload the sale points for the new partner.
     */
    @FXML
    public void handlePartnerChoice(ActionEvent actionEvent) {
        PartnerChoiceDialog dlg = new PartnerChoiceDialog(stage, partner);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            partner = dlg.getSelectedPartner();
            tfPartner.setText(partner.getShortName());
            if ((operationType == DocOrderType.OPERATION_TYPE_EXPENSE) && ((VersionParams.getInstance().getSalePointsExists() != null) && VersionParams.getInstance().getSalePointsExists())) {
                loadSalePoints(partner.getId());
            }
        }
    }

    /**
     * Does nothing without a type. Type "6" picks a retail warehouse and copies its route and
     * address; other types pick a consignee, starting from the customer if set, and copy its
     * route.
     */
    public void handleRecipientChoice() {
        if (cbType.getValue() == null) {
            return;
        }
        // The retail warehouse supplies name, static route and ship address together, overwriting
        // any address typed earlier.
        if (cbType.getValue().getId().equals("6")) {
            RetailWarehouseChoiceDialog dlg = new RetailWarehouseChoiceDialog(stage);
            dlg.showAndWait();
            if (ButtonType.OK.equals(dlg.getResult())) {
                retailWarehouse = dlg.getSelectedRetailWarehouse();
                tfRecipient.setText(retailWarehouse.getName());
                staticRoute = retailWarehouse.getStaticRoute();
                tfRoute.setText((staticRoute != null) ? staticRoute.getName() : "");
                tfShipAddress.setText((retailWarehouse.getAddress() != null) ? retailWarehouse.getAddress() : "");
            }
        } else {
            // A consignee's route replaces the current route, and becomes null when the consignee
            // has none.
            CounterpartyChoiceDialog dlg = null;
            if (customer == null) {
                dlg = new CounterpartyChoiceDialog(stage);
            } else {
                dlg = new CounterpartyChoiceDialog(stage, customer);
            }
            dlg.showAndWait();
            if (ButtonType.OK.equals(dlg.getResult())) {
                consignee = dlg.getSelectedCounterparty();
                tfRecipient.setText(consignee.getShortName());
                staticRoute = consignee.getStaticRoute();
                tfRoute.setText((consignee.getStaticRoute() != null) ? consignee.getStaticRoute().getName() : "");
            }
        }
    }

    /**
     * Overrides the route set by the recipient choosers; cancelling keeps the current route.
     */
    public void handleRouteChoice() {
        StaticRouteChoiceDialog dlg = new StaticRouteChoiceDialog(stage);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            staticRoute = dlg.getSelectedStaticRoute();
            tfRoute.setText(staticRoute.getName());
        }
    }

    /**
     * Turns a failed request into an alert. The exception message is first parsed as a JSON
     * ServerResponse, whose message key is translated and formatted with its data. Failing that,
     * the localized or plain message is shown. Both action buttons are re-enabled whichever
     * request failed.
     */
    @Override
    public void responseError(int status, final Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        // A null message skips parsing; a message that is not valid JSON leaves resp null.
        if (error.getMessage() != null) {
            try {
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            } catch (JsonProcessingException e) {
                // not a server response; fall back to the exception message
            }
        }
        String msg;
        if (resp != null) {
            // If formatting with the data throws, for example because the template does not fit
            // the data, the bare translated key is shown instead.
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else if ((error.getLocalizedMessage() == null) && (error.getMessage() == null)) {
            // Used only when the exception has neither a localized nor a plain message.
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = (error.getLocalizedMessage() != null) ? error.getLocalizedMessage() : error.getMessage();
        }
        String finalMsg = msg;
        // The alert and button changes run on the FX thread because the error may arrive on
        // another thread.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
            bnSave.setDisable(false);
            bnActivate.setDisable(false);
        });
    }

    /**
     * The type combo always ignores mouse presses and releases, so the type cannot be changed with
     * the mouse whatever the permission. Without permission, contract, inner warehouse and sale
     * point ignore the mouse and leave focus traversal. The other controls are disabled, and the
     * choice, save and activate buttons are hidden.
     */
    @Override
    public void setAllowEdition(boolean allow) {
        // The filters are added on each call and never removed.
        cbType.addEventFilter(MouseEvent.MOUSE_PRESSED, Event::consume);
        cbType.addEventFilter(MouseEvent.MOUSE_RELEASED, Event::consume);
        // These three combos stay enabled but inert, rather than disabled, when editing is not
        // allowed.
        if (!allow) {
            cbContract.addEventFilter(MouseEvent.MOUSE_PRESSED, Event::consume);
            cbContract.addEventFilter(MouseEvent.MOUSE_RELEASED, Event::consume);
            cbContract.setFocusTraversable(false);
            cbInnerWarehouse.addEventFilter(MouseEvent.MOUSE_PRESSED, Event::consume);
            cbInnerWarehouse.addEventFilter(MouseEvent.MOUSE_RELEASED, Event::consume);
            cbInnerWarehouse.setFocusTraversable(false);
            cbSalePoint.addEventFilter(MouseEvent.MOUSE_PRESSED, Event::consume);
            cbSalePoint.addEventFilter(MouseEvent.MOUSE_RELEASED, Event::consume);
            cbSalePoint.setFocusTraversable(false);
        } else {
            // With permission they are explicitly enabled; the event filters from a denying call
            // would remain.
            cbContract.setDisable(false);
            cbInnerWarehouse.setDisable(false);
            cbSalePoint.setDisable(false);
        }
        // Income shows owner and supplier choosers. Expense shows the route chooser, plus the
        // recipient chooser only when sale points are off, since the sale point combo replaces it.
        if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
            bnOwnerChoice.setVisible(allow);
            bnSupplierChoice.setVisible(allow);
        } else {
            if ((VersionParams.getInstance().getSalePointsExists() == null) || !VersionParams.getInstance().getSalePointsExists()) {
                bnRecipientChoice.setVisible(allow);
            }
            bnRouteChoice.setVisible(allow);
        }
        bnCustomerChoice.setVisible(allow);
        bnPartnerChoice.setVisible(allow);
        // These controls follow the permission directly in both modes, including ones that are
        // hidden for the current mode.
        cbDeliveryType.setDisable(!allow);
        cbQuality.setDisable(!allow);
        taComment.setDisable(!allow);
        cbStorageArea.setDisable(!allow);
        cbWorkflow.setDisable(!allow);
        dtpNextPlannedDate.setDisable(!allow);
        tfShipAddress.setEditable(allow);
        cbRegionType.setDisable(!allow);
        cbDocOrderOperation.setDisable(!allow);
        dtpPlannedDate.setDisable(!allow);
        bnActivate.setVisible(allow);
        bnSave.setVisible(allow);
    }

    /**
     * Toggles the filter grid. setManaged(false) removes it from layout, so the tab pane moves
     * from row 2 to row 1; the button text swaps between the close and open translations.
     */
    public void handleHideFiler(ActionEvent actionEvent) {
        if (filterClosed) {
            filterClosed = false;
            gpFilter.setVisible(true);
            // Visibility and managed state change together; hiding without unmanaging would leave
            // an empty row.
            gpFilter.setManaged(true);
            GridPane.setRowIndex(tabPane, 2);
            bnHideFilter.setText(Translation.translate("common.hidefilter.close"));
        } else {
            filterClosed = true;
            gpFilter.setVisible(false);
            gpFilter.setManaged(false);
            GridPane.setRowIndex(tabPane, 1);
            bnHideFilter.setText(Translation.translate("common.hidefilter.open"));
        }
    }

    /**
     * Totals the order's items into four fields. Unit type 2 lines add their weight to the first
     * total; all other lines add weight to the second and quantity to the count. Null weights or
     * quantities are skipped. Example: a unit type 2 line of 2.5 and another line with weight 1.0
     * and quantity 3 give 2.500, 1.000, 3.500 and 3.000.
     */
    private void viewWeight() {
        double weightProductWeight = 0;
        double otherProductWeight = 0;
        double quantity = 0;
        // Reads docOrder.getItems() in both modes; in expense mode the table rows come from a
        // separate list.
        for (OrderItem item : docOrder.getItems()) {
            // A line with no product or no unit falls into the other-products branch and its
            // quantity is counted.
            if ((item.getProduct() != null) && (item.getProduct().getUnit() != null) && (item.getProduct().getUnit().getUnitType() == 2)) {
                if (item.getWeight() != null) {
                    weightProductWeight += item.getWeight();
                }
            } else {
                if (item.getWeight() != null) {
                    otherProductWeight += item.getWeight();
                }
                if (item.getQuantity() != null) {
                    quantity += item.getQuantity();
                }
            }
        }
        // "%,.3f" uses three decimals and the default locale's grouping separator, so 1234.5
        // prints as "1,234.500" in an English locale.
        tfWeightWeightProduct.setText(String.format("%,.3f", weightProductWeight));
        tfWeightOtherProduct.setText(String.format("%,.3f", otherProductWeight));
        tfWeight.setText(String.format("%,.3f", weightProductWeight + otherProductWeight));
        tfQuantity.setText(String.format("%,.3f", quantity));

    }
}
