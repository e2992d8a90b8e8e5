/*
 * Runs the JavaFX dialog in which an inventory of a document order invoice is carried out. It
 * loads the task, the order, the order's control list items and its product summaries from the
 * server. The user then picks a storage area and place taken from the task's assignments and
 * enters counted quantities for the items at that place. Requests run asynchronously and all
 * answer through responseDone, which stores results in shared fields and does UI work through
 * Platform.runLater. The requestsToSent latch counts pending answers, so save notifications and
 * the assignment and work tables wait for the last answer of a batch. setDocOrderInvoice must be
 * called before init, because init reads the invoice status and its deferred refreshContent reads
 * the invoice ids.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.ControlList;
import com.ralderia.wms.common.model.ControlListItem;
import com.ralderia.wms.common.model.ControlListItemInventory;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DoubleFormat;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.ListEqualsUtils;
import com.ralderia.wms.common.model.ProductSummary;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Step;
import com.ralderia.wms.common.model.StoragePlace;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskEmployeeWork;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.model.ClientStoragePlace;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.DeleteControlListItemInventoryRequest;
import com.ralderia.wms.wmsclient.net.request.GetControlListItemForDocOrderListRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskForInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.PostAssignmentEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.PostControlListItemFinishQuantityInventoryRequest;
import com.ralderia.wms.wmsclient.net.request.PostControlListItemInventoryRequest;
import com.ralderia.wms.wmsclient.net.request.PostFinishProductSummaryListForInventoryDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.PrintInventoryActRequest;
import com.ralderia.wms.wmsclient.net.request.PrintInventoryDifferenceRequest;
import com.ralderia.wms.wmsclient.net.request.PrintInventoryNotorietyRequest;
import com.ralderia.wms.wmsclient.net.request.SetControlListItemInventoryDefaultValuesRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DatePickerExt;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.SearchableTablePane;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.AssignmentEditDialog;
import com.ralderia.wms.wmsclient.stage.ControlListItemInventoryEditDialog;
import com.ralderia.wms.wmsclient.stage.TaskEmployeeWorkEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.util.IOUtils;

/**
 * Acts as the single network callback for every request it starts and as the controller passed to
 * the tables it initialises, so table row actions come back through editObject and removeObject.
 */
public class InventoryImplementationEditController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {
    /**
     * Each request is built with one of these keys, and its answer reaches responseDone or
     * responseError with the same key, which is how the one callback tells the answers apart.
     */
    private static final String REQ_GET_DOCORDER = "get_docorder";
    private static final String REQ_TASK_INVOICE = "task_invoice";
    private static final String REQ_CONTROLLIST_ITEM_ORDER_LIST = "controllistitem_docorder_list";
    private static final String REQ_ASSIGNMENT_SAVE = "assignment_save";
    private static final String REQ_PRINT_INVENTORY_NOTORIETY = "print_inventory_notoriety";
    private static final String REQ_PRINT_INVENTORY_DIFFERENCE = "print_inventory_difference";
    private static final String REQ_PRINT_INVENTORY_ACT = "print_inventory_act";
    private static final String REQ_CONTROLLISTITEM_SAVE = "controllistitem_save";
    private static final String REQ_CONTROLLISTITEM_DELETE = "controllistitem_delete";
    private static final String REQ_CONTROLLISTITEM_FINISHQUANTITY_SAVE = "controllistitem_finishquantity_save";
    private static final String REQ_CONTROLLISTITEM_INVENTORY_SETDEFAULT = "controllistitem_inventory_setdefault";
    private static final String REQ_PRODUCTSUMMARY_INVENTORYDOCORDER_LIST = "productsummary_inventorydocorder_list";
    private ModelMetaData modelMetaData;
    @FXML
    private ModelTable<Assignment> tblAssignments;
    @FXML
    private ModelTable<TaskEmployeeWork> tblTaskEmployeeWorks;
    @FXML
    private SearchableTablePane<ControlListItemInventory> tblControlListItems;
    /**
     * Holds every control list item of the order, unfiltered by place, and is the source for
     * handleExportInventory; the on-screen table only shows the items of the selected place.
     */
    @FXML
    private ModelTable<ControlListItemInventory> tblControlListItemsExport = new ModelTable<>();
    @FXML
    private ComboBox<ClientStorageArea> cbArea;
    @FXML
    private ComboBox<ClientStoragePlace> cbPlace;
    @FXML
    private TextField tfProductArticuleNumberControl;
    @FXML
    private TextField tfProductControl;
    @FXML
    private TextField tfBatchControl;
    @FXML
    private DatePickerExt dpManufactureDateControl;
    @FXML
    private DatePickerExt dpExpirationDateControl;
    @FXML
    private TextField ftQualityControl;
    @FXML
    private TextField tfEntityControl;
    @FXML
    private TextField tfProductUnitControl;
    @FXML
    private TextField tfStartQuantityControl;
    /**
     * Used when the finish product's unit type is 2 or 3; spIntQuantityControl is used for the
     * other unit types, and only one of the two is visible at a time.
     */
    @FXML
    private DoubleSpinner spQuantityControl;
    @FXML
    private IntegerSpinner spIntQuantityControl;
    @FXML
    private ComboBox<Entity> cbEntityControl;
    @FXML
    private GridPane controlListEditGrid;
    @FXML
    private CheckBox cbScanAllProduct;
    @FXML
    private TextField tfStartTotalWeight;
    @FXML
    private DoubleSpinner spFinishTotalWeight;
    @FXML
    private Button bnControlListItemAdd;
    @FXML
    private Button bnControlListItemDefect;
    @FXML
    private Button bnControlListItemSave;
    @FXML
    private Button bnAddTaskEmployeeWork;
    @FXML
    private Button bnExportTaskEmployeeWork;
    @FXML
    private Button bnSetDefaultValues;
    @FXML
    private CheckBox cbInvisible;
    /**
     * Item shown in the edit grid and targeted by save, defect and quantity actions; null clears
     * and disables the grid.
     */
    private ControlListItemInventory currentControlListItem;
    /**
     * Item to reselect after the control list table is reloaded; it is set before anything that
     * triggers a reload and is consumed, then reset to null, in loadControlListItemList.
     */
    private ControlListItemInventory changedControlListItem;
    /**
     * Last place picked in cbPlace, used by loadAreaList and loadPlaceList to restore the area and
     * place after they rebuild the combo boxes.
     */
    private ClientStoragePlace currentPlace;
    @FXML
    private SearchableTablePane<ProductSummary> tblProducts;
    @FXML
    private Button bnExportAssignment;
    @FXML
    Button bnExport;
    private AbstractEditDialog stage;
    private DocOrderInvoice invoice;
    private Task task;
    /**
     * Full list of the order's control list items from the last answer; loadControlListItemList
     * filters it by place and handleControlListItemDefect searches it for a matching item.
     */
    private List<ControlListItemInventory> controlListItems;
    /**
     * Spinner values captured in refreshContent, put back after the reload if the spinner then
     * reads zero.
     */
    private Integer intValue;
    private Double doubleValue;
    /**
     * Re-created before each batch of requests with the number of answers that will count it down;
     * responseDone acts on a batch once the count reaches zero.
     */
    private CountDownLatch requestsToSent;
    private Employee currEmployee;
    /**
     * Permission flags are read once in init and decide which tables are editable and which
     * buttons are shown.
     */
    private boolean permissionAssignmentToEdit;
    private boolean permissionTaskToEdit;
    private boolean isPermissionAssignmentToEdit;
    private boolean permissionControlListItemToEdit;
    private boolean permissionControlListItemToDelete;
    private boolean initialized = false;
    /**
     * Tables get new items only when listEquals reports a difference from the rows already shown,
     * so an unchanged reload leaves the current rows in place.
     */
    private ListEqualsUtils listEqualsUtils = new ListEqualsUtils<>();

    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * Must be called before init, which reads the invoice status, and before any refresh, which
     * reads the invoice and order ids.
     */
    public void setDocOrderInvoice(DocOrderInvoice invoice) {
        this.invoice = invoice;
    }

