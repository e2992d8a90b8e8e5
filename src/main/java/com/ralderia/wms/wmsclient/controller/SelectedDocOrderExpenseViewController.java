/*
 * Drives a dialog for correcting the gathered (expense) pick list items of one doc order invoice,
 * shown next to its tare and task entity tables. After setDocOrderInvoice and init, four requests
 * load the task, the pick list items, the tare rows and the task entities. Every answer comes back
 * through responseDone, which routes it by request key and counts down requestsToSent. Only when
 * that count reaches zero are the gathering areas, the tare table and the task weights filled on
 * the JavaFX thread. Choosing an area filters the item table, and choosing a row fills the edit
 * panel. Each correction save raises the outstanding count, so the weight totals are recomputed
 * only after the last pending save answers.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DoubleFormat;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.PickListItemExpense;
import com.ralderia.wms.common.model.PickListItemType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskEntity;
import com.ralderia.wms.common.model.TaskTare;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.ConfirmSelectionDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.GetPickListItemsExpenseForInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskEntityForInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskForInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskTareForInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.PostCorrectionPickListItemRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DatePickerExt;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.SearchableTablePane;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.TaskEntityExpenseEditDialog;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance is the callback for every request it sends, and answers are told apart only by the
 * key string passed with each request. A new kind of request therefore needs its own key and a
 * matching branch in responseDone and in responseError.
 */
public class SelectedDocOrderExpenseViewController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {
    /**
     * Request keys echoed back to responseDone and responseError. REQ_SAVE_MODELMETADATA has no
     * branch of its own, so its answer goes straight to the outstanding-count check at the end of
     * responseDone.
     */
    private final static String REQ_TASK_INVOICE = "task_invoice";
    private final static String REQ_INVOICE_PICK_LIST_ITEM_LIST = "invoice_pick_list_item_list";
    private final static String REQ_TASK_TARE_INVOICE = "task_tare_invoice";
    private final static String REQ_TASK_ENTITY_INVOICE = "task_entity_invoice";
    private final static String REQ_DOCORDER_INVOICE_CONFIRM_SELECTION = "docorder_invoice_confirmselection";
    private final static String REQ_PICKLISTITEM_SAVE = "picklistitem_save";
    private final static String REQ_SAVE_MODELMETADATA="modelmetadata_save";

    private final Logger logger = LoggerFactory.getLogger(SelectedDocOrderExpenseViewController.class);

    @FXML
    private SearchableTablePane<PickListItemExpense> tblPickListItems;
    @FXML
    private ModelTable<TaskEntity> tblDocOrderEntities;
    @FXML
    private ModelTable<TaskTare> tblTare;
    @FXML
    private TextField tfProductArticleNumber;
    @FXML
    private TextField tfProduct;
    @FXML
    private TextField tfBatch;
    @FXML
    private DatePickerExt dpManufactureDate;
    @FXML
    private DatePickerExt dpExpirationDate;
    @FXML
    private TextField ftQuality;
    @FXML
    private TextField tfArea;
    @FXML
    private TextField ftPlace;
    @FXML
    private TextField tfOrderQuantity;
    @FXML
    private TextField tfProductUnit;
    @FXML
    private TextField tfFinishQuantity;
    @FXML
    private DoubleSpinner spQuantity;
    @FXML
    private IntegerSpinner spIntQuantity;
    @FXML
    private TextField tfEntity;
    @FXML
    private Button bnPickListItemSave;
    @FXML
    private ComboBox<ClientStorageArea> cbGatheringArea;
    @FXML
    private TextField tfWeightProduct;
    @FXML
    private TextField tfQuantityOtherProduct;
    @FXML
    private TextField tfTotalWeight;

    @FXML
    private TextField tfTaskEntityWeight;
    @FXML
    private TextField tfTaskTareWeight;

    @FXML
    private TabPane tabPane;
    @FXML
    private Tab productTab;
    @FXML
    private Tab tareTab;
    @FXML
    public Button bnConfirmSelection;
    @FXML
    public GridPane pickListEditGrid;

    /**
     * The invoice being shown. It must be set through setDocOrderInvoice before init, because init
     * reads its status and refreshContent reads its id.
     */
    private DocOrderInvoice invoice;
    private Task task;
    /**
     * Copy of the invoice taken in init and replaced after a successful confirm selection.
     */
    private DocOrderInvoice oldInvoice;
    /**
     * Every gathering pick list item of the invoice across all areas. The item table only ever
     * holds the subset that belongs to currentGatheringArea.
     */
    private List<PickListItemExpense> pickListItemExpenseList;
    private List<TaskTare> taskTareList;
    /**
     * Area picked in the combo box. Its selection listener keeps this field in step, and
     * loadGatheringAreas clears it when that area drops out of the list.
     */
    private ClientStorageArea currentGatheringArea;
    /**
     * currentPickListItem is the row shown in the edit panel. changedPickListItem is a row to keep
     * showing while the table's items are swapped and the selection is briefly empty.
     */
    private PickListItem currentPickListItem;
    private PickListItem changedPickListItem;

