/*
 * Backs a JavaFX dialog that creates or edits a movement pick-list line, which takes stock held in
 * one storage place (the entity item) to another place in the same warehouse. init wires three
 * chained combo boxes and asks the server for the warehouse's storage areas. Choosing an area
 * loads its places, and choosing a place recalculates the place figures and loads the moving
 * document orders for the product. Every server reply comes back through responseDone or
 * responseError, matched by a request key. The first reply sizes the quantity spinners, creates or
 * loads the pick-list item and snapshots it; canBeClosed compares against that snapshot, while
 * handleOk validates the choices and copies them into the item.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.DocOrderMoving;
import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.common.model.OrderItemMoving;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.PickListItemStatus;
import com.ralderia.wms.common.model.PickListItemType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StoragePlace;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.model.ClientStoragePlace;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetActiveMovingDocOrderListForProductRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.GetStoragePlaceAreaListRequest;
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
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements both the dialog-controller contract for PickListItem and the network callback, so the
 * same instance receives the replies to its own requests; each request is built with this and one
 * of the key constants below.
 */
public class MovementToOtherAddressEditController implements EditDialogController<PickListItem>,NetworkCallback<Object> {

    /**
     * Request keys passed with each request and compared in responseDone to tell which list a
     * reply holds; responseError receives the key as well.
     */
    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private static final String REQ_STORAGE_PLACE_AREA_LIST = "storageplace_area_list";
    private static final String REQ_DOCORDERMOVING_LIST_FORPRODUCT = "docordermoving_list";

    private final Logger logger = LoggerFactory.getLogger(MovementToOtherAddressEditController.class);

    @FXML
    private ComboBox<ClientStorageArea> cbStorageArea;

    @FXML
    private ComboBox<ClientStoragePlace> cbStoragePlace;

    @FXML
    private ComboBox<DocOrderMoving> cbDocOrderMoving;

    @FXML
    TextField tfCurrentNumber;//кол-во ед товара в ячейке
    @FXML
    TextField tfRefillQuantity;//сколько в резерве на ячейке
    @FXML
    TextField tfQuantityForReserveSelection;//сколько на ячейке на вывоз
    @FXML
    CheckBox cbBlockedIn;
    @FXML
    CheckBox cbBlockedOut;
    @FXML
    CheckBox cbBlockedInventory;

    @FXML
    private DoubleSpinner spQuantity;

    @FXML
    private IntegerSpinner spIntQuantity;

    @FXML
    public Button bnSave;

    /**
     * Item being edited; when creating, it stays null until the one-time setup after the first
     * reply builds it. A successful save writes the chosen values into this object.
     */
    private PickListItem pickListItem;
    /**
     * Stock line being moved: its warehouse, area, place, product, unit and quality drive every
     * request, limit and check here, so it must be set before init.
     */
    private EntityItem entityItem;
    private PickListItem oldPickListItem;//запоминаем, чтобы проверить на измененность при закрытии
    /**
     * Last selected target place, kept in step with the place combo by its selection listener and
     * by calculatePlace.
     */
    private ClientStoragePlace place;
    /**
     * Remaining weight capacity of the selected place, computed by calculatePlace and read by the
     * capacity check in doPreSavePickListItem; stays 0 when no place is selected or the place type
     * has no capacity.
     */
    private double placeMaxFreeWeight=0;
    private AbstractEditDialog stage;


    /**
     * Created in init with a count of 1, so the first reply of any kind brings it to zero; later
     * countDown calls on a zero latch have no effect. Together with initialized it gates the
     * one-time setup at the end of responseDone.
     */
    private CountDownLatch requestsToSent;
    /**
     * Set at the end of the queued setup task; volatile so that write is seen by the check in
     * responseDone on whichever thread delivers later replies.
     */
    private volatile boolean initialized=false;

    /**
     * Up to three fraction digits with trailing zeros dropped: 12.34567 shows as 12.346 and 3.0 as
     * 3.
     */
    private final DecimalFormat df = new DecimalFormat("#.###");

