/*
 * Drives the JavaFX dialog that creates or edits an income or expense order with its items,
 * entities and tare. init sets fields by operation type, wires combo-box listeners and sends
 * several lookup requests, plus a fetch of the order itself when one was passed in. Every reply
 * arrives in responseDone, which fills combo boxes on the FX thread and counts down the shared
 * latch requestsToSent; once the count is zero the form is filled once from docOrder, or a new
 * order is built. setOperationType and setDocOrder must be called before init, because init reads
 * both. Saving validates, copies the form into a copy of docOrder and posts it, while closing
 * compares the form against the snapshot oldDocOrder.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.CounterpartyContract;
import com.ralderia.wms.common.model.DeliveryType;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderOperation;
import com.ralderia.wms.common.model.DocOrderStatus;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.OrderItem;
import com.ralderia.wms.common.model.OrderTare;
import com.ralderia.wms.common.model.Partner;
import com.ralderia.wms.common.model.Quality;
import com.ralderia.wms.common.model.RegionType;
import com.ralderia.wms.common.model.RetailWarehouse;
import com.ralderia.wms.common.model.SalePoint;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StaticRoute;
import com.ralderia.wms.common.model.StorageArea;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.config.VersionParams;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetCounterpartyContractsListForCounterpartyRequest;
import com.ralderia.wms.wmsclient.net.request.GetCounterpartyEmployeesRequest;
import com.ralderia.wms.wmsclient.net.request.GetDeliveryTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderTypeListForOperationTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetQualitiesListRequest;
import com.ralderia.wms.wmsclient.net.request.GetSalePointsListForPartnerRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseListForAffiliateRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseListRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DateTimePicker;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.CounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.DocOrderEntityEditDialog;
import com.ralderia.wms.wmsclient.stage.DocOrderTareEditDialog;
import com.ralderia.wms.wmsclient.stage.OrderItemEditDialog;
import com.ralderia.wms.wmsclient.stage.OrderItemExpenseEditDialog;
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
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As NetworkCallback it receives every request made here in responseDone or responseError, keyed
 * by the REQ_ strings below. As ModelTableController it receives edit and remove actions from the
 * three tables through editObject and removeObject.
 */
public class DocOrderEditController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {
    /**
     * Request keys passed with each request and matched in responseDone and responseError to tell
     * replies apart. They must stay distinct, because responseDone tests them with independent if
     * statements and a shared value would run several branches on one reply.
     */
    private static final String REQ_GET_DOCORDER = "get_docorder";
    private static final String REQ_SAVE_DOCORDER = "docorder_save";
    private static final String REQ_DOCORDER_TYPE_LIST  = "docorder_type_list";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST  = "warehouse_list";
    private static final String REQ_INNERWAREHOUSE_LIST  = "inner_warehouse_list";
    private static final String REQ_STORAGEAREA_WAREHOUSE_LIST = "storearea_warehouse_list";
    private static final String REQ_QUALITY_LIST = "quality_list";
    private static final String REQ_DELIVERYTYPE_LIST = "deliverytype_list";
    private static final String REQ_COUNTERPARTY_CONTRACT_COUNTERPARTY_LIST = "counterpartycontractcounterparty_list";
    private static final String REQ_COUNTERPARTY_EMPLOYEES = "counterparty_employees";
    private static final String REQ_PARTNER_SALEPOINT_LIST = "partner_salepoint_list";

    private final Logger logger = LoggerFactory.getLogger(DocOrderEditController.class);

    /**
     * Chosen in init from the income or expense order metadata. Its model name is the key for the
     * current employee's WRITE permission check, so it must be set before that check runs.
     */
    private ModelMetaData modelMetaData;

    @FXML
    public TextFieldLimited tfCode;
    @FXML
    private ComboBox<DocOrderType> cbType;
    @FXML
    private ComboBox<Affiliate> cbAffiliate;
    @FXML
    private ComboBox<Warehouse> cbWarehouse;
    @FXML
    private ComboBox<Warehouse> cbInnerWarehouse;
    @FXML
    private ComboBox<ClientStorageArea> cbArea;
    @FXML
    private DateTimePicker dtpCreateDate;
    @FXML
    private DateTimePicker dtpPlannedDate;
    @FXML
    private Label lOwner;
    @FXML
    private TextField tfOwner;
    @FXML
    private Label lSupplier;
    @FXML
    private TextField tfSupplier;
    @FXML
    private TextField tfCustomer;

    @FXML
    private Label lRecipient;

    @FXML
    private TextField tfRecipient;
    @FXML
    private TextField tfPartner;
    @FXML
    private Label lRoute;
    @FXML
    private TextField tfRoute;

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
    private Label lPlannedDate;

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
     * Counterparty picks held apart from the text fields, which show only short names;
     * setDocOrderValues copies them into the order being saved. employee holds the single
     * counterparty returned by the employees request, or null for any other count, and drives the
     * customer prefill for type 10.
     */
    private Counterparty owner, supplier, customer, employee, consignee;
    private Partner partner;
    private RetailWarehouse retailWarehouse;
    private StaticRoute staticRoute;
    /**
     * Last delivery type in the loaded list whose isPickup is true; selecting order type 11 puts
     * it into cbDeliveryType, and it stays null if the list has no pickup entry.
     */
    private DeliveryType pickupDeliveryType;

    @FXML
    private ModelTable<Entity> tblEntities;

    @FXML
    private ModelTable<OrderItem> tblItems;

    @FXML
    private ModelTable<OrderTare> tblTare;

    @FXML
    private Tab tabEntities;
    @FXML
    private Tab tabItems;
    @FXML
    private TabPane tabPane;

    @FXML
    public Button bnSave;
    @FXML
    Button bnAddEntity;
    @FXML
    Button bnExportEntity;
    @FXML
    Button bnAddItem;
    @FXML
    Button bnExportItem;
    @FXML
    Button bnAddTare;
    @FXML
    Button bnExportTare;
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
     * Owning dialog, used as the parent of every alert and choice dialog, given the result OK or
     * CANCEL and closed after a save or a confirmed close.
     */
    private AbstractEditDialog stage;

    /**
     * Starts as the order given to setDocOrder, is replaced by the server copy when
     * REQ_GET_DOCORDER answers, or is newly built during initialization. Items, entities and tare
     * are edited directly in its lists.
     */
    private DocOrder docOrder;
    /**
     * Copy taken when initialization finishes and again after a save; canBeClosed compares the
     * current form against it to detect unsaved changes.
     */
    private DocOrder oldDocOrder;

    /**
     * Compared against DocOrderType.OPERATION_TYPE_INCOME and OPERATION_TYPE_EXPENSE throughout.
     * Any value other than income takes the expense branch of init, because init tests only for
     * income there.
     */
    private int operationType;
    /**
     * Counts outstanding startup replies. It starts at 7 when an order must be fetched and at 6
     * otherwise: one affiliate request plus type, quality, delivery type, employees and
     * inner-warehouse lists, plus the order fetch.
     */
    private CountDownLatch requestsToSent;

    private Employee currEmployee;
    /**
     * True only when the employee holds WRITE on the order model and the order is new or reports
     * isSafeToEdit. Imported orders get further locks from separate isImported checks.
     */
    private boolean permissionToEdit;

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * Set once, on the FX thread, when the form is first filled. Until then, warehouse,
     * inner-warehouse and storage-area replies preselect the values stored on docOrder. After it,
     * they auto-select an entry only when the list has exactly one.
     */
    private boolean initialized = false;


    /**
     * Must be called before init. A null order makes the dialog create a new one; otherwise init
     * fetches the full order by its id.
     */
    public void setDocOrder(DocOrder docOrder) {
        this.docOrder = docOrder;
    }

