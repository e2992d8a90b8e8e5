/*
 * Drives the dialog that creates or edits a product's selection address: a cascade of affiliate,
 * warehouse, storage area and storage place combo boxes, each filled from a network reply, plus
 * thresholds and an address class. init wires the cascade listeners, sends the affiliate request
 * and sizes the requestsToSent latch to the number of replies it expects. responseDone routes
 * every reply by its request key, fills the matching combo on the FX thread and counts the latch
 * down. When the latch empties, the stock-figure listeners and the first calculatePlace run and
 * initialized flips, after which replies stop restoring the saved selection. handleOk validates
 * the form and copies it into the address, while canBeClosed compares a copy with the snapshot
 * taken at init to warn about unsaved changes; setProduct and setProductSelectionAddresses must be
 * called first, since init and validation read them.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.common.model.ProductSelectionAddress;
import com.ralderia.wms.common.model.ProductSelectionAddressClass;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StoragePlace;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.model.ClientStoragePlace;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.GetStoragePlaceAreaTypeProductListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseListForAffiliateRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own NetworkCallback: every request built here passes this controller and a key, and
 * the key alone tells responseDone which combo a reply fills.
 */
public class ProductSelectionAddressEditController implements EditDialogController<ProductSelectionAddress>, NetworkCallback<Object> {

    private final Logger logger = LoggerFactory.getLogger(ProductSelectionAddressEditController.class);
    @FXML
    private ComboBox<Affiliate> cbAffiliate;      // организация
    @FXML
    private ComboBox<Warehouse> cbWarehouse;      // склад
    @FXML
    private ComboBox<ClientStorageArea> cbStorageArea;     // зона хранения
    @FXML
    private ComboBox<ClientStoragePlace> cbStoragePlace;     // Адрес хранения

    /**
     * The thresholds bound the amount kept at the address; on save, min may not exceed max, and
     * max must cover the current amount plus the reserve amount.
     */
    @FXML DoubleSpinner spMinThreshold;
    @FXML DoubleSpinner spMaxThreshold;
    @FXML TextField tfUnit;     // единица измерения

    @FXML ComboBox<ProductSelectionAddressClass> cbSelectionAddressClass;

    @FXML private TextField tfAddressHeight;        // Высота адреса ячейки хранения
    @FXML private TextField tfPalletHeight;        // Высота паллеты
    @FXML private TextField tfBoxWeight;        // Вес коробки
    @FXML private TextField tfBoxVolume;        // Объем коробки
    @FXML TextField tfCurrentNumber;        // текущее количество
    @FXML TextField tfRefillQuantity;       // требуется пополнение
    @FXML TextField tfQuantityForReserveSelection;        // Количество в заданиях на отборку резерва
    @FXML
    public Button bnSave;

    /**
     * Keys that tag each request and are compared in responseDone; both affiliate keys share one
     * branch there, so admins and other employees fill the same combo.
     */
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private static final String REQ_STORAGE_PLACE_AREA_TYPE_LIST = "storageplace_area_type_list";

    /**
     * The address being edited; init receives null for a new one and replaces it with a fresh
     * instance on the FX thread, so the field is only non-null once that runLater has run.
     */
    private ProductSelectionAddress selectionAddress;
    /**
     * Snapshot copied from selectionAddress at init for canBeClosed to compare against; a single
     * auto-picked warehouse is written into it so that this choice does not read as a user change.
     */
    private ProductSelectionAddress oldSelectionAddress;
    /**
     * Existing addresses of the same product, checked for a duplicate place on save; the entry
     * that shares selectionAddress's id is skipped, so an address never clashes with itself.
     */
    private List<ProductSelectionAddress> productSelectionAddresses;
    private Product product;
    private AbstractEditDialog stage;
    /**
     * Counts the replies init waits for: one (affiliates) for a new address, four (affiliates,
     * warehouses, areas, places) when editing; each matching branch in responseDone counts it down
     * once.
     */
    private CountDownLatch requestsToSent;
    private Employee currEmployee;
    /**
     * Set once on the FX thread when the latch empties; it is volatile because responseDone reads
     * it on the thread that delivers replies. While it is false, replies reselect the saved
     * address's values; afterwards they auto-pick a sole item or clear the selection.
     */
    private volatile boolean initialized = false;
    /**
     * Holds WRITE permission on productselectionaddress; it alone gates the thresholds, the class
     * combo and the Save button, whatever isSafeToEdit says.
     */
    private boolean permissionToEdit;
    /**
     * Totals computed by calculatePlace for the chosen place and product, in weight or in pieces;
     * they are null when no place is chosen, which switches off the two max-threshold checks in
     * doPreSaveSelectionAddress.
     */
    private Double currentNumber;
    private Double reserveNumber;
    /**
     * Prints at most two decimals and drops trailing zeros, e.g. 3.14159 as 3.14 and 2.0 as 2.
     */
    private final DecimalFormat df = new DecimalFormat("#.##");


