/*
 * Imports product balances from a spreadsheet into one chosen storage place. init wires a cascade
 * of four combo boxes and requests the affiliate list: all affiliates for an admin, otherwise
 * those of the current employee. Each selection then clears the lower boxes and requests the next
 * level, first warehouses, then storage areas, then places. Every request uses this controller as
 * its callback, and responseDone tells replies apart by key, fills the matching box on the JavaFX
 * thread and selects a lone item, which moves the cascade down one level. handleImport needs both
 * a place and a file, then locks the dialog until responseDone closes it or responseError unlocks
 * it and shows the error.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.StorageArea;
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
import com.ralderia.wms.wmsclient.net.request.GetStoragePlaceAreaListRequest;
import com.ralderia.wms.wmsclient.net.request.GetWarehouseListForAffiliateRequest;
import com.ralderia.wms.wmsclient.net.request.ImportProductBalanceRequest;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.FileChooserDialog;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Контроллер диалога для импорта остатков продукции
 */
public class ImportProductBalanceController implements EditController, NetworkCallback<Object> {
    /**
     * Each key marks one kind of request, and responseDone gets it back so it can pick the branch
     * for that reply.
     */
    private static final String REQ_IMPORT_PRODUCTBALANCE = "import_productbalance";
    private static final String REQ_AFFIIATE_LIST = "affiliate_list";
    private static final String REQ_AFFIIATE_LIST_FOR_EMPLOYEE = "affiliate_for_employee_list";
    private static final String REQ_WAREHOUSE_LIST = "warehouse_list";
    private static final String REQ_STORAGEAREA_FOR_WAREHOUSE_LIST = "storagearea_for_warehouse_list";
    private static final String REQ_STORAGE_PLACE_AREA_LIST = "storageplace_area_list";
    private static final Logger logger = LoggerFactory.getLogger(ImportProductBalanceController.class);
    @FXML
    private ComboBox<Affiliate> cbAffiliate;

    @FXML
    private ComboBox<Warehouse> cbWarehouse;

    @FXML
    private ComboBox<StorageArea> cbArea;

    @FXML
    private ComboBox<StoragePlace> cbPlace;

    /**
     * Its checked state goes into the import request as a boolean flag.
     */
    @FXML
    private CheckBox cbSelectionAddress;

    @FXML
    TextField tfFileName;

    @FXML
    Button bnOpenFile;

    @FXML
    Button bnImport;

    @FXML
    Button bnClose;

    @FXML
    Label lprocessing;

    @FXML
    ImageView processingImage;

    private AbstractEditDialog stage;
    private File file;
    /**
     * A new timeline is built on each import.
     */
    private Timeline timeline;

    /**
     * True from the moment an import is sent until either callback runs; canBeClosed and
     * handleClose read it.
     */
    private boolean inProcess = false;

    @Override
    public Stage getStage() {
        return this.stage;
    }

    /**
     * Read once at construction, so init uses the employee that was in the session at that moment.
     */
    private Employee currEmployee = Session.getInstance().getEmployee();

    /**
     * Created with a count of one in init and counted down by every list response.
     */
    private CountDownLatch requestsToSent;

