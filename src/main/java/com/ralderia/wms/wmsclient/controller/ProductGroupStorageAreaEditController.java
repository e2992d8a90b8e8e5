/*
 * Runs a JavaFX edit dialog that links a product group to a storage area and an optional storage
 * place, using chained combo boxes filled by asynchronous requests. Each request carries a string
 * key, and responseDone routes each reply by that key, posting combo updates through
 * Platform.runLater. For a new record, choosing both a product group and an affiliate loads
 * warehouses, a warehouse loads storage areas, and an area loads places. For an existing record,
 * the product group, warehouse and area list are fetched directly and the upper combos are locked.
 * setProductGroupStorageArea must come before init, which picks the mode. Saving validates the
 * combos, writes them into the record and posts it, while closing compares the record against a
 * snapshot taken in init.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ProductGroup;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.User;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientProductGroupStorageArea;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.model.ClientStoragePlace;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetProductGroupListRequest;
import com.ralderia.wms.wmsclient.net.request.GetProductGroupRequest;
import com.ralderia.wms.wmsclient.net.request.GetProductGroupStorageAreaWarehouseListRequest;
import com.ralderia.wms.wmsclient.net.request.GetStorageAreaListForWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.GetStoragePlaceAreaTypeShortListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseRequest;
import com.ralderia.wms.wmsclient.net.request.PostProductGroupStorageAreaRequest;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the callback for every request it creates, so all replies and errors come back to
 * responseDone and responseError of this one instance.
 */
public class ProductGroupStorageAreaEditController implements EditController, NetworkCallback<Object> {
    /**
     * Request keys: each is handed to a request and echoed back to the callbacks, where string
     * equality picks the branch that handles the reply.
     */
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_PRODUCTGROUP_LIST = "product_group_list";
    private static final String REQ_PRODUCTGROUP = "product_group";
    private static final String REQ_WAREHOUSE  = "warehouse";
    private static final String REQ_PRODUCTGROUP_STORAGEAREA_WAREHOUSE_LIST = "productgroup_storearea_warehouse_list";
    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private static final String REQ_STORAGE_PLACE_AREA_TYPE_LIST = "storageplace_area_type_list";

    /**
     * Key of the save request; its reply closes the dialog instead of filling a combo.
     */
    private static final String REQ_SAVE_PRODUCTGROUP_STORAGEAREA = "productgroup_storagearea_save";

    private final Logger logger = LoggerFactory.getLogger(ProductGroupStorageAreaEditController.class);

    @FXML
    private ComboBox<Affiliate> cbAffiliate;

    @FXML
    private ComboBox<Warehouse> cbWarehouse;
    @FXML
    private ComboBox<ClientStorageArea> cbStorageArea;
    @FXML
    private ComboBox<ClientStoragePlace> cbStoragePlace;
    @FXML
    private ComboBox<ProductGroup> cbProductGroup;

    @FXML
    public Button bnSave;

    /**
     * Set in init; passed as owner to every AlertDialog, and closed on save or cancel.
     */
    private AbstractEditDialog stage;

    private User currUser;
    /**
     * Read once in the constructor; chooses between the full affiliate list and the list for the
     * user's employee.
     */
    private boolean isAdmin;

    private Employee currEmployee;

    /**
     * True only with WRITE permission on productgroupstoragearea and, for an existing record,
     * isSafeToEdit returning true.
     */
    private boolean permissionToEdit;

    /**
     * Counts the replies expected while loading: 5 for an existing record, 2 for a new one. Later
     * replies also count down, which CountDownLatch ignores once it is at zero.
     */
    private CountDownLatch requestsToSent;

    /**
     * Written inside a runLater task and read in responseDone, hence volatile.
     */
    private volatile  boolean initialized = false;