    public PickListItem getPickListItem() {
        return pickListItem;
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * Must be called before init, which reads the entity item's warehouse straight away.
     */
    public void setEntityItem(EntityItem entityItem) {
        this.entityItem = entityItem;
    }

    /**
     * Empties the place list before asking for the places of the given area, so old places vanish
     * while the reply is pending; responseDone fills the combo when it arrives.
     */
    private void loadStoragePlaces(UUID areaId){
        cbStoragePlace.getItems().clear();

        GetStoragePlaceAreaListRequest req = new GetStoragePlaceAreaListRequest(areaId,this,REQ_STORAGE_PLACE_AREA_LIST);
        req.makeRequest();
    }

    /**
     * Needs a selected area; with none the list just stays empty. The request carries the product,
     * warehouse and source area of the entity item plus the selected target area.
     */
    private void loadDocOrderMovings(){
        cbDocOrderMoving.getItems().clear();

        if(cbStorageArea.getValue()==null){
            return;
        }
        GetActiveMovingDocOrderListForProductRequest req=new GetActiveMovingDocOrderListForProductRequest(entityItem.getProduct().getId(),entityItem.getWarehouse().getId(),entityItem.getStorageArea().getId(),cbStorageArea.getValue().getId(),this,REQ_DOCORDERMOVING_LIST_FORPRODUCT);
        req.makeRequest();
    }

    @Override
    public void init(PickListItem pickListItem, AbstractEditDialog stage) {
        this.pickListItem =pickListItem;
        this.stage=stage;

        // An area choice loads that area's places; clearing the area only empties the place list.
        cbStorageArea.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {

            if (newValue != null) {
                loadStoragePlaces(newValue.getId());
            }else{
                cbStoragePlace.getItems().clear();
            }
        });

        // Runs for both a new choice and a cleared one: calculatePlace then fills or blanks the
        // figure fields, and the document order list is reloaded for the current area.
        cbStoragePlace.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {

            place=newValue;
            calculatePlace();
            loadDocOrderMovings();
        });

