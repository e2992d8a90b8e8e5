/*
 * Drives a JavaFX edit dialog that builds or edits a movement pick-list item, which takes a
 * product from the source stock entity to a product selection address. init wires the combo
 * listeners and requests the product's selection addresses for the warehouse. responseDone fills
 * the area combo and then runs a one-time setup, guarded by the latch and markInitialized, that
 * configures the quantity spinner, creates or loads the pick-list item and snapshots it. Picking
 * an area loads its places, picking a place recalculates place figures and the spinner limit and
 * requests moving orders, and picking an order can lower that limit further. setEntityItem must be
 * called before init, because init reads entityItem at once.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.DocOrderMoving;
import com.ralderia.wms.common.model.DoubleFormat;
import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.common.model.OrderItemMoving;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.PickListItemStatus;
import com.ralderia.wms.common.model.PickListItemType;
import com.ralderia.wms.common.model.ProductSelectionAddress;
import com.ralderia.wms.common.model.ProductSelectionAddressClass;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StoragePlace;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetActiveMovingDocOrderListForProductRequest;
import com.ralderia.wms.wmsclient.net.request.GetProductSelectionAddressListWithItemsForProductWarehouseRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MovementToSelectionAddressEditController implements EditDialogController<PickListItem>,
        NetworkCallback<Object> {
    /**
     * Request keys passed with each request and compared in responseDone to tell which reply
     * arrived; both requests report back to this controller.
     */
    private static final String REQ_SELECTIONADDRESS_PRODUCTWAREHOUSE_LIST = "selectionaddress_productwarehouse_list";
    private static final String REQ_DOCORDERMOVING_LIST_FORPRODUCT         = "docordermoving_list";

    private final static Logger logger = LoggerFactory.getLogger(MovementToSelectionAddressEditController.class);

    /**
     * Distinct storage areas taken from the loaded selection addresses; selecting one refills
     * cbStoragePlace through the listener set up in init.
     */
    @FXML
    private ComboBox<ClientStorageArea>               cbStorageArea;
    /**
     * Selection addresses in the chosen area; its value's place becomes the destination written
     * into the pick-list item.
     */
    @FXML
    private ComboBox<ProductSelectionAddress>         cbStoragePlace;
    /**
     * Moving orders returned for the chosen area; selecting one can lower the spinner maximum.
     */
    @FXML
    private ComboBox<DocOrderMoving>                  cbDocOrderMoving;
    /**
     * These display fields and check boxes are filled only by calculatePlace from the selected
     * address and its place.
     */
    @FXML
    TextField                                         tfMinThreshold;
    @FXML
    TextField                                         tfMaxThreshold;
    @FXML
    ComboBox<ProductSelectionAddressClass>            cbSelectionAddressClass;
    @FXML
    private CheckBox                                  cbDynamicCalcMaxThreshold;
    @FXML
    TextField                                         tfCurrentNumber;
    @FXML
    TextField                                         tfRefillQuantity;
    @FXML
    TextField                                         tfQuantityForReserveSelection;
    @FXML
    CheckBox                                          cbBlockedIn;
    @FXML
    CheckBox                                          cbBlockedOut;
    @FXML
    CheckBox                                          cbBlockedInventory;

    /**
     * Only one of the two spinners is shown: spQuantity for unit types 2 and 3, spIntQuantity for
     * every other unit type or a missing unit.
     */
    @FXML
    private DoubleSpinner           spQuantity;
    @FXML
    private IntegerSpinner          spIntQuantity;
    @FXML
    public Button                   bnSave;

    /**
     * Source stock item; init, setPickListItemValues and calculatePlace dereference it, so it must
     * be set before init.
     */
    private EntityItem              entityItem;
    /**
     * Item being edited; it stays null for a new movement until the first-time setup in
     * responseDone creates it.
     */
    private PickListItem            pickListItem;
    /**
     * Copy taken at the end of the first-time setup; canBeClosed compares the current view values
     * against it.
     */
    private PickListItem            oldPickListItem;
    private List<ProductSelectionAddress> productSelectionAddresses;
    /**
     * Address chosen in cbStoragePlace, set by its listener; null makes calculatePlace clear every
     * figure.
     */
    private ProductSelectionAddress productSelectionAddress;
    private AbstractEditDialog stage;
    /**
     * Created with a count of one in init, so the first reply brings it to zero.
     */
    private CountDownLatch          requestsToSent;
    /**
     * Set once through markInitialized so the first-time setup in responseDone runs only once.
     */
    private volatile boolean        initialized = false;
    /**
     * Shows up to three decimals and drops trailing zeros, for example 3.14159 becomes "3.142" and
     * 2.0 becomes "2".
     */
    private final DecimalFormat df = new DecimalFormat("#.###");

    public PickListItem getPickListItem() {
        return pickListItem;
    }

    public Stage getStage() {
        return stage;
    }

    public void setAllowEdition(boolean allow) {

    }

    public void setEntityItem(EntityItem entityItem) {
        this.entityItem = entityItem;
    }

    /**
     * Builds one area entry per distinct area id among the addresses, for example addresses in
     * areas A, A and B give entries A and B. The place list is cleared as well because it belongs
     * to the previously selected area.
     */
    private void loadStorageAreas(){
        cbStorageArea.getItems().clear();
        cbStoragePlace.getItems().clear();

        for (ProductSelectionAddress psa : productSelectionAddresses) {
            boolean areaFind = false;
            for (ClientStorageArea area: cbStorageArea.getItems()) {
                if (area.getId().equals(psa.getStorageArea().getId())){
                    areaFind = true;
                    break;
                }
            }
            if (areaFind == false) {
                ClientStorageArea area = new ClientStorageArea(psa.getStorageArea());
                cbStorageArea.getItems().add(area);
            }
        }
        // With one area it is selected automatically, which fires the area listener and loads its
        // places. Otherwise the existing item's area is preselected, wrapped in a new
        // ClientStorageArea.
        if (cbStorageArea.getItems().size() == 1)
            cbStorageArea.getSelectionModel().select(cbStorageArea.getItems().get(0));
        else if (pickListItem != null) {
            ClientStorageArea area = new ClientStorageArea(pickListItem.getArea());
            cbStorageArea.getSelectionModel().select(area);
        }
    }

    /**
     * Keeps only addresses whose storage area id matches areaId, in server order.
     */
    private void loadStoragePlaces(UUID areaId){
        cbStoragePlace.getItems().clear();

        for (ProductSelectionAddress psa : productSelectionAddresses)
            if (psa.getStorageArea().getId().equals(areaId))
                cbStoragePlace.getItems().add(psa);

        // A single address is selected automatically; otherwise an existing item's place is found
        // by id. Either selection fires the place listener, which sets productSelectionAddress and
        // requests moving orders.
        if (cbStoragePlace.getItems().size() == 1)
            cbStoragePlace.getSelectionModel().select(cbStoragePlace.getItems().get(0));
        else if (pickListItem != null)
            for (ProductSelectionAddress psa: cbStoragePlace.getItems()) {
                if (psa.getPlace().getId().equals(pickListItem.getPlace().getId())){
                    cbStoragePlace.getSelectionModel().select(psa);
                    calculatePlace();
                    break;
                }
            }
    }

    /**
     * Clears the old orders first, so with no area selected the combo stays empty and no request
     * is sent.
     */
    private void loadDocOrderMovings(){
        cbDocOrderMoving.getItems().clear();

        if (cbStorageArea.getValue() == null)
            return;

        // Asks for the active moving orders for the product, the source warehouse, the source
        // storage area and the chosen target area; the reply is handled in responseDone.
        GetActiveMovingDocOrderListForProductRequest req = new GetActiveMovingDocOrderListForProductRequest(entityItem.getProduct().getId(),
                entityItem.getWarehouse().getId(),
                entityItem.getStorageArea().getId(),
                cbStorageArea.getValue().getId(),
                this, REQ_DOCORDERMOVING_LIST_FORPRODUCT);
        req.makeRequest();
    }

    /**
     * Инициализация данных.
     */
    @Override
    public void init(PickListItem pickListItem, AbstractEditDialog stage) {
        // Listeners are registered before the address request is sent, so the selections made
        // while loading the reply trigger them.
        this.pickListItem = pickListItem;
        this.stage = stage;

        // A null selection, such as when the area items are cleared, is ignored and leaves the
        // place list untouched.
        cbStorageArea.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) ->
        {
            if (newValue != null){
                loadStoragePlaces(newValue.getId());
            }
        });

        // Every enum value is offered; the cell factory translates the names in the dropdown and
        // the button cell translates the name shown in the closed combo.
        cbSelectionAddressClass.getItems().addAll(ProductSelectionAddressClass.values());
        cbSelectionAddressClass.setCellFactory(param -> new ListCell<ProductSelectionAddressClass>() {
            @Override
            protected void updateItem(ProductSelectionAddressClass item, boolean empty) {
                super.updateItem(item, empty);
                if ((empty) || (item == null)) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });
        cbSelectionAddressClass.setButtonCell(new ListCell<ProductSelectionAddressClass>() {
            @Override
            protected void updateItem(ProductSelectionAddressClass item, boolean empty) {
                super.updateItem(item, empty);
                if ((empty) || (item == null)) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });

        // Each place change recomputes the figures and limits and requests that place's area
        // orders again, even when the new value is null.
        cbStoragePlace.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue)->{
            productSelectionAddress = newValue;
            calculatePlace();
            loadDocOrderMovings();
        });

        // Only the first moving item of the order is used; its remaining amount is productQuantity
        // minus finishQuantity. For example, with max 50, remaining 20 and value 30, the value
        // becomes 20 and the max 20. A max already below the remainder is kept.
        cbDocOrderMoving.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue)-> {
            if (newValue == null)
                return;
            OrderItemMoving itemMoving = newValue.getMovingItems().get(0);
            Double quantity = itemMoving.getProductQuantity() - itemMoving.getFinishQuantity();
            if ((entityItem.getProduct() != null) && (entityItem.getProduct().getUnit() != null) &&
                    ((entityItem.getProduct().getUnit().getUnitType() == 2) ||
                            (entityItem.getProduct().getUnit().getUnitType() == 3))) {
                SpinnerValueFactory.DoubleSpinnerValueFactory valueFactory = (SpinnerValueFactory.DoubleSpinnerValueFactory) spQuantity.getValueFactory();
                if (valueFactory.getMax() > quantity) {
                    if ((spQuantity.getValue() != null) && (spQuantity.getValue() > quantity)) {
                        spQuantity.getValueFactory().setValue(quantity);
                    }
                    valueFactory.setMax(quantity);
                }
            } else {
                // Integer branch: the remainder is truncated, so 7.9 gives a value and max of 7.
                SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory) spIntQuantity.getValueFactory();
                if (valueFactory.getMax() > quantity) {
                    if ((spIntQuantity.getValue() != null) && (spIntQuantity.getValue() > quantity)) {
                        spIntQuantity.getValueFactory().setValue(quantity.intValue());
                    }
                    valueFactory.setMax(quantity.intValue());
                }
            }
        });

        // The warehouse id comes from the source place's area and is sent as a string.
        GetProductSelectionAddressListWithItemsForProductWarehouseRequest req =
                new GetProductSelectionAddressListWithItemsForProductWarehouseRequest(entityItem.getProduct().getId(), entityItem.getPlace().getArea().getWh().getId().toString(),
                        this, REQ_SELECTIONADDRESS_PRODUCTWAREHOUSE_LIST);

        // The latch must exist before makeRequest, since responseDone counts it down.
        requestsToSent = new CountDownLatch(1);
        req.makeRequest();

        Platform.runLater(() -> {
        });

    }

    /**
     * @param pickListItem - В этот объект устанавливаются значения с View.
     */
    public void setPickListItemValues(PickListItem pickListItem) {
        // Copies the view values into the given item; canBeClosed passes a copy, while
        // doPreSavePickListItem passes the edited item itself.
        if (cbStoragePlace.getValue() == null)
            pickListItem.setPlace(null);
        else
            pickListItem.setPlace(cbStoragePlace.getValue().getPlace());

        // Unit type 2 writes start and finish weight, type 3 writes start and finish quantity, and
        // both read spQuantity.
        if (entityItem.getProduct().getUnit() != null && ((entityItem.getProduct().getUnit().getUnitType() == 3) ||
                (entityItem.getProduct().getUnit().getUnitType() == 2))) {
            // A null value or one at or below DoubleFormat.e clears both the quantity and weight
            // pairs.
            if ((spQuantity.getValue() == null) || (spQuantity.getValue() <= DoubleFormat.e)) {
                pickListItem.setStartQuantity(null);
                pickListItem.setFinishQuantity(null);
                pickListItem.setStartWeight(null);
                pickListItem.setFinishWeight(null);
            } else {
                if (entityItem.getProduct().getUnit().getUnitType() == 2){
                    pickListItem.setStartWeight(spQuantity.getValue());
                    pickListItem.setFinishWeight(spQuantity.getValue());
                }
                if (entityItem.getProduct().getUnit().getUnitType() == 3) {
                    pickListItem.setStartQuantity(spQuantity.getValue());
                    pickListItem.setFinishQuantity(spQuantity.getValue());
                }
            }
        } else {
            // Integer branch: a null value or one below DoubleFormat.e clears the quantities;
            // otherwise the integer is stored as a double in both fields.
            if ((spIntQuantity.getValue() == null) || (spIntQuantity.getValue() < DoubleFormat.e)) {
                pickListItem.setStartQuantity(null);
                pickListItem.setFinishQuantity(null);
            } else {
                pickListItem.setStartQuantity((double) spIntQuantity.getValue());
                pickListItem.setFinishQuantity((double) spIntQuantity.getValue());
            }
        }
        // The selected moving order, or null when none is selected.
        pickListItem.setDocOrderMoving(cbDocOrderMoving.getValue());
    }

    /**
     * Checks run in order: place chosen, place differs from the source, quantity not zero. The
     * first failure shows an error, focuses the field and returns false before the item is
     * modified.
     */
    private boolean doPreSavePickListItem(){
        if (cbStoragePlace.getValue() == null)
        {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("productselectionaddress.storageplace"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbStoragePlace.requestFocus();
            return false;
        }
        // Compares the destination place id with the source stock's place id, so moving into the
        // same place is rejected.
        if (cbStoragePlace.getValue().getPlace().getId().equals(entityItem.getPlace().getId())){
            String msg = Translation.translate("error.storageplace.movement.thesameplace");
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbStoragePlace.requestFocus();
            return false;
        }
        // The same unit-type split as elsewhere chooses which spinner must be non-zero.
        if (entityItem.getProduct().getUnit() != null && ((entityItem.getProduct().getUnit().getUnitType() == 3) |
                (entityItem.getProduct().getUnit().getUnitType() == 2))){
            if ((spQuantity.getValue() == null) || (spQuantity.getValue() == 0)){
                String msg = String.format(Translation.translate("error.notempty"),
                        Translation.translate("storageplace.movement.quantity"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                spQuantity.requestFocus();
                return false;
            }
        }
        else {
            if ((spIntQuantity.getValue() == null) || (spIntQuantity.getValue() == 0)){
                String msg = String.format(Translation.translate("error.notempty"),
                        Translation.translate("storageplace.movement.quantity"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                spIntQuantity.requestFocus();
                return false;
            }
        }
        // The item is changed only after every check passes, so a rejected save leaves it as it
        // was.
        setPickListItemValues(pickListItem);
        return true;
    }

    /**
     * Нажатие кнопки 'ОК'
     */
    @Override
    public void handleOk(ActionEvent actionEvent) {
        // проверка полей перед сохранением
        if (!doPreSavePickListItem())
            return;
        // OK is reported only after validation and value copying succeed.
        stage.setResult(ButtonType.OK);
        stage.close();
    }

    /**
     * Нажатие кнопки 'Отмена'
     */
    @Override
    public void handleCancel(ActionEvent actionEvent) {
        // Closes only when there are no changes or the user confirms discarding them.
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }

    }

    /**
     * может ли закрываться диалог. Проверка сделана для того, чтоб если данные были изменены,
     * а диалог закрывали по крестику - выдавалось предупреждение.
     */
    @Override
    public boolean canBeClosed() {
        // Applies the view values to a copy, so asking the question never changes the edited item.
        PickListItem pli = new PickListItem(pickListItem);
        setPickListItemValues(pli);

        // Equal to the snapshot means nothing changed, so the dialog closes without asking.
        if (pli.equals(oldPickListItem))
            return true;

        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, Translation.translate("storageplace.movement.this.save"));
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg,  ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        // Only YES allows closing; NO keeps the dialog open.
        if (alert.getResult().equals(ButtonType.YES))
            return true;
        else
            return false;
    }

    /**
     * UI updates are posted with Platform.runLater so they run on the JavaFX application thread;
     * the latch and flag are touched directly.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (REQ_SELECTIONADDRESS_PRODUCTWAREHOUSE_LIST.equals(reqKey)) {
            // Areas are loaded after this runnable is queued, so the first-time setup queued below
            // runs after it.
            productSelectionAddresses = (List<ProductSelectionAddress>)resultInstance;
            Platform.runLater(() -> loadStorageAreas());
            requestsToSent.countDown();
            logger.debug("ProductSelectionAddresses loaded");
        }
        // Counting down a latch already at zero has no effect, so later order replies only refresh
        // the combo.
        if (reqKey.equals(REQ_DOCORDERMOVING_LIST_FORPRODUCT)){
            List<DocOrderMoving> docOrderMovingsList = (List<DocOrderMoving>)resultInstance;
            requestsToSent.countDown();
            Platform.runLater(() -> {
                cbDocOrderMoving.getItems().clear();
                cbDocOrderMoving.getItems().addAll(docOrderMovingsList);
            });
            logger.debug("DocOrderMovings loaded");
        }
        // The latch is at zero after the first reply, and markInitialized lets just one caller
        // pass, so this block runs a single time; the await returns at once because the count is
        // already zero.
        if ((requestsToSent.getCount() <= 0) && markInitialized()) {
            try {
                requestsToSent.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Runs after loadStorageAreas on the same thread, so automatic area and place
            // selection may already have set productSelectionAddress.
            Platform.runLater(()->{
                if ((entityItem.getProduct() != null) && (entityItem.getProduct().getUnit() != null) &&
                        ((entityItem.getProduct().getUnit().getUnitType() == 2) ||
                                (entityItem.getProduct().getUnit().getUnitType() == 3))) {
                    spQuantity.setVisible(true);
                    spIntQuantity.setVisible(false);
                    // With no place chosen yet, the max is just the source's free amount, for
                    // example weight 40 minus pick-out 15 gives 25; otherwise calculatePlace has
                    // already set a tighter max.
                    if (productSelectionAddress == null) {
                        SpinnerValueFactory.DoubleSpinnerValueFactory valueFactory = (SpinnerValueFactory.DoubleSpinnerValueFactory) spQuantity.getValueFactory();
                        Double freeValue;
                        if (entityItem.getProduct().getUnit().getUnitType() == 2)
                            freeValue = entityItem.getWeight() - entityItem.getPickOutQuantity();
                        else
                            freeValue = entityItem.getQuantity() - entityItem.getPickOutQuantity();
                        valueFactory.setMax(freeValue);
                    }
                } else {
                    spQuantity.setVisible(false);
                    spIntQuantity.setVisible(true);
                    if (productSelectionAddress == null) {
                        SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory) spIntQuantity.getValueFactory();
                        // Free quantity is truncated for the integer spinner, so 7.8 gives a max
                        // of 7.
                        Double freeValue = entityItem.getQuantity() - entityItem.getPickOutQuantity();

                        valueFactory.setMax(freeValue.intValue());
                    }
                }
                // A new item copies product, batch, series, quality and dates from the source
                // stock and starts as a MOVEMENT in WORK with a random id and no order item.
                if (pickListItem == null) {
                    pickListItem = new PickListItem();
                    pickListItem.setId(UUID.randomUUID());
                    pickListItem.setOrderItem(null);
                    pickListItem.setProduct(entityItem.getProduct());
                    pickListItem.setBatch(entityItem.getBatch());
                    pickListItem.setSeries(entityItem.getSeries());
                    pickListItem.setQuality(entityItem.getQuality());
                    pickListItem.setExpirationDate(entityItem.getExpirationDate());
                    pickListItem.setManufactureDate(entityItem.getManufactureDate());
                    pickListItem.setType(PickListItemType.MOVEMENT);
                    pickListItem.setStatus(PickListItemStatus.WORK);
                } else {
                    // An existing item loads its start weight (type 2) or start quantity (others)
                    // into the visible spinner, with zero when it is null.
                    if ((entityItem.getProduct() != null) && (entityItem.getProduct().getUnit() != null) &&
                            ((entityItem.getProduct().getUnit().getUnitType() == 2) ||
                                    (entityItem.getProduct().getUnit().getUnitType() == 3))) {
                        if (entityItem.getProduct().getUnit().getUnitType() == 2) {
                            if (pickListItem.getStartWeight() != null)
                                spQuantity.getValueFactory().setValue(pickListItem.getStartWeight());
                            else
                                spQuantity.getValueFactory().setValue(0.0);
                        }
                        if (entityItem.getProduct().getUnit().getUnitType() == 3){
                            if (pickListItem.getStartQuantity() != null)
                                spQuantity.getValueFactory().setValue(pickListItem.getStartQuantity());
                            else
                                spQuantity.getValueFactory().setValue(0.0);
                        }
                    }
                    else {
                        if (pickListItem.getStartQuantity() != null)
                            spIntQuantity.getValueFactory().setValue(pickListItem.getStartQuantity().intValue());
                        else
                            spIntQuantity.getValueFactory().setValue(0);
                    }
                }
                // Snapshot taken after the spinner values are loaded, so an untouched dialog
                // closes without a prompt.
                oldPickListItem = new PickListItem(pickListItem);
                calculatePlace();
            });
        }
    }

    /**
     * Synchronized check-and-set: it returns true for the first caller and false for every later
     * one.
     */
    private synchronized boolean markInitialized() {
        if (initialized)
            return false;
        initialized = true;
        return true;
    }

    /**
     * расчитать данные по ячейке
     */
    public void calculatePlace() {
        // With no address, everything is cleared and dynamic max calculation is shown as checked.
        if (productSelectionAddress == null) {
            tfMinThreshold.setText("");
            tfMaxThreshold.setText("");
            cbSelectionAddressClass.setValue(null);

            cbDynamicCalcMaxThreshold.setSelected(true);

            tfCurrentNumber.setText("");
            tfRefillQuantity.setText("");
            tfQuantityForReserveSelection.setText("");
            cbBlockedIn.setSelected(false);
            cbBlockedOut.setSelected(false);
            cbBlockedInventory.setSelected(false);

        } else {
            // Fixed thresholds and class are shown only when dynamic calculation is off; otherwise
            // those fields are blank.
            cbDynamicCalcMaxThreshold.setSelected(productSelectionAddress.getDynamicCalcMaxThreshold());
            if (productSelectionAddress.getDynamicCalcMaxThreshold() == false) {
                tfMinThreshold.setText(df.format(productSelectionAddress.getMinThreshold()));
                tfMaxThreshold.setText(df.format(productSelectionAddress.getMaxThreshold()));
                cbSelectionAddressClass.setValue(productSelectionAddress.getSelectionAddressClass());
            }
            else {
                tfMinThreshold.setText("");
                tfMaxThreshold.setText("");
                cbSelectionAddressClass.setValue(null);
            }

            // The sums stay zero when the place is null, which makes the spinner limit below
            // depend only on the source and the threshold.
            StoragePlace place = null;
            double productWeight = 0;
            double productQuantity = 0;
            double productReserveWeight = 0;
            double productReserveQuantity = 0;
            // The place is read from the combo value, which the listener has just copied into
            // productSelectionAddress.
            place = cbStoragePlace.getValue().getPlace();

            if (place == null) {
                tfCurrentNumber.setText("");
                tfRefillQuantity.setText("");
                tfQuantityForReserveSelection.setText("");
                cbBlockedIn.setSelected(false);
                cbBlockedOut.setSelected(false);
                cbBlockedInventory.setSelected(false);
            } else {
                cbBlockedIn.setSelected(place.isBlockedIn());
                cbBlockedOut.setSelected(place.isBlockedOut());
                cbBlockedInventory.setSelected(place.isBlockedInventory());
                // Unit type 2 sums weights; every other unit type sums quantities.
                if (entityItem.getProduct().getUnit() != null && entityItem.getProduct().getUnit().getUnitType() == 2) {
                    double forReserveSelectionWeight = 0;
                    // Current stock adds this product's entity weights at the place, and the
                    // reserve figure adds the start weight of every outgoing pick item of those
                    // entities.
                    for (EntityItem item : place.getItems()) {
                        if (item.getProduct().getId().equals(entityItem.getProduct().getId())) {
                            productWeight += item.getWeight();
                            for (PickListItem pickListItem : item.getPickItemsOut())
                                forReserveSelectionWeight += pickListItem.getStartWeight();
                        }
                    }
                    tfCurrentNumber.setText(df.format(productWeight));
                    tfQuantityForReserveSelection.setText(df.format(forReserveSelectionWeight));
                    // Incoming refill adds the finish weight of the place's pick items for this
                    // product, skipping null finish weights.
                    for (PickListItem item : place.getPickItems()) {
                        if (item.getProduct().getId().equals(entityItem.getProduct().getId()) && item.getFinishWeight() != null)
                            productReserveWeight += item.getFinishWeight();
                    }
                    tfRefillQuantity.setText(df.format(productReserveWeight));
                } else {
                    double forReserveSelectionQuantity = 0;
                    for (EntityItem item : place.getItems()) {
                        if (item.getProduct().getId().equals(entityItem.getProduct().getId())) {
                            productQuantity += item.getQuantity();
                            for (PickListItem pickListItem : item.getPickItemsOut())
                                forReserveSelectionQuantity += pickListItem.getStartQuantity();
                        }
                    }
                    tfCurrentNumber.setText(df.format(productQuantity));
                    tfQuantityForReserveSelection.setText(df.format(forReserveSelectionQuantity));
                    for (PickListItem item : place.getPickItems()) {
                        if (item.getProduct().getId().equals(entityItem.getProduct().getId()) && item.getFinishQuantity() != null)
                            productReserveQuantity += item.getFinishQuantity();
                    }
                    tfRefillQuantity.setText(df.format(productReserveQuantity));
                }
            }


            // The max is the smaller of the source's free amount and the room left under the
            // address threshold. For example, free 100 minus pick-out 30 gives 70, and threshold
            // 50 minus current 20 minus incoming 10 gives 20, so the max is 20.
            if ((entityItem.getProduct() != null) && (entityItem.getProduct().getUnit() != null) &&
                    ((entityItem.getProduct().getUnit().getUnitType() == 2) ||
                            (entityItem.getProduct().getUnit().getUnitType() == 3))) {
                SpinnerValueFactory.DoubleSpinnerValueFactory valueFactory = (SpinnerValueFactory.DoubleSpinnerValueFactory) spQuantity.getValueFactory();
                Double freeValue;
                if (entityItem.getProduct().getUnit().getUnitType() == 2){
                    freeValue = entityItem.getWeight() - entityItem.getPickOutQuantity();
                    freeValue = Math.min(freeValue,
                            (productSelectionAddress.getMaxThreshold() - productWeight - productReserveWeight));
                }
                else{
                    freeValue = entityItem.getQuantity() - entityItem.getPickOutQuantity();
                    freeValue = Math.min(freeValue,
                            (productSelectionAddress.getMaxThreshold() - productQuantity - productReserveQuantity));
                }
                valueFactory.setMax(freeValue);
            } else {
                // The same limit for the integer spinner, truncated with intValue.
                SpinnerValueFactory.IntegerSpinnerValueFactory spinnerValueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory) spIntQuantity.getValueFactory();
                Double freeValue = entityItem.getQuantity() - entityItem.getPickOutQuantity();
                freeValue = Math.min(freeValue,
                        (productSelectionAddress.getMaxThreshold() - productQuantity - productReserveQuantity));
                spinnerValueFactory.setMax(freeValue.intValue());
            }

        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // First tries to read the error message as a JSON server response; if that fails, the raw
        // exception text is used.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap<String, Object>> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            // not a server response: fall back to the raw error message
            resp = null;
        }
        String msg;
        // A server response gives a translated message key, formatted with its data when present,
        // and falls back to the bare translation if formatting throws.
        if (resp != null) {
            if (resp.getData() != null){
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            }
            else
                msg = Translation.translate(resp.getMessageKey());
        } else {
            // Without a parsable response, the localized message is preferred, then the plain
            // message, then a generic unknown-error text.
            if ((error.getLocalizedMessage() == null) && (error.getMessage() == null) )
                msg = Translation.translate("error.server.unknown");
            else
                msg = error.getLocalizedMessage()!=null ? error.getLocalizedMessage() : error.getMessage();
        }
        String finalMsg = msg;
        // Shown through Platform.runLater so the dialog opens on the JavaFX thread whatever thread
        // reports the error.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,  finalMsg,  ButtonType.OK);
            alert.showAndWait();
        });
    }
}
