/*
 * Drives a dialog that creates or edits an inventory document, whose scope is set by one of four
 * modes: an area with row, block, level and place ranges, a product list, a nomenclature group
 * list, or a place list. init wires the form listeners and sends the first requests, and every
 * reply arrives in responseDone under its request key, fills the form on the FX thread and counts
 * down requestsToSent. When that count first reaches zero, the form is filled from the loaded
 * document, or a new document is built, and a snapshot is kept in oldDocOrder. Picking an
 * affiliate, then a warehouse, then an area chains further loads. Saving validates the form,
 * copies it into a copy of docOrder and posts that copy.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderStatus;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.InventoryProduct;
import com.ralderia.wms.common.model.NomenclatureGroup;
import com.ralderia.wms.common.model.PlaceOccupancy;
import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.common.model.SPTypeType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StorageArea;
import com.ralderia.wms.common.model.StoragePlace;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.KeyboardConfig;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Settings;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.model.ClientStoragePlace;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.GetNextInventoryCodeRequest;
import com.ralderia.wms.wmsclient.net.request.GetSPTypeTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.GetStoragePlaceAreaListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseListForAffiliateRequest;
import com.ralderia.wms.wmsclient.net.request.PostDocOrderRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DateTimePicker;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.SearchableTablePane;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.EmployeeWithUserChoiceDialog;
import com.ralderia.wms.wmsclient.stage.NomenclatureGroupChoiceDialog;
import com.ralderia.wms.wmsclient.stage.ProductListChoiceDialog;
import com.ralderia.wms.wmsclient.stage.StoragePlaceListForWarehouseChoiceDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.controlsfx.control.CheckComboBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the dialog's edit controller, as the single callback for every request it sends, and as
 * the row controller of its three tables. setDocOrder must come before init, since init reads
 * docOrder to choose between fetching a document and asking for a new inventory code.
 */
public class InventoryEditController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {
    /**
     * Request keys: each request is sent with one of these, and responseDone and responseError get
     * it back to tell which reply has come. The two affiliate keys are handled by the same block.
     */
    private static final String REQ_GET_DOCORDER = "get_docorder";
    private static final String REQ_SAVE_DOCORDER = "docorder_save";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_STORAGEAREA_WAREHOUSE_LIST = "storearea_warehouse_list";
    private static final String REQ_INVENTORY_NEXT_CODE = "inventory_next_code";
    private static final String REQ_SPTYPETYPE_LIST = "sptypetype_list";
    private static final String REQ_STORAGE_PLACE_AREA_LIST = "storageplace_area_list";

    private final Logger logger = LoggerFactory.getLogger(InventoryEditController.class);
    /**
     * Metadata for the inventory document model, taken from the cache in init; its model name is
     * what the WRITE permission is checked against.
     */
    private ModelMetaData modelMetaData;

    @FXML
    public TextFieldLimited tfInventoryCode;
    @FXML
    private ComboBox<Affiliate> cbAffiliate;
    @FXML
    private ComboBox<Warehouse> cbWarehouse;
    @FXML
    private DateTimePicker dtpCreateDate;
    @FXML
    private TextField tfResponsible;
    @FXML
    private CheckComboBox<SPTypeType> cbSPTypeTypes;
    @FXML
    private CheckBox cbFirstEntry;
    @FXML
    private CheckBox cbInvisible;
    @FXML
    private TextArea taComment;
    @FXML
    private ComboBox<ClientStorageArea> cbArea;
    @FXML
    private ComboBox<ClientStorageArea> cbOrderArea;
    @FXML
    private ComboBox<PlaceOccupancy> cbStatus;
    @FXML
    private Label lStatus;
    @FXML
    private HBox hStatus;
    @FXML
    private CheckBox cbPlaceProductsExists;

    @FXML
    private IntegerSpinner spnRowFrom;
    @FXML
    private IntegerSpinner spnRowTo;
    @FXML
    private IntegerSpinner spnBlockFrom;
    @FXML
    private IntegerSpinner spnBlockTo;
    @FXML
    private IntegerSpinner spnLevelFrom;
    @FXML
    private IntegerSpinner spnLevelTo;
    @FXML
    private IntegerSpinner spnPlaceFrom;
    @FXML
    private IntegerSpinner spnPlaceTo;

    @FXML
    private RadioButton radioButtonByArea;
    @FXML
    private RadioButton radioButtonByProducts;
    @FXML
    private RadioButton radioButtonByNomenclatureGroups;
    @FXML
    private RadioButton radioButtonByPlaces;
    @FXML
    private BorderPane pane;
    @FXML
    private BorderPane paneByArea;
    @FXML
    private BorderPane paneByProducts;
    @FXML
    private BorderPane paneByNomenclatureGroups;
    @FXML
    private BorderPane paneByPlaces;

    @FXML
    private SearchableTablePane<Product> tblProducts;
    @FXML
    private TextField tfSearchProductByArticle;
    @FXML
    private ModelTable<NomenclatureGroup> tblNomenclatureGroups;
    @FXML
    private ModelTable<ClientStoragePlace> tblPlaces;
    /**
     * Chosen responsible employee, kept apart from docOrder until setDocOrderValues writes it as
     * the created employee. It comes from the loaded document, from the current employee for a new
     * one, or from the chooser dialog.
     */
    private Employee responsibleEmployee;

    @FXML
    public Button bnSave;
    @FXML
    Button bnAddProduct;
    @FXML
    Button bnExportProduct;
    @FXML
    Button bnAddNomenclatureGroup;
    @FXML
    Button bnExportNomenclatureGroup;

    @FXML
    Button bnAddPlace;
    @FXML
    Button bnExportPlace;
    @FXML
    Button bnResponsibleChoice;
    @FXML
    Button bnClearPlaceStatus;
    @FXML
    Button bnClearOrderArea;

    private AbstractEditDialog stage;
    /**
     * Working document. The product, group and place handlers change its lists directly, while
     * form fields reach only the copy made in canBeClosed or handleSave. For an existing document
     * the instance given to setDocOrder is replaced by the one the server returns.
     */
    private DocOrder docOrder;
    /**
     * Snapshot taken after the first fill and again after a save reply; canBeClosed compares the
     * form against it to decide whether to ask before closing.
     */
    private DocOrder oldDocOrder;
    /**
     * Places of the area chosen in cbArea, from the latest place list reply; refreshAddresses
     * reads it to set the spinner bounds.
     */
    private List<StoragePlace> storagePlaceList;
    private FilteredList<Product> productFilteredList;

    /**
     * Counts replies still owed before the first fill. A CountDownLatch can't be raised, so
     * addPendingRequest swaps in a new one; always reach it through this field, not a saved
     * reference.
     */
    private CountDownLatch requestsToSent;
    private Employee currEmployee;
    private boolean permissionToEdit;

    @Override
    public Stage getStage() {
        return this.stage;
    }

    /**
     * Stays false until the first fill has run. While false and a document is loaded, the
     * warehouse and area replies select the values stored in docOrder instead of auto-selecting a
     * single choice.
     */
    private boolean initialized = false;
    /**
     * True when setDocOrder got null; after a save it picks which update message is sent.
     */
    private boolean newObject = false;