    private List<TaskEntity> taskEntityList;

    private AbstractEditDialog stage;
    private Employee currEmployee;
    private boolean permissionToEdit;

    /**
     * Number of requests whose answers are still awaited: four loads at the start, plus one for
     * each correction save. The latch is replaced rather than reused, because a CountDownLatch can
     * only count down.
     */
    private CountDownLatch requestsToSent;

    /**
     * Returns the dialog passed to init, so it is null before init runs.
     */
    @Override
    public Stage getStage() {
        return stage;
    }

    public void setDocOrderInvoice(DocOrderInvoice invoice) {
        this.invoice = invoice;
    }

    /**
     * The four loads are independent and may answer in any order. responseDone shows the combined
     * data only after all four have counted down. Calling this again installs a fresh latch and
     * restarts the wait.
     */
    public void refreshContent() {
        GetTaskForInvoiceRequest taskForInvoiceRequest = new GetTaskForInvoiceRequest(invoice.getId(), this, REQ_TASK_INVOICE);
        GetTaskEntityForInvoiceListRequest taskEntityForInvoiceListRequest = new GetTaskEntityForInvoiceListRequest(invoice.getId(), this, REQ_TASK_ENTITY_INVOICE);
        GetPickListItemsExpenseForInvoiceRequest req = new GetPickListItemsExpenseForInvoiceRequest(invoice.getId(), PickListItemType.GATHERING.asInt(), this, REQ_INVOICE_PICK_LIST_ITEM_LIST);
        GetTaskTareForInvoiceListRequest taskTareForInvoiceListRequest = new GetTaskTareForInvoiceListRequest(invoice.getId(), this, REQ_TASK_TARE_INVOICE);

        // The latch is created before any makeRequest call, so no early answer can count down a
        // missing or stale latch.
        requestsToSent = new CountDownLatch(4);
        taskForInvoiceRequest.makeRequest();
        taskEntityForInvoiceListRequest.makeRequest();
        req.makeRequest();
        taskTareForInvoiceListRequest.makeRequest();
    }

