/*
 * Runs a JavaFX dialog that shows a correction of a document-order invoice and lets the user post
 * per-place quantity corrections for its items and tare. The caller must call
 * setCorrectionDocOrderInvoice, setOperationType and setAllowCorrection before init, because init
 * reads all three. Selecting an item or tare row fills its correction history and matching
 * confirmed pick-list rows. It then requests stock remainders at those places, and picking a
 * remainder bounds a spinner that handleCorrectItem or handleCorrectTare turns into a posted
 * correction. Every server reply comes back through responseDone or responseError, routed by a
 * request-key string, and all UI changes from replies go through Platform.runLater.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.Correction;
import com.ralderia.wms.common.model.CorrectionDocOrderInvoice;
import com.ralderia.wms.common.model.CorrectionItem;
import com.ralderia.wms.common.model.CorrectionStatus;
import com.ralderia.wms.common.model.CorrectionTare;
import com.ralderia.wms.common.model.CorrectionType;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.common.model.Partner;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.PickListItemStatus;
import com.ralderia.wms.common.model.PickListItemType;
import com.ralderia.wms.common.model.PickListTareItem;
import com.ralderia.wms.common.model.RetailWarehouse;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StoragePlace;
import com.ralderia.wms.common.model.TareCorrection;
import com.ralderia.wms.common.model.TarePlace;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.CancelCorrectionItemRequest;
import com.ralderia.wms.wmsclient.net.request.CancelCorrectionTareRequest;
import com.ralderia.wms.wmsclient.net.request.ConfirmCorrectionDocOrderInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.GetCorrectionDocOrderInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderInvoicePlaceListRequest;
import com.ralderia.wms.wmsclient.net.request.GetPickListItemsForInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.GetPickListTareItemsForInvoiceStatusRequest;
import com.ralderia.wms.wmsclient.net.request.PostCorrectionForDocOrderInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.PostEntityItemsListRequest;
import com.ralderia.wms.wmsclient.net.request.PostTareCorrectionForDocOrderInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.PostTarePlaceListRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DateTimePicker;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the FXML controller, as the callback for every request it sends, and as the ModelTable
 * controller for every table it initialises, so each of those roles reaches the code below.
 */
public class CorrectionDocorderinvoiceCorrectionController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {

    /**
     * Request keys are handed to each request and compared in responseDone and responseError to
     * route the reply, so every key must differ from the others.
     */
    private static final String REQ_PICKLISTITEM_CONFIRM_INVOICE_LIST = "pick_list_item_confirm_invoice";
    private static final String REQ_PICKLISTTAREITEM_CONFIRM_INVOICE_LIST = "pick_list_tare_item_invoice";
    private static final String REQ_INVOICE_PLACE_LIST = "invoice_place_list";
    private final static String REQ_GET_CORRECTION_DOCORDER_INVOICE = "get_correction_docorder_invoice";
    private final static String REQ_CONFIRM_CORRECTION_DOCORDER_INVOICE = "correction_docorder_invoice_confirm";
    private final static String REQ_CANCEL_CORRECTION_ITEM= "correction_item_cancel";
    private final static String REQ_CANCEL_CORRECTION_TARE= "correction_tare_cancel";
    private final static String REQ_ENTITYITEM_FILTERED_LIST = "entityitem_filtered_list";
    private final static String REQ_TAREPLACE_FILTERED_LIST = "tareplace_filtered_list";
    private final static String REQ_CORRECTION_SAVE = "correction_save";
    private final static String REQ_TARECORRECTION_SAVE = "tarecorrection_save";

    private final Logger logger = LoggerFactory.getLogger(CorrectionDocorderinvoiceCorrectionController.class);

    /**
     * Loaded in init only for the income operation type, and init then reads its model name for
     * the WRITE permission check.
     */
    private ModelMetaData modelMetaData;

    @FXML
    public TextFieldLimited tfInvoiceCode;
    @FXML
    public TextFieldLimited tfCode;
    @FXML
    private TextField tfType;
    @FXML
    private TextField tfAffiliate;
    @FXML
    private TextField tfWarehouse;
    @FXML
    private TextField tfArea;
    @FXML
    private DateTimePicker dtpCreateDate;
    @FXML
    private DateTimePicker dtpPlannedDate;
    @FXML
    private DateTimePicker dtpFinishDate;
    @FXML
    private DateTimePicker dtpCorrectionDate;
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
    private TextField tfPartner;
    @FXML
    private TextField tfDeliveryType;
    @FXML
    private TextField tfQuality;
    @FXML
    private TextField tfContract;
    @FXML
    private TextArea taComment;
    @FXML
    private Label lDocOrderExpenseCode;
    @FXML
    private TextFieldLimited tfDocOrderExpenseCode;
    @FXML
    private Label lDocOrderExpenseCreateDate;
    @FXML
    private DateTimePicker dtpDocOrderExpenseCreateDate;

    /**
     * Filled from the document order by setDocOrderInvoiceParams, then used to fill the owner,
     * supplier, customer and partner text fields.
     */
    private Counterparty owner;
    private Counterparty supplier;
    private Counterparty customer;
    private Counterparty consignee;
    private Partner partner;
    private RetailWarehouse retailWarehouse;

    /**
     * Not injected by FXML: init looks the income tables up in the scene by the ids "#tblItems"
     * and "#tblTare" and casts them.
     */
    private ModelTable<CorrectionItem> tblItemsIncome;
    private ModelTable<CorrectionTare> tblTareIncome;

    private ModelTable<CorrectionItem> tblItemsExpense;
    private ModelTable<CorrectionTare> tblTareExpense;
    
    @FXML
    private ModelTable<PickListItem> tblPickListItems;
    @FXML
    private ModelTable<PickListTareItem> tblPickListTareItems;

    @FXML
    private ModelTable<Correction> tblCorrections;
    @FXML
    private ModelTable<TareCorrection> tblTareCorrections;

    @FXML
    private ModelTable<EntityItem> tblEntityItems;
    @FXML
    private ModelTable<TarePlace> tblTarePlaces;

    @FXML
    Button bnCorrectItem;
    @FXML
    Button bnCorrectTare;
    @FXML
    Button bnCancelItem;
    @FXML
    Button bnCancelTare;

    @FXML
    private Label lProductQuantity;
    /**
     * The double spinner serves unit types 2 and 3, and spIntQuantity serves any other unit or a
     * product with no unit; only one of them is made visible at a time.
     */
    @FXML
    public DoubleSpinner spQuantity;
    @FXML
    private IntegerSpinner spIntQuantity;
    @FXML
    private Label lTareQuantity;
    @FXML
    private IntegerSpinner spTareQuantity;

    @FXML
    private Tab tabItems;
    @FXML
    private TabPane tabPane;

    @FXML
    public Button bnSave;

    private AbstractEditDialog stage;

    /**
     * Holds the current correction; responseDone replaces it on each refresh through the setter,
     * which also derives docOrderInvoice and docOrder from it.
     */
    private CorrectionDocOrderInvoice correctionDocOrderInvoice;
    private DocOrder docOrder;
    private DocOrderInvoice docOrderInvoice;
    /**
     * Compared with DocOrderType.OPERATION_TYPE_INCOME throughout to choose between the income and
     * expense tables.
     */
    private int operationType;

    /**
     * When false, init hides only the correct buttons and spinners; the cancel buttons stay under
     * the permission rule.
     */
    private boolean allowCorrection;

    /**
     * Lower limits set by the remainder selection listeners. The spinner factories keep a floor of
     * 0, so these limits are enforced only by the min-error checks in handleCorrectItem and
     * handleCorrectTare.
     */
    private Integer integerMinValue;
    private Double doubleMinValue;
    private Integer tareMinValue;

    /**
     * A snapshot of the remainder selections and spinner values, taken when a refreshed correction
     * arrives. The filtered-list replies put them back after the remainder tables reload.
     */
    private EntityItem currentEntityItem;
    private TarePlace currentTarePlace;
    private Integer tareValue;
    private Integer intValue;
    private Double doubleValue;

    private List<Assignment> assignmentList = new ArrayList<>();

