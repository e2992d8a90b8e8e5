/*
 * Backs a dialog that edits a storage area's two lists of additional-gathering settings, one keyed
 * by counterparty and order type and one by retail warehouse and order type. setStorageArea must
 * run before init, because init fills both tables from the area's lists. The add, edit and remove
 * handlers change the area's lists and the table items directly, so both stay in step. Save closes
 * with OK. Close compares the area with the snapshot taken in setStorageArea and asks for
 * confirmation when they differ.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ralderia.wms.common.model.AddGatheringCounterparty;
import com.ralderia.wms.common.model.AddGatheringRetailWarehouse;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.TabHolder;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AddGatheringCounterpartyChoiceDialog;
import com.ralderia.wms.wmsclient.stage.AddGatheringCounterpartyEditDialog;
import com.ralderia.wms.wmsclient.stage.AddGatheringRetailWarehouseChoiceDialog;
import com.ralderia.wms.wmsclient.stage.AddGatheringRetailWarehouseEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AreaAddGatheringParamsController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {

    private final Logger logger = LoggerFactory.getLogger(AreaAddGatheringParamsController.class);

    /**
     * The dialog this controller runs in; init sets it, and it is used as the owner window for
     * child dialogs and for closing.
     */
    private AbstractEditDialog stage;
    private TabHolder tabHolder;

    /**
     * Working area that every handler mutates in place; oldArea is the copy made when it was set,
     * used only to detect changes in canBeClosed.
     */
    private ClientStorageArea area;
    private ClientStorageArea oldArea;

    @FXML
    private ModelTable<AddGatheringCounterparty> tblAddGatheringCounterparty;

    @FXML
    private ModelTable<AddGatheringRetailWarehouse> tblAddGatheringRetailWarehouse;

    /**
     * Must be called before init, which reads area's lists, and before canBeClosed, which compares
     * against oldArea.
     */
    public void setStorageArea(ClientStorageArea storageArea) {
        area = storageArea;
        oldArea = new ClientStorageArea(storageArea);
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * Both tables get their column metadata from the cache under fixed keys and take this
     * controller as their callback, which routes their edit and remove actions to editObject and
     * removeObject.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;

        ModelMetaData metaData = ModelMetaDataCache.getInstance().get("add_gathering_counterparty");
        tblAddGatheringCounterparty.init(metaData, this);
        tblAddGatheringCounterparty.updateWidth(tblAddGatheringCounterparty.getWidth());
        tblAddGatheringCounterparty.setCursor(Cursor.DEFAULT);
        // The table holds the same objects as the area's list, so edits made through the table
        // change the area directly.
        tblAddGatheringCounterparty.getItems().addAll(area.getAddGatheringCounterparties());
        tblAddGatheringCounterparty.refresh();

        metaData = ModelMetaDataCache.getInstance().get("add_gathering_retailwarehouse");
        tblAddGatheringRetailWarehouse.init(metaData, this);
        tblAddGatheringRetailWarehouse.updateWidth(tblAddGatheringRetailWarehouse.getWidth());
        tblAddGatheringRetailWarehouse.setCursor(Cursor.DEFAULT);
        tblAddGatheringRetailWarehouse.getItems().addAll(area.getAddGatheringRetailWarehouses());
        tblAddGatheringRetailWarehouse.refresh();
    }

    private void doPreSaveStorageArea(ClientStorageArea a) {
    }

    /**
     * Works on a copy so that the preparation step cannot alter the live area just to test for
     * changes. If the copy equals the snapshot, the dialog closes without asking; otherwise only a
     * YES answer allows closing.
     */
    public boolean canBeClosed() {
        ClientStorageArea a = new ClientStorageArea(area);
        doPreSaveStorageArea(a);
        if (a.equals(oldArea)) {
            return true;
        }

        // The confirmation text is a translated format string filled with the translated name of
        // this settings screen.
        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, Translation.translate("storagearea.addgathering.customize"));

        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) {
            return true;
        }
        return false;
    }

    @Override
    public void setAllowEdition(boolean allow) {

    }

    /**
     * No copying is needed here: the handlers have already applied every change to area, so saving
     * only runs the preparation step and closes with OK.
     */
    @Override
    public void handleSave() throws JsonProcessingException {
        doPreSaveStorageArea(area);
        stage.setResult(ButtonType.OK);
        stage.close();
    }

    @Override
    public void handleClose() {
        if (canBeClosed()) {
            // Reassigns the field to the snapshot; the objects already changed through the tables
            // are not touched by this.
            area = oldArea;
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public void responseDone(Object value, String reqKey) {

    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {

    }

    /**
     * Merges the dialog's choices into the area, matching on counterparty id plus order type id.
     * For example, if the area has (C1, T1) and the dialog returns (C1, T1) and (C1, T2), the
     * first updates the existing entry's allow flags, max count and min completion, and the second
     * is added as a new entry.
     */
    public void handleAddAddGatheringCounterparty(ActionEvent actionEvent) {
        AddGatheringCounterpartyChoiceDialog dlg = new AddGatheringCounterpartyChoiceDialog(getStage(), area);
        dlg.showAndWait();

        for (AddGatheringCounterparty agc : dlg.getAddGatheringCounterparties()) {
            boolean find = false;
            for (AddGatheringCounterparty a : area.getAddGatheringCounterparties()) {
                if (a.getCounterparty().getId().equals(agc.getCounterparty().getId()) && a.getOrderType().getId().equals(agc.getOrderType().getId())) {
                    find = true;
                    a.setAllowAddGathering(agc.isAllowAddGathering());
                    a.setAllowAddGatheringAltPlaces(agc.isAllowAddGatheringAltPlaces());
                    a.setMaxAddGatheringCount(agc.getMaxAddGatheringCount());
                    a.setMinCompletionForAddGathering(agc.getMinCompletionForAddGathering());
                }
            }

            // A new entry gets a fresh random id and this area's id before it goes into both the
            // area list and the table, because removal later finds entries by that id.
            if (!find) {
                agc.setId(UUID.randomUUID());
                agc.setStorageAreaId(area.getId());
                area.getAddGatheringCounterparties().add(agc);
                tblAddGatheringCounterparty.getItems().add(agc);
            }
        }
        tblAddGatheringCounterparty.refresh();
    }

    /**
     * Same merge as for counterparties, but matching on retail warehouse id plus order type id.
     */
    public void handleAddGatheringRetailWarehouse(ActionEvent actionEvent) {
        AddGatheringRetailWarehouseChoiceDialog dlg = new AddGatheringRetailWarehouseChoiceDialog(getStage(), area);
        dlg.showAndWait();

        for (AddGatheringRetailWarehouse agrw : dlg.getAddGatheringRetailWarehouses()) {
            boolean find = false;

            for (AddGatheringRetailWarehouse rw : area.getAddGatheringRetailWarehouses()) {
                if (rw.getRetailWarehouse().getId().equals(agrw.getRetailWarehouse().getId()) && rw.getOrderType().getId().equals(agrw.getOrderType().getId())) {
                    find = true;
                    rw.setAllowAddGathering(agrw.isAllowAddGathering());
                    rw.setAllowAddGatheringAltPlaces(agrw.isAllowAddGatheringAltPlaces());
                    rw.setMaxAddGatheringCount(agrw.getMaxAddGatheringCount());
                    rw.setMinCompletionForAddGathering(agrw.getMinCompletionForAddGathering());
                }
            }

            if (!find) {
                agrw.setId(UUID.randomUUID());
                agrw.setStorageAreaId(area.getId());
                area.getAddGatheringRetailWarehouses().add(agrw);
                tblAddGatheringRetailWarehouse.getItems().add(agrw);
            }
        }
        tblAddGatheringRetailWarehouse.refresh();
    }

    /**
     * The dialog edits the given object in place, so only the table needs a refresh, and only
     * after OK.
     */
    private void editAddGatheringCounterparty(Window window, AddGatheringCounterparty agc) {
        AddGatheringCounterpartyEditDialog dlg = new AddGatheringCounterpartyEditDialog(window, agc);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            tblAddGatheringCounterparty.refresh();
        }
    }

    private void editAddGatheringRetailWarehouse(Window window, AddGatheringRetailWarehouse agrw) {
        AddGatheringRetailWarehouseEditDialog dlg = new AddGatheringRetailWarehouseEditDialog(window, agrw);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            tblAddGatheringRetailWarehouse.refresh();
        }
    }

    /**
     * Any answer other than YES leaves both lists unchanged.
     */
    private void removeAddGatheringCounterparty(Window window, AddGatheringCounterparty agc) {
        AlertDialog dlg = new AlertDialog(window, Alert.AlertType.CONFIRMATION, Translation.translate("confirm.deletesettings"), ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();
        if (!dlg.getResult().equals(ButtonType.YES)) {
            return;
        }

        // Finds the entry by id and removes it from the area list and the table, stopping at the
        // first match. If no id matches, neither list changes.
        for (int i = 0; i < area.getAddGatheringCounterparties().size(); i++) {
            if (area.getAddGatheringCounterparties().get(i).getId().equals(agc.getId())) {
                area.getAddGatheringCounterparties().remove(i);
                tblAddGatheringCounterparty.getItems().remove(agc);
                break;
            }
        }
    }

    /**
     * Same flow as counterparty removal: confirm first, then remove the first entry with a
     * matching id from both the area list and the table.
     */
    private void removeAddGatheringRetailWarehouse(Window window, AddGatheringRetailWarehouse agrw) {
        AlertDialog dlg = new AlertDialog(window, Alert.AlertType.CONFIRMATION, Translation.translate("confirm.deletesettings"), ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();
        if (!dlg.getResult().equals(ButtonType.YES)) {
            return;
        }

        for (int i = 0; i < area.getAddGatheringRetailWarehouses().size(); i++) {
            if (area.getAddGatheringRetailWarehouses().get(i).getId().equals(agrw.getId())) {
                area.getAddGatheringRetailWarehouses().remove(i);
                tblAddGatheringRetailWarehouse.getItems().remove(agrw);
                break;
            }
        }
    }

    /**
     * Only multi-click events on table rows open the editor. Single clicks and clicks on the
     * column header are ignored.
     */
    public void handleAddGatheringCounterpartyTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) return;
        if (tblAddGatheringCounterparty.checkMouseEventOnHeader(ev)) return;

        AddGatheringCounterparty agc = tblAddGatheringCounterparty.getSelectionModel().getSelectedItem();
        editAddGatheringCounterparty(stage, agc);

    }

    /**
     * Double-click counterpart for the retail warehouse table, with the same filtering of single
     * clicks and header clicks.
     */
    public void handleAddGatheringRetailWarehouseTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) return;
        if (tblAddGatheringRetailWarehouse.checkMouseEventOnHeader(ev)) return;

        AddGatheringRetailWarehouse agc = tblAddGatheringRetailWarehouse.getSelectionModel().getSelectedItem();
        editAddGatheringRetailWarehouse(stage, agc);

    }

    /**
     * Writes the table's current rows to a new temporary .xlsx file and opens it with the
     * desktop's default application. An IOException from creating or opening the file is rethrown
     * unchecked.
     */
    public void handleExportAddGatheringCounterparty(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("AddGatheringCounterpartyList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblAddGatheringCounterparty);

            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same export flow as for counterparties, applied to the retail warehouse table.
     */
    public void handleExportAddGatheringRetailWarehouse(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("AddGatheringRetailWarehouseList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblAddGatheringRetailWarehouse);

            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Table callback: picks the edit dialog by the runtime type of the row. Null is ignored, and
     * any other type falls through both checks without effect.
     */
    @Override
    public void editObject(Object object) {
        if (object == null) {
            return;
        }

        if (object instanceof AddGatheringCounterparty) {
            editAddGatheringCounterparty(stage, (AddGatheringCounterparty) object);
        }

        if (object instanceof AddGatheringRetailWarehouse) {
            editAddGatheringRetailWarehouse(stage, (AddGatheringRetailWarehouse) object);
        }
    }

    /**
     * Table callback for removal, dispatched by runtime type like editObject. Each removal still
     * asks for confirmation.
     */
    @Override
    public void removeObject(Object object) {
        if (object == null) {
            return;
        }

        if (object instanceof AddGatheringCounterparty) {
            removeAddGatheringCounterparty(stage, (AddGatheringCounterparty) object);
        }

        if (object instanceof AddGatheringRetailWarehouse) {
            removeAddGatheringRetailWarehouse(stage, (AddGatheringRetailWarehouse) object);
        }
    }
}