    /**
     * A null argument marks a new document. A non-null one needs at least its id, since init
     * fetches the full document with it, and init also reads its edit and import flags before that
     * fetch.
     */
    public void setDocOrder(DocOrder docOrder) {
        this.docOrder = docOrder;
        newObject = docOrder == null;
    }

    public InventoryEditController() {

    }

    /**
     * Requires the FXML fields to be injected and a current employee in the session. The latch is
     * created before the first requests go out, so a reply never finds the field unset.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;

        tfInventoryCode.setMaxlength(40);
        modelMetaData = ModelMetaDataCache.getInstance().get("docorder_inventory");

        currEmployee = Session.getInstance().getEmployee();
        // Editing needs WRITE permission on the inventory model and, for an existing document,
        // isSafeToEdit; without both, setAllowEdition(false) runs at the end of init.
        permissionToEdit = false;
        if (currEmployee.havePermission(modelMetaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
            if (docOrder == null || docOrder.isSafeToEdit()) {
                permissionToEdit = true;
            }
        }

        ModelMetaData metaData = ModelMetaDataCache.getInstance().get("set_product");
        // Each table is set up with the short init when editing is allowed and the document is not
        // imported, and with the extra true argument otherwise; a new document (null) counts as
        // not imported.
        if (permissionToEdit && (docOrder == null || !docOrder.isImported())) {
            tblProducts.init(metaData, this);
        } else {
            tblProducts.init(metaData, this, true);
        }
        metaData = ModelMetaDataCache.getInstance().get("set_nomenclaturegroup");
        if (permissionToEdit && (docOrder == null || !docOrder.isImported())) {
            tblNomenclatureGroups.init(metaData,this);
        } else {
            tblNomenclatureGroups.init(metaData,this, true);
        }
        metaData = ModelMetaDataCache.getInstance().get("set_storageplace");
        if (permissionToEdit && (docOrder == null || !docOrder.isImported())) {
            tblPlaces.init(metaData,this);
        } else {
            tblPlaces.init(metaData,this, true);
        }

        // A new affiliate reloads the warehouses, which first empties the warehouse and both area
        // combos; clearing the affiliate only empties the warehouse list.
        cbAffiliate.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            if (newValue != null) {
                loadWarehouses(newValue.getId());
            } else {
                cbWarehouse.getItems().clear();
            }
        });

        // The compare is with the warehouse stored in docOrder, not the previous selection. When
        // they differ, the document's place list and the place table are emptied before the new
        // warehouse's areas load. With no warehouse both area combos are emptied.
        cbWarehouse.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            if (newValue != null) {
                if (docOrder != null && docOrder.getWarehouse() != null) {
                    if (!docOrder.getWarehouse().getId().equals(newValue.getId())) {
                        docOrder.getInventoryPlaces().clear();

                        tblPlaces.getItems().clear();
                        tblPlaces.refresh();
                    }
                }
                loadStorageAreas(newValue.getId());
            } else {
                cbArea.getItems().clear();
                cbOrderArea.getItems().clear();
            }
        });

        // An order area limits the document to products or nomenclature groups: area and places
        // modes are hidden, and if either was selected, products mode is selected, which clears
        // the old mode's data through its listener. The occupied-only check box shows only with an
        // order area and products or groups mode; clearing the order area brings back the two
        // hidden modes and hides the box.
        cbOrderArea.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            if (newValue != null) {
                if (radioButtonByArea.isSelected() || radioButtonByPlaces.isSelected()) {
                    radioButtonByProducts.setSelected(true);
                }
                radioButtonByArea.setVisible(false);
                radioButtonByPlaces.setVisible(false);
                if (radioButtonByProducts.isSelected() || radioButtonByNomenclatureGroups.isSelected()) {
                    // for occupied only)
                    cbPlaceProductsExists.setVisible(true);
                }
            } else {
                radioButtonByArea.setVisible(true);
                radioButtonByPlaces.setVisible(true);
                if (radioButtonByProducts.isSelected() || radioButtonByNomenclatureGroups.isSelected()) {
                    // for occupied only)
                    cbPlaceProductsExists.setVisible(false);
                }
            }
        });

        // Choosing an area enables the eight range spinners and the status clear button, then
        // loads its places, whose reply sets the bounds. Clearing it resets each spinner to 1 and
        // disables them and the button.
        cbArea.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            if (newValue != null) {
                spnRowFrom.setDisable(false);
                spnRowTo.setDisable(false);
                spnBlockFrom.setDisable(false);
                spnBlockTo.setDisable(false);
                spnLevelFrom.setDisable(false);
                spnLevelTo.setDisable(false);
                spnPlaceFrom.setDisable(false);
                spnPlaceTo.setDisable(false);

                bnClearPlaceStatus.setDisable(false);

                loadPlaces(newValue.getId());
            } else {
                spnRowFrom.getValueFactory().setValue(1);
                spnRowTo.getValueFactory().setValue(1);
                spnBlockFrom.getValueFactory().setValue(1);
                spnBlockTo.getValueFactory().setValue(1);
                spnLevelFrom.getValueFactory().setValue(1);
                spnLevelTo.getValueFactory().setValue(1);
                spnPlaceFrom.getValueFactory().setValue(1);
                spnPlaceTo.getValueFactory().setValue(1);
                spnRowFrom.setDisable(true);
                spnRowTo.setDisable(true);
                spnBlockFrom.setDisable(true);
                spnBlockTo.setDisable(true);
                spnLevelFrom.setDisable(true);
                spnLevelTo.setDisable(true);
                spnPlaceFrom.setDisable(true);
                spnPlaceTo.setDisable(true);

                bnClearPlaceStatus.setDisable(true);
            }
        });

        // List cells and the button cell both show the translated display text; the button cell
        // renders the closed combo's selected value, which the cell factory does not cover.
        cbStatus.getItems().addAll(PlaceOccupancy.values());
        cbStatus.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(PlaceOccupancy item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });
        cbStatus.setButtonCell(new ListCell<>() {
            @Override

            protected void updateItem(PlaceOccupancy item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });

        // The four mode panes are taken out of their GridPane parent; each radio listener puts its
        // pane into the center of pane, so only the selected mode's pane is in the scene. This
        // cast fails if the parent is not a GridPane.
        GridPane parent = (GridPane) paneByArea.getParent();
        parent.getChildren().remove(paneByArea);
        parent.getChildren().remove(paneByProducts);
        parent.getChildren().remove(paneByNomenclatureGroups);
        parent.getChildren().remove(paneByPlaces);

        // Leaving area mode wipes the document's area, the eight range bounds and the occupancy,
        // then clears cbArea, whose listener resets and disables the spinners. Entering it shows
        // the status row and hides the occupied-only box.
        radioButtonByArea.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> obs, Boolean wasPreviouslySelected, Boolean isNowSelected) {
                paneByArea.setVisible(isNowSelected);
                if (isNowSelected) {
                    lStatus.setVisible(true);
                    hStatus.setVisible(true);
                    pane.setCenter(paneByArea);
                    cbPlaceProductsExists.setVisible(false);
                } else {
                    if (docOrder != null) {
                        docOrder.setInventoryArea(null);
                        docOrder.setInventoryPlaceRowFrom(null);
                        docOrder.setInventoryPlaceRowTo(null);
                        docOrder.setInventoryPlaceBlockFrom(null);
                        docOrder.setInventoryPlaceBlockTo(null);
                        docOrder.setInventoryPlaceLevelFrom(null);
                        docOrder.setInventoryPlaceLevelTo(null);
                        docOrder.setInventoryPlacePlaceFrom(null);
                        docOrder.setInventoryPlacePlaceTo(null);
                        docOrder.setInventoryPlaceOccupancy(null);

                        cbArea.setValue(null);
                    }
                }
            }
        });
        // Entering products mode shows the occupied-only box only when an order area is set and
        // hides the status row. Leaving it empties the document's product list and the table, so
        // switching modes drops what was chosen.
        radioButtonByProducts.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> obs, Boolean wasPreviouslySelected, Boolean isNowSelected) {
                paneByProducts.setVisible(isNowSelected);
                if (isNowSelected) {
                    cbPlaceProductsExists.setVisible(cbOrderArea.getValue() != null);
                    pane.setCenter(paneByProducts);
                    lStatus.setVisible(false);
                    hStatus.setVisible(false);
                } else {
                    if (docOrder != null) {
                        docOrder.getInventoryProducts().clear();
                    }
                    tblProducts.clear();
                    tblProducts.refresh();
                }
            }
        });
        // Same as products mode, for nomenclature groups and their table.
        radioButtonByNomenclatureGroups.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> obs, Boolean wasPreviouslySelected, Boolean isNowSelected) {
                paneByNomenclatureGroups.setVisible(isNowSelected);
                if (isNowSelected) {
                    cbPlaceProductsExists.setVisible(cbOrderArea.getValue() != null);
                    pane.setCenter(paneByNomenclatureGroups);
                    lStatus.setVisible(false);
                    hStatus.setVisible(false);
                } else {
                    if (docOrder != null) {
                        docOrder.getInventoryNomenclatureGroups().clear();
                    }
                    tblNomenclatureGroups.getItems().clear();
                    tblNomenclatureGroups.refresh();
                }
            }
        });
        // Places mode shows the status row like area mode; leaving it empties the document's
        // places and the place table.
        radioButtonByPlaces.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> obs, Boolean wasPreviouslySelected, Boolean isNowSelected) {
                paneByPlaces.setVisible(isNowSelected);
                if (isNowSelected) {
                    lStatus.setVisible(true);
                    hStatus.setVisible(true);
                    pane.setCenter(paneByPlaces);
                    cbPlaceProductsExists.setVisible(false);
                } else {
                    if (docOrder != null) {
                        docOrder.getInventoryPlaces().clear();
                    }
                    tblPlaces.getItems().clear();
                    tblPlaces.refresh();
                }
            }
        });

        // Exactly one of these two is built: administrators get the full affiliate list, other
        // users only the list for their employee id. Both replies go to the same handler.
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        if (currEmployee.getUser().isAdmin()) {
            affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
        } else {
            affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        }

        GetSPTypeTypeListRequest typeListRequest = new GetSPTypeTypeListRequest(this, REQ_SPTYPETYPE_LIST);
        // Three replies are owed either way: the next code or the document, the affiliates, and
        // the SP type types. Each later cascading load raises this count through
        // addPendingRequest.
        if (docOrder == null) {
            GetNextInventoryCodeRequest nextInventoryCodeRequest = new GetNextInventoryCodeRequest(this, REQ_INVENTORY_NEXT_CODE);
            requestsToSent = new CountDownLatch(3);
            nextInventoryCodeRequest.makeRequest();
        } else {
            GetDocOrderRequest docOrderRequest = new GetDocOrderRequest(docOrder.getId(), this, REQ_GET_DOCORDER);
            requestsToSent = new CountDownLatch(3);
            docOrderRequest.makeRequest();
        }

        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }
        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }
        typeListRequest.makeRequest();

        // Queued on the FX thread, so it runs after init returns and after the listeners above are
        // in place.
        Platform.runLater(() -> {
            setAllowEdition(permissionToEdit);
        });
    }

    /**
     * Each load empties the combos fed by the level it replaces, then raises the latch before
     * sending, so the reply's countdown has a matching count.
     */
    private void loadWarehouses(UUID affiliateId) {
        cbWarehouse.getItems().clear();
        cbArea.getItems().clear();
        cbOrderArea.getItems().clear();

        GetWarehouseListForAffiliateRequest req = new GetWarehouseListForAffiliateRequest(affiliateId, this, REQ_WAREHOUSE_LIST);
        addPendingRequest();
        req.makeRequest();
    }