    /**
     * Confirmed pick-list rows of type RECEPTION or REPLENISHMENT, filled by the pick-list
     * replies. Each selection filters them by product or tare type and by quality.
     */
    private List<PickListItem> placementPickListItemList = new ArrayList<>();
    private List<PickListTareItem> placementPickListTareItemList = new ArrayList<>();

    /**
     * Places of the invoice from the place-list reply; loadPickListItems turns them into the
     * placeIds filter for stock remainders.
     */
    private List<StoragePlace> placeList = new ArrayList<>();

    /**
     * Created with a count of 3 just before the three invoice-level requests go out; the pick-list
     * item reply and the tare item reply each count it down.
     */
    private CountDownLatch requestsToSent;

    private Employee currEmployee;
    /**
     * Computed once in init; when false, the selection listeners leave the correct and cancel
     * buttons disabled whatever the row status.
     */
    private boolean permissionToEdit;

    private boolean initialized = false;

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * Asks the server for the current state of this correction by id. The
     * REQ_GET_CORRECTION_DOCORDER_INVOICE branch of responseDone rebuilds the tables and keeps the
     * user's selections, so this needs a non-null correction.
     */
    public void refreshContent()  {
        GetCorrectionDocOrderInvoiceRequest req = new GetCorrectionDocOrderInvoiceRequest(correctionDocOrderInvoice.getId(), this, REQ_GET_CORRECTION_DOCORDER_INVOICE);
        req.makeRequest();
    }

    /**
     * With null, builds an empty DocOrderInvoice and takes its document order;
     * setDocOrderInvoiceParams then returns early if either of them is null. A non-null correction
     * must carry an invoice, because getInvoice() is dereferenced.
     */
    public void setCorrectionDocOrderInvoice(CorrectionDocOrderInvoice correctionDocOrderInvoice) {
        this.correctionDocOrderInvoice = correctionDocOrderInvoice;
        if (correctionDocOrderInvoice!=null) {
            this.docOrderInvoice = correctionDocOrderInvoice.getInvoice();
            this.docOrder = correctionDocOrderInvoice.getInvoice().getDocOrder();
        } else {
            this.docOrderInvoice = new DocOrderInvoice();
            this.docOrder = this.docOrderInvoice.getDocOrder();
        }
    }

    public void setOperationType(int type) {
        this.operationType = type;
    }

    public void setAllowCorrection(boolean allowCorrection) {
        this.allowCorrection = allowCorrection;
    }

    /**
     * Wires tables, visibility and listeners for the dialog. It reads the correction's status at
     * once, so the correction must be set and non-null, and the stage's scene must exist for the
     * table lookups.
     */
    public void init(AbstractEditDialog stage) {

        this.stage = stage;
        if (operationType==DocOrderType.OPERATION_TYPE_INCOME) {
            modelMetaData = ModelMetaDataCache.getInstance().get("correction_docorder_invoice_income");
        }

        currEmployee = Session.getInstance().getEmployee();
        permissionToEdit = false;
        // Editing is allowed only while the status is none of CANCEL, FINISH or REJECT and the
        // employee holds WRITE permission on the model; for example, a FINISH correction is
        // read-only even for a writer.
        if (!correctionDocOrderInvoice.getStatus().equals(CorrectionStatus.CANCEL) &&
                !correctionDocOrderInvoice.getStatus().equals(CorrectionStatus.FINISH) &&
                !correctionDocOrderInvoice.getStatus().equals(CorrectionStatus.REJECT) &&
                currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE))
            permissionToEdit = true;
        // Without edit rights, every correcting and cancelling control is hidden, not just
        // disabled.
        if (!permissionToEdit) {
            bnCorrectItem.setVisible(false);
            bnCorrectTare.setVisible(false);
            bnCancelItem.setVisible(false);
            bnCancelTare.setVisible(false);
            lProductQuantity.setVisible(false);
            spQuantity.setVisible(false);
            spIntQuantity.setVisible(false);
            lTareQuantity.setVisible(false);
            spTareQuantity.setVisible(false);
        }

        if (operationType==DocOrderType.OPERATION_TYPE_INCOME) {
            ModelMetaData metaData = ModelMetaDataCache.getInstance().get("correctionitem_income_view");
            // Cast unchecked from the node lookup; if the FXML has no node with this id, the
            // lookup yields null and the init call fails.
            tblItemsIncome = (ModelTable<CorrectionItem>)stage.getScene().lookup("#tblItems");
            tblItemsIncome.init(metaData, this);

            metaData = ModelMetaDataCache.getInstance().get("correctiontare_view");
            tblTareIncome = (ModelTable<CorrectionTare>)stage.getScene().lookup("#tblTare");
            tblTareIncome.init(metaData, this);
        }

        ModelMetaData metaData = ModelMetaDataCache.getInstance().get("picklistitem_history_short");
        // Both pick-list tables take their width from the corrections table, so they line up with
        // it.
        tblPickListItems.init(metaData, this, true);
        tblPickListItems.updateWidth(tblCorrections.getWidth());
        tblPickListItems.setCursor(Cursor.DEFAULT);

        metaData = ModelMetaDataCache.getInstance().get("picklisttareitem_history_short");
        tblPickListTareItems.init(metaData, this, true);
        tblPickListTareItems.updateWidth(tblCorrections.getWidth());
        tblPickListTareItems.setCursor(Cursor.DEFAULT);

        metaData = ModelMetaDataCache.getInstance().get("correction_view_short");
        tblCorrections.init(metaData, this, true);
        tblCorrections.updateWidth(tblCorrections.getWidth());
        tblCorrections.setCursor(Cursor.DEFAULT);

        metaData = ModelMetaDataCache.getInstance().get("tarecorrection_view_short");
        tblTareCorrections.init(metaData, this, true);
        tblTareCorrections.updateWidth(tblTareCorrections.getWidth());
        tblTareCorrections.setCursor(Cursor.DEFAULT);

        metaData = ModelMetaDataCache.getInstance().get("entityitem_remainders_selection_view_short");
        tblEntityItems.init(metaData, this, true);
        tblEntityItems.updateWidth(tblEntityItems.getWidth());
        tblEntityItems.setCursor(Cursor.DEFAULT);

        metaData = ModelMetaDataCache.getInstance().get("tareplace_short_storage");
        tblTarePlaces.init(metaData, this, true);
        tblTarePlaces.updateWidth(tblTarePlaces.getWidth());
        tblTarePlaces.setCursor(Cursor.DEFAULT);

        // Hides only the correction controls, so a user with edit rights can still cancel NEW rows
        // when correction is not allowed.
        if (!allowCorrection) {
            bnCorrectItem.setVisible(false);
            bnCorrectTare.setVisible(false);
            lProductQuantity.setVisible(false);
            spQuantity.setVisible(false);
            spIntQuantity.setVisible(false);
            lTareQuantity.setVisible(false);
            spTareQuantity.setVisible(false);
        }

        // Every action control starts disabled, and only a row selection in the listeners below
        // can enable it.
        bnCorrectItem.setDisable(true);
        bnCancelItem.setDisable(true);
        bnCorrectTare.setDisable(true);
        bnCancelTare.setDisable(true);
        spQuantity.setDisable(true);
        spIntQuantity.setDisable(true);
        spTareQuantity.setDisable(true);