    /**
     * Requires setDocOrderInvoice to have been called first. Wires the table and combo listeners,
     * decides whether the user may edit, and then starts the loads.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;
        ModelMetaData metaData = ModelMetaDataCache.getInstance().get("picklistitem_expense_correction");
        tblPickListItems.init(metaData, this);

        metaData = ModelMetaDataCache.getInstance().get("tasktare_expense");
        tblTare.init(metaData, this);

        tblPickListItems.getModelTable().updateWidth(tblPickListItems.getWidth());
        tblPickListItems.getModelTable().setCursor(Cursor.DEFAULT);
        // Picking an area shows its rows. A cleared selection, for example when loadGatheringAreas
        // removes the selected area, empties the table.
        cbGatheringArea.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
            currentGatheringArea = newValue;
            if (newValue != null) {
                loadPickListItemsForArea();
            } else {
                tblPickListItems.clear();
            }
        });

        // When loadPickListItemsForArea swaps the rows with setItems, the selection goes empty for
        // a moment. Falling back to changedPickListItem keeps the edit panel on the row being
        // edited instead of blanking it.
        tblPickListItems.getModelTable().getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                currentPickListItem = (PickListItem) newValue;
            } else {
                if (changedPickListItem != null) {
                    currentPickListItem = changedPickListItem;
                } else {
                    currentPickListItem = null;
                }
            }
            updateCurrentPickListItemParams();
        });

        currEmployee = Session.getInstance().getEmployee();
        permissionToEdit = false;
        // Without write permission on "docorder_invoice_expense", or once the invoice status id is
        // "CONTROL_FINISH", the confirm button is hidden and the edit grid is removed from its
        // BorderPane. This leaves the dialog read only.
        if (currEmployee.havePermission("docorder_invoice_expense", EmployeePermissions.Permission.WRITE)) {
            permissionToEdit = true;
        }
        if (!permissionToEdit || invoice.getStatus().getId().equals("CONTROL_FINISH")) {
            bnConfirmSelection.setVisible(false);
            ((BorderPane) pickListEditGrid.getParent()).getChildren().remove(pickListEditGrid);
        }

        Platform.runLater(() -> {
            setAllowEdition(permissionToEdit);
        });

        oldInvoice = new DocOrderInvoice(invoice);

        refreshContent();
    }

    /**
     * Numbers rows from 1 in list order and writes the number onto the item objects themselves.
     * The per-area lists share these objects with pickListItemExpenseList, so a row shows the last
     * number assigned to it. Example: A and C in area 1 and B in area 2 get 1, 2 and 3 from the
     * full list; after area 1 is shown, A is 1 and C is 2.
     */
    private void setPickItemRowNum(List<PickListItemExpense> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setItemRowNum(i + 1);
        }
    }

    /**
     * Same numbering for tare rows, done once when the tare list arrives.
     */
    private void setTareRowNum(List<TaskTare> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setItemRowNum(i + 1);
        }
    }

    /**
     * Fills the edit panel from currentPickListItem, or clears it when there is none. Unit types 2
     * and 3 are edited in the double spinner, and every other type in the integer spinner. The
     * spinner starts at the last correction (weight for type 2, quantity otherwise) or at zero.
     * Its maximum comes from the task order item, falling back to the row's finish value.
     */
    private void updateCurrentPickListItemParams() {
        if (currentPickListItem == null) {
            tfProductArticleNumber.setText("");
            tfProduct.setText("");
            tfBatch.setText("");
            dpManufactureDate.setValue(null);
            dpExpirationDate.setValue(null);
            ftQuality.setText("");
            tfArea.setText("");
            ftPlace.setText("");
            tfOrderQuantity.setText("");
            tfProductUnit.setText("");
            tfFinishQuantity.setText("");
            tfEntity.setText("");
            spQuantity.getValueFactory().setValue(0D);
            spIntQuantity.getValueFactory().setValue(0);
            if (bnPickListItemSave.isVisible()) {
                bnPickListItemSave.setDisable(false);
            }
            // With no row chosen, both spinners are disabled so no value can be entered.
            spQuantity.setDisable(true);
            spIntQuantity.setDisable(true);
        } else {
            tfProductArticleNumber.setText(currentPickListItem.getProductArticleNumber());
            tfProduct.setText(currentPickListItem.getProductName());
            tfBatch.setText(currentPickListItem.getBatch() != null ? currentPickListItem.getBatch() : "");
            dpManufactureDate.setValue(currentPickListItem.getManufactureDate());
            dpExpirationDate.setValue(currentPickListItem.getExpirationDate());
            ftQuality.setText(currentPickListItem.getQuality() != null ? currentPickListItem.getQuality().getName() : "");
            // Here the row must carry a place with an area and a product unit, and further down an
            // assignment with a finish entity. If any of these is null, a NullPointerException is
            // thrown.
            tfArea.setText(currentPickListItem.getPlace().getArea().toString());
            ftPlace.setText(currentPickListItem.getPlace().toString());
            tfOrderQuantity.setText(currentPickListItem.getItemQuantity() != null ? String.format("%.3f", currentPickListItem.getItemQuantity()) : "");
            tfProductUnit.setText(currentPickListItem.getProductUnit().getUnitName());
            tfFinishQuantity.setText(currentPickListItem.getProductFinishQuantity() != null ? String.format("%.3f", currentPickListItem.getProductFinishQuantity()) : "");
            if (currentPickListItem.getProductUnit().getUnitType() == 2 || currentPickListItem.getProductUnit().getUnitType() == 3) {
                SpinnerValueFactory.DoubleSpinnerValueFactory valueFactory = (SpinnerValueFactory.DoubleSpinnerValueFactory) spQuantity.getValueFactory();
                // Raising the maximum first stops the previous row's smaller limit from clipping
                // the value set next. The row's own limit is applied after the value is set.
                valueFactory.setMax(Double.MAX_VALUE);

                if (currentPickListItem.getProductUnit().getUnitType() == 2) {
                    if (currentPickListItem.getLastCorrectionWeight() != null) {
                        spQuantity.getValueFactory().setValue(currentPickListItem.getLastCorrectionWeight());
                    } else {
                        spQuantity.getValueFactory().setValue(0D);
                    }
                    Double maxAllowWeight = null;
                    if (currentPickListItem.getTaskOrderItem() != null && currentPickListItem.getTaskOrderItem().getWeight() != null) {
                        maxAllowWeight = currentPickListItem.getTaskOrderItem().getWeight();
                    } else {
                        maxAllowWeight = currentPickListItem.getFinishWeight();
                    }
                    // task is already loaded here, because rows reach the table only after all
                    // four loads have finished. When the warehouse allows shipping more, the
                    // weight limit is widened through the product's getValuePlusDelta.
                    if (task.getInvoice().getDocOrder().getWarehouse().isAllowMoreShipped()) {
                        maxAllowWeight = currentPickListItem.getProduct().getValuePlusDelta(maxAllowWeight);
                    }
                    valueFactory.setMax(maxAllowWeight);
                }

                if (currentPickListItem.getProductUnit().getUnitType() == 3) {
                    if (currentPickListItem.getLastCorrectionQuantity() != null) {
                        spQuantity.getValueFactory().setValue(currentPickListItem.getLastCorrectionQuantity());
                    } else {
                        spQuantity.getValueFactory().setValue(0D);
                    }
                    if (currentPickListItem.getTaskOrderItem() != null && currentPickListItem.getTaskOrderItem().getQuantity() != null) {
                        valueFactory.setMax(currentPickListItem.getTaskOrderItem().getQuantity());
                    } else {
                        valueFactory.setMax(currentPickListItem.getFinishQuantity());
                    }
                }
                spQuantity.setVisible(true);
                spIntQuantity.setVisible(false);
            } else {
                // Same raise-then-limit order for the integer spinner. Stored quantities are
                // truncated by intValue, so a correction of 2.9 shows as 2.
                SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory) spIntQuantity.getValueFactory();
                valueFactory.setMax(Integer.MAX_VALUE);

                if (currentPickListItem.getLastCorrectionQuantity() != null) {
                    spIntQuantity.getValueFactory().setValue(currentPickListItem.getLastCorrectionQuantity().intValue());
                } else {
                    spIntQuantity.getValueFactory().setValue(0);
                }
                if (currentPickListItem.getTaskOrderItem() != null && currentPickListItem.getTaskOrderItem().getQuantity() != null) {
                    valueFactory.setMax(currentPickListItem.getTaskOrderItem().getQuantity().intValue());
                } else {
                    // When there is no order quantity, getFinishQuantity must be non-null, because
                    // intValue is called on it.
                    valueFactory.setMax(currentPickListItem.getFinishQuantity().intValue());
                }
                spQuantity.setVisible(false);
                spIntQuantity.setVisible(true);
            }
            tfEntity.setText(currentPickListItem.getAssignment().getFinishEntity().toString());

            // The save button's visibility gates editing. Only when it is visible are the spinners
            // enabled and the active one focused with the caret at the end, ready for typing.
            if (bnPickListItemSave.isVisible()) {
                bnPickListItemSave.setDisable(false);
                spQuantity.setDisable(false);
                spIntQuantity.setDisable(false);
                if (spQuantity.isVisible()) {
                    spQuantity.requestFocus();
                    spQuantity.getEditor().end();
                } else {
                    spIntQuantity.requestFocus();
                    spIntQuantity.getEditor().end();
                }
            }
        }
    }

    /**
     * Brings the combo box in line with the loaded rows without rebuilding it, so an area that is
     * still selected stays selected across a reload.
     */
    private void loadGatheringAreas() {
        // Walks backwards because entries are removed during the loop. The check is against the
        // rows currently in the table, which belong to the selected area, not against the full
        // list. Any area removed here that still has rows is added back by the next loop.
        for (int i = cbGatheringArea.getItems().size() - 1; i >= 0; i--) {
            ClientStorageArea area = cbGatheringArea.getItems().get(i);
            boolean findArea = false;
            for (PickListItemExpense pickListItemExpense : tblPickListItems.getItems()) {
                if (pickListItemExpense.getArea().getId().equals(area.getId())) {
                    findArea = true;
                    break;
                }
            }
            if (!findArea) {
                cbGatheringArea.getItems().remove(area);
                // Removing the selected item also clears the combo selection, and the listener
                // then empties the table.
                if (currentGatheringArea != null && currentGatheringArea.getId().equals(area.getId())) {
                    currentGatheringArea = null;
                }
            }
        }

        // Adds one entry for each distinct area id in the full list, in order of first appearance.
        for (PickListItemExpense pickListItemExpense : pickListItemExpenseList) {
            boolean findArea = false;
            for (ClientStorageArea area : cbGatheringArea.getItems()) {
                if (pickListItemExpense.getArea().getId().equals(area.getId())) {
                    findArea = true;
                    break;
                }
            }
            if (!findArea) {
                ClientStorageArea area = new ClientStorageArea(pickListItemExpense.getArea());
                cbGatheringArea.getItems().add(area);
            }
        }

        // With no area chosen and exactly one available, that area is selected automatically; the
        // listener then loads its rows. With several areas the user must choose. When an area is
        // still chosen, its rows are reloaded so fresh data appears.
        if (currentGatheringArea == null) {
            if (cbGatheringArea.getItems().size() == 1) {
                cbGatheringArea.getSelectionModel().select(cbGatheringArea.getItems().get(0));
            }
        } else {
            if (cbGatheringArea.getSelectionModel().getSelectedItem().getId().equals(currentGatheringArea.getId())) {
                loadPickListItemsForArea();
            }
        }
    }

    /**
     * Rebuilds the item table for the current area while keeping the row being edited and any
     * value typed but not saved. Example: the user types 7 for row X, which has no stored
     * correction; the reload resets the spinner to 0, and the captured 7 is put back. Had X a
     * stored correction of 5, the spinner would show 5 and the typed 7 would be dropped.
     */
    private void loadPickListItemsForArea() {
        List<PickListItemExpense> list = new ArrayList<>();
        if (currentGatheringArea != null) {
            for (PickListItemExpense pickListItemExpense : pickListItemExpenseList) {
                if (pickListItemExpense.getArea().getId().equals(currentGatheringArea.getId())) {
                    list.add(pickListItemExpense);
                }
            }
        }
        setPickItemRowNum(list);

        Integer intValue = null;
        Double doubleValue = null;
        // The row and both spinner values are captured only if no row is already being kept, such
        // as the one set after a save.
        if (changedPickListItem == null && currentPickListItem != null) {
            changedPickListItem = currentPickListItem;
            intValue = spIntQuantity.getValue();
            doubleValue = spQuantity.getValue();
        }
        ObservableList<PickListItemExpense> pickListItemExpenserows = FXCollections.observableArrayList(list);
        tblPickListItems.setItems(pickListItemExpenserows);
        tblPickListItems.refresh();

        // Totals are recomputed for the rows now shown.
        viewGatheringWeight();

        if (currentPickListItem != null) {
            changedPickListItem = null;
            selectPickListItemById(currentPickListItem.getId());
            // A spinner value counts as empty when it is null, or zero within DoubleFormat.e for
            // the double spinner. Only then is the captured value restored.
            if ((spIntQuantity.getValue() == null || spIntQuantity.getValue() == 0) && intValue != null) {
                spIntQuantity.getValueFactory().setValue(intValue);
            }
            if ((spQuantity.getValue() == null || Math.abs(spQuantity.getValue()) < DoubleFormat.e) && doubleValue != null) {
                spQuantity.getValueFactory().setValue(doubleValue);
            }
        }

        // If nothing is selected after the swap, as on first display, the first row is selected,
        // which fills the edit panel.
        if (tblPickListItems.getModelTable().getSelectionModel().getSelectedItem() == null) {
            if (tblPickListItems.getItems().size() > 0) {
                tblPickListItems.getModelTable().getSelectionModel().select(tblPickListItems.getItems().get(0));
            }
        }
    }

    /**
     * Selects the row with the given id and scrolls to its index. If no row matches, n ends at the
     * last index, so the view scrolls to the end and no row is selected.
     */
    private void selectPickListItemById(UUID id) {
        int n = -1;
        for (PickListItemExpense pickListItemExpense : tblPickListItems.getItems()) {
            n++;
            if (pickListItemExpense.getId().equals(id)) {
                tblPickListItems.getModelTable().getSelectionModel().select(pickListItemExpense);
                break;
            }
        }
        tblPickListItems.getModelTable().scrollTo(n);
    }

    /**
     * Moves the selection to the row after the one with the given id, or stays on that row when it
     * is the last. Example: with three rows and the id at index 2, n stays 2.
     */
    private void selectNextPickListItemById(UUID id) {
        int n = -1;
        for (PickListItemExpense pickListItemExpense : tblPickListItems.getItems()) {
            n++;
            if (pickListItemExpense.getId().equals(id)) {
                break;
            }
        }
        if (tblPickListItems.getItems().size() > n + 1) {
            n++;
        }
        tblPickListItems.getModelTable().getSelectionModel().select(n);
    }

    /**
     * Synchronized on this, the same lock as the latch swap in handlePickListItemSave. Without it,
     * a countdown could land on the old latch after its count was copied, and that countdown would
     * be lost.
     */
    private synchronized void countDownRequests() {
        requestsToSent.countDown();
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_TASK_INVOICE)) {
            task = (Task) resultInstance;
            countDownRequests();
            logger.debug("Task loaded");
        }

        if (reqKey.equals(REQ_INVOICE_PICK_LIST_ITEM_LIST)) {
            // The full list is numbered here, before any area filter renumbers its subset.
            pickListItemExpenseList = (List<PickListItemExpense>) resultInstance;
            setPickItemRowNum(pickListItemExpenseList);
            countDownRequests();
            logger.debug("Task pick list items loaded");
        }

        // Each save answer counts down once. Only the answer that brings the count to zero
        // recomputes the totals and sends "task" through the update endpoint. Example: with two
        // saves pending the count is 2; the first answer leaves 1 and does nothing more, and the
        // second reaches 0 and triggers the refresh. This branch does not return, so at zero the
        // closing step below also runs.
        if (REQ_PICKLISTITEM_SAVE.equals(reqKey)) {
            countDownRequests();
            Platform.runLater(() -> bnPickListItemSave.setDisable(false));
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    viewGatheringWeight();
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                });
            }
        }

        // Confirm never raised the count, so it does not count down. It returns early, skipping
        // the closing step, and closes the dialog with an OK result.
        if (REQ_DOCORDER_INVOICE_CONFIRM_SELECTION.equals(reqKey)) {
            oldInvoice = new DocOrderInvoice(invoice);
            stage.setResult(ButtonType.OK);
            Platform.runLater(() -> {
                bnConfirmSelection.setDisable(false);
                Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                stage.close();
            });
            return;
        }

        if (reqKey.equals(REQ_TASK_TARE_INVOICE)) {
            taskTareList = (List<TaskTare>) resultInstance;
            setTareRowNum(taskTareList);
            countDownRequests();
            logger.debug("Task tare loaded");
        }

        if (reqKey.equals(REQ_TASK_ENTITY_INVOICE)) {
            taskEntityList = (List<TaskEntity>) resultInstance;
            countDownRequests();

            // The entity table's metadata is set up here on the JavaFX thread each time entities
            // arrive, unlike the other two tables, which are set up in init.
            Platform.runLater(() -> {
                ModelMetaData metaData = ModelMetaDataCache.getInstance().get("taskentity_expense");
                tblDocOrderEntities.init(metaData, this);
                tblDocOrderEntities.getItems().clear();
                ObservableList<TaskEntity> entityrows = FXCollections.observableArrayList(taskEntityList);
                tblDocOrderEntities.setItems(entityrows);
                tblDocOrderEntities.refresh();

                tblDocOrderEntities.updateWidth(tblDocOrderEntities.getWidth());
                tblDocOrderEntities.setCursor(Cursor.DEFAULT);
            });
            logger.debug("Task entities loaded");
        }

        // Any answer that leaves requests outstanding stops here. A key with no branch, such as a
        // metadata save, also reaches this check; if nothing is pending, it repeats the closing
        // step.
        if (requestsToSent.getCount() > 0) {
            return;
        }

        try {
            // The count is already zero at this point, so await returns at once.
            requestsToSent.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Closing step on the JavaFX thread: sets the title, loads the areas (which in turn loads
        // the rows), shows the task weight totals and fills the tare table.
        Platform.runLater(() -> {
            stage.setMainTitleText(invoice.toString());
            loadGatheringAreas();
            tfTaskEntityWeight.setText(task.getTaskEntityWeight() != null ? String.format("%.3f", task.getTaskEntityWeight()) : "");
            tfTaskTareWeight.setText(task.getTaskTareWeight() != null ? String.format("%.3f", task.getTaskTareWeight()) : "");

            tblTare.getItems().clear();
            ObservableList<TaskTare> taskTarerows = FXCollections.observableArrayList(taskTareList);
            tblTare.setItems(taskTarerows);
            tblTare.refresh();
            tblTare.updateWidth(tblTare.getWidth());
            tblTare.setCursor(Cursor.DEFAULT);
        });

    }

    /**
     * Shows a translated error for any failed request. Once the user closes the alert, it
     * re-enables the save or confirm button that sent the request.
     */
    @Override
    public void responseError(int status, Exception error, String reqKey) {
        // A failed save owes no response, so later saves can still bring the count to zero. If
        // this one brings it to zero, it runs the refresh owed to the earlier successful saves.
        if (REQ_PICKLISTITEM_SAVE.equals(reqKey)) {
            countDownRequests();
            if (requestsToSent.getCount() == 0) {
                Platform.runLater(() -> {
                    viewGatheringWeight();
                    Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
                });
            }
        }
        // The error message is parsed as a JSON ServerResponse. Text that is not JSON, or a null
        // message (which Jackson rejects with IllegalArgumentException), leaves resp null.
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
        }
        String msg;
        if (resp != null) {
            if (resp.getData() != null) {
                try {
                    // The response data is passed as the format argument. If the translated
                    // pattern does not fit that data, String.format throws and the bare
                    // translation is shown instead.
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // Falls back to the localized message, then the plain message, and only then to a
            // generic translated text when both are null.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        String finalMsg = msg;

        // showAndWait blocks until the alert is closed, so the buttons become usable again only
        // after that.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
            if (REQ_PICKLISTITEM_SAVE.equals(reqKey)) {
                bnPickListItemSave.setDisable(false);
            }
            if (REQ_DOCORDER_INVOICE_CONFIRM_SELECTION.equals(reqKey)) {
                bnConfirmSelection.setDisable(false);
            }
        });
    }

    @Override
    public void editObject(Object object) {
    }

    @Override
    public void removeObject(Object object) {
    }

    @Override
    public void setAllowEdition(boolean allow) {
    }

    public boolean canBeClosed() {
        return true;
    }

    @Override
    public void handleSave() throws JsonProcessingException {
    }

    /**
     * The button stays disabled until the answer arrives, so a second click cannot send a second
     * confirm; responseDone or responseError re-enables it. The request carries the invoice's doc
     * order, not the invoice itself.
     */
    public void handleConfirmSelection() throws JsonProcessingException {
        bnConfirmSelection.setDisable(true);
        ConfirmSelectionDocOrderRequest req = new ConfirmSelectionDocOrderRequest(invoice.getDocOrder(), this, REQ_DOCORDER_INVOICE_CONFIRM_SELECTION);
        req.makeRequest();
    }

    /**
     * canBeClosed always returns true, so closing always ends with a CANCEL result.
     */
    @Override
    public void handleClose() {
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    /**
     * Writes the pick list table as currently shown (current area, current columns) to a new
     * temporary .xlsx file and opens it with the desktop's default application. I/O failures are
     * rethrown unchecked.
     */
    public void handleExportPickListItems(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("PickListItems", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblPickListItems.getModelTable());

            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * listViewOnly and selectable are forced for the settings dialog and restored on both paths.
     * On OK, they are written onto the returned metadata, the table is rebuilt with it while
     * keeping its rows, and the metadata is posted to the server.
     */
    public void handleListSettingsPickListItems(ActionEvent actionEvent) {
        ModelMetaData md = tblPickListItems.getModelTable().getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(stage, md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            // The rows are taken into a separate list before init so they can be put back
            // afterwards.
            ObservableList<PickListItemExpense> list = FXCollections.observableArrayList(tblPickListItems.getItems());
            tblPickListItems.init(md, this);
            tblPickListItems.setItems(list);
            tblPickListItems.refresh();
            tblPickListItems.getModelTable().updateWidth(tblPickListItems.getWidth());
            tblPickListItems.getModelTable().setCursor(Cursor.DEFAULT);

            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Same export as for pick list items, applied to the tare table.
     */
    public void handleExportTare(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("TareList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblTare);

            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * Same settings flow as for pick list items. Here the rows are rebuilt from TaskTare copies
     * and added after init.
     */
    public void handleListSettingsTare(ActionEvent actionEvent) {
        ModelMetaData md = tblTare.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(stage, md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            List<TaskTare> taskTares = new ArrayList<>();
            for(TaskTare taskTare: tblTare.getItems()){
                taskTares.add(new TaskTare(taskTare));
            }
            tblTare.init(md,this);
            tblTare.getItems().addAll(taskTares);
            tblTare.refresh();

            tblTare.updateWidth(tblTare.getWidth());
            tblTare.setCursor(Cursor.DEFAULT);
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Sums the rows currently shown. The total weight adds each row's correction weight, or its
     * finish weight if there is none. Unit type 2 rows add that same weight to tfWeightProduct;
     * every other row adds its correction or finish quantity to tfQuantityOtherProduct. Example: a
     * type 2 row with correction 5.0 and a type 1 row with finish quantity 3 and finish weight 1.2
     * give 5.000, 3.000 and 6.200.
     */
    private void viewGatheringWeight() {
        double weightProductWeight = 0;
        double quantityOtherProduct = 0;
        double totalWeight = 0;

        for (PickListItemExpense item : tblPickListItems.getItems()) {
            if (item.getLastCorrectionWeight() != null) {
                totalWeight += item.getLastCorrectionWeight();
            } else {
                if (item.getFinishWeight() != null) {
                    totalWeight += item.getFinishWeight();
                }
            }
            if (item.getProduct().getUnit().getUnitType() != 2) {
                if (item.getLastCorrectionQuantity() != null) {
                    quantityOtherProduct += item.getLastCorrectionQuantity();
                } else {
                    if (item.getFinishQuantity() != null) {
                        quantityOtherProduct += item.getFinishQuantity();
                    }
                }
            } else {
                if (item.getLastCorrectionWeight() != null) {
                    weightProductWeight += item.getLastCorrectionWeight();
                } else {
                    if (item.getFinishWeight() != null) {
                        weightProductWeight += item.getFinishWeight();
                    }
                }
            }
        }

        tfWeightProduct.setText(String.format("%.3f", weightProductWeight));
        tfQuantityOtherProduct.setText(String.format("%.3f", quantityOtherProduct));
        tfTotalWeight.setText(String.format("%.3f", totalWeight));
    }

    /**
     * Reads the spinner that matches the row's unit type, rejects an empty value, and checks for
     * blocks only when the value actually changes. It writes the correction onto the row, sends
     * it, and moves on to the next row.
     */
    public void handlePickListItemSave() {
        if (currentPickListItem == null) {
            return;
        }
        Double finishValue = null;
        if (currentPickListItem.getProductUnit().getUnitType() == 2 || currentPickListItem.getProductUnit().getUnitType() == 3) {
            if (spQuantity.getValue() == null) {
                String msg = String.format(Translation.translate("error.notempty"),
                        Translation.translate("picklistitem.gathering.finishquantity"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                spQuantity.requestFocus();
                spQuantity.getEditor().end();
                return;
            }
            finishValue = spQuantity.getValue();
        } else {
            if (spIntQuantity.getValue() == null) {
                String msg = String.format(Translation.translate("error.notempty"),
                        Translation.translate("picklistitem.gathering.finishquantity"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                spIntQuantity.requestFocus();
                spIntQuantity.getEditor().end();
                return;
            }

            finishValue = spIntQuantity.getValue().doubleValue();
        }

        // The blocked-product and blocked-place checks run only when there is no recorded finish
        // value, or the new value differs from it by more than DoubleFormat.e. Example: a type 2
        // row with finish weight 4.000 skips the checks for an entry of 4.000 and runs them for
        // 4.5.
        if (currentPickListItem.getProductUnit().getUnitType() == 2 && (currentPickListItem.getFinishWeight() == null || Math.abs(currentPickListItem.getFinishWeight() - finishValue) > DoubleFormat.e) ||
                currentPickListItem.getProductUnit().getUnitType() != 2 && (currentPickListItem.getFinishQuantity() == null || Math.abs(currentPickListItem.getFinishQuantity() - finishValue) > DoubleFormat.e)) {
            if (!currentPickListItem.getProduct().isActiveBoolean()) {
                String msg = String.format(Translation.translate("error.gathering.productblocked"), currentPickListItem.getProduct().toString());
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                return;
            }
            if (currentPickListItem.getPlace().isBlockedIn() || currentPickListItem.getPlace().isBlockedInventory()) {
                String msg = String.format(Translation.translate("error.gatheringcorrection.placeblocked"), currentPickListItem.getPlace().toString());
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                return;
            }
        }

        // The correction is stored on the row object before the request is sent, so the table
        // shows it at once.
        if (currentPickListItem.getProductUnit().getUnitType() == 2) {
            currentPickListItem.setLastCorrectionWeight(finishValue);
        } else {
            currentPickListItem.setLastCorrectionQuantity(finishValue);
        }

        tblPickListItems.refresh();

        // Stays disabled until responseDone or responseError re-enables it.
        bnPickListItemSave.setDisable(true);

        PostCorrectionPickListItemRequest req = new PostCorrectionPickListItemRequest(currentPickListItem, this, REQ_PICKLISTITEM_SAVE);
        // The count is raised by replacing the latch with one holding one more. Example: the count
        // is 0 after loading, so the first save makes it 1, and a second save sent before any
        // answer makes it 2.
        synchronized (this) {
            requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + 1);
        }
        req.makeRequest();
        // Selecting the next row lets several rows be corrected one after another. That row is
        // kept in changedPickListItem, so a reload keeps showing it.
        selectNextPickListItemById(currentPickListItem.getId());
        changedPickListItem = tblPickListItems.getModelTable().getSelectionModel().getSelectedItem();
    }

    /**
     * Only double or higher clicks on a data row with a selection open the editor; single clicks
     * and header clicks are ignored.
     */
    public void handleTaskEntitiesTableClick(MouseEvent ev) {
        if (ev.getClickCount() == 1) {
            return;
        }
        if (tblDocOrderEntities.checkMouseEventOnHeader(ev)) {
            return;
        }
        TaskEntity te = tblDocOrderEntities.getSelectionModel().getSelectedItem();
        if (te == null) {
            return;
        }
        editTaskEntity(stage, te);
    }

    /**
     * Same export as for pick list items, applied to the task entity table.
     */
    public void handleExportDocOrderEntity(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("DocOrderEntityList", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblDocOrderEntities);

            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * Same settings flow as for pick list items. Here the rows are rebuilt from TaskEntity copies
     * and added after init.
     */
    public void handleListSettingsDocOrderEntity(ActionEvent actionEvent) {
        ModelMetaData md = tblDocOrderEntities.getMetaData();
        boolean listViewOnly = md.isListViewOnly();
        boolean selectable = md.isSelectable();
        md.setListViewOnly(true);
        md.setSelectable(false);
        ModelTableSettingsEditDialog dlg = new ModelTableSettingsEditDialog(stage, md);
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            md = dlg.getModelMetaData();
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
            List<TaskEntity> entities = new ArrayList<>();
            for (TaskEntity entity : tblDocOrderEntities.getItems()) {
                entities.add(new TaskEntity(entity));
            }
            tblDocOrderEntities.init(md, this);
            tblDocOrderEntities.getItems().addAll(entities);
            tblDocOrderEntities.refresh();
            tblDocOrderEntities.updateWidth(tblDocOrderEntities.getWidth());
            tblDocOrderEntities.setCursor(Cursor.DEFAULT);
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, REQ_SAVE_MODELMETADATA);
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Finds the task assignment whose finish entity is this row's entity; if there is none, no
     * dialog opens. The dialog receives new objects built from the row and the assignment, and its
     * result is not read here, so the tables are not reloaded when it closes.
     */
    private void editTaskEntity(Window window, TaskEntity taskEntity) {
        Assignment assignment = null;
        for (Assignment a : task.getAssignments()) {
            if (a.getFinishEntity() != null && a.getFinishEntity().getId().equals(taskEntity.getEntity().getId())) {
                assignment = new Assignment(a);
                break;
            }
        }

        if (assignment == null) {
            return;
        }

        TaskEntity te = new TaskEntity(taskEntity);
        TaskEntityExpenseEditDialog dlg = new TaskEntityExpenseEditDialog(stage, te, task, taskTareList, assignment);
        dlg.showAndWait();
    }
}