    /**
     * Saves the selected item and the typed quantities first, because the answers rebuild the
     * table and refill the spinners. It then starts four loads whose order of arrival is not
     * fixed.
     */
    public void refreshContent() {
        changedControlListItem = currentControlListItem;
        intValue = spIntQuantityControl.getValue();
        doubleValue = spQuantityControl.getValue();
        GetTaskForInvoiceRequest taskForInvoiceRequest = new GetTaskForInvoiceRequest(invoice.getId(), this, REQ_TASK_INVOICE);
        GetDocOrderRequest docOrderRequest = new GetDocOrderRequest(invoice.getDocOrder().getId(), this, REQ_GET_DOCORDER);
        GetControlListItemForDocOrderListRequest req = new GetControlListItemForDocOrderListRequest(invoice.getDocOrder().getId(), this, REQ_CONTROLLIST_ITEM_ORDER_LIST);
        PostFinishProductSummaryListForInventoryDocOrderRequest productsRequest =
                new PostFinishProductSummaryListForInventoryDocOrderRequest(invoice.getDocOrder(), this, REQ_PRODUCTSUMMARY_INVENTORYDOCORDER_LIST);
        // The count of four matches the four answers that count down: task, order, control list
        // items and product summaries. The latch is set before any request starts, so every answer
        // counts down this latch.
        requestsToSent = new CountDownLatch(4);
        taskForInvoiceRequest.makeRequest();
        docOrderRequest.makeRequest();
        req.makeRequest();
        productsRequest.makeRequest();
    }

    /**
     * Reads the employee's permissions, chooses editable or read-only set-ups for the tables,
     * wires the area, place and selection listeners and defers the first load.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        modelMetaData = ModelMetaDataCache.getInstance().get("docorder_inventory");
        currEmployee = Session.getInstance().getEmployee();
        permissionAssignmentToEdit = false;
        if (currEmployee.havePermission("assignment", EmployeePermissions.Permission.WRITE))
            permissionAssignmentToEdit = true;
        permissionTaskToEdit = false;
        if (currEmployee.havePermission("task", EmployeePermissions.Permission.WRITE))
            permissionTaskToEdit = true;
        permissionControlListItemToEdit = false;
        if (currEmployee.havePermission("controllistitem", EmployeePermissions.Permission.WRITE))
            permissionControlListItemToEdit = true;
        permissionControlListItemToDelete = false;
        if (currEmployee.havePermission("controllistitem", EmployeePermissions.Permission.DELETE))
            permissionControlListItemToDelete = true;
        isPermissionAssignmentToEdit = false;
        if (currEmployee.havePermission("assignment", EmployeePermissions.Permission.WRITE)) {
            isPermissionAssignmentToEdit = true;
        }
        if (!isPermissionAssignmentToEdit)
            bnAddTaskEmployeeWork.setVisible(false);
        ModelMetaData metaData = ModelMetaDataCache.getInstance().get("controllistitem_inventory");
        // The control list table is editable only with write rights on task and controllistitem
        // and while the invoice status is INVENTORY_FOR_WORK or INVENTORY_WORK; otherwise the form
        // with the extra true argument is used and the set-defaults button is hidden.
        if (permissionTaskToEdit && permissionControlListItemToEdit &&
                (invoice.getStatus().getId().equals("INVENTORY_FOR_WORK") || invoice.getStatus().getId().equals("INVENTORY_WORK"))) {
            tblControlListItems.init(metaData, this);
        } else {
            tblControlListItems.init(metaData, this, true);
            bnSetDefaultValues.setVisible(false);
        }
        tblControlListItems.getModelTable().updateWidth(tblControlListItems.getWidth());
        tblControlListItems.getModelTable().setCursor(Cursor.DEFAULT);
        // Always takes the form with the extra true argument, and uses the same metadata as the
        // visible table so the exported columns match.
        tblControlListItemsExport.init(metaData, this, true);
        tblControlListItemsExport.updateWidth(tblControlListItems.getWidth());
        tblControlListItemsExport.setCursor(Cursor.DEFAULT);
        metaData = ModelMetaDataCache.getInstance().get("assignment_inventory");
        // Assignments follow the same rule but with assignment write rights; when the rule fails,
        // the button for adding task employee work is also hidden.
        if (permissionTaskToEdit && isPermissionAssignmentToEdit &&
                (invoice.getStatus().getId().equals("INVENTORY_FOR_WORK") || invoice.getStatus().getId().equals("INVENTORY_WORK"))) {
            tblAssignments.init(metaData, this);
        } else {
            tblAssignments.init(metaData, this, true);
            bnAddTaskEmployeeWork.setVisible(false);
        }
        metaData = ModelMetaDataCache.getInstance().get("task_employee_work_inventory");
        tblTaskEmployeeWorks.init(metaData, this);
        metaData = ModelMetaDataCache.getInstance().get("productsummary");
        tblProducts.init(metaData, this, true);
        tblProducts.getModelTable().updateWidth(tblProducts.getWidth());
        tblProducts.getModelTable().setCursor(Cursor.DEFAULT);
        // Picking an area rebuilds the place list, which selects a place and so fires the place
        // listener below; clearing the area empties the places.
        cbArea.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            if (newValue != null) {
                loadPlaceList(newValue.getId());
            } else {
                cbPlace.getItems().clear();
            }
        });
        // Remembers the place for later restores and shows only its items; a cleared place empties
        // the table.
        cbPlace.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            if (newValue != null) {
                currentPlace = newValue;
                loadControlListItemList(newValue.getId());
            } else {
                tblControlListItems.clear();
            }
        });
        // The selection listener exists only in editable mode; otherwise the edit grid is taken
        // out of its parent, which is cast to BorderPane.
        if (permissionTaskToEdit && permissionControlListItemToEdit &&
                (invoice.getStatus().getId().equals("INVENTORY_FOR_WORK") || invoice.getStatus().getId().equals("INVENTORY_WORK"))) {
            tblControlListItems.getModelTable().getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue != null) {
                    currentControlListItem = newValue;
                } else {
                    // A cleared selection, as happens while the rows are replaced, falls back to
                    // the item awaiting reselection so the grid does not go blank in between.
                    if (changedControlListItem != null)
                        currentControlListItem = changedControlListItem;
                    else
                        currentControlListItem = null;
                }
                updateCurrentControlListItemParams();
            });
        } else {
            ((BorderPane)controlListEditGrid.getParent()).getChildren().remove(controlListEditGrid);
        }
        // Deferred to a later pass of the UI thread, so the first load starts after init has
        // returned.
        Platform.runLater(() -> {
            this.setAllowEdition(permissionTaskToEdit);
            refreshContent();
        });
    }

    public boolean canBeClosed() {
        return true;
    }

    /**
     * Has no body; saving happens per item through the control list actions.
     */
    @Override
    public void handleSave() throws JsonProcessingException {
    }