        // Tracks the selected correction item: a cleared selection empties the dependent tables,
        // and otherwise the item's status decides the buttons and its corrections and pick-list
        // rows are loaded.
        tblItemsIncome.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue==null) {
                bnCorrectItem.setDisable(true);
                bnCancelItem.setDisable(true);
                tblCorrections.getItems().clear();
                tblPickListItems.getItems().clear();
                return;
            }

            if (permissionToEdit) {
                // Correcting is allowed for NEW or WORK rows, while cancelling is allowed only for
                // NEW; a WORK row can be corrected but not cancelled.
                bnCorrectItem.setDisable(!(newValue.getStatus().equals(CorrectionStatus.NEW) || newValue.getStatus().equals(CorrectionStatus.WORK)));
                bnCancelItem.setDisable(!(newValue.getStatus().equals(CorrectionStatus.NEW)));
            }

            List<Correction> corrections = newValue.getCorrections();
            ObservableList<Correction> rows = FXCollections.observableArrayList(corrections);
            // The table swap runs later on the FX thread. The selected correction's id is read
            // first so that the same correction can be reselected in the new row list, and
            // loadPickListItems then starts the remainder request.
            Platform.runLater(() -> {
                Correction selCorrection = tblCorrections.getSelectionModel().getSelectedItem();
                tblCorrections.getItems().clear();
                tblCorrections.setItems(rows);
                tblCorrections.refresh();
                if (selCorrection!=null) {
                    selectCorrectionById(selCorrection.getId());
                }
                loadPickListItems(newValue);
            });
        });

        // Same flow as the item listener, for tare rows: status picks the buttons, then the tare
        // corrections and pick-list tare rows are reloaded.
        tblTareIncome.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue==null) {
                bnCorrectTare.setDisable(true);
                bnCancelTare.setDisable(true);
                tblTareCorrections.getItems().clear();
                tblPickListTareItems.getItems().clear();
                return;
            }

            if (permissionToEdit) {
                bnCorrectTare.setDisable(!(newValue.getStatus().equals(CorrectionStatus.NEW) || newValue.getStatus().equals(CorrectionStatus.WORK)));
                bnCancelTare.setDisable(!(newValue.getStatus().equals(CorrectionStatus.NEW)));
            }

            List<TareCorrection> corrections = newValue.getCorrections();
            ObservableList<TareCorrection> rows = FXCollections.observableArrayList(corrections);
            Platform.runLater(() -> {
                TareCorrection selCorrection = tblTareCorrections.getSelectionModel().getSelectedItem();
                tblTareCorrections.getItems().clear();
                tblTareCorrections.setItems(rows);
                tblTareCorrections.refresh();
                if (selCorrection!=null) {
                    selectTareCorrectionById(selCorrection.getId());
                }
                loadPickListTareItems(newValue);
            });
        });

        // Sets up the quantity spinner for a chosen stock remainder. The remaining gap is the
        // item's difference minus what corrections already covered; for example, a difference of 5
        // with 2 corrected leaves 3 still to place.
        tblEntityItems.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            CorrectionItem correctionItem = tblItemsIncome.getSelectionModel().getSelectedItem();

            Double difference = correctionItem != null ? correctionItem.getDifference() - correctionItem.getCorrectionDifference() : 0.0;

            SpinnerValueFactory.DoubleSpinnerValueFactory doubleValueFactory = (SpinnerValueFactory.DoubleSpinnerValueFactory)spQuantity.getValueFactory();
            SpinnerValueFactory.IntegerSpinnerValueFactory inegerValueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory)spIntQuantity.getValueFactory();

            // Bounds are reset to 0..MAX on every selection, so limits from an earlier remainder
            // never carry over to the next one.
            inegerValueFactory.setMin(0);
            inegerValueFactory.setMax(Integer.MAX_VALUE);
            doubleValueFactory.setMin(0d);
            doubleValueFactory.setMax(Double.MAX_VALUE);
            integerMinValue = 0;
            doubleMinValue = 0d;

            // Nothing can be corrected when no remainder or item is selected, when the item is not
            // NEW or WORK, or when the remaining gap is within 1E-6 of zero; the spinners are then
            // zeroed and disabled.
            if (newValue==null ||
                    correctionItem==null ||
                    !(correctionItem.getStatus().equals(CorrectionStatus.NEW) || correctionItem.getStatus().equals(CorrectionStatus.WORK)) ||
                    Math.abs(difference)<1E-6) {
                bnCorrectItem.setDisable(true);
                spIntQuantity.setDisable(true);
                spIntQuantity.getValueFactory().setValue(0);
                spQuantity.setDisable(true);
                spQuantity.getValueFactory().setValue(0d);
                return;
            }

            // Enabling depends on edit rights as well, so without permission the spinners stay
            // disabled even for an eligible row.
            if (permissionToEdit) {
                bnCorrectItem.setDisable(false);
                spIntQuantity.setDisable(false);
                spQuantity.setDisable(false);
            }

            // unit types 2 (weight) and 3 (fractional quantity) use the double spinner
            if (newValue.getProduct().getUnit()==null || (newValue.getProduct().getUnit().getUnitType()!=2 && newValue.getProduct().getUnit().getUnitType()!=3)) {
                spQuantity.setVisible(false);
                spIntQuantity.setVisible(true);
                spIntQuantity.getValueFactory().setValue(newValue.getQuantity().intValue());
                // A positive gap lets the value only rise: with a remainder of 10 and a gap of 3,
                // the minimum is 10 and the maximum 13. intValue truncates a fractional gap, so
                // 2.7 allows only 2.
                if (difference>0) {
                    integerMinValue = newValue.getQuantity().intValue();
                    inegerValueFactory.setMax(newValue.getQuantity().intValue()+ difference.intValue());
                }
                // A negative gap lets the value only fall: with a remainder of 10 and a gap of -3,
                // the minimum is 7 and the maximum 10.
                if (difference<0) {
                    integerMinValue = newValue.getQuantity().intValue()+ difference.intValue();
                    inegerValueFactory.setMax(newValue.getQuantity().intValue());
                }
                // Focuses the spinner and puts the caret at the end so the value can be typed
                // straight away.
                spIntQuantity.requestFocus();
                spIntQuantity.getEditor().end();
            } else {
                spQuantity.setVisible(true);
                spIntQuantity.setVisible(false);
                // Type 2 bounds the spinner by the remainder's weight, and type 3 by its quantity;
                // the gap arithmetic is the same as in the integer branch.
                if (newValue.getProduct().getUnit().getUnitType()==2) {
                    spQuantity.getValueFactory().setValue(newValue.getWeight());
                    if (difference>0) {
                        doubleMinValue = newValue.getWeight();
                        doubleValueFactory.setMax(newValue.getWeight()+ difference);
                    }
                    if (difference<0) {
                        doubleMinValue = newValue.getWeight()+ difference;
                        doubleValueFactory.setMax(newValue.getWeight());
                    }
                }
                if (newValue.getProduct().getUnit().getUnitType()==3) {
                    spQuantity.getValueFactory().setValue(newValue.getQuantity());
                    if (difference>0) {
                        doubleMinValue = newValue.getQuantity();
                        doubleValueFactory.setMax(newValue.getQuantity()+ difference);
                    }
                    if (difference<0) {
                        doubleMinValue = newValue.getQuantity()+ difference;
                        doubleValueFactory.setMax(newValue.getQuantity());
                    }
                }
                spQuantity.requestFocus();
                spQuantity.getEditor().end();
            }
        });

        // The tare version of the remainder listener: the gap is the tare difference minus the
        // corrected difference, compared exactly with 0 because both are ints.
        tblTarePlaces.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            CorrectionTare correctionTare = tblTareIncome.getSelectionModel().getSelectedItem();

            int difference = correctionTare != null ? correctionTare.getDifference() - correctionTare.getCorrectionDifference() : 0;

            SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory)spTareQuantity.getValueFactory();
            valueFactory.setMin(0);
            valueFactory.setMax(Integer.MAX_VALUE);
            tareMinValue = 0;

            if (newValue==null ||
                    correctionTare==null ||
                    !(correctionTare.getStatus().equals(CorrectionStatus.NEW) || correctionTare.getStatus().equals(CorrectionStatus.WORK)) ||
                    difference==0) {
                bnCorrectTare.setDisable(true);
                spTareQuantity.setDisable(true);
                valueFactory.setMin(0);
                spTareQuantity.getValueFactory().setValue(0);
                return;
            }

            if (permissionToEdit) {
                bnCorrectTare.setDisable(false);
                spTareQuantity.setDisable(false);
            }

            spTareQuantity.getValueFactory().setValue(newValue.getQuantity());
            // With 4 tare units at the place and a gap of 2, the spinner runs 4..6; with a gap of
            // -2 it runs 2..4, and the minimum is checked in handleCorrectTare.
            if (difference>0) {
                tareMinValue = newValue.getQuantity();
                valueFactory.setMax(newValue.getQuantity()+ difference);
            }
            if (difference<0) {
                tareMinValue = newValue.getQuantity()+ difference;
                valueFactory.setMax(newValue.getQuantity());
            }
            spTareQuantity.requestFocus();
            spTareQuantity.getEditor().end();
        });

        // Deferred to the FX thread: sets the save button's visibility, fills the header and
        // starts the invoice-level requests, then loads the income rows with 1-based row numbers
        // and sizes the tables.
        Platform.runLater(() -> {
            setAllowEdition(permissionToEdit);
            initialized = true;
            if (correctionDocOrderInvoice !=null) {
                stage.setMainTitleText(correctionDocOrderInvoice.toString());
                setDocOrderInvoiceParams();
                if (operationType==DocOrderType.OPERATION_TYPE_INCOME) {
                    ObservableList<CorrectionItem> items = FXCollections.observableArrayList(correctionDocOrderInvoice.getItems());
                    setItemRowNum(items);
                    tblItemsIncome.setItems(items);
                    ObservableList<CorrectionTare> tare = FXCollections.observableArrayList(correctionDocOrderInvoice.getTare());
                    setTareRowNum(tare);
                    tblTareIncome.setItems(tare);
                }
            }
            if (operationType==DocOrderType.OPERATION_TYPE_INCOME) {
                tblItemsIncome.updateWidth(tblItemsIncome.getWidth());
                tblItemsIncome.setCursor(Cursor.DEFAULT);
                tblTareIncome.updateWidth(tblTareIncome.getWidth());
                tblTareIncome.setCursor(Cursor.DEFAULT);
            } else {
                tblItemsExpense.updateWidth(tblItemsExpense.getWidth());
                tblItemsExpense.setCursor(Cursor.DEFAULT);
                tblTareExpense.updateWidth(tblTareExpense.getWidth());
                tblTareExpense.setCursor(Cursor.DEFAULT);
            }

            dtpCorrectionDate.setDateTimeValue(correctionDocOrderInvoice.getCorrectionDate());
        });
    }

    /**
     * Shows the confirmed pick-list rows that share the item's product id and quality, where both
     * qualities are null or have equal ids. It then asks for stock remainders of that product and
     * quality at the invoice places.
     */
    private void loadPickListItems(CorrectionItem correctionItem) {
        StringBuilder sb = new StringBuilder("");

        PickListItem selPickListItem = tblPickListItems.getSelectionModel().getSelectedItem();

        tblPickListItems.getItems().clear();
        List<PickListItem> list = new ArrayList<>();
        for (PickListItem item : placementPickListItemList) {
            if (correctionItem.getProduct().getId().equals(item.getProduct().getId()) &&
                    ((correctionItem.getQuality()==null && item.getQuality()==null) || (correctionItem.getQuality()!=null && item.getQuality()!=null &&
                            correctionItem.getQuality().getId().equals(item.getQuality().getId())))) {
                list.add(item);
            }
        }
        // The places come from placeList, not from the matched pick-list rows; an id whose text
        // already occurs is skipped, so two places give "idA,idB".
        for (StoragePlace place : placeList) {
            if (sb.toString().indexOf(place.getId().toString())<0) {
                if (!sb.toString().equals("")) sb.append(",");
                sb.append(place.getId().toString());
            }
        }
        ObservableList<PickListItem> rows = FXCollections.observableArrayList(list);
        tblPickListItems.setItems(rows);

        tblPickListItems.refresh();

        // Reselects the previously selected pick-list row by id, if it is still present after the
        // swap.
        if (selPickListItem!=null) {
            selectPickListItemById(selPickListItem.getId());
        }

        tblEntityItems.getItems().clear();

        // With no known places the remainder table is left empty and no request is sent.
        if (sb.toString().equals("")) return;

        FilteredTableRequest params = new FilteredTableRequest();

        Map<String, Object> filterMap = params.getFilterMap();

        List<String> order = tblEntityItems.getSort();

        // A null quality is sent as qualityNull=true rather than as an absent key, so the request
        // can tell it apart from no quality filter. Ordering follows the table's current sort.
        filterMap.put("placeIds", sb.toString());
        filterMap.put("productId", correctionItem.getProduct().getId().toString());
        if (correctionItem.getQuality()!=null) {
            filterMap.put("qualityId", correctionItem.getQuality().getId().toString());
        } else {
            filterMap.put("qualityNull", true);
        }

        params.setFilterMap(filterMap);
        params.setOrder(order);
        params.setStart(0);
        params.setCount(-1);

        // The reply arrives in responseDone under REQ_ENTITYITEM_FILTERED_LIST, which fills the
        // table and adds placeholder rows.
        PostEntityItemsListRequest req = new PostEntityItemsListRequest(params, this, REQ_ENTITYITEM_FILTERED_LIST);
        req.makeRequest();
    }

    /**
     * Tare counterpart of loadPickListItems, except that the placeIds list is built from the
     * places of the matched pick-list tare rows only.
     */
    private void loadPickListTareItems(CorrectionTare correctionTare) {
        StringBuilder sb = new StringBuilder("");

        PickListTareItem selPickListTareItem = tblPickListTareItems.getSelectionModel().getSelectedItem();

        tblPickListTareItems.getItems().clear();
        List<PickListTareItem> list = new ArrayList<>();
        for (PickListTareItem tare : placementPickListTareItemList) {
            if (correctionTare.getTareType().getId().equals(tare.getTareType().getId()) &&
                    ((correctionTare.getQuality()==null && tare.getQuality()==null) || (correctionTare.getQuality()!=null && tare.getQuality()!=null &&
                            correctionTare.getQuality().getId().equals(tare.getQuality().getId())))) {
                list.add(tare);
                if (sb.toString().indexOf(tare.getPlace().getId().toString())<0) {
                    if (!sb.toString().equals("")) sb.append(",");
                    sb.append(tare.getPlace().getId().toString());
                }
            }
        }
        ObservableList<PickListTareItem> rows = FXCollections.observableArrayList(list);
        tblPickListTareItems.setItems(rows);

        tblPickListTareItems.refresh();

        if (selPickListTareItem!=null) {
            selectPickListTareItemById(selPickListTareItem.getId());
        }

        tblTarePlaces.getItems().clear();

        if (sb.toString().equals("")) return;

        FilteredTableRequest params = new FilteredTableRequest();

        Map<String, Object> filterMap = params.getFilterMap();

        List<String> order = tblTarePlaces.getSort();

        filterMap.put("placeIds", sb.toString());
        filterMap.put("tareTypeId", correctionTare.getTareType().getId().toString());
        if (correctionTare.getQuality()!=null) {
            filterMap.put("qualityId", correctionTare.getQuality().getId().toString());
        } else {
            filterMap.put("qualityNull", true);
        }

        params.setFilterMap(filterMap);
        params.setOrder(order);
        params.setStart(0);
        params.setCount(-1);

        PostTarePlaceListRequest req = new PostTarePlaceListRequest(params, this, REQ_TAREPLACE_FILTERED_LIST);
        req.makeRequest();
    }

    /**
     * Adds a zero-stock remainder row for each pick-list place missing from the loaded remainders,
     * so that place can still be selected. For example, with picks at A and B and stock only at A,
     * a row for B is added with weight 0 for unit type 2, or quantity 0 otherwise.
     */
    private void checkItemPlaces() {
        ModelTable<CorrectionItem> tblItems = operationType==DocOrderType.OPERATION_TYPE_INCOME ? tblItemsIncome : tblItemsExpense;
        CorrectionItem correctionItem = tblItems.getSelectionModel().getSelectedItem();

        // No placeholders are added when the item's difference is negative, so only places that
        // still hold stock are offered for a shortage.
        if (correctionItem==null || correctionItem.getDifference()<0) {
            return;
        }

        // add empty rows for picked places that have no remainders left
        for (PickListItem item : tblPickListItems.getItems()) {
            boolean find = false;
            for (EntityItem entityItem : tblEntityItems.getItems()) {
                if (entityItem.getPlace().getId().equals(item.getPlace().getId())) {
                    find = true;
                    break;
                }
            }
            if (!find) {
                EntityItem entityItem = new EntityItem();
                entityItem.setPlace(item.getPlace());
                entityItem.setProduct(item.getProduct());
                entityItem.setQuality(item.getQuality());
                if (item.getProduct().getUnit()!=null && item.getProduct().getUnit().getUnitType()==2) {
                    entityItem.setWeight(0d);
                } else {
                    entityItem.setQuantity(0d);
                }
                tblEntityItems.getItems().add(entityItem);
            }
        }
    }

    /**
     * Tare counterpart of checkItemPlaces: each pick-list tare place absent from the loaded tare
     * places gets a row with quantity 0, and none are added for a negative difference.
     */
    private void checkTarePlaces() {
        ModelTable<CorrectionTare> tblTare = operationType==DocOrderType.OPERATION_TYPE_INCOME ? tblTareIncome : tblTareExpense;
        CorrectionTare correctionTare = tblTare.getSelectionModel().getSelectedItem();

        if (correctionTare==null || correctionTare.getDifference()<0) {
            return;
        }

        for (PickListTareItem item : tblPickListTareItems.getItems()) {
            boolean find = false;
            for (TarePlace tarePlace : tblTarePlaces.getItems()) {
                if (tarePlace.getPlace().getId().equals(item.getPlace().getId())) {
                    find = true;
                    break;
                }
            }
            if (!find) {
                TarePlace tarePlace = new TarePlace();
                tarePlace.setPlace(item.getPlace());
                tarePlace.setTareType(item.getTareType());
                tarePlace.setQuality(item.getQuality());
                tarePlace.setQuantity(0);
                tblTarePlaces.getItems().add(tarePlace);
            }
        }
    }

    /**
     * Always true, so handleClose closes the dialog without asking.
     */
    public boolean canBeClosed() {
        return true;
    }

    /**
     * Writes the current item table to a new temporary .xlsx file and opens it with the desktop's
     * default application. Any IOException from creating or opening the file is rethrown
     * unchecked.
     */
    public void handleExportItems(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("ItemsList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (file != null) {
            ExcelExporter.exportToExcel(file, operationType==DocOrderType.OPERATION_TYPE_INCOME ? tblItemsIncome : tblItemsExpense);

            Desktop desktop = Desktop.getDesktop();

            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }        }
    }

    /**
     * Exports the corrections table in the same way as handleExportItems, to a temporary
     * "CorrectionsList" workbook.
     */
    public void handleExportCorrections(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("CorrectionsList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (file != null) {
            ExcelExporter.exportToExcel(file, tblCorrections);

            Desktop desktop = Desktop.getDesktop();

            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }        }
    }

    /**
     * Exports the tare table chosen by the operation type to a temporary "TareList" workbook and
     * opens it.
     */
    public void handleExportTare(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("TareList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (file != null) {
            ExcelExporter.exportToExcel(file, operationType==DocOrderType.OPERATION_TYPE_INCOME ? tblTareIncome : tblTareExpense);

            Desktop desktop = Desktop.getDesktop();

            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }        }
    }

    /**
     * Exports the tare corrections table to a temporary "TareCorrectionsList" workbook and opens
     * it.
     */
    public void handleExportTareCorrections(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("TareCorrectionsList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (file != null) {
            ExcelExporter.exportToExcel(file, tblTareCorrections);

            Desktop desktop = Desktop.getDesktop();

            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }        }
    }

    @Override
    public void handleSave() throws JsonProcessingException {

        for(CorrectionItem item : correctionDocOrderInvoice.getItems()) {
            if (item.getStatus().equals(CorrectionStatus.NEW) ) {
                AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, Translation.translate("correction.docorderinvoice.confirm.error"), ButtonType.OK);
                alert.showAndWait();
                return;
            }
        }
        for(CorrectionTare tare : correctionDocOrderInvoice.getTare()) {
            if (tare.getStatus().equals(CorrectionStatus.NEW) ) {
                AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, Translation.translate("correction.docorderinvoice.confirm.error"), ButtonType.OK);
                alert.showAndWait();
                return;
            }
        }

        // Save stays disabled while the request runs; success closes the dialog with OK, and
        // responseError enables it again.
        bnSave.setDisable(true);

        ConfirmCorrectionDocOrderInvoiceRequest req = new ConfirmCorrectionDocOrderInvoiceRequest(correctionDocOrderInvoice.getId(), this, REQ_CONFIRM_CORRECTION_DOCORDER_INVOICE);
        req.makeRequest();
    }

    @Override
    public void handleClose() {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Fills the header from the invoice and its document order, then requests confirmed pick-list
     * items, pick-list tare items and the invoice's places. Assumes the order has a type and a
     * warehouse with an affiliate, since these are dereferenced without null checks.
     */
    private void setDocOrderInvoiceParams() {
        if (docOrderInvoice==null || docOrder==null) return;

        tfInvoiceCode.setText(docOrderInvoice.getCode());
        dtpFinishDate.setDateTimeValue(docOrderInvoice.getFinishDate());

        tfCode.setText(docOrder.getCode());
        tfType.setText(docOrder.getType().toString());
        tfAffiliate.setText(docOrder.getWarehouse().getAffiliate().toString());
        tfWarehouse.setText(docOrder.getWarehouse().toString());
        tfArea.setText(docOrder.getStorageArea()!=null ? docOrder.getStorageArea().toString() : "");
        dtpCreateDate.setDateTimeValue(docOrder.getCreateDate());
        dtpPlannedDate.setDateTimeValue(docOrder.getPlannedDate());
        taComment.setText(docOrder.getComments()!=null ? docOrder.getComments() : "");

        owner = docOrder.getOwner();
        tfOwner.setText(owner!=null ? owner.getShortName() : "");
        supplier = docOrder.getSupplier();
        customer = docOrder.getCustomer();
        consignee = docOrder.getConsignee();
        partner = docOrder.getPartner();
        retailWarehouse = docOrder.getRetailWarehouse();

        // The supplier field shows, by priority, the inner warehouse name, then the retail
        // warehouse name, and otherwise the consignee for type id "3" or the supplier for any
        // other type.
        if (docOrder.getInnerWarehouse() != null){
            tfSupplier.setText(docOrder.getInnerWarehouse().getName());
        } else if (retailWarehouse != null){
            tfSupplier.setText(retailWarehouse.getName());
        } else {
            if (docOrder.getType().getId().equals("3")) {
                tfSupplier.setText(consignee!=null ? consignee.getShortName() : "");
            } else {
                tfSupplier.setText(supplier!=null ? supplier.getShortName() : "");
            }
        }

        tfCustomer.setText(customer!=null ? customer.getShortName() : "");
        tfPartner.setText(partner!=null ? partner.getShortName() : "");
        tfContract.setText(docOrder.getContract()!=null ? docOrder.getContract().toString() : "");
        tfDeliveryType.setText(docOrder.getDeliveryType()!=null ? docOrder.getDeliveryType().toString() : "");
        tfQuality.setText(docOrder.getQuality()!=null ? docOrder.getQuality().toString() : "");
        // The expense-order code and date controls are shown only for document type id "7", but
        // their values are filled for every type.
        if (docOrder.getType().getId().equals("7")) {
            lDocOrderExpenseCode.setVisible(true);
            tfDocOrderExpenseCode.setVisible(true);
            lDocOrderExpenseCreateDate.setVisible(true);
            dtpDocOrderExpenseCreateDate.setVisible(true);
        } else {
            lDocOrderExpenseCode.setVisible(false);
            tfDocOrderExpenseCode.setVisible(false);
            lDocOrderExpenseCreateDate.setVisible(false);
            dtpDocOrderExpenseCreateDate.setVisible(false);
        }
        tfDocOrderExpenseCode.setText(docOrder.getDocOrderExpenseCode()!=null ? docOrder.getDocOrderExpenseCode() : "");
        dtpDocOrderExpenseCreateDate.setDateTimeValue(docOrder.getDocOrderExpenseCreateDate());

        // The three requests go out later on the FX thread with the CONFIRM pick-list status;
        // their replies are routed by key in responseDone.
        Platform.runLater(() -> {
            GetPickListItemsForInvoiceRequest pickListItemsConfirmForInvoiceRequest = new GetPickListItemsForInvoiceRequest(docOrderInvoice.getId(),
                    PickListItemStatus.CONFIRM.asInt(), this, REQ_PICKLISTITEM_CONFIRM_INVOICE_LIST);
            GetPickListTareItemsForInvoiceStatusRequest pickListTareItemsForInvoiceRequest = new GetPickListTareItemsForInvoiceStatusRequest(docOrderInvoice.getId(),
                    PickListItemStatus.CONFIRM.asInt(), this, REQ_PICKLISTTAREITEM_CONFIRM_INVOICE_LIST);
            GetDocOrderInvoicePlaceListRequest placeListRequest = new GetDocOrderInvoicePlaceListRequest(docOrderInvoice.getId(), this, REQ_INVOICE_PLACE_LIST);

            requestsToSent = new CountDownLatch(3);

            pickListItemsConfirmForInvoiceRequest.makeRequest();
            pickListTareItemsForInvoiceRequest.makeRequest();
            placeListRequest.makeRequest();
        });
    }

    /**
     * Selects the first row with the given id in the item table chosen by the operation type; if
     * no row matches, the selection is left as it is.
     */
    private void selectItemById(UUID id) {
        ModelTable<CorrectionItem> tblItems = operationType==DocOrderType.OPERATION_TYPE_INCOME ? tblItemsIncome : tblItemsExpense;
        ObservableList<CorrectionItem> rows = tblItems.getItems();
        for (CorrectionItem item : rows) {
            if (item.getId().equals(id)) {
                tblItems.getSelectionModel().select(item);
                return;
            }
        }
    }

    /**
     * Selects the first tare row with the given id, leaving the selection alone when none matches.
     */
    private void selectTareById(UUID id) {
        ModelTable<CorrectionTare> tblTare = operationType==DocOrderType.OPERATION_TYPE_INCOME ? tblTareIncome : tblTareExpense;
        ObservableList<CorrectionTare> rows = tblTare.getItems();
        for (CorrectionTare tare : rows) {
            if (tare.getId().equals(id)) {
                tblTare.getSelectionModel().select(tare);
                return;
            }
        }
    }

    /**
     * Reselects a correction by id after its table's rows were replaced, which is needed because
     * the new list holds new objects.
     */
    private void selectCorrectionById(UUID id) {
        ObservableList<Correction> rows = tblCorrections.getItems();
        for (Correction correction : rows) {
            if (correction.getId().equals(id)) {
                tblCorrections.getSelectionModel().select(correction);
                return;
            }
        }
    }

    /**
     * Reselects a tare correction by id in the freshly replaced rows; no match leaves nothing
     * selected.
     */
    private void selectTareCorrectionById(UUID id) {
        ObservableList<TareCorrection> rows = tblTareCorrections.getItems();
        for (TareCorrection correction : rows) {
            if (correction.getId().equals(id)) {
                tblTareCorrections.getSelectionModel().select(correction);
                return;
            }
        }
    }

    /**
     * Restores a pick-list row selection by id after loadPickListItems swapped the rows.
     */
    private void selectPickListItemById(UUID id) {
        ObservableList<PickListItem> rows = tblPickListItems.getItems();
        for (PickListItem item : rows) {
            if (item.getId().equals(id)) {
                tblPickListItems.getSelectionModel().select(item);
                return;
            }
        }
    }

    /**
     * Restores a pick-list tare row selection by id after loadPickListTareItems swapped the rows.
     */
    private void selectPickListTareItemById(UUID id) {
        ObservableList<PickListTareItem> rows = tblPickListTareItems.getItems();
        for (PickListTareItem item : rows) {
            if (item.getId().equals(id)) {
                tblPickListTareItems.getSelectionModel().select(item);
                return;
            }
        }
    }

    /**
     * Selects a remainder by id, which fires the remainder listener and so resets the quantity
     * spinner to that row's value and bounds.
     */
    private void selectEntityItemById(UUID id) {
        ObservableList<EntityItem> rows = tblEntityItems.getItems();
        for (EntityItem item : rows) {
            if (item.getId().equals(id)) {
                tblEntityItems.getSelectionModel().select(item);
                return;
            }
        }
    }

    /**
     * Selects a tare place by id, which fires the tare place listener and rebounds the tare
     * spinner.
     */
    private void selectTarePlaceById(UUID id) {
        ObservableList<TarePlace> rows = tblTarePlaces.getItems();
        for (TarePlace tare : rows) {
            if (tare.getId().equals(id)) {
                tblTarePlaces.getSelectionModel().select(tare);
                return;
            }
        }
    }

    /**
     * Numbers the rows from 1 in list order by changing the items themselves, so the third item
     * gets 3.
     */
    private void setItemRowNum(List<CorrectionItem> list) {
        for (int i = 0; i < list.size(); i++) {
            CorrectionItem corrDocOrderInvoiceItem = list.get(i);
            corrDocOrderInvoiceItem.setRowNum(i+1);
        }
    }

    /**
     * Numbers tare rows from 1 in list order, in place.
     */
    private void setTareRowNum(List<CorrectionTare> list) {
        for (int i = 0; i < list.size(); i++) {
            CorrectionTare corrDocOrderInvoiceTare = list.get(i);
            corrDocOrderInvoiceTare.setRowNum(i+1);
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_GET_CORRECTION_DOCORDER_INVOICE)) {
            // The model is replaced at once, but the tables are rebuilt later on the FX thread.
            setCorrectionDocOrderInvoice((CorrectionDocOrderInvoice)resultInstance);
            Platform.runLater(() -> {
                ModelTable<CorrectionItem> tblItems = operationType==DocOrderType.OPERATION_TYPE_INCOME ? tblItemsIncome : tblItemsExpense;
                ModelTable<CorrectionTare> tblTare = operationType==DocOrderType.OPERATION_TYPE_INCOME ? tblTareIncome : tblTareExpense;
                // Selections and spinner values are read before setItems replaces the rows,
                // because the replacement loses the selection. The remainder snapshot is used
                // later, when the reloaded remainder list arrives.
                CorrectionItem selItem = tblItems.getSelectionModel().getSelectedItem();
                CorrectionTare selTare = tblTare.getSelectionModel().getSelectedItem();
                currentEntityItem = tblEntityItems.getSelectionModel().getSelectedItem();
                intValue = spIntQuantity.getValue();
                doubleValue = spQuantity.getValue();
                currentTarePlace = tblTarePlaces.getSelectionModel().getSelectedItem();
                tareValue = spTareQuantity.getValue();
                ObservableList<CorrectionItem> items = FXCollections.observableArrayList(correctionDocOrderInvoice.getItems());
                setItemRowNum(items);
                tblItems.setItems(items);
                tblItems.refresh();
                ObservableList<CorrectionTare> tare = FXCollections.observableArrayList(correctionDocOrderInvoice.getTare());
                setTareRowNum(tare);
                tblTare.setItems(tare);
                tblTare.refresh();
                // Reselecting by id fires the selection listeners again, which reload the
                // corrections, the pick-list rows and the remainders for the same item and tare.
                if (selItem!=null) {
                    selectItemById(selItem.getId());
                }
                if (selTare!=null) {
                    selectTareById(selTare.getId());
                }
            });
        }

        // Keeps only RECEPTION and REPLENISHMENT rows and appends them to the existing list, which
        // is never cleared here.
        if (reqKey.equals(REQ_PICKLISTITEM_CONFIRM_INVOICE_LIST)) {
            List<PickListItem> list = (List<PickListItem>)resultInstance;
            for (PickListItem pickListItem : list) {
                if (pickListItem.getType() == PickListItemType.RECEPTION || pickListItem.getType() == PickListItemType.REPLENISHMENT) {
                    placementPickListItemList.add(pickListItem);
                }
            }

            requestsToSent.countDown();

            logger.debug("Pick list items confirm loaded");

            // Reloads for the current selection, because a row may have been selected before this
            // list arrived.
            Platform.runLater(() -> {
                ModelTable<CorrectionItem> tblItems = operationType == DocOrderType.OPERATION_TYPE_INCOME ? tblItemsIncome : tblItemsExpense;
                CorrectionItem correctionItem = tblItems.getSelectionModel().getSelectedItem();
                if (correctionItem!=null) {
                    loadPickListItems(correctionItem);
                }
            });
        }

        if (reqKey.equals(REQ_PICKLISTTAREITEM_CONFIRM_INVOICE_LIST)) {
            List<PickListTareItem> list = (List<PickListTareItem>)resultInstance;
            for (PickListTareItem pickListItem : list) {
                if (pickListItem.getType() == PickListItemType.RECEPTION || pickListItem.getType() == PickListItemType.REPLENISHMENT) {
                    placementPickListTareItemList.add(pickListItem);
                }
            }

            requestsToSent.countDown();

            logger.debug("Pick list tare items loaded");

            Platform.runLater(() -> {
                ModelTable<CorrectionTare> tblTare = operationType == DocOrderType.OPERATION_TYPE_INCOME ? tblTareIncome : tblTareExpense;
                CorrectionTare correctionTare = tblTare.getSelectionModel().getSelectedItem();
                if (correctionTare!=null) {
                    loadPickListTareItems(correctionTare);
                }
            });
        }

        if (reqKey.equals(REQ_INVOICE_PLACE_LIST)) {
            // Stored for the next loadPickListItems call; this branch itself does not trigger a
            // reload.
            placeList = (List<StoragePlace>)resultInstance;
        }

        // Shows the remainders, adds the placeholder rows, then either restores the earlier
        // remainder selection or selects the first row so that the spinner gets set up.
        if (REQ_ENTITYITEM_FILTERED_LIST.equals(reqKey)) {
            FilteredTableResponse<EntityItem> list = (FilteredTableResponse<EntityItem>)resultInstance;
            ObservableList<EntityItem> items = FXCollections.observableArrayList(list.getRows());
            Platform.runLater(() -> {
                tblEntityItems.setItems(items);
                checkItemPlaces();
                tblEntityItems.refresh();

                // Reselecting fires the listener, which resets the spinner to the row's own value,
                // so the value the user had entered is written back afterwards, but only into a
                // spinner that is still enabled.
                if (currentEntityItem!=null) {
                    selectEntityItemById(currentEntityItem.getId());
                    if (!spIntQuantity.isDisable() && intValue!=null) {
                        spIntQuantity.getValueFactory().setValue(intValue);
                    }
                    if (!spQuantity.isDisable() && doubleValue!=null) {
                        spQuantity.getValueFactory().setValue(doubleValue);
                    }
                } else if (items.size()>0) {
                    tblEntityItems.getSelectionModel().select(items.get(0));
                }
            });
        }

        // Tare counterpart of the remainder branch: fills the tare places, adds placeholders, and
        // restores the selection and entered quantity or picks the first row.
        if (REQ_TAREPLACE_FILTERED_LIST.equals(reqKey)) {
            FilteredTableResponse<TarePlace> list = (FilteredTableResponse<TarePlace>)resultInstance;
            ObservableList<TarePlace> tare = FXCollections.observableArrayList(list.getRows());
            Platform.runLater(() -> {
                tblTarePlaces.setItems(tare);
                checkTarePlaces();
                tblTarePlaces.refresh();

                if (currentTarePlace!=null) {
                    selectTarePlaceById(currentTarePlace.getId());
                    if (!spTareQuantity.isDisable() && tareValue!=null) {
                        spTareQuantity.getValueFactory().setValue(tareValue);
                    }
                } else if (tare.size()>0) {
                    tblTarePlaces.getSelectionModel().select(tare.get(0));
                }
            });
        }

        // On a confirmed correction the result is set to OK, an update message is sent through the
        // session's update endpoint, and the dialog closes.
        if (REQ_CONFIRM_CORRECTION_DOCORDER_INVOICE.equals(reqKey)) {
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("correction_docorder_invoice_income");
                stage.close();
            });
        }

        // A successful cancel only broadcasts the update message; the cancel button stays disabled
        // as handleCancelItem or handleCancelTare left it.
        if (REQ_CANCEL_CORRECTION_ITEM.equals(reqKey) || REQ_CANCEL_CORRECTION_TARE.equals(reqKey)) {
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("correction_docorder_invoice_income");
            });
        }

        // A saved correction likewise only sends the update message, and the correct button stays
        // disabled from before the request.
        if (REQ_CORRECTION_SAVE.equals(reqKey) || REQ_TARECORRECTION_SAVE.equals(reqKey)) {
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("correction_docorder_invoice_income");
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // The error text is tried as a JSON ServerResponse; if parsing fails, resp stays null
            // and the raw exception text is used instead.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {}
        String msg;
        if (resp!=null) {
            // The translated message key serves as a format pattern for the response data; if
            // formatting throws, the plain translation is shown.
            if (resp.getData()!=null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else if (error.getLocalizedMessage()==null && error.getMessage()==null) {
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = error.getLocalizedMessage()!=null ? error.getLocalizedMessage() : error.getMessage();
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
            // Only the button for the failed request is enabled again, while save is enabled after
            // any error, including one from an unrelated request.
            if (REQ_CANCEL_CORRECTION_ITEM.equals(reqKey)) {
                bnCancelItem.setDisable(false);
            }
            if (REQ_CANCEL_CORRECTION_TARE.equals(reqKey)) {
                bnCancelTare.setDisable(false);
            }
            if (REQ_CORRECTION_SAVE.equals(reqKey)) {
                bnCorrectItem.setDisable(false);
            }
            if (REQ_TARECORRECTION_SAVE.equals(reqKey)) {
                bnCorrectTare.setDisable(false);
            }
            bnSave.setDisable(false);
        });

    }

    @Override
    public void setAllowEdition(boolean allow) {
        bnSave.setVisible(allow);
    }

    @Override
    public void editObject(Object object) {
    }

    @Override
    public void removeObject(Object object) {
    }

    /**
     * Posts one correction that moves the selected remainder from its current amount to the
     * spinner value, after checking that the value differs from the current amount and is at or
     * above the minimum.
     */
    public void handleCorrectItem(ActionEvent actionEvent) {
        ModelTable<CorrectionItem> tblItems = operationType==DocOrderType.OPERATION_TYPE_INCOME ? tblItemsIncome : tblItemsExpense;
        CorrectionItem correctionItem = tblItems.getSelectionModel().getSelectedItem();
        if (correctionItem == null) return;
        EntityItem entityItem = tblEntityItems.getSelectionModel().getSelectedItem();
        if (entityItem == null) return;

        if (!(correctionItem.getStatus().equals(CorrectionStatus.NEW) || correctionItem.getStatus().equals(CorrectionStatus.WORK))) return;

        if (correctionItem.getProduct().getUnit()==null || (correctionItem.getProduct().getUnit().getUnitType()!=2 && correctionItem.getProduct().getUnit().getUnitType()!=3)) {
            // Compares whole units only: a remainder of 5.0 with the spinner at 5 counts as
            // unchanged and is refused.
            if (entityItem.getQuantity().intValue() == spIntQuantity.getValue().intValue()) {
                AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR,
                        Translation.translate("correctionitem.finishquantity.error"), ButtonType.OK);
                alert.showAndWait();
                return;
            }
        } else {
            // Weight (type 2) or quantity (type 3) within 1E-6 of the spinner value counts as
            // unchanged.
            if ((correctionItem.getProduct().getUnit().getUnitType()==2 && Math.abs(entityItem.getWeight()-spQuantity.getValue())<1E-6) ||
                    (correctionItem.getProduct().getUnit().getUnitType()==3 && Math.abs(entityItem.getQuantity()-spQuantity.getValue())<1E-6)) {
                AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR,
                        Translation.translate("correctionitem.finishquantity.error"), ButtonType.OK);
                alert.showAndWait();
                return;
            }
        }

        if (correctionItem.getProduct().getUnit()==null || (correctionItem.getProduct().getUnit().getUnitType()!=2 && correctionItem.getProduct().getUnit().getUnitType()!=3)) {
            // The upper limit is held by the spinner factory, but the lower limit is only checked
            // here; for example, with a minimum of 10, a value of 8 is refused.
            if (spIntQuantity.getValue() < integerMinValue) {
                AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR,
                        Translation.translate("correctionitem.finishquantity.minerror"), ButtonType.OK);
                alert.showAndWait();
                return;
            }
        } else {
            if (spQuantity.getValue() < doubleMinValue) {
                AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR,
                        Translation.translate("correctionitem.finishquantity.minerror"), ButtonType.OK);
                alert.showAndWait();
                return;
            }
        }

        Correction correction = new Correction();
        // The id is generated on the client, so every click produces a separate correction.
        correction.setId(UUID.randomUUID());
        correction.setCorrectionItem(correctionItem);

        correction.setCorrectionDate(LocalDateTime.now());
        correction.setInvoice(correctionDocOrderInvoice.getInvoice());
        // Place, stock entity, product, quality, dates, batch and series all come from the
        // selected remainder, so the correction targets exactly that stock row.
        correction.setPlace(entityItem.getPlace());
        correction.setEntity(entityItem.getEntity());
        correction.setProduct(entityItem.getProduct());
        correction.setQuality(entityItem.getQuality());
        correction.setManufactureDate(entityItem.getManufactureDate());
        correction.setExpirationDate(entityItem.getExpirationDate());
        correction.setBatch(entityItem.getBatch());
        correction.setSeries(entityItem.getSeries());
        if (correctionItem.getProduct().getUnit()==null || (correctionItem.getProduct().getUnit().getUnitType()!=2 && correctionItem.getProduct().getUnit().getUnitType()!=3)) {
            correction.setStartQuantity(entityItem.getQuantity());
            correction.setFinishQuantity((double) spIntQuantity.getValue());

            // A falling amount is RECEPTIONMINUS and anything else is RECEPTIONPLUS; for example,
            // 10 to 7 is minus and 10 to 13 is plus.
            if (correction.getStartQuantity()>correction.getFinishQuantity()) {
                correction.setType(CorrectionType.RECEPTIONMINUS);
            }
            else {
                correction.setType(CorrectionType.RECEPTIONPLUS);
            }
        } else {
            if (correctionItem.getProduct().getUnit().getUnitType()==2) {
                correction.setStartWeight(entityItem.getWeight());
                correction.setFinishWeight(spQuantity.getValue());
                if (correction.getStartWeight()>correction.getFinishWeight()) {
                    correction.setType(CorrectionType.RECEPTIONMINUS);
                }
                else {
                    correction.setType(CorrectionType.RECEPTIONPLUS);
                }
            }
            if (correctionItem.getProduct().getUnit().getUnitType()==3) {
                correction.setStartQuantity(entityItem.getQuantity());
                correction.setFinishQuantity(spQuantity.getValue());
                if (correction.getStartQuantity()>correction.getFinishQuantity()) {
                    correction.setType(CorrectionType.RECEPTIONMINUS);
                }
                else {
                    correction.setType(CorrectionType.RECEPTIONPLUS);
                }
            }
        }

        // Stays disabled until the reply; success leaves it disabled, and responseError enables it
        // again.
        bnCorrectItem.setDisable(true);

        PostCorrectionForDocOrderInvoiceRequest req = new PostCorrectionForDocOrderInvoiceRequest(correction, this, REQ_CORRECTION_SAVE);
        req.makeRequest();

    }

    /**
     * Posts a tare correction that changes the selected tare place's quantity to the spinner
     * value, using the same checks and the same plus/minus rule as items.
     */
    public void handleCorrectTare(ActionEvent actionEvent) {
        ModelTable<CorrectionTare> tblTare = operationType==DocOrderType.OPERATION_TYPE_INCOME ? tblTareIncome : tblTareExpense;
        CorrectionTare correctionTare = tblTare.getSelectionModel().getSelectedItem();
        if (correctionTare == null) return;
        TarePlace tarePlace = tblTarePlaces.getSelectionModel().getSelectedItem();
        if (tarePlace == null) return;

        if (!(correctionTare.getStatus().equals(CorrectionStatus.NEW) || correctionTare.getStatus().equals(CorrectionStatus.WORK))) return;

        // Objects.equals compares the boxed quantities by value, so 4 and 4 are refused as no
        // change.
        if (Objects.equals(tarePlace.getQuantity(), spTareQuantity.getValue())) {
            AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR,
                    Translation.translate("correctiontare.finishquantity.error"), ButtonType.OK);
            alert.showAndWait();
            return;
        }

        // Enforces the minimum set by the tare place listener; for example, with a minimum of 2, a
        // value of 1 is refused.
        if (spTareQuantity.getValue() < tareMinValue) {
            AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR,
                    Translation.translate("correctiontare.finishquantity.minerror"), ButtonType.OK);
            alert.showAndWait();
            return;
        }

        TareCorrection tareCorrection = new TareCorrection();
        tareCorrection.setId(UUID.randomUUID());
        tareCorrection.setCorrectionTare(correctionTare);

        tareCorrection.setCorrectionDate(LocalDateTime.now());
        tareCorrection.setInvoice(correctionDocOrderInvoice.getInvoice());
        tareCorrection.setPlace(tarePlace.getPlace());
        tareCorrection.setTareType(tarePlace.getTareType());
        tareCorrection.setQuality(tarePlace.getQuality());
        tareCorrection.setStartQuantity(tarePlace.getQuantity());
        tareCorrection.setFinishQuantity(spTareQuantity.getValue());
        // For example, 4 to 2 is RECEPTIONMINUS, and 4 to 6 is RECEPTIONPLUS.
        if (tareCorrection.getStartQuantity()>tareCorrection.getFinishQuantity()) {
            tareCorrection.setType(CorrectionType.RECEPTIONMINUS);
        }
        else {
            tareCorrection.setType(CorrectionType.RECEPTIONPLUS);
        }

        bnCorrectTare.setDisable(true);

        PostTareCorrectionForDocOrderInvoiceRequest req = new PostTareCorrectionForDocOrderInvoiceRequest(tareCorrection, this, REQ_TARECORRECTION_SAVE);
        req.makeRequest();
    }

    /**
     * Cancels the selected item's correction on the server, only for a NEW row and only after the
     * user answers YES.
     */
    public void handleCancelItem(ActionEvent actionEvent) {

        ModelTable<CorrectionItem> tblItems = operationType==DocOrderType.OPERATION_TYPE_INCOME ? tblItemsIncome : tblItemsExpense;
        CorrectionItem correctionItem = tblItems.getSelectionModel().getSelectedItem();
        if (correctionItem == null) return;

        if (!correctionItem.getStatus().equals(CorrectionStatus.NEW)) return;

        AlertDialog dlg = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, Translation.translate("correctionitem.cancel.confirm"), ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();

        if (!dlg.getResult().equals(ButtonType.YES)) return;

        // Disabled while the request runs; responseError enables it again on failure.
        bnCancelItem.setDisable(true);

        CancelCorrectionItemRequest req = new CancelCorrectionItemRequest(correctionItem, this, REQ_CANCEL_CORRECTION_ITEM);
        req.makeRequest();
    }

    /**
     * Tare counterpart of handleCancelItem: only a NEW tare row, only after YES, with the button
     * disabled while the request runs.
     */
    public void handleCancelTare(ActionEvent actionEvent) {
        ModelTable<CorrectionTare> tblTare = operationType==DocOrderType.OPERATION_TYPE_INCOME ? tblTareIncome : tblTareExpense;
        CorrectionTare correctionTare = tblTare.getSelectionModel().getSelectedItem();
        if (correctionTare == null) return;

        if (!correctionTare.getStatus().equals(CorrectionStatus.NEW)) return;

        AlertDialog dlg = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, Translation.translate("correctiontare.cancel.confirm"), ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();

        if (!dlg.getResult().equals(ButtonType.YES)) return;

        bnCancelTare.setDisable(true);

        CancelCorrectionTareRequest req = new CancelCorrectionTareRequest(correctionTare, this, REQ_CANCEL_CORRECTION_TARE);
        req.makeRequest();
    }
}
