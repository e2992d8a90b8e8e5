/*
 * Drives a JavaFX dialog that creates or edits one storage place: it loads lookup lists from the
 * server, fills the form, and posts the edited data back. init wires the listeners, sends the
 * place-type request and one affiliate-list request, and sizes a latch to those two. Every
 * response arrives in responseDone, which fills the matching combo box on the FX thread and then
 * waits on the latch before the one-time form fill. Choosing an affiliate loads its warehouses,
 * and choosing a warehouse loads its areas, so selections cascade through further responses.
 * storagePlace holds the edited model and oldStoragePlace a snapshot that canBeClosed uses to
 * detect unsaved changes.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.EquipmentUsed;
import com.ralderia.wms.common.model.SPType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StoragePlace;
import com.ralderia.wms.common.model.StoragePlaceSide;
import com.ralderia.wms.common.model.StorageType;
import com.ralderia.wms.common.model.User;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.model.ClientStoragePlace;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetSPTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseListForAffiliateRequest;
import com.ralderia.wms.wmsclient.net.request.PostStoragePlaceRequest;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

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
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

/**
 * <p> <ul>
 *     <li> Редактирование объекта {@link StoragePlace}
 * </ul>
 */
public class StoragePlaceEditController implements EditController, NetworkCallback<Object> {

    /**
     * Request keys passed with each request and handed back to responseDone or responseError,
     * which compares them to decide what a response fills; each key must stay distinct from the
     * others.
     */
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_FOR_AFFIIATE_LIST = "warehouse_for_affiliate_list";
    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private static final String REQ_STORAGEPLACE_TYPE_LIST = "storageplace_type_list";
    private static final String REQ_SAVE_STORAGEPLACE = "storageplace_save";
    @FXML
    public TextFieldLimited tfCode;
    @FXML
    public ComboBox<Affiliate> cmbAffiliate;
    @FXML
    public ComboBox<Warehouse> cmbWarehouse;
    @FXML
    public ComboBox<ClientStorageArea> cmbAreas;
    @FXML
    public ComboBox<SPType> cmbTypes;
    /**
     * Position of the place as row, block, level and place number, copied into the model on save
     * and passed to generateCode.
     */
    @FXML public IntegerSpinner spnRow;
    @FXML public IntegerSpinner spnBlock;
    @FXML public IntegerSpinner spnLevel;
    @FXML public IntegerSpinner spnPlace;
    @FXML public ComboBox<StoragePlaceSide> cmbSide;
    @FXML public ComboBox<EquipmentUsed> cmbEquipmentUsed;
    @FXML public ComboBox<StorageType> cmbStorageType;
    @FXML public Label lSelectionPriority;
    @FXML public Label lPlacingPriority;
    @FXML public Label lReplenishmentPriority;
    /**
     * The selection and replenishment spinners are shown or hidden by the place-type listener; any
     * priority spinner that is disabled is saved as null.
     */
    @FXML public IntegerSpinner spnSelectionPriority;
    @FXML public IntegerSpinner spnPlacingPriority;
    @FXML public IntegerSpinner spnReplenishmentPriority;
    @FXML public IntegerSpinner spnRoutePriority;

    @FXML public Button bnSave;
    @FXML public Button bnClose;
    @FXML public Button bnGenerateCode;
    @FXML public CheckBox cbBlockedIn;
    @FXML public CheckBox cbBlockedOut;
    @FXML public CheckBox cbBlockedInventory;
    @FXML public CheckBox cbNotUsed;
    @FXML public CheckBox cbMonoplace;

    private User currUser;
    /**
     * Decides in init between loading all affiliates and only those linked to the current
     * employee.
     */
    private boolean isAdmin;
    /**
     * Created in init with one count per startup request (the type list plus one affiliate list,
     * so two); responseDone awaits it so the one-time form fill runs only after both lists have
     * been handled.
     */
    private CountDownLatch requestsToSent;
    /**
     * Guards the one-time form fill in responseDone; it is read and set inside runLater blocks.
     */
    private volatile boolean initialized = false;
    /**
     * The place being edited, or null before the first response for a new place; responseDone then
     * replaces null with a fresh place that has a random id.
     */
    private ClientStoragePlace storagePlace;
    /**
     * Snapshot of storagePlace retaken after every response; canBeClosed compares the current form
     * against it.
     */
    private ClientStoragePlace oldStoragePlace;
    private Employee currEmployee;
    /**
     * True only when the employee has WRITE on storageplace; it gates every editable control.
     */
    private boolean permissionToEdit;
    /**
     * Owning dialog, used as owner of alerts and closed on save or cancel.
     */
    private AbstractEditDialog stage;