    @Override
    public void handleClose() {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Numbers rows from 1 in list order by setting the number on each item object itself, so
     * numbering a subset overwrites numbers set earlier on the same objects.
     */
    private void setControlListItemRowNum(List<ControlListItemInventory> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setItemRowNum(i + 1);
        }
    }

    /**
     * Collects the distinct areas, by id and in first-seen order, of the start places of the
     * task's assignments, then syncs cbArea with them in place rather than replacing its items.
     */
    private void loadAreaList() {
        List<ClientStorageArea> areaList = new ArrayList<>();
        for (Assignment a : task.getAssignments()) {
            ClientStorageArea area = new ClientStorageArea(a.getStartPlace().getArea());
            boolean find = false;
            for (ClientStorageArea sa : areaList) {
                if (sa.getId().equals(area.getId())) {
                    find = true;
                    break;
                }
            }
            if (!find)
                areaList.add(area);
        }
        // Walks backwards so removing an entry does not shift the indices still to be visited. For
        // example, combo [A, B] with areas [B, C] becomes [B] here and then [B, C] below.
        for (int i = cbArea.getItems().size() - 1; i >= 0; i--) {
            boolean find = false;
            for (ClientStorageArea area : areaList) {
                if (area.getId().equals(cbArea.getItems().get(i).getId())) {
                    find = true;
                    break;
                }
            }
            if (!find)
                cbArea.getItems().remove(i);
        }
        for (ClientStorageArea area : areaList) {
            boolean find = false;
            for (ClientStorageArea storageArea : cbArea.getItems()) {
                if (area.getId().equals(storageArea.getId())) {
                    find = true;
                    break;
                }
            }
            if (!find) {
                cbArea.getItems().add(area);
            }
        }
        // Restores the area of the last chosen place; with no place chosen yet, the first area is
        // selected.
        if (currentPlace != null) {
            ClientStorageArea area = new ClientStorageArea(currentPlace.getArea());
            cbArea.getSelectionModel().select(area);
        } else if (cbArea.getItems().size() > 0) {
            cbArea.getSelectionModel().select(cbArea.getItems().get(0));
        }
        // Loads the places directly as well, because selecting the item that is already selected
        // does not fire the area listener; when the selection did change, the places load twice.
        ClientStorageArea area = cbArea.getSelectionModel().getSelectedItem();
        if (area != null)
            loadPlaceList(area.getId());
    }

    /**
     * Lists the start places of assignments in the given area and syncs cbPlace with them the same
     * way loadAreaList syncs the areas.
     */
    private void loadPlaceList(UUID areaId) {
        List<ClientStoragePlace> placeList = new ArrayList<>();
        // Two assignments with the same start place give two entries here, but the add loop below
        // checks the combo's items, so the combo holds each place id once.
        for (Assignment a : task.getAssignments()) {
            if (!a.getStartPlace().getArea().getId().equals(areaId))
                continue;
            ClientStoragePlace place = new ClientStoragePlace(a.getStartPlace());
            placeList.add(place);
        }
        for (int i = cbPlace.getItems().size() - 1; i >= 0; i--) {
            boolean find = false;
            for (ClientStoragePlace place : placeList) {
                if (place.getId().equals(cbPlace.getItems().get(i).getId())) {
                    find = true;
                    break;
                }
            }
            if (!find)
                cbPlace.getItems().remove(i);
        }
        for (ClientStoragePlace place : placeList) {
            boolean find = false;
            for (ClientStoragePlace storagePlace : cbPlace.getItems()) {
                if (place.getId().equals(storagePlace.getId())) {
                    find = true;
                    break;
                }
            }
            if (!find) {
                cbPlace.getItems().add(place);
            }
        }
        // The remembered place is reselected only if it belongs to this area; otherwise the first
        // place is taken.
        if (currentPlace != null && currentPlace.getArea().getId().equals(areaId)) {
            cbPlace.getSelectionModel().select(currentPlace);
        } else if (cbPlace.getItems().size() > 0) {
            cbPlace.getSelectionModel().select(cbPlace.getItems().get(0));
        }
        // Only ever shows the add button, when the place has no assignment or an unfinished one
        // and the rights allow; hiding it is left to updateCurrentControlListItemParams.
        if (cbPlace.getItems().size() > 0) {
            Assignment assignment = getAssignmentByPlace(cbPlace.getValue());
            if ((assignment == null || assignment.getFinishDate() == null) && permissionTaskToEdit && permissionControlListItemToEdit)
                bnControlListItemAdd.setVisible(true);
        }
    }