    /**
     * Record being edited. Null when init starts means a new record; init then replaces it with a
     * fresh instance, so code after init sees it non-null.
     */
    private ClientProductGroupStorageArea productGroupStorageArea;
    /**
     * Baseline for canBeClosed's unsaved-change check; refreshed after a successful save.
     */
    private ClientProductGroupStorageArea oldProductGroupStorageArea;

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * Clears warehouses and storage areas at once so stale choices vanish before the reply
     * arrives; storage places stay until a new area is selected.
     */
    private void loadWarehouses(UUID productGroupId, UUID affiliateId) {
        cbWarehouse.getItems().clear();
        cbStorageArea.getItems().clear();
        GetProductGroupStorageAreaWarehouseListRequest req = new GetProductGroupStorageAreaWarehouseListRequest(
                productGroupId, affiliateId, this, REQ_PRODUCTGROUP_STORAGEAREA_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * The reply lands in the storage-area branch of responseDone, which selects the record's own
     * area if it has one.
     */
    private void loadStorageAreas(UUID warehouseId) {
        cbStorageArea.getItems().clear();
        GetStorageAreaListForWarehouseRequest req = new GetStorageAreaListForWarehouseRequest(warehouseId, this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Passes the area id as a string and the fixed type GATHERING; the reply repopulates
     * cbStoragePlace.
     */
    private void loadStoragePlaces(UUID areaId) {
        cbStoragePlace.getItems().clear();
        GetStoragePlaceAreaTypeShortListRequest req = new GetStoragePlaceAreaTypeShortListRequest(areaId.toString(),
                "GATHERING", this, REQ_STORAGE_PLACE_AREA_TYPE_LIST);
        req.makeRequest();
    }

    /**
     * Reads the session user at construction, so a user must already be in the Session when this
     * controller is created; isAdmin stays fixed after that.
     */
    public ProductGroupStorageAreaEditController() {
        currUser = Session.getInstance().getUser();
        isAdmin = currUser.isAdmin();
    }

    /**
     * Must be called before init; passing null, or not calling it, makes init treat the dialog as
     * a new record.
     */
    public void setProductGroupStorageArea(ClientProductGroupStorageArea productGroupStorageArea) {
        this.productGroupStorageArea = productGroupStorageArea;
    }

    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        currEmployee = Session.getInstance().getEmployee();

        // User permission to edit productgroupstoragearea
        permissionToEdit = false;
        if (currEmployee.havePermission("productgroupstoragearea", EmployeePermissions.Permission.WRITE) &&
                (productGroupStorageArea == null || productGroupStorageArea.isSafeToEdit())) {
            permissionToEdit = true;
        }

        // Captured before productGroupStorageArea is replaced below, so the listeners keep the
        // original mode.
        final boolean isNewRecord = productGroupStorageArea == null;
        // An existing record loads its areas straight from init, so this listener acts only for
        // new records; selecting the stored warehouse triggers nothing.
        cbWarehouse.getSelectionModel().selectedItemProperty().addListener(
                (options, oldValue, newValue) -> {
                    if (newValue != null && isNewRecord) {
                        loadStorageAreas(newValue.getId());
                    }
                }
        );
        // Active in both modes. Selecting an area from the list reply fires it and fetches places,
        // which is the fifth reply counted for an existing record.
        cbStorageArea.getSelectionModel().selectedItemProperty().addListener(
                (options, oldValue, newValue) -> {
                    if (newValue != null) {
                        loadStoragePlaces(newValue.getId());
                    }
                }
        );
        // For a new record, warehouses load once both a product group and an affiliate are chosen. This
        // listener and the affiliate listener in the new-record branch each check the other combo,
        // so whichever is picked second starts the load.
        cbProductGroup.getSelectionModel().selectedItemProperty().addListener(
                (options, oldValue, newValue) -> {
                    if (isNewRecord && cbAffiliate.getValue() != null) {
                        loadWarehouses(newValue.getId(), cbAffiliate.getValue().getId());
                    }
                }
        );

        // Built here but sent only after the mode branch, so requestsToSent already exists when
        // the affiliate reply counts down.
        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        if (isAdmin) {
            affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
        }
        else {
            affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currUser.getEmployeeId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        }

        // Existing record: group, affiliate and warehouse stay fixed, so each is fetched singly
        // and locked, and the area list is requested at once for the stored warehouse.
        if (productGroupStorageArea != null) {
            cbProductGroup.setDisable(true);
            cbAffiliate.setDisable(true);
            cbWarehouse.setDisable(true);
            // Five replies: product group, warehouse, storage area list, affiliate list, and the
            // storage place list fired when the area gets selected.
            requestsToSent = new CountDownLatch(5);
            GetProductGroupRequest productGroupRequest = new GetProductGroupRequest(productGroupStorageArea.getProductGroup().getId(), this, REQ_PRODUCTGROUP);
            productGroupRequest.makeRequest();
            GetWarehouseRequest warehouseRequest = new GetWarehouseRequest(productGroupStorageArea.getStorageArea().getWh().getId(), this, REQ_WAREHOUSE);
            warehouseRequest.makeRequest();
            loadStorageAreas(productGroupStorageArea.getStorageArea().getWh().getId());
        }
        else {
            // New record: an empty instance replaces null, so the response handlers and
            // canBeClosed always have an object.
            productGroupStorageArea = new ClientProductGroupStorageArea();
            cbAffiliate.getSelectionModel().selectedItemProperty().addListener(
                    (options, oldValue, newValue) -> {
                        if (cbProductGroup.getValue() != null) {
                            loadWarehouses(cbProductGroup.getValue().getId(), newValue.getId());
                        }
                    }
            );

            // Without permission, all three upper combos stay disabled, so the cascade cannot
            // start.
            cbAffiliate.setDisable(!permissionToEdit);
            cbWarehouse.setDisable(!permissionToEdit);
            cbProductGroup.setDisable(!permissionToEdit);
            // Two replies: product group list and affiliate list. Warehouse and later lists depend
            // on the user's picks.
            requestsToSent = new CountDownLatch(2);

            GetProductGroupListRequest productGroupListRequest = new GetProductGroupListRequest(this, REQ_PRODUCTGROUP_LIST);
            productGroupListRequest.makeRequest();
        }

        // Taken after the mode branch, so a new record's baseline is the empty instance created
        // above.
        oldProductGroupStorageArea = new ClientProductGroupStorageArea(productGroupStorageArea);

        if (affiliateListRequest != null) affiliateListRequest.makeRequest();
        if (affiliateListForEmployeeRequest != null) affiliateListForEmployeeRequest.makeRequest();

        // Queued to the FX thread, so setAllowEdition runs after init returns and sets the area,
        // place and save-button state.
        Platform.runLater(() -> {
            Session.getInstance().getEmployee();
            setAllowEdition(permissionToEdit);
        });
    }

    /**
     * Applies the current combo values to a copy of the record and compares it with the snapshot
     * using ClientProductGroupStorageArea.equals. If they differ, a YES/NO confirmation blocks
     * until answered, and only YES allows closing.
     */
    public boolean canBeClosed() {
        ClientProductGroupStorageArea pgsa = new ClientProductGroupStorageArea(productGroupStorageArea);
        setProductGroupStorageAreaValues(pgsa);
        if (pgsa.equals(oldProductGroupStorageArea)) return true;

        String msg = Translation.translate("confirm.closeunsavedobject");
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        // Stops at the first empty required field. On success, the combo values have already been
        // written into productGroupStorageArea, which is then posted.
        if (!doPresaveProductGroupStorageArea()) return;
        PostProductGroupStorageAreaRequest req = new PostProductGroupStorageAreaRequest(productGroupStorageArea, this,
                REQ_SAVE_PRODUCTGROUP_STORAGEAREA);
        req.makeRequest();
    }

    /**
     * Sets only group, area and place; affiliate and warehouse are not set here, and the code
     * reaches them through the storage area's getWh().
     */
    private void setProductGroupStorageAreaValues(ClientProductGroupStorageArea pgsa) {
        pgsa.setProductGroup(cbProductGroup.getValue());
        pgsa.setStorageArea(cbStorageArea.getValue());
        pgsa.setSelectionAddress(cbStoragePlace.getValue());
    }

    /**
     * Checks group, affiliate, warehouse and area in that order, shows an error for the first
     * empty one and focuses it; the storage place may stay empty. Only when all four are set are
     * the values written into the edited record itself, not into a copy.
     */
    private boolean doPresaveProductGroupStorageArea() {
        if (cbProductGroup.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("productgroupstoragearea.productgroup"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbProductGroup.requestFocus();
            return false;
        }
        if (cbAffiliate.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("productgroupstoragearea.affiliate"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbAffiliate.requestFocus();
            return false;
        }
        if (cbWarehouse.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("productgroupstoragearea.warehouse"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbWarehouse.requestFocus();
            return false;
        }
        if (cbStorageArea.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("productgroupstoragearea.storagearea"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            cbStorageArea.requestFocus();
            return false;
        }

        setProductGroupStorageAreaValues(productGroupStorageArea);

        return true;
    }

    @Override
    public void handleClose() {
        // CANCEL is set as the result before closing, and only when canBeClosed allows it.
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>)resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < affiliateList.size(); i++) {
                    cbAffiliate.getItems().add(affiliateList.get(i));
                }

                // For an existing record, selects the affiliate of the stored area's warehouse.
                // Otherwise a lone affiliate is picked, which for a new record starts the
                // warehouse load if a group is already chosen.
                if (productGroupStorageArea != null && productGroupStorageArea.getStorageArea() != null &&
                        productGroupStorageArea.getStorageArea().getWh().getAffiliate() != null) {
                    cbAffiliate.getSelectionModel().select(productGroupStorageArea.getStorageArea().getWh().getAffiliate());
                }
                /*** Select single affiliate ***/
                else if (affiliateList.size() == 1) {
                    cbAffiliate.getSelectionModel().select(affiliateList.get(0));
                }
                logger.debug("Affiliates loaded");
            });
            requestsToSent.countDown();
        }

        if (reqKey.equals(REQ_PRODUCTGROUP_LIST)) {
            List<ProductGroup> productGroupList = (List<ProductGroup>)resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < productGroupList.size(); i++) {
                    cbProductGroup.getItems().add(productGroupList.get(i));
                }
                /*** Select single product group ***/
                if (productGroupList.size() == 1) cbProductGroup.getSelectionModel().select(productGroupList.get(0));
                logger.debug("Product groups loaded");
            });
            requestsToSent.countDown();
        }