    /**
     * Must be called before init, because init reads storagePlace to decide which controls to
     * lock; leaving it null means a new place.
     */
    public void setStoragePlace(ClientStoragePlace p){
        storagePlace = p;
    }

    /**
     * Returns the dialog passed to init, so it is null before init runs.
     */
    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * <p> Конструктор.
     * <p> Присваивает поля текущего пользователя и его профиля.
     * {@link Session}
     */
    public StoragePlaceEditController(){
        // Requires a user in the session at construction time; isAdmin is fixed here for the
        // controller's lifetime.
        currUser = Session.getInstance().getUser();
        isAdmin = currUser.isAdmin();
    }

    /**
     * <p> {@link ChangeListener} для {@link ComboBox} - выбора филиала
     * */
    ChangeListener<Affiliate> cmbAffiliateListener = new ChangeListener<Affiliate>() {
        @Override
        public void changed(ObservableValue<? extends Affiliate> observable, Affiliate oldValue, Affiliate newValue) {
            // Each affiliate change starts a warehouse load for the newly chosen affiliate id.
            loadWarehouses(newValue.getId());
        }
    };


    /**
     * <p> {@link ChangeListener} для {@link ComboBox} - выбора склада.
     */
    private ChangeListener<Warehouse> cmbWarehouseListener = new ChangeListener<Warehouse>() {
        @Override
        public void changed(ObservableValue<? extends Warehouse> observable, Warehouse oldValue, Warehouse newValue) {
            // A null warehouse empties the area list instead of loading one.
            if(newValue != null){
                loadStorageAreas(newValue.getId());
            } else {
                cmbAreas.getItems().clear();
            }
        }
    };