    /**
     * Shows the items of one place, marks which of them may be deleted and then restores the
     * selection from changedControlListItem.
     */
    private void loadControlListItemList(UUID placeId) {
        List<ControlListItemInventory> list = new ArrayList<>();
        for (ControlListItemInventory item : controlListItems) {
            if (!item.getPlace().getId().equals(placeId))
                continue;
            // Delete is offered only for items flagged as new, and only with delete rights; an
            // item that is not new stays undeletable even for a user with delete rights.
            item.setSafeToDelete(permissionControlListItemToDelete && item.isNewItem());
            list.add(item);
        }
        // The rows hold the same objects as controlListItems, so the row numbers set next are
        // written onto those shared items.
        ObservableList<ControlListItemInventory> rows = FXCollections.observableArrayList(list);
        setControlListItemRowNum(rows);
        // An item already selected is kept as the one to reselect when no other item is pending.
        if (changedControlListItem == null && currentControlListItem != null)
            changedControlListItem = currentControlListItem;
        if (!listEqualsUtils.listEquals(tblControlListItems.getItems(), rows)) {
            tblControlListItems.setItems(rows);
            tblControlListItems.refresh();
        }
        // Makes the pending item current again, since replacing the rows may have cleared the
        // selection and reset currentControlListItem.
        if (changedControlListItem != null)
            currentControlListItem = changedControlListItem;
        else
            currentControlListItem = null;
        // The pending mark is cleared before selecting, so the selection listener sees the
        // selected row rather than the old item.
        if (currentControlListItem != null) {
            changedControlListItem = null;
            selectControlListItemById(currentControlListItem.getId());
            // If the item is not among this place's rows, for example after switching places, the
            // grid is cleared and the typed quantities are not restored.
            if (tblControlListItems.getModelTable().getSelectionModel().getSelectedItem() == null) {
                currentControlListItem = null;
                updateCurrentControlListItemParams();
                return;
            }
            // restore the quantities typed before the refresh
            if ((spIntQuantityControl.getValue() == null || spIntQuantityControl.getValue() == 0) && intValue != null)
                spIntQuantityControl.getValueFactory().setValue(intValue);
            // A double value counts as empty when its absolute value is below DoubleFormat.e.
            if ((spQuantityControl.getValue() == null || Math.abs(spQuantityControl.getValue()) < DoubleFormat.e) && doubleValue != null)
                spQuantityControl.getValueFactory().setValue(doubleValue);
        } else
            updateCurrentControlListItemParams();
    }

    /**
     * Fills the edit grid from currentControlListItem and sets which buttons and spinners are
     * usable, taking the assignment of the selected place into account.
     */
    private void updateCurrentControlListItemParams() {
        Assignment assignment = getAssignmentByPlace(cbPlace.getValue());
        if (currentControlListItem == null) {
            tfProductArticuleNumberControl.setText("");
            tfProductControl.setText("");
            tfBatchControl.setText("");
            dpManufactureDateControl.setValue(null);
            dpExpirationDateControl.setValue(null);
            ftQualityControl.setText("");
            tfEntityControl.setText("");
            tfProductUnitControl.setText("");
            tfStartQuantityControl.setText("");
            spQuantityControl.getValueFactory().setValue(0.0);
            spIntQuantityControl.getValueFactory().setValue(0);
            bnControlListItemSave.setVisible(false);
            bnControlListItemDefect.setVisible(false);
            spQuantityControl.setDisable(true);
            spIntQuantityControl.setDisable(true);
            // With no item selected, the add button stays visible only while the place's
            // assignment is unfinished or missing and the user has both write rights.
            if (assignment != null && assignment.getFinishDate() != null) {
                bnControlListItemAdd.setVisible(false);
            } else if (permissionTaskToEdit && permissionControlListItemToEdit) {
                bnControlListItemAdd.setVisible(true);
            } else {
                bnControlListItemAdd.setVisible(false);
            }
        } else {
            tfProductArticuleNumberControl.setText(currentControlListItem.getProductArticleNumber());
            tfProductControl.setText(currentControlListItem.getProductName());
            tfBatchControl.setText(currentControlListItem.getFinishBatch() != null ? currentControlListItem.getFinishBatch() : "");
            dpManufactureDateControl.setValue(currentControlListItem.getFinishManufactureDate());
            dpExpirationDateControl.setValue(currentControlListItem.getFinishExpirationDate());
            ftQualityControl.setText(currentControlListItem.getFinishQuality() != null ? currentControlListItem.getFinishQuality().getName() : "");
            tfEntityControl.setText(currentControlListItem.getFinishEntity() != null ? currentControlListItem.getFinishEntity().getCode() : "");
            tfProductUnitControl.setText(currentControlListItem.getProductUnit().getUnitName());
            tfStartQuantityControl.setText(currentControlListItem.getProductStartQuantity() != null ?
                    String.format("%.3f", currentControlListItem.getProductStartQuantity()) : "");
            // Unit type 2 fills the double spinner from the finish weight and unit type 3 from the
            // finish quantity; a missing value shows 0.0.
            if (currentControlListItem.getFinishProduct().getUnit().getUnitType() == 2 || currentControlListItem.getFinishProduct().getUnit().getUnitType() == 3) {
                if (currentControlListItem.getFinishProduct().getUnit().getUnitType() == 2) {
                    if (currentControlListItem.getFinishWeight() != null) {
                        spQuantityControl.getValueFactory().setValue(currentControlListItem.getFinishWeight());
                    } else {
                        spQuantityControl.getValueFactory().setValue(0.0);
                    }
                }
                if (currentControlListItem.getFinishProduct().getUnit().getUnitType() == 3) {
                    if (currentControlListItem.getFinishQuantity() != null) {
                        spQuantityControl.getValueFactory().setValue(currentControlListItem.getFinishQuantity());
                    } else {
                        spQuantityControl.getValueFactory().setValue(0.0);
                    }
                }
                spQuantityControl.setVisible(true);
                // Focus and caret go to the end of the editor so the user can type the counted
                // value at once.
                spQuantityControl.requestFocus();
                spQuantityControl.getEditor().end();
                spIntQuantityControl.setVisible(false);
            } else {
                // Other unit types use the integer spinner, with the quantity cut to an int, so
                // 4.7 shows as 4.
                if (currentControlListItem.getFinishQuantity() != null) {
                    spIntQuantityControl.getValueFactory().setValue(currentControlListItem.getFinishQuantity().intValue());
                } else {
                    spIntQuantityControl.getValueFactory().setValue(0);
                }
                spQuantityControl.setVisible(false);
                spIntQuantityControl.setVisible(true);
                spIntQuantityControl.requestFocus();
                spIntQuantityControl.getEditor().end();
            }
            // A finished assignment locks the grid: no save, no defect, no add and both spinners
            // disabled.
            if (assignment != null && assignment.getFinishDate() != null) {
                bnControlListItemSave.setVisible(false);
                bnControlListItemDefect.setVisible(false);
                spQuantityControl.setDisable(true);
                spIntQuantityControl.setDisable(true);
                bnControlListItemAdd.setVisible(false);
            } else {
                bnControlListItemSave.setVisible(true);
                bnControlListItemDefect.setVisible(true);
                spQuantityControl.setDisable(false);
                spIntQuantityControl.setDisable(false);
                if (permissionTaskToEdit && permissionControlListItemToEdit) {
                    bnControlListItemAdd.setVisible(true);
                }
            }
        }
    }