        // Single product group for an existing record; the product group listener ignores this
        // selection because isNewRecord is false.
        if (reqKey.equals(REQ_PRODUCTGROUP)) {
            ProductGroup productGroup = (ProductGroup)resultInstance;
            Platform.runLater(() -> {
                cbProductGroup.getItems().add(productGroup);
                cbProductGroup.getSelectionModel().select(productGroup);
                logger.debug("Product group loaded");
            });
            requestsToSent.countDown();
        }

        if (reqKey.equals(REQ_PRODUCTGROUP_STORAGEAREA_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>)resultInstance;
            Platform.runLater(() -> {
                // Cleared again, so a reply for an earlier choice leaves no warehouses behind.
                cbWarehouse.getItems().clear();
                for (int i = 0; i < warehouseList.size(); i++) {
                    cbWarehouse.getItems().add(warehouseList.get(i));
                }
                /*** Select single warehouse ***/
                if (warehouseList.size() == 1) cbWarehouse.getSelectionModel().select(warehouseList.get(0));
                logger.debug("Warehouses loaded");
            });
            requestsToSent.countDown();
            // Returns early, so a warehouse-list reply never reaches the initialization check
            // below.
            return;
        } else if (reqKey.equals(REQ_WAREHOUSE)) {
            Warehouse warehouse = (Warehouse)resultInstance;
            Platform.runLater(() -> {
                cbWarehouse.getItems().add(warehouse);
                cbWarehouse.getSelectionModel().select(warehouse);
                logger.debug("Warehouse loaded");
            });
            requestsToSent.countDown();
        }