    /**
     * Holds the edited or newly created address; after OK it carries the validated form values
     * written by setSelectionAddressValues.
     */
    public ProductSelectionAddress getProductSelectionAddress() {
        return selectionAddress;
    }

    public Stage getStage() {
        return stage;
    }

    public void setProductSelectionAddresses(List<ProductSelectionAddress> productSelectionAddresses) {
        this.productSelectionAddresses=productSelectionAddresses;
    }

    public void setProduct(Product product) {
        this.product=product;
    }

    /**
     * Clears all three lower combos before asking, so a new affiliate never shows the previous
     * one's warehouses, areas or places while the reply is pending.
     */
    private void loadWarehouses(UUID affiliateId) {
        cbWarehouse.getItems().clear();
        cbStorageArea.getItems().clear();
        cbStoragePlace.getItems().clear();
        // The reply comes back to responseDone under REQ_WAREHOUSE_LIST.
        GetWarehouseListForAffiliateRequest req = new GetWarehouseListForAffiliateRequest(affiliateId, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    private void loadStorageAreas(UUID warehouseId) {
        cbStorageArea.getItems().clear();
        cbStoragePlace.getItems().clear();
        GetStorageAreaListForWarehouseRequest req = new GetStorageAreaListForWarehouseRequest(warehouseId, this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Needs product to be set beforehand, because its id is sent so that the returned places carry
     * this product's items and pick lines, which calculatePlace reads.
     */
    private void loadStoragePlaces(UUID areaId) {
        cbStoragePlace.getItems().clear();
        // загружаем адреса поиска с учетом требуемого типа продукта для заполнения данными о высоте и габаритах
        GetStoragePlaceAreaTypeProductListRequest req = new GetStoragePlaceAreaTypeProductListRequest(areaId.toString(),
                "GATHERING", product.getId(), this, REQ_STORAGE_PLACE_AREA_TYPE_LIST);
        req.makeRequest();
    }

    /**
     * Must run on the FX thread after setProduct, since it reads the product unit at once and uses
     * the session employee to choose which affiliate list to request.
     */
    @Override
    public void init(ProductSelectionAddress selectionAddress, AbstractEditDialog stage) {
        this.selectionAddress = selectionAddress;
        this.stage = stage;
        // The session employee decides both which affiliate request is sent and the write
        // permission below.
        currEmployee =  Session.getInstance().getEmployee();

        // Выбор организации - загрузка списка складов
        cbAffiliate.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            if (newValue != null) {
                loadWarehouses(newValue.getId());
            }
        });
        // Выбор склада - загрузка списка зон хранения
        cbWarehouse.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            if (newValue != null) {
                loadStorageAreas(newValue.getId());
            }
        });
        // Выбор зоны хранения - загрузка списка ячеек хранения
        cbStorageArea.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            if (newValue != null) {
                loadStoragePlaces(newValue.getId());
            }
        });

        // Список классов в зоне поиска
        cbSelectionAddressClass.getItems().addAll(ProductSelectionAddressClass.values());
        // TODO: проверить отображение текущего значения в ComboBox !!!
        cbSelectionAddressClass.setCellFactory(param -> new ListCell<ProductSelectionAddressClass>() {
            @Override
            protected void updateItem(ProductSelectionAddressClass item, boolean empty) {
                super.updateItem(item, empty);
                // Empty or null items must reset the text, because cells are reused and would
                // otherwise keep an earlier label.
                if (!empty && item != null) {
                    setText(Translation.translate(item.getDisplay()));
                }else {
                    setText(null);
                }
            }
        });
        // The button cell needs the same rendering, otherwise the closed combo would not show the
        // translated display text of the chosen class.
        cbSelectionAddressClass.setButtonCell( new ListCell<ProductSelectionAddressClass>() {
            @Override
            protected void updateItem(ProductSelectionAddressClass item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(Translation.translate(item.getDisplay()));
                }else {
                    setText(null);
                }
            }
        });

        tfUnit.setText(product.getUnit() != null ? product.getUnit().getUnitName() : "");

        GetAffiliateListRequest affiliateListRequest=null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest=null;
        // Admins get the full affiliate list and others only the affiliates linked to their
        // employee id; exactly one of the two requests is built.
        if( currEmployee.getUser().isAdmin()){
            affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
        } else {
            affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        }
        if (this.selectionAddress == null) {
            // A new address waits only for the affiliate reply; an edit also waits for the
            // warehouse, area and place replies that the cascade triggers as the saved values are
            // reselected.
            requestsToSent = new CountDownLatch(1);
        } else {
            requestsToSent = new CountDownLatch(4);
        }

        // The latch is created before either request is sent, so even a fast reply finds a latch
        // to count down.
        if(affiliateListRequest!=null) {
            affiliateListRequest.makeRequest();
        }
        if(affiliateListForEmployeeRequest!=null) {
            affiliateListForEmployeeRequest.makeRequest();
        }
        permissionToEdit=false;
        // определяем разрешение на изменение адресов отбора
        if (currEmployee.havePermission("productselectionaddress", EmployeePermissions.Permission.WRITE)) {
            permissionToEdit=true;
        }
        // Deferred to the FX thread; until it runs, the field may still be null for a new address
        // and oldSelectionAddress is unset, which is why responseDone checks both for null.
        Platform.runLater( () ->{
            // Editing: affiliate and warehouse are locked and the stored thresholds and class are
            // shown; the location combos are restored later by responseDone.
            if(this.selectionAddress!=null){
                cbAffiliate.setDisable(true);
                cbWarehouse.setDisable(true);
                // значения бизнес-логики адреса отбора
                spMinThreshold.getValueFactory().setValue(selectionAddress.getMinThreshold());
                spMaxThreshold.getValueFactory().setValue(selectionAddress.getMaxThreshold());
                cbSelectionAddressClass.setValue(selectionAddress.getSelectionAddressClass());
            } else {
                // A new address gets a random id, which checkSelectionAddresses uses to skip it,
                // and the default thresholds.
                this.selectionAddress = new ProductSelectionAddress();
                this.selectionAddress.setId(UUID.randomUUID());
                this.selectionAddress.setMinThreshold(ProductSelectionAddress.PRODUCT_SELECTION_ADDRESS_MIN_DEFAULT);
                this.selectionAddress.setMaxThreshold(ProductSelectionAddress.PRODUCT_SELECTION_ADDRESS_MAX_DEFAULT);
                spMinThreshold.getValueFactory().setValue(this.selectionAddress.getMinThreshold());
                spMaxThreshold.getValueFactory().setValue(this.selectionAddress.getMaxThreshold());
            }
            // The copy is taken after the defaults are applied, so an untouched new form compares
            // equal in canBeClosed.
            oldSelectionAddress = new ProductSelectionAddress(this.selectionAddress);
            // Here selectionAddress is the init parameter, not the field, so for a new address
            // only the permission counts, while an existing one must also report isSafeToEdit.
            // Example: permission with isSafeToEdit false locks the four location combos but
            // leaves the thresholds editable.
            setAllowEdition(permissionToEdit && (selectionAddress == null || selectionAddress.isSafeToEdit()));
        });
    }

    /**
     * Copies the form into sa: warehouse, place, thresholds and class. The place is replaced only
     * when none is set or the chosen id differs, so an unchanged choice keeps the existing
     * StoragePlace object.
     */
    public void setSelectionAddressValues(ProductSelectionAddress sa){
        // организация и бизнес-логика
        sa.setWarehouse(cbWarehouse.getValue());
            // ячейка хранения
        if ((cbStoragePlace.getValue()!=null)){
            if((sa.getPlace()==null)||(!cbStoragePlace.getValue().getId().equals(sa.getPlace().getId()))) {
                StoragePlace place = new StoragePlace(cbStoragePlace.getValue());
                sa.setPlace(place);
            }
        }else{
            sa.setPlace(null);
        }
        // значения порогов
        sa.setMinThreshold(spMinThreshold.getValue());
        sa.setMaxThreshold(spMaxThreshold.getValue());
        // тип ячейки
        sa.setSelectionAddressClass(cbSelectionAddressClass.getValue());
    }

    /**
     * Returns false and shows an error when another address of this product already uses the
     * chosen place; it is called only after doPreSaveSelectionAddress has confirmed that a place
     * is chosen.
     */
    private boolean checkSelectionAddresses() {
        StoragePlace place = cbStoragePlace.getValue();
        for(ProductSelectionAddress sa : productSelectionAddresses){
            if(selectionAddress.getId().equals(sa.getId())) {
                continue;
            }
            if(sa.getPlace().getId().equals(place.getId())){
                final String msg = Translation.translate("error.notunique.selectionaddresses.product");
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                return false;
            }
        }
        return true;
    }

    /**
     * Checks run in form order and stop at the first failure, which shows an error and focuses the
     * field; only when every check passes is the form written into selectionAddress.
     */
    private boolean doPreSaveSelectionAddress() {
        // checks values
        // - selection address affiliate
        if (cbAffiliate.getValue() == null) {
            final String msg = String.format(Translation.translate("error.notempty"), Translation.translate("productselectionaddress.affiliate"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbAffiliate.requestFocus();
            return false;
        }
        // - selection address warehouse
        if (cbWarehouse.getValue() == null) {
            final String msg = String.format(Translation.translate("error.notempty"), Translation.translate("productselectionaddress.warehouse"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbWarehouse.requestFocus();
            return false;
        }
        // - selection address storage area
        if (cbStorageArea.getValue() == null) {
            final String msg = String.format(Translation.translate("error.notempty"),Translation.translate("productselectionaddress.storagearea"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbStorageArea.requestFocus();
            return false;
        }
        // - selection address storage place
        if (cbStoragePlace.getValue() == null) {
            final String msg = String.format(Translation.translate("error.notempty"),Translation.translate("productselectionaddress.storageplace"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbStoragePlace.requestFocus();
            return false;
        }
        // - selection address min threshold
        if (spMinThreshold.getValue() == null) {
            final String msg = String.format(Translation.translate("error.notempty"),Translation.translate("productselectionaddress.min"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            spMinThreshold.requestFocus();
            return false;
        }
        // - selection address max threshold
        if (spMaxThreshold.getValue() == null) {
            final String msg = String.format(Translation.translate("error.notempty"), Translation.translate("productselectionaddress.max"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            spMaxThreshold.requestFocus();
            return false;
        }
        //  - максимальное значение не должно быть меньше минимального
        if (spMinThreshold.getValue() > spMaxThreshold.getValue()) {
            final String msg = Translation.translate("error.selectionaddresses.minmax");
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            spMaxThreshold.requestFocus();
            return false;
        }
        //  - максимальное значение не должно быть меньше имеющегося текущего количества этого же товара в зоне ячейки
        if ((currentNumber!=null) && (spMaxThreshold.getValue() < currentNumber)) {
            final String msg = Translation.translate("error.selectionaddresses.maxbeforeexists");
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            spMaxThreshold.requestFocus();
            return false;
        }
        //  - максимальное значение не должно быть меньше суммы имеющегося текущего количества этого же товара в зоне ячейки и требуемого количества в резерв
        if ((currentNumber!=null) && (reserveNumber!=null) && (spMaxThreshold.getValue() < (currentNumber+reserveNumber))) {
            final String msg = Translation.translate("error.selectionaddresses.maxbeforeereserve");
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            spMaxThreshold.requestFocus();
            return false;
        }
        // - selection address product selection address class
        if (cbSelectionAddressClass.getValue() == null) {
            final String msg = String.format(Translation.translate("error.notempty"),Translation.translate("productselectionaddress.classaddress"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbSelectionAddressClass.requestFocus();
            return false;
        }
        // check address duplicate
        if(!checkSelectionAddresses()){
            return false;
        }
        // all done - set address values to object
        setSelectionAddressValues(selectionAddress);
        return true;
    }

    /**
     * Closes with OK only after validation has passed; a failed check keeps the dialog open with
     * the offending field focused.
     */
    @Override
    public void handleOk(ActionEvent actionEvent) {
        // validate
        if (!doPreSaveSelectionAddress()) {
            return;
        }
        // set the result
        stage.setResult(ButtonType.OK);
        stage.close();
    }

    /**
     * Cancel closes only when canBeClosed agrees, so answering NO to the unsaved-changes prompt
     * leaves the dialog open.
     */
    @Override
    public void handleCancel(ActionEvent actionEvent) {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Applies the form to a copy rather than to selectionAddress, so checking does not alter the
     * edited object; any difference from the init snapshot raises a yes/no prompt, and only YES
     * allows closing.
     */
    @Override
    public boolean canBeClosed() {
        // сравнение изменений адреса
        ProductSelectionAddress sa = new ProductSelectionAddress(selectionAddress);
        setSelectionAddressValues(sa);
        if (sa.equals(oldSelectionAddress)) {
            // no changes made, can be closed
            return true;
        }
        final String fmt = Translation.translate("confirm.closeunsaved");
        final String msg = String.format(fmt, Translation.translate("productselectionaddress.this.save"));
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }

    /**
     * Called once per reply with the key given to its request. UI work is posted with
     * Platform.runLater while the countdown happens at once, so the latch can empty before the
     * combos are filled.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // Клиент организаций
        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            @SuppressWarnings("unchecked")
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < affiliateList.size(); i++) {
                    cbAffiliate.getItems().add(affiliateList.get(i));
                }
                // The saved affiliate is restored only during startup; afterwards a single
                // affiliate is picked automatically, otherwise none. Selecting fires the listener
                // that requests warehouses.
                if (!initialized && (this.selectionAddress != null) && (this.selectionAddress.getAffiliate()!=null)) {
                    // редактируем адрес и он уже привязан
                    cbAffiliate.getSelectionModel().select(this.selectionAddress.getAffiliate());
                } else if (affiliateList.size() == 1) {
                    cbAffiliate.getSelectionModel().select(affiliateList.get(0));
                } else {
                    cbAffiliate.getSelectionModel().select(null);
                }
                logger.debug("Affiliates loaded");
            });
            requestsToSent.countDown();
        }
        // Клиент складов
        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            @SuppressWarnings("unchecked")
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            Platform.runLater(() -> {
                // Cleared again, so a reply for an earlier affiliate leaves no warehouses behind.
                cbWarehouse.getItems().clear();
                for (int i = 0; i < warehouseList.size(); i++) {
                    // только складские
                    if(warehouseList.get(i).isWms()) {
                        cbWarehouse.getItems().add(warehouseList.get(i));
                    }
                }
                // Restoring the saved warehouse fires the listener that loads its areas, which in
                // an edit supplies the third expected reply.
                if (!initialized && (this.selectionAddress != null) && (this.selectionAddress.getWarehouse()!=null)) {
                    // редактируем адрес и он уже привязан
                    cbWarehouse.getSelectionModel().select(this.selectionAddress.getWarehouse());
                } else if (cbWarehouse.getItems().size() == 1) {
                    cbWarehouse.getSelectionModel().select(cbWarehouse.getItems().get(0));
                    // the automatic choice counts as the starting value of an untouched form
                    if ((oldSelectionAddress != null) && (oldSelectionAddress.getWarehouse() == null)) {
                        oldSelectionAddress.setWarehouse(cbWarehouse.getValue());
                    }
                } else {
                    cbWarehouse.getSelectionModel().select(null);
                }
                logger.debug("Warehouses loaded");
            });
            requestsToSent.countDown();
        }
        // Клиент зон хранения склада
        if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
            @SuppressWarnings("unchecked")
            List<ClientStorageArea> storageAreasList = (List<ClientStorageArea>) resultInstance;
            Platform.runLater(() -> {
                // Cleared again, so a reply for an earlier warehouse leaves no areas behind.
                cbStorageArea.getItems().clear();
                for (int i = 0; i < storageAreasList.size(); i++) {
                    cbStorageArea.getItems().add(storageAreasList.get(i));
                }
                // A ClientStorageArea is built from the saved area so that the selected value has
                // the combo's item type.
                if (!initialized && (this.selectionAddress != null) && (this.selectionAddress.getStorageArea()!=null)) {
                    // редактируем адрес и он уже привязан
                    ClientStorageArea area=new ClientStorageArea(this.selectionAddress.getStorageArea());
                    cbStorageArea.getSelectionModel().select(area);
                } else if (storageAreasList.size() == 1) {
                    cbStorageArea.getSelectionModel().select(storageAreasList.get(0));
                } else {
                    cbStorageArea.getSelectionModel().select(null);
                }
                logger.debug("StorageAreas loaded");
            });
            requestsToSent.countDown();
        }
        // Клиент ячеек хранения
        if (reqKey.equals(REQ_STORAGE_PLACE_AREA_TYPE_LIST)) {
            @SuppressWarnings("unchecked")
            List<ClientStoragePlace> storagePlaceList = (List<ClientStoragePlace>) resultInstance;
            Platform.runLater(() -> {
                // Cleared again, so a reply for an earlier area leaves no places behind.
                cbStoragePlace.getItems().clear();
                for (int i = 0; i < storagePlaceList.size(); i++) {
                    cbStoragePlace.getItems().add(storagePlaceList.get(i));
                }
                // The saved place is matched by id, because the stored StoragePlace and the listed
                // ClientStoragePlace are different types; if no id matches, nothing is selected.
                if (!initialized && (this.selectionAddress != null) && (this.selectionAddress.getPlace()!=null)) {
                    // редактируем адрес и он уже привязан
                    for(ClientStoragePlace place : cbStoragePlace.getItems()) {
                        if(this.selectionAddress.getPlace().getId().equals(place.getId())) {
                            cbStoragePlace.getSelectionModel().select(place);
                            break;
                        }
                    }
                } else if (storagePlaceList.size() == 1) {
                    cbStoragePlace.getSelectionModel().select(storagePlaceList.get(0));
                } else {
                    cbStoragePlace.getSelectionModel().select(null);
                }
                logger.debug("StoragePlaces loaded");
            });
            requestsToSent.countDown();
        }

        // Runs once the expected replies have counted the latch to zero; in an edit, the fourth of
        // the affiliate, warehouse, area and place replies is the one that reaches here.
        if( (requestsToSent.getCount() <= 0)&&(!initialized)) {
            try {
                requestsToSent.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Listeners are added only now, so the restores above do not trigger calculatePlace on
            // half-filled combos; the first calculation then fills the figures for the restored
            // place before initialized is set.
            Platform.runLater( () -> {
                    // установим обработчики событий для UI
                    cbStoragePlace.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> calculatePlace());
                    cbSelectionAddressClass.valueProperty().addListener((observable, oldValue, newValue) -> calculatePlace());
                    spMinThreshold.valueProperty().addListener((observable, oldValue, newValue) -> calculatePlace());
                    spMaxThreshold.valueProperty().addListener((observable, oldValue, newValue) -> calculatePlace());
                // выполним первичный расчет показателей
                    calculatePlace();
                    initialized = true;
            });

        }
    }

    /**
     * Refreshes the read-only figures for the chosen place and sets currentNumber and
     * reserveNumber for validation; with no place it blanks every figure and nulls both numbers.
     */
    public void calculatePlace() {
        ClientStoragePlace place=cbStoragePlace.getValue();
        if(place==null){
            tfAddressHeight.setText("");
            tfCurrentNumber.setText("");
            tfRefillQuantity.setText("");
            tfQuantityForReserveSelection.setText("");
            currentNumber = null;
            reserveNumber = null;
        } else {
            // Высота ячейки
            if ((place.getSpType() != null) && (place.getSpType().getHeight()!=null)) {
                // The stored height is divided by 10 before display, e.g. 1250 shows as 125.
                double height = place.getSpType().getHeight() / 10.0;
                tfAddressHeight.setText(df.format(height));
            }else{
                tfAddressHeight.setText("");
            }
            // Текущее количество (и в заданиях на отборку) и требуемое количество в заданиях на отбор в резерв
            if (product.getUnit() != null && product.getUnit().getUnitType() == 2) {
                // весовой товар считаем по весу
                // текущий вес
                double productWeight = 0.0;
                //  количество в заданиях на отборку
                double forReserveSelectionWeight = 0.0;
                // Only items of this product count: their weights give the current amount, and the
                // start weights of their outgoing pick lines give the amount in selection tasks.
                // Example: items of 3.5 and 2 with one outgoing pick of 1.25 give 5.5 and 1.25.
                for (EntityItem item : place.getItems()) {
                    if (item.getProduct().getId().equals(product.getId())) {
                        productWeight += item.getWeight();
                        for (PickListItem pickListItem : item.getPickItemsOut()) {
                            forReserveSelectionWeight += pickListItem.getStartWeight();
                        }
                    }
                }
                currentNumber = productWeight;
                tfCurrentNumber.setText(df.format(productWeight));
                tfQuantityForReserveSelection.setText(df.format(forReserveSelectionWeight));
                // требуемое количество в заданиях на отбор в резерв
                double productReserveWeight = 0.0;
                // The refill amount sums the finish weights of the place's pick lines for this
                // product, skipping lines that have no finish weight.
                for (PickListItem item : place.getPickItems()) {
                    if (item.getProduct().getId().equals(product.getId()) && item.getFinishWeight() != null) {
                        productReserveWeight += item.getFinishWeight();
                    }
                }
                reserveNumber = productReserveWeight;
                tfRefillQuantity.setText(df.format(productReserveWeight));
            }else{
                // штучный товар
                double productQuantity = 0.0;
                //  количество в заданиях на отборку
                double forReserveSelectionQuantity = 0.0;
                // Same sums by piece count, used when the unit is missing or of another type than
                // 2.
                for (EntityItem item : place.getItems()) {
                    if (item.getProduct().getId().equals(product.getId())) {
                        productQuantity += item.getQuantity();
                        for (PickListItem pickListItem : item.getPickItemsOut()) {
                            forReserveSelectionQuantity += pickListItem.getStartQuantity();
                        }
                    }
                }
                currentNumber = productQuantity;
                tfCurrentNumber.setText(df.format(productQuantity));
                tfQuantityForReserveSelection.setText(df.format(forReserveSelectionQuantity));
                // требуемое количество в заданиях на отбор в резерв
                double productReserveQuantity = 0.0;
                // Example: finish quantities 4 and null add up to 4, which becomes reserveNumber.
                for (PickListItem item : place.getPickItems()) {
                    if (item.getProduct().getId().equals(product.getId()) && item.getFinishQuantity() != null) {
                        productReserveQuantity += item.getFinishQuantity();
                    }
                }
                reserveNumber = productReserveQuantity;
                tfRefillQuantity.setText(df.format(productReserveQuantity));

            }
        }
    }

    /**
     * An error may carry a server response as JSON in the exception message; if it parses, its
     * translated message key is shown, otherwise the raw exception text, otherwise a generic
     * unknown-error text.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp=null;
        // сообщение не в формате ответа сервера - показываем его как есть
        if (error.getMessage() != null) {
            try {
                // A message that is not such JSON is only logged at debug level and leaves resp
                // null.
                resp = om.readValue(error.getMessage(), ServerResponse.class);
            } catch (JsonProcessingException e) {
                logger.debug("Error message is not a server response", e);
            }
        }
        String msg;
        if(resp!=null) {
            if (resp.getData() != null) {
                try {
                    // Formatting with the data map can throw, for instance when the pattern
                    // expects a number; the bare translation is used then.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            if( (error.getLocalizedMessage()==null) && (error.getMessage()==null) ) {
                msg = Translation.translate("error.server.unknown");
            } else {
                // The localized message is preferred over the plain one.
                msg= (error.getLocalizedMessage()!=null) ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        final String finalMsg = msg;
        // The alert is shown through Platform.runLater on the FX thread, so this callback may run
        // on another thread.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * allow covers only the four location combos; thresholds, class and Save follow
     * permissionToEdit alone, so a record locked for relocation can still have its thresholds
     * changed by someone with permission.
     */
    public void setAllowEdition(boolean allow){
        // первые четыре настройки зависят от прав и от возможности безопасно изменить запись
        cbAffiliate.setDisable(!allow);
        cbWarehouse.setDisable(!allow);
        cbStorageArea.setDisable(!allow);
        cbStoragePlace.setDisable(!allow);
        // настройки порогов и класса зависят только от прав на изменение адресов отбора
        spMinThreshold.setDisable(!permissionToEdit);
        spMaxThreshold.setDisable(!permissionToEdit);
        cbSelectionAddressClass.setDisable(!permissionToEdit);

        // Нажатие клавиши применения выбранного значения
        bnSave.setVisible(permissionToEdit);
    }

}