    /**
     * Selects the row with the given id and scrolls to its index, counted in n; for rows [a, b, c]
     * and id b, n is 1. If the id is not found, nothing is selected and n ends at the last index.
     */
    private void selectControlListItemById(UUID id) {
        int n = -1;
        for (ControlListItemInventory controlListItem : tblControlListItems.getItems()) {
            n++;
            if (controlListItem.getId().equals(id)) {
                tblControlListItems.getModelTable().getSelectionModel().select(controlListItem);
                break;
            }
        }
        tblControlListItems.getModelTable().scrollTo(n);
    }

    /**
     * Sums up the task's finished assignments that have an employee into one row per employee and
     * step, with the number of assignments, the earliest start and the latest finish.
     */
    private void tblTaskEmployeeWorksUpdateData() {
        List<TaskEmployeeWork> list = new ArrayList<>();
        for (int i = 0; i < task.getAssignments().size(); i++) {
            Assignment assignment = task.getAssignments().get(i);
            if (assignment.getEmployee() == null || assignment.getFinishDate() == null)
                continue;
            Employee curentEmployee = assignment.getEmployee();
            Step currentStep = assignment.getStep();
            TaskEmployeeWork taskEmployeeWork = null;
            // Looks for an existing row with the same employee id and step id, so every later
            // assignment of that pair adds to one row.
            for (TaskEmployeeWork work : list) {
                if (work.getEmployee().getId().equals(curentEmployee.getId()) &&
                        work.getStep().getId().equals(currentStep.getId())) {
                    taskEmployeeWork = work;
                    break;
                }
            }
            if (taskEmployeeWork == null) {
                taskEmployeeWork = new TaskEmployeeWork();
                taskEmployeeWork.setEmployee(curentEmployee);
                taskEmployeeWork.setStep(currentStep);
                taskEmployeeWork.setTask(task);
                list.add(taskEmployeeWork);
            }
            // For example, two assignments of one employee in one step, starting 09:00 and 08:00
            // and finishing 10:00 and 11:00, give a count two higher than a new row's, start 08:00
            // and finish 11:00.
            taskEmployeeWork.setCount(taskEmployeeWork.getCount() + 1);
            // Assignments with no start date leave the start as it is; the finish date is never
            // null here because such assignments were skipped above.
            if (assignment.getStartDate() != null &&
                    (taskEmployeeWork.getStartDate() == null ||
                            (taskEmployeeWork.getStartDate() != null && assignment.getStartDate().isBefore(taskEmployeeWork.getStartDate())))
            )
                taskEmployeeWork.setStartDate(assignment.getStartDate());
            if (taskEmployeeWork.getFinishDate() == null ||
                    taskEmployeeWork.getFinishDate() != null && assignment.getFinishDate().isAfter(taskEmployeeWork.getFinishDate()))
                taskEmployeeWork.setFinishDate(assignment.getFinishDate());
        }
        ObservableList<TaskEmployeeWork> workrows = FXCollections.observableArrayList(list);
        // The table gets new rows only when the summary has changed.
        if(!listEqualsUtils.listEquals(tblTaskEmployeeWorks.getItems(), workrows)) {
            tblTaskEmployeeWorks.getItems().clear();
            tblTaskEmployeeWorks.setItems(workrows);
            tblTaskEmployeeWorks.updateWidth(tblTaskEmployeeWorks.getWidth());
            tblTaskEmployeeWorks.setCursor(Cursor.DEFAULT);
        }
    }

