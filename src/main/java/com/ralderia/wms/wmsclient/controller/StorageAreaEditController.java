/*
 * Drives a dialog for creating or editing a storage area. setStorageArea must come before init,
 * because init reads storageArea to choose between a new and an existing area. init sets up the
 * form, works out whether the user may edit, and sends requests for qualities, for affiliates and,
 * for an existing area whose warehouse has an affiliate, for warehouses. responseDone fills the
 * lists and, once the latch counting those requests reaches zero or 15 seconds pass, copies the
 * area into the form and takes a snapshot. handleSave and canBeClosed both copy the form into a
 * copy of the area through doPreSaveStorageArea, one to post it and one to compare it with the
 * snapshot.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.AreaType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Quality;
import com.ralderia.wms.common.model.SelectionStrategy;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StorageArea;
import com.ralderia.wms.common.model.User;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListForEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.GetAffiliateListRequest;
import com.ralderia.wms.wmsclient.net.request.GetQualitiesListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseListForAffiliateRequest;
import com.ralderia.wms.wmsclient.net.request.PostStorageAreaRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.PositiveNumberLetterTextFilter;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.stage.Stage;
import javafx.util.converter.DefaultStringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageAreaEditController implements EditController, NetworkCallback<Object> {
    /**
     * Each request is built with one of these keys, and responseDone compares reqKey against them
     * to decide which branch handles a response.
     */
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_FOR_AFFIIATE_LIST = "warehouse_for_affiliate_list";
    private static final String REQ_QUALITY_LIST = "quality_list";
    private static final String REQ_SAVE_STORAGEAREA = "save_storagearea";

    private final Logger logger = LoggerFactory.getLogger(StorageAreaEditController.class);
    @FXML
    public TextFieldLimited tfCode;
    @FXML
    public TextFieldLimited tfCode1c;
    @FXML
    public TextField tfName;
    @FXML
    public ComboBox<Affiliate> cmbAffiliate;
    @FXML
    public ComboBox<Warehouse> cmbWarehouse;
    @FXML
    public CheckBox cbOut;
    @FXML
    public CheckBox cbIn;
    @FXML
    public CheckBox cbStore;
    @FXML
    public CheckBox cbProduction;
    @FXML
    public CheckBox cbCheckWeight;
    @FXML
    public CheckBox cbAllowDifferentProductForArticle;
    @FXML
    public CheckBox cbCheckPacking;
    @FXML
    public RadioButton rbSelectionStrategyFIFO;
    @FXML
    public RadioButton rbSelectionStrategyFEFO;
    @FXML
    public RadioButton rbSelectionStrategyLIFO;
    @FXML
    public ModelTable<Quality> tblQualities;
    @FXML
    public ComboBox<AreaType> cbAreaType;
    @FXML
    public Button bnSave;
    @FXML
    public Button bnClose;

    /**
     * The user and the admin flag are read from the Session once, when the controller is
     * constructed; isAdmin decides which affiliate request init sends.
     */
    private User currUser;
    private boolean isAdmin;
    private AbstractEditDialog stage;
    /**
     * Null until init means a new area; the first initialization pass then replaces it with a
     * blank area that has a random id.
     */
    private ClientStorageArea storageArea;
    /**
     * Snapshot taken after the form is filled; while it is still null, canBeClosed allows closing
     * without a check.
     */
    private ClientStorageArea oldStorageArea;
    /**
     * Volatile because it is tested inside runnables queued from responseDone, and it lets only
     * the first of those runnables fill the form.
     */
    private volatile boolean initialized = false;
    /**
     * Counts the load requests sent by init; each load response counts it down before waiting on
     * it.
     */
    private CountDownLatch requestsToSent;
    private Employee currEmployee;

    public StorageAreaEditController() {
        currUser = Session.getInstance().getUser();
        isAdmin = currUser.isAdmin();
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    public void setStorageArea(ClientStorageArea area) {
        this.storageArea = area;
    }

    /**
     * The permission is computed once here and captured by the area-type listener and the queued
     * setAllowEdition call. Affiliate and warehouse boxes stay disabled for an existing area
     * whatever the permission, so a saved area's warehouse cannot be changed from this dialog.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        int reqCount = 0;


        tfCode.setMaxlength(StorageArea.CODE_MAX_LENGTH);
        tfCode.setTextFormatter(new TextFormatter<String>(new DefaultStringConverter(), "", new PositiveNumberLetterTextFilter(StorageArea.CODE_MAX_LENGTH)));

        // The code 1c field gets the same letter-and-digit filter as the code field, capped at 40
        // characters by both the max length and the filter.
        tfCode1c.setMaxlength(40);
        tfCode1c.setTextFormatter(new TextFormatter<String>(new DefaultStringConverter(), "", new PositiveNumberLetterTextFilter(40)));


        this.currEmployee = Session.getInstance().getEmployee();

        // Editing needs WRITE permission on storagearea and, for an existing area, isSafeToEdit; a
        // new area only needs the permission.
        boolean permissionToEdit = currEmployee.havePermission("storagearea", EmployeePermissions.Permission.WRITE) && (storageArea == null || storageArea.isSafeToEdit());

        cmbAffiliate.setDisable(storageArea != null || !permissionToEdit);
        cmbWarehouse.setDisable(storageArea != null || !permissionToEdit);

        //noinspection unchecked
        cbAreaType.getItems().addAll(AreaType.values());
        // The cell factory draws the drop-down rows and the button cell draws the selected value;
        // both are set so the translated display text shows in either place, and both show no text
        // for an empty or null cell.
        cbAreaType.setCellFactory(param -> new ListCell<>() {
            @Override
            protected void updateItem(AreaType item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });

        cbAreaType.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(AreaType item, boolean empty) {
                super.updateItem(item, empty);

                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(Translation.translate(item.getDisplay()));
                }
            }
        });

        // A null or GENERAL area type forces the different-product checkbox on and locks it, so
        // switching back to GENERAL resets it to checked. Other types unlock it only when the user
        // may edit.
        cbAreaType.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            if (newValue == null || newValue.asInt() == AreaType.GENERAL.asInt()) {
                cbAllowDifferentProductForArticle.setSelected(true);
                cbAllowDifferentProductForArticle.setDisable(true);
            } else {
                if (permissionToEdit)
                    cbAllowDifferentProductForArticle.setDisable(false);
            }
        });


        // For a new area, each new affiliate clears the warehouse list and requests it again. This
        // assumes the selection never changes to null. An existing area's warehouses come from the
        // request sent below.
        final boolean isNewArea = storageArea == null;
        cmbAffiliate.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            if (isNewArea)
                loadWarehouses(newValue.getId());
        });

        // The quality table uses the storagearea_quality column metadata and is read-only without
        // edit permission.
        tblQualities.init(ModelMetaDataCache.getInstance().get("storagearea_quality"), null, !permissionToEdit);

        GetQualitiesListRequest qreq = new GetQualitiesListRequest(this, REQ_QUALITY_LIST);

        reqCount += 1;

        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;
        // Admins get every affiliate; other users get only the affiliates of their own employee
        // record.
        if (isAdmin) {
            affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
        } else {
             affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currUser.getEmployeeId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        }
        reqCount += 1;

        GetWarehouseListForAffiliateRequest whListReq = null;
        // Only an existing area whose warehouse has an affiliate loads warehouses now. Example: an
        // admin opening such an area gives 1 quality, 1 affiliate and 1 warehouse request, so the
        // latch starts at 3; a new area starts at 2.
        if (storageArea != null && storageArea.getWh() != null && storageArea.getWh().getAffiliate() != null) {
            whListReq = new GetWarehouseListForAffiliateRequest(storageArea.getWh().getAffiliate().getId(), this, REQ_WAREHOUSE_FOR_AFFIIATE_LIST);
            reqCount += 1;
        }

        requestsToSent = new CountDownLatch(reqCount); /// При открытии формы будут запросы на получение организаций, складов и качеств

        if (affiliateListRequest != null)
            affiliateListRequest.makeRequest();

        if (affiliateListForEmployeeRequest != null)
            affiliateListForEmployeeRequest.makeRequest();

        if (whListReq != null)
            whListReq.makeRequest();

        qreq.makeRequest();

        // Queued on the FX thread, so it runs after init returns; the area-type listener can still
        // re-lock the different-product checkbox later, when the form is filled.
        Platform.runLater(() -> setAllowEdition(permissionToEdit));
    }

    /**
     * Applies the current form to a copy of the area and compares it with the snapshot using
     * equals; only a difference brings up the confirmation, and only YES lets the dialog close.
     */
    public boolean canBeClosed() {
        if (oldStorageArea == null) return true;
        ClientStorageArea sa = new ClientStorageArea(storageArea);
        doPreSaveStorageArea(sa);

        if (sa.equals(oldStorageArea)) {
            return true;
        } else {
            String msg = String.format(Translation.translate("confirm.closeunsaved"), storageArea.getName());
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
            alert.showAndWait();
            if (alert.getResult().equals(ButtonType.YES))
                return true;
            else
                return false;
        }
    }

    @Override
    public void handleSave() throws JsonProcessingException {
        ClientStorageArea sa = new ClientStorageArea(storageArea);
        if (!validateInput())
            return;
        doPreSaveStorageArea(sa);

        PostStorageAreaRequest req = new PostStorageAreaRequest(sa, this, REQ_SAVE_STORAGEAREA);
        req.makeRequest();
    }

    /**
     * Checks code, name and warehouse in that order and stops at the first failure, so only one
     * error dialog is shown. Text made only of whitespace counts as empty.
     */
    private boolean validateInput() {
        String msg;
        if ("".equals(tfCode.getText().trim())) {
            msg = String.format(Translation.translate("error.notempty"), Translation.translate("storagearea.code"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return false;
        }

        if ("".equals(tfName.getText().trim())) {
            msg = String.format(Translation.translate("error.notempty"), Translation.translate("storagearea.name"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return false;
        }

        if (cmbWarehouse.getSelectionModel().getSelectedItem() == null) {
            msg = String.format(Translation.translate("error.notempty"), Translation.translate("storagearea.warehouse"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return false;
        }

        return true;
    }

    /**
     * Copies every form control into the given area: code and name are trimmed, code 1c is not.
     * The qualities list is cleared or created, then filled with the table rows marked selected.
     */
    private void doPreSaveStorageArea(ClientStorageArea area) {
        area.setCode(tfCode.getText().trim());
        area.setCode1c(tfCode1c.getText());
        area.setName(tfName.getText().trim());
         // If the snapshot had a warehouse and the selected one has the same id, the snapshot's
         // warehouse object is kept; otherwise the selected warehouse is used. Reselecting the
         // same warehouse therefore leaves the area unchanged when canBeClosed compares it.
         area.setWh(oldStorageArea.getWh() != null ?
                cmbWarehouse.getSelectionModel().getSelectedItem().getId().equals(
                        oldStorageArea.getWh().getId()) ? oldStorageArea.getWh() : cmbWarehouse.getSelectionModel().getSelectedItem() :
                cmbWarehouse.getSelectionModel().getSelectedItem());

        area.setOut(cbOut.isSelected());
        area.setIn(cbIn.isSelected());
        area.setStore(cbStore.isSelected());
        area.setProduction(cbProduction.isSelected());
        area.setAllowNotCheckWeight(cbCheckWeight.isSelected());
        area.setAllowDifferentProductForArticle(cbAllowDifferentProductForArticle.isSelected());
        area.setCheckPacking(cbCheckPacking.isSelected());
        area.setAreaType(cbAreaType.getValue());
        // With no strategy button selected, the area's existing strategy is left as it was.
        if (rbSelectionStrategyFIFO.isSelected())
            area.setSelectionStrategy(SelectionStrategy.FIFO);
        else if (rbSelectionStrategyFEFO.isSelected())
            area.setSelectionStrategy(SelectionStrategy.FEFO);
        else if (rbSelectionStrategyLIFO.isSelected())
            area.setSelectionStrategy(SelectionStrategy.LIFO);

        if (area.getQualities() != null)
            area.getQualities().clear();
        else
            area.setQualities(new ArrayList<>());

        for (int i = 0; i < tblQualities.getItems().size(); i++) {
            Quality q = tblQualities.getItems().get(i);
            if (q.isSelected()) {
                area.getQualities().add(q);
            }
        }
    }

    @Override
    public void handleClose() {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Clears the warehouse list first so warehouses of the previous affiliate are not mixed with
     * the new response. The response is handled by the warehouse branch of responseDone.
     */
    private void loadWarehouses(UUID affiliateId) {
        this.cmbWarehouse.getItems().clear();
        GetWarehouseListForAffiliateRequest req = new GetWarehouseListForAffiliateRequest(affiliateId, this, REQ_WAREHOUSE_FOR_AFFIIATE_LIST);
        req.makeRequest();
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_AFFIIATE_LIST) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < affiliateList.size(); i++) {
                    cmbAffiliate.getItems().add(affiliateList.get(i));
                }

                if (affiliateList.size() == 1) {
                    cmbAffiliate.getSelectionModel().select(affiliateList.get(0));
                }
            });
            logger.debug("Affiliates loaded");
            requestsToSent.countDown();
        }

        if (reqKey.equals(REQ_WAREHOUSE_FOR_AFFIIATE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < warehouseList.size(); i++) {
                    // Only warehouses flagged as WMS are offered; if exactly one remains it is
                    // selected.
                    if (warehouseList.get(i).isWms())
                        this.cmbWarehouse.getItems().add(warehouseList.get(i));
                }

                if (this.cmbWarehouse.getItems().size() == 1) {
                    this.cmbWarehouse.getSelectionModel().select(this.cmbWarehouse.getItems().get(0));
                }
            });
            logger.debug("Warehouses loaded");
            // A warehouse load started by an affiliate change is not counted in the latch; calling
            // countDown on a latch already at zero has no effect.
            requestsToSent.countDown();
        }

        if (REQ_QUALITY_LIST.equals(reqKey)) {
            ObservableList<Quality> qualities = FXCollections.observableArrayList((List<Quality>) resultInstance);
            Platform.runLater(() -> {
                tblQualities.setItems(qualities);
                tblQualities.setCursor(Cursor.DEFAULT);
            });
            requestsToSent.countDown();
        }

        // A save response sets the OK result, announces the storagearea change through the
        // session's update endpoint, and closes. The early return keeps the save path away from
        // the latch wait and form filling below.
        if (REQ_SAVE_STORAGEAREA.equals(reqKey)) {
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("storagearea");
                stage.close();
            });
            return;
        }

        try {
            // Blocks whatever thread delivered the response until every counted request has
            // answered, or for at most 15 seconds, after which filling proceeds with whatever has
            // loaded. Each load branch posts its list update before counting down, so when the
            // latch reaches zero every list update is already queued ahead of the runnable below.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Platform.runLater(() -> {
            // Every load response queues this runnable, but the flag lets only the first one fill
            // the form and take the snapshot.
            if (!initialized) {
                initialized = true;
                if (storageArea != null) {
                    this.tfCode.setText(storageArea.getCode());
                    this.tfCode1c.setText(storageArea.getCode1c());
                    this.tfName.setText(storageArea.getName());
                    if (storageArea != null && storageArea.getWh() != null && storageArea.getWh().getAffiliate() != null)
                        this.cmbAffiliate.getSelectionModel().select(storageArea.getWh().getAffiliate());
                    this.cmbWarehouse.getSelectionModel().select(storageArea.getWh());
                    this.cbOut.setSelected(storageArea.isOut());
                    this.cbIn.setSelected(storageArea.isIn());
                    this.cbStore.setSelected(storageArea.isStore());
                    this.cbProduction.setSelected(storageArea.isProduction());
                    this.cbAreaType.getSelectionModel().select(storageArea.getAreaType());
                    this.cbCheckWeight.setSelected(storageArea.isAllowNotCheckWeight());
                    this.cbAllowDifferentProductForArticle.setSelected(storageArea.isAllowDifferentProductForArticle());
                    this.cbCheckPacking.setSelected(storageArea.isCheckPacking());
                    if (storageArea.getSelectionStrategy() != null) {
                        if (storageArea.getSelectionStrategy().equals(SelectionStrategy.FIFO))
                            rbSelectionStrategyFIFO.setSelected(true);
                        else if (storageArea.getSelectionStrategy().equals(SelectionStrategy.FEFO))
                            rbSelectionStrategyFEFO.setSelected(true);
                        else if (storageArea.getSelectionStrategy().equals(SelectionStrategy.LIFO))
                            rbSelectionStrategyLIFO.setSelected(true);
                    }

                    // Qualities are matched to table rows by id, not by object identity, because
                    // the table holds the separately loaded quality list; refresh redraws the rows
                    // whose selected flag changed.
                    if (storageArea.getQualities() != null && storageArea.getQualities().size() > 0) {
                        for (int i = 0; i < storageArea.getQualities().size(); i++) {
                            Quality eq = storageArea.getQualities().get(i);
                            for (int j = 0; j < this.tblQualities.getItems().size(); j++) {
                                Quality q = this.tblQualities.getItems().get(j);
                                if (eq.getId().equals(q.getId())) {
                                    q.setSelected(true);
                                    break;
                                }
                            }
                        }

                        tblQualities.refresh();
                    }
                } else {
                    // A new area gets a random id on the client, and packing checks start switched
                    // on.
                    storageArea = new ClientStorageArea();
                    storageArea.setId(UUID.randomUUID());
                    cbCheckPacking.setSelected(true);
                }

                // The snapshot is what canBeClosed compares against to detect unsaved changes.
                oldStorageArea = new ClientStorageArea(storageArea);
            }
        });


    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            // Not a server response body; fall back to the exception message below
            logger.debug("Error response is not a server response", e);
        }

        String msg;
        if (resp != null) {
            // The translated message key is used as a format pattern with the response data; if
            // formatting throws, the unformatted translation is shown.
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
            // Without a server response, the localized message is preferred, then the plain
            // message, then a generic unknown-error text.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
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

    @Override
    public void setAllowEdition(boolean allow) {
        this.tfCode.setDisable(!allow);
        this.tfCode1c.setDisable(!allow);
        this.tfName.setDisable(!allow);
        this.cbOut.setDisable(!allow);
        this.cbIn.setDisable(!allow);
        this.cbStore.setDisable(!allow);
        this.cbProduction.setDisable(!allow);
        this.cbCheckWeight.setDisable(!allow);
        this.cbAllowDifferentProductForArticle.setDisable(!allow);
        if (!currEmployee.havePermission("storagearea", EmployeePermissions.Permission.WRITE)) {
            this.cbAreaType.setDisable(true);
            this.cbCheckPacking.setDisable(true);
        }

        this.rbSelectionStrategyFIFO.setDisable(!allow);
        this.rbSelectionStrategyFEFO.setDisable(!allow);
        this.rbSelectionStrategyLIFO.setDisable(!allow);
    }
}