        // Caps the quantity at what is still open on the chosen document. The max is only ever
        // lowered, and the value is clamped first so it never sits above the new max; e.g. max 50,
        // value 20, product quantity 15 with 3 finished gives value 12 and max 12.
        cbDocOrderMoving.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {

            if(newValue==null){
                return;
            }
            // Only the first moving line of the document order is read.
            OrderItemMoving itemMoving=newValue.getMovingItems().get(0);
            Double quantity = itemMoving.getProductQuantity()-itemMoving.getFinishQuantity();
            if((entityItem.getProduct()!=null)&&(entityItem.getProduct().getUnit()!=null)&&((entityItem.getProduct().getUnit().getUnitType()==2)||(entityItem.getProduct().getUnit().getUnitType()==3))) {
                SpinnerValueFactory.DoubleSpinnerValueFactory valueFactory=(SpinnerValueFactory.DoubleSpinnerValueFactory)  spQuantity.getValueFactory();
                if(valueFactory.getMax()>quantity) {
                    if ((spQuantity.getValue()!=null) && (spQuantity.getValue() > quantity)) {
                        spQuantity.getValueFactory().setValue(quantity);
                    }
                    valueFactory.setMax(quantity);
                }
            }else{
                // Integer units truncate the open amount: 12.7 still open sets the max to 12.
                SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory=(SpinnerValueFactory.IntegerSpinnerValueFactory)  spIntQuantity.getValueFactory();;
                if(valueFactory.getMax()>quantity) {
                    if ((spIntQuantity.getValue()!=null) && (spIntQuantity.getValue() > quantity)) {
                        spIntQuantity.getValueFactory().setValue(quantity.intValue());
                    }
                    valueFactory.setMax(quantity.intValue());
                }
            }
        });

        // Loads the storage areas of the entity item's warehouse; its reply starts the chain of
        // area, place and document order requests.
        GetStorageAreaListForWarehouseRequest req = new GetStorageAreaListForWarehouseRequest(entityItem.getWarehouse().getId(),this,REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
        requestsToSent=new CountDownLatch(1);
        req.makeRequest();

        Platform.runLater(()->{

        });
    }

    /**
     * Copies widget state into the given item without validating, which lets canBeClosed run it on
     * a copy. No place selected writes a null place; a quantity at or below 1e-06 nulls all four
     * quantity and weight fields instead of storing zero.
     */
    public void setPickListItemValues(PickListItem pickListItem){
        if(cbStoragePlace.getValue()==null){
            pickListItem.setPlace(null);
        }else{
            // Stores a StoragePlace constructed from the selected client-side place rather than
            // the combo item itself.
            StoragePlace storagePlace=new StoragePlace(cbStoragePlace.getValue());
            pickListItem.setPlace(storagePlace);
        }

        // Unit types 2 and 3 use the decimal spinner: type 2 fills the start and finish weights
        // and type 3 the start and finish quantities, each leaving the other pair as it was. Any
        // other type, or no unit, uses the integer spinner and fills the quantities.
        if(entityItem.getProduct().getUnit()!=null&&((entityItem.getProduct().getUnit().getUnitType()==2) ||(entityItem.getProduct().getUnit().getUnitType()==3))) {

            if((spQuantity.getValue()!=null)&&(spQuantity.getValue() > 1e-06)) {
                if(entityItem.getProduct().getUnit().getUnitType() == 2) {
                    pickListItem.setStartWeight(spQuantity.getValue());
                    pickListItem.setFinishWeight(spQuantity.getValue());
                }
                if(entityItem.getProduct().getUnit().getUnitType() == 3) {
                    pickListItem.setStartQuantity(spQuantity.getValue());
                    pickListItem.setFinishQuantity(spQuantity.getValue());
                }
            }else{
                pickListItem.setStartQuantity(null);
                pickListItem.setFinishQuantity(null);
                pickListItem.setStartWeight(null);
                pickListItem.setFinishWeight(null);
            }
        }else{
            if((spIntQuantity.getValue()!=null)&&(spIntQuantity.getValue() > 1e-06)) {
                pickListItem.setStartQuantity(spIntQuantity.getValue().doubleValue());
                pickListItem.setFinishQuantity(spIntQuantity.getValue().doubleValue());
            }else{
                pickListItem.setStartQuantity(null);
                pickListItem.setFinishQuantity(null);
            }
        }

        // The document order is optional; with none selected a null is written.
        pickListItem.setDocOrderMoving(cbDocOrderMoving.getValue());
    }

    /**
     * Checks in order: a place is chosen, it differs from the stock's current place, the quantity
     * is non-zero, and capacity is not exceeded. The first failure shows an error, focuses the
     * field and returns false; the item is written only when every check passes.
     */
    private boolean doPreSavePickListItem(){

        if(cbStoragePlace.getValue()==null){
            String msg = String.format(Translation.translate("error.notempty"),Translation.translate("productselectionaddress.storageplace"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,msg, ButtonType.OK);
            alert.showAndWait();
            cbStoragePlace.requestFocus();
            return false;
        }
        // Moving to the place the stock already occupies is rejected by comparing place ids.
        if(cbStoragePlace.getValue().getId().equals(entityItem.getPlace().getId())){
            String msg = Translation.translate("error.storageplace.movement.thesameplace");
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,msg, ButtonType.OK);
            alert.showAndWait();
            cbStoragePlace.requestFocus();
            return false;
        }



        // An empty or zero quantity is refused here rather than being saved as nulls by
        // setPickListItemValues.
        if(entityItem.getProduct().getUnit()!=null&&((entityItem.getProduct().getUnit().getUnitType()==2) ||(entityItem.getProduct().getUnit().getUnitType()==3))){
            if((spQuantity.getValue()==null)||(spQuantity.getValue()==0)){
                String msg = String.format(Translation.translate("error.notempty"),Translation.translate("storageplace.movement.quantity"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,msg, ButtonType.OK);
                alert.showAndWait();
                spQuantity.requestFocus();
                return false;
            }
        }else{
            if((spIntQuantity.getValue()==null)||(spIntQuantity.getValue()==0)){
                String msg = String.format(Translation.translate("error.notempty"),Translation.translate("storageplace.movement.quantity"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,msg, ButtonType.OK);
                alert.showAndWait();
                spIntQuantity.requestFocus();
                return false;
            }
        }

        // Only a place type with a nonzero capacity is checked; zero capacity sets no limit. A
        // full place or a negative remainder makes any positive quantity fail the check.
        if(cbStoragePlace.getValue().getSpType().getWeight().intValue()!=0){
            boolean maxWeightError=false;
            // Type 2 compares the spinner value with the free weight directly; other units
            // multiply by the per-unit weight, e.g. 8 units at 2.5 each need 20, which fails
            // against 18 free. A product with no per-unit weight passes unchecked.
            if(entityItem.getProduct().getUnit()!=null&&((entityItem.getProduct().getUnit().getUnitType()==2) ||(entityItem.getProduct().getUnit().getUnitType()==3))){
                if(entityItem.getProduct().getUnit().getUnitType()==2){
                    if(spQuantity.getValue()>placeMaxFreeWeight){
                        maxWeightError=true;
                        spQuantity.requestFocus();
                    }
                }else{
                    Double oneWeight=entityItem.getProduct().getWeightForOneProduct();
                    if((oneWeight!=null)&&(spQuantity.getValue()*oneWeight>placeMaxFreeWeight)){
                        maxWeightError=true;
                        spQuantity.requestFocus();
                    }
                }
            }else{
                Double oneWeight=entityItem.getProduct().getWeightForOneProduct();
                if((oneWeight!=null)&&(spIntQuantity.getValue()*oneWeight>placeMaxFreeWeight)){
                    maxWeightError=true;
                    spIntQuantity.requestFocus();
                }
            }

            if(maxWeightError){
                String msg = Translation.translate("error.storageplace.movement.maxweight");
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,msg, ButtonType.OK);
                alert.showAndWait();
                return false;
            }
        }

        // Writing happens after every check, so a failed save leaves the edited item unchanged.
        setPickListItemValues(pickListItem);
        return true;
    }

    @Override
    public void handleOk(ActionEvent actionEvent) {
        if(!doPreSavePickListItem()) {
            return;
        }
        stage.setResult(ButtonType.OK);
        stage.close();
    }

    @Override
    public void handleCancel(ActionEvent actionEvent) {
        // Cancel closes only when there are no unsaved changes or the user confirms discarding
        // them.
        if(canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    public void setAllowEdition(boolean allow) {

    }

    @Override
    public boolean canBeClosed() {

        // Applies the current widgets to a copy so this check does not alter the item being
        // edited, then compares the copy with the snapshot taken at setup. Any difference asks for
        // confirmation, and only YES allows closing.
        PickListItem pli = new PickListItem(pickListItem);
        setPickListItemValues(pli);

        if (pli.equals(oldPickListItem)) {
            return true;
        }else{
            String msg;
            String fmt=Translation.translate("confirm.closeunsaved");
            msg= String.format(fmt,Translation.translate("storageplace.movement.this.save"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION,msg, ButtonType.YES,ButtonType.NO);

            alert.showAndWait();
            if (alert.getResult().equals(ButtonType.YES)) {
                return true;
            }
        }


        return false;
    }

    @Override
    public void responseDone(Object resultInstance,String reqKey) {
        if(reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)){

            List<ClientStorageArea> storageAreasList=(List<ClientStorageArea>)(resultInstance);
            requestsToSent.countDown();
            Platform.runLater(()->{
                for(int i=0;i<storageAreasList.size();i++){
                    // Tare areas are left out. When editing, the area of the saved line is
                    // preselected, which also triggers the place request through the area
                    // listener.
                    if((!storageAreasList.get(i).isTareArea())){
                        cbStorageArea.getItems().add(storageAreasList.get(i));
                        //при редактировании надо изначально выделить
                        if((pickListItem!=null)&&(pickListItem.getPlace()!=null)){
                            if(storageAreasList.get(i).getId().equals(pickListItem.getArea().getId())){
                                cbStorageArea.getSelectionModel().select(storageAreasList.get(i));
                            }
                        }
                    }
                }

                // A single candidate area is selected automatically, starting the place load
                // without user input.
                if(cbStorageArea.getItems().size()==1){
                    cbStorageArea.getSelectionModel().select(cbStorageArea.getItems().get(0));
                }
            });
            logger.debug("Storageareas loaded");
        }


        if(reqKey.equals(REQ_STORAGE_PLACE_AREA_LIST)){

            List<ClientStoragePlace> storagePlaceList=(List<ClientStoragePlace>)(resultInstance);
            requestsToSent.countDown();
            Platform.runLater(()->{
                // Cleared again, so a reply for an earlier area leaves no places behind.
                cbStoragePlace.getItems().clear();
                for(int i=0;i<storagePlaceList.size();i++){
                    // Places whose type id is GATHERING, LACK or OPER are not offered as targets;
                    // when editing, the saved place is preselected.
                    if((!storagePlaceList.get(i).getSpTypeType().getId().equals("GATHERING"))&&
                            (!storagePlaceList.get(i).getSpTypeType().getId().equals("LACK"))&&
                            (!storagePlaceList.get(i).getSpTypeType().getId().equals("OPER"))) {

                        cbStoragePlace.getItems().add(storagePlaceList.get(i));

                        if ((pickListItem != null) && (pickListItem.getPlace() != null)) {
                            if (storagePlaceList.get(i).getId().equals(pickListItem.getPlace().getId())) {
                                cbStoragePlace.getSelectionModel().select(storagePlaceList.get(i));
                            }
                        }
                    }
                }

                // As with areas, a single remaining place is selected automatically, which runs
                // calculatePlace and loads the document orders.
                if(cbStoragePlace.getItems().size()==1){
                    cbStoragePlace.getSelectionModel().select(cbStoragePlace.getItems().get(0));
                }
            });
            logger.debug("StoragePlaces loaded");
        }

        if(reqKey.equals(REQ_DOCORDERMOVING_LIST_FORPRODUCT)){

            List<DocOrderMoving> docOrderMovingsList=(List<DocOrderMoving>)(resultInstance);
            requestsToSent.countDown();
            Platform.runLater(()->{
                // Replaces the whole list, so replies for an earlier area or place do not pile up.
                cbDocOrderMoving.getItems().clear();
                cbDocOrderMoving.getItems().addAll(docOrderMovingsList);
            });
            logger.debug("DocOrderMovings loaded");
        }

        // The setup below runs after the first reply, since the latch count starts at 1;
        // initialized only becomes true at the end of the queued task.
        if((requestsToSent.getCount()<=0)&&(!initialized)){
            try {
                // The count is already zero at this point, so await returns at once.
                requestsToSent.await(15, TimeUnit.SECONDS);//дожидаемся
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            Platform.runLater(()->{
                // Unit types 2 and 3 show the decimal spinner and the rest the integer one. The
                // max is what the stock line still has free after outgoing picks, e.g. quantity 10
                // with 3 picked out allows 7; type 2 uses the weight instead of the quantity.
                if((entityItem.getProduct()!=null)&&(entityItem.getProduct().getUnit()!=null)&&((entityItem.getProduct().getUnit().getUnitType()==2)||(entityItem.getProduct().getUnit().getUnitType()==3))) {
                    spQuantity.setVisible(true);
                    spIntQuantity.setVisible(false);

                    SpinnerValueFactory.DoubleSpinnerValueFactory valueFactory=(SpinnerValueFactory.DoubleSpinnerValueFactory) spQuantity.getValueFactory();
                    Double freeValue;
                    if(entityItem.getProduct().getUnit().getUnitType()==2){
                        freeValue=entityItem.getWeight()-entityItem.getPickOutQuantity();
                    }else{
                        freeValue=entityItem.getQuantity()-entityItem.getPickOutQuantity();
                    }
                    valueFactory.setMax(freeValue);
                }else{
                    spQuantity.setVisible(false);
                    spIntQuantity.setVisible(true);

                    SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory=(SpinnerValueFactory.IntegerSpinnerValueFactory)  spIntQuantity.getValueFactory();;
                    //вычисляем общий остаток для выборки
                    Double freeValue = entityItem.getQuantity()-entityItem.getPickOutQuantity();
                    // intValue truncates, so 7.9 free allows at most 7.
                    valueFactory.setMax(freeValue.intValue());
                }

                //при редактировании надо изначально выделить
                if(pickListItem==null){
                    // Creating: the new line gets a random id, copies the product attributes of
                    // the stock line, has no order item and starts as a MOVEMENT in WORK status.
                    // Its place, quantities and document order are filled only on save.
                    pickListItem =new PickListItem();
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
                }else{
                    // Editing: the spinner starts at the saved start weight for type 2 or the
                    // saved start quantity otherwise, or at 0 when none is stored.
                    if((entityItem.getProduct()!=null)&&(entityItem.getProduct().getUnit()!=null)&&((entityItem.getProduct().getUnit().getUnitType()==2)||(entityItem.getProduct().getUnit().getUnitType()==3))) {
                        if(entityItem.getProduct().getUnit().getUnitType()==2){
                            if(pickListItem.getStartWeight()!=null) {
                                spQuantity.getValueFactory().setValue(pickListItem.getStartWeight());
                            }else{
                                spQuantity.getValueFactory().setValue(0.0);
                            }
                        }
                        if(entityItem.getProduct().getUnit().getUnitType()==3){
                            if(pickListItem.getStartQuantity()!=null) {
                                spQuantity.getValueFactory().setValue(pickListItem.getStartQuantity());
                            }else{
                                spQuantity.getValueFactory().setValue(0.0);
                            }
                        }
                    }else{
                        if(pickListItem.getStartQuantity()!=null) {
                            spIntQuantity.getValueFactory().setValue(pickListItem.getStartQuantity().intValue());
                        }else{
                            spIntQuantity.getValueFactory().setValue(0);
                        }
                    }
                }

                // The snapshot is taken after the spinners are preloaded and before any user edit,
                // so it reflects the state the dialog opened with.
                oldPickListItem = new PickListItem(pickListItem);
                calculatePlace();
                initialized=true;

            });
       }

    }

    /**
     * Recomputes placeMaxFreeWeight and the display fields for the selected place; with none
     * selected it blanks the fields and clears the blocked flags.
     */
    public void calculatePlace(){
        placeMaxFreeWeight=0;

        if(cbStoragePlace.getValue()==null) {
            tfCurrentNumber.setText("");//кол-во ед товара в ячейке
            tfRefillQuantity.setText("");//кол-во в резерве на ячейку
            tfQuantityForReserveSelection.setText("");//кол-во для выбора склад

            cbBlockedIn.setSelected(false);
            cbBlockedOut.setSelected(false);
            cbBlockedInventory.setSelected(false);
        }else{
            place=cbStoragePlace.getValue();
            cbBlockedIn.setSelected(place.isBlockedIn());
            cbBlockedOut.setSelected(place.isBlockedOut());
            cbBlockedInventory.setSelected(place.isBlockedInventory());

            // Capacity is the place type's weight truncated to an integer, minus the weight of
            // stored items and of the place's pick lines (finish weight, else start weight). E.g.
            // capacity 100, items of 30 and 20 and one pick line with finish weight 10 leave 40.
            placeMaxFreeWeight=place.getSpType().getWeight().intValue();

            // A zero capacity skips the subtraction and leaves 0; the save check ignores such
            // places anyway.
            if(Math.abs(placeMaxFreeWeight)>1e-06) {
                for (EntityItem item : place.getItems()) {
                    if(item.getWeight()!=null){
                        placeMaxFreeWeight = placeMaxFreeWeight - item.getWeight();
                    }
                }

                for (PickListItem item : place.getPickItems()) {
                    if ((item.getFinishWeight() != null)) {
                        placeMaxFreeWeight = placeMaxFreeWeight - item.getFinishWeight();
                    } else {
                        if (item.getStartWeight() != null) {
                            placeMaxFreeWeight = placeMaxFreeWeight - item.getStartWeight();
                        }
                    }
                }
            }


            // Only unit type 2 counts weights; type 3, other types and no unit count quantities.
            if(entityItem.getProduct().getUnit()!=null&&(entityItem.getProduct().getUnit().getUnitType()==2)){
                double productWeight=0.0;
                double forReserveSelectionWeight=0.0;

                for (EntityItem item : place.getItems()) {
                    // Stock counts only when the product and quality match, with two missing
                    // qualities treated as a match; its outgoing pick lines add their start
                    // amounts to the for-selection figure.
                    if(item.getProduct().getId().equals(entityItem.getProduct().getId()) && ((item.getQuality()==null&&entityItem.getQuality()==null)||(item.getQuality()!=null&&entityItem.getQuality()!=null&&item.getQuality().getId().equals(entityItem.getQuality().getId())))){
                        productWeight=productWeight+item.getWeight();

                        for (PickListItem pickListItem : item.getPickItemsOut()) {
                            forReserveSelectionWeight=forReserveSelectionWeight+pickListItem.getStartWeight();
                        }
                    }
                }
                tfCurrentNumber.setText(df.format(productWeight));
                tfQuantityForReserveSelection.setText(df.format(forReserveSelectionWeight));

                double productReserveWeight=0.0;
                for (PickListItem item : place.getPickItems()) {
                    // The reserve figure sums the finish amounts of the place's pick lines for the
                    // same product, with no quality check; lines without a finish amount are
                    // skipped.
                    if(item.getProduct().getId().equals(entityItem.getProduct().getId())&&(item.getFinishWeight()!=null)){
                        productReserveWeight=productReserveWeight+item.getFinishWeight();
                    }
                }
                tfRefillQuantity.setText(df.format(productReserveWeight));
            }else{
                double productQuantity=0.0;
                double forReserveSelectionQuantity=0.0;

                for (EntityItem item : place.getItems()) {
                    //учитываем ситуацию, когда качество для одной из строк не указано
                    if(item.getProduct().getId().equals(entityItem.getProduct().getId()) && ((item.getQuality()==null&&entityItem.getQuality()==null)||(item.getQuality()!=null&&entityItem.getQuality()!=null&&item.getQuality().getId().equals(entityItem.getQuality().getId())))){
                        productQuantity=productQuantity+item.getQuantity();

                        for (PickListItem pickListItem : item.getPickItemsOut()) {
                            forReserveSelectionQuantity=forReserveSelectionQuantity+pickListItem.getStartQuantity();
                        }
                    }
                }
                tfCurrentNumber.setText(df.format(productQuantity));
                tfQuantityForReserveSelection.setText(df.format(forReserveSelectionQuantity));

                double productReserveQuantity=0.0;
                for (PickListItem item : place.getPickItems()) {
                    if(item.getProduct().getId().equals(entityItem.getProduct().getId())&&(item.getFinishQuantity()!=null)){
                        productReserveQuantity=productReserveQuantity+item.getFinishQuantity();
                    }
                }
                tfRefillQuantity.setText(df.format(productReserveQuantity));
            }
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {

        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp= null;
        try {
            // The error message is read as a JSON ServerResponse. Text that cannot be parsed is
            // shown as it is.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg;
        if(resp!=null){
            if(resp.getData()!=null) {
                // The translation of the message key is used as a format for the returned data; if
                // formatting throws, the plain translation is shown.
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception ex) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            }else{
                msg = Translation.translate(resp.getMessageKey());
            }
        }else {
            //возможно в коннекте до сервера либо неизвестная ошибка на сервере
            if ((error.getLocalizedMessage() == null) && (error.getMessage() == null)) {//неизвестная ошибка
                msg = Translation.translate("error.server.unknown");
            } else {
                // The localized message is preferred over the plain one.
                msg = (error.getLocalizedMessage() != null) ? error.getLocalizedMessage() : error.getMessage();
            }
        }

        String finalMsg = msg;
        // Queued to the JavaFX application thread, like all other widget work in this controller.
        Platform.runLater(()->{
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }
}