    /**
     * Numbers product rows from 1 in the order the server sent them.
     */
    private void setProductRowNum(List<ProductSummary> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setItemRowNum(i + 1);
        }
    }

    /**
     * Handles every answer by its key, counting down the latch for the keys that belong to a
     * batch. Once no answer is pending it rebuilds the title and the assignment and work tables.
     */
    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_TASK_INVOICE)) {
            // The task is stored before the count goes down, so it is set when the last answer of
            // the refresh batch triggers the table rebuild below.
            task = (Task)resultInstance;
            requestsToSent.countDown();
            Platform.runLater(() -> {
                loadAreaList();
                // An order marked invisible for inventory checks cbInvisible and locks it, which
                // fixes the flag that the notoriety and difference prints send.
                if (task.getInvoice().getDocOrder().getInventoryInvisible()) {
                    cbInvisible.setSelected(true);
                    cbInvisible.setDisable(true);
                }
            });
        }
        if (reqKey.equals(REQ_GET_DOCORDER)) {
            DocOrder docOrder = (DocOrder) resultInstance;
            // Replaces the invoice's order with the freshly loaded one, which the title and later
            // requests use.
            invoice.setDocOrder(docOrder);
            requestsToSent.countDown();
        }
        // Replaces the full item list; the export table gets all items numbered across the whole
        // order, while the visible table is refiltered for the selected place.
        if (REQ_CONTROLLIST_ITEM_ORDER_LIST.equals(reqKey)) {
            controlListItems = (List<ControlListItemInventory>) resultInstance;
            ObservableList<ControlListItemInventory> rows = FXCollections.observableArrayList(controlListItems);
            Platform.runLater(() -> {
                setControlListItemRowNum(rows);
                if (cbPlace.getValue() != null)
                    loadControlListItemList(cbPlace.getValue().getId());
                else
                    tblControlListItems.clear();
                tblControlListItemsExport.setItems(rows);
            });
            requestsToSent.countDown();
        }
        // Product rows are numbered before they reach the UI thread, and the table is replaced
        // only if they differ.
        if (REQ_PRODUCTSUMMARY_INVENTORYDOCORDER_LIST.equals(reqKey)) {
            List<ProductSummary> productSummaryList = (List<ProductSummary>) resultInstance;
            ObservableList<ProductSummary> productSummaries = FXCollections.observableArrayList(productSummaryList);
            setProductRowNum(productSummaries);
            requestsToSent.countDown();
            Platform.runLater(() -> {
                if (!listEqualsUtils.listEquals(tblProducts.getItems(), productSummaries)) {
                    tblProducts.setItems(productSummaries);
                    tblProducts.refresh();
                }
            });

        }
        // In a batch of two, such as an item save with an assignment save, whichever answer
        // arrives last sends the "task" message.
        if (REQ_ASSIGNMENT_SAVE.equals(reqKey)) {
            requestsToSent.countDown();
            if (requestsToSent.getCount() == 0)
                Platform.runLater(() ->
                        Session.getInstance().getUpdateClientEndpoint().sendMessage("task")
                );
        }
        // Item saves, deletes and set-default calls count down the batch latch; the "task" message
        // goes out only when the batch's last answer arrives.
        if (REQ_CONTROLLISTITEM_FINISHQUANTITY_SAVE.equals(reqKey) ||
                REQ_CONTROLLISTITEM_SAVE.equals(reqKey) ||
                REQ_CONTROLLISTITEM_DELETE.equals(reqKey) ||
                REQ_CONTROLLISTITEM_INVENTORY_SETDEFAULT.equals(reqKey)) {
            requestsToSent.countDown();
            if (requestsToSent.getCount() == 0)
                Platform.runLater(() ->
                        Session.getInstance().getUpdateClientEndpoint().sendMessage("task")
                );
        }
        // Copies the PDF body through an 8 KiB buffer into a new temporary file and opens it with
        // the desktop's default application.
        if (REQ_PRINT_INVENTORY_NOTORIETY.equals(reqKey)) {
            ResponseBody rb = (ResponseBody) resultInstance;
            Platform.runLater(() -> {
                InputStream initialStream = null;
                OutputStream outStream = null;
                try {
                    initialStream = rb.byteStream();
                    File targetFile = File.createTempFile("inventory_notoriety", ".pdf");
                    outStream = new FileOutputStream(targetFile);
                    byte[] buffer = new byte[8 * 1024];
                    int bytesRead;
                    while ((bytesRead = initialStream.read(buffer)) != -1) {
                        outStream.write(buffer, 0, bytesRead);
                    }
                    // Both streams are closed before opening the file so the whole body is
                    // written; the finally block closes them again, and closeQuietly ignores null
                    // or closed streams.
                    IOUtils.closeQuietly(initialStream);
                    IOUtils.closeQuietly(outStream);
                    Desktop desktop = Desktop.getDesktop();
                    desktop.open(targetFile);
                } catch (IOException e1) {
                    // An I/O failure is rethrown unchecked on the UI thread, and no file is
                    // opened.
                    throw new RuntimeException(e1);
                } finally {
                    IOUtils.closeQuietly(initialStream);
                    IOUtils.closeQuietly(outStream);
                }
            });
        }
        // Same copy-and-open steps as the notoriety print, into a file named for the difference
        // report.
        if (REQ_PRINT_INVENTORY_DIFFERENCE.equals(reqKey)) {
            ResponseBody rb = (ResponseBody) resultInstance;
            Platform.runLater(() -> {
                InputStream initialStream = null;
                OutputStream outStream = null;
                try {
                    initialStream = rb.byteStream();
                    File targetFile = File.createTempFile("inventory_difference", ".pdf");
                    outStream = new FileOutputStream(targetFile);
                    byte[] buffer = new byte[8 * 1024];
                    int bytesRead;
                    while ((bytesRead = initialStream.read(buffer)) != -1) {
                        outStream.write(buffer, 0, bytesRead);
                    }
                    IOUtils.closeQuietly(initialStream);
                    IOUtils.closeQuietly(outStream);
                    Desktop desktop = Desktop.getDesktop();
                    desktop.open(targetFile);
                } catch (IOException e1) {
                    throw new RuntimeException(e1);
                } finally {
                    IOUtils.closeQuietly(initialStream);
                    IOUtils.closeQuietly(outStream);
                }
            });
        }
        // Same copy-and-open steps, into a file named for the inventory act.
        if (REQ_PRINT_INVENTORY_ACT.equals(reqKey)) {
            ResponseBody rb = (ResponseBody) resultInstance;
            Platform.runLater(() -> {
                InputStream initialStream = null;
                OutputStream outStream = null;
                try {
                    initialStream = rb.byteStream();
                    File targetFile = File.createTempFile("inventory_act", ".pdf");
                    outStream = new FileOutputStream(targetFile);
                    byte[] buffer = new byte[8 * 1024];
                    int bytesRead;
                    while ((bytesRead = initialStream.read(buffer)) != -1) {
                        outStream.write(buffer, 0, bytesRead);
                    }
                    IOUtils.closeQuietly(initialStream);
                    IOUtils.closeQuietly(outStream);
                    Desktop desktop = Desktop.getDesktop();
                    desktop.open(targetFile);
                } catch (IOException e1) {
                    throw new RuntimeException(e1);
                } finally {
                    IOUtils.closeQuietly(initialStream);
                    IOUtils.closeQuietly(outStream);
                }
            });
        }
        // refresh the tables only once all pending requests have answered
        if (requestsToSent.getCount() > 0) return;
        try {
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Print answers do not count down, so when no batch is pending they also reach this
        // rebuild.
        Platform.runLater(() -> {
            String fmt = Translation.translate("inventory.title");
            // The translated title is a format pattern filled with the order's toString.
            String msg = String.format(fmt, invoice.getDocOrder().toString());
            stage.setMainTitleText(msg);
            ObservableList<Assignment> assignmentrows = FXCollections.observableArrayList(task.getAssignments());
            // Row numbers are reset and the rows replaced only when the assignments differ from
            // those shown.
            if (!listEqualsUtils.listEquals(tblAssignments.getItems(), assignmentrows)) {
                setAssignmentRowNum(assignmentrows);
                tblAssignments.getItems().clear();
                tblAssignments.setItems(assignmentrows);
            }
            tblAssignments.updateWidth(tblAssignments.getWidth());
            tblAssignments.setCursor(Cursor.DEFAULT);
            tblTaskEmployeeWorksUpdateData();
        });
    }

    /**
     * The error message is expected to hold a ServerResponse in JSON. Its message key is
     * translated and formatted with the response data. If formatting fails, the unformatted
     * translation is shown. If the message cannot be parsed, it is shown as it is.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // A null error message makes readValue throw IllegalArgumentException, which is
            // caught, so that case falls through to the plain-message branch.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            resp = null;
        }
        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // Any failure while formatting, such as a pattern that does not fit the data,
                    // falls back to the unformatted translation.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // With neither message available, a generic translated server error is shown instead
            // of an empty dialog.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        String finalMsg = msg;
        // The dialog is owned by this stage and shown on the UI thread.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    @Override
    public void setAllowEdition(boolean allow) {

    }

    @Override
    public void editObject(Object object) {

    }

    /**
     * Called by the control list table for row removal; null and objects that are not
     * ControlListItem are ignored.
     */
    @Override
    public void removeObject(Object object) {
        if (object == null) {
            return;
        }
        if (object instanceof ControlListItem) {
            removeControlListItem(stage, (ControlListItem) object);
        }
    }

    /**
     * Writes the export table, which holds the whole order's items rather than only the selected
     * place's, to a new temporary .xlsx file and opens it. A failure to create or open the file is
     * rethrown unchecked.
     */
    public void handleExportInventory(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("ControlListItemsList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblControlListItemsExport);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Exports the assignment table as shown to a temporary .xlsx file and opens it.
     */
    public void handleExportAssignment(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("AssignmentList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblAssignments);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Records the selected item first so the reload after the dialog reselects it; the dialog runs
     * modally, and its result is not read here.
     */
    private void editAssignment(Window window, Assignment assignment) {
        changedControlListItem = tblControlListItems.getModelTable().getSelectionModel().getSelectedItem();
        AssignmentEditDialog dlg = new AssignmentEditDialog(window, assignment, null);
        dlg.showAndWait();
    }

    /**
     * Opens the editor only on a double click on a row, ignoring single clicks, header clicks and
     * clicks with nothing selected.
     */
    public void handleAssignmentsTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) return;
        if (tblAssignments.checkMouseEventOnHeader(ev)) return;
        Assignment a = tblAssignments.getSelectionModel().getSelectedItem();
        if (a == null)
            return;
        editAssignment(stage, a);
    }

    /**
     * Prints the notoriety report for the task, passing the inverse of cbInvisible as the
     * request's flag.
     */
    public void handlePrintNotoriety(ActionEvent actionEvent) {
        PrintInventoryNotorietyRequest request = new PrintInventoryNotorietyRequest(
                task.getId(),
                !cbInvisible.isSelected(),
                this,
                REQ_PRINT_INVENTORY_NOTORIETY
        );
        request.makeRequest();
    }

    public void handlePrintDifference(ActionEvent actionEvent) {
        PrintInventoryDifferenceRequest request = new PrintInventoryDifferenceRequest(
                task.getId(),
                !cbInvisible.isSelected(),
                this,
                REQ_PRINT_INVENTORY_DIFFERENCE
        );
        request.makeRequest();
    }

    /**
     * Prints the act for the task; unlike the other two prints it sends no flag.
     */
    public void handlePrintAct(ActionEvent actionEvent) {
        PrintInventoryActRequest request = new PrintInventoryActRequest(task.getId(), this, REQ_PRINT_INVENTORY_ACT);
        request.makeRequest();
    }

    /**
     * Selects the row after the one with the given id, or that row itself when it is last. For
     * rows [a, b, c], id a selects b and id c keeps c; an unknown id selects the last row.
     */
    private void selectNextControlListItemById(UUID id) {
        int n = -1;
        for (ControlListItem controlListItem : tblControlListItems.getItems()) {
            n++;
            if (controlListItem.getId().equals(id)) {
                break;
            }
        }
        if (tblControlListItems.getItems().size() > n + 1)
            n++;
        tblControlListItems.getModelTable().getSelectionModel().select(n);
    }

    /**
     * Reads the counted value, writes it into the current item, sends it and moves on to the next
     * row.
     */
    public void handleControlListItemSave() {
        if (currentControlListItem == null) return;
        Double finishValue = null;
        // The spinner read is chosen by the finish product's unit type: 2 or 3 use the double
        // spinner, any other the integer one. An empty spinner shows an error and returns focus to
        // it.
        if (currentControlListItem.getFinishProduct().getUnit().getUnitType() == 2 || currentControlListItem.getFinishProduct().getUnit().getUnitType() == 3) {
            if (spQuantityControl.getValue() == null) {
                String msg = String.format(Translation.translate("error.notempty"),
                        Translation.translate("controllistitem.inventory.quantity.finish"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                spQuantityControl.requestFocus();
                spQuantityControl.getEditor().end();
                return;
            }
            finishValue = spQuantityControl.getValue();
        } else {
            if (spIntQuantityControl.getValue() == null) {
                String msg = String.format(Translation.translate("error.notempty"),
                        Translation.translate("controllistitem.inventory.quantity.finish"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                spIntQuantityControl.requestFocus();
                spIntQuantityControl.getEditor().end();
                return;
            }
            finishValue = spIntQuantityControl.getValue().doubleValue();
        }
        // The target field is chosen by the product unit, not the finish product's unit: type 2
        // stores the value as finish weight, any other type as finish quantity.
        if (currentControlListItem.getProductUnit().getUnitType() == 2)
            currentControlListItem.setFinishWeight(finishValue);
        else
            currentControlListItem.setFinishQuantity(finishValue);
        // The table shows the new value at once, before the server answers.
        tblControlListItems.refresh();
        PostControlListItemFinishQuantityInventoryRequest req = new PostControlListItemFinishQuantityInventoryRequest(
                currentControlListItem,
                this,
                REQ_CONTROLLISTITEM_FINISHQUANTITY_SAVE
        );
        // A batch of one, so the answer sends the "task" message.
        requestsToSent = new CountDownLatch(1);
        req.makeRequest();
        // The next row becomes the one to reselect, so the reload after saving lands on the next
        // item to count.
        selectNextControlListItemById(currentControlListItem.getId());
        changedControlListItem = tblControlListItems.getModelTable().getSelectionModel().getSelectedItem();
    }

    /**
     * Returns the first assignment whose start or finish place has the same id as the given place,
     * or null for a null place or no match.
     */
    private Assignment getAssignmentByPlace(StoragePlace place) {
        if (place == null) return null;
        for (Assignment a : task.getAssignments()) {
            if ((a.getStartPlace() != null && a.getStartPlace().getId().equals(place.getId())) ||
                (a.getFinishPlace() != null && a.getFinishPlace().getId().equals(place.getId())))
                return a;
        }
        return null;
    }

    /**
     * Opens the item dialog for a new item at the selected place's assignment and saves the
     * result; without an assignment it does nothing.
     */
    public void handleControlListItemAdd() {
        Assignment assignment = getAssignmentByPlace(cbPlace.getValue());
        if (assignment == null) return;
        ControlList list = new ControlList();
        // The new item references the assignment's control list by id only, takes the assignment's
        // finish place and gets a random id and the new flag.
        list.setId(assignment.getControlList().getId());
        ControlListItem item = new ControlListItem();
        item.setId(UUID.randomUUID());
        item.setControlList(list);
        item.setFullEntity(false);
        item.setPlace(assignment.getFinishPlace());
        item.setNewItem(true);
        ControlListItemInventoryEditDialog dlg = new ControlListItemInventoryEditDialog(stage, item, assignment, invoice.getDocOrder(), false);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            currentControlListItem = new ControlListItemInventory(dlg.getItem());
            changedControlListItem = currentControlListItem;
            PostControlListItemInventoryRequest req = new PostControlListItemInventoryRequest(
                    currentControlListItem,
                    this,
                    REQ_CONTROLLISTITEM_SAVE
            );
            // When the assignment has no finish entity yet and its control list has no items, it
            // takes the new item's entity and is saved too, making a batch of two answers;
            // otherwise the batch is one.
            if (assignment.getFinishEntity() == null && assignment.getControlList().getItems().size() == 0) {
                assignment.setFinishEntity(currentControlListItem.getFinishEntity());
                tblAssignments.refresh();
                PostAssignmentEmployeeRequest assignmentRequest = new PostAssignmentEmployeeRequest(
                        assignment,
                        this,
                        REQ_ASSIGNMENT_SAVE
                );
                requestsToSent = new CountDownLatch(2);
                assignmentRequest.makeRequest();
            } else {
                requestsToSent = new CountDownLatch(1);
            }
            req.makeRequest();
        }
    }

    /**
     * Opens the defect dialog for the current item, editing an existing matching item at the same
     * place if there is one, or else a new copy of the current item's product data.
     */
    public void handleControlListItemDefect() {
        if (currentControlListItem == null) return;
        Assignment assignment = getAssignmentByPlace(cbPlace.getValue());
        if (assignment == null) return;
        ControlListItem item = null;
        for (ControlListItem controlListItem : controlListItems) {
            // Skips the current item itself, items at other places than the assignment's start
            // place and items without a finish quality.
            if (controlListItem.getId().equals(currentControlListItem.getId()) ||
                    !controlListItem.getPlace().getId().equals(assignment.getStartPlace().getId()) ||
                    controlListItem.getFinishQuality() == null)
                continue;
            // A match needs the same finish product, series, manufacture date and expiration date,
            // and the same batch, where two blank batches such as null and "  " count as equal.
            if (controlListItem.getFinishProduct().getId().equals(currentControlListItem.getFinishProduct().getId()) &&
                    (StringUtils.isBlank(currentControlListItem.getFinishBatch()) && StringUtils.isBlank(controlListItem.getFinishBatch()) ||
                    Objects.equals(currentControlListItem.getFinishBatch(), controlListItem.getFinishBatch())) &&
                    Objects.equals(currentControlListItem.getFinishSeries(), controlListItem.getFinishSeries()) &&
                    Objects.equals(currentControlListItem.getFinishManufactureDate(), controlListItem.getFinishManufactureDate()) &&
                    Objects.equals(currentControlListItem.getFinishExpirationDate(), controlListItem.getFinishExpirationDate())) {
                item = controlListItem;
                break;
            }
        }
        boolean newObject = item == null;
        // With no match, a new item copies the product, entity, batch, series and dates of the
        // current item and is placed at the assignment's finish place.
        if (item == null) {
            ControlList list = new ControlList();
            list.setId(assignment.getControlList().getId());
            item = new ControlListItem();
            item.setId(UUID.randomUUID());
            item.setControlList(list);
            item.setFinishEntity(currentControlListItem.getFinishEntity());
            item.setFullEntity(false);
            item.setPlace(assignment.getFinishPlace());
            item.setFinishProduct(currentControlListItem.getFinishProduct());
            item.setFinishBatch(currentControlListItem.getFinishBatch());
            item.setFinishSeries(currentControlListItem.getFinishSeries());
            item.setFinishManufactureDate(currentControlListItem.getFinishManufactureDate());
            item.setFinishExpirationDate(currentControlListItem.getFinishExpirationDate());
            item.setNewItem(true);
        }
        ControlListItemInventoryEditDialog dlg = new ControlListItemInventoryEditDialog(stage, item, assignment, invoice.getDocOrder(), true);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            assignment.getControlList();
            // The dialog's item becomes current and pending reselection, so the reload after
            // saving shows it.
            currentControlListItem = new ControlListItemInventory(dlg.getItem());
            changedControlListItem = currentControlListItem;
            tblControlListItems.setCursor(Cursor.DEFAULT);
            PostControlListItemInventoryRequest req = new PostControlListItemInventoryRequest(
                    currentControlListItem,
                    this,
                    REQ_CONTROLLISTITEM_SAVE
            );
            requestsToSent = new CountDownLatch(1);
            req.makeRequest();
        }
    }

    /**
     * Asks for confirmation using the product name and deletes the item only if the user answers
     * YES.
     */
    private void removeControlListItem(Window window, ControlListItem controlListItem) {
        AlertDialog dlg = new AlertDialog(window, Alert.AlertType.CONFIRMATION,
                String.format(Translation.translate("confirm.delete"), controlListItem.getProductName()),
                ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();
        if (!dlg.getResult().equals(ButtonType.YES))
            return;
        Assignment assignment = getAssignmentByPlace(cbPlace.getValue());
        DeleteControlListItemInventoryRequest req = new DeleteControlListItemInventoryRequest(
                controlListItem.getId(),
                this,
                REQ_CONTROLLISTITEM_DELETE
        );
        // Deleting the only row shown for the place clears the assignment's finish entity and
        // saves the assignment as well, making a batch of two answers.
        if (tblControlListItems.getItems().size() == 1) {
            assignment.setFinishEntity(null);
            tblAssignments.refresh();
            PostAssignmentEmployeeRequest assignmentRequest = new PostAssignmentEmployeeRequest(
                    assignment,
                    this,
                    REQ_ASSIGNMENT_SAVE
            );
            requestsToSent = new CountDownLatch(2);
            assignmentRequest.makeRequest();
        } else {
            requestsToSent = new CountDownLatch(1);
        }
        req.makeRequest();
    }

    /**
     * Prepares a work entry with a count of 1 for the task and opens its dialog with copies of the
     * workflow steps.
     */
    public void handleAddTaskEmployeeWork(ActionEvent actionEvent) {
        TaskEmployeeWork work = new TaskEmployeeWork();
        work.setTask(task);
        work.setCount(1);
        List<Step> stepList = new ArrayList<>();
        for (int i = 0; i < task.getWorkflow().getSteps().size(); i++) {
            Step s = task.getWorkflow().getSteps().get(i);
            Step step = new Step(s);
            stepList.add(step);
        }
        // A workflow without steps opens no dialog; with exactly one step, that step is preset.
        if (stepList.size() == 0)
            return;
        if (stepList.size() == 1) {
            work.setStep(stepList.get(0));
        }
        TaskEmployeeWorkEditDialog dlg = new TaskEmployeeWorkEditDialog(stage, work, stepList);
        dlg.showAndWait();
    }

    /**
     * Exports the work summary table to a temporary .xlsx file and opens it.
     */
    public void handleExportTaskEmployeeWork(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("TaskEmployeeWorkList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblTaskEmployeeWorks);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Exports the product table that sits inside the searchable pane to a temporary .xlsx file and
     * opens it.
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
     * Asks the server to set default values for all control list items of the order; as a batch of
     * one, its answer sends the "task" message.
     */
    public void handleSetDefaultValues(ActionEvent actionEvent) {
        SetControlListItemInventoryDefaultValuesRequest req = new SetControlListItemInventoryDefaultValuesRequest(
                invoice.getDocOrder().getId(),
                this,
                REQ_CONTROLLISTITEM_INVENTORY_SETDEFAULT
        );
        requestsToSent = new CountDownLatch(1);
        req.makeRequest();
    }

    /**
     * Numbers assignments from 1 in task order through setRowNum, not setItemRowNum as used for
     * items and products.
     */
    private void setAssignmentRowNum(List<Assignment> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setRowNum(i + 1);
        }
    }
}