    public void init(AbstractEditDialog stage) {
        this.stage = stage;


        // Selecting an affiliate loads its warehouses and clearing it empties the warehouse box;
        // the next two listeners repeat this pattern for areas and places.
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
                cbArea.getItems().clear();
            }
        });

        cbArea.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            if (newValue != null) {
                loadStoragePlaces(newValue.getId());
            } else {
                cbPlace.getItems().clear();
            }
        });


        GetAffiliateListRequest affiliateListRequest = null;
        GetAffiliateListForEmployeeRequest affiliateListForEmployeeRequest = null;

        // Admins get every affiliate, while other users get only those tied to their employee id,
        // so exactly one of the two requests is built and sent.
        if (currEmployee.getUser().isAdmin()) {
            affiliateListRequest = new GetAffiliateListRequest(this, REQ_AFFIIATE_LIST);
        } else {
            affiliateListForEmployeeRequest = new GetAffiliateListForEmployeeRequest(currEmployee.getId(), this, REQ_AFFIIATE_LIST_FOR_EMPLOYEE);
        }

        requestsToSent = new CountDownLatch(1);

        if (affiliateListRequest != null) {
            affiliateListRequest.makeRequest();
        }

        if (affiliateListForEmployeeRequest != null) {
            affiliateListForEmployeeRequest.makeRequest();
        }

        Platform.runLater(() -> {
            Employee emp = Session.getInstance().getEmployee();

            // Without write permission on products, the open and import buttons are hidden and the
            // file field is disabled.
            setAllowEdition(emp.havePermission("product", EmployeePermissions.Permission.WRITE));
        });
    }

    /**
     * All three lower boxes are emptied before the new affiliate's warehouses are requested.
     */
    private void loadWarehouses(UUID affiliateId) {
        cbWarehouse.getItems().clear();
        cbArea.getItems().clear();
        cbPlace.getItems().clear();

        GetWarehouseListForAffiliateRequest req = new GetWarehouseListForAffiliateRequest(affiliateId, this, REQ_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Areas and places are cleared here so that no old items stay selectable while the request
     * is pending.
     */
    private void loadStorageAreas(UUID warehouseId) {
        cbArea.getItems().clear();
        cbPlace.getItems().clear();

        GetStorageAreaListForWarehouseRequest req = new GetStorageAreaListForWarehouseRequest(warehouseId, this, REQ_STORAGEAREA_FOR_WAREHOUSE_LIST);
        req.makeRequest();
    }

    /**
     * Only the place box lies below an area, so it is the only one cleared here.
     */
    private void loadStoragePlaces(UUID areaId) {
        cbPlace.getItems().clear();

        GetStoragePlaceAreaListRequest req = new GetStoragePlaceAreaListRequest(areaId, this, REQ_STORAGE_PLACE_AREA_LIST);
        req.makeRequest();
    }

    public boolean canBeClosed() {
        return !inProcess;
    }

    /**
     * событие - открыть файл Excel
     */
    public void handleOpenFile() {
        String title = Translation.translate("dialog.openfile");
        // The chooser is limited to the MIME type of .xlsx workbooks.
        FileChooserDialog fcd = new FileChooserDialog(title, null, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        File f = fcd.showOpenDialog(this.stage);

        // A cancelled chooser yields null, which keeps the earlier file.
        if (f != null) {
            file = f;
            tfFileName.setText(f.getAbsolutePath());
        }
    }

    /**
     * событие - импортировать остатки продукции
     */
    public void handleImport() {
        // The place is checked before the file, so a missing place is reported first and focus
        // moves to the place box.
        if (cbPlace.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("productremainders.selectionaddress"));

            AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();

            cbPlace.requestFocus();

            return;
        }

        if (file == null) {
            String msg = Translation.translate("error.import.nullfile");

            AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return;
        }

        // Close is disabled as well, so only a callback can unlock or close the dialog while the
        // import runs.
        inProcess = true;
        bnOpenFile.setDisable(true);
        bnImport.setDisable(true);
        bnClose.setDisable(true);

        // animation
        timeline = new Timeline();
        timeline.setCycleCount(Timeline.INDEFINITE);

        lprocessing.setVisible(true);
        processingImage.setVisible(true);

        // One key frame rotates the image to 360 degrees at 5000 ms, so it turns once every five
        // seconds until it is stopped.
        timeline.getKeyFrames().add(
                new KeyFrame(Duration.millis(5000),
                        new KeyValue(processingImage.rotateProperty(), 360)));
        timeline.play();

        // Only the selected place's id is sent, together with the checkbox flag and the file; the
        // affiliate, warehouse and area boxes only narrow down the place list.
        ImportProductBalanceRequest req =
                new ImportProductBalanceRequest(cbPlace.getValue().getId(), cbSelectionAddress.isSelected(), file, this, REQ_IMPORT_PRODUCTBALANCE);
        req.makeRequest();
    }

    @Override
    public void handleSave() throws JsonProcessingException {
    }

    @Override
    public void handleClose() {
        if (canBeClosed()) {
            // This path sets the CANCEL result, while a successful import closes the stage without
            // setting any result.
            this.stage.setResult(ButtonType.CANCEL);
            this.stage.close();
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        // Both affiliate keys share one branch because they fill the same box, and each of the
        // later branches matches its own key.
        if (REQ_AFFIIATE_LIST.equals(reqKey) || reqKey.equals(REQ_AFFIIATE_LIST_FOR_EMPLOYEE)) {
            // An unchecked cast: the element type depends on which request carried this key.
            List<Affiliate> affiliateList = (List<Affiliate>) resultInstance;

            requestsToSent.countDown();

            Platform.runLater(() -> {
                cbAffiliate.getItems().clear();
                cbAffiliate.getItems().addAll(affiliateList);

                // When the reply holds a single affiliate it is selected automatically, which
                // fires the affiliate listener and requests warehouses without any user action.
                if (affiliateList.size() == 1) {
                    cbAffiliate.getSelectionModel().select(affiliateList.get(0));
                }
            });

            logger.debug("Affiliates loaded...ImportProductBalanceController");
        }

        if (reqKey.equals(REQ_WAREHOUSE_LIST)) {
            List<Warehouse> warehouseList = (List<Warehouse>) resultInstance;

            requestsToSent.countDown();

            Platform.runLater(() -> {
                cbWarehouse.getItems().clear();
                cbWarehouse.getItems().addAll(warehouseList);

                // A single warehouse is selected automatically in the same way, which starts the
                // area request.
                if (warehouseList.size() == 1) {
                    cbWarehouse.getSelectionModel().select(warehouseList.get(0));
                }
            });

            logger.debug("Warehouses loaded...ImportProductBalanceController");
        }

        if (reqKey.equals(REQ_STORAGEAREA_FOR_WAREHOUSE_LIST)) {
            // The list is cleared again before the items are added, so an earlier response cannot
            // leave its items behind.
            List<ClientStorageArea> storageAreasList = (List<ClientStorageArea>) resultInstance;

            requestsToSent.countDown();

            Platform.runLater(() -> {
                cbArea.getItems().clear();

                // ClientStorageArea items are added to a StorageArea box, so that type extends
                // StorageArea.
                for (int i = 0; i < storageAreasList.size(); i++) {
                    cbArea.getItems().add(storageAreasList.get(i));
                }

                if (storageAreasList.size() == 1) {
                    cbArea.getSelectionModel().select(storageAreasList.get(0));
                }
            });

            logger.debug("Storageareas loaded ImportProductBalanceController");
        }

        if (reqKey.equals(REQ_STORAGE_PLACE_AREA_LIST)) {
            // The list is cleared again before the items are added, so an earlier response cannot
            // leave its items behind.
            List<ClientStoragePlace> storagePlaceList = (List<ClientStoragePlace>) resultInstance;

            requestsToSent.countDown();

            Platform.runLater(() -> {
                cbPlace.getItems().clear();

                for (int i = 0; i < storagePlaceList.size(); i++) {
                    cbPlace.getItems().add(storagePlaceList.get(i));
                }

                // A single place is selected automatically, so handleImport can proceed without
                // the user picking one.
                if (storagePlaceList.size() == 1) {
                    cbPlace.getSelectionModel().select(storagePlaceList.get(0));
                }
            });

            logger.debug("StoragePlaces loaded ImportProductBalanceController");
        }

        // Only the product update message is broadcast, and then the dialog closes on the JavaFX
        // thread.
        if (reqKey.equals(REQ_IMPORT_PRODUCTBALANCE)) {
            inProcess = false;
            timeline.stop();

            Platform.runLater(() -> {
                Session.getInstance().getUpdateClientEndpoint().sendMessage("product");

                this.stage.close();
            });
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // Runs for any failed request, including the list loads, so it also resets the flag and
        // the buttons when no import was sent.
        inProcess = false;
        // the animation exists only once an import has been started
        if (timeline != null) {
            timeline.stop();
        }
        Platform.runLater(() -> {
            lprocessing.setVisible(false);
            processingImage.setVisible(false);
            bnOpenFile.setDisable(false);
            bnImport.setDisable(false);
            bnClose.setDisable(false);
        });

        ObjectMapper om = new ObjectMapper();

        ServerResponse<LinkedHashMap> resp = null;
        try {
            // The exception message is first read as a JSON ServerResponse, so a server error can
            // be shown through its message key.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (Exception e) {
            // not a server response, fall back to the exception message
            resp = null;
        }

        String msg;

        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // The translated text serves as a format pattern with the data map as its
                    // single argument, and the plain translation is used if formatting throws.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // The localized message is preferred, then the plain message, and the generic
            // unknown-error text is used only when both are null.
            if ((error.getLocalizedMessage() == null) && (error.getMessage() == null)) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }

        // Copied into an effectively final variable so the lambda can capture it.
        String finalMsg = msg;
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * устанавливаем режим редактирования - если отключить его, элементы управления будут заблокированы
     *
     * @param allow - разрешить редактирование или нет
     */
    @Override
    public void setAllowEdition(boolean allow) {
        tfFileName.setDisable(!allow);
        // The buttons are hidden rather than disabled, and the combo boxes and bnClose keep their
        // state.
        bnOpenFile.setVisible(allow);
        bnImport.setVisible(allow);
        lprocessing.setDisable(!allow);
        processingImage.setDisable(!allow);
    }
}