    /**
     * Must be called before init, which picks metadata, labels, visible fields and the type list
     * request from this value.
     */
    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * Called once after FXML loading. In order, it configures fields for the operation type,
     * registers listeners, sets the permission flag, initialises the three tables and sends the
     * startup requests; it expects the session to already hold an employee.
     */
    public void init(AbstractEditDialog stage) {

        this.stage = stage;

        tfCode.setMaxlength(DocOrder.CODE_MAX_LENGTH);
        tfDocOrderExpenseCode.setMaxlength(40);

        // Income orders show owner and supplier. Expense orders hide them and show recipient and
        // route. The recipient then comes from the sale point combo when the version has sale
        // points, and from the recipient text field and its choice button otherwise.
        if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
            modelMetaData = ModelMetaDataCache.getInstance().get("docorder_income");
            lPlannedDate.setText(Translation.translate("docorder.planneddate.income"));
        }
        else {
            modelMetaData = ModelMetaDataCache.getInstance().get("docorder_expense");
            lPlannedDate.setText(Translation.translate("docorder.planneddate.expense"));
            lOwner.setVisible(false);
            tfOwner.setVisible(false);
            bnOwnerChoice.setVisible(false);

            lSupplier.setVisible(false);
            tfSupplier.setVisible(false);
            bnSupplierChoice.setVisible(false);

            lRecipient.setVisible(true);
            lRoute.setVisible(true);
            tfRoute.setVisible(true);
            // getSalePointsExists returns a Boolean that may be null; a null value is treated as
            // false here and in every later check of this flag.
            if (VersionParams.getInstance().getSalePointsExists() != null && VersionParams.getInstance().getSalePointsExists()) {
                cbSalePoint.setVisible(true);
            }
            else {
                tfRecipient.setVisible(true);
                bnRecipientChoice.setVisible(true);
            }
        }

