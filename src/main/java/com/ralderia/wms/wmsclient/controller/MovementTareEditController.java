/*
 * Drives an edit dialog that creates or edits a movement pick-list item, taking tare of one type
 * and quality from a source tare place to another storage place. setTarePlace must be called
 * before init, because init and the listeners it registers read the source tare place at once.
 * init sends the storage-area request, and each reply reaches responseDone, which fills a combo
 * box on the FX thread. Selecting an area loads its places, and selecting a place refreshes the
 * stock fields and loads moving orders. After the first reply the item is created or restored and
 * a snapshot is kept: canBeClosed compares the form against it, and handleOk validates the form
 * and writes it into the item.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.DocOrderMoving;
import com.ralderia.wms.common.model.DoubleFormat;
import com.ralderia.wms.common.model.OrderTareMoving;
import com.ralderia.wms.common.model.PickListItemStatus;
import com.ralderia.wms.common.model.PickListItemType;
import com.ralderia.wms.common.model.PickListTareItem;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StoragePlace;
import com.ralderia.wms.common.model.TarePlace;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.model.ClientStoragePlace;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetActiveMovingDocOrderListForTareRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.GetStoragePlaceAreaTareTypeListRequest;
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
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves both as the dialog controller and as the callback for its own three requests, which it
 * tells apart by the request key passed back.
 */
