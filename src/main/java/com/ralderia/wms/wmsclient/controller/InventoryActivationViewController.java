/*
 * Drives a dialog that shows an inventory document order, lets the user adjust its occupancy
 * filter, comment, responsible employee and workflow, and then either saves the order or activates
 * it by posting a new invoice. init fires five lookups at once, and each reply comes back through
 * responseDone under its request key. Each reply counts down the shared latch requestsToSent, and
 * loading a warehouse or storage area raises that count again. When the count hits zero, a
 * one-time block on the JavaFX thread fills the form, builds the invoice and takes the snapshots
 * that canBeClosed compares against. Saving and activating run through the same validation
 * helpers, and both close the dialog once the server replies.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderStatus;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.PlaceOccupancy;
import com.ralderia.wms.common.model.ProductSummary;
import com.ralderia.wms.common.model.SPTypeType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StoragePlaceProductSummary;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.Workflow;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.GetSPTypeTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseListForAffiliateRequest;
import com.ralderia.wms.wmsclient.net.request.GetWorkflowListForDocOrderTypeRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.PostStartProductSummaryListForInventoryDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.PostStartStoragePlaceProductSummaryListForInventoryDocOrderRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DateTimePicker;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.SearchableTablePane;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.EmployeeWithUserChoiceDialog;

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
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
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
import javafx.scene.control.ListCell;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the dialog's controller, as the callback for every request it sends, and as the owner of
 * both summary tables. Each request carries one of the key constants below, and responseDone uses
 * that key to tell the replies apart.
 */
public class InventoryActivationViewController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {
    private static final String REQ_GET_DOCORDER = "get_docorder";
    private static final String REQ_SAVE_DOCORDER = "docorder_save";
    private static final String REQ_SAVE_DOCORDER_INVOICE = "docorder_invoice_save";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_STORAGEAREA_WAREHOUSE_LIST = "storearea_warehouse_list";
    private static final String REQ_SPTYPETYPE_LIST = "sptypetype_list";
    private static final String REQ_WORKFLOW_LIST = "workflow_list";
    private static final String REQ_PRODUCTSUMMARY_INVENTORYDOCORDER_LIST = "productsummary_inventorydocorder_list";
    private static final String REQ_STORAGEPLACEPRODUCTSUMMARY_INVENTORYDOCORDER_LIST = "storageplaceproductsummary_inventorydocorder_list";

    /**
     * Set from the "docorder_inventory" metadata in init; its model name is what the WRITE
     * permission check looks up.
     */
    private final Logger logger = LoggerFactory.getLogger(InventoryActivationViewController.class);
    private ModelMetaData modelMetaData;

    /**
     * Capped at 40 characters in init; the order code field uses DocOrder.CODE_MAX_LENGTH instead.
     */
    @FXML public TextFieldLimited tfInventoryCode;
    @FXML public TextFieldLimited tfCode;
    @FXML private ComboBox<Affiliate> cbAffiliate;
    @FXML private ComboBox<Warehouse> cbWarehouse;
    @FXML private ComboBox<ClientStorageArea> cbOrderArea;
    @FXML private DateTimePicker dtpCreateDate;
    @FXML private TextField tfResponsible;
    @FXML private CheckComboBox<SPTypeType> cbSPTypeTypes;
    @FXML private ComboBox<PlaceOccupancy> cbStatus;
    @FXML private Label lStatus;
    @FXML private CheckBox cbPlaceProductsExists;
    @FXML private CheckBox cbFirstEntry;
    @FXML private CheckBox cbInvisible;
    @FXML private TextArea taComment;
    @FXML private ComboBox<Workflow> cbWorkflow;
    @FXML private RadioButton radioButtonByArea;
    @FXML private RadioButton radioButtonByProducts;
    @FXML private RadioButton radioButtonByNomenclatureGroups;
    @FXML private RadioButton radioButtonByPlaces;
    @FXML private BorderPane pane;
    @FXML private BorderPane paneProducts;
    @FXML private BorderPane panePlaces;
    @FXML private SearchableTablePane<ProductSummary> tblProducts;
    @FXML private SearchableTablePane<StoragePlaceProductSummary> tblPlaces;
    /**
     * Starts as the order's created employee and can be replaced through handleResponsibleChoice;
     * setDocOrderValues writes it back as the order's created employee.
     */
    private Employee responsibleEmployee;
    @FXML public Button bnHideFilter;
    @FXML public GridPane gpFilter;
    /**
     * Tracks the filter toggle in handleHideFiler; false means the filter grid is showing.
     */
    private boolean filterClosed = false;
    @FXML public Button bnSave;
    @FXML public Button bnActivate;
    @FXML Button bnExportProduct;
    @FXML Button bnExportPlace;
    @FXML Button bnResponsibleChoice;