    private void loadStorageAreas(UUID warehouseId) {
        cbArea.getItems().clear();
        cbOrderArea.getItems().clear();

        GetStorageAreaListForWarehouseRequest req = new GetStorageAreaListForWarehouseRequest(warehouseId, this, REQ_STORAGEAREA_WAREHOUSE_LIST);
        addPendingRequest();
        req.makeRequest();
    }

    /**
     * No combo is cleared here; the reply replaces storagePlaceList and resets the spinner bounds.
     */
    private void loadPlaces(UUID areaId) {
        GetStoragePlaceAreaListRequest req = new GetStoragePlaceAreaListRequest(areaId, this, REQ_STORAGE_PLACE_AREA_LIST);
        addPendingRequest();
        req.makeRequest();
    }

    /**
     * Replaces the latch with one whose count is one higher, e.g. 2 becomes 3, or 0 becomes 1
     * after the first fill. Threads already waiting keep the old latch. Synchronized with
     * countDownRequests so a countdown can't interleave with the swap.
     */
    private synchronized void addPendingRequest() {
        requestsToSent = new CountDownLatch((int)requestsToSent.getCount() + 1);
    }

    private synchronized void countDownRequests() {
        requestsToSent.countDown();
    }

    /**
     * A document never set up (docOrder null) closes at once. Otherwise a copy gets the current
     * form values and is compared with oldDocOrder through equals; if they differ the user is
     * asked, and only YES allows closing.
     */
    public boolean canBeClosed() {
        if (docOrder == null) {
            return true;
        }
        DocOrder order = new DocOrder(docOrder);
        setDocOrderValues(order);
        if (order.equals(oldDocOrder)) {
            return true;
        }
        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, order.toString());
        AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }

    /**
     * Validation and form values go to a copy, so a rejected save leaves docOrder as it was. The
     * save reply closes the dialog; a failed post shows an error through responseError and the
     * dialog stays open.
     */
    @Override
    public void handleSave() throws JsonProcessingException {
        DocOrder order = new DocOrder(docOrder);
        if (!doPresaveDocOrder(order)) {
            return;
        }

        PostDocOrderRequest req = new PostDocOrderRequest(order, this, REQ_SAVE_DOCORDER);
        req.makeRequest();
    }

    /**
     * Copies the form into order. Blank code and comment become null, SP types are replaced by the
     * checked ones, and the selected mode clears the lists and fields of the others. The product,
     * group and place lists are not read from the tables; they are the ones order already holds.
     */
    private void setDocOrderValues(DocOrder order) {
        if (tfInventoryCode.getText() != null && !tfInventoryCode.getText().trim().equals("")) {
            order.setInventoryCode(tfInventoryCode.getText().trim());
        } else {
            order.setInventoryCode(null);
        }

        order.setWarehouse(cbWarehouse.getValue());

        if (cbOrderArea.getValue() != null) {
            // The client area is turned into a plain StorageArea before it is stored.
            StorageArea area = new StorageArea(cbOrderArea.getValue());
            order.setStorageArea(area);
        } else {
            order.setStorageArea(null);
        }

        order.setCreateDate(dtpCreateDate.getDateTimeValue());
        order.setCreatedEmployee(responsibleEmployee);

        ObservableList<SPTypeType> spTypeTypes = cbSPTypeTypes.getCheckModel().getCheckedItems();
        order.getInventorySPTypeTypes().clear();
        for (SPTypeType spTypeType : spTypeTypes) {
            order.getInventorySPTypeTypes().add(spTypeType);
        }

        order.setInventoryFirstEntry(cbFirstEntry.isSelected());
        order.setInventoryInvisible(cbInvisible.isSelected());

        if (radioButtonByProducts.isSelected()) {
            order.getInventoryNomenclatureGroups().clear();
            order.getInventoryPlaces().clear();
            order.setInventoryArea(null);
            if (cbPlaceProductsExists.isSelected()) {
                order.setInventoryPlaceOccupancy(PlaceOccupancy.OCCUPIED);
            } else {
                order.setInventoryPlaceOccupancy(null);
            }
        }
        if (radioButtonByNomenclatureGroups.isSelected()) {
            order.getInventoryProducts().clear();
            order.getInventoryPlaces().clear();
            order.setInventoryArea(null);
            if (cbPlaceProductsExists.isSelected()) {
                order.setInventoryPlaceOccupancy(PlaceOccupancy.OCCUPIED);
            } else {
                order.setInventoryPlaceOccupancy(null);
            }

            // Group ids are joined with commas, e.g. two groups with ids u1 and u2 give "u1,u2";
            // the empty-builder test keeps a comma off the front. No groups give null.
            if (order.getInventoryNomenclatureGroups().size() == 0) {
                order.setInventoryNomenclatureGroupIds(null);
            } else {
                StringBuilder sb = new StringBuilder("");
                for (NomenclatureGroup nomenclatureGroup : order.getInventoryNomenclatureGroups()) {
                    if (!sb.toString().equals("")) {
                        sb.append(",");
                    }
                    sb.append(nomenclatureGroup.getId());
                }
                order.setInventoryNomenclatureGroupIds(sb.toString());
            }
        }
        if (radioButtonByPlaces.isSelected()) {
            order.getInventoryNomenclatureGroups().clear();
            order.setInventoryArea(null);
            order.setInventoryPlaceOccupancy(cbStatus.getValue());
            // Place ids are joined the same way, and no places give null.
            if (order.getInventoryPlaces().size() == 0) {
                order.setInventoryPlaceIds(null);
            } else {
                StringBuilder sb = new StringBuilder("");
                for (StoragePlace place : order.getInventoryPlaces()) {
                    if (!sb.toString().equals("")) {
                        sb.append(",");
                    }
                    sb.append(place.getId());
                }
                order.setInventoryPlaceIds(sb.toString());
            }
        }
        // Only area mode keeps a range: the chosen area, the occupancy and the eight spinner
        // values. On save, doPresaveDocOrder makes sure an area is chosen before this runs.
        if (radioButtonByArea.isSelected()) {
            order.getInventoryProducts().clear();
            order.getInventoryNomenclatureGroups().clear();
            order.getInventoryPlaces().clear();

            StorageArea area = new StorageArea(cbArea.getValue());
            order.setInventoryArea(area);

            order.setInventoryPlaceOccupancy(cbStatus.getValue());
            order.setInventoryPlaceRowFrom(spnRowFrom.getValue());
            order.setInventoryPlaceRowTo(spnRowTo.getValue());
            order.setInventoryPlaceBlockFrom(spnBlockFrom.getValue());
            order.setInventoryPlaceBlockTo(spnBlockTo.getValue());
            order.setInventoryPlaceLevelFrom(spnLevelFrom.getValue());
            order.setInventoryPlaceLevelTo(spnLevelTo.getValue());
            order.setInventoryPlacePlaceFrom(spnPlaceFrom.getValue());
            order.setInventoryPlacePlaceTo(spnPlaceTo.getValue());
        }
        if (taComment.getText() != null && !taComment.getText().trim().equals("")) {
            order.setComments(taComment.getText().trim());
        } else {
            order.setComments(null);
        }
    }

    /**
     * Checks run in order and stop at the first failure, which shows an error and returns false;
     * most also move focus to the field. Only when every check passes are the form values copied
     * into order.
     */
    private boolean doPresaveDocOrder(DocOrder order) {
        if (tfInventoryCode.getText() == null || tfInventoryCode.getText().trim().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("inventory.code"));
            AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            tfInventoryCode.requestFocus();
            return false;
        } else {
            if (cbWarehouse.getValue() == null || cbWarehouse.getValue().equals("")) {
                String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.warehouse"));
                AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                cbWarehouse.requestFocus();
                return false;
            } else {
                // CHECKS FOR FILLED REQUIRED FIELDS
                if (responsibleEmployee == null) {
                    String msg = String.format(Translation.translate("error.notempty"), Translation.translate("inventory.responsible"));
                    AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                    alert.showAndWait();
                    return false;
                }
                if (cbSPTypeTypes.getCheckModel().getCheckedItems().size() == 0) {
                    String msg = String.format(Translation.translate("error.notempty"), Translation.translate("inventory.sptypetypes"));
                    AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                    alert.showAndWait();
                    cbSPTypeTypes.requestFocus();
                    return false;
                }
                if (radioButtonByArea.isSelected() && cbArea.getValue() == null) {
                    String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.storagearea"));
                    AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                    alert.showAndWait();
                    cbArea.requestFocus();
                    return false;
                }
                if (radioButtonByProducts.isSelected() && tblProducts.getItems().size() == 0) {
                    String msg = Translation.translate("error.inventory.products.empty");
                    AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                    alert.showAndWait();
                    return false;
                }
                if (radioButtonByNomenclatureGroups.isSelected() && tblNomenclatureGroups.getItems().size() == 0) {
                    String msg = Translation.translate("error.inventory.nomenclaturegroups.empty");
                    AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                    alert.showAndWait();
                    return false;
                }
                if (radioButtonByPlaces.isSelected() && tblPlaces.getItems().size() == 0) {
                    String msg = Translation.translate("error.inventory.places.empty");
                    AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                    alert.showAndWait();
                    return false;
                }
                // In places mode each listed place's SP type must be among the checked ones. E.g.
                // with STORAGE and BUFFER checked, a DEFECT place fails and its name goes into the
                // message.
                if (radioButtonByPlaces.isSelected() && cbSPTypeTypes.getCheckModel().getCheckedItems().size() > 0) {
                    ObservableList<SPTypeType> spTypeTypes = cbSPTypeTypes.getCheckModel().getCheckedItems();
                    for (ClientStoragePlace place : tblPlaces.getItems()) {
                        boolean find = false;
                        for (SPTypeType type : spTypeTypes) {
                            if (type.getId().equals(place.getSpTypeType().getId())) {
                                find = true;
                                break;
                            }
                        }
                        if (!find) {
                            String msg = String.format(Translation.translate("error.inventory.place.type"), place.toString());
                            AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                            alert.showAndWait();
                            return false;
                        }
                    }
                }

                setDocOrderValues(order);

                return true;
            }
        }
    }

    /**
     * The result is set to CANCEL only when nothing changed or the user confirmed closing.
     */
    @Override
    public void handleClose() {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Builds the product rows from docOrder: each InventoryProduct's product is wrapped in a new
     * Product, so rows are new objects and matching back to the document uses ids.
     */
    private List<Product> getInventoryProducts() {
        List<Product> products = new ArrayList<>();
        for (InventoryProduct inventoryProduct : docOrder.getInventoryProducts()) {
            products.add(new Product(inventoryProduct.getProduct()));
        }
        return products;
    }


    /**
     * Each block handles one request key, and UI work goes through Platform.runLater. Every block
     * but the save one falls through to the check at the end, which runs the first fill once all
     * owed replies are in.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_GET_DOCORDER)) {
            // Only the document is kept here; the form is filled in the final block.
            docOrder = (DocOrder)resultInstance;
            logger.debug("DocOrder loaded");
            countDownRequests();
        }
        if (reqKey.equals(REQ_SPTYPETYPE_LIST)) {
            List<SPTypeType> typeList = (List<SPTypeType>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < typeList.size(); i++) {
                    // Only these six SP type ids are offered in the check combo.
                    if (typeList.get(i).getId().equals("GATHERING") || typeList.get(i).getId().equals("STORAGE") || typeList.get(i).getId().equals("DEFECT")
                            || typeList.get(i).getId().equals("SURPLUS") || typeList.get(i).getId().equals("BUFFER") || typeList.get(i).getId().equals("WRITINGOFF")) {
                        cbSPTypeTypes.getItems().add(typeList.get(i));
                    }
                }
            });
            logger.debug("SPTypeTypes loaded");
            countDownRequests();
        }
        if (reqKey.equals(REQ_INVENTORY_NEXT_CODE)) {
            String code = (String) resultInstance;
            // Counted down before the field is set. The first fill sets the code again only for a
            // loaded document, so a new one keeps this code.
            countDownRequests();

            Platform.runLater(() -> {
                tfInventoryCode.setText(code);
            });
        }
        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < affiliateList.size(); i++) {
                    cbAffiliate.getItems().add(affiliateList.get(i));
                }

                // A single affiliate is selected at once, which loads its warehouses through the
                // affiliate listener.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getSelectionModel().select(affiliateList.get(0));
                }
                logger.debug("Affiliates loaded");
            });

            countDownRequests();
        }
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;

            Platform.runLater(() -> {
                cbWarehouse.getItems().clear();
                for (int i = 0; i < warehouseList.size(); i++) {
                    // Only warehouses flagged isWms are listed. Before the first fill a loaded
                    // document's warehouse is selected; in any other case a lone warehouse is.
                    // Either selection loads the areas.
                    if (warehouseList.get(i).isWms()) {
                        cbWarehouse.getItems().add(warehouseList.get(i));
                    }
                }

                if (!initialized && docOrder != null && docOrder.getWarehouse() != null) {
                    cbWarehouse.getSelectionModel().select(docOrder.getWarehouse());
                } else if (cbWarehouse.getItems().size() == 1) {
                    cbWarehouse.getSelectionModel().select(cbWarehouse.getItems().get(0));
                }
            });
            logger.debug("Warehouses loaded");

            countDownRequests();
        }
        if (reqKey.equals(REQ_STORAGEAREA_WAREHOUSE_LIST)) {
            List<ClientStorageArea> storageAreaList = (List<ClientStorageArea>) resultInstance;

            Platform.runLater(() -> {
                cbArea.getItems().clear();
                cbOrderArea.getItems().clear();
                for (int i = 0; i < storageAreaList.size(); i++) {
                    // Areas flagged in or out are left out, as is the warehouse's tare area; both
                    // combos get the same list.
                    if (!storageAreaList.get(i).isIn() && !storageAreaList.get(i).isOut()) {
                        if (cbWarehouse.getValue().getTareArea() == null || (cbWarehouse.getValue().getTareArea() != null && !cbWarehouse.getValue().getTareArea().getId().equals(storageAreaList.get(i).getId()))) {
                            cbArea.getItems().add(storageAreaList.get(i));
                            cbOrderArea.getItems().add(storageAreaList.get(i));
                        }
                    }
                }

                // Before the first fill the document's range area and order area are selected;
                // otherwise a one-element reply selects its area in each combo. Selecting an order
                // area here hides area and places modes through its listener.
                if (!initialized && docOrder != null && docOrder.getInventoryArea() != null) {
                    ClientStorageArea area = new ClientStorageArea(docOrder.getInventoryArea());
                    cbArea.getSelectionModel().select(area);
                } else if (storageAreaList.size() == 1) {
                    cbArea.getSelectionModel().select(storageAreaList.get(0));
                }
                if (!initialized && docOrder != null && docOrder.getStorageArea() != null) {
                    ClientStorageArea area = new ClientStorageArea(docOrder.getStorageArea());
                    cbOrderArea.getSelectionModel().select(area);
                } else if (storageAreaList.size() == 1) {
                    cbOrderArea.getSelectionModel().select(storageAreaList.get(0));
                }
            });
            logger.debug("StorageAreas loaded");

            countDownRequests();
        }

        // The spinner bounds are rebuilt from the new area's places first. A stored range is
        // then restored, so it stays within those bounds.
        if (reqKey.equals(REQ_STORAGE_PLACE_AREA_LIST)) {
            storagePlaceList = (List<StoragePlace>) resultInstance;
            countDownRequests();
            Platform.runLater(() -> {
                refreshAddresses();
                if (docOrder != null && docOrder.getInventoryPlaceRowFrom() != null) {
                    spnRowFrom.getValueFactory().setValue(docOrder.getInventoryPlaceRowFrom());
                    spnRowTo.getValueFactory().setValue(docOrder.getInventoryPlaceRowTo());
                    spnBlockFrom.getValueFactory().setValue(docOrder.getInventoryPlaceBlockFrom());
                    spnBlockTo.getValueFactory().setValue(docOrder.getInventoryPlaceBlockTo());
                    spnLevelFrom.getValueFactory().setValue(docOrder.getInventoryPlaceLevelFrom());
                    spnLevelTo.getValueFactory().setValue(docOrder.getInventoryPlaceLevelTo());
                    spnPlaceFrom.getValueFactory().setValue(docOrder.getInventoryPlacePlaceFrom());
                    spnPlaceTo.getValueFactory().setValue(docOrder.getInventoryPlacePlaceTo());
                }
            });
            logger.debug("StoragePlaces loaded OccupancyOfPlacesListController");
        }
        // A save reply snapshots docOrder, sets OK, sends the new or changed update message and
        // closes. It returns early, so it never reaches the first-fill check.
        if (REQ_SAVE_DOCORDER.equals(reqKey)) {
            oldDocOrder = new DocOrder(docOrder);
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                if (newObject) {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("new_docorder_inventory");
                } else {
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("docorder_inventory");
                }
                this.stage.close();
            });
            return;
        }

        // Runs once the owed replies are in. The guard inside runLater is needed because several
        // replies can each queue a fill before the first one runs; only the first does the work.
        if (requestsToSent.getCount() <= 0 && !initialized) {
            try {
                requestsToSent.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Platform.runLater(() -> {
                if (!initialized) {
                    initialized = true;

                    // A loaded document picks its mode from its contents in this order: products,
                    // groups, places, else area. E.g. with no products but two groups, groups mode
                    // is selected and the table gets those two groups.
                    if (docOrder != null) {
                        stage.setMainTitleText(docOrder.toString());
                        tfInventoryCode.setText(docOrder.getInventoryCode());
                        cbAffiliate.getSelectionModel().select(docOrder.getAffiliate());
                        cbWarehouse.getSelectionModel().select(docOrder.getWarehouse());
                        if (docOrder.getStorageArea() != null) {
                            ClientStorageArea area = new ClientStorageArea(docOrder.getStorageArea());
                            cbOrderArea.setValue(area);
                        }
                        dtpCreateDate.setDateTimeValue(docOrder.getCreateDate());
                        responsibleEmployee = docOrder.getCreatedEmployee();

                        for (SPTypeType spTypeType : docOrder.getInventorySPTypeTypes()) {
                            for (int i = 0; i < cbSPTypeTypes.getItems().size(); i++) {
                                SPTypeType type = cbSPTypeTypes.getItems().get(i);
                                if (spTypeType.getId().equals(type.getId())) {
                                    cbSPTypeTypes.getCheckModel().check(i);
                                    break;
                                }
                            }
                        }
                        // Null flags count as unchecked.
                        cbFirstEntry.setSelected(docOrder.getInventoryFirstEntry() != null && docOrder.getInventoryFirstEntry());
                        cbInvisible.setSelected(docOrder.getInventoryInvisible() != null && docOrder.getInventoryInvisible());

                        cbStatus.setValue(docOrder.getInventoryPlaceOccupancy());
                        // The occupied-only box is checked only when the stored occupancy equals
                        // OCCUPIED.
                        cbPlaceProductsExists.setSelected(docOrder.getInventoryPlaceOccupancy() != null && docOrder.getInventoryPlaceOccupancy().asInt() == PlaceOccupancy.OCCUPIED.asInt());

                        taComment.setText(docOrder.getComments() != null ? docOrder.getComments() : "");

                        if (docOrder.getInventoryProducts().size() > 0) {
                            radioButtonByProducts.setSelected(true);
                            ObservableList<Product> products = FXCollections.observableArrayList(getInventoryProducts());
                            tblProducts.setItems(products);
                        }
                        else if (docOrder.getInventoryNomenclatureGroups().size() > 0) {
                            radioButtonByNomenclatureGroups.setSelected(true);
                            ObservableList<NomenclatureGroup> groups = FXCollections.observableArrayList(docOrder.getInventoryNomenclatureGroups());
                            tblNomenclatureGroups.setItems(groups);
                        } else if (docOrder.getInventoryPlaces().size() > 0) {
                            radioButtonByPlaces.setSelected(true);
                            List<ClientStoragePlace> placeList = new ArrayList<>();
                            for (StoragePlace place : docOrder.getInventoryPlaces()) {
                                placeList.add(new ClientStoragePlace(place));
                            }
                            ObservableList<ClientStoragePlace> places = FXCollections.observableArrayList(placeList);
                            tblPlaces.setItems(places);
                        } else {
                            radioButtonByArea.setSelected(true);
                            ClientStorageArea area = new ClientStorageArea(docOrder.getInventoryArea());
                            cbArea.setValue(area);
                        }

                    } else {
                        // New document: random id, status NEW, create time now, a fixed type id,
                        // the inventory operation type, the current employee as responsible, and
                        // area mode.
                        docOrder = new DocOrder();
                        docOrder.setId(UUID.randomUUID());

                        DocOrderStatus status = new DocOrderStatus();
                        status.setId("NEW");
                        docOrder.setStatus(status);

                        docOrder.setCreateDate(LocalDateTime.now());
                        dtpCreateDate.setDateTimeValue(docOrder.getCreateDate());

                        DocOrderType type = new DocOrderType();
                        type.setId("12");
                        docOrder.setType(type);

                        docOrder.setOperationType(DocOrderType.OPERATION_TYPE_INVENTORY);

                        responsibleEmployee = currEmployee;

                        radioButtonByArea.setSelected(true);
                    }
                    tfResponsible.setText(responsibleEmployee != null ? responsibleEmployee.toString() : "");

                    // Snapshot for canBeClosed, taken after the form is filled so an untouched
                    // form closes without asking.
                    oldDocOrder = new DocOrder(docOrder);

                    // Table widths are updated and cursors set to default once the fill is done.
                    tblProducts.getModelTable().updateWidth(tblProducts.getWidth());
                    tblProducts.getModelTable().setCursor(Cursor.DEFAULT);
                    tblNomenclatureGroups.updateWidth(tblNomenclatureGroups.getWidth());
                    tblNomenclatureGroups.setCursor(Cursor.DEFAULT);
                    tblPlaces.updateWidth(tblPlaces.getWidth());
                    tblPlaces.setCursor(Cursor.DEFAULT);
                }
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // The error message is expected to hold a serialized ServerResponse. If it cannot be
        // parsed, resp stays null and the raw message is shown.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg;
        // A parsed reply's message key is translated; with data the translation is used as a
        // format for it, and a formatting error falls back to the bare translation. Without a
        // parsed reply the localized message is preferred, then the plain one, then a generic
        // unknown-error text.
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
        // The alert is shown on the FX thread, whatever thread the error arrived on.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Only an OK result replaces the responsible employee and its text; cancelling keeps the old
     * one.
     */
    public void handleResponsibleChoice() {
        EmployeeWithUserChoiceDialog dlg = new EmployeeWithUserChoiceDialog(this.stage);
        dlg.showAndWait();

        if (ButtonType.OK.equals(dlg.getResult())) {
            responsibleEmployee = dlg.getSelectedEmployee();
            tfResponsible.setText(responsibleEmployee.toString());
        }
    }

    /**
     * Disables every input and mode radio, and hides the add, clear, chooser and save buttons;
     * export buttons are left as they are.
     */
    @Override
    public void setAllowEdition(boolean allow) {
        tfInventoryCode.setDisable(!allow);
        cbAffiliate.setDisable(!allow);
        cbWarehouse.setDisable(!allow);
        cbOrderArea.setDisable(!allow);
        dtpCreateDate.setDisable(!allow);
        taComment.setDisable(!allow);
        cbArea.setDisable(!allow);
        cbStatus.setDisable(!allow);
        cbSPTypeTypes.setDisable(!allow);
        cbFirstEntry.setDisable(!allow);
        cbInvisible.setDisable(!allow);
        radioButtonByArea.setDisable(!allow);
        radioButtonByProducts.setDisable(!allow);
        radioButtonByNomenclatureGroups.setDisable(!allow);
        radioButtonByPlaces.setDisable(!allow);
        bnResponsibleChoice.setVisible(allow);

        bnAddProduct.setVisible(allow);
        bnAddNomenclatureGroup.setVisible(allow);
        bnAddPlace.setVisible(allow);

        bnClearPlaceStatus.setVisible(allow);
        bnClearOrderArea.setVisible(allow);
        bnSave.setVisible(allow);
    }

    public void handleClearPlaceStatus(ActionEvent actionEvent) {
        cbStatus.setValue(null);
    }
    public void handleClearOrderArea(ActionEvent actionEvent) {
        cbOrderArea.setValue(null);
    }

    /**
     * The dialog gets the current products and returns the full chosen list. The document is
     * reconciled with it: entries not chosen are removed, new products get a fresh
     * InventoryProduct with a random id, and kept entries keep theirs. E.g. document {A,B}, chosen
     * {B,C}: A goes, B stays, C is added.
     */
    public void handleAddProduct(ActionEvent actionEvent) {
        List<Product> products = getInventoryProducts();
        ProductListChoiceDialog dlg = new ProductListChoiceDialog(this.stage, "P", null, products);
        dlg.showAndWait();

        if (dlg.getResult() == ButtonType.OK) {
            products = dlg.getProducts();
            for (int i = 0; i < docOrder.getInventoryProducts().size(); i++) {
                boolean find = false;
                for (Product product : products) {
                    if (docOrder.getInventoryProducts().get(i).getProduct().getId().equals(product.getId())) {
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    docOrder.getInventoryProducts().remove(i);
                    // Steps back so the entry that moved into slot i is not skipped.
                    i--;
                }
            }
            for (Product product : products) {
                boolean find = false;
                for (InventoryProduct ip : docOrder.getInventoryProducts()) {
                    if (ip.getProduct().getId().equals(product.getId())) {
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    InventoryProduct ip = new InventoryProduct();
                    ip.setId(UUID.randomUUID());
                    ip.setProduct(product);
                    docOrder.getInventoryProducts().add(ip);
                }
            }
            ObservableList<Product> productrows = FXCollections.observableArrayList(getInventoryProducts());
            tblProducts.setItems(productrows);
        }
    }
    /**
     * Asks first, then removes the first document entry with the product's id and rebuilds the
     * rows from the document.
     */
    private void removeProduct(Window window, Product p) {
        AlertDialog dlg = new AlertDialog(window, Alert.AlertType.CONFIRMATION, String.format(Translation.translate("confirm.delete"), p.toString()), ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();

        if (!dlg.getResult().equals(ButtonType.YES)) return;

        for (int i = 0; i < docOrder.getInventoryProducts().size(); i++) {
            if (docOrder.getInventoryProducts().get(i).getProduct().getId().equals(p.getId())) {
                docOrder.getInventoryProducts().remove(i);
                ObservableList<Product> productrows = FXCollections.observableArrayList(getInventoryProducts());
                tblProducts.getItems().remove(p);
                tblProducts.setItems(productrows);
                break;
            }
        }
    }
    /**
     * Writes the table to a new temporary .xlsx file and opens it with the desktop's default
     * application; an IOException from either step is rethrown unchecked.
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
     * Ids already listed are passed to the dialog as excluded; one chosen group is appended per
     * call and the rows are rebuilt from the document.
     */
    public void handleAddNomenclatureGroup(ActionEvent actionEvent) {
        List<NomenclatureGroup> nomenclatureGroups = docOrder.getInventoryNomenclatureGroups();
        List<UUID> excludedIds = new ArrayList<>();
        for (NomenclatureGroup group : nomenclatureGroups) {
            excludedIds.add(group.getId());
        }
        NomenclatureGroupChoiceDialog dlg = new NomenclatureGroupChoiceDialog(this.stage, excludedIds);
        dlg.showAndWait();

        if (dlg.getResult() == ButtonType.OK) {
            NomenclatureGroup nomenclatureGroup = dlg.getNomenclatureGroup();
            docOrder.getInventoryNomenclatureGroups().add(nomenclatureGroup);
            ObservableList<NomenclatureGroup> grouprows = FXCollections.observableArrayList(docOrder.getInventoryNomenclatureGroups());
            tblNomenclatureGroups.setItems(grouprows);
        }
    }
    private void removeNomenclatureGroup(Window window, NomenclatureGroup ng) {
        AlertDialog dlg = new AlertDialog(window, Alert.AlertType.CONFIRMATION, String.format(Translation.translate("confirm.delete"), ng.toString()), ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();

        if (!dlg.getResult().equals(ButtonType.YES)) return;

        for (int i = 0; i < docOrder.getInventoryNomenclatureGroups().size(); i++) {
            if (docOrder.getInventoryNomenclatureGroups().get(i).getId().equals(ng.getId())) {
                docOrder.getInventoryNomenclatureGroups().remove(i);
                tblNomenclatureGroups.getItems().remove(ng);
                break;
            }
        }
    }
    /**
     * Same as the product export, for the group table.
     */
    public void handleExportNomenclatureGroups(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("NomenclatureGroupsList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (file != null) {
            ExcelExporter.exportToExcel(file, tblNomenclatureGroups);

            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A warehouse is needed because the place dialog is given its id. On OK the returned list
     * replaces the document's places wholesale, and the rows are rebuilt as ClientStoragePlace
     * wrappers.
     */
    public void handleAddPlace(ActionEvent actionEvent) {
        if (cbWarehouse.getValue() == null || cbWarehouse.getValue().equals("")) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("docorder.warehouse"));
            AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbWarehouse.requestFocus();
            return;
        }

        List<StoragePlace> places = docOrder.getInventoryPlaces();
        StoragePlaceListForWarehouseChoiceDialog dlg = new StoragePlaceListForWarehouseChoiceDialog(this.stage, cbWarehouse.getValue().getId(), null, places);
        dlg.showAndWait();

        if (dlg.getResult() == ButtonType.OK) {
            places = dlg.getPlaces();
            docOrder.setInventoryPlaces(places);
            List<ClientStoragePlace> placeList = new ArrayList<>();
            for (StoragePlace place : docOrder.getInventoryPlaces()) {
                placeList.add(new ClientStoragePlace(place));
            }
            ObservableList<ClientStoragePlace> placerows = FXCollections.observableArrayList(placeList);
            tblPlaces.setItems(placerows);
        }
    }
    /**
     * Asks first, then removes the first document entry with the place's id and the row object
     * itself from the table.
     */
    private void removePlace(Window window, ClientStoragePlace p) {
        AlertDialog dlg = new AlertDialog(window, Alert.AlertType.CONFIRMATION, String.format(Translation.translate("confirm.delete"), p.toString()), ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();

        if (!dlg.getResult().equals(ButtonType.YES)) return;

        for (int i = 0; i < docOrder.getInventoryPlaces().size(); i++) {
            if (docOrder.getInventoryPlaces().get(i).getId().equals(p.getId())) {
                docOrder.getInventoryPlaces().remove(i);
                tblPlaces.getItems().remove(p);
                break;
            }
        }
    }

    public void handleExportPlaces(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("PlacesList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        if (file != null) {
            ExcelExporter.exportToExcel(file, tblPlaces);

            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    //===================== BEGIN IMPLEMENTS ModelTableController =====================

    @Override
    public void editObject(Object object) {
        if (object == null) return;
    }
    @Override
    public void removeObject(Object object) {
        // Dispatches by runtime type to the matching remover; each asks for confirmation first.
        if (object == null) return;

        if (object instanceof Product) {
            removeProduct(this.stage, (Product) object);
        }
        if (object instanceof NomenclatureGroup) {
            removeNomenclatureGroup(this.stage, (NomenclatureGroup) object);
        }
        if (object instanceof ClientStoragePlace) {
            removePlace(this.stage, (ClientStoragePlace) object);
        }
    }

    //===================== END IMPLEMENTS ModelTableController =====================

    private void refreshAddresses() {
        // Finds each coordinate's smallest and largest value over the area's places and makes them
        // the spinner bounds. Both start at 1, so 1 stays inside: rows 3 to 7 give bounds 1 to 7.
        // Null coordinates are skipped, and an empty list leaves every bound at 1. Each From
        // spinner is then set to its minimum and each To to its maximum, covering the whole range.
        int minRow = 1;
        int maxRow = 1;
        int minBlock = 1;
        int maxBlock = 1;
        int minLevel = 1;
        int maxLevel = 1;
        int minPlace = 1;
        int maxPlace = 1;

        for (StoragePlace place : storagePlaceList) {
            if (place.getSpRow() != null) {
                if (place.getSpRow() < minRow) {
                    minRow = place.getSpRow();
                }
                if (place.getSpRow() > maxRow) {
                    maxRow = place.getSpRow();
                }
            }
            if (place.getSpBlock() != null) {
                if (place.getSpBlock() < minBlock) {
                    minBlock = place.getSpBlock();
                }
                if (place.getSpBlock() > maxBlock) {
                    maxBlock = place.getSpBlock();
                }
            }
            if (place.getSpLevel() != null) {
                if (place.getSpLevel() < minLevel) {
                    minLevel = place.getSpLevel();
                }
                if (place.getSpLevel() > maxLevel) {
                    maxLevel = place.getSpLevel();
                }
            }
            if (place.getSpPlace() != null) {
                if (place.getSpPlace() < minPlace) {
                    minPlace = place.getSpPlace();
                }
                if (place.getSpPlace() > maxPlace) {
                    maxPlace = place.getSpPlace();
                }
            }
        }
        // Requires each spinner's factory to be an IntegerSpinnerValueFactory; the cast fails
        // otherwise.
        SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory) spnRowFrom.getValueFactory();
        valueFactory.setMin(minRow);
        valueFactory.setMax(maxRow);
        valueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory) spnRowTo.getValueFactory();
        valueFactory.setMin(minRow);
        valueFactory.setMax(maxRow);

        valueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory) spnBlockFrom.getValueFactory();
        valueFactory.setMin(minBlock);
        valueFactory.setMax(maxBlock);
        valueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory) spnBlockTo.getValueFactory();
        valueFactory.setMin(minBlock);
        valueFactory.setMax(maxBlock);

        valueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory) spnLevelFrom.getValueFactory();
        valueFactory.setMin(minLevel);
        valueFactory.setMax(maxLevel);
        valueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory) spnLevelTo.getValueFactory();
        valueFactory.setMin(minLevel);
        valueFactory.setMax(maxLevel);

        valueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory) spnPlaceFrom.getValueFactory();
        valueFactory.setMin(minPlace);
        valueFactory.setMax(maxPlace);
        valueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory) spnPlaceTo.getValueFactory();
        valueFactory.setMin(minPlace);
        valueFactory.setMax(maxPlace);

        // Values are set after the bounds, so they are clamped by this area's limits rather than
        // the previous area's.
        spnRowFrom.getValueFactory().setValue(minRow);
        spnRowTo.getValueFactory().setValue(maxRow);
        spnBlockFrom.getValueFactory().setValue(minBlock);
        spnBlockTo.getValueFactory().setValue(maxBlock);
        spnLevelFrom.getValueFactory().setValue(minLevel);
        spnLevelTo.getValueFactory().setValue(maxLevel);
        spnPlaceFrom.getValueFactory().setValue(minPlace);
        spnPlaceTo.getValueFactory().setValue(maxPlace);
    }

    /**
     * Builds a test on the article number from the search text. Empty text matches all. Otherwise
     * the text is lowercased, % becomes .* and parentheses are escaped, and the whole lowercased
     * article must match, e.g. "ab%1" matches "abx1" but not "xab1".
     */
    private Predicate applyFilter() {
        Predicate predicate = null;
        String searchStr = tfSearchProductByArticle.getText();
        if ("".equals(searchStr)) {
            predicate = new Predicate<Product>() {
                @Override
                public boolean test(Product o) {
                    return true;
                }
            };
        } else {
            searchStr = searchStr.toLowerCase();
            searchStr = searchStr.replaceAll("%", ".*");
            searchStr = searchStr.replace("(", "\\(");
            searchStr = searchStr.replace(")", "\\)");
            try {
                Pattern.compile(searchStr);
            } catch (PatternSyntaxException e) {
                // If the text still is not a valid regex, it is quoted literally and each % closes
                // and reopens the quote around .*, e.g. "a[%" becomes \Qa[\E.*\Q\E.
                searchStr = Pattern.quote(tfSearchProductByArticle.getText().toLowerCase()).replace("%", "\\E.*\\Q");
            }
            String finalSearchStr = searchStr;
            predicate = new Predicate<Product>() {
                @Override
                public boolean test(Product p) {
                    // The pattern is compiled again for every product tested.
                    Pattern p1 = Pattern.compile(finalSearchStr);
                    Matcher m = p1.matcher(p.getArticleNumber().toLowerCase());
                    return m.matches();
                }
            };
        }
        return predicate;
    }

    /**
     * Enter is ignored. Otherwise the first keyboard mapping whose combination matches the event
     * runs its action, and later mappings are not checked.
     */
    public void handleSearchProductKeyPress(KeyEvent keyEvent) {
        if (keyEvent.getCode().equals(KeyCode.ENTER)) {
            return;
        }
        if (keyEvent.getCode() == KeyCode.UP || keyEvent.getCode() == KeyCode.KP_UP || keyEvent.getCode() == KeyCode.PAGE_UP) {

        }
        if (keyEvent.getCode() == KeyCode.DOWN || keyEvent.getCode() == KeyCode.KP_DOWN || keyEvent.getCode() == KeyCode.PAGE_DOWN) {

        }
        List<KeyboardConfig.KeyboardMapping> kbdmap = Settings.getInstance().getKeyboardConfig().getKeyboardMappingList();
        for (int i = 0; i < kbdmap.size(); i++) {
            if (kbdmap.get(i).getKeyCombination().match(keyEvent)) {
                logger.debug(kbdmap.get(i).toString());
                handleAction(kbdmap.get(i).getActionId());
                break;
            }
        }
    }

    /**
     * Only the articlesearch action is handled; any other does nothing.
     */
    private void handleAction(String action) {
        if (action.equals("articlesearch")) {
            searchProductByArticle();
            return;
        }
    }

    /**
     * Toggles the search field; managed follows visible so a hidden field takes no layout space,
     * and a shown one gets focus.
     */
    private void searchProductByArticle() {
        final boolean show = ! tfSearchProductByArticle.isVisible();
        tfSearchProductByArticle.setVisible(show);
        tfSearchProductByArticle.setManaged(show);
        if (show) {
            tfSearchProductByArticle.requestFocus();
        }
    }
}