public class MovementTareEditController implements EditDialogController<PickListTareItem>,
    NetworkCallback<Object> {

    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private static final String REQ_STORAGE_PLACE_AREA_LIST = "storageplace_area_list";
    private static final String REQ_DOCORDERMOVING_LIST_TARE = "docordermoving_list";
    private final Logger logger = LoggerFactory.getLogger(MovementTareEditController.class);
    @FXML
    private ComboBox<ClientStorageArea> cbStorageArea;
    @FXML
    private ComboBox<ClientStoragePlace> cbStoragePlace;
    @FXML
    private ComboBox<DocOrderMoving> cbDocOrderMoving;
    @FXML
    TextField tfCurrentNumber;
    @FXML
    TextField tfRefillQuantity;
    @FXML
    TextField tfQuantityForReserveSelection;
    @FXML
    CheckBox cbBlockedIn;
    @FXML
    CheckBox cbBlockedOut;
    @FXML
    CheckBox cbBlockedInventory;
    @FXML
    private IntegerSpinner spIntQuantity;
    @FXML
    public Button bnSave;
    /**
     * Source of the movement; its tare type, warehouse, area, place, quality and free quantity
     * drive the requests, filters and limits below.
     */
    private TarePlace tarePlace;
    private PickListTareItem pickListTareItem;
    /**
     * Copy taken when the deferred setup finishes; canBeClosed treats the form as unsaved when the
     * current values differ from it.
     */
    private PickListTareItem oldPickListTareItem;
    /**
     * Mirrors the selected destination place and is set by the place listener.
     */
    private ClientStoragePlace place;
    private AbstractEditDialog stage;
    /**
     * Created with a count of one in init and counted down on every reply, so it reaches zero
     * after the first reply of any kind and stays there.
     */
    private CountDownLatch requestsToSent;
    /**
     * Set only inside the deferred setup block, so responseDone schedules that block only while
     * this is still false.
     */
    private volatile boolean initialized = false;
    private final DecimalFormat df = new DecimalFormat("#.###");

    public PickListTareItem getPickListTareItem() {
        return pickListTareItem;
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * Must be called before init, which dereferences the source tare place straight away.
     */
    public void setTarePlace(TarePlace tarePlace) {
        this.tarePlace = tarePlace;
    }

    /**
     * Clears the old list at once and asks for places in the area that accept the source tare
     * type; the reply comes back to responseDone under the places key.
     */
    private void loadStoragePlaces(UUID areaId) {                                                             // Загрузить список мест хранения
        cbStoragePlace.getItems().clear();
        var req = new GetStoragePlaceAreaTareTypeListRequest(
            areaId, tarePlace.getTareType().getId(),
            this, REQ_STORAGE_PLACE_AREA_LIST);
        req.makeRequest();
    }

    private void loadDocOrderMovings() {
        cbDocOrderMoving.getItems().clear();

        // With no area chosen no request is sent and the list stays empty; otherwise the request
        // is scoped by tare type, source warehouse, source area and destination area.
        if (cbStorageArea.getValue() == null) return;
        var req = new GetActiveMovingDocOrderListForTareRequest(
            tarePlace.getTareType().getId(),
            tarePlace.getWarehouse().getId(),
            tarePlace.getArea().getId(),
            cbStorageArea.getValue().getId(),
            this, REQ_DOCORDERMOVING_LIST_TARE);
        req.makeRequest();
    }

    @Override
    public void init(PickListTareItem pickListTareItem, AbstractEditDialog stage) {
        this.pickListTareItem = pickListTareItem;                                                              // Информация по этому PLI
        this.stage = stage;                                                                                   // Форма для которой использован этот контроллер

        cbStorageArea.getSelectionModel().selectedItemProperty().addListener((opt, old, val) -> {             // При выборе Стора зоны
            if (val != null) loadStoragePlaces(val.getId());                                                  // Пуступить к выбору соответсвующих ячеек (загрузкой)
            else cbStoragePlace.getItems().clear();                                                           // Или очистить список
        });

        cbStoragePlace.getSelectionModel().selectedItemProperty().addListener((opt, old, val) -> {            // При выборе ячейки
            place = val;
            // The stock fields are recomputed before the orders list is reloaded, and a cleared
            // place blanks them.
            calculatePlace();
            loadDocOrderMovings();
        });

        cbDocOrderMoving.getSelectionModel().selectedItemProperty().addListener((opt, old, val) -> {
            if (val == null) return;

            // ЗАдаться максимумом
            OrderTareMoving tareMoving = val.getMovingTare().get(0);
            // Only the first tare line of the order is used; its remaining quantity caps the
            // spinner, for example 5 ordered and 2 finished gives 3.
            int quantity = tareMoving.getQuantity() - tareMoving.getFinishQuantity();

            SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory = ((SpinnerValueFactory.IntegerSpinnerValueFactory)spIntQuantity.getValueFactory());
            // The limit is only ever lowered here, never raised, and a current value above the
            // remaining quantity is first brought down to it.
            if (valueFactory.getMax() > quantity) {
                if (spIntQuantity.getValue() != null
                    && spIntQuantity.getValue() > quantity) {
                    spIntQuantity.getValueFactory().setValue(quantity);
                }
                valueFactory.setMax(quantity);
            }
        });

        // The storage-area list for the source warehouse is the only request sent here; the other
        // two follow from selections.
        GetStorageAreaListForWarehouseRequest req =
            new GetStorageAreaListForWarehouseRequest(tarePlace.getWarehouse().getId(),
                this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
        requestsToSent = new CountDownLatch(1);                                                              // По сути тут начинается обработка                         // Заполнить комбобокс зоны (список генерируется после выпол нения запроса)

        req.makeRequest();

        Platform.runLater(() -> {
        });
    }

    /**
     * Copies the form into the given item, so it serves both to fill the real item on save and to
     * fill a throwaway copy for the unsaved-changes check.
     */
    public void setPickListTareItemValues(PickListTareItem pickListTareItem) {
        if (cbStoragePlace.getValue() == null) {
            pickListTareItem.setPlace(null);
        } else {

            StoragePlace storagePlace = new StoragePlace(cbStoragePlace.getValue());
            pickListTareItem.setPlace(storagePlace);
        }
        // A quantity at or below DoubleFormat.e counts as none and clears both quantities, while
        // the weights are left as they were.
        if (spIntQuantity.getValue() == null || spIntQuantity.getValue() <= DoubleFormat.e) {
            pickListTareItem.setStartQuantity(null);
            pickListTareItem.setFinishQuantity(null);
        } else {
            pickListTareItem.setStartQuantity(spIntQuantity.getValue());
            pickListTareItem.setFinishQuantity(spIntQuantity.getValue());
            // Weight is the tare count times the weight of one tare, e.g. 4 tares of 2.5 each give
            // 10.0; the finish values copy the start values.
            pickListTareItem.setStartWeight(pickListTareItem.getStartQuantity() * pickListTareItem.getTareType().getWeight());  // Single Qty for Tare = ONE NOT KG
            pickListTareItem.setFinishWeight(pickListTareItem.getStartWeight());
        }
        pickListTareItem.setDocOrderMoving(cbDocOrderMoving.getValue());
    }

    /**
     * The checks run in order and stop at the first failure, showing an error and focusing the
     * control at fault; only when all pass is the form written into the item.
     */
    private boolean doPreSavePickListTareItem() {
        if (cbStoragePlace.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"),
                Translation.translate("productselectionaddress.storageplace"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbStoragePlace.requestFocus();
            return false;
        }

        // Moving tare to the place it already sits in is rejected by comparing place ids.
        if (cbStoragePlace.getValue().getId().equals(tarePlace.getPlace().getId())) {
            String msg = Translation.translate("error.storageplace.movement.thesameplace");
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbStoragePlace.requestFocus();
            return false;
        }

        // A missing or zero count is rejected before anything is written into the item.
        if (spIntQuantity.getValue() == null || spIntQuantity.getValue() == 0) {
            String msg = String.format(Translation.translate("error.notempty"),
                Translation.translate("storageplace.movement.quantity"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            spIntQuantity.requestFocus();
            return false;
        }
        this.setPickListTareItemValues(pickListTareItem);
        return true;
    }

    @Override
    public void handleOk(ActionEvent actionEvent) {
        if (!doPreSavePickListTareItem()) return;
        stage.setResult(ButtonType.OK);
        stage.close();
    }

    @Override
    public void handleCancel(ActionEvent actionEvent) {
        // When the user declines to discard changes, the dialog stays open and no result is set.
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public boolean canBeClosed() {
        // Works on a copy so that the real item is not changed just by asking whether the dialog
        // may close; the copy gets the form values and is compared with the snapshot.
        PickListTareItem pli = new PickListTareItem(pickListTareItem);
        this.setPickListTareItemValues(pli);
        if (pli.equals(oldPickListTareItem)) return true;

        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, Translation.translate("storageplace.movement.this.save"));
        AlertDialog alert = new AlertDialog(stage,
            Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        // Any answer other than YES keeps the dialog open.
        if (alert.getResult().equals(ButtonType.YES)) return true;
        else return false;
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
            var storageAreasList = (List<ClientStorageArea>) resultInstance;

            requestsToSent.countDown();
            Platform.runLater(() -> {
                // Only areas marked as tare areas are offered, and the one matching the item's
                // area is preselected when the item already has a place.
                for (int i = 0; i < storageAreasList.size(); i++) {
                    if (storageAreasList.get(i).isTareArea()) {
                        cbStorageArea.getItems().add(storageAreasList.get(i));
                        if (pickListTareItem != null && pickListTareItem.getPlace() != null &&
                            storageAreasList.get(i).getId()
                                .equals(pickListTareItem.getArea().getId())) {
                            cbStorageArea.getSelectionModel().select(storageAreasList.get(i));
                        }
                    }
                }
                // A single offered area is selected automatically, which lets the area listener
                // start loading its places without user action.
                if (cbStorageArea.getItems().size() == 1) {
                    cbStorageArea.getSelectionModel().select(cbStorageArea.getItems().get(0));
                }
            });
            logger.debug("Storageareas loaded");
        }

        if (reqKey.equals(REQ_STORAGE_PLACE_AREA_LIST)) {
            var storagePlaceList = (List<ClientStoragePlace>) resultInstance;
            requestsToSent.countDown();
            Platform.runLater(() -> {
                // Cleared again, so a reply for an earlier area leaves no places behind.
                cbStoragePlace.getItems().clear();
                for (int i = 0; i < storagePlaceList.size(); i++) {
                    // Places of the GATHERING, LACK and OPER types are left out; the rest are
                    // added, and the item's current place, if any, is preselected.
                    if (storagePlaceList.get(i).getSpTypeType().getId().equals("GATHERING")
                        || storagePlaceList.get(i).getSpTypeType().getId().equals("LACK")
                        || storagePlaceList.get(i).getSpTypeType().getId().equals("OPER")) {
                        continue;
                    }
                    cbStoragePlace.getItems().add(storagePlaceList.get(i));
                    if (pickListTareItem != null && pickListTareItem.getPlace() != null &&
                        storagePlaceList.get(i).getId().equals(pickListTareItem.getPlace().getId())) {
                        cbStoragePlace.getSelectionModel().select(storagePlaceList.get(i));
                    }
                }
                // As with areas, a single offered place is picked automatically.
                if (cbStoragePlace.getItems().size() == 1) {
                    cbStoragePlace.getSelectionModel().select(cbStoragePlace.getItems().get(0));
                }
            });
            logger.debug("StoragePlaces loaded");
        }


        if (reqKey.equals(REQ_DOCORDERMOVING_LIST_TARE)) {
            var docOrderMovingsList = (List<DocOrderMoving>) resultInstance;

            requestsToSent.countDown();
            Platform.runLater(() -> {
                // The list is replaced as a whole by the orders in the latest reply.
                cbDocOrderMoving.getItems().clear();
                cbDocOrderMoving.getItems().addAll(docOrderMovingsList);
            });
            logger.debug("DocOrderMovings loaded");
        }

        // Runs the one-time setup after the first reply, whatever its key, since the latch count
        // is then zero.
        if (requestsToSent.getCount() <= 0 && !initialized) {                                               // Настала пора расставить знаения
            try {
                // With the count already at zero, this wait returns at once.
                requestsToSent.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Platform.runLater(() -> {
                SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory = ((SpinnerValueFactory.IntegerSpinnerValueFactory) spIntQuantity.getValueFactory());

                // The spinner cannot exceed the tare still free at the source, e.g. quantity 10
                // with 3 picked out gives a maximum of 7.
                Integer freeValue = tarePlace.getQuantity() - tarePlace.getPickOutQuantity();
                valueFactory.setMax(freeValue);

                // A missing item means a new movement: it gets a fresh id, no order tare, the
                // source's tare type and quality, type MOVEMENT and status WORK, while the spinner
                // keeps its value.
                if (pickListTareItem == null) {                                                             // Еще не было создано ?
                    pickListTareItem = new PickListTareItem();                                              // Создаем
                    pickListTareItem.setId(UUID.randomUUID());
                    pickListTareItem.setOrderTare(null);                                               // Tare is free (for moving)
                    pickListTareItem.setTareType(tarePlace.getTareType());
                    pickListTareItem.setQuality(tarePlace.getQuality());
                    pickListTareItem.setType(PickListItemType.MOVEMENT);
                    pickListTareItem.setStatus(PickListItemStatus.WORK);
                } else {                                                                                    // Было задано, значит едем дальше
                    // For an existing item the spinner shows its start quantity, or 0 when none is
                    // set.
                    if (pickListTareItem.getStartQuantity() != null) {
                        spIntQuantity.getValueFactory()
                            .setValue(pickListTareItem.getStartQuantity());
                    } else {
                        spIntQuantity.getValueFactory().setValue(Integer.valueOf(0));
                    }
                }

                // The snapshot is taken after the item is created or restored and after the
                // spinner is set, and canBeClosed compares against it.
                oldPickListTareItem = new PickListTareItem(pickListTareItem);
                calculatePlace();
                initialized = true;
            });
            return;
        }

    }

    /**
     * Fills the read-only stock fields for the chosen destination place, or blanks them and clears
     * the three block flags when no place is chosen.
     */
    public void calculatePlace() {
        if (cbStoragePlace.getValue() == null) {
            tfCurrentNumber.setText("");
            tfRefillQuantity.setText("");
            tfQuantityForReserveSelection.setText("");
            cbBlockedIn.setSelected(false);
            cbBlockedOut.setSelected(false);
            cbBlockedInventory.setSelected(false);
        } else {
            StoragePlace place = cbStoragePlace.getValue();
            cbBlockedIn.setSelected(place.isBlockedIn());
            cbBlockedOut.setSelected(place.isBlockedOut());
            cbBlockedInventory.setSelected(place.isBlockedInventory());
            int quantity = 0;
            int forReserveSelectionQuantity = 0;
            int reserveQuantity = 0;
            // Only tare entries with the source's tare type and the same quality count, where two
            // missing qualities also match.
            for (TarePlace tp : place.getTare()) {
                if (!tp.getTareType().getId().equals(tarePlace.getTareType().getId())) continue;
                if ((tp.getQuality() == null && tarePlace.getQuality() == null)
                    || (tp.getQuality() != null && tarePlace.getQuality() != null
                    && tp.getQuality().getId().equals(tarePlace.getQuality().getId()))) {
                    // Each matching entry adds its quantity to the current count, the start
                    // quantities of its outgoing pick items to the reserve-selection total, and
                    // the non-null finish quantities of its incoming items to the refill total;
                    // e.g. entries of 6 and 4 with one outgoing item of 2 show 10 and 2.
                    quantity += tp.getQuantity();
                    for (PickListTareItem pickListTareItem : tp.getPickItemsOut()) {
                        forReserveSelectionQuantity += pickListTareItem.getStartQuantity();
                    }
                    for (PickListTareItem pickListTareItem : tp.getPickItemsIn()) {
                        if (pickListTareItem.getFinishQuantity() != null)
                            reserveQuantity += pickListTareItem.getFinishQuantity();
                    }
                }
            }
            tfCurrentNumber.setText(String.valueOf(quantity));
            tfQuantityForReserveSelection.setText(String.valueOf(forReserveSelectionQuantity));
            tfRefillQuantity.setText(String.valueOf(reserveQuantity));

        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            // A message that is not JSON of that shape falls back to the exception's own text.
            resp = null;
        }
        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()),
                        resp.getData());
                } catch (Exception e) {
                    // If formatting with the data fails, the bare translated key is shown.
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // The generic unknown-server-error text is used only when the exception carries no
            // message at all.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ?
                    error.getLocalizedMessage() : error.getMessage();
            }
        }


        String finalMsg = msg;
        // The alert is built and shown on the FX thread, since this callback builds the message
        // without switching threads.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg,
                ButtonType.OK);
            alert.showAndWait();
        });
    }

    public void setAllowEdition(boolean allow) {

    }
}