    /**
     * Typed as AbstractEditDialog so the controller can set the dialog's result and title;
     * getStage casts it to Stage.
     */
    private AbstractEditDialog stage;

    private DocOrder docOrder;
    /**
     * Copy of the order taken after the form is filled, and again after a save reply; canBeClosed
     * compares against it to detect unsaved edits.
     */
    private DocOrder oldDocOrder;
    /**
     * Stays null until the one-time initialization runs; canBeClosed treats null as "nothing
     * loaded yet" and closes without asking.
     */
    private DocOrderInvoice docOrderInvoice;
    private DocOrderInvoice oldDocOrderInvoice;
    /**
     * Counts the replies still awaited before the form can be filled. The warehouse and
     * storage-area loaders swap it for a new latch, so any code reading it must go through this
     * field rather than keep a reference.
     */
    private CountDownLatch requestsToSent;
    private Employee currEmployee;
    private boolean permissionToEdit;
    /**
     * Set once, on the JavaFX thread, by the block that fills the form. Once set, warehouse and
     * area replies stop forcing the order's own selection.
     */
    private boolean initialized = false;

    @Override
    public Stage getStage() {
        return (Stage) stage;
    }

    /**
     * Must be called before init, because init reads this order's type, warehouse and id to build
     * its requests; the instance is later replaced by the copy fetched from the server.
     */
    public void setDocOrder(final DocOrder docOrder) {
        this.docOrder = docOrder;
    }