    /**
     * <p> Заполнить значениями init-поля - списки выбора (филиалы, склады и т.д.), значения по умолчанию для полей
     * слушатели и т.д.
     *<p> Не заполнять поля, которые потом будут заполнены при вызове методов {@link #responseDone}.
     * */
    public void init(AbstractEditDialog stage){

        // Kept for alerts, for closing and for getStage.
        this.stage = stage;

        // Must equal the number of startup responses that count down the latch; the two increments
        // below give two.
        int reqCount = 0;

        // Задаем слушателей
        tfCode.setMaxlength(StoragePlace.CODE_MAX_LENGTH);
        // Affiliate and warehouse selections drive the cascading loads through the listeners
        // defined above.
        cmbAffiliate.getSelectionModel().selectedItemProperty().addListener(cmbAffiliateListener);
        cmbWarehouse.getSelectionModel().selectedItemProperty().addListener(cmbWarehouseListener);
        cmbSide.getItems().addAll(StoragePlaceSide.values());
        // The cell factory renders the dropdown rows and the button cell below renders the closed
        // box; both show the translated display key, and an empty or null item shows no text.
        cmbSide.setCellFactory(param -> new ListCell<StoragePlaceSide>(){
            @Override
            protected void updateItem(StoragePlaceSide item, boolean empty){
                super.updateItem(item, empty);
                if(empty || item == null){
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });
        cmbSide.setButtonCell(new ListCell<StoragePlaceSide>(){
            @Override
            protected void updateItem(StoragePlaceSide item, boolean empty){
                super.updateItem(item, empty);
                if(empty || item == null){
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });
        // Same translated rendering for equipment and, further on, storage type, each with all
        // enum values as items.
        cmbEquipmentUsed.getItems().addAll(EquipmentUsed.values());
        cmbEquipmentUsed.setCellFactory(param -> new ListCell<EquipmentUsed>(){
            @Override
            protected void updateItem(EquipmentUsed item, boolean empty){
                super.updateItem(item, empty);
                if(empty || item == null){
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });
        cmbEquipmentUsed.setButtonCell(new ListCell<EquipmentUsed>(){
            @Override
            protected void updateItem(EquipmentUsed item, boolean empty){
                super.updateItem(item, empty);
                if(empty || item == null){
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });
        cmbStorageType.getItems().addAll(StorageType.values());
        cmbStorageType.setCellFactory(param -> new ListCell<StorageType>(){
            @Override
            protected void updateItem(StorageType item, boolean empty){
                super.updateItem(item, empty);
                if(empty || item == null){
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });
        cmbStorageType.setButtonCell(new ListCell<StorageType>(){
            @Override
            protected void updateItem(StorageType item, boolean empty){
                super.updateItem(item, empty);
                if(empty || item == null){
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });

        // While inventory blocking is on, the inbound and outbound checkboxes are locked in their
        // current state; turning it off unlocks both whatever permissionToEdit is.
        cbBlockedInventory.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if(newValue){
                    cbBlockedIn.setDisable(true);
                    cbBlockedOut.setDisable(true);
                } else {
                    cbBlockedIn.setDisable(false);
                    cbBlockedOut.setDisable(false);
                }
            }
        });

        // Not used forces inbound and outbound blocking on and locks both; turning it off clears
        // and unlocks them, so blocking set by hand before is lost.
        cbNotUsed.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if(newValue){
                    cbBlockedIn.setSelected(true);
                    cbBlockedOut.setSelected(true);
                    cbBlockedIn.setDisable(true);
                    cbBlockedOut.setDisable(true);
                } else {
                    cbBlockedIn.setSelected(false);
                    cbBlockedOut.setSelected(false);
                    cbBlockedIn.setDisable(false);
                    cbBlockedOut.setDisable(false);
                }
            }
        });

        // Shows only the priorities that apply to the chosen type: GATHERING shows selection
        // priority at its default plus monoplace, while STORAGE, DEFECT and BUFFER show
        // replenishment priority at its default. Hidden spinners are reset to 0. For example,
        // choosing a STORAGE type hides selection priority with value 0 and shows replenishment at
        // REPLENISHMENT_PRIORITY_DEFAULT.
        cmbTypes.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
               // With no type selected, both type-specific priorities and monoplace are hidden and
               // the priorities set to 0.
               if(newValue == null){
                    spnSelectionPriority.getValueFactory().setValue(0);
                    lSelectionPriority.setVisible(false);
                    spnSelectionPriority.setVisible(false);
                    spnReplenishmentPriority.getValueFactory().setValue(0);
                    lReplenishmentPriority.setVisible(false);
                    spnReplenishmentPriority.setVisible(false);
                    cbMonoplace.setVisible(false);
               } else {
                   if (newValue.getType().getId().equals("GATHERING")) {
                       spnSelectionPriority.getValueFactory().setValue(StoragePlace.SELECTION_PRIORITY_DEFAULT);
                       lSelectionPriority.setVisible(true);
                       spnSelectionPriority.setVisible(true);
                       cbMonoplace.setVisible(true);
                   } else {
                       spnSelectionPriority.getValueFactory().setValue(0);
                       lSelectionPriority.setVisible(false);
                       spnSelectionPriority.setVisible(false);
                       cbMonoplace.setVisible(false);
                   }

                   if (newValue.getType().getId().equals("STORAGE") ||
                           newValue.getType().getId().equals("DEFECT") ||
                           newValue.getType().getId().equals("BUFFER")
                   ) {
                       spnReplenishmentPriority.getValueFactory().setValue(StoragePlace.REPLENISHMENT_PRIORITY_DEFAULT);
                       lReplenishmentPriority.setVisible(true);
                       spnReplenishmentPriority.setVisible(true);
                   } else {
                       spnReplenishmentPriority.getValueFactory().setValue(0);
                       lReplenishmentPriority.setVisible(false);
                       spnReplenishmentPriority.setVisible(false);
                   }
               }
        });


        // The type list is requested for both new and existing places.
        GetSPTypeListRequest sptReq = new GetSPTypeListRequest(this, REQ_STORAGEPLACE_TYPE_LIST);
        reqCount ++;

        // Загружаем список филиалов
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        // Only one of the two affiliate requests is built, so exactly one affiliate response
        // counts down the latch.
        if(isAdmin){ // если админ, то загружаем все филиалы
            affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
        } else { // если нет, то только связанные с сотрудником
            affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currUser.getEmployeeId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        }
        reqCount ++;

        // The latch is created before any request is sent, so a response that arrives quickly
        // never finds it null when counting down.
        requestsToSent = new CountDownLatch(reqCount);

        if (affiliateListRequest != null)
            affiliateListRequest.makeRequest();
        if (affiliateListForEmployeeRequest != null)
            affiliateListForEmployeeRequest.makeRequest();
        sptReq.makeRequest();

        // The employee's storageplace permission decides the locks set below.
        currEmployee = Session.getInstance().getEmployee();

        // Проверяем права на редактирование адресов хранения
        permissionToEdit = false;
        if (currEmployee.havePermission("storageplace", EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }

        // Запрет на редактирование в зависимости от состояния адреса и прав сотрудника
        cmbAffiliate.setDisable(storagePlace != null || !permissionToEdit);
        // Affiliate (above), warehouse and area are locked for any existing place and for users
        // without permission; only a new place with permission leaves them open.
        cmbWarehouse.setDisable(storagePlace != null || !permissionToEdit);
        cmbAreas.setDisable(storagePlace != null || !permissionToEdit);
        // Precedence groups this as (existing and not safe to delete) or no permission: a new
        // place with permission is editable, while an existing place that is not safe to delete is
        // locked. The four position spinners below follow the same rule.
        tfCode.setDisable(storagePlace != null && !storagePlace.isSafeToDelete() || !permissionToEdit);
        // Type is locked for an existing place whose type is GATHERING, or that is not safe to
        // delete or not safe to edit, and for any user without permission.
        cmbTypes.setDisable(storagePlace != null && (storagePlace.getSpType().getType().getId().equals("GATHERING") || !storagePlace.isSafeToDelete() || !storagePlace.isSafeToEdit()) || !permissionToEdit);
        spnRow.setDisable(storagePlace != null && !storagePlace.isSafeToDelete() || !permissionToEdit);
        spnBlock.setDisable(storagePlace != null && !storagePlace.isSafeToDelete() || !permissionToEdit);
        spnLevel.setDisable(storagePlace != null && !storagePlace.isSafeToDelete() || !permissionToEdit);
        spnPlace.setDisable(storagePlace != null && !storagePlace.isSafeToDelete() || !permissionToEdit);

        // set allow edition
        // allowEdition разрешает, запрещает редактирование по полю safeToEdit
        // permissionToEdit разрешает, запрещает редактирование в зависимости от разрешений сотрудника
        Platform.runLater(() -> { setAllowEdition(permissionToEdit && (storagePlace == null || storagePlace.isSafeToEdit())); });
    }

    /**
     * <p> Проверить, если ли в окне самого редактирования несохраненные изменения, выдать диалог с пользователем для
     * подтверждения без сохранения.
     *
     * @return true - если диалог можно закрывать, false - если нельзя (пользователь выбрал "Нет" в диалоге)
     */
    public boolean canBeClosed(){
        // With no model yet there is nothing to compare, so closing is allowed.
        if (storagePlace == null) return true;
        // Form values go into a copy so storagePlace itself stays unchanged; equality with the
        // snapshot, as ClientStoragePlace.equals defines it, means there are no unsaved changes.
        ClientStoragePlace sp = new ClientStoragePlace(storagePlace);
        doPreSaveStoragePlace(sp);
        if(sp.equals(oldStoragePlace)){
            return true;
        }

        // The confirmation text is the translated template formatted with the code typed in the
        // form.
        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, sp.getCode());
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        // Only a YES answer allows closing.
        if(alert.getResult().equals(ButtonType.YES)){
            return true;
        } else {
            return false;
        }
    }


    /**
     * <p> Сохранить адрес хранения после проверки введённых пользователем данных.
     */
    @Override
    public void handleSave(){
        // The copy is built before validation; on invalid input it is dropped and nothing is sent.
        ClientStoragePlace sp = new ClientStoragePlace(storagePlace);
        if(!validateInput()) return;
        doPreSaveStoragePlace(sp);
        // The reply comes back to responseDone under REQ_SAVE_STORAGEPLACE, or to responseError,
        // which shows the server message.
        PostStoragePlaceRequest req = new PostStoragePlaceRequest(sp, this, REQ_SAVE_STORAGEPLACE);
        req.makeRequest();
    }

    /**
     * Валидация введённых данных в поля.
     * <p> Обязательным полями являются:
     * {@link TextFieldLimited tfCode},
     * {@link ComboBox cmbAreas} и
     * {@link ComboBox cmbTypes}
     * @return true - если данные корректны
     */
    private boolean validateInput(){
        // Валидация кода
        if(tfCode.getText() == null || "".equals(tfCode.getText().trim())){
            // Checks stop at the first empty required field and report it in a modal error; a code
            // counts as empty when it is null or only whitespace.
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("storageplace.code"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return false;
        }

        // Валидация области хранения
        if(cmbAreas.getValue() == null){
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("storageplace.area"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return false;
        }

        // Валидация типа
        if(cmbTypes.getValue() == null){
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("storageplace.type"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return false;
        }


        return true;
    }


    /**
     * <p> Заполнить объект {@link ClientStoragePlace} данными из полей окна перед сохранением.
     */
    private void doPreSaveStoragePlace(ClientStoragePlace sp) {
        // Code is trimmed, and tfCode text is taken as non-null here.
        sp.setCode(tfCode.getText().trim());
        sp.setArea(cmbAreas.getValue());
        sp.setSpType(cmbTypes.getValue());
        // When code is blank and area and type are both unset, the position fields keep the copy's
        // values instead of the spinner values.
        if (StringUtils.isBlank(sp.getCode()) && sp.getArea() == null && sp.getSpType() == null) {
            // пустой адрес - позицию не заполняем
        } else {
            sp.setSpRow(spnRow.getValue());
            sp.setSpBlock(spnBlock.getValue());
            sp.setSpLevel(spnLevel.getValue());
            sp.setSpPlace(spnPlace.getValue());
        }
        sp.setSide(cmbSide.getValue());
        sp.setStorageType(cmbStorageType.getValue());
        sp.setEquipmentUsed(cmbEquipmentUsed.getValue());
        sp.setBlockedIn(cbBlockedIn.isSelected());
        sp.setBlockedOut(cbBlockedOut.isSelected());
        sp.setBlockedInventory(cbBlockedInventory.isSelected());
        sp.setNotUsed(cbNotUsed.isSelected());

        // A disabled spinner (setAllowEdition disables them when permission is missing) saves
        // null; a hidden but enabled spinner, which the type listener reset to 0, saves that
        // value.
        if(spnSelectionPriority.isDisable()) {
            sp.setSelectionPriority(null);
        } else {
            sp.setSelectionPriority(spnSelectionPriority.getValue());
        }
        if(spnPlacingPriority.isDisable()) {
            sp.setPlacingPriority(null);
        } else {
            sp.setPlacingPriority(spnPlacingPriority.getValue());
        }
        if(spnReplenishmentPriority.isDisable()) {
            sp.setReplenishmentPriority(null);
        } else {
            sp.setReplenishmentPriority(spnReplenishmentPriority.getValue());
        }
        // Route priority and monoplace are copied even when their controls are disabled.
        sp.setRoutePriority(spnRoutePriority.getValue());
        sp.setMonoPlace(cbMonoplace.isSelected());
    }

    /**
     * <p> Закрыть окно редактирования.
     * <p> При несохраненных изменениях запрашивать подтверждение.
     * @see #canBeClosed()
     */
    @Override
    public void handleClose(){
        // A CANCEL result tells the caller nothing was saved; closing is refused when canBeClosed
        // returns false.
        if(canBeClosed()){
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * <p> Загрузить список {@link Warehouse} по ID {@link Affiliate}
     * @param affiliateId ID {@link Affiliate}
     */
    private void loadWarehouses(UUID affiliateId){
        // Old warehouses are cleared at once; the new list is added later by responseDone on the
        // FX thread.
        cmbWarehouse.getItems().clear();
        GetWarehouseListForAffiliateRequest req = new GetWarehouseListForAffiliateRequest(affiliateId,
                this, REQ_WAREHOUSE_FOR_AFFIIATE_LIST);
        req.makeRequest();
    }

    /**
     * <p> Загрузит список {@link ClientStorageArea} по ID {@link Warehouse}
     * @param warehouseId ID {@link Warehouse}
     */
    private void loadStorageAreas(UUID warehouseId){
        // Old areas are cleared at once; the new list is added later by responseDone on the FX
        // thread.
        cmbAreas.getItems().clear();
        GetStorageAreaListForWarehouseRequest req = new GetStorageAreaListForWarehouseRequest(warehouseId,
                this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * <p> Обрабатываем ответы на запросы (филиалы, склады, области хранения, типы, сохранение)
     * и после загрузки списков заполняем поля окна.
     * */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // Affiliates are appended on the FX thread. The edited place's affiliate is selected when
        // the list contains it, otherwise a single affiliate is auto-selected; either selection
        // fires the affiliate listener and starts the warehouse load.
        if(reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)){
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            Platform.runLater(() -> {
                for(int i=0;i<affiliateList.size();i++){
                    cmbAffiliate.getItems().add(affiliateList.get(i));
                }
                if(affiliateList.size() > 0){
                    if(storagePlace != null && storagePlace.getArea() != null && storagePlace.getArea().getWh() != null && storagePlace.getArea().getWh().getAffiliate() != null && affiliateList.contains(storagePlace.getArea().getWh().getAffiliate())){
                        cmbAffiliate.getSelectionModel().select(storagePlace.getArea().getWh().getAffiliate());
                    } else if(affiliateList.size() == 1){
                        cmbAffiliate.getSelectionModel().select(affiliateList.get(0));
                    }
                } else {
                    // An empty list leaves no affiliate, so no warehouse load starts.
                    cmbAffiliate.setValue(null);
                }
            });

            // Counted down right after the UI update is scheduled; because runLater runs tasks in
            // the order posted, the form fill queued after the latch opens still runs after this
            // update.
            requestsToSent.countDown();
        }
        if(reqKey.equals(REQ_WAREHOUSE_FOR_AFFIIATE_LIST)){
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            Platform.runLater(() -> {
                cmbWarehouse.getItems().clear();
                for(int i=0;i<warehouseList.size();i++){
                    // Only warehouses flagged isWms are listed. The edited place's warehouse is
                    // matched by id, and if exactly one WMS warehouse remains it is selected,
                    // which fires the warehouse listener and loads its areas.
                    if(warehouseList.get(i).isWms()) {
                        cmbWarehouse.getItems().add(warehouseList.get(i));
                    }
                    if(storagePlace != null && storagePlace.getArea() != null && storagePlace.getArea().getWh() != null && storagePlace.getArea().getWh().getId().equals(warehouseList.get(i).getId())){
                        cmbWarehouse.getSelectionModel().select(warehouseList.get(i));
                    }
                }
                if(cmbWarehouse.getItems().size() == 1){
                    cmbWarehouse.getSelectionModel().select(cmbWarehouse.getItems().get(0));
                }
            });

            // Warehouse and area responses count down the latch as well; once it reaches zero,
            // further count-downs have no effect.
            requestsToSent.countDown();
        }
        if(reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)){
            List<ClientStorageArea> storageAreasList = (List<ClientStorageArea>) resultInstance;
            Platform.runLater(() -> {
                cmbAreas.getItems().clear();
                for(int i=0;i<storageAreasList.size();i++){
                    cmbAreas.getItems().add(storageAreasList.get(i));
                }
                if(storageAreasList.size() > 0){
                    // The edited place's area is selected when the list contains it, otherwise a
                    // single area is auto-selected; an empty list clears the value.
                    if(storagePlace != null && storagePlace.getArea() != null && storageAreasList.contains(storagePlace.getArea())){
                        cmbAreas.getSelectionModel().select(storagePlace.getArea());
                    } else if(storageAreasList.size() == 1){
                        cmbAreas.getSelectionModel().select(storageAreasList.get(0));
                    }
                } else {
                    cmbAreas.setValue(null);
                }
            });

            requestsToSent.countDown();
        }
        if(REQ_STORAGEPLACE_TYPE_LIST.equals(reqKey)){
            List<SPType> typeList = (List<SPType>) resultInstance;
            // Types replace the whole item list, while affiliates are appended.
            ObservableList<SPType> olist = FXCollections.observableArrayList(typeList);
            Platform.runLater(() -> cmbTypes.setItems(olist));

            requestsToSent.countDown();
        }
        // On a successful save the result OK is set at once, then on the FX thread the update
        // endpoint is sent the message storageplace and the dialog closes.
        if(REQ_SAVE_STORAGEPLACE.equals(reqKey)){
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("storageplace");
                stage.close();
            });

        }
        // wait for all response to exec this
        try {
            // Every response, save included, waits here up to 15 seconds for the startup latch,
            // blocking the thread that delivered it; after a timeout or an interrupt the block
            // below still runs.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Platform.runLater(() -> {
            // The first block to run after the latch fills the form once: defaults for the four
            // priorities, then in edit mode the stored values, which replace the defaults only
            // where they are not null.
            if(!initialized){
                initialized = true;
                spnSelectionPriority.getValueFactory().setValue(StoragePlace.SELECTION_PRIORITY_DEFAULT);
                spnPlacingPriority.getValueFactory().setValue(StoragePlace.PLACING_PRIORITY_DEFAULT);
                spnReplenishmentPriority.getValueFactory().setValue(StoragePlace.REPLENISHMENT_PRIORITY_DEFAULT);
                spnRoutePriority.getValueFactory().setValue(StoragePlace.ROUTE_PRIORITY_DEFAULT);
                if(storagePlace != null){ // Режим редактирования
                    tfCode.setText(storagePlace.getCode());
                    // Affiliate and warehouse are reselected only if the loaded lists contain
                    // them; area and type are selected directly.
                    if(storagePlace.getArea() != null && storagePlace.getArea().getWh() != null && storagePlace.getArea().getWh().getAffiliate() != null && cmbAffiliate.getItems().contains(storagePlace.getArea().getWh().getAffiliate())){
                        cmbAffiliate.getSelectionModel().select(storagePlace.getArea().getWh().getAffiliate());
                    }
                    if(storagePlace.getArea() != null && storagePlace.getArea().getWh() != null && cmbWarehouse.getItems().contains(storagePlace.getArea().getWh())){
                        cmbWarehouse.getSelectionModel().select(storagePlace.getArea().getWh());
                    }
                    cmbAreas.getSelectionModel().select(storagePlace.getArea());
                    // Selecting the type fires the type listener, which resets selection and
                    // replenishment priorities to defaults or 0; the stored priorities set below
                    // run after it and take effect.
                    cmbTypes.getSelectionModel().select(storagePlace.getSpType());

                    spnRow.getValueFactory().setValue(storagePlace.getSpRow());
                    spnBlock.getValueFactory().setValue(storagePlace.getSpBlock());
                    spnLevel.getValueFactory().setValue(storagePlace.getSpLevel());
                    spnPlace.getValueFactory().setValue(storagePlace.getSpPlace());
                    cmbSide.setValue(storagePlace.getSide());
                    cmbStorageType.setValue(storagePlace.getStorageType());
                    cmbEquipmentUsed.setValue(storagePlace.getEquipmentUsed());
                    cbBlockedIn.setSelected(storagePlace.isBlockedIn());
                    cbBlockedOut.setSelected(storagePlace.isBlockedOut());
                    cbBlockedInventory.setSelected(storagePlace.isBlockedInventory());
                    // Setting these checkboxes fires their listeners, so a place marked not used
                    // or inventory-blocked ends up with the inbound and outbound boxes locked.
                    cbNotUsed.setSelected(storagePlace.isNotUsed());

                    if(storagePlace.getSelectionPriority() != null) {
                        spnSelectionPriority.getValueFactory().setValue(storagePlace.getSelectionPriority());
                    }
                    if(storagePlace.getPlacingPriority() != null) {
                        spnPlacingPriority.getValueFactory().setValue(storagePlace.getPlacingPriority());
                    }
                    if(storagePlace.getReplenishmentPriority() != null) {
                        spnReplenishmentPriority.getValueFactory().setValue(storagePlace.getReplenishmentPriority());
                    }
                    if(storagePlace.getRoutePriority() != null) {
                        spnRoutePriority.getValueFactory().setValue(storagePlace.getRoutePriority());
                    }

                    if (permissionToEdit) {
                        // With permission, monoplace can be changed only while the place has at
                        // most one selection-address product.
                        cbMonoplace.setDisable(storagePlace.getSelectionAddressProducts().size() > 1);
                    } else {
                        cbMonoplace.setDisable(true);
                    }
                    cbMonoplace.setSelected(storagePlace.isMonoPlace());
                } else {
                    // For a new place a model with a random id is created here, so canBeClosed,
                    // handleSave and generateCode have one to work on.
                    storagePlace = new ClientStoragePlace();
                    storagePlace.setId(UUID.randomUUID());
                    // Disables monoplace exactly when permission is missing.
                    cbMonoplace.setDisable(!permissionToEdit? true:false);
                }
            }
            // Runs after every response, not only the first, so the snapshot tracks storagePlace
            // as last set; form edits never change storagePlace, so they still show as unsaved.
            oldStoragePlace = new ClientStoragePlace(storagePlace);
        });
    }

    /**
     * <p> При получении ошибки при отправке запроса, отображаем ошибку в диалоге
     * @param status код ошибки
     * @param error {@link Exception} ошибка
     * @param reqKey ключ запроса
     */
    @Override
    public void responseError(int status, Exception error, String reqKey){
        // Turns the error into one translated message and shows it in a modal alert on the FX
        // thread.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // The error message is expected to be a JSON ServerResponse. If it cannot be parsed,
            // it is shown as it is.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg;
        // When the body parses, the message key is translated and, if data is present, used as a
        // format template with the data as its argument; a formatting failure falls back to the
        // bare translation.
        if(resp != null){
            if(resp.getData() != null){
                try{
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                }catch (Exception e){
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // For an unparsed error the localized message is shown first, then the plain message,
            // then a generic translated unknown-error text.
            if(error.getLocalizedMessage() == null && error.getMessage() == null){
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * <p> Формируем код с помощью {@link ClientStoragePlace#generateCode} по области хранения и позиции и
     * заполняем по нему код.
     */
    public void generateCode(){
        // Builds the code from the selected area and the four position values; a null result
        // leaves the typed code unchanged. storagePlace must already exist, which holds in edit
        // mode or after the first response.
        String code = storagePlace.generateCode(cmbAreas.getValue(), spnRow.getValue(), spnBlock.getValue(), spnLevel.getValue(), spnPlace.getValue());
        if(code != null){
            tfCode.setText(code);
        }
    }

    /**
     * Called from init through runLater with permission combined with the place's safe-to-edit
     * flag. Side, priorities, equipment and storage type follow permissionToEdit alone. allow
     * matters only when permission is missing and neither inventory blocking nor not used is
     * checked: then it sets the blocking locks and save visibility. Example: a user without
     * permission gets allow false, so both boxes lock and save is hidden.
     */
    @Override
    public void setAllowEdition(boolean allow) {
        cmbSide.setDisable(!permissionToEdit);
        spnSelectionPriority.setDisable(!permissionToEdit);
        spnPlacingPriority.setDisable(!permissionToEdit);
        spnReplenishmentPriority.setDisable(!permissionToEdit);
        spnRoutePriority.setDisable(!permissionToEdit);
        cmbEquipmentUsed.setDisable(!permissionToEdit);
        cmbStorageType.setDisable(!permissionToEdit);
        // Inventory blocking or not used keeps the two blocking boxes locked whatever allow is.
        if (cbBlockedInventory.isSelected() || cbNotUsed.isSelected()) {
            cbBlockedIn.setDisable(true);
            cbBlockedOut.setDisable(true);
        } else {
            if(!permissionToEdit) {
                cbBlockedIn.setDisable(!allow);
                cbBlockedOut.setDisable(!allow);
                bnSave.setVisible(allow);
            }
        }
    }
}