        if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
            List<ClientStorageArea> storageAreasList = (List<ClientStorageArea>)resultInstance;
            Platform.runLater(() -> {
                // Cleared again, so a reply for an earlier warehouse leaves no areas behind.
                cbStorageArea.getItems().clear();
                for (int i = 0; i < storageAreasList.size(); i++) {
                    cbStorageArea.getItems().add(storageAreasList.get(i));
                }
                // When the record holds an area, that area is selected, which fires the area
                // listener and requests storage places; only otherwise is a lone area
                // auto-selected.
                if (productGroupStorageArea != null && productGroupStorageArea.getStorageArea() != null) {
                    cbStorageArea.getSelectionModel().select(productGroupStorageArea.getStorageArea());
                }
                /*** Select single storage area ***/
                else if (storageAreasList.size() == 1) {
                    cbStorageArea.getSelectionModel().select(storageAreasList.get(0));
                }
                logger.debug("StorageAreas loaded");
            });
            requestsToSent.countDown();
        }

        if (reqKey.equals(REQ_STORAGE_PLACE_AREA_TYPE_LIST)) {
            List<ClientStoragePlace> storagePlaceList = (List<ClientStoragePlace>)resultInstance;
            Platform.runLater(() -> {
                // Cleared again, so a reply for an earlier area leaves no places behind.
                cbStoragePlace.getItems().clear();
                for (int i = 0; i < storagePlaceList.size(); i++) {
                    cbStoragePlace.getItems().add(storagePlaceList.get(i));
                }
                // Only restores the record's saved place; unlike the other lists, a single place
                // is not auto-selected.
                if (productGroupStorageArea != null && productGroupStorageArea.getSelectionAddress() != null) {
                    cbStoragePlace.getSelectionModel().select(productGroupStorageArea.getSelectionAddress());
                }
                logger.debug("StoragePlaces loaded");
            });
            requestsToSent.countDown();
        }

        // The snapshot is refreshed first so canBeClosed sees no change, then OK is set and, on
        // the FX thread, productgroupstoragearea is sent over the session's update endpoint before
        // the dialog closes.
        if (REQ_SAVE_PRODUCTGROUP_STORAGEAREA.equals(reqKey)) {
            oldProductGroupStorageArea = new ClientProductGroupStorageArea(productGroupStorageArea);
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("productgroupstoragearea");
                stage.close();
            });
            return;
        }

        // Initializing
        if (requestsToSent.getCount() <= 0L && !initialized) {
            try {
                requestsToSent.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Platform.runLater(() -> {
                initialized = true;
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // The error message is read as a JSON ServerResponse. Text that cannot be parsed is
        // shown as it is.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // A null message makes readValue throw IllegalArgumentException, which is caught along
            // with parse failures so the code falls through to the plain-message branches.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        final String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                String lkMsg;
                try {
                    // The data object is the single format argument; if formatting throws, the
                    // unformatted translation is used instead.
                    lkMsg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    lkMsg = Translation.translate(resp.getMessageKey());
                }
                msg = lkMsg;
            } else msg = Translation.translate(resp.getMessageKey());
        } else if (error.getLocalizedMessage() == null && error.getMessage() == null) {
            // Neither message is present, so a generic translated error is shown.
            msg = Translation.translate("error.server.unknown");
        } else {
            msg = (error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage());
        }
        // Nothing is closed or reset here, so after the alert the dialog stays open with its
        // current values.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @Override
    public void setAllowEdition(boolean allow) {
        cbStorageArea.setDisable(!allow);
        cbStoragePlace.setDisable(!allow);
        bnSave.setVisible(allow);
    }
}