    /**
     * Wires up the widgets and listeners, then sends the initial requests. The latch is created
     * before any request goes out, so no reply can find requestsToSent still null.
     */
    public void init(final AbstractEditDialog stage) {
        this.stage = stage;
        tfInventoryCode.setMaxlength(40);
        tfCode.setMaxlength(DocOrder.CODE_MAX_LENGTH);
        // The permission check below reads this metadata, so it has to load first.
        modelMetaData = ModelMetaDataCache.getInstance().get("docorder_inventory");

        // Setup permissions
        currEmployee = Session.getInstance().getEmployee();
        // Editing needs both the WRITE permission on the inventory model and an order that reports
        // isSafeToEdit; if either fails, setAllowEdition(false) later hides the save and activate
        // buttons.
        permissionToEdit = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE) && (docOrder == null || docOrder.isSafeToEdit())) {
            permissionToEdit = true;
        }

        // Both tables are set up with this controller as owner, which is why editObject and
        // removeObject are implemented here as no-ops.
        ModelMetaData metaData = ModelMetaDataCache.getInstance().get("productsummary");
        tblProducts.init(metaData, this, true);

        metaData = ModelMetaDataCache.getInstance().get("storageplaceproductsummary");
        tblPlaces.init(metaData, this, true);

        // Both panes are taken out of the grid; from then on they appear only as the center of
        // pane, switched in by the radio-button listeners.
        GridPane parent = (GridPane) paneProducts.getParent();
        parent.getChildren().remove(paneProducts);
        parent.getChildren().remove(panePlaces);

        cbStatus.getItems().addAll(PlaceOccupancy.values());
        // The cell factory draws the drop-down rows and the button cell draws the selected value;
        // each needs its own translating cell, or that part would show the enum's raw text.
        cbStatus.setCellFactory(param -> new ListCell<PlaceOccupancy>() {
            @Override
            protected void updateItem(final PlaceOccupancy item, final boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });
        cbStatus.setButtonCell(new ListCell<PlaceOccupancy>() {
            @Override
            protected void updateItem(final PlaceOccupancy item, final boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });

        // Picking an affiliate reloads its warehouses, and clearing it empties the warehouse list.
        // Together with the warehouse listener this forms a chain: affiliate, then warehouse, then
        // storage area.
        cbAffiliate.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            if (newValue != null) {
                loadWarehouses(newValue.getId());
            } else {
                cbWarehouse.getItems().clear();
            }
        });

        cbWarehouse.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            if (newValue != null) {
                loadStorageAreas(newValue.getId());
            } else {
                cbOrderArea.getItems().clear();
            }
        });

        // Whole area and place modes both show the places table and the occupancy status combo.
        // The products checkbox is hidden, since in these modes setDocOrderValues takes occupancy
        // from cbStatus.
        radioButtonByArea.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(final ObservableValue<? extends Boolean> obs, final Boolean wasPreviouslySelected, final Boolean isNowSelected) {
                panePlaces.setVisible(isNowSelected);
                paneProducts.setVisible(!isNowSelected);
                if (isNowSelected) {
                    lStatus.setVisible(true);
                    cbStatus.setVisible(true);
                    pane.setCenter(panePlaces);
                    cbPlaceProductsExists.setVisible(false);
                }
            }
        });

        // Product mode shows the products table and hides the status combo. The "products exist"
        // checkbox appears only when a storage area is chosen, and it maps to OCCUPIED or null in
        // setDocOrderValues.
        radioButtonByProducts.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(final ObservableValue<? extends Boolean> obs, final Boolean wasPreviouslySelected, final Boolean isNowSelected) {
                paneProducts.setVisible(isNowSelected);
                panePlaces.setVisible(!isNowSelected);
                if (isNowSelected) {
                    cbPlaceProductsExists.setVisible(cbOrderArea.getValue() != null);
                    pane.setCenter(paneProducts);
                    lStatus.setVisible(false);
                    cbStatus.setVisible(false);
                }
            }
        });

        // Behaves the same as product mode; nomenclature groups also use the products table.
        radioButtonByNomenclatureGroups.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(final ObservableValue<? extends Boolean> obs, final Boolean wasPreviouslySelected, final Boolean isNowSelected) {
                paneProducts.setVisible(isNowSelected);
                panePlaces.setVisible(!isNowSelected);
                if (isNowSelected) {
                    cbPlaceProductsExists.setVisible(cbOrderArea.getValue() != null);
                    pane.setCenter(paneProducts);
                    lStatus.setVisible(false);
                    cbStatus.setVisible(false);
                }
            }
        });

        // Mirrors the whole area listener, so place mode also shows the places table and status
        // combo.
        radioButtonByPlaces.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(final ObservableValue<? extends Boolean> obs, final Boolean wasPreviouslySelected, final Boolean isNowSelected) {
                panePlaces.setVisible(isNowSelected);
                paneProducts.setVisible(!isNowSelected);
                if (isNowSelected) {
                    lStatus.setVisible(true);
                    cbStatus.setVisible(true);
                    pane.setCenter(panePlaces);
                    cbPlaceProductsExists.setVisible(false);
                }
            }
        });

        // Exactly one affiliate request is built: the full list for an admin user, otherwise only
        // the affiliates tied to this employee. Both keys land in the same responseDone branch.
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        if (currEmployee.getUser().isAdmin()) {
            affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
        } else {
            affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        }
        GetSPTypeTypeListRequest typeListRequest = new GetSPTypeTypeListRequest(this, REQ_SPTYPETYPE_LIST);
        // Workflows are looked up by the order's type and warehouse, so docOrder must already hold
        // both.
        GetWorkflowListForDocOrderTypeRequest workflowRequest = new GetWorkflowListForDocOrderTypeRequest(docOrder.getType().getId(),
                docOrder.getWarehouse().getId(), this, REQ_WORKFLOW_LIST);
        GetDocOrderRequest docOrderRequest = new GetDocOrderRequest(docOrder.getId(), this, REQ_GET_DOCORDER);

        // Only one summary list is requested, products for product or group orders and places
        // otherwise. The count of 5 therefore covers that list, one affiliate list, SP type types,
        // workflows and the order itself.
        if (docOrder.isByInventoryProducts() || docOrder.isByInventoryNomenclatureGroups()) {
            final PostStartProductSummaryListForInventoryDocOrderRequest productsRequest =
                    new PostStartProductSummaryListForInventoryDocOrderRequest(docOrder,
                            this, REQ_PRODUCTSUMMARY_INVENTORYDOCORDER_LIST);

            requestsToSent = new CountDownLatch(5);
            productsRequest.makeRequest();
        } else {
            final PostStartStoragePlaceProductSummaryListForInventoryDocOrderRequest placeproductsRequest =
                    new PostStartStoragePlaceProductSummaryListForInventoryDocOrderRequest(docOrder,
                            this, REQ_STORAGEPLACEPRODUCTSUMMARY_INVENTORYDOCORDER_LIST);
            requestsToSent = new CountDownLatch(5);
            placeproductsRequest.makeRequest();
        }

        // Exactly one of these two requests is non-null, so exactly one affiliate reply counts
        // toward the five.
        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }
        typeListRequest.makeRequest();
        workflowRequest.makeRequest();
        docOrderRequest.makeRequest();

        // Deferred with runLater so it runs on the JavaFX thread after the rest of init has
        // finished setting up the UI.
        Platform.runLater(() -> setAllowEdition(permissionToEdit));
    }

    /**
     * Called from the affiliate listener. It clears the old warehouses at once, so a stale list
     * never stays on screen while the new one loads.
     */
    private void loadWarehouses(final UUID affiliateId) {
        cbWarehouse.getItems().clear();

        GetWarehouseListForAffiliateRequest req = new GetWarehouseListForAffiliateRequest(affiliateId, this, REQ_WAREHOUSE_LIST);
        // The new latch starts at the current count plus one. With 5 outstanding it starts at 6,
        // and the warehouse response brings it back down by one. The lock keeps a response from
        // counting down the old latch between reading its count and replacing it.
        synchronized (this) {
            requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 1);
        }
        req.makeRequest();
    }

    /**
     * Same pattern as loadWarehouses, triggered by a warehouse selection. It adds one to the
     * outstanding count for the storage-area reply.
     */
    private void loadStorageAreas(final UUID warehouseId) {
        cbOrderArea.getItems().clear();
        GetStorageAreaListForWarehouseRequest req = new GetStorageAreaListForWarehouseRequest(warehouseId, this, REQ_STORAGEAREA_WAREHOUSE_LIST);
        synchronized (this) {
            requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 1);
        }
        req.makeRequest();
    }

    /**
     * Applies the current form to copies of the invoice and order, then compares them with the
     * snapshots taken at initialization. It closes silently when nothing differs; otherwise it
     * asks for confirmation and returns true only if the user answers YES.
     */
    public boolean canBeClosed() {
        if (docOrderInvoice == null) {
            return true;
        }
        DocOrderInvoice invoice = new DocOrderInvoice(docOrderInvoice);
        setDocOrderInvoiceValues(invoice);
        DocOrder order = new DocOrder(docOrder);
        setDocOrderValues(order);
        if (invoice.equals(oldDocOrderInvoice) && order.equals(oldDocOrder)) {
            return true;
        }
        // The translated message is a format string, and the order's text is filled into its
        // placeholder.
        final String fmt = Translation.translate("confirm.closeunsaved");
        final String msg = String.format(fmt, order.toString());
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the order without activating it. The order is copied first, so a failed validation
     * leaves docOrder itself untouched.
     */
    @Override
    public void handleSave() throws JsonProcessingException {

        DocOrder order = new DocOrder(docOrder);
        if (!doPresaveDocOrder(order)) {
            return;
        }

        final PostDocOrderRequest req = new PostDocOrderRequest(order, this, REQ_SAVE_DOCORDER);
        req.makeRequest();
    }

    /**
     * Copies the form into the given order. Occupancy follows the mode: in product or group mode a
     * ticked checkbox gives OCCUPIED and an unticked one gives null; in place or area mode it
     * takes the status combo as chosen.
     */
    private void setDocOrderValues(DocOrder order) {
        if (radioButtonByProducts.isSelected() || radioButtonByNomenclatureGroups.isSelected()) {
            if (cbPlaceProductsExists.isSelected()) {
                order.setInventoryPlaceOccupancy(PlaceOccupancy.OCCUPIED);
            } else {
                order.setInventoryPlaceOccupancy(null);
            }
        }
        if (radioButtonByPlaces.isSelected() || radioButtonByArea.isSelected()) {
            order.setInventoryPlaceOccupancy(cbStatus.getValue());
        }
        // The responsible employee picked in the dialog is stored as the order's created employee.
        order.setCreatedEmployee(responsibleEmployee);
        // A comment of only spaces is stored as null, and other text is trimmed. For example, "
        // recount  " becomes "recount" and "   " becomes null.
        if (taComment.getText() == null || taComment.getText().trim().equals("")) {
            order.setComments(null);
        } else {
            order.setComments(taComment.getText().trim());
        }
    }

    /**
     * Fills the invoice with the order's type, the chosen workflow and the trimmed comment, using
     * the same blank-to-null rule as the order. It then marks the invoice as INVENTORY_FOR_WORK.
     */
    private void setDocOrderInvoiceValues(DocOrderInvoice invoice) {
        invoice.setType(docOrder.getType());
        invoice.setWorkflow(cbWorkflow.getValue());
        if (taComment.getText() == null || taComment.getText().trim().equals("")) {
            invoice.setComments(null);
        } else {
            invoice.setComments(taComment.getText().trim());
        }
        DocOrderStatus status = new DocOrderStatus();
        status.setId("INVENTORY_FOR_WORK");
        invoice.setStatus(status);
        // Only an order whose status id is "NEW" moves to INVENTORY_FOR_WORK with its invoice; any
        // other order status stays as it is. The invoice must already carry an order with a status
        // here.
        if (invoice.getDocOrder().getStatus().getId().equals("NEW")) {
            invoice.getDocOrder().setStatus(status);
        }
    }

    /**
     * A workflow is required even for a plain save. Without one, an error naming the workflow
     * field is shown, focus goes to that combo, and the caller stops.
     */
    private boolean doPresaveDocOrder(final DocOrder order) {
        if (cbWorkflow.getValue() == null) {
            final String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.workflow"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbWorkflow.requestFocus();
            return false;
        }

        setDocOrderValues(order);
        return true;
    }

    /**
     * Runs the same workflow check as doPresaveDocOrder, then applies the invoice fields.
     */
    private boolean doPresaveDocOrderInvoice(final DocOrderInvoice invoice) {
        if (cbWorkflow.getValue() == null) {
            final String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.workflow"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbWorkflow.requestFocus();
            return false;
        }

        setDocOrderInvoiceValues(invoice);
        return true;
    }

    /**
     * Sets CANCEL as the result only when closing goes ahead, so a refused close leaves the dialog
     * open with its result unchanged.
     */
    @Override
    public void handleClose() {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Numbers rows from 1 in list order; a three-item list gets 1, 2 and 3.
     */
    private void setProductRowNum(List<ProductSummary> list){
        for(int i = 0; i < list.size(); i++){
            list.get(i).setItemRowNum(i+1);
        }
    }
      private void setPlaceProductRowNum(List<StoragePlaceProductSummary> list){
        for(int i = 0; i < list.size(); i++){
            list.get(i).setItemRowNum(i+1);
        }
    }

    /**
     * Synchronized on the controller, the same lock the loaders hold while they replace the latch.
     * A countdown therefore always hits whichever latch is current.
     */
    private synchronized void countDownRequests() {
        requestsToSent.countDown();
    }

    /**
     * Handles every request's reply by its key. Branches that touch widgets defer that work with
     * Platform.runLater. Every non-save reply then checks whether the count has reached zero, and
     * the reply that gets there queues the one-time form fill behind the widget updates already
     * queued.
     */
    @Override
    public void responseDone(final Object result, final String reqKey) {
        if (reqKey.equals(REQ_GET_DOCORDER)) {
            docOrder = (DocOrder) result;
            logger.debug("DocOrder loaded");
            countDownRequests();
        }
        // Only the six listed SP type ids are offered as choices; all other types in the reply are
        // dropped.
        if (reqKey.equals(REQ_SPTYPETYPE_LIST)) {
            List<SPTypeType> typeList = (List<SPTypeType>) result;
            Platform.runLater(() -> {
                for (int i = 0; i < typeList.size(); i++) {
                    if (typeList.get(i).getId().equals("GATHERING") || typeList.get(i).getId().equals("STORAGE") || typeList.get(i).getId().equals("DEFECT") || typeList.get(i).getId().equals("SURPLUS") || typeList.get(i).getId().equals("BUFFER") || typeList.get(i).getId().equals("WRITINGOFF")) {
                        cbSPTypeTypes.getItems().add(typeList.get(i));
                    }
                }
            });
            logger.debug("SPTypeTypes loaded");
            countDownRequests();
        }
        // Both affiliate keys share this branch. A single affiliate is selected at once, which
        // fires the listener and starts loading warehouses, raising the latch count.
        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) result;
            Platform.runLater(() -> {
                for (int i = 0; i < affiliateList.size(); i++) {
                    cbAffiliate.getItems().add(affiliateList.get(i));
                }
                if (affiliateList.size() == 1) {
                    cbAffiliate.getSelectionModel().select(affiliateList.get(0));
                }
            logger.debug("Affiliates loaded");
            });
            countDownRequests();
        }
        // Replaces the warehouse list. Before initialization, the order's own warehouse is
        // selected; afterwards, a warehouse is picked only if it is the only one.
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) result;
            Platform.runLater(()-> {
                cbWarehouse.getItems().clear();
                for (int i = 0; i < warehouseList.size(); i++) {
                    cbWarehouse.getItems().add(warehouseList.get(i));
                }
                if (!initialized && docOrder != null && docOrder.getWarehouse() != null) {
                    cbWarehouse.getSelectionModel().select(docOrder.getWarehouse());
                } else if (warehouseList.size() == 1) {
                    cbWarehouse.getSelectionModel().select(warehouseList.get(0));
                }
            });
            logger.debug("Warehouses loaded");
            countDownRequests();
        }
        // Lists only storage areas that are neither in nor out areas, and skips the area the
        // chosen warehouse has set as its tare area.
        if (reqKey.equals(REQ_STORAGEAREA_WAREHOUSE_LIST)) {
            List<ClientStorageArea> storageAreaList = (List<ClientStorageArea>) result;
            Platform.runLater(()-> {
                cbOrderArea.getItems().clear();
                for (int i = 0; i < storageAreaList.size(); i++) {
                    if (!storageAreaList.get(i).isIn() && !storageAreaList.get(i).isOut()) {
                        if (cbWarehouse.getValue().getTareArea() == null || (cbWarehouse.getValue().getTareArea() != null && !cbWarehouse.getValue().getTareArea().getId().equals(storageAreaList.get(i).getId()))) {
                            cbOrderArea.getItems().add(storageAreaList.get(i));
                        }
                    }
                }
                // Before initialization, the order's own area is selected, wrapped as a
                // ClientStorageArea; afterwards, an area is picked only if it is the only one left
                // after filtering.
                if (!initialized && docOrder != null && docOrder.getStorageArea() != null) {
                    ClientStorageArea area = new ClientStorageArea((docOrder.getStorageArea()));
                    cbOrderArea.getSelectionModel().select(area);
                } else if (cbOrderArea.getItems().size() == 1) {
                    cbOrderArea.getSelectionModel().select(cbOrderArea.getItems().get(0));
                }
            });
            logger.debug("StorageAreas loaded");
            countDownRequests();
        }
        // The countdown comes before the list is filled. The fill is still queued ahead of the
        // initialization runnable, so cbWorkflow is filled by the time initialization reads it.
        if (reqKey.equals(REQ_WORKFLOW_LIST)) {
            countDownRequests();
            Platform.runLater(() -> {
                cbWorkflow.getItems().clear();
                List<Workflow> workflowList = (List<Workflow>) result;
                logger.debug("Workflows loaded");
                for (int i = 0; i < workflowList.size(); i++) {
                    cbWorkflow.getItems().add(workflowList.get(i));
                }
                if (workflowList.size() == 1) {
                    cbWorkflow.getSelectionModel().select(workflowList.get(0));
                }
            });
        }
        // The observable list holds the same element objects, so numbering it numbers the items
        // the table will show.
        if (REQ_PRODUCTSUMMARY_INVENTORYDOCORDER_LIST.equals(reqKey)) {
            List<ProductSummary> productSummaryList = (List<ProductSummary>)result;
            ObservableList<ProductSummary> productSummaries = FXCollections.observableArrayList(productSummaryList);
            setProductRowNum(productSummaries);
            countDownRequests();
            Platform.runLater(()->{
                tblProducts.setItems(productSummaries);
            });
        }
        if (REQ_STORAGEPLACEPRODUCTSUMMARY_INVENTORYDOCORDER_LIST.equals(reqKey)) {
            List<StoragePlaceProductSummary> placeProductSummaryList = (List<StoragePlaceProductSummary>)result;
            setPlaceProductRowNum(placeProductSummaryList);
            countDownRequests();
            Platform.runLater(()->{
                ObservableList<StoragePlaceProductSummary> placeProductSummaries = FXCollections.observableArrayList(placeProductSummaryList);
                tblPlaces.setItems(placeProductSummaries);
            });
        }
        // A reply to either save refreshes the order snapshot and sets OK as the result. Only
        // activation shows a success message. Both then send "docorder_inventory" and "task" over
        // the update endpoint before closing.
        if (REQ_SAVE_DOCORDER_INVOICE.equals(reqKey) || REQ_SAVE_DOCORDER.equals(reqKey)) {
            oldDocOrder = new DocOrder(docOrder);
            stage.setResult(ButtonType.OK);
            Platform.runLater(()->{
                if(REQ_SAVE_DOCORDER_INVOICE.equals(reqKey)){
                    final AlertDialog alert = new AlertDialog(stage, Alert.AlertType.INFORMATION, Translation.translate("inventory.activate.successfully"), ButtonType.OK);
                    alert.showAndWait();
                }
                Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_inventory");
                Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                stage.close();
            });
        } else if (requestsToSent.getCount() <= 0 && !initialized) {
            try {
                requestsToSent.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Platform.runLater(() -> {
                // Checked again on the JavaFX thread because several replies can queue this block.
                // Only the first run fills the form; later runs see the flag and do nothing.
                if (!initialized) {
                    initialized = true;
                    // Builds the invoice that activation will post. It gets a random id, the
                    // loaded order, the current time, the order's type and the current employee as
                    // responsible.
                    docOrderInvoice = new DocOrderInvoice();
                    docOrderInvoice.setId(UUID.randomUUID());
                    docOrderInvoice.setDocOrder(docOrder);
                    docOrderInvoice.setCreateDate(LocalDateTime.now());
                    if (docOrder.getStorageArea() != null) {
                        ClientStorageArea area = new ClientStorageArea(docOrder.getStorageArea());
                        cbOrderArea.setValue(area);
                    }
                    docOrderInvoice.setType(docOrder.getType());
                    docOrderInvoice.setResponsibleEmployee(currEmployee);
                    // A lone workflow is preset on the invoice, matching the combo's own
                    // auto-selection in the workflow branch.
                    if (cbWorkflow.getItems().size() == 1) {
                        docOrderInvoice.setWorkflow(cbWorkflow.getItems().get(0));
                        if (oldDocOrderInvoice != null) {
                            oldDocOrderInvoice.setWorkflow(cbWorkflow.getItems().get(0));
                        }
                    }

                    if (docOrder != null) {
                        stage.setMainTitleText(docOrder.toString());
                        // Null text fields on the order are shown as empty strings.
                        tfInventoryCode.setText(docOrder.getInventoryCode() != null ? docOrder.getInventoryCode() : "");
                        tfCode.setText(docOrder.getCode() != null ? docOrder.getCode() : "");
                        cbAffiliate.getSelectionModel().select(docOrder.getAffiliate());
                        cbWarehouse.getSelectionModel().select(docOrder.getWarehouse());
                        dtpCreateDate.setDateTimeValue(docOrder.getCreateDate());
                        responsibleEmployee = docOrder.getCreatedEmployee();
                        // Each stored SP type is matched to the combo by id, not by object, and
                        // the first matching index is checked.
                        for (SPTypeType spTypeType : docOrder.getInventorySPTypeTypes()) {
                            for (int i = 0; i < cbSPTypeTypes.getItems().size(); i++) {
                                SPTypeType type = cbSPTypeTypes.getItems().get(i);
                                if (spTypeType.getId().equals(type.getId())) {
                                    cbSPTypeTypes.getCheckModel().check(i);
                                    break;
                                }
                            }
                        }
                        cbFirstEntry.setSelected(docOrder.getInventoryFirstEntry() != null && docOrder.getInventoryFirstEntry());
                        cbInvisible.setSelected(docOrder.getInventoryInvisible() != null && docOrder.getInventoryInvisible());
                        cbStatus.setValue(docOrder.getInventoryPlaceOccupancy());
                        // The checkbox is ticked only when the stored occupancy's int value equals
                        // OCCUPIED's; any other value or null leaves it clear.
                        cbPlaceProductsExists.setSelected(docOrder.getInventoryPlaceOccupancy() != null && docOrder.getInventoryPlaceOccupancy().asInt() == PlaceOccupancy.OCCUPIED.asInt());
                        taComment.setText(docOrder.getComments() != null ? docOrder.getComments() : "");
                        // The mode comes from what the order lists, checked in order: products
                        // first, then nomenclature groups, then places, and whole area when all
                        // three are empty. Setting the radio fires its listener, which swaps in
                        // the matching table.
                        if (docOrder.getInventoryProducts().size() > 0) {
                            radioButtonByProducts.setSelected(true);
                        } else if (docOrder.getInventoryNomenclatureGroups().size() > 0) {
                            radioButtonByNomenclatureGroups.setSelected(true);
                        } else if (docOrder.getInventoryPlaces().size() > 0) {
                            radioButtonByPlaces.setSelected(true);
                        } else {
                            radioButtonByArea.setSelected(true);
                        }
                    }
                    tfResponsible.setText(responsibleEmployee != null ? responsibleEmployee.toString() : "");
                    // The snapshots are taken after the form is filled, so canBeClosed reports
                    // changes only when the user edits something.
                    oldDocOrder = new DocOrder(docOrder);
                    oldDocOrderInvoice = new DocOrderInvoice(docOrderInvoice);
                    // Refits the tables to their current width and resets their cursors now that
                    // the data has arrived.
                    tblProducts.getModelTable().updateWidth(tblProducts.getWidth());
                    tblProducts.getModelTable().setCursor(Cursor.DEFAULT);
                    tblPlaces.getModelTable().updateWidth(tblPlaces.getWidth());
                    tblPlaces.getModelTable().setCursor(Cursor.DEFAULT);
                }
            });
        }
    }

    /**
     * Reads the error message as a JSON ServerResponse. If it isn't one, the parse fails, resp
     * stays null, and the raw exception text is shown instead.
     */
    @Override
    public void responseError(final int statusCode, final Exception error, final String reqKey) {
        final ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (final JsonProcessingException | IllegalArgumentException e) {
        }

        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // The translated key is used as a format string filled with the response data.
                    // If formatting throws, the unformatted translation is shown.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // Uses the localized message first, then the plain message, and only when both are
            // null falls back to the generic unknown-server-error text.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        final String finalMsg = msg;
        Platform.runLater(()->{
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Replaces the responsible employee only when the chooser closes with OK; any other result
     * keeps the current choice.
     */
    public void handleResponsibleChoice() {
        EmployeeWithUserChoiceDialog dlg = new EmployeeWithUserChoiceDialog(stage);
        dlg.showAndWait();
        if (ButtonType.OK.equals(dlg.getResult())) {
            responsibleEmployee = dlg.getSelectedEmployee();
            tfResponsible.setText(responsibleEmployee.toString());
        }
    }

    /**
     * Disables only the comment and workflow fields and hides the responsible, save and activate
     * buttons. The other inputs stay as they are.
     */
    @Override
    public void setAllowEdition(boolean allow) {
        taComment.setDisable(!allow);
        cbWorkflow.setDisable(!allow);
        bnResponsibleChoice.setVisible(allow);
        bnSave.setVisible(allow);
        bnActivate.setVisible(allow);
    }

    @Override
    public void editObject(Object object) {
    }

    @Override
    public void removeObject(Object object) {
    }

    /**
     * Toggles the filter grid. Setting managed to false takes it out of the layout, so pane moves
     * up to grid row 1 and moves back to row 2 when the filter is shown again.
     */
    public void handleHideFiler(ActionEvent actionEvent) {
        if (filterClosed) {
            filterClosed  = false;
            gpFilter.setVisible(true);
            gpFilter.setManaged(true);
            GridPane.setRowIndex(pane, 2);
            bnHideFilter.setText(Translation.translate("common.hidefilter.close"));
        } else {
            filterClosed  = true;
            gpFilter.setVisible(false);
            gpFilter.setManaged(false);
            GridPane.setRowIndex(pane, 1);
            bnHideFilter.setText(Translation.translate("common.hidefilter.open"));
        }
    }

    /**
     * Writes the products table to a new temporary .xlsx file and opens it with the desktop's
     * default application. Failures creating or opening the file are rethrown unchecked.
     */
    public void handleExportProducts(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("ProductsList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblProducts.getModelTable());
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Does the same as handleExportProducts, but exports the places table under a "PlacesList"
     * prefix.
     */
    public void handleExportPlaces(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("PlacesList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblPlaces.getModelTable());
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Activation works on a copy of the invoice. It first applies the form to the invoice's order,
     * then to the invoice itself, and posts the result; the invoice reply then triggers the
     * success message and closes the dialog.
     */
    public void handleActivate() throws JsonProcessingException {
        DocOrderInvoice invoice = new DocOrderInvoice(docOrderInvoice);
        if (!doPresaveDocOrder(invoice.getDocOrder())) {
            return;
        }
        if (!doPresaveDocOrderInvoice(invoice)) {
            return;
        }

        final PostDocOrderInvoiceRequest req = new PostDocOrderInvoiceRequest(invoice, this, REQ_SAVE_DOCORDER_INVOICE);
        req.makeRequest();
    }
}