        if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
            cbRegionType.setVisible(false);
            lRegionType.setVisible(false);
            cbDocOrderOperation.setVisible(false);
            lDocOrderOperation.setVisible(false);
            lShipAddress.setVisible(false);
            tfShipAddress.setVisible(false);
        }
        else {
            // Expense orders drop the entities tab and fill the region-type and operation combos
            // from their enums.
            tabPane.getTabs().remove(tabEntities);

            cbRegionType.getItems().addAll(RegionType.values());
            // Both the drop-down cells and the button cell show the translated display key.
            // Without the matching button cell, the closed combo would show the enum's plain text
            // instead of the translation.
            cbRegionType.setCellFactory(param -> new ListCell<RegionType>() {
                @Override
                protected void updateItem(RegionType item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty && item != null) {
                        setText(Translation.translate(item.getDisplay()));
                    } else {
                        setText(null);
                    }
                }
            });
            cbRegionType.setButtonCell(new ListCell<RegionType>(){
                @Override
                protected void updateItem(RegionType item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty && item != null) {
                        setText(Translation.translate(item.getDisplay()));
                    } else {
                        setText(null);
                    }
                }
            });

            cbDocOrderOperation.getItems().addAll(DocOrderOperation.values());
            cbDocOrderOperation.setCellFactory(param -> new ListCell<DocOrderOperation>() {
                @Override
                protected void updateItem(DocOrderOperation item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty && item != null) {
                        setText(Translation.translate(item.getDisplay()));
                    } else {
                        setText(null);
                    }
                }
            });
            cbDocOrderOperation.setButtonCell(new ListCell<DocOrderOperation>(){
                @Override
                protected void updateItem(DocOrderOperation item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty && item != null) {
                        setText(Translation.translate(item.getDisplay()));
                    } else {
                        setText(null);
                    }
                }
            });

        }

        // Affiliate selection cascades: a new affiliate requests its warehouses, and a null
        // selection empties the warehouse list.
        cbAffiliate.getSelectionModel().selectedItemProperty().addListener(
                (options, oldValue, newValue) -> {
                    if (newValue != null) {
                        loadWarehouses(newValue.getId());
                    } else  {
                        cbWarehouse.getItems().clear();
                    }
                }
        );

        // Warehouse selection likewise requests the warehouse's storage areas, and a null
        // selection empties the area list.
        cbWarehouse.getSelectionModel().selectedItemProperty().addListener(
                (options, oldValue, newValue) -> {
                    if (newValue != null) {
                        loadStorageAreas(newValue.getId());
                    } else  {
                        cbArea.getItems().clear();
                    }
                }
        );

        // Applies what the new order type needs and undoes what the previous type set. The
        // oldValue checks matter because customer, supplier, recipient and inner-warehouse fields
        // are shared by several types. This runs for user picks and also when initialization
        // selects the stored type.
        cbType.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends DocOrderType> options, DocOrderType oldValue, DocOrderType newValue) -> {
                    if(newValue != null) {

                        // For type 10 with a single employee counterparty known, the customer and
                        // that customer's partner are prefilled, and their contracts and sale
                        // points are requested. Leaving type 10 clears the customer, partner,
                        // contracts and sale points.
                        if (newValue.getId().equals("10") && employee != null) {
                            customer = employee;
                            tfCustomer.setText(customer.getShortName());
                            loadContracts(customer.getId());
                            if (customer.getPartner() != null) {
                                partner = customer.getPartner();
                                tfPartner.setText(partner.getShortName());
                                if (VersionParams.getInstance().getSalePointsExists() != null && VersionParams.getInstance().getSalePointsExists()) {
                                    loadSalePoints(partner.getId());
                                }
                            }
                        }
                        else if  (oldValue != null && oldValue.getId().equals("10")) {
                            customer = null;
                            tfCustomer.setText("");
                            cbContract.getItems().clear();
                            partner = null;
                            tfPartner.setText("");
                            cbSalePoint.getItems().clear();
                        }

                        // Type 11 preselects the pickup delivery type if one was loaded; leaving
                        // type 11 clears the delivery type.
                        if (newValue.getId().equals("11") && pickupDeliveryType != null) {
                            cbDeliveryType.setValue(pickupDeliveryType);
                        }
                        else if  (oldValue != null && oldValue.getId().equals("11")) {
                            cbDeliveryType.setValue(null);
                        }


                        // Types 5 and 6 hide and empty the sale point combo. Every other type
                        // restores the recipient or supplier controls and shows their choice
                        // buttons only when editing is allowed and the order is not imported.
                        if (newValue.getId().equals("5") || newValue.getId().equals("6")) {
                            cbSalePoint.getItems().clear();
                            cbSalePoint.setVisible(false);
                        }
                        else {
                            if (operationType == DocOrderType.OPERATION_TYPE_EXPENSE) {
                                if (VersionParams.getInstance().getSalePointsExists() != null && VersionParams.getInstance().getSalePointsExists()) {
                                    cbSalePoint.setVisible(true);
                                } else {
                                    tfRecipient.setVisible(true);
                                    if (permissionToEdit && (docOrder == null || !docOrder.isImported())) {
                                        bnRecipientChoice.setVisible(true);
                                    }
                                }
                            }
                            else {
                                tfSupplier.setVisible(true);
                                if (permissionToEdit && (docOrder == null || !docOrder.isImported())) {
                                    bnSupplierChoice.setVisible(true);
                                }
                            }
                        }

                        // Type 5 clears the supplier and its contracts. It then shows either the
                        // supplier field, for choosing a retail warehouse when version params
                        // report retail warehouses, or cbInnerWarehouse when they do not.
                        if (newValue.getId().equals("5")) {
                            supplier = null;
                            tfSupplier.setText("");
                            cbContract.getItems().clear();
                            if (VersionParams.getInstance().getRetailWarehousesExists() != null && VersionParams.getInstance().getRetailWarehousesExists()) {
                                tfSupplier.setVisible(true);
                                if (permissionToEdit && (docOrder == null || !docOrder.isImported())) {
                                    bnSupplierChoice.setVisible(true);
                                }
                                cbInnerWarehouse.setVisible(false);
                            }
                            else {
                                tfSupplier.setVisible(false);
                                bnSupplierChoice.setVisible(false);
                                cbInnerWarehouse.setVisible(true);
                            }
                        }
                        else if  (oldValue != null && oldValue.getId().equals("5")) {
                            retailWarehouse = null;
                            tfSupplier.setText("");
                            cbInnerWarehouse.getSelectionModel().select(null);
                            cbInnerWarehouse.setVisible(false);
                        }

                        // Type 6 mirrors type 5 on the recipient side: a retail warehouse chosen
                        // through the recipient button, or cbInnerWarehouse when retail warehouses
                        // are not reported.
                        if (newValue.getId().equals("6")) {
                            retailWarehouse = null;
                            tfRecipient.setText("");
                            if (VersionParams.getInstance().getRetailWarehousesExists() != null && VersionParams.getInstance().getRetailWarehousesExists()) {
                                tfRecipient.setVisible(true);
                                if (permissionToEdit && (docOrder == null || !docOrder.isImported())) {
                                    bnRecipientChoice.setVisible(true);
                                }
                                cbInnerWarehouse.setVisible(false);
                            }
                            else {
                                tfRecipient.setVisible(false);
                                bnRecipientChoice.setVisible(false);
                                cbInnerWarehouse.setVisible(true);
                            }
                        }
                        else if  (oldValue != null && oldValue.getId().equals("6")) {
                            retailWarehouse = null;
                            tfRecipient.setText("");
                            cbInnerWarehouse.getSelectionModel().select(null);
                            cbInnerWarehouse.setVisible(false);
                        }


                        // Leaving type 6 also clears the ship address it may have filled. Leaving
                        // type 3 clears the consignee, which type 3 shows in the supplier field.
                        if (oldValue != null && oldValue.getId().equals("6")) {
                            tfShipAddress.setText("");
                        }
                        if (oldValue != null && oldValue.getId().equals("3")) {
                            consignee = null;
                            tfSupplier.setText("");
                        }
                        // On an editable expense order, any type change resets recipient,
                        // consignee, retail warehouse and route, so they must be picked again for
                        // the new type. Initialization selects the type before restoring these
                        // values from docOrder, so stored values survive this reset.
                        if (permissionToEdit && operationType == DocOrderType.OPERATION_TYPE_EXPENSE && (docOrder == null || !docOrder.isImported())) {
                            retailWarehouse = null;
                            consignee = null;
                            tfRecipient.setText("");
                            staticRoute = null;
                            tfRoute.setText("");
                        }

                        // Only type 7 shows the expense code and its create date.
                        // setDocOrderValues and doPresaveDocOrder likewise use these fields for
                        // type 7 only.
                        boolean visible = newValue.getId().equals("7");
                        lDocOrderExpenseCode.setVisible(visible);
                        tfDocOrderExpenseCode.setVisible(visible);
                        lDocOrderExpenseCreateDate.setVisible(visible);
                        dtpDocOrderExpenseCreateDate.setVisible(visible);
                    }
                }
        );

        // Fills the ship address from the chosen sale point. If the choice is the sale point
        // already stored on the order, the order's saved ship address is shown instead of the sale
        // point's own address. A null selection leaves the address unchanged.
        cbSalePoint.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends SalePoint> options, SalePoint oldValue, SalePoint newValue) -> {
                    if(newValue != null) {
                        if (docOrder == null || docOrder.getSalePoint() == null || !newValue.getId().equals(docOrder.getSalePoint().getId())) {
                            tfShipAddress.setText(newValue.getAddress() != null ? newValue.getAddress() : "");
                        }
                        else {
                            tfShipAddress.setText(docOrder.getShipAddress() != null ? docOrder.getShipAddress() : "");
                        }
                    }
                }
        );

        // This check needs modelMetaData, so it has to follow the operation-type branch above that
        // assigns it.
        currEmployee = Session.getInstance().getEmployee();

        permissionToEdit = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE) && (docOrder == null || docOrder.isSafeToEdit())) {
            permissionToEdit = true;
        }

        ModelMetaData metaData;
        if (operationType == DocOrderType.OPERATION_TYPE_INCOME)
            metaData = ModelMetaDataCache.getInstance().get("orderitem_income");
        else
            metaData = ModelMetaDataCache.getInstance().get("orderitem_expense");

        // Each table gets its own metadata. A table is initialised with the extra true argument
        // when editing is not allowed or the order is imported.
        tblItems.setEditProduct(true);
        if (permissionToEdit && (docOrder == null || !docOrder.isImported()))
            tblItems.init(metaData, this);
        else
            tblItems.init(metaData, this, true);

        metaData = ModelMetaDataCache.getInstance().get("docorder_entities");
        if (permissionToEdit && (docOrder == null || !docOrder.isImported()))
            tblEntities.init(metaData, this);
        else
            tblEntities.init(metaData, this, true);

        metaData = ModelMetaDataCache.getInstance().get("ordertare");
        if (permissionToEdit && (docOrder == null || !docOrder.isImported()))
            tblTare.init(metaData, this);
        else
            tblTare.init(metaData, this, true);

        // Admins request every affiliate; other employees request only those linked to their
        // employee id. Only one of the two requests is built, so it counts as a single reply in
        // the latch.
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        if (currEmployee.getUser().isAdmin())
            affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
        else
             affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        GetDocOrderTypeListForOperationTypeRequest typeListRequest = new GetDocOrderTypeListForOperationTypeRequest(String.valueOf(operationType), this, REQ_DOCORDER_TYPE_LIST);
        GetQualitiesListRequest qreq = new GetQualitiesListRequest( this, REQ_QUALITY_LIST);
        GetDeliveryTypeListRequest deliveryTypeListRequest = new GetDeliveryTypeListRequest( this, REQ_DELIVERYTYPE_LIST);
        GetCounterpartyEmployeesRequest counterpartyEmployeeRequest = new GetCounterpartyEmployeesRequest(this, REQ_COUNTERPARTY_EMPLOYEES);
        GetWarehouseListRequest warehouseListRequest = new GetWarehouseListRequest(this, REQ_INNERWAREHOUSE_LIST);

        // The latch is sized before any request is sent, so no early reply can count down before
        // it exists; the order fetch goes out first.
        if (docOrder != null) {
            GetDocOrderRequest docOrderRequest = new GetDocOrderRequest(docOrder.getId(), this, REQ_GET_DOCORDER);
            requestsToSent = new CountDownLatch(7);
            docOrderRequest.makeRequest();
        }
        else {
            requestsToSent = new CountDownLatch(6);
        }

        if (affiliateListRequest != null)
            affiliateListRequest.makeRequest();
        if (affiliateListForEmployeeRequest != null)
            affiliateListForEmployeeRequest.makeRequest();
        typeListRequest.makeRequest();
        qreq.makeRequest();
        deliveryTypeListRequest.makeRequest();
        counterpartyEmployeeRequest.makeRequest();
        warehouseListRequest.makeRequest();

        // Applies the permission-based locks on the FX thread after init returns.
        Platform.runLater(() -> {
            setAllowEdition(permissionToEdit);
        });
}

    /**
     * Empties the contract list and requests the counterparty's contracts. The reply rebuilds
     * cbContract and reselects the contract stored on docOrder by id.
     */
    private void loadContracts(UUID counterpartyId) {
        cbContract.getItems().clear();
        GetCounterpartyContractsListForCounterpartyRequest req = new GetCounterpartyContractsListForCounterpartyRequest(counterpartyId, this, REQ_COUNTERPARTY_CONTRACT_COUNTERPARTY_LIST);
        synchronized (this) {
            // A CountDownLatch cannot be raised in place, so it is replaced by one whose count is
            // one higher. For example, with 3 replies outstanding, the new latch starts at 4. This
            // runs under the same lock as countDownRequests, so no count-down can run between
            // reading the count and swapping the latch.
            requestsToSent = new CountDownLatch((int) requestsToSent.getCount()+1 );
        }
        req.makeRequest();
    }

    /**
     * Empties the sale point list and requests the partner's sale points, raising the latch the
     * same way; the reply reselects the order's stored sale point by id.
     */
    private void loadSalePoints(UUID partnerId) {
        cbSalePoint.getItems().clear();
        GetSalePointsListForPartnerRequest req = new GetSalePointsListForPartnerRequest(partnerId, this, REQ_PARTNER_SALEPOINT_LIST);
        synchronized (this) {
            requestsToSent = new CountDownLatch((int) requestsToSent.getCount()+1 );
        }
        req.makeRequest();
    }
    /**
     * Clears areas along with warehouses, since the areas belonged to the previous warehouse, then
     * requests the affiliate's warehouses and raises the latch.
     */
    private void loadWarehouses(UUID affiliateId) {
        cbWarehouse.getItems().clear();
        cbArea.getItems().clear();
        GetWarehouseListForAffiliateRequest req = new GetWarehouseListForAffiliateRequest(affiliateId, this, REQ_WAREHOUSE_LIST);
        synchronized (this) {
            requestsToSent = new CountDownLatch((int) requestsToSent.getCount()+1 );
        }
        req.makeRequest();
    }
    /**
     * Clears the areas and requests those of the given warehouse, raising the latch by one.
     */
    private void loadStorageAreas(UUID warehouseId) {
        cbArea.getItems().clear();
        GetStorageAreaListForWarehouseRequest req = new GetStorageAreaListForWarehouseRequest(warehouseId, this, REQ_STORAGEAREA_WAREHOUSE_LIST);
        synchronized (this) {
            requestsToSent = new CountDownLatch((int) requestsToSent.getCount()+1 );
        }
        req.makeRequest();
    }
    /**
     * Builds a copy of docOrder, overlays the current form values and compares it with the
     * oldDocOrder snapshot; if they are equal, nothing changed and the dialog may close. Otherwise
     * the user is asked, and only YES allows closing.
     */
    public boolean canBeClosed() {
        DocOrder order = new DocOrder(docOrder);
        setDocOrderValues(order);
        if (order.equals(oldDocOrder))
            return true;
        else {
            String fmt = Translation.translate("confirm.closeunsaved");
            String msg = String.format(fmt, order.toString());
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
            alert.showAndWait();
            if(alert.getResult().equals(ButtonType.YES)) {
                return  true;
            }
        }
        return false;
    }

    /**
     * Works on a copy of docOrder, and setDocOrderValues runs only after every check passes. Save
     * is disabled while the post is in flight. responseError enables it again, and a successful
     * reply closes the dialog.
     */
    @Override
    public void handleSave() throws JsonProcessingException {
        DocOrder order = new DocOrder(docOrder);
        if (!doPresaveDocOrder(order)) {
            return;
        }
        bnSave.setDisable(true);
        PostDocOrderRequest req = new PostDocOrderRequest(order, this, REQ_SAVE_DOCORDER);
        req.makeRequest();
    }
    /**
     * Copies every control and held counterparty into the order. Blank code, comment and ship
     * address become null after trimming. Ship address, region type and operation are written only
     * for expense orders, so income orders keep whatever the copied order held there.
     */
    private void setDocOrderValues(DocOrder order) {
        if (tfCode.getText() != null && !tfCode.getText().trim().equals("")) {
            order.setCode(tfCode.getText().trim());
        } else {
            order.setCode(null);
        }
        order.setType(cbType.getValue());
        order.setWarehouse(cbWarehouse.getValue());
        order.setInnerWarehouse(cbInnerWarehouse.getValue());
        if (cbArea.getValue() != null) {
            // The combo holds ClientStorageArea values, which are converted to StorageArea before
            // being stored on the order.
            StorageArea area = new StorageArea(cbArea.getValue());
            order.setStorageArea(area);
        }
        else {
            order.setStorageArea(null);
        }
        order.setCreateDate(dtpCreateDate.getDateTimeValue());
        order.setPlannedDate(dtpPlannedDate.getDateTimeValue());
        order.setOwner(owner);
        order.setSupplier(supplier);
        order.setCustomer(customer);
        order.setConsignee(consignee);
        order.setPartner(partner);
        order.setRetailWarehouse(retailWarehouse);
        order.setSalePoint(cbSalePoint.getValue());
        order.setStaticRoute(staticRoute);
        order.setContract(cbContract.getValue());
        order.setDeliveryType(cbDeliveryType.getValue());
        order.setQuality(cbQuality.getValue());
        if (taComment.getText() != null && !taComment.getText().trim().equals("")) {
            order.setComments(taComment.getText().trim());
        } else {
            order.setComments(null);
        }
        if (operationType == DocOrderType.OPERATION_TYPE_EXPENSE) {
            if (tfShipAddress.getText() != null && !tfShipAddress.getText().trim().equals("")) {
                order.setShipAddress(tfShipAddress.getText().trim());
            }
            else {
                order.setShipAddress(null);
            }
            order.setRegionType(cbRegionType.getValue());
            order.setDocOrderOperation(cbDocOrderOperation.getValue());
        }
        // The expense code and its create date are kept only for type 7 and cleared for every
        // other type, so switching away from type 7 drops them on save.
        if (order.getType() != null && order.getType().getId().equals("7")) {
            order.setDocOrderExpenseCode(tfDocOrderExpenseCode.getText());
            order.setDocOrderExpenseCreateDate(dtpDocOrderExpenseCreateDate.getDateTimeValue());
        }
        else {
            order.setDocOrderExpenseCode(null);
            order.setDocOrderExpenseCreateDate(null);
        }

    }
    /**
     * Runs the checks in a fixed order and stops at the first failure. Each failure shows an error
     * naming the empty field and, where a control exists, focuses it. Only when every check passes
     * is the form written into the order and true returned.
     */
    private boolean doPresaveDocOrder(DocOrder order) {

        if(tfCode.getText() == null || tfCode.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.code"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,  msg, ButtonType.OK);
            alert.showAndWait();
            tfCode.requestFocus();
            return false;
        }

        if(cbType.getValue() == null || cbType.getValue().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.type"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,  msg, ButtonType.OK);
            alert.showAndWait();
            cbType.requestFocus();
            return false;
        }

        if(cbWarehouse.getValue() == null || cbWarehouse.getValue().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.warehouse"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,  msg, ButtonType.OK);
            alert.showAndWait();
            cbWarehouse.requestFocus();
            return false;
        }

        // cbType.getValue() is non-null here because the type check above returned otherwise. Type
        // 10 is the only type whose planned date may be empty.
        String typeId = cbType.getValue().getId();
        if (!typeId.equals("10") && dtpPlannedDate.getDateTimeValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), lPlannedDate.getText());
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            dtpPlannedDate.requestFocus();
            return false;
        }

        // A customer is required for expense orders of any type but 6, and for type 3 under either
        // operation. For example, expense type 2 without a customer fails here, while expense type
        // 6 goes on to the recipient check below.
        if ((operationType == DocOrderType.OPERATION_TYPE_EXPENSE && !typeId.equals("6")) || typeId.equals("3")) {
            if (customer == null) {
                String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.customer"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                return false;
            }
        }

        // For types 5 and 6 the counterpart is a retail warehouse when version params report
        // retail warehouses, and an inner warehouse otherwise. Expense type 6 needs it as
        // recipient, and income type 5 needs it as supplier.
        if (typeId.equals("6") || typeId.equals("5")) {
            if (VersionParams.getInstance().getRetailWarehousesExists() != null  && VersionParams.getInstance().getRetailWarehousesExists()) {
                if (operationType == DocOrderType.OPERATION_TYPE_EXPENSE && typeId.equals("6") && retailWarehouse == null) {
                    String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.recipient"));
                    AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                    alert.showAndWait();
                    return false;
                }
                if (operationType == DocOrderType.OPERATION_TYPE_INCOME && typeId.equals("5") && retailWarehouse == null) {
                    String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.supplier"));
                    AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                    alert.showAndWait();
                    return false;
                }
            }
            else {
                if (operationType == DocOrderType.OPERATION_TYPE_EXPENSE && typeId.equals("6") && cbInnerWarehouse.getValue() == null) {
                    String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.recipient"));
                    AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                    alert.showAndWait();
                    return false;
                }
                if (operationType == DocOrderType.OPERATION_TYPE_INCOME && typeId.equals("5") && cbInnerWarehouse.getValue() == null) {
                    String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.supplier"));
                    AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                    alert.showAndWait();
                    return false;
                }
            }
        }
        else {
            // For all other types: an expense order of type 2 needs a sale point when sale points
            // exist, and an income order needs a supplier unless it is type 3, whose supplier
            // field holds the consignee.
            if (VersionParams.getInstance().getSalePointsExists() != null && VersionParams.getInstance().getSalePointsExists()
                    && operationType == DocOrderType.OPERATION_TYPE_EXPENSE && typeId.equals("2") && cbSalePoint.getValue() == null) {
                String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.recipient"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                return false;
            }
            if (operationType == DocOrderType.OPERATION_TYPE_INCOME && !typeId.equals("3") && supplier == null) {
                String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.supplier"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                return false;
            }
        }

        if (cbType.getValue().getId().equals("7")) {
            if(tfDocOrderExpenseCode.getText() == null || tfDocOrderExpenseCode.getText().trim().equals("")) {
                String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.docorderexpensecode"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,  msg, ButtonType.OK);
                alert.showAndWait();
                tfDocOrderExpenseCode.requestFocus();
                return false;
            }
            if(dtpDocOrderExpenseCreateDate.getDateTimeValue() == null) {
                String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.docorderexpensecreatedate"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,  msg, ButtonType.OK);
                alert.showAndWait();
                dtpDocOrderExpenseCreateDate.requestFocus();
                return false;
            }
        }

        // The item check comes last, after every header field has passed.
        if (!checkItems()) {
            return false;
        }

        setDocOrderValues(order);
        return true;
    }

    /**
     * Sets CANCEL as the dialog result before closing; if the user declines to discard changes,
     * the dialog stays open.
     */
    @Override
    public void handleClose() {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }
    /**
     * Synchronized on this, like the latch swap in the load methods, so a count-down always
     * reaches the latch that is current at that moment.
     */
    private synchronized void countDownRequests() {
        requestsToSent.countDown();
    }

    /**
     * Receives every successful reply. Control changes are posted with Platform.runLater, while
     * the latch, employee and docOrder are updated directly. The save branch returns early;
     * otherwise the closing block checks whether startup is complete.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {

        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            Platform.runLater(() -> {
                for (int i=0; i<affiliateList.size(); i++) {
                    cbAffiliate.getItems().add(affiliateList.get(i));
                }
                // A lone affiliate is selected automatically, which makes the affiliate listener
                // request its warehouses.
                if (affiliateList.size() == 1)
                    cbAffiliate.getSelectionModel().select(affiliateList.get(0));
                logger.debug("Affiliates loaded...DocOrderEditController");
            });
            countDownRequests();
        }

        // Only warehouses with isWms true go into cbWarehouse; the others belong to the
        // inner-warehouse list. Before initialization, the order's stored warehouse is selected;
        // afterwards, a single entry is selected automatically.
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            Platform.runLater(() -> {
                cbWarehouse.getItems().clear();
                for (int i=0; i<warehouseList.size(); i++) {
                    if (warehouseList.get(i).isWms())
                        cbWarehouse.getItems().add(warehouseList.get(i));
                }
                if (!initialized && docOrder != null && docOrder.getWarehouse() != null)
                    cbWarehouse.getSelectionModel().select(docOrder.getWarehouse());
                else if (cbWarehouse.getItems().size() == 1)
                    cbWarehouse.getSelectionModel().select(cbWarehouse.getItems().get(0));
            });
            logger.debug("Warehouses loaded...DocOrderEditController");
            countDownRequests();
        }

        // Inner warehouses are the complement: only entries with isWms false, selected the same
        // way as the main warehouse.
        if (reqKey.equals(REQ_INNERWAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            Platform.runLater(() -> {
                cbInnerWarehouse.getItems().clear();
                for (int i=0; i<warehouseList.size(); i++) {
                    if (!warehouseList.get(i).isWms()) {
                        cbInnerWarehouse.getItems().add(warehouseList.get(i));
                    }
                }
                if (!initialized && docOrder != null && docOrder.getInnerWarehouse() != null)
                    cbInnerWarehouse.getSelectionModel().select(docOrder.getInnerWarehouse());
                else if (cbInnerWarehouse.getItems().size() == 1)
                    cbInnerWarehouse.getSelectionModel().select(cbInnerWarehouse.getItems().get(0));
            });
            logger.debug("Warehouses loaded...DocOrderEditController");
            countDownRequests();
        }

        if (reqKey.equals(REQ_STORAGEAREA_WAREHOUSE_LIST)) {
            List<ClientStorageArea> storageAreaList = (List<ClientStorageArea>) resultInstance;
            Platform.runLater(() -> {
                cbArea.getItems().clear();
                for (int i=0; i<storageAreaList.size(); i++) {
                    cbArea.getItems().add(storageAreaList.get(i));
                }
                // The stored area is wrapped in ClientStorageArea so it has the same type as the
                // combo's items before being selected.
                if (!initialized && docOrder != null && docOrder.getStorageArea() != null) {
                    ClientStorageArea area = new ClientStorageArea(docOrder.getStorageArea());
                    cbArea.getSelectionModel().select(area);
                }
                else if (storageAreaList.size() == 1)
                    cbArea.getSelectionModel().select(storageAreaList.get(0));
            });
            logger.debug("StorageAreas loaded...DocOrderEditController");
            countDownRequests();
        }

        // Types are appended without clearing, since this list is requested only once per dialog.
        if (reqKey.equals(REQ_DOCORDER_TYPE_LIST)) {
            List<DocOrderType> typeList = (List<DocOrderType>) resultInstance;
            Platform.runLater(() -> {
                for (int i=0; i<typeList.size(); i++) {
                    cbType.getItems().add(typeList.get(i));
                }
            });
            logger.debug("Types loaded...DocOrderEditController");
            countDownRequests();
        }

        if (reqKey.equals(REQ_QUALITY_LIST)) {
            List<Quality> qualityList = (List<Quality>) resultInstance;
            Platform.runLater(() -> {
                for (int i=0; i<qualityList.size(); i++) {
                    cbQuality.getItems().add(qualityList.get(i));
                }
            });
            logger.debug("Qualities loaded...DocOrderEditController");
            countDownRequests();
        }

        // Also records the pickup delivery type for the type listener; if several entries are
        // pickup, the last one wins.
        if (reqKey.equals(REQ_DELIVERYTYPE_LIST)) {
            List<DeliveryType> deliveryTypeList = (List<DeliveryType>) resultInstance;
            Platform.runLater(() -> {
                for (int i=0; i<deliveryTypeList.size(); i++) {
                    cbDeliveryType.getItems().add(deliveryTypeList.get(i));
                    if (deliveryTypeList.get(i).isPickup()) {
                        pickupDeliveryType = deliveryTypeList.get(i);
                    }
                }
            });
            logger.debug("Delivery types loaded...DocOrderEditController");
            countDownRequests();
        }

        // Rebuilds the contract list and reselects the entry whose id matches the contract stored
        // on docOrder.
        if (reqKey.equals(REQ_COUNTERPARTY_CONTRACT_COUNTERPARTY_LIST)) {
            List<CounterpartyContract> contractList = (List<CounterpartyContract>) resultInstance;
            Platform.runLater(() -> {
                cbContract.getItems().clear();
                for (int i=0; i<contractList.size(); i++) {
                    cbContract.getItems().add(contractList.get(i));
                    if (docOrder.getContract() != null && docOrder.getContract().getId().equals(contractList.get(i).getId())) {
                        cbContract.getSelectionModel().select(contractList.get(i));
                    }
                }
            });
            logger.debug("Contracts loaded...DocOrderEditController");
        }
        // Rebuilds the sale point list and reselects the one stored on docOrder by id, which makes
        // the sale point listener show the order's saved ship address.
        if (reqKey.equals(REQ_PARTNER_SALEPOINT_LIST)) {
            List<SalePoint> salePointList = (List<SalePoint>) resultInstance;
            Platform.runLater(() -> {
                cbSalePoint.getItems().clear();
                for (int i=0; i<salePointList.size(); i++) {
                    cbSalePoint.getItems().add(salePointList.get(i));
                    if (docOrder.getSalePoint() != null && docOrder.getSalePoint().getId().equals(salePointList.get(i).getId())) {
                        cbSalePoint.getSelectionModel().select(salePointList.get(i));
                    }
                }
            });
            logger.debug("SalePoints loaded...DocOrderEditController");
        }

        // Keeps a counterparty only when exactly one is returned; zero or several leave employee
        // null, which turns off the type-10 customer prefill.
        if (reqKey.equals(REQ_COUNTERPARTY_EMPLOYEES)) {
            List<Counterparty> employees = (List<Counterparty>) resultInstance;
            if (employees.size() == 1) {
                employee = employees.get(0);
            }
            else {
                employee = null;
            }
            logger.debug("Counterparty employee loaded...DocOrderEditController");
            countDownRequests();
        }

        // Replaces the order passed in with the full server copy. The form is filled from it
        // later, when the latch reaches zero.
        if (reqKey.equals(REQ_GET_DOCORDER)) {
            docOrder = (DocOrder) resultInstance;
            logger.debug("DocOrder loaded...DocOrderEditController");
            countDownRequests();
        }

        // After a save, takes a new snapshot of docOrder, reports OK, and notifies the update
        // endpoint for the matching order list and for entities before closing. Returning here
        // keeps the save reply out of the startup check below.
        if (REQ_SAVE_DOCORDER.equals(reqKey)) {
            oldDocOrder = new DocOrder(docOrder);
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                if (operationType == DocOrderType.OPERATION_TYPE_INCOME)
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_income");
                else
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_expense");
                Session.getInstance().getUpdateClientEndpoint().sendMessage("entities");
                stage.close();
            });
            return;
        }

        // Startup completes once the latch count is zero and initialization has not yet run.
        // Several replies can pass this test, so the posted block checks initialized again on the
        // FX thread and runs its body only once.
        if (requestsToSent.getCount() <= 0  && !initialized) {
            try {
                requestsToSent.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Platform.runLater(() -> {
                if (!initialized) {
                    initialized = true;
                    logger.debug("initialized...DocOrderEditController");
                    // For an existing order, copies each stored value into the controls. The type
                    // is selected first, so the type listener's resets happen before owner,
                    // counterparties, retail warehouse and route are restored from docOrder below.
                    if (docOrder != null) {
                        stage.setMainTitleText(docOrder.toString());
                        tfCode.setText(docOrder.getCode());
                        cbType.getSelectionModel().select(docOrder.getType());
                        cbAffiliate.getSelectionModel().select(docOrder.getAffiliate());
                        cbWarehouse.getSelectionModel().select(docOrder.getWarehouse());
                        cbInnerWarehouse.getSelectionModel().select(docOrder.getInnerWarehouse());
                        if (docOrder.getStorageArea() != null) {
                            ClientStorageArea area = new ClientStorageArea(docOrder.getStorageArea());
                            cbArea.getSelectionModel().select(area);
                        }
                        dtpCreateDate.setDateTimeValue(docOrder.getCreateDate());
                        dtpPlannedDate.setDateTimeValue(docOrder.getPlannedDate());
                        owner = docOrder.getOwner();
                        tfOwner.setText(owner != null ? owner.getShortName() : "");
                        supplier = docOrder.getSupplier();
                        customer = docOrder.getCustomer();
                        consignee = docOrder.getConsignee();
                        partner = docOrder.getPartner();
                        retailWarehouse = docOrder.getRetailWarehouse();
                        // The supplier field is shared: it shows the retail warehouse name when
                        // one is set, the consignee for type 3, and the supplier otherwise.
                        if (retailWarehouse != null) {
                            tfSupplier.setText(retailWarehouse.getName());
                        }
                        else {
                            if (cbType.getValue().getId().equals("3"))
                                tfSupplier.setText(consignee != null ? consignee.getShortName() : "");
                            else
                                tfSupplier.setText(supplier != null ? supplier.getShortName() : "");
                        }
                        // Contracts belong to the supplier on income orders other than type 3, and
                        // to the customer on expense orders and type 3. The latch raise in
                        // loadContracts does not affect startup here, because initialized is
                        // already true.
                        if (operationType == DocOrderType.OPERATION_TYPE_INCOME && !docOrder.getType().getId().equals("3")) {
                            if (supplier != null) {
                                loadContracts(supplier.getId());
                            }
                        }

                        tfCustomer.setText(customer != null ? customer.getShortName() : "");
                        if (operationType == DocOrderType.OPERATION_TYPE_EXPENSE || docOrder.getType().getId().equals("3")) {
                            if (customer != null) {
                                loadContracts(customer.getId());
                            }
                        }

                        tfPartner.setText(partner != null ? partner.getShortName() : "");
                        if (operationType == DocOrderType.OPERATION_TYPE_EXPENSE) {
                            if (partner != null && (VersionParams.getInstance().getSalePointsExists() != null && VersionParams.getInstance().getSalePointsExists())) {
                                loadSalePoints(partner.getId());
                            }
                        }
                        tfRecipient.setText(docOrder.getRecipientName() != null ? docOrder.getRecipientName() : "");
                        staticRoute = docOrder.getStaticRoute();
                        tfRoute.setText(docOrder.getStaticRoute() != null ? docOrder.getStaticRoute().getName() : "");


                        cbDeliveryType.getSelectionModel().select(docOrder.getDeliveryType());
                        cbQuality.getSelectionModel().select(docOrder.getQuality());
                        taComment.setText(docOrder.getComments() != null ? docOrder.getComments() : "");
                        if (operationType == DocOrderType.OPERATION_TYPE_EXPENSE) {
                            cbRegionType.getSelectionModel().select(docOrder.getRegionType());
                            cbDocOrderOperation.getSelectionModel().select(docOrder.getDocOrderOperation());
                            tfShipAddress.setText(docOrder.getShipAddress() != null ? docOrder.getShipAddress() : "");

                        }
                        tfDocOrderExpenseCode.setText(docOrder.getDocOrderExpenseCode() != null ? docOrder.getDocOrderExpenseCode() : "");
                        dtpDocOrderExpenseCreateDate.setDateTimeValue(docOrder.getDocOrderExpenseCreateDate());

                        // The tables get new observable lists copied from the order's lists. Edits
                        // must therefore update both docOrder's list and the table's items, as
                        // editItem, editEntity and editTare do.
                        ObservableList<Entity> entities = FXCollections.observableArrayList(docOrder.getEntities());
                        tblEntities.setItems(entities);

                        ObservableList<OrderItem> items = FXCollections.observableArrayList(docOrder.getItems());
                        tblItems.setItems(items);

                        ObservableList<OrderTare> tare = FXCollections.observableArrayList(docOrder.getTare());
                        tblTare.setItems(tare);

                        // Run after the tables are filled, so entities referenced by loaded items
                        // start out marked as not deletable.
                        updateEntitiesSafeDelete();
                    }
                    else {
                        // A new order gets a random id, status NEW, the current time as its create
                        // date and the dialog's operation type; everything else stays empty until
                        // the user fills it.
                        docOrder =  new DocOrder();
                        docOrder.setId(UUID.randomUUID());
                        DocOrderStatus status = new DocOrderStatus();
                        status.setId("NEW");
                        docOrder.setStatus(status);
                        docOrder.setCreateDate(LocalDateTime.now());
                        dtpCreateDate.setDateTimeValue(docOrder.getCreateDate());
                        docOrder.setOperationType(operationType);
                    }
                    // The snapshot is taken after the form is filled, so canBeClosed compares
                    // later edits against the loaded state rather than against an empty order.
                    oldDocOrder = new DocOrder(docOrder);
                    tblItems.updateWidth(tblItems.getWidth());
                    tblItems.setCursor(Cursor.DEFAULT);
                    tblEntities.updateWidth(tblEntities.getWidth());
                    tblEntities.setCursor(Cursor.DEFAULT);
                    tblTare.updateWidth(tblTare.getWidth());
                    tblTare.setCursor(Cursor.DEFAULT);
                }
            });
            return;
        }
    }
    /**
     * Handles failures of any request, startup lookups included. It first tries to read the error
     * message as a JSON ServerResponse; if that fails, resp stays null and the exception's own
     * text is shown.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        }
        catch (JsonProcessingException | IllegalArgumentException e) {}
        String msg;
        // A server response with data formats its translated key with that data, falling back to
        // the plain translation if formatting throws.
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                }
                catch (Exception e) {
                    msg =  Translation.translate(resp.getMessageKey());
                }
            }
            else {
                msg =  Translation.translate(resp.getMessageKey());
            }
        }
        else {
            // With neither a localized nor a plain message, a generic translated text is used;
            // otherwise the localized message is preferred.
            if (error.getLocalizedMessage() == null && error.getMessage() == null )
                msg = Translation.translate("error.server.unknown");
            else
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }
        String finalMsg = msg;
        // The alert is shown on the FX thread, and Save is enabled again afterwards so a failed
        // post can be retried.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
            bnSave.setDisable(false);
        });
    }
    /**
     * Replaces the owner only when the dialog returns OK; cancelling keeps the current owner.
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
     * Requires a type, because what follows depends on it. For expense orders and type 3, the
     * customer's partner, if any, replaces the current partner, its sale points load when sale
     * points exist, and the customer's contracts are requested. On other income types the customer
     * is only stored.
     */
    public void handleCustomerChoice() {
        if (cbType.getValue() == null) {
            return;
        }
        CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(stage);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            customer = dlg.getSelectedCounterparty();
            tfCustomer.setText(customer.getShortName());
            if (operationType == DocOrderType.OPERATION_TYPE_EXPENSE || cbType.getValue().getId().equals("3")) {
                if (customer.getPartner() != null) {
                    partner = customer.getPartner();
                    tfPartner.setText(partner.getShortName());
                    if (VersionParams.getInstance().getSalePointsExists() != null && VersionParams.getInstance().getSalePointsExists()) {
                        loadSalePoints(partner.getId());
                    }
                }
                loadContracts(customer.getId());
            }
        }
    }
    /**
     * The supplier field holds different things by type: type 5 picks a retail warehouse and
     * clears supplier and contracts; type 3 picks the consignee, passing the customer to the
     * dialog when one is set; other types pick the supplier itself.
     */
    public void handleSupplierChoice() {
        if (cbType.getValue() == null) {
            return;
        }
        if (cbType.getValue().getId().equals("5")) {
            RetailWarehouseChoiceDialog dlg = new RetailWarehouseChoiceDialog(stage);
            dlg.showAndWait();
            if (ButtonType.OK.equals(dlg.getResult())) {
                retailWarehouse = dlg.getSelectedRetailWarehouse();
                supplier = null;
                tfSupplier.setText(retailWarehouse.getName());
                cbContract.getItems().clear();
            }
        }
        else {
            if (cbType.getValue().getId().equals("3")) {
                CounterpartyChoiceDialog dlg = null;
                if (customer == null) {
                    dlg  = new CounterpartyChoiceDialog(stage);
                }
                else {
                    dlg = new CounterpartyChoiceDialog(stage, customer);
                }
                dlg.showAndWait();
                if (ButtonType.OK.equals(dlg.getResult())) {
                    retailWarehouse = null;
                    consignee = dlg.getSelectedCounterparty();
                    tfSupplier.setText(consignee.getShortName());
                }
            }
            else {
                CounterpartyChoiceDialog dlg = new CounterpartyChoiceDialog(stage);
                dlg.showAndWait();
                if (ButtonType.OK.equals(dlg.getResult())) {
                    retailWarehouse = null;
                    supplier = dlg.getSelectedCounterparty();
                    tfSupplier.setText(supplier.getShortName());
                    // On income orders, the supplier's partner and contracts are loaded the way
                    // customer choice loads them for expense orders.
                    if (operationType == DocOrderType.OPERATION_TYPE_INCOME && !cbType.getValue().getId().equals("3")) {
                        if (supplier.getPartner() != null) {
                            partner = supplier.getPartner();
                            tfPartner.setText(partner.getShortName());
                            if (VersionParams.getInstance().getSalePointsExists() != null && VersionParams.getInstance().getSalePointsExists()) {
                                loadSalePoints(partner.getId());
                            }
                        }
                        loadContracts(supplier.getId());
                    }

                }
            }
        }
    }
    /**
     * Opens the dialog with the current partner. A new partner reloads sale points only on expense
     * orders with sale points enabled, and the customer is left unchanged.
     */
    @FXML
    public void handlePartnerChoice(ActionEvent actionEvent) {
        PartnerChoiceDialog dlg = new PartnerChoiceDialog(stage, partner);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            partner = dlg.getSelectedPartner();
            tfPartner.setText(partner.getShortName());
            if (operationType == DocOrderType.OPERATION_TYPE_EXPENSE  && (VersionParams.getInstance().getSalePointsExists() != null && VersionParams.getInstance().getSalePointsExists()))
                loadSalePoints(partner.getId());
        }
    }

    /**
     * Types 5 and 6 pick a retail warehouse, which also supplies the route and ship address. Other
     * types pick a consignee, which supplies the route but leaves the ship address alone. Each
     * branch clears the other kind of recipient, so only one is saved.
     */
    public void handleRecipientChoice() {
        if (cbType.getValue() == null) {
            return;
        }
        if (cbType.getValue().getId().equals("6") || cbType.getValue().getId().equals("5")) {
            RetailWarehouseChoiceDialog dlg = new RetailWarehouseChoiceDialog(stage);
            dlg.showAndWait();
            if (ButtonType.OK.equals(dlg.getResult())) {
                retailWarehouse = dlg.getSelectedRetailWarehouse();
                consignee = null;
                tfRecipient.setText(retailWarehouse.getName());
                staticRoute = retailWarehouse.getStaticRoute();
                tfRoute.setText(staticRoute != null ?  staticRoute.getName(): "");
                tfShipAddress.setText(retailWarehouse.getAddress() != null ? retailWarehouse.getAddress() : "");
            }
        }
        else {
            CounterpartyChoiceDialog dlg = null;
            if (customer == null) {
                dlg  = new CounterpartyChoiceDialog(stage);
            }
            else {
                dlg = new CounterpartyChoiceDialog(stage, customer);
            }
            dlg.showAndWait();
            if (ButtonType.OK.equals(dlg.getResult())) {
                retailWarehouse = null;
                consignee = dlg.getSelectedCounterparty();
                tfRecipient.setText(consignee.getShortName());
                staticRoute = consignee.getStaticRoute();
                tfRoute.setText(staticRoute != null ? staticRoute.getName() : "");
            }
        }
    }
    /**
     * Replaces the route only on OK; recipient choice can also overwrite it later with the
     * recipient's own route.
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
     * Imported orders lock the fields that came from import whatever allow is. Otherwise those
     * fields follow allow, with choice buttons shown only for fields the operation type uses. The
     * controls after the branch, Save included, always follow allow.
     */
    @Override
    public void setAllowEdition(boolean allow) {
        if (docOrder != null && docOrder.isImported()) {
            tfCode.setDisable(true);
            cbAffiliate.setDisable(true);
            cbWarehouse.setDisable(true);
            cbInnerWarehouse.setDisable(true);
            cbArea.setDisable(true);
            dtpCreateDate.setDisable(true);
            dtpPlannedDate.setDisable(true);
            cbContract.setDisable(true);
            tfDocOrderExpenseCode.setDisable(true);
            dtpDocOrderExpenseCreateDate.setDisable(true);

            bnOwnerChoice.setVisible(false);
            bnCustomerChoice.setVisible(false);
            bnSupplierChoice.setVisible(false);

            bnPartnerChoice.setVisible(false);

            cbSalePoint.setDisable(true);

            bnRecipientChoice.setVisible(false);

            bnRouteChoice.setVisible(false);

            bnAddItem.setVisible(false);

            bnAddEntity.setVisible(false);
            bnAddTare.setVisible(false);
        }
        else {
            tfCode.setDisable(!allow);
            cbAffiliate.setDisable(!allow);
            cbWarehouse.setDisable(!allow);
            cbInnerWarehouse.setDisable(!allow);
            cbArea.setDisable(!allow);
            dtpCreateDate.setDisable(!allow);
            dtpPlannedDate.setDisable(!allow);
            cbContract.setDisable(!allow);
            tfDocOrderExpenseCode.setDisable(!allow);
            dtpDocOrderExpenseCreateDate.setDisable(!allow);

            if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
                bnOwnerChoice.setVisible(allow);
                bnSupplierChoice.setVisible(allow);
            }
            else {
                // With sale points enabled, the recipient is chosen through cbSalePoint, so the
                // recipient button stays hidden.
                if (VersionParams.getInstance().getSalePointsExists() == null || !VersionParams.getInstance().getSalePointsExists()) {
                    bnRecipientChoice.setVisible(allow);
                }
                bnRouteChoice.setVisible(allow);
            }

            cbSalePoint.setDisable(!allow);

            bnCustomerChoice.setVisible(allow);

            bnPartnerChoice.setVisible(allow);

            bnAddItem.setVisible(allow);

            bnAddEntity.setVisible(allow);
            bnAddTare.setVisible(allow);
        }
        cbType.setDisable(!allow);
        cbDeliveryType.setDisable(!allow);
        cbQuality.setDisable(!allow);
        taComment.setDisable(!allow);
        tfShipAddress.setDisable(!allow);
        cbRegionType.setDisable(!allow);
        cbDocOrderOperation.setDisable(!allow);

        bnSave.setVisible(allow);
    }

    /**
     * Marks each entity deletable only when no order item refers to it by id. For example, with
     * entities A and B and one item on A, A is marked not deletable and B deletable. Does nothing
     * when the order has no entity list.
     */
    private void updateEntitiesSafeDelete() {
        if (docOrder.getEntities() == null) {
            return;
        }
        for (Entity e : docOrder.getEntities()) {
            boolean find = false;
            for (OrderItem item : docOrder.getItems()) {
                if (item.getEntity() != null && item.getEntity().getId().equals(e.getId())) {
                    find = true;
                    break;
                }
            }
            e.setSafeToDelete(!find);
        }
    }

    /**
     * With no entities on the order, items need none and the check passes. Once any entity exists,
     * every item must reference one, and the first item without one fails with an error.
     */
    private boolean checkItems() {
        if (docOrder.getEntities() == null || docOrder.getEntities().size() == 0) {
            return true;
        }
        for (OrderItem item : docOrder.getItems()) {
            if (item.getEntity() == null) {
                String msg =  Translation.translate("error.orderitem.entity.empty");
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                return false;
            }
        }
        return true;
    }

    /**
     * Numbers table rows from 1 in display order. It is called after each add or remove, so
     * removing the second of three rows renumbers the last row to 2.
     */
    private void updateItemsRowNum() {
        for (int i=1; i<=tblItems.getItems().size(); i++ ){
            tblItems.getItems().get(i-1).setRowNum(i);
        }
    }

    /**
     * Opens the income or expense item dialog, read-only when editing is not allowed or the order
     * is imported; the income dialog also gets the order's entities. Returns at once while
     * docOrder is still null, that is before a new order is built.
     */
    private void editItem(Window window, OrderItem item) {
        if (docOrder == null) {
            return;
        }
        OrderItem oi = null;
        boolean newObject = item == null;
        if (operationType == DocOrderType.OPERATION_TYPE_INCOME) {
            OrderItemEditDialog dlg = new OrderItemEditDialog(window, item, docOrder.getItems(), docOrder.getEntities(), operationType, !permissionToEdit || docOrder.isImported());
            dlg.showAndWait();
            if (dlg.getResult() == ButtonType.OK) {
                oi = dlg.getItem();
            }
        }
        else {
            OrderItemExpenseEditDialog dlg = new OrderItemExpenseEditDialog(window, item, docOrder.getItems(), !permissionToEdit || docOrder.isImported());
            dlg.showAndWait();
            if (dlg.getResult() == ButtonType.OK) {
                oi = dlg.getItem();
            }
        }
        if (oi == null) {
            return;
        }
        // An existing item is matched by id in docOrder's list; a new item is appended to both
        // that list and the table. Afterwards rows are renumbered and entity deletability
        // recomputed, since the item may have changed which entity it uses.
        if (!newObject) {
            for (int i=0; i<docOrder.getItems().size(); i++) {
                if (docOrder.getItems().get(i).getId().equals(oi.getId())) {
                    docOrder.getItems().set(i, oi);
                    break;
                }
            }
        }
        else {
            docOrder.getItems().add(oi);
            tblItems.getItems().add(oi);
        }
        updateItemsRowNum();
        updateEntitiesSafeDelete();
        tblItems.refresh();
        tblEntities.refresh();
        tblItems.setCursor(Cursor.DEFAULT);
    }

    /**
     * After a YES confirmation, removes the item by id from docOrder and by equality from the
     * table. Then it renumbers rows and recomputes which entities are deletable, since this item
     * may have been an entity's last reference.
     */
    private void removeItem(Window window, OrderItem item) {
        AlertDialog dlg = new AlertDialog(window, Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), item.getProductName() != null ? item.getProductName() : ""),
                ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();
        if (!dlg.getResult().equals(ButtonType.YES)) {
            return;
        }
        for (int i=0; i<docOrder.getItems().size(); i++) {
            if (docOrder.getItems().get(i).getId().equals(item.getId())) {
                docOrder.getItems().remove(i);
                tblItems.getItems().remove(item);
                updateItemsRowNum();
                updateEntitiesSafeDelete();
                tblItems.refresh();
                tblEntities.refresh();
                break;
            }
        }
    }

    /**
     * Unlike items, whether the entity is new comes from the dialog's isNewObjectCreated rather
     * than from a null argument. The cursor is reset whether or not the dialog was confirmed.
     */
    private void editEntity(Window window, Entity entity) {
        if (docOrder == null) {
            return;
        }
        DocOrderEntityEditDialog dlg = new DocOrderEntityEditDialog(window, entity, docOrder.getEntities(), !permissionToEdit || docOrder.isImported());
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            Entity e = dlg.getEntity();
            if (!dlg.isNewObjectCreated()) {
                for (int i=0; i<docOrder.getEntities().size(); i++){
                    if (docOrder.getEntities().get(i).getId().equals(e.getId())) {
                        docOrder.getEntities().set(i, e);
                        break;
                    }
                }
            }
            else {
                docOrder.getEntities().add(e);
                tblEntities.getItems().add(e);
            }
            tblEntities.refresh();
        }
        tblEntities.setCursor(Cursor.DEFAULT);
    }
    /**
     * Confirms with the entity code, or an empty string if it has none, then removes the entity by
     * id from docOrder and from the table's items.
     */
    private void removeEntity(Window window, Entity entity) {
        AlertDialog dlg = new AlertDialog(window, Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), entity.getCode() != null ? entity.getCode() : ""),
                ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();
        if (!dlg.getResult().equals(ButtonType.YES))
            return;
        for (int i=0; i<docOrder.getEntities().size(); i++) {
            if (docOrder.getEntities().get(i).getId().equals(entity.getId())) {
                docOrder.getEntities().remove(i);
                tblEntities.getItems().remove(entity);
                tblEntities.refresh();
                break;
            }
        }
    }
    public void handleAddEntity(ActionEvent actionEvent) {
        editEntity(stage, null);
    }
    /**
     * Writes the entity table to a new temporary .xlsx file and opens it with the desktop's
     * default application; IO failures are rethrown unchecked.
     */
    public void handleExportEntity(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("EntitiesList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblEntities);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A null item tells editItem to create a new one.
     */
    public void handleAddItem(ActionEvent actionEvent) {
        editItem(stage, null);
    }
    /**
     * Same export as for entities, using the items table.
     */
    public void handleExportItem(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("ItemsList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblItems);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Numbers tare rows from 1 in display order, after each add or remove.
     */
    private void updateTareRowNum() {
        for (int i=1; i<=tblTare.getItems().size(); i++ ){
            tblTare.getItems().get(i-1).setRowNum(i);
        }
    }

    /**
     * Same flow as editItem: a null tare means a new row appended to both docOrder and the table,
     * and an existing one is replaced by id. Tare has no entity links, so only row numbers are
     * refreshed.
     */
    private void editTare(Window window, OrderTare tare) {
        if (docOrder == null) {
            return;
        }
        OrderTare ot = null;
        boolean newObject = tare == null;
        DocOrderTareEditDialog dlg = new DocOrderTareEditDialog(window, tare, docOrder.getTare(), !permissionToEdit || docOrder.isImported());
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            ot = dlg.getOrderTare();
        }
        if (ot == null) {
            return;
        }
        if (!newObject) {
            for (int i=0; i<docOrder.getTare().size(); i++) {
                if (docOrder.getTare().get(i).getId().equals(ot.getId())) {
                    docOrder.getTare().set(i, ot);
                    break;
                }
            }
        }
        else {
            docOrder.getTare().add(ot);
            tblTare.getItems().add(ot);
        }
        updateTareRowNum();
        tblTare.refresh();
        tblTare.setCursor(Cursor.DEFAULT);
    }

    /**
     * The confirmation text uses the tare type's toString, so the tare must have a type. Removal
     * then goes by id from docOrder and by equality from the table.
     */
    private void removeTare(Window window, OrderTare tare) {
        AlertDialog dlg = new AlertDialog(window, Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), tare.getTareType().toString()),
                ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();
        if (!dlg.getResult().equals(ButtonType.YES)) {
            return;
        }
        for (int i=0; i<docOrder.getTare().size(); i++) {
            if (docOrder.getTare().get(i).getId().equals(tare.getId())) {
                docOrder.getTare().remove(i);
                tblTare.getItems().remove(tare);
                updateTareRowNum();
                tblTare.refresh();
                break;
            }
        }
    }

    /**
     * A null tare tells editTare to create a new one.
     */
    public void handleAddTare(ActionEvent actionEvent) {
        editTare(stage, null);
    }
    /**
     * Same export as for entities, using the tare table.
     */
    public void handleExportTare(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("TareList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblTare);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Dispatches by runtime class from any of the three tables. The instanceof tests are
     * independent, and a null object is ignored.
     */
    @Override
    public void editObject(Object object) {
        if (object == null) {
            return;
        }
        if (object instanceof Entity) {
            editEntity(stage,(Entity) object);
        }
        if (object instanceof OrderItem) {
            editItem(stage,(OrderItem) object);
        }
        if (object instanceof OrderTare) {
            editTare(stage,(OrderTare) object);
        }
    }
    /**
     * Same dispatch as editObject, for removal after confirmation.
     */
    @Override
    public void removeObject(Object object) {
        if (object == null) {
            return;
        }
        if (object instanceof Entity) {
            removeEntity(stage,(Entity) object);
        }
        if (object instanceof OrderItem) {
            removeItem(stage,(OrderItem) object);
        }
        if (object instanceof OrderTare) {
            removeTare(stage,(OrderTare) object);
        }
    }
    /**
     * Only double or later clicks outside the header act. With no row selected, the item is null,
     * which editItem treats as adding a new item.
     */
    public void handleItemsTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) {
            return;
        }
        if (tblItems.checkMouseEventOnHeader(ev)) {
            return;
        }
        OrderItem item = tblItems.getSelectionModel().getSelectedItem();
        editItem(stage, item);
    }

    /**
     * Same rule as for items. A null selection reaches the entity dialog as null, and the dialog
     * then reports whether it created a new entity.
     */
    public void handleEntitiesTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) {
            return;
        }
        if (tblEntities.checkMouseEventOnHeader(ev)) {
            return;
        }
        Entity entity = tblEntities.getSelectionModel().getSelectedItem();
        editEntity(stage, entity);
    }

    /**
     * Same rule as for items; with no row selected, editTare adds a new tare.
     */
    public void handleTareTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) {
            return;
        }
        if (tblTare.checkMouseEventOnHeader(ev)) {
            return;
        }
        OrderTare tare = tblTare.getSelectionModel().getSelectedItem();
        editTare(stage, tare);
    }



}
